/*
 * Represents a route: a named set of customers with a duration, a minimum number of customers to
 * complete, a deleted flag and timestamps. fromJson reads the server payload and flattens the
 * customer id list into one string, which toContentValues stores and loadFromCursor and
 * getRouteCustomers return unchanged. The server routeId also serves as the local row key, written
 * as _id, so a route has no separate local id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlan implements Serializable {

    private Long routeId;
    private String routeName;
    private String routeCustomers; //comma separated customerIds
    /**
     * A primitive, so it can never be null: a row with a null deleted column is read back as
     * false.
     */
    private boolean isDeleted;
    private Long duration;
    private Long minCustomersToComplete;
    private Date creationTime;
    private Date modifiedTime;

    public static RoutePlan fromJson(JSONObject json, Context context) throws JSONException {

        if (json == null) return null;

        RoutePlan routePlan = new RoutePlan();
        routePlan.routeId = AppUtils.getLong(json, "routeId");
        routePlan.routeName = AppUtils.getString(json, "routeName");
        // Example: [12, 45, 78] is joined to "12,45,78". When getLongList returns null,
        // routeCustomers stays null rather than becoming an empty string.
        List<Long> routeCustomers = AppUtils.getLongList(json, "routeCustomers");
        if (routeCustomers != null)
            routePlan.routeCustomers = TextUtils.join(",", routeCustomers);
        routePlan.isDeleted = AppUtils.getBoolean(json, "isDeleted");
        routePlan.duration = AppUtils.getLong(json, "duration");
        routePlan.minCustomersToComplete = AppUtils.getLong(json, "minCustomersToComplete");
        routePlan.creationTime = AppUtils.getDate(json, "creationTime");
        routePlan.modifiedTime = AppUtils.getDate(json, "modifiedTime");


        return routePlan;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();

        // routeId is stored as _id, so saving the same route again writes under the same key.
        AppUtils.putValue(cv, "_id", this.routeId);
        AppUtils.putValue(cv, "name", this.routeName);
        AppUtils.putValue(cv, "customers", this.routeCustomers);
        AppUtils.putValue(cv, "deleted", this.isDeleted);
        AppUtils.putValue(cv, "duration", this.duration);
        AppUtils.putValue(cv, "min_customers_to_complete", this.minCustomersToComplete);
        AppUtils.putValue(cv, "created_time", this.creationTime);
        AppUtils.putValue(cv, "modified_time", this.modifiedTime);

        return cv;
    }

    public Long getRouteId() { return routeId; }

    /**
     * Reads by column position in the order id, name, customers, deleted, duration, minimum
     * customers, created time, modified time; the projection must match.
     */
    public void loadFromCursor(Cursor cursor) {
        routeId = cursor.isNull(0) ? null : cursor.getLong(0);
        routeName = cursor.getString(1);
        routeCustomers = cursor.getString(2);
        isDeleted = cursor.isNull(3) ? false : Boolean.parseBoolean(cursor.getString(3));
        duration = cursor.isNull(4) ? null : cursor.getLong(4);
        minCustomersToComplete = cursor.isNull(5) ? null : cursor.getLong(5);
        // Both times are stored as text and parsed through DateUtils2; null columns stay null.
        creationTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        modifiedTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getRouteCustomers() {
        return routeCustomers;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Returns 0 when no duration is known, so callers get a number without a null check.
     */
    public long getDuration() {
        return (duration == null)? 0: duration;
    }

    public Long getMinCustomersToComplete() {
        return minCustomersToComplete;
    }

    @Override
    public String toString() {
        return "RoutePlan{" +
                "id=" + routeId +
                ", name='" + routeName + '\'' +
                ", customers='" + routeCustomers + '\'' +
                ", deleted=" + isDeleted +
                ", duration=" + duration +
                ", minCustomersToComplete=" + minCustomersToComplete +
                ", createdTime=" + creationTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
