/*
 * Page of a form spec, from page_specs, with its name, title and position; loadFromCursor reads it
 * through TableRecord.read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormTab extends TableRecord {
    @Override
    protected String table() {
        return "page_specs";
    }

    private Long formSpecId;
    private Long id;
    private String name;
    private Long pageId;
    private Integer position;
    private String title;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
