package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SectionSpecDao2;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionFieldValue;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Activity that builds a form's field list, including repeatable sections, and keeps field values,
 * filtering criteria, focus and attachment buttons in step as the user edits.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {

    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private IndexedDatePickerDialog commonHelper;
    WorkFlowStatusDao formRepository;
    private WorkAttachmentFormMappingDao attachmentMappingDao;
    private EntityStore entityRepository;
    private EmployeeRepository departmentLookup;
    private CustomerRepository customerRepository;
    private FieldsDao entityDb;
    private SectionFileDao sectionFileDao;
    private SettingsCache preferenceStore;
    private ArrayList<ViewField> fieldList; // Fields shown on the form
    private ArrayList<FieldValue> fields; // Saved values of the form's fields
    private ListFilterDao assignmentRepository;
    private VisibilityCriteriaDao calculator;
    private Handler uiHandler;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean hasFieldMappings;

    private ViewField pendingField2;
    private long localFormId;
    AlertDialog alertDialog;

    boolean busy = false;

    private long formSpecId;
    private String exportFileName;
    private View currentView;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;

    private WorkFlowSpecDao workFlowSpecDao;
    private SectionSpecDao2 sectionSpecRepository;
    private SectionFieldDao sectionFieldDao;
    private FieldSpecStore2 fieldSpecDao;
    private ViewField pendingField;

    SaveTiming saveTiming;
    // -1 means no selection is remembered; refreshAfterDelay resets it to -1 after every rebuild.
    int lastSelectedIndex = -1;
    boolean autoSave = true;

    boolean captureLocationInUpdate;

    // Spinner selection callbacks are counted in currentRowIndex, and a callback is handled only
    // once the count exceeds currentSectionIndex. For example, with currentSectionIndex 3 the
    // first three callbacks are ignored and the fourth is handled. Both counters return to 0 after
    // a handled selection.
    int currentSectionIndex = 0;
    int currentRowIndex = 0;

    // Maps a section spec id to its child field specs. Sections with no entry get no rows from
    // populateSectionRows.
    private HashMap<Long, List<SectionFieldSpec>> childFieldsByParent;
    private List<SectionSpec2> effortRows;
    private boolean isLoading;
    private Context context;
    private boolean canEditAfterSave;
    private boolean canEditBeforeSave;
    private boolean allowMultiPick;
    private boolean editMode;
    boolean allowEmptyValues = true;
    private View activeEditView;
    private boolean focusRefreshPending;

    Context context2;


    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }



    // Only onTextChanged acts. It re-syncs dependent values on every keystroke unless a camera
    // capture is in progress.
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable e) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int beginIndex, int count) {
            if (!cameraCaptureInProgress) {
                syncDependentValues(false);
            }
        }
    }

    private static enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    // Codes stored as a field's subViewId to record which attachment button holds focus.
    // updateButtonStates matches on them, so the four values must stay distinct.
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;

    // Builds one ViewField per form field, then places one SectionViewField per section among them
    // by display order.
    @SuppressLint("UseSparseArrays")
    public ArrayList<ViewField> buildEffortList(List<FieldSpec> formFields) {
        // Each section adds exactly one entry, so this capacity fits the whole result.
        ArrayList<ViewField> Fields = new ArrayList<ViewField>(
                formFields.size() + effortRows.size());
        {
            for (FieldSpec dto : formFields) {
                ViewField viewField = new ViewField();
                viewField.setFormSpecId(dto.getFormSpecId());
                viewField.setFieldSpecId(dto.getFieldSpecId());
                viewField.setLocalFormId(localFormId);
                viewField.setType(dto.getType());
                viewField.setTypeExtra(dto.getTypeExtra());
                viewField.setComputed(dto.getComputed());
                viewField.setEnabledBarcode(dto.getBarcodeField());
                viewField.setFormula(dto.getFormula());
                viewField.setSelector(dto.getSelector());
                viewField.setLabel(dto.getLabel());
                viewField.setIdentifier(dto.getIdentifier());
                viewField.setRequired(dto.getRequired());
                viewField.setDisplayOrder(dto.getDisplayOrder());
                viewField.setPageId(dto.getPageId());
                viewField.setVisible(dto.getVisible());
                viewField.setEditable(dto.getEditable());
                viewField.setRemoteField(dto.getRemoteField());
                viewField.setMinValue(dto.getMinValue());
                viewField.setMaxValue(dto.getMaxValue());
                viewField.setDefaultField(dto.getDefaultField());
                int black = getResources().getColor(R.color.black);
                viewField.setColor(black);
                viewField.setFieldSpecUniqueId(dto.getUniqueId());
                viewField.setTypeExtraForm(dto.getFieldTypeExtraForm());
                viewField.setSearchableField(dto.getSearchableField());

                // An identifier field that is not visible for clients keeps its current setting
                if (dto.getIdentifier() != null && dto.getIdentifier() == true) {
                    if (dto.getVisibleForClient() != null && dto.getVisibleForClient())
                        viewField.setVisibleForClient(true);
                } else
                    viewField.setVisibleForClient(false);

                // Saved results are applied first. A value found by the default lookup below then
                // overwrites the local value, remote value and colour.
                applyResultsToFields(viewField, fields);

                FieldValue valueByDefault = entityDb
                        .getFieldForFormBySpecDefault(localFormId, dto.getFieldSpecId());

                if (valueByDefault != null) {
                    viewField.setLocalValue(valueByDefault.getLocalValue());
                    viewField.setRemoteValue(valueByDefault.getRemoteValue());
                    viewField.setColor(valueByDefault.getColor());
                }

                // Visibility criteria are looked up only when canEditAfterSave is set. Otherwise
                // the dependency flags keep their defaults. Top-level fields use kind 1 here, and
                // section fields use kind 2 in populateSectionRows.
                if (canEditAfterSave) {
                    boolean existsForField = this.calculator.existsForField(viewField, 1);
                    viewField.setVisibilityDependsOnOtherFields(existsForField);
                    if (viewField.isVisibilityDependsOnOtherFields()) {
                        viewField.setVisibilityCriterias(this.calculator.findForField(viewField, 1));
                    }
                    viewField.setVisibilityOfOtherFieldsDependsOnThis(
                            calculator.existsForTarget(formSpecId, viewField.getSelector()));
                }
                // Filtering dependencies are looked up only when canEditBeforeSave is set.
                if (canEditBeforeSave) {
                    viewField.setFilteringDependsOnOtherFields(
                            assignmentRepository.hasCriteriaOfType(viewField, 1));
                    viewField.setFilteringOfOtherFieldsDependsOnThis(assignmentRepository
                            .hasCriteriaForField(formSpecId, viewField.getSelector()));
                }
                //initialize the field as visible and enabled
                viewField.setItEnabledByCriteria(true);
                viewField.setItVisibleByCriteria(true);
                Fields.add(viewField);
            }

            // Insert each section before the first field with a higher display order
            for (SectionSpec2 sectionDto : effortRows) {
                SectionViewField sectionField = new SectionViewField();
                sectionField.setSectionSpecId(sectionDto.getId());
                sectionField.setSectionTitle(sectionDto.getTitle());
                sectionField.setMinEntries(sectionDto.getMinEntries());
                sectionField.setMaxEntries(sectionDto.getMaxEntries());
                sectionField.setInstanceNumbering(sectionDto.getInstanceNumbering());
                sectionField.setDisplayOrder(sectionDto.getDisplayOrder());
                sectionField.setCollapsed(false);
                sectionField.setPageId(sectionDto.getPageId());
                List<Integer> instanceList = sectionFieldDao.getInstanceIds(localFormId,
                        sectionDto.getId());
                // Pads the saved instances up to minEntries, numbering new ones from the current
                // count. For example, one saved instance with minEntries 3 adds instances 1 and 2.
                for (int i = instanceList.size(); i < sectionField.getMinEntries(); i++) {
                    instanceList.add(i);
                }
                // Linked maps keep instances in the order they are added, which is the order of
                // instanceList.
                sectionField
                        .setInstanceFieldsMap(new LinkedHashMap<Integer, List<SectionViewField>>());
                sectionField.setInstanceFieldsViewMap(new LinkedHashMap<Integer, View>());
                for (int index : instanceList) {
                    populateSectionRows(sectionField, index);
                }
                int insertIndex = -1;
                int fieldCount = Fields.size();
                // The comparison is strict, so a section goes after fields with an equal display
                // order. For example, fields with orders 1, 2, 2, 5 and a section with order 2
                // give index 3, just before 5. Sections already inserted are counted too, so
                // sections with equal orders keep their input order.
                for (int i = 0; i < fieldCount; i++) {
                    if (Fields.get(i).getDisplayOrder() > sectionField.getDisplayOrder()) {
                        insertIndex = i;
                        break;
                    }
                }
                if (insertIndex == -1) {
                    Fields.add(sectionField);
                } else {
                    Fields.add(insertIndex, sectionField);
                }
            }
        }

        return Fields;
    }




    // Fills each filtering criteria of the field with the current value of the field it refers to
    protected List<FilterCriteria> loadDependentValues(final ViewField viewField, final int criteriaType, Integer instanceId) {
        // Values are synced first so the criteria below read the current field contents.
        syncDependentValues(false);

        List<FilterCriteria> dependentValues = assignmentRepository.getCriterias(formSpecId, viewField.getFieldSpecId(), criteriaType);
        if (dependentValues != null) {
            for (FilterCriteria dependentValue : dependentValues) { // For each criteria
                String otherLabel = dependentValue.getFieldLabel();
                if (!TextUtils.isEmpty(otherLabel)) {
                    ViewField targetField = findFieldByLabel(otherLabel, instanceId);
                    String sourceValue = null;
                    // When no field matches the label, sourceValue stays null and the criterion's
                    // value is cleared.
                    if (targetField != null) {
                        switch (targetField.getType()) {
                            // Types 7 and 15 store a local row id. It is converted to the id the
                            // criteria compare against: the customer's remote id or the employee
                            // id.
                            case 7:
                                if (!TextUtils.isEmpty(targetField.getLocalValue())) {
                                    sourceValue = "" + customerRepository.getRemoteId(Long.parseLong(targetField.getLocalValue()));
                                }
                                break;
                            case 3:
                            case 4:
                            case 11:
                                sourceValue = targetField.getRemoteValue();
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(targetField.getLocalValue())) {
                                    sourceValue = "" + departmentLookup.getEmpIdOfRowId(Long.parseLong(targetField.getLocalValue()));
                                }
                                break;
                            // The remote entity id is used only when the field has a value and
                            // both the entity field spec and the field spec (form or section) are
                            // of type 14. The break sits inside the if, so any other case drops
                            // into default.
                            case 14: {
                                EntityFieldSpecStore entityFieldSpecStore = EntityFieldSpecStore
                                        .getInstance(getApplicationContext());
                                Attribute entityFieldSpec = entityFieldSpecStore
                                        .findIdentifier(dependentValue.getEntityFieldSpecId());
                                FieldSpec fieldSpec = FieldSpecStore.getInstance(
                                        getApplicationContext()).getSpec(dependentValue.getFieldSpecId());
                                SectionFieldSpec formFieldSpec = FieldSpecStore2.getInstance(
                                        getApplicationContext()).getById(dependentValue.getFieldSpecId());
                                if (!TextUtils.isEmpty(targetField.getLocalValue())
                                        && (entityFieldSpec.getType() == 14)
                                        && ((fieldSpec != null && fieldSpec.getType() == 14) || (formFieldSpec != null && formFieldSpec
                                        .getType() == 14))) {
                                    sourceValue = "" + entityRepository.getRemoteId(Long.parseLong(targetField.getLocalValue()));
                                    break;
                                }
                            }
                            // not an entity reference: falls through to the default formatting
                            default:
                                sourceValue = formatFieldValue(targetField);
                                break;
                        }
                    }
                    // The value is set even when null, so a stale value from an earlier run never
                    // survives.
                    dependentValue.setValue(sourceValue);
                }


            }
        }
        // Null when the repository has no criteria for this field and type.
        return dependentValues;
    }

    // Asks for remarks and passes them on to the chosen workflow action
    void showRemarksDialog(final long status) {
        // exportFileName carries the typed remarks and is cleared so an earlier entry is not
        // reused.
        exportFileName = "";
        final EditText input = new EditText(this);
        AppUtils.styleInputField(input, getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Remarks")
                .setMessage(R.string.workflow_remarks_label).setView(input)
                .setPositiveButton(R.string.workflow_remarks_submit_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                exportFileName = input.getText().toString();
                                if (status == 1L) {
                                    submitApproval(exportFileName);
                                } else if (status == -1L) {
                                    submitRejection(exportFileName);
                                } else if (status == 2L) {
                                    recordResubmission(exportFileName);
                                } else if (status == 3L) {
                                    recordCancellation(exportFileName);
                                }
                            }
                        })
                .setNegativeButton(R.string.workflow_remarks_cancel_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        // Touching outside does not close the dialog, so it ends through one of its buttons or
        // Back.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The form is rebuilt for the new tab before dependent values are synced against it.
        populateForm(false, true, RefreshSource.FromNormal, false);
        syncDependentValues(false);
    }

    // Moves the pending focus target to the field after viewField. When there is no next field,
    // nothing changes on screen.
    void onFieldFocused(View view, ViewField viewField) {
        ViewField nextField = findNextField(viewField);
        pendingField = nextField;
        pendingField2 = pendingField;
        // The keyboard is hidden only when the next field's view is not an EditText, because an
        // EditText will take the input itself.
        if (pendingField != null) {
            if (pendingField.getView() != null
                    && !(pendingField.getView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            focusActiveField();
        }
    }

    void bindEditorAction(final EditText editText, final ViewField viewField) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                activeEditView = editText;
                onFieldFocused(v, viewField);
                // Returning true consumes the editor action, so the keyboard's default action does
                // not also run.
                return true;
            }
        });
    }
    void bindSpinnerSelection(final Spinner spinner, final ViewField viewField) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                syncDependentValues(false);
                validateFields();
                // For type 24, each dependent criterion with an empty value clears its target
                // field. A target that is not a top-level field is looked up as a section field
                // and cleared within its section.
                if (viewField.getType() == 24) {

                    List<CustomerFilterCondition> dependentCriterias = CustomerFilteringCriteriaDao
                            .getInstance(context)
                            .getCriteriasByFormAndExpression(viewField.getSelector(),
                                    viewField.getFormSpecId());
                    if (dependentCriterias != null) {
                        for (CustomerFilterCondition criteria : dependentCriterias) {
                            if (TextUtils.isEmpty(criteria.getValue())) {
                                Long dependentFieldSpecId = criteria.getFieldSpecId();
                                ViewField dependentViewField = findFieldById(dependentFieldSpecId);
                                if (dependentViewField != null) {
                                    dependentViewField.setLocalValue(null);
                                } else {
                                    SectionFieldSpec dependentFieldSpec = fieldSpecDao
                                            .getById(dependentFieldSpecId);
                                    clearValueById(dependentFieldSpecId,
                                            dependentFieldSpec.getSectionSpecId());
                                }
                            }
                        }
                    }
                }
                currentRowIndex++;
                // Selections made while the form is being built are not user choices
                if (currentRowIndex > currentSectionIndex) {
                    AppUtils.hideKeyboard(arg1, context);
                    // Posted so the form is rebuilt after this selection callback returns, not
                    // while the spinner is still dispatching it.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean save = autoSave;
                            currentSectionIndex = 0;
                            currentRowIndex = 0;
                            pendingField = viewField;
                            refreshAfterDelay(RefreshSource.FromNormal);
                            focusActiveField();
                            loadAttachments(viewField);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    // Shows a loading message, then rebuilds the form after 250 ms and clears pending focus and
    // selection state.
    void refreshAfterDelay(final RefreshSource refreshAction) {
        showAlertMessage(getString(R.string.loading));
        // The Thread serves only as a Runnable. Its run() executes on the handler's thread and no
        // thread is started.
        uiHandler.postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                populateForm(true, false, refreshAction, false);
                dismissConfirmDialog();
                focusRefreshPending = false;
                lastSelectedIndex = -1;
            }
        }), 250);

    }

    // Valid results turn the field black and Invalid turns it red. Any other result keeps the
    // current colour but still repaints.
    void applyValidationColor(EffortApplication.ValidationResult valResult, ViewField field) {
        if (valResult == EffortApplication.ValidationResult.ValidWithData
                || valResult == EffortApplication.ValidationResult.ValidWithoutData) {
            int black = getResources().getColor(R.color.black);
            field.setColor(black);
        } else if (valResult == EffortApplication.ValidationResult.Invalid) {
            int red = getResources().getColor(R.color.red);
            field.setColor(red);
        }
        colorField(field);
    }

    // Builds the child fields of one section instance and stores them under instanceId, replacing
    // any list already stored there.
    public void populateSectionRows(SectionViewField parentField, int instanceId) {
        List<SectionViewField> viewFields = new ArrayList<SectionViewField>();
        List<SectionFieldSpec> childFields = childFieldsByParent
                .get(parentField.getSectionSpecId());
        if (childFields == null) {
            return;
        }
        for (SectionFieldSpec childSpec : childFields) {
            SectionViewField childField = new SectionViewField();
            childField.setFormSpecId(childSpec.getFormSpecId());
            childField.setFieldSpecId(childSpec.getFieldSpecId());
            childField.setLocalFormId(localFormId);
            childField.setSectionInstanceId(instanceId);
            childField.setSectionSpecId(parentField.getSectionSpecId());

            childField.setType(childSpec.getType());
            childField.setTypeExtra(childSpec.getTypeExtra());
            childField.setComputed(childSpec.getComputed());
            childField.setEnabledBarcode(childSpec.getBarcodeField());
            childField.setFormula(childSpec.getFormula());
            childField.setSelector(childSpec.getSelector());
            childField.setLabel(childSpec.getLabel());
            childField.setIdentifier(childSpec.getIdentifier());
            childField.setRequired(childSpec.getRequired());
            childField.setDisplayOrder(childSpec.getDisplayOrder());
            childField.setVisible(childSpec.getVisible());
            childField.setEditable(childSpec.getEditable());
            childField.setRemoteField(childSpec.getRemoteField());
            childField.setMinValue(childSpec.getMinValue());
            childField.setMaxValue(childSpec.getMaxValue());
            childField.setDefaultField(childSpec.getDefaultField());
            int black = getResources().getColor(R.color.black);
            childField.setColor(black);
            childField.setCollapsed(false);
            childField.setFieldSpecUniqueId(childSpec.getUniqueId());
            childField.setTypeExtraForm(childSpec.getFieldTypeExtraForm());

            SectionFieldValue sectionValue = sectionFieldDao.getFieldsBySpecInstance(localFormId,
                    childSpec.getFieldSpecId(), instanceId);
            // The first matching source wins: the saved section value, then field mapping, then
            // allowed options, then type defaults. The mapping and options branches fill a value
            // only in edit mode, and the later sources are not tried when one of them matches.
            if (sectionValue != null) {

                childField.setLocalValue(sectionValue.getLocalValue());
                childField.setRemoteValue(sectionValue.getRemoteValue());
                childField.setColor(sectionValue.getColor());
            } else if (hasFieldMappingCriteriaEnabled && hasFieldMappings
                    && isInSelectedChoices(childField, 2)) {
                if (editMode)
                    setFieldValue(childField, 2);
            } else if (allowMultiPick && isInAllowedOptions(childField, 2)) {
                if (editMode)
                    loadLookupValue(childField, 2);
            } else {
                if (childField.getType() == 7) {
                    if (editMode) {
                        // The customer comes from the intent only for these actions and only when
                        // the extra is present.
                        if (("fill".equals(getIntent().getAction())
                                || "fillforcustomers".equals(getIntent().getAction()))
                                && getIntent().hasExtra("localCustomerIdForJob")) {
                            Long localIdCustomer = getIntent().getLongExtra(
                                    "localCustomerIdForJob", 0);
                            if (null != localIdCustomer) {
                                childField.setLocalValue(localIdCustomer.toString());
                            }
                        }
                        // Here the intent carries a remote customer id. Both the local id and the
                        // remote id are set so the field is complete without another lookup.
                        if ("fillFormForActivity".equals(getIntent().getAction())
                                && getIntent().hasExtra("customer_id")) {
                            long customerId = getIntent().getLongExtra("customer_id",
                                    0);
                            String localId = customerRepository.getLocalIdByRemoteId(customerId)
                                    .toString();
                            childField.setLocalValue(localId);
                            childField.setRemoteValue("" + customerId);
                        }

                    }

                } else if (editMode && childField.getType() == 3
                        && childField.isDefaultField()
                        && childField.getFormula().equals("today")) {
                    String date = AppUtils.todayString();
                    childField.setRemoteValue(date);
                } else if (editMode && childField.getType() == 11
                        && childField.isDefaultField()
                        && childField.getFormula().equals("now")) {
                    // Formats the current time as hours and minutes on a 24-hour clock, so 2:05 pm
                    // gives "14:05".
                    Date date = currentHourMinute();
                    SimpleDateFormat format2 = new SimpleDateFormat(
                            "HH:mm"); // 24-hour
                    String currentTime = format2.format(date);
                    childField.setRemoteValue(currentTime);
                } else if (editMode && childField.getType() == 19
                        && childField.isDefaultField()
                        && childField.getFormula().equals("now")) {
                    String time24 = DateUtils2.nowTime();
                    childField.setRemoteValue(time24);

                }
            }
            // Types 12 and 13 always get an answer record. When none is stored, an unsaved one is
            // created for this form, field and instance.
            if (childSpec.getType() == 12 || childSpec.getType() == 13) {
                AnswerRecord typeRecord = this.sectionFileDao.findByFieldSpecAndInstance(
                        childField.getFieldSpecId(), childField.getLocalFormId(), instanceId);
                if (typeRecord == null) {
                    typeRecord = new AnswerRecord();
                    typeRecord.setLocalFormId(localFormId);
                    typeRecord.setFieldSpecId(childSpec.getFieldSpecId());
                    typeRecord.setInstanceId(instanceId);
                }
                if (!TextUtils.isEmpty(typeRecord.getFilePath())) {
                    File file = new File(typeRecord.getFilePath());
                    final String message = "File is missing at path " + typeRecord.getFilePath()
                            + " for " + childField.getLabel();
                    // A missing file is reported on the UI thread, and the path is cleared on the
                    // record attached to the field.
                    if (!file.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }));
                        typeRecord.setFilePath(null);
                    }
                }
                childField.setAnswerRecord(typeRecord);

            }
            if (canEditAfterSave) {
                childField.setVisibilityDependsOnOtherFields(calculator.existsForField(childField, 2));
                if (childField.isVisibilityDependsOnOtherFields()) {
                    childField.setVisibilityCriterias(calculator.findForField(childField, 2));
                }
                childField.setVisibilityOfOtherFieldsDependsOnThis(calculator.existsForTarget(formSpecId,
                        childField.getSelector()));
            }
            if (canEditBeforeSave) {
                childField.setFilteringDependsOnOtherFields(assignmentRepository
                        .hasCriteriaOfType(childField, 2));
                childField.setFilteringOfOtherFieldsDependsOnThis(assignmentRepository
                        .hasCriteriaForField(formSpecId, childField.getSelector()));
            }
            //initialize the field as visible and enabled
            childField.setItEnabledByCriteria(true);
            childField.setItVisibleByCriteria(true);
            viewFields.add(childField);
        }
        parentField.getInstanceFieldsMap().put(instanceId, viewFields);
    }

    // Attachment controls are hidden when there is neither a local path nor a media id. View is
    // enabled only with a local path. A labelView of 0, operation 2 or a remoteField of 1 makes
    // delete, capture and pick read-only.
    void updateButtonStates(ViewField field, int operation) {
        LinearLayout layout = (LinearLayout) field.getView();
        MediaAttachment att = field.getFile();
        LinearLayout layout2 = (LinearLayout) layout.findViewById(R.id.edit_controls_layout);
        Button btnView = (Button) layout.findViewById(R.id.view_button);
        Button btnRecord = (Button) layout.findViewById(R.id.delete_button);
        Button btnCapture = (Button) layout.findViewById(R.id.capture_button);
        Button btnPick = (Button) layout.findViewById(R.id.pick_button);

        if (att == null
                || (TextUtils.isEmpty(att.getFilePath()) && att
                .getMediaId() == null)) {
            layout2.setVisibility(View.GONE);
        } else {
            layout2.setVisibility(View.VISIBLE);
            btnView.setEnabled(!TextUtils.isEmpty(att.getFilePath()));
            if ((field.getLabelView() != null && field.getLabelView() == 0)
                    || operation == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
                btnRecord.setEnabled(false);
            } else {
                btnRecord.setEnabled(true);
            }
            layout2.setVisibility(View.VISIBLE);
        }
        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || operation == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            btnCapture.setEnabled(false);
            btnPick.setEnabled(false);
        } else {
            btnCapture.setEnabled(true);
            btnPick.setEnabled(true);
        }
        // Pick is also disabled whenever the "pickFromGallary" preference is false, which
        // overrides the check above. It defaults to true when the preference is unset.
        boolean imageFromGallery = preferenceStore.getBoolean("pickFromGallary", true);
        if (imageFromGallery == false)
            btnPick.setEnabled(false);


        int textColor = field.getColor();
        btnView.setTextColor(textColor);
        btnRecord.setTextColor(textColor);
        btnCapture.setTextColor(textColor);
        btnPick.setTextColor(textColor);

        // Re-attach the pending focus target to the matching button of the new view
        int buttonId;
        // After a rebuild, the pending subview still points at a button of the old layout. It is
        // re-pointed to the button with the same role in the new layout before focus is restored.
        if (pendingField != null && field.equals(pendingField)
                && pendingField.getSubView() != null && pendingField.getSubViewId() != null) {
            buttonId = pendingField.getSubViewId();
            if (buttonId == viewAction) {
                this.pendingField.setSubView(btnView);
                field.setSubView(btnView);
            } else if (buttonId == deleteAction) {
                this.pendingField.setSubView(btnRecord);
                field.setSubView(btnRecord);
            } else if (buttonId == captureAction) {
                this.pendingField.setSubView(btnCapture);
                field.setSubView(btnCapture);
            } else if (buttonId == pickAction) {
                this.pendingField.setSubView(btnPick);
                field.setSubView(btnPick);
            }

            focusActiveField();
        }
    }

    // An empty name shows a placeholder built from the employee label. The default label
    // "Employee" gives "Pick a employee".
    void updatePickButton(ViewField field, int mode,
                          String employeeName) {
        Button btnPick = (Button) field.getView();
        departmentLookup.getEmployeeUnderIds();
        if (TextUtils.isEmpty(employeeName))
            employeeName = "Pick a "
                    + preferenceStore.getPlainText("label_employee_singular",
                    "Employee").toLowerCase();
        btnPick.setText(employeeName);
        // The same read-only rule as the attachment buttons applies: a labelView of 0, mode 2 or a
        // remoteField of 1 disables the button.
        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || mode == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1))
            btnPick.setEnabled(false);
        else
            btnPick.setEnabled(true);

        colorField(field);
    }


}
