/*
 * Describes one parameter of a quick link: its name, field type codes, whether it is required,
 * whether external values are sent, and whether its value is a typed-in manualValue or comes from
 * the field named by fieldSpecUniqueId. fromJson builds it from the server payload,
 * toContentValues writes it to a local row, and loadFromCursor rebuilds it from one. localId
 * exists only on the device side and is filled only by setLocalId or by cursor column 0.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import in.dorsanex.effortplus.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkConfigParameters implements Serializable {
    private Long localId;
    private Long remoteId;
    /**
     * Server id of the quick link that owns this parameter; parameters are tied to their link
     * through this value.
     */
    private Long quickLinkId;
    private String parameterName;
    private Integer fieldDataType;
    private Integer fieldType;
    private Boolean required;
    private Boolean deleted;
    private Boolean sendExternalValues;
    private Boolean isManual;
    private String manualValue;
    private String fieldSpecUniqueId;


    /**
     * Returns null for a null json and leaves localId null. Two keys differ from the field names:
     * sendExternalId fills sendExternalValues and manual fills isManual, so renaming either server
     * key or field must keep this mapping in step.
     */
    public static QuickLinkConfigParameters fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) return null;

        QuickLinkConfigParameters quickLinkConfigParameters = new QuickLinkConfigParameters();
        quickLinkConfigParameters.remoteId = AppUtils.getLong(json, "id");
        quickLinkConfigParameters.quickLinkId = AppUtils.getLong(json, "quickLinkId");
        quickLinkConfigParameters.parameterName = AppUtils.getString(json, "parameterName");
        quickLinkConfigParameters.fieldDataType = AppUtils.getInteger(json, "fieldDataType");
        quickLinkConfigParameters.fieldType = AppUtils.getInteger(json,"fieldType");
        quickLinkConfigParameters.fieldSpecUniqueId = AppUtils.getString(json, "fieldSpecUniqueId");
        quickLinkConfigParameters.required = AppUtils.getBoolean(json, "required");
        quickLinkConfigParameters.deleted = AppUtils.getBoolean(json, "deleted");
        quickLinkConfigParameters.sendExternalValues = AppUtils.getBoolean(json, "sendExternalId");
        quickLinkConfigParameters.isManual = AppUtils.getBoolean(json,"manual");
        quickLinkConfigParameters.manualValue = AppUtils.getString(json, "manualValue");


        return quickLinkConfigParameters;
    }

    /**
     * Fills cv, or a new instance when cv is null, and returns it. _id is added only when localId
     * is set; all eleven other fields are offered to AppUtils.putValue under their column names.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (localId != null) {
            cv.put("_id", localId);
        }

        AppUtils.putValue(cv, "remote_id", remoteId);
        AppUtils.putValue(cv, "quick_link_id", quickLinkId);
        AppUtils.putValue(cv, "parameter_name", parameterName);
        AppUtils.putValue(cv, "field_datatype", fieldDataType);
        AppUtils.putValue(cv, "field_type", fieldType);
        AppUtils.putValue(cv, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putValue(cv, "required", required);
        AppUtils.putValue(cv, "deleted", deleted);
        AppUtils.putValue(cv, "send_external_values", sendExternalValues);
        AppUtils.putValue(cv, "manual", isManual);
        AppUtils.putValue(cv, "manual_value", manualValue);

        return cv;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Positional read: the projection must return twelve columns, 0 to 11, in the order of this
     * method, with parameter name at 3 and field spec unique id at 6, which differs from the order
     * the fields are declared in.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        quickLinkId = cursor.isNull(2) ? null : cursor.getLong(2);
        parameterName = cursor.getString(3);
        fieldDataType = cursor.isNull(4) ? null :cursor.getInt(4);
        fieldType = cursor.isNull(5) ? null : cursor.getInt(5);
        fieldSpecUniqueId = cursor.getString(6);
        // Boolean columns are read as text; Boolean.parseBoolean gives true only for "true" in any
        // letter case and false for any other non-null text, while a null column stays null. The
        // same holds for columns 8 to 10.
        required = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
        deleted = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        sendExternalValues = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        isManual = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        // Manual value is read last, from column 11, after the four boolean columns.
        manualValue = cursor.getString(11);
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Boolean getRequired() {
        return required;
    }

    public Boolean getSendExternalValues() {
        return sendExternalValues;
    }

    public Boolean getManual() {
        return isManual;
    }

    public String getManualValue() {
        return manualValue;
    }

    @Override
    public String toString() {
        return "QuickLinkConfigurationParameters{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", quickLinkId=" + quickLinkId +
                ", parameterName='" + parameterName + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", fieldType=" + fieldType +
                ", required=" + required +
                ", deleted=" + deleted +
                ", sendExternalValues=" + sendExternalValues +
                ", isManual=" + isManual +
                ", manualValue='" + manualValue + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                '}';
    }
}
