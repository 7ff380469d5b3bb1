/*
 * Records one device event as a type code, a free-form data string and a creation time. It moves
 * between a SQLite row through toContentValues and readCursor, and into an upload JSON through
 * toJson. The local id is what identifies the event in the outgoing JSON.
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

public class DeviceEvent implements Serializable {

    private Long localId;
    private Long remoteId;
    /**
     * A primitive int, so an unset event type is 0, and readCursor also maps a null column to 0.
     */
    private int eventType;
    private String eventData;
    private Date creationTime;

    public DeviceEvent() {

    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        // _id is written only when a local id exists, so an event without one produces values with
        // no _id key.
        if (localId != null) {
            contentValues.put("_id", localId);
        }

        AppUtils.putValue(contentValues, "remote_id", remoteId);
        // Boxed because putValue is called with an object value here, as for the other fields.
        AppUtils.putValue(contentValues, "event_type", Integer.valueOf(eventType));
        AppUtils.putValue(contentValues, "event_data", eventData);
        AppUtils.putValue(contentValues, "creation_time", creationTime);

        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Sends the local id under "clientEventId" alongside the creation time, data and type.
     * remoteId is not written to the JSON. Returns null if a JSONException occurs.
     */
    public JSONObject toJson(Context context){
        JSONObject data = new JSONObject();
        try {
            if (remoteId == null) {
                data.put("clientEventId", localId);
            }

            AppUtils.putValue(data, "createdTime", creationTime);
            AppUtils.putValue(data, "eventData", eventData);
            AppUtils.putValue(data, "eventType", Integer.valueOf(eventType));
            AppUtils.putValue(data, "clientEventId", localId);

            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Reads by index: 0 local id, 1 remote id, 2 event type, 3 creation time, 4 event data. A null
     * type column becomes 0 and a null data column stays null.
     */
    public void readCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        creationTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        eventType = cursor.isNull(2) ? 0 : cursor.getInt(2);
        eventData = cursor.isNull(4) ? null : cursor.getString(4);
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String toString() {
        return "DeviceEvent{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localCreationTime=" + creationTime +
                ", eventData='" + eventData + '\'' +
                ", eventType=" + eventType +
                '}';
    }
}
