/*
 * Holds one server rule that ties a parent work spec, a work-process sub-task spec and an action
 * spec, and moves it from sync JSON into database ContentValues. fromJson fills the server fields,
 * taking remoteId from "id". localId, the row key, is set only through setLocalId, and
 * toContentValues writes _id only when that local id is present.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class HideAddSubTaskConfiguration implements Serializable {

	private Long remoteId;
    private Long parentWorkSpecId;
    private Long workProcessSubTaskSpecId;
    private Long actionSpecId;
    private Date createdTime;
    private Long createdBy;

	 // client side fields starts from below
    private Long localId;
    
    public static HideAddSubTaskConfiguration fromJson(JSONObject json, Context context) throws JSONException {
        // A null JSON object yields null instead of an empty configuration, so callers must check
        // the result.
        if (json == null) {
            return null;
        }
        HideAddSubTaskConfiguration hideAddSubTaskConfiguration = new HideAddSubTaskConfiguration();
        hideAddSubTaskConfiguration.remoteId = AppUtils.getLong(json, "id");
        hideAddSubTaskConfiguration.parentWorkSpecId = AppUtils.getLong(json, "parentWorkSpecId");
        hideAddSubTaskConfiguration.workProcessSubTaskSpecId = AppUtils.getLong(json, "workProcessSubTaskSpecId");
        hideAddSubTaskConfiguration.actionSpecId = AppUtils.getLong(json, "actionSpecId");
        // createdTime is kept as a Date, and toContentValues passes that Date to
        // AppUtils.putValue, so its stored form is decided by that helper.
        hideAddSubTaskConfiguration.createdTime = AppUtils.getDate(json, "createdTime");
        hideAddSubTaskConfiguration.createdBy = AppUtils.getLong(json, "createdBy");
        return hideAddSubTaskConfiguration;
    }
    
	 /**
	  * When a ContentValues is passed in, keys already in it that are not written here stay as
	  * they were.
	  */
	 public ContentValues toContentValues(ContentValues values) {
	        if (values == null) {
	            values = new ContentValues();
	        }
	        if (localId != null) {
	            values.put("_id", localId);
	        }
	        AppUtils.putValue(values, "remote_id", remoteId);
	        AppUtils.putValue(values, "parent_work_spec_id", parentWorkSpecId);
	        AppUtils.putValue(values, "work_process_sub_task_specId", workProcessSubTaskSpecId);
	        AppUtils.putValue(values, "action_spec_id", actionSpecId);
	        AppUtils.putValue(values, "created_time", createdTime);
	        AppUtils.putValue(values, "created_by", createdBy);
	        return values;
	    }

	   public Long getLocalId() {
			return localId;
		}

		public void setLocalId(Long localId) {
			this.localId = localId;
		}

		@Override
		public String toString() {
			return "HideAddSubTaskConfiguration{remoteId=" + remoteId + ", parentWorkSpecId=" + parentWorkSpecId
					+ ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId + ", actionSpecId=" + actionSpecId
					+ ", createdTime=" + createdTime + ", createdBy=" + createdBy + ", localId=" + localId + "}";
		}
}
