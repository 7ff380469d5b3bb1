/*
 * Links an action spec to a following action spec under a named rule, with a deleted flag. It
 * reads the link from server JSON and writes it as a ContentValues row.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkNextActionSpec implements Serializable {

	private Long workNextActionSpecId;

	private Long actionSpecId;

	private Long nextActionSpecId;

	private Boolean deleted;

	private String ruleName;

	public static WorkNextActionSpec fromJson(JSONObject jo, Context context)
			throws JSONException {
		WorkNextActionSpec wa = new WorkNextActionSpec();

		// The JSON key is plain id, and it is stored as the _id column.
		wa.workNextActionSpecId = AppUtils.getLong(jo, "id");
		wa.actionSpecId = AppUtils.getLong(jo, "actionSpecId");
		wa.nextActionSpecId = AppUtils.getLong(jo, "nextActionSpecId");
		wa.deleted = AppUtils.getBoolean(jo, "deleted");
		wa.ruleName = AppUtils.getString(jo, "ruleName");

		return wa;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// Each field, _id included, goes to AppUtils.putValue with no null check here, so a null
		// id is handled by putValue instead of being skipped.
		AppUtils.putValue(contentValues, "_id", workNextActionSpecId);
		AppUtils.putValue(contentValues, "action_id", actionSpecId);
		AppUtils.putValue(contentValues, "next_action_id", nextActionSpecId);
		AppUtils.putValue(contentValues, "deleted", deleted);
		AppUtils.putValue(contentValues, "rule_name", ruleName);

		return contentValues;
	}

	public Long getWorkNextActionSpecId() {
		return workNextActionSpecId;
	}

	@Override
	public String toString() {
		return "WorkNextActionSpec [id=" + workNextActionSpecId + ", actionId=" + actionSpecId
				+ ", nextActionId=" + nextActionSpecId + ", deleted=" + deleted
				+ ", ruleName=" + ruleName + "]";
	}

}
