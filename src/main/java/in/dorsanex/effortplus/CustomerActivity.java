/*
 * Shows one stored customer read-only or as an edit form, and lets the user save it, check in or
 * out, set anniversary dates, open quick-link reports and import phone contacts one per screen.
 * Loader 0 queries the customer's row and hands it to populateCustomer, which builds
 * originalCustomer and currentCustomer and fills either the view rows or the edit fields,
 * depending on editMode. Edits flow back through collectFormValues into currentCustomer.
 * validateAndSave and saveCustomer then apply the field-configuration rules and write the
 * customer, plus any anniversaries chosen in the edit spinners. Sub-activities answer through
 * onActivityResult by request code, and two local receivers registered in onResume reload the row
 * or reset the check-in switch.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.Details;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.QuickLinkConfigParameters;
import in.dorsanex.effortplus.model.QuickLinkConfiguration;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the loader, click, switch, check-in result and field-change callbacks itself, so many
 * listeners and helper arguments below are simply this instance.
 */
public class CustomerActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OnResultListener, ApiClientCallbacks, FieldChangeListener {
    /**
     * Each instance's onCreate points this at its own switch view.
     */
    private SwitchCompat checkinSwitch;
    /**
     * Static, so every instance shares it. Each onCreate replaces it with a client bound to the
     * new instance, and clear2 rebuilds it when it is null. onDestroy disconnects and clears it
     * only when this instance's callbacks are the ones registered, so an older instance going away
     * leaves a newer instance's client alone.
     */
    public static GoogleApiClient apiClient;
    private CheckInLocationStore checkInLocationStore;
    private LocationsDao locationsDao;
    private View companyLayout;
    private View nameLayout;
    private TextView nameTextView;
    private View customerIdLayout;
    private TextView customerIdTextView;
    private View typeLayout;
    private View typeTerritoryLayout;
    private TextView typeTextView;
    private TextView typeTerritoryTextView;
    private View phoneLayout;
    private TextView phoneTextView;
    private View addressLayout;
    private View streetLayout;
    private TextView streetTextView;
    private View areaLayout;
    private TextView areaTextView;
    private View landmarkLayout;
    private TextView landmarkTextView;
    private View cityLayout;
    private TextView cityTextView;
    private View stateLayout;
    private TextView stateTextView;
    private View districtLayout;
    private TextView districtTextView;
    Context appContext;
    private View locationLayout;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private View viewMapButtonInAddressSection;
    private View nameEditLayout;
    private EditText nameEditText;
    private View typeEditLayout;
    private View typeTerritoryEditLayout;
    private Spinner typeSpinner;
    private Spinner typeTerritorySpinner;
    private View phoneEditLayout;
    private EditText phoneEditText;
    private ImageButton phoneImageButton;
    private View streetEditLayout;
    private EditText streetEditText;
    private View areaEditLayout;
    private EditText areaEditText;
    private View landmarkEditLayout;
    private EditText landmarkEditText;
    private View cityEditLayout;
    private EditText cityEditText;
    private View stateEditLayout;
    private EditText stateEditText;
    private View districtEditLayout;
    private EditText districtEditText;
    private View countryEditLayout;
    private View pinCodeLayout;
    private TextView pinCodeTextView;
    private View countryLayout;
    private TextView countryTextView;
    private View pcLayout;
    private View pcFirstNameLayout;
    private TextView pcFirstNameTextView;
    private View pcLastNameLayout;
    private TextView pcLastNameTextView;
    private View pcTitleLayout;
    private TextView pcTitleTextView;
    private View pcPhoneLayout;
    private TextView pcPhoneTextView;
    private View pcEmailLayout;
    private TextView pcEmailTextView;
    private View scLayout;
    private View scFirstNameLayout;
    private TextView scFirstNameTextView;
    private View scLastNameLayout;
    private TextView scLastNameTextView;
    private View scTitleLayout;
    private TextView scTitleTextView;
    private View scPhoneLayout;
    private TextView scPhoneTextView;
    private View scEmailLayout;
    private TextView scEmailTextView;
    /**
     * Last number read from a contact-picker result; the same value is written into whichever
     * phone field matched the request code.
     */
    public String selectedPhoneNumber;
    private EditText longitudeEditText;
    /**
     * Both fragments come from the layout; switchEditMode shows exactly one of them at a time.
     */
    private EditCustomerFragment editCustomerFragment;
    private ViewCustomerFragment viewCustomerFragment;
    /**
     * True when FetchCustomerService was already running at onCreate; the fetch-done receiver
     * clears it, and onCreateOptionsMenu shows the progress spinner while it is true.
     */
    private boolean fetchInProgress;
    /**
     * Customer types for the type spinner; null or empty hides the type controls, and spinner
     * positions are list index + 1 because of the "Uncategorized" entry.
     */
    private List<CustomerType> customerTypes;
    /**
     * Territories for the territory spinner, with the same offset-by-one rule through the "Pick
     * Territory" entry.
     */
    private List<TerritoriesDto> territories;
    /**
     * Country names with the spinner hint inserted at index 0 in onCreate, so real countries start
     * at position 1.
     */
    private List<String> countryNames;
    /**
     * Configurable singular label for customers, defaulting to "Customer"; used in the title and
     * in toasts.
     */
    private String customerLabel;
    private View tagLayout;
    private TextView tagsTextView;
    private TagDao tagDao;
    /**
     * Tag names for an existing customer, joined with ", " in view mode; stays null for a new
     * customer, which hides the tag row.
     */
    private List<String> tagNames;
    private View parentLayout;
    private TextView parentTextView;
    private View isParentLayout;
    private TextView isParentTextView;
    private View locationEditLayout;
    private View locationEditSectionLayout;
    private View addressEditLayout;
    private View pcEditLayout;
    private View scEditLayout;
    /**
     * Same object as this; anonymous listeners use it to pass the activity without writing
     * CustomerActivity.this.
     */
    private CustomerActivity activity;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView lastCheckinText;
    private Spinner countrySpinner;
    private View pinCodeEditLayout;
    private EditText pinCodeEditText;
    private View pcFirstNameEditLayout;
    private EditText pcFirstNameEditText;
    private View pcLastNameEditLayout;
    private EditText pcLastNameEditText;
    private View pcTitleEditLayout;
    private EditText pcTitleEditText;
    private View pcPhoneEditLayout;
    private EditText pcPhoneEditText;
    private ImageButton pcPhoneImageButton;
    private View pcEmailEditLayout;
    private EditText pcEmailEditText;
    private View scFirstNameEditLayout;
    private EditText scFirstNameEditText;
    private View scLastNameEditLayout;
    private EditText scLastNameEditText;
    private View scTitleEditLayout;
    private EditText scTitleEditText;
    private View scPhoneEditLayout;
    private EditText scPhoneEditText;
    private ImageButton scPhoneImageButton;
    private View scEmailEditLayout;
    private EditText scEmailEditText;
    private EditText latitudeEditText;
    /**
     * Scratch record that is rebuilt before every anniversary save or update, both in the date
     * dialog and in saveCustomer.
     */
    private AnniversaryDto anniversaryDraft;
    private AnniversaryStore anniversaryRepository;
    private LinearLayout insideAnniversaryLayout;
    private LinearLayout anniversaryEditLayout;
    /**
     * Stored anniversaries for this customer, fetched by local id and looked-up remote id; the
     * view section matches them to types by entity id.
     */
    private ArrayList<AnniversaryDto> anniversaries;
    private LinearLayout anniversaryLayout;
    private LinearLayout viewAnniversaryLayout;
    private ArrayAdapter<String> dayAdapter;
    private ArrayAdapter<String> monthAdapter;
    private ArrayAdapter<String> yearAdapter;
    /**
     * Anniversary types from EntityStore. Each gets one row in the edit section and one in the
     * view section, and the per-type spinner lists use the same order.
     */
    private ArrayList<AnniversaryDto> anniversaryTypes;
    private EntityStore anniversaryTypeRepository;
    private TextView checkinLabel;
    private ProgressBar progressSpinner;
    private RelativeLayout customerViewLayout;
    private LinearLayout actionsLayout;
    private LinearLayout formHolderEdit;
    /**
     * Set in view mode from currentCustomer.getLocalFormId() and compared with currentEmployeeId;
     * a mismatch disables the add-task button and, for restricted customers, hides the edit menu
     * item.
     */
    private Long parentCustomerId;
    /**
     * Read from the "employeeId" setting in populateCustomer's view branch; null until that branch
     * has run.
     */
    private Long currentEmployeeId;
    private Button addTaskButton;
    /**
     * Comma-joined address parts built in view mode; onClick sends it to the map when no
     * coordinates exist.
     */
    private String addressText;
    /**
     * From the "pickContactFromPhoneBook" setting, default true; false hides all three
     * contact-picker buttons.
     */
    private boolean pickContactsEnabled;
    /**
     * Contacts being imported one per screen. The whole list travels in each chained intent, and
     * the intent's "contactsCount" is the index of the one this screen shows.
     */
    private ArrayList<Details> selectedContacts;
    private Button customerButton;
    /**
     * Remote id of the parent chosen through the picker (request 43). collectFormValues copies it
     * into currentCustomer only when non-null, so an untouched picker keeps the loaded parent.
     */
    private Long pickedCustomerId;
    private View parentEditLayout;
    private View pickCustomerEditLayout;
    private Spinner parentSpinner;
    private String parentLabel;
    private TextView parentLabelView;
    private TextView parentLabelValueView;
    private TextView isParentHintView;
    private TextView isParentView;
    private QuickLinkConfigDao quickLinkConfigDao;
    private FieldsDao fieldsDao;
    private LinearLayout quickLinksLayout;
    /**
     * Container that populateQuickLinks appends one text per quick link to.
     */
    private LinearLayout quickLinkHeadings;
    /**
     * Created lazily by clear2 with high accuracy; onConnected puts it into the location-settings
     * check.
     */
    LocationRequest locationRequest;
    /**
     * The launching intent's action; "pick" disables the view-task and add-task buttons.
     */
    private String intentAction;
    /**
     * Always this activity; handed to the AppUtils check-in helpers, which report back through
     * onResult.
     */
    private OnResultListener resultListener;
    /**
     * Row id of the customer shown and the suffix of the loader's URI; 0 means a new customer and
     * forces edit mode.
     */
    private long localCustomerId;
    /**
     * Chooses view or edit rendering throughout. It comes from the intent or bundle, is forced on
     * for a new customer and is turned on by the edit menu item; nothing in this class sets it
     * back to false, since leaving edit mode closes the screen.
     */
    private boolean editMode;
    /**
     * True while importing phone contacts; saving or discarding then moves to the next contact
     * instead of only closing.
     */
    private boolean fromContact;
    /**
     * Value read under the route-history activity's route id key; when non-zero the add-task
     * button opens that route's history instead of the options screen.
     */
    private long parentCustomerIdExtra;
    /**
     * Snapshot of the loaded row that edits never touch, so hasUnsavedChanges can compare
     * currentCustomer against it.
     */
    private Customer originalCustomer;
    /**
     * Working copy that form collection, spinner changes and picker results write into; saved into
     * and restored from the instance-state bundle.
     */
    private Customer currentCustomer;
    private DayPlanCustomerStatusDao dayPlanCustomerStatusDao;
    private DayPlannerDao dayPlannerDao;
    private CustomerRepository customerRepository;
    private CustomerTypeDao customerTypeDao;
    private TerritoryDao territoryDao;
    private SettingsCache settingsCache;
    private CountryStore countryStore;
    private FormSpecDao formSpecDao;
    private CustomerFieldConfigDao2 customerFieldConfigDao;
    /**
     * Request codes for the three contact pickers; onActivityResult sends each result to the
     * matching phone field.
     */
    public int pickPhoneRequestCode = 40;
    public int pickPcPhoneRequestCode = 41;
    public int pickScPhoneRequestCode = 42;
    /**
     * Created on the main thread, so posted runnables run there; the save menu item uses it to run
     * validation after the click handling returns.
     */
    private Handler mainHandler = new Handler();
    /**
     * Registered in onResume and removed in onPause together with checkinStatusReceiverImpl below.
     */
    private FetchDoneReceiver fetchDoneReceiver = new FetchDoneReceiver();
    /**
     * Index into selectedContacts, re-read from the intent's "contactsCount" on every
     * moveToContact call.
     */
    private int contactIndex = 0;
    private CheckinStatusReceiver checkinStatusReceiverImpl = new CheckinStatusReceiver();
    /**
     * Set by onUserInteraction. The type spinner listener ignores selections until it is true, so
     * the setSelection calls made while the screen fills do not trigger a reload.
     */
    private boolean userInteracted = false;
    /**
     * Is-parent spinner entries; collectFormValues treats position 0 as not a parent and any other
     * position as a parent.
     */
    private String[] yesNoOptions = {"No", "Yes"};
    /**
     * Index 0 is a placeholder so months 1 to 12 index directly, e.g. monthNames[3] is "March";
     * DatePicker months are zero-based and need +1 before indexing.
     */
    private String[] monthNames = {"Month", "January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
    /**
     * Filled in onCreate with "Year" followed by 1940 through the current year.
     */
    private ArrayList<String> yearList = new ArrayList<>();
    /**
     * Filled with "Day" then "01" to "31"; the entry at 0 lets saveCustomer detect an unset day.
     */
    private ArrayList<String> date = new ArrayList<>();
    /**
     * One collapsible container per anniversary type in the edit section; expandableButton4
     * toggles all of them together.
     */
    private ArrayList<ExpandableLinearLayout> expandableLayouts = new ArrayList<>();
    private ArrayList<LinearLayout> anniversaryDetailRows = new ArrayList<>();
    private ArrayList<LinearLayout> anniversaryRows = new ArrayList<>();
    private ArrayList<LinearLayout> anniversaryValueRows = new ArrayList<>();
    private ArrayList<TextView> anniversaryHeaders = new ArrayList<>();
    private ArrayList<TextView> anniversaryLabels = new ArrayList<>();
    /**
     * Per-type day, month and year spinners are appended in anniversaryTypes order, and
     * saveCustomer reads them back by that same index.
     */
    private ArrayList<Spinner> anniversaryDaySpinners = new ArrayList<>();
    private ArrayList<Spinner> anniversaryDayPickers = new ArrayList<>();
    private ArrayList<Spinner> anniversaryMonthSpinners = new ArrayList<>();
    private ArrayList<Spinner> anniversaryMonthPickers = new ArrayList<>();
    private ArrayList<Spinner> anniversaryYearSpinners = new ArrayList<>();
    private ArrayList<Spinner> anniversaryYearPickers = new ArrayList<>();
    /**
     * Date labels of the view section, one per type, in type order.
     */
    private ArrayList<TextView> anniversaryTexts = new ArrayList<>();


    /**
     * Builds the whole screen once: services and settings, the view and edit references, the
     * spinners, the check-in switch, the task buttons, and the anniversary sections for both
     * modes. It then starts loader 0, whose result arrives in populateCustomer and fills the
     * values. The order matters, because the fragments must be found before switchEditMode and the
     * edit fields must exist before bindFieldLabels and the contact prefill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup must run before the layout is set.
        super.onCreate(savedInstanceState);

        // Every findViewById below depends on this layout being in place first.
        setContentView(R.layout.activity_customer);
        RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner);
        ImageView banner_image = (ImageView) findViewById(R.id.banner_image);
        applyBackground(banner, banner_image);

        // Only builds the client. clear2 connects it and onDestroy disconnects it; the casts
        // succeed only if this class implements GoogleApiClient's callback interfaces, whose
        // methods onConnected, onConnectionSuspended and onConnectionFailed appear below.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();

        // activity and resultListener both point at this instance; appContext is the application
        // context passed to the field-setup helpers.
        activity = CustomerActivity.this;
        resultListener = this;
        appContext = getApplicationContext();
        EffortApplication.setCurrentScreen((String) null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        // The layout's toolbar is optional here; switchEditMode later installs the toolbar of
        // whichever fragment is shown.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        intentAction = getIntent().getAction();

        formHolderEdit = (LinearLayout) findViewById(R.id.formHolderEdit);
        // Singletons used throughout; they are obtained before the settings, lists and labels
        // below read from them.
        dayPlanCustomerStatusDao = DayPlanCustomerStatusDao.getInstance(activity);
        dayPlannerDao = DayPlannerDao.getInstance(activity);
        customerTypeDao = CustomerTypeDao.getInstance(getApplicationContext());
        territoryDao = TerritoryDao.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        settingsCache = SettingsCache.getInstance(getApplicationContext());
        countryStore = CountryStore.getInstance(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        tagDao = TagDao.getInstance(appContext);
        customerFieldConfigDao = CustomerFieldConfigDao2.getInstance(getApplicationContext());
        checkInLocationStore = CheckInLocationStore.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        quickLinkConfigDao = QuickLinkConfigDao.getInstance(getApplicationContext());
        fieldsDao = FieldsDao.getInstance(getApplicationContext());
        applyButtonTextColor((Button) findViewById(R.id.modifyCustomerLocationButton));


        // Configurable labels with fallbacks; with the default parentLabel "Parent" the captions
        // become "Parent", "Parent:" and "is Parent?:".
        customerLabel = settingsCache.getPlainText("label_customer_singular", "Customer");
        parentLabel = settingsCache.getPlainText("label_parent_singular", "Parent");
        parentLabelView = (TextView) findViewById(R.id.parentlabel);
        parentLabelValueView = (TextView) findViewById(R.id.parent_label_view);
        isParentHintView = (TextView) findViewById(R.id.is_parent_view);
        isParentView = (TextView) findViewById(R.id.is_parent);

        parentLabelView.setText(parentLabel);
        parentLabelValueView.setText(parentLabel + ":");
        isParentHintView.setText("is " + parentLabel + "?:");
        isParentView.setText("is " + parentLabel + "?:");
        // A fresh launch takes its inputs from the intent and leaves both customers null for
        // populateCustomer to fill. A restore takes the customers from the bundle instead, so
        // edits saved there are kept, along with the contact-flow and route inputs.
        if (savedInstanceState == null) {
            // "_id" is the local row id; a missing extra gives 0, which means a new customer.
            localCustomerId = getIntent().getLongExtra("_id", 0L);
            editMode = getIntent().getBooleanExtra("editMode", false);
            fromContact = getIntent().getBooleanExtra("fromContact", false);
            selectedContacts = (ArrayList<Details>) getIntent().getSerializableExtra("selectedContact");
            parentCustomerIdExtra = getIntent().getLongExtra(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, 0L);
        } else {
            localCustomerId = savedInstanceState.getLong("localCustomerId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromContact = savedInstanceState.getBoolean("fromContact");
            // The restored customers already hold unsaved edits, because onSaveInstanceState
            // collected the form before writing them; populateCustomer keeps them unless they are
            // pending sync.
            originalCustomer = (Customer) savedInstanceState.getSerializable("originalCustomer");
            currentCustomer = (Customer) savedInstanceState.getSerializable("currentCustomer");
            selectedContacts = (ArrayList<Details>) savedInstanceState.getSerializable("selectedContact");
            parentCustomerIdExtra = savedInstanceState.getLong(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, 0L);
        }
        // A new customer always opens for editing. For an id that no longer exists, finish only
        // schedules the close, so the rest of onCreate still runs.
        if (localCustomerId == 0) {
            editMode = true;
        } else if (!customerRepository.existsById(localCustomerId)) {
            Toast.makeText(this, "The selected " + customerLabel.toLowerCase() + " no longer exists on the device.", Toast.LENGTH_LONG).show();
            finish();
        }
        // The action bar is used without a null check, so the toolbar or the theme must provide
        // one.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setTitle(customerLabel);

        customerViewLayout = (RelativeLayout) findViewById(R.id.customerViewLayout);
        collapsingToolbar = (CollapsingToolbarLayout) this.findViewById(R.id.collapsing_toolbar);

        // Kept hidden until the task buttons below are configured, then shown.
        actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);
        actionsLayout.setVisibility(View.GONE);

        // Only a restored bundle supplies a customer this early; on a fresh launch
        // populateCustomer sets the title.
        if (currentCustomer != null) {
            collapsingToolbar.setTitle(currentCustomer.getName());
        }

        // These lists are read once per onCreate, and the spinner adapters and position lookups
        // below all share them.
        customerTypes = customerTypeDao.getCustomerTypes();
        if (localCustomerId != 0) {
            tagNames = tagDao.getTagNamesForEntity(localCustomerId);
        }
        territories = territoryDao.getMappedTerritories();
        countryNames = countryStore.getCountryNames();
        // The hint takes position 0, so collectFormValues stores "" for it and selectCountry falls
        // back to it.
        countryNames.add(0, getString(R.string.countrySpinnerHint));
        companyLayout = findViewById(R.id.companyLayout);
        lastCheckinText = (TextView) findViewById(R.id.lastCheckinTime);
        checkinLabel = (TextView) findViewById(R.id.checkinLabel);
        checkinSwitch = (SwitchCompat) findViewById(R.id.checkinCheckoutSwitch);
        // Shows the switch as checked in when the stored "checkInCustomer" id equals this
        // customer's. The listener is detached around setChecked so a change made in code does not
        // start a check-in or check-out flow; the same pattern is used wherever the switch is set
        // in code.
        if (AppUtils.areEqual(Long.valueOf(localCustomerId), settingsCache.getLongOrNull("checkInCustomer"))) {
            Long checkinTime = settingsCache.getLong("checkInCustomerTime", 0L);
            lastCheckinText.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkinTime.longValue())));

            checkinSwitch.setOnCheckedChangeListener(null);
            checkinSwitch.setChecked(true);
            checkinSwitch.setOnCheckedChangeListener(this);

            checkinLabel.setText(R.string.check_out);
        } else {
            lastCheckinText.setVisibility(View.GONE);
            checkinSwitch.setOnCheckedChangeListener(null);
            checkinLabel.setText(R.string.check_in);
            checkinSwitch.setChecked(false);

            checkinSwitch.setOnCheckedChangeListener(this);
        }

        // Read-only view references; populateCustomer's view branch fills them and hides the empty
        // ones.
        nameLayout = findViewById(R.id.nameLayout);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        customerIdLayout = findViewById(R.id.customerIdLayout);
        typeLayout = findViewById(R.id.typeLayout);
        typeTerritoryLayout = findViewById(R.id.typeTerritoryLayout);
        typeTextView = (TextView) findViewById(R.id.typeTextView);
        typeTerritoryTextView = (TextView) findViewById(R.id.typeTextView1);
        customerIdTextView = (TextView) findViewById(R.id.customerIdTextView);
        phoneLayout = findViewById(R.id.phoneLayout);
        phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        addressLayout = findViewById(R.id.addressLayout);
        streetLayout = findViewById(R.id.streetLayout);
        tagLayout = findViewById(R.id.tagLayout);
        tagsTextView = (TextView) findViewById(R.id.tagsTextView);
        parentLayout = findViewById(R.id.parentLayout);
        parentTextView = (TextView) findViewById(R.id.parentTextView);
        isParentLayout = findViewById(R.id.isParentLayout);
        isParentTextView = (TextView) findViewById(R.id.isParentTextView);
        streetTextView = (TextView) findViewById(R.id.streetTextView);
        areaLayout = findViewById(R.id.areaLayout);
        areaTextView = (TextView) findViewById(R.id.areaTextView);
        landmarkLayout = findViewById(R.id.landmarkLayout);
        landmarkTextView = (TextView) findViewById(R.id.landmarkTextView);
        cityLayout = findViewById(R.id.cityLayout);
        cityTextView = (TextView) findViewById(R.id.cityTextView);
        stateLayout = findViewById(R.id.stateLayout);
        stateTextView = (TextView) findViewById(R.id.stateTextView);
        districtLayout = findViewById(R.id.districtLayout);
        districtTextView = (TextView) findViewById(R.id.districtTextView);
        pinCodeLayout = findViewById(R.id.pinCodeLayout);
        pinCodeTextView = (TextView) findViewById(R.id.pinCodeTextView);
        countryLayout = findViewById(R.id.countryLayout);
        countryTextView = (TextView) findViewById(R.id.countryTextView);
        // Primary contact
        pcLayout = findViewById(R.id.pcLayout);
        pcFirstNameLayout = findViewById(R.id.pcFirstNameLayout);
        pcFirstNameTextView = (TextView) findViewById(R.id.pcFirstNameTextView);
        pcLastNameLayout = findViewById(R.id.pcLastNameLayout);
        pcLastNameTextView = (TextView) findViewById(R.id.pcLastNameTextView);
        pcTitleLayout = findViewById(R.id.pcTitleLayout);
        pcTitleTextView = (TextView) findViewById(R.id.pcTitleTextView);
        pcPhoneLayout = findViewById(R.id.pcPhoneLayout);
        pcPhoneTextView = (TextView) findViewById(R.id.pcPhoneTextView);
        pcEmailLayout = findViewById(R.id.pcEmailLayout);
        pcEmailTextView = (TextView) findViewById(R.id.pcEmailTextView);
        // Secondary contact
        scLayout = findViewById(R.id.scLayout);
        scFirstNameLayout = findViewById(R.id.scFirstNameLayout);
        scFirstNameTextView = (TextView) findViewById(R.id.scFirstNameTextView);
        scLastNameLayout = findViewById(R.id.scLastNameLayout);
        scLastNameTextView = (TextView) findViewById(R.id.scLastNameTextView);
        scTitleLayout = findViewById(R.id.scTitleLayout);
        scTitleTextView = (TextView) findViewById(R.id.scTitleTextView);
        scPhoneLayout = findViewById(R.id.scPhoneLayout);
        scPhoneTextView = (TextView) findViewById(R.id.scPhoneTextView);
        scEmailLayout = findViewById(R.id.scEmailLayout);
        scEmailTextView = (TextView) findViewById(R.id.scEmailTextView);
        // Location
        locationLayout = findViewById(R.id.locationLayout);
        latitudeTextView = (TextView) findViewById(R.id.latitudeTextView);
        longitudeTextView = (TextView) findViewById(R.id.longitudeTextView);
        viewMapButtonInAddressSection = findViewById(R.id.viewMapButtonInAddressSection);
        applyButtonTextColor((Button) viewMapButtonInAddressSection);
        applyButtonTextColor((Button) findViewById(R.id.viewMapButtonInLatLngSection));
        addressEditLayout = findViewById(R.id.addressEditLayout);
        pcEditLayout = findViewById(R.id.pcEditLayout);
        scEditLayout = findViewById(R.id.scEditLayout);
        locationEditSectionLayout = findViewById(R.id.locationEditSectionLayout);


        // Edit references; each row gets setupField and most text fields also get setupEditText,
        // while the latitude and longitude fields get neither.
        nameEditLayout = findViewById(R.id.nameEditLayout);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        AppUtils.setupField(nameEditLayout, nameEditText, appContext);
        AppUtils.setupEditText(nameEditText, appContext);
        typeEditLayout = findViewById(R.id.typeEditLayout);
        typeTerritoryEditLayout = findViewById(R.id.typeTerritoryEditLayout);
        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        AppUtils.setupField(typeEditLayout, typeSpinner, appContext);

        typeTerritorySpinner = (Spinner) findViewById(R.id.typeTerritorySpinner);
        AppUtils.setupField(typeTerritoryEditLayout, typeTerritorySpinner, appContext);

        phoneEditLayout = findViewById(R.id.phoneEditLayout);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        AppUtils.setupField(phoneEditLayout, phoneEditText, appContext);


        // Each picker button starts the phone picker with its own request code, so
        // onActivityResult knows which field to fill.
        phoneImageButton = (ImageButton) findViewById(R.id.phoneImageButton);
        phoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact(pickPhoneRequestCode);
            }
        });
        pickContactsEnabled = settingsCache.getBoolean("pickContactFromPhoneBook", true);
        if (!pickContactsEnabled) {
            phoneImageButton.setVisibility(View.GONE);
        } else {
            phoneImageButton.setVisibility(View.VISIBLE);
        }

        streetEditLayout = findViewById(R.id.streetEditLayout);
        streetEditText = (EditText) findViewById(R.id.streetEditText);
        AppUtils.setupField(streetEditLayout, streetEditText, appContext);
        AppUtils.setupEditText(streetEditText, appContext);
        areaEditLayout = findViewById(R.id.areaEditLayout);
        areaEditText = (EditText) findViewById(R.id.areaEditText);
        AppUtils.setupField(areaEditLayout, areaEditText, appContext);
        AppUtils.setupEditText(areaEditText, appContext);
        landmarkEditLayout = findViewById(R.id.landmarkEditLayout);
        landmarkEditText = (EditText) findViewById(R.id.landmarkEditText);
        AppUtils.setupField(landmarkEditLayout, landmarkEditText, appContext);
        AppUtils.setupEditText(landmarkEditText, appContext);
        cityEditLayout = findViewById(R.id.cityEditLayout);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        AppUtils.setupField(cityEditLayout, cityEditText, appContext);
        AppUtils.setupEditText(cityEditText, appContext);
        stateEditLayout = findViewById(R.id.stateEditLayout);
        stateEditText = (EditText) findViewById(R.id.stateEditText);
        AppUtils.setupField(stateEditLayout, stateEditText, appContext);
        AppUtils.setupEditText(stateEditText, appContext);
        districtEditLayout = findViewById(R.id.districtEditLayout);
        districtEditText = (EditText) findViewById(R.id.districtEditText);
        AppUtils.setupField(districtEditLayout, districtEditText, appContext);
        AppUtils.setupEditText(districtEditText, appContext);
        pinCodeEditLayout = findViewById(R.id.pinCodeEditLayout);
        pinCodeEditText = (EditText) findViewById(R.id.pinCodeEditText);
        AppUtils.setupField(pinCodeEditLayout, pinCodeEditText, appContext);
        countryEditLayout = findViewById(R.id.countryEditLayout);
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        AppUtils.setupField(countryEditLayout, countrySpinner, appContext);
        // Primary contact edit fields
        pcFirstNameEditLayout = findViewById(R.id.pcFirstNameEditLayout);
        pcFirstNameEditText = (EditText) findViewById(R.id.pcFirstNameEditText);
        AppUtils.setupField(pcFirstNameEditLayout, pcFirstNameEditText, appContext);
        AppUtils.setupEditText(pcFirstNameEditText, appContext);
        pcLastNameEditLayout = findViewById(R.id.pcLastNameEditLayout);
        pcLastNameEditText = (EditText) findViewById(R.id.pcLastNameEditText);
        AppUtils.setupField(pcLastNameEditLayout, pcLastNameEditText, appContext);
        AppUtils.setupEditText(pcLastNameEditText, appContext);
        pcTitleEditLayout = findViewById(R.id.pcTitleEditLayout);
        pcTitleEditText = (EditText) findViewById(R.id.pcTitleEditText);
        AppUtils.setupField(pcTitleEditLayout, pcTitleEditText, appContext);
        AppUtils.setupEditText(pcTitleEditText, appContext);
        pcPhoneEditLayout = findViewById(R.id.pcPhoneEditLayout);
        pcPhoneEditText = (EditText) findViewById(R.id.pcPhoneEditText);
        AppUtils.setupField(pcPhoneEditLayout, pcPhoneEditText, appContext);
        pcPhoneImageButton = (ImageButton) findViewById(R.id.pcPhoneImageButton);
        pcPhoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact(pickPcPhoneRequestCode);
            }
        });
        if (!pickContactsEnabled) {
            pcPhoneImageButton.setVisibility(View.GONE);
        } else {
            pcPhoneImageButton.setVisibility(View.VISIBLE);
        }
        pcEmailEditLayout = findViewById(R.id.pcEmailEditLayout);
        pcEmailEditText = (EditText) findViewById(R.id.pcEmailEditText);
        AppUtils.setupField(pcEmailEditLayout, pcEmailEditText, appContext);
        AppUtils.setupEditText(pcEmailEditText, appContext);
        // Secondary contact edit fields
        scFirstNameEditLayout = findViewById(R.id.scFirstNameEditLayout);
        scFirstNameEditText = (EditText) findViewById(R.id.scFirstNameEditText);
        AppUtils.setupField(scFirstNameEditLayout, scFirstNameEditText, appContext);
        AppUtils.setupEditText(scFirstNameEditText, appContext);
        scLastNameEditLayout = findViewById(R.id.scLastNameEditLayout);
        scLastNameEditText = (EditText) findViewById(R.id.scLastNameEditText);
        AppUtils.setupField(scLastNameEditLayout, scLastNameEditText, appContext);
        AppUtils.setupEditText(scLastNameEditText, appContext);
        scTitleEditLayout = findViewById(R.id.scTitleEditLayout);
        scTitleEditText = (EditText) findViewById(R.id.scTitleEditText);
        AppUtils.setupField(scTitleEditLayout, scTitleEditText, appContext);
        AppUtils.setupEditText(scTitleEditText, appContext);
        scPhoneEditLayout = findViewById(R.id.scPhoneEditLayout);
        scPhoneEditText = (EditText) findViewById(R.id.scPhoneEditText);
        AppUtils.setupField(scPhoneEditLayout, scPhoneEditText, appContext);
        scPhoneImageButton = (ImageButton) findViewById(R.id.scPhoneImageButton);
        scPhoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact(pickScPhoneRequestCode);
            }
        });
        if (!pickContactsEnabled) {
            scPhoneImageButton.setVisibility(View.GONE);
        } else {
            scPhoneImageButton.setVisibility(View.VISIBLE);
        }
        scEmailEditLayout = findViewById(R.id.scEmailEditLayout);
        scEmailEditText = (EditText) findViewById(R.id.scEmailEditText);
        AppUtils.setupField(scEmailEditLayout, scEmailEditText, appContext);
        AppUtils.setupEditText(scEmailEditText, appContext);
        // Location edit fields
        locationEditLayout = findViewById(R.id.locationEditLayout);
        latitudeEditText = (EditText) findViewById(R.id.latitudeEditText);
        longitudeEditText = (EditText) findViewById(R.id.longitudeEditText);
        // Must run after the edit fields are looked up, since it relabels them by id with an
        // asterisk for required fields.
        bindFieldLabels();
        // In the contact-import flow, prefills name and phone from the contact at the intent's
        // "contactsCount" index.
        if (fromContact) {
            moveToContact(selectedContacts, Boolean.valueOf(false));
        }
        // Both fragments must be found before switchEditMode, which hides one and shows the other.
        viewCustomerFragment = (ViewCustomerFragment) getSupportFragmentManager().findFragmentById(R.id.viewCustomerFragment);
        editCustomerFragment = (EditCustomerFragment) getSupportFragmentManager().findFragmentById(R.id.editCustomerFragment);
        // Runs before the spinners get adapters; the loader started further down supplies their
        // values afterwards.
        switchEditMode();


        // The adapter lists "Uncategorized" first, so a type at list index i sits at position i +
        // 1, which is what findCustomerTypePosition returns.
        if (customerTypes != null && customerTypes.size() > 0) {
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, buildCustomerTypeNames());

            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            typeEditLayout.setVisibility(View.VISIBLE);
        } else {
            typeEditLayout.setVisibility(View.GONE);
        }

        // Writes the chosen type into currentCustomer at once and restarts loader 0. The form is
        // collected first, because in edit mode populateCustomer then sets every edit field from
        // currentCustomer again.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (userInteracted) {
                    if (customerTypes != null && customerTypes.size() > 0) {
                        String customerTypeName = (String) typeSpinner.getSelectedItem();
                        if (!"Uncategorized".equals(customerTypeName)) {
                            if (customerTypeName != null) {
                                currentCustomer.setCustomerTypeId(customerTypeDao.getIdByName(customerTypeName));
                            }
                        } else {
                            currentCustomer.setCustomerTypeId((Integer) null);
                        }
                    } else {
                        currentCustomer.setCustomerTypeId((Integer) null);
                    }
                    collectFormValues();
                    getSupportLoaderManager().restartLoader(0, null, CustomerActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Same arrangement for territories, with "Pick Territory" at position 0 to match
        // findTerritoryPosition.
        if (territories != null && territories.size() > 0) {
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, buildTerritoryNames());
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeTerritorySpinner.setAdapter(typeAdapter);
            typeTerritoryEditLayout.setVisibility(View.VISIBLE);
        } else {
            typeTerritoryEditLayout.setVisibility(View.GONE);
        }

        parentEditLayout = findViewById(R.id.parentEditLayout);
        pickCustomerEditLayout = findViewById(R.id.pickCustomerEditLayout);
        // The parent picker button and is-parent spinner get the same field setup as the other
        // edit rows.
        customerButton = (Button) findViewById(R.id.customerButton);
        applyButtonTextColor(customerButton);
        AppUtils.setupField(pickCustomerEditLayout, customerButton, appContext);
        parentSpinner = (Spinner) findViewById(R.id.parentSpinner);
        AppUtils.setupField(parentEditLayout, parentSpinner, appContext);

        // Position 0 is "No"; populateCustomer selects position 1 only when isParent is true.
        ArrayAdapter<String> yesNoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yesNoOptions);
        yesNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parentSpinner.setAdapter(yesNoAdapter);

        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryNames);

        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // Starts loader 0 on this customer's row; onResume restarts it, so the row is read again
        // on every resume.
        getSupportLoaderManager().initLoader(0, null, this);


        // Detects a refresh already running; the menu then shows the progress spinner until the
        // fetch-done broadcast arrives.
        fetchInProgress = AppUtils.isServiceRunning(getApplicationContext(), FetchCustomerService.class.getName());

        // Adding tasks needs job or form creation to be allowed and must not be pick mode, e.g.
        // addJob false with addForm true still enables the button.
        boolean addJob = settingsCache.getBoolean("addJob", true);
        boolean addForm = settingsCache.getBoolean("addForm", true);

        // History opens CustomerHistoriesActivity for this local id and is available except in
        // pick mode.
        Button viewTask = (Button) findViewById(R.id.viewTask);
        applyButtonTextColor(viewTask);
        addTaskButton = (Button) findViewById(R.id.addTask);
        applyButtonTextColor(addTaskButton);
        if (!("pick".equals(intentAction))) {
            viewTask.setEnabled(true);
        } else {
            viewTask.setEnabled(false);
        }
        if (!addJob && !addForm || "pick".equals(intentAction)) {
            addTaskButton.setEnabled(false);
        } else {
            addTaskButton.setEnabled(true);
        }

        // Both ids are set only in populateCustomer's view branch, which repeats this check for
        // restricted customers.
        if (!AppUtils.areEqual(currentEmployeeId, parentCustomerId)) {
            addTaskButton.setEnabled(false);
        }
        actionsLayout.setVisibility(View.VISIBLE);
        viewTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("menuActionClick", "viewJobHistory", "From customer activity", this.getClass().getSimpleName());
                Intent i = new Intent(CustomerActivity.this, CustomerHistoriesActivity.class);
                i.putExtra("localCustomerId", localCustomerId);
                startActivity(i);
            }
        });
        // Does nothing for an unsaved customer (id 0). With a route id extra it opens that route's
        // history for this customer; otherwise it opens the options screen with the
        // "fillforcustomers" action and forwards the parent-activity extra.
        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("menuActionClick", "addJob", "From customer activity", this.getClass().getSimpleName());

                Intent intent;
                if (localCustomerId != 0) {
                    if (parentCustomerIdExtra != 0) {
                        intent = new Intent(activity, CustomerActivitiesRouteHistoryActivity.class);
                        Customer customer = customerRepository.getCustomer(Long.valueOf(localCustomerId));
                        intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerIdKey, customer.getRemoteId());
                        intent.putExtra(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, parentCustomerIdExtra);
                        intent.putExtra(CustomerActivitiesRouteHistoryActivity.customerNameKey, customer.getName());
                    } else {
                        intent = new Intent(activity, CustomerOptionsActivity.class);
                        intent.setAction("fillforcustomers");
                        intent.putExtra("localCustomerIdForJob", localCustomerId);
                        intent.putExtra("myParentActivity", getIntent().getStringExtra("myParentActivity"));
                    }
                    activity.startActivity(intent);
                }
            }
        });

        quickLinksLayout = (LinearLayout) findViewById(R.id.quickLinksLayout);
        quickLinkHeadings = (LinearLayout) findViewById(R.id.qlHeadings);
        anniversaryEditLayout = (LinearLayout) findViewById(R.id.anniversaryEditSectionLayout);

        // View mode shows quick links and hides the anniversary spinners, edit mode the reverse;
        // saveCustomer reads the spinners only while this section is visible.
        if (!editMode) {
            populateQuickLinks();
            anniversaryEditLayout.setVisibility(View.GONE);
            anniversaryEditLayout.setEnabled(false);
        } else {
            quickLinksLayout.setVisibility(View.GONE);
            anniversaryEditLayout.setVisibility(View.VISIBLE);
            anniversaryEditLayout.setEnabled(true);
        }

        // Returning true consumes every touch on the collapsing toolbar, so it does not react to
        // touches.
        collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Year entries follow the "Year" entry, one per year from 1940 up to the current year, so
        // there are current year − 1939 of them.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        yearList.add("Year");
        for (int i = 1940; i <= y; i++) {
            yearList.add(Integer.toString(i));
        }
        date.add("Day");
        // Days are zero-padded, so "05" parses back to 5 in saveCustomer.
        for (int i = 1; i <= 31; i++) {
            if (i < 10)
                date.add("0" + i);
            else
                date.add(Integer.toString(i));
        }

        // One adapter per list is shared by every type's spinner of that kind.
        dayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item, date);
        monthAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item, monthNames);
        yearAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item, yearList);
        anniversaryDraft = new AnniversaryDto();
        anniversaryRepository = AnniversaryStore.getInstance(getApplicationContext());

        insideAnniversaryLayout = (LinearLayout) findViewById(R.id.InsideAnniversaryEditLayout);
        // Types come from EntityStore, and each type's display name comes from getListIdentifier
        // with its entity id.
        anniversaryTypeRepository = EntityStore.getInstance(this);
        anniversaryTypes = anniversaryTypeRepository.getAnniversaryTypes();
        Long customerRemoteId = customerRepository.getRemoteId(Long.valueOf(localCustomerId));
        anniversaries = anniversaryRepository.getMattersForCustomer(Long.valueOf(localCustomerId), customerRemoteId);
        // Builds the edit section: for each type a collapsed container holding a header and a
        // day-month-year spinner row, then a one-pixel divider. Spinners go into their lists in
        // type order, which saveCustomer relies on.
        for (int i = 0; i < anniversaryTypes.size(); i++) {
            final ExpandableLinearLayout expandableLayout = new ExpandableLinearLayout(this);
            expandableLayout.setExpanded(false);
            expandableLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            expandableLayout.setLayoutParams(llp);
            expandableLayout.setDuration(400);
            expandableLayout.setInterpolator(new AccelerateInterpolator());

            insideAnniversaryLayout.addView(expandableLayout);
            expandableLayouts.add(expandableLayout);
            TextView header = new TextView(this);
            header.setText(anniversaryTypeRepository.getListIdentifier(anniversaryTypes.get(i).getEntityId().longValue()));
            header.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            header.setTextSize(14);
            header.setTextColor(getResources().getColor(R.color.statusSeparatorBackground));
            expandableLayout.addView(header);
            anniversaryHeaders.add(header);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            expandableLayout.addView(row);
            anniversaryValueRows.add(row);
            // Width 0 with weight 1 gives each of the three spinners a third of the row; one
            // params object is shared by all three.
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            spinnerParams.setMargins(0, 60, 0, 0);
            Spinner daySpinner = new Spinner(this);
            daySpinner.setLayoutParams(spinnerParams);
            daySpinner.setAdapter(dayAdapter);
            row.addView(daySpinner);
            anniversaryDaySpinners.add(daySpinner);
            Spinner monthSpinner = new Spinner(this);
            monthSpinner.setLayoutParams(spinnerParams);
            monthSpinner.setAdapter(monthAdapter);
            row.addView(monthSpinner);
            anniversaryMonthSpinners.add(monthSpinner);
            Spinner yearSpinner = new Spinner(this);
            yearSpinner.setLayoutParams(spinnerParams);
            yearSpinner.setAdapter(yearAdapter);
            row.addView(yearSpinner);
            anniversaryYearSpinners.add(yearSpinner);

            yearSpinner.setFocusable(true);
            daySpinner.setFocusable(true);
            monthSpinner.setFocusable(true);
            View view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            view.setBackgroundColor(Color.parseColor("#ffcccccc"));
            insideAnniversaryLayout.addView(view);
        }

        viewAnniversaryLayout = (LinearLayout) findViewById(R.id.viewAnniversaryLayout);
        anniversaryLayout = (LinearLayout) findViewById(R.id.anniversaryLayout);
        anniversaryLayout.setVisibility(View.VISIBLE);
        LinearLayout layout = new LinearLayout(activity);
        // Builds the view section in both modes: one row per type with its name, the stored date
        // or "SelectDate", and an icon that opens the date dialog.
        for (final AnniversaryDto aType : anniversaryTypes) {
            layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewAnniversaryLayout.addView(layout);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(linearLayout);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            spinnerParams.setMargins(0, 60, 0, 0);
            String anniversaryName = anniversaryTypeRepository.getListIdentifier(aType.getEntityId().longValue());
            final TextView anniversaryId = new TextView(this);
            anniversaryId.setLayoutParams(spinnerParams);
            anniversaryId.setText(anniversaryName + ":");
            anniversaryId.setTextColor(getResources().getColor(R.color.black));
            linearLayout.addView(anniversaryId);
            // These start empty for each type and are filled from the first stored record with the
            // same entity id.
            boolean presentDay = false;
            int day = 0;
            int month = 0;
            int year = 0;
            // Only the first match is used; any later record with the same entity id is ignored.
            for (int i = 0; i < anniversaries.size(); i++) {
                if (aType.getEntityId().equals(anniversaries.get(i).getEntityId())) {
                    day = anniversaries.get(i).getDay();
                    month = anniversaries.get(i).getMonth();
                    year = anniversaries.get(i).getYear();
                    presentDay = true;
                    break;
                }
            }
            if (presentDay) {
                final TextView anniversaryAddedDate = new TextView(this);
                anniversaryAddedDate.setLayoutParams(spinnerParams);
                anniversaryAddedDate.setTextColor(getResources().getColor(R.color.black));
                anniversaryAddedDate.setTextAppearance(this, android.R.style.TextAppearance_Small);
                // A year of 0 or -1 shows day and month only, e.g. day 5 and month 3 give "5
                // March". A month outside 0 to 12 hides the name and date, since monthNames has no
                // such entry.
                if (year == 0 || year == -1) {
                    if (month < 0 || month > 12) {
                        anniversaryId.setVisibility(View.GONE);
                        anniversaryAddedDate.setVisibility(View.GONE);
                    } else {
                        String dateText = day + " " + monthNames[month];
                        anniversaryAddedDate.setText(dateText);
                    }
                } else {

                    if (month < 0 || month > 12) {
                        anniversaryId.setVisibility(View.GONE);
                        anniversaryAddedDate.setVisibility(View.GONE);
                    } else {
                        String date = day + " " + monthNames[month] + " " + year;
                        anniversaryAddedDate.setText(date);
                    }
                }
                linearLayout.addView(anniversaryAddedDate);
                anniversaryTexts.add(anniversaryAddedDate);
                // Each view is its own tag, and the click handler reads them back through getTag
                // to hand the dialog these same views.
                anniversaryAddedDate.setTag(anniversaryAddedDate);
                anniversaryAddedDate.setTextColor(getResources().getColor(R.color.black));
                final ImageView deleteSign = new ImageView(activity);
                deleteSign.setImageDrawable(getResources().getDrawable(R.drawable.anniv_edit));
                deleteSign.setLayoutParams(spinnerParams);
                linearLayout.addView(deleteSign);
                deleteSign.setTag(deleteSign);
                final ImageView finalDeleteSign = deleteSign;
                // Opens the date dialog for this type; after OK the dialog rewrites this label and
                // icon in place.
                deleteSign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventDatePickerDialog dateDialog = new EventDatePickerDialog();
                        dateDialog.showDatePicker(CustomerActivity.this, "Error de conexión al servidor", (TextView) anniversaryAddedDate.getTag(), (ImageView) finalDeleteSign.getTag(), aType.getEntityId());
                    }
                });
            } else {
                // No stored date: "SelectDate" splits into a single word, which makes the dialog
                // start at today's date.
                final TextView anniversaryAddedDate = new TextView(this);
                anniversaryAddedDate.setLayoutParams(spinnerParams);
                anniversaryAddedDate.setTextColor(getResources().getColor(R.color.black));
                anniversaryAddedDate.setTextAppearance(this, android.R.style.TextAppearance_Small);
                anniversaryAddedDate.setText("SelectDate");
                anniversaryAddedDate.setTextColor(getResources().getColor(R.color.black));
                linearLayout.addView(anniversaryAddedDate);
                anniversaryTexts.add(anniversaryAddedDate);
                anniversaryAddedDate.setTag(anniversaryAddedDate);
                anniversaryAddedDate.setTextColor(getResources().getColor(R.color.black));
                final ImageView deleteSign = new ImageView(activity);
                deleteSign.setImageDrawable(getResources().getDrawable(R.drawable.anniv_add));
                deleteSign.setLayoutParams(spinnerParams);
                linearLayout.addView(deleteSign);
                deleteSign.setTag(deleteSign);
                final ImageView finalDeleteSign = deleteSign;
                deleteSign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventDatePickerDialog dateDialog = new EventDatePickerDialog();
                        dateDialog.showDatePicker(CustomerActivity.this, "Error de conexión al servidor", (TextView) anniversaryAddedDate.getTag(), (ImageView) finalDeleteSign.getTag(), aType.getEntityId());
                    }
                });
            }
            // Divider between type rows in the view section.
            View view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            view.setBackgroundColor(Color.parseColor("#ffcccccc"));
            viewAnniversaryLayout.addView(view);
        }
    }

    /**
     * Registers the two local receivers, refreshes the check-in switch in view mode and reloads
     * the row, so changes made elsewhere appear when the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Application bookkeeping for the resumed state; EffortApplication.activityPaused in
        // onPause is the counterpart.
        AppUtils.onActivityResumed(this);
        AppUtils.refreshOnResume(activity);
        EffortApplication.activityResumed();
        // Registered here and removed in onPause, so the reload happens only while the screen is
        // in front.
        LocalBroadcastManager.getInstance(activity).registerReceiver(fetchDoneReceiver, new IntentFilter("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE"));

        // A cancelled location capture sends this action, and CheckinStatusReceiver then puts the
        // switch back to the stored state.
        IntentFilter filter = new IntentFilter();
        filter.addAction("actionLocationCancel");
        AppUtils.checkPlayServices(activity);

        LocalBroadcastManager.getInstance(activity).registerReceiver(checkinStatusReceiverImpl, filter);

        // The stored check-in can change while the screen is paused, so view mode re-reads it here
        // with the listener detached.
        if (!editMode) {
            if (AppUtils.areEqual(Long.valueOf(localCustomerId), settingsCache.getLongOrNull("checkInCustomer"))) {
                Long checkinTime = settingsCache.getLong("checkInCustomerTime", 0L);
                lastCheckinText.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkinTime.longValue())));
                lastCheckinText.setVisibility(View.VISIBLE);
                checkinSwitch.setOnCheckedChangeListener(null);
                checkinSwitch.setChecked(true);
                checkinLabel.setText(R.string.check_out);
            } else {
                lastCheckinText.setVisibility(View.GONE);
                checkinSwitch.setOnCheckedChangeListener(null);
                checkinSwitch.setChecked(false);
                checkinLabel.setText(R.string.check_in);

            }
            checkinSwitch.setOnCheckedChangeListener(this);

        }

        // Reloads on every resume; populateCustomer keeps the existing customers unless they are
        // pending sync, so edits survive.
        getSupportLoaderManager().restartLoader(0, null, this);

    }

    /**
     * Unregisters both receivers registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);

        // The field is assigned once at construction and never reassigned, so this receiver is
        // always unregistered here.
        if (checkinStatusReceiverImpl != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(checkinStatusReceiverImpl);
        }
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(fetchDoneReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver may not be registered.
        }

    }

    @Override
    protected void onDestroy() {
        if (apiClient != null && apiClient.isConnectionCallbacksRegistered((GoogleApiClient.ConnectionCallbacks) this)) {
            apiClient.disconnect();
            apiClient = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the launch inputs and both customers so onCreate can rebuild the same state after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("localCustomerId", localCustomerId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromContact", fromContact);
        outState.putSerializable("selectedContact", selectedContacts);
        outState.putLong(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, parentCustomerIdExtra);
        outState.putSerializable("originalCustomer", originalCustomer);
        // In edit mode the form is copied into currentCustomer first, so the saved copy holds the
        // unsaved edits.
        if (editMode) {
            collectFormValues();
        }
        outState.putSerializable("currentCustomer", currentCustomer);

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    /**
     * In edit mode the form is collected and compared with originalCustomer: changes bring up the
     * save-or-discard dialog, and no changes close the screen without moving on to the next
     * contact.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            collectFormValues();
            if (hasUnsavedChanges()) {
                ConfirmDialogFragment.newInstance(R.string.alert_dialog_title).show(getSupportFragmentManager(), "dialog");
            } else {
                handleBack(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows items by mode and customer state; supportInvalidateOptionsMenu reruns it whenever
     * editMode, the customer or the fetch state changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer, menu);
        // Edit needs permission, a customer that is not in use, view mode, and either no customer
        // yet or one with a remote id; e.g. a loaded customer without a remote id gets no edit
        // item.
        boolean allowModifyCustomer = settingsCache.getBoolean("modifyCustomer", true);
        boolean checkedIn = currentCustomer != null && currentCustomer.isInUse() != null
                ? currentCustomer.isInUse().booleanValue() : false;
        menu.findItem(R.id.editCustomer).setVisible(allowModifyCustomer && (!checkedIn) && !editMode
                && (currentCustomer == null || currentCustomer != null && currentCustomer.getRemoteId() != null));
        // A restricted customer loses the edit item unless the employee id equals
        // parentCustomerId.
        boolean isRestricted = currentCustomer != null && currentCustomer.isEmployeeRestricted() != null
                ? currentCustomer.isEmployeeRestricted().booleanValue() : false;
        if (isRestricted && !AppUtils.areEqual(currentEmployeeId, parentCustomerId)) {
            menu.findItem(R.id.editCustomer).setVisible(false);
        }
        // Favorite needs view mode and a customer in the list; its icon and title follow the flag,
        // with null counting as not favorite.
        boolean canFavoriteEntity = customerRepository.isCustomerInList(localCustomerId);
        if (editMode || !canFavoriteEntity) {
            menu.findItem(R.id.favorite).setVisible(false);
        }
        if (currentCustomer != null && currentCustomer.isFavorite() != null && currentCustomer.isFavorite()) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
            menu.findItem(R.id.favorite).setTitle("Unfavorite");
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
            menu.findItem(R.id.favorite).setTitle("Favorite");
        }
        menu.findItem(R.id.saveCustomer).setVisible(editMode);
        menu.findItem(R.id.discardCustomer).setVisible(editMode);
        // The map item needs view mode and both coordinates.
        boolean validLocation = currentCustomer != null && currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null;
        if (editMode || !validLocation) {
            menu.findItem(R.id.showCustomerOnMap).setVisible(false);
        } else {
            menu.findItem(R.id.showCustomerOnMap).setVisible(true);
        }
        // The progress spinner is refreshed here, so rebuilding the menu is how a finished fetch
        // reaches the screen.
        setSupportProgressBarIndeterminateVisibility(fetchInProgress);
        if (fetchInProgress) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
        }
        // Read-only mode hides every item that changes data, whatever was decided above.
        if (AppUtils.isReadOnly(getApplicationContext())) {
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.saveCustomer).setVisible(false);
            menu.findItem(R.id.discardCustomer).setVisible(false);
            menu.findItem(R.id.editCustomer).setVisible(false);
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cursor comes from the CursorLoader built in onCreateLoader.
        populateCustomer(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Do nothing.
    }

    /**
     * Opens the customer list in pick mode for parents; the choice returns as request 43 with the
     * picked local id.
     */
    public void onCustomerButtonClick(View view) {

        Intent i = new Intent(this, CustomersActivity.class);
        i.setAction("pick");
        i.putExtra("isParent", true);
        startActivityForResult(i, 43);
    }

    /**
     * Toggles every type's container, so they open and close together.
     */
    public void expandableButton4(View view) {
        for (int i = 0; i < expandableLayouts.size(); i++) {
            expandableLayouts.get(i).toggle();
        }
    }

    /**
     * Returns the live working copy; form edits appear in it only after collectFormValues has run.
     */
    public Customer getCurrentCustomer() {
        return currentCustomer;
    }

    /**
     * Date dialog for one anniversary type. It starts the DatePicker from the label's current
     * text, lets the year be included or left out through the checkbox, saves or updates the
     * record on OK and rewrites the label; delete blanks the stored record and restarts the
     * screen.
     */
    public class EventDatePickerDialog {

        public void showDatePicker(final Activity activity, String type, final TextView anniversaryTextView, final ImageView finalDeleteSign, final Long entityId) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.event_date_picker);
            // Looks up the platform DatePicker's year view by resource name; showing or hiding
            // that view is how the dialog records whether a year is included.
            final int idYear = getResources().getIdentifier("android:id/year", null, null);

            dialog.show();
            // The dialog window is widened to full screen width after it is shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button ib_close = (Button) dialog.findViewById(R.id.ib_close);
            Button ib_delete = (Button) dialog.findViewById(R.id.ib_delete);
            Button ok = (Button) dialog.findViewById(R.id.okButton);
            final TextView dateChangeText = (TextView) dialog.findViewById(R.id.dateChangeText);
            final CheckBox includeYearCheckBox = (CheckBox) dialog.findViewById(R.id.eventCheckBox);
            final DatePicker picker = (DatePicker) dialog.findViewById(R.id.eventDatePicker);
            // The label text decides the start date: "SelectDate" is one word, a day with a month
            // name is two, and a day, month name and year is three.
            final String text = anniversaryTextView.getText().toString();
            String[] s = text.split(" ");
            Calendar cal = Calendar.getInstance();
            // Initial listener; each recognized text shape below re-initializes the picker with
            // its own listener, so this one stays only for other shapes.
            picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                    String displayDate;
                    // The preview follows the picker, with the year appended only while the year
                    // view is visible, e.g. dayOfMonth 7 and monthOfYear 2 give "7 March" plus the
                    // year when shown.
                    if (view.findViewById(idYear).getVisibility() == View.VISIBLE) {
                        int day = dayOfMonth;
                        displayDate = day + " " + monthNames[monthOfYear + 1] + " " + year;
                        dateChangeText.setText(displayDate);
                    } else {
                        int month = monthOfYear;
                        int day = dayOfMonth;
                        displayDate = day + " " + monthNames[month + 1];
                        dateChangeText.setText(displayDate);
                    }
                }
            });
            // The current text holds "day month" or "day month year"; anything else falls back to today.
            if (s.length == 1) {
                String yearID = String.valueOf(0);
                String monthID = String.valueOf(0);
                int Years = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH);
                String formattedDisplaydate;
                // Starts at today's date; whether the year appears in the preview depends on the
                // year view's current visibility.
                if (picker.findViewById(idYear).getVisibility() == View.VISIBLE) {
                    formattedDisplaydate = day + " " + monthNames[month + 1] + " " + Years;
                } else {
                    formattedDisplaydate = day + " " + monthNames[month + 1];
                }
                dateChangeText.setText(formattedDisplaydate);
                int formattedmonth = month;
                // picker.init takes a zero-based month, the same as Calendar.MONTH, while
                // monthNames needs that value + 1.
                picker.init(Years, formattedmonth, day, null);
                picker.init(Years, formattedmonth, day, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String displayDate;
                        if (view.findViewById(idYear).getVisibility() == View.VISIBLE) {
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[monthOfYear + 1] + " " + year;
                            dateChangeText.setText(displayDate);
                        } else {
                            int month = monthOfYear;
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[month + 1];
                            dateChangeText.setText(displayDate);
                        }
                    }
                });
            } else if (s.length == 2) {
                // Two words mean no year: the year view is hidden, the checkbox cleared and the
                // picker set to that day and month in the current year. findMonthIndex returns a
                // 1-based index, so "March" gives 3 and the picker gets 2.
                String date = s[0];
                String month = s[1];
                int Monthid = findMonthIndex(month);
                String YearID = String.valueOf(0);
                int Year = cal.get(Calendar.YEAR);
                int day = Integer.parseInt(date);
                picker.findViewById(idYear).setVisibility(View.GONE);
                includeYearCheckBox.setChecked(false);
                String formattedDisplaydate;
                if (picker.findViewById(idYear).getVisibility() == View.VISIBLE) {

                    formattedDisplaydate = day + " " + monthNames[Monthid] + " " + Year;
                } else {
                    formattedDisplaydate = day + " " + monthNames[Monthid];
                }
                dateChangeText.setText(formattedDisplaydate);

                picker.init(Year, Monthid - 1, day, null);
                picker.init(Year, Monthid - 1, day, new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String displayDate;
                        if (view.findViewById(idYear).getVisibility() == View.VISIBLE) {
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[monthOfYear + 1] + " " + year;
                            dateChangeText.setText(displayDate);
                        } else {
                            int month = monthOfYear;
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[month + 1];
                            dateChangeText.setText(displayDate);
                        }
                    }
                });
            } else if (s.length == 3) {
                // Three words include a year: the year view is shown, the checkbox ticked, and the
                // picker moved to the parsed day, month and year.
                String date = s[0];
                String month = s[1];
                String year = s[2];
                int monthId = findMonthIndex(month);
                int Year = Integer.parseInt(year);
                int day = Integer.parseInt(date);
                picker.findViewById(idYear).setVisibility(View.VISIBLE);
                includeYearCheckBox.setChecked(true);
                String formattedDisplaydate;
                if (picker.findViewById(idYear).getVisibility() == View.VISIBLE) {
                    formattedDisplaydate = day + " " + monthNames[monthId] + " " + Year;
                } else {
                    formattedDisplaydate = day + " " + monthNames[monthId];
                }
                dateChangeText.setText(formattedDisplaydate);
                picker.init(Year, monthId - 1, day, null);
                picker.init(Year, monthId - 1, day, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String displayDate;
                        if (view.findViewById(idYear).getVisibility() == View.VISIBLE) {
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[monthOfYear + 1] + " " + year;
                            dateChangeText.setText(displayDate);
                        } else {
                            int month = monthOfYear;
                            int day = dayOfMonth;
                            displayDate = day + " " + monthNames[month + 1];
                            dateChangeText.setText(displayDate);
                        }
                    }
                });
            }
            // Toggling the checkbox shows or hides the year view and rewrites the preview:
            // unticking keeps the first two words, ticking appends the picker's year unless there
            // are already three words.
            includeYearCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    picker.findViewById(idYear).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    String text = dateChangeText.getText().toString();
                    String[] Date = text.split(" ");
                    if (picker.findViewById(idYear).getVisibility() == View.GONE) {
                        text = Date[0] + " " + Date[1];
                        dateChangeText.setText(text);
                    } else {
                        if (Date.length == 3) {
                            dateChangeText.setText(text);
                        } else {
                            text = text + " " + picker.getYear();
                            dateChangeText.setText(text);
                        }
                    }

                }
            });
            // Read once when the dialog opens; a value equal to entityId means a record for this
            // type exists, so OK and delete update it instead of inserting. currentCustomer must
            // already be loaded.
            final Long existingEntityId = anniversaryRepository.findEntityId(currentCustomer.getLocalId(), currentCustomer.getRemoteId(), entityId);
            // Delete overwrites an existing record with day, month and year all 0 and writes
            // nothing when none exists. The activity then restarts itself with the same intent, so
            // both anniversary sections are rebuilt from storage.
            ib_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anniversaryDraft = new AnniversaryDto();
                    anniversaryDraft.setEntityId(entityId);
                    anniversaryDraft.setNotified(false);
                    anniversaryDraft.setYear(Integer.valueOf(0));
                    anniversaryDraft.setDay(0);
                    anniversaryDraft.setMonth(0);
                    anniversaryDraft.setClientCustomerId("" + currentCustomer.getLocalId());
                    anniversaryDraft.setCustomerId(currentCustomer.getRemoteId());
                    if (existingEntityId != null
                            && existingEntityId.equals(entityId)) {
                        anniversaryDraft.setDirty(Boolean.valueOf(true));
                        anniversaryRepository.update(anniversaryDraft, null, currentCustomer.getLocalId(), currentCustomer.getRemoteId(), anniversaryDraft.getEntityId());
                    }
                    Intent i = getIntent();
                    finish();
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            // Reads the picker, converting the month to 1-based, and writes the record with the
            // picked year when the year view is visible and 0 otherwise. Every path marks it
            // dirty; the label and icon are then updated before the dialog closes.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int day = picker.getDayOfMonth();
                    int month = picker.getMonth() + 1;
                    int year = picker.getYear();
                    anniversaryDraft = new AnniversaryDto();
                    anniversaryDraft.setEntityId(entityId);
                    anniversaryDraft.setNotified(false);
                    String displayDate;
                    if (picker.findViewById(idYear).getVisibility() == View.VISIBLE) {
                        anniversaryDraft.setYear(Integer.valueOf(year));
                        anniversaryDraft.setDay(day);
                        anniversaryDraft.setMonth(month);
                        anniversaryDraft.setClientCustomerId("" + currentCustomer.getLocalId());
                        anniversaryDraft.setCustomerId(currentCustomer.getRemoteId());
                        if (existingEntityId != null
                                && existingEntityId.equals(entityId)) {
                            anniversaryDraft.setDirty(Boolean.valueOf(true));
                            anniversaryRepository.update(anniversaryDraft, null, currentCustomer.getLocalId(), currentCustomer.getRemoteId(), anniversaryDraft.getEntityId());
                        } else {
                            anniversaryDraft.setDirty(Boolean.valueOf(true));
                            anniversaryRepository.save(anniversaryDraft, null);
                        }

                        // month is getMonth() + 1 here, so it lies between 1 and 12 and always
                        // indexes a real month name.
                        if (month >= 0 && month <= 12) {
                            displayDate = day + " " + monthNames[month] + " " + year;
                            anniversaryTextView.setText(displayDate);
                        }
                    } else {
                        anniversaryDraft.setYear(Integer.valueOf(0));
                        anniversaryDraft.setDay(day);
                        anniversaryDraft.setMonth(month);
                        anniversaryDraft.setClientCustomerId("" + currentCustomer.getLocalId());
                        anniversaryDraft.setCustomerId(currentCustomer.getRemoteId());
                        if (existingEntityId != null
                                && existingEntityId.equals(entityId)) {
                            anniversaryDraft.setDirty(Boolean.valueOf(true));
                            anniversaryRepository.update(anniversaryDraft, null, currentCustomer.getLocalId(), currentCustomer.getRemoteId(), anniversaryDraft.getEntityId());
                        } else {
                            anniversaryDraft.setDirty(Boolean.valueOf(true));
                            anniversaryRepository.save(anniversaryDraft, null);
                        }
                        if (month >= 0 && month <= 12) {
                            displayDate = day + " " + monthNames[month];
                            anniversaryTextView.setText(displayDate);
                        }
                    }

                    // The icon switches to the edit image, since the type now has a date.
                    Drawable edit = getDrawable(R.drawable.anniv_edit);
                    finalDeleteSign.setImageDrawable(edit);
                    dialog.dismiss();
                }
            });

            ib_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

    }

    /**
     * Collects the form, then stops at the first failing rule with a toast: an empty name, an
     * invalid primary or secondary email, or, for India, a non-empty pin code that is not exactly
     * six digits (e.g. "56001" fails, an empty pin passes). Required fields are checked next;
     * duplicates are checked later, in saveCustomer.
     */
    private void validateAndSave() {
        collectFormValues();
        if (TextUtils.isEmpty(currentCustomer.getName())) {
            Toast.makeText(this, customerLabel + " name must be specified.", Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isValidEmail(currentCustomer.getPrimaryEmail(), false)) {
            Toast.makeText(this, "Primary contact's email is invalid.", Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isValidEmail(currentCustomer.getSecondaryEmail(), false)) {
            Toast.makeText(this, "Secondary contact's email is invalid.", Toast.LENGTH_LONG).show();
        } else {
            String pinCode = currentCustomer.getPinCode();
            if ("India".equals(currentCustomer.getCountry()) &&
                    !TextUtils.isEmpty(pinCode) &&
                    (!TextUtils.isDigitsOnly(pinCode) || pinCode.length() != 6)) {
                Toast.makeText(this, "Pin code must be a 6-digit number.", Toast.LENGTH_LONG).show();
            } else {
                if (checkRequiredFields()) {
                    // The cast to CheckInSession throws unless the fragment tagged "formEdit"
                    // implements it. The instanceof check only confirms EffortFormFragment. The form
                    // fragment saves the customer after its form; without one it is saved here.
                    if (currentCustomer.hasFormData() && getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof EffortFormFragment) {

                        // The session is reset for a customer with form data when the edit form
                        // fragment is present; saveCustomer is not called on this path.
                        CheckInSession checkInSession = (CheckInSession) getSupportFragmentManager().findFragmentByTag("formEdit");

                        if (checkInSession != null) {

                            checkInSession.reset();

                        }
                    } else {
                        saveCustomer(localCustomerId);
                    }
                }
            }
        }
    }

    /**
     * Returns false and shows a toast for the first configured unique field whose value is
     * reported as a duplicate; empty values are never checked, so blanks may repeat. The current
     * row id is passed along with each value.
     */
    private boolean checkDuplicates() {
        List<CustomerFieldConfig2> uniqueFields = customerFieldConfigDao.getUniqueFields();
        if (uniqueFields != null && currentCustomer != null) {
            for (CustomerFieldConfig2 uniqueField : uniqueFields) {
                String message = null;
                // Field ids map to customer fields as the messages show: 1 name, 3 phone, 4
                // location, 5 to 11 address parts, 12 to 16 primary contact, 17 to 21 secondary
                // contact, 22 district. Other ids are not checked.
                int fieldType = uniqueField.getCustomerFieldId();
                switch (fieldType) {
                    case 1:
                        if (!TextUtils.isEmpty(currentCustomer.getName())) {
                            if (customerRepository.isDuplicate(currentCustomer.getName(), Integer.valueOf(1), Long.valueOf(localCustomerId))) {

                                message = "Name already exists";
                            }
                        }
                        break;
                    case 3:
                        if (!TextUtils.isEmpty(currentCustomer.getPhone())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPhone(), Integer.valueOf(3), Long.valueOf(localCustomerId))) {

                                message = "Phone number already exists";
                            }
                        }
                        break;
                    case 4:
                        // Location counts only when latitude is set and non-zero, and it is
                        // compared as one "lat,lng" string, e.g. 12.5 and 77.25 give "12.5,77.25".
                        if (currentCustomer.getLatitude() != null && currentCustomer.getLatitude().doubleValue() != 0.0) {
                            String LAT_LON = currentCustomer.getLatitude() + "," + currentCustomer.getLongitude();
                            if (customerRepository.isDuplicate(LAT_LON, Integer.valueOf(4), Long.valueOf(localCustomerId))) {

                                message = "Location already exists";
                            }
                        }
                        break;
                    case 5:
                        if (!TextUtils.isEmpty(currentCustomer.getStreet())) {
                            if (customerRepository.isDuplicate(currentCustomer.getStreet(), Integer.valueOf(5), Long.valueOf(localCustomerId))) {

                                message = "Address street already exists";
                            }
                        }
                        break;
                    case 6:
                        if (!TextUtils.isEmpty(currentCustomer.getArea())) {
                            if (customerRepository.isDuplicate(currentCustomer.getArea(), Integer.valueOf(6), Long.valueOf(localCustomerId))) {

                                message = "Address area already exists";
                            }
                        }
                        break;
                    case 7:
                        if (!TextUtils.isEmpty(currentCustomer.getCity())) {
                            if (customerRepository.isDuplicate(currentCustomer.getCity(), Integer.valueOf(7), Long.valueOf(localCustomerId))) {

                                message = "Address city already exists";
                            }
                        }
                        break;
                    case 8:
                        if (!TextUtils.isEmpty(currentCustomer.getLandmark())) {
                            if (customerRepository.isDuplicate(currentCustomer.getLandmark(), Integer.valueOf(8), Long.valueOf(localCustomerId))) {

                                message = "Address landmark already exists";
                            }
                        }
                        break;
                    case 9:
                        if (!TextUtils.isEmpty(currentCustomer.getState())) {
                            if (customerRepository.isDuplicate(currentCustomer.getState(), Integer.valueOf(9), Long.valueOf(localCustomerId))) {

                                message = "Address state already exists";
                            }
                        }
                        break;
                    case 10:
                        if (!TextUtils.isEmpty(currentCustomer.getCountry())) {
                            if (customerRepository.isDuplicate(currentCustomer.getCountry(), Integer.valueOf(10), Long.valueOf(localCustomerId))) {

                                message = "Address country already exists";
                            }
                        }
                        break;
                    case 11:
                        if (!TextUtils.isEmpty(currentCustomer.getPinCode())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPinCode(), Integer.valueOf(11), Long.valueOf(localCustomerId))) {

                                message = "Address PIN code already exists";
                            }
                        }
                        break;
                    case 12:
                        if (!TextUtils.isEmpty(currentCustomer.getPrimaryFirstName())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPrimaryFirstName(), Integer.valueOf(12), Long.valueOf(localCustomerId))) {

                                message = "Primary contact first name already exists";
                            }
                        }
                        break;
                    case 13:
                        if (!TextUtils.isEmpty(currentCustomer.getPrimaryLastName())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPrimaryLastName(), Integer.valueOf(13), Long.valueOf(localCustomerId))) {

                                message = "Primary contact last name already exists";
                            }
                        }
                        break;
                    case 14:
                        if (!TextUtils.isEmpty(currentCustomer.getPrimaryTitle())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPrimaryTitle(), Integer.valueOf(14), Long.valueOf(localCustomerId))) {

                                message = "Primary contact title already exists";
                            }
                        }
                        break;
                    case 15:
                        if (!TextUtils.isEmpty(currentCustomer.getPrimaryEmail())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPrimaryEmail(), Integer.valueOf(15), Long.valueOf(localCustomerId))) {

                                message = "Primary contact email already exists";
                            }
                        }
                        break;
                    case 16:
                        if (!TextUtils.isEmpty(currentCustomer.getPrimaryPhone())) {
                            if (customerRepository.isDuplicate(currentCustomer.getPrimaryPhone(), Integer.valueOf(16), Long.valueOf(localCustomerId))) {

                                message = "Primary contact phone already exists";
                            }
                        }
                        break;
                    case 17:
                        if (!TextUtils.isEmpty(currentCustomer.getSecondaryFirstName())) {
                            if (customerRepository.isDuplicate(currentCustomer.getSecondaryFirstName(), Integer.valueOf(17), Long.valueOf(localCustomerId))) {

                                message = "Secondary contact first name already exists";
                            }
                        }
                        break;
                    case 18:
                        if (!TextUtils.isEmpty(currentCustomer.getSecondaryLastName())) {
                            if (customerRepository.isDuplicate(currentCustomer.getSecondaryLastName(), Integer.valueOf(18), Long.valueOf(localCustomerId))) {

                                message = "Secondary contact last name already exists";
                            }
                        }
                        break;
                    case 19:
                        if (!TextUtils.isEmpty(currentCustomer.getSecondaryTitle())) {
                            if (customerRepository.isDuplicate(currentCustomer.getSecondaryTitle(), Integer.valueOf(19), Long.valueOf(localCustomerId))) {

                                message = "Secondary contact title already exists";
                            }
                        }
                        break;
                    case 20:
                        if (!TextUtils.isEmpty(currentCustomer.getSecondaryEmail())) {
                            if (customerRepository.isDuplicate(currentCustomer.getSecondaryEmail(), Integer.valueOf(20), Long.valueOf(localCustomerId))) {

                                message = "Secondary contact email already exists";
                            }
                        }
                        break;
                    case 21:
                        if (!TextUtils.isEmpty(currentCustomer.getSecondaryPhone())) {
                            if (customerRepository.isDuplicate(currentCustomer.getSecondaryPhone(), Integer.valueOf(21), Long.valueOf(localCustomerId))) {

                                message = "Secondary contact phone already exists";
                            }
                        }
                        break;
                    case 22:
                        if (!TextUtils.isEmpty(currentCustomer.getDistrict())) {
                            if (customerRepository.isDuplicate(currentCustomer.getDistrict(), Integer.valueOf(22), Long.valueOf(localCustomerId))) {

                                message = "Address district already exists";
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Stops at the first duplicate, so each save attempt shows at most one message.
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // No configuration or no customer means nothing blocks the save.
        return true;
    }

    /**
     * Same id scheme as checkDuplicates but testing presence: the first configured required field
     * that is empty or null stops the save with a toast. Name (id 1) has no case here because
     * validateAndSave checks it on its own; ids 23, 24 and 26 require a type, a territory and a
     * parent.
     */
    private boolean checkRequiredFields() {
        List<CustomerFieldConfig2> requiredFields = customerFieldConfigDao.getRequiredFields();
        if (requiredFields != null && currentCustomer != null) {
            for (CustomerFieldConfig2 requiredField : requiredFields) {
                String message = null;
                int fieldType = requiredField.getCustomerFieldId();
                switch (fieldType) {
                    case 3:
                        if (TextUtils.isEmpty(currentCustomer.getPhone())) {
                            message = "Phone number is required";
                        }
                        break;
                    case 4:
                        // A latitude of exactly 0.0 counts as missing, like null.
                        if (currentCustomer.getLatitude() == null || currentCustomer.getLatitude().doubleValue() == 0.0) {
                            message = "Location is required";
                        }
                        break;
                    case 5:
                        if (TextUtils.isEmpty(currentCustomer.getStreet())) {
                            message = "Address street is required";
                        }
                        break;
                    case 6:
                        if (TextUtils.isEmpty(currentCustomer.getArea())) {
                            message = "Address area is required";
                        }
                        break;
                    case 7:
                        if (TextUtils.isEmpty(currentCustomer.getCity())) {
                            message = "Address city is required";
                        }
                        break;
                    case 8:
                        if (TextUtils.isEmpty(currentCustomer.getLandmark())) {
                            message = "Address landmark is required";
                        }
                        break;
                    case 9:
                        if (TextUtils.isEmpty(currentCustomer.getState())) {
                            message = "Address state is required";
                        }
                        break;
                    case 10:
                        if (TextUtils.isEmpty(currentCustomer.getCountry())) {
                            message = "Address country is required";
                        }
                        break;
                    case 11:
                        if (TextUtils.isEmpty(currentCustomer.getPinCode())) {
                            message = "Address PIN code is required";
                        }
                        break;
                    case 12:
                        if (TextUtils.isEmpty(currentCustomer.getPrimaryFirstName())) {
                            message = "Primary contact first name is required";
                        }
                        break;
                    case 13:
                        if (TextUtils.isEmpty(currentCustomer.getPrimaryLastName())) {
                            message = "Primary contact last name is required";
                        }
                        break;
                    case 14:
                        if (TextUtils.isEmpty(currentCustomer.getPrimaryTitle())) {
                            message = "Primary contact title is required";
                        }
                        break;
                    case 15:
                        if (TextUtils.isEmpty(currentCustomer.getPrimaryEmail())) {
                            message = "Primary contact email is required";
                        }
                        break;
                    case 16:
                        if (TextUtils.isEmpty(currentCustomer.getPrimaryPhone())) {
                            message = "Primary contact phone is required";
                        }
                        break;
                    case 17:
                        if (TextUtils.isEmpty(currentCustomer.getSecondaryFirstName())) {
                            message = "Secondary contact first name is required";
                        }
                        break;
                    case 18:
                        if (TextUtils.isEmpty(currentCustomer.getSecondaryLastName())) {
                            message = "Secondary contact last name is required";
                        }
                        break;
                    case 19:
                        if (TextUtils.isEmpty(currentCustomer.getSecondaryTitle())) {
                            message = "Secondary contact title is required";
                        }
                        break;
                    case 20:
                        if (TextUtils.isEmpty(currentCustomer.getSecondaryEmail())) {
                            message = "Secondary contact email is required";
                        }
                        break;
                    case 21:
                        if (TextUtils.isEmpty(currentCustomer.getSecondaryPhone())) {
                            message = "Secondary contact phone is required";
                        }
                        break;
                    case 22:
                        if (TextUtils.isEmpty(currentCustomer.getDistrict())) {
                            message = "Address district is required";
                        }
                        break;
                    case 23:
                        if (currentCustomer.getCustomerTypeId() == null) {
                            message = "Customer type is required";
                        }
                        break;
                    case 24:
                        if (currentCustomer.getTerritoryId() == null) {
                            message = "Territory is required";
                        }
                        break;
                    case 26:
                        if (currentCustomer.getParentId() == null) {
                            message = "Parent customer is required";
                        }
                        break;
                    default:
                        break;
                }
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // No configuration or no customer lets the save continue.
        return true;
    }

    /**
     * Compares field by field with originalCustomer. Both customers must be non-null, which
     * populateCustomer ensures once the loader returns. TextUtils.equals treats null and "" as
     * different, and territory, tags and form data are not part of the comparison.
     */
    private boolean hasUnsavedChanges() {
        return !TextUtils.equals(originalCustomer.getName(), currentCustomer.getName())
                || !AppUtils.areEqual(originalCustomer.getCustomerTypeId(), currentCustomer.getCustomerTypeId())
                || !TextUtils.equals(originalCustomer.getPhone(), currentCustomer.getPhone())
                || !TextUtils.equals(originalCustomer.getStreet(), currentCustomer.getStreet())
                || !TextUtils.equals(originalCustomer.getArea(), currentCustomer.getArea())
                || !TextUtils.equals(originalCustomer.getLandmark(), currentCustomer.getLandmark())
                || !TextUtils.equals(originalCustomer.getCity(), currentCustomer.getCity())
                || !TextUtils.equals(originalCustomer.getState(), currentCustomer.getState())
                || !TextUtils.equals(originalCustomer.getDistrict(), currentCustomer.getDistrict())
                || !TextUtils.equals(originalCustomer.getCountry(), currentCustomer.getCountry())
                || !TextUtils.equals(originalCustomer.getPinCode(), currentCustomer.getPinCode())
                || !AppUtils.areEqual(originalCustomer.getLatitude(), currentCustomer.getLatitude())
                || !AppUtils.areEqual(originalCustomer.getLongitude(), currentCustomer.getLongitude())
                || !TextUtils.equals(originalCustomer.getPrimaryFirstName(), currentCustomer.getPrimaryFirstName())
                || !TextUtils.equals(originalCustomer.getPrimaryLastName(), currentCustomer.getPrimaryLastName())
                || !TextUtils.equals(originalCustomer.getPrimaryTitle(), currentCustomer.getPrimaryTitle())
                || !TextUtils.equals(originalCustomer.getPrimaryPhone(), currentCustomer.getPrimaryPhone())
                || !TextUtils.equals(originalCustomer.getPrimaryEmail(), currentCustomer.getPrimaryEmail())
                || !TextUtils.equals(originalCustomer.getSecondaryFirstName(), currentCustomer.getSecondaryFirstName())
                || !TextUtils.equals(originalCustomer.getSecondaryLastName(), currentCustomer.getSecondaryLastName())
                || !TextUtils.equals(originalCustomer.getSecondaryTitle(), currentCustomer.getSecondaryTitle())
                || !TextUtils.equals(originalCustomer.getSecondaryPhone(), currentCustomer.getSecondaryPhone())
                || !TextUtils.equals(originalCustomer.getSecondaryEmail(), currentCustomer.getSecondaryEmail())
                || !AppUtils.areEqual(originalCustomer.getParentId(), currentCustomer.getParentId())
                || !AppUtils.areEqual(originalCustomer.getIsParent(), currentCustomer.getIsParent());
    }

    /**
     * Save-or-discard prompt shown on back when edits are unsaved. Save runs validateAndSave,
     * which leaves the screen open if a rule fails; discard leaves through handleBack(true),
     * ending any form session and closing the screen.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        /**
         * The title goes through the arguments bundle so it is still there when the fragment is
         * recreated.
         */
        public static ConfirmDialogFragment newInstance(int title) {
            ConfirmDialogFragment frag = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).setTitle(title).setPositiveButton(R.string.alert_dialog_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((CustomerActivity) getActivity()).validateAndSave();
                        }
                    }).setNegativeButton(R.string.alert_dialog_discard,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((CustomerActivity) getActivity()).handleBack(true);
                        }
                    }).create();
            // Touches outside do not dismiss it, so the user has to pick save or discard.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Adds one tappable text per quick link assigned to the app id, and leaves the section hidden
     * when there are none. Views are appended without clearing, so each call adds another set.
     * Each text carries its quick-link id as its tag, which the click handler reads to build the
     * URL.
     */
    public void populateQuickLinks() {
        final QuickLinkConfigDao quickLinkConfigDao = QuickLinkConfigDao.getInstance(getApplicationContext());
        final HomeScreenIconStore homeScreenIcon = HomeScreenIconStore.getInstance(getApplicationContext());
        quickLinksLayout.setVisibility(View.GONE);
        List<QuickLinkConfiguration> configurations = quickLinkConfigDao.getAssignedConfigurations(homeScreenIcon.getAppId());
        if (configurations != null && configurations.size() > 0) {
            quickLinksLayout.setVisibility(View.VISIBLE);
            for (QuickLinkConfiguration configuration : configurations) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final TextView quickLinkText = new TextView(activity);
                quickLinkText.setText(configuration.getQuickLinkName());
                quickLinkText.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
                quickLinkText.setTextColor(-16776978);
                quickLinkText.setBackgroundColor(getResources().getColor(R.color.light_grey));
                quickLinkText.setPadding(7, 5, 5, 5);
                quickLinkText.setTag(configuration.getQuickLinkId());
                quickLinkText.setEllipsize(TextUtils.TruncateAt.END);

                params.setMargins(0, 5, 0, 0);

                quickLinkText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Long quickLinkId = (Long) v.getTag();
                        String url = buildQuickLinkUrl(quickLinkId.longValue(), homeScreenIcon.getAppId());
                        // buildQuickLinkUrl returns "" when a required parameter has no value,
                        // which shows this toast instead of opening the report.
                        if (TextUtils.isEmpty(url)) {
                            Toast.makeText(getApplicationContext(),
                                    "Required parameter values are missing", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String itemTitle = quickLinkConfigDao.getQuickLinkName(quickLinkId.longValue(), homeScreenIcon.getAppId());
                        openQuickLinkReport(url, itemTitle);
                    }
                });
                quickLinkHeadings.addView(quickLinkText, params);
            }
        }
    }

    /**
     * Starts from the configured URL and appends query parameters, returning "" as soon as a
     * required parameter has no usable value.
     */
    private String buildQuickLinkUrl(long quickLinkId, Long appId) {
        // buildUpon keeps any query already in the stored URL, so the parameters below are added
        // after it.
        final Uri.Builder uriBuilder = Uri.parse(
                quickLinkConfigDao.getQuickLinkUrl(quickLinkId, appId)).buildUpon();
        QuickLinkConfiguration configuration = quickLinkConfigDao.getConfigurationForQuickLink(quickLinkId, appId.longValue());
        // Source type 2 with a customer parameter adds "customerId": parameter value 1 sends the
        // remote id and 2 the customer code; any other value adds nothing.
        if (configuration != null && configuration.getSourceType() != null && configuration.getSourceType().intValue() == 2
                && configuration.getCustomerParameterValue() != null) {
            int customerParameterType = configuration.getCustomerParameterValue();
            if (customerParameterType == 1) {
                uriBuilder.appendQueryParameter("customerId", currentCustomer.getRemoteId() + "");
            } else if (customerParameterType == 2) {
                uriBuilder.appendQueryParameter("customerId", currentCustomer.getCustomerCode() + "");
            }
        }
        List<QuickLinkConfigParameters> parameters = quickLinkConfigDao
                .getConfigurationParameters(Long.valueOf(quickLinkId));
        if (!parameters.isEmpty()) {
            for (QuickLinkConfigParameters parameter : parameters) {
                // Manual parameters send their fixed value and skip the field lookup.
                if (parameter.getManual()) {
                    uriBuilder.appendQueryParameter(parameter.getParameterName(),
                            parameter.getManualValue());
                    continue;
                }
                String parameterVal;
                int fieldType = parameter.getFieldDataType().intValue();
                // These field types carry a locally stored value that needs conversion before it is sent.
                if (fieldType == 7 || fieldType == 15 || fieldType == 25
                        || fieldType == 14 || fieldType == 17 || fieldType == 32) {
                    // Read from the customer's form by field spec. A found value is skipped unless
                    // the parameter allows external values; otherwise it is converted, and a null
                    // result fails a required parameter or skips an optional one.
                    String value = fieldsDao.getLocalValueByType(parameter.getFieldDataType(), currentCustomer.getFormId(), parameter.getFieldSpecUniqueId());
                    if (value != null) {
                        if (!parameter.getSendExternalValues()) {
                            continue;
                        }
                        parameterVal = AppUtils.toParameterValue(getApplicationContext(), parameter.getFieldDataType(), value);
                        if (parameter.getRequired() && parameterVal == null) {
                            return "";
                        }
                        if (parameterVal == null) {
                            continue;
                        }
                    } else {
                        // With no stored value the conversion still runs on null, and a null or
                        // empty result fails a required parameter or skips an optional one.
                        parameterVal = AppUtils.toParameterValue(getApplicationContext(), parameter.getFieldDataType(), value);
                        if (parameter.getRequired() && (parameterVal == null || parameterVal.isEmpty())) {
                            return "";
                        }
                        if (parameterVal == null || parameterVal.isEmpty()) {
                            continue;
                        }
                    }
                } else {
                    // Other types send the remote value unchanged; null fails a required parameter
                    // and is skipped otherwise.
                    parameterVal = fieldsDao.getRemoteValueByType(parameter.getFieldDataType(), currentCustomer.getFormId(), parameter.getFieldSpecUniqueId());
                    if (parameter.getRequired() && parameterVal == null) {
                        return "";
                    }
                    if (parameterVal == null) {
                        continue;
                    }
                }
                // appendQueryParameter encodes both name and value.
                uriBuilder.appendQueryParameter(parameter.getParameterName(), parameterVal);
            }

        }

        return uriBuilder.build().toString();
    }

    /**
     * Hands the URL and title to MobileReportsActivity under the "action_quick_link" action,
     * started with FLAG_ACTIVITY_NEW_TASK.
     */
    private void openQuickLinkReport(String url, String itemTitle) {
        AppUtils.trackEvent("menuActionClick", "quickLinkReport", "From work", this.getClass().getSimpleName());

        Intent quickLinkIntent = new Intent(this, MobileReportsActivity.class);
        quickLinkIntent.putExtra("quickLinkUrl", url);
        quickLinkIntent.putExtra("itemTitle", itemTitle);
        quickLinkIntent.setAction("action_quick_link");
        quickLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(quickLinkIntent);
    }

    /**
     * Drives the contact import one contact per screen. With isFinished false it fills name and
     * phone from the current contact. With true it closes this screen and either triggers a sync
     * after the last contact or starts a fresh CustomerActivity for the next index, e.g. with 3
     * contacts index 1 starts index 2 and index 2 ends the chain.
     */
    private void moveToContact(ArrayList<Details> selectedContacts, Boolean isFinished) {
        // The index always comes from the launching intent, not from the field's previous value.
        contactIndex = getIntent().getIntExtra("contactsCount", 0);
        if (isFinished) {
            finish();
            if (contactIndex == selectedContacts.size() - 1) {
                AppUtils.triggerSync(getApplicationContext());
            } else {
                Intent i = new Intent(this, CustomerActivity.class);
                contactIndex = contactIndex + 1;
                i.putExtra("contactsCount", contactIndex);
                i.putExtra("fromContact", true);
                // The whole list is passed on so the next screen can read its own contact from it.
                i.putExtra("selectedContact", selectedContacts);
                startActivity(i);
            }
        } else {
            Details details = selectedContacts.get(contactIndex);
            nameEditText.setText(details.getSecond());
            phoneEditText.setText(details.getThird());
        }
    }

    /**
     * Ends the edit form fragment's session, if one exists, before leaving. A discard during
     * contact import (contactFlow false) moves on to the next contact; every other case only
     * finishes.
     */
    private void handleBack(boolean contactFlow) {
        if (currentCustomer != null) {
            if (currentCustomer.hasFormData() && getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof EffortFormFragment) {

                CheckInSession checkInSession = (CheckInSession) getSupportFragmentManager().findFragmentByTag("formEdit");

                if (checkInSession != null) {

                    checkInSession.end();

                }
            }
        }
        if (fromContact && !contactFlow) {
            moveToContact(selectedContacts, Boolean.valueOf(true));
        } else {
            finish();
        }
    }


    /**
     * Picks a phone entry rather than a whole contact, so the returned URI points at one number
     * row whose NUMBER column onActivityResult reads.
     */
    private void pickContact(int requestCode) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, requestCode);
    }

    /**
     * Dispatches by request code: 1 for a location picked on the map, 1001 for a location callback
     * of a check-in action, the three contact-picker codes, 43 for the parent pick, 5004 for a
     * form after location capture, and 1202, 4200 and 2200 for check-in, check-out and switching
     * check-in. Apart from 456, only RESULT_OK results with data are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        EffortApplication.setCurrentScreen((String) null);
        // A declined location-settings prompt (started with 456 in onResult) broadcasts the cancel
        // action, so the check-in switch goes back to its stored state.
        if (requestCode == 456 && resultCode != Activity.RESULT_OK) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("actionLocationCancel"));
        }
        // Map picker result: both edit fields get the returned text and currentCustomer the parsed
        // values. If latitude parses but longitude does not, latitude is kept and longitude stays
        // null, e.g. "12.5" and "x" give 12.5 and null.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && intent != null) {
            String latitude = intent.getStringExtra("latitude");
            String longitude = intent.getStringExtra("longitude");
            latitudeEditText.setText(latitude);
            longitudeEditText.setText(longitude);
            Double lat = null;
            Double lng = null;
            try {
                lat = Double.parseDouble(latitude);
                lng = Double.parseDouble(longitude);
            } catch (NumberFormatException e) {
                // Keep whatever could be parsed.
            }
            currentCustomer.setLatitude(lat);
            currentCustomer.setLongitude(lng);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1001 && intent != null) {
            // The callback object and location come from CaptureCurrentLocationDialogActivity,
            // which onResult starts with request 1001.
            CurrentLocationCallback currentLocationCallback = (CurrentLocationCallback) intent.getSerializableExtra("object");
            Location location = (Location) intent.getParcelableExtra("location");
            if (currentLocationCallback != null) {
                // In check-in mode the location first goes through verifyCheckIn against the
                // stored checked-in id; false stops here, true continues the check-in or
                // check-out. Outside that mode the callback's own action is performed.
                if (CustomersActivity.checkInMode) {
                    Long checkedInCustomerId = settingsCache.getLong("checkInCustomer", 0L);
                    CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = currentLocationCallback.getCheckInOutContinueOptionsDto();
                    boolean result = AppUtils.verifyCheckIn(" to perform this activity.", activity, checkedInCustomerId, resultListener, "performActionAddActivity", checkInOutContinueOptionsDto, location, currentLocationCallback, this);
                    if (!result) {
                        return;
                    }
                    AppUtils.continueCheckInOut(activity, checkedInCustomerId, checkInOutContinueOptionsDto, false);
                } else {
                    AppUtils.performLocationAction(currentLocationCallback.getTitle(), currentLocationCallback.getLocalCustomerID(), activity, resultListener, currentLocationCallback.getAction(), currentLocationCallback.getCheckInOutContinueOptionsDto(), location, currentLocationCallback);
                }
            } else {
                // A missing callback only shows a toast.
                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + currentLocationCallback, Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == pickPhoneRequestCode && null != intent) {
            // For each picker the returned phone URI is queried for its NUMBER column, the first
            // row is read, the cursor closed and the matching field filled.
            Uri contactData = intent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor phone = getContentResolver().query(contactData, projection, null, null, null);
            phone.moveToFirst();
            int column = phone.getColumnIndex(projection[0]);
            selectedPhoneNumber = phone.getString(column);
            phone.close();
            phoneEditText.setText(selectedPhoneNumber);
        } else if (resultCode == Activity.RESULT_OK && requestCode == pickPcPhoneRequestCode && null != intent) {
            Uri contactData = intent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor phone = getContentResolver().query(contactData, projection, null, null, null);
            phone.moveToFirst();
            int column = phone.getColumnIndex(projection[0]);
            selectedPhoneNumber = phone.getString(column);
            phone.close();
            pcPhoneEditText.setText(selectedPhoneNumber);
        } else if (resultCode == Activity.RESULT_OK && requestCode == pickScPhoneRequestCode && null != intent) {
            Uri contactData = intent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor phone = getContentResolver().query(contactData, projection, null, null, null);
            phone.moveToFirst();
            int column = phone.getColumnIndex(projection[0]);
            selectedPhoneNumber = phone.getString(column);
            phone.close();
            scPhoneEditText.setText(selectedPhoneNumber);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 43 && intent != null) {
            // A picked id of 0 resets the button text and leaves parentId unchanged. Otherwise the
            // button shows the name, and the parent's remote id goes into both pickedCustomerId
            // and currentCustomer.
            long customerId = intent.getLongExtra("localCustomerId", 0L);
            if (customerId != 0) {
                Customer customer = CustomerRepository.getInstance(getApplicationContext()).getCustomer(Long.valueOf(customerId));
                customerButton.setText(customer.getName());
                this.pickedCustomerId = customer.getRemoteId();
                currentCustomer.setParentId(pickedCustomerId);
            } else {
                customerButton.setText("Pick a " + settingsCache.getPlainText("label_customer_singular", "Customer").toLowerCase());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 5004 && null != intent) {
            // Opens the customer form for the entity id returned by location capture, tagged with
            // the current checked-in id.
            Long checkedInCustomerId = SettingsCache.getInstance(getApplicationContext()).getLongOrNull("checkInCustomer");
            long entityId = intent.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0L);
            Intent i = AdvancedFormActivity.forcedFormIntent(CustomerActivity.this, entityId, FormHost.FormSource.FILL_CUSTOMER_FORM, checkedInCustomerId, null, false);
            startActivity(i);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1202 && intent != null) {
            // Check-in, check-out and switch results carry the captured location and nearby cell
            // data, and "forceCheckIn" is passed on; the switch path also hands over 1202, the
            // check-in request code.
            CheckInLocation checkInLocation = LocationCaptureActivity.getLocationExtra(intent);
            ArrayList<NeighboringCellInfo2> nearbyCellInformation = LocationCaptureActivity.getNeighboringCellsExtra(intent);
            boolean isCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            AppUtils.performCheckIn(localCustomerId, null, resultListener, this, isCheckIn, checkInLocation, nearbyCellInformation);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4200 && intent != null) {
            CheckInLocation checkInLocation = LocationCaptureActivity.getLocationExtra(intent);
            ArrayList<NeighboringCellInfo2> nearbyCellInformation = LocationCaptureActivity.getNeighboringCellsExtra(intent);
            boolean isCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            AppUtils.performCheckOut(localCustomerId, null, resultListener, this, isCheckIn, checkInLocation, nearbyCellInformation);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2200 && intent != null) {
            CheckInLocation checkInLocation = LocationCaptureActivity.getLocationExtra(intent);
            ArrayList<NeighboringCellInfo2> nearbyCellInformation = LocationCaptureActivity.getNeighboringCellsExtra(intent);
            boolean isCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            AppUtils.performSwitchCheckIn(localCustomerId, null, resultListener, this, isCheckIn, checkInLocation, nearbyCellInformation,
                    1202);
        }
    }

    /**
     * Menu actions. Edit switches the screen into edit mode in place; save, discard and up all go
     * through the unsaved-changes and validation paths.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up runs the same unsaved-changes check as the back button.
                onBackPressed();
                break;

            case R.id.editCustomer:
                AppUtils.trackEvent("menuActionClick", "editCustomer", "From customer activity", this.getClass().getSimpleName());

                // Entering edit mode rebuilds the menu, reloads the row so populateCustomer fills
                // the edit fields, and swaps the fragments.
                editMode = true;
                supportInvalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, this);
                switchEditMode();
                break;
            case R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From customer activity", this.getClass().getSimpleName());

                // Flips the favorite flag, null counting as false, and saves at once without the
                // edit flow.
                Boolean favorite = currentCustomer.isFavorite();
                currentCustomer.setFavorite(Boolean.valueOf(favorite == null || !favorite.booleanValue()));
                customerRepository.saveCustomer(currentCustomer, null);
                supportInvalidateOptionsMenu();
                // Returns here, so super.onOptionsItemSelected is skipped for this item only.
                return true;

            case R.id.saveCustomer: {
                // Posted so validation and saving run after the menu click handling has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        AppUtils.trackEvent("menuActionClick", "save", "From customer activity", this.getClass().getSimpleName());
                        validateAndSave();
                    }
                });
                break;
            }

            case R.id.discardCustomer:
                // Discard asks first; OK leaves through handleBack(false), which during contact
                // import moves on to the next contact instead of only closing.
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle("Confirmation")
                        .setMessage("Are you sure you want to discard your changes? ")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AppUtils.trackEvent("menuActionClick", "discard", "From customer activity", this.getClass().getSimpleName());
                                handleBack(false);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                break;
            case R.id.showCustomerOnMap:
                onViewMapButtonClick();
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles taps on the address and coordinate text views, the address section and the view pane's map buttons.
     * Coordinates win when both are present. With neither coordinates nor address text nothing
     * happens.
     */
    @Override
    public void onClick(View view) {
        if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null || !TextUtils.isEmpty(addressText)) {
            Intent intent = new Intent(this, MapActivity.class);
            if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
                intent.putExtra("latitude", currentCustomer.getLatitude());
                intent.putExtra("longitude", currentCustomer.getLongitude());
            } else {
                intent.putExtra("name", currentCustomer.getName());
                intent.putExtra("address", addressText);
            }
            startActivity(intent);
        }
    }

    /**
     * Opens the map picker at the current coordinates, which may be null; the result returns as
     * request 1 and fills the coordinate fields.
     */
    public void onModifyLocationButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "modifyLocation", "From customer activity", this.getClass().getSimpleName());

        Intent intent;
        intent = new Intent(this, LocationPickerFromMapActivity.class);
        intent.putExtra("latitude", currentCustomer.getLatitude());
        intent.putExtra("longitude", currentCustomer.getLongitude());
        intent.putExtra("of", currentCustomer.getName());
        startActivityForResult(intent, 1);
    }

    /**
     * Prefers coordinates; without them the map gets an address built from the stored address
     * fields rather than from addressText. The name is always passed.
     */
    public void onViewMapButtonClick() {
        AppUtils.trackEvent("actionClick", "viewMap", "From customer activity", this.getClass().getSimpleName());
        if (currentCustomer == null) {
            return;
        }
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("name", currentCustomer.getName());
        if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
            intent.putExtra("latitude", currentCustomer.getLatitude());
            intent.putExtra("longitude", currentCustomer.getLongitude());
        } else {
            String address = AppUtils.buildAddressString(currentCustomer.getStreet(), currentCustomer.getArea(), currentCustomer.getCity(), currentCustomer.getState(), currentCustomer.getDistrict(), currentCustomer.getCountry(), currentCustomer.getPinCode());
            intent.putExtra("address", address);
        }
        startActivity(intent);
    }

    /**
     * Swaps the view and edit fragments in one transaction and makes sure the matching form
     * fragment exists: "formEdit" in the edit container or "formView" in the view layout, created
     * on first use and reused afterwards. The shown fragment's toolbar then becomes the action
     * bar.
     */
    private void switchEditMode() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Toolbar toolbar = null;
        if (editMode) {
            customerViewLayout.setVisibility(View.GONE);
            ft.hide(viewCustomerFragment);
            ft.show(editCustomerFragment);
            AppUtils.showFormFragment("formView", getSupportFragmentManager());
            EffortFormFragment effortFormFragment = null;
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof EffortFormFragment) {
                effortFormFragment = (EffortFormFragment) getSupportFragmentManager().findFragmentByTag("formEdit");
            } else {
                effortFormFragment = new EffortFormFragment();
                ft.add(R.id.formFragmentEditContainer, effortFormFragment, "formEdit");
            }

            ft.show(effortFormFragment);
            ft.commit();
            // Runs the commit at once, so getView and the fragment lookups afterwards see the new
            // state.
            getSupportFragmentManager().executePendingTransactions();
            View view = editCustomerFragment.getView();
            if (view != null) {
                toolbar = (Toolbar) view.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    setSupportActionBar(toolbar);

                }
            }
        } else {
            customerViewLayout.setVisibility(View.VISIBLE);
            ft.hide(editCustomerFragment);
            ft.show(viewCustomerFragment);

            AppUtils.showFormFragment("formEdit", getSupportFragmentManager());

            EffortFormFragment effortFormFragment = null;
            if (getSupportFragmentManager().findFragmentByTag("formView") != null && getSupportFragmentManager().findFragmentByTag("formView") instanceof EffortFormFragment) {
                effortFormFragment = (EffortFormFragment) getSupportFragmentManager().findFragmentByTag("formView");
            } else {
                effortFormFragment = new EffortFormFragment();
                ft.add(R.id.formfragmentLayout, effortFormFragment, "formView");
            }

            ft.show(effortFormFragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();

            View view = viewCustomerFragment.getView();
            if (view != null) {
                toolbar = (Toolbar) view.findViewById(R.id.toolbar);
                if (toolbar != null) {

                    setSupportActionBar(toolbar);
                }
            }
        }

        // Reapplied after each switch, since a newly installed toolbar starts without these
        // settings.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setTitle(customerLabel);
        supportInvalidateOptionsMenu();
    }

    /**
     * Copies the edit fields into currentCustomer, and does nothing before a customer exists.
     * Placeholder spinner positions become null ("Uncategorized", "Pick Territory") or ""
     * (country). parentId is taken from pickedCustomerId only after the parent pick result has
     * set it.
     */
    private void collectFormValues() {
        if (currentCustomer == null) {
            return;
        }
        currentCustomer.setName(AppUtils.getText(nameEditText));

        if (customerTypes != null && customerTypes.size() > 0) {

            String customerTypeName = (String) typeSpinner.getSelectedItem();
            if (!"Uncategorized".equals(customerTypeName)) {
                if (customerTypeName != null) {
                    currentCustomer.setCustomerTypeId(customerTypeDao.getIdByName(customerTypeName));
                }
            } else {
                currentCustomer.setCustomerTypeId((Integer) null);
            }
        } else {
            currentCustomer.setCustomerTypeId((Integer) null);
        }


        if (territories != null && territories.size() > 0) {

            String customerTypeName = (String) typeTerritorySpinner.getSelectedItem();
            if (!"Pick Territory".equals(customerTypeName)) {
                if (customerTypeName != null) {
                    currentCustomer.setTerritoryId(territoryDao.getIdByName(customerTypeName));
                }
            } else {
                currentCustomer.setTerritoryId((Long) null);
            }
        } else {
            currentCustomer.setTerritoryId((Long) null);
        }
        currentCustomer.setPhone(AppUtils.getText(phoneEditText));
        currentCustomer.setStreet(AppUtils.getText(streetEditText));
        currentCustomer.setArea(AppUtils.getText(areaEditText));
        currentCustomer.setLandmark(AppUtils.getText(landmarkEditText));
        currentCustomer.setIsParent(Boolean.valueOf(!(parentSpinner.getSelectedItemPosition() == 0)));
        currentCustomer.setCountry(countrySpinner.getSelectedItemPosition() != 0 ? (String) countrySpinner.getSelectedItem() : "");
        currentCustomer.setState(AppUtils.getText(stateEditText));
        currentCustomer.setDistrict(AppUtils.getText(districtEditText));
        currentCustomer.setCity(AppUtils.getText(cityEditText));
        currentCustomer.setPinCode(AppUtils.getText(pinCodeEditText));
        currentCustomer.setPrimaryFirstName(AppUtils.getText(pcFirstNameEditText));
        currentCustomer.setPrimaryLastName(AppUtils.getText(pcLastNameEditText));
        currentCustomer.setPrimaryTitle(AppUtils.getText(pcTitleEditText));
        currentCustomer.setPrimaryPhone(AppUtils.getText(pcPhoneEditText));
        currentCustomer.setPrimaryEmail(AppUtils.getText(pcEmailEditText));
        currentCustomer.setSecondaryFirstName(AppUtils.getText(scFirstNameEditText));
        currentCustomer.setSecondaryLastName(AppUtils.getText(scLastNameEditText));
        currentCustomer.setSecondaryTitle(AppUtils.getText(scTitleEditText));
        currentCustomer.setSecondaryPhone(AppUtils.getText(scPhoneEditText));
        currentCustomer.setSecondaryEmail(AppUtils.getText(scEmailEditText));
        // Coordinates are always re-read from the edit fields; the map picker writes both those
        // fields and currentCustomer, so the two agree.
        currentCustomer.setLatitude(AppUtils.doubleOf(latitudeEditText));
        currentCustomer.setLongitude(AppUtils.doubleOf(longitudeEditText));
        if (pickedCustomerId != null) {
            currentCustomer.setParentId(pickedCustomerId);
        }
    }

    /**
     * Returns the index in monthNames, so "January" gives 1 and "Month" gives 0; an unknown name
     * gives -1. Matching is case-sensitive.
     */
    public int findMonthIndex(String month) {
        for (int i = 0; i < monthNames.length; i++) {
            if (monthNames[i].equals(month)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Queries the provider's customer URI with the local id appended; every loader started here
     * reads that same row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        return new CursorLoader(getApplicationContext(), Uri.withAppendedPath(EffortProvider.Customers.CONTENT_URI, "" + localCustomerId), EffortProvider.Customers.PROJECTION, null, null, null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Checks duplicates, then marks the customer dirty and clears pending save and delete;
     * remoteDeleted is cleared only when isEmployeeRestricted is null. After writing, it either
     * triggers a sync and finishes or advances the contact import, and then still saves any
     * anniversaries from the edit spinners, because finish does not end this method.
     */
    public void saveCustomer(long id) {
        // The id passed in becomes the local id, 0 for a new customer.
        currentCustomer.setLocalId(Long.valueOf(id));
        boolean isDuplicatesClosed = checkDuplicates();

        if (!isDuplicatesClosed)
            return;

        currentCustomer.setDirty(Boolean.valueOf(true));
        currentCustomer.setPendingSave(Boolean.valueOf(false));
        currentCustomer.setPendingDelete(Boolean.valueOf(false));
        if (currentCustomer.isEmployeeRestricted() == null)
            currentCustomer.setRemoteDeleted(Boolean.valueOf(false));

        customerRepository.saveCustomer(currentCustomer, null);
        if (fromContact) {
            Toast.makeText(getApplicationContext(), currentCustomer.getName() + " saved succesfully.",
                    Toast.LENGTH_SHORT).show();
            moveToContact(selectedContacts, Boolean.valueOf(true));
        } else {
            AppUtils.triggerSync(getApplicationContext());
            finish();
        }

        // The spinners are read only when the edit section is visible, which onCreate sets from
        // editMode.
        if (anniversaryEditLayout.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < anniversaryTypes.size(); i++) {
                String d = anniversaryDaySpinners.get(i).getSelectedItem().toString();
                int month = anniversaryMonthSpinners.get(i).getSelectedItemPosition();
                String y = anniversaryYearSpinners.get(i).getSelectedItem().toString();
                anniversaryDraft = new AnniversaryDto();
                anniversaryDraft.setEntityId(anniversaryTypes.get(i).getEntityId());
                anniversaryDraft.setNotified(false);
                // Day and month set with no year saves year 0; day, month and year all set saves
                // all three; anything else is skipped. A toast asks for date and month when the
                // month is set without a day, or the day is set with neither month nor year; other
                // incomplete picks are skipped without a message.
                if (!d.equalsIgnoreCase("day") && month != 0 && y.equalsIgnoreCase("year")) {
                    anniversaryDraft.setYear(Integer.valueOf(0));
                    anniversaryDraft.setDay(Integer.parseInt(d));
                    anniversaryDraft.setMonth(month);
                } else {
                    if (d.equalsIgnoreCase("day") || month == 0) {
                        if (y.equalsIgnoreCase("year") && !d.equalsIgnoreCase("day") || month != 0) {
                            Toast.makeText(getApplicationContext(), "Please select date and month", Toast.LENGTH_LONG).show();
                        }
                        continue;
                    }
                    anniversaryDraft.setYear(Integer.valueOf(Integer.parseInt(y)));
                    anniversaryDraft.setDay(Integer.parseInt(d));
                    anniversaryDraft.setMonth(month);
                }
                anniversaryDraft.setClientCustomerId(currentCustomer.getLocalId() + "");
                anniversaryDraft.setCustomerId(currentCustomer.getRemoteId());
                anniversaryDraft.setDirty(Boolean.valueOf(true));
                anniversaryRepository.save(anniversaryDraft, null);
            }
        }
    }

    /**
     * Checks the location settings against locationRequest, always showing the dialog when a
     * change is needed; the outcome arrives in onResult(Result). clear2 creates locationRequest
     * before it connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(this);
    }

    /**
     * Ensures a high-accuracy request exists, then connects the shared client: a connected client
     * is reconnected, and a missing one is rebuilt with this instance's callbacks before
     * connecting. A successful connection leads to onConnected.
     */
    @Override
    public void clear2() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        if (apiClient != null) {
            Log.d("google", "" + apiClient.isConnected());
            if (apiClient.isConnected()) {
                apiClient.reconnect();
                return;
            }
        } else {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }

        apiClient.connect();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handles the location-settings check started in onConnected. Only status code 6 leads to any
     * action, and its resolution comes back to onActivityResult as request 456.
     */
    @Override
    public void onResult(Result locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case 0:
                break;
            case 6:
                // Ask the user to enable location unless it is already on.
                try {
                    boolean checkLocationEnable = AppUtils.isLocationEnabled(this, false);
                    if (!checkLocationEnable) {

                        status.startResolutionForResult(this, 456);

                    }

                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
            default:
                break;
        }
    }

    /**
     * Continues a pending check-in or check-out using the stored checked-in id, 0 when none; a
     * null options object does nothing.
     */
    @Override
    public void onFieldChanged(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String whichAction, boolean isInside) {
        if (checkInOutContinueOptionsDto != null) {
            Long checkedInId = settingsCache.getLong("checkInCustomer", 0L);

            AppUtils.continueCheckInOut(this, checkedInId, checkInOutContinueOptionsDto, isInside);
        }
    }

    /**
     * Appends an asterisk to the label and hint of each required field, e.g. field 3 makes the
     * phone label its usual text plus "*". Type (23) and country (10) get only a label, location
     * (4) marks only the longitude, and ids without a case keep their plain label.
     */
    private void bindFieldLabels() {
        settingsCache.getBoolean("showFloatingEditText", true);

        TextView phone = (TextView) findViewById(R.id.typeTV);
        TextView tagTextView = (TextView) findViewById(R.id.phoneTV);
        TextView tagTextView1 = (TextView) findViewById(R.id.streetTV);
        TextView tagTextView2 = (TextView) findViewById(R.id.areaTV);
        TextView tagTextView3 = (TextView) findViewById(R.id.landmarkTV);
        TextView tagTextView4 = (TextView) findViewById(R.id.cityTV);
        TextView tagTextView5 = (TextView) findViewById(R.id.countryTV);
        TextView tagTextView6 = (TextView) findViewById(R.id.stateTV);
        TextView tagTextView7 = (TextView) findViewById(R.id.districtTV);
        TextView tagTextView8 = (TextView) findViewById(R.id.pincodeTV);

        TextView tagTextView10 = (TextView) findViewById(R.id.pcFNameTV);
        TextView tagTextView11 = (TextView) findViewById(R.id.pcLNameTV);
        TextView tagTextView12 = (TextView) findViewById(R.id.pcTitleTV);
        TextView tagTextView13 = (TextView) findViewById(R.id.pcPhoneTV);
        TextView tagTextView14 = (TextView) findViewById(R.id.pcEmailTV);

        TextView tagTextView15 = (TextView) findViewById(R.id.scFNameTV);
        TextView tagTextView16 = (TextView) findViewById(R.id.scLNameTV);
        TextView tagTextView17 = (TextView) findViewById(R.id.scTitleTV);
        TextView tagTextView18 = (TextView) findViewById(R.id.scPhoneTV);
        TextView tagTextView19 = (TextView) findViewById(R.id.scEmailTV);
        TextView longitud = (TextView) findViewById(R.id.longitudTV);
        TextView latitud = (TextView) findViewById(R.id.latitudeTV);

        // Text input layouts
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.inputnameEdit);
        TextInputLayout textInputLayout1 = (TextInputLayout) findViewById(R.id.inputPhoneEdit);
        TextInputLayout textInputLayout2 = (TextInputLayout) findViewById(R.id.inputStreetEditText);
        TextInputLayout textInputLayout3 = (TextInputLayout) findViewById(R.id.inputAreaEditText);
        TextInputLayout textInputLayout4 = (TextInputLayout) findViewById(R.id.inputLandmarkEditText);
        TextInputLayout textInputLayout5 = (TextInputLayout) findViewById(R.id.inputCityEditText);
        TextInputLayout textInputLayout6 = (TextInputLayout) findViewById(R.id.inputStateEditText);
        TextInputLayout textInputLayout7 = (TextInputLayout) findViewById(R.id.inputDistrictEditText);
        TextInputLayout textInputLayout8 = (TextInputLayout) findViewById(R.id.inputPinCodeEditText);

        TextInputLayout textInputLayout10 = (TextInputLayout) findViewById(R.id.inputPcFirstNameEditText);

        TextInputLayout textInputLayout11 = (TextInputLayout) findViewById(R.id.inputPcLastNameEditText);
        TextInputLayout textInputLayout12 = (TextInputLayout) findViewById(R.id.inputPcTitleEditText);
        TextInputLayout textInputLayout13 = (TextInputLayout) findViewById(R.id.inputPcPhoneEditText);
        TextInputLayout textInputLayout14 = (TextInputLayout) findViewById(R.id.inputPcEmailEditText);

        TextInputLayout textInputLayout15 = (TextInputLayout) findViewById(R.id.inputScFirstNameEditText);
        TextInputLayout textInputLayout16 = (TextInputLayout) findViewById(R.id.inputScLastNameEditText);
        TextInputLayout textInputLayout17 = (TextInputLayout) findViewById(R.id.inputScTitleEditText);
        TextInputLayout textInputLayout18 = (TextInputLayout) findViewById(R.id.inputScPhoneEditText);
        TextInputLayout textInputLayout19 = (TextInputLayout) findViewById(R.id.inputScEmailEditText);

        TextInputLayout latitudeInput = (TextInputLayout) findViewById(R.id.inputLatitudeEditText);
        TextInputLayout longitudeInput = (TextInputLayout) findViewById(R.id.inputLongitudeEditText);

        // Mark required fields with an asterisk.
        List<CustomerFieldConfig2> fields = customerFieldConfigDao.getRequiredFields();
        if (fields != null && fields.size() > 0) {
            for (CustomerFieldConfig2 field : fields) {
                if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(3))) {

                    tagTextView.setText(getString(R.string.phone_number) + "*");
                    textInputLayout1.setHint(getString(R.string.phone_number) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(23))) {

                    phone.setText(getString(R.string.customer_type_edit) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(4))) {

                    longitud.setText(getString(R.string.longitude) + "*");
                    longitudeInput.setHint(getString(R.string.longitude) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(5))) {

                    tagTextView1.setText(getString(R.string.street) + "*");
                    textInputLayout2.setHint(getString(R.string.street) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(6))) {

                    tagTextView2.setText(getString(R.string.area) + "*");
                    textInputLayout3.setHint(getString(R.string.area) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(7))) {

                    tagTextView4.setText(getString(R.string.city) + "*");
                    textInputLayout5.setHint(getString(R.string.city) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(8))) {

                    tagTextView3.setText(getString(R.string.landmark) + "*");
                    textInputLayout4.setHint(getString(R.string.landmark) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(9))) {

                    tagTextView6.setText(getString(R.string.state) + "*");
                    textInputLayout6.setHint(getString(R.string.state) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(10))) {

                    tagTextView5.setText(getString(R.string.country) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(11))) {

                    tagTextView8.setText(getString(R.string.pin_code) + "*");
                    textInputLayout8.setHint(getString(R.string.pin_code) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(22))) {

                    tagTextView7.setText(getString(R.string.district) + "*");
                    textInputLayout7.setHint(getString(R.string.district) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(12))) {

                    tagTextView10.setText(getString(R.string.first_name) + "*");
                    textInputLayout10.setHint(getString(R.string.first_name) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(13))) {

                    tagTextView11.setText(getString(R.string.last_name) + "*");
                    textInputLayout11.setHint(getString(R.string.last_name) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(14))) {

                    tagTextView12.setText(getString(R.string.title) + "*");
                    textInputLayout12.setHint(getString(R.string.title) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(15))) {

                    tagTextView14.setText(getString(R.string.email) + "*");
                    textInputLayout14.setHint(getString(R.string.email) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(16))) {

                    tagTextView13.setText(getString(R.string.phone_number) + "*");
                    textInputLayout13.setHint(getString(R.string.phone_number) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(17))) {

                    tagTextView15.setText(getString(R.string.first_name) + "*");
                    textInputLayout15.setHint(getString(R.string.first_name) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(18))) {

                    tagTextView16.setText(getString(R.string.last_name) + "*");
                    textInputLayout16.setHint(getString(R.string.last_name) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(19))) {

                    tagTextView17.setText(getString(R.string.title) + "*");
                    textInputLayout17.setHint(getString(R.string.title) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(20))) {

                    tagTextView19.setText(getString(R.string.email) + "*");
                    textInputLayout19.setHint(getString(R.string.email) + "*");
                } else if (AppUtils.areEqual(field.getCustomerFieldId(), Integer.valueOf(21))) {

                    tagTextView18.setText(getString(R.string.phone_number) + "*");
                    textInputLayout18.setHint(getString(R.string.phone_number) + "*");
                }
            }
        }
    }

    /**
     * Restores the check-in switch state when location capture is cancelled.
     */
    public class CheckinStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Reapplies the stored check-in state to the switch as onResume does, with the
            // listener detached; edit mode leaves the switch alone.
            if (action.equalsIgnoreCase("actionLocationCancel")) {
                if (!editMode) {
                    if (AppUtils.areEqual(Long.valueOf(localCustomerId), settingsCache.getLongOrNull("checkInCustomer"))) {
                        Long checkinTime = settingsCache.getLong("checkInCustomerTime", 0L);
                        lastCheckinText.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkinTime.longValue())));
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(true);

                        checkinLabel.setText(R.string.check_out);

                    } else {
                        lastCheckinText.setVisibility(View.GONE);
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(false);
                        checkinLabel.setText(R.string.check_in);

                    }
                    checkinSwitch.setOnCheckedChangeListener(CustomerActivity.this);

                }
            }
        }
    }


    /**
     * Turns the loaded row into the two customers and the screen. Each customer is rebuilt from
     * the cursor only when absent or pending sync, so reloads keep edits. View mode fills the
     * read-only rows and hides the empty ones, and edit mode fills the edit fields; then
     * configured fields are hidden, a pending-sync customer starts a background fetch and the form
     * fragment is refreshed.
     */
    public void populateCustomer(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            // A pending-sync snapshot is replaced on every load, so originalCustomer follows the
            // fetched data until the row stops being pending.
            if (originalCustomer == null || originalCustomer.isPendingSync()) {
                originalCustomer = new Customer();
                originalCustomer.fillFromCursor(cursor);

            }

            // The menu depends on the customer (edit, favorite, map), so it is rebuilt whenever a
            // new copy is made.
            if (currentCustomer == null || currentCustomer.isPendingSync()) {
                currentCustomer = new Customer();
                currentCustomer.fillFromCursor(cursor);
                supportInvalidateOptionsMenu();
            }

            if (!editMode) {
                String name = currentCustomer.getName();
                List<String> addressList = new ArrayList<>();
                collapsingToolbar.setTitle(currentCustomer.getName());
                nameTextView.setText(name);
                nameLayout.setVisibility(AppUtils.hasText(name) ? View.VISIBLE : View.GONE);

                customerIdTextView.setText(currentCustomer.getCustomerCode());
                customerIdLayout.setVisibility(AppUtils.hasText(currentCustomer.getCustomerCode()) ? View.VISIBLE : View.GONE);

                if (customerTypes != null && customerTypes.size() > 0 && currentCustomer.getCustomerTypeId() != null) {
                    typeLayout.setVisibility(View.VISIBLE);
                    typeTextView.setText(customerTypeDao.getNameById(currentCustomer.getCustomerTypeId().intValue()));
                } else {
                    typeLayout.setVisibility(View.GONE);
                }

                if (territories != null && territories.size() > 0 && currentCustomer.getTerritoryId() != null) {
                    typeTerritoryLayout.setVisibility(View.VISIBLE);
                    typeTerritoryTextView.setText(territoryDao.getNameById(currentCustomer.getTerritoryId()));
                } else {
                    typeTerritoryLayout.setVisibility(View.GONE);
                }

                String phone = currentCustomer.getPhone();
                phoneTextView.setText(phone);
                phoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                phoneLayout.setVisibility(AppUtils.hasText(phone) ? View.VISIBLE : View.GONE);

                // The company block shows if the name or phone row is visible.
                companyLayout.setVisibility(AppUtils.anyVisible(new View[]{nameLayout, phoneLayout}) ? View.VISIBLE : View.GONE);
                String street = currentCustomer.getStreet();
                streetTextView.setText(street);

                // Address parts go into addressText in this order: street, area, landmark, city,
                // state, district, pin code, country, with null parts included.
                addressList.add(street);
                streetTextView.setTextColor(-16776978);
                streetTextView.setPaintFlags(streetTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Each address text opens the map through onClick, which prefers coordinates.
                streetTextView.setOnClickListener(this);
                streetLayout.setVisibility(AppUtils.hasText(street) ? View.VISIBLE : View.GONE);

                String area = currentCustomer.getArea();
                areaTextView.setText(area);

                addressList.add(area);
                areaTextView.setTextColor(-16776978);
                areaTextView.setPaintFlags(areaTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                areaTextView.setOnClickListener(this);
                areaLayout.setVisibility(AppUtils.hasText(area) ? View.VISIBLE : View.GONE);

                String landmark = currentCustomer.getLandmark();
                landmarkTextView.setText(landmark);

                addressList.add(landmark);
                landmarkTextView.setTextColor(-16776978);
                landmarkTextView.setPaintFlags(landmarkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                landmarkTextView.setOnClickListener(this);
                landmarkLayout.setVisibility(AppUtils.hasText(landmark) ? View.VISIBLE : View.GONE);

                String city = currentCustomer.getCity();
                cityTextView.setText(city);

                addressList.add(city);
                cityTextView.setTextColor(-16776978);
                cityTextView.setPaintFlags(cityTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cityTextView.setOnClickListener(this);
                cityLayout.setVisibility(AppUtils.hasText(city) ? View.VISIBLE : View.GONE);

                String state = currentCustomer.getState();
                stateTextView.setText(state);
                addressList.add(state);
                stateTextView.setTextColor(-16776978);
                stateTextView.setPaintFlags(stateTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                stateTextView.setOnClickListener(this);
                stateLayout.setVisibility(AppUtils.hasText(state) ? View.VISIBLE : View.GONE);

                String district = currentCustomer.getDistrict();
                districtTextView.setText(district);
                addressList.add(district);
                districtTextView.setTextColor(-16776978);
                districtTextView.setPaintFlags(districtTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                districtTextView.setOnClickListener(this);
                districtLayout.setVisibility(AppUtils.hasText(district) ? View.VISIBLE : View.GONE);

                String pinCode = currentCustomer.getPinCode();
                pinCodeTextView.setText(pinCode);

                addressList.add(pinCode);
                pinCodeTextView.setTextColor(-16776978);
                pinCodeTextView.setPaintFlags(pinCodeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                pinCodeTextView.setOnClickListener(this);
                pinCodeLayout.setVisibility(AppUtils.hasText(pinCode) ? View.VISIBLE : View.GONE);

                String country = currentCustomer.getCountry();
                countryTextView.setText(country);
                addressList.add(country);

                countryTextView.setTextColor(-16776978);
                countryTextView.setPaintFlags(countryTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                countryTextView.setOnClickListener(this);
                countryLayout.setVisibility(AppUtils.hasText(country) ? View.VISIBLE : View.GONE);


                addressLayout.setVisibility(AppUtils.anyVisible(streetLayout, areaLayout,
                        landmarkLayout, cityLayout, stateLayout, pinCodeLayout, countryLayout, districtLayout) ? View.VISIBLE : View.GONE);

                String pcFirstName = currentCustomer.getPrimaryFirstName();
                pcFirstNameTextView.setText(pcFirstName);
                pcFirstNameLayout.setVisibility(AppUtils.hasText(pcFirstName) ? View.VISIBLE : View.GONE);

                String pcLastName = currentCustomer.getPrimaryLastName();
                pcLastNameTextView.setText(pcLastName);
                pcLastNameLayout.setVisibility(AppUtils.hasText(pcLastName) ? View.VISIBLE : View.GONE);

                String pcTitle = currentCustomer.getPrimaryTitle();
                pcTitleTextView.setText(pcTitle);
                pcTitleLayout.setVisibility(AppUtils.hasText(pcTitle) ? View.VISIBLE : View.GONE);

                String pcPhone = currentCustomer.getPrimaryPhone();
                pcPhoneTextView.setText(pcPhone);
                pcPhoneLayout.setVisibility(AppUtils.hasText(pcPhone) ? View.VISIBLE : View.GONE);
                pcPhoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);

                String pcEmail = currentCustomer.getPrimaryEmail();
                pcEmailTextView.setText(pcEmail);
                pcEmailLayout.setVisibility(AppUtils.hasText(pcEmail) ? View.VISIBLE : View.GONE);

                // isParent is always "Yes" or "No", never empty, so its row shows unless the
                // customer is pending sync.
                String isParent = currentCustomer.getIsParent() != null && currentCustomer.getIsParent() ? "Yes" : "No";
                isParentTextView.setText(isParent);

                if (currentCustomer.getIsParent() != null && currentCustomer.getIsParent()) {
                    // A parent gets a "View child" link that lists customers whose parent is this
                    // remote id; nothing happens while the customer has no remote id.
                    isParentTextView.setText(Html.fromHtml("Yes    <u><font color=\"#0000FF\">  View child </font></u>"), TextView.BufferType.SPANNABLE);
                    isParentTextView.setClickable(true);
                    isParentTextView.setFocusable(false);
                    isParentTextView.setFocusableInTouchMode(false);
                    isParentTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (currentCustomer.getRemoteId() != null) {
                                Intent i = new Intent(CustomerActivity.this, CustomersActivity.class);
                                i.putExtra("parent_customer_id", currentCustomer.getRemoteId());
                                startActivity(i);
                            }
                        }
                    });
                } else {
                    isParentTextView.setText(isParent);
                }

                if (currentCustomer.isPendingSync())
                    isParentLayout.setVisibility(View.GONE);
                else
                    isParentLayout.setVisibility(AppUtils.hasText(isParent) ? View.VISIBLE : View.GONE);
                parentCustomerId = currentCustomer.getLocalFormId();
                currentEmployeeId = settingsCache.getLongOrNull("employeeId");
                // Restricted customers viewed by another employee lose the add-task button here as
                // well.
                if (Boolean.TRUE.equals(currentCustomer.isEmployeeRestricted()) && !AppUtils.areEqual(currentEmployeeId, parentCustomerId)) {
                    addTaskButton.setEnabled(false);
                }
                pcLayout.setVisibility(AppUtils.anyVisible(pcFirstNameLayout, pcLastNameLayout, pcTitleLayout, pcPhoneLayout, pcEmailLayout) ? View.VISIBLE : View.GONE);

                Long parentId = currentCustomer.getParentId();
                // The parent row shows the parent's name looked up by remote id, and tapping it
                // opens another CustomerActivity for that parent's local id.
                if (parentId != null) {
                    String parent = customerRepository.getCustomerNameByRemoteId(parentId.longValue());
                    parentTextView.setText(parent);
                    parentLayout.setVisibility(AppUtils.hasText(parent) ? View.VISIBLE : View.GONE);
                    parentTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Long parentRemoteId = currentCustomer.getParentId();
                            if (parentRemoteId != null) {
                                Intent intent = new Intent(CustomerActivity.this, CustomerActivity.class);
                                intent.putExtra("_id", customerRepository.getLocalIdByRemoteId(parentRemoteId));
                                startActivity(intent);
                            }
                        }
                    });
                    parentTextView.setTextColor(-16776978);
                    parentTextView.setPaintFlags(parentTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                } else {
                    // hasText("") is false, so with no parent the row is hidden.
                    parentLayout.setVisibility(AppUtils.hasText("") ? View.VISIBLE : View.GONE);
                }

                String tags = tagNames != null ? TextUtils.join(", ", tagNames) : "";

                tagsTextView.setText(tags);
                tagLayout.setVisibility(AppUtils.hasText(tags) ? View.VISIBLE : View.GONE);

                String pcLastNameAgain = currentCustomer.getPrimaryLastName();
                pcLastNameTextView.setText(pcLastNameAgain);
                pcLastNameLayout.setVisibility(AppUtils.hasText(pcLastNameAgain) ? View.VISIBLE : View.GONE);

                String scFirstName = currentCustomer.getSecondaryFirstName();
                scFirstNameTextView.setText(scFirstName);
                scFirstNameLayout.setVisibility(AppUtils.hasText(scFirstName) ? View.VISIBLE : View.GONE);

                String scLastName = currentCustomer.getSecondaryLastName();
                scLastNameTextView.setText(scLastName);
                scLastNameLayout.setVisibility(AppUtils.hasText(scLastName) ? View.VISIBLE : View.GONE);

                String scTitle = currentCustomer.getSecondaryTitle();
                scTitleTextView.setText(scTitle);
                scTitleLayout.setVisibility(AppUtils.hasText(scTitle) ? View.VISIBLE : View.GONE);

                String scPhone = currentCustomer.getSecondaryPhone();
                scPhoneTextView.setText(scPhone);
                scPhoneLayout.setVisibility(AppUtils.hasText(scPhone) ? View.VISIBLE : View.GONE);
                scPhoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);

                String scEmail = currentCustomer.getSecondaryEmail();
                scEmailTextView.setText(scEmail);
                scEmailLayout.setVisibility(AppUtils.hasText(scEmail) ? View.VISIBLE : View.GONE);

                scLayout.setVisibility(AppUtils.anyVisible(scFirstNameLayout, scLastNameLayout,
                        scTitleLayout, scPhoneLayout, scEmailLayout) ? View.VISIBLE : View.GONE);

                // Coordinate rows show only when both values exist, and then the address section's
                // map button is hidden if that section is visible, because the coordinate texts
                // carry the map link.
                if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
                    latitudeTextView.setText(String.valueOf(currentCustomer.getLatitude()));
                    latitudeTextView.setTextColor(-16776978);
                    latitudeTextView.setPaintFlags(latitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    latitudeTextView.setOnClickListener(this);
                    longitudeTextView.setText(String.valueOf(currentCustomer.getLongitude()));
                    longitudeTextView.setTextColor(-16776978);
                    longitudeTextView.setPaintFlags(longitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    longitudeTextView.setOnClickListener(this);
                    locationLayout.setVisibility(View.VISIBLE);
                    if (addressLayout.getVisibility() == View.VISIBLE) {
                        viewMapButtonInAddressSection.setVisibility(View.GONE);
                    }
                } else {

                    locationLayout.setVisibility(View.GONE);
                }

                // Built after all address rows, so onClick can fall back to it when no coordinates
                // exist.
                addressText = TextUtils.join(",", addressList);

                addressLayout.setOnClickListener(this);

                if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
                    locationLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(CustomerActivity.this, MapActivity.class);
                            i.putExtra("latitude", currentCustomer.getLatitude());
                            i.putExtra("longitude", currentCustomer.getLongitude());
                            startActivity(i);
                        }
                    });
                }
            } else {
                nameEditText.setText(currentCustomer.getName());

                if (customerTypes != null && customerTypes.size() > 0) {
                    typeEditLayout.setVisibility(View.VISIBLE);
                    if (currentCustomer.getCustomerTypeId() != null) {
                        // A type id missing from the list shows a toast and selects position 0,
                        // the "Uncategorized" entry, which collectFormValues reads back as no
                        // type.
                        int position = findCustomerTypePosition(currentCustomer.getCustomerTypeId().intValue());
                        if (position == -1) {
                            Toast.makeText(this, customerLabel + " type " + currentCustomer.getCustomerTypeId() +
                                            " is no longer available. Picking the first available " + customerLabel.toLowerCase() + " type.",
                                    Toast.LENGTH_LONG).show();
                            typeSpinner.setSelection(0);
                        } else {
                            typeSpinner.setSelection(position);
                        }
                    }
                } else {
                    typeEditLayout.setVisibility(View.GONE);
                }

                if (territories != null && territories.size() > 0) {
                    typeTerritoryEditLayout.setVisibility(View.VISIBLE);
                    if (currentCustomer.getTerritoryId() != null) {
                        // Same for territories: an unknown id selects position 0, "Pick
                        // Territory", which collectFormValues stores as no territory.
                        int position = findTerritoryPosition(currentCustomer.getTerritoryId());
                        if (position == -1) {
                            Toast.makeText(this, "Territory type " + currentCustomer.getTerritoryId() +
                                            " is no longer available. Picking the first available.",
                                    Toast.LENGTH_LONG).show();
                            typeTerritorySpinner.setSelection(0);
                        } else {
                            typeTerritorySpinner.setSelection(position);
                        }
                    }
                } else {
                    typeTerritoryEditLayout.setVisibility(View.GONE);
                }

                // An unknown country shows a toast and selects the hint at position 0.
                selectCountry(currentCustomer.getCountry());
                stateEditText.setText(currentCustomer.getState());
                districtEditText.setText(currentCustomer.getDistrict());

                phoneEditText.setText(currentCustomer.getPhone());
                streetEditText.setText(currentCustomer.getStreet());
                areaEditText.setText(currentCustomer.getArea());
                landmarkEditText.setText(currentCustomer.getLandmark());

                cityEditText.setText(currentCustomer.getCity());
                pinCodeEditText.setText(currentCustomer.getPinCode());

                pcFirstNameEditText.setText(currentCustomer.getPrimaryFirstName());
                pcLastNameEditText.setText(currentCustomer.getPrimaryLastName());
                pcTitleEditText.setText(currentCustomer.getPrimaryTitle());
                pcPhoneEditText.setText(currentCustomer.getPrimaryPhone());
                pcEmailEditText.setText(currentCustomer.getPrimaryEmail());

                scFirstNameEditText.setText(currentCustomer.getSecondaryFirstName());
                scLastNameEditText.setText(currentCustomer.getSecondaryLastName());
                scTitleEditText.setText(currentCustomer.getSecondaryTitle());
                scPhoneEditText.setText(currentCustomer.getSecondaryPhone());
                scEmailEditText.setText(currentCustomer.getSecondaryEmail());

                // Parent
                Long parentId = currentCustomer.getParentId();
                // The parent button shows the parent's name, or the pick prompt when there is no
                // parent or its name is not found locally.
                if (parentId != null) {
                    String parentName = customerRepository.getCustomerNameByRemoteId(parentId.longValue());
                    if (parentName != null)
                        customerButton.setText(parentName);
                    else
                        customerButton.setText("Pick a " + settingsCache.getPlainText("label_customer_singular", "Customer").toLowerCase());
                } else {
                    customerButton.setText("Pick a " + settingsCache.getPlainText("label_customer_singular", "Customer").toLowerCase());
                }

                // Is parent
                if (Boolean.TRUE.equals(currentCustomer.getIsParent()))
                    parentSpinner.setSelection(1);
                else
                    parentSpinner.setSelection(0);

                // Coordinates are written only when both exist; otherwise the fields keep their
                // current text.
                if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
                    latitudeEditText.setText(String.valueOf(currentCustomer.getLatitude()));
                    longitudeEditText.setText(String.valueOf(currentCustomer.getLongitude()));
                }
            }

            updateSectionVisibility();
            // Pending-sync customers are fetched in the background; the fetch-done broadcast
            // restarts the loader, which rebuilds both customers from the fresh row.
            if (currentCustomer.isPendingSync()) {
                Intent intent = new Intent(this, FetchCustomerService.class);
                intent.putExtra("remoteCustomerId", currentCustomer.getRemoteId());
                FetchCustomerService.enqueueWork(this, intent);
            }
            refreshEditFragment();

        } else {
            // No row means a new customer; both start empty so the form, the validation and
            // hasUnsavedChanges have objects to work on.
            if (originalCustomer == null) {
                originalCustomer = new Customer();
            }
            if (currentCustomer == null) {
                currentCustomer = new Customer();
            }
            refreshEditFragment();
            updateSectionVisibility();
        }
    }

    /**
     * Passes form ids to the form fragment for the current mode, only when a system form with
     * purpose 4 exists. Edit mode always sends a form id, 0 when the customer has none, while view
     * mode sends nothing for a customer without a form; either call marks the form as loaded.
     */
    void refreshEditFragment() {
        if (currentCustomer != null && formSpecDao.findSystemFormIdByPurpose(4) != null) {
            String tag;
            if (editMode) {
                tag = "formEdit";
            } else {
                tag = "formView";
            }
            getSupportFragmentManager().findFragmentByTag(tag);
            boolean isFormFragment = getSupportFragmentManager().findFragmentByTag(tag) instanceof EffortFormFragment;
            if (getSupportFragmentManager().findFragmentByTag(tag) != null
                    && getSupportFragmentManager().findFragmentByTag(tag) instanceof EffortFormFragment) {
                CheckInSession checkInSession = (CheckInSession) getSupportFragmentManager().findFragmentByTag(tag);
                if (checkInSession != null) {
                    if (editMode) {
                        Long formId = currentCustomer.getFormId();
                        // A null form id becomes 0, e.g. for a new customer without a form.
                        Long editFormId = formId == null ? Long.valueOf(0L) : formId;
                        checkInSession.recordFlags(formSpecDao.findSystemFormIdByPurpose(4), editFormId, editMode, true, false);
                    } else {
                        if (currentCustomer.getFormId() == null) {
                            return;
                        }
                        checkInSession.recordStatus(formSpecDao.findSystemFormIdByPurpose(4), currentCustomer.getFormId(), editMode, false, false, true);
                    }
                    currentCustomer.setFormLoaded(true);
                }
            }
        }
    }

    /**
     * Selects the country by exact name. Empty or null selects the hint; an unknown name shows a
     * toast first and then also selects the hint.
     */
    private void selectCountry(String countryName) {
        if (!TextUtils.isEmpty(countryName)) {
            int position = AppUtils.indexOf(countryNames, countryName);
            if (position != -1) {
                countrySpinner.setSelection(position);
                return;
            }
            Toast.makeText(this, "Sorry! " + countryName + " does not exist in the app's country list. Picking the first country.",
                    Toast.LENGTH_LONG).show();
        }
        countrySpinner.setSelection(0);
    }

    /**
     * Hides fields whose configuration has visibility 0. Edit mode hides each such field's edit
     * layout, with 26 hiding both parent controls, then shows each address and contact section
     * only if one of its fields is still visible. No single field is made visible here.
     */
    private void updateSectionVisibility() {
        List<CustomerFieldConfig2> allFields = customerFieldConfigDao.getAllFields();
        if (!editMode) {
            // In view mode only a hidden parent field is applied here.
            boolean parentHidden = false;
            for (CustomerFieldConfig2 field : allFields) {
                if (AppUtils.areEqual(field.getVisibilityCheck(), Integer.valueOf(0)) && field.getCustomerFieldId().intValue() == 26) {
                    parentHidden = true;
                    break;
                }
            }
            if (!parentHidden) {
                return;
            }
            (editMode ? parentEditLayout : isParentLayout).setVisibility(View.GONE);
            View fieldView = editMode ? pickCustomerEditLayout : parentLayout;
            fieldView.setVisibility(View.GONE);
            return;
        }
        // With no configuration in edit mode, every field and section keeps its current
        // visibility.
        if (allFields == null || allFields.size() <= 0) {
            return;
        }
        for (CustomerFieldConfig2 field : allFields) {
            if (AppUtils.areEqual(field.getVisibilityCheck(), Integer.valueOf(0))) {
                View fieldView = null;
                int fieldType = field.getCustomerFieldId();
                switch (fieldType) {
                    case 1:
                        fieldView = editMode ? nameEditLayout : nameLayout;
                        break;
                    case 3:
                        fieldView = editMode ? phoneEditLayout : phoneLayout;
                        break;
                    // Hiding location in edit mode also hides its whole edit section.
                    case 4:
                        fieldView = editMode ? locationEditLayout : locationLayout;
                        if (editMode)
                            locationEditSectionLayout.setVisibility(View.GONE);
                        break;
                    case 5:
                        fieldView = editMode ? streetEditLayout : streetLayout;
                        break;
                    case 6:
                        fieldView = editMode ? areaEditLayout : areaLayout;
                        break;
                    case 7:
                        fieldView = editMode ? cityEditLayout : cityLayout;
                        break;
                    case 8:
                        fieldView = editMode ? landmarkEditLayout : landmarkLayout;
                        break;
                    case 9:
                        fieldView = editMode ? stateEditLayout : stateLayout;
                        break;
                    case 10:
                        fieldView = editMode ? countryEditLayout : countryLayout;
                        break;
                    case 11:
                        fieldView = editMode ? pinCodeEditLayout : pinCodeLayout;
                        break;
                    case 12:
                        fieldView = editMode ? pcFirstNameEditLayout : pcFirstNameLayout;
                        break;
                    case 13:
                        fieldView = editMode ? pcLastNameEditLayout : pcLastNameLayout;
                        break;
                    case 14:
                        fieldView = editMode ? pcTitleEditLayout : pcTitleLayout;
                        break;
                    case 15:
                        fieldView = editMode ? pcEmailEditLayout : pcEmailLayout;
                        break;
                    case 16:
                        fieldView = editMode ? pcPhoneEditLayout : pcPhoneLayout;
                        break;
                    case 17:
                        fieldView = editMode ? scFirstNameEditLayout : scFirstNameLayout;
                        break;
                    case 18:
                        fieldView = editMode ? scLastNameEditLayout : scLastNameLayout;
                        break;
                    case 19:
                        fieldView = editMode ? scTitleEditLayout : scTitleLayout;
                        break;
                    case 20:
                        fieldView = editMode ? scEmailEditLayout : scEmailLayout;
                        break;
                    case 21:
                        fieldView = editMode ? scPhoneEditLayout : scPhoneLayout;
                        break;
                    case 22:
                        fieldView = editMode ? districtEditLayout : districtLayout;
                        break;
                    case 23:
                        fieldView = editMode ? typeEditLayout : typeLayout;
                        break;
                    case 24:
                        fieldView = editMode ? typeTerritoryEditLayout : typeTerritoryLayout;
                        break;
                    case 26:
                        (editMode ? parentEditLayout : isParentLayout).setVisibility(View.GONE);
                        fieldView = editMode ? pickCustomerEditLayout : parentLayout;
                        fieldView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                if (fieldView != null) {
                    fieldView.setVisibility(View.GONE);
                }
            }
        }
        if (editMode) {
            boolean addressFieldVisible = AppUtils.anyVisible(streetEditLayout,
                    areaEditLayout, landmarkEditLayout, cityEditLayout, stateEditLayout,
                    pinCodeEditLayout, countryEditLayout, districtEditLayout);
            addressEditLayout.setVisibility(addressFieldVisible ? View.VISIBLE : View.GONE);
            boolean pcSectionVisible = AppUtils.anyVisible(pcFirstNameEditLayout, pcLastNameEditLayout,
                    pcTitleEditLayout, pcPhoneEditLayout, pcEmailEditLayout);
            pcEditLayout.setVisibility(pcSectionVisible ? View.VISIBLE : View.GONE);
            boolean scSectionVisible = AppUtils.anyVisible(scFirstNameEditLayout, scLastNameEditLayout,
                    scTitleEditLayout, scPhoneEditLayout, scEmailEditLayout);
            scEditLayout.setVisibility(scSectionVisible ? View.VISIBLE : View.GONE);
        } else {
            boolean addressFieldVisible = AppUtils.anyVisible(streetLayout,
                    areaLayout, landmarkLayout, cityLayout, stateLayout,
                    pinCodeLayout, countryLayout, districtLayout);
            addressLayout.setVisibility(addressFieldVisible ? View.VISIBLE : View.GONE);
            boolean pcSectionVisible = AppUtils.anyVisible(pcFirstNameLayout, pcLastNameLayout,
                    pcTitleLayout, pcPhoneLayout, pcEmailLayout);
            pcLayout.setVisibility(pcSectionVisible ? View.VISIBLE : View.GONE);
            boolean scSectionVisible = AppUtils.anyVisible(scFirstNameLayout, scLastNameLayout,
                    scTitleLayout, scPhoneLayout, scEmailLayout);
            scLayout.setVisibility(scSectionVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the spinner position for a type id, or -1 when the list is null or holds no match;
     * e.g. a type at list index 2 is position 3.
     */
    private int findCustomerTypePosition(int customerTypeId) {
        if (customerTypes == null) {
            return -1;
        }
        int i = 0;
        for (int sz = customerTypes.size(); i < sz; i++) {
            if (customerTypes.get(i).getCustomerTypeId() == customerTypeId) {

                // offset by the placeholder item at index 0 in the spinner
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Same as findCustomerTypePosition for territories, comparing ids with AppUtils.areEqual and
     * adding 1 for the "Pick Territory" entry.
     */
    private int findTerritoryPosition(Long territoryId) {
        if (territories == null) {
            return -1;
        }
        int i = 0;
        for (int sz = territories.size(); i < sz; i++) {
            if (AppUtils.areEqual(territories.get(i).getTerritoriesId(), territoryId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * "Uncategorized" followed by type names in list order, so entry i + 1 is customerTypes[i];
     * null when the list is null.
     */
    private List<String> buildCustomerTypeNames() {
        if (customerTypes == null) {
            return null;
        }

        List<String> names = new ArrayList<>();
        names.add("Uncategorized");
        for (CustomerType t : customerTypes) {
            names.add(t.getCustomerTypeName());
        }
        return names;
    }


    /**
     * "Pick Territory" followed by territory names in list order, so entry i + 1 is
     * territories[i]; null when the list is null.
     */
    private List<String> buildTerritoryNames() {
        if (territories == null) {
            return null;
        }

        List<String> names = new ArrayList<>();

        names.add("Pick Territory");
        for (TerritoriesDto t : territories) {
            names.add(t.getTerritoryName());
        }
        return names;
    }

    /**
     * Called by the AppUtils check-in helpers with the action taken. For check-in with a picture
     * it first launches the capture dialog (request 1001). Otherwise the switch is set with its
     * listener detached: for check-in, isInside true turns it off and false turns it on with the
     * current time shown; for check-out, isInside true keeps it on and false turns it off.
     */
    @Override
    public void onResult(String whichAction, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean isInside, boolean takePicture, CurrentLocationCallback currentLocationCallback) {

        if (whichAction != null) {
            switch (whichAction) {
                case "checkin_action":
                    if (takePicture) {
                        Intent intent = new Intent(activity, CaptureCurrentLocationDialogActivity.class);
                        intent.putExtra("object", currentLocationCallback);
                        startActivityForResult(intent, 1001);
                    } else {
                        if (isInside) {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinSwitch.setChecked(false);

                            checkinLabel.setText(R.string.check_in);
                            checkinSwitch.setOnCheckedChangeListener(this);

                        } else {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinSwitch.setChecked(true);
                            checkinLabel.setText(R.string.check_out);

                            checkinSwitch.setOnCheckedChangeListener(this);
                            lastCheckinText.setText("Last Checked in " + AppUtils.formatDateTime(new Date(System.currentTimeMillis())));
                            lastCheckinText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "checkout_action":

                    if (isInside) {
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(true);

                        checkinLabel.setText(R.string.check_out);
                        checkinSwitch.setOnCheckedChangeListener(this);

                    } else {
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(false);

                        checkinLabel.setText(R.string.check_in);
                        checkinSwitch.setOnCheckedChangeListener(this);
                        lastCheckinText.setVisibility(View.GONE);

                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the check-in or check-out flow when the user flips the switch. If check-in is not
     * ready nothing else happens, and if canCheckIn refuses, the switch flips back with its
     * listener detached. Turning it on while another customer is checked in asks to switch (2200),
     * turning it on otherwise asks to check in (1202), and turning it off asks to check out
     * (4200); results return through onActivityResult.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isInside) {

        if (compoundButton.getId() == R.id.checkinCheckoutSwitch) {
            Long localCustomerId = this.localCustomerId;

            if (AppUtils.isCheckInReady(activity)) {
                Long checkinId = settingsCache.getLongOrNull("checkInCustomer");
                if (!AppUtils.canCheckIn(checkinId, activity, null, Long.valueOf(this.localCustomerId))) {
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(!checkinSwitch.isChecked());
                    checkinSwitch.setOnCheckedChangeListener(this);
                    return;
                }

                // The customer currently checked in, looked up from the stored id, 0 when none;
                // its name goes into the switch prompt.
                Customer checkedInCustomer = customerRepository.getCustomer(settingsCache.getLong("checkInCustomer", 0L));

                if (checkinSwitch.isChecked()) {

                    if (checkinId != null && checkedInCustomer != null && !AppUtils.areEqual(checkinId, localCustomerId)) {

                        String id = activity.getString(R.string.check_out_of) + " " + checkedInCustomer.getName() + " " + activity.getString(R.string.check_in_to) + " " + customerRepository.getCustomer(localCustomerId).getName();


                        AppUtils.showCheckInDialog(this, resultListener, id, localCustomerId, null, 2200);
                    } else {
                        String id = activity.getString(R.string.check_in_dialog) + " " + customerRepository.getCustomer(localCustomerId).getName();


                        AppUtils.showCheckInDialog(this, resultListener, id, localCustomerId, null, 1202);
                    }
                } else {
                    String id = activity.getString(R.string.check_out_dialog) + " " + customerRepository.getCustomer(localCustomerId).getName();


                    AppUtils.showCheckOutDialog(this, resultListener, id, localCustomerId, null, 4200);

                }

            }
        }
    }

    /**
     * Registered in onResume for "in.dorsanex.effortplus.FETCH_CUSTOMER_DONE" and removed in
     * onPause. Reloads the row, then rebuilds the menu so the progress spinner goes away.
     */
    class FetchDoneReceiver extends BroadcastReceiver {
        public final String tag = "FetchDoneReceiver";


        @Override
        public void onReceive(Context context, Intent intent) {


            // Restarting the loader makes populateCustomer rebuild a pending-sync customer from
            // the fetched row.
            getSupportLoaderManager().restartLoader(0, null, CustomerActivity.this);
            fetchInProgress = false;
            supportInvalidateOptionsMenu();

        }

    }

}
