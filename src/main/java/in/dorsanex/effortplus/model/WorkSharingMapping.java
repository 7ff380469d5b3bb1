/*
 * Links a remote work to a remote employee. fromJson reads the three ids from a server JSON object
 * under the keys id, workId and empId, and toContentValues writes the same values to the _id,
 * remote_work_id and remote_employee_id columns, so a parsed object can be handed directly to a
 * database write.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkSharingMapping implements Serializable {

    private Long id;
    private Long remoteWorkId;
    private Long remoteEmployeeId;

    public static WorkSharingMapping fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkSharingMapping obj = new WorkSharingMapping();
        obj.id = AppUtils.getLong(jsonObject, "id");
        obj.remoteWorkId = AppUtils.getLong(jsonObject, "workId");
        obj.remoteEmployeeId = AppUtils.getLong(jsonObject, "empId");
        return obj;
    }

    /**
     * Adds to the ContentValues passed in and keeps any keys already there, or creates a new
     * instance when null is passed; either way the instance that was filled is returned.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putValue(contentValues, "_id", id);
        AppUtils.putValue(contentValues, "remote_work_id", remoteWorkId);
        AppUtils.putValue(contentValues, "remote_employee_id", remoteEmployeeId);
        return contentValues;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "WorkSharingMapping{" +
                "id=" + id +
                ", remoteWorkId=" + remoteWorkId +
                ", remoteEmployeeId=" + remoteEmployeeId +
                '}';
    }
}
