/*
 * Carries one sub-task setting received as JSON and turns it into column/value pairs for a local
 * table. fromJson copies each named JSON key into a field through the AppUtils getters. It keeps
 * the JSON "id" as remoteId and leaves localId null. The local id can only come in through
 * setLocalId, and toContentValues adds the _id column only when that id is present. An object
 * built from JSON alone therefore writes no _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSubTask2 {

    /**
     * Null until setLocalId is called, because fromJson never sets it.
     */
    private Long localId;
    private Long remoteId;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private String workEmpFieldSpecUniqueId;
    private Boolean canViewSubTask;
    private Boolean canAddSubTask;
    private Boolean performMandateSubTask;
    private Long createdBy;
    private Long modifiedBy;
    /**
     * Created and modified times stay as the JSON text and are written to the table unparsed,
     * unlike the Date fields kept by the other models here.
     */
    private String createdTime;
    private String modifiedTime;
    private String workEmpFieldSpecLabel;
    private String workSpecTitle;

    /**
     * Each key is looked up by its exact name. A key the server sends under another name leaves
     * its field with whatever AppUtils returns for a missing key.
     */
    public static WorkSubTask2 fromJson(JSONObject json, Context context) throws JSONException {
        WorkSubTask2 subTask = new WorkSubTask2();
        // The server's id goes to remoteId, keeping localId free for the local row id.
        subTask.remoteId = AppUtils.getLong(json, "id");
        subTask.parentWorkSpecId = AppUtils.getLong(json, "parentWorkSpecId");
        subTask.workProcessSubTaskSpecId = AppUtils.getLong(json, "workProcessSubTaskSpecId");
        subTask.workEmpFieldSpecUniqueId = AppUtils.getString(json, "workEmpFieldSpecUniqueId");
        subTask.canViewSubTask = AppUtils.getBoolean(json, "canViewSubTask");
        subTask.canAddSubTask = AppUtils.getBoolean(json, "canAddSubTask");
        subTask.performMandateSubTask = AppUtils.getBoolean(json, "performMandateSubTask");
        subTask.createdBy = AppUtils.getLong(json, "createdBy");
        subTask.modifiedBy = AppUtils.getLong(json, "modifiedBy");
        subTask.createdTime = AppUtils.getString(json, "createdTime");
        subTask.modifiedTime = AppUtils.getString(json, "modifiedTime");
        subTask.workEmpFieldSpecLabel = AppUtils.getString(json, "workEmpFieldSpecLabel");
        subTask.workSpecTitle = AppUtils.getString(json, "workSpecTitle");
        return subTask;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        if (localId != null) {
            // _id is put straight through ContentValues.put, and only when localId is non-null;
            // all other columns go through AppUtils.putValue.
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "parent_work_spec_id",
          parentWorkSpecId);
        AppUtils.putValue(values, "work_process_sub_task_spec_id",
          workProcessSubTaskSpecId);
        AppUtils.putValue(values,
          "work_emp_field_spec_unique_id",
          workEmpFieldSpecUniqueId);
        // The column names drop the field's "can" prefix: canViewSubTask is stored as
        // view_sub_task and canAddSubTask as add_sub_task, so queries must use these names.
        AppUtils.putValue(values, "view_sub_task", canViewSubTask);
        AppUtils.putValue(values, "add_sub_task", canAddSubTask);
        AppUtils.putValue(values, "perform_mandate_sub_task",
          performMandateSubTask);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values,
          "work_emp_field_spec_label",
          workEmpFieldSpecLabel);
        AppUtils.putValue(values, "work_spec_title", workSpecTitle);
        return values;
    }

    public Long getParentWorkSpecId() {
        return parentWorkSpecId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getWorkProcessSubTaskSpecId() {
        return workProcessSubTaskSpecId;
    }

    public String getWorkEmpFieldSpecUniqueId() {
        return workEmpFieldSpecUniqueId;
    }

    @Override
    public String toString() {
        return "WorkSubTask{" +
          "localId=" + localId +
          ", remoteId=" + remoteId +
          ", parentWorkSpecId=" + parentWorkSpecId +
          ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
          ", workEmpFieldSpecUniqueId=" + workEmpFieldSpecUniqueId +
          ", viewSubTask='" + canViewSubTask + '\'' +
          ", addSubTask='" + canAddSubTask + '\'' +
          ", performMandateSubTask='" + performMandateSubTask + '\'' +
          ", createdBy='" + createdBy + '\'' +
          ", modifiedBy='" + modifiedBy + '\'' +
          ", createdTime=" + createdTime +
          ", modifiedTime='" + modifiedTime + '\'' +
          '}';
    }
}
