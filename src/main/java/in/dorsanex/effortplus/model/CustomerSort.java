/*
 * Holds a saved customer sort definition and converts it between JSON, a ContentValues row and a
 * Cursor row. localId is taken from the JSON key "id" and written as "_id", so the server id
 * serves as the local key. The default flag comes from the JSON key "defaultSet". loadFromCursor
 * reads its twelve columns by position and parses the two Boolean columns from text. Because of
 * that parsing, a NULL column, or any text other than "true" in any letter case, loads as false.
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

public class CustomerSort implements Serializable {

    private Long localId;
    private String name;
    private String formSpecUniqueId;
    private Boolean isDefault;
    private Integer companyId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean autoReset;
    private Integer period;
    private String customerSortCriteria;

    public static CustomerSort fromJson(JSONObject customerSortJson, Context context) throws JSONException {
        if (customerSortJson == null) {
            return null;
        }
        CustomerSort customerSortDto = new CustomerSort();
        // The server's "id" is kept as localId and later written to "_id", so the same sort always
        // maps to the same row.
        customerSortDto.localId = AppUtils.getLong(customerSortJson, "id");
        customerSortDto.name = AppUtils.getString(customerSortJson, "name");
        customerSortDto.formSpecUniqueId = AppUtils.getString(customerSortJson, "formSpecUniqueId");
        // The JSON key is "defaultSet", stored in the column "is_default".
        customerSortDto.isDefault = AppUtils.getBoolean(customerSortJson, "defaultSet");
        customerSortDto.companyId = AppUtils.getInteger(customerSortJson, "companyId");
        customerSortDto.createdBy = AppUtils.getLong(customerSortJson, "createdBy");
        customerSortDto.modifiedBy = AppUtils.getLong(customerSortJson, "modifiedBy");
        customerSortDto.createdTime = AppUtils.getDate(customerSortJson, "createdTime");
        customerSortDto.modifiedTime = AppUtils.getDate(customerSortJson, "modifiedTime");
        customerSortDto.autoReset = AppUtils.getBoolean(customerSortJson, "autoReset");
        customerSortDto.period = AppUtils.getInteger(customerSortJson, "period");
        customerSortDto.customerSortCriteria = AppUtils.getString(customerSortJson, "customerSortCriteria");
        return customerSortDto;
    }

    /**
     * Reuses the caller's map or creates one when it is null. Unlike the filter classes, "_id"
     * goes through putValue together with the other fields.
     */
    public ContentValues toContentValues(ContentValues map) {
        if (map == null) {
            map = new ContentValues();
        }
        AppUtils.putValue(map, "_id", this.localId);
        AppUtils.putValue(map, "name", this.name);
        AppUtils.putValue(map, "form_spec_unique_id", this.formSpecUniqueId);
        AppUtils.putValue(map, "is_default", this.isDefault);
        AppUtils.putValue(map, "company_id", this.companyId);
        AppUtils.putValue(map, "created_by", this.createdBy);
        AppUtils.putValue(map, "modified_by", this.modifiedBy);
        AppUtils.putValue(map, "created_time", this.createdTime);
        AppUtils.putValue(map, "modified_time", this.modifiedTime);
        AppUtils.putValue(map, "auto_reset", this.autoReset);
        AppUtils.putValue(map, "period", this.period);
        AppUtils.putValue(map, "customer_sort_criteria", this.customerSortCriteria);
        return map;
    }


    public Long getLocalId() {
        return localId;
    }

    /**
     * Column order must be _id, name, form_spec_unique_id, is_default, company_id, created_by,
     * modified_by, created_time, modified_time, auto_reset, period, customer_sort_criteria.
     */
    public void loadFromCursor(Cursor cursor) {
        int index = 0;
        this.localId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.name = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.formSpecUniqueId = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        // Boolean.parseBoolean accepts only "true", ignoring case. For example, "TRUE" loads as
        // true, while "1" or "yes" loads as false, and a NULL column also gives false.
        this.isDefault = cursor.isNull(index) ? false : Boolean.parseBoolean(cursor.getString(index));
        index++;
        this.companyId = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.createdBy = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.modifiedBy = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        // Timestamps are stored as text and parsed back with DateUtils2.parseDate. A NULL column
        // leaves the field null.
        this.createdTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;
        this.modifiedTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;
        // Loaded the same way as isDefault: only the text "true" in any letter case gives true,
        // and NULL gives false.
        this.autoReset = cursor.isNull(index) ? false : Boolean.parseBoolean(cursor.getString(index));
        index++;
        this.period = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        // The criteria are kept as one string column, taken unchanged from the JSON key
        // "customerSortCriteria".
        this.customerSortCriteria = cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * After loadFromCursor this value is never null. After fromJson it is whatever
     * AppUtils.getBoolean returned for "autoReset".
     */
    public Boolean getAutoReset() {
        return autoReset;
    }

    public Integer getPeriod() {
        return period;
    }

    /**
     * Single-quotes the string fields, which makes empty strings visible in the output.
     */
    @Override
    public String toString() {
        return "CustomerSort{localId=" + localId + ", name='" + name
                + "', formSpecUniqueId='" + formSpecUniqueId + "', isDefault="
                + isDefault + ", companyId=" + companyId
                + ", createdBy=" + createdBy + ", modifiedBy=" + modifiedBy
                + ", createdTime=" + createdTime + ", modifiedTime="
                + modifiedTime + ", autoReset=" + autoReset + ", period=" + period
                + ", customerSortCriteria='" + customerSortCriteria + "'}";
    }


}
