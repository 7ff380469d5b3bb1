/*
 * Holds one row of employee_filtering_criteria: a condition code applied to a field spec of a form
 * spec, with its tag and compared value.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EmployeeCondition extends TableRecord {
    @Override
    protected String table() {
        return "employee_filtering_criterias";
    }

    private Long localId;
    private Integer condition;
    private Long fieldSpecId;
    private String fieldTag;
    private Long formSpecId;
    private String value;

    public void readCursor(Cursor cursor) { read(cursor); }
}
