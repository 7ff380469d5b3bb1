/*
 * Holds one entry of the work status history and converts it between server JSON, local database
 * rows and the upload payload. fromJson finds or creates the local entry and overwrites it with
 * server values, then maps the server ids of the check-in and work check-in to local rows.
 * toContentValues and populateFromCursor save and reload the entry, rebuilding server work and
 * form ids from local ids on load. toJson translates each local reference back to its server id
 * when one is known and attaches the latest matching location.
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
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorkCheckInOutDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkStatusHistoryDto implements Serializable {
    private Long localId;
    private Long remoteId;
    private Long workSpecId;
    private Long localWorkStatusId;
    private Long remoteWorkStatusId;
    private Long localWorkId;
    private Long remoteWorkId;
    private Long actionSpecId;
    private Long localFormId;
    private Long remoteFormId;
    private Boolean completed;
    private Date completionTime;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date localCreationTime;
    private Boolean temporary;
    private Boolean dirty;
    private Long checkinId;
    private Boolean forcePerformWork;
    private Long workCheckInId;

    /**
     * No local-completion check is made here, so completed and completionTime always take the
     * server values. A missing or non-numeric workStatusHistoryId makes getLong throw the declared
     * JSONException.
     */
    public static WorkStatusHistoryDto fromJson(JSONObject jsonObject,
                                                Context context) throws JSONException {
        long workStatusHistoryId = jsonObject.getLong("workStatusHistoryId");
        WorkStatusHistoryStore statusHistoryStore = WorkStatusHistoryStore.getInstance(context);
        // Lookup order: by server id, then by the client id from the payload, then a new instance.
        // Fields not set below, such as localCreationTime, keep their stored values.
        WorkStatusHistoryDto statusHistoryDto = statusHistoryStore.getByRemoteId(
                workStatusHistoryId);
        Long clientWorkStatusHistoryId = AppUtils.getLong(
                jsonObject, "clientWorkStatusHistoryId");
        if (statusHistoryDto == null) {
            if (clientWorkStatusHistoryId != null) {
                statusHistoryDto = statusHistoryStore.getById(clientWorkStatusHistoryId);
            }
        }
        if (statusHistoryDto == null) {
            statusHistoryDto = new WorkStatusHistoryDto();
        }

        // The payload's client id overrides the stored localId, so the row it names is the one
        // updated on save.
        if (clientWorkStatusHistoryId != null) {
            statusHistoryDto.localId = clientWorkStatusHistoryId;
        }

        // Entries from the server start out synced and non-temporary.
        statusHistoryDto.dirty = false;
        statusHistoryDto.temporary = false;

        statusHistoryDto.remoteId = workStatusHistoryId;
        statusHistoryDto.localWorkStatusId = AppUtils.getLong(jsonObject, "clientWorkStatusId");
        statusHistoryDto.remoteWorkStatusId = AppUtils.getLong(jsonObject, "workStatusId");

        statusHistoryDto.localWorkId = AppUtils.getLong(jsonObject, "clientWorkId");
        statusHistoryDto.remoteWorkId = AppUtils.getLong(jsonObject, "workId");
        statusHistoryDto.localFormId = AppUtils.getLong(jsonObject, "clientFormId");
        statusHistoryDto.remoteFormId = AppUtils.getLong(jsonObject, "formId");

        statusHistoryDto.workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
        statusHistoryDto.actionSpecId = AppUtils.getLong(jsonObject, "workActionSpecId");

        statusHistoryDto.completed = AppUtils.getBoolean(jsonObject, "completed");
        statusHistoryDto.completionTime = AppUtils.getDate(jsonObject, "completedTime");

        statusHistoryDto.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        statusHistoryDto.modifiedBy = AppUtils.getLong(jsonObject, "modifiedBy");
        // Read under the key workStatuHistoryCreatedTime, the same spelling toJson writes.
        statusHistoryDto.createdTime = AppUtils.getDate(jsonObject, "workStatuHistoryCreatedTime");
        CheckInLocationStore locationStore = CheckInLocationStore.getInstance(context);
        // The check-in's server id is mapped to its local row id; when the key is absent,
        // checkinId keeps the stored value.
        Long checkInId = AppUtils.getLong(jsonObject, "checkInId");
        if (checkInId != null) {
            statusHistoryDto.checkinId = locationStore.getLocalIdByRemoteId(checkInId);
        }
        statusHistoryDto.forcePerformWork = AppUtils.getBoolean(jsonObject, "forcePerformWork");
        // The work check-in's server id is mapped to its local row. If no local row exists,
        // workCheckInId becomes null; if the key is absent, the stored value is kept.
        if (AppUtils.getLong(jsonObject, "workCheckInId") != null) {
            WorkCheckInOutDao workCheckInOutDao = WorkCheckInOutDao.getInstance(context);
            WorkCheckInCheckOutLocationDto workCheckIn = workCheckInOutDao.findByRemoteId(
                    AppUtils.getLong(jsonObject, "workCheckInId"));
            statusHistoryDto.workCheckInId = workCheckIn == null ? null : workCheckIn.getLocalId();
        }

        return statusHistoryDto;
    }

    /**
     * Fills the given ContentValues, or a new one when null; _id is put only when localId is set.
     * Server work and form ids are not written, since populateFromCursor rebuilds them from the
     * local ids.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "local_work_id", localWorkId);
        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "action_spec_id", actionSpecId);
        AppUtils.putValue(values, "local_form_id", localFormId);
        AppUtils.putValue(values, "completed", completed);
        AppUtils.putValue(values, "completion_time", completionTime);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "temporary", temporary);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        // local_created_time holds the device time and created_time the server time set in
        // fromJson; toJson sends only the device time.
        AppUtils.putValue(values, "local_created_time", localCreationTime);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "checkin_id", checkinId);
        AppUtils.putValue(values, "force_perform_work", forcePerformWork);
        AppUtils.putValue(values, "work_checkin_id", workCheckInId);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns null when the work is excluded by the subtask check or when a put throws
     * JSONException.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: with remoteId null and localId 4 the payload gets clientWorkStatusHistoryId
            // 4; after sync it carries workStatusHistoryId with the server id.
            jsonObject.put((remoteId == null) ? "clientWorkStatusHistoryId" : "workStatusHistoryId",
                    (remoteId == null) ? localId : remoteId);
            WorksDao worksDao = WorksDao.getInstance(context);
            // An entry whose local work reports a subtask parent but is not itself a subtask is
            // not sent, and the caller receives null.
            if (worksDao.hasSubTaskParentLocal(localWorkId) && !worksDao.isSubTask(localWorkId)) {
                return null;
            }
            if (remoteWorkId != null) {
                jsonObject.put("workId", remoteWorkId);
            } else {
                AppUtils.putValue(jsonObject, "clientWorkId", localWorkId);
            }

            if (remoteFormId != null) {
                jsonObject.put("formId", remoteFormId);
            } else {
                AppUtils.putValue(jsonObject, "clientFormId", localFormId);
            }
            AppUtils.putValue(jsonObject, "workSpecId", workSpecId);
            AppUtils.putValue(jsonObject, "workActionSpecId", actionSpecId);
            AppUtils.putValue(jsonObject, "completed", completed);
            AppUtils.putValue(jsonObject, "completedTime", completionTime);
            // The local creation time is sent under the created-time key, so the server receives
            // the time the entry was made on the device.
            AppUtils.putValue(jsonObject, "workStatuHistoryCreatedTime", localCreationTime);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Attaches the location that getLatestPurpose13Location returns for this entry's local
            // id, serialized with toJson(context, 13, null); when none exists, the key is left
            // out.
            CheckInLocation checkInLocation = locationsDao.getLatestPurpose13Location(localId);
            if (checkInLocation != null) {
                jsonObject.put("location", checkInLocation.toJson(context, 13,
                        null));
            }
            CheckInLocationStore locationStore = CheckInLocationStore.getInstance(context);
            // The local check-in row is sent only once the check-in store knows its server id.
            Long checkinRemoteId = locationStore.getRemoteId(checkinId);
            if (checkinRemoteId != null) {
                AppUtils.putValue(jsonObject, "checkInId", checkinRemoteId);
            }
            AppUtils.putValue(jsonObject, "forcePerformWork", (forcePerformWork != null)
                    ? forcePerformWork : false);
            // The local work check-in row is translated to its server id; until that check-in has
            // one, the key is left out of the payload.
            if (workCheckInId != null) {
                WorkCheckInOutDao workCheckInOutDao = WorkCheckInOutDao.getInstance(context);
                Long tempId = workCheckInOutDao.getRemoteIdById(workCheckInId);
                if (tempId != null) {
                    AppUtils.putValue(jsonObject, "workCheckInId", tempId);
                }
            }
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Reads by position: 0 _id, 1 remote id, 2 local work, 3 action spec, 4 work spec, 5 local
     * form, 6 completed, 7 completion time, 8 dirty, 9 temporary, 10 created by, 11 modified by,
     * 12 server created time, 13 local created time, 14 check-in, 15 force flag, 16 work check-in.
     * Action and work spec sit in the reverse order from the work status row.
     */
    public void populateFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);

        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        actionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);

        localWorkId = cursor.isNull(2) ? null : cursor.getLong(2);
        WorksDao worksDao = WorksDao.getInstance(context);
        // Server work and form ids are looked up from the local ids each time a row is loaded, not
        // read from the row.
        remoteWorkId = worksDao.getRemoteIdForLocal(localWorkId);

        localFormId = cursor.isNull(5) ? null : cursor.getLong(5);
        FormDao formDao = FormDao.getInstance(context);
        remoteFormId = formDao.getRemoteIdForLocal(localFormId);

        // Booleans are stored as text; parseBoolean gives true only for "true" in any letter case,
        // and SQL NULL stays null.
        completed = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        completionTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        createdBy = cursor.isNull(10) ? null : cursor.getLong(10);
        modifiedBy = cursor.isNull(11) ? null : cursor.getLong(11);
        createdTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localCreationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        temporary = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        dirty = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        checkinId = cursor.isNull(14) ? null : cursor.getLong(14);
        forcePerformWork = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
        workCheckInId = cursor.isNull(16) ? null : cursor.getLong(16);
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setForcePerformWork(Boolean forcePerformWork) {
        this.forcePerformWork = forcePerformWork;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setLocalWorkStatusId(Long localWorkStatusId) {
        this.localWorkStatusId = localWorkStatusId;
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    public void setWorkCheckInId(Long workCheckInId) {
        this.workCheckInId = workCheckInId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns the same value as getLocalId.
     */
    public Long getLocalHistoryId() {
        return localId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public Long getRemoteWorkId() {
        return remoteWorkId;
    }

    @Override
    public String toString() {
        return "WorkStatusHistoryDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", localWorkStatusId=" + localWorkStatusId +
                ", remoteWorkStatusId=" + remoteWorkStatusId +
                ", localWorkId=" + localWorkId +
                ", remoteWorkId=" + remoteWorkId +
                ", actionSpecId=" + actionSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", completed=" + completed +
                ", completionTime=" + completionTime +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", localCreationTime=" + localCreationTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", checkinId=" + checkinId +
                ", forcePerformWork=" + forcePerformWork +
                ", workCheckInId=" + workCheckInId +
                '}';
    }
}
