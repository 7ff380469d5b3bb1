/*
 * Holds one activity definition and moves it between three forms: a server JSON object read by
 * fromJson, a ContentValues row built by toContentValues, and a database cursor read back by
 * fillFromCursor. Flags are normalized on the way in: the numeric deletion code becomes a Boolean,
 * and the visibility and employee-group flags fall back to false when absent. The cursor is read
 * by position, so the query feeding fillFromCursor must select the ten columns in the same order
 * toContentValues writes its keys.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySpec implements Serializable {
    private Long activityId;
    private String activityName;
    private Long formSpecId;
    private Boolean deleted;
    private String customerTypeIds;
    private String mandatoryCustomerTypeIds;
    private boolean visibleForFormActivities;
    private String formSpecUniqueId;
    private boolean mappedToEmpGroup;
    private boolean visibleToEmpGroup;

    /**
     * The three flag fields may come back null from the helper, as the checks below show, so each
     * is resolved to a definite value before being stored.
     */
    public static ActivitySpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
        ActivitySpec spec = new ActivitySpec();
        spec.activityId = getLong(jsonObject, "activityId");
        spec.activityName = getString(jsonObject, "activityName");
        spec.formSpecId = getLong(jsonObject, "formSpecId");
        Long deletedCode = getLong(jsonObject, "isDeleted");
        // Only codes 1 and 3 mark the activity deleted; a missing code or any other number, such
        // as 0 or 2, gives false, so deleted is never null after parsing.
        spec.deleted = deletedCode != null && (deletedCode == 3 || deletedCode == 1);
        spec.customerTypeIds = getString(jsonObject, "customerTypeIds");
        Boolean visibility = getBoolean(jsonObject, "activityVisibility");
        // A missing or null activityVisibility counts as false.
        spec.visibleForFormActivities = visibility == null ? false : visibility;
        spec.formSpecUniqueId = getString(jsonObject, "formSpecUniqueId");

        // Both employee-group flags default to false in the same way when the key is absent or
        // null.
        Boolean isMappedToEmpGrp = getBoolean(jsonObject, "mappedToEmpGrp");
        spec.mappedToEmpGroup = isMappedToEmpGrp == null ? false : isMappedToEmpGrp;
        Boolean isVisibleToEmpGrp = getBoolean(jsonObject, "visibleToEmpGroup");
        spec.visibleToEmpGroup = isVisibleToEmpGrp != null ? isVisibleToEmpGrp : false;

        spec.mandatoryCustomerTypeIds = getString(jsonObject, "mandatoryCustomerTypeIds");
        return spec;
    }

    /**
     * Fills the ContentValues the caller passes in, so one object can be refilled row after row; a
     * new one is made only for null. All ten fields are written, and the server activityId becomes
     * the _id key.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        putValue(contentValues, "_id", activityId);
        putValue(contentValues, "name", activityName);
        putValue(contentValues, "form_spec_id", formSpecId);
        putValue(contentValues, "deleted", deleted);
        putValue(contentValues, "customer_type_ids", customerTypeIds);
        putValue(contentValues, "visible", visibleForFormActivities);
        putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
        putValue(contentValues, "mapped_to_employee_group", mappedToEmpGroup);
        putValue(contentValues, "visible_to_employee_group", visibleToEmpGroup);
        putValue(contentValues, "mandatory_customer_type_ids", mandatoryCustomerTypeIds);
        return contentValues;
    }

    public Long getActivityId() {
        return activityId;
    }

    /**
     * Columns 0 to 9 are read in the same order toContentValues writes its keys: _id, name,
     * form_spec_id, deleted, customer_type_ids, visible, form_spec_unique_id, then the two group
     * flags, then mandatory ids. Changing the query's column order would put values into the wrong
     * fields without any error.
     */
    public void fillFromCursor(Cursor cursor) {
        activityId = cursor.isNull(0) ? null : cursor.getLong(0);
        activityName = cursor.getString(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        // deleted stays null for a NULL column, unlike the three flags below, which fall back to
        // false; Boolean.parseBoolean gives true only for the text "true" in any letter case.
        deleted = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        customerTypeIds = cursor.getString(4);
        visibleForFormActivities = cursor.isNull(5) ? false : Boolean.parseBoolean(cursor.getString(5));
        formSpecUniqueId = cursor.getString(6);
        mappedToEmpGroup = cursor.isNull(7) ? false : Boolean.parseBoolean(cursor.getString(7));
        visibleToEmpGroup = cursor.isNull(8) ? false : Boolean.parseBoolean(cursor.getString(8));
        mandatoryCustomerTypeIds = cursor.getString(9);
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    @Override
    public String toString() {
        return "ActivitySpec{" +
                "id=" + activityId +
                ", name='" + activityName + '\'' +
                ", formSpecId=" + formSpecId +
                ", deleted=" + deleted +
                ", customerTypeIds='" + customerTypeIds + '\'' +
                ", mandatoryCustomerTypeIds='" + mandatoryCustomerTypeIds + '\'' +
                ", visibleForFormActivities=" + visibleForFormActivities +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", isMappedToEmpGrp=" + mappedToEmpGroup +
                ", isVisibleToEmpGrp=" + visibleToEmpGroup +
                '}';
    }
}
