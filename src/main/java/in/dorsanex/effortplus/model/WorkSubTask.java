/*
 * Holds one subtask definition received from the server, saves it as a database row and reads a
 * subset of its columns back. fromJson always builds a new instance with no localId, so
 * toContentValues leaves _id out unless setLocalId is called first. populateFromCursor fills only
 * the id, parent spec, name and subtask spec fields, leaving the other fields at their defaults.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSubTask implements Serializable {
    private Long localId;
    private Long remoteId;
    private Long parentWorkSpecId;
    private boolean active;
    private String subTaskName;
    private String subTaskDescription;
    /**
     * Kept as a String, unlike parentWorkSpecId, and written and read back as text.
     */
    private String subTaskWorkSpecId;
    private Long createdBy;
    private Long modifiedBy;
    /**
     * Timestamps are kept as the raw strings from the payload, not parsed into dates.
     */
    private String createdTime;
    private String modifiedTime;
    private boolean deleted;
    private boolean allowParentWorksToClient;

    public WorkSubTask() {
    }

    public static WorkSubTask fromJson(JSONObject jsonObject,
                                       Context context) throws JSONException {
        WorkSubTask workSubTask = new WorkSubTask();
        workSubTask.remoteId = AppUtils.getLong(jsonObject, "workProcessSubTaskSpecId");
        workSubTask.parentWorkSpecId = AppUtils.getLong(jsonObject, "parentWorkSpecId");
        workSubTask.active = AppUtils.getBoolean(jsonObject, "active");
        workSubTask.subTaskName = AppUtils.getString(jsonObject, "subTaskName");
        // Read under the key subTaskDesccription and stored under sub_task_desccription; these
        // spellings have to match the payload key and the column name.
        workSubTask.subTaskDescription = AppUtils.getString(jsonObject, "subTaskDesccription");
        workSubTask.subTaskWorkSpecId = AppUtils.getString(jsonObject, "subTaskWorkSpecId");
        workSubTask.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        workSubTask.modifiedBy = AppUtils.getLong(jsonObject, "modifiedBy");
        workSubTask.createdTime = AppUtils.getString(jsonObject, "createdTime");
        workSubTask.modifiedTime = AppUtils.getString(jsonObject, "modifiedTime");
        workSubTask.deleted = AppUtils.getBoolean(jsonObject, "deleted");
        // This flag is written to the allow_parent_work_id column.
        workSubTask.allowParentWorksToClient = AppUtils.getBoolean(jsonObject, "allowParentWorksToClient");
        return workSubTask;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (this.localId != null) {
            values.put("_id", localId);
        }

        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "parent_work_spec_id", parentWorkSpecId);
        AppUtils.putValue(values, "active", active);
        AppUtils.putValue(values, "sub_task_name", subTaskName);
        AppUtils.putValue(values, "sub_task_desccription", subTaskDescription);
        AppUtils.putValue(values, "sub_task_work_spec_id", subTaskWorkSpecId);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "deleted", deleted);
        AppUtils.putValue(values, "allow_parent_work_id", allowParentWorksToClient);
        return values;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void populateFromCursor(Cursor cursor) {
        // Columns are found by name, so their order in the query does not matter. Description,
        // flags, creator and timestamp columns are not read back.
        localId = cursor.getLong(cursor.getColumnIndex("_id"));
        remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
        parentWorkSpecId = cursor.getLong(cursor.getColumnIndex("parent_work_spec_id"));
        subTaskName = cursor.getString(cursor.getColumnIndex("sub_task_name"));
        subTaskWorkSpecId = cursor.getString(cursor.getColumnIndex("sub_task_work_spec_id"));
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getParentWorkSpecId() {
        return parentWorkSpecId;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public String getSubTaskWorkSpecId() {
        return subTaskWorkSpecId;
    }

    @Override
    public String toString() {
        return "WorkSubTask{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", parentWorkSpecId=" + parentWorkSpecId +
                ", active=" + active +
                ", subTaskName=" + subTaskName +
                ", subTaskDesccription=" + subTaskDescription +
                ", subTaskWorkSpecId='" + subTaskWorkSpecId + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", createdTime=" + createdTime +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", deleted='" + deleted + '\'' +
                ", allowParentWork='" + allowParentWorksToClient + '\'' +
                '}';
    }
}
