package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.AppUtils;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds and binds the form's field widgets. Entity and employee picks are started with request
 * codes 5 and 11, and the target field is recorded in pendingField.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        View.OnFocusChangeListener {

    private FormDao workflowRepository;
    private FieldSpecStore attributeRepository;
    private SectionFieldDao sectionFieldDao;
    private FieldValueSpecStore2 fieldTypeStore;
    private FieldValueSpecStore3 fieldFormatter;
    private EntityStore entityRepository;
    private ArrayList<ViewField> fieldList;
    private ViewField pendingField;
    HashMap<String, FilterResult> cachedFilteringResults;
    private WorkAttachmentFormMappingDao employeeStore;
    private ArrayList<ViewField> currentFields;
    private boolean canEditBeforeSave;
    private boolean canEditAfterSave;
    private CustomerTypeDao customerTypeStore;
    private Context context;
    boolean busy = false;
    boolean autoSave = true;
    int currentSectionIndex = 0;
    int currentRowIndex = 0;
    LinearLayout.LayoutParams labelLayoutParams;
    WorkFlowStatusDao formRepository;

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    Context context2;

    void bindSpinner(ViewField field, int init, String defaultValue, int mode) {
        // The section counter rises on every bind. The row counter rises only when init is 1.
        currentSectionIndex++;
        if (init == 1) {
            currentRowIndex++;
        }
        Spinner spinner = (Spinner) field.getView();
        List<String> values = customerTypeStore.getNames();
        String promptText;
        if (!values.isEmpty()) {
            promptText = "Pick customer type";
        } else {
            // An empty result gets a fresh list, so the prompt becomes its only entry.
            values = new ArrayList<>();
            promptText = "No customer types";
        }
        // The prompt is always at index 0, so selection index 0 means nothing chosen. Indices
        // found later count the prompt too.
        values.add(0, promptText);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The choice between prompt and value depends on the remote value, but the index is looked
        // up with defaultValue.
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(values, defaultValue));
        }
        // The widget is disabled if any one of these three conditions holds. The same rule is used
        // in bindButton.
        if ((field.getLabelView() != null && field.getLabelView() == 0) || init == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        // getSelectedView can be null, so the text colour is applied only when a selected view
        // exists.
        if (spinner.getSelectedView() != null) {
            TextView textView = (TextView) spinner.getSelectedView();
            textView.setTextColor(field.getColor());
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    void bindButton(ViewField field, int init, String defaultValue, int source, int index) {
        Button button = (Button) field.getView();
        String value = defaultValue;
        List<String> values;
        if (field.isItVisibleByCriteria()) {
            values = new ArrayList<>();
            if (source == 1) {
                ArrayList<AppUtils> filteringCriterias = (ArrayList<AppUtils>) loadDependentValues(field, 1, null);
                String sql = entityRepository.buildFilterQuery(filteringCriterias, "", Long.parseLong(field.getTypeExtra()));
                FilterResult filterResult = cachedFilteringResults.get(field.getSelector());
                // A cached list is thrown away when the field holds a local value that is not
                // among its identifiers, so a stale list cannot hide the current selection.
                if (!TextUtils.isEmpty(field.getLocalValue()) && filterResult != null && !containsValueAtLeast(filterResult.getIdentifiers(), Long.valueOf(Long.parseLong(field.getLocalValue())))) {
                    filterResult = null;
                }
                // The list is also re-queried when the SQL built from the current dependent values
                // differs from the query the cached result came from, ignoring case.
                if (filterResult == null || (filterResult != null && !sql.equalsIgnoreCase(filterResult.getQuery()))) {
                    filterResult = entityRepository.getListIdentifiers(sql, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                }
                // The cache key is stored on the result and the entry is overwritten on every
                // bind, so each key always maps to the latest result.
                filterResult.setCacheKey(field.getSelector());
                cachedFilteringResults.put(field.getSelector(), filterResult);
                values = filterResult.getIdentifiers();
            } else if (source == 2) {
                // Section fields are cached per section instance; unsaved ones use instance -1
                String values_ = (field.getLocalValue() == null) && (field.getRemoteValue() == null) ? field.getSelector() + "[" + -1 + "]" : field.getSelector() + "[" + ((SectionViewField) field).getSectionInstanceId() + "]";
                ArrayList<AppUtils> filteringCriterias = (ArrayList<AppUtils>) loadDependentValues(field, 2, index);
                String sql = entityRepository.buildFilterQuery(filteringCriterias, "", Long.parseLong(field.getTypeExtra()));
                // Each section instance has its own cache entry, so two instances of the same
                // field can hold different lists.
                FilterResult filterResult = cachedFilteringResults.get(values_);
                if ((!TextUtils.isEmpty(field.getLocalValue())) && (filterResult != null) && (!containsValueAtLeast(filterResult.getIdentifiers(), Long.valueOf(Long.parseLong(field.getLocalValue()))))) {
                    filterResult = null;
                }
                if ((filterResult == null) || ((filterResult != null) && (!sql.equalsIgnoreCase(filterResult.getQuery())))) {
                    filterResult = entityRepository.getListIdentifiers(sql, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                }
                filterResult.setCacheKey(values_);
                cachedFilteringResults.put(values_, filterResult);
                values = filterResult.getIdentifiers();
            }
            // The value is cleared only when the list is null or offers more than one option and
            // lacks the local value. A single-option list keeps the value as it is.
            if ((values == null || values.size() > 1) && AppUtils.indexOf(values, field.getLocalValue()) == -1) {
                value = "";
                field.setLocalValue(null);
                field.setRemoteValue(null);
            }
        } else {
            // Fields hidden by criteria lose both local and remote values, so a hidden choice
            // never stays set.
            value = "";
            field.setLocalValue(null);
            field.setRemoteValue(null);
        }
        // An empty value falls back to the label prompt, e.g. "Pick Region".
        button.setText(!TextUtils.isEmpty(value) ? value : "Pick " + field.getLabel());
        if ((field.getLabelView() != null && field.getLabelView() == 0) || init == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button.setTextColor(field.getColor());
    }

    void addReassignButton(final ViewField field, LinearLayout labelHolder) {
        Button reassignButton = new Button(this);
        // setAllCaps exists only from API 14, so older devices keep the default case.
        if (Build.VERSION.SDK_INT >= 14) {
            reassignButton.setAllCaps(true);
        }
        // Resource 0 removes the button's background drawable.
        reassignButton.setBackgroundResource(0);
        reassignButton.setTextColor(getPrimaryColor());
        reassignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is recorded and marked before the employee picker is launched with
                // request code 11.
                pendingField = field;
                markPendingField(pendingField);
                Intent i = new Intent(AdvancedWorkSearchActivity.this, EmployeesActivity.class);
                i.setAction("pick_work_reassignment");
                startActivityForResult(i, 11);
            }
        });
        labelHolder.addView(reassignButton, labelLayoutParams);
        field.setView(reassignButton);
        AppUtils.setupField(labelHolder, reassignButton, context2);
    }

    @SuppressLint({"AppCompatCustomView", "InlinedApi"})
    void addMultiSelectButton(final ViewField field, LinearLayout labelholder, int mode) {
        int size = 0;
        final Button multiSelectButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            multiSelectButton.setAllCaps(true);
        }
        multiSelectButton.setBackgroundResource(0);
        multiSelectButton.setTextColor(getPrimaryColor());
        List<String> values = new ArrayList<>();
        if (mode == 1) {
            boolean isMandatoryField = field.getRequired();
            values = fieldTypeStore.loadValuesForSpec(field.getFieldSpecId());
        } else if (mode == 2) {
            boolean isMandatoryField = field.getRequired();
            values = fieldFormatter.getValues(field.getFieldSpecId());
        }
        final int totalSize = values.size();
        size = values.size();
        final String[] labels = values.toArray(new String[size]);
        // The dialog writes ticks straight into this array, so choices persist between openings.
        // The OK handler reads the same array by index, matching labels.
        final boolean[] isChecked = new boolean[totalSize];
        if (!TextUtils.isEmpty(field.getRemoteValue())) {
            String currentSelectedValues = field.getRemoteValue();
            if (!TextUtils.isEmpty(currentSelectedValues)) {
                // Stored selections are comma-separated ids. Spaces are removed, each id is mapped
                // through the store for the mode, and only values present in the list get ticked.
                // A non-numeric token throws NumberFormatException.
                currentSelectedValues = currentSelectedValues.replace(" ", "");
                if (!TextUtils.isEmpty(currentSelectedValues)) {
                    String[] currentValues = currentSelectedValues.split(",");
                    if (currentValues != null) {
                        for (int i = 0; i < currentValues.length; i++) {
                            currentValues[i] = currentValues[i].trim();
                            if (mode == 1) {
                                currentValues[i] = fieldTypeStore.getValueById(Long.valueOf(Long.parseLong(currentValues[i])));
                            } else if (mode == 2) {
                                currentValues[i] = fieldFormatter.getValue(Long.parseLong(currentValues[i]));
                            }
                            if (values.contains(currentValues[i])) {
                                isChecked[values.indexOf(currentValues[i])] = true;
                            }
                        }
                    }
                }
            }
        }
        multiSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(v, context);
                pendingField = field;
                AlertDialog.Builder dialog = new AlertDialog.Builder(AdvancedWorkSearchActivity.this);
                dialog.setTitle(in.dorsanex.effortaeoncredit.R.string.pick_values);
                DialogInterface.OnMultiChoiceClickListener pickListener = new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which, boolean isChecked_) {
                        isChecked[which] = isChecked_;
                    }
                };
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        List<String> choosen = new ArrayList<>();
                        for (int i = 0; i < isChecked.length; i++) {
                            if (isChecked[i]) {
                                choosen.add(labels[i]);
                            }
                        }
                        String choosenNames = TextUtils.join(", ", choosen);
                        if (!TextUtils.isEmpty(choosenNames)) {
                            multiSelectButton.setText(choosenNames);
                        } else {
                            // With nothing ticked, the button goes back to the plural prompt.
                            multiSelectButton.setText("Pick " + field.getLabel() + "(s)");
                        }
                        syncFieldWithView(field, false);
                        markPendingField(field);
                        // A refresh runs only when other fields filter or show based on this one,
                        // which avoids rebuilding the form for independent fields.
                        if ((canEditBeforeSave && field.isFilteringOfOtherFieldsDependsOnThis()) || (canEditAfterSave && field.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshAfterDelay(RefreshSource.FromNormal);
                        }
                        focusActiveField();
                        loadAttachments(field);
                    }
                };
                dialog.setMultiChoiceItems(labels, isChecked, pickListener);
                dialog.setPositiveButton("OK", okListener);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                // The dialog cannot be cancelled, so only OK closes it, and choices are always
                // applied and synced.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });
        labelholder.addView(multiSelectButton, labelLayoutParams);
        field.setView(multiSelectButton);
        AppUtils.setupField(labelholder, multiSelectButton, context2);
    }

    void addEntityPickButton(final ViewField field, LinearLayout labelHolder, final int type, final int id) {
        Button entityPickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            entityPickButton.setAllCaps(true);
        }
        entityPickButton.setBackgroundResource(0);
        entityPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dependent values are synced first, so the criteria passed to the picker reflect
                // what is currently on screen.
                syncDependentValues(false);
                pendingField = field;
                markPendingField(pendingField);
                ArrayList<AppUtils> filteringCriterias = new ArrayList<>();
                // The type chooses the loadDependentValues mode. The id is only passed for type 2,
                // and any other type sends an empty criteria list.
                if (type == 1) {
                    filteringCriterias = (ArrayList<AppUtils>) loadDependentValues(field, 1, null);
                } else if (type == 2) {
                    filteringCriterias = (ArrayList<AppUtils>) loadDependentValues(field, 2, id);
                }
                Intent i = new Intent(AdvancedWorkSearchActivity.this, EntitiesActivity.class);
                i.setAction("pick");
                // typeExtra must parse as a long, or the click throws before the picker starts.
                i.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                i.putExtra("filteringCriterias", filteringCriterias);
                startActivityForResult(i, 5);
            }
        });
        labelHolder.addView(entityPickButton, labelLayoutParams);
        field.setView(entityPickButton);
        field.setColor(getPrimaryColor());
        AppUtils.setupField(labelHolder, entityPickButton, context2);
    }

    // Any RuntimeException is swallowed. A failure on one field silently stops the loop, and later
    // matches stay unset.
    public void setValueByName(String name, String value, long id, int mode) {
        try {
            ViewField field = null;
            for (ViewField viewField : currentFields) {
                field = viewField;
                if (field instanceof SectionViewField) {
                    if (mode == -1) {
                        if (((SectionViewField) field).getInstanceFieldsMap() != null && ((SectionViewField) field).getInstanceFieldsMap().keySet() != null && ((SectionViewField) field).getInstanceFieldsMap().keySet().size() > 0) {
                            for (int key : ((SectionViewField) field).getInstanceFieldsMap().keySet()) {
                                List<SectionViewField> instanceFields = ((SectionViewField) field).getInstanceFieldsMap().get(key);
                                if (instanceFields != null && instanceFields.size() > 0) {
                                    for (int i = 0; i < instanceFields.size(); i++) {
                                        SectionViewField sectionViewField = instanceFields.get(i);
                                        if (sectionViewField.getFieldSpecUniqueId().equalsIgnoreCase(name)) {
                                            setFieldValue(sectionViewField, value);
                                        }
                                    }
                                }
                            }
                        }
                        // Instance fields were already set above, so this skips the shared
                        // setFieldValue call below.
                        continue;
                    } else {
                        // Outside mode -1, every section field in the list causes a lookup by
                        // name, id and mode, and the field found is the one that gets set.
                        field = findFieldByNameInSection(name, id, mode);
                    }
                } else if (!field.getFieldSpecUniqueId().equalsIgnoreCase(name)) {
                    continue;
                }
                setFieldValue(field, value);
            }
        } catch (RuntimeException e) {
        }
    }

}
