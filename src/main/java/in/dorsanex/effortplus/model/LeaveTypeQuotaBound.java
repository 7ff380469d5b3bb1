/*
 * Record for leave_type_quota_bounds that declares only an id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LeaveTypeQuotaBound extends TableRecord {
    @Override
    protected String table() {
        return "leave_type_quota_bounds";
    }

    private Long id;
}
