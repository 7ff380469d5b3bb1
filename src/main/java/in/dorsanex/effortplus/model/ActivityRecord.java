/*
 * Maps a row of completed_activities, which records the completion of an activity for a form and
 * customer.
 */
package in.dorsanex.effortplus.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ActivityRecord extends TableRecord {
    @Override
    protected String table() {
        return "completed_activities";
    }

    private Long activityId;
    private Long formId;
    private Long id;
    private Long localFormId;
    private Boolean completed;
    private Date completionTime;
    private Long customerId;
    private Long localAssignedRouteId;
    private Boolean dirty;

    /**
     * localFormId reads client_form_id and customerId reads local_customer_id; every other field
     * uses the name mapping of the superclass.
     */
    @Override
    protected String column(String field) {
        if ("localFormId".equals(field)) return "client_form_id";
        if ("customerId".equals(field)) return "local_customer_id";
        return super.column(field);
    }
}
