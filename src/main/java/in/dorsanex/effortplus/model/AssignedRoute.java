/*
 * Holds a route assigned to the employee as a row of assigned_routes, mapped to table columns and
 * server keys by the table, key and column overrides. fromJson builds one from a server object in
 * one of two ways. A completion answer fills only the server id, the local id and the completion
 * time. A full assignment also fills plan, name, dates, status, duration and customers, and asks
 * RoutePlanDao for a missing name or customer list. A fresh full assignment then has deleted,
 * dirty and cached all set to false.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.RoutePlanDao;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AssignedRoute extends TableRecord {
    @Override
    protected String table() {
        return "assigned_routes";
    }

    private Date completionTime;
    private String customerIds;
    private Date endDate;
    private Long id;
    private transient String itemIds;
    private Date localModificationTime;
    private Long recurringParentId;
    private transient Long recurringRouteId;
    private Long remoteId;
    private String localAddedCustomerIds;
    private Boolean deleted = false;
    private transient String routeUri;
    private Integer status;
    private transient Boolean unread;
    private Boolean cached;
    private Boolean dirty;
    private Boolean rejected = false;
    private Long duration;
    private Long minCustomersToComplete;
    private String routeName;
    private Long routePlanId;
    private Date startDate;

    /**
     * isCached and isRejected return the boxed field, so isCached gives null until cached is set.
     * isDirty passes dirty through isTrue and returns a primitive.
     */
    public Boolean isCached() { return cached; }
    public boolean isDirty() { return isTrue(dirty); }
    public Boolean isRejected() { return rejected; }
    public void readFromCursor(Cursor cursor) { read(cursor); }

    /** The server's keys, as fromJson reads them; the local id goes up as "clientSideId". */
    @Override
    protected String key(String field) {
        if ("remoteId".equals(field)) return "assignedRouteId";
        if ("routePlanId".equals(field)) return "routeId";
        if ("customerIds".equals(field)) return "routeCustomers";
        // Fields not renamed above use the key TableRecord gives them by default.
        return super.key(field);
    }

    @Override
    protected String column(String field) {
        // the table keeps the route's customers (server ids) under this spelling
        return "customerIds".equals(field) ? "remote_cutomer_ids" : super.column(field);
    }

    /**
     * A route assigned to the employee ("assignedRouteId", "routeId", "startDate", "endDate"), or
     * with completed set, a completed activity of one ("assignedRouteId", "completedTime"). Name
     * and customers come from the route plan when the object does not carry them.
     */
    public static AssignedRoute fromJson(JSONObject json, Context context, boolean completed) throws JSONException, ParseException {
        // A null object gives a null route, so callers must check the result.
        if (json == null) return null;
        AssignedRoute route = new AssignedRoute();
        route.remoteId = AppUtils.getLong(json, "assignedRouteId");
        // the answer to a route the device sent names its row
        route.id = AppUtils.getLong(json, "clientSideId");
        // A completion answer returns here, so every other field keeps its initializer: deleted
        // and rejected are false, while dirty, cached and routePlanId stay null.
        if (completed) {
            route.completionTime = AppUtils.getDate(json, "completedTime");
            return route;
        }
        route.routePlanId = AppUtils.getLong(json, "routeId");
        route.routeName = AppUtils.getString(json, "routeName");
        route.startDate = AppUtils.getDate(json, "startDate");
        route.endDate = AppUtils.getDate(json, "endDate");
        route.status = AppUtils.getInteger(json, "status");
        route.customerIds = AppUtils.getString(json, "routeCustomers");
        route.duration = AppUtils.getLong(json, "duration");
        route.minCustomersToComplete = AppUtils.getLong(json, "minCustomersToComplete");
        // The plan lookups run only when the server left the value out and a plan id is known.
        RoutePlanDao routePlans = RoutePlanDao.getInstance(context);
        if (route.routeName == null && route.routePlanId != null) {
            route.routeName = routePlans.getRoutePlanName(route.routePlanId);
        }
        if (route.customerIds == null && route.routePlanId != null) {
            List<String> customers = routePlans.getCustomerIds(route.routePlanId);
            // Plan customers ["12", "40"] become "12,40". A null or empty list leaves customerIds
            // null rather than an empty string.
            if (customers != null && !customers.isEmpty()) route.customerIds = TextUtils.join(",", customers);
        }
        // These three flags are set only on the full-assignment path; the completion path returned
        // before reaching them.
        route.deleted = false;
        route.dirty = false;
        route.cached = false;
        return route;
    }
}
