/*
 * Holds one validation rule attached to a form field and moves it between three forms: a JSON
 * object through fromJson, a ContentValues row through toContentValues, and a database cursor row
 * through loadFromCursor. The JSON keys are camelCase and the column names are snake_case.
 * loadFromCursor reads by fixed column position, so the table's column order and the names written
 * in toContentValues must stay in step.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FieldValidationCriteria implements Serializable {
    private Long formSpecId;
    private Long fieldSpecId;
    private String referenceFieldExpressionId;
    private String validationMessage;
    private String value;
    private Integer condition;
    private Integer validationType;
    private boolean sectionField;
    private Integer conjunction;
    /**
     * Local database row id. The JSON carries no such key, so it is set only by loadFromCursor,
     * and it is written as _id when present.
     */
    private Long localId;
    private String value2;
    private String referenceFieldExpressionId2;


    /**
     * Returns null for a null object. Otherwise each field comes from its same-named key through
     * the AppUtils getters, and localId stays null.
     */
    public static FieldValidationCriteria fromJson(JSONObject json,
                                                   Context context) throws JSONException {
        if (json == null) {
            return null;
        }
        FieldValidationCriteria criteria = new FieldValidationCriteria();
        criteria.value = AppUtils.getString(json, "value");
        criteria.condition = AppUtils.getInteger(json, "condition");
        criteria.formSpecId = AppUtils.getLong(json, "formSpecId");
        criteria.fieldSpecId = AppUtils.getLong(json, "fieldSpecId");
        criteria.referenceFieldExpressionId = AppUtils.getString(json, "referenceFieldExpressionId");
        criteria.sectionField = AppUtils.getBoolean(json, "sectionField");
        criteria.conjunction = AppUtils.getInteger(json, "conjunction");
        // A missing conjunction becomes 1, so criteria parsed from JSON always carry one. Rows
        // loaded from a NULL conjunction column keep null instead.
        if (criteria.conjunction == null) {
            criteria.conjunction = 1;
        }
        criteria.validationMessage = AppUtils.getString(json, "validationMessage");
        criteria.validationType = AppUtils.getInteger(json, "validationType");
        criteria.value2 = AppUtils.getString(json, "value2");
        criteria.referenceFieldExpressionId2 = AppUtils.getString(json, "referenceFieldExpressionId2");

        return criteria;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so a caller can reuse one
     * instance across rows. It returns the instance it filled.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // _id is written only once a local id is known, so criteria that came from JSON leave that
        // column out.
        if (localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putValue(cv, "value", value);
        AppUtils.putValue(cv, "condition", condition);
        AppUtils.putValue(cv, "form_spec_id", formSpecId);
        AppUtils.putValue(cv, "field_spec_id", fieldSpecId);
        AppUtils.putValue(cv, "reference_field_expression_id", referenceFieldExpressionId);
        AppUtils.putValue(cv, "is_section_field", sectionField);
        AppUtils.putValue(cv, "validation_message", validationMessage);
        AppUtils.putValue(cv, "validation_type", validationType);
        AppUtils.putValue(cv, "conjunction", conjunction);
        AppUtils.putValue(cv, "value2", value2);
        AppUtils.putValue(cv, "reference_field_expression_id2", referenceFieldExpressionId2);
        return cv;
    }

    public String getReferenceFieldExpressionId() {
        return referenceFieldExpressionId;
    }

    /**
     * Reads by column position, not by name: 0 id, 1 form spec, 2 field spec, 3 reference
     * expression, 4 section flag, 5 value, 6 condition, 7 validation type, 8 message, 9
     * conjunction, 10 value2, 11 second reference. Every column except the flag maps NULL to null.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        value = cursor.isNull(5) ? null : cursor.getString(5);
        condition = cursor.isNull(6) ? null : cursor.getInt(6);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        referenceFieldExpressionId = cursor.isNull(3) ? null : cursor.getString(3);
        validationType = cursor.isNull(7) ? null : cursor.getInt(7);
        validationMessage = cursor.isNull(8) ? null : cursor.getString(8);
        // The flag is true only when the stored text parses as true, ignoring case, for example
        // "true" or "TRUE". NULL, "1" or any other text gives false.
        sectionField = !cursor.isNull(4) && Boolean.parseBoolean(cursor.getString(4));
        conjunction = cursor.isNull(9) ? null : cursor.getInt(9);
        value2 = cursor.isNull(10) ? null : cursor.getString(10);
        referenceFieldExpressionId2 = cursor.isNull(11) ? null : cursor.getString(11);
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public String getValue() {
        return value;
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getValidationType() {
        return validationType;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getValue2() {
        return value2;
    }

    public String getReferenceFieldExpressionId2() {
        return referenceFieldExpressionId2;
    }

    @Override
    public String toString() {
        return "FieldValidationCriteria{" +
                "formSpecId=" + formSpecId +
                ", fieldSpecId=" + fieldSpecId +
                ", referenceFieldExpressionId='" + referenceFieldExpressionId + '\'' +
                ", validationMessage='" + validationMessage + '\'' +
                ", value='" + value + '\'' +
                ", condition=" + condition +
                ", validationType=" + validationType +
                ", isSectionField=" + sectionField +
                ", conjunction=" + conjunction +
                ", localId=" + localId +
                ", value2='" + value2 + '\'' +
                ", referenceFieldExpressionId2='" + referenceFieldExpressionId2 + '\'' +
                '}';
    }
}
