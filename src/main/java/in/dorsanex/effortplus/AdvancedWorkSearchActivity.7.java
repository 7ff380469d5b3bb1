package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener ,ActivityCompat.OnRequestPermissionsResultCallback , View.OnClickListener, View.OnFocusChangeListener {

    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    Context context2;
    private Context context;
    private long formSpecId;
    private long formId;
    private long localFormId;
    WorkFlowStatusDao formRepository;
    // Index 0 is a prompt, not an answer, so real choices start at 1.
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    private SettingsCache preferenceStore;
    SaveTiming saveTiming;
    private FormDao workflowRepository;
    private FieldSpecStore attributeRepository;
    private FieldValueSpecStore2 fieldTypeStore;
    private FieldSpecStore2 fieldSpecStore2;
    private DataSourceFormSpecDao appSettings;
    private FieldValueSpecStore3 fieldValueSpecStore;
    private SectionFieldDao sectionFieldDao;
    private boolean editMode;
    private ArrayList<ViewField> fieldList;
    private ArrayList<WorkFormAutoFillFieldMappingSpec> allowedOptions = null;
    private ArrayList<JobFormAutoFillFieldMappingSpecDto> checklistChoices = null;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean allowMultiPick;
    private boolean hasFieldMappings;
    private ViewField pendingField;
    private EntityStore entityRepository;
    private LinearLayout approveButton;
    private LinearLayout buttonLayout;
    private LinearLayout cancelButton;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;
    private LinearLayout headerLayout;
    private CustomerRepository customerRepository;
    int currentRowIndex = 0;
    int currentSectionIndex = 0;
    private View currentView;
    boolean dirty = false;
    boolean firstLoad = true;


    class SearchTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing does not trigger a dependent-value sync while a camera capture is in
            // progress.
            if (!cameraCaptureInProgress) syncDependentValues(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab ff) {
        // The form is rebuilt before syncing, so the sync runs against the freshly populated form.
        populateForm(false, true, RefreshSource.FromNormal, false);
        syncDependentValues(false);
    }

    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    void bindCustomerButton(final ViewField field, int display, String viewValue) {
        final Button customerPickButton = (Button) field.getView();
        List<Long> customerIds = null;
        CustomerFilterCondition linkedRecord = findLinkedRecord(field);
        if(linkedRecord != null && !TextUtils.isEmpty(linkedRecord.getValue())) {
            // The linked value must be numeric, or parseInt throws. An absent or empty value falls
            // back to the unfiltered (0, 0) lookup.
            customerIds = customerRepository.getFilteredCustomerIds(Integer.parseInt(linkedRecord.getValue()), linkedRecord.getCondition());
        } else {
            customerIds = customerRepository.getFilteredCustomerIds(0, 0);
        }
        int flowType = 1;
        if(field instanceof SectionViewField) {
            flowType = 2;
        }
        // Precedence is fixed: auto-fill mapping first, then the allowed multi-pick options, then
        // the single-customer auto-pick. Only the last branch rewrites viewValue from the stored
        // field.
        if (hasFieldMappingCriteriaEnabled && hasFieldMappings && isInSelectedChoices(field, flowType)) {
            setFieldValue(field, flowType);
        } else if (allowMultiPick && isInAllowedOptions(field, flowType)) {
            // Outside edit mode an allowed option is left untouched rather than loaded.
            if (editMode)
                loadLookupValue(field, flowType);
        } else if (null != customerIds && customerIds.size() == 1) {
            // a single matching customer is picked automatically
            customerRepository.setLocked(customerIds.get(0), true);
            // The customer id is stored as its decimal string, the same form the list parsers read
            // back.
            field.setLocalValue(customerIds.get(0) + "");
            viewValue = formatFieldValue(field);
        }
        if (TextUtils.isEmpty(viewValue))
            viewValue = "Pick a " + preferenceStore.getPlainText("label_customer_singular", "Customer").toLowerCase();

        customerPickButton.setText(viewValue);
        // The same disable rule applies to every binder here: a label view of 0, display mode 2,
        // or a remote field flag of 1 makes the control read-only.
        if ((field.getLabelView() != null && field.getLabelView() == 0) || display == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1))
            customerPickButton.setEnabled(false);
        else
            customerPickButton.setEnabled(true);
        int primaryColor = getPrimaryColor();
        customerPickButton.setTextColor(primaryColor);
    }

    void bindSpinnerField(final ViewField field, int display, String viewValue, int type) {

        // Both counters advance on every bind. Only display mode 1 also counts as a row.
        currentSectionIndex++;
        if(display == 1) {
            currentRowIndex++;
        }

        Spinner spinner = (Spinner) field.getView();

        List<String> values = null;
        if(type == 1) {
            values = this.fieldTypeStore.loadValuesForSpec(field.getFieldSpecId());
        } else {
            values = this.fieldValueSpecStore.getValues(field.getFieldSpecId());
        }
        // The prompt is inserted at index 0 of the fetched list itself, so every real value sits
        // one position later than in the store's list.
        values.add(0, "Pick a value");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Whether a selection is restored depends on the remote value. The index, however, is
        // looked up using viewValue.
        if(TextUtils.isEmpty(field.getRemoteValue()))
            spinner.setSelection(0);
        else {
            int index = AppUtils.indexOf(values, viewValue);
            spinner.setSelection(index);
        }

        if ((field.getLabelView() != null && field.getLabelView() == 0) || display == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        // getSelectedView can be null before the spinner has laid out a row, so the color is
        // applied only when a row exists.
        if(spinner.getSelectedView()!=null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());

    }


    void addCustomerPicker(final ViewField field, final LinearLayout mainLayout) {
        Button customerPickButton = new Button(this);
        // setAllCaps exists only from API 14 on.
        if (Build.VERSION.SDK_INT >= 14)
            customerPickButton.setAllCaps(true);
        // Resource 0 removes the default button background.
        customerPickButton.setBackgroundResource(0);
        int themePrimaryColor = getPrimaryColor();
        customerPickButton.setTextColor(themePrimaryColor);
        customerPickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // pendingField is recorded before launching the picker so the result with request
                // code 1 can be routed back to this field.
                pendingField = field;
                markPendingField(field);
                CustomerFilterCondition condition = findLinkedRecord(field);
                Intent i = new Intent(AdvancedWorkSearchActivity.this, CustomersActivity.class);
                i.setAction("pick");
                // Filter extras are sent only when the linked condition has a non-empty value.
                // Otherwise the picker opens unfiltered.
                if(null != condition && !TextUtils.isEmpty(condition.getValue())) {
                    i.putExtra("typeFilter", condition.getValue());
                    i.putExtra("condition", condition.getCondition());
                }
                startActivityForResult(i, 1);
            }
        });
        mainLayout.addView(customerPickButton, labelLayoutParams);
        field.setView(customerPickButton);
        AppUtils.addViewToLayout(mainLayout, customerPickButton, context2);
    }


    // Returns true when the formula's inputs differ from the last stored snapshot, and false when
    // they match, so callers can skip recomputing. A formula that yields no field set is treated
    // as always changed.
    boolean refreshDependentValues(final ViewField field) {
        String searchFormula = field.getFormula();
        HashMap<String, String> values = new HashMap<String, String>();
        Set<String> searchFields = parseSearchQuery(searchFormula);
        if (null != searchFields) {
            String foundValue = null;
            ViewField lookField = null;
            for (String searchField : searchFields) {
                // Each token is split on "_" and only the first part is used as the label. The
                // whole token stays the map key, so "S2_qty" is looked up by label "S2" but stored
                // under "S2_qty".
                String[] keyLabel = TextUtils.split(searchField, "_");
                String label = keyLabel[0];
                if(field instanceof SectionViewField) {
                    Integer sectionInstanceId = null;
                    // Inside a section, only labels starting with "S" are resolved against this
                    // field's own section instance. Every other label is looked up with a null
                    // instance.
                    if(label.startsWith("S")) {
                        //use this sectionInstanceId
                        sectionInstanceId = ((SectionViewField)field).getSectionInstanceId();
                    }
                    lookField = findFieldByLabel(label, sectionInstanceId);
                    if(lookField == null) continue;
                    // Types 2 and 16 contribute their remote value and type 14 its local value.
                    // Any other type is left out of the map entirely, so changes to such a field
                    // never trigger a refresh.
                    if(lookField.getType() == 2 || lookField.getType() == 16) {
                        foundValue = lookField.getRemoteValue();
                    } else if(lookField.getType() == 14) {
                        foundValue = lookField.getLocalValue();
                    } else {
                        continue;
                    }
                } else {
                    lookField = findFieldByLabel(label, null);
                    if(lookField == null) continue;
                    if(lookField.getType() == 2 || lookField.getType() == 16) {
                        foundValue = lookField.getRemoteValue();
                    } else if(lookField.getType() == 14) {
                        foundValue = lookField.getLocalValue();
                    } else {
                        continue;
                    }
                }
                // foundValue may be null here, and the key is still recorded. A field that goes
                // from null to a value therefore counts as a change.
                values.put(searchField, foundValue);
            }
            boolean sameMap = AppUtils.areEqual(field.getFormulaFieldValues(), values);
            if (sameMap) {
                return false;
            } else {
                field.setFormulaFieldValues(values);
                return true;
            }
        } else {
            // With no parsed fields, the formula text is overwritten by the remote value whenever
            // one exists.
            if (null != field.getRemoteValue())
                field.setFormula(field.getRemoteValue());
            return true;
        }
    }

    public void startLoadingTasks() {
        // Attachments load only when editing an existing local form. A data source without an id
        // is skipped.
        if (localFormId != 0 && editMode) {
            List<FormSpecDataSource> formSpecDsList = this.appSettings.getFormSpecsByKey(formSpecId);
            if (null != formSpecDsList && formSpecDsList.size() > 0) {
                for (FormSpecDataSource dt : formSpecDsList) {
                    if (dt.getId() != null)
                        new AttachmentLoadTask(dt, -1, true).execute();
                }
            }
        }
    }

    // The field argument is unused. Callers set pendingField themselves, and this method only
    // resyncs dependent values and then validates.
    void markPendingField(final ViewField field) {
        syncDependentValues(false);
        validateFields();
    }

    void bindFormButton(final ViewField field, int display, String viewValue) {
        Button formPickButton = (Button) field.getView();
        if (TextUtils.isEmpty(viewValue))
            viewValue = "Pick a " + preferenceStore.getPlainText("label_form_singular", "Form").toLowerCase();

        formPickButton.setText(viewValue);
        if ((field.getLabelView() != null && field.getLabelView() == 0) || display == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1))
            formPickButton.setEnabled(false);
        else
            formPickButton.setEnabled(true);
        // The form button takes the field's own color, whereas the customer button uses the
        // theme's primary color.
        int primaryColor = field.getColor();
        formPickButton.setTextColor(primaryColor);
    }

    void bindCountrySpinner(final ViewField field, int display, String viewValue, int type) {

        currentSectionIndex++;
        if(display == 1) {
            currentRowIndex++;
        }

        Spinner spinner = (Spinner) field.getView();

        CountryStore store = CountryStore.getInstance(context2);
        List<String> values = store.getCountries();
        values.add(0, "Pick a country");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if(TextUtils.isEmpty(field.getRemoteValue()))
            spinner.setSelection(0);
        else {
            int index = AppUtils.indexOf(values, viewValue);
            spinner.setSelection(index);
        }

        if ((field.getLabelView() != null && field.getLabelView() == 0) || display == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        if(spinner.getSelectedView()!=null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
    }


    void addFormPicker(final ViewField field, final LinearLayout mainLayout) {
        Button formPickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14)
            formPickButton.setAllCaps(true);
        formPickButton.setBackgroundResource(0);
        formPickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                syncDependentValues(false);
                pendingField = field;
                markPendingField(field);
                Intent i = FormsActivity.createPickIntent(AdvancedWorkSearchActivity.this, formSpecId, FormsActivity.FormsMode.PICK, localFormId, null, null, null);
                // Request code 31 marks form-pick results.
                startActivityForResult(i, 31);
            }
        });
        mainLayout.addView(formPickButton, labelLayoutParams);
        ViewField f2 = field;
        f2.setView(formPickButton);
        field.setTextStyle(getPrimaryColor());
        AppUtils.addViewToLayout(mainLayout, formPickButton, context2);
    }

    // Marks the approval as submitted with status 1 and a retry count of 0, persists it, and
    // closes the screen. Rejection uses status -1 and the same steps.
    void submitApproval(String remarks) {
        ApprovalRecord ar = formRepository.getByLocalFormId(localFormId);
        ar.setStatus(1L);
        ar.setMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        ar.setRetryCount(0L);
        ar.setSubmitted(true);
        ar.setRemarks(remarks);
        formRepository.save(ar, null);
        AppUtils.markRecordSaved(getApplicationContext());
        finish();
    }

    // true when the field's spec is one of the auto-fill mapping targets
    boolean isInSelectedChoices(final ViewField field, int type) {
        String uniqueId = null;
        if(type == 1)
            uniqueId = this.attributeRepository.getSpecText(field.getFieldSpecId());
        else
            uniqueId = this.fieldSpecStore2.getLabelById(field.getFieldSpecId());
        boolean match = false;
        for (JobFormAutoFillFieldMappingSpecDto jobForm : this.checklistChoices) {
            if (uniqueId.equalsIgnoreCase(jobForm.getFieldSpecUniqueId())) {
                match = true;
                break;
            }
        }
        return match;
    }

    void applyWorkflowButtonVisibility() {

        // The header shows only for the workflow-form action with showWorkFlowButtons true. Cancel
        // wins over approve, and approve wins over resubmit, with buttonLayout being the resubmit
        // row.
        if ("action_open_workflow_form".equals(getIntent().getAction()) && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("showWorkFlowButtons") && getIntent().getExtras().getBoolean("showWorkFlowButtons")) {

            headerLayout.setVisibility(View.VISIBLE);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowCancelButton") && getIntent().getExtras().getBoolean("canShowCancelButton")) {
                cancelButton.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                approveButton.setVisibility(View.GONE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowApproveButton") && getIntent().getExtras().getBoolean("canShowApproveButton")) {
                cancelButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                approveButton.setVisibility(View.VISIBLE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowResubmitButton") && getIntent().getExtras().getBoolean("canShowResubmitButton")) {
                cancelButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                approveButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                approveButton.setVisibility(View.GONE);
            }
        } else {
            headerLayout.setVisibility(View.GONE);
        }
        // This check runs last, so offline mode or an already-performed work action hides the
        // header even when the buttons were enabled above.
        if(AppUtils.isOfflineMode(getApplicationContext()) || (null != getIntent().getExtras() && getIntent().getExtras().containsKey("workActionPerformed")
                && getIntent().getExtras().getBoolean("workActionPerformed"))) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    void refreshFieldView(ViewField field) {
        // Validation is stricter once the save button has been clicked, because the third argument
        // is true only for AfterSaveButtonClick.
        EffortApplication.ValidationResult result = validateField(field, false, saveTiming == SaveTiming.AfterSaveButtonClick);
        applyValidationColor(result, field);
    }



    void bindSelectedItemsList(final ViewField field, int display, String viewValue) {
        LinearLayout linearLayout = (LinearLayout) field.getView();
        if (linearLayout != null) {
            linearLayout.removeAllViews();
        }

        String value=field.getLocalValue();


        if(!TextUtils.isEmpty(value)){
            // The local value is a comma list of ids, optionally wrapped in brackets. For example,
            // "[12, 7]" becomes "12" and "7" after trimming. Each piece must parse as a long, or
            // parseLong throws.
            String[] selectedItems = value.replace("[", "").replace("]", "").trim().split(",");
            if(selectedItems!=null&&selectedItems.length>0){
                for (int i=0;i<selectedItems.length;i++){
                    selectedItems[i]=selectedItems[i].trim();



                    LinearLayout.LayoutParams dParams1 = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    dParams1.leftMargin = 0;
                    dParams1.rightMargin = 0;
                    dParams1.topMargin = 0;
                    dParams1.bottomMargin = 0;

                    LinearLayout horizontalLayout=new LinearLayout(this);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView textview=new TextView(this);
                    String selectedItemName=entityRepository.getListIdentifier(Long.parseLong(selectedItems[i]));
                    textview.setTextAppearance(this,android.R.style.TextAppearance_Medium);
                    textview.setPadding(0,10,0,5);

                    textview.setText(selectedItemName);
                    horizontalLayout.addView(textview,dParams1);

                    LinearLayout.LayoutParams dParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dParams2.leftMargin = 6;
                    dParams2.rightMargin = 0;
                    dParams2.topMargin = 0;
                    dParams2.bottomMargin = 0;

                    TextView textView3 = new TextView(this);
                    textView3.setTextAppearance(this,android.R.style.TextAppearance_Medium);
                    textView3.setPadding(0, 10, 0, 5);
                    textView3.setText(" X ");
                    textView3.setTag(R.id.delete_list_item, selectedItems[i]);
                    textView3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String itemToBeRemoved= (String) v.getTag(R.id.delete_list_item);
                            String existingLocalValue=field.getLocalValue();
                            if(!TextUtils.isEmpty(existingLocalValue) && !TextUtils.isEmpty(itemToBeRemoved)){
                                // This split does not trim, so removal relies on
                                // AppUtils.removeItem matching pieces that may carry spaces.
                                String[] listitems = existingLocalValue.split(",");
                                String updatedString= AppUtils.removeItem(listitems, itemToBeRemoved);
                                field.setLocalValue(updatedString);
                            }
                            // pendingField is set before the delayed refresh so the refresh knows
                            // which field changed.
                            pendingField = field;
                            refreshAfterDelay(RefreshSource.FromNormal);
                        }
                    });
                    if ((field.getLabelView() != null && field.getLabelView() == 0) || (field.getRemoteField() != null && field.getRemoteField() == 1) || display == 2) {
                        textview.setEnabled(false);
                        textView3.setEnabled(false);
                    }
                    else {
                        textview.setEnabled(true);
                        textView3.setEnabled(true);
                    }
                    horizontalLayout.addView(textView3,dParams2);
                    linearLayout.addView(horizontalLayout,fieldLayoutParams);
                    AppUtils.refreshLayout(this, linearLayout);
                }
                // The grey background is applied only when at least one item was listed.
                int color=getResources().getColor(R.color.light_grey);
                linearLayout.setBackgroundColor(color);
            }
        }

            // The pick button is the field's sub view, and it follows the same disable rule as the
            // item rows.
            Button listPickButton = (Button) field.getSubView();
            if ((field.getLabelView() != null && field.getLabelView() == 0) || display == 2 ||
                    (field.getRemoteField() != null && field.getRemoteField() == 1)) {
                listPickButton.setEnabled(false);
            } else {
                listPickButton.setEnabled(true);
            }
            int primaryColor = field.getColor();
            listPickButton.setTextColor(primaryColor);
    }

    void addMultiListPicker(final ViewField field, final LinearLayout mainLayout) {
        LinearLayout inputLayout =new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        Button listPickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14)
            listPickButton.setAllCaps(true);
        listPickButton.setBackgroundResource(0);

        String value=field.getLocalValue();

        if(!TextUtils.isEmpty(value)){
            String[] selectedItems = value.replace("[", "").replace("]", "").trim().split(",");
            if(selectedItems!=null&&selectedItems.length>0){
                for (int i=0;i<selectedItems.length;i++){
                    selectedItems[i]=selectedItems[i].trim();



                    LinearLayout.LayoutParams dParams1 = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    dParams1.leftMargin = 0;
                    dParams1.rightMargin = 0;
                    dParams1.topMargin = 0;
                    dParams1.bottomMargin = 0;

                    LinearLayout horizontalLayout=new LinearLayout(this);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView textview=new TextView(this);
                    String selectedItemName=entityRepository.getListIdentifier(Long.parseLong(selectedItems[i]));
                    textview.setTextAppearance(this,android.R.style.TextAppearance_Medium);
                    textview.setPadding(0,10,0,5);

                    textview.setText(selectedItemName);
                    horizontalLayout.addView(textview,dParams1);

                    LinearLayout.LayoutParams dParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dParams2.leftMargin = 6;
                    dParams2.rightMargin = 0;
                    dParams2.topMargin = 0;
                    dParams2.bottomMargin = 0;

                    TextView textView3 = new TextView(this);
                    textView3.setTextAppearance(this,android.R.style.TextAppearance_Medium);
                    textView3.setPadding(0, 10, 0, 5);
                    textView3.setText(" X ");
                    textView3.setTag(R.id.delete_list_item, selectedItems[i]);
                    textView3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String itemToBeRemoved= (String) v.getTag(R.id.delete_list_item);
                            String existingLocalValue=field.getLocalValue();
                            if(!TextUtils.isEmpty(existingLocalValue) && !TextUtils.isEmpty(itemToBeRemoved)){
                                String[] listitems = existingLocalValue.split(",");
                                String updatedString= AppUtils.removeItem(listitems,itemToBeRemoved);
                                field.setLocalValue(updatedString);
                            }
                            pendingField = field;
                            refreshAfterDelay(RefreshSource.FromNormal);
                        }
                    });
                    horizontalLayout.addView(textView3,dParams2);
                    inputLayout.addView(horizontalLayout,fieldLayoutParams);
                    AppUtils.refreshLayout(this, inputLayout);
                }
                int color=getResources().getColor(R.color.light_grey);
                inputLayout.setBackgroundColor(color);
            }
        }


        listPickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingField = field;
                markPendingField(field);
                String[] strIdList=null;
                if(!TextUtils.isEmpty(field.getLocalValue())){
                    String localValue= field.getLocalValue();
                    if(!TextUtils.isEmpty(localValue)) {
                        // Local ids are sent as they are once every space is removed. For example,
                        // "3, 9" becomes {"3","9"}.
                        strIdList = localValue.replaceAll(" ", "").split(",");
                    }
                }
                else if(!TextUtils.isEmpty(field.getRemoteValue())){
                    // remote ids are mapped to their local ids
                    String remoteValue = field.getRemoteValue();
                    if(!TextUtils.isEmpty(remoteValue)){
                        remoteValue.replace(" ", "");
                        strIdList=remoteValue.split(",");
                        // Each remote id is translated to its local id. An id with no local match
                        // is passed on unchanged.
                        for (int i = 0; i < strIdList.length; i++) {
                            strIdList[i] = strIdList[i].trim();
                            Long id = entityRepository.findRemoteId(Long.parseLong(strIdList[i]));
                            if(id != null)
                                strIdList[i] = "" + id;
                        }

                    }
                }
                Intent intent = new Intent(AdvancedWorkSearchActivity.this, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", strIdList);
                // The type extra must hold a numeric id, or parseLong throws before the picker
                // starts.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                // Request code 9 marks multi-list results. It must stay distinct from the codes 1
                // and 31 used by the other pickers.
                startActivityForResult(intent, 9);

            }
        });
        mainLayout.addView(inputLayout,labelLayoutParams);
        mainLayout.addView(listPickButton, labelLayoutParams);
        // The item list is the field's main view and the pick button its sub view.
        // bindSelectedItemsList reads them back in this arrangement.
        field.setView(inputLayout);
        field.setTextStyle(getPrimaryColor());
        field.setSubView(listPickButton);
        listPickButton.setText("Click to pick " + field.getLabel());
    }

    void submitRejection(String remarks) {
        ApprovalRecord ar = formRepository.getByLocalFormId(localFormId);
        ar.setStatus(-1L);
        ar.setMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        ar.setRetryCount(0L);
        ar.setSubmitted(true);
        ar.setRemarks(remarks);
        formRepository.save(ar, null);
        AppUtils.markRecordSaved(getApplicationContext());
        finish();
    }

    // true when the field's unique id is one of the allowed auto-fill specs
    boolean isInAllowedOptions(final ViewField field, int type) {
        boolean match = false;
        String uniqueId = field.getFieldSpecUniqueId();
        for (WorkFormAutoFillFieldMappingSpec form : this.allowedOptions) {
            if (uniqueId != null && uniqueId.equalsIgnoreCase(form.getFieldSpecUniqueId())) {
                match = true;
                break;
            }
        }
        return match;
    }

}
