/*
 * Describes one field of a form-to-work auto-fill rule: which form field feeds which work field
 * (both by unique id), the field type, and whether a null value may be copied. Objects come from
 * server JSON through fromJson, go to the local table through toContentValues and come back
 * through fillFromCursor. formToWorkAutoFillId ties each field to the FormToWorkAutoFillSpec whose
 * id that class writes as _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormToWorkAutoFillFieldMappingSpec implements Serializable {
    private Long formToWorkAutoFillFieldId;
    private Long formToWorkAutoFillId;
    private String formFieldSpecUniqueId;
    private String workFieldSpecUniqueId;
    private Integer fieldType;
    /**
     * Primitive flag: every path that sets it turns a missing or null value into false.
     */
    private  boolean allowNull;


    public static FormToWorkAutoFillFieldMappingSpec fromJson(JSONObject json, Context context) throws JSONException {
        FormToWorkAutoFillFieldMappingSpec formToWorkAutoFillFieldSpec = new FormToWorkAutoFillFieldMappingSpec();
        formToWorkAutoFillFieldSpec.formToWorkAutoFillFieldId = AppUtils.getLong(json, "formToWorkAutoFillFieldId");
        formToWorkAutoFillFieldSpec.formToWorkAutoFillId = AppUtils.getLong(json, "formToWorkAutoFillId");
        formToWorkAutoFillFieldSpec.formFieldSpecUniqueId = AppUtils.getString(json, "formFieldSpecUniqueId");
        formToWorkAutoFillFieldSpec.workFieldSpecUniqueId = AppUtils.getString(json, "workFieldSpecUniqueId");
        formToWorkAutoFillFieldSpec.fieldType = AppUtils.getInteger(json, "fieldType");
        // Boolean.TRUE.equals treats a null or absent allowNull as false rather than failing on
        // unboxing.
        formToWorkAutoFillFieldSpec.allowNull = Boolean.TRUE.equals(AppUtils.getBoolean(json, "allowNull"));
        return formToWorkAutoFillFieldSpec;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        // _id is added only when the id is known, so no _id entry is made for a spec without one.
        if (formToWorkAutoFillFieldId != null)
            AppUtils.putValue(values, "_id", formToWorkAutoFillFieldId);
        // Holds the parent rule's id, the value FormToWorkAutoFillSpec stores as its own _id.
        AppUtils.putValue(values, "form_auto_fill_id", formToWorkAutoFillId);
        AppUtils.putValue(values, "form_field_spec_unique_id", formFieldSpecUniqueId);
        AppUtils.putValue(values, "work_field_spec_unique_id", workFieldSpecUniqueId);
        AppUtils.putValue(values, "field_type", fieldType);
        AppUtils.putValue(values, "allow_null", Boolean.valueOf(allowNull));
        return values;

    }

    public Long getFormToWorkAutoFillFieldId() {
        return formToWorkAutoFillFieldId;
    }

    /**
     * Reads columns by position. Column 3 holds the form field id and column 2 the work field id,
     * so the projection must list them that way.
     */
    public void fillFromCursor(Cursor cursor) {
        formToWorkAutoFillFieldId = cursor.isNull(0) ? null : cursor.getLong(0);
        formToWorkAutoFillId = cursor.isNull(1) ? null : cursor.getLong(1);
        formFieldSpecUniqueId = cursor.getString(3);
        workFieldSpecUniqueId = cursor.getString(2);
        fieldType = cursor.isNull(4) ? null : cursor.getInt(4);
        // A null allow_null column reads as false. Other text is true only when it equals "true",
        // ignoring case.
        allowNull = !cursor.isNull(5) ? Boolean.parseBoolean(cursor.getString(5)) : false;
    }

    public String getFormFieldSpecUniqueId() {
        return formFieldSpecUniqueId;
    }

    public String getWorkFieldSpecUniqueId() {
        return workFieldSpecUniqueId;
    }




    public boolean isAllowNull() {
        return allowNull;
    }

    @Override
    public String toString() {
        return "FormToWorkAutoFillFieldMappingSpecDto{" +
                "id=" + formToWorkAutoFillFieldId +
                ", formAutoFillId=" + formToWorkAutoFillId +
                ", formFieldSpecUniqueId='" + formFieldSpecUniqueId + '\'' +
                ", workFieldSpecUniqueId='" + workFieldSpecUniqueId + '\'' +
                ", type=" + fieldType +
                ", allowNull=" + allowNull +
                '}';
    }
}
