/*
 * Carries one employee's leave-quota figures for a leave type, parsed from server JSON and written
 * as a local database row. fromJson fills the fields from a JSON object, including the remote
 * leave-type id. toContentValues writes localEntityId rather than remoteEntityId, so
 * setLocalEntityId should be called in between, or that column is written from a null field.
 * Serializable lets instances be stored or passed as a whole.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class LeaveQuotaMapping implements Serializable {

    private Long remoteEntityId;
    private Long localEntityId;
    private Double usedQuota;
    private Long empId;
    private Double pendingDays;
    private Double empWiseLeaveQuota;


    /**
     * Maps JSON keys to fields: leaveType to remoteEntityId, used to usedQuota and quota to
     * empWiseLeaveQuota, while empId and pendingDays keep their names; localEntityId stays null
     * here.
     */
    public static LeaveQuotaMapping fromJson(JSONObject jsonObject, Context context) throws JSONException {
        LeaveQuotaMapping leaveQuotaMapping = new LeaveQuotaMapping();
        leaveQuotaMapping.remoteEntityId = AppUtils.getLong(jsonObject, "leaveType");
        leaveQuotaMapping.usedQuota = AppUtils.getDouble(jsonObject, "used");
        leaveQuotaMapping.empId = AppUtils.getLong(jsonObject, "empId");
        leaveQuotaMapping.pendingDays = AppUtils.getDouble(jsonObject, "pendingDays");
        leaveQuotaMapping.empWiseLeaveQuota = AppUtils.getDouble(jsonObject, "quota");

        return leaveQuotaMapping;
    }

    /**
     * Fills a passed ContentValues so several columns can share one object, or a new one when
     * null, and returns the object it filled.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putValue(contentValues, "local_entity_id", localEntityId);
        AppUtils.putValue(contentValues, "used_quota", usedQuota);
        AppUtils.putValue(contentValues, "emp_id", empId);
        AppUtils.putValue(contentValues, "pending_days", pendingDays);
        AppUtils.putValue(contentValues, "empwise_leave_quota", empWiseLeaveQuota);
        return contentValues;
    }

    public Long getRemoteEntityId() {
        return remoteEntityId;
    }

    /**
     * Stored by toContentValues under local_entity_id, so set it before that call.
     */
    public void setLocalEntityId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    public Long getLocalEntityId() {
        return localEntityId;
    }

    public Long getEmpId() {
        return empId;
    }


    @Override
    public String toString() {
        return "LeaveQuotaMapping{" +
                "remoteEntityId=" + remoteEntityId +
                ", localEntityId=" + localEntityId +
                ", usedQuota=" + usedQuota +
                ", empId=" + empId +
                ", pendingDays=" + pendingDays +
                ", empWiseLeaveQuota=" + empWiseLeaveQuota +
                '}';
    }
}
