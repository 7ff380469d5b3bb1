/*
 * Describes one request header of a form spec data source: its name, its text, an optional link to
 * a form field by unique id or to an entity field and spec, a static flag and a field type. It
 * moves between server JSON, ContentValues and a cursor. fillFromCursor reads columns by position,
 * in the key order toContentValues writes: _id, form_spec_data_source_id, header_name,
 * header_text, is_list_item, field_spec_unique_id, entity_field_spec_id, entity_spec_id,
 * is_static, field_type.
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

public class DataSourceRequestHeader implements Serializable {
    private Long id;
    private Long formSpecDataSourceId;
    private String headerName;
    private String headerText;
    private Boolean isListItem;
    private String fieldSpecUniqueId;
    private Long entityFieldSpecId;
    private Long entitySpecId;
    private Boolean isStatic;
    private Long fieldType;

    /**
     * No defaults are applied, so both Boolean flags stay null when the helper returns null;
     * isStatic() later treats null as false.
     */
    public static DataSourceRequestHeader fromJson(JSONObject jsonObject, Context context) throws JSONException {
        DataSourceRequestHeader header = new DataSourceRequestHeader();
        header.id = getLong(jsonObject, "dataSourceRequestHeaderId");
        header.formSpecDataSourceId = getLong(jsonObject, "formSpecDataSourceId");
        header.headerName = getString(jsonObject, "headerName");
        header.headerText = getString(jsonObject, "headerText");
        header.isListItem = getBoolean(jsonObject, "isListItem");
        header.fieldSpecUniqueId = getString(jsonObject, "fieldSpecUniqueId");
        header.entityFieldSpecId = getLong(jsonObject, "entityFieldSpecId");
        header.entitySpecId = getLong(jsonObject, "entitySpecId");
        header.isStatic = getBoolean(jsonObject, "isStatic");
        header.fieldType = getLong(jsonObject, "fieldType");
        return header;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is written only when the server supplied an id, so a null id leaves the key out.
        if (id != null) {
            contentValues.put("_id", id);
        }
        putValue(contentValues, "form_spec_data_source_id", formSpecDataSourceId);
        putValue(contentValues, "header_name", headerName);
        putValue(contentValues, "header_text", headerText);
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
     * Assignments are not in column order (3 before 2, 9 before 8), but each index still matches
     * its toContentValues key position. NULL columns keep both Boolean flags null rather than
     * false.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecDataSourceId = cursor.isNull(1) ? null : cursor.getLong(1);
        headerText = cursor.getString(3);
        headerName = cursor.getString(2);
        isListItem = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        fieldSpecUniqueId = cursor.getString(5);
        entityFieldSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        entitySpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        fieldType = cursor.isNull(9) ? null : cursor.getLong(9);
        isStatic = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    /**
     * Turns the nullable flag into a primitive: null and false give false, and only a stored true
     * gives true.
     */
    public boolean isStatic() {
        return isStatic != null && isStatic;
    }

    @Override
    public String toString() {
        return "DataSourceRequestHeader [id=" + id + ", formSpecDataSourceId=" + formSpecDataSourceId
                + ", headerName=" + headerName + ", headerText=" + headerText + ", isListItem=" + isListItem
                + ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", entityFieldSpecId=" + entityFieldSpecId
                + ", entitySpecId=" + entitySpecId + ", isStatic=" + isStatic + ", fieldType=" + fieldType + "]";
    }

}
