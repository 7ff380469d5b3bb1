package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AssignedRoute extends TableRecord {
    private Date completionTime;
    private String customerIds;
    private Date endDate;
    private Long id;
    private String itemIds;
    private Date localModificationTime;
    private Long recurringParentId;
    private Long recurringRouteId;
    private Long remoteId;
    private String routeUri;
    private Integer status;
    private Boolean unread;
    private Boolean cached;
    private Boolean dirty;
    private Boolean rejected;
    private Long duration;
    private Long minCustomersToComplete;
    private String routeName;
    private Long routePlanId;
    private Date startDate;

    public Boolean isCached() { return cached; }
    public boolean isDirty() { return isTrue(dirty); }
    public boolean isRejected() { return isTrue(rejected); }
    public void readFromCursor(Cursor cursor) { read(cursor); }
}
