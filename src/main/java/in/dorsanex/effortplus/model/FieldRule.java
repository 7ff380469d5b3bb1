/*
 * Visibility rule row from visibility_criterias. populateFromCursor passes the cursor to
 * TableRecord.read, which fills the fields below. The two nullable Boolean flags get primitive
 * accessors built on isTrue.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldRule extends TableRecord {
    @Override
    protected String table() {
        return "visibility_criterias";
    }

    private Integer action;
    private Integer actionType;
    private Integer combinator;
    private Integer dependencyType;
    private String fieldLabel;
    private Integer fieldType;
    private Long id;
    private Integer matchType;
    private Integer operator;
    private Long remoteId;
    private Integer ruleType;
    private String targetIdentifier;
    private String targetName;
    private String targetSelector;
    private String value;
    private Boolean optional;
    private Boolean requiredRule;

    /**
     * Primitive result through isTrue, so callers need no null check on the Boolean field.
     */
    public boolean isOptional() { return isTrue(optional); }
    public boolean isRequiredRule() { return isTrue(requiredRule); }
    public void populateFromCursor(Cursor cursor) { read(cursor); }
}
