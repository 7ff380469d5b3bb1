/*
 * Row model of work_action_visibility_specs carrying only its id, mapped to _id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionVisibilitySpec extends TableRecord {
    @Override
    protected String table() {
        return "work_action_visibility_specs";
    }

    private Long id;
}
