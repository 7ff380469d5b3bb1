/*
 * Holds one day's entry of a month plan and moves it between three forms: server JSON (read by
 * fromJson, written by toJson), a database row (written by toContentValues, read by
 * populateFromCursor), and setters and getters. It carries two identities side by side. localId is
 * the local row id and remoteId is the server record id, and toJson keys the record by whichever
 * exists. populateFromCursor reads columns by position, so any query feeding it must select
 * columns in the order it expects. That order is not the order in which toContentValues writes
 * them.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class MonthPlanDayDetails implements Serializable {
    /**
     * Local row id; it is filled from a cursor or setLocalId, never from JSON.
     */
    private Long localId;
    /**
     * Server id; while it is null, toJson sends the local id under a client-side key instead.
     */
    private Long remoteId;
    private Long monthPlanLocalId;
    private Integer monthPlanId;
    private String date;
    private Integer type;
    private Long routePlanId;
    private Long empId;
    private String objective;
    private Date modifiedTime;

    /**
     * Returns null for null input. localId stays null because the JSON carries no local id, so a
     * parsed object gets its row id only after it has been stored and setLocalId is called.
     */
    public static MonthPlanDayDetails fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        MonthPlanDayDetails monthPlanDayWiseDetails = new MonthPlanDayDetails();
        monthPlanDayWiseDetails.monthPlanLocalId = AppUtils.getLong(jsonObject, "monthPlanLocalId");
        monthPlanDayWiseDetails.remoteId = AppUtils.getLong(jsonObject, "id");
        monthPlanDayWiseDetails.monthPlanId = AppUtils.getInteger(jsonObject, "monthPlanId");
        monthPlanDayWiseDetails.date = AppUtils.getString(jsonObject, "date");
        monthPlanDayWiseDetails.type = AppUtils.getInteger(jsonObject, "type");
        monthPlanDayWiseDetails.routePlanId = AppUtils.getLong(jsonObject, "routePlanId");
        monthPlanDayWiseDetails.empId = AppUtils.getLong(jsonObject, "empId");
        monthPlanDayWiseDetails.objective = AppUtils.getString(jsonObject, "objective");
        monthPlanDayWiseDetails.modifiedTime = AppUtils.getDate(jsonObject, "modifiedTime");
        return monthPlanDayWiseDetails;
    }

    /**
     * Fills the map passed in, or a new one when it is null, so one ContentValues can be reused
     * across rows. The _id entry is added only when localId is set, so an object parsed from JSON
     * yields a map with no _id key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "month_plan_client_id", monthPlanLocalId);
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "month_plan_id", monthPlanId);
        AppUtils.putValue(values, "date", date);
        AppUtils.putValue(values, "type", type);
        AppUtils.putValue(values, "route_plan_id", routePlanId);
        AppUtils.putValue(values, "emp_id", empId);
        AppUtils.putValue(values, "objective", objective);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Key choice example: remoteId 57 gives "id":57, while remoteId null with localId 3 gives
     * "clientSideId":3. monthPlanId is written only when it is non-null; the other fields go
     * through putValue unconditionally. A JSONException discards the whole object and null is
     * returned, so callers must check for null.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put(remoteId == null ? "clientSideId" : "id",
                    remoteId == null ? localId : remoteId);
            if (monthPlanId != null) {
                AppUtils.putValue(json, "monthPlanId", monthPlanId);
            }
            AppUtils.putValue(json, "monthPlanLocalId", monthPlanLocalId);
            AppUtils.putValue(json, "empId", empId);
            AppUtils.putValue(json, "date", date);
            AppUtils.putValue(json, "type", type);
            AppUtils.putValue(json, "routePlanId", routePlanId);
            AppUtils.putValue(json, "objective", objective);
            AppUtils.putValue(json, "modifiedTime", modifiedTime);
            return json;
        } catch (JSONException ignored) {

        }
        return null;
    }

    /**
     * Takes a primitive, so it can link the day to a month plan row but cannot reset the link to
     * null; setRoutePlanId and setEmpId behave the same way.
     */
    public void setMonthPlanLocalId(long monthPlanLocalId) {
        this.monthPlanLocalId = monthPlanLocalId;
    }

    /**
     * Expects columns in this order: 0 _id, 1 remote id, 2 month plan id, 3 month plan client id,
     * 4 date, 5 type, 6 route plan id, 7 employee id, 8 objective, 9 modified time. A projection
     * in a different order fills the wrong fields without any error. Each SQL NULL becomes a Java
     * null rather than zero.
     */
    public void populateFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        monthPlanLocalId = cursor.isNull(3) ? null : cursor.getLong(3);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        monthPlanId = cursor.isNull(2) ? null : cursor.getInt(2);
        date = cursor.isNull(4) ? null : cursor.getString(4);
        type = cursor.isNull(5) ? null : cursor.getInt(5);
        routePlanId = cursor.isNull(6) ? null : cursor.getLong(6);
        empId = cursor.isNull(7) ? null : cursor.getLong(7);
        objective = cursor.isNull(8) ? null : cursor.getString(8);
        // Modified time is read back as text and parsed by DateUtils2.parseDate, so the stored
        // format must be one that parser accepts.
        modifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));

    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setRoutePlanId(long routePlanId) {
        this.routePlanId = routePlanId;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public Integer getType() {
        return type;
    }

    public void setEmpId(long empId) {
        this.empId = empId;
    }

    public Long getRoutePlanId() {
        return routePlanId;
    }

    public Long getEmpId() {
        return empId;
    }

    public String getObjective() {
        return objective;
    }

    @Override
    public String toString() {
        return "MonthPlanDayWiseDetails{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", monthPlanId=" + monthPlanId +
                ", date=" + date +
                ", type=" + type +
                ", routePlanId=" + routePlanId +
                ", empId=" + empId +
                ", objective='" + objective + '\'' +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
