/*
 * Maps one field of a data source response to a form field: a response key, a path to the value
 * inside the response, the target field's unique id and a field type. fromJson converts the path
 * from dot-separated to slash-separated form before storing it. The cursor is read by position in
 * the key order toContentValues writes: _id, form_spec_data_source_id, response_field_key,
 * value_path, field_spec_unique_id, field_type.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceResponseMapping implements Serializable {
    private Long id;
    private Long formSpecDataSourceId;
    private String responseFieldKey;
    private String valuePath;
    private String fieldSpecUniqueId;
    private Long fieldType;

    public static DataSourceResponseMapping fromJson(JSONObject jsonObject, Context context) throws JSONException {
        DataSourceResponseMapping mapping = new DataSourceResponseMapping();
        mapping.id = getLong(jsonObject, "dataSourceResponseMappingId");
        mapping.formSpecDataSourceId = getLong(jsonObject, "formSpecDataSourceId");
        mapping.responseFieldKey = getString(jsonObject, "responseFieldKey");
        String valuePath = getString(jsonObject, "valuePath");
        // A null or empty path leaves valuePath null, so an empty string is stored as null.
        if (!TextUtils.isEmpty(valuePath)) {
            // Every dot becomes a slash, for example "data.items.name" becomes "data/items/name".
            mapping.valuePath = valuePath.replace(".", "/");
        }
        mapping.fieldSpecUniqueId = getString(jsonObject, "fieldSpecUniqueId");
        mapping.fieldType = getLong(jsonObject, "fieldType");
        return mapping;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is included only when a mapping id is present.
        if (id != null) {
            contentValues.put("_id", id);
        }
        putValue(contentValues, "form_spec_data_source_id", formSpecDataSourceId);
        putValue(contentValues, "response_field_key", responseFieldKey);
        putValue(contentValues, "value_path", valuePath);
        putValue(contentValues, "field_spec_unique_id", fieldSpecUniqueId);
        putValue(contentValues, "field_type", fieldType);

        return contentValues;
    }

    public Long getId() {
        return id;
    }

    /**
     * The path is taken back unchanged, so a path written by toContentValues already uses slashes
     * when it is read.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecDataSourceId = cursor.isNull(1) ? null : cursor.getLong(1);
        responseFieldKey = cursor.getString(2);
        valuePath = cursor.getString(3);
        fieldSpecUniqueId = cursor.getString(4);
        fieldType = cursor.isNull(5) ? null : cursor.getLong(5);

    }

    public String getValuePath() {
        return valuePath;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    @Override
    public String toString() {
        return "DataSourceResponseMapping [id=" + id + ", formSpecDataSourceId=" + formSpecDataSourceId
                + ", responseFieldKey=" + responseFieldKey + ", valuePath=" + valuePath + ", fieldSpecUniqueId="
                + fieldSpecUniqueId + ", fieldType=" + fieldType + "]";
    }

}
