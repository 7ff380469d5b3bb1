/*
 * Holds one row of custom_entity_spec with its name, title and counts of pending and dirty
 * records, filled from a cursor through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CustomEntitySpec extends TableRecord {
    @Override
    protected String table() {
        return "custom_entity_spec";
    }

    private Long id;
    private Long localId;
    private String name;
    private Integer pendingCount;
    private String title;
    private Integer dirtyCount;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
