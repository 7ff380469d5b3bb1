/*
 * Moves one record with local and remote ids, start and end times and a finalized flag between
 * three forms: server JSON, ContentValues for a database write, and a Cursor row. fromJson builds
 * an instance from a server response, toContentValues and readFromCursor carry it to and from
 * storage, and toJson builds the outgoing payload. readFromCursor reads columns by position, so
 * the query's projection must follow the order it expects.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class NetWorkStatus implements Serializable {
    private Long localId;
    private Long remoteId;
    private Date startTime;
    private Date endTime;
    private Boolean finalized;

    public Long getLocalId() {
        return localId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinalized(Boolean finalized) {
        this.finalized = finalized;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public static NetWorkStatus fromJson(JSONObject jsonObject, Context context) throws JSONException {
        NetWorkStatus networkStatus = new NetWorkStatus();
        // getLong and getString throw JSONException when "clientSideId", "id" or "endTime" is
        // absent, so a response must carry all three for fromJson to return.
        networkStatus.localId = jsonObject.getLong("clientSideId");
        networkStatus.remoteId = jsonObject.getLong("id");
        networkStatus.startTime = AppUtils.getDate(jsonObject, "startTime");
        // endTime goes through DateFormatter on the raw string, while startTime is read through
        // AppUtils.getDate.
        networkStatus.endTime = DateFormatter.parseDate(jsonObject.getString("endTime"));
        networkStatus.finalized = AppUtils.getBoolean(jsonObject, "finalized");

        return networkStatus;
    }

    /**
     * Fills the caller's ContentValues when one is given, otherwise a new one, and returns
     * whichever was used.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // "_id" is only written when localId is set; otherwise the values carry no key column.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "start_time", startTime);
        AppUtils.putValue(values, "end_time", endTime);
        AppUtils.putValue(values, "finalized", finalized);

        return values;
    }

    /**
     * Expects columns in this order: local id, remote id, start time, end time, finalized, each of
     * which may be SQL NULL.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        startTime = cursor.isNull(2) ? null : DateUtils2.parseDate(cursor.getString(2));
        endTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
        // non-null text gives false.
        finalized = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Send the server id once known, otherwise the client-side id.
            jsonObject.put(remoteId == null ? "clientSideId" : "id", remoteId == null ? localId : remoteId);
            AppUtils.putValue(jsonObject, "startTime", startTime);
            AppUtils.putValue(jsonObject, "endTime", endTime);
            // A null finalized is left out of the payload; otherwise it is sent as 1 for true or 0
            // for false.
            if (finalized != null)
                AppUtils.putValue(jsonObject, "finalized", Integer.valueOf(finalized ? 1 : 0));
        } catch (JSONException e) {
            // Callers get null rather than a partial object when any put fails.
            return null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "NetWorkStatus{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", finalized=" + finalized +
                '}';
    }
}
