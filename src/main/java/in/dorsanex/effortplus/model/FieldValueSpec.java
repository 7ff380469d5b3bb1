/*
 * Record for entity_field_value_specs that declares only an id; it holds no other columns.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldValueSpec extends TableRecord {
    @Override
    protected String table() {
        return "entity_field_value_specs";
    }

    private Long id;
}
