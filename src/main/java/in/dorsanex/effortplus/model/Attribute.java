/*
 * Holds one row of entity_field_specs, the definition of one field of an entity spec with its
 * label, type, display order, default value and formula; readFrom fills it through TableRecord's
 * read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Attribute extends TableRecord {
    @Override
    protected String table() {
        return "entity_field_specs";
    }

    private Boolean computed;
    private String defaultValue;
    private Integer displayOrder;
    private Integer editable;
    private Long entitySpecId;
    private String formula;
    private Long id;
    private Boolean identifier;
    private String label;
    private Boolean required;
    private String selector;
    private Integer type;
    private String typeExtra;
    private String uniqueName;

    public void readFrom(Cursor cursor) { read(cursor); }
}
