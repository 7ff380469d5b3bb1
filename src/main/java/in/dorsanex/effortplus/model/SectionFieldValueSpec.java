/*
 * Row model of entity_section_field_value_specs carrying only its id, read from _id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionFieldValueSpec extends TableRecord {
    @Override
    protected String table() {
        return "entity_section_field_value_specs";
    }

    private Long id;
}
