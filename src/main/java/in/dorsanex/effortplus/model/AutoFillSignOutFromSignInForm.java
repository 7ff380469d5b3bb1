/*
 * Holds one rule that ties a sign-in form and field to a sign-out form and field, each named by a
 * unique-id string, and moves it between three shapes. fromJson builds it from a server object,
 * toContentValues turns it into a database row, and fillFromCursor reads that row back. fromJson
 * never sets localId. The local row id arrives only through setLocalId or from column 0 of a
 * cursor, and toContentValues writes _id only once it is set.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class AutoFillSignOutFromSignInForm implements Serializable {
    private Long localId;
    private Long remoteId;
    private Long companyId;
    private Long appId;
    /**
     * The four links are unique-id strings rather than numeric ids, and they are stored and read
     * back unchanged.
     */
    private String signInFormSpecUniqueId;
    private String signInFieldSpecUniqueId;
    private String signOutFormSpecUniqueId;
    private String signOutFieldSpecUniqueId;
    private Long createdBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * A nullable Boolean, so null stands for "not given", unlike a false value.
     */
    private Boolean canEdit;

    /**
     * Returns null for a null object. The server's "id" becomes remoteId, and localId stays null,
     * so a fresh object has no local row until setLocalId is called. The context argument is not
     * used here.
     */
    public static AutoFillSignOutFromSignInForm fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        AutoFillSignOutFromSignInForm autoFillSignOutFromSignInForm = new AutoFillSignOutFromSignInForm();
        autoFillSignOutFromSignInForm.remoteId = AppUtils.getLong(jsonObject, "id");
        autoFillSignOutFromSignInForm.companyId = AppUtils.getLong(jsonObject, "companyId");
        autoFillSignOutFromSignInForm.appId = AppUtils.getLong(jsonObject, "appId");
        autoFillSignOutFromSignInForm.signInFormSpecUniqueId = AppUtils.getString(jsonObject, "signInFormSpecUniqueId");
        autoFillSignOutFromSignInForm.signInFieldSpecUniqueId = AppUtils.getString(jsonObject, "signInFieldSpecUniqueId");
        autoFillSignOutFromSignInForm.signOutFormSpecUniqueId = AppUtils.getString(jsonObject, "signOutFormSpecUniqueId");
        autoFillSignOutFromSignInForm.signOutFieldSpecUniqueId = AppUtils.getString(jsonObject, "signOutFieldSpecUniqueId");
        autoFillSignOutFromSignInForm.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        autoFillSignOutFromSignInForm.createdTime = AppUtils.getDate(jsonObject, "createdTime");
        autoFillSignOutFromSignInForm.modifiedTime = AppUtils.getDate(jsonObject, "modifiedTime");
        autoFillSignOutFromSignInForm.canEdit = AppUtils.getBoolean(jsonObject, "canEdit");
        return autoFillSignOutFromSignInForm;
    }

    /**
     * Fills the caller's ContentValues, or a new one when null is passed, and returns that same
     * instance. _id is left out while localId is null so that an insert lets the database assign
     * the row id instead of writing a null key.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "company_id", companyId);
        AppUtils.putValue(values, "app_id", appId);
        AppUtils.putValue(values, "sign_in_formspec_unique_id", signInFormSpecUniqueId);
        AppUtils.putValue(values, "sign_in_field_spec_unique_id", signInFieldSpecUniqueId);
        AppUtils.putValue(values, "sign_out_formspec_unique_id", signOutFormSpecUniqueId);
        AppUtils.putValue(values, "sign_out_field_spec_unique_id", signOutFieldSpecUniqueId);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "can_edit_value", canEdit);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Reads columns by position, not by name, so the query must return them in exactly this order
     * (0 to 11), which matches the key order in toContentValues. Each column is checked with
     * isNull first, so SQL NULL becomes Java null instead of 0 or a parse of null text.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        companyId = cursor.isNull(2) ? null : cursor.getLong(2);
        appId = cursor.isNull(3) ? null : cursor.getLong(3);
        signInFormSpecUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        signInFieldSpecUniqueId = cursor.isNull(5) ? null : cursor.getString(5);
        signOutFormSpecUniqueId = cursor.isNull(6) ? null : cursor.getString(6);
        signOutFieldSpecUniqueId = cursor.isNull(7) ? null : cursor.getString(7);
        createdBy = cursor.isNull(8) ? null : cursor.getLong(8);
        // Dates are stored as text and parsed back with DateUtils2.parseDate.
        createdTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        modifiedTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        // Boolean.parseBoolean gives true only for the text "true" in any case, so a stored "1"
        // reads back as false.
        canEdit = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getSignInFormSpecUniqueId() {
        return signInFormSpecUniqueId;
    }

    public String getSignInFieldSpecUniqueId() {
        return signInFieldSpecUniqueId;
    }

    public String getSignOutFieldSpecUniqueId() {
        return signOutFieldSpecUniqueId;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    @Override
    public String toString() {
        return "AutoFillSignOutFromSignInForm{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", signInFormSpecUniqueId='" + signInFormSpecUniqueId + '\'' +
                ", signInFieldSpecUniqueId='" + signInFieldSpecUniqueId + '\'' +
                ", signOutFormSpecUniqueId='" + signOutFormSpecUniqueId + '\'' +
                ", signOutFieldSpecUniqueId='" + signOutFieldSpecUniqueId + '\'' +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", canEdit=" + canEdit +
                '}';
    }
}
