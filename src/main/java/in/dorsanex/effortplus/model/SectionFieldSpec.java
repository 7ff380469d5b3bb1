/*
 * Describes a field inside a section, built on the shared FieldSpec data with a section id,
 * initial and skeleton section field spec ids and a values filter added. fromJson creates an
 * instance and fills it through populateFromJson: the superclass reads the shared keys first, then
 * this class reads its own and overwrites fieldSpecId. toContentValues starts from the superclass
 * row, strips the columns listed in removeFormOnlyColumns and adds the section columns.
 * readFromCursor reads a stored row back by fixed column positions, so the query that produced the
 * cursor must return its columns in exactly that order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class SectionFieldSpec extends FieldSpec implements Serializable
{
    public static final Integer FLAG_TRUE = Integer.valueOf(1);
    public static final Integer FLAG_FALSE = Integer.valueOf(0);

    private Long sectionSpecId;
    private Long initialFormSectionFieldSpecId;
    private Long skeletonFormSectionFieldSpecId;
    private Integer valuesFilter;

    /**
     * Drops keys the superclass wrote that have no column in a section field row; removing a key
     * that is not present has no effect, so this works whichever of them were set.
     */
    private void removeFormOnlyColumns(ContentValues contentValues) {
        contentValues.remove("visible_for_creation");
        contentValues.remove("visible_for_client");
        contentValues.remove("is_group_field_spec");
        contentValues.remove("form_field_group_spec_id");
        contentValues.remove("group_expression");
        contentValues.remove("page_id");
        contentValues.remove("initial_form_field_spec_id");
        contentValues.remove("skeleton_form_field_spec_id");
        contentValues.remove("searchable_field");
        contentValues.remove("reminder_config_enabled");
        contentValues.remove("reminder_remarks_field");
    }

    /**
     * Filling goes through the overridable populateFromJson, so the section-specific keys and the
     * fieldSpecId replacement both apply.
     */
    public static SectionFieldSpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
        SectionFieldSpec sectionFieldSpec = new SectionFieldSpec();
        sectionFieldSpec.populateFromJson(jsonObject, context);
        return sectionFieldSpec;
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // The order is required: superclass values first, then the removals, then the section
        // columns. Removing before the super call would leave the listed keys in the result.
        contentValues = super.toContentValues(contentValues);
        removeFormOnlyColumns(contentValues);
        AppUtils.putValue(contentValues, "section_spec_id", sectionSpecId);
        AppUtils.putValue(contentValues, "initial_form_section_field_spec_id", initialFormSectionFieldSpecId);
        AppUtils.putValue(contentValues, "skeleton_form_section_field_spec_id", skeletonFormSectionFieldSpecId);
        AppUtils.putValue(contentValues, "values_filter", valuesFilter);
        return contentValues;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        // Columns are read by index, not name, so any change to the query's column list must be
        // matched here. Flag columns stored as text go through Boolean.parseBoolean: SQL NULL
        // gives null, "true" in any letter case gives true, and any other text, such as "1", gives
        // false.
        fieldSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        label = cursor.getString(2);
        type = cursor.isNull(3) ? null : cursor.getInt(3);
        identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        typeExtra = cursor.getString(7);
        selector = cursor.getString(8);
        computed = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        // Reading index 13 before index 10 is harmless, because a cursor reads any column of the
        // current row by index in any order.
        barcodeField = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        formula = cursor.getString(10);

        sectionSpecId = cursor.isNull(11) ? null : cursor.getLong(11);
        uniqueId = cursor.getString(12);
        // visible and editable are read with getInt and no isNull check, unlike the nullable
        // fields around them.
        visible = cursor.getInt(14);
        editable = cursor.getInt(15);
        minValue = cursor.isNull(16) ? null : cursor.getLong(16);
        maxValue = cursor.isNull(17) ? null : cursor.getLong(17);
        defaultField = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        initialFormSectionFieldSpecId = cursor.isNull(19) ? null : cursor.getLong(19);
        skeletonFormSectionFieldSpecId = cursor.isNull(20) ? null : cursor.getLong(20);
        remoteField = cursor.getInt(21);
        fieldTypeExtraForm = cursor.getString(22);
        mediaPickFromGallery = cursor.isNull(23) ? null : cursor.getInt(23);
        locationPickCondition = cursor.isNull(24) ? null : cursor.getInt(24);
        validationExpr = cursor.getString(25);
        validationErrorMsg = cursor.getString(26);
        imageSizeEnabled = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
        imageSize = cursor.getInt(28);
        radioButtonCondition = cursor.isNull(29) ? null : cursor.getInt(29);
        radioButtonDefaultValue = cursor.getString(30);
        enableSpinnerCondition = cursor.isNull(31) ? null : cursor.getInt(31);
        serverModificationTime = cursor.isNull(32) ? null : DateUtils2.parseDate(cursor.getString(32));
        textFieldMultiLineValue = cursor.getInt(33);
        decimalValueLimit = cursor.getInt(34);
        // The JSON path can leave valuesFilter null, but this read has no isNull check.
        valuesFilter = cursor.getInt(35);
        updateFormAsProcessed = cursor.getInt(36);
        restrictToCaps = cursor.getInt(37);
        otpValiditySeconds = cursor.isNull(38) ? null : cursor.getInt(38);
        otpLength = cursor.isNull(39) ? null : cursor.getInt(39);
        readOnly = cursor.isNull(40) ? null : cursor.getInt(40);
        // Unlike the other flag columns, a NULL here becomes false instead of null.
        pickDifferentCustomer = cursor.isNull(41) ? false : Boolean.parseBoolean(cursor.getString(41));
        customEntityTypeExtra = cursor.getString(42);
        // Index 43 is not read; this value comes from index 44.
        pickEmpFromGroupIds = cursor.getString(44);
        labelFontId = cursor.isNull(45) ? null : cursor.getLong(45);
        fieldFontId = cursor.isNull(46) ? null : cursor.getLong(46);
        guidField = cursor.getInt(47);
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public Integer getValuesFilter() {
        return valuesFilter;
    }

    @Override
    public void populateFromJson(JSONObject jsonObject, Context context) throws JSONException {
        // The superclass must run first; otherwise its own fieldSpecId assignment would overwrite
        // the sectionFieldSpecId value set at the end of this method.
        super.populateFromJson(jsonObject, context);
        sectionSpecId = AppUtils.getLong(jsonObject, "sectionSpecId");
        initialFormSectionFieldSpecId = AppUtils.getLong(jsonObject, "initialFormSectionFieldSpecId");
        skeletonFormSectionFieldSpecId = AppUtils.getLong(jsonObject, "skeletonFormSectionFieldSpecId");
        valuesFilter = AppUtils.getInteger(jsonObject, "valuesFilter");
        // the section field's own id replaces the inherited field spec id
        fieldSpecId = AppUtils.getLong(jsonObject, "sectionFieldSpecId");
    }

    @Override
    public String toString() {
        // Wraps the superclass string so the inherited fields appear ahead of the section fields.
        return "SectionFieldSpec{" +
                super.toString() +
                ", sectionSpecId=" + sectionSpecId +
                ", initialFormSectionFieldSpecId=" + initialFormSectionFieldSpecId +
                ", skeletonFormSectionFieldSpecId=" + skeletonFormSectionFieldSpecId +
                ", valuesFilter=" + valuesFilter +
                '}';
    }
}
