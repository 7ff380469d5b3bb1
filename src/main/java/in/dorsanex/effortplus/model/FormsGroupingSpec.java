/*
 * Holds one form group's name and audit fields as the server sends them. It turns them into
 * columns for a local table keyed by the group id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortplus.AppUtils;

public class FormsGroupingSpec implements Serializable {
    private Long groupId;
    private String groupName;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * The ids and name go through AppUtils, but the two times use JSONObject.getString, which
     * throws JSONException when the key is absent. A record without createdTime or modifiedTime
     * therefore fails the whole parse.
     */
    public static FormsGroupingSpec fromJson(JSONObject formsGroupingJson, Context context)
            throws JSONException {
        FormsGroupingSpec formsGrouping = new FormsGroupingSpec();
        formsGrouping.groupId = AppUtils.getLong(formsGroupingJson, "groupId");
        formsGrouping.groupName = AppUtils.getString(formsGroupingJson, "groupName");
        formsGrouping.createdBy = AppUtils.getLong(formsGroupingJson, "createdBy");
        formsGrouping.modifiedBy = AppUtils.getLong(formsGroupingJson, "modifiedBy");
        formsGrouping.createdTime = DateFormatter.parseDate(formsGroupingJson
                .getString("createdTime"));
        formsGrouping.modifiedTime = DateFormatter.parseDate(formsGroupingJson
                .getString("modifiedTime"));
        return formsGrouping;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        // The server group id doubles as the row's _id, which is what FormsGrouping.groupId refers
        // to. Without it, no _id entry is made.
        if (groupId != null)
            values.put("_id", groupId);
        AppUtils.putValue(values, "group_name", groupName);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return "FormsGroupingSpec{" +
                "id=" + groupId +
                ", groupName=" + groupName +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                '}';
    }
}
