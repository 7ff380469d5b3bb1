/*
 * Holds one row of entity_section_field_specs, with only an id and a field type declared; readFrom
 * fills it through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EntitySectionFieldSpec extends TableRecord {
    @Override
    protected String table() {
        return "entity_section_field_specs";
    }

    private Long id;
    private Integer type;

    public void readFrom(Cursor cursor) { read(cursor); }
}
