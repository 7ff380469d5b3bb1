/*
 * Holds one customer-field setting (label and integer visibility, uniqueness, required, order and
 * check-in visibility flags) and moves it between three forms: a JSON object, ContentValues for a
 * database write, and a Cursor row. fromJson builds a new instance. toContentValues maps the
 * fields to column names. fromCursor fills an existing instance by column position. Instances are
 * Serializable, so they can be passed between Android components.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class CustomerFieldConfig2 implements Serializable {
    private Integer customerFieldId;
    private String fieldLabel;
    private Integer visibilityCheck;
    private Integer uniqueCheck;
    private Integer mandatoryCheck;
    private Integer validateOrder;
    private Integer visibilityOnCheckIn;

    /**
     * Each value is read through AppUtils helpers by key; validateOrder is computed only after
     * customerFieldId is set, since it depends on it.
     */
    public static CustomerFieldConfig2 fromJson(JSONObject jsonObject, Context context)
            throws JSONException {
        CustomerFieldConfig2 customerFieldConfig = new CustomerFieldConfig2();

        customerFieldConfig.customerFieldId = AppUtils.getInteger(jsonObject, "customerFieldId");
        customerFieldConfig.fieldLabel = AppUtils.getString(jsonObject, "fieldLabel");
        customerFieldConfig.visibilityCheck = AppUtils.getInteger(jsonObject, "visibilityCheck");
        customerFieldConfig.uniqueCheck = AppUtils.getInteger(jsonObject, "uniqueCheck");
        customerFieldConfig.mandatoryCheck = AppUtils.getInteger(jsonObject, "mandatoryCheck");
        // The order is derived from the field id, not read from the JSON
        customerFieldConfig.validateOrder = AppUtils.getFieldOrder(customerFieldConfig.customerFieldId);
        // The JSON key is spelled "visibilityOnCheckin" with a lower-case i, unlike the field
        // name, so it must match the payload exactly.
        customerFieldConfig.visibilityOnCheckIn = AppUtils.getInteger(jsonObject, "visibilityOnCheckin");

        return customerFieldConfig;
    }

    /**
     * Fills the caller's ContentValues when one is given, so extra columns can be added to the
     * same object; otherwise it creates a new one.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // A null id adds no "_id" entry at all, rather than putting a null value.
        if (customerFieldId != null) {
            contentValues.put("_id", customerFieldId);
        }
        AppUtils.putValue(contentValues, "field_label", fieldLabel);
        AppUtils.putValue(contentValues, "visible", visibilityCheck);
        AppUtils.putValue(contentValues, "is_unique", uniqueCheck);
        AppUtils.putValue(contentValues, "required", mandatoryCheck);
        AppUtils.putValue(contentValues, "validate_order", validateOrder);
        AppUtils.putValue(contentValues, "visibility_on_check_in_summary_field", visibilityOnCheckIn);
        return contentValues;
    }

    public Integer getCustomerFieldId() {
        return customerFieldId;
    }

    /**
     * Reads by index, not by name, so the query must return columns in order: id, label, visible,
     * unique, required, order, check-in visibility. Indices 0 to 6 must exist. SQL NULLs in the
     * integer columns become Java null rather than 0.
     */
    public void fromCursor(Cursor cursor) {
        customerFieldId = cursor.isNull(0) ? null : cursor.getInt(0);
        fieldLabel = cursor.getString(1);
        visibilityCheck = cursor.isNull(2) ? null : cursor.getInt(2);
        uniqueCheck = cursor.isNull(3) ? null : cursor.getInt(3);
        mandatoryCheck = cursor.isNull(4) ? null : cursor.getInt(4);
        validateOrder = cursor.isNull(5) ? null : cursor.getInt(5);
        visibilityOnCheckIn = cursor.isNull(6) ? null : cursor.getInt(6);
    }

    public static final int[] validIds = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,26};

    public String getFieldLabel() {
        return fieldLabel;
    }

    public Integer getVisibilityCheck() {
        return visibilityCheck;
    }

    /**
     * The output starts with "CustomerFieldConfig{", not the class name, and shows every field,
     * including nulls.
     */
    @Override
    public String toString() {
        return "CustomerFieldConfig{" +
                "id=" + customerFieldId +
                ", fieldLabel='" + fieldLabel + '\'' +
                ", visible=" + visibilityCheck +
                ", unique=" + uniqueCheck +
                ", required=" + mandatoryCheck +
                ", order=" + validateOrder +
                ", summaryFieldCheckInVisibility=" + visibilityOnCheckIn +
                '}';
    }
}
