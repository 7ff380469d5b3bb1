/*
 * Row model of work_action_specs, filled from a cursor by column name through either loader; both
 * loaders just call read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionSpec extends TableRecord {
    @Override
    protected String table() {
        return "work_action_specs";
    }

    /**
     * Boolean columns read as true only for 'true' (in any case) or '1'; any other text gives
     * false, and NULL gives null.
     */
    private Boolean assignable;
    private String formSpecUniqueId;
    private Long id;
    private Boolean inheritAssignee;
    private Long inheritFromActionSpecId;
    private Long localId;
    private Date modifiedTime;
    private String name;
    private Boolean pickable;
    private Boolean reassignable;
    private Boolean required;
    private String ruleFailureMessage;
    private Boolean visible;
    private Long workSpecId;
    private Boolean assignToWorkFieldEmp;
    private Boolean ownerRestricted;
    private String ruleName;

    /**
     * Treats a null flag as false, so a column that was never set, or was NULL, reads as not
     * enabled.
     */
    public boolean isAssignToWorkFieldEmp() { return isTrue(assignToWorkFieldEmp); }
    public boolean isOwnerRestricted() { return isTrue(ownerRestricted); }
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void fromCursor(Cursor cursor) { read(cursor); }
}
