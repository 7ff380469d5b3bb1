/*
 * Holds a configuration that names a copy-from and a copy-to form field spec unique id for a
 * parent work spec and a sub-task spec. It moves that configuration between server JSON, Java
 * fields and a database row. fromJson builds an instance from JSON and keeps the server id as
 * remoteId. toContentValues writes the fields under their column names. readFromCursor reads a
 * query row back by column position. It reads the columns in a different order from the one
 * toContentValues writes them in, so it depends on the query's projection order and not on insert
 * order.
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

public class WorkToSubTaskAutoFillConfiguration implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long companyId;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private Long subTaskWorkSpecId;
    private Boolean pickAnother;
    private String copyFromWorkFormFieldSpecUniqueId;
    private String copyToWorkFormFieldSpecUniqueId;
    private Long createdBy;
    private Date createdTime;

    /**
     * A null json gives back null instead of throwing, so every caller has to check the result
     * before using it.
     */
    public static WorkToSubTaskAutoFillConfiguration fromJson(JSONObject json, Context context)
      throws JSONException {
        if (json == null) {
            return null;
        }
        WorkToSubTaskAutoFillConfiguration workToSubTaskAutoFillConfiguration =
          new WorkToSubTaskAutoFillConfiguration();
        workToSubTaskAutoFillConfiguration.remoteId = AppUtils.getLong(json, "id");
        workToSubTaskAutoFillConfiguration.companyId = AppUtils.getLong(json, "companyId");
        workToSubTaskAutoFillConfiguration.parentWorkSpecId = AppUtils.getLong(json, "parentWorkSpecId");
        workToSubTaskAutoFillConfiguration.workProcessSubTaskSpecId =
          AppUtils.getLong(json, "workProcessSubTaskSpecId");
        workToSubTaskAutoFillConfiguration.subTaskWorkSpecId = AppUtils.getLong(json, "subTaskWorkSpecId");
        workToSubTaskAutoFillConfiguration.copyFromWorkFormFieldSpecUniqueId =
          AppUtils.getString(json, "copyFromWorkFormFieldSpecUniqueId");
        workToSubTaskAutoFillConfiguration.copyToWorkFormFieldSpecUniqueId =
          AppUtils.getString(json, "copyToWorkFormFieldSpecUniqueId");
        workToSubTaskAutoFillConfiguration.pickAnother = AppUtils.getBoolean(json, "pickAnother");
        workToSubTaskAutoFillConfiguration.createdBy = AppUtils.getLong(json, "createdBy");
        // The date is parsed here by AppUtils.getDate. Later, readFromCursor parses the stored
        // text with DateUtils2.parseDate, so whatever text AppUtils.putValue stores for a Date
        // must be readable by that parser for the value to come back.
        workToSubTaskAutoFillConfiguration.createdTime = AppUtils.getDate(json, "createdTime");
        return workToSubTaskAutoFillConfiguration;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        // _id is added only for an object that already has a local id, so one fresh from fromJson
        // carries none.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "company_id", companyId);
        AppUtils.putValue(values, "parent_work_spec_id", parentWorkSpecId);
        // ContentValues keys are plain strings, so a misspelt column name here is not caught when
        // compiling and shows up only when the database meets the column.
        AppUtils.putValue(values, "work_process_subTask_spec_id", workProcessSubTaskSpecId);
        AppUtils.putValue(values, "subtask_work_spec_id", subTaskWorkSpecId);
        AppUtils.putValue(values, "copy_from_work_form_fieldSpecUniqueId",
          copyFromWorkFormFieldSpecUniqueId);
        AppUtils.putValue(values, "copy_to_work_form_fieldSpecUniqueId",
          copyToWorkFormFieldSpecUniqueId);
        AppUtils.putValue(values, "pick_another", pickAnother);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "created_time", createdTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    // Columns are read by position, in the order of the table's projection.
    public void readFromCursor(Cursor cursor) {
        // Columns are read in this order: id, remote id, parent spec, sub-task spec, sub-task work
        // spec, company, copy-from, copy-to, pick-another, created by and created time. companyId
        // sits at index 5 here, though toContentValues writes it second.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        parentWorkSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        workProcessSubTaskSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        subTaskWorkSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        companyId = cursor.isNull(5) ? null : cursor.getLong(5);
        copyFromWorkFormFieldSpecUniqueId = cursor.isNull(6) ? null : cursor.getString(6);
        copyToWorkFormFieldSpecUniqueId = cursor.isNull(7) ? null : cursor.getString(7);
        // The value is read as text. Boolean.parseBoolean gives true only for "true" in any letter
        // case, so "TRUE" becomes true and any other text, such as "yes", becomes false. A NULL
        // column stays null.
        pickAnother = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        createdBy = cursor.isNull(9) ? null : cursor.getLong(9);
        createdTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getCopyFromWorkFormFieldSpecUniqueId() {
        return copyFromWorkFormFieldSpecUniqueId;
    }

    public String getCopyToWorkFormFieldSpecUniqueId() {
        return copyToWorkFormFieldSpecUniqueId;
    }

    @Override
    public String toString() {
        return "WorkToSubTaskAutoFillConfiguration{" +
          "localId=" + localId +
          ", remoteId=" + remoteId +
          ", companyId=" + companyId +
          ", parentWorkSpecId=" + parentWorkSpecId +
          ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
          ", subTaskWorkSpecId=" + subTaskWorkSpecId +
          ", pickAnother=" + pickAnother +
          ", copyFromWorkFormFieldSpecUniqueId='" + copyFromWorkFormFieldSpecUniqueId + '\'' +
          ", copyToWorkFormFieldSpecUniqueId='" + copyToWorkFormFieldSpecUniqueId + '\'' +
          ", createdBy=" + createdBy +
          ", createdTime=" + createdTime +
          '}';
    }
}
