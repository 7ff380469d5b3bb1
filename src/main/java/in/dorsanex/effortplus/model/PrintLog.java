/*
 * Holds one print attempt for a form and converts it between a local table row (toContentValues,
 * loadFromCursor) and a JSON upload body (toJson). toJson looks up the server id of the linked
 * form through FormDao from localFormId, so a log can be serialized only after its form has a
 * remote id. Local storage keeps localId as _id and remoteId as remote_id, while the JSON carries
 * just one of the two.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormDao;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintLog implements Serializable{
    private Long localId;
    private Long remoteId;
    /**
     * Local row id of the form this print belongs to; toJson maps it to the server form id before
     * sending.
     */
    private Long localFormId;
    private Integer printStatus;
    private String printerMacAddress;
    private String printerErrorCode;
    private Long createdBy;
    private Date createdTime;

    /**
     * Fills the given ContentValues, or a new one when cv is null, and returns it. _id is put only
     * when localId is known, so a log that has no local id yet carries no _id key.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putValue(cv, "remote_id", remoteId);
        AppUtils.putValue(cv, "local_form_id", localFormId);
        AppUtils.putValue(cv, "print_status", printStatus);
        AppUtils.putValue(cv, "printer_mac_address", printerMacAddress);
        AppUtils.putValue(cv, "printer_error_code", printerErrorCode);
        AppUtils.putValue(cv, "created_by", createdBy);
        AppUtils.putValue(cv, "created_time", createdTime);
        return cv;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns null in two cases: the form has no remote id yet, or building the object throws
     * JSONException. Callers must treat null as not ready to send. Example: localId 7 and remoteId
     * null give {"clientPrintLogId":7,...}; once remoteId is 90 the key becomes "id":90.
     */
    public JSONObject toJson(final Context context) {
        try {
            JSONObject json = new JSONObject();

            // Unsynced logs are identified by their local id
            json.put(remoteId == null ? "clientPrintLogId" : "id", remoteId == null ? localId : remoteId);

            Long remoteFormId = FormDao.getInstance(context).getRemoteIdForLocal(localFormId);
            // Without a server form id the log cannot point at its form, so no body is built at
            // all.
            if (remoteFormId != null) {
                AppUtils.putValue(json, "formId", remoteFormId);
            } else {
                return null;
            }
            AppUtils.putValue(json, "printStatus", printStatus);
            AppUtils.putValue(json, "printerMacAddress", printerMacAddress);
            AppUtils.putValue(json, "printerErrorCode", printerErrorCode);
            AppUtils.putValue(json, "createdBy", createdBy);
            AppUtils.putValue(json, "createdTime", createdTime);
            return json;
        } catch (JSONException je) {

        }
        return null;
    }


    /**
     * Reads by column position, so the projection must return local id, remote id, local form id,
     * mac address, error code, print status, created time and created by in exactly that order.
     * Status comes after the two text columns here, although toContentValues puts it before them.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localFormId = cursor.isNull(2) ? null : cursor.getLong(2);
        printerMacAddress = cursor.getString(3);
        printerErrorCode = cursor.getString(4);
        printStatus = cursor.isNull(5) ? null : cursor.getInt(5);
        // Created time is kept as text in the row and parsed back through DateUtils2.
        createdTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        createdBy = cursor.isNull(7) ? null : cursor.getLong(7);
    }


    public void setPrintStatus(Integer printStatus) {
        this.printStatus = printStatus;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setPrinterMacAddress(String printerMacAddress) {
        this.printerMacAddress = printerMacAddress;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setPrinterErrorCode(String printerErrorCode) {
        this.printerErrorCode = printerErrorCode;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String toString() {
        return "PrintLog{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", localFormId=" + localFormId +
                ", printStatus=" + printStatus +
                ", printerMacAddress='" + printerMacAddress + '\'' +
                ", printerErrorCode='" + printerErrorCode + '\'' +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                '}';
    }
}
