/*
 * Holds one job form auto-fill setting: the form spec it targets, whether it is enabled, and a
 * state id. fromJson builds it from server JSON, toContentValues turns it into database column
 * values, and fromCursor reloads it from a row whose columns 0 to 3 follow the field order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class JobFormAutoFillSpecDto implements Serializable {

    private Long id;
    private String formSpecUniqueId;
    private Boolean enable;
    /**
     * Unlike the other fields, stateId has package access, so other classes in this package can
     * read or set it directly.
     */
    Long stateId;


    public static JobFormAutoFillSpecDto fromJson(JSONObject jobFormAutoFillSpecJson, Context context) throws JSONException {
        JobFormAutoFillSpecDto specDto = new JobFormAutoFillSpecDto();
        specDto.id = AppUtils.getLong(jobFormAutoFillSpecJson, "id");
        specDto.formSpecUniqueId = AppUtils.getString(jobFormAutoFillSpecJson, "formSpecUniqueId");
        specDto.enable = AppUtils.getBoolean(jobFormAutoFillSpecJson, "enable");
        specDto.stateId = AppUtils.getLong(jobFormAutoFillSpecJson, "stateId");
        return specDto;
    }

    public ContentValues toContentValues(ContentValues destValues) {
        ContentValues contentValues = destValues;
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is omitted when no id is set, which leaves any _id already in destValues as it was.
        if (id != null) {
            AppUtils.putValue(contentValues, "_id", id);
        }
        AppUtils.putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(contentValues, "enable", enable);
        AppUtils.putValue(contentValues,"state_id",stateId);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    public void fromCursor(Cursor c) {
        this.id = c.isNull(0) ? null : c.getLong(0);
        this.formSpecUniqueId = c.getString(1);
        // enable is read back as text. Boolean.parseBoolean gives true only for "true" in any
        // letter case, so a stored "TRUE" becomes true while "1" becomes false.
        this.enable = c.isNull(2) ? null : Boolean.parseBoolean(c.getString(2));
        this.stateId = c.isNull(3) ? null : Long.valueOf(c.getLong(3));
    }

    public Boolean getEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "JobFormAutoFillSpecDto [id=" + id + ", formSpecUniqueId="
                + formSpecUniqueId + ", enable=" + enable + ", stateId=" + stateId +"]";

    }
}
