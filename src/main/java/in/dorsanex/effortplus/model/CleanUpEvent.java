/*
 * Records that an event, given by name and by its local and remote ids, was deleted at a given
 * time, with an optional comment. It converts the record between server JSON, a ContentValues row
 * and a Cursor row. Unlike the check-in model, fromJson always builds a fresh object and takes
 * localId straight from the server's clientSideId, so the object carries the local row id it was
 * uploaded under.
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

public class CleanUpEvent implements Serializable {
    private Long localId;
    private Long remoteId;
    private String eventName;
    private Long eventLocalId;
    private Long eventRemoteId;
    private Date deletedAt;
    private String comment;

    /**
     * Returns null for a null object. eventRemoteId is read only when the key is present and not
     * JSON null, and is otherwise left null. The context argument is not used here.
     */
    public static CleanUpEvent fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        CleanUpEvent cleanUpEvent = new CleanUpEvent();
        cleanUpEvent.localId = AppUtils.getLong(jsonObject, "clientSideId");
        cleanUpEvent.remoteId = AppUtils.getLong(jsonObject, "id");
        cleanUpEvent.eventName = AppUtils.getString(jsonObject, "eventName");
        cleanUpEvent.eventLocalId = AppUtils.getLong(jsonObject, "eventClientSideId");
        if (!jsonObject.isNull("eventRemoteId")) {
            cleanUpEvent.eventRemoteId = AppUtils.getLong(jsonObject, "eventRemoteId");
        }
        cleanUpEvent.deletedAt = AppUtils.getDate(jsonObject, "deletedAt");
        cleanUpEvent.comment = AppUtils.getString(jsonObject,"comment");

        return cleanUpEvent;
    }

    /**
     * Adds _id only when localId is set, so an insert without one gets a row id from the database.
     * Returns the same ContentValues it filled.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "event_name", eventName);
        AppUtils.putValue(values, "event_local_id", eventLocalId);
        AppUtils.putValue(values, "event_remote_id", eventRemoteId);
        AppUtils.putValue(values, "deleted_at", deletedAt);
        AppUtils.putValue(values,"comment",comment);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * remoteId itself is never included in the output, and the local row id goes out as
     * clientSideId. Returns null instead of throwing if any put fails.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (remoteId == null) {
                jsonObject.put("clientSideId", localId);
            }
            AppUtils.putValue(jsonObject, "eventName", eventName);
            AppUtils.putValue(jsonObject, "eventClientSideId", eventLocalId);
            AppUtils.putValue(jsonObject,"eventRemoteId",eventRemoteId);
            AppUtils.putValue(jsonObject,"clientSideId",localId);
            AppUtils.putValue(jsonObject, "deletedAt", deletedAt);
            AppUtils.putValue(jsonObject,"comment",comment);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    /**
     * Reads columns 0 to 6 by position, in the same order as the keys in toContentValues. Each
     * column is checked with isNull so SQL NULL stays null, and deletedAt is parsed from text with
     * DateUtils2.parseDate.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        eventName = cursor.isNull(2) ? null : cursor.getString(2);
        eventLocalId = cursor.isNull(3) ? null : cursor.getLong(3);
        eventRemoteId = cursor.isNull(4) ? null : cursor.getLong(4);
        deletedAt = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        comment = cursor.isNull(6) ? null : cursor.getString(6);
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setEventLocalId(Long eventLocalId) {
        this.eventLocalId = eventLocalId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventRemoteId(Long eventRemoteId) {
        this.eventRemoteId = eventRemoteId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "CleanUpEvent{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", eventName=" + eventName +
                ", eventLocalId=" + eventLocalId +
                ", eventRemoteId=" + eventRemoteId +
                ", deletedAt=" + deletedAt +
                ", comment = " + comment +
                '}';
    }
}
