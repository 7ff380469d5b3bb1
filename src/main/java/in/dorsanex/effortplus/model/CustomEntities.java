/*
 * Maps a custom entity record between server JSON, local SQLite rows and JSON for upload. fromJson
 * merges server data into a local record found through CustomEntityDao, or into a new one.
 * toContentValues writes the row and fillFromCursor reads it back, both using one column order.
 * toJson builds the upload payload: it resolves the server form id through FormDao and reads the
 * name, number, location and last-activity values from CustomEntityDao by local id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.FormDao;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEntities implements Serializable {
    /**
     * Local database row id, written as _id; remoteId holds the server's id, and toJson checks
     * whether remoteId is null to decide how the entity is identified.
     */
    private Long localId;
    private Long remoteId;
    private Long customEntitySpecId;
    /**
     * Server and local ids of the linked form; toJson needs the server one and derives it from
     * clientFormId when it is null.
     */
    private Long remoteFormId;
    private Long clientFormId;
    private Date localCreationTime;
    private Date localModificationTime;
    private Date remoteCreationTime;
    private Date remoteModificationTime;
    private Boolean dirty;
    private Long formSpecId;
    /**
     * Kept as an Integer flag rather than a Boolean and passed unchanged between JSON, rows and
     * payload.
     */
    private Integer deleted;

    /**
     * Returns null for a null object and throws JSONException when customEntityId is missing,
     * because JSONObject.getLong is used. It looks for an existing record by that server id, then
     * by clientSideId as a local id, and only then creates a new one. Server fields are
     * overwritten, while local fields such as localId, clientFormId, the local times and
     * formSpecId keep their stored values. Example: customEntityId 42 and clientSideId 7, with no
     * row for 42 but a row with local id 7, reuses that row, which keeps localId 7 and gains
     * remoteId 42.
     */
    public static CustomEntities fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) {
            return null;
        }
        long remoteId = json.getLong("customEntityId");
        CustomEntityDao dao = CustomEntityDao.getInstance(context);
        CustomEntities customEntities = dao.getEntityByRemoteId(remoteId);

        // isNull is true for both a missing and a JSON-null clientSideId, so in either case the
        // second lookup is skipped instead of throwing.
        if (customEntities == null && !json.isNull("clientSideId"))
            customEntities = dao.getEntityById(json.getLong("clientSideId"));

        if (customEntities == null)
            customEntities = new CustomEntities();
        customEntities.remoteId = AppUtils.getLong(json, "customEntityId");
        customEntities.customEntitySpecId = AppUtils.getLong(json, "customEntitySpecId");
        customEntities.remoteFormId = AppUtils.getLong(json, "formId");
        customEntities.remoteCreationTime = AppUtils.getDate(json, "createdTime");
        customEntities.remoteModificationTime = AppUtils.getDate(json, "modifiedTime");
        customEntities.dirty = false;

        customEntities.deleted = AppUtils.getInteger(json, "deleted");
        return customEntities;
    }

    /**
     * Fills the caller's ContentValues when one is given, otherwise a new one, and returns it;
     * keys it already holds that are not written here stay as they were. _id is added only when
     * localId is set, so an entity without a local id produces values with no _id key.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        if (localId != null) {
            contentValues.put("_id", localId);
        }
        AppUtils.putValue(contentValues, "remote_id", remoteId);
        AppUtils.putValue(contentValues, "custom_entity_spec_id", customEntitySpecId);
        AppUtils.putValue(contentValues, "client_form_id", clientFormId);
        AppUtils.putValue(contentValues, "remote_form_id", remoteFormId);
        AppUtils.putValue(contentValues, "local_creation_time", localCreationTime);
        AppUtils.putValue(contentValues, "local_modification_time", localModificationTime);
        AppUtils.putValue(contentValues, "remote_creation_time", remoteCreationTime);
        AppUtils.putValue(contentValues, "remote_modification_time", remoteModificationTime);
        AppUtils.putValue(contentValues, "dirty", dirty);
        AppUtils.putValue(contentValues, "form_spec_id", formSpecId);
        AppUtils.putValue(contentValues, "deleted", deleted);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Returns null when the server form id can't be resolved or a JSONException occurs. The id key
     * depends on remoteId: with remoteId 42 it writes customEntityId 42; with remoteId null and
     * localId 5 it writes clientSideId 5. Name, number, location and last-activity values come
     * from CustomEntityDao by localId, so they reflect the stored row rather than fields of this
     * object.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put(remoteId == null ? "clientSideId" : "customEntityId", remoteId == null ? this.localId : remoteId);

            if (remoteFormId != null) {
                json.put("formId", remoteFormId);
            } else {
                // Resolve the server id of the locally stored form; without it the entity can't be sent
                remoteFormId = FormDao.getInstance(context).getRemoteIdForLocal(this.clientFormId);
                if (remoteFormId == null)
                    return null;
                AppUtils.putValue(json, "formId", remoteFormId);
            }
            AppUtils.putValue(json, "customEntitySpecId", customEntitySpecId);
            CustomEntityDao dao = CustomEntityDao.getInstance(context);
            AppUtils.putValue(json, "deleted", deleted);
            AppUtils.putValue(json, "customEntityName", dao.getTitle(this.localId));
            AppUtils.putValue(json, "customEntityNo", dao.getExternalId(this.localId));
            AppUtils.putValue(json, "customEntityLocation", dao.getLocation(this.localId));
            AppUtils.putValue(json, "lastActivityName", dao.getLastActivityName(this.localId));
            AppUtils.putValue(json, "lastActivityTime", DateFormatter.toServerFormat(dao.getLastActivityTime(this.localId)));
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Reads columns by position, so the query must project them in exactly this order, which is
     * the key order of toContentValues; every column maps NULL to null. Times are parsed from
     * stored text with DateUtils2, and dirty uses Boolean.parseBoolean, which gives true only for
     * the text true in any letter case.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);  //_id
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1); //remoteId
        customEntitySpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        clientFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        remoteFormId = cursor.isNull(4) ? null : cursor.getLong(4);
        localCreationTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        localModificationTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        remoteCreationTime = cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7));
        remoteModificationTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        dirty = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        formSpecId = cursor.isNull(10) ? null : cursor.getLong(10);
        deleted = cursor.isNull(11) ? null : cursor.getInt(11);
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public Long getCustomEntitySpecId() {
        return customEntitySpecId;
    }

    public void setCustomEntitySpecId(Long customEntitySpecId) {
        this.customEntitySpecId = customEntitySpecId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public void setRemoteFormId(Long remoteFormId) {
        this.remoteFormId = remoteFormId;
    }

    public Long getClientFormId() {
        return clientFormId;
    }

    public void setClientFormId(Long clientFormId) {
        this.clientFormId = clientFormId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    @Override
    public String toString() {
        return "CustomEntities{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", customEntitySpecId=" + customEntitySpecId +
                ", remoteFormId=" + remoteFormId +
                ", clientFormId=" + clientFormId +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", remoteCreationTime=" + remoteCreationTime +
                ", remoteModificationTime=" + remoteModificationTime +
                ", dirty=" + dirty +
                ", formSpecId=" + formSpecId +
                ", deleted=" + deleted +
                '}';
    }
}
