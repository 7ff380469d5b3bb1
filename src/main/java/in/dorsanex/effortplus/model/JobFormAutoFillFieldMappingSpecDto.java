/*
 * Carries one auto-fill field mapping between server JSON, a local database row and the rest of
 * the app. fromJson builds an instance from a JSON object, toContentValues writes it out under
 * snake_case column names for an insert or update, and fromCursor refills an existing instance
 * from a row read by column position. The getters then expose the values. No field has a setter,
 * so within this class these three methods are the only writers.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class JobFormAutoFillFieldMappingSpecDto implements Serializable {

    private Long id;
    private Long formAutoFillId;
    private String fieldSpecUniqueId;
    private Integer jobFieldId;
    private Integer fieldType;
    private Integer editable;


    /**
     * Fills every field except editable through AppUtils helpers, and context is never read.
     * editable comes from the pickAnother key via optInt, which yields 0 when that key is absent
     * or not numeric, so editable is never null after this method.
     */
    public static JobFormAutoFillFieldMappingSpecDto fromJson(JSONObject jobFormAutoFillFieldMappingSpecJson, Context context) throws JSONException {
        JobFormAutoFillFieldMappingSpecDto specDto = new JobFormAutoFillFieldMappingSpecDto();
        specDto.id = AppUtils.getLong(jobFormAutoFillFieldMappingSpecJson, "id");
        specDto.formAutoFillId = AppUtils.getLong(jobFormAutoFillFieldMappingSpecJson, "formAutoFillId");
        specDto.fieldSpecUniqueId = AppUtils.getString(jobFormAutoFillFieldMappingSpecJson, "fieldSpecUniqueId");
        specDto.jobFieldId = AppUtils.getInteger(jobFormAutoFillFieldMappingSpecJson, "jobFieldId");
        specDto.fieldType = AppUtils.getInteger(jobFormAutoFillFieldMappingSpecJson, "fieldType");
        specDto.editable = jobFormAutoFillFieldMappingSpecJson.optInt("pickAnother");
        return specDto;
    }

    public ContentValues toContentValues(ContentValues destValues) {
        ContentValues contentValues = destValues;
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is written only when an id is known. A record without an id therefore carries no _id
        // key, and a reused destValues keeps whatever _id it already held.
        if (id != null) {
            AppUtils.putValue(contentValues, "_id", id);
        }
        AppUtils.putValue(contentValues, "form_auto_fill_id", formAutoFillId);
        AppUtils.putValue(contentValues, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putValue(contentValues, "job_field_id", jobFieldId);
        AppUtils.putValue(contentValues, "field_type", fieldType);
        AppUtils.putValue(contentValues, "editable", editable);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    /**
     * Reads by position, not by column name, so the cursor's columns 0 to 5 must be, in order, id,
     * formAutoFillId, fieldSpecUniqueId, jobFieldId, fieldType and editable.
     */
    public void fromCursor(Cursor c) {
        this.id = c.isNull(0) ? null : c.getLong(0);
        this.formAutoFillId = c.isNull(1) ? null : Long.valueOf(c.getLong(1));
        this.fieldSpecUniqueId = c.getString(2);
        this.jobFieldId = c.isNull(3) ? null : Integer.valueOf(c.getInt(3));
        this.fieldType = c.isNull(4) ? null : Integer.valueOf(c.getInt(4));
        this.editable = c.isNull(5) ? null : Integer.valueOf(c.getInt(5));
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Integer getJobFieldId() {
        return jobFieldId;
    }

    public Integer getEditable() {
        return editable;
    }

    @Override
    public String toString() {
        return "JobFormAutoFillFieldMappingSpecDto [id=" + id + ", formAutoFillId="
                + formAutoFillId + ", fieldSpecUniqueId=" + fieldSpecUniqueId + ", jobFieldId=" + jobFieldId
                + ", type=" + fieldType + ", editable=" + editable + "]";

    }
}
