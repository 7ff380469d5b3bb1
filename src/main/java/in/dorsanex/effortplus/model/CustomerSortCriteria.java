/*
 * Holds one criterion of a customer sort and converts it between JSON, a ContentValues row and a
 * Cursor row. Its fields are the owning sort's id, a priority, an order type, and a form-field id
 * with an expression. localId is taken from the JSON key "id" and written as "_id", so the server
 * id serves as the row key. loadFromCursor reads ten columns by position, in the same order that
 * toContentValues writes them.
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

public class CustomerSortCriteria implements Serializable {

    private Long localId;
    private Long customerSortId;
    private Integer priority;
    private Integer orderType;
    private String formFieldUniqueId;
    private String formFieldExpression;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * A null object gives null. Every JSON key matches the field's name, including "id", which
     * fills localId.
     */
    public static CustomerSortCriteria fromJson(JSONObject customerSortCriteriaJson, Context context) throws JSONException {
        if (customerSortCriteriaJson == null) {
            return null;
        }
        CustomerSortCriteria customerSortCriteriaDto = new CustomerSortCriteria();
        customerSortCriteriaDto.localId = AppUtils.getLong(customerSortCriteriaJson, "id");
        customerSortCriteriaDto.customerSortId = AppUtils.getLong(customerSortCriteriaJson, "customerSortId");
        customerSortCriteriaDto.priority = AppUtils.getInteger(customerSortCriteriaJson, "priority");
        customerSortCriteriaDto.orderType = AppUtils.getInteger(customerSortCriteriaJson, "orderType");
        customerSortCriteriaDto.formFieldUniqueId = AppUtils.getString(customerSortCriteriaJson, "formFieldUniqueId");
        customerSortCriteriaDto.formFieldExpression = AppUtils.getString(customerSortCriteriaJson, "formFieldExpression");
        customerSortCriteriaDto.createdBy = AppUtils.getLong(customerSortCriteriaJson, "createdBy");
        customerSortCriteriaDto.modifiedBy = AppUtils.getLong(customerSortCriteriaJson, "modifiedBy");
        customerSortCriteriaDto.createdTime = AppUtils.getDate(customerSortCriteriaJson, "createdTime");
        customerSortCriteriaDto.modifiedTime = AppUtils.getDate(customerSortCriteriaJson, "modifiedTime");
        return customerSortCriteriaDto;
    }

    /**
     * Reuses the caller's map or creates one when it is null. The column names are the snake_case
     * forms of the field names.
     */
    public ContentValues toContentValues(ContentValues map) {
        if (map == null) {
            map = new ContentValues();
        }
        // localId is passed to putValue like the other fields, with no null check of its own.
        AppUtils.putValue(map, "_id", this.localId);
        AppUtils.putValue(map, "customer_sort_id", this.customerSortId);
        AppUtils.putValue(map, "priority", this.priority);
        AppUtils.putValue(map, "order_type", this.orderType);
        AppUtils.putValue(map, "form_field_unique_id", this.formFieldUniqueId);
        AppUtils.putValue(map, "form_field_expression", this.formFieldExpression);
        AppUtils.putValue(map, "created_by", this.createdBy);
        AppUtils.putValue(map, "modified_by", this.modifiedBy);
        AppUtils.putValue(map, "created_time", this.createdTime);
        AppUtils.putValue(map, "modified_time", this.modifiedTime);
        return map;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * The projection must be _id, customer_sort_id, priority, order_type, form_field_unique_id,
     * form_field_expression, created_by, modified_by, created_time, modified_time.
     */
    public void loadFromCursor(Cursor cursor) {
        int index = 0;
        this.localId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.customerSortId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        // priority and orderType are kept as raw integers, and this class gives them no meaning.
        this.priority = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.orderType = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.formFieldUniqueId = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.formFieldExpression = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.createdBy = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.modifiedBy = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        // Both timestamps are read as text and parsed with DateUtils2.parseDate, so they must be
        // stored in a form that parser accepts.
        this.createdTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;
        this.modifiedTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
    }

    /**
     * Returns null when neither the JSON nor the row supplied an order type.
     */
    public Integer getOrderType() {
        return orderType;
    }

    public String getFormFieldUniqueId() {
        return formFieldUniqueId;
    }

    public String getFormFieldExpression() {
        return formFieldExpression;
    }

    /**
     * Prints every field, with the two string fields wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "CustomerSortCriteria{" +
                "localId=" + localId +
                ", customerSortId=" + customerSortId +
                ", priority=" + priority +
                ", orderType=" + orderType +
                ", formFieldUniqueId='" + formFieldUniqueId + '\'' +
                ", formFieldExpression='" + formFieldExpression + '\'' +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
