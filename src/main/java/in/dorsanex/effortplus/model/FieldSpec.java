package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Every field is a Long, Integer, Boolean, String or Date, all of which are Serializable, so an
 * instance serializes whole with default Java serialization.
 */
public class FieldSpec implements Serializable {
    protected Long fieldSpecId;

    protected Long formSpecId;

    protected String label;

    /**
     * Integer type code tested by the static classifiers below. A null code falls into no category
     * through hasPickerType and hasSignatureType.
     */
    protected Integer type;

    protected Boolean identifier;

    protected Boolean required;

    protected Integer displayOrder;

    protected String typeExtra;

    protected String customEntityTypeExtra;

    protected String selector;

    protected Boolean computed;

    protected Boolean barcodeField;

    protected String formula;

    protected Integer pageId;

    protected String uniqueId;

    /**
     * A value of 1 means shown; isVisible also treats null as shown, and any other value as
     * hidden.
     */
    protected Integer visible;

    /**
     * Same convention as visible: isEditable treats 1 or null as editable and anything else as
     * not.
     */
    protected Integer editable;

    protected Long minValue;

    protected Long maxValue;

    protected Boolean defaultField;

    protected Long initialFormFieldSpecId;

    protected Long skeletonFormFieldSpecId;

    protected Boolean visibleForClient;

    /**
     * Only the value 1 makes isRemoteField true; 0, null or any other number reads as not remote.
     */
    protected Integer remoteField;

    protected String fieldTypeExtraForm;

    /**
     * Populated from the JSON key "mediaPickCondition" and stored in the "media_pick_from_gallery"
     * column, so the names differ on each side.
     */
    protected Integer mediaPickFromGallery;
    protected Integer locationPickCondition;

    protected String validationExpr;
    protected String validationErrorMsg;

    protected Boolean imageSizeEnabled;
    protected Integer imageSize;

    protected Boolean visibleForCreation;

    protected Integer groupFieldSpec;

    protected Long formFieldGroupSpecId;

    protected String groupExpression;

    protected Integer radioButtonCondition;

    protected String radioButtonDefaultValue;

    protected Integer enableSpinnerCondition;

    protected Boolean searchableField;
    protected Boolean simpleSearch;

    /**
     * Assigned from JSON only when "modifiedTime" is present and non-null. Otherwise
     * populateFromJson leaves the previous value in place.
     */
    protected Date serverModificationTime;

    protected Integer textFieldMultiLineValue;

    protected Integer decimalValueLimit;

    protected Integer reminderConfigEnabled;

    /**
     * Read from the JSON key "remainderRemarksFields" and written to the "reminder_remarks_field"
     * column.
     */
    protected String reminderRemarksField;

    protected Integer updateFormAsProcessed;

    protected Integer restrictToCaps;
    protected Integer otpValiditySeconds;
    protected Integer otpLength;
    protected Integer readOnly;

    protected Boolean pickDifferentCustomer;

    protected String pickEmpFromGroupIds;

    protected Long labelFontId;

    protected Long fieldFontId;

    protected Integer guidField;

    /** Shown for acceptance before a signature is captured; read from JSON only (no column). */
    protected String consentMessage;

    public static FieldSpec fromJson(JSONObject jfield, Context c) throws JSONException {
        // Builds an empty instance and delegates to populateFromJson, so a JSONException from any
        // field read propagates out and no partial spec is returned.
        FieldSpec fs = new FieldSpec();
        fs.populateFromJson(jfield, c);
        return fs;
    }

    /**
     * Only these five type codes count as media. Every other code returns false.
     */
    public static boolean isMediaType(int pickerType) {
        // None of these five codes appears in the picker, signature or numeric sets, so a media
        // code makes every other classifier return false.
        switch (pickerType) {
            case 12:
            case 13:
            case 22:
            case 27:
            case 33:
                return true;
        }
        return false;
    }

    public static boolean isSignatureType(int type) {
        // Exactly one code, 28, which is outside the media and picker sets, so a signature field
        // is neither of those.
        return type == 28;
    }

    public static boolean isNumericType(int fieldType) {
        // Codes 2 and 16 only. Neither belongs to the media or picker sets, so a numeric field is
        // never classified as either.
        return fieldType == 2 || fieldType == 16;
    }

    /**
     * Only these seven type codes count as pickers. Any other code is false.
     */
    public static boolean isPickerType(int fieldType) {
        switch (fieldType) {
            case 5:
            case 7:
            case 14:
            case 15:
            case 17:
            case 25:
            case 32:
                return true;
        }
        return false;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Boolean getBarcodeField() {
        return barcodeField;
    }

    public Boolean getDefaultField() {
        return defaultField;
    }

    public boolean isDefaultField() {
        // The null check keeps unboxing from throwing, so a spec whose defaultField was never set
        // counts as not a default field.
        return defaultField != null && defaultField;
    }

    public Long getSkeletonFormFieldSpecId() {
        return skeletonFormFieldSpecId;
    }

    public Boolean getVisibleForClient() {
        return visibleForClient;
    }

    public Integer getRemoteField() {
        return remoteField;
    }

    public boolean isRemoteField() {
        // Example: remoteField 1 gives true, while 0 or null give false. A cursor load stores 0
        // for a missing column rather than null.
        return remoteField != null && remoteField == 1;
    }

    public String getFieldTypeExtraForm() {
        return fieldTypeExtraForm;
    }

    public Integer getMediaPickFromGallery() {
        return mediaPickFromGallery;
    }

    public Integer getLocationPickCondition() {
        return locationPickCondition;
    }

    public boolean isLocationPickDisabled() {
        // Disabled when the condition is null or 0; any other value, for example 2, leaves
        // location picking enabled.
        return locationPickCondition == null || locationPickCondition == 0;
    }

    public String getValidationExpr() {
        return validationExpr;
    }

    public String getValidationErrorMsg() {
        return validationErrorMsg;
    }

    public Boolean getImageSizeEnabled() {
        return imageSizeEnabled;
    }

    public boolean hasImageSize() {
        // All four checks must pass. For example, imageSizeEnabled true with imageSize 0 gives
        // false, and imageSize 800 with imageSizeEnabled null also gives false.
        return imageSizeEnabled != null && imageSizeEnabled && imageSize != null && imageSize > 0;
    }

    public Integer getImageSize() {
        return imageSize;
    }

    public Boolean getVisibleForCreation() {
        return visibleForCreation;
    }

    public Integer getRadioButtonCondition() {
        return radioButtonCondition;
    }

    public boolean isRadioButtonConditionOn() {
        // Only the value 1 turns the condition on; null or any other number is off.
        return radioButtonCondition != null && radioButtonCondition == 1;
    }

    public String getRadioButtonDefaultValue() {
        return radioButtonDefaultValue;
    }

    public String getGroupExpression() {
        return groupExpression;
    }

    public Long getFormFieldGroupSpecId() {
        return formFieldGroupSpecId;
    }

    public Integer getGroupFieldSpec() {
        return groupFieldSpec;
    }

    public Integer getEnableSpinnerCondition() {
        return enableSpinnerCondition;
    }

    public Boolean getSearchableField() {
        return searchableField;
    }

    public ContentValues toContentValues(ContentValues values) {
        // Callers may pass an existing ContentValues to fill. Keys already in it with the same
        // names are overwritten, and other keys are kept.
        if (values == null) {
            values = new ContentValues();
        }
        // The "_id" key is added only when an id exists. A spec with no id therefore produces
        // values with no "_id" entry.
        if (fieldSpecId != null) {
            values.put("_id", fieldSpecId);
        }
        // The remaining keys go through AppUtils.putValue, so how a null field is recorded is
        // decided there. Column names must stay aligned with the positions readFromCursor reads.
        AppUtils.putValue(values, "form_spec_id", formSpecId);
        AppUtils.putValue(values, "label", label);
        AppUtils.putValue(values, "type", type);
        AppUtils.putValue(values, "identifier", identifier);
        AppUtils.putValue(values, "required", required);
        AppUtils.putValue(values, "display_order", displayOrder);
        AppUtils.putValue(values, "type_extra", typeExtra);
        AppUtils.putValue(values, "custom_entity_type_extra", customEntityTypeExtra);
        AppUtils.putValue(values, "selector", selector);
        AppUtils.putValue(values, "computed", computed);
        // The barcodeField value is stored under the column name "barcode", not a name matching
        // the field.
        AppUtils.putValue(values, "barcode", barcodeField);
        AppUtils.putValue(values, "formula", formula);
        AppUtils.putValue(values, "page_id", pageId);
        AppUtils.putValue(values, "unique_id", uniqueId);
        AppUtils.putValue(values, "visible", visible);
        AppUtils.putValue(values, "editable", editable);
        AppUtils.putValue(values, "min_value", minValue);
        AppUtils.putValue(values, "max_value", maxValue);
        AppUtils.putValue(values, "default_field", defaultField);
        AppUtils.putValue(values, "initial_form_field_spec_id", initialFormFieldSpecId);
        AppUtils.putValue(values, "skeleton_form_field_spec_id", skeletonFormFieldSpecId);
        AppUtils.putValue(values, "visible_for_client", visibleForClient);
        AppUtils.putValue(values, "remote_field", remoteField);
        AppUtils.putValue(values, "field_type_extra_form", fieldTypeExtraForm);
        AppUtils.putValue(values, "media_pick_from_gallery", mediaPickFromGallery);
        AppUtils.putValue(values, "location_pick_condition", locationPickCondition);
        AppUtils.putValue(values, "validation_expr", validationExpr);
        AppUtils.putValue(values, "validation_error_msg", validationErrorMsg);
        AppUtils.putValue(values, "image_size_enabled", imageSizeEnabled);
        AppUtils.putValue(values, "image_size", imageSize);
        AppUtils.putValue(values, "visible_for_creation", visibleForCreation);
        // The groupFieldSpec field maps to "is_group_field_spec"; readFromCursor turns a null in
        // this column into 0 rather than null.
        AppUtils.putValue(values, "is_group_field_spec", groupFieldSpec);
        AppUtils.putValue(values, "form_field_group_spec_id", formFieldGroupSpecId);
        AppUtils.putValue(values, "group_expression", groupExpression);
        AppUtils.putValue(values, "radioButton_condition", radioButtonCondition);
        AppUtils.putValue(values, "radioButton_default_value", radioButtonDefaultValue);
        AppUtils.putValue(values, "enable_spinner_condition", enableSpinnerCondition);
        AppUtils.putValue(values, "searchable_field", searchableField);
        // The Date is handed to putValue as is. On the way back, readFromCursor parses the stored
        // string with DateUtils2.parseDate, so both must agree on the format.
        AppUtils.putValue(values, "server_modification_time", serverModificationTime);
        AppUtils.putValue(values, "textfield_multiline_value", textFieldMultiLineValue);
        AppUtils.putValue(values, "decimal_value_limit", decimalValueLimit);
        AppUtils.putValue(values, "reminder_config_enabled", reminderConfigEnabled);
        AppUtils.putValue(values, "reminder_remarks_field", reminderRemarksField);
        AppUtils.putValue(values, "update_form_as_processed", updateFormAsProcessed);
        AppUtils.putValue(values, "restrict_to_caps", restrictToCaps);
        AppUtils.putValue(values, "otp_validity_seconds", otpValiditySeconds);
        AppUtils.putValue(values, "otp_length", otpLength);
        AppUtils.putValue(values, "read_only", readOnly);
        AppUtils.putValue(values, "pick_different_customer", pickDifferentCustomer);
        AppUtils.putValue(values, "simple_search", simpleSearch);
        AppUtils.putValue(values, "pick_emps_from_groupids", pickEmpFromGroupIds);
        AppUtils.putValue(values, "field_label_fontId", labelFontId);
        AppUtils.putValue(values, "field_value_fontId", fieldFontId);
        AppUtils.putValue(values, "guid_field", guidField);
        // The consentMessage field is never written here, so a spec rebuilt from the database has
        // no consent message.
        return values;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    // Column indices follow the field spec table's projection order.
    public void readFromCursor(Cursor cursor) {
        // Positions are not in field order. customEntityTypeExtra comes from column 49,
        // barcodeField from 13, and reminderConfigEnabled from 42 while reminderRemarksField comes
        // from 41. Any change to the projection needs these indices updated too.
        this.fieldSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.label = cursor.getString(2);
        this.type = cursor.isNull(3) ? null : cursor.getInt(3);
        // Boolean columns are read as text and passed to Boolean.parseBoolean. Only "true", in any
        // letter case, yields true; "1", "yes" or any other text yields false, and SQL NULL yields
        // null.
        this.identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        this.required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        this.displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        this.typeExtra = cursor.getString(7);
        this.customEntityTypeExtra = cursor.getString(49);
        this.selector = cursor.getString(8);
        this.computed = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        this.barcodeField = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        this.formula = cursor.getString(10);
        this.pageId = cursor.isNull(11) ? null : cursor.getInt(11);
        this.uniqueId = cursor.getString(12);
        // visible, editable, remoteField, imageSize and guidField are read with getInt and no null
        // check, so they always end up non-null after a cursor load. This differs from a JSON
        // load, where they can stay null.
        this.visible = cursor.getInt(14);
        this.editable = cursor.getInt(15);
        this.minValue = cursor.isNull(16) ? null : cursor.getLong(16);
        this.maxValue = cursor.isNull(17) ? null : cursor.getLong(17);
        this.defaultField = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        this.initialFormFieldSpecId = cursor.isNull(19) ? null : cursor.getLong(19);
        this.skeletonFormFieldSpecId = cursor.isNull(20) ? null : cursor.getLong(20);
        this.visibleForClient = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        this.remoteField = cursor.getInt(22);
        this.fieldTypeExtraForm = cursor.getString(23);
        this.mediaPickFromGallery = cursor.isNull(24) ? null : cursor.getInt(24);
        this.locationPickCondition = cursor.isNull(25) ? null : cursor.getInt(25);
        this.validationExpr = cursor.getString(26);
        this.validationErrorMsg = cursor.getString(27);
        this.imageSizeEnabled = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        this.imageSize = cursor.getInt(29);
        this.visibleForCreation = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        // A null group flag becomes 0 instead of null, so getGroupFieldSpec never returns null
        // after a cursor load.
        this.groupFieldSpec = cursor.isNull(31) ? (int) 0 : cursor.getInt(31);
        this.formFieldGroupSpecId = cursor.isNull(32) ? null : cursor.getLong(32);
        this.groupExpression = cursor.getString(33);
        this.radioButtonCondition = cursor.isNull(34) ? null : cursor.getInt(34);
        this.radioButtonDefaultValue = cursor.getString(35);
        this.enableSpinnerCondition = cursor.isNull(36) ? null : cursor.getInt(36);
        this.searchableField = cursor.isNull(37) ? null : Boolean.parseBoolean(cursor.getString(37));
        // The date string written by toContentValues is parsed back here. A NULL column leaves the
        // time null.
        this.serverModificationTime = cursor.isNull(38) ? null : DateUtils2.parseDate(cursor.getString(38));
        this.textFieldMultiLineValue = cursor.isNull(39) ? null : cursor.getInt(39);
        this.decimalValueLimit = cursor.isNull(40) ? null : cursor.getInt(40);
        this.reminderConfigEnabled = cursor.isNull(42) ? null : cursor.getInt(42);
        this.reminderRemarksField = cursor.isNull(41) ? null : cursor.getString(41);
        this.updateFormAsProcessed = cursor.isNull(43) ? null : cursor.getInt(43);
        this.restrictToCaps = cursor.isNull(44) ? null : cursor.getInt(44);
        this.otpValiditySeconds = cursor.isNull(45) ? null : cursor.getInt(45);
        this.otpLength = cursor.isNull(46) ? null : cursor.getInt(46);
        this.readOnly = cursor.isNull(47) ? null : cursor.getInt(47);
        // A NULL column becomes false rather than null, so after a cursor load
        // isPickDifferentCustomer depends only on the stored text.
        this.pickDifferentCustomer = cursor.isNull(48) ? false : Boolean.parseBoolean(cursor.getString(48));
        this.simpleSearch = cursor.isNull(50) ? null : Boolean.parseBoolean(cursor.getString(50));
        this.pickEmpFromGroupIds = cursor.getString(51);
        this.labelFontId = cursor.isNull(52) ? null : cursor.getLong(52);
        this.fieldFontId = cursor.isNull(53) ? null : cursor.getLong(53);
        // Column 54 is the last position read, so the cursor's projection must have at least 55
        // columns.
        this.guidField = cursor.getInt(54);
    }

    public void setComputed(Boolean computed) {
        this.computed = computed;
    }

    public Integer getTextFieldMultiLineValue() {
        return textFieldMultiLineValue;
    }

    public Integer getDecimalValueLimit() {
        return decimalValueLimit;
    }

    public Integer getUpdateFormAsProcessed() {
        return updateFormAsProcessed;
    }

    public Integer getRestrictToCaps() {
        return restrictToCaps;
    }

    public boolean isRestrictToCaps() {
        return restrictToCaps != null && restrictToCaps == 1;
    }

    public Integer getOtpValiditySeconds() {
        return otpValiditySeconds;
    }

    public Integer getOtpLength() {
        return otpLength;
    }

    public boolean isReadOnly() {
        return readOnly != null && readOnly == 1;
    }

    public boolean isPickDifferentCustomer() {
        return pickDifferentCustomer != null && pickDifferentCustomer;
    }

    public String getPickEmpFromGroupIds() {
        return pickEmpFromGroupIds;
    }

    public Long getLabelFontId() {
        return labelFontId;
    }

    public Long getFieldFontId() {
        return fieldFontId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getConsentMessage() {
        return consentMessage;
    }

    public void populateFromJson(JSONObject jfield, Context c) throws JSONException {
        // Each property is read with AppUtils helpers under the server's JSON key names, many of
        // which differ from the column names, for example "fieldLabel" for label and "min"/"max"
        // for the range.
        fieldSpecId = AppUtils.getLong(jfield, "fieldSpecId");
        formSpecId = AppUtils.getLong(jfield, "formSpecId");
        label = AppUtils.getString(jfield, "fieldLabel");
        type = AppUtils.getInteger(jfield, "fieldType");
        identifier = AppUtils.getBoolean(jfield, "identifier");
        required = AppUtils.getBoolean(jfield, "required");
        displayOrder = AppUtils.getInteger(jfield, "displayOrder");
        typeExtra = AppUtils.getString(jfield, "fieldTypeExtra");
        customEntityTypeExtra = AppUtils.getString(jfield, "fieldTypeExtraCustomEntity");
        selector = AppUtils.getString(jfield, "fieldSelector");
        computed = AppUtils.getBoolean(jfield, "computedField");
        barcodeField = AppUtils.getBoolean(jfield, "barcodeField");
        formula = AppUtils.getString(jfield, "formula");
        pageId = AppUtils.getInteger(jfield, "pageId");
        uniqueId = AppUtils.getString(jfield, "uniqueId");
        visible = AppUtils.getInteger(jfield, "visible");
        editable = AppUtils.getInteger(jfield, "editable");
        minValue = AppUtils.getLong(jfield, "min");
        maxValue = AppUtils.getLong(jfield, "max");
        defaultField = AppUtils.getBoolean(jfield, "defaultField");
        initialFormFieldSpecId = AppUtils.getLong(jfield, "initialFormFieldSpecId");
        skeletonFormFieldSpecId = AppUtils.getLong(jfield, "skeletonFormFieldSpecId");
        // The key "isVisible" fills visibleForClient, not visible. The visible field comes from
        // the separate key "visible".
        visibleForClient = AppUtils.getBoolean(jfield, "isVisible");
        remoteField = AppUtils.getInteger(jfield, "isRemoteField");
        searchableField = AppUtils.getBoolean(jfield, "searchableField");
        fieldTypeExtraForm = AppUtils.getString(jfield, "fieldTypeExtraForm");
        // Mapped from "mediaPickCondition"; the field name and column name both say "from gallery"
        // instead.
        mediaPickFromGallery = AppUtils.getInteger(jfield, "mediaPickCondition");
        locationPickCondition = AppUtils.getInteger(jfield, "locationPickCondition");
        validationExpr = AppUtils.getString(jfield, "validationExpr");
        validationErrorMsg = AppUtils.getString(jfield, "validationErrorMsg");
        imageSizeEnabled = AppUtils.getBoolean(jfield, "imageSizeEnabled");
        imageSize = AppUtils.getInteger(jfield, "imageSize");
        visibleForCreation = AppUtils.getBoolean(jfield, "visibleForCreation");
        groupFieldSpec = AppUtils.getInteger(jfield, "isGroupFieldSpec");
        formFieldGroupSpecId = AppUtils.getLong(jfield, "formFieldGroupSpecId");
        groupExpression = AppUtils.getString(jfield, "groupExpression");
        visibleForCreation = AppUtils.getBoolean(jfield, "visibleForCreation");
        radioButtonCondition = AppUtils.getInteger(jfield, "radioButtonCondition");
        radioButtonDefaultValue = AppUtils.getString(jfield, "radioButtonDefaultValue");
        enableSpinnerCondition = AppUtils.getInteger(jfield, "enableSpinnerCondition");
        searchableField = AppUtils.getBoolean(jfield, "searchableField");
        textFieldMultiLineValue = AppUtils.getInteger(jfield, "textFieldMultiLineValue");
        decimalValueLimit = AppUtils.getInteger(jfield, "decimalValueLimit");
        reminderConfigEnabled = AppUtils.getInteger(jfield, "reminderConfigEnabled");
        reminderRemarksField = AppUtils.getString(jfield, "remainderRemarksFields");
        updateFormAsProcessed = AppUtils.getInteger(jfield, "updateFormAsProcessed");
        restrictToCaps = AppUtils.getInteger(jfield, "restrictToCaps");
        // OTP settings come from "otpExpiryTimeInSeconds" and "noOfOtpDigits" and are kept as
        // seconds and a digit count.
        otpValiditySeconds = AppUtils.getInteger(jfield, "otpExpiryTimeInSeconds");
        otpLength = AppUtils.getInteger(jfield, "noOfOtpDigits");
        // Read only here. Neither toContentValues nor readFromCursor touches consentMessage, so it
        // lives only as long as this object.
        consentMessage = AppUtils.getString(jfield, "consentMessage");
        readOnly = AppUtils.getInteger(jfield, "readOnlyCondition");
        pickDifferentCustomer = AppUtils.getBoolean(jfield, "pickDiffCustomer");
        simpleSearch = AppUtils.getBoolean(jfield, "simpleSearch");
        pickEmpFromGroupIds = AppUtils.getString(jfield, "pickEmployeesFromGroupIds");
        // The modified time is read only when the key is present and non-null, and it uses
        // DateFormatter, while readFromCursor uses DateUtils2 for the stored column.
        if (!jfield.isNull("modifiedTime")) {
            serverModificationTime = DateFormatter.parseDate(jfield.getString("modifiedTime"));
        }
        labelFontId = AppUtils.getLong(jfield, "fieldLabelFontId");
        fieldFontId = AppUtils.getLong(jfield, "fieldValueFontId");
        // "guidField" is read as an Integer; isGuidField counts only the value 1 as true.
        guidField = AppUtils.getInteger(jfield, "guidField");
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayLabel() {
        // Example: label "Name" with required true gives "Name*". With required false or null it
        // gives "Name" unchanged.
        if (isRequired()) {
            return label + "*";
        } else {
            return label;
        }
    }

    public Integer getVisible() {
        return visible;
    }

    public boolean isVisible() {
        // Null counts as visible, so a spec built without this value is shown by default. Example:
        // 0 gives false, and 1 or null give true.
        return visible == null || visible == 1;
    }

    public Integer getEditable() {
        return editable;
    }

    public boolean isEditable() {
        // Same rule as isVisible: 1 or null is editable, and 0 or any other value is not.
        return editable == null || editable == 1;
    }

    public Long getMinValue() {
        return minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public Integer getType() {
        return type;
    }

    public boolean hasPickerType() {
        // The null check is needed because passing a null Integer to the int parameter of
        // isPickerType would throw a NullPointerException on unboxing.
        if (type == null) {
            return false;
        }
        return isPickerType(type);
    }

    public boolean hasSignatureType() {
        // Same null guard as hasPickerType, so a spec with no type is never a signature field.
        if (type == null) {
            return false;
        }
        return isSignatureType(type);
    }

    public boolean isGuidField() {
        // Example: guidField 1 gives true, and 0 gives false. After a JSON load without the key,
        // whether null is possible depends on AppUtils.getInteger.
        return guidField != null && guidField == 1;
    }

    public Boolean getIdentifier() {
        return identifier;
    }

    public Boolean getRequired() {
        return required;
    }

    public boolean isRequired() {
        // Null-safe unboxing: a missing required flag means optional, which also keeps
        // getDisplayLabel from adding the asterisk.
        return required != null && required;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getCustomEntityTypeExtra() {
        return customEntityTypeExtra;
    }

    @Override
    public String toString() {
        // Lists every field except consentMessage. Some labels differ from field names, such as
        // "id", "restrictCaps" and "labelFontSpecId".
        return "FieldSpec{" +
                "id=" + fieldSpecId +
                ", formSpecId=" + formSpecId +
                ", label='" + label + '\'' +
                ", type=" + type +
                ", identifier=" + identifier +
                ", required=" + required +
                ", displayOrder=" + displayOrder +
                ", typeExtra='" + typeExtra + '\'' +
                ", customEntityTypeExtra='" + customEntityTypeExtra + '\'' +
                ", selector='" + selector + '\'' +
                ", computed=" + computed +
                ", barcodeField=" + barcodeField +
                ", formula='" + formula + '\'' +
                ", pageId=" + pageId +
                ", uniqueId='" + uniqueId + '\'' +
                ", visible=" + visible +
                ", editable=" + editable +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", defaultField=" + defaultField +
                ", initialFormFieldSpecId=" + initialFormFieldSpecId +
                ", skeletonFormFieldSpecId=" + skeletonFormFieldSpecId +
                ", visibleForClient=" + visibleForClient +
                ", remoteField=" + remoteField +
                ", fieldTypeExtraForm='" + fieldTypeExtraForm + '\'' +
                ", mediaPickFromGallery=" + mediaPickFromGallery +
                ", locationPickCondition=" + locationPickCondition +
                ", validationExpr='" + validationExpr + '\'' +
                ", validationErrorMsg='" + validationErrorMsg + '\'' +
                ", imageSizeEnabled=" + imageSizeEnabled +
                ", imageSize=" + imageSize +
                ", searchableField=" + searchableField +
                ", isSimpleSearch=" + simpleSearch +
                ", visibleForCreation=" + visibleForCreation +
                ", isGroupFieldSpec=" + groupFieldSpec +
                ", formFieldGroupSpecId=" + formFieldGroupSpecId +
                ", groupExpression='" + groupExpression + '\'' +
                ", radioButtonCondition=" + radioButtonCondition +
                ", radioButtonDefaultValue='" + radioButtonDefaultValue + '\'' +
                ", enableSpinnerCondition=" + enableSpinnerCondition +
                ", serverModificationTime=" + serverModificationTime +
                ", textFieldMultiLineValue=" + textFieldMultiLineValue +
                ", decimalValueLimit=" + decimalValueLimit +
                ", reminderConfigEnabled=" + reminderConfigEnabled +
                ", updateFormAsProcessed=" + updateFormAsProcessed +
                ", reminderRemarksField='" + reminderRemarksField + '\'' +
                ", restrictCaps=" + restrictToCaps +
                ", otpValiditySeconds=" + otpValiditySeconds +
                ", otpLength=" + otpLength +
                ", readOnly=" + readOnly +
                ", pickDifferentCustomer=" + pickDifferentCustomer +
                ", pickEmpFromGroupIds='" + pickEmpFromGroupIds + '\'' +
                ", labelFontSpecId=" + labelFontId +
                ", fieldFontSpecId=" + fieldFontId +
                ", guidField=" + guidField +
                '}';
    }

    public String getSelector() {
        return selector;
    }

    public Boolean getComputed() {
        return computed;
    }

    public boolean isComputed() {
        // A null computed flag counts as not computed, which feeds into isFormulaEvaluated.
        return computed != null && computed;
    }

    public String getFormula() {
        return formula;
    }

    public boolean isFormulaEvaluated() {
        // True only when the field is computed or a default field and has a non-empty formula.
        // Example: computed null, defaultField true and formula "a+b" give true; the same flags
        // with an empty or null formula give false.
        return (isComputed() || isDefaultField()) && !TextUtils.isEmpty(formula);
    }

    public Integer getPageId() {
        return pageId;
    }
}
