/*
 * Carries one customer anniversary between the server's JSON, a database row and the ContentValues
 * used to write that row. fromJson builds an instance from a sync response, fillFromCursor
 * rebuilds one from a query row by column position, toContentValues writes it back under
 * snake_case column names, and toJson turns it into a JSON payload. Two ids run through all four
 * paths: clientSideId is the local row key and remoteId the server id. A customer is named either
 * by its server customerId or by the local clientCustomerId string.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class AnniversaryDto implements Serializable {

    private Long remoteId;
    private Long customerId;
    private Long entityId;
    /**
     * Year is boxed so an anniversary can have no year; day and month are primitives and become 0
     * when their column is null.
     */
    private Integer year;
    private int month;
    private int day;
    private Long createdBy;
    private String createdTime;
    private Long clientSideId;
    private String clientCustomerId;
    private boolean notified;
    /**
     * Boxed, so it can be null: fromJson sets false, and fillFromCursor leaves it null when the
     * column is null.
     */
    private Boolean dirty;

    public static AnniversaryDto fromJson(JSONObject json, Context context) throws JSONException {
        AnniversaryDto anniversary = new AnniversaryDto();
        anniversary.clientSideId = AppUtils.getLong(json, "clientSideId");
        anniversary.remoteId = AppUtils.getLong(json, "id");
        anniversary.customerId = AppUtils.getLong(json, "customerId");
        anniversary.clientCustomerId = AppUtils.getString(json, "clientCustomerId");
        anniversary.entityId = AppUtils.getLong(json, "entityId");
        anniversary.day = AppUtils.getInteger(json, "day");
        anniversary.month = AppUtils.getInteger(json, "month");
        anniversary.year = AppUtils.getInteger(json, "year");
        // Boolean.TRUE.equals turns a missing or null flag into false instead of failing on
        // unboxing.
        anniversary.notified = Boolean.TRUE.equals(AppUtils.getBoolean(json, "notified"));
        anniversary.createdTime = AppUtils.getString(json, "createdTime");
        // Records parsed from JSON start with dirty set to false; only setDirty and fillFromCursor
        // change it afterwards.
        anniversary.dirty = false;
        return anniversary;
    }

    /**
     * A ContentValues passed in gets these keys added and is returned; null gets a fresh object.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // A record with no clientSideId yet carries no _id key at all.
        if (clientSideId != null) {
            values.put("_id", clientSideId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "local_customer_id", clientCustomerId);
        AppUtils.putValue(values, "customer_remote_id", customerId);
        AppUtils.putValue(values, "entity_id", entityId);
        AppUtils.putValue(values, "anniversary_day", day);
        AppUtils.putValue(values, "anniversary_month", month);
        AppUtils.putValue(values, "anniversary_year", year);
        AppUtils.putValue(values, "is_notified", notified);
        AppUtils.putValue(values, "createdTime", createdTime);
        AppUtils.putValue(values, "dirty", dirty);
        return values;
    }

    public Long getEntityId() {
        return entityId;
    }

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("clientSideId", clientSideId);
            // JSONObject.put with a null value removes the key, so an unsynced record has no "id"
            // entry rather than a null one.
            json.put("id", remoteId);
            // Customers not yet synced are referenced by their local id
            if (customerId == null) {
                AppUtils.putValue(json, "clientCustomerId", clientCustomerId);
            } else {
                AppUtils.putValue(json, "customerId", customerId);
            }
            AppUtils.putValue(json, "entityId", entityId);
            AppUtils.putValue(json, "day", day);
            AppUtils.putValue(json, "month", month);
            AppUtils.putValue(json, "year", year);
            AppUtils.putValue(json, "notified", notified);
            AppUtils.putValue(json, "createdTime", createdTime);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Expects columns in this order: 0 local id, 1 remote id, 2 local customer id, 3 customer
     * remote id, 4 entity id, 5 day, 6 month, 7 year, 8 notified, 9 created time, 10 dirty;
     * another projection order would put values into the wrong fields.
     */
    public void fillFromCursor(Cursor cursor) {
        clientSideId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        clientCustomerId = cursor.isNull(2) ? null : cursor.getString(2);
        customerId = cursor.isNull(3) ? null : cursor.getLong(3);
        entityId = cursor.isNull(4) ? null : cursor.getLong(4);
        day = cursor.isNull(5) ? 0 : cursor.getInt(5);
        month = cursor.isNull(6) ? 0 : cursor.getInt(6);
        year = cursor.isNull(7) ? null : cursor.getInt(7);
        // Flags are read as text: Boolean.parseBoolean gives true only for "true" in any letter
        // case, so other stored text such as "1" reads as false.
        notified = cursor.isNull(8) ? false : Boolean.parseBoolean(cursor.getString(8));
        createdTime = cursor.isNull(9) ? null : cursor.getString(9);
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public void setClientCustomerId(String clientCustomerId) {
        this.clientCustomerId = clientCustomerId;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Integer getYear() {
        return year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public int getMonth() {
        return month;
    }

    public void setClientSideId(Long clientSideId) {
        this.clientSideId = clientSideId;
    }

    public int getDay() {
        return day;
    }

    public Long getClientSideId() {
        return clientSideId;
    }

    public boolean isNotified() {
        return notified;
    }

    public Boolean getDirty() {
        return dirty;
    }

    @Override
    public String toString() {
        return "AnniversaryDto{" +
                "id=" + remoteId +
                ", customerId=" + customerId +
                ", entityId=" + entityId +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", createdBy=" + createdBy +
                ", createdTime='" + createdTime + '\'' +
                ", clientSideId='" + clientSideId + '\'' +
                ", clientCustomerId='" + clientCustomerId + '\'' +
                ", notified=" + notified +
                ", dirty=" + dirty +
                '}';
    }
}
