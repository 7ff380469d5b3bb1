package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeGroupMappingDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore;
import in.dorsanex.effortplus.dao.FilteringCriteriaStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.EmployeeCondition;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

    /**
     * The sentinel -1 marks the absence of a local id.
     */
    public static Long NO_LOCAL_ID = -1L;


    // Dependencies -------

    private Context context;
    Context appContext;
    private Handler uiHandler;
    private SettingsCache appSettings;
    private EmployeeRepository employeeRepository;

    private CustomerRepository customerStore;
    private EmployeeGroupMappingDao employeeGroupMappings;
    private FormDao formDao;
    private FormFileDao mediaStore;
    private CustomerTypeDao customerTypeLookup;
    private FieldValueSpecStore blobStore;
    private EntityStore entityStore;
    private EntityFieldSpecStore entityFieldSpecStore;
    private WorkStatusDao workStatusDao;
    private Work work;
    private SharingMappingDao sharingMappingDao;
    private CustomerFieldConfigDao customerFieldConfigDao;
    private LocationsDao locationsDao;
    CustomEntitySpecDao customEntitySpecDao;

    // Internal state --------------------

    private long formId;

    private long parentId;

    private long currentStart;

    private boolean allowEditing;

    private boolean editMode;

    private boolean awaitingResult;

    private boolean refreshInProgress;

    private boolean captureLocationOnUpdate;

    boolean silentSave;

    private Integer captureAction = 3;
    private Integer deleteAction = 2;

    LinearLayout.LayoutParams fieldLayoutParams;

    /** Text to display in yes/no drop down. */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};

    HashMap<String, FilterResult> cachedFilteringResults; // cached filter results, keyed by field selector

    private ArrayList<ViewField> allEfforts;

    private ArrayList<ViewField> fields;

    class FieldOrderComparator implements Comparator {
        /**
         * Ascending by sort order. Explicit comparisons avoid narrowing a long difference to an
         * int.
         */
        public int compareFields(ViewField first, ViewField second) {
            long firstOrder = first.getSortOrder();
            long secondOrder = second.getSortOrder();
            if (firstOrder > secondOrder) {
                return 1;
            }
            if (firstOrder < secondOrder) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareFields((ViewField) o1, (ViewField) o2);
        }
    }

    /**
     * A no-op watcher, so a subclass overrides only the callbacks it needs.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    public void clearMissingFiles() {
        if (allEfforts == null)
            return;
        for (ViewField field : allEfforts) {
            // Only fields of type 12 or 13 carry a file to check.
            if (field.getType() != 12 && field.getType() != 13)
                continue;

            MediaAttachment file = field.getFile();
            // A local attachment record is removed only when its path is set, the file is gone
            // from disk, and it has no media id (null or -1).
            if (file != null && !TextUtils.isEmpty(file.getPath()) && !new File(file.getPath()).exists()
                    && (file.getMediaId() == null || file.getMediaId() == -1)) {
                mediaStore.deleteFormFileByField(field.getFieldSpecId(), field.getLocalFormId(), false);
            }
        }
    }

    /** Collects the labels of invalid warning-only fields; stops silently if any other field is invalid. */
    @Override
    public void onActionRequested(int action) {
        // Only work forms are validated and acted on here. With any other context the request is
        // ignored.
        if (context instanceof WorkActivity || context instanceof FollowupWorkActivity) {
            resetState();
            StringBuilder warnings = new StringBuilder();
            // The count starts at 1, so count > 1 means at least one warning line was collected.
            int count = 1;
            for (ViewField field : fields) {
                if (validateField(field, true, true) == EffortApplication.ValidationResult.Invalid) {
                    // Invalid fields with mandatory type 2 only warn. Those without a display name
                    // add no line but still do not block the action.
                    if (field.getMandatoryType() != null && field.getMandatoryType().intValue() == 2) {
                        if (!TextUtils.isEmpty(field.getDisplayName())) {
                            warnings.append(" * " + field.getDisplayName() + "\n");
                            count++;
                        }
                        continue;
                    }
                    // Any other invalid field ends the request without a dialog and without
                    // performing the action.
                    return;
                }
            }
            if (count > 1) {
                showValidationWarning(warnings, action, 1, false);
                return;
            }
            performAction(action);
        }
    }


    // spinnerCount counts the spinners being set up and rowIndex the selection events they fire;
    // a refresh runs only once the events outnumber the spinners
    int spinnerCount = 0;
    int rowIndex = 0;

    /**
     * Index 2 in yesNoOptions, so an empty yes/no field shows "No".
     */
    private int defaultYesNoIndex = 2;
    private String emptyText = "";

    AlertDialog dialog;

    private View footerView;

    private ViewField activeField;

    private ViewField lastField;

    private boolean autoRefreshOnLocationAll;

    private boolean autoRefreshOnLocation;

    private boolean hasDependencies;

    private ArrayList<String> errorMessages;

    private boolean focusOnPhotoFields;

    void onFieldFocused(View view, ViewField field) {
        // Focus moves to the field after the given one, which is kept as both the active and the
        // last field. At the end of the list nothing is focused.
        activeField = findNextField(field);
        lastField = activeField;
        if (activeField != null) {

            // The soft keyboard is hidden when the next field is not a text box, so it does not
            // cover a spinner or button.
            if ((activeField.getView() != null) && !(activeField.getView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            focusActiveField();
        }
    }

    /** Adds action listeners to move the focus to the next field on keyboard Next press */
    public void bindEditorAction(EditText view, final ViewField field) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //enter next field on Next press
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    footerView = view;
                    onFieldFocused(v, field);
                    // Returning true consumes the Next action, so the default focus move does not
                    // run as well.
                    return true;
                }

                return false;
            }
        });

    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /** Loads the form fields and adds a view for each one. */
    public void renderFields(LinearLayout container) {

        loadFormFields();
        // Views are added in the order of changedFields, each starting from its formatted value.
        for (ViewField field : changedFields) {
            addFieldView(field, container, null, formatFieldValue(field));
        }

    }
    private ArrayList<ViewField> changedFields = new ArrayList<>();

    //region spinners
    void bindSpinnerListener(Spinner spinner, final ViewField field) {

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                {
                    resetState();

                    // A type 24 selection rechecks every filter condition that has an empty value.
                    // A linked field whose customer no longer exists with the picked customer type
                    // is cleared. The remote value must parse as an int, and the linked local
                    // value as a long.
                    if (field.getType() == 24) {

                        List<CustomerFilterCondition> filterConditions = CustomerFilteringCriteriaDao.getInstance(context).getCriteriasByFormAndExpression(field.getSelector(), field.getFormSpecId());

                        if(filterConditions != null) {
                            for (CustomerFilterCondition filterCondition : filterConditions) {
                                if (TextUtils.isEmpty(filterCondition.getValue())) {
                                    Long fieldSpecId = filterCondition.getFieldSpecId();
                                    ViewField otherField = findFieldById(fieldSpecId);
                                    if (otherField != null) {
                                        if (otherField.getLocalValue() != null) {
                                            if (!TextUtils.isEmpty(field.getRemoteValue())) {

                                                Integer anInt = Integer.parseInt(field.getRemoteValue());

                                                if (!customerStore.existsWithCustomerType(Long.parseLong(otherField.getLocalValue()), anInt)) {
                                                    otherField.setLocalValue((String) null);

                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (field.getType() == 31) {

                        List<EmployeeCondition> criteriaList = FilteringCriteriaStore.getInstance(context).getCriteriaByFormAndReference(field.getSelector(), field.getFormSpecId());

                        if (criteriaList != null) {
                            for (EmployeeCondition condition : criteriaList) {
                                if (TextUtils.isEmpty(condition.getValue())) {
                                    Long fieldSpecId = condition.getFieldSpecId();
                                    ViewField otherField = findFieldById(fieldSpecId);

                                    if (otherField != null) {
                                        if (otherField.getLocalValue() != null) {
                                            if (!TextUtils.isEmpty(field.getRemoteValue())) {
                                                boolean exitsInMap = employeeGroupMappings.isMapped(
                                                        employeeRepository.getEmployeeType(Long.parseLong(otherField.getLocalValue())).longValue(),
                                                        Integer.parseInt(field.getRemoteValue()));
                                                // Condition 0 clears the linked employee when their
                                                // employee type is not mapped to the picked group.
                                                // Any other condition clears it when the type is
                                                // mapped.
                                                if (condition.getCondition() == 0) {
                                                    //If not in map
                                                    if (!exitsInMap)
                                                        otherField.setLocalValue((String) null);
                                                } else {
                                                    //If in map
                                                    if (exitsInMap)
                                                        otherField.setLocalValue((String) null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rowIndex = rowIndex + 1;

                    // The first selection events come from the update methods calling setSelection
                    // during setup, and they are absorbed here. Only once rowIndex exceeds
                    // spinnerCount is a selection treated as a user change that starts a refresh.
                    if (rowIndex > spinnerCount) {
                        AppUtils.hideKeyboard(view, context);
                        // Posting defers the refresh until the current selection callback has
                        // returned, so the views are not rebuilt while the spinner is still
                        // dispatching.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Both counters go back to zero before the refresh, because the
                                // refresh rebuilds the spinners and their setup selections have to
                                // be absorbed again from a clean count.
                                spinnerCount = 0;
                                rowIndex = 0;
                                activeField = field;
                                refreshLater(RefreshSource.FromNormal);
                                // Selecting a field whose skeleton spec id equals RELOAD_SPEC_ID
                                // also refills the form from the record, after the refresh has
                                // been scheduled.
                                if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnNames.RELOAD_SPEC_ID)) {
                                    fillFormFromRecord();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // nothing to do
            }
        });
    }
    //endregion

    void refreshLater(RefreshSource source) {
        // Once the fragment has no context, no refresh is scheduled.
        if (context != null) {
            showProgressDialog(context.getString(in.dorsanex.effortaeoncredit.R.string.loading));
            // The Thread is used only as a Runnable. Its run() executes on the handler's thread
            // after 250 ms, not on a new thread, which leaves time for the progress dialog to
            // appear first.
            uiHandler.postDelayed(new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshFields(true, false, source);
                    hideProgressDialog();
                    refreshInProgress = false;
                }
            }), 250L);
        }
    }

    void saveForm(Form form) {
        // The creator is filled in only when missing, so re-saving keeps the original creator. The
        // modifier and modified time are overwritten on every save.
        if (form.getCreatedById() == null) {
            form.setCreatedById(appSettings.getLongOrNull("employeeId"));
        }
        if (TextUtils.isEmpty(form.getCreatedByName())) {
            form.setCreatedByName(appSettings.getString("employeeName"));
        }
        form.setModifiedById(appSettings.getLongOrNull("employeeId"));
        form.setModifiedByName(appSettings.getString("employeeName"));
        // With useCustomTime true, the form's custom time is stored as the modified time instead
        // of the current time.
        form.setModifiedTime(form != null && form.getUseCustomTime() != null && form.getUseCustomTime().booleanValue()
                ? form.getCustomTime() : new Date());
        formDao.save(form, false, null);
        // Change notification goes out only for records that already have a remote id and are not
        // being saved silently. A sync is requested on every save.
        if (form.getRemoteId() != null && !silentSave) {
            AppUtils.notifyRecordChanged(appContext);
        }
        AppUtils.triggerSync(appContext);
    }

    void updateEmployeeButton(ViewField field, int mode, String value) {
        Button button = (Button) field.getView();
        List ids = employeeRepository.getLocalIds();
        EmployeeCondition linkedCriteria = getLinkedContact(field);
        boolean readOnly;
        if (field.getReadOnly() == null) {
            readOnly = false;
        } else {
            readOnly = field.getReadOnly();
        }
        boolean noDefault = field.getNoDefaultValue() == null ? false : field.getNoDefaultValue().booleanValue();
        // a single available employee is picked automatically
        if (!readOnly && !noDefault && ids != null && ids.size() == 1 && TextUtils.isEmpty(value)) {
            field.setLocalValue("" + employeeRepository.getEmployeeId((Long) ids.get(0)));
        }
        // The shown text is derived from the field's value, unless a linked criterion exists whose
        // value is empty.
        if (linkedCriteria == null || !TextUtils.isEmpty(linkedCriteria.getValue())) {
            value = formatFieldValue(field);
        }
        if (TextUtils.isEmpty(value)) {
            value = getEmployeePickHint();
        } else if (hasDependencies && field.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(emptyText)) {
            value = emptyText;
        }
        button.setText(value);
        // The button is enabled only when the field is not read-only, editable is not 0, it is not
        // locked, mode is not 2, and edit permission is not 0. A null flag counts as allowing the
        // edit.
        if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && !isFieldLocked(field) && mode != 2
                && (field.getEditPermission() == null || field.getEditPermission().intValue() != 0)) {
            button.setEnabled(true);
            return;
        }
        button.setEnabled(false);
    }

    void updateValueSpinner(ViewField field, int mode, String value, int sourceType) {
        // Every spinner set up here raises the number of selection events that must pass before a
        // refresh runs. In mode 1, rowIndex rises as well, so this spinner's own setup selection
        // is treated as already counted.
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        Spinner spinner = (Spinner) field.getView();
        List values = null;
        // For source type 1, index 0 holds the placeholder, so the stored values start at index 1.
        // For any other source type, values stays null.
        if (sourceType == 1) {
            values = blobStore.loadValuesForSpec(field.getFieldSpecId().longValue());
            values.add(0, "Pick a value");
        }
        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An empty remote value selects the placeholder at index 0.
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(values, value));
        }
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2 || isFieldLocked(field)
                || field.getEditPermission() != null && field.getEditPermission().intValue() == 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }
    }

    void updateEntityButton(ViewField field, int mode, String value, int filterType, int variant) {
        Button button = (Button) field.getView();
        if (field.isEnabledByDependencies()) {
            List<String> ids = new ArrayList<>();
            if (filterType == 1) {
                String query = entityStore.buildFilterQuery((ArrayList) resolveCuValues(field, 1), "", Long.parseLong(field.getTypeExtra()));
                FilterResult result = cachedFilteringResults.get(field.getSelector());
                // A cached result is dropped when the field's current value is not among its ids.
                // It is rebuilt when the query text differs, ignoring case.
                if (!TextUtils.isEmpty(field.getLocalValue()) && result != null
                        && !containsId(result.getEntityIds(), Long.valueOf(Long.parseLong(field.getLocalValue())))) {
                    result = null;
                }
                if (result == null || result != null && query != null && !query.equalsIgnoreCase(result.getQuery())) {
                    result = entityStore.filterEntities(query, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                }
                result.setSelector(field.getSelector());
                // Results are cached per field selector, so later refreshes can reuse the filtered
                // ids.
                cachedFilteringResults.put(field.getSelector(), result);
                ids = result.getEntityIds();
            }
            // With exactly one id, an unlocked field takes it automatically. With no ids, the
            // current value is left unchanged.
            if (ids != null && ids.size() <= 1) {
                if (ids != null && ids.size() == 1 && !isFieldLocked(field)) {
                    field.setLocalValue(ids.get(0));
                    value = formatFieldValue(field);
                }
            } else if (AppUtils.indexOf(ids, field.getLocalValue()) == -1) {
                value = "";
                field.setLocalValue((String) null);
                field.setRemoteValue((String) null);
            }
        } else {
            value = "";
            field.setLocalValue((String) null);
            field.setRemoteValue((String) null);
        }
        button.setText(TextUtils.isEmpty(value) ? "Pick " + field.getLabel() : value);
        if ((field.getReadOnly() == null ? true : !field.getReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                && !isFieldLocked(field) && mode != 2 && (field.getEditPermission() == null || field.getEditPermission().intValue() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(field.getTextColor());
    }

    void updateCustomerTypeSpinner(ViewField field, int mode, String value, int sourceType, boolean refreshOnly) {
        List types = customerTypeLookup.getCustomerTypeNames();
        String hint;
        if (!types.isEmpty()) {
            hint = "Pick customer type";
        } else {
            types = new ArrayList<>();
            hint = "No customer types";
        }
        // Index 0 is always the hint, so type names start at index 1. An empty type list still
        // yields a one-entry adapter.
        types.add(0, hint);
        Spinner spinner = (Spinner) field.getView();
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        // With refreshOnly set, the existing adapter and enabled state are kept, and only the
        // selection is reapplied.
        if (!refreshOnly) {
            ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, types);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(types, value));
        }
        if (!refreshOnly) {
            // Here the lock is read directly from getLocked() == 1, not through isFieldLocked.
            if ((field.getReadOnly() == null ? true : !field.getReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                    && mode != 2 && (field.getLocked() == null || field.getLocked().intValue() != 1)
                    && (field.getEditPermission() == null || field.getEditPermission().intValue() != 0)) {
                spinner.setEnabled(true);
            } else {
                spinner.setEnabled(false);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
            }
        }
    }

    void updateYesNoSpinner(ViewField field, int mode, String value, boolean refreshOnly) {
        Spinner spinner = (Spinner) field.getView();
        String[] options = this.yesNoOptions;
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        if (!refreshOnly) {
            ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        // Index 1 is Yes and index 2 is No. An empty remote value uses defaultYesNoIndex. Any
        // remote value other than "true" (ignoring case) selects No.
        spinner.setSelection(TextUtils.isEmpty(field.getRemoteValue()) ? defaultYesNoIndex : Boolean.parseBoolean(field.getRemoteValue()) ? 1 : 2);
        if (!refreshOnly) {
            if ((field.getReadOnly() == null ? true : !field.getReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                    && mode != 2 && !isFieldLocked(field) && (field.getEditPermission() == null || field.getEditPermission().intValue() != 0)) {
                spinner.setEnabled(true);
                return;
            }
            spinner.setEnabled(false);
        }
    }

    //region buttons
    void addEmployeePickButton(final ViewField field, LinearLayout container) {
        Button button = new Button(context);

        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activeField = field;

                Intent intent = new Intent(context, EmployeesActivity.class);
                EmployeeCondition linkedCriteria = getLinkedContact(field);
                // The type filter and condition are sent only when the linked criterion has a
                // value.
                if (linkedCriteria != null && !TextUtils.isEmpty(linkedCriteria.getValue())) {
                    intent.putExtra("typeFilter", linkedCriteria.getValue());
                    intent.putExtra("condition", linkedCriteria.getCondition());
                }
                intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", field.getEmpGroupIdsForWorkFields());
                intent.putExtra("in.dorsanex.effortplus.workFieldType", (activeField.getSkeletonFormFieldSpecId() != null));
                intent.setAction("pick_work_reassignment");
                // Work-sharing pickers also receive the list held in errorMessages under the
                // picked-ids key, when that list is set.
                if (hasDependencies && activeField.getSkeletonFormFieldSpecId() != null) {
                    intent.putExtra("in.dorsanex.effortplus.workSharing",true);
                    if (errorMessages != null)
                        intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", errorMessages);
                }
                // Request code 11 marks an employee pick in the result handler.
                startActivityForResult(intent, 11);
            }

        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.applyFieldStyle(container, button, appContext);

    }

    void addMultiChoiceButton(final ViewField field, LinearLayout container, int sourceType) {
        Button button = new Button(context);

        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }

        button.setBackgroundResource(0);

        final boolean[] checked;
        List<String> keyValues = new ArrayList<>();

        if (sourceType == 1) {
            field.getRequired().booleanValue();
            keyValues = blobStore.loadValuesForSpec(field.getFieldSpecId());
        }

        int valuesCount = keyValues.size();
        final String items[] = keyValues.toArray(new String[keyValues.size()]);
        // The same checked array backs every opening of the dialog, so ticks made before OK carry
        // over to the next opening.
        checked = new boolean[valuesCount];

        if (!TextUtils.isEmpty(field.getRemoteValue())) {

            String selected = field.getRemoteValue();
            if(!TextUtils.isEmpty(selected)) {
                // All spaces are removed, not only trimmed, before the stored value is split on
                // commas.
                selected = selected.replace(" ", "");
                if (!TextUtils.isEmpty(selected)) {
                    String[] selections = selected.split(",");
                    if (selections != null) {
                        for (int i = 0; i < selections.length; i++) {
                            selections[i] = selections[i].trim();
                            // For source type 1, each stored piece is an id that is mapped back to
                            // its value text. Pieces not found in the list stay unticked.
                            if (sourceType == 1) {
                                selections[i] = blobStore.getValueById((Long.parseLong(selections[i])));
                            }
                            if (keyValues.contains(selections[i])) {
                                checked[keyValues.indexOf(selections[i])] = true;
                            }
                        }
                    }
                }
            }
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AppUtils.hideKeyboard(view, context);

                activeField = field;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(in.dorsanex.effortaeoncredit.R.string.pick_values);
                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        checked[which] = isChecked;
                    }
                });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        ArrayList<String> selections = new ArrayList<String>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selections.add(items[i]);
                            }
                        }
                        // The selection is shown joined with ", ". An empty selection shows the
                        // "Pick label(s)" prompt again.
                        String selected = TextUtils.join(", ", selections);
                        if(TextUtils.isEmpty(selected)){
                            button.setText("Pick " + field.getLabel() + "(s)");
                        }
                        else{
                            button.setText(selected);
                        }

                        normalizeValue(field);
                        // A refresh runs only when the field takes part in auto-refresh or in form
                        // filtering, in either direction.
                        if ((autoRefreshOnLocationAll && field.getAutoRefreshOnly()) || (autoRefreshOnLocation && field.isFormFilteringDependsOnOtherFields())
                                || (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())){
                            refreshLater(RefreshSource.FromNormal);
                        }

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog can only be closed with OK, so every change goes through the handler
                // above.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.applyFieldStyle(container, button, appContext);

    }

    void addEntityPickButton(final ViewField field, LinearLayout container, int fieldType, int dataSourceType) {
        Button button = new Button(context);

        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }

        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();

                activeField = field;
                List filteringList = new ArrayList<>();
                // Filtering criteria are resolved only for field type 1. Other types send an empty
                // list.
                List criteria = fieldType == 1 ? resolveCuValues(field, 1) : filteringList;

                Intent intent = new Intent(context, EntitiesActivity.class);
                intent.setAction("pick");
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                intent.putExtra("filteringCriterias", (ArrayList) criteria);

                // Request code 5 marks an entity pick. The field's typeExtra must parse as a long
                // entity spec id.
                startActivityForResult(intent, 5);


            }
        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.applyFieldStyle(container, button, appContext);

    }
    //endregion


}
