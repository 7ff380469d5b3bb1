/*
 * Holds one row of entity_specs, with only an id and a title declared; loadFromCursor fills it
 * through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EntitySpec extends TableRecord {
    @Override
    protected String table() {
        return "entity_specs";
    }

    private Long id;
    private String title;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
