/*
 * Record for section_field_value_specs that declares only an id field.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldValueSpec3 extends TableRecord {
    @Override
    protected String table() {
        return "section_field_value_specs";
    }

    private Long id;
}
