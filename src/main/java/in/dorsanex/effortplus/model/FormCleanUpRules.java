/*
 * Holds one cleanup rule tied to a form spec through its unique id, carried from server JSON into
 * a local table row and read back by cursor. condition, conjunction, targetFieldDataType and
 * cleanUpType are integer codes kept as they arrive, while values and value are plain text.
 * fromJson never sets localId, so a rule only gets an _id once it is stored and read back through
 * fillFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormCleanUpRules implements Serializable {

    private Long localId;
    private String values;
    private String createdTime;
    private String modifiedTime;
    private String formSpecUniqueId;
    private Integer condition;
    private Integer conjunction;
    private String targetFieldExpression;
    private Integer targetFieldDataType;
    private Integer cleanUpType;
    private String value;


    /**
     * A null object gives a null rule rather than an exception; keys absent from the JSON leave
     * their fields as whatever AppUtils returns for them.
     */
    public static FormCleanUpRules fromJson(JSONObject json, Context context) throws JSONException {
        if(json == null) {
            return null;
        }
        FormCleanUpRules formCleanUpRules = new FormCleanUpRules();
        formCleanUpRules.values = AppUtils.getString(json,"values");
        formCleanUpRules.createdTime = AppUtils.getString(json,"createdTime");
        formCleanUpRules.modifiedTime = AppUtils.getString(json,"modifiedTime");
        formCleanUpRules.formSpecUniqueId = AppUtils.getString(json,"formSpecUniqueId");
        formCleanUpRules.condition = AppUtils.getInteger(json,"condition");
        formCleanUpRules.conjunction = AppUtils.getInteger(json,"conjunction");
        formCleanUpRules.targetFieldExpression = AppUtils.getString(json,"targetFieldExpression");
        formCleanUpRules.targetFieldDataType = AppUtils.getInteger(json,"targetFieldDataType");
        formCleanUpRules.cleanUpType = AppUtils.getInteger(json,"cleanUpType");
        formCleanUpRules.value = AppUtils.getString(json,"value");
        return formCleanUpRules;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed; _id is put only when
     * localId is set, so a rule built by fromJson is inserted without one.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        // The column name is quoted since VALUES is an SQL keyword; the field is read through
        // this.values because the parameter shares its name.
        AppUtils.putValue(values, "'values'", this.values);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(values, "condition", condition);
        AppUtils.putValue(values, "conjunction", conjunction);
        AppUtils.putValue(values, "target_field_expression", targetFieldExpression);
        AppUtils.putValue(values, "target_field_data_type", targetFieldDataType);
        AppUtils.putValue(values, "clean_up_type", cleanUpType);
        AppUtils.putValue(values, "value", value);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Reads columns 0 to 10 by position, in the same order toContentValues writes them, so the
     * query must select them in that order; each column is null-checked so SQL NULL becomes null
     * instead of 0.
     */
    public void fillFromCursor(Cursor cursor) {

        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        values = cursor.isNull(1) ? null : cursor.getString(1);
        createdTime = cursor.isNull(2) ? null : cursor.getString(2);
        modifiedTime = cursor.isNull(3) ? null : cursor.getString(3);
        formSpecUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        // getInt is used only after the null check, because it returns 0 for SQL NULL, which would
        // be indistinguishable from a stored code of 0.
        condition = cursor.isNull(5) ? null : cursor.getInt(5);
        conjunction = cursor.isNull(6) ? null : cursor.getInt(6);
        targetFieldExpression = cursor.isNull(7) ? null : cursor.getString(7);
        targetFieldDataType = cursor.isNull(8) ? null : cursor.getInt(8);
        cleanUpType = cursor.isNull(9) ? null : cursor.getInt(9);
        value = cursor.isNull(10) ? null : cursor.getString(10);
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public Integer getTargetFieldDataType() {
        return targetFieldDataType;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FormCleanUpRules{" +
                "localId=" + localId +
                ", values='" + values + '\'' +
                ", createdTime='" + createdTime + '\'' +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", condition=" + condition +
                ", conjunction=" + conjunction +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", targetFieldDataType=" + targetFieldDataType +
                ", cleanUpType=" + cleanUpType +
                ", value='" + value + '\'' +
                '}';
    }
}
