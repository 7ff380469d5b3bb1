package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FilteringCriteria;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Search screen for customers that builds one input per field, both base and section fields, and
 * re-renders the form when a value changes other fields' filtering or visibility.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks, View.OnClickListener,
        View.OnFocusChangeListener {
    private Customer loadedCustomer;
    private CustomerRepository employeeStore;
    private CustomerTypeDao customFieldStore;
    private SettingsCache employeeDbHelper;
    private IndexedDatePickerDialog commonHelper;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat2;
    Context context;
    private View contentView;
    private ViewField focusedField;
    // list to hold ViewFields, both base and section
    private ArrayList<ViewField> formFields;
    private FieldValueSpecStore2 listLookup;
    private FieldSpecStore2 dependencyDao;
    private FieldValueSpecStore3 choiceLookup;
    private EntityStore addressDao;
    private EmployeeRepository employeeLookup;
    private View divider;
    /**
     * Together with filterOnFocusLoss, decides whether a multi-pick change forces a full
     * re-render; see the OK handler in addMultiPickButton.
     */
    private boolean filterOnFocusGain;
    private boolean filterOnFocusLoss;
    /**
     * Entity-pick filter results keyed by selector, or by selector plus "[instance]" for section
     * fields, so unchanged filters skip a new lookup.
     */
    HashMap<String, FilterResult> filterCache;
    LinearLayout.LayoutParams blockParams;
    AlertDialog alertDialog;
    private Context activityContext;
    private boolean capturePending;
    private String searchText;
    private boolean flagF;

    /**
     * Reset to -1 after every delayed re-render.
     */
    int selectedIndex = -1;
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;

    private HashMap<String, Double> doubleValues = new HashMap<>();
    boolean fetching = false;
    /**
     * countA counts spinner populations, countB counts selection events; onItemSelected re-renders
     * only when countB exceeds countA.
     */
    int countA = 0;
    int countB = 0;
    /**
     * Only gates verbose logging here.
     */
    boolean autoSave = true;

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

    void bindTextEditor(final EditText editText, final ViewField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Records the editor that finished input before handing off.
                divider = editText;
                onEditorDone(v, field);
                return true;
            }
        });
    }


    void bindSpinner(Spinner spinner, final ViewField field) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                saveFocusedField(false);
                refreshDependentFields();
                // Type 24 fields drive customer filter conditions; conditions with an empty value
                // clear the field they point at.
                if(field.getType() == 24){
                    List<CustomerFilterCondition> criterias = CustomerFilteringCriteriaDao.getInstance(activityContext).getCriteriasByFormAndExpression
                            (field.getSelector(), field.getFormSpecId());
                    if(criterias != null){
                        for(CustomerFilterCondition criteria : criterias){
                            if(TextUtils.isEmpty(criteria.getValue())){
                                Long fieldSpecId = criteria.getFieldSpecId();
                                // A spec id that is not a base field is taken to be a section
                                // field and reset through its section spec.
                                ViewField dependedField = findFieldBySpecId(fieldSpecId.longValue());
                                if(dependedField != null){
                                    dependedField.setLocalValue((String)null);
                                }else{
                                    SectionFieldSpec sectionFieldSpec = dependencyDao.getById(fieldSpecId);
                                    resetSectionField(fieldSpecId.longValue(), sectionFieldSpec.getSectionSpecId().longValue());
                                }
                            }

                        }
                    }

                }
                // setSelection during populateSpinner also fires this listener; the counters keep
                // that event from re-rendering. Example: after one population countA=1, countB=0;
                // the programmatic event makes countB=1, which is not greater, so nothing runs;
                // the user's pick makes countB=2 and the form refreshes. In form mode 1 both
                // counters start at 1, so the first event already refreshes.
                countB++;
                if (countB > countA) {
                    AppUtils.hideKeyboard(view, activityContext);
                    // Posted so the re-render runs after the spinner finishes its own selection
                    // handling; both counters restart at 0 for the rebuilt spinners.
                    AppUtils.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (autoSave)
                                Log.v("AdvCustomerSearch", "showdata from onItemSelected ");
                            countA = 0;
                            countB = 0;
                            focusedField = field;
                            showDataDelayed(RefreshSource.FromNormal);
                            restoreFocus();
                            notifyFieldChanged(field);
                        }

                    });
                }
            }
        });
    }

    void showDataDelayed(final RefreshSource source) {
        showProgress(getString(R.string.loading));
        // The Thread is only used as a Runnable; its run() executes on the handler's thread after
        // 250 ms, not on a new thread.
        AppUtils.handler.postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                showData(true, false, source, false);
                dismissProgress();
                flagF = false;
                selectedIndex = -1;
            }
        }), 250L);
    }


    /**
     * Any result other than the three handled leaves the color unchanged, but the label is still
     * redrawn.
     */
    void applyValidationColor(EffortApplication.ValidationResult validationResult, ViewField field) {
        int color;
        if (validationResult == EffortApplication.ValidationResult.ValidWithData
                || validationResult == EffortApplication.ValidationResult.ValidWithoutData) {
            color = getResources().getColor(R.color.black);
            field.setColor(color);
        } else if (validationResult == EffortApplication.ValidationResult.Invalid) {
            color = getResources().getColor(R.color.red);
            field.setColor(color);
        }
        refreshFieldLabel(field);
    }

    /**
     * Shows attachment controls and re-targets focus to the freshly found button of the same kind.
     */
    void updateEditButtons(final ViewField f, int formMode) {
        LinearLayout editLayout = (LinearLayout) f.getView();
        MediaAttachment file = f.getFile();
        LinearLayout controls = (LinearLayout) editLayout
                .findViewById(R.id.edit_controls_layout);
        final Button viewButton = (Button) editLayout
                .findViewById(R.id.view_button);
        final Button deleteButton = (Button) editLayout
                .findViewById(R.id.delete_button);
        Button captureButton = (Button) editLayout
                .findViewById(R.id.capture_button);
        Button pickButton = (Button) editLayout.findViewById(R.id.pick_button);

        // Controls appear once the file has a local path or a server id; viewing needs the local
        // path.
        if (file != null
                && (!TextUtils.isEmpty(file.getPath()) || file.getId() != null)) {
            controls.setVisibility(View.VISIBLE);
            viewButton.setEnabled(!TextUtils.isEmpty(file.getPath()));
            // A field is read-only when labelView is 0, the form mode is 2 or remoteField is 1;
            // the same test gates every editor below.
            if ((f.getLabelView() != null && f.getLabelView() == 0)
                    || formMode == 2
                    || (f.getRemoteField() != null && f.getRemoteField() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);

            }
            controls.setVisibility(View.VISIBLE);
        } else {
            controls.setVisibility(View.GONE);
        }

        if ((f.getLabelView() != null && f.getLabelView() == 0)
                || formMode == 2
                || (f.getRemoteField() != null && f.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

        }
        // The gallery setting overrides the read-only test; it defaults to allowing picks.
        if (!employeeDbHelper.getBoolean("pickFromGallary", true)) pickButton.setEnabled(false);

        viewButton.setTextColor(f.getColor());
        deleteButton.setTextColor(f.getColor());
        captureButton.setTextColor(f.getColor());
        pickButton.setTextColor(f.getColor());
        // Buttons are looked up again on each call, so the remembered sub-view id (1 view, 2
        // delete, 3 capture, 4 pick) is mapped onto the current button before focus is restored.
        if ((focusedField != null) && (f.equals(focusedField)) && (focusedField.getSubView() != null) && (focusedField.getSubViewId() != null)) {
            if (focusedField.getSubViewId() == viewAction) {
                focusedField.setSubView(viewButton);
                f.setSubView(viewButton);
            } else if (focusedField.getSubViewId() == deleteAction) {
                focusedField.setSubView(deleteButton);
                f.setSubView(deleteButton);
            } else if (focusedField.getSubViewId() == captureAction) {
                focusedField.setSubView(captureButton);
                f.setSubView(captureButton);
            } else if (focusedField.getSubViewId() == pickAction) {
                focusedField.setSubView(pickButton);
                f.setSubView(pickButton);
            }
            restoreFocus();
        }
    }

    void updatePickerText(ViewField field, int formMode, String enteredText) {
        Button pickButton = (Button) field.getView();

        employeeLookup.getEmployeeUnderIds();
        String text = enteredText;
        if (text == null) {
            text = "";
        }
        // Null and empty both show a placeholder built from the configured singular employee
        // label, lower-cased, e.g. "Pick a employee".
        if(TextUtils.isEmpty(text))
            text  = "Pick a "+employeeDbHelper.getPlainText("label_employee_singular", "Employee").toLowerCase();
        pickButton.setText(text);

        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || formMode == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }
        refreshFieldLabel(field);
    }

    /**
     * Every call raises countA; form mode 1 also raises countB so that the next selection event
     * re-renders.
     */
    void populateSpinner(final ViewField field, final int formMode,
                         final String stringValue, final int listType) {
        countA++;
        if (formMode == 1) {
            countB++;
        }

        Spinner spinner = (Spinner) field.getView();
        List<String> sp = customFieldStore.getNames();
        String selectText = "";
        if(!sp.isEmpty())
            selectText = "Pick customer type";
        else{
            sp = new ArrayList<>();
            selectText = "No customer types";
        }

        // Index 0 is always the placeholder, so real customer types sit one position later than in
        // getNames().
        sp.add(0, selectText);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sp);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        // An empty remote value selects the placeholder; otherwise stringValue is matched against
        // the list.
        if(TextUtils.isEmpty(field.getRemoteValue()))
            spinner.setSelection(0);
        else
            spinner.setSelection(AppUtils.indexOf(sp, stringValue));
        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || formMode == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
              spinner.setEnabled(false);
            } else {
              spinner.setEnabled(true);
        }
        // The selected view can be null before the spinner is laid out, so coloring is skipped
        // then.
        if(spinner.getSelectedView() != null)
            ((TextView)spinner.getSelectedView()).setTextColor(field.getColor());
    }

    /**
     * sectionMode 1 is a base field, 2 a section field inside parentEntityId; any other mode skips
     * the filter lookup.
     */
    void updateEntityPicker(ViewField field, int formMode,
                            String enteredText, int sectionMode, int parentEntityId) {
        Button pickButton = (Button) field.getView();
        String text = enteredText;

        // A field hidden by its criteria loses both local and remote values.
        if(!field.isItVisibleByCriteria()){
            text = "";
            field.setLocalValue((String) null);
            field.setRemoteValue((String) null);
        }else{
            List<String> values = new ArrayList<>();
            FilterResult result;
            if(sectionMode==1) {
                String filters = AdvancedCustomerSearchActivity.this.addressDao.getListIdentifiers( (ArrayList)loadReferenceValues(field, 1, (Integer) null),"",Long.parseLong(field.getTypeExtra()));
                String key = field.getSelector();
                result = filterCache.get(key);
                // A cached result that no longer contains the current local value is dropped and
                // fetched again.
                if(!TextUtils.isEmpty(field.getLocalValue()) && (result != null)){
                    if(!AdvancedWorkSearchActivity.containsValueAtLeast(result.getValues(),Long.valueOf(Long.parseLong(field.getLocalValue())))){
                        result= null;
                    }
                }
                // The filter strings are compared case-insensitively; a changed filter also forces
                // a fresh lookup.
                if(result == null || (result!= null && !filters.equalsIgnoreCase(result.getFilters()))){
                    result = AdvancedCustomerSearchActivity.this.addressDao.getFilterResult(filters, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                }
                result.setKey(key);
                filterCache.put(key,result);
                values = result.getValues();
            }
            else if(sectionMode==2) {

                // Key is selector plus instance, e.g. selector "f7" in instance 3 gives "f7[3]"; a
                // field with no local or remote value shares "[-1]".
                String key = field.getSelector()+(((field.getLocalValue()==null)&&(field.getRemoteValue()==null))?"[-1]":"["+((SectionViewField)field).getSectionInstanceId()+"]");
                String filters = AdvancedCustomerSearchActivity.this.addressDao.getListIdentifiers((ArrayList)loadReferenceValues(field, 2, Integer.valueOf(parentEntityId)),"",Long.parseLong(field.getTypeExtra()));

                result = filterCache.get(key);
                if(!TextUtils.isEmpty(field.getLocalValue()) && (result != null))
                    if(!containsValue(result.getValues(), Long.valueOf(Long.parseLong(field.getLocalValue())))){
                        result= null;
                    }
                if(result== null || (result!= null && !filters.equalsIgnoreCase(result.getFilters())))
                    result = AdvancedCustomerSearchActivity.this.addressDao.getFilterResult(filters, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                else {
                    if(AdvancedCustomerSearchActivity.this.autoSave)
                        Log.v("delay","in entities fetching section not executing "+key);
                }
                result.setKey(key);
                filterCache.put(key,result);
                values = result.getValues();
            }
            // Only a list of two or more allowed values clears a selection it does not contain;
            // zero or one value keeps the current choice.
            if ((values == null || values.size() > 1)
                    && AppUtils.indexOf(values, field.getLocalValue()) == -1) {
                text ="";
                field.setLocalValue((String) null);
                field.setRemoteValue((String) null);
            }
        }

        // Empty text shows "Pick " followed by the field label.
        if (TextUtils.isEmpty(text))
            text ="Pick "+field.getLabel();
        pickButton.setText(text);

        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || formMode == 2
                || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }
        pickButton.setTextColor(field.getColor());
    }

    void addPickButton(final ViewField field, LinearLayout mainLayout) {
        Button pickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14)
            pickButton.setAllCaps(true);
        pickButton.setBackgroundResource(0);
        pickButton.setTextColor(getDefaultTextColor());

        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the picked field before leaving for the employee list, which returns
                // under request code 11.
                focusedField = field;

                onFieldFocused(field);
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EmployeesActivity.class);
                intent.setAction("pick");
                AdvancedCustomerSearchActivity.this.startActivityForResult(intent, 11);
            }
        });
        mainLayout.addView(pickButton, blockParams);
        field.setView(pickButton);
        AppUtils.styleView(mainLayout, pickButton, this.context);
    }

    void addMultiPickButton(final ViewField fieldLocal, LinearLayout layout,
                            int sectionMode) {
        final Button pickButton = new Button(this);
        final ViewField field = fieldLocal;
        if (Build.VERSION.SDK_INT >= 14)
            pickButton.setAllCaps(true);
        pickButton.setBackgroundResource(0);
        pickButton.setTextColor(getDefaultTextColor());
        // sectionMode 1 reads choices from the base-field store and 2 from the section store;
        // other modes leave the list empty.
        List<String> values = new ArrayList<>();
        if (sectionMode == 1) {
            boolean mandatory = fieldLocal.getRequired();
            values = listLookup.loadValuesForSpec(fieldLocal
                    .getFieldSpecId().longValue());
        } else if (sectionMode == 2) {
            boolean requiredL = fieldLocal.getRequired();
            values = choiceLookup.getValues(fieldLocal.getFieldSpecId());
        }
        int length = values.size();
        final String[] items = values.toArray(new String[values.size()]);
        final boolean[] checkedItems = new boolean[length];
        // The remote value is a comma-separated list of ids, e.g. "12, 15" becomes ids 12 and 15;
        // each id is turned into its display name.
        if (!TextUtils.isEmpty(fieldLocal.getRemoteValue())) {
            String val = fieldLocal.getRemoteValue();
            if (!TextUtils.isEmpty(val)) {
                val = val.replace(" ", "");
                if (!TextUtils.isEmpty(val)) {
                    String[] selectedvals = val.split(",");
                    if (selectedvals != null) {
                        for (int i = 0; i < selectedvals.length; i++) {
                            selectedvals[i] = selectedvals[i].trim();
                            if(sectionMode==1)
                                selectedvals[i] = listLookup.getValueById(Long.valueOf(Long.parseLong(selectedvals[i])));
                            else if(sectionMode==2)
                                selectedvals[i] = choiceLookup.getValue(Long.parseLong(selectedvals[i]));
                            // Names not among the current choices stay unchecked.
                            if (values.contains(selectedvals[i])) {
                                checkedItems[values.indexOf(selectedvals[i])] = true;
                            }
                        }
                    }

                }
            }
        }
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(v,activityContext);
                focusedField = field;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AdvancedCustomerSearchActivity.this);
                builder.setTitle(R.string.pick_values);


                builder.setMultiChoiceItems(items, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int idx,
                                                boolean isChecked) {
                                // checkedItems is shared across openings of the dialog, so ticks
                                // persist until changed again.
                                checkedItems[idx] = isChecked;
                            }
                        });
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                ArrayList<String> selectedItems = new ArrayList<String>();

                                for (int i = 0; i < checkedItems.length; i++) {
                                    if (checkedItems[i])
                                        selectedItems.add(items[i]);
                                }
                                // Empty selection falls back to "Pick <label>(s)" as the button
                                // text.
                                String val = TextUtils.join(", ", selectedItems);
                                if (TextUtils.isEmpty(val))
                                    val = "Pick "+field.getLabel()+"(s)";
                                pickButton.setText(val);

                                // Saved before the focus and refresh steps so the re-render sees
                                // the new value.
                                saveField(field, false);
                                onFieldFocused(field);
                                // A full re-render runs only when another field's filtering or
                                // visibility depends on this one under the matching focus setting.
                                if (((filterOnFocusLoss && field
                                        .isFilteringOfOtherFieldsDependsOnThis())
                                        || (filterOnFocusGain && field
                                        .isVisibilityOfOtherFieldsDependsOnThis()))) {
                                   showDataDelayed(RefreshSource.FromNormal);
                                }
                                restoreFocus();
                                notifyFieldChanged(field);
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog cannot be cancelled, so only OK closes it and every change goes
                // through the save path.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        layout.addView(pickButton, blockParams);
        field.setView(pickButton);
        AppUtils.styleView(layout, pickButton, this.context);
    }

    void addEntityPickButton(final ViewField field, LinearLayout layout,
                             final int sectionMode, final int parentEntityId) {
        Button pickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14)
            pickButton.setAllCaps(true);
        pickButton.setBackgroundResource(0);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previously focused field is saved before focus moves to this one.
                saveFocusedField(false);
                focusedField = field;
                onFieldFocused(field);
                List<FilteringCriteria> filteringCriterias = new ArrayList<>();
                // Filtering criteria come from the base form in mode 1 or from the parent section
                // instance in mode 2; other modes send an empty list.
                if(sectionMode ==1) {
                    filteringCriterias = loadReferenceValues(field, 1, (Integer) null);
                }
                else if(sectionMode ==2) {
                    filteringCriterias = loadReferenceValues(field, 2, parentEntityId);
                }
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EntitiesActivity.class);
                intent.setAction("pick");
                // typeExtra holds the entity type id and must parse as a long.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                intent.putExtra("filteringCriterias", (ArrayList) filteringCriterias);
                // Entity picks return under request code 5.
                AdvancedCustomerSearchActivity.this.startActivityForResult(intent, 5);
            }
        });
        layout.addView(pickButton, blockParams);
        field.setView(pickButton);
        field.setColor(getDefaultTextColor());
        AppUtils.styleView(layout, pickButton, this.context);
    }

    /**
     * sectionMode -1 writes newValue to every instance of the section field whose unique id
     * matches key; other modes write to the one instance given by sectInstanceId.
     */
    public void updateFieldValues(String key, String newValue, long sectInstanceId, int sectionMode) {
        try {
            for(ViewField field1 : formFields) {
                // if instanceOf Section field
                if(field1 instanceof SectionViewField ) {
                    SectionViewField sectionViewField = (SectionViewField)field1;

                    if(sectionMode ==-1) {
                        if((sectionViewField.getInstanceFieldsMap() == null) || (sectionViewField.getInstanceFieldsMap().keySet()==null) || sectionViewField.getInstanceFieldsMap().keySet().size()<=0)
                            continue;

                        for(int instanceId : (sectionViewField.getInstanceFieldsMap().keySet())) {
                            List<SectionViewField> sectionViewFields = (List) sectionViewField.getInstanceFieldsMap().get(instanceId);
                            if ((sectionViewFields == null) || (sectionViewFields.size() <= 0))
                                continue;
                            for (int i = 0; i < sectionViewFields.size(); i++) {
                                SectionViewField viewField = sectionViewFields.get(i);
                                // Keys match case-insensitively, as for base fields.
                                if (viewField.getFieldSpecUniqueId().equalsIgnoreCase(key))
                                    saveFieldValue(viewField, newValue);
                            }
                        }
                        continue;
                    }else
                        field1 = findSectionField(key, sectInstanceId, sectionMode);
                }else{
                    if(!field1.getFieldSpecUniqueId().equalsIgnoreCase(key))
                        continue;
                }

                saveFieldValue(field1,newValue);
            }
        } catch (RuntimeException e) {  }

    }
}
