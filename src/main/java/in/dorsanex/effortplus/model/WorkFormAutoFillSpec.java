/*
 * Holds the auto-fill setting for one form spec and work action, and converts it between server
 * JSON, a ContentValues row and a cursor row read by position.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillSpec implements Serializable {

	private Long workFormAutoFillId;
	private String formSpecUniqueId;
	private Boolean enable;
	private Long workActionSpecId;

	public static WorkFormAutoFillSpec fromJson(JSONObject jo, Context context) throws JSONException {
		WorkFormAutoFillSpec spec = new WorkFormAutoFillSpec();

		spec.workFormAutoFillId = AppUtils.getLong(jo, "workFormAutoFillId");
		spec.formSpecUniqueId = AppUtils.getString(jo, "formSpecUniqueId");
		spec.enable = AppUtils.getBoolean(jo, "enable");
		spec.workActionSpecId = AppUtils.getLong(jo, "workActionSpecId");

		return spec;
	}

	/**
	 * Stores workFormAutoFillId as _id, and only when it is set; workActionSpecId goes under
	 * action_spec_id.
	 */
	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		if (workFormAutoFillId != null)
			AppUtils.putValue(contentValues, "_id", workFormAutoFillId);

		AppUtils.putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);
		AppUtils.putValue(contentValues, "enable", enable);
		AppUtils.putValue(contentValues, "action_spec_id", workActionSpecId);

		return contentValues;
	}

	public Long getWorkFormAutoFillId() {
		return workFormAutoFillId;
	}

	/**
	 * Column order: 0 id, 1 form spec unique id, 2 enable as text, 3 action spec id. Enable is
	 * true only when the text is "true" in any letter case.
	 */
	public void fillFromCursor(Cursor contactCursor) {
		workFormAutoFillId = contactCursor.isNull(0) ? null : contactCursor.getLong(0);
		formSpecUniqueId = contactCursor.getString(1);
		enable = contactCursor.isNull(2) ? null : Boolean.parseBoolean(contactCursor.getString(2));
		workActionSpecId = contactCursor.isNull(3) ? null : contactCursor.getLong(3);
	}

	/**
	 * Can return null when neither JSON nor the row held a value, so callers must check before
	 * unboxing.
	 */
	public Boolean getEnable() {
		return enable;
	}

	@Override
	public String toString() {
		return "WorkFormAutoFillSpecDto [id=" + workFormAutoFillId + ", formSpecUniqueId=" + formSpecUniqueId + ", enable=" + enable + ", actionSpecId=" + workActionSpecId +
				"]";
	}

}
