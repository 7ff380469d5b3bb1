/*
 * Holds one row of employee_group_names; its one declared field is the group id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EmployeeGroupName extends TableRecord {
    @Override
    protected String table() {
        return "employee_group_names";
    }

    private Long groupId;
}
