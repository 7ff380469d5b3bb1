/*
 * Holds one form-to-work auto-fill rule: the unique id of the work action's form spec, the action
 * spec id and an enable flag. It is built from server JSON, written as columns through
 * toContentValues, and read back by position in fillFromCursor. Its id is the parent key that
 * FormToWorkAutoFillFieldMappingSpec stores for each mapped field.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormToWorkAutoFillSpec implements Serializable {
    private Long formToWorkAutoFillId;
    private String workActionFormSpecUniqueId;
    /**
     * Nullable: callers of getEnable must handle null as well as true and false.
     */
    private Boolean enable;
    private Long workActionSpecId;

    public static FormToWorkAutoFillSpec fromJson(JSONObject json, Context context) throws JSONException {
        FormToWorkAutoFillSpec formToWorkAutoFillSpec = new FormToWorkAutoFillSpec();
        formToWorkAutoFillSpec.formToWorkAutoFillId = AppUtils.getLong(json, "formToWorkAutoFillId");
        formToWorkAutoFillSpec.workActionFormSpecUniqueId = AppUtils.getString(json, "workActionFormSpecUniqueId");
        formToWorkAutoFillSpec.enable = AppUtils.getBoolean(json, "enable");
        formToWorkAutoFillSpec.workActionSpecId = AppUtils.getLong(json, "workActionSpecId");
        return formToWorkAutoFillSpec;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        // _id is written only when the rule has an id.
        if (formToWorkAutoFillId != null)
            AppUtils.putValue(values, "_id", formToWorkAutoFillId);
        // The work action's form spec id is stored in the column named form_spec_unique_id.
        AppUtils.putValue(values, "form_spec_unique_id", workActionFormSpecUniqueId);
        AppUtils.putValue(values, "enable", enable);
        AppUtils.putValue(values, "action_spec_id", workActionSpecId);
        return values;
    }


    public Long getFormToWorkAutoFillId() {
        return formToWorkAutoFillId;
    }

    public void fillFromCursor(Cursor cursor) {
        formToWorkAutoFillId = cursor.isNull(0) ? null : cursor.getLong(0);
        workActionFormSpecUniqueId = cursor.getString(1);
        // A null column stays null rather than becoming false. Any non-null text other than "true"
        // in any case reads as false.
        enable = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
        workActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
    }

    public Boolean getEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "FormToWorkAutoFillSpecDto [id=" + formToWorkAutoFillId + ", formSpecUniqueId=" + workActionFormSpecUniqueId + ", enable=" + enable + ", actionSpecId=" + workActionSpecId + "]";
    }

}
