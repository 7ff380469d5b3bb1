/*
 * Holds the label a work spec uses for one of its items: a label name, an optional custom name, a
 * display order, an item type and a visibility flag. It converts this between server JSON,
 * ContentValues for a database write and a Cursor row read back by column index. fromJson always
 * builds a fresh object, and toContentValues writes all twelve fields.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class WorkSpecFieldLabel implements Serializable {

    private Long id;
    private String itemId;
    private String labelName;
    private String customLabelName;
    /**
     * These are primitive ints, so an object that has not been filled reports 0 for order and type
     * rather than null.
     */
    private int displayOrder;
    private int itemType;
    private Boolean visible;
    private Long workSpecId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    public static WorkSpecFieldLabel fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkSpecFieldLabel obj = new WorkSpecFieldLabel();
        // Read with JSONObject.getLong instead of AppUtils, so a missing or non-numeric id throws
        // JSONException and no object is returned.
        obj.id = jsonObject.getLong("id");
        obj.itemId = AppUtils.getString(jsonObject, "itemId");
        obj.labelName = AppUtils.getString(jsonObject, "labelName");
        // The JSON key is spelled customeLabelName, while the field and the column use
        // customLabelName and custom_label_name.
        obj.customLabelName = AppUtils.getString(jsonObject, "customeLabelName");
        obj.displayOrder = AppUtils.getInteger(jsonObject, "displayOrder");
        obj.itemType = AppUtils.getInteger(jsonObject, "itemType");
        obj.visible = AppUtils.getBoolean(jsonObject, "visible");
        obj.workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
        obj.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        obj.modifiedBy = AppUtils.getLong(jsonObject, "modifiedBy");
        // isNull covers both an absent key and JSON null, and either case leaves the time null;
        // present text is parsed with DateFormatter.
        if (!jsonObject.isNull("createdTime")) {
            obj.createdTime = DateFormatter.parseDate(jsonObject.getString("createdTime"));
        }
        if (!jsonObject.isNull("modifiedTime")) {
            obj.modifiedTime = DateFormatter.parseDate(jsonObject.getString("modifiedTime"));
        }
        return obj;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putValue(contentValues, "_id", id);
        AppUtils.putValue(contentValues, "item_id", itemId);
        AppUtils.putValue(contentValues, "label_name", labelName);
        AppUtils.putValue(contentValues, "custom_label_name", customLabelName);
        // The int fields are boxed with Integer.valueOf before they are put.
        AppUtils.putValue(contentValues, "display_order", Integer.valueOf(displayOrder));
        AppUtils.putValue(contentValues, "item_type", Integer.valueOf(itemType));
        // The visible field is written to the column named visibility.
        AppUtils.putValue(contentValues, "visibility", visible);
        AppUtils.putValue(contentValues, "work_spec_id", workSpecId);
        AppUtils.putValue(contentValues, "created_by", createdBy);
        AppUtils.putValue(contentValues, "modified_by", modifiedBy);
        AppUtils.putValue(contentValues, "created_time", createdTime);
        AppUtils.putValue(contentValues, "modified_time", modifiedTime);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    /**
     * Reads columns 0 to 11 in the same order that toContentValues writes them, so the query must
     * select them in that order. Visibility is text parsed with Boolean.parseBoolean and is null
     * only for a null column; the times are parsed with DateUtils2, not DateFormatter.
     */
    public void loadFromCursor(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.itemId = cursor.getString(1);
        this.labelName = cursor.getString(2);
        this.customLabelName = cursor.getString(3);
        this.displayOrder = cursor.getInt(4);
        this.itemType = cursor.getInt(5);
        this.visible = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        this.workSpecId = cursor.getLong(7);
        this.createdBy = cursor.getLong(8);
        this.modifiedBy = cursor.getLong(9);
        this.createdTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        this.modifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
    }

    public String getItemId() {
        return itemId;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getCustomLabelName() {
        return customLabelName;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    @Override
    public String toString() {
        // Prints the prefix WorkSpecFieldLabelDto, not the class name.
        return "WorkSpecFieldLabelDto{" +
                "id=" + id +
                ", itemId='" + itemId + '\'' +
                ", labelName='" + labelName + '\'' +
                ", customLabelName='" + customLabelName + '\'' +
                ", displayOrder=" + displayOrder +
                ", itemType=" + itemType +
                ", visible=" + visible +
                ", workSpecId=" + workSpecId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
