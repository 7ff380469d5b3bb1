/*
 * Holds a form spec unique id, a work form spec unique id, a date field spec unique id and an
 * enable flag, and converts them between server JSON, ContentValues and a Cursor row. The id comes
 * from the key workSpecFormSpecFollowUpId, and the flag comes from workFormFollowUp and is stored
 * in the enable column.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecFormSpecFollowUp implements Serializable {

    private Long id;
    private String formSpecUniqueId;
    private String workFormSpecUniqueId;
    private String dateFieldSpecUniqueId;
    private Boolean enable;

    public static WorkSpecFormSpecFollowUp fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkSpecFormSpecFollowUp obj = new WorkSpecFormSpecFollowUp();
        obj.id = AppUtils.getLong(jsonObject, "workSpecFormSpecFollowUpId");
        obj.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");
        obj.workFormSpecUniqueId = AppUtils.getString(jsonObject, "workFormSpecUniqueId");
        obj.dateFieldSpecUniqueId = AppUtils.getString(jsonObject, "dateFieldSpecUniqueId");
        obj.enable = AppUtils.getBoolean(jsonObject, "workFormFollowUp");
        return obj;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // When id is null, the _id key is left out instead of being put as null, so these values
        // supply no row id.
        if (id != null) {
            AppUtils.putValue(contentValues, "_id", id);
        }
        AppUtils.putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(contentValues, "work_form_spec_unique_id", workFormSpecUniqueId);
        AppUtils.putValue(contentValues, "date_field_spec_unique_id", dateFieldSpecUniqueId);
        AppUtils.putValue(contentValues, "enable", enable);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    public void loadFromCursor(Cursor cursor) {
        // Column 0 may be null, which matches toContentValues leaving _id out. The flag in column
        // 4 is text parsed with Boolean.parseBoolean and is null only when the column is null.
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSpecUniqueId = cursor.getString(1);
        this.workFormSpecUniqueId = cursor.getString(2);
        this.dateFieldSpecUniqueId = cursor.getString(3);
        this.enable = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public String getDateFieldSpecUniqueId() {
        return dateFieldSpecUniqueId;
    }

    @Override
    public String toString() {
        // Prints the prefix WorkSpecFormSpecFollowUpDto in bracket form, not the class name.
        return "WorkSpecFormSpecFollowUpDto [id=" + id + ", formSpecUniqueId=" + formSpecUniqueId + ", workFormSpecUniqueId=" + workFormSpecUniqueId + ", dateFieldSpecUniqueId=" + dateFieldSpecUniqueId + ", enable=" + enable + "]";
    }
}
