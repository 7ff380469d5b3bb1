/*
 * Wraps one Cursor row: loadFromCursor copies columns 0 to 3 into fields, which the getters then
 * return.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

public class CursorRecord {
    private Long rowId;
    private String label;
    private Long groupId;
    private Long total;


    public Long getRowId() {
        return rowId;
    }

    /**
     * Reads columns by position (id, label, group id, total), so a null numeric column stays null
     * instead of becoming 0.
     */
    public void loadFromCursor(Cursor cursor, Context context) {
        rowId = cursor.isNull(0) ? null : cursor.getLong(0);
        groupId = cursor.isNull(2) ? null : cursor.getLong(2);
        label = cursor.getString(1);
        total = cursor.isNull(3) ? null : cursor.getLong(3);
    }

    public String getLabel() {
        return label;
    }

    public Long getTotal() {
        return total;
    }

}
