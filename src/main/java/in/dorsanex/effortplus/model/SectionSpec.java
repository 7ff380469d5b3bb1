/*
 * Row model of entity_section_specs holding only its id; loadFromCursor fills it from _id.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionSpec extends TableRecord {
    @Override
    protected String table() {
        return "entity_section_specs";
    }

    private Long id;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
