/*
 * Holds one work-action visibility assignment and converts it between server JSON, SQLite
 * ContentValues and a Cursor row. fromJson merges server data into a stored record when the DAO
 * finds one by server id or by client-side id, so a synced record keeps its localId.
 * toContentValues writes the record for storage, and fromCursor reads it back by fixed column
 * positions. toJson builds the upload payload, naming the record and its work by server ids when
 * known and by local ids otherwise.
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
import in.dorsanex.effortplus.dao.WorkActionVisibilityAssignmentDao;

public class WorkActionVisibilityAssignments implements Serializable {

    /**
     * Key of the local row, written as _id; fromJson never changes it, so it survives a merge with
     * server data.
     */
    private Long localId;
    /**
     * Server-side id; once set, toJson identifies the record by it instead of by localId.
     */
    private Long remoteId;
    private Long workSpecId;
    private Long workActionSpecId;
    /**
     * Server id of the work; toJson prefers it and falls back to workLocalId, sent as
     * clientWorkId.
     */
    private Long workId;
    private Long workLocalId;
    private Boolean deleted;
    private Long empId;
    private Long companyId;
    private Long modifiedBy;
    private Long createdBy;
    private Date createdTime;
    private Date modifiedTime;
    private Date serverCreatedTime;
    private Date serverModifiedTime;

    /**
     * Returns null for a null object. Otherwise it tries to reuse a stored record: first the
     * lookup with the JSON's id, then the lookup with its clientSideId, and only if both return
     * null a new instance. For example, a record created locally with localId 7 and uploaded as
     * clientSideId 7 returns with a server id; if the first lookup misses, the second, given 7, is
     * the one that can supply the stored record.
     */
    public static WorkActionVisibilityAssignments fromJson(JSONObject object,
                                                      Context applicationContext) throws JSONException {
        if (object == null) {
            return null;
        }

        WorkActionVisibilityAssignmentDao dao = WorkActionVisibilityAssignmentDao.getInstance(applicationContext);
        WorkActionVisibilityAssignments dto = dao.getVisibilityAssignment(AppUtils.getLong(object, "id"));
        if (dto == null) {
            dto = dao.getVisibilityAssignmentById(AppUtils.getLong(object, "clientSideId"));
        }
        if(dto == null){
            dto = new WorkActionVisibilityAssignments();
        }
        // Every field except localId is overwritten from the JSON, so a reused record keeps only
        // its local key and takes all other values from the server.
        dto.remoteId = AppUtils.getLong(object, "id");
        dto.workSpecId = AppUtils.getLong(object, "workSpecId");
        dto.workActionSpecId = AppUtils.getLong(object, "workActionSpecId");
        dto.workId = AppUtils.getLong(object, "workId");
        dto.workLocalId = AppUtils.getLong(object,"clientWorkId");
        dto.empId = AppUtils.getLong(object, "empId");
        dto.companyId = AppUtils.getLong(object, "companyId");
        dto.createdBy = AppUtils.getLong(object, "createdBy");
        dto.modifiedBy = AppUtils.getLong(object, "modifiedBy");
        dto.createdTime = AppUtils.getDate(object, "createdTime");
        dto.modifiedTime = AppUtils.getDate(object, "modifiedTime");
        dto.deleted = AppUtils.getBoolean(object, "deleted");
        dto.serverCreatedTime = AppUtils.getDate(object, "serverCreatedTime");
        dto.serverModifiedTime = AppUtils.getDate(object, "serverModifiedTime");
        return dto;
    }

    /**
     * Fills the given ContentValues, or a new one when null, and returns it. The column names here
     * must match the columns fromCursor reads.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        // _id is added only when a localId exists, so a record not yet stored carries no key.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id",remoteId);
        AppUtils.putValue(values, "company_id",companyId);
        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "work_action_spec_id", workActionSpecId);
        AppUtils.putValue(values, "work_id", workId);
        AppUtils.putValue(values, "work_local_id", workLocalId);
        AppUtils.putValue(values, "emp_id",empId);
        AppUtils.putValue(values, "created_by",createdBy);
        AppUtils.putValue(values, "created_time",createdTime);
        AppUtils.putValue(values, "modified_by",modifiedBy);
        AppUtils.putValue(values, "modified_time",modifiedTime);
        AppUtils.putValue(values, "deleted",deleted);
        AppUtils.putValue(values, "server_created_time", serverCreatedTime);
        AppUtils.putValue(values, "server_modified_time", serverModifiedTime);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the upload payload and returns null instead of throwing if any put fails. companyId
     * and the two server timestamps are not part of it.
     */
    public JSONObject toJson(Context applicationContext) {
        JSONObject object = new JSONObject();
        try{
            // Send the server id once known, otherwise the local id
            if(remoteId == null)
                object.put("clientSideId", localId);
            else {
                object.put("id", remoteId);
            }
            AppUtils.putValue(object, "workSpecId",workSpecId);
            AppUtils.putValue(object, "workActionSpecId",workActionSpecId);
            // The work is named either by its server id or by its local id as clientWorkId, never
            // by both keys at once.
            if(workId!=null)
                AppUtils.putValue(object, "workId",workId);
            else
                AppUtils.putValue(object, "clientWorkId",workLocalId);
            AppUtils.putValue(object,"deleted",deleted);
            AppUtils.putValue(object,"empId",empId);
            AppUtils.putValue(object,"createdTime",createdTime);
            AppUtils.putValue(object,"modifiedTime",modifiedTime);
            AppUtils.putValue(object,"createdBy",createdBy);
            AppUtils.putValue(object,"modifiedBy",modifiedBy);

        }catch (JSONException jsonException){
            return null;
        }
        return object;
    }

    /**
     * Reads by position, so the query must return columns in this order: local id, remote id, work
     * spec, action spec, work id, local work id, deleted, employee, created by, modified by,
     * created time, modified time, company, server created time, server modified time. companyId
     * sits at index 12, after the times, which differs from the order used in toContentValues.
     */
    public void fromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        workActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        workId = cursor.isNull(4) ? null : cursor.getLong(4);
        workLocalId = cursor.isNull(5) ? null : cursor.getLong(5);
        // deleted is read back as text; Boolean.parseBoolean yields true only for "true" in any
        // letter case, so any other stored text, such as "1", becomes false.
        deleted = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        empId = cursor.isNull(7) ? null : cursor.getLong(7);
        createdBy = cursor.isNull(8) ? null : cursor.getLong(8);
        modifiedBy = cursor.isNull(9) ? null : cursor.getLong(9);
        // Date columns are held as text and parsed back with DateUtils2; a null column stays null
        // rather than being parsed.
        createdTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        modifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        companyId = cursor.isNull(12) ? null : cursor.getLong(12);
        serverCreatedTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
        serverModifiedTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public WorkActionVisibilityAssignments(){}

    public Long getRemoteId() {
        return remoteId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getWorkId() {
        return workId;
    }

    public void setWorkActionSpecId(Long workActionSpecId) {
        this.workActionSpecId = workActionSpecId;
    }

    public Long getEmpId() {
        return empId;
    }

    public void setWorkLocalId(Long workLocalId) {
        this.workLocalId = workLocalId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String toString() {
        return "WorkActionVisibilityAssignments{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", workActionSpecId=" + workActionSpecId +
                ", workId=" + workId +
                ", workLocalId=" + workLocalId +
                ", deleted=" + deleted +
                ", empId=" + empId +
                ", companyId=" + companyId +
                ", modifiedBy=" + modifiedBy +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", serverCreatedTime=" + serverCreatedTime +
                ", serverModifiedTime=" + serverModifiedTime +
                '}';
    }
}
