/*
 * Converts an activity definition tied to a custom entity spec between server JSON, a local SQLite
 * row and a Serializable object. fromJson always builds a new instance, toContentValues writes it
 * for storage, and fillFromCursor reads it back using the same column order. The server's
 * activityId is stored directly as the local _id, so no separate remote id is kept.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEntityActivitySpec implements Serializable {
    private Long id;
    private String customEntityActivityName;
    private Long customEntitySpecId;
    private Long companyId;
    /**
     * Booleans here, unlike the Integer deleted flag kept for custom entities.
     */
    private Boolean deleted;
    private Boolean visibility;
    private String formSpecUniqueId;
    private Date createdTime;
    private Date modifiedTime;
    private Long createdBy;
    private Long modifiedBy;

    /**
     * Unlike CustomEntities.fromJson, it does no null check on json and no lookup of an existing
     * record; every field is read through AppUtils helpers keyed by the server's JSON names, with
     * activityId stored as id.
     */
    public static CustomEntityActivitySpec fromJson(JSONObject json, Context context) throws JSONException {
        CustomEntityActivitySpec customEntityActivitySpec = new CustomEntityActivitySpec();
        customEntityActivitySpec.id = AppUtils.getLong(json, "activityId");
        customEntityActivitySpec.customEntitySpecId = AppUtils.getLong(json, "customEntitySpecId");
        customEntityActivitySpec.formSpecUniqueId = AppUtils.getString(json, "formSpecUniqueId");
        customEntityActivitySpec.customEntityActivityName = AppUtils.getString(json, "customEntityActivityName");
        customEntityActivitySpec.companyId = AppUtils.getLong(json, "companyId");
        customEntityActivitySpec.deleted = AppUtils.getBoolean(json, "deleted");
        customEntityActivitySpec.visibility = AppUtils.getBoolean(json, "visibility");
        customEntityActivitySpec.createdTime = AppUtils.getDate(json, "createdTime");
        customEntityActivitySpec.modifiedTime = AppUtils.getDate(json, "modifiedTime");
        customEntityActivitySpec.createdBy = AppUtils.getLong(json, "createdBy");
        customEntityActivitySpec.modifiedBy = AppUtils.getLong(json, "modifiedBy");
        return customEntityActivitySpec;
    }

    /**
     * Reuses the given ContentValues or creates one, and returns it; _id is put only when id is
     * set, and the remaining keys follow the column order that fillFromCursor expects.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        if (id != null) {
            contentValues.put("_id", id);
        }
        AppUtils.putValue(contentValues, "custom_entity_activity_name", customEntityActivityName);
        AppUtils.putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(contentValues, "deleted", deleted);
        AppUtils.putValue(contentValues, "custom_entity_spec_id", customEntitySpecId);
        AppUtils.putValue(contentValues, "company_id", companyId);
        AppUtils.putValue(contentValues, "visibility", visibility);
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
     * Reads by column position in the order toContentValues writes keys: _id, name, form spec
     * unique id, deleted, spec id, company id, visibility, created by, modified by, created time,
     * modified time. Columns 1, 5, 7 and 8 are read without an isNull check, so a NULL there is
     * not turned into null as it is for the other columns. Boolean columns are parsed from stored
     * text, so only the text true in any letter case reads as true.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);  //_id
        customEntityActivityName = cursor.getString(1);
        formSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        deleted = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        customEntitySpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        companyId = cursor.getLong(5);
        visibility = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        createdBy = cursor.getLong(7);
        modifiedBy = cursor.getLong(8);
        createdTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        modifiedTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
    }

    @Override
    public String toString() {
        return "CustomEntityActivitySpec{" +
                "id=" + id +
                ", customEntityActivityName='" + customEntityActivityName + '\'' +
                ", customEntitySpecId=" + customEntitySpecId +
                ", companyId=" + companyId +
                ", deleted=" + deleted +
                ", visibility=" + visibility +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                '}';
    }
}
