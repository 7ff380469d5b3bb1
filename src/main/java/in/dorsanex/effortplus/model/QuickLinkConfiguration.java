/*
 * Represents one quick link defined on the server: its name, URL, request method and body type
 * codes, source, an optional media item, and two settings about parameters. fromJson builds it
 * from the server payload, toContentValues and loadFromCursor carry it to and from a local row,
 * and the getters serve the code that shows or opens the link. quickLinkId is the server id and
 * localId the local row id. localMediaPath lives only in memory.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkConfiguration implements Serializable{
    private Long localId;
    private Long quickLinkId;
    private Long companyId;
    private Long appId;
    private String quickLinkName;
    private String quickLinkUrl;
    /**
     * Server id of the media item linked to this quick link; it is stored as a number here and not
     * resolved to a file.
     */
    private Long mediaId;
    /**
     * Method, request body type and source type are kept as the server's integer codes and are
     * neither checked nor translated in this class.
     */
    private Integer method;
    private Integer requestBodyType;
    private Integer sourceType;
    private Long sourceId;
    private Boolean deleted;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Not filled by fromJson or loadFromCursor and not written by toContentValues, so an object
     * rebuilt from storage has a null path until setLocalMediaPath is called again.
     */
    private String localMediaPath;
    private Boolean allowGlobalParameters;
    private Integer customerParameterValue;


    /**
     * Returns null for a null json. localId and localMediaPath stay null because the payload
     * carries neither. Dates go through AppUtils.getDate, and every other field is read with a
     * typed getter under the same key as the field name.
     */
    public static QuickLinkConfiguration fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) return null;

        QuickLinkConfiguration quickLinkConfiguration = new QuickLinkConfiguration();
        quickLinkConfiguration.quickLinkId = AppUtils.getLong(json, "quickLinkId");
        quickLinkConfiguration.companyId = AppUtils.getLong(json, "companyId");
        quickLinkConfiguration.appId = AppUtils.getLong(json, "appId");
        quickLinkConfiguration.quickLinkName = AppUtils.getString(json, "quickLinkName");
        quickLinkConfiguration.quickLinkUrl = AppUtils.getString(json, "quickLinkUrl");
        quickLinkConfiguration.mediaId = AppUtils.getLong(json, "mediaId");
        quickLinkConfiguration.method = AppUtils.getInteger(json, "method");
        quickLinkConfiguration.requestBodyType = AppUtils.getInteger(json, "requestBodyType");
        quickLinkConfiguration.sourceType = AppUtils.getInteger(json, "sourceType");
        quickLinkConfiguration.sourceId = AppUtils.getLong(json, "sourceId");
        quickLinkConfiguration.deleted = AppUtils.getBoolean(json, "deleted");
        quickLinkConfiguration.createdBy = AppUtils.getLong(json, "createdBy");
        quickLinkConfiguration.modifiedBy = AppUtils.getLong(json, "modifiedBy");
        quickLinkConfiguration.createdTime = AppUtils.getDate(json, "createdTime");
        quickLinkConfiguration.modifiedTime = AppUtils.getDate(json, "modifiedTime");
        quickLinkConfiguration.allowGlobalParameters = AppUtils.getBoolean(json, "allowGlobalParameters");
        quickLinkConfiguration.customerParameterValue = AppUtils.getInteger(json, "customerParameterValue");

        return quickLinkConfiguration;
    }

    /**
     * Fills cv, or a new ContentValues when cv is null, and returns it. _id is written only when
     * localId is set; the other seventeen puts cover every field except localId and
     * localMediaPath.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putValue(cv, "quick_link_id", quickLinkId);
        AppUtils.putValue(cv, "company_id", companyId);
        AppUtils.putValue(cv, "app_id", appId);
        AppUtils.putValue(cv, "quick_link_name", quickLinkName);
        AppUtils.putValue(cv, "quick_link_url", quickLinkUrl);
        AppUtils.putValue(cv, "media_id", mediaId);
        AppUtils.putValue(cv, "method", method);
        AppUtils.putValue(cv, "request_body_type", requestBodyType);
        AppUtils.putValue(cv, "source_type", sourceType);
        AppUtils.putValue(cv, "source_id", sourceId);
        AppUtils.putValue(cv, "deleted", deleted);
        AppUtils.putValue(cv, "created_by", createdBy);
        AppUtils.putValue(cv, "modified_by", modifiedBy);
        AppUtils.putValue(cv, "created_time", createdTime);
        AppUtils.putValue(cv, "modified_time", modifiedTime);
        AppUtils.putValue(cv, "allow_global_parameters", allowGlobalParameters);
        AppUtils.putValue(cv, "customer_parameter_value", customerParameterValue);

        return cv;
    }

    public Long getQuickLinkId() {
        return quickLinkId;
    }

    /**
     * Reads eighteen columns, 0 to 17, by position: local id, quick link id, company, app, name,
     * url, media id, method, body type, source type, source id, deleted, created by, modified by,
     * created time, modified time, allow global parameters, customer parameter value. The
     * projection must keep that order.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        quickLinkId = cursor.isNull(1) ? null : cursor.getLong(1);
        companyId =  cursor.isNull(2) ? null : cursor.getLong(2);
        appId = cursor.isNull(3) ? null : cursor.getLong(3);
        quickLinkName = cursor.isNull(4) ? null :  cursor.getString(4);
        quickLinkUrl = cursor.isNull(5) ? null : cursor.getString(5);
        mediaId = cursor.isNull(6) ? null : cursor.getLong(6);
        method = cursor.isNull(7) ? null : cursor.getInt(7);
        requestBodyType = cursor.isNull(8) ? null : cursor.getInt(8);
        sourceType = cursor.isNull(9) ? null : cursor.getInt(9);
        sourceId = cursor.isNull(10) ? null : cursor.getLong(10);
        // Booleans are read back as text with Boolean.parseBoolean, so only "true" in any letter
        // case gives true and any other non-null text gives false; column 16 works the same way.
        deleted = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        createdBy = cursor.isNull(12) ? null : cursor.getLong(12);
        modifiedBy = cursor.isNull(13) ? null : cursor.getLong(13);
        // Times are stored as text and parsed back through DateUtils2; a null column stays null
        // instead of being parsed.
        createdTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        modifiedTime = cursor.isNull(15) ? null :  DateUtils2.parseDate(cursor.getString(15));
        allowGlobalParameters = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        customerParameterValue = cursor.isNull(17) ? null : cursor.getInt(17);

    }


    public void setLocalId(Long localId) {
        this.localId = localId;
    }


    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getQuickLinkName() {
        return quickLinkName;
    }

    public String getQuickLinkUrl() {
        return quickLinkUrl;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Boolean getAllowGlobalParameters() {
        return allowGlobalParameters;
    }

    public Integer getCustomerParameterValue() {
        return customerParameterValue;
    }

    @Override
    public String toString() {
        return "QuickLinksConfigurations{" +
                "localId=" + localId +
                ", quickLinkId=" + quickLinkId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", quickLinkName='" + quickLinkName + '\'' +
                ", quickLinkUrl='" + quickLinkUrl + '\'' +
                ", mediaId=" + mediaId +
                ", method=" + method +
                ", requestBodyType=" + requestBodyType +
                ", sourceType=" + sourceType +
                ", sourceId=" + sourceId +
                ", deleted=" + deleted +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", localMediaPath='" + localMediaPath + '\'' +
                ", allowGlobalParameters=" + allowGlobalParameters +
                ", customerParameterValue=" + customerParameterValue +
                '}';
    }
}
