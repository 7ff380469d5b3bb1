/*
 * Links a field of a follow-up work spec to a field of a form spec through their unique id
 * strings, for one follow-up record. It is parsed from JSON, written to a table row with
 * toContentValues, and read back with loadFromCursor. loadFromCursor reads columns by position in
 * this order: id, follow-up id, work field id, form field id, editable.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FollowUpWorkFormFieldMappingDto implements Serializable {
    private Long workFormFieldMapId;
    private Long workSpecFormSpecFollowUpId;
    private String workFieldSpecUniqueId;
    private String fieldSpecUniqueId;
    /**
     * Integer flag taken from the JSON key pickAnother and stored in the editable column.
     */
    private Integer editable;


    public static FollowUpWorkFormFieldMappingDto fromJson(JSONObject jFollowUpWorkFormFieldMappingDto, Context context) throws JSONException {
        FollowUpWorkFormFieldMappingDto followUpWorkFormFieldMappingDto = new FollowUpWorkFormFieldMappingDto();
        followUpWorkFormFieldMappingDto.workFormFieldMapId = AppUtils.getLong(jFollowUpWorkFormFieldMappingDto, "workFormFieldMapId");
        followUpWorkFormFieldMappingDto.workSpecFormSpecFollowUpId = AppUtils.getLong(jFollowUpWorkFormFieldMappingDto, "workSpecFormSpecFollowUpId");
        followUpWorkFormFieldMappingDto.workFieldSpecUniqueId = AppUtils.getString(jFollowUpWorkFormFieldMappingDto, "workFieldSpecUniqueId");
        followUpWorkFormFieldMappingDto.fieldSpecUniqueId = AppUtils.getString(jFollowUpWorkFormFieldMappingDto, "fieldSpecUniqueId");
        // optInt returns 0 when pickAnother is absent or cannot be read as a number, so editable
        // is never null after parsing.
        followUpWorkFormFieldMappingDto.editable = jFollowUpWorkFormFieldMappingDto.optInt("pickAnother");
        return followUpWorkFormFieldMappingDto;
    }


    public ContentValues toContentValues(ContentValues cv) {
        if (null == cv) {
            cv = new ContentValues();
        }
        // The row id is written only when known, so a mapping without one leaves _id unset.
        if (workFormFieldMapId != null) {
            AppUtils.putValue(cv, "_id", workFormFieldMapId);
        }
        AppUtils.putValue(cv, "work_spec_form_spec_follow_up_id", workSpecFormSpecFollowUpId);
        AppUtils.putValue(cv, "work_field_spec_unique_id", workFieldSpecUniqueId);
        AppUtils.putValue(cv, "form_field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putValue(cv, "editable", editable);
        return cv;
    }

    public Long getWorkFormFieldMapId() {
        return workFormFieldMapId;
    }

    /**
     * Column 0, the row id, becomes null when NULL. Columns 1 to 4 are read directly into the
     * follow-up id, the work field id, the form field id and the editable flag.
     */
    public void loadFromCursor(Cursor cursor) {
        workFormFieldMapId = cursor.isNull(0) ? null : cursor.getLong(0);
        workSpecFormSpecFollowUpId = cursor.getLong(1);
        workFieldSpecUniqueId = cursor.getString(2);
        fieldSpecUniqueId = cursor.getString(3);
        editable = cursor.getInt(4);
    }

    public String getWorkFieldSpecUniqueId() {
        return workFieldSpecUniqueId;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Integer getEditable() {
        return editable;
    }

    @Override
    public String toString() {
        return "FollowUpWorkFormFieldMappingDto [id=" + workFormFieldMapId
                + ", workSpecFormSpecFollowUpId=" + workSpecFormSpecFollowUpId
                + ", workFieldSpecUniqueId=" + workFieldSpecUniqueId
                + ", fieldSpecUniqueId=" + fieldSpecUniqueId
                + ", editable=" + editable
                + "]";
    }
}
