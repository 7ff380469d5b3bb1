/*
 * Holds one customer filter condition and converts it between a JSON object, a ContentValues row
 * and a Cursor row. fromJson fills every field except localId, which comes only from setLocalId or
 * from the cursor's first column. toContentValues writes the fields under snake_case column names,
 * and loadFromCursor reads them back by position. For that reason the query's column order must be
 * _id, value, type, condition, form_spec_id, field_spec_id, reference_field_expression_id,
 * customer_field_option_id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class CustomerFilterCondition implements Serializable {

    private String value;
    private Integer type;
    private Integer condition;
    private Long formSpecId;
    private Long fieldSpecId;
    private String referenceFieldExpressionId;
    private Long customerFieldOptionId;
    private Long localId;

    /**
     * A null JSON object gives null rather than an exception. The caller must set localId
     * afterwards if the row is to keep a fixed key.
     */
    public static CustomerFilterCondition fromJson(JSONObject customerFilterConditionJson, Context context) throws JSONException {
        if (customerFilterConditionJson == null) {
            return null;
        }
        CustomerFilterCondition customerFilterConditionDto = new CustomerFilterCondition();
        customerFilterConditionDto.value = AppUtils.getString(customerFilterConditionJson, "value");
        customerFilterConditionDto.type = AppUtils.getInteger(customerFilterConditionJson, "type");
        customerFilterConditionDto.condition = AppUtils.getInteger(customerFilterConditionJson, "condition");
        customerFilterConditionDto.formSpecId = AppUtils.getLong(customerFilterConditionJson, "formSpecId");
        customerFilterConditionDto.fieldSpecId = AppUtils.getLong(customerFilterConditionJson, "fieldSpecId");
        customerFilterConditionDto.referenceFieldExpressionId = AppUtils.getString(customerFilterConditionJson, "referenceFieldExpressionId");
        // The JSON key is "fieldOptionId", not the field's own name, and it is stored under the
        // column "customer_field_option_id".
        customerFilterConditionDto.customerFieldOptionId = AppUtils.getLong(customerFilterConditionJson, "fieldOptionId");
        return customerFilterConditionDto;
    }

    /**
     * Reuses the caller's map when one is passed, otherwise creates a new one. "_id" is put only
     * when localId is non-null, so a condition built by fromJson carries no _id key.
     */
    public ContentValues toContentValues(ContentValues map) {
        if (map == null) {
            map = new ContentValues();
        }

        if (this.localId != null) {
            map.put("_id", this.localId);
        }
        AppUtils.putValue(map, "value", this.value);
        AppUtils.putValue(map, "type", this.type);
        AppUtils.putValue(map, "condition", this.condition);
        AppUtils.putValue(map, "form_spec_id", this.formSpecId);
        AppUtils.putValue(map, "field_spec_id", this.fieldSpecId);
        AppUtils.putValue(map, "reference_field_expression_id", this.referenceFieldExpressionId);
        AppUtils.putValue(map, "customer_field_option_id", this.customerFieldOptionId);
        return map;
    }


    public String getValue() {
        return value;
    }

    /**
     * Reads columns 0 to 7 in fixed order, so a query that selects them in another order fills the
     * wrong fields without any error.
     */
    public void loadFromCursor(Cursor cursor) {
        int index = 0;
        // Each column is checked with isNull first, so a SQL NULL stays Java null instead of
        // becoming 0 or an empty value.
        this.localId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.value = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.type = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.condition = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.formSpecId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.fieldSpecId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.referenceFieldExpressionId = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.customerFieldOptionId = cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public void setLocalId(Long localId) {
        this.localId =localId;
    }

    public void setValue(String value) {
        this.value=value;
    }

    public Integer getCondition() {
        return condition;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public String getReferenceFieldExpressionId() {
        return referenceFieldExpressionId;
    }

    public Long getLocalId() {
        return localId;
    }
}
