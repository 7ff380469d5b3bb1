/*
 * Records which form spec, named by its unique id, belongs to a work spec as an attachment.
 * fromJson reads the two values from server JSON, and toContentValues writes them with the row key
 * into a ContentValues for storage.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSpecAttachmentSpecDto implements Serializable {

    private Long id;
    private Long workSpecId;
    private String formSpecUniqueId;

    /**
     * Builds a new instance on every call; no JSON key is read into id, so it stays null here.
     */
    public static WorkSpecAttachmentSpecDto fromJson(JSONObject object,
                                                     Context applicationContext) throws JSONException {
        WorkSpecAttachmentSpecDto dto = new WorkSpecAttachmentSpecDto();
        dto.workSpecId = AppUtils.getLong(object, "workSpecId");
        dto.formSpecUniqueId = AppUtils.getString(object, "formSpecUniqueId");
        return dto;
    }

    /**
     * Fills the given ContentValues, or a new one when null; id is passed to AppUtils.putValue as
     * _id even though fromJson leaves it null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        AppUtils.putValue(values, "_id", id);
        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);

        return values;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkSpecAttachmentSpecDto [id=" + id + ", workSpecId=" + workSpecId + ", formSpecUniqueId=" + formSpecUniqueId + "]";
    }
}
