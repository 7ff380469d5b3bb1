/*
 * Carries one customer-type field setting from server JSON into a ContentValues row: a customer
 * type id, a customer field id, a form field unique id and a display order. fromJson never sets
 * id, so objects built from JSON write no _id key.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import static in.dorsanex.effortplus.AppUtils.getInteger;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerFieldConfig implements Serializable {
    private Integer id;
    private Integer customerTypeId;
    private Integer customerFieldId;
    private String formFieldSpecUniqueId;
    private Integer displayOrder;

    /**
     * The id field is not read from the JSON and stays null for every object built here.
     */
    public static CustomerFieldConfig fromJson(JSONObject jsonObject, Context context) throws JSONException {
        CustomerFieldConfig config = new CustomerFieldConfig();
        config.customerTypeId = getInteger(jsonObject, "customerTypeId");
        config.customerFieldId = getInteger(jsonObject, "customerFieldId");
        config.formFieldSpecUniqueId = getString(jsonObject, "formFieldSpecUniqueId");
        config.displayOrder = getInteger(jsonObject, "displayOrder");
        return config;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is written only when an id is present, so a null id leaves the key out instead of
        // storing null.
        if (id != null) {
            contentValues.put("_id", id);
        }
        putValue(contentValues, "customer_type_id", customerTypeId);
        putValue(contentValues, "customer_field_id", customerFieldId);
        putValue(contentValues, "form_field_spec_unique_id", formFieldSpecUniqueId);
        // The displayOrder field is stored under the visibility_order column.
        putValue(contentValues, "visibility_order", displayOrder);

        return contentValues;
    }

    @Override
    public String toString() {
        return "CustomerFieldConfig{" +
                "id=" + id +
                ", customerTypeId=" + customerTypeId +
                "', customerFieldId=" + customerFieldId +
                ", formFieldSpecUniqueId=" + formFieldSpecUniqueId +
                ", order=" + displayOrder +
                '}';
    }
}
