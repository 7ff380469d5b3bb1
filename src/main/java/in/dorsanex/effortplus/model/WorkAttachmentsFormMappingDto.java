/*
 * Links a work to a form attached to it, keeping a server id and a local id for each side plus a
 * dirty flag. fromJson merges a server record into the link found by workFormMapId or
 * clientWorkFormMapId and clears dirty. toContentValues stores only the local ids, and fromCursor
 * rebuilds the server work and form ids by asking WorksDao and FormDao for the remote id of each
 * local id. toJson sends server ids where known and local ids otherwise.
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
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkAttachmentsFormMappingDto implements Serializable {

    private Long localId;
    private Long workId;
    private Long localWorkId;
    private Long formId;
    private Long localFormId;
    private Long remoteId;
    /**
     * fromJson sets this to false; any other value comes from setDirty or from the stored row.
     */
    private Boolean dirty;
    private Date localCreationTime;
    private Boolean followUpWork;

    /**
     * Unlike the other parsers here, object must be non-null and must hold workFormMapId:
     * JSONObject.getLong throws JSONException when that key is missing or not a number.
     */
    public static WorkAttachmentsFormMappingDto fromJson(JSONObject object, Context applicationContext) throws JSONException {
        long workFormMapId = object.getLong("workFormMapId");
        WorkAttachmentFormMappingDao dao = WorkAttachmentFormMappingDao.getInstance(applicationContext);
        WorkAttachmentsFormMappingDto dto = dao.findByRemoteId(workFormMapId);
        Long clientWorkFormMapId = AppUtils.getLong(object, "clientWorkFormMapId");
        // The client-side lookup runs only when the server id matched nothing and the JSON carries
        // a client id.
        if (dto == null && clientWorkFormMapId != null) {
            dto = dao.findById(clientWorkFormMapId);
        }
        if (dto == null) {
            dto = new WorkAttachmentsFormMappingDto();
        }
        dto.dirty = false;
        dto.formId = AppUtils.getLong(object, "formId");
        dto.workId = AppUtils.getLong(object, "workId");
        dto.localWorkId = AppUtils.getLong(object, "clientWorkId");
        dto.localFormId = AppUtils.getLong(object, "clientFormId");
        // A client id in the JSON always becomes localId. For example, if workFormMapId matches
        // nothing and clientWorkFormMapId is 12, findById(12) is tried; even when that also
        // misses, the new instance gets localId 12.
        if (clientWorkFormMapId != null) {
            dto.localId = clientWorkFormMapId;
        }
        dto.remoteId = AppUtils.getLong(object, "workFormMapId");
        dto.followUpWork = AppUtils.getBoolean(object, "followUpWork");
        dto.dirty = false;
        return dto;
    }

    /**
     * Writes only the local work and form ids; the server work and form ids are not written and
     * are looked up again by fromCursor.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        AppUtils.putValue(values, "_id", localId);
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "local_work_id", localWorkId);
        AppUtils.putValue(values, "local_form_id", localFormId);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "local_creation_time", localCreationTime);
        AppUtils.putValue(values, "follow_up_work", followUpWork);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * The link, the work and the form are each sent by server id when known, else by local id
     * under the matching client key; returns null if a put fails.
     */
    public JSONObject toJson(Context context) {
        JSONObject object = new JSONObject();

        try {
            // Server ids are preferred; local ids are sent until they are known
            if (remoteId == null) {
                object.put("clientWorkFormMapId", localId);
            } else {
                object.put("workFormMapId", remoteId);
            }

            if (workId != null) {
                object.put("workId", workId);
            } else {
                AppUtils.putValue(object, "clientWorkId", localWorkId);
            }

            if (formId != null) {
                object.put("formId", formId);
            } else {
                AppUtils.putValue(object, "clientFormId", localFormId);
            }

            AppUtils.putValue(object, "followUpWork", followUpWork);

        } catch (JSONException jsonException) {
            return null;
        }

        return object;
    }

    /**
     * Columns: 0 local id, 1 remote id, 2 local work id, 3 local form id, 4 dirty, 5 local
     * creation time, 6 follow-up flag. formId and workId are not read from the row but come from
     * FormDao and WorksDao, one call each per row, using the local ids just read.
     */
    public void fromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        formId = FormDao.getInstance(context).getRemoteIdForLocal(localFormId);
        localWorkId = cursor.isNull(2) ? null : cursor.getLong(2);
        workId = WorksDao.getInstance(context).getRemoteIdForLocal(localWorkId);
        // Flags are read as text; Boolean.parseBoolean yields true only for "true" in any letter
        // case, so other text becomes false.
        dirty = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        localCreationTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        followUpWork = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFollowUpWork(Boolean followUpWork) {
        this.followUpWork = followUpWork;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getWorkId() {
        return workId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    @Override
    public String toString() {
        return "WorkAttachmentsFormMappingDto [id=" + localId + ", remoteFormId=" + formId + ", remoteWorkId="
                + workId + ", localWorkId=" + localWorkId + ", localFormId=" + localFormId + ", remoteId="
                + remoteId + ", dirty=" + dirty + ", localCreationTime=" + localCreationTime + ", followUpWork="
                + followUpWork + "]";
    }
}
