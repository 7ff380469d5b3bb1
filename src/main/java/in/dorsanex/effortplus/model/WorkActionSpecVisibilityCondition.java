/*
 * Row model of work_action_spec_visibility_conditions, filled by column name; the Context passed
 * to loadFromCursor is not used.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionSpecVisibilityCondition extends TableRecord {
    @Override
    protected String table() {
        return "work_action_spec_visibility_conditions";
    }

    private Integer condition;
    private Integer conjunction;
    private String evaluation;
    private Integer fieldType;
    /**
     * Filled from _id and left out of writes while null; only columns the table has are written
     * back.
     */
    private Long id;
    private Long subTaskSpecId;
    private String targetFieldExpression;
    private Long workActionSpecId;

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
