package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao;
import in.dorsanex.effortplus.dao.HolidayStore;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaStore;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.messaging.mqtt.MqttConnectTask;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Home screen activity. It wires the home icons, the start/stop work switch and the pending-item
 * shortcuts, and receives location, API-client and refresh callbacks through the interfaces it
 * implements.
 */
public class HomeActivity extends ThemedActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnResultListener, ApiClientCallbacks,
        StringCallback, FieldChangeListener, Refreshable, RefreshListener {

    /**
     * Action name the actionReceiver listens for. It is registered only between onResume and
     * onPause, so a broadcast sent while this screen is paused is not received here.
     */
    public static String refreshAction = "refresh";

    /**
     * Static, so one client is shared. Each onCreate replaces it with a new instance bound to the
     * newest activity.
     */
    public static GoogleApiClient googleApiClient;

    LocationsDao contentStore;
    private ActionReceiver actionReceiver = new ActionReceiver();
    private MessageReceiver messageReceiver = new MessageReceiver();

    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;

    private DrawerLayout drawerLayout;
    private LinearLayout actionContainer;
    private LinearLayout draftsLayout;
    private Button actionButton;
    private Button pendingWorkInvitationsButton;
    private View customerInvitesDivider;
    private View pendingWorkInvitationsLine;
    private Button cancelButtonView;
    private Button pendingSyncButton;
    private Button draftButton;
    private View syncPendingTracksLine;
    private View pendingSyncDivider;
    private Button addButton;
    private boolean showNearby;
    private View nearByCustomersLine;
    private View draftDivider;
    private boolean captureImageAtStartWork;
    private HomeScreenIconStore deviceStore;
    private QuickLinkConfigDao customerStore;
    private HomeScreenIconMediaStore formStore;
    private AssignedRouteStore assignedRouteStore;
    CustomerRepository customerRepository;
    FormDao formSpecStore;
    JobsDao jobsStore;
    private MessageDao assignmentStore;
    FormsGroupingDao formsGroupingStore;
    private SwitchCompat modeSwitch;
    private NamedLocationDao namedLocationStore;
    private HolidayStore appointmentStore;
    private DayPlannerDao dayPlannerStore;
    EmployeeRepository employeeStore;
    private InvitationDao approvalStore;
    private CustomEntitySpecDao configStore;
    private LeaveDao leaveStore;
    WorksDao fieldStore;
    MqttMessagesDao customEntityStore;
    FormSpecDao attendanceStore;
    private SettingsCache preferences;
    private FavouriteMappingDao activityStore;
    private int calendarViewMode;
    private LinearLayout layoutOne;
    private TextView headerText;
    private TextView signedInTimeView;
    Context context;
    boolean flagTen;
    private StartWorkRepository dayStore;
    WorkSpecDao dataStore;
    EntitySpecDao entitySpecStore;
    private String pendingText;
    private String startWorkText;
    private String stopWorkText;
    private String defaultTitle;
    private String extraLabel;
    private String defaultWorkLabel;
    private String defaultCustomerLabel;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private OnResultListener actionListener;
    private StringCallback actionCallback;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        context = this;
        actionCallback = this;
        actionListener = this;
        setContentView(R.layout.activity_home);
        startWorkText = getString(R.string.startWorkStopWorkText);
        stopWorkText = getString(R.string.stopWorkText);
        applyBackground((RelativeLayout) findViewById(R.id.banner), (ImageView) findViewById(R.id.banner_image));
        preferences = SettingsCache.getInstance(getApplicationContext());
        activityStore = FavouriteMappingDao.getInstance(getApplicationContext());
        dayStore = StartWorkRepository.getInstance(getApplicationContext());
        contentStore = LocationsDao.getInstance(getApplicationContext());
        deviceStore = HomeScreenIconStore.getInstance(getApplicationContext());
        customerStore = QuickLinkConfigDao.getInstance(getApplicationContext());
        formStore = HomeScreenIconMediaStore.getInstance(getApplicationContext());
        attendanceStore = FormSpecDao.getInstance(getApplicationContext());
        entitySpecStore = EntitySpecDao.getInstance(getApplicationContext());
        dataStore = WorkSpecDao.getInstance(getApplicationContext());
        fieldStore = WorksDao.getInstance(getApplicationContext());
        jobsStore = JobsDao.getInstance(getApplicationContext());
        customEntityStore = MqttMessagesDao.getInstance(getApplicationContext());
        employeeStore = EmployeeRepository.getInstance(getApplicationContext());
        dayStore = StartWorkRepository.getInstance(getApplicationContext());
        assignedRouteStore = AssignedRouteStore.getInstance(getApplicationContext());
        assignmentStore = MessageDao.getInstance(getApplicationContext());
        appointmentStore = HolidayStore.getInstance(getApplicationContext());
        namedLocationStore = NamedLocationDao.getInstance(getApplicationContext());
        approvalStore = InvitationDao.getInstance(getApplicationContext());
        dayPlannerStore = DayPlannerDao.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        leaveStore = LeaveDao.getInstance(getApplicationContext());
        configStore = CustomEntitySpecDao.getInstance(getApplicationContext());
        // Default of 2 when the setting is absent. Only the value 3 suppresses the mock-location
        // alert below.
        int trackType = preferences.getInt("empTrackTypeId", 2);
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        formSpecStore = FormDao.getInstance(getApplicationContext());
        formsGroupingStore = FormsGroupingDao.getInstance(getApplicationContext());
        // A null bundle means a fresh launch rather than a recreation. Session flags are reset and
        // the home-opened hook runs only then, not on rotation.
        if (savedInstanceState == null) {
            AppUtils.resetSessionFlags();

            // With a navigation extra, the home-opened hook runs only when the target is "Home".
            // Without the extra it always runs.
            if (getIntent() != null && getIntent().hasExtra("navigationScreen")) {
                openDefaultScreen(getIntent().getStringExtra("navigationScreen"));
                if ("Home".equals(getIntent().getStringExtra("navigationScreen"))) {
                    AppUtils.onHomeScreenOpened(context);
                }
            } else {
                AppUtils.onHomeScreenOpened(context);
            }
        }

        // Notification handling is skipped whenever showRootWarning() returns true.
        if (getIntent() != null && getIntent().hasExtra("launchedFromNotification") && !showRootWarning()) {
            handleNotificationIntent();
        }

        if(getIntent()!=null && getIntent().hasExtra("isMocked")&& trackType!=3)
            AppUtils.showMockLocationAlert(context);
        else
            AppUtils.hideMockLocationAlert(context);

        // Deep link: both "id" and "type" query parameters must be non-empty, and the id must
        // parse as a long.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
            Uri data = getIntent().getData();
            String id=data.getQueryParameter("id");
            String type = data.getQueryParameter("type");

            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
                long intId;
                try{
                    intId=Long.parseLong(id);
                }catch (Exception e){
                    // A non-numeric id returns from onCreate here, before the API client, toolbar,
                    // listeners and drawer below are set up.
                    return;
                }
                openFromNotification(type,intId);
            }
        }
        // Connected in onResume via connectGoogleApi and disconnected in onPause, so it is only
        // live while this screen is in front.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.GONE);
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        new CheckoutTipTask().execute(new Void[0]);
        // Cleared only after the navigation extra above has been handled.
        EffortApplication.setCurrentScreen(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        new NavigationTask().execute(new Void[0]);
        modeSwitch = (SwitchCompat) findViewById(R.id.startStopWorkSwitch);
        layoutOne = (LinearLayout) findViewById(R.id.startStopWorkLayout);
        headerText = (TextView) findViewById(R.id.startStopWorkLabel);
        signedInTimeView = (TextView) findViewById(R.id.startWorkTimeTv);
        pendingSyncButton = (Button) findViewById(R.id.syncPendingItems);
        draftButton = (Button) findViewById(R.id.draftsFormItems);
        cancelButtonView = (Button) findViewById(R.id.nearByCustomersWorks);
        nearByCustomersLine = findViewById(R.id.nearByCustomersWorksLine);
        showNearby = preferences.getBoolean("showNearby", false);
        actionContainer = (LinearLayout) findViewById(R.id.pendingTracksLayout);
        draftsLayout = (LinearLayout) findViewById(R.id.draftsLayout);
        addButton = (Button) findViewById(R.id.syncPendingTracks);
        syncPendingTracksLine = findViewById(R.id.syncPendingTracksLine);
        draftDivider = findViewById(R.id.draftFormItemsLine);

        // The start time is shown only while "working" is set and today's latest start record has
        // a start time. If not, the view keeps its layout visibility.
        if (preferences.getBoolean("working", false)) {
            StartWorkStopWorkLocation stopWorkLocation = dayStore.findLatestStartedToday();
            if (stopWorkLocation != null) {
                Date startWorkTime = stopWorkLocation.getStartWorkTime();
                if (startWorkTime != null) {
                    // This local shadows the timeFormat field. The start-time format is used only
                    // for this label.
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                    String startTimeStr = timeFormat.format(startWorkTime);
                    signedInTimeView.setText(Html.fromHtml("Started at: " + startTimeStr));
                    signedInTimeView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            signedInTimeView.setVisibility(View.GONE);
        }
        syncPendingTracksLine = findViewById(R.id.syncPendingTracksLine);
        pendingSyncDivider = findViewById(R.id.syncPendingItemsLine);
        pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
        customerInvitesDivider = findViewById(R.id.pendingJobInvitationsLine);
        pendingSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
                // REORDER_TO_FRONT brings an existing PendingTasksActivity forward instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        draftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, DraftFormsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Same screen as the pending-items button, but the extra makes it open on pending
                // tracks.
                intent.putExtra("pendingTracks", true);
                startActivity(intent);
            }
        });
        pendingWorkInvitationsButton = (Button) findViewById(R.id.pendingWorkInvitations);
        pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, WorkAndActionInvitationsActivity.class);
                startActivity(intent);
            }
        });
        actionButton = (Button) findViewById(R.id.pendingJobInvitations);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, JobsActivity.class);
                intent.setAction("pendingInvitations");
                startActivity(intent);
            }
        });
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.setUp(R.drawable.ic_drawer_home, defaultCustomerLabel, defaultWorkLabel, this);
        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
        // The status fragment starts hidden. The commit is asynchronous, so the hide takes effect
        // after onCreate returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(statusFragment);
        transaction.commit();
        setupFab();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Consumes all touches on the coordinator layout itself.
        ((CoordinatorLayout) findViewById(R.id.coordinateLayout)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        AppUtils.applyHomeSettings(context,preferences);
        // Defaults to 1 when no daily plan type is stored.
        calendarViewMode = preferences.getInt("dailyPlanType", 1);
        AppUtils.scheduleHomeTasks(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Badges are filled in by a background task after the menu is already shown.
        new SyncIconTask(menu).execute(new Void[0]);
        return true;
    }

    /**
     * View-only users, a missing setting and "viewCustomer" all lead to the customer list. Any
     * other stored value that is not "addCustomer" opens the action chooser. Matching ignores
     * case.
     */
    public void onCustomersButtonClick(View view) {
        boolean hasCustomerDefaultAction = preferences.hasSetting("customer_default_action_key");
        String customerDefaultAction = preferences.getString("customer_default_action_key", "");
        if (AppUtils.isViewOnlyUser(getApplicationContext()) ||
                !hasCustomerDefaultAction ||
                customerDefaultAction.equalsIgnoreCase("viewCustomer")) {
            viewCustomers("From home icon");
        } else if (customerDefaultAction.equalsIgnoreCase("addCustomer") && !AppUtils.isViewOnlyUser(getApplicationContext())) {
            addCustomer("From home icon");
        } else {
            showActionDialog("customer_action", 2L);
        }
    }

    /**
     * Like most icon handlers below, this needs a tag on the clicked view, because the tag text
     * becomes the screen title.
     */
    public void onEmployeesChatButtonClick(View view) {
        AppUtils.trackEvent("actionClick","chats", "From home icon", getClass().getSimpleName());
        // The messaging connection is started before the chat screen opens.
        new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(), false).execute(new String[0]);
        Intent intent = new Intent(this, EmployeesChatActivity.class);
        intent.putExtra("title", view.getTag().toString());
        // SINGLE_TOP reuses the chat screen if it is already on top instead of stacking a
        // duplicate.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onFormsButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "formSpecs","From home icon", getClass().getSimpleName());
        Intent intent = AdvancedFormsActivity.createIntent(this, AdvancedFormsActivity.StartTab.ALL, 0L);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onHelpButtonClick(View view) {
        AppUtils.trackEvent("actionClick","help", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onHolidaysButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "holiday","From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, HolidaysActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onInvitationsButtonClick(View view) {
        AppUtils.trackEvent("actionClick","workflow", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, WorkAndActionInvitationsActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * View-only users and users with no stored job action always get the job list. A stored value
     * other than "viewJobs" or "addJob" opens the action chooser. Matching ignores case.
     */
    public void onJobsButtonClick(View view) {
        boolean hasCustomerDefaultAction = preferences.hasSetting("job_default_action_key");
        if (!AppUtils.isViewOnlyUser(getApplicationContext()) && hasCustomerDefaultAction) {
            String customerDefaultAction = preferences.getString("job_default_action_key", "");
            if (customerDefaultAction.equalsIgnoreCase("viewJobs")) {
                viewJobs("From home icon");
            } else if (customerDefaultAction.equalsIgnoreCase("addJob")) {
                addJob("From home icon");
            } else {
                showActionDialog("job_action", 12L);
            }
        } else {
            viewJobs("From home icon");
        }
    }

    public void onKnowledgeBaseButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "knowledgebase", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, ArticlesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onLocationsButtonClick(View view) {
        AppUtils.trackEvent("actionClick","locations", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, LocationsActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onMessagesButtonClick(View view) {
        AppUtils.trackEvent("actionClick","message", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("title", view.getTag().toString());
        startActivity(intent);
    }

    public void onMyEffortButtonClick(View view) {
        AppUtils.trackEvent("actionClick","help", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, MyEffortActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item, so the home button opens the drawer
        // before the finish() case below is reached.
        if (drawerFragment.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case R.id.sync:
                // When offline, only a toast is shown. The menu and sync status are left
                // untouched.
                if (AppUtils.isNetworkAvailable(context)) {
                    if (AppUtils.canStartSync(getApplicationContext())) {
                        showSyncProgress(false);
                    } else {
                        AppUtils.startSync(getApplicationContext());
                    }
                    supportInvalidateOptionsMenu();
                    showSyncStatus(true);
                } else {
                    Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Reached even after sync or home is handled, so the superclass also sees every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Both receivers are registered in onResume. Keep registration and unregistration paired
        // across these two callbacks.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
        try {
            // A thrown IllegalArgumentException is swallowed so onPause always goes on to stop
            // location updates.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Location updates are removed before disconnecting, because removal needs a connected
        // client.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, (LocationListener) this);
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerFragment != null) {
            // Restores the drawer toggle state once the activity views are fully created.
            drawerFragment.syncState(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Also runs from onCreate, so on a first launch this task runs twice.
        new CheckoutTipTask().execute(new Void[0]);
    }

    public void onReportsButtonClick(View view) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.trackEvent("actionClick", "reports","From home icon", getClass().getSimpleName());
            Intent intent = new Intent(this, MobileReportsActivity.class);
            intent.putExtra("title", view.getTag().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Toast.makeText(context, "Your internet connetion appears to be offline.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);
        // Only request code 5 gets the extra location-permission handling. Every result goes
        // through the general handler first.
        if (requestCode == 5) AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        supportInvalidateOptionsMenu();
        // onResume follows onRestart and starts the same task, so after a restart it runs twice.
        new HomeItemsLoadTask().execute(new Void[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sync progress messages arrive on this action and are shown by MessageReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
        AppUtils.updateCurrentActivity(this);
        EffortApplication.activityResumed();
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }

        new TaskLoader().execute(new Void[0]);
        new NavigationTask().execute(new Void[0]);
        connectGoogleApi();
        AppUtils.onHomeResumed(context);
        AppUtils.updateHomeBadges(context);


        // Every action the actionReceiver handles must be added here. An action left out is never
        // delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshAction);
        intentFilter.addAction("test");
        intentFilter.addAction("time");
        intentFilter.addAction("connected");
        intentFilter.addAction("actionLocationCancel");

        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter);
        showSyncStatus(Boolean.valueOf(false));
        supportInvalidateOptionsMenu();

        AppUtils.checkHomeAlerts(context);
        new HomeItemsLoadTask().execute(new Void[0]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onSettingsButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "settings","From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onTravelHistoryButtonClick(View view) {
        AppUtils.trackEvent("actionClick","travelHistory", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, TravelHistoryActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onUnsyncedItemsClick(View view) {
        Intent intent = new Intent(context, PendingTasksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * flagTen holds the working state as stored before this click. The checks below depend on it.
     */
    public void onWorkButtonClick(View view) {
        captureImageAtStartWork = preferences.getBoolean("captureImageAtStartWork", false);
        AppUtils.trackEvent("actionClick","stopwork and startwork", "From home icon", getClass().getSimpleName());
        boolean hasApprovedLeave = leaveStore.isOnApprovedLeaveToday();
        boolean hasPendingLeave = leaveStore.isOnPendingLeaveToday();
        flagTen = preferences.getBoolean("working", false);
        // View-only users and users who may not change work status get no response at all, and the
        // toggle is left as it is.
        if (!AppUtils.canChangeWorkStatus(context) || AppUtils.isViewOnlyUser(getApplicationContext())) {
            return;
        }
        // The toggle is set from the stored state, not from the click itself.
        updateToggle(flagTen ? true : false);
        // The leave warning applies only when starting work. A pending leave takes priority over
        // an approved one when choosing the message.
        if ((hasPendingLeave || hasApprovedLeave) && !flagTen) {
            String message = hasPendingLeave ? getString(R.string.start_work_dialog_applied_leave) : getString(R.string.start_work_dialog_on_leave);
            confirmWorkUpdate(true, message);
            return;
        } else {
            // Without a leave conflict, the change goes through location capture.
            new LocationCaptureTask().execute(new Void[0]);
        }
    }

    /**
     * Receives sync progress broadcasts. Only a non-empty "msg" extra is shown, and any exception
     * is swallowed so a bad broadcast cannot crash the screen.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("msg")) {
                    String message = intent.getStringExtra("msg");
                    // The sync status is reset only when no snackbar is currently showing, so a
                    // visible message is not cut off.
                    if (!snackbar.isShowing()) {
                        showSyncStatus(Boolean.valueOf(false));
                    }
                    if (!TextUtils.isEmpty(message)) {
                        snackbar.showMessage("" + message);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sync starts only when both location and network are available. In any other case the screen
     * goes back.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The location check runs on the background thread. The network check runs later, on
            // the UI thread, in onPostExecute.
            locationAvailable = AppUtils.isLocationEnabled(context,false);
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            if(locationAvailable&&isNetworkAvailable){
                showSyncProgress(Boolean.TRUE);
                return;
            }
            goBack();
        }
    }

}
