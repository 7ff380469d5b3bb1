/*
 * Holds one work status record and converts it between three forms: a server JSON payload, a local
 * database row, and an outgoing upload payload. fromJson merges an incoming server object into the
 * stored record but keeps a local completion that is still marked dirty. toContentValues turns the
 * result into columns for saving. populateFromCursor rebuilds an instance from a query row and
 * resolves the server ids of its work and form through WorksDao and FormDao. toJson builds the
 * upload, preferring server ids and falling back to local ids under client keys.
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
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import lombok.SneakyThrows;

public class WorkStatusDto implements Serializable {
    /**
     * localId is the local row id and remoteId the server id; while remoteId is null, toJson sends
     * localId under the client key instead.
     */
    private Long localId;
    private Long remoteId;
    private Long localWorkId;
    private Long localFormId;
    private Long workSpecId;
    private Long actionSpecId;
    private Date startTime;
    private Boolean temporary;
    /**
     * fromJson keeps local values over a server copy only when dirty and completed are both true
     * on the stored record.
     */
    private Boolean dirty;
    private Boolean completed;
    private Date completionTime;
    private Long remoteWorkId;
    private Long remoteFormId;
    private Date remoteCreationTime;
    private Date remoteModificationTime;
    private Date localCreationTime;
    private Date localModificationTime;
    private Long checkinId;
    private Boolean forcePerformWork;

    /**
     * Lombok's SneakyThrows lets the JSONException from getLong escape without a throws clause, so
     * a payload with no numeric workStatusId fails the whole call.
     */
    @SneakyThrows
    public static WorkStatusDto fromJson(JSONObject jsonObject, Context context) {
        long workStatusId = jsonObject.getLong("workStatusId");
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(context);
        // Reuse the stored record found by server id, else the one the client id names, else a
        // fresh instance. Fields the payload doesn't touch, such as the local timestamps, keep
        // their stored values.
        WorkStatusDto workStatusDto = workStatusDao.getByRemoteId(workStatusId);
        Long clientResponseId = AppUtils.getLong(jsonObject, "clientWorkStatusId");

        if (workStatusDto == null && clientResponseId != null) {
            workStatusDto = workStatusDao.getById(clientResponseId);
        }
        if (workStatusDto == null) {
            workStatusDto = new WorkStatusDto();
        }

        // Server data is treated as synced, so both flags start false; the merge below may set
        // dirty back to true.
        workStatusDto.dirty = false;
        workStatusDto.temporary = false;
        // The payload's client id overrides any stored localId, so saving updates the row that id
        // names.
        if (clientResponseId != null) {
            workStatusDto.localId = clientResponseId;
        }
        workStatusDto.remoteId = workStatusId;

        workStatusDto.workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
        workStatusDto.actionSpecId = AppUtils.getLong(jsonObject, "workActionSpecId");

        workStatusDto.localWorkId = AppUtils.getLong(jsonObject, "clientWorkId");
        workStatusDto.remoteWorkId = AppUtils.getLong(jsonObject, "workId");

        workStatusDto.localFormId = AppUtils.getLong(jsonObject, "clientFormId");
        workStatusDto.remoteFormId = AppUtils.getLong(jsonObject, "formId");

        workStatusDto.completionTime = AppUtils.getDate(jsonObject, "completedTime");
        workStatusDto.completed = AppUtils.getBoolean(jsonObject, "completed");

        workStatusDto.remoteCreationTime = AppUtils.getDate(jsonObject, "createdTime");
        workStatusDto.remoteModificationTime = AppUtils.getDate(jsonObject, "modifiedTime");

        // Look up the stored copy by client id, or by server id when there is no client id and the
        // server id is non-zero, to compare its flags with the incoming values.
        WorkStatusDto localWorkStatusCopy = null;
        if (clientResponseId != null) {
            localWorkStatusCopy = workStatusDao.getById(clientResponseId);
        } else if (workStatusId != 0) {
            localWorkStatusCopy = workStatusDao.getByRemoteId(workStatusId);
        }
        // A locally completed but unsynced status wins over a server copy that is not completed yet
        if ((localWorkStatusCopy != null) && (localWorkStatusCopy.getDirty() != null)
                && localWorkStatusCopy.getDirty() && (localWorkStatusCopy.getCompleted() != null)
                && localWorkStatusCopy.getCompleted() && ((workStatusDto.completed == null) || !workStatusDto.completed)) {
            // Example: a stored copy with dirty=true, completed=true and a completion time,
            // against a payload with completed=false, yields completed=true, that completion time,
            // the stored action spec and local form, and dirty=true. A null dirty or completed on
            // the stored copy counts as false.
            workStatusDto.setActionSpecId(localWorkStatusCopy.getActionSpecId());
            workStatusDto.setLocalFormId(localWorkStatusCopy.getLocalFormId());
            workStatusDto.setCompleted(localWorkStatusCopy.getCompleted());
            workStatusDto.setCompletionTime(localWorkStatusCopy.getCompletionTime());
            workStatusDto.setDirty(localWorkStatusCopy.getDirty());
        }

        CheckInLocationStore locationStore = CheckInLocationStore.getInstance(context);
        // The payload carries the check-in's server id, which is mapped to the local check-in row
        // id; when the key is absent, checkinId keeps the stored value.
        Long checkInId = AppUtils.getLong(jsonObject, "checkInId");
        if (checkInId != null) {
            workStatusDto.checkinId = locationStore.getLocalIdByRemoteId(checkInId);
        }
        workStatusDto.forcePerformWork = AppUtils.getBoolean(jsonObject, "forcePerformWork");
        return workStatusDto;
    }

    /**
     * Fills the given ContentValues, or a new one when null; _id is put only when localId is
     * known. remoteWorkId and remoteFormId are not written, because populateFromCursor resolves
     * them again from the local work and form ids.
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
        AppUtils.putValue(values, "local_form_id", localFormId);

        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "action_spec_id", actionSpecId);

        AppUtils.putValue(values, "completed", completed);
        AppUtils.putValue(values, "completion_time", completionTime);

        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "temporary", temporary);

        // Local timestamps go to the local_* columns and server timestamps to created_time and
        // modified_time, which populateFromCursor reads back at positions 12, 13 and 10, 11.
        AppUtils.putValue(values, "local_created_time", localCreationTime);
        AppUtils.putValue(values, "created_time", remoteCreationTime);

        AppUtils.putValue(values, "local_modified_time", localModificationTime);
        AppUtils.putValue(values, "modified_time", remoteModificationTime);

        AppUtils.putValue(values, "checkin_id", checkinId);

        AppUtils.putValue(values, "force_perform_work", forcePerformWork);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns null when the work is excluded by the subtask check below or when any put throws
     * JSONException.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Example: with remoteId null and localId 7 the payload gets clientWorkStatusId 7;
            // once remoteId is 120, the key becomes workStatusId with value 120.
            jsonObject.put((remoteId == null) ? "clientWorkStatusId" : "workStatusId",
                    (remoteId == null) ? localId : remoteId);
            WorksDao worksDao = WorksDao.getInstance(context);
            // A status whose local work reports a subtask parent but is not itself a subtask is
            // not sent; the caller gets null and must skip it.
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

            // Creation and modification times come from the local timestamps, not from the server
            // ones fromJson stored.
            AppUtils.putValue(jsonObject, "createdTime", localCreationTime);
            AppUtils.putValue(jsonObject, "modifiedTime", localModificationTime);
            CheckInLocationStore locationStore = CheckInLocationStore.getInstance(context);
            // checkinId is a local row id; it is sent only once the check-in store knows its
            // server id.
            Long checkinRemoteId = locationStore.getRemoteId(checkinId);
            if (checkinRemoteId != null) {
                AppUtils.putValue(jsonObject, "checkInId", checkinRemoteId);
            }
            AppUtils.putValue(jsonObject, "forcePerformWork", (forcePerformWork != null) ? forcePerformWork : false);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Reads columns by position, so the query must select them in this order: 0 _id, 1 remote id,
     * 2 local work, 3 local form, 4 work spec, 5 action spec, 6 completed, 7 completion time, 8
     * dirty, 9 temporary, 10-11 server created and modified, 12-13 local created and modified, 14
     * check-in, 15 force flag.
     */
    public void populateFromCursor(Cursor cursor, Context context, DatabaseWrapper databaseWrapper) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);

        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);

        workSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        actionSpecId = cursor.isNull(5) ? null : cursor.getLong(5);

        localWorkId = cursor.isNull(2) ? null : cursor.getLong(2);
        WorksDao worksDao = WorksDao.getInstance(context);
        // With a DatabaseWrapper, the server ids are looked up through it; otherwise each DAO uses
        // its own lookup. Either way they are derived from the local ids, not read from the row.
        remoteWorkId = (databaseWrapper != null) ? worksDao.getRemoteId(databaseWrapper, localWorkId)
                : worksDao.getRemoteIdForLocal(localWorkId);

        localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        FormDao formDao = FormDao.getInstance(context);
        remoteFormId = (databaseWrapper != null) ? formDao.getRemoteIdWithQuery(localFormId, databaseWrapper)
                : formDao.getRemoteIdForLocal(localFormId);

        // Booleans are stored as text. Boolean.parseBoolean yields true only for "true" in any
        // letter case, so any other text reads as false, while SQL NULL stays null.
        completed = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        completionTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));

        remoteCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        remoteModificationTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));

        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));

        temporary = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        dirty = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));

        checkinId = cursor.isNull(14) ? null : cursor.getLong(14);
        forcePerformWork = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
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

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    public Boolean getCompleted() {
        return completed;
    }

    /**
     * Null counts as not completed, unlike getCompleted, which passes null through.
     */
    public boolean isCompleted() {
        return completed == null ? false : completed;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public Long getRemoteWorkId() {
        return remoteWorkId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public Long getCheckinId() {
        return checkinId;
    }

    @Override
    public String toString() {
        return "WorkStatusDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localWorkId=" + localWorkId +
                ", localFormId=" + localFormId +
                ", workSpecId=" + workSpecId +
                ", actionSpecId=" + actionSpecId +
                ", startTime=" + startTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", completed=" + completed +
                ", completionTime=" + completionTime +
                ", remoteWorkId=" + remoteWorkId +
                ", remoteFormId=" + remoteFormId +
                ", remoteCreationTime=" + remoteCreationTime +
                ", remoteModificationTime=" + remoteModificationTime +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", checkinId=" + checkinId +
                ", forcePerformWork=" + forcePerformWork +
                '}';
    }
}
