package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeConfigRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment that builds form field views and serves as the shared date, time, permission-result and
 * focus listener for the fields it creates.
 */
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

    /**
     * Sentinel id meaning "no record".
     */
    public static Long NO_ID = -1L;

    Context appContext;

    LinearLayout.LayoutParams fieldLayoutParams;

    private ArrayList<ViewField> fields;
    private EntityFieldSpecStore choiceRepo;
    private EntityStore choiceResolver;
    private Integer playAction = 1;
    private Long currentEmployeeId = 0L;
    private boolean autoRefresh;
    private boolean autoRefreshOnLocationAll;
    private boolean autoRefreshOnLocation;
    private boolean focusOnPhotoFields;
    private WorksDao effortDao;
    private LocationsDao locationsDao;
    CustomEntitySpecDao accountStore;
    private TerritoryDao decimalParser;
    private ViewField activeField;
    private boolean saving = false;
    private ViewField currentSpinnerField = null;
    private Long defaultIdB = 0L;
    private CustomerRepository customerStore;
    private CustomerTypeDao customerTypeLookup;
    private CustomerTypeConfigRepository groupRepo;
    private Context context;
    private long parentId;
    private IndexedDatePickerDialog commonCache;
    private IndexedTimePickerDialog commonSettings;

    AlertDialog dialog;

    /**
     * Refreshes an attachment once its download finishes. It acts only in edit mode, for the
     * "download" action, and only when a "localId" extra is present.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        public final String logTag = "DownloadReceiverInEditMode";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download") && editMode && intent.hasExtra("localId")) {
                Long localId = intent.getLongExtra("localId", 0L);
                // Ids not tracked by this form are ignored, so broadcasts for other forms' files
                // are harmless.
                MediaAttachment mediaAttachment = attachmentsById.get(localId);
                if(mediaAttachment == null){
                    return;
                }
                // Path and status are copied from the stored record into the cached attachment,
                // then the whole form is re-rendered to show the new state.
                MediaAttachment formFile = mediaStore.getFormFileById(localId);
                mediaAttachment.setLocalPath(formFile.getLocalPath());
                mediaAttachment.setStatus(formFile.getStatus());
                renderForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    /**
     * Creates a spinner and attaches it to the field, so later code reads the selection through
     * the field rather than the view.
     */
    void addTypeSpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateField(mainContainer, spinner, appContext);
    }

    void addStatusSpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateField(mainContainer, spinner, appContext);
    }

    void addRuleSpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateField(mainContainer, spinner, appContext);
    }

    /**
     * Builds a text box with a "pick a location" button under it. The field's value is kept as
     * "latitude,longitude".
     */
    void addLocationPicker(final ViewField field, LinearLayout mainContainer) {

        // Temp location defaults to enabled when the field leaves it unset.
        boolean enableTempLocation = true;
        if (field.getTempLocationEnabled() != null)
            enableTempLocation = field.getTempLocationEnabled().booleanValue();

        TextInputLayout tiLayoutTemp = new TextInputLayout(context);
        EditText location = new EditText(context);
        location.setId(R.id.pick_location_edittext);
        Button pickButton = new Button(context);
        // setAllCaps exists only from API 14, so older devices keep the default casing.
        if (Build.VERSION.SDK_INT >= 14)
            pickButton.setAllCaps(true);

        // Resource 0 clears the button's background.
        pickButton.setBackgroundResource(0);
        location.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pickButton.setId(R.id.pick_location_button);
        pickButton.setText(R.string.pick_a_location);
        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records which field opened the picker, so the result for request code 7 is
                // written back to this field.
                activeField = field;
                Intent intent = new Intent(context, LocationPickerFromMapActivity.class);
                try {
                    // The current value seeds the map. For example, "12.97,77.59" gives latitude
                    // 12.97 and longitude 77.59. A value without a comma opens the map unseeded.
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.getRemoteValue().indexOf(",") != -1) {
                        String[] latlong = field.getRemoteValue().split(",");
                        intent.putExtra("latitude", Double.parseDouble(latlong[0]));
                        intent.putExtra("longitude", Double.parseDouble(latlong[1]));
                    }
                    // This call is inside the try, so a value with non-numeric parts stops the
                    // picker from opening at all.
                    startActivityForResult(intent, 7);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
        });
        LinearLayout locationLinearLayout = new LinearLayout(context);
        locationLinearLayout.setOrientation(LinearLayout.VERTICAL);
        tiLayoutTemp.addView(location, fieldLayoutParams);
        locationLinearLayout.addView(tiLayoutTemp, fieldLayoutParams);
        locationLinearLayout.addView(pickButton, fieldLayoutParams);
        mainContainer.addView(locationLinearLayout, fieldLayoutParams);
        if((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis()) ||
                (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis()) ||
                (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())){
            location.setOnFocusChangeListener(this);
        }
        // The container is the field's view, but the text box is its default sub-view and the
        // input layout is its label view.
        field.setView(locationLinearLayout);
        field.setDefaultSubView(location);
        field.setLabelView(tiLayoutTemp);

        // The tag lets the shared focus listener map the text box back to its field.
        location.setTag(field);

        location.setOnFocusChangeListener(this);

        tiLayoutTemp.setId(R.id.label_for_view);

        AppUtils.decorateField(mainContainer, tiLayoutTemp, appContext);
        bindEditorAction(location, field);
        AppUtils.decorateEditText(location, appContext);

    }
    /**
     * Builds a side-by-side date button and time button for one field, both editing the same
     * remote value.
     */
    void addDateTimeButtons(final ViewField field, LinearLayout mainContainer) {
        final Button mDateButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14)
            mDateButton.setAllCaps(true);
        mDateButton.setBackgroundResource(0);
        final Button mTimeButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14)
            mTimeButton.setAllCaps(true);
        mTimeButton.setBackgroundResource(0);
        mDateButton.setId(R.id.pick_date_button);
        mTimeButton.setId(R.id.pick_time_buton);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared onDateSet callback writes to whichever field is active, so this must
                // be set before the dialog opens.
                activeField = field;
                Calendar currentTime = Calendar.getInstance();
                // An empty value opens the picker at the current time. Otherwise the stored
                // date-time is parsed and shown.
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    currentTime.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                }
                // Any open date or time picker is dismissed first, so only one picker is ever
                // showing and activeField cannot be swapped under an open dialog.
                if(commonSettings!=null){
                    commonSettings.dismiss();
                }
                if(commonCache!=null){
                    commonCache.dismiss();
                }
                commonCache = new IndexedDatePickerDialog(0, context,
                        EffortFormFragment.this, currentTime);
                commonCache.show();
            }
        });
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeField = field;
                Calendar currentTime = Calendar.getInstance();
                // The start comes from currentTime() rather than the device clock, unless a stored
                // value overrides it.
                currentTime.setTime(currentTime());
                if (!TextUtils.isEmpty(field.getRemoteValue()))
                    currentTime.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                if(commonSettings!=null){
                    commonSettings.dismiss();
                }
                if(commonCache!=null){
                    commonCache.dismiss();
                }
                commonSettings = new IndexedTimePickerDialog(0,
                        context, EffortFormFragment.this, currentTime);
                commonSettings.show();
            }
        });
        if((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis()) || (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())){
            mTimeButton.setOnFocusChangeListener(this);
            mDateButton.setOnFocusChangeListener(this);
        }
        LinearLayout controlButtons = new LinearLayout(context);
        controlButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons use weighted params and split the row between them.
        controlButtons.addView(mDateButton, buildWeightedParams2());
        controlButtons.addView(mTimeButton, buildWeightedParams2());
        mainContainer.addView(controlButtons, fieldLayoutParams);
        field.setView(controlButtons);
        // The date button is the default sub-view, and the row is the field's view.
        field.setDefaultSubView(mDateButton);

        AppUtils.decorateField(mainContainer, mTimeButton, appContext);
    }

    void addLookupSpinner(final ViewField field, LinearLayout mainContainer) {
        // Remembers the most recently built lookup spinner field.
        currentSpinnerField = field;
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateField(mainContainer, spinner, appContext);
    }

    /**
     * Validates every field and then saves. Any hard error stops the save silently. Warnings alone
     * show a confirm dialog.
     */
    @Override
    public void reset() {

        // The database handle is taken before the state reset and is captured by the dialog
        // callback, which may run later.
        final DatabaseWrapper db = CacheManager.getInstance(appContext).getCacheAlternate();
        resetState();
        StringBuilder messageBuilder = new StringBuilder();
        // warningCount starts at 1, so "warningCount > 1" means at least one warning message was
        // collected. For example, two warnings leave it at 3.
        int errorCount = 0,warningCount = 1;
        for (ViewField field : fields) {

            EffortApplication.ValidationResult validationResult = validateField(field, true, true);
            if (validationResult == EffortApplication.ValidationResult.Invalid) {
                // error type 2 is a warning: collected and shown, but does not block saving
                if (field.getErrorType() != null && field.getErrorType().intValue() == 2) {
                    // A warning with an empty message is not counted, so it never triggers the
                    // dialog.
                    if (!TextUtils.isEmpty(field.getErrorMsg())) {
                        messageBuilder.append(" * " + field.getErrorMsg() + "\n");
                        warningCount++;
                    }

                } else {
                    errorCount++;
                    continue;
                }
            }

        }
        if (errorCount == 0 && warningCount > 1) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(context).setTitle("Warning !")
                    .setMessage(messageBuilder)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveForm(db, false);
                        }
                    }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog cannot be dismissed by back or an outside touch. The user must choose
            // Continue, which saves, or cancel, which doesn't.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else if (errorCount > 0) {
            return;
        } else {
            saveForm(db, false);
        }


    }

    void addDropdown(ViewField field, LinearLayout mainContainer) {
        Spinner dropDown = new Spinner(context);
        mainContainer.addView(dropDown, fieldLayoutParams);
        field.setView(dropDown);
        bindSpinnerListener(dropDown, field);
        AppUtils.decorateField(mainContainer, dropDown, appContext);
    }

    /**
     * Fills read-only summary fields from the customer with id defaultIdB.
     */
    public void loadFormFields() {

        CustomerFieldConfigDao2 customerDao = CustomerFieldConfigDao2.getInstance(getContext());
        Customer dummyParent = customerStore.getCustomer(defaultIdB);
        ArrayList<CustomerFieldConfig2> lookups = new ArrayList<>();
        // Fields configured for the current type are used only when that id is non-zero and has
        // visible configs. Otherwise the generic summary fields are used.
        if (currentEmployeeId != 0L && groupRepo.hasVisibleConfigs(currentEmployeeId)) {
            lookups = customerDao.getFieldsByCustomerType(currentEmployeeId);
        } else {
            lookups = customerDao.getSummaryFields();
        }
        for (CustomerFieldConfig2 config : lookups) {

            ViewField viewField = new ViewField();
            // Every summary field gets type 100 and its value set as a remote value.
            viewField.setType(100);

            String customerDetails = null;
            int customerFieldId = config.getCustomerFieldId();
            switch (customerFieldId) {
                case 1:
                    customerDetails = dummyParent.getName();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 2:
                    customerDetails = dummyParent.getCode();
                    viewField.setRemoteValue(customerDetails);
                    break;
                // Ids 23, 26 and 24 store references that are resolved to names. A missing
                // reference leaves the value null.
                case 23:
                    if (dummyParent.getTypeId() != null) {
                        customerDetails = customerTypeLookup.getNameById(dummyParent.getTypeId().intValue());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 26:
                    if (dummyParent.getParentId() != null) {
                        customerDetails = customerStore.getCustomerNameByRemoteId(dummyParent.getParentId().longValue());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 3:
                    customerDetails = dummyParent.getAddress();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 4:
                    // Both coordinates are needed. For example, 12.9 and 77.5 give "Latitude: 12.9
                    // Longitude: 77.5". If either is missing, the value stays null.
                    if (dummyParent.getLatitude() != null && dummyParent.getLongitude() != null) {
                        customerDetails = "Latitude: " + dummyParent.getLatitude() + "  Longitude: " + dummyParent.getLongitude();
                        viewField.setRemoteValue(customerDetails);
                    } else {
                        viewField.setRemoteValue(customerDetails);
                    }
                    break;
                case 5:
                    customerDetails = dummyParent.getArea();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 6:
                    customerDetails = dummyParent.getCity();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 7:
                    customerDetails = dummyParent.getDistrict();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 9:
                    customerDetails = dummyParent.getState();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 10:
                    customerDetails = dummyParent.getCountry();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 11:
                    customerDetails = dummyParent.getPostalCode();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 8:
                    customerDetails = dummyParent.getPhone1();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 12:
                    customerDetails = dummyParent.getPhone2();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 13:
                    customerDetails = dummyParent.getFax();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 14:
                    customerDetails = dummyParent.getMobile();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 16:
                    customerDetails = dummyParent.getWebsite();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 15:
                    customerDetails = dummyParent.getEmail();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 17:
                    customerDetails = dummyParent.getPan();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 18:
                    customerDetails = dummyParent.getTan();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 19:
                    customerDetails = dummyParent.getStTin();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 21:
                    customerDetails = dummyParent.getCst();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 20:
                    customerDetails = dummyParent.getVat();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 24:
                    if (dummyParent.getTerritoryId() != null) {
                        customerDetails = decimalParser.getTerritoryName(dummyParent.getTerritoryId());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 22:
                    customerDetails = dummyParent.getProductCatalog();
                    viewField.setRemoteValue(customerDetails);
                    break;
                // Such a field is skipped before addOrdered, so it never appears in the form.
                default:
                    // unknown field ids are not shown
                    continue;
            }
            addOrdered(viewField, config);
        }

    }


    /**
     * TextWatcher with all three callbacks as no-ops.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * When the suggested-hint field holds "true" and a parent is chosen, the parent customer's
     * details are copied into the form fields. Each field's remote value and its on-screen view
     * are both set.
     */
    void fillFormFromRecord() {
        ViewField visible = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_SUGGESTED_HINNT);
        // The field is acted on only if its spec id matches that column, not just because a field
        // was found.
        if (visible.getSkeletonFormFieldSpecId() != null && visible.getSkeletonFormFieldSpecId().equals(EffortProvider.CustomerColumns.COL_CUST_NEW_SUGGESTED_HINNT)) {
            if ("true".equals(visible.getRemoteValue())) {
                ViewField parentFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PARENT);
                if (parentFeild != null && !TextUtils.isEmpty(parentFeild.getLocalValue()) && !parentFeild.getLocalValue().equals("")) {
                    // The parent field's local value holds a numeric customer id.
                    Long remoteParentId = Long.parseLong(parentFeild.getLocalValue());
                    Customer customer = customerStore.getCustomer(remoteParentId);
                    // Nothing is copied when no customer has that id.
                    if (customer != null) {
                        ViewField addressLineField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_ADDRESS_LINE);
                        if (addressLineField != null) {
                            addressLineField.setRemoteValue(customer.getArea());
                            // The field may not have a view yet. Its remote value is still set, so
                            // it is applied when the view is built.
                            if (addressLineField.getView() != null)
                                ((EditText) addressLineField.getView()).setText(customer.getArea());
                        }
                        ViewField stateFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_STATE);
                        if (stateFeild != null) {
                            stateFeild.setRemoteValue(customer.getCity());
                            if (stateFeild.getView() != null)
                                ((EditText) stateFeild.getView()).setText(customer.getCity());
                        }
                        ViewField zoneFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_DISTRICT);
                        if (zoneFeild != null) {
                            zoneFeild.setRemoteValue(customer.getAddress());
                            if (zoneFeild.getView() != null)
                                ((EditText) zoneFeild.getView()).setText(customer.getAddress());
                        }
                        ViewField divisionField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PHONE1);
                        if (divisionField != null) {
                            divisionField.setRemoteValue(customer.getPhone1());
                            if (divisionField.getView() != null)
                                ((EditText) divisionField.getView()).setText(customer.getPhone1());
                        }
                        ViewField regionField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_CITY);
                        if (regionField != null) {
                            regionField.setRemoteValue(customer.getDistrict());
                            if (regionField.getView() != null)
                                ((EditText) regionField.getView()).setText(customer.getDistrict());
                        }
                        ViewField saleUnitFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_MOBILE);
                        if (saleUnitFeild != null) {
                            saleUnitFeild.setRemoteValue(customer.getCountry());
                            // This field is a spinner, not a text box, so it is refilled rather
                            // than set with setText.
                            Spinner spinner = (Spinner) saleUnitFeild.getView();
                            List<String> values = new ArrayList<String>();
                            // The parent's country is placed first, ahead of the full country
                            // list, and position 0 is selected, so the parent's country shows. It
                            // may also appear again in the list.
                            if (customer.getCountry() != null && spinner != null) {
                                values.add(customer.getCountry());
                                values.addAll(CountryStore.getInstance(appContext).getCountries());
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
                                // Specify the layout to use when the list of choices appears
                                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Apply the adapter to the spinner
                                spinner.setAdapter(spinnerAdapter);
                                spinner.setSelection(0);
                            }
                        }
                        ViewField customerPincodeFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_POSTAL_CODE);
                        if (customerPincodeFeild != null) {
                            customerPincodeFeild.setRemoteValue(customer.getState());
                            if (customerPincodeFeild.getView() != null)
                                ((EditText) customerPincodeFeild.getView()).setText(customer.getState());
                        }
                        ViewField email1Field = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PHONE2);
                        if (email1Field != null) {
                            email1Field.setRemoteValue(customer.getPostalCode());
                            if (email1Field.getView() != null)
                                ((EditText) email1Field.getView()).setText(customer.getPostalCode());
                        }
                        ViewField email2Field = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_ADDRESS_LOCATION);
                        // A location is copied only when both coordinates exist. It uses the
                        // "latitude,longitude" form that the location picker parses.
                        if (email2Field != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                            email2Field.setRemoteValue(customer.getLatitude() + "," + customer.getLongitude());
                            // The view is the picker's container, so the text box is found by its
                            // id.
                            if (email2Field.getView() != null)
                                ((EditText) ((LinearLayout) email2Field.getView()).findViewById(R.id.pick_location_edittext)).setText(customer.getLatitude() + "," + customer.getLongitude());
                        }

                    }
                }
            }
        }

    }

}
