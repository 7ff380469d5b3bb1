/*
 * Holds one chat group in two forms: as the server sends it and as the app stores it locally.
 * fromJson merges a server record into a group that is already stored, when one matches, so the
 * local id survives. toContentValues turns the object into a column map for writing.
 * fillFromCursor reloads it from a query row whose columns must come in the order it reads.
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
import in.dorsanex.effortplus.dao.ChatGroupDao;

public class ChatGroup implements Serializable {
    private Long remoteId;
    private Long localId;
    private String name;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private String createdByName;
    private String modifiedByName;
    private int status;
    private Boolean dirty;
    /**
     * Not set by fromJson. A group found in the database keeps the value loaded with it, and a new
     * group leaves it null.
     */
    private Date localModifiedTime;

    /**
     * Looks for the stored group first by server id, then by clientSideId, and only then makes a
     * new one; the server values are written over whichever object was found. Example: with
     * empChatGroupId 42 and clientSideId 7, when no row has remote id 42, row 7 is loaded and
     * given remote id 42.
     */
    public static ChatGroup fromJson(JSONObject chatGroupJson, Context context)
            throws JSONException {
        final long remoteId = AppUtils.getLong(chatGroupJson, "empChatGroupId");
        ChatGroupDao chatGroupDao = ChatGroupDao.getInstance(context);
        ChatGroup chatGroup = chatGroupDao.getByRemoteId(remoteId);
        if (chatGroup == null && !chatGroupJson.isNull("clientSideId"))
            chatGroup = chatGroupDao.getById(chatGroupJson.getLong("clientSideId"));
        if (chatGroup == null) {
            chatGroup = new ChatGroup();
        }
        chatGroup.remoteId = remoteId;
        chatGroup.name = AppUtils.getString(chatGroupJson, "empChatGroupName");
        chatGroup.createdBy = AppUtils.getLong(chatGroupJson, "createdBy");
        chatGroup.modifiedBy = AppUtils.getLong(chatGroupJson, "modifiedBy");
        chatGroup.createdTime = AppUtils.getDate(chatGroupJson, "createdTime");
        chatGroup.modifiedTime = AppUtils.getDate(chatGroupJson, "modifiedTime");
        chatGroup.createdByName = AppUtils.getString(chatGroupJson, "createdByName");
        chatGroup.modifiedByName = AppUtils.getString(chatGroupJson, "modifiedByName");
        chatGroup.status = AppUtils.getInteger(chatGroupJson, "status");
        chatGroup.dirty = AppUtils.getBoolean(chatGroupJson, "dirty");
        return chatGroup;
    }

    /**
     * Fills the given map, or a new one when null. _id is added only for a group that has a local
     * id, so a new group carries no _id entry.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        if (localId != null)
            values.put("_id", localId);
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "name", name);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "created_by_name", createdByName);
        AppUtils.putValue(values, "modified_by_name", modifiedByName);
        // status is a primitive, so a group whose status was never set writes 0.
        AppUtils.putValue(values, "status", Integer.valueOf(status));
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "local_modified_time", localModifiedTime);
        return values;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Reads columns by position: 0 is the local id, 1 the remote id, and 2 to 11 the remaining
     * fields in the order below, so the query's projection must list them in that order.
     */
    public void fillFromCursor(Cursor cursor, Context context) {
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        name = cursor.getString(2);
        createdBy = cursor.isNull(3) ? null : cursor.getLong(3);
        modifiedBy = cursor.isNull(4) ? null : cursor.getLong(4);
        createdTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        modifiedTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        createdByName = cursor.getString(7);
        modifiedByName = cursor.getString(8);
        status = cursor.isNull(9) ? 0 : cursor.getInt(9);
        // Booleans and dates are read back as text. Boolean.parseBoolean gives true only for
        // "true" in any case, so any other non-null text reads as false.
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        localModifiedTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
    }

    public Long getLocalId() {
        return localId;
    }

    @Override
    public String toString() {
        return "ChatGroupDto [remoteId=" + remoteId + ", localId=" + localId + ", name=" + name + ", createdBy=" + createdBy + ", modifiedBy=" + modifiedBy + ", createdTime=" + createdTime + ", modifiedTime=" + modifiedTime + ", createdByName=" + createdByName + ", modifiedByName=" + modifiedByName + ", status=" + status + ", dirty=" + dirty + ", localModifiedTime=" + localModifiedTime + "]";
    }
}
