/*
 * Describes one data source configured for a form spec: its name, the URL, the method type and
 * response content type of the request, the owning section spec id, and a deleted flag. It passes
 * from server JSON to ContentValues and back from a cursor. The cursor is read by position in the
 * key order toContentValues writes: _id, name, form_spec_unique_id, response_content_type, url,
 * method_type, deleted, section_spec_id.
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

public class FormSpecDataSource implements Serializable {
    private Long id;
    private String dataSourceName;
    private String formSpecUniqueId;
    private String responseContentType;
    private String url;
    private String methodType;
    private Boolean deleted;
    private Long sectionSpecId;

    public static FormSpecDataSource fromJson(JSONObject jsonObject, Context context) throws JSONException {
        FormSpecDataSource dataSource = new FormSpecDataSource();
        dataSource.id = getLong(jsonObject, "formSpecDataSourceId");
        dataSource.dataSourceName = getString(jsonObject, "dataSourceName");
        dataSource.formSpecUniqueId = getString(jsonObject, "formSpecUniqueId");
        dataSource.responseContentType = getString(jsonObject, "responseContentType");
        dataSource.url = getString(jsonObject, "url");
        dataSource.methodType = getString(jsonObject, "methodType");
        Boolean deleted = getBoolean(jsonObject, "deleted");
        // Resolves to true only when the JSON flag is true; a null or false flag gives false, so
        // deleted is never null after parsing.
        dataSource.deleted = deleted != null && deleted ? deleted : false;
        dataSource.sectionSpecId = getLong(jsonObject, "sectionSpecId");
        return dataSource;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is added only for a non-null id, so the key is left out rather than stored as null.
        if (id != null) {
            contentValues.put("_id", id);
        }
        putValue(contentValues, "name", dataSourceName);
        putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
        putValue(contentValues, "response_content_type", responseContentType);
        putValue(contentValues, "url", url);
        putValue(contentValues, "method_type", methodType);
        putValue(contentValues, "deleted", deleted);
        putValue(contentValues, "section_spec_id", sectionSpecId);

        return contentValues;
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike fromJson, a NULL deleted column stays null here instead of becoming false.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        dataSourceName = cursor.getString(1);
        formSpecUniqueId = cursor.getString(2);
        responseContentType = cursor.getString(3);
        url = cursor.getString(4);
        methodType = cursor.getString(5);
        // Boolean.parseBoolean gives true only for the text "true" in any letter case, so any
        // other stored text reads as false.
        deleted = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        sectionSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
    }

    public String getUrl() {
        return url;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    @Override
    public String toString() {
        return "FormSpecDataSource [id=" + id + ", name=" + dataSourceName + ", formSpecUniqueId="
                + formSpecUniqueId + ", responseContentType=" + responseContentType + ", url=" + url
                + ", methodType=" + methodType + ", deleted=" + deleted + ", sectionSpecId=" + sectionSpecId + "]";
    }

}
