package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AdvancedCustomerSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        View.OnFocusChangeListener {

    Context context;
    private CustomerTypeDao customFieldStore;
    private SettingsCache employeeDbHelper;
    private IndexedDatePickerDialog commonHelper;
    private RefreshPollingThread backgroundThread;

    LinearLayout.LayoutParams layoutParams, blockParams;

    private EditText cityInput;

    private long formSpecId;

    private Customer customer, loadedCustomer;
    private CustomerRepository customerRepository;
    private EntityStore addressDao;
    private ViewField focusedField;
    private FieldValueSpecStore2 listLookup;

    private FieldValueSpecStore3 choiceLookup;
    private long customerId;
    private long localCustomerId;
    private View currentView;

    private SimpleDateFormat timeFormat;

    private boolean capturePending;
    private String searchText;
    SaveTiming saveTiming;

    AlertDialog alertDialog;
    /**
     * Starts at -1, outside any list index.
     */
    int selectedIndex = -1;

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    private Integer viewAction = 1;

    void bindCustomerPicker(final ViewField field, final int viewMode, String initialValue) {

        final Button button = ((Button) field.getView());
        final CustomerFilterCondition lookup = loadLookup(field);
        List<Long> customerIds = null;
        if (lookup != null && !TextUtils.isEmpty(lookup.getTypeFilter())) {
            // The type filter must be numeric text and the condition non-null here, or parsing or
            // unboxing throws. Without a filter, getIds(0, 0) is used.
            customerIds = customerRepository.getIds(Integer.parseInt(lookup.getTypeFilter()), lookup.getCondition().intValue());
        } else {
            customerIds = customerRepository.getIds(0, 0);
        }

        if (field instanceof SectionViewField) {
        }
        // A single matching customer is picked automatically
        if (customerIds != null && customerIds.size() == 1) {
            customerRepository.setSelected(customerIds.get(0), true);
            field.setLocalValue(((Long) customerIds.get(0)) + "");
            initialValue = getDisplayValue(field);
        }
        // The placeholder uses the configurable customer label in lower case, falling back to
        // "Customer".
        button.setText(TextUtils.isEmpty(initialValue) ? "Pick a " + employeeDbHelper.getPlainText("label_customer_singular", "Customer").toLowerCase() : initialValue);
        // Same rule as in every binder here: the control is disabled when editable is 0, view mode
        // is 2 or read only is 1.
        if ((field.getEditable() != null && field.getEditable() == 0) || viewMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button.setTextColor(getPrimaryColor());
    }
    int countA = 0, countB = 0;
    private HashMap<String, Double> doubleValues = new HashMap<String, Double>();

    void bindSpinnerList(final ViewField field, final int viewMode, final String initialValue, int entityType) {
        // countA counts every spinner bind, countB only those in view mode 1. Both counters are
        // shared with the country spinner.
        countA++;
        if (viewMode == 1) {
            countB++;
        }
        final Spinner spinner = (Spinner) field.getView();
        List<String> items = null;
        if (entityType == 1) {
            items = listLookup.getValues(field.getSpecId().longValue());
        } else {
            items = choiceLookup.getValues(field.getSpecId());
        }
        // The placeholder takes index 0, so real entries start at 1 and selection 0 means no
        // value. The list returned by the lookup is modified in place.
        items.add(0, "Pick a value");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdvancedCustomerSearchActivity.this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Whether to select the placeholder depends on the field's stored value, but the position
        // is looked up by initialValue.
        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(items, initialValue));
        }

        if ((field.getEditable() != null && field.getEditable() == 0) || viewMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        // getSelectedView can be null before the spinner has laid out its selected row. In that
        // case the colour is not applied here.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }

    }


    void addCustomerPickButton(final ViewField field, LinearLayout layout) {
        Button button = new Button(this);
        // setAllCaps exists only from API level 14, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        // Resource id 0 removes the button's background drawable.
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is recorded as focused and the values are rebuilt and revalidated
                // before the picker opens.
                focusedField = field;
                onFieldCleared(field);

                final CustomerFilterCondition lookup = loadLookup(field);
                Intent pickerIntent = new Intent(AdvancedCustomerSearchActivity.this, CustomersActivity.class);
                pickerIntent.setAction("pick");
                // Filter extras are sent only when a type filter is set, so the picker otherwise
                // lists all customers.
                if (lookup != null && !TextUtils.isEmpty(lookup.getTypeFilter())) {
                    pickerIntent.putExtra("typeFilter", lookup.getTypeFilter());
                    pickerIntent.putExtra("condition", lookup.getCondition());
                }
                // Request code 1 marks a customer pick result.
                startActivityForResult(pickerIntent, 1);
            }
        });
        layout.addView(button, blockParams);
        field.setView(button);
        AppUtils.styleButton(layout, button, context);
    }


    /**
     * Reports whether the formula inputs differ from the ones stored on the field, and stores the
     * new map only when they do. A field with no parsed symbols always counts as changed.
     */
    boolean refreshFieldMap(final ViewField field) {
        boolean changed = false;
        String searchExpression = field.getFormula();
        HashMap<String, String> map = new HashMap<String, String>();
        Set<String> symbols = parseSearchExpression(searchExpression);
        ViewField refField;
        if (symbols != null) {
            // Collect the current values of the fields the formula refers to
            for (String symbol : symbols) {
                // The label is the part before the first underscore, e.g. symbol "F3_x" gives
                // label "F3". Each symbol must be non-empty, since splitting an empty string
                // yields no element 0.
                String label = TextUtils.split(symbol, "_")[0];
                String value = null;
                if (field instanceof SectionViewField) {
                    // Inside a section, labels starting with "S" are resolved within this field's
                    // own section index. All other labels, and every label outside a section, are
                    // looked up without a section.
                    if (label.startsWith("S")) {
                        refField = findFieldByLabel(label, ((SectionViewField) field).getSectionIndex());
                    } else {
                        refField = findFieldByLabel(label, null);
                    }
                    if (refField != null) {
                        // Only referenced fields of type 2 or 16 (stored value) and 14 (local
                        // value) feed the map. Unknown labels and other types are left out of the
                        // map entirely rather than mapped to null.
                        if (refField.getType() == 2 || refField.getType() == 16) {
                            value = refField.getValue();
                        } else if (refField.getType() == 14) {
                            value = refField.getLocalValue();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    refField = findFieldByLabel(label, null);
                    if (refField != null) {
                        if (refField.getType() == 2 || refField.getType() == 16) {
                            value = refField.getValue();
                        } else if (refField.getType() == 14) {
                            value = refField.getLocalValue();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                map.put(symbol, value);
            }
            changed = !AppUtils.areEqual(field.getFormulaValues(), map);
            if (changed) {
                field.setFormulaValues(map);
            }
        } else {
            // Without symbols the stored value is copied to the computed value, but only when it
            // is non-null.
            changed = true;
            if (field.getValue() != null) {
                field.setComputedValue(field.getValue());
            }
        }
        return changed;
    }


    void focusCurrentField() {
        if (focusedField != null) {
            if (focusedField.getView() != null) {
                // For types 12, 13 and 18 focus goes to the action view, and nothing happens if
                // there is none. All other types focus the main view.
                if ((focusedField.getType() == 12 || focusedField.getType() == 13 || focusedField.getType() == 18)) {
                    if (focusedField.getActionView() == null) {
                        return;
                    }
                    // A view must be focusable for requestFocus to succeed, so this is set first.
                    // Already-focused views return early, so focus is not requested twice.
                    focusedField.getActionView().setFocusable(true);
                    if (focusedField.getActionView().hasFocus()) {
                        return;
                    }

                    focusedField.getActionView().requestFocus();

                    // requestFocusFromTouch also works while the device is in touch mode, where
                    // plain requestFocus may be refused.
                    focusedField.getActionView().requestFocusFromTouch();
                } else {
                    focusedField.getView().setFocusable(true);
                    if (focusedField.getView().hasFocus()) {
                        return;
                    }

                    focusedField.getView().requestFocus();

                    focusedField.getView().requestFocusFromTouch();
                }
            }
        }
    }


    /**
     * Tags the origin of a refresh passed to showData and refreshData.
     */
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        showData(false, true, RefreshSource.FromNormal, false);
        fillValueMap(false);
    }


    boolean fetching = false;
    boolean firstLoad = true;

    void onFieldCleared(final ViewField field) {
        fillValueMap(false);

        validateAllFields();
    }

    void refreshFieldValue(final ViewField field) {
        // Validation runs in its stricter mode only once the save button has been clicked.
        applyValidationColor(validateField(field, false, (saveTiming == SaveTiming.AfterSaveButtonClick)), field);
    }


    void bindFormButton(final ViewField field, final int viewMode, final String initialValue) {
        final Button button = ((Button) field.getView());
        button.setText(TextUtils.isEmpty(initialValue) ? "Pick a " + employeeDbHelper.getPlainText("label_form_singular", "Form").toLowerCase() : initialValue);
        if ((field.getEditable() != null && field.getEditable() == 0) || viewMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        // The colour comes from the field, which addFormPickButton sets to the primary colour.
        button.setTextColor(field.getTextColor());
    }


    void bindCountrySpinner(final ViewField field, final int viewMode, final String initialValue, int entityType) {
        countA++;
        if (viewMode == 1) {
            countB++;
        }
        final Spinner spinner = (Spinner) field.getView();

        List<String> countries = in.dorsanex.effortplus.dao.CountryStore.getInstance(context).getCountries();
        // Same layout as the list spinner: "Pick a country" at index 0, countries from index 1.
        countries.add(0, "Pick a country");
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(countryAdapter);
        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(countries, initialValue));
        }
        if ((field.getEditable() != null && field.getEditable() == 0) || viewMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }
    }


    void addFormPickButton(final ViewField field, LinearLayout layout) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdvancedCustomerSearchActivity.this.fillValueMap(false);
                focusedField = field;
                onFieldCleared(field);

                Intent intent = FormsActivity.createIntent(AdvancedCustomerSearchActivity.this, formSpecId, FormsActivity.FormsMode.PICK, Long.valueOf(customerId),
                        null, null, null);
                // Request code 31 marks a form pick result. The form spec and current customer id
                // scope the picker.
                startActivityForResult(intent, 31);
            }
        });
        layout.addView(button, blockParams);
        field.setView(button);
        field.setTextColor(getPrimaryColor());
        AppUtils.styleButton(layout, button, context);
    }


    void rebuildSelectedItems(final ViewField field, final int viewMode, final String initialValue) {
        final LinearLayout layout = (LinearLayout) field.getView();
        if (layout != null) {
            layout.removeAllViews();
        }
        String selectedValues = field.getLocalValue();
        if (!TextUtils.isEmpty(selectedValues)) {
            selectedValues = selectedValues.replace("[", "");
            selectedValues = selectedValues.replace("]", "");
            selectedValues = selectedValues.trim();
            // The local value is a comma list, optionally in brackets, e.g. "[12, 7]" gives rows
            // for ids 12 and 7. Every entry must parse as a long, or the rebuild throws.
            String[] selected = selectedValues.split(",");

            if (selected != null && selected.length > 0) {
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = selected[i].trim();
                    LinearLayout lLayout = new LinearLayout(this);
                    lLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams childTvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    childTvParams.leftMargin = 0;
                    childTvParams.rightMargin = 0;
                    childTvParams.topMargin = 0;
                    childTvParams.bottomMargin = 0;

                    TextView childTV = new TextView(this);

                    childTV.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    childTV.setPadding(0, 10, 0, 5);
                    childTV.setText(addressDao.getName(Long.parseLong(selected[i])));
                    lLayout.addView(childTV, childTvParams);

                    LinearLayout.LayoutParams deleteTestViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    deleteTestViewParams.leftMargin = 6;
                    deleteTestViewParams.rightMargin = 0;
                    deleteTestViewParams.topMargin = 0;
                    deleteTestViewParams.bottomMargin = 0;

                    TextView deleteTestView = new TextView(this);
                    deleteTestView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    deleteTestView.setPadding(0, 10, 0, 5);
                    deleteTestView.setText(" X ");

                    // The tag carries the trimmed id so the remove handler knows which entry to
                    // drop, independent of row position.
                    deleteTestView.setTag(R.id.delete_list_item, selected[i]);

                    deleteTestView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            String val = (String) view.getTag(R.id.delete_list_item);
                            String selectedValues = field.getLocalValue();
                            if (!TextUtils.isEmpty(selectedValues) && !TextUtils.isEmpty(val)) {
                                String[] selected = selectedValues.split(",");
                                selectedValues = AppUtils.removeItem(selected, val);
                                field.setLocalValue(selectedValues);
                            }


                            // Focus is kept on this field so the refresh that rebuilds these rows
                            // can return focus to it.
                            focusedField = field;
                            refreshData(RefreshSource.FromNormal);
                        }
                    });

                    if ((field.getEditable() != null && field.getEditable() == 0) || (field.getReadOnly() != null && field.getReadOnly() == 1) || viewMode == 2) {
                        childTV.setEnabled(false);
                        deleteTestView.setEnabled(false);
                    } else {
                        childTV.setEnabled(true);
                        deleteTestView.setEnabled(true);
                    }
                    lLayout.addView(deleteTestView, deleteTestViewParams);
                    layout.addView(lLayout, layoutParams);
                    AppUtils.styleLayout(this, layout);
                }
                // The grey background is set only when the stored list produced at least one row.
                layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
            }
        }

        // The action view must be a Button, since it is cast without a check.
        final Button button = ((Button) field.getActionView());

        if ((field.getEditable() != null && field.getEditable() == 0) || viewMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(field.getTextColor());
    }


    /**
     * The field's view is the list container and its action view is the pick button. The other
     * binders rely on this split.
     */
    void addMultiPickField(final ViewField field, final LinearLayout layout) {
        LinearLayout multiPickLayout = new LinearLayout(this);
        multiPickLayout.setOrientation(LinearLayout.VERTICAL);

        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        String selectedValues = field.getLocalValue();
        if (!TextUtils.isEmpty(selectedValues)) {
            selectedValues = selectedValues.replace("[", "");
            selectedValues = selectedValues.replace("]", "");
            selectedValues = selectedValues.trim();
            String[] selected = selectedValues.split(",");
            if (selected != null && selected.length > 0) {
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = selected[i].trim();
                    LinearLayout lLayout = new LinearLayout(this);
                    lLayout.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams childTvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    childTvParams.leftMargin = 0;
                    childTvParams.rightMargin = 0;
                    childTvParams.topMargin = 0;
                    childTvParams.bottomMargin = 0;

                    TextView childTV = new TextView(this);

                    childTV.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    childTV.setPadding(0, 10, 0, 5);
                    childTV.setText(addressDao.getName(Long.parseLong(selected[i])));
                    lLayout.addView(childTV, childTvParams);

                    LinearLayout.LayoutParams deleteTestViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    deleteTestViewParams.leftMargin = 6;
                    deleteTestViewParams.rightMargin = 0;
                    deleteTestViewParams.topMargin = 0;
                    deleteTestViewParams.bottomMargin = 0;

                    TextView deleteTestView = new TextView(this);
                    deleteTestView.setTextAppearance(
                            this,
                            android.R.style.TextAppearance_Medium);
                    deleteTestView.setPadding(0, 10, 0, 5);
                    deleteTestView.setText(" X ");

                    deleteTestView.setTag(R.id.delete_list_item, selected[i]);

                    deleteTestView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            String val = (String) view.getTag(R.id.delete_list_item);
                            String selectedValues = field.getLocalValue();
                            if (!TextUtils.isEmpty(selectedValues) && !TextUtils.isEmpty(val)) {
                                String[] selected = selectedValues.split(",");
                                selectedValues = AppUtils.removeItem(selected, val);
                                field.setLocalValue(selectedValues);
                            }
                            focusedField = field;
                            refreshData(RefreshSource.FromNormal);
                        }
                    });

                    lLayout.addView(deleteTestView, deleteTestViewParams);

                    multiPickLayout.addView(lLayout, layoutParams);
                    AppUtils.styleLayout(this, multiPickLayout);
                }

                multiPickLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedField = field;
                onFieldCleared(field);
                String[] ids = null;
                // With no local selection yet, ids come from the stored value and are mapped to
                // local ids one by one. An id with no local mapping is passed on unchanged. ids
                // stays null when both values are empty.
                if (TextUtils.isEmpty(field.getLocalValue())) {
                    if (!TextUtils.isEmpty(field.getValue())) {
                        String selectedValues = field.getValue();
                        if (!TextUtils.isEmpty(selectedValues)) {
                            selectedValues.replace(" ", "");
                            ids = selectedValues.split(",");
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = ids[i].trim();
                                Long id = addressDao.getLocalId(Long.valueOf(Long.parseLong(ids[i])));
                                if (id != null) {
                                    ids[i] = id + "";
                                }
                            }
                        }
                    }
                } else {
                    String selectedValues = field.getLocalValue();
                    if (!TextUtils.isEmpty(selectedValues)) {
                        selectedValues = selectedValues.replaceAll(" ", "");
                        ids = selectedValues.split(",");
                    }
                }
                Intent intent = new Intent(AdvancedCustomerSearchActivity.this, EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", ids);
                // The entity spec id must be numeric text, or parseLong throws before the picker
                // opens.
                intent.putExtra("_id", Long.parseLong(field.getEntitySpecId()));
                // Request code 9 marks a multi-entity pick result.
                startActivityForResult(intent, 9);
            }
        });

        layout.addView(multiPickLayout, blockParams);

        layout.addView(button, blockParams);

        // Row removal and rebuilds go through this container, and the button stays below it.
        field.setView(multiPickLayout);
        field.setTextColor(getPrimaryColor());
        field.setActionView(button);
        button.setText("Click to pick " + field.getLabel());
    }



    /**
     * True only when every listed text attribute of the search customer is empty. customer must be
     * non-null.
     */
    public boolean isSearchEmpty() {
        return TextUtils.isEmpty(customer.getName())
                && TextUtils.isEmpty(customer.getStreet())
                && TextUtils.isEmpty(customer.getArea())
                && TextUtils.isEmpty(customer.getCity())
                && TextUtils.isEmpty(customer.getState())

                && TextUtils.isEmpty(customer.getCountry())
                && TextUtils.isEmpty(customer.getPincode())
                && TextUtils.isEmpty(customer.getPhone())

                && TextUtils.isEmpty(customer.getContactName())
                && TextUtils.isEmpty(customer.getContactPhone())
                && TextUtils.isEmpty(customer.getContactEmail())
                && TextUtils.isEmpty(customer.getContactDesignation())

                && TextUtils.isEmpty(customer.getLandmark())
                && TextUtils.isEmpty(customer.getFax())
                && TextUtils.isEmpty(customer.getEmail())

                && TextUtils.isEmpty(customer.getWebsite())
                && TextUtils.isEmpty(customer.getTypeName())
                && TextUtils.isEmpty(customer.getTerritoryName())
                && TextUtils.isEmpty(customer.getCustomerNumber())

                && TextUtils.isEmpty(customer.getLocation())
                && TextUtils.isEmpty(customer.getNotes())
                && TextUtils.isEmpty(customer.getLocation())


                ;
    }


    /**
     * Text inputs and spinners take the field colour, while buttons always take the primary
     * colour.
     */
    void applyTextColor(final ViewField field) {
        View v = field.getView();
        if (v != null) {
            if (v instanceof EditText) {
                ((EditText) v).setTextColor(field.getTextColor());
            } else if (v instanceof Button) {
                ((Button) v).setTextColor(getPrimaryColor());
            } else if (v instanceof Spinner) {
                if (((Spinner) v).getSelectedView() != null) {
                    ((TextView) ((Spinner) v).getSelectedView()).setTextColor(field.getTextColor());
                }
            } else if (v instanceof LinearLayout) {
                Button viewButton, deleteButton, captureButton, button;
                // For types 12 and 13 the container must hold the view, delete, capture and pick
                // buttons, or the lookups return null and the calls throw. The pick button is
                // coloured after this block.
                if (field.getType() == 12 || field.getType() == 13) {
                    viewButton = ((Button) (field.getContainer().findViewById(R.id.view_button)));
                    deleteButton = ((Button) (field.getContainer().findViewById(R.id.delete_button)));
                    captureButton = ((Button) (field.getContainer().findViewById(R.id.capture_button)));
                    button = ((Button) (field.getContainer().findViewById(R.id.pick_button)));
                    viewButton.setTextColor(getPrimaryColor());
                    deleteButton.setTextColor(getPrimaryColor());
                    captureButton.setTextColor(getPrimaryColor());

                } else if (field.getType() == 18) {
                    EditText location = (EditText) (field.getContainer().findViewById(R.id.pick_location_edittext));
                    Button pickLocation = (Button) (field.getContainer().findViewById(R.id.pick_location_button));
                    location.setTextColor(field.getTextColor());
                    pickLocation.setTextColor(getPrimaryColor());
                    return;
                } else if (field.getType() == 17) {
                    View btn = field.getActionView();
                    if (btn == null) {
                        return;
                    }
                    button = (Button) btn;
                } else {
                    return;
                }

                button.setTextColor(getPrimaryColor());
            }
        }
    }
}
