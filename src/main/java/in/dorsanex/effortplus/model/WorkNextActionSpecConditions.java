/*
 * Holds one condition that decides whether an action spec leads to a next action spec: a field
 * type, a data type, a value, a target field expression, and Integer codes for the condition and
 * the conjunction, plus the work spec. It converts between server JSON using the static key names,
 * a ContentValues row and a cursor row read by position. The JSON keys, the column names and the
 * cursor positions are three separate mappings, and a row reads back correctly only when all three
 * agree with the table.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkNextActionSpecConditions implements Serializable {

	private Long conditionsId;

	private Long actionSpecId;

	private Long nextActionSpecId;

	private Integer fieldType;

	private Integer fieldDataType;

	private String fieldValue;

	private String targetFieldExpression;

	private Integer fieldCondition;

	private Integer fieldConjunction;
	private Long workSpecId;

	/**
	 * These JSON key names are used only by fromJson.
	 */
	private static String idKey = "id";
	private static String actionSpecIdKey = "actionSpecId";
	private static String nextActionSpecIdKey = "nextActionSpecId";
	private static String fieldTypeKey = "fieldType";
	private static String fieldDataTypeKey = "fieldDataType";
	private static String valueKey = "value";
	private static String conjunctionKey = "conjunction";
	private static String conditionKey = "condition";
	private static String targetFieldExpressionKey = "targetFieldExpression";
	private static String workSpecIdKey = "workSpecId";

	public static WorkNextActionSpecConditions fromJson(JSONObject jo,
			Context context) throws JSONException {
		WorkNextActionSpecConditions conditions = new WorkNextActionSpecConditions();

		conditions.conditionsId = AppUtils.getLong(jo, idKey);
		conditions.actionSpecId = AppUtils.getLong(jo, actionSpecIdKey);
		conditions.nextActionSpecId = AppUtils.getLong(jo, nextActionSpecIdKey);
		// The condition and conjunction codes are read as Integers and passed through unchanged.
		conditions.fieldCondition = AppUtils.getInteger(jo, conditionKey);
		conditions.fieldConjunction = AppUtils.getInteger(jo, conjunctionKey);
		conditions.fieldType = AppUtils.getInteger(jo, fieldTypeKey);
		conditions.fieldDataType = AppUtils.getInteger(jo, fieldDataTypeKey);
		conditions.fieldValue = AppUtils.getString(jo, valueKey);
		conditions.targetFieldExpression = AppUtils.getString(jo, targetFieldExpressionKey);
		conditions.workSpecId = AppUtils.getLong(jo, workSpecIdKey);

		return conditions;
	}

	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// _id is written only when an id is set.
		if (conditionsId != null)
			contentValues.put("_id",
					conditionsId);

		AppUtils.putValue(contentValues,
				"action_spec_id",
				actionSpecId);
		AppUtils.putValue(contentValues,
				"next_action_spec_id",
				nextActionSpecId);
		AppUtils.putValue(contentValues,
				"condition",
				fieldCondition);
		AppUtils.putValue(contentValues,
				"conjunction",
				fieldConjunction);
		AppUtils.putValue(contentValues,
				"field_data_type",
				fieldDataType);
		AppUtils.putValue(contentValues,
				"field_type",
				fieldType);
		AppUtils.putValue(contentValues,
				"value",
				fieldValue);
		AppUtils.putValue(contentValues,
				"target_field_expression",
				targetFieldExpression);
		AppUtils.putValue(contentValues,
				"work_spec_id", workSpecId);

		return contentValues;
	}

	public Long getConditionsId() {
		return conditionsId;
	}

	/**
	 * The cursor positions do not follow the order in which toContentValues writes keys: 0 id, 1
	 * action spec id, 2 next action spec id, 3 field type, 4 target field expression, 5 value, 6
	 * field data type, 7 condition, 8 conjunction, 9 work spec id. A query that selects columns in
	 * another order fills the wrong fields.
	 */
	public void fillFromCursor(Cursor contactCursor) {
		conditionsId = contactCursor.isNull(0) ? null : contactCursor.getLong(0);
		actionSpecId = contactCursor.isNull(1) ? null : contactCursor.getLong(1);
		nextActionSpecId = contactCursor.isNull(2) ? null : contactCursor
				.getLong(2);
		fieldCondition = contactCursor.isNull(7) ? null : contactCursor
				.getInt(7);
		fieldConjunction = contactCursor.isNull(8) ? null : contactCursor
				.getInt(8);
		fieldDataType = contactCursor.isNull(6) ? null : contactCursor.getInt(6);
		fieldType = contactCursor.isNull(3) ? null : contactCursor.getInt(3);
		fieldValue = contactCursor.isNull(5) ? null : contactCursor.getString(5);
		targetFieldExpression = contactCursor.isNull(4) ? null : contactCursor
				.getString(4);
		workSpecId = contactCursor.isNull(9) ? null : contactCursor.getLong(9);
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public Integer getFieldDataType() {
		return fieldDataType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public String getTargetFieldExpression() {
		return targetFieldExpression;
	}

	public Integer getFieldCondition() {
		return fieldCondition;
	}

	public Integer getFieldConjunction() {
		return fieldConjunction;
	}

	@Override
	public String toString() {
		return "WorkNextActionSpecConditionsDto [id=" + conditionsId
				+ ", actionSpecId=" + actionSpecId + ", nextActionSpecId=" + nextActionSpecId
				+ ", fieldType=" + fieldType + ", fieldDataType="
				+ fieldDataType + ", fieldValue=" + fieldValue
				+ ", targetFieldExpression=" + targetFieldExpression
				+ ", fieldCondition=" + fieldCondition + ", fieldConjunction="
				+ fieldConjunction + ", workSpecId=" + workSpecId + "]";
	}

}
