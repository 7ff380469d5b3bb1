/*
 * Maps one form field to a work field for auto-fill, along with its source type and source spec,
 * and converts it between server JSON, a ContentValues row and a cursor row read by position. The
 * editable setting goes by a different name in each form: the JSON key pickAnother, the column
 * ediatble and the field editable. isEditable turns it into a boolean.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillFieldMappingSpec implements Serializable {

	private Long workFormAutoFillFieldId;
	private Long workFormAutoFillId;
	private String fieldSpecUniqueId;
	private String workFieldSpecUniqueId;
	private Integer fieldType;
	private Integer editable;
	private Integer sourceType;
	private String sourceSpecUniqueId;
	private Long sourceSpecId;

	public static WorkFormAutoFillFieldMappingSpec fromJson(JSONObject jo, Context context) throws JSONException {
		WorkFormAutoFillFieldMappingSpec spec = new WorkFormAutoFillFieldMappingSpec();

		spec.workFormAutoFillFieldId = AppUtils.getLong(jo, "workFormAutoFillFieldId");
		spec.workFormAutoFillId = AppUtils.getLong(jo, "workFormAutoFillId");
		spec.fieldSpecUniqueId = AppUtils.getString(jo, "fieldSpecUniqueId");
		spec.workFieldSpecUniqueId = AppUtils.getString(jo, "workFieldSpecUniqueId");
		spec.fieldType = AppUtils.getInteger(jo, "fieldType");
		// optInt returns 0 when pickAnother is missing or not a number, so editable is never null
		// after fromJson. For example, {} gives editable 0, and isEditable() then returns false.
		spec.editable = jo.optInt("pickAnother");
		spec.sourceType = AppUtils.getInteger(jo, "sourceType");
		spec.sourceSpecUniqueId = AppUtils.getString(jo, "sourceSpecUniqueId");
		spec.sourceSpecId = AppUtils.getLong(jo, "sourceSpecId");

		return spec;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// _id is written only when an id is set; any other _id already in a reused ContentValues
		// is kept.
		if (workFormAutoFillFieldId != null)
			AppUtils.putValue(contentValues, "_id", workFormAutoFillFieldId);

		AppUtils.putValue(contentValues, "form_auto_fill_id", workFormAutoFillId);
		AppUtils.putValue(contentValues, "form_field_spec_unique_id", fieldSpecUniqueId);
		AppUtils.putValue(contentValues, "work_field_spec_unique_id", workFieldSpecUniqueId);
		AppUtils.putValue(contentValues, "field_type", fieldType);
		AppUtils.putValue(contentValues, "ediatble", editable);
		AppUtils.putValue(contentValues, "source_type", sourceType);
		AppUtils.putValue(contentValues, "source_spec_unique_id", sourceSpecUniqueId);
		AppUtils.putValue(contentValues, "source_spec_id", sourceSpecId);

		return contentValues;
	}

	public Long getWorkFormAutoFillFieldId() {
		return workFormAutoFillFieldId;
	}

	/**
	 * Columns are read by position: 0 mapping id, 1 auto-fill id, 2 work field unique id, 3 form
	 * field unique id, 4 field type, 5 editable, 6 source type, 7 source unique id, 8 source id.
	 * The query must put the work field unique id at position 2 and the form field unique id at
	 * position 3.
	 */
	public void fillFromCursor(Cursor contactCursor) {
		workFormAutoFillFieldId = contactCursor.isNull(0) ? null : contactCursor.getLong(0);
		workFormAutoFillId = contactCursor.isNull(1) ? null : contactCursor.getLong(1);
		fieldSpecUniqueId = contactCursor.getString(3);
		workFieldSpecUniqueId = contactCursor.getString(2);
		fieldType = contactCursor.isNull(4) ? null : contactCursor.getInt(4);
		editable = contactCursor.isNull(5) ? null : contactCursor.getInt(5);
		sourceType = contactCursor.isNull(6) ? null : contactCursor.getInt(6);
		sourceSpecUniqueId = contactCursor.getString(7);
		sourceSpecId = contactCursor.isNull(8) ? null : contactCursor.getLong(8);
	}

	public String getFieldSpecUniqueId() {
		return fieldSpecUniqueId;
	}

	public String getWorkFieldSpecUniqueId() {
		return workFieldSpecUniqueId;
	}

	public Integer getEditable() {
		return editable;
	}

	/**
	 * Only a null value, which a cursor row with a null column can produce, or exactly 1 counts as
	 * editable. 0, 2 or any other number is not editable.
	 */
	public boolean isEditable() {
		if(editable==null) return true;
		return editable==1;
	}

	public Long getSourceSpecId() {
		return sourceSpecId;
	}

	public String getSourceSpecUniqueId() {
		return sourceSpecUniqueId;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	@Override
	public String toString() {
		return "WorkFormAutoFillFieldMappingSpecDto{" +
				"id=" + workFormAutoFillFieldId +
				", formAutoFillId=" + workFormAutoFillId +
				", formFieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
				", workFieldSpecUniqueId='" + workFieldSpecUniqueId + '\'' +
				", type=" + fieldType +
				", editable=" + editable +
				", sourceType=" + sourceType +
				", sourceSpecUniqueId='" + sourceSpecUniqueId + '\'' +
				", sourceSpecId=" + sourceSpecId +
				'}';
	}
}
