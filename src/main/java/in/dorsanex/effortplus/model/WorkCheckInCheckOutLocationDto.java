/*
 * Converts a work check-in/check-out record between server JSON, SQLite ContentValues and Cursor
 * rows, and back to JSON for upload. fromJson merges a server record into the matching local row,
 * looked up first by remote id and then by the client-side id the device sent, creating a new
 * object otherwise, and maps the server work id to the local one through WorksDao. toContentValues
 * and fromCursor use the same column order, and fromCursor reads purely by position. toJson maps
 * the local work id back to a remote id and attaches the latest in and out locations from
 * LocationsDao. The dirty flag set in fromJson records whether a local check-out still has to
 * reach the server.
 */
package in.dorsanex.effortplus.model;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorkCheckInOutDao;
import in.dorsanex.effortplus.dao.WorksDao;

import static in.dorsanex.common.DateUtils2.parseDate;
import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getDate;
import static in.dorsanex.effortplus.AppUtils.getDouble;
import static in.dorsanex.effortplus.AppUtils.getInteger;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

public class WorkCheckInCheckOutLocationDto {

    /**
     * Local row id written as "_id"; null for an object built by fromJson that matched no stored
     * row, so the insert assigns it.
     */
    private Long localId;
    /**
     * Server id; while it is null, toJson identifies the record by localId under "clientSideId"
     * instead.
     */
    private Long remoteId;
    private Long workCheckInLocationId;
    protected Date workCheckInLocationTime;
    private Long workCheckInReasonId;
    private String workCheckInReason;
    private Long workCheckOutLocationId;
    protected Date workCheckOutLocationTime;
    protected Date localCreatedTime;
    protected Date localModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    private Boolean dirty;
    /**
     * Local work id, not the server one: fromJson translates inbound ids with WorksDao.getLocalId
     * and toJson translates back with getRemoteIdForLocal.
     */
    private Long workId;
    private Long empId;
    private Boolean forcedWorkCheckInCheckout;
    /**
     * Static, so each fromJson call overwrites it for every instance; the last context passed in
     * is the one held.
     */
    private static Context appContext;
    private Boolean autoWorkCheckOut;
    private Double workCheckInLat;
    private Double workCheckInLong;
    private Double workCheckOutLat;
    private Double workCheckOutLong;
    private Long workCheckOutReasonId;
    private String workCheckOutReason;
    private Integer workCheckOutBeforeMinTime;

    /**
     * Returns null when "clientSideId" is absent or JSON null, so only records carrying a
     * client-side id are merged. jsonObject.getLong("id") throws JSONException if "id" is missing.
     * The returned object is a stored row with server values laid over it, or a fresh object with
     * null localId; the caller must persist it for the merge to take effect.
     */
    public static WorkCheckInCheckOutLocationDto fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject.isNull("clientSideId")) {
            return null;
        }
        // A record taken from the server counts as in sync unless the check-out branch below keeps
        // local data.
        boolean dirty = false;
        WorkCheckInCheckOutLocationDto.appContext = context;
        long remoteId = jsonObject.getLong("id");
        WorkCheckInOutDao workCheckInOutDao = WorkCheckInOutDao.getInstance(context);
        WorkCheckInCheckOutLocationDto inCheckOutLocationDto = workCheckInOutDao.findByRemoteId(remoteId);
        WorksDao worksDao = WorksDao.getInstance(context);
        // The clientSideId is the local _id the device sent in toJson, so this links a row
        // uploaded before it had a remote id to the server's copy.
        if (inCheckOutLocationDto == null && !jsonObject.isNull("clientSideId")) {
            inCheckOutLocationDto = workCheckInOutDao.findById(jsonObject.getLong("clientSideId"));
        }
        if (inCheckOutLocationDto == null) {
            inCheckOutLocationDto = new WorkCheckInCheckOutLocationDto();
        }
        // Written before anything else so a row matched by clientSideId gains its server id and
        // later uploads send "id" instead of "clientSideId".
        inCheckOutLocationDto.remoteId = remoteId;
        inCheckOutLocationDto.workCheckInLocationTime = getDate(jsonObject, "workCheckInLocationTime");
        inCheckOutLocationDto.workCheckInLocationId = getLong(jsonObject, "workCheckInLocationId");
        inCheckOutLocationDto.workCheckInReasonId = getLong(jsonObject, "workCheckInReasonId");
        inCheckOutLocationDto.workCheckInReason = getString(jsonObject, "workCheckInReason");
        inCheckOutLocationDto.localCreatedTime = getDate(jsonObject, "clientCreatedTime");
        inCheckOutLocationDto.localModifiedTime = getDate(jsonObject, "clientModifiedTime");
        inCheckOutLocationDto.serverCreationTime = getDate(jsonObject, "createdTime");
        inCheckOutLocationDto.serverModifiedTime = getDate(jsonObject, "modifiedTime");
        // When the JSON has no workId, the matched row keeps its existing local workId; a new
        // object leaves it null.
        if (getLong(jsonObject, "workId") != null)
            inCheckOutLocationDto.workId = worksDao.getLocalId(getLong(jsonObject, "workId"));
        // These fields are overwritten with whatever the getters return, even for a row found
        // locally.
        inCheckOutLocationDto.empId = getLong(jsonObject, "empId");
        inCheckOutLocationDto.forcedWorkCheckInCheckout = getBoolean(jsonObject, "forcedWorkCheckInCheckout");
        inCheckOutLocationDto.workCheckInLat = getDouble(jsonObject, "workCheckInLat");
        inCheckOutLocationDto.workCheckInLong = getDouble(jsonObject, "workCheckInLong");
        // A local check-out the server does not know yet is kept and marked dirty
        if (inCheckOutLocationDto.workCheckOutLocationTime != null && getDate(jsonObject, "workCheckOutLocationTime") == null) {
            dirty = true;
        } else {
            inCheckOutLocationDto.workCheckOutLat = getDouble(jsonObject, "workCheckOutLat");
            inCheckOutLocationDto.workCheckOutLong = getDouble(jsonObject, "workCheckOutLong");
            inCheckOutLocationDto.workCheckOutLocationTime = getDate(jsonObject, "workCheckOutLocationTime");
            inCheckOutLocationDto.workCheckOutLocationId = getLong(jsonObject, "workCheckOutLocationId");
            inCheckOutLocationDto.workCheckOutReasonId = getLong(jsonObject, "workCheckOutReasonId");
            inCheckOutLocationDto.workCheckOutReason = getString(jsonObject, "workCheckOutReason");
            inCheckOutLocationDto.workCheckOutBeforeMinTime = getInteger(jsonObject, "workCheckOutBeforeMinTime");
            inCheckOutLocationDto.autoWorkCheckOut = getBoolean(jsonObject, "autoWorkCheckOut");
        }
        // Always assigned, so a stored row that was dirty for other reasons leaves here with dirty
        // false unless the check-out branch set it.
        inCheckOutLocationDto.dirty = dirty;
        return inCheckOutLocationDto;
    }

    /**
     * Fills the caller's ContentValues or a new one, keyed by table column, and returns it. "_id"
     * is added only when localId is known, letting an insert assign the id. The check-out reason,
     * before-min-time and auto columns use a "check_out_" prefix rather than "work_check_out_".
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (localId != null) {
            contentValues.put("_id", localId);
        }
        putValue(contentValues, "remote_id", remoteId);
        putValue(contentValues, "work_check_in_location_id", workCheckInLocationId);
        putValue(contentValues, "work_check_in_location_time", workCheckInLocationTime);
        putValue(contentValues, "work_check_in_reason_id", workCheckInReasonId);
        putValue(contentValues, "work_check_in_reason", workCheckInReason);
        putValue(contentValues, "work_check_out_location_id", workCheckOutLocationId);
        putValue(contentValues, "work_check_out_location_time", workCheckOutLocationTime);
        putValue(contentValues, "local_created_time", localCreatedTime);
        putValue(contentValues, "local_modified_time", localModifiedTime);
        putValue(contentValues, "server_creation_time", serverCreationTime);
        putValue(contentValues, "server_modified_time", serverModifiedTime);
        putValue(contentValues, "work_id", workId);
        putValue(contentValues, "dirty", dirty);
        putValue(contentValues, "emp_id", empId);
        putValue(contentValues, "forced_work_check_in_check_out", forcedWorkCheckInCheckout);
        putValue(contentValues, "work_check_in_lat", workCheckInLat);
        putValue(contentValues, "work_check_in_long", workCheckInLong);
        putValue(contentValues, "work_check_out_lat", workCheckOutLat);
        putValue(contentValues, "work_check_out_long", workCheckOutLong);
        putValue(contentValues, "check_out_reason_id", workCheckOutReasonId);
        putValue(contentValues, "check_out_reason", workCheckOutReason);
        putValue(contentValues, "check_out_before_min_time", workCheckOutBeforeMinTime);
        putValue(contentValues, "auto_check_out", autoWorkCheckOut);
        return contentValues;

    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the upload payload, returning null in two cases: a JSONException, or a workId with no
     * remote id yet, since the only return of the object sits inside that check. So a record whose
     * work has not synced is held back. empId, autoWorkCheckOut, the coordinates and the forced
     * flag are added only in that branch.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // For example, remoteId null with localId 42 gives {"clientSideId":42}; remoteId 7
            // gives {"id":7} whatever localId is.
            jsonObject.put(remoteId == null ? "clientSideId" : "id", remoteId == null ? localId : remoteId);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Both locations are looked up by this record's localId; each is attached only when
            // LocationsDao finds one.
            CheckInLocation inLocation = locationsDao.getLatestPurpose18Location(localId);
            CheckInLocation outLocation = locationsDao.getLatestPurpose19Location(localId);
            if (inLocation != null) {
                jsonObject.put("workCheckInLocation", inLocation.toJson(context, 18, null));
            }
            putValue(jsonObject, "workCheckInLocationTime", workCheckInLocationTime);
            putValue(jsonObject, "workCheckInLocationId", workCheckInLocationId);
            putValue(jsonObject, "workCheckInReasonId", workCheckInReasonId);
            putValue(jsonObject, "workCheckInReason", workCheckInReason);
            if (outLocation != null) {
                jsonObject.put("workCheckOutLocaton", outLocation.toJson(context, 19, null));
            }
            putValue(jsonObject, "workCheckOutLocationTime", workCheckOutLocationTime);
            putValue(jsonObject, "workCheckOutLocationId", workCheckOutLocationId);
            putValue(jsonObject, "workCheckOutReasonId", workCheckOutReasonId);
            putValue(jsonObject, "workCheckOutReason", workCheckOutReason);
            putValue(jsonObject, "workCheckOutBeforeMinTime", workCheckOutBeforeMinTime);
            putValue(jsonObject, "clientCreatedTime", localCreatedTime);
            putValue(jsonObject, "clientModifiedTime", localModifiedTime);
            putValue(jsonObject, "createdTime", serverCreationTime);
            putValue(jsonObject, "modifiedTime", serverModifiedTime);
            // This local variable hides the workId field, which still holds the local id passed
            // in.
            Long workId = WorksDao.getInstance(context).getRemoteIdForLocal(this.workId);
            if (workId != null) {
                putValue(jsonObject, "workId", workId);
                putValue(jsonObject, "empId", empId);
                putValue(jsonObject, "autoWorkCheckOut", autoWorkCheckOut);
                putValue(jsonObject, "workCheckInLat", workCheckInLat);
                putValue(jsonObject, "workCheckInLong", workCheckInLong);
                putValue(jsonObject, "workCheckOutLat", workCheckOutLat);
                putValue(jsonObject, "workCheckOutLong", workCheckOutLong);
                putValue(jsonObject, "forcedWorkCheckInCheckout", forcedWorkCheckInCheckout);
                return jsonObject;
            }
        } catch (JSONException e) {
            // ignored, null is returned below
        }
        return null;
    }

    /**
     * Reads columns 0 to 23 by position, so the cursor's projection must list them in exactly the
     * order toContentValues writes them; adding a column means shifting every later index here.
     * Booleans are stored as text and parsed with Boolean.parseBoolean, which yields true only for
     * "true" in any case, so a stored "1" reads as false. Dates are parsed from text with
     * DateUtils2.parseDate.
     */
    public void fromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workCheckInLocationId = cursor.isNull(2) ? null : cursor.getLong(2);
        workCheckInLocationTime = cursor.isNull(3) ? null : parseDate(cursor.getString(3));
        workCheckInReasonId = cursor.isNull(4) ? null : cursor.getLong(4);
        workCheckInReason = cursor.isNull(5) ? null : cursor.getString(5);
        workCheckOutLocationId = cursor.isNull(6) ? null : cursor.getLong(6);
        workCheckOutLocationTime = cursor.isNull(7) ? null : parseDate(cursor.getString(7));
        localCreatedTime = cursor.isNull(8) ? null : parseDate(cursor.getString(8));
        localModifiedTime = cursor.isNull(9) ? null : parseDate(cursor.getString(9));
        serverCreationTime = cursor.isNull(10) ? null : parseDate(cursor.getString(10));
        serverModifiedTime = cursor.isNull(11) ? null : parseDate(cursor.getString(11));
        workId = cursor.isNull(12) ? null : cursor.getLong(12);
        dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        empId = cursor.isNull(14) ? null : cursor.getLong(14);
        // Unlike the other Boolean columns, a NULL here becomes false rather than null.
        forcedWorkCheckInCheckout = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        workCheckInLat = cursor.isNull(16) ? null : cursor.getDouble(16);
        workCheckInLong = cursor.isNull(17) ? null : cursor.getDouble(17);
        workCheckOutLat = cursor.isNull(18) ? null : cursor.getDouble(18);
        workCheckOutLong = cursor.isNull(19) ? null : cursor.getDouble(19);
        workCheckOutReasonId = cursor.isNull(20) ? null : cursor.getLong(20);
        workCheckOutReason = cursor.isNull(21) ? null : cursor.getString(21);
        workCheckOutBeforeMinTime = cursor.isNull(22) ? null : cursor.getInt(22);
        autoWorkCheckOut = cursor.isNull(23) ? null : Boolean.parseBoolean(cursor.getString(23));
    }

    /**
     * The setters assign without checks; callers building a record locally set dirty themselves so
     * it is picked up for upload.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setWorkCheckOutBeforeMinTime(Integer workCheckOutBeforeMinTime) {
        this.workCheckOutBeforeMinTime = workCheckOutBeforeMinTime;
    }
        public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setWorkCheckInReason(String workCheckInReason) {
        this.workCheckInReason = workCheckInReason;
    }

    public void setWorkCheckInLocationTime(Date workCheckInLocationTime) {
        this.workCheckInLocationTime = workCheckInLocationTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setForcedWorkCheckInCheckout(Boolean forcedWorkCheckInCheckout) {
        this.forcedWorkCheckInCheckout = forcedWorkCheckInCheckout;
    }

    public void setWorkCheckInReasonId(Long workCheckInReasonId) {
        this.workCheckInReasonId = workCheckInReasonId;
    }

    public void setWorkCheckOutLocationTime(Date workCheckOutLocationTime) {
        this.workCheckOutLocationTime = workCheckOutLocationTime;
    }

    public Date getWorkCheckOutLocationTime() {
        return workCheckOutLocationTime;
    }

    public void setWorkCheckOutReason(String workCheckOutReason) {
        this.workCheckOutReason = workCheckOutReason;
    }

    public void setAutoWorkCheckOut(Boolean autoWorkCheckOut) {
        this.autoWorkCheckOut = autoWorkCheckOut;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setWorkCheckInLat(Double workCheckInLat) {
        this.workCheckInLat = workCheckInLat;
    }

    public void setWorkCheckInLong(Double workCheckInLong) {
        this.workCheckInLong = workCheckInLong;
    }

    public void setWorkCheckOutLat(Double workCheckOutLat) {
        this.workCheckOutLat = workCheckOutLat;
    }

    public void setWorkCheckOutLong(Double workCheckOutLong) {
        this.workCheckOutLong = workCheckOutLong;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }
    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setWorkCheckOutReasonId(Long workCheckOutReasonId) {
        this.workCheckOutReasonId = workCheckOutReasonId;
    }


    /**
     * Labels for the forced and auto flags differ from the field names, so search log output by
     * these labels.
     */
    @Override
    public String toString() {
        return "WorkCheckInCheckOutLocationDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workCheckInLocationId=" + workCheckInLocationId +
                ", workCheckInLocationTime=" + workCheckInLocationTime +
                ", workCheckInReasonId=" + workCheckInReasonId +
                ", workCheckInReason='" + workCheckInReason + '\'' +
                ", workCheckOutLocationId=" + workCheckOutLocationId +
                ", workCheckOutLocationTime=" + workCheckOutLocationTime +
                ", localCreatedTime=" + localCreatedTime +
                ", localModifiedTime=" + localModifiedTime +
                ", serverCreationTime=" + serverCreationTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", workId=" + workId +
                ", empId=" + empId +
                ", isWorkForceCheckIn=" + forcedWorkCheckInCheckout +
                ", workCheckinLat=" + workCheckInLat +
                ", workCheckinLong=" + workCheckInLong +
                ", workCheckOutLat=" + workCheckOutLat +
                ", workCheckOutLong=" + workCheckOutLong +
                ", workCheckOutReasonId=" + workCheckOutReasonId +
                ", workCheckOutReason='" + workCheckOutReason + '\'' +
                ", workCheckOutBeforeMinTime=" + workCheckOutBeforeMinTime +
                ", workAutoCheckout=" + autoWorkCheckOut +
                '}';
    }
}
