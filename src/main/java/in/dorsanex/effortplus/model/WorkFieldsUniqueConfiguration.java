/*
 * Holds one unique-check setting for a form field of a work spec and moves it between server JSON,
 * a table row and a Cursor. The server id is stored directly as the row's "_id", so no local id
 * mapping is involved and a row with the same id describes the same setting. fromJson always
 * builds a new object and consults no DAO; fromCursor reads the row back by column position in the
 * order toContentValues writes it.
 */
package in.dorsanex.effortplus.model;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;

import static in.dorsanex.common.DateUtils2.parseDate;
import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

public class WorkFieldsUniqueConfiguration implements Serializable {

    private Long remoteId;
    private Long workSpecId;
    private String formFieldUniqueId;
    private Boolean uniqueCheckEnabled;
    private Long modifiedBy;
    private Date modifiedTime;

    /**
     * Every call creates a new object; the JSON key "uniqueCheck" fills uniqueCheckEnabled, and
     * other absent keys leave fields with whatever the AppUtils getters return.
     */
    public static WorkFieldsUniqueConfiguration fromJson(JSONObject jsonObject, Context appContext) throws JSONException {
        WorkFieldsUniqueConfiguration workFieldsUniqueConfiguration = new WorkFieldsUniqueConfiguration();
        workFieldsUniqueConfiguration.remoteId = getLong(jsonObject, "id");
        workFieldsUniqueConfiguration.workSpecId = getLong(jsonObject, "workSpecId");
        workFieldsUniqueConfiguration.formFieldUniqueId = getString(jsonObject, "formFieldUniqueId");
        workFieldsUniqueConfiguration.uniqueCheckEnabled = getBoolean(jsonObject, "uniqueCheck");
        workFieldsUniqueConfiguration.modifiedBy = getLong(jsonObject, "modifiedBy");
        // The guard is needed because JSONObject.getString throws on a missing key and returns the
        // text "null" for a JSON null, neither of which should reach the date parser.
        if (!jsonObject.isNull("modifiedTime")) {
            // The server time is parsed with DateFormatter, while fromCursor reads the stored
            // column back with DateUtils2.parseDate.
            workFieldsUniqueConfiguration.modifiedTime = DateFormatter.parseDate(jsonObject.getString("modifiedTime"));
        }
        return workFieldsUniqueConfiguration;

    }

    /**
     * "_id" is set only when the server id is present. Column names differ from the JSON keys, for
     * example formFieldUniqueId goes to field_unique_id and modifiedTime to
     * remote_modification_time.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        if (remoteId != null) {
            contentValues.put("_id", remoteId);
        }
        putValue(contentValues, "work_spec_id", workSpecId);
        putValue(contentValues, "field_unique_id", formFieldUniqueId);
        putValue(contentValues, "unique_check_enabled", uniqueCheckEnabled);
        putValue(contentValues, "modifiedBY", modifiedBy);
        putValue(contentValues, "remote_modification_time", modifiedTime);

        return contentValues;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Positions 0 to 5 match the order toContentValues writes: _id, work_spec_id, field_unique_id,
     * unique_check_enabled, modifiedBY, remote_modification_time.
     */
    public void fromCursor(Cursor cursor) {
        remoteId = cursor.isNull(0) ? null : cursor.getLong(0);
        workSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        formFieldUniqueId = cursor.getString(2);
        // Boolean.parseBoolean gives true only for stored text equal to "true" in any case.
        uniqueCheckEnabled = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        modifiedBy = cursor.isNull(4) ? null : cursor.getLong(4);
        modifiedTime = cursor.isNull(5) ? null : parseDate(cursor.getString(5));
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public String getFormFieldUniqueId() {
        return formFieldUniqueId;
    }

    @Override
    public String toString() {
        return "WorkFieldsUniqueConfiguration{" +
                "id=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", formFieldUniqueId='" + formFieldUniqueId + '\'' +
                ", uniqueCheckEnabled=" + uniqueCheckEnabled +
                ", modifiedBy=" + modifiedBy +
                ", modifiedTime=" + modifiedTime +
                '}';
    }


}
