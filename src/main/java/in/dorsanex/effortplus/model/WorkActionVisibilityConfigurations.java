/*
 * Holds one work-action visibility configuration from the server: a work spec and action spec
 * paired with an action name, an employee expression and web and mobile flags. fromJson builds a
 * fresh instance from server JSON, and toContentValues turns it into a row for local storage. No
 * stored record is looked up, so localId stays null unless setLocalId is called.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkActionVisibilityConfigurations implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long workSpecId;
    private Long workActionSpecId;
    private String actionName;
    /**
     * Kept as the text received from the server and stored unchanged under
     * work_field_emp_expression.
     */
    private String workFieldEmpExpression;
    private Long companyId;
    private Long modifiedBy;
    private Long createdBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Read from the JSON keys web and mobile and stored under columns of the same names.
     */
    private Boolean web;
    private Boolean mobile;

    /**
     * Returns null for null input. Otherwise every call builds a new instance from the JSON, so
     * localId is null and toContentValues will leave out _id until setLocalId is called.
     */
    public static WorkActionVisibilityConfigurations fromJson(JSONObject object,
                                                      Context applicationContext) throws JSONException {
        if (object == null) {
            return null;
        }
        WorkActionVisibilityConfigurations dto = new WorkActionVisibilityConfigurations();
        dto.remoteId = AppUtils.getLong(object, "id");
        dto.workSpecId = AppUtils.getLong(object, "workSpecId");
        dto.workActionSpecId = AppUtils.getLong(object, "workActionSpecId");
        dto.actionName = AppUtils.getString(object, "actionName");
        dto.companyId = AppUtils.getLong(object, "companyId");
        dto.createdBy = AppUtils.getLong(object, "createdBy");
        dto.createdTime = AppUtils.getDate(object, "createdTime");
        dto.modifiedBy = AppUtils.getLong(object, "modifiedBy");
        dto.modifiedTime = AppUtils.getDate(object, "modifiedTime");
        dto.mobile = AppUtils.getBoolean(object, "mobile");
        dto.web = AppUtils.getBoolean(object, "web");
        dto.workFieldEmpExpression = AppUtils.getString(object, "workFieldEmpExpression");
        return dto;
    }

    /**
     * Fills the given ContentValues, creating one when null, and returns it; _id is written only
     * when localId is set, while every other field goes through AppUtils.putValue.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id",remoteId);
        AppUtils.putValue(values, "company_id",companyId);
        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "work_action_spec_id", workActionSpecId);
        AppUtils.putValue(values, "action_name", actionName);
        AppUtils.putValue(values, "work_field_emp_expression",workFieldEmpExpression);
        AppUtils.putValue(values, "created_by",createdBy);
        AppUtils.putValue(values, "created_time",createdTime);
        AppUtils.putValue(values, "modified_by",modifiedBy);
        AppUtils.putValue(values, "modified_time",modifiedTime);
        AppUtils.putValue(values, "mobile",mobile);
        AppUtils.putValue(values, "web", web);

        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public WorkActionVisibilityConfigurations(){}

    public Long getRemoteId() {
        return remoteId;
    }

    @Override
    public String toString() {
        return "WorkActionVisibilityConfigurations{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", workActionSpecId=" + workActionSpecId +
                ", actionName='" + actionName + '\'' +
                ", workFieldEmpExpression='" + workFieldEmpExpression + '\'' +
                ", companyId=" + companyId +
                ", modifiedBy=" + modifiedBy +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", web=" + web +
                ", mobile=" + mobile +
                '}';
    }

    /**
     * Attaches the local row key so that later toContentValues calls include _id.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }
}
