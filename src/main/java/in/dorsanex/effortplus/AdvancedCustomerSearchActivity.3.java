package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Lookup;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Screen for entering customer search criteria. submitSearch sends the collected values and a
 * readable summary back as the activity result.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnFocusChangeListener {

    private boolean editMode;
    private long customerId;

    private EntityStore addressDao;

    private Customer customer;
    private Customer loadedCustomer;

    private ArrayList<FieldValue> fieldDefinitions;

    private FormDao customerDao;
    private CustomerRepository customerRepository;

    private CustomerTypeDao customFieldStore;
    private FieldsDao contactDao;
    private FieldValueSpecStore2 listLookup;
    private FieldValueSpecStore3 choiceLookup;
    private EmployeeRepository employeeLookup;

    private ListFilterDao listFilterDao;
    private VisibilityCriteriaDao bankDao;
    private EditText firstNameField;
    private EditText contactInput;
    private EditText emailInput;
    private EditText cityInput;
    private EditText fieldTextE;
    private EditText cityInput2;
    private EditText fieldTextH;
    private EditText fieldTextJ;
    private EditText fieldTextK;
    private EditText countryInput;
    private EditText codeInput;
    private EditText descriptionInput;
    private EditText notesInput;
    private EditText addressField;
    private EditText cityField;
    private EditText gstInput;
    private EditText row20Input;
    private EditText areaInput;
    private EditText fieldTextA;

    private ViewField focusedField;
    private ViewField endField;

    private ArrayList<ViewField> formFields;
    private List<SectionSpec2> contacts;

    private String customerLabel;
    private List<CustomerType> categories;
    private Spinner typeSpinner;
    private long formSpecId;
    LinearLayout.LayoutParams layoutParams;
    AlertDialog alertDialog;
    private View lastNameRow;
    private long localCustomerId;
    private boolean filterOnFocusLoss;
    private boolean filterOnFocusGain;
    Context context;
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Keeps only the current hour and minute. clear() drops the date, seconds and milliseconds, so
     * at 14:37:52 this returns 14:37:00 on the calendar's epoch day in the default time zone.
     */
    private static Date currentTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }


    int selectedIndex = -1;
    boolean fetching = false;
    int countB = 0;
    boolean autoSave = true;
    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    // Collects the entered criteria and hands them back to the caller
    private void submitSearch() {
        // Refresh the views and the value map first, so the loop below reads what has just been
        // entered.
        showData(true, false, RefreshSource.FromNormal, false);
        fillValueMap(false);
        ArrayList<FieldValue> fieldValues = new ArrayList<>();
        String searchCriteria = "";
        int type;
        String value;
        // Only fields that are visible under their criteria and hold a local or remote value
        // become criteria. Each adds "Label: value; " to the summary, e.g. "Active: Yes; Region:
        // North; ".
        for (ViewField fieldSpec : formFields) {

            if (fieldSpec.isItVisibleByCriteria()) {
                if (!TextUtils.isEmpty(fieldSpec.getRemoteValue()) || !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                    FieldValue fieldValue = new FieldValue();
                    type = fieldSpec.getType();
                    fieldValue.setFieldSpecId(fieldSpec.getFieldSpecId());
                    fieldValue.setFormSpecId(fieldSpec.getFormSpecId());
                    fieldValue.setLocalFormId(Long.valueOf(customerId));
                    fieldValue.setLocalValue(fieldSpec.getLocalValue());
                    fieldValue.setRemoteValue(fieldSpec.getRemoteValue());
                    fieldValue.setFieldSpecUniqueId(fieldSpec.getFieldSpecUniqueId());
                    fieldValue.setType(fieldSpec.getType().intValue());

                    // A non-empty local value is read as a row id. For types 7, 14 and 15 it is
                    // mapped to a remote id, which replaces the remote value set above only when a
                    // mapping is found. Other types with a local value are still returned but add
                    // nothing to the summary text.
                    if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                        if (type == 7) {
                            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
                            // The local value must be a plain decimal number; otherwise
                            // Long.parseLong throws NumberFormatException.
                            Long remoteId = customerRepository.getRemoteId(Long.valueOf(Long.parseLong(fieldSpec.getLocalValue())));
                            if (remoteId != null) {
                                fieldValue.setRemoteValue(remoteId + "");
                            }
                            value = customerRepository.getCustomerNameById(Long.parseLong(fieldSpec.getLocalValue()));
                            searchCriteria += fieldSpec.getLabel() + ": " + value + "; ";

                        } else if (type == 14) {
                            EntityStore addressDao = EntityStore.getInstance(context);
                            Long remoteId = addressDao.getRemoteId(Long.valueOf(Long.parseLong(fieldSpec.getLocalValue())));
                            if (remoteId != null) {
                                fieldValue.setRemoteValue(remoteId + "");
                            }
                            String address = addressDao.getListIdentifier(Long.parseLong(fieldSpec.getLocalValue()));
                            searchCriteria += fieldSpec.getLabel() + ": " + address + "; ";
                        }
                        else if(type == 15){
                            EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
                            Long remoteId = employeeRepository.getEmpIdOfRowId(Long.parseLong(fieldSpec.getLocalValue()));
                            if (remoteId != null) {
                                fieldValue.setRemoteValue(remoteId + "");
                            }
                            value = employeeRepository.getFullNameByRowId(Long.parseLong(fieldSpec.getLocalValue()));
                            searchCriteria += fieldSpec.getLabel() + ": " + value + "; ";

                        }
                    } else {
                        if (fieldSpec.getType() == 24 && !TextUtils.isEmpty(fieldSpec.getRemoteValue())) {
                             // Type 24 remote values are int ids, shown by name.
                             value = customFieldStore.getNameById(Integer.parseInt(fieldSpec.getRemoteValue()));
                            searchCriteria+= fieldSpec.getLabel() + ": " + value + "; ";
                        }
                        else if (fieldSpec.getType() == 5 && !TextUtils.isEmpty(fieldSpec.getRemoteValue())) {
                            value = listLookup.getValueById(Long.valueOf(Long.parseLong(fieldSpec.getRemoteValue())));
                            searchCriteria+= fieldSpec.getLabel() + ": " + value + "; ";
                            // Besides the display text, the ids matching that text under this
                            // field's unique id are attached to the value.
                            fieldValue.setDisplayValue(listLookup.findIdsByUniqueId(value, fieldSpec.getFieldSpecUniqueId()));
                        }
                        else if (fieldSpec.getType() == 4 && !TextUtils.isEmpty(fieldSpec.getRemoteValue())) {
                            boolean status = Boolean.parseBoolean(fieldSpec.getRemoteValue());
                            // The summary shows "Yes" or "No", while the value sent back keeps the
                            // original remote text.
                            value =status ? "Yes" : "No" ;
                            searchCriteria+= fieldSpec.getLabel() + ": " + value + "; ";
                        }
                        else if (fieldSpec.getType() == 19 && !TextUtils.isEmpty(fieldSpec.getRemoteValue())) {
                            Date timeOfDay = DateUtils2.parseDate(fieldSpec.getRemoteValue());
                            value = AppUtils.getDateTimeFormat(this.getApplicationContext()).format(timeOfDay);
                            searchCriteria+= fieldSpec.getLabel() + ": " + value + "; ";
                            // Drop the last ":"-separated part of the stored time
                            String str[] = fieldSpec.getRemoteValue().split(":");
                            // Worked example: "09:45:00" becomes "09:45", "09:45" becomes "09",
                            // and a value with no ":" becomes an empty string.
                            String remoteValue = "";
                            if(str != null){
                                for(int i=0; i<str.length; i++){
                                    if(i!=str.length-1){
                                        // The separator is added only once something has been
                                        // collected, so the result never starts with ":".
                                        remoteValue = remoteValue + ((TextUtils.isEmpty(remoteValue)) ? "" : ":") + str[i];
                                    }
                                }
                            }
                            fieldValue.setRemoteValue(remoteValue);
                        } else {
                            searchCriteria += fieldSpec.getLabel() + ": " + fieldSpec.getRemoteValue() + "; ";
                        }
                    }
                    fieldValues.add(fieldValue);
                }
            }
        }

        if(fieldValues != null){
            // The toast and early return happen only when no criteria were collected and
            // isSearchEmpty() also holds. Otherwise, even an empty list is returned to the caller.
            if(fieldValues.size() <= 0){
                if(isSearchEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        Bundle returnData = new Bundle();
        returnData.putSerializable("fields", fieldValues);
        Intent intent = new Intent();
        intent.putExtra("fields", fieldValues);
        // Extras are keyed by name, so this Bundle replaces the list stored under "fields" one
        // line up. The caller receives a Bundle whose "fields" entry holds the list.
        intent.putExtra("fields", returnData);
        intent.putExtra("searchCriteria", searchCriteria);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("customer", customer);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Adds a small-text label using the margins from the label dimensions. The label is bold only
     * in edit mode, and it is returned so the caller can adjust it further.
     */
    public TextView addLabelView(Context context, ViewField fieldSpec, LinearLayout container, boolean addWarningSymbol) {
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);


        TextView textView = new TextView(context);
        textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        boolean highlighted = (fieldSpec.getHighlighted() != null && fieldSpec.getHighlighted());
        boolean required = addWarningSymbol && fieldSpec.getRequired();

        CharSequence item;
        if (editMode) {
            item = Html.fromHtml("<b>" + fieldSpec.getLabel() + "</b>");
        } else {
            item = fieldSpec.getLabel() + "";
        }
        textView.setText(item);
        // Every label gets this same id.
        textView.setId(R.id.label_for_view);

        textView.setTextColor(fieldSpec.getColor());
        container.addView(textView, labelLayoutParams);
        return textView;
    }

    /**
     * Returns null when the view has no tag. Otherwise the tagged field is looked up again by
     * selector, passing the section index for section fields and null for others. That lookup's
     * result, which may itself be null, is returned instead of the tag object.
     */
    ViewField getFieldFromTag(View editText) {
        ViewField tagObject = (ViewField)(editText.getTag());

        if (tagObject != null) {
            Integer tagSectionIndex = null;
            if (tagObject instanceof SectionViewField) {
                tagSectionIndex = ((SectionViewField)tagObject).getSectionInstanceId();
            }
            tagObject = findFieldByLabel(tagObject.getSelector(), tagSectionIndex);
        }

        return tagObject;
    }

    /**
     * Turns a field's stored value into display text. Types 7, 25, 15 and 14 read a row id from
     * the local value; most other types format the remote value. Any parse or lookup failure
     * yields "" rather than an exception.
     */
    public String getDisplayValue(ViewField fieldSpec) {
        try {
            if (fieldSpec.getType() == 7 && !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                return customerRepository.getCustomerNameById(Long.parseLong(fieldSpec.getLocalValue()));
            } else if (fieldSpec.getType() == 25 && !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                return customerDao.getFormFieldSummary(Long.parseLong(fieldSpec.getLocalValue()));
            } else if (fieldSpec.getType() == 15 && !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                return employeeLookup.getFullNameByRowId(Long.parseLong(fieldSpec.getLocalValue()));
            } else if (fieldSpec.getType() == 14 && !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                return addressDao.getListIdentifier(Long.parseLong(fieldSpec.getLocalValue()));
            } else if (fieldSpec.getType() == 25 && !TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                return customerDao.getFormFieldSummary(Long.parseLong(fieldSpec.getLocalValue()));
            } else if (fieldSpec.getType() == 17) {
                String v = fieldSpec.getLocalValue();
                if (!TextUtils.isEmpty(v)) {
                    // Type 17 holds comma-separated row ids. For example, "3, 8" gives the two
                    // identifiers joined as "first, second".
                    String[] strids = v.split(",");
                    List<String> display = new ArrayList<>();
                    for (int i = 0; i < strids.length; i++) {
                        strids[i] = strids[i].trim();
                        display.add(addressDao.getListIdentifier(Long.parseLong(strids[i])));
                    }
                    return TextUtils.join(", ", display);
                }
                return null;
            }
            else if (fieldSpec.getType() == 28) {
                return fieldSpec.getRemoteValue();
            }
            else if (fieldSpec.getType() == 12
                    || fieldSpec.getType() == 13) {
                // Types 12 and 13 prefer the local value and fall back to the remote one.
                if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                    return fieldSpec.getLocalValue();
                }
                return fieldSpec.getRemoteValue();
            } else if (!TextUtils.isEmpty(fieldSpec.getRemoteValue())) {
                switch (fieldSpec.getType()) {

                    case 11:
                        // Expects fixed positions as in "HH:mm": "09:05" gives hour 9, minute 5. A
                        // shorter string throws, and the catch turns that into "".
                        String timeString = fieldSpec.getRemoteValue();
                        int hourOfDay = Integer.parseInt(timeString.substring(0, 2));
                        int minute = Integer.parseInt(timeString.substring(3, 5));
                        return AppUtils.getTimeFormat(this).format(AppUtils.buildTime(hourOfDay, minute));
                    case 3:
                        return AppUtils.getDateFormat((Context) this).format(AppUtils.parseDate(fieldSpec.getRemoteValue()));
                    case 4:
                        boolean status = Boolean.parseBoolean(fieldSpec.getRemoteValue());
                        return status ? "Yes" : "No";
                    case 5:
                        // Section fields resolve choice ids through choiceLookup and top-level
                        // fields through listLookup. Multi-select type 6 below follows the same
                        // split.
                        if (fieldSpec instanceof SectionViewField) {
                            return choiceLookup.getValue(Long.parseLong(fieldSpec.getRemoteValue()));
                        } else {
                            return listLookup.getValueById(Long.valueOf(Long.parseLong(fieldSpec.getRemoteValue())));
                        }
                    case 6:
                        if (fieldSpec instanceof SectionViewField) {
                            String v = fieldSpec.getRemoteValue();
                            if (!TextUtils.isEmpty(v)) {
                                String[] strids = v.split(",");
                                List<String> display = new ArrayList<>();
                                for (int i = 0; i < strids.length; i++) {
                                    strids[i] = strids[i].trim();
                                    display.add(choiceLookup.getValue(Long.parseLong(strids[i])));
                                }
                                return TextUtils.join(", ", display);
                            }
                            return null;
                        } else {
                            String v = fieldSpec.getRemoteValue();
                            if (!TextUtils.isEmpty(v)) {
                                String[] strids = v.split(",");
                                List<String> display = new ArrayList<>();
                                for (int i = 0; i < strids.length; i++) {
                                    strids[i] = strids[i].trim();
                                    display.add(listLookup.getValueById(Long.valueOf(Long.parseLong(strids[i]))));
                                }
                                return TextUtils.join(", ", display);
                            }
                            return null;
                        }
                    case 24:
                        return customFieldStore.getNameById(Integer.parseInt(fieldSpec.getRemoteValue()));
                }
                return fieldSpec.getRemoteValue();
            }
        } catch (NumberFormatException e) {
            return "";
        } catch (IndexOutOfBoundsException e) {
            return "";
        } catch(RuntimeException e) {
            return "";
        }
        // Reached only when the remote value is empty and the type is not 17, 28, 12 or 13, so
        // this returns that empty or null value.
        return fieldSpec.getRemoteValue();
    }


    @SuppressLint("UseSparseArrays")
    public ArrayList<ViewField> buildFields(List<FieldSpec> fields) {
        ArrayList<ViewField> searchFields = new ArrayList<>(fields.size() + contacts.size());

        ViewField viewField;
        for (FieldSpec field : fields) {

            viewField = new ViewField();

            viewField.setFormSpecId(field.getFormSpecId());
            viewField.setFieldSpecId(field.getFieldSpecId());
            viewField.setLocalFormId(Long.valueOf(customerId));
            viewField.setType(field.getType());
            viewField.setTypeExtra(field.getTypeExtra());
            viewField.setComputed(field.getComputed());
            viewField.setEnabledBarcode(field.getBarcodeField());
            viewField.setFormula(field.getFormula());
            viewField.setSelector(field.getSelector());
            viewField.setLabel(field.getLabel());
            viewField.setIdentifier(field.getIdentifier());
            viewField.setRequired(field.getRequired());
            viewField.setDisplayOrder(field.getDisplayOrder());
            viewField.setPageId(field.getPageId());
            viewField.setVisible(field.getVisible());
            viewField.setEditable(field.getEditable());
            viewField.setRemoteField((field.getRemoteField()));
            viewField.setMinValue(field.getMinValue());
            viewField.setMaxValue(field.getMaxValue());
            viewField.setDefaultField(field.getDefaultField());
            viewField.setColor(getResources().getColor(R.color.black));
            viewField.setFieldSpecUniqueId(field.getUniqueId());
            viewField.setTypeExtraForm(field.getFieldTypeExtraForm());
            viewField.setSearchableField(field.getSearchableField());
            // visibleForClient is set TRUE only when both identifier and visibleForClient are true, and
            // FALSE when identifier is null or false. When identifier is true but visibleForClient is
            // not, it keeps whatever value a new ViewField
            // starts with.
            if (field.getIdentifier() != null && field.getIdentifier()) {
                if (field.getVisibleForClient() != null && field.getVisibleForClient()) {
                    viewField.setVisibleForClient(Boolean.TRUE);
                }
            } else {
                viewField.setVisibleForClient(Boolean.FALSE);
            }

            applySearchResults(viewField, fieldDefinitions);

            // This runs after applySearchResults, so when a stored value exists, its local value,
            // remote value and colour are the ones that remain.
            FieldValue fieldValue = contactDao.getFieldForFormBySpecDefault(Long.valueOf(customerId), field.getFieldSpecId());

            if (fieldValue != null) {
                viewField.setLocalValue(fieldValue.getLocalValue());
                viewField.setRemoteValue(fieldValue.getRemoteValue());
                viewField.setColor(fieldValue.getColor());
            }

            // bankDao values apply only when filterOnFocusGain is set, and listFilterDao values
            // only when filterOnFocusLoss is set.
            if (filterOnFocusGain) {
                viewField.setVisibilityDependsOnOtherFields(bankDao.existsForField(viewField, 1));

                if (viewField.isVisibilityDependsOnOtherFields()) {
                    viewField.setVisibilityCriterias(bankDao.findForField(viewField, 1));
                }
                viewField.setVisibilityOfOtherFieldsDependsOnThis(bankDao.existsForTarget(formSpecId, viewField.getSelector()));
            }

            if (filterOnFocusLoss) {
                viewField.setFilteringDependsOnOtherFields(listFilterDao.hasCriteriaOfType(viewField, 1));
                viewField.setFilteringOfOtherFieldsDependsOnThis(listFilterDao.hasCriteriaForField(formSpecId, viewField.getSelector()));
            }
            viewField.setItEnabledByCriteria(true);

            viewField.setItVisibleByCriteria(true);

            searchFields.add(viewField);
        }

        return searchFields;
    }

    /**
     * Fills each lookup's value from the field its formula names in the given section, after
     * refreshing the value map. Lookups with no formula are left as they are, and a formula that
     * matches no field sets null. Returns null when the store returns null.
     */
    protected List<Lookup> loadReferenceValues(ViewField referencedField, int dependencyType, Integer
            referencedEntitySectionIndex) {
        fillValueMap(false);

        List<Lookup> values = null;
        values = listFilterDao.getCriterias(formSpecId, referencedField.getFieldSpecId().longValue(), dependencyType);

        if (values != null) {
            for (Lookup value : values) {
                String formula = value.getFieldLabel();
                if (!TextUtils.isEmpty(formula)) {
                    ViewField fieldSpec = findFieldByLabel(formula, referencedEntitySectionIndex);
                    String valueToSet = null;

                    if (fieldSpec != null) {
                        switch (fieldSpec.getType()) {
                            case 3:
                            case 4:
                            case 11:
                                valueToSet = fieldSpec.getRemoteValue();
                                break;
                            case 7:
                                if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                                    // Types 7 and 15 pass the remote id of the selected row, not
                                    // its name.
                                    valueToSet = "" + customerRepository.getRemoteId(Long.valueOf(Long.parseLong(fieldSpec.getLocalValue())));
                                }
                                break;
                            case 14: {
                                Attribute attrBinding = EntityFieldSpecStore.getInstance(this.getApplicationContext()).findIdentifier(value.getEntityFieldSpecId());
                                FieldSpec refField = FieldSpecStore.getInstance(this.getApplicationContext()).getSpec(value.getFieldSpecId());
                                SectionFieldSpec refFieldSection = FieldSpecStore2.getInstance(this.getApplicationContext()).getById(value.getFieldSpecId());
                                if (!TextUtils.isEmpty(fieldSpec.getLocalValue()) && attrBinding.getType().intValue() == 14 &&
                                        (refField != null && refField.getType().intValue() == 14 || refFieldSection != null && refFieldSection.getType().intValue() == 14)) {
                                    valueToSet = "" + addressDao.getRemoteId(Long.valueOf(Long.parseLong(fieldSpec.getLocalValue())));
                                    break;
                                }
                            }
                            // otherwise falls through to the display value
                            default:
                                valueToSet = getDisplayValue(fieldSpec);
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                                    valueToSet = "" + employeeLookup.getEmpIdOfRowId(Long.parseLong(fieldSpec.getLocalValue()));
                                }
                                break;
                        }
                    }
                    value.setValue(valueToSet);
                }
            }

        }
        return values;
    }


    /**
     * Parses the expression with the formula grammar and returns the set that VariableCollector
     * gathers from the tree.
     */
    Set<String> parseSearchExpression(String searchExpression) {
        ANTLRInputStream input = new ANTLRInputStream(searchExpression);
        ExprLexer lexer = new ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulaParser.ExpressionContext tree = new FormulaParser(tokens).expression();
        VariableCollector collector = new VariableCollector();
        return (Set) collector.visit(tree);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Uses the same refresh-then-read order as submitSearch, so the value map matches the
        // newly shown tab.
        showData(false, true, RefreshSource.FromNormal, false);
        fillValueMap(false);
    }

    public void onLoadFinished2(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Only the first row of the cursor is used.
        if (cursor != null && cursor.moveToFirst()) {
            // Each customer is rebuilt from the cursor only when it is null or pending sync, so a
            // reload does not replace an object already in use.
            if (loadedCustomer == null || loadedCustomer.isPendingSync()) {
                loadedCustomer = new Customer();
                loadedCustomer.loadFromCursor(cursor);
            }
            if (customer == null || customer.isPendingSync()) {
                customer = new Customer();
                customer.loadFromCursor(cursor);
                supportInvalidateOptionsMenu();
            }
            if (editMode) {
                firstNameField.setText(customer.getFirstName());
                if (categories != null && categories.size() > 0) {
                    lastNameRow.setVisibility(View.VISIBLE);
                    if (customer.getCustomerTypeId() != null) {
                        int position = findListPosition(customer.getCustomerTypeId().intValue());
                        // A saved type missing from the list is reported, and the spinner falls
                        // back to the first entry.
                        if (position == -1) {
                            Toast.makeText(this, customerLabel + " type " + customer.getCustomerTypeId() + " is no longer available. Picking the first available " + customerLabel.toLowerCase() + " type.", Toast.LENGTH_LONG).show();
                            typeSpinner.setSelection(0);
                        } else {
                            typeSpinner.setSelection(position);
                        }
                    }
                } else {
                    lastNameRow.setVisibility(View.GONE);
                }

                selectCountry(customer.getCountry());
                fieldTextE.setText(customer.getAddress());
                codeInput.setText(customer.getCode());
                descriptionInput.setText(customer.getDescription());
                fieldTextA.setText(customer.getName());
                areaInput.setText(customer.getArea());
                emailInput.setText(customer.getEmail());
                cityInput.setText(customer.getCity());
                fieldTextH.setText(customer.getPhone());
                cityInput2.setText(customer.getDistrict());
                fieldTextJ.setText(customer.getState());
                fieldTextK.setText(customer.getPostalCode());
                countryInput.setText(customer.getPinCode());
                contactInput.setText(customer.getContactNumber());
                notesInput.setText(customer.getNotes());
                addressField.setText(customer.getRemarks());
                cityField.setText(customer.getWebsite());
                gstInput.setText(customer.getGst());
                row20Input.setText(customer.getPrimaryEmail());
            }

            hideUnusedFields();
        } else {
            // An empty cursor keeps existing objects and creates blank ones only where none exist,
            // so both are non-null afterwards.
            if (loadedCustomer == null) {
                loadedCustomer = new Customer();
            }
            if (customer == null) {
                customer = new Customer();
            }
            hideUnusedFields();
        }
    }

    void handleFieldFocus(View view, ViewField nextFieldSpec) {

        ViewField nextFieldEvent = findNextField(nextFieldSpec);
        focusedField = nextFieldEvent;
        // Both the focused field and the end marker move to the next field found.
        endField = focusedField;

        if (focusedField != null) {
            // Only editable text fields keep the soft keyboard open
            if (focusedField.getView() != null && !(focusedField.getView() instanceof EditText)) {
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Focus moves only when a next field exists; otherwise nothing changes.
            focusCurrentField();
        }

    }


}
