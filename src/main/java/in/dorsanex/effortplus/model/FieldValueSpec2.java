/*
 * Carries one allowed value for a form field. fromJson builds it from JSON, and toContentValues
 * writes it to a database row, where valueId becomes the _id column when present.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FieldValueSpec2 implements Serializable {
    private Long valueId;
    private Long fieldSpecId;
    private String value;

    /**
     * Maps the valueId, fieldSpecId and value keys one to one through the AppUtils getters.
     */
    public static FieldValueSpec2 fromJson(JSONObject jFormFieldValueSpec,
                                           Context context) throws JSONException {
        FieldValueSpec2 formFieldValueSpec = new FieldValueSpec2();
        formFieldValueSpec.valueId = AppUtils.getLong(jFormFieldValueSpec,
                "valueId");
        formFieldValueSpec.fieldSpecId = AppUtils.getLong(jFormFieldValueSpec,
                "fieldSpecId");
        formFieldValueSpec.value = AppUtils.getString(jFormFieldValueSpec, "value");
        return formFieldValueSpec;
    }

    /**
     * Reuses the passed ContentValues or creates one when null. _id is added only when valueId is
     * set, so a value without an id is written without that column.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (valueId != null) {
            cv.put("_id", valueId);
        }

        AppUtils.putValue(cv, "field_spec_id", fieldSpecId);
        AppUtils.putValue(cv, "value", value);
        return cv;
    }

    public Long getValueId() {
        return valueId;
    }

    @Override
    public String toString() {
        return "FieldValueSpec [id=" + valueId + ", fieldSpecId="
                + fieldSpecId + ", value=" + value + "]";
    }

}
