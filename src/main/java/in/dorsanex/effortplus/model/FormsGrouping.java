/*
 * Links one form spec, by unique id, to a form group id. That group id is the same value
 * FormsGroupingSpec writes as its _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormsGrouping implements Serializable {
    private Long localId;
    private Long groupId;
    private String formSpecUniqueId;

    /**
     * Returns null for a null object. Only groupId and formSpecUniqueId are read, so localId stays
     * null and toContentValues then writes no _id.
     */
    public static FormsGrouping fromJson(JSONObject formsGroupingJson, Context context)
            throws JSONException {
        if (formsGroupingJson == null)
            return null;
        FormsGrouping formsGrouping = new FormsGrouping();
        formsGrouping.groupId = AppUtils.getLong(formsGroupingJson, "groupId");
        formsGrouping.formSpecUniqueId = AppUtils.getString(formsGroupingJson, "formSpecUniqueId");
        return formsGrouping;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        if (localId != null)
            values.put("_id", localId);
        // These column names are camelCase, unlike the snake_case names the other tables here use.
        AppUtils.putValue(values, "groupId", groupId);
        AppUtils.putValue(values, "formSpecUniqueId", formSpecUniqueId);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    @Override
    public String toString() {
        return "FormsGroupingDto{" +
                "localId=" + localId +
                ",groupId=" + groupId +
                ",formUniqueId=" + formSpecUniqueId +
                '}';
    }
}
