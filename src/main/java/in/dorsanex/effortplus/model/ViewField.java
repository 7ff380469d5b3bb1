/*
 * Carries one form field's ids, label, type, spec settings, local and remote values, rule and
 * criteria lists, and the Android views built for it. Nearly every member is a plain getter or
 * setter over one field. The few with logic trim the remote value on write and read, and turn
 * unset visibility, client-visibility, default-field and read-only values into booleans. The class
 * is Serializable, but every View and ViewGroup reference is transient, so a copy read back from a
 * stream keeps its data and loses its views. Group fields hold nested ViewField lists in an
 * ordered map, so the type is recursive.
 */
package in.dorsanex.effortplus.model;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Default Java serialization writes every non-transient field. Each non-null object reachable from
 * here, such as the rule lists, font specs and nested ViewFields, must itself be serializable, or
 * writing fails with NotSerializableException.
 */
public class ViewField implements Serializable {
    /**
     * Like every View and ViewGroup field in this class, this one is transient. It is not written
     * when the object is serialized and comes back null, so its setter has to run again before any
     * code reads it.
     */
    protected transient View errorView;
    protected transient View labelView;
    /**
     * Boxed, so it is null until setSubViewId runs, and assigning the getter's result to an int
     * then throws NullPointerException.
     */
    protected Integer subViewId;
    /**
     * This field is not transient, unlike the View fields. The attachment object is written
     * together with the rest of the field, so it must be serializable whenever it is set.
     */
    protected MediaAttachment file;
    protected String typeExtra;
    protected String customEntityTypeExtra;
    /**
     * getComputed returns this unchanged, so it may be null, unlike defaultField, whose getter
     * maps null to false.
     */
    protected Boolean computed;
    protected Boolean enabledBarcode;
    protected String formula;
    protected String selector;
    protected Integer pageId;
    protected String fieldSpecUniqueId;
    protected Boolean defaultField;
    protected String typeExtraForm;

    /**
     * The plain booleans in this block start false and change only through their setters; the
     * class stores them and prints them in toString but never evaluates them.
     */
    boolean isItVisibleByCriteria;
    boolean isItEnabledByCriteria;
    boolean visibilityDependsOnOtherFields;
    boolean filteringDependsOnOtherFields;
    boolean formFieldsColorDependsOnOwnFields;
    boolean formFieldsColorDependsOnOtherFields;
    boolean visibilityOfOtherFieldsDependsOnThis;
    boolean filteringOfOtherFieldsDependsOnThis;
    boolean formFieldsColorDependsOfOtherFieldsDependsOnThis;

    /**
     * Setters store the given list reference itself. Later changes the caller makes to that list
     * are visible here, and null stays null.
     */
    List<FieldRule> visibilityCriterias;
    List<FieldValidationCriteria> fieldValidationCriterias;
    List<FieldOption> formFieldsColorDependencyCriterias;

    /**
     * Read by isVisible: null or 1 counts as visible, and any other number, such as 0, counts as
     * hidden.
     */
    private Integer visible;

    private Integer radioButtonCondition;
    private String radioButtonDefaultValue;
    private Integer enableSpinnerCondition;
    private Boolean searchableField;
    private String targetFieldExpression;
    /**
     * Maps an Integer key to its own string-to-string map. It is kept apart from
     * formulaFieldValues, and its setter stores the outer map by reference.
     */
    private HashMap<Integer, HashMap<String, String>> instanceFormulaFieldValues;
    private Integer restrictToCaps;
    private String empGroupIdsForWorkFields;
    /**
     * Two separate FontSpec objects, one for the label and one read through getFiledFontSpec; each
     * setter stores the given object itself.
     */
    private FontSpec labelFontSpec;
    private FontSpec filedFontSpec;
    /**
     * Primitive, so it is 0 until setValueTimestamp runs; toString does not print it.
     */
    private long valueTimestamp;

    /**
     * Defaults to 0 until setColor runs. backgroundColor is a separate String, and neither value
     * is converted into the other here.
     */
    int color;
    String backgroundColor;
    protected transient View groupLayout;

    /**
     * This form-filtering pair is stored separately from the plain filtering pair above; setting
     * one pair leaves the other unchanged.
     */
    boolean formFilteringDependsOnOtherFields;
    boolean formFilteringOfOtherFieldsDependsOnThis;
    ArrayList<FilterCriteria> formFilteringCriterias;
    /**
     * Both boxed, so null when no value was given; their getters return them unchanged.
     */
    private Integer textFieldMultiLineValue;
    private Integer decimalValueLimit;

    /**
     * A field is visible for the client unless the flag is explicitly false.
     */
    public boolean isVisibleForClient() {
        // The null test comes first so the Boolean is unboxed only when it is set; unboxing a null
        // here would throw NullPointerException.
        return visibleForClient==null?true:visibleForClient==null?true:visibleForClient;
    }

    /**
     * Raw Integer, null until setEditable runs; unlike readOnly, it has no derived boolean getter.
     */
    public Integer getEditable() {
        return editable;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }
    /**
     * Declared mid-class, but Java field position only affects initializer order, and this field
     * has none, so it starts at 0 until setDependencyType runs.
     */
    private int dependencyType;

    protected Long fieldId;
    protected Long formSpecId;
    protected Long fieldSpecId;
    protected Long localFormId;
    protected Long remoteFormId;
    /**
     * localValue is stored exactly as given, while remoteValue is trimmed by both its setter and
     * its getter.
     */
    protected String localValue;
    protected String remoteValue;
    protected String label;
    protected Integer type;
    protected Boolean identifier;
    protected Boolean required;


    public Long getLocalFormId() {
        return localFormId;
    }

    public String getLocalValue() {
        return localValue;
    }

    public String getRemoteValue() {
        // null and "" are returned as they are, since trimming null would throw. Anything else is
        // trimmed: for example, "  12.5 " comes back as "12.5". Values stored through
        // setRemoteValue are already trimmed, so for them this returns an equal string.
        if (TextUtils.isEmpty(remoteValue)) return remoteValue;
        return remoteValue.trim();
    }

    protected Integer displayOrder;

    /**
     * Transient as well: after deserialization the field has no layout until setLayout is called
     * again.
     */
    protected transient ViewGroup layout;

    protected transient View view;
    /**
     * view and viewMode are two separate widget references, each changed only through its own
     * setter.
     */
    protected transient View viewMode;

    protected transient View subView;
    /**
     * subView and defaultSubView are independent transient references; setting one does not touch
     * the other.
     */
    protected transient View defaultSubView;

    public String getEmpGroupIdsForWorkFields() {
        return empGroupIdsForWorkFields;
    }

    public String getLabel() {
        return label;
    }

    public Integer getErrorType() {
        return errorType;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Returns the boxed value unchanged, so a field whose required flag was never set yields null
     * rather than false.
     */
    public Boolean getRequired() {
        return required;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public ViewGroup getLayout() {
        return layout;
    }

    public MediaAttachment getFile() {
        return file;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getCustomEntityTypeExtra() {
        return customEntityTypeExtra;
    }

    public Boolean getComputed() {
        return computed;
    }

    /** Marks a field left out of computed values and active-field checks; no spec sets it yet. */
    private boolean ignored;

    /**
     * Autoboxes the primitive flag, so unlike most Boolean getters here it never returns null.
     */
    public Boolean isIgnored() {
        return ignored;
    }

    public String getFormula() {
        return formula;
    }

    public String getSelector() {
        return selector;
    }

    public Integer getPageId() {
        return pageId;
    }

    public Boolean getEnabledBarcode() {
        return enabledBarcode;
    }

    /**
     * Boxed Long, null until setMinValue runs; it is returned exactly as stored.
     */
    public Long getMinValue() {
        return minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    /**
     * Returns the stored flag only. The criteria in visibilityCriterias are not evaluated here,
     * and the value changes only through setItVisibleByCriteria.
     */
    public boolean isItVisibleByCriteria() {
        return isItVisibleByCriteria;
    }

    public boolean isVisibilityDependsOnOtherFields() {
        return visibilityDependsOnOtherFields;
    }

    public void setDependencyType(int dependencyType) {
        this.dependencyType = dependencyType;
    }

    /**
     * Stores the number as given; no clock is read here, so the caller supplies the time value.
     */
    public void setValueTimestamp(long valueTimestamp) {
        this.valueTimestamp = valueTimestamp;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setLabelFontSpec(FontSpec labelFontSpec) {
        this.labelFontSpec = labelFontSpec;
    }

    public void setFile(MediaAttachment value) {
        file = value;
    }

    public void setCollapsed(Boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Stores the caller's map itself, not a copy, so later puts into it show up through
     * getFormulaFieldValues.
     */
    public void setFormulaFieldValues(HashMap<String, String> formulaFieldValues) {
        this.formulaFieldValues = formulaFieldValues;
    }

    /**
     * Stores the list reference. The own-fields and other-fields colour flags have their own
     * setters and are not changed by this call.
     */
    public void setFormFieldsColorDependencyCriterias(List<FieldOption> value) {
        formFieldsColorDependencyCriterias = value;
    }

    public void setFormFieldsColorDependsOnOwnFields(boolean value) {
        formFieldsColorDependsOnOwnFields = value;
    }

    /**
     * Returns the live list, so edits made by the caller change this field's criteria.
     */
    public List<FieldValidationCriteria> getFieldValidationCriterias() {
        return fieldValidationCriterias;
    }

    public Boolean getImageSizeEnabled() {
        return imageSizeEnabled;
    }

    public Integer getImageSize() {
        return imageSize;
    }

    public Boolean getUseInComputed() {
        return useInComputed;
    }

    public Boolean getVisibleForCreation() {
        return visibleForCreation;
    }

    public String getGroupExpression() {
        return groupExpression;
    }

    public Long getFormFieldGroupSpecId() {
        return formFieldGroupSpecId;
    }

    /**
     * Despite the is prefix, this returns the raw Integer, which may be null; compare it with
     * equals, or check for null before unboxing.
     */
    public Integer isGroupFieldSpec() {
        return isGroupFieldSpec;
    }

    public View getGroupLayout() {
        return groupLayout;
    }

    /**
     * Keys keep their insertion order, so iterating gives the groups in that order. Each list
     * holds nested ViewField objects, which are serialized and printed along with this one.
     */
    public LinkedHashMap<Long, List<ViewField>> getGroupFieldsMap() {
        return groupFieldsMap;
    }

    public Integer getRadioButtonCondition() {
        return radioButtonCondition;
    }

    public String getRadioButtonDefaultValue() {
        return radioButtonDefaultValue;
    }

    public Integer getEnableSpinnerCondition() {
        return enableSpinnerCondition;
    }

    public Boolean getSearchableField() {
        return searchableField;
    }

    /**
     * Returns the stored outer map itself, so changes made through it alter this object's state.
     */
    public HashMap<Integer, HashMap<String, String>> getInstanceFormulaFieldValues() {
        return instanceFormulaFieldValues;
    }

    public Integer getTextFieldMultiLineValue() {
        return textFieldMultiLineValue;
    }

    public Integer getRestrictToCaps() {
        return restrictToCaps;
    }

    public Integer getDecimalValueLimit() {
        return decimalValueLimit;
    }

    public boolean isFormFilteringDependsOnOtherFields() {
        return formFilteringDependsOnOtherFields;
    }

    public boolean isFormFilteringOfOtherFieldsDependsOnThis() {
        return formFilteringOfOtherFieldsDependsOnThis;
    }

    public FontSpec getLabelFontSpec() {
        return labelFontSpec;
    }

    public FontSpec getFiledFontSpec() {
        return filedFontSpec;
    }

    public long getValueTimestamp() {
        return valueTimestamp;
    }

    public boolean isFilteringDependsOnOtherFields() {
        return filteringDependsOnOtherFields;
    }

    public boolean isVisibilityOfOtherFieldsDependsOnThis() {
        return visibilityOfOtherFieldsDependsOnThis;
    }

    public boolean isFilteringOfOtherFieldsDependsOnThis() {
        return filteringOfOtherFieldsDependsOnThis;
    }

    public List<FieldRule> getVisibilityCriterias() {
        return visibilityCriterias;
    }

    public Boolean getDefaultField() {
        // Never null: a defaultField that was never set reads as false, so callers may unbox the
        // result directly.
        return defaultField == null ? false : defaultField;
    }

    public HashMap<String, String> getFormulaFieldValues() {
        return formulaFieldValues;
    }

    /**
     * Returns the stored flag only; it starts false and changes through setItEnabledByCriteria.
     */
    public boolean isItEnabledByCriteria() {
        return isItEnabledByCriteria;
    }

    public int getColor() {
        return color;
    }

    public View getSubView() {
        return subView;
    }

    public Integer getSubViewId() {
        return subViewId;
    }

    /**
     * Raw counterpart of isVisibleForClient: this may return null where isVisibleForClient would
     * return true.
     */
    public Boolean getVisibleForClient() {
        return visibleForClient;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public Long getSkeletonFormFieldSpecId() {
        return skeletonFormFieldSpecId;
    }

    public String getDataSourceURL() {
        return dataSourceURL;
    }

    public Integer getRemoteField() {
        return remoteField;
    }

    public String getTypeExtraForm() {
        return typeExtraForm;
    }

    public Integer getAutofillFieldEditable() {
        return autofillFieldEditable;
    }

    public View getDefaultSubView() {
        return defaultSubView;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public View getErrorView() {
        return errorView;
    }

    public View getLabelView() {
        return labelView;
    }

    public Integer getMediaPickFromGallery() {
        return mediaPickFromGallery;
    }

    public Integer getLocationPickCondition() {
        return locationPickCondition;
    }

    public String getValidationExpr() {
        return validationExpr;
    }

    public String getValidationErrorMsg() {
        return validationErrorMsg;
    }

    public Integer getFieldVisibility() {
        return fieldVisibility;
    }

    /**
     * Takes a primitive int, so a colour of 0 cannot be told apart from one that was never set.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setViewMode(View viewMode) {
        this.viewMode = viewMode;
    }

    public void setLayout(ViewGroup layout) {
        this.layout = layout;
    }

    public void setFiledFontSpec(FontSpec filedFontSpec) {
        this.filedFontSpec = filedFontSpec;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setInstanceFormulaFieldValues(HashMap<Integer, HashMap<String, String>> instanceFormulaFieldValues) {
        this.instanceFormulaFieldValues = instanceFormulaFieldValues;
    }

    public void setVisibilityCriterias(List<FieldRule> value) {
        visibilityCriterias = value;
    }

    public void setFormFieldsColorDependsOnOtherFields(boolean value) {
        formFieldsColorDependsOnOtherFields = value;
    }

    public void setSubView(View subView) {
        this.subView = subView;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    /**
     * Stores the given map itself, so the nested lists and their ViewFields are shared with the
     * caller, not copied.
     */
    public void setGroupFieldsMap(LinkedHashMap<Long, List<ViewField>> groupFieldsMap) {
        this.groupFieldsMap = groupFieldsMap;
    }

    public void setFieldValidationCriterias(List<FieldValidationCriteria> value) {
        fieldValidationCriterias = value;
    }

    public void setItVisibleByCriteria(boolean value) {
        isItVisibleByCriteria = value;
    }

    public void setDefaultSubView(View defaultSubView) {
        this.defaultSubView = defaultSubView;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public void setTargetFieldExpression(String targetFieldExpression) {
        this.targetFieldExpression = targetFieldExpression;
    }

    public void setVisibilityDependsOnOtherFields(boolean value) {
        visibilityDependsOnOtherFields = value;
    }

    public void setErrorView(View value) {
        errorView = value;
    }

    /**
     * Any Integer is accepted, but isVisible treats only null and 1 as visible; for example,
     * setVisible(2) hides the field.
     */
    public void setVisible(Integer visible) {
        this.visible = visible;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFilteringDependsOnOtherFields(boolean value) {
        filteringDependsOnOtherFields = value;
    }

    public void setLabelView(View value) {
        labelView = value;
    }

    public void setIdentifier(Boolean identifier) {
        this.identifier = identifier;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    /**
     * Stored untouched, surrounding spaces included, unlike setRemoteValue.
     */
    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public void setVisibilityOfOtherFieldsDependsOnThis(boolean value) {
        visibilityOfOtherFieldsDependsOnThis = value;
    }

    public Boolean getCollapsed() {
        return collapsed;
    }

    public void setGroupLayout(View groupLayout) {
        this.groupLayout = groupLayout;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public void setErrorType(Integer errorType) {
        this.errorType = errorType;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Trims non-empty input before storing, so "  A1 " is kept as "A1". null and "" are stored as
     * they are, since calling trim on null would throw.
     */
    public void setRemoteValue(String value) {
        remoteValue = !TextUtils.isEmpty(value) ? value.trim() : value;
    }

    public void setFilteringOfOtherFieldsDependsOnThis(boolean value) {
        filteringOfOtherFieldsDependsOnThis = value;
    }

    public void setComputed(Boolean value) {
        computed = value;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setSkeletonFormFieldSpecId(Long skeletonFormFieldSpecId) {
        this.skeletonFormFieldSpecId = skeletonFormFieldSpecId;
    }

    public void setEmpGroupIdsForWorkFields(String empGroupIdsForWorkFields) {
        this.empGroupIdsForWorkFields = empGroupIdsForWorkFields;
    }

    public void setItEnabledByCriteria(boolean value) {
        isItEnabledByCriteria = value;
    }

    public void setEnabledBarcode(Boolean value) {
        enabledBarcode = value;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setFormFieldGroupSpecId(Long formFieldGroupSpecId) {
        this.formFieldGroupSpecId = formFieldGroupSpecId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFormFilteringDependsOnOtherFields(boolean formFilteringDependsOnOtherFields) {
        this.formFilteringDependsOnOtherFields = formFilteringDependsOnOtherFields;
    }

    public void setDefaultField(Boolean value) {
        defaultField = value;
    }

    public void setPageId(Integer value) {
        pageId = value;
    }

    public void setTypeExtra(String value) {
        typeExtra = value;
    }

    public void setFormFilteringOfOtherFieldsDependsOnThis(boolean formFilteringOfOtherFieldsDependsOnThis) {
        this.formFilteringOfOtherFieldsDependsOnThis = formFilteringOfOtherFieldsDependsOnThis;
    }

    /**
     * Passing null resets the flag to its unset state: isVisibleForClient reads that as true,
     * while getVisibleForClient returns the null.
     */
    public void setVisibleForClient(Boolean visibleForClient) {
        this.visibleForClient = visibleForClient;
    }

    public void setSubViewId(Integer value) {
        subViewId = value;
    }

    public void setCustomEntityTypeExtra(String value) {
        customEntityTypeExtra = value;
    }

    public void setImageSizeEnabled(Boolean imageSizeEnabled) {
        this.imageSizeEnabled = imageSizeEnabled;
    }

    public void setRemoteField(Integer remoteField) {
        this.remoteField = remoteField;
    }

    public void setFormula(String value) {
        formula = value;
    }

    public void setUseInComputed(Boolean useInComputed) {
        this.useInComputed = useInComputed;
    }

    public void setAutofillFieldEditable(Integer autofillFieldEditable) {
        this.autofillFieldEditable = autofillFieldEditable;
    }

    public void setSelector(String value) {
        selector = value;
    }

    public void setVisibleForCreation(Boolean visibleForCreation) {
        this.visibleForCreation = visibleForCreation;
    }

    public void setMediaPickFromGallery(Integer mediaPickFromGallery) {
        this.mediaPickFromGallery = mediaPickFromGallery;
    }

    public void setFieldSpecUniqueId(String value) {
        fieldSpecUniqueId = value;
    }

    public void setSearchableField(Boolean searchableField) {
        this.searchableField = searchableField;
    }

    public void setLocationPickCondition(Integer locationPickCondition) {
        this.locationPickCondition = locationPickCondition;
    }

    public void setDataSourceURL(String dataSourceURL) {
        this.dataSourceURL = dataSourceURL;
    }

    public void setFieldVisibility(Integer fieldVisibility) {
        this.fieldVisibility = fieldVisibility;
    }

    public void setTypeExtraForm(String value) {
        typeExtraForm = value;
    }

    public void setImageSize(Integer imageSize) {
        this.imageSize = imageSize;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public View getView() {
        return view;
    }

    public void setIsGroupFieldSpec(Integer isGroupFieldSpec) {
        this.isGroupFieldSpec = isGroupFieldSpec;
    }

    public void setValidationExpr(String validationExpr) {
        this.validationExpr = validationExpr;
    }

    public View getViewMode() {
        return viewMode;
    }

    public void setRadioButtonCondition(Integer radioButtonCondition) {
        this.radioButtonCondition = radioButtonCondition;
    }

    public void setValidationErrorMsg(String validationErrorMsg) {
        this.validationErrorMsg = validationErrorMsg;
    }

    public void setEnableSpinnerCondition(Integer enableSpinnerCondition) {
        this.enableSpinnerCondition = enableSpinnerCondition;
    }

    public void setGroupExpression(String groupExpression) {
        this.groupExpression = groupExpression;
    }

    public boolean isFormFieldsColorDependsOnOwnFields() {
        return formFieldsColorDependsOnOwnFields;
    }

    protected Integer errorType;

    /**
     * Returns the raw value, which may be null; isVisible gives the interpreted result.
     */
    public Integer getVisible() { return visible; }

    public boolean isVisible() {
        // The null test must come first, because with a null visible the comparison visible == 1
        // would unbox and throw. Worked cases: null gives true, 1 gives true and 0 gives false.
        return visible == null || visible == 1;
    }

    private Integer editable;

    private Long minValue;

    private Long maxValue;

    private HashMap<String, String> formulaFieldValues;

    private Boolean visibleForClient;

    private Long skeletonFormFieldSpecId;

    private String dataSourceURL;

    private Integer remoteField;

    private Integer autofillFieldEditable;

    private String errorMsg;

    private Integer fieldVisibility;

    private Integer mediaPickFromGallery;

    private Integer locationPickCondition;

    private String validationExpr;

    private String validationErrorMsg;

    private Boolean imageSizeEnabled;

    private Integer imageSize;

    private Boolean useInComputed;

    private Boolean visibleForCreation;

    private Integer isGroupFieldSpec;

    private Long formFieldGroupSpecId;

    private String groupExpression;

    private LinkedHashMap<Long, List<ViewField>> groupFieldsMap;

    private Boolean collapsed;

    /**
     * Builds a one-line dump by string concatenation. View fields print through their own
     * toString, and groupFieldsMap prints every nested ViewField, so a group's string grows with
     * its members.
     */
    @Override
    public String toString() {
        // Not every field appears: ignored, valueTimestamp, readOnly, mappedColumn, noDefaultValue
        // and tempLocationEnabled are left out, so a new field has to be added here by hand to
        // show up.
        return "ViewField{" +
                "fieldId=" + fieldId +
                ", formSpecId=" + formSpecId +
                ", fieldSpecId=" + fieldSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", localValue='" + localValue + '\'' +
                ", remoteValue='" + remoteValue + '\'' +
                ", label='" + label + '\'' +
                ", type=" + type +
                ", identifier=" + identifier +
                ", required=" + required +
                ", displayOrder=" + displayOrder +
                ", layout=" + layout +
                ", view=" + view +
                ", viewMode=" + viewMode +
                ", subView=" + subView +
                ", defaultSubView=" + defaultSubView +
                ", errorView=" + errorView +
                ", labelView=" + labelView +
                ", subViewId=" + subViewId +
                ", file=" + file +
                ", typeExtra='" + typeExtra + '\'' +
                ", computed=" + computed +
                ", enabledBarcode=" + enabledBarcode +
                ", formula='" + formula + '\'' +
                ", selector='" + selector + '\'' +
                ", pageId=" + pageId +
                ", visible=" + visible +
                ", editable=" + editable +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                ", defaultField=" + defaultField +
                ", formulaFieldValues=" + formulaFieldValues +
                ", remoteField=" + remoteField +
                ", typeExtraForm='" + typeExtraForm + '\'' +
                ", autofillFieldEditable=" + autofillFieldEditable +
                ", fieldVisibility=" + fieldVisibility +
                ", textFieldMultiLineValue=" + textFieldMultiLineValue +
                ", decimalValueLimit=" + decimalValueLimit +
                ", isItVisibleByCriteria=" + isItVisibleByCriteria +
                ", isItEnabledByCriteria=" + isItEnabledByCriteria +
                ", visibilityDependsOnOtherFields=" + visibilityDependsOnOtherFields +
                ", filteringDependsOnOtherFields=" + filteringDependsOnOtherFields +
                ", formFieldsColorDependsOnOwnFields=" + formFieldsColorDependsOnOwnFields +
                ", formFieldsColorDependsOnOtherFields=" + formFieldsColorDependsOnOtherFields +
                ", visibilityOfOtherFieldsDependsOnThis=" + visibilityOfOtherFieldsDependsOnThis +
                ", filteringOfOtherFieldsDependsOnThis=" + filteringOfOtherFieldsDependsOnThis +
                ", formFieldsColorDependsOfOtherFieldsDependsOnThis=" + formFieldsColorDependsOfOtherFieldsDependsOnThis +
                ", visibilityCriterias=" + visibilityCriterias +
                ", fieldValidationCriterias=" + fieldValidationCriterias +
                ", formFieldsColorDependencyCriterias=" + formFieldsColorDependencyCriterias +
                ", color=" + color +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", dependencyType=" + dependencyType +
                ", visibleForClient=" + visibleForClient +
                ", skeletonFormFieldSpecId=" + skeletonFormFieldSpecId +
                ", dataSourceURL='" + dataSourceURL + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", mediaPickFromGallery=" + mediaPickFromGallery +
                ", locationPickCondition=" + locationPickCondition +
                ", validationExpr='" + validationExpr + '\'' +
                ", validationErrorMsg='" + validationErrorMsg + '\'' +
                ", imageSizeEnabled=" + imageSizeEnabled +
                ", imageSize=" + imageSize +
                ", useInComputed=" + useInComputed +
                ", visibleForCreation=" + visibleForCreation +
                ", isGroupFieldSpec=" + isGroupFieldSpec +
                ", formFieldGroupSpecId=" + formFieldGroupSpecId +
                ", groupExpression='" + groupExpression + '\'' +
                ", groupFieldsMap=" + groupFieldsMap +
                ", collapsed=" + collapsed +
                ", groupLayout=" + groupLayout +
                ", radioButtonCondition=" + radioButtonCondition +
                ", radioButtonDefaultValue='" + radioButtonDefaultValue + '\'' +
                ", enableSpinnerCondition=" + enableSpinnerCondition +
                ", searchableField=" + searchableField +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", instanceFormulaFieldValues=" + instanceFormulaFieldValues +
                ", formFilteringDependsOnOtherFields=" + formFilteringDependsOnOtherFields +
                ", formFilteringOfOtherFieldsDependsOnThis=" + formFilteringOfOtherFieldsDependsOnThis +
                ", formFilteringCriterias=" + formFilteringCriterias +
                ", restrictToCaps=" + restrictToCaps +
                ", empGroupIdsForWorkFields=" + empGroupIdsForWorkFields +
                ", errorType=" + errorType +
                ", labelFontSpec=" + labelFontSpec +
                ", filedFontSpec=" + filedFontSpec +
                ", customEntityTypeExtra=" +customEntityTypeExtra+
                '}';
    }

    /**
     * Boxed, so passing null clears the value, and getTextFieldMultiLineValue then returns null.
     */
    public void setTextFieldMultiLineValue(Integer textFieldMultiLineValue) {
        this.textFieldMultiLineValue = textFieldMultiLineValue;
    }

    public void setRadioButtonDefaultValue(String radioButtonDefaultValue) {
        this.radioButtonDefaultValue = radioButtonDefaultValue;
    }

    public boolean isFormFieldsColorDependsOnOtherFields() {
        return formFieldsColorDependsOnOtherFields;
    }

    /**
     * Returns the live list, or null if setFormFieldsColorDependencyCriterias was never called or
     * was given null.
     */
    public List<FieldOption> getFormFieldsColorDependencyCriterias() {
        return formFieldsColorDependencyCriterias;
    }

    public void setRestrictToCaps(Integer restrictToCaps) {
        this.restrictToCaps = restrictToCaps;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setDecimalValueLimit(Integer decimalValueLimit) {
        this.decimalValueLimit = decimalValueLimit;
    }

    /**
     * Returns 0 when setDependencyType has never been called, since the field is a primitive int.
     */
    public int getDependencyType() {
        return dependencyType;
    }

    /**
     * All four start null. Of these, only readOnly has a derived getter, isReadOnly; the others
     * are returned raw.
     */
    private Integer readOnly;
    private String mappedColumn;
    private Boolean noDefaultValue;
    private Boolean tempLocationEnabled;

    public Boolean getIdentifier() {
        return identifier;
    }

    /**
     * The spec's read-only condition; 1 means the value may not be changed.
     */
    public Integer getReadOnly() {
        return readOnly;
    }

    /**
     * Any Integer is stored, but isReadOnly reports true only for exactly 1, so 0, 2 and null all
     * read as not read-only.
     */
    public void setReadOnly(Integer readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Never null: an unset read-only condition reads as false.
     */
    public Boolean isReadOnly() {
        // Short-circuit order matters: readOnly == 1 unboxes, so checking for null first keeps an
        // unset value from throwing. For example, 1 gives true and 2 gives false.
        return readOnly != null && readOnly == 1;
    }

    public String getMappedColumn() {
        return mappedColumn;
    }

    public void setMappedColumn(String mappedColumn) {
        this.mappedColumn = mappedColumn;
    }

    /**
     * Returned raw, so it may be null when no value was set, and unboxing that in a condition
     * throws NullPointerException.
     */
    public Boolean getNoDefaultValue() {
        return noDefaultValue;
    }

    public void setNoDefaultValue(Boolean noDefaultValue) {
        this.noDefaultValue = noDefaultValue;
    }

    /**
     * As with getNoDefaultValue, the boxed value comes back unchanged and may be null.
     */
    public Boolean getTempLocationEnabled() {
        return tempLocationEnabled;
    }

    public void setTempLocationEnabled(Boolean tempLocationEnabled) {
        this.tempLocationEnabled = tempLocationEnabled;
    }

}
