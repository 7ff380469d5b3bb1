/*
 * Describes one request parameter of a form spec data source: its name, its text, an optional link
 * to a form field by unique id or to an entity field and spec, a static flag and a field type.
 * Values pass from server JSON into ContentValues and back from a cursor. The cursor is read by
 * position in the key order toContentValues writes: _id, form_spec_data_source_id, param_name,
 * param_text, is_list_item, field_spec_unique_id, entity_field_spec_id, entity_spec_id, is_static,
 * field_type.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceRequestParam implements Serializable {
    private Long id;
    private Long formSpecDataSourceId;
    private String paramName;
    private String paramText;
    private Boolean isListItem;
    private String fieldSpecUniqueId;
    private Long entityFieldSpecId;
    private Long entitySpecId;
    private Boolean isStatic;
    private Long fieldType;

    /**
     * Both Boolean flags are copied as the helper returns them, with no false default, so either
     * can be null.
     */
    public static DataSourceRequestParam fromJson(JSONObject jsonObject, Context context) throws JSONException {
        DataSourceRequestParam param = new DataSourceRequestParam();
        param.id = getLong(jsonObject, "dataSourceRequestParamId");
        param.formSpecDataSourceId = getLong(jsonObject, "formSpecDataSourceId");
        param.paramName = getString(jsonObject, "paramName");
        param.paramText = getString(jsonObject, "paramText");
        param.isListItem = getBoolean(jsonObject, "isListItem");
        param.fieldSpecUniqueId = getString(jsonObject, "fieldSpecUniqueId");
        param.entityFieldSpecId = getLong(jsonObject, "entityFieldSpecId");
        param.entitySpecId = getLong(jsonObject, "entitySpecId");
        param.isStatic = getBoolean(jsonObject, "isStatic");
        param.fieldType = getLong(jsonObject, "fieldType");
        return param;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is put only when present; a parameter without a server id adds no _id key.
        if (id != null) {
            contentValues.put("_id", id);
        }
        putValue(contentValues, "form_spec_data_source_id", formSpecDataSourceId);
        putValue(contentValues, "param_name", paramName);
        putValue(contentValues, "param_text", paramText);
        putValue(contentValues, "is_list_item", isListItem);
        putValue(contentValues, "field_spec_unique_id", fieldSpecUniqueId);
        putValue(contentValues, "entity_field_spec_id", entityFieldSpecId);
        putValue(contentValues, "entity_spec_id", entitySpecId);
        putValue(contentValues, "is_static", isStatic);
        putValue(contentValues, "field_type", fieldType);

        return contentValues;
    }

    public Long getId() {
        return id;
    }

    /**
     * Column 3 is read before 2 and 9 before 8, yet each index still matches its key position in
     * toContentValues. NULL Boolean columns stay null.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecDataSourceId = cursor.isNull(1) ? null : cursor.getLong(1);
        paramText = cursor.getString(3);
        paramName = cursor.getString(2);
        isListItem = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        fieldSpecUniqueId = cursor.getString(5);
        entityFieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        entitySpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        fieldType = cursor.isNull(9) ? null : cursor.getLong(9);
        isStatic = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamText() {
        return paramText;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    /**
     * Returns the raw flag, which can be null; isStatic() below gives the null-safe primitive
     * form.
     */
    public Boolean getStaticFlag() {
        return isStatic;
    }

    /**
     * null and false both give false, so callers need no null check.
     */
    public boolean isStatic() {
        return isStatic != null && isStatic;
    }

    public Long getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return "DataSourceRequestParam [id=" + id + ", formSpecDataSourceId=" + formSpecDataSourceId
                + ", paramName=" + paramName + ", paramText=" + paramText + ", isListItem=" + isListItem
                + ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", entityFieldSpecId=" + entityFieldSpecId
                + ", entitySpecId=" + entitySpecId + ", isStatic=" + isStatic + ", fieldType=" + fieldType + "]";
    }
}
