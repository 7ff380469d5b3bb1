/*
 * Holds one customer filter label and converts it between JSON, a ContentValues row and a Cursor
 * row. fromJson leaves localId unset, and toContentValues writes "_id" only when localId is
 * present. filterId is a primitive long, so a NULL column loads as 0. The two unique-id columns
 * use camelCase names, unlike the snake_case used by the rest. loadFromCursor expects eleven
 * columns, in the order _id, company_id, visible, display_order, created_time, modified_time,
 * filter_label, label_type, filter_id, fieldSpecUniqueId, formSpecUniqueId.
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

public class CustomerFilterLabels implements Serializable {

    private Long companyId;
    private Integer visible;
    private Integer displayOrder;
    private Date createdTime;
    private Date modifiedTime;
    private String filterLabel;
    private Integer labelType;
    private long filterId;
    private Long localId;
    private String formSpecUniqueId;
    private String fieldSpecUniqueId;

    /**
     * The parameter is the label's JSON despite its name. A null object gives null.
     */
    public static CustomerFilterLabels fromJson(JSONObject customerSortListJson, Context context) throws JSONException {
        if (customerSortListJson == null) {
            return null;
        }
        CustomerFilterLabels customerFilterListDto = new CustomerFilterLabels();
        customerFilterListDto.companyId = AppUtils.getLong(customerSortListJson, "companyId");
        customerFilterListDto.visible = AppUtils.getInteger(customerSortListJson, "visible");
        customerFilterListDto.displayOrder = AppUtils.getInteger(customerSortListJson, "displayOrder");
        customerFilterListDto.createdTime = AppUtils.getDate(customerSortListJson, "createdTime");
        customerFilterListDto.modifiedTime = AppUtils.getDate(customerSortListJson, "modifiedTime");
        customerFilterListDto.filterLabel = AppUtils.getString(customerSortListJson, "filterLabel");
        customerFilterListDto.labelType = AppUtils.getInteger(customerSortListJson, "labelType");
        // The value read here is stored in the primitive filterId field.
        customerFilterListDto.filterId = AppUtils.getLong(customerSortListJson, "filterId");
        customerFilterListDto.fieldSpecUniqueId =AppUtils.getString(customerSortListJson, "fieldSpecUniqueId");
        customerFilterListDto.formSpecUniqueId =AppUtils.getString(customerSortListJson, "formSpecUniqueId");
        return customerFilterListDto;
    }

    /**
     * Reuses the caller's map or creates one when it is null. "_id" is added only when a local id
     * has been set.
     */
    public ContentValues toContentValues(ContentValues map) {
        if (map == null) {
            map = new ContentValues();
        }

        if (this.localId != null) {
            map.put("_id", this.localId);
        }
        AppUtils.putValue(map, "company_id", this.companyId);
        AppUtils.putValue(map, "visible", this.visible);
        AppUtils.putValue(map, "display_order", this.displayOrder);
        AppUtils.putValue(map, "created_time", this.createdTime);
        AppUtils.putValue(map, "modified_time", this.modifiedTime);
        AppUtils.putValue(map, "filter_label", this.filterLabel);
        AppUtils.putValue(map, "label_type", this.labelType);
        // Boxes the primitive filterId into a Long before handing it to putValue. A label that
        // never received a filter id is written as 0.
        AppUtils.putValue(map, "filter_id", Long.valueOf(this.filterId));
        // These two column names are camelCase, so any query or projection must use exactly
        // "fieldSpecUniqueId" and "formSpecUniqueId".
        AppUtils.putValue(map, "fieldSpecUniqueId", this.fieldSpecUniqueId);
        AppUtils.putValue(map, "formSpecUniqueId", this.formSpecUniqueId);
        return map;
    }


    public Integer getVisible() {
        return visible;
    }

    /**
     * Reads columns 0 to 10 by position, so the projection must match the column order above.
     */
    public void loadFromCursor(Cursor cursor) {
        int index = 0;
        this.localId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.companyId = cursor.isNull(index) ? null : cursor.getLong(index);
        index++;
        this.visible = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        this.displayOrder = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        // Dates are read as text and parsed with DateUtils2.parseDate, so these columns must hold
        // the string form that parser accepts.
        this.createdTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;
        this.modifiedTime = cursor.isNull(index) ? null : DateUtils2.parseDate(cursor.getString(index));
        index++;
        this.filterLabel = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.labelType = cursor.isNull(index) ? null : cursor.getInt(index);
        index++;
        // A NULL column becomes 0L because the field cannot hold null. After a load, getFilterId
        // cannot tell a missing id from an id of 0.
        this.filterId = cursor.isNull(index) ? 0L : cursor.getLong(index);
        index++;
        // fieldSpecUniqueId is column 9 and formSpecUniqueId is column 10. That is the reverse of
        // the order toString prints them in.
        this.fieldSpecUniqueId = cursor.isNull(index) ? null : cursor.getString(index);
        index++;
        this.formSpecUniqueId =  cursor.isNull(index) ? null : cursor.getString(index);

    }

    public void setLocalId(Long localId) {
        this.localId =localId;
    }

    public Integer getLabelType() {
        return labelType;
    }

    public long getFilterId() {
        return filterId;
    }

    public Long getLocalId() {
        return localId;
    }

    @Override
    public String toString() {
        return "CustomerFilterLabels{" +
                "companyId=" + companyId +
                ", visible=" + visible +
                ", displayOrder=" + displayOrder +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", filterLabel='" + filterLabel + '\'' +
                ", labelType=" + labelType +
                ", filterId=" + filterId +
                ", localId=" + localId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                '}';
    }
}
