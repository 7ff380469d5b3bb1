/*
 * Holds one employee's membership in a chat group, including the admin flag, as received from the
 * server and as stored locally. fromJson merges server data into a stored row when one matches.
 * toContentValues gives the column map, and fillFromCursor reads a row by fixed column positions 0
 * to 7.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;

public class GroupEmployeeMapping implements Serializable {
    private Long remoteId;
    private Long localId;
    /**
     * Filled from the JSON clientGroupId, while groupId takes the server's empChatGroupId.
     */
    private Long clientGroupId;
    private Long groupId;
    private Long employeeId;
    private int status;
    private Boolean isAdmin;
    private Boolean dirty;

    /**
     * Uses the same lookup order as ChatGroup.fromJson: the server id first, then clientSideId,
     * then a new object. Example: id 15 with clientSideId 3, when no row has remote id 15, loads
     * local row 3 and sets its remote id to 15.
     */
    public static GroupEmployeeMapping fromJson(JSONObject groupEmployeeJson, Context context)
            throws JSONException {
        Long remoteId = AppUtils.getLong(groupEmployeeJson, "id");
        ChatGroupEmployeeDao chatGroupEmployeeDao = ChatGroupEmployeeDao.getInstance(context);
        GroupEmployeeMapping groupEmployeeMapping = chatGroupEmployeeDao.getByRemoteId(remoteId.longValue());
        if (groupEmployeeMapping == null && !groupEmployeeJson.isNull("clientSideId"))
            groupEmployeeMapping = chatGroupEmployeeDao.getById(groupEmployeeJson.getLong("clientSideId"));
        if (groupEmployeeMapping == null) {
            groupEmployeeMapping = new GroupEmployeeMapping();
        }
        groupEmployeeMapping.remoteId = remoteId;
        groupEmployeeMapping.clientGroupId = AppUtils.getLong(groupEmployeeJson, "clientGroupId");
        groupEmployeeMapping.groupId = AppUtils.getLong(groupEmployeeJson, "empChatGroupId");
        groupEmployeeMapping.employeeId = AppUtils.getLong(groupEmployeeJson, "empId");
        groupEmployeeMapping.isAdmin = AppUtils.getBoolean(groupEmployeeJson, "admin");
        // dirty is set to false whatever the JSON holds. status is not read from the JSON, so a
        // matched row keeps its stored status and a new object has 0.
        groupEmployeeMapping.dirty = false;
        return groupEmployeeMapping;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        // _id is added only for a mapping that already has a local id.
        if (localId != null)
            values.put("_id", localId);
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "client_group_id", clientGroupId);
        AppUtils.putValue(values, "group_id", groupId);
        AppUtils.putValue(values, "employee_id", employeeId);
        AppUtils.putValue(values, "status", Integer.valueOf(status));
        AppUtils.putValue(values, "is_admin", isAdmin);
        AppUtils.putValue(values, "dirty", dirty);
        return values;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /**
     * Column 0 is the local id and column 1 the remote id. isAdmin and dirty are read as text, so
     * only "true" in any case gives true, and null columns stay null.
     */
    public void fillFromCursor(Cursor cursor, Context context) {
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        clientGroupId = cursor.isNull(2) ? null : cursor.getLong(2);
        groupId = cursor.isNull(3) ? null : cursor.getLong(3);
        employeeId = cursor.isNull(4) ? null : cursor.getLong(4);
        status = cursor.isNull(5) ? 0 : cursor.getInt(5);
        isAdmin = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        dirty = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
    }

    public Long getLocalId() {
        return localId;
    }

    @Override
    public String toString() {
        return "GroupEmployeeMappingDto [remoteId=" + remoteId + ", localId=" + localId + ", clientGroupId=" + clientGroupId + ", groupId=" + groupId + ", employeeId=" + employeeId + ", status=" + status + ", isAdmin=" + isAdmin + ", dirty=" + dirty + "]";
    }
}
