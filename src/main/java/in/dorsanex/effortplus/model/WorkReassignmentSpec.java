/*
 * Holds the reassignment setting for a work spec and action: whether reassignment is on, which
 * form field it uses, and one condition made of a target field expression, a value, a data type, a
 * condition code, a conjunction and a condition rule. It converts between server JSON using the
 * static key names, a ContentValues row and a cursor row read by position. Here conjunction is
 * text and conditionRule is a Long, while condition and fieldDataType are Integers.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkReassignmentSpec implements Serializable {

	private Long reassignmentId;

	private Long workSpecId;

	private Long workActionSpecId;

	private Boolean enableWorkReassignment;

	private String reassignFormFieldUniqueId;

	private Long conditionRule;

	private String conjunction;

	private String targetFieldExpression;

	private String value;

	private Integer fieldDataType;

	private Integer condition;

	/**
	 * These JSON key names are used only by fromJson.
	 */
	private static String idKey = "id";
	private static String workSpecIdKey = "workSpecId";
	private static String workActionSpecIdKey = "workActionSpecId";
	private static String enableWorkReassignmentKey = "enableWorkReassignment";
	private static String reassignFormFieldUniqueIdKey = "reassignFormFieldUniqueId";
	private static String conditionRuleKey = "conditionRule";
	private static String conjunctionKey = "conjunction";
	private static String targetFieldExpressionKey = "targetFieldExpression";
	private static String valueKey = "value";
	private static String fieldDataTypeKey = "fieldDataType";
	private static String conditionKey = "condition";

	public static WorkReassignmentSpec fromJson(JSONObject jo,
			Context context) throws JSONException {
		WorkReassignmentSpec reassignmentSpec = new WorkReassignmentSpec();

		reassignmentSpec.reassignmentId = AppUtils.getLong(jo, idKey);
		reassignmentSpec.workSpecId = AppUtils.getLong(jo, workSpecIdKey);
		reassignmentSpec.workActionSpecId = AppUtils.getLong(jo, workActionSpecIdKey);
		reassignmentSpec.enableWorkReassignment = AppUtils.getBoolean(jo, enableWorkReassignmentKey);
		reassignmentSpec.reassignFormFieldUniqueId = AppUtils.getString(jo, reassignFormFieldUniqueIdKey);
		reassignmentSpec.conditionRule = AppUtils.getLong(jo, conditionRuleKey);
		reassignmentSpec.conjunction = AppUtils.getString(jo, conjunctionKey);
		reassignmentSpec.targetFieldExpression = AppUtils.getString(jo, targetFieldExpressionKey);
		reassignmentSpec.value = AppUtils.getString(jo, valueKey);
		reassignmentSpec.fieldDataType = AppUtils.getInteger(jo, fieldDataTypeKey);
		reassignmentSpec.condition = AppUtils.getInteger(jo, conditionKey);

		return reassignmentSpec;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// _id is written only when an id is set.
		if (reassignmentId != null)
			contentValues.put("_id",
					reassignmentId);

		AppUtils.putValue(contentValues,
				"work_spec_id",
				workSpecId);
		AppUtils.putValue(contentValues,
				"action_spec_id",
				workActionSpecId);
		// Column names are used exactly as spelled in these calls, for example
		// enble_work_reassignment and conjuction, and they must match the table's columns letter
		// for letter.
		AppUtils.putValue(contentValues,
				"enble_work_reassignment",
				enableWorkReassignment);
		AppUtils.putValue(contentValues,
				"reassign_form_field_unique_id",
				reassignFormFieldUniqueId);
		AppUtils.putValue(contentValues,
				"condition_rule",
				conditionRule);
		AppUtils.putValue(contentValues,
				"conjuction",
				conjunction);
		AppUtils.putValue(contentValues,
				"target_field_expression",
				targetFieldExpression);
		AppUtils.putValue(contentValues,
				"value",
				value);
		AppUtils.putValue(contentValues,
				"field_data_type",
				fieldDataType);
		AppUtils.putValue(contentValues,
				"condition",
				condition);

		return contentValues;
	}

	public Long getReassignmentId() {
		return reassignmentId;
	}

	/**
	 * Columns are read by position: 0 id, 1 work spec id, 2 action spec id, 3 enable flag as text,
	 * 4 form field unique id, 5 condition rule, 6 conjunction, 7 target field expression, 8 value,
	 * 9 field data type, 10 condition.
	 */
	public void fillFromCursor(Cursor contactCursor) {
		reassignmentId = contactCursor.isNull(0) ? null : contactCursor.getLong(0);
		workSpecId = contactCursor.isNull(1) ? null : contactCursor.getLong(1);
		workActionSpecId = contactCursor.isNull(2) ? null : contactCursor.getLong(2);
		// The flag is true only when the stored text is "true" in any letter case; any other text
		// reads as false.
		enableWorkReassignment = contactCursor.isNull(3) ? null : Boolean.parseBoolean(contactCursor.getString(3));
		reassignFormFieldUniqueId = contactCursor.isNull(4) ? null : contactCursor.getString(4);
		conditionRule = contactCursor.isNull(5) ? null : contactCursor.getLong(5);
		conjunction = contactCursor.isNull(6) ? null : contactCursor.getString(6);
		targetFieldExpression = contactCursor.isNull(7) ? null : contactCursor.getString(7);
		// Field data type is at column 9 and value at column 8, even though they are read in the
		// other order.
		fieldDataType = contactCursor.isNull(9) ? null : contactCursor.getInt(9);
		value = contactCursor.isNull(8) ? null : contactCursor.getString(8);
		condition = contactCursor.isNull(10) ? null : contactCursor.getInt(10);
	}

	public Long getWorkActionSpecId() {
		return workActionSpecId;
	}

	public String getReassignFormFieldUniqueId() {
		return reassignFormFieldUniqueId;
	}

	public Long getConditionRule() {
		return conditionRule;
	}

	public String getConjunction() {
		return conjunction;
	}

	public String getTargetFieldExpression() {
		return targetFieldExpression;
	}

	public String getValue() {
		return value;
	}

	public Integer getFieldDataType() {
		return fieldDataType;
	}

	public Integer getCondition() {
		return condition;
	}

	@Override
	public String toString() {
		return "WorkNextActionSpecConditionsDto [id=" + reassignmentId
				+ ", actionSpecId=" + workActionSpecId + ", fieldDataType="
				+ fieldDataType + ", fieldValue=" + value
				+ ", targetFieldExpression=" + targetFieldExpression
				+ ", fieldCondition=" + condition
				+ ", workSpecId=" + workSpecId + ", enableWorkReassignment="
				+ enableWorkReassignment + ", reassignFormFieldUniqueId="
				+ reassignFormFieldUniqueId + ", conditionRule=" + conditionRule + "]";
	}

}
