/*
 * Links an action spec to a following work spec, with a deleted flag. It reads the link from
 * server JSON and writes it as a ContentValues row under the _id, action_id, next_work_spec_id and
 * deleted columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkNextWorkSpec implements Serializable {

	private Long workNextWorkSpecId;

	private Long actionSpecId;

	private Long nextWorkSpecId;

	private Boolean deleted;

	public static WorkNextWorkSpec fromJson(JSONObject jo, Context context)
			throws JSONException {
		WorkNextWorkSpec wa = new WorkNextWorkSpec();

		// The JSON key is plain id, and it becomes _id.
		wa.workNextWorkSpecId = AppUtils.getLong(jo, "id");
		wa.actionSpecId = AppUtils.getLong(jo, "actionSpecId");
		wa.nextWorkSpecId = AppUtils.getLong(jo, "nextWorkSpecId");
		wa.deleted = AppUtils.getBoolean(jo, "deleted");

		return wa;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// _id is passed to AppUtils.putValue even when it is null; no check is made here.
		AppUtils.putValue(contentValues,
				"_id",
				workNextWorkSpecId);
		AppUtils.putValue(contentValues,
				"action_id",
				actionSpecId);
		AppUtils.putValue(contentValues,
				"next_work_spec_id",
				nextWorkSpecId);
		AppUtils.putValue(contentValues, "deleted",
				deleted);

		return contentValues;
	}

	public Long getWorkNextWorkSpecId() {
		return workNextWorkSpecId;
	}

	@Override
	public String toString() {
		return "WorkNextWorkSpec [id=" + workNextWorkSpecId
				+ ", actionId=" + actionSpecId
				+ ", nextWorkSpecId=" + nextWorkSpecId
				+ ", deleted=" + deleted
				+ "]";
	}

}
