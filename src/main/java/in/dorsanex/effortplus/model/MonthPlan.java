package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class MonthPlan extends TableRecord {
    @Override
    protected String table() {
        return "month_plans";
    }

    private Long id;
    private String monthAndYear;
    private Long remoteId;
    // not kept in month_plans: the plan is the signed-in employee's own
    private transient Long companyId;
    private transient Long employeeId;
    private transient Long createdBy;
    private transient Long modifiedBy;
    private transient Date createdTime;
    private transient Boolean deleted;
    private Boolean dirty;
    private Date modifiedTime;
    private Integer status;

    public void loadFromCursor(Cursor cursor) { read(cursor); }

    /** The server's plan id is "monthPlanId" and the device's "monthPlanLocalId", as the day rows name them. */
    @Override
    protected String key(String field) {
        if ("id".equals(field)) return "monthPlanLocalId";
        if ("remoteId".equals(field)) return "monthPlanId";
        return super.key(field);
    }
}
