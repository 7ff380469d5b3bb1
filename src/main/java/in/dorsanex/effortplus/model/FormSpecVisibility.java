/*
 * Carries whether one form spec, named by its unique id, is visible for a given company and app.
 * It is read from a server JSON object and written to a local table through toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormSpecVisibility implements Serializable {
    private Long localId;
    private Boolean visible;
    private String formSpecUniqueId;
    private Long companyId;
    private Long appId;

    /**
     * Returns null for a null object instead of throwing. Otherwise it builds a new instance on
     * every call, with no lookup of a stored row.
     */
    public static FormSpecVisibility fromJson(JSONObject formSpecVisibility, Context context)
            throws JSONException {
        if (formSpecVisibility == null)
            return null;
        FormSpecVisibility formSpecVisibilityDto = new FormSpecVisibility();
        // The JSON id becomes the local id, so the server's id is what toContentValues writes as
        // _id.
        formSpecVisibilityDto.localId = AppUtils.getLong(formSpecVisibility, "id");
        formSpecVisibilityDto.visible = AppUtils.getBoolean(formSpecVisibility,
                "visible");
        formSpecVisibilityDto.formSpecUniqueId = AppUtils.getString(formSpecVisibility, "formSpecUniqueId");
        formSpecVisibilityDto.companyId = AppUtils.getLong(formSpecVisibility, "companyId");
        formSpecVisibilityDto.appId = AppUtils.getLong(formSpecVisibility, "appId");
        return formSpecVisibilityDto;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        // _id goes through AppUtils.putValue with no null check, so what a null localId produces
        // is up to that helper.
        AppUtils.putValue(values, "_id", localId);
        AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(values, " visible", visible);
        AppUtils.putValue(values, "app_id", appId);
        AppUtils.putValue(values, "company_id", companyId);
        return values;
    }


    public Long getLocalId() {
        return localId;
    }

    /**
     * Lets a caller replace the id taken from JSON before the values are built.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "FormSpecVisibilityInForms{" +
                "localId=" + localId +
                ", visible=" + visible +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", companyId=" + companyId +
                ", appId=" + appId +
                '}';
    }
}
