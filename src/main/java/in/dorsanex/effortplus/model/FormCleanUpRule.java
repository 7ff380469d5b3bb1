/*
 * Clean-up condition: target field expression and data type, a condition, a value and a
 * conjunction; it names no table.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormCleanUpRule extends TableRecord {
    private String condition;
    private String conjunction;
    private Long localId;
    private Integer targetFieldDataType;
    private String targetFieldExpression;
    private String value;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
