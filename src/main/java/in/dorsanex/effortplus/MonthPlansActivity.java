/*
 * Shows one day of a month plan as a list of the customers on that date's route plan, with a
 * progress bar of how many have a check-out today, and lets the user open, tick, check in or out
 * of, map and sort them. onCreate takes the planner id and route plan id from the intent, and a
 * CursorLoader built in onCreateLoader selects the route's customers by their local ids, sorted by
 * name or by a stored distance column. When sorting by nearness, LoadDistancesTask first writes
 * each customer's distance from the current or last known location in one transaction and then
 * restarts the loader; onCursorLoaded swaps the cursor into the adapter and labels the origin by
 * reverse geocoding. A shared static Google API client feeds location fixes into mCurrentLocation.
 * customerIds and totalCustomers, set while the loader is created, drive the progress count and
 * the map menu, so progress stays unchanged until the loader has first been created.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.adapter.CustomerListAdapter2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.a.Clearable;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthPlansActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnResultListener, Clearable, Refreshable {

    public static final String nullTag = null;
    /**
     * Static, so the client outlives this activity. Each instance registers its callbacks on it
     * and removes them, with its location updates, at destroy.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Asks for high-accuracy fixes every 10000 ms (10 s), and accepts them as often as every 16 ms
     * when they are available sooner; onConnected registers this request and onLocationChanged
     * receives the fixes.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(10000L)
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Latest fix from the location client. computeDistances and onCursorLoaded use it as the start
     * point and fall back to the saved last-known coordinates while it is null; onCursorLoaded
     * also stores that fallback here.
     */
    public Location mCurrentLocation;

    private RoutePlanDao routePlanRepository;
    private DayPlannerDao dayPlannerRepository;
    private CustomerRepository customerRepository;
    private CustomerTypeDao customerTypeDao;
    private DayPlanCustomerStatusDao dayPlanCustomerStatusDao;
    int pendingCount = 0;
    List<WorkSpec> dayPlanCustomers = new ArrayList<>();
    private WorkSpecDao workSpecDao;
    /**
     * Local id of the day planner, from the "_id" extra (0 when absent) or, after recreation, from
     * the saved state; used as the day plan id of status rows and of the dirty flag.
     */
    private Long dayPlannerId;
    /**
     * Route plan whose customers are listed; dayPlanIntent fills the extra from the month plan by
     * date, and it is 0 when the extra is missing.
     */
    private Long routePlanId;
    private DayPlanner dayPlannerRecord;
    private Long employeeId;
    /**
     * Read by the delete-permission check in onCreate.
     */
    private int customerCount;
    /**
     * Set in onCreate to the number of customer types, or 0 when the DAO returns null.
     */
    private int customerTotal;
    private int editDayPlanPermission;
    private int deleteDayPlanPermission;
    private boolean deleteCustomerAllowed;
    private TextView progressText;
    private TextView dateTextView;
    private ProgressBar progressBar;
    private SettingsCache preferences;
    private SimpleDateFormat dateFormat;
    /**
     * Both are read once in onCreate: when start work is mandatory and working is false, item taps
     * only show a toast and the map item is disabled.
     */
    boolean startWorkMandatory;
    boolean working;
    private MenuItem sortByNameItem, sortByNearnessItem;
    private Button sortByNearnessButton;
    private TextView distanceTextView;
    private ImageButton refreshDistancesButton;

    private ProgressBar progressSpinner;
    private in.dorsanex.effortplus.dao.AssignedRouteStore assignedRouteStore;
    /**
     * Count of active customers among the route plan's ids, set in onCreateLoader; it is the
     * denominator of the progress text and bar.
     */
    public int totalCustomers = 0;
    Context context;
    /**
     * Created lazily by showProgressDialog and set back to null once LoadDistancesTask dismisses
     * it, so the next distance run builds a new dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * 0 sorts by nearness, with distances recomputed before each load; any other value sorts by
     * name. Read from the "customerSortOrderForDayPlan" setting with 1 as default.
     */
    long customerSortOrder;
    /**
     * Holds this activity; it is passed to the AppUtils check-in and check-out calls as the
     * listener whose onResult triggers refresh.
     */
    private OnResultListener activity;
    private List<CustomerType> customerTypes;
    private CustomerListAdapter2 customerAdapter;
    private int productCode;

    /**
     * customerIdList is the route plan's ids as a comma-separated string; customerIds is the
     * matching local customer ids, also comma-separated, used by the loader selection, the map and
     * the progress count.
     */
    String customerIdList, customerIds;

    /**
     * A day plan opened as the month planner opens its days: with the route planned for that date
     * ("yyyy-MM-dd") in the month plan, and the date its check-outs count on.
     */
    public static Intent dayPlanIntent(Context context, Long dayPlannerId, String date) {
        // The date and the month-plan flag go to the shared settings, not to the intent; only the
        // planner id and the route plan id travel as extras.
        SettingsCache settings = SettingsCache.getInstance(context);
        settings.setString("monthPlanCustomerCheckout", date);
        settings.setString("isMonthPlan", "true");
        Intent intent = new Intent(context, MonthPlansActivity.class);
        intent.putExtra("_id", dayPlannerId);
        intent.putExtra("routePlanId", MonthPlanDao.getInstance(context).getRoutePlanIdByDate(date));
        return intent;
    }

    /**
     * Records the tick state of one customer in this day plan. A checked box stores completed with
     * a completion time, an unchecked one stores not completed without it, and both set the
     * modified time. The planner is then flagged dirty and progress redrawn; a null id does
     * nothing.
     */
    private void saveDayPlan(Long customerId, boolean completed) {
        if (customerId == null) {
            return;
        }
        DayPlanCustomerStatus status = new DayPlanCustomerStatus();
        if (completed) {
            status.setCompleted(true);
            status.setCompletedTime(new Date());
        } else {
            status.setCompleted(false);
        }
        status.setModifiedTime(new Date());
        status.setLocalCustomerId(customerId);
        status.setLocalDayPlanId(dayPlannerId);

        dayPlanCustomerStatusDao.save(status, null);

        dayPlannerRepository.updateDirty(dayPlannerId, true);
        updateProgress(dayPlannerId);
    }

    private void openCustomer(Long localCustomerId) {
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("_id", localCustomerId);
        startActivity(intent);
    }

    /**
     * Reuses one non-cancellable dialog and shows it only if it is not already showing, so a
     * second refresh tap does not stack dialogs; the user waits until LoadDistancesTask dismisses
     * it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Please wait...");
            progressDialog.setCancelable(false);
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * In nearness mode distances are first recomputed off the UI thread, and the task restarts the
     * loader when done; in name mode the loader restarts at once. refresh does the same.
     */
    private void loadCustomers() {
        if (customerSortOrder == 0) {
            showProgressDialog();
            new LoadDistancesTask().execute();
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView install the
        // content.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_planner);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        assignedRouteStore = in.dorsanex.effortplus.dao.AssignedRouteStore.getInstance(getApplicationContext());
        routePlanRepository = RoutePlanDao.getInstance(getApplicationContext());
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        preferences = SettingsCache.getInstance(getApplicationContext());
        dayPlannerRepository = DayPlannerDao.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        customerTypeDao = CustomerTypeDao.getInstance(getApplicationContext());
        dayPlanCustomerStatusDao = DayPlanCustomerStatusDao.getInstance(getApplicationContext());
        workSpecDao = WorkSpecDao.getInstance(getApplicationContext());
        context = this;

        // A fresh start reads the planner id from the intent, 0 if absent; a recreated activity
        // takes the id saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            dayPlannerId = intent.getLongExtra("_id", 0L);
        } else {
            dayPlannerId = savedInstanceState.getLong("localDayPlannerId");
        }

        if (dayPlannerRecord == null) {
            dayPlannerRecord = dayPlannerRepository.getById(dayPlannerId);
        }
        employeeId = preferences.getLongOrNull("employeeId");
        productCode = preferences.getInt("productCode", 0);
        customerTypes = customerTypeDao.getCustomerTypes();
        if (customerTypes == null) {
            customerTotal = 0;
        } else {
            customerTotal = customerTypes.size();
        }
        EffortApplication.setCurrentScreen(null);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        routePlanId = intent.getLongExtra("routePlanId", 0L);

        dateTextView = (TextView) findViewById(R.id.dateTextView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);

        // The bar runs from 0 to 100 as a percentage. This first updateProgress ends in its catch,
        // since customerIds is still unset before the loader is created below.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        updateProgress(dayPlannerId);

        RecyclerView dayPlannerRecyclerView = (RecyclerView) findViewById(R.id.dayPlannerRecyclerView);
        dayPlannerRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dayPlannerRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter starts with no cursor; onCursorLoaded swaps one in.
        customerAdapter = new CustomerListAdapter2(context, null, "view_day_planer", dayPlannerId, true, null);
        dayPlannerRecyclerView.setAdapter(customerAdapter);

        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);

        sortByNearnessButton = (Button) findViewById(R.id.sortByNearnessButton);
        applyButtonTextColor(sortByNearnessButton);
        // Same choice as loadCustomers, but initLoader reuses a loader that survives a
        // configuration change instead of restarting it.
        customerSortOrder = preferences.getLong("customerSortOrderForDayPlan", 1L);
        if (customerSortOrder == 0L) {
            showProgressDialog();
            new LoadDistancesTask().execute();
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        editDayPlanPermission = preferences.getInt("editDayPlan", EffortProvider.DayPlanPermissions.EDIT_DAY_PLAN_DEFAULT.intValue());
        deleteDayPlanPermission = preferences.getInt("deleteDayPlan", EffortProvider.DayPlanPermissions.PERMISSION_ALLOW_IN_AND_NOT_IN_PLAN.intValue());
        // ONLY_IN_PLAN allows deleting only when customerCount is positive, ONLY_NOT_IN_PLAN only
        // when it is 0, and ALLOW_IN_AND_NOT_IN_PLAN for any non-negative count; any other value
        // leaves deleteCustomerAllowed false.
        Integer deleteCustomerPermission = preferences.getInt("deleteCustInDayPlan", EffortProvider.DayPlanPermissions.DELETE_CUSTOMER_IN_DAY_PLAN_DEFAULT.intValue());
        if (deleteCustomerPermission == EffortProvider.DayPlanPermissions.PERMISSION_ONLY_IN_PLAN) {
            deleteCustomerAllowed = customerCount > 0;
        } else if (deleteCustomerPermission == EffortProvider.DayPlanPermissions.PERMISSION_ONLY_NOT_IN_PLAN) {
            deleteCustomerAllowed = customerCount == 0;
        } else if (deleteCustomerPermission == EffortProvider.DayPlanPermissions.PERMISSION_ALLOW_IN_AND_NOT_IN_PLAN) {
            deleteCustomerAllowed = customerCount >= 0;
        }

        customerAdapter.setClickListener(new CustomerListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter sets the tags, and an untagged view is ignored. Here the tag is a
                // Long local id, while the checked listener below receives a String.
                if (view.getTag() == null) {
                    return;
                }
                Long localCustomerId = (Long) view.getTag();
                // The condition reduces to: open when start work is not mandatory or the user is
                // working, otherwise show the toast. An id of 0 opens nothing.
                if (startWorkMandatory && working || !startWorkMandatory) {
                    if (localCustomerId != 0L) {
                        openCustomer(localCustomerId);
                    }
                } else if (startWorkMandatory && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
            }
        });


        customerAdapter.setCheckedListener(new CustomerListAdapter2.OnItemCheckedListener() {
            @Override
            public void onItemChecked(View view, boolean isChecked) {
                if (view.getTag() == null) {
                    return;
                }
                // The checkbox tag holds the local id as text; it is parsed, and id 0 is ignored.
                String customerId = (String) view.getTag();
                Long localCustomerId = Long.parseLong(customerId);
                if (localCustomerId != 0L) {
                    saveDayPlan(localCustomerId, isChecked);
                }
            }
        });


        distanceTextView = (TextView) findViewById(R.id.distanceFromlocationTextView);
        refreshDistancesButton = (ImageButton) findViewById(R.id.refreshDistances);
        // Recomputes distances from the newest location and reloads, whatever the sort order;
        // onCursorLoaded shows this button only in nearness mode.
        refreshDistancesButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          showProgressDialog();
                                                          new LoadDistancesTask().execute();
                                                      }
                                                  }
        );


    }


    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        connectLocationClient();
        AppUtils.applyTheme(context);
        AppUtils.applyLocale(context);
        updateProgress(dayPlannerId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    /**
     * Handles results by request code: 1 saves new coordinates on a customer, 51 replaces the
     * plan's customer list, 4200, 1202 and 2200 go on with check-out, check-in and switch check-in
     * using the captured location, and 1001 resumes a pending location action. Only codes 1 and 51
     * reach loadCustomers after the switch; a result other than OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Long localCustomerId = intent.getLongExtra("localCustomerId", 0L);
                    Customer customerRecord = customerRepository.getCustomer(localCustomerId);
                    String latitude = intent.getStringExtra("latitude");
                    String longtude = intent.getStringExtra("longitude");
                    Double latitudeDouble, longtudeDouble;
                    // Coordinates arrive as strings; if either does not parse, nothing is saved
                    // and the list is not reloaded.
                    try {
                        latitudeDouble = Double.parseDouble(latitude);
                        longtudeDouble = Double.parseDouble(longtude);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    customerRecord.setLatitude(latitudeDouble);
                    customerRecord.setLongitude(longtudeDouble);
                    customerRecord.setDirty(true);
                    customerRepository.saveCustomer(customerRecord, null);
                    break;
                case 51:
                    // The picked ids become the plan's list: the customers are marked in use, the
                    // planner's ids are replaced, and status rows of customers no longer listed
                    // are removed before progress is redrawn.
                    ArrayList<String> localCustomerIdsList = intent.getStringArrayListExtra("localCustomerIds");
                    String localCustomerIds = TextUtils.join(",", localCustomerIdsList);
                    customerRepository.setInUseByIds(localCustomerIds, true);
                    dayPlannerRepository.updateCustomerIds(dayPlannerId, localCustomerIds, true);
                    supportInvalidateOptionsMenu();
                    dayPlanCustomerStatusDao.deleteExcept(dayPlannerId, localCustomerIds);
                    updateProgress(dayPlannerId);
                    break;
                // The check-in results below return before loadCustomers. The list is refreshed
                // through refresh when onResult arrives.
                case 4200:

                    CheckInLocation location = LocationCaptureActivity.getLocationExtra(intent);
                    ArrayList<NeighboringCellInfo2> neighboringCellList = LocationCaptureActivity.getNeighboringCellsExtra(intent);
                    boolean forceSkipPlan = intent.getBooleanExtra("forceCheckIn", false);

                    // Passes the customer id from the result, the captured location, the
                    // neighbouring cells and the forceCheckIn flag to AppUtils, with this activity
                    // as listener.
                    AppUtils.performCheckOut(LocationCaptureActivity.getLocalCustomerIdExtra(intent), null, activity, this, forceSkipPlan, location, neighboringCellList);
                    return;
                case 1202:
                    location = LocationCaptureActivity.getLocationExtra(intent);
                    neighboringCellList = LocationCaptureActivity.getNeighboringCellsExtra(intent);
                    forceSkipPlan = intent.getBooleanExtra("forceCheckIn", false);
                    AppUtils.performCheckIn(LocationCaptureActivity.getLocalCustomerIdExtra(intent), null, activity, this, forceSkipPlan, location, neighboringCellList);
                    return;
                case 2200:
                    location = LocationCaptureActivity.getLocationExtra(intent);
                    neighboringCellList = LocationCaptureActivity.getNeighboringCellsExtra(intent);
                    forceSkipPlan = intent.getBooleanExtra("forceCheckIn", false);
                    // Same inputs as check-in, plus 1202, the code this switch handles as a
                    // check-in result.
                    AppUtils.performSwitchCheckIn(LocationCaptureActivity.getLocalCustomerIdExtra(intent), null, activity, this, forceSkipPlan, location, neighboringCellList, 1202);
                    return;
                case 1001:
                    CurrentLocationCallback result = (CurrentLocationCallback) intent.getSerializableExtra("object");
                    Location callbackLocation = (Location) intent.getParcelableExtra("location");
                    // A null callback object shows a toast instead of running the action.
                    if (result != null)
                        AppUtils.performLocationAction(result.getTitle(), result.getLocalCustomerID(), context, activity, result.getAction(), result.getCheckInOutContinueOptionsDto(),
                                callbackLocation, result);
                    else
                        Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + result, Toast.LENGTH_LONG).show();
                    return;
                default:
                    return;
            }
            loadCustomers();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent cameraIntent;
        switch (item.getItemId()) {
            case R.id.mapDayPlanner:
                AppUtils.trackEvent("menuActionClick", "mapDayplan", "From dayplan", getClass().getSimpleName());
                cameraIntent = new Intent(this, CustomersRouteMapActivity.class);
                // The map is fed the route plan's customers (their on-device ids); the view-all
                // button uses the planner record's list instead, when there is a record.
                cameraIntent.putExtra("customerids", this.customerIds);
                cameraIntent.setAction("dayPlan");
                startActivity(cameraIntent);
                break;
            // Name sort saves its choice in the setting onCreateLoader reads back, hides
            // distances, moves the menu check marks and reloads without recomputing distances.
            case R.id.sortByName:
                preferences.setString("customerSortOrderForDayPlan", "1");
                customerSortOrder = 1L;
                customerAdapter.setHideDistance(true);
                sortByNameItem.setChecked(true);
                sortByNearnessItem.setChecked(false);
                loadCustomers();
                break;
            // Nearness sort saves 0 and shows distances; loadCustomers then recomputes them before
            // the loader restarts.
            case R.id.sortByNearness:
                preferences.setString("customerSortOrderForDayPlan", "0");
                customerSortOrder = 0L;
                customerAdapter.setHideDistance(false);
                sortByNearnessItem.setChecked(true);
                sortByNameItem.setChecked(false);
                loadCustomers();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        onCursorLoaded(cursorLoader, cursor);

    }

    /**
     * Drops the cursor from the adapter so it stops reading the one the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        customerAdapter.swapCursor(null);
    }

    /**
     * Besides building the query, this sets totalCustomers and customerIds, which updateProgress
     * and refreshProgress depend on.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Example: route plan ids [101, 102] give customerIdList "101,102"; the store counts the
        // active ones into totalCustomers and maps them to local ids, say "5,9", so the selection
        // becomes "_id IN ( 5,9 ) ".
        List<?> customerIds = routePlanRepository.getCustomerIds(routePlanId);
        customerIdList = TextUtils.join(",", customerIds);
        totalCustomers = this.assignedRouteStore.countActiveCustomers(this.customerIdList);
        customerIds = this.assignedRouteStore.findCustomerLocalIds(this.customerIdList);
        this.customerIds = TextUtils.join(",", customerIds);


        // The sort setting is read again here, so a choice saved by the sort menu applies to this
        // load.
        customerSortOrder = preferences.getLong("customerSortOrderForDayPlan", 1L);

        String sortByNearnessQuery = "distance";
        String sortByNameAddressQuery;
        CursorLoader cursorLoader;

        // The "company" setting sorts by company name first, any other value by the contact's
        // first and last name first; UPPER makes the order ignore case.
        sortByNameAddressQuery = "company".equals(preferences.getString("sortOrder"))
                ? "UPPER(name), UPPER(pc_first_name), UPPER(pc_last_name)"
                : "UPPER(pc_first_name), UPPER(pc_last_name), UPPER(name)";


        // Nearness mode sorts by the distance column that computeDistances writes.
        String sortOrder = customerSortOrder == 0L ? sortByNearnessQuery
                : sortByNameAddressQuery;

        String selection = "_id IN ( " + this.customerIds + " ) ";


        cursorLoader = new CursorLoader(getApplicationContext(), EffortProvider.MonthPlanCustomerRepository.CONTENT_URI,
                EffortProvider.MonthPlanCustomerRepository.COLS_ALL, selection, null, sortOrder);
        return cursorLoader;
    }

    @Override
    protected void onDestroy() {
        // Location updates can only be removed while connected. The callbacks are unregistered so
        // the shared static client stops calling this destroyed instance, while the client itself
        // stays for the next instance.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.day_plan, menu);
        menu.findItem(R.id.editdayPlanner).setVisible(false);
        menu.findItem(R.id.deleteDayPlanner).setVisible(false);

        sortByNameItem = menu.findItem(R.id.sortByName);
        sortByNearnessItem = menu.findItem(R.id.sortByNearness);
        MenuItem item = customerSortOrder == 0L ? sortByNearnessItem : sortByNameItem;
        item.setChecked(true);

        if (startWorkMandatory && !working) {
            menu.findItem(R.id.editdayPlanner).setEnabled(false);
            menu.findItem(R.id.deleteDayPlanner).setEnabled(false);
            menu.findItem(R.id.mapDayPlanner).setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    public void onViewAllCustomersButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "viewCustomer", "From dayplan", getClass().getSimpleName());
        Intent intent = new Intent(this, CustomersRouteMapActivity.class);
        // A day opened from the month planner has no planner record; its listed customers are shown.
        String customerIdCsv = dayPlannerRecord != null ? dayPlannerRecord.getLocalCustomerIds() : this.customerIds;
        // The id list is resolved through the customer repository and joined again before it goes
        // to the map.
        List<Long> customerIds = customerRepository.getCustomerIdsInList(customerIdCsv);
        intent.putExtra("customerids", TextUtils.join(",", customerIds));
        intent.setAction("dayPlan");
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Only the planner id is saved; the route plan id is read from the intent again on
        // recreation.
        super.onSaveInstanceState(bundle);
        bundle.putLong("localDayPlannerId", dayPlannerId);
    }

    /**
     * Counts today's check-outs for each listed local customer id, caps the sum at totalCustomers
     * and shows it as text and as a percentage. Example: ids "5,9,12" with counts 1, 0, 0 and
     * totalCustomers 3 give 1/3 and 1*100/3 = 33 by integer division.
     */
    public void updateProgress(Long localDayPlanId) {
        try {
            String[] planCustomerIds = TextUtils.split(customerIds, ",");
            int checkedCount = 0;
            for (int i = 0; i < planCustomerIds.length; i++) {
                Long customerId = Long.parseLong(planCustomerIds[i]);
                checkedCount += customerRepository.countCheckoutsToday(customerId);
            }
            // A customer checked out twice today adds 2, so the sum can exceed the total; the cap
            // keeps the bar at most 100.
            if (checkedCount > totalCustomers) {
                checkedCount = totalCustomers;
            }
            String dayPlan = "MonthPlan progress( " + checkedCount + "/" + totalCustomers + " )";
            progressText.setText(dayPlan);
            // Multiplying before dividing keeps integer precision; a zero total throws
            // ArithmeticException, which the catch below absorbs.
            int progress = checkedCount * 100 / totalCustomers;
            progressBar.setProgress(progress);
        } catch (Exception lException) {
            // progress stays as it is while the ids are not loaded or the total is zero
        }
    }

    private void connectLocationClient() {
        // Creates the shared client once with the application context; a later instance only
        // registers its own callbacks if they are not registered yet.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)                 // connected callback
                    .addOnConnectionFailedListener(this)          // conn-failed cb
                    .build();
        } else if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
        }

        // Only calls connect() when the shared client is neither connected nor connecting.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs on every connect, including reconnects, and registers this activity for fixes with
        // REQUEST.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Nothing is done; while no fix arrives, distances use the saved last-known coordinates.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void refresh() {
        if (customerSortOrder == 0L) {
            showProgressDialog();
            new LoadDistancesTask().execute();
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onResult(String logMessage, final CheckInOutContinueOptionsDto logType, boolean isNoticeAdded, boolean dontAskAlertMsg, CurrentLocationCallback callbackObject) {
        refresh();
    }

    /**
     * Runs on LoadDistancesTask's background thread. Writes into each listed customer's row the
     * straight-line distance in metres from the start point, which is the live fix if there is one
     * and otherwise the saved last-known coordinates. All updates share one transaction.
     */
    public void computeDistances() {
        DatabaseWrapper dbWrapper = CacheManager.getInstance(getApplicationContext()).getCache();
        dbWrapper.beginTransaction();
        SettingsCache preferences = SettingsCache.getInstance(getApplicationContext());
        double startLatitude = -1, startLongitude = -1;
        if (mCurrentLocation == null) {
            String latitudeString = preferences.getString("lastknownLatitude");
            String longitudeString = preferences.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(latitudeString) && !TextUtils.isEmpty(longitudeString)) {
                startLatitude = Double.parseDouble(latitudeString);
                startLongitude = Double.parseDouble(longitudeString);
            }
        } else {
            startLatitude = mCurrentLocation.getLatitude();
            startLongitude = mCurrentLocation.getLongitude();
        }
        // -1 marks that there is no start point; the empty transaction is committed and ended
        // before returning so it is not left open.
        if (startLatitude == -1 || startLongitude == -1) {
            dbWrapper.setTransactionSuccessful();
            dbWrapper.endTransaction();
            return;
        }
        Cursor cursor = null;
        try {
            float[] result = new float[1];
            // The listed customers: the route plan's, mapped to local ids as onCreateLoader maps
            // them (this runs before the first load too).
            String activeCustomerIds = TextUtils.join(",", assignedRouteStore.findCustomerLocalIds(TextUtils.join(",", routePlanRepository.getCustomerIds(routePlanId))));
            // Only rows with both coordinates, among the listed ids and not deleted, get a
            // distance; other rows keep the distance they already had.
            cursor = dbWrapper.query("customers",
                    EffortProvider.MonthPlanCustomerRepository.TABLE_COLS,
                    "latitude IS NOT NULL AND longitude IS NOT NULL AND _id IN (" + activeCustomerIds + ") AND deleted = 'false'",
                    null, null, null, "local_creation_time");
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.fillFromCursor(cursor);
                // distanceBetween writes the distance in metres into result[0]; the one array is
                // reused for every row.
                Location.distanceBetween(startLatitude, startLongitude,
                        customer.getLatitude(), customer.getLongitude(), result);
                customerRepository.updateDistance(result[0], customer.getId());
            }
            // Committed only when the loop finishes; an exception skips this line, and
            // endTransaction in the finally block then rolls back every update.
            dbWrapper.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbWrapper.endTransaction();
        }
    }

    /**
     * Computes distances off the UI thread, then on the UI thread dismisses the wait dialog and
     * restarts the loader so the list is sorted by the fresh distances.
     */
    private class LoadDistancesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            computeDistances();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            getSupportLoaderManager().restartLoader(0, null, MonthPlansActivity.this);
        }
    }

    /**
     * In nearness mode with rows, shows the distance label and the refresh button and labels the
     * origin; with no rows or in name mode both are hidden. The cursor is swapped into the adapter
     * in every case.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (customerSortOrder == 0L) {
            if (cursor != null && cursor.getCount() > 0) {
                distanceTextView.setVisibility(View.VISIBLE);
                refreshDistancesButton.setVisibility(View.VISIBLE);
                final Geocoder geocoder;
                geocoder = new Geocoder(this, Locale.getDefault());
                // Falls back to the saved last-known coordinates and keeps them in
                // mCurrentLocation, so later code has a location even before the first fix.
                if (mCurrentLocation == null) {
                    String latitudeString = preferences.getString("lastknownLatitude");
                    String longitudeString = preferences.getString("lastknownLongitude");
                    if (!TextUtils.isEmpty(latitudeString) && !TextUtils.isEmpty(longitudeString)) {
                        Location location = new Location("");
                        location.setLatitude(Double.parseDouble(latitudeString));
                        location.setLongitude(Double.parseDouble(longitudeString));
                        mCurrentLocation = location;
                    }
                }
                if (mCurrentLocation != null) {
                    final Location from = mCurrentLocation;
                    // Reverse geocoding is a network lookup: it runs off the UI thread and asks for
                    // one address; the label is set back on the UI thread.
                    new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... params) {
                            try {
                                return geocoder.getFromLocation(from.getLatitude(), from.getLongitude(), 1);
                            } catch (IOException ignored) {
                                // reverse geocoding failed; the place name is left as it is
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(List<Address> addresses) {
                            if (addresses != null && addresses.size() > 0) {
                                String subLocality = addresses.get(0).getSubLocality();
                                String locality = addresses.get(0).getLocality();
                                // Label formats: with both parts the label reads "from
                                // Sublocality,Locality", with only one it reads "from " followed
                                // by that part; with neither, the label keeps its previous text.
                                if (!TextUtils.isEmpty(subLocality) || !TextUtils.isEmpty(locality)) {
                                    distanceTextView.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(subLocality) && !TextUtils.isEmpty(locality)) {
                                        distanceTextView.setText("from " + (TextUtils.isEmpty(subLocality) ? "" : subLocality) + (!TextUtils.isEmpty(locality) ? "," + locality : ""));
                                    } else {
                                        distanceTextView.setText("from " + (TextUtils.isEmpty(subLocality) ? "" : subLocality) + (TextUtils.isEmpty(locality) ? "" : locality));
                                    }
                                }
                            }
                        }
                    }.execute();
                } else {
                    // With no location at all, the label shows a fixed string resource instead of
                    // a place.
                    distanceTextView.setVisibility(View.VISIBLE);
                    distanceTextView.setText(getResources().getString(R.string.no_distnace_update_text));
                }
            } else {
                distanceTextView.setVisibility(View.GONE);
                refreshDistancesButton.setVisibility(View.GONE);
            }
        } else {
            distanceTextView.setVisibility(View.GONE);
            refreshDistancesButton.setVisibility(View.GONE);
        }
        customerAdapter.swapCursor(cursor);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
    }

    @Override
    public void refreshProgress() {
        try {
            String[] planCustomerIds = TextUtils.split(customerIds, ",");
            int checkedCount = 0;
            for (int i = 0; i < planCustomerIds.length; i++) {
                Long customerId = Long.parseLong(planCustomerIds[i]);
                checkedCount += customerRepository.countCheckoutsToday(customerId);
            }
            if (checkedCount > totalCustomers) {
                checkedCount = totalCustomers;
            }
            String dayPlan = "MonthPlan progress( " + checkedCount + "/" + totalCustomers + " )";
            progressText.setText(dayPlan);
            int progress = checkedCount * 100 / totalCustomers;
            progressBar.setProgress(progress);
        } catch (Exception lException) {
            // progress stays as it is while the ids are not loaded or the total is zero
        }
    }
}
