/*
 * Runs the agenda screen. It shows a sectioned grid of current, upcoming and past items or, when
 * the by-date view is off, map markers for jobs and works, plus banners for pending sync, drafts,
 * nearby items and invitations. The start/stop work switch leads through startSignInOutCapture to
 * a location capture that returns on request 123, where onActivityResult saves the record, asks to
 * confirm, asks for a reason or opens a sign-in/out form answered on request 1 or 2. The
 * SettingsCache keys "working" and "startWorkForId" link the switch, the start record and its
 * saved locations. AgendaLoadTask reloads data in the background, and a shared static
 * GoogleApiClient supplies location.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.adapter.AgendaAdapter;
import in.dorsanex.adapter.SectionedAdapter;
import in.dorsanex.common.TipManager;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SpecialWorkingHourStore;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.TodoDto;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AgendaActivity extends ThemedActivity implements
        CompoundButton.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnMapReadyCallback, OnResultListener, ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Refreshable2 {

    /**
     * Shared across instances through the static field. connectGoogleApi creates it once and
     * re-registers this activity's callbacks; onPause disconnects it and unregisters them, so
     * connection callbacks only reach a resumed screen.
     */
    public static GoogleApiClient apiClient;
    /**
     * High-accuracy request every 10 s (10 * 1000 ms) with a 16 ms fastest interval. It is used
     * both for fused location updates and for the settings check built in onConnected.
     */
    private final static LocationRequest locationRequest = LocationRequest.create().setInterval(10 * 1000L)
            .setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Registered in onResume and unregistered in onPause. It resets the switch on a location
     * cancel, refreshes work status on the home refresh action, and updates the sync snackbar text
     * from a "msg" extra.
     */
    private SyncStatusReceiver syncStatusReceiver = new SyncStatusReceiver();
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat shortDateFormat;
    /**
     * Home screen icon configuration, read in onCreate and read again by AgendaLoadTask.
     * showAddMenu and loadWorkStatusLabels both scan its visible type-3 entries, whose item id
     * selects an action.
     */
    List<HomeScreenIconDto> homeIcons = new ArrayList<>();
    /**
     * Text beside the switch when not working. It starts from a string resource and
     * loadWorkStatusLabels may replace it with part of a home icon label.
     */
    private String startWorkText;
    private SpecialWorkingHourStore specialHourStore;
    private JobsDao jobsDao;
    private Toolbar toolbar;
    private TextView emptyView;
    private Context context;
    private GridLayoutManager gridLayoutManager;
    private AgendaAdapter agendaAdapter;
    private ProgressBar progressSpinner;
    private LinearLayout pendingTracksLayout;
    private Button syncPendingTracksButton;
    private LinearLayout draftsLayout;
    private Button draftItemsButton;
    private Button syncPendingItemsButton;
    private View draftItemsDivider;
    private View syncPendingItemsLine;
    CustomerRepository customerRepository;
    private Button nearbyButton;
    private View nearbyLine;
    WorksDao worksDao;
    private boolean showNearby;
    private Button pendingWorkInvitationsButton;
    private View pendingWorkInvitationsLine;
    private Button pendingJobInvitationsButton;
    private View pendingJobInvitationsLine;
    private String jobLabel;
    private String workLabel;
    private SupportMapFragment mapFragment;
    private AgendaFragment agendaFragment;
    private DrawerFragment drawerFragment;
    private SwitchCompat startWorkSwitch;
    private TextView startWorkTimeText;
    private TextView startStopLabel;
    private String stopWorkText;
    /**
     * resultCount, totalLat and totalLng are reset at the start of loadAgendaCursor and increased
     * once for each marker it places.
     */
    private int resultCount;
    private Double totalLat = 0.0;
    private Double totalLng = 0.0;
    private GoogleMap googleMap;
    /**
     * Markers currently on the map. loadAgendaCursor removes and clears them before adding new
     * ones, and applyResults fits the camera around them.
     */
    List<Marker> mapMarkers = new ArrayList<>();
    /**
     * Set by openDayPlanVisibility from the home icon store. The switch, its label and the start
     * time show only when this, startStopLabelVisible and startStopEnabled are all true.
     */
    private boolean startStopIconVisible;
    private boolean startStopLabelVisible;
    private StartWorkRepository startWorkRepo;

    private EmployeeRepository employeeRepo;
    private SettingsCache settings;
    private LeaveDao leaveDao;
    /**
     * True shows the dated list with the map fragment hidden; false shows the map and lets
     * loadAgendaCursor place markers. The value mirrors the "showTodoByDate" setting, which is
     * stored as a string.
     */
    boolean showTodoByDate;
    private StringCallback stringCallback;
    private StatusFragment statusFragment;
    AlertDialog checkInDialog;
    private boolean startStopEnabled;
    private EntityStore entityStore;
    private TextView syncStatusText;
    private Snackbar syncSnackbar;
    /**
     * Location from the last request 123 capture. It is kept so the later form results (requests 1
     * and 2) can attach it to the start or stop record.
     */
    CheckInLocation checkInLocation;
    /**
     * Forwarded on the selfie start-work path; recordLocationSample is called only when it is
     * non-null.
     */
    Location pendingLocation;
    private Long signInRecordId;
    FormDao formDao;
    /**
     * Icons listed in the add menu, in display order. The click handler indexes this array by the
     * chosen position, so it must match the labels from getItemLabels one for one.
     */
    private Object[] dialogItems;
    /**
     * Cell information from the request 123 capture. It is kept alongside checkInLocation for the
     * start or stop step that follows, which may come only after a form returns.
     */
    List<NeighboringCellInfo2> neighboringCells = new ArrayList<>();
    public Location lastLocation;
    private DrawerLayout drawerLayout;
    private OnResultListener resultListener;
    private AssignedRouteStore assignedRouteStore;
    private InvitationDao invitationDao;
    /**
     * The sign-in and sign-out flags, form unique ids and form ids are filled by
     * loadSignInSettings and loadSignOutSettings right before the request 123, 1 and 2 results
     * read them.
     */
    private boolean signInActivityVisible;
    private int formOnSignInSignOut;
    private String signInFormUniqueId;
    private boolean signOutActivityVisible;
    private String signOutFormUniqueId;
    private Long signInFormId;
    private Long signOutFormId;
    /**
     * Id of the selfie captured with the start-work location. A value of 0 means no media, and
     * then no media id is set on the start record.
     */
    Long mediaId = 0l;
    LocationsDao locationsDao;
    /**
     * Snapshot of the "working" setting taken in onWorkButtonClick. startSignInOutCapture and the
     * request 123 result read it to choose between sign in and sign out, so they act on the state
     * at the moment the switch was touched.
     */
    boolean isWorking;
    boolean mediaCaptured = false;
    /**
     * Read in onWorkButtonClick. It decides whether the capture asks for a selfie and whether the
     * request 123 and request 1 results take the media path.
     */
    private boolean captureImageAtStartWork;
    String mediaPath = null;
    /**
     * A value of 2 makes openDayPlan open the month planner; any other value opens the day plans
     * calendar.
     */
    private int dailyPlanType;
    private HomeScreenIconStore homeIconStore;
    private String jobPluralLabel;
    private Long signOutRecordId;
    private RecyclerView recyclerView;

    FormSpecDao formSpecDao;

    /**
     * Gate for screens that need started work. When "startWorkMandatoryForActivities" is on and
     * "working" is off, only a toast is shown and the intent is dropped.
     */
    private void startActivityIfWorking(Intent intent) {
        boolean startWorkMandatoryForActivities = settings.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = settings.getBoolean("working", false);

        if (startWorkMandatoryForActivities && !isWorking) {
            Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Keeps the switch on while the dialog is up. Only "Sign out" turns it off and calls stopWork
     * with the captured location and cells; touching outside the dialog does not dismiss it.
     */
    private void confirmStopWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> neighboringCells) {
        setWorkSwitchState(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(AgendaActivity.this);
        builder.setTitle("Confirmation").setMessage(getString(R.string.stop_work_dialog))
                .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setWorkSwitchState(false);
                        stopWork(checkInLocation, neighboringCells, null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setWorkSwitchState(true);
                    }
                }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Creates and saves a new dirty start record stamped now, then stores its local id under
     * "startWorkForId" so stopWork and later location saves find it. The save must come first
     * because the local id comes from it. The location, if any, is tagged with purpose 50 and that
     * id, and each neighboring cell gets the saved location id when one exists.
     */
    private final void startWork(CheckInLocation locationExtra, ArrayList<NeighboringCellInfo2> neighboringCells, Long recordId) {

        StartWorkStopWorkLocation startWorkToday = new StartWorkStopWorkLocation();
        startWorkToday.setDirty(true);
        startWorkToday.setStartWorkTime(new Date());

        startWorkRepo.save(startWorkToday, null);

        // Stored as a string, while readers use settings.getLong; this must follow the save, or
        // getLocalId would not yet hold the record's id.
        settings.setString("startWorkForId", startWorkToday.getLocalId() + "");

        if (locationExtra != null) {
            locationExtra.setPurpose(50);
            locationExtra.setStartWorkId(startWorkToday.getLocalId());
            locationsDao.saveLocation(locationExtra);
            Long locId = locationExtra.getId();
            if (neighboringCells != null) {
                NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 neighboringCellInfo : neighboringCells) {

                    // Cells are inserted even when the location has no id; they then keep whatever
                    // location id they already carried.
                    if (locId != null) {
                        neighboringCellInfo.setLocationId(locId);
                    }
                    neighboringCellDao.insert(neighboringCellInfo);
                }
            }
        }

        // Flips the working flag and refreshes views, alarms and notifications. The sync is
        // triggered afterward so the new record and location get uploaded.
        onWorkStateChanged();
        AppUtils.triggerSync(getApplicationContext(), "AgendaActivity", true);
    }

    /**
     * Looks up the start record through "startWorkForId" (0 when unset) and stamps its stop time.
     * If no record is found, a fresh record holding only a stop time is saved. The location is
     * tagged with purpose 60 and linked to that record, and optional settings then check out the
     * current customer and work.
     */
    private final void stopWork(CheckInLocation locationExtra, ArrayList<NeighboringCellInfo2> neighboringCells, Long formId) {

        Long startworkId = settings.getLong("startWorkForId", 0l);

        StartWorkStopWorkLocation startWorkToday = startWorkRepo.findById(startworkId);

        if (startWorkToday == null) {
            startWorkToday = new StartWorkStopWorkLocation();
        }
        startWorkToday.setDirty(true);
        startWorkToday.setStopWorkTime(new Date());
        startWorkRepo.save(startWorkToday, null);

        if (locationExtra != null) {
            locationExtra.setPurpose(60);
            locationExtra.setStartWorkId(startWorkToday.getLocalId());
            locationsDao.saveLocation(locationExtra);
            Long locId = locationExtra.getId();
            if (neighboringCells != null) {
                NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 neighboringCellInfo : neighboringCells) {
                    if (locId != null) {
                        neighboringCellInfo.setLocationId(locId);
                    }
                    neighboringCellDao.insert(neighboringCellInfo);
                }
            }
        }

        // Runs before the customer and work checkouts, so those happen with the working flag
        // already flipped.
        onWorkStateChanged();
        settings.getLongOrNull("checkInCustomer");
        if (settings.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
            boolean isLocationCheckMandatory = settings.getBoolean("locationMandatoryCheck", false);
            boolean enableProximityForCustomerCheckOut = settings.getBoolean("enableProximityForCustomerCheckOut", false);
            // The stop location is passed to the customer checkout only when both the mandatory
            // location check and proximity for checkout are on, so the checkout can test distance;
            // otherwise null is passed.
            if (isLocationCheckMandatory && enableProximityForCustomerCheckOut) {
                AppUtils.checkOutCustomer(getApplicationContext(), locationExtra, false, false);
            } else {
                AppUtils.checkOutCustomer(getApplicationContext(), null, false, false);
            }
            // Redraws the tip so that a checked-out customer no longer appears in the tip
            // container.
            refreshTips();
        }
        settings.getLongOrNull("checkInWork");
        // Work checkout is independent of customer checkout and runs without a location.
        if (settings.getBoolean("checkOutWorkOnStopWork", false)) {
            AppUtils.checkOutFromWork(getApplicationContext(), null, false, false);
        }
    }

    /**
     * Places map markers for agenda rows when the map view is active (showTodoByDate false); in
     * list mode it only resets the totals. Column 0 holds the encoded item id, column 1 the entity
     * type and column 2 the subject.
     */
    public void loadAgendaCursor(Cursor calendarCursor) {
        totalLng = 0d;
        totalLat = 0d;
        resultCount = 0;
        if (!showTodoByDate) {

            for (Marker oldMarker : mapMarkers) {
                oldMarker.remove();
            }
            mapMarkers.clear();
            // Iteration begins from the cursor's current position, so a cursor already moved past
            // its rows yields no markers.
            while (calendarCursor.moveToNext()) {
                int entityType = calendarCursor.getInt(1);
                long itemId = calendarCursor.getLong(0);
                String subject = calendarCursor.getString(2);
                // Entity type 1 is a job, 6 is a work; other rows are not shown on the map
                if (entityType == 1) {
                    // Strips the job offset: for example, row id 1000000000000042 gives job id 42.
                    Long id = calendarCursor.getLong(0) - 1000000000000000L;
                    Job job = jobsDao.getJob(id);
                    // Jobs without a latitude get no marker and are not counted.
                    if (job != null && job.getLatitude() != null) {
                        totalLat += job.getLongitude();
                        totalLng += job.getLatitude();
                        resultCount++;
                        LatLng latLng = new LatLng(job.getLatitude(), job.getLongitude());
                        addMapMarker(latLng, job.getTitle(), id, entityType);
                    }
                } else if (entityType == 6) {
                    // Strips the work offset: for example, row id 6000000000000007 gives work id
                    // 7.
                    Long wId = calendarCursor.getLong(0) - 6000000000000000L;
                    String location = worksDao.getLocation(wId);

                    // Work locations are stored as "lat,lng" text; " 12.97, 77.59" splits and
                    // trims to 12.97 and 77.59. Text without a comma throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric part throws
                    // NumberFormatException; neither is caught here.
                    if (!TextUtils.isEmpty(location)) {
                        String[] split = location.split(",");
                        double lat = Double.parseDouble(split[0].trim());
                        double lng = Double.parseDouble(split[1].trim());
                        totalLat += lng;
                        totalLng += lat;
                        resultCount++;
                        LatLng latLng = new LatLng(lat, lng);
                        addMapMarker(latLng, subject, wId, entityType);
                    }
                }
            }
        }
    }


    /**
     * Wires the screen. It caches DAO singletons and settings, binds views and click handlers,
     * chooses whether the agenda or the map fragment is hidden, and sets up settings, reminders
     * and alarms. No agenda data is loaded here; onResume starts AgendaLoadTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.banner);
        ImageView backgroundImage = (ImageView) findViewById(R.id.banner_image);
        applyBackground(headerLayout, backgroundImage);
        startWorkText = getString(R.string.startWorkStopWorkText);
        stopWorkText = getString(R.string.stopWorkText);
        // context, resultListener and stringCallback all point at this activity, so anonymous
        // listeners and AppUtils callbacks reach it.
        context = this;
        resultListener = this;
        homeIconStore = HomeScreenIconStore.getInstance(getApplicationContext());
        homeIcons = homeIconStore.getIcons(true);
        stringCallback = this;
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        settings = SettingsCache.getInstance(getApplicationContext());

        leaveDao = LeaveDao.getInstance(getApplicationContext());
        entityStore = EntityStore.getInstance(getApplicationContext());
        startWorkRepo = StartWorkRepository.getInstance(getApplicationContext());
        employeeRepo = EmployeeRepository.getInstance(getApplicationContext());
        // Read before the fragment choice below; it defaults to the dated list.
        showTodoByDate = settings.getBoolean("showTodoByDate", true);
        invitationDao = InvitationDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        formDao = FormDao.getInstance(getApplicationContext());
        // refreshTips needs settings and customerRepository, which are both set above.
        this.refreshTips();
        EffortApplication.setCurrentScreen(null);
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        dateTimeFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        shortDateFormat = AppUtils.getDateFormat(getApplicationContext());
        specialHourStore = SpecialWorkingHourStore.getInstance(getApplicationContext());

        jobsDao = JobsDao.getInstance(getApplicationContext());

        assignedRouteStore = AssignedRouteStore.getInstance(getApplicationContext());

        settings = SettingsCache.getInstance(getApplicationContext());
        this.formSpecDao = FormSpecDao.getInstance(getApplicationContext());

        startStopLabelVisible = settings.getBoolean("label_startstop_visibility", true);
        startStopEnabled = settings.getBoolean("startStopWork", true);

        jobLabel = settings.getPlainText("label_job_singular", "Job");

        workLabel = settings.getPlainText("label_work_singular", "Work");

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // Hidden until onCreateOptionsMenu sees a sync in progress.
        progressSpinner.setVisibility(View.GONE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        String screenTitle = settings.getPlainText("label_agenda_plural", "Agenda");
        getSupportActionBar().setTitle(screenTitle);
        jobPluralLabel = settings.getPlainText("label_job_plural", "Jobs");

        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText("Loading...");

        agendaFragment = (AgendaFragment) getSupportFragmentManager().findFragmentById(R.id.agendaFragment);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.todoLocationFragment);
        // The map arrives later in onMapReady; until then addMapMarker returns without drawing.
        mapFragment.getMapAsync(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Created without a cursor. AgendaLoadTask later swaps in the merged cursor and wraps this
        // adapter in a SectionedAdapter.
        agendaAdapter = new AgendaAdapter(this, null);

        this.drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.setUp(R.drawable.ic_drawer_agenda, screenTitle, null, this);


        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
        // The status fragment starts hidden, but it is still refreshed on resume and on work state
        // changes.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(statusFragment);
        ft.commit();

        agendaAdapter.setOnItemClickListener(new AgendaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Each item view carries its encoded id as a tag. An id of 0 is ignored; a missing
                // tag would throw when unboxed for the comparison.
                Long id = (Long) v.getTag(R.id.agenda_item_id);
                if (id != 0) {

                    onViewClick(id);
                }
            }

        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddMenu();
            }
        });

        pendingTracksLayout = (LinearLayout) findViewById(R.id.pendingTracksLayout);
        syncPendingTracksButton = (Button) findViewById(R.id.syncPendingTracks);

        syncPendingItemsButton = (Button) findViewById(R.id.syncPendingItems);
        applyButtonTextColor(syncPendingItemsButton);

        draftItemsButton = (Button) findViewById(R.id.draftsFormItems);
        draftsLayout = (LinearLayout) findViewById(R.id.draftsLayout);


        draftItemsDivider = findViewById(R.id.draftFormItemsLine);
        syncPendingItemsLine = findViewById(R.id.syncPendingItemsLine);
        pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
        pendingJobInvitationsLine = findViewById(R.id.pendingJobInvitationsLine);

        syncPendingItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        draftItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DraftFormsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        syncPendingTracksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("pendingTracks", true);
                startActivity(intent);
            }
        });


        nearbyButton = (Button) findViewById(R.id.nearByCustomersWorks);
        nearbyLine = findViewById(R.id.nearByCustomersWorksLine);

        showNearby = settings.getBoolean("showNearby", false);
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        // Mirrors the nearby banner in applyResults, which runs again on every load. Here
        // lastLocation has not yet been set by onLocationChanged.
        if (showNearby) {

            AppUtils.updateLastKnownLocation(lastLocation, getApplicationContext());
            customerRepository.refreshDistancesAndAddresses(lastLocation);
            int pendingWorksNearbyCount = worksDao.countNearbyWorks();
            int pendingCustomersNearbyCount = customerRepository.countCustomersWithinFiveKm();

            // When both counts are positive one combined label is shown; for example, 3 works and
            // 2 customers give "3  Works and 2 Customers NearBy".
            if (pendingWorksNearbyCount > 0 && pendingCustomersNearbyCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(pendingWorksNearbyCount + "  Works and " + pendingCustomersNearbyCount + " Customers NearBy");


            } else if (pendingWorksNearbyCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(pendingWorksNearbyCount + "  Works NearBy");
            } else if (pendingCustomersNearbyCount > 0) {
                nearbyButton.setVisibility(View.VISIBLE);
                nearbyLine.setVisibility(View.VISIBLE);
                nearbyButton.setText(pendingCustomersNearbyCount + "  Customers NearBy");
            } else {
                nearbyButton.setVisibility(View.GONE);
                nearbyLine.setVisibility(View.GONE);
            }

            nearbyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EmployeesMapActivity.class);
                    intent.setAction("showNearBy");
                    startActivity(intent);
                }
            });
        } else {
            nearbyButton.setVisibility(View.GONE);
            nearbyLine.setVisibility(View.GONE);
        }


        pendingWorkInvitationsButton = (Button) findViewById(R.id.pendingWorkInvitations);
        applyButtonTextColor(pendingWorkInvitationsButton);
        pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WorkAndActionInvitationsActivity.class);
                startActivity(intent);
            }
        });

        pendingJobInvitationsButton = (Button) findViewById(R.id.pendingJobInvitations);
        applyButtonTextColor(pendingJobInvitationsButton);
        pendingJobInvitationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JobsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction("pendingInvitations");
                startActivity(intent);
            }
        });

        startWorkSwitch = (SwitchCompat) findViewById(R.id.startWorkStopWork);

        startStopLabel = (TextView) findViewById(R.id.startStopWorkLabel);
        startWorkTimeText = (TextView) findViewById(R.id.startWorkTimeTv);

        // Matches the switch to the stored working flag without firing onCheckedChanged.
        refreshWorkStatusViews();


        // Only one of the two fragments stays visible; the menu's view-by-date and
        // view-by-location items swap them later.
        if (!showTodoByDate) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.hide(agendaFragment);

            ft.commit();
        } else {
            ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mapFragment);

            ft.commit();
        }

        dailyPlanType = settings.getInt("dailyPlanType", 1);

        String agendaLabel = settings.getPlainText("label_agenda_plural", "Agenda");

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(agendaLabel);

        // Returning true consumes every touch, so the collapsing toolbar does not react to touches
        // itself.
        collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        AppUtils.initSettings(context, settings);
        AppUtils.initWorkReminders(context);
        AppUtils.scheduleAlarms(context);
    }


    /**
     * Sets the switch and its label while the listener is detached, so the programmatic change
     * does not call onCheckedChanged and start another capture. true shows the stop label, false
     * the start label.
     */
    private void setWorkSwitchState(boolean isStartWorkEnabled) {
        startWorkSwitch.setOnCheckedChangeListener(null);
        startWorkSwitch.setChecked(isStartWorkEnabled);

        startStopLabel.setText(isStartWorkEnabled ? stopWorkText : startWorkText);
        startWorkSwitch.setOnCheckedChangeListener(this);

    }

    /**
     * Brings the switch, its label and the start time in line with the "working" setting and
     * today's latest start record, then refreshes the status notification. The start time is shown
     * only when working, when a start record with a time exists, and when all three visibility
     * flags are true.
     */
    private void refreshWorkStatusViews() {
        this.openDayPlanVisibility();

        boolean working = settings.getBoolean("working", false);

        startWorkSwitch.setOnCheckedChangeListener(null);
        startWorkSwitch.setChecked(working);
        startWorkSwitch.setOnCheckedChangeListener(this);

        StartWorkStopWorkLocation startWorkToday = startWorkRepo.findLatestStartedToday();
        if (working) {
            startStopLabel.setText(stopWorkText);

            if (startWorkToday != null && startWorkToday.getStartWorkTime() != null) {
                // Formats with a freshly read time format; the text becomes, for example, "Started
                // at: 09:15".
                String startTime = AppUtils.getTimeFormat(getApplicationContext()).format(startWorkToday.getStartWorkTime());
                String startedTime = "Started at: " + startTime;
                startWorkTimeText.setText(Html.fromHtml(startedTime));
                if (startStopIconVisible && startStopLabelVisible && startStopEnabled) {
                    startWorkTimeText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            startStopLabel.setText(startWorkText);
            startWorkTimeText.setVisibility(View.GONE);
        }
        AppUtils.refreshWorkStatusNotification(getApplicationContext());
    }

    /**
     * Shows or hides the switch, its label and the start time together. This depends on whether
     * the home icon store marks item 32 visible and on startStopLabelVisible and startStopEnabled.
     * refreshWorkStatusViews may hide the start time again afterward.
     */
    private void openDayPlanVisibility() {
        startStopIconVisible = homeIconStore.isVisible(32);
        if (startStopIconVisible && startStopLabelVisible && startStopEnabled) {
            startWorkSwitch.setVisibility(View.VISIBLE);
            startStopLabel.setVisibility(View.VISIBLE);
            startWorkTimeText.setVisibility(View.VISIBLE);
        } else {
            startWorkSwitch.setVisibility(View.GONE);
            startStopLabel.setVisibility(View.GONE);
            startWorkTimeText.setVisibility(View.GONE);

        }
    }

    /**
     * Adds one marker whose colour depends on the entity type (1 red, 6 light green, anything else
     * light pink) and records it in mapMarkers for later removal and bounds fitting. It does
     * nothing until onMapReady has supplied the map.
     */
    void addMapMarker(LatLng position, String msg, Long id, int entityType) {
        if (googleMap == null) return;
        int resId;
        if (entityType == 1) {
            resId = R.drawable.red_marker;
        } else if (entityType == 6) {
            resId = R.drawable.light_green_marker;
        } else {
            resId = R.drawable.light_pink_marker;
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);

        MarkerOptions options = new MarkerOptions().title(msg).position(position).icon(icon);
        Marker marker = googleMap.addMarker(options);
        mapMarkers.add(marker);

        // The info window listener is replaced for every marker and has an empty body, so tapping
        // an info window has no effect.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });
    }

    public void onViewClick(long id) {
        // Item ids carry the entity type as an offset: jobs, leaves, route plans, works, day plans
        Intent intent;
        // Bounds are exclusive. An id exactly on an offset, such as 5000000000000000, and any id
        // from 2000000000000000 to 4000000000000000 reach the final else and open nothing.
        if (id > 1000000000000000L && id < 2000000000000000L) {
            intent = new Intent(this, JobActivity.class);
            intent.putExtra("_id", id - 1000000000000000L);
        } else if (id > 4000000000000000L && id < 5000000000000000L) {
            intent = new Intent(this, LeaveActivity.class);
            intent.putExtra("_id", id - 4000000000000000L);
        } else if (id > 5000000000000000L && id < 6000000000000000L) {
            intent = new Intent(this, RoutePlanDetailActivity.class);
            intent.putExtra("_id", id - 5000000000000000L);
        } else if (id > 6000000000000000L && id < 7000000000000000L) {
            // Works take their own path: the work spec id is looked up so that WorkActivity opens
            // read-only (editMode false) for the right spec.
            long workId = id - 6000000000000000L;
            AppUtils.trackEvent("actionClick", "viewWork", "From agenda", getClass().getSimpleName());
            Long workSpecId = worksDao.getWorkSpecIdOf(Long.valueOf(workId));
            Intent workIntent = new Intent(this, WorkActivity.class);
            workIntent.putExtra("editMode", false);
            workIntent.putExtra("workSpecId", workSpecId);
            workIntent.putExtra("_id", workId);
            startActivityIfWorking(workIntent);
            return;
        } else if (id > 7000000000000000L) {
            AppUtils.trackEvent("actionClick", "viewDayPlan", "From agenda", getClass().getSimpleName());
            intent = new Intent(this, MonthPlansActivity.class);
            intent.putExtra("_id", id - 7000000000000000L);
        } else {
            return;
        }
        startActivityIfWorking(intent);
    }

    /**
     * Entry point for the switch. The stored state decides between sign in and sign out; the
     * actual change is saved only after the location capture.
     */
    public void onWorkButtonClick(View view) {
        // Kept in a field because startSignInOutCapture and the request 123 result both read it.
        captureImageAtStartWork = settings.getBoolean("captureImageAtStartWork", false);
        AppUtils.trackEvent("actionClick", "stopwork and startwork", "From home icon", getClass().getSimpleName());
        int locationServiceSignInOut = settings.getInt("locServSignInOut", Integer.parseInt("1"));
        boolean hasApprovedLeave = leaveDao.isOnApprovedLeaveToday();
        boolean signInActiveVisble = settings.getBoolean("signInActivitiyVisibility", false);
        int selection = this.settings.getInt("startWorkReasonRequired", 0);
        boolean hasPendingLeave = leaveDao.isOnPendingLeaveToday();
        isWorking = this.settings.getBoolean("working", false);
        // When location is off or sync is blocked, the method returns without touching the switch
        // or starting anything.
        if (AppUtils.isLocationEnabled(context) && !AppUtils.isSyncBlocked(this.getApplicationContext())) {
            // Puts the switch back to the stored state, so it only changes once a start or stop is
            // actually saved.
            if (isWorking) {
                this.setWorkSwitchState(true);

            } else {
                this.setWorkSwitchState(false);
            }
            // Starting work on a day with a pending or approved leave asks first. Passing true
            // makes "Yes" go on to startSignInOutCapture, and the message differs for pending
            // versus approved leave.
            if ((hasPendingLeave || hasApprovedLeave) && !isWorking) {
                confirmWorkUpdate(true, this.getString(hasPendingLeave ? R.string.start_work_dialog_applied_leave : R.string.start_work_dialog_on_leave));
            } else {
                startSignInOutCapture();
            }
        }
    }

    /**
     * Same sequence as startWork, but it completes the record prepared in case 123 (a new one if
     * it is gone) and also stores the captured media. A recordId of 0 means no media, and then no
     * media id is set. A null recordId would throw on unboxing.
     */
    private void startWorkWithDetails(CheckInLocation location, ArrayList<NeighboringCellInfo2> neighboringCells, Long recordId, String localImageId, Long startWorkRecord) {

        StartWorkStopWorkLocation startWorkToday = startWorkRepo.findById(settings.getLong("startWorkForId", 0l));
        if (startWorkToday == null) {
            startWorkToday = new StartWorkStopWorkLocation();
        }
        startWorkToday.setDirty(true);
        startWorkToday.setStartWorkTime(new Date());
        if (recordId != 0L) {
            startWorkToday.setStartWorkMediaId(recordId);
        }
        startWorkToday.setLocalMediaPath(localImageId);
        startWorkRepo.save(startWorkToday, null);
        // Rewritten so that a replacement record created above becomes the one stopWork will find.
        settings.setString("startWorkForId", startWorkToday.getLocalId() + "");
        if (location != null) {
            location.setPurpose(50);
            location.setStartWorkId(startWorkToday.getLocalId());
            locationsDao.saveLocation(location);
            Long locId = location.getId();
            if (neighboringCells != null) {
                NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 neighboringCellInfo : neighboringCells) {
                    if (locId != null) {
                        neighboringCellInfo.setLocationId(locId);
                    }
                    neighboringCellDao.insert(neighboringCellInfo);
                }
            }
        }
        onWorkStateChanged();
        AppUtils.triggerSync(getApplicationContext(), "AgendaActivity", true);
    }

    /**
     * Keeps the switch off while asking. "Sign in" with no captured location restarts the capture;
     * otherwise it starts work with the checkInLocation field and the given cells.
     */
    private void confirmStartWork(final CheckInLocation location, final ArrayList<NeighboringCellInfo2> neighboringCells) {
        setWorkSwitchState(false);
        leaveDao.isOnApprovedLeaveToday();
        leaveDao.isOnPendingLeaveToday();
        String dialogMsg = this.getString(R.string.start_work_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(AgendaActivity.this);
        builder.setTitle("Confirmation").setMessage(dialogMsg).setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface signinDialog, int selection) {

                if (location == null) {
                    startSignInOutCapture();
                    return;
                }
                startWork(checkInLocation, neighboringCells, null);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkSwitchState(false);
            }
        }).show().setCanceledOnTouchOutside(false);

    }


    /**
     * Confirmation shown before starting work on a leave day. With isWorking true, "Yes" turns the
     * switch on and runs the location capture; with false it asks for a start-work update through
     * requestStartWork, whose "performStartWorkUpdate" answer reaches onString. "No" leaves the
     * switch off.
     */
    private void confirmWorkUpdate(final boolean isWorking, String dialogMsg) {
        setWorkSwitchState(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(AgendaActivity.this);
        builder.setTitle("Confirmation").setMessage(dialogMsg).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                if (isWorking) {
                    setWorkSwitchState(true);

                    startSignInOutCapture();

                } else {

                    AppUtils.requestStartWork(AgendaActivity.this, stringCallback, "performStartWorkUpdate", null, null, 0l, null);
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWorkSwitchState(false);
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void clear2() {
        // Acts only while HomeActivity.isRunning is set. A connected shared client is reconnected;
        // a missing one is built with this activity as listener. A client that exists but is not
        // connected falls through to connect(), and onConnected then runs the settings check
        // because the flag is still set.
        if (HomeActivity.isRunning) {
            if (apiClient != null) {
                Log.d("google", apiClient.isConnected() + "");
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
    }

    /**
     * Builds the shared client on first use with the application context. On later resumes it
     * re-registers this activity's callbacks, which onPause removed, and then connects unless the
     * client is already connected or connecting.
     */
    private void connectGoogleApi() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        } else if (!apiClient.isConnectionCallbacksRegistered(this)) {
            apiClient.registerConnectionCallbacks(this);
            apiClient.registerConnectionFailedListener(this);
        }
        if (apiClient != null) {
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }


    /**
     * Builds the extras for LocationCaptureActivity and starts it for request 123, where
     * onActivityResult continues the start or stop. With the near-work-location check on, the
     * employee's stored location becomes the only proximity target.
     */
    private void startSignInOutCapture() {
        int selectedTrackType = settings.getInt("empTrackTypeId", 2);
        final boolean isLocationCheckMandatory = settings.getBoolean("nearWorkLocationMandatoryCheck", false);
        int startWorkReasonRequired = settings.getInt("startWorkReasonRequired", 0);
        int locationServiceSignInOut = settings.getInt("locServSignInOut", Integer.parseInt("1"));
        int proximityRadius = settings.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
        List<LatLng> locationList = new ArrayList<>();
        if (isLocationCheckMandatory) {
            Employee employee = employeeRepo.getEmployeeByEmpId(settings.getLong("employeeId", 0l));
            // Without a stored work location the proximity check cannot run, so the switch is
            // reset to the cached working state and no capture starts.
            if (employee == null || (employee.getLatitude() == null || employee.getLongitude() == null)) {

                Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                startWorkSwitch.setChecked(isWorking);
                return;
            } else {

                Double lat = employee.getLatitude();
                Double lng = employee.getLongitude();

                // A coordinate of exactly 0.0 on either axis counts as unset and leaves the target
                // list empty.
                if (lat != 0.0 && lng != 0.0) {
                    locationList.add(new LatLng(lat, lng));
                }
            }
        }

        // The same setting read above as an int is passed on here as text.
        String reqLocAccuracy = settings.getString("locServSignInOut", "1");

        String signOutFormSpecUniqueId = settings.getString("signOutFormSpecUniqueId", "");
        Long signOutFormId = formSpecDao.findActiveIdByUniqueId(signOutFormSpecUniqueId);

        String signInFormSpecUniqueId = settings.getString("signInFormSpecUniqueId", "");
        Long signInFormId = formSpecDao.findActiveIdByUniqueId(signInFormSpecUniqueId);
        int formOnSignInSignOut = settings.getInt("formOnSignInSignOut", 0);


        Intent intent = LocationCaptureActivity.createIntent(this.getApplicationContext());
        Bundle extras = new Bundle();
        extras.putInt("trackingType", selectedTrackType);
        extras.putString("key_reqLocAccuracy", reqLocAccuracy);
        extras.putBoolean("useAvailableLocations", AppUtils.shouldUseAvailableLocations(settings));
        extras.putBoolean("isLocationCheckMandatory", isLocationCheckMandatory);
        String checkText = isWorking ? "sign out" : "sign in";
        extras.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + checkText);
        extras.putBoolean("signInOrSignOut", isWorking);
        boolean showMapDialog = true;
        // When locServSignInOut is 1 the capture always gets showDialog true. Otherwise a sign-out
        // shows the dialog only when a sign-out form is configured and active. A sign-in sets
        // showDialog only when a sign-in form is active or a reason is required; in other cases
        // the extra is left out.
        if (locationServiceSignInOut != 1) {
            if (isWorking) {
                if (formOnSignInSignOut != 0 && signOutFormId != null) {
                    showMapDialog = true;
                } else {
                    showMapDialog = false;
                }
                extras.putBoolean("showDialog", showMapDialog);

            } else {
                if (formOnSignInSignOut != 0 && signInFormId != null || startWorkReasonRequired != 0) {
                    showMapDialog = true;
                    extras.putBoolean("showDialog", showMapDialog);
                }
            }

        } else {
            showMapDialog = locationServiceSignInOut == 1;
            extras.putBoolean("showDialog", showMapDialog);
        }


        boolean showSelfieActivity;
        // No selfie is taken on sign-out when a sign-out form is active or available locations are
        // used. In every other case, including other sign-outs, captureImageAtStartWork decides.
        if (formOnSignInSignOut != 0 && signOutFormId != null && isWorking
                || isWorking && AppUtils.shouldUseAvailableLocations(settings)) {
            showSelfieActivity = false;
        } else {
            showSelfieActivity = captureImageAtStartWork;
        }
        extras.putBoolean("captureSelfie", showSelfieActivity);


        // The list is empty when the proximity check is off or the work location is 0.0; it is
        // passed as a Serializable ArrayList.
        extras.putSerializable("LAT_LNG", (Serializable) locationList);
        extras.putBoolean("checkOutInCheckInLocation", false);
        extras.putBoolean("forceCheckIn", false);
        extras.putInt("proximityRadius", proximityRadius);

        intent.putExtras(extras);

        startActivityForResult(intent, 123);
    }


    /**
     * Toggles the stored "working" flag from its current value, so callers must call it exactly
     * once per start or stop. When the flag is now on, the auto stop is scheduled at the day's end
     * time; when it is off, work reminders are cancelled. The status fragment refreshes last.
     */
    private void onWorkStateChanged() {
        boolean isWorking = settings.getBoolean("working", false);
        boolean isTrackingAlreadyActive = AppUtils.isTrackingActive(getApplicationContext());
        // Written as text; for example, with "working" false the stored value becomes "true".
        settings.setString("working", (isWorking ? "false" : "true"));
        // Comparing tracking state before and after the flip means alarms and tracking restart
        // only when the flip actually changed that state.
        if (isTrackingAlreadyActive != AppUtils.isTrackingActive(getApplicationContext())) {
            EffortApplication.rescheduleAlarms();
            EffortApplication.restartLocationTracking();
        }

        refreshWorkStatusViews();
        AppUtils.refreshSyncState(getApplicationContext());
        if (settings.getBoolean("working", false)) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and selects that day's
            // working hours.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            WorkingHour workingHour = WorkingHoursDao.getInstance(getApplicationContext()).getWorkingHoursSummary(day);
            // Without an end time for today, no auto stop is scheduled and reminders are left as
            // they are.
            if (workingHour != null && workingHour.getEndTime() != null) {
                Date endTime = workingHour.getEndTime();
                AppUtils.scheduleAutoStop(context, endTime.getTime());
                AppUtils.initWorkReminders(getApplicationContext());
                // work started: the start-work reminder (StopWorkAlarmReceiver's notification 0) is done with
                AppUtils.cancelNotification(0, getApplicationContext());
            }

        } else {
            AppUtils.cancelWorkReminder(getApplicationContext());
            // work stopped: a posted stop-work reminder (StopWorkAlarmReceiver's notification 0) is done with
            AppUtils.cancelNotification(0, getApplicationContext());
        }
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the work switch is handled. setWorkSwitchState, refreshWorkStatusViews and
        // resetWorkSwitch detach the listener first, so their changes do not arrive here.
        switch (buttonView.getId()) {
            case R.id.startWorkStopWork:
                onWorkButtonClick(buttonView);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering throws IllegalArgumentException when the receiver was not registered, and
        // that exception is swallowed.
        EffortApplication.activityPaused(this);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(syncStatusReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
        // Location updates are removed and the client disconnected only when connected. The
        // callbacks are removed in any case so that the next resumed screen registers its own.
        if (apiClient != null) {
            if (apiClient.isConnected()) {

                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
        }
    }

    /**
     * Registers the receiver for the sync, location-cancel and home-refresh actions, reconnects
     * location, reloads the agenda in the background, and refreshes the status views and menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        intentFilter.addAction("actionLocationCancel");
        intentFilter.addAction(HomeActivity.refreshHomeAction);
        LocalBroadcastManager.getInstance(context).registerReceiver(syncStatusReceiver, intentFilter);
        AppUtils.checkPlayServices(this);
        EffortApplication.activityResumed();
        jobsDao.updateTreeDirtyFlags();
        this.refreshTips();
        connectGoogleApi();
        new AgendaLoadTask().execute();
        statusFragment.refreshStatus();
        refreshWorkStatusViews();
        // false means not from the menu, so the snackbar appears whenever a sync is running,
        // whatever the dialog setting says.
        showSyncStatus(false);

        supportInvalidateOptionsMenu();
        AppUtils.resumeTracking(context);
        AppUtils.requestMediaSync(context);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerFragment.syncState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * While HomeActivity.isRunning is set, only the location settings check runs, and its result
     * goes to onResult. Otherwise location updates start, provided the client is
     * connected and location permissions are granted.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (HomeActivity.isRunning) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                    addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            PendingResult result =
                    LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

            // The result arrives in onResult(Result), which may open the resolution dialog for
            // request 456.
            result.setResultCallback(this);
        } else if (apiClient != null && apiClient.isConnected()
                && AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
        // Cleared after the first connection, so later connections request location updates
        // instead of checking settings.
        HomeActivity.isRunning = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only cached; the nearby counts read it on the next load.
        lastLocation = location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handles the location settings check. For RESOLUTION_REQUIRED the system dialog opens only if
     * location is actually off, and its answer returns to onActivityResult as request 456; other
     * status codes are ignored.
     */
    @Override
    public void onResult(Result locationSettingsResult) {

        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but could be fixed
                // by showing the user a dialog.
                try {
                    if (!AppUtils.isLocationEnabled(this, false)) {
                        status.startResolutionForResult(this, 456);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

    }

    /**
     * Rebuilt on every supportInvalidateOptionsMenu. Check marks follow the stored settings, the
     * sync icon marks pending items, and during a sync the sync item is hidden in favour of the
     * spinner. It also re-reads the two switch visibility flags for the next
     * refreshWorkStatusViews.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agenda, menu);
        MenuItem showCompleted = menu.findItem(R.id.showCompleted);
        MenuItem viewByDate = menu.findItem(R.id.view_by_date);
        MenuItem viewByLocation = menu.findItem(R.id.view_by_location);

        showCompleted.setChecked(settings.getBoolean("showCompletedItemsForTodoMenu", true));

        if (settings.getBoolean("showTodoByDate", true)) {
            viewByDate.setChecked(true);
            viewByLocation.setChecked(false);
        } else {
            viewByDate.setChecked(false);
            viewByLocation.setChecked(true);
        }
        int cnt = AppUtils.countPendingItems(getApplicationContext(), false);

        if (cnt > 0) {
            MenuItem syncMenuItem = menu.findItem(R.id.sync);
            syncMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
        } else {
            MenuItem syncMenuItem = menu.findItem(R.id.sync);
            syncMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
        }
        if (AppUtils.isSyncInProgress(getApplicationContext())) {
            menu.findItem(R.id.sync).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            // The sync item is also hidden while the drawer is open.
            menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
            progressSpinner.setVisibility(View.GONE);

            if (syncSnackbar != null) {
                if (syncSnackbar.isShown()) {
                    syncSnackbar.dismiss();
                }
            }
        }
        startStopLabelVisible = settings.getBoolean("label_startstop_visibility", true);
        startStopEnabled = settings.getBoolean("startStopWork", true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the app icon touch first
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }

        // The view items store the setting, swap fragment visibility and reload; the toggles flip
        // their string settings and reload. Every branch still falls through to the superclass
        // result.
        switch (item.getItemId()) {
            case R.id.view_by_date: {
                settings.setString("showTodoByDate", "true");
                // Re-read through getBoolean so the field matches exactly what was stored.
                showTodoByDate = settings.getBoolean("showTodoByDate", true);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(mapFragment);
                ft.show(agendaFragment);
                ft.commit();
                supportInvalidateOptionsMenu();
                new AgendaLoadTask().execute();
                break;
            }

            case R.id.view_by_location: {
                settings.setString("showTodoByDate", "false");
                showTodoByDate = settings.getBoolean("showTodoByDate", true);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(agendaFragment);
                ft.show(mapFragment);
                ft.commit();
                supportInvalidateOptionsMenu();
                new AgendaLoadTask().execute();
                break;
            }


            case R.id.sync:
                showSyncStatus(true);
                AppUtils.trackEvent("menuActionClick", "sync", "From agenda", getClass().getSimpleName());
                supportInvalidateOptionsMenu();
                // With auto sync on, the sync is left to run by itself and only the progress
                // screen is offered, if enabled; otherwise a sync starts now.
                if (AppUtils.isAutoSyncEnabled(getApplicationContext())) {
                    showSyncProgress();
                } else {
                    AppUtils.startSync(getApplicationContext());
                }

                break;
            case R.id.applyForLeave:
                AppUtils.trackEvent("menuActionClick", "addLeave", "From agenda", getClass().getSimpleName());
                Intent intentLeaveActivity = new Intent(AgendaActivity.this, LeaveActivity.class);
                intentLeaveActivity.putExtra("_id", 0L);
                this.startActivityIfWorking(intentLeaveActivity);
                break;
            case R.id.markAllJobsAsRead:
                AppUtils.trackEvent("menuActionClick", "markAsRead", "From agenda", getClass().getSimpleName());
                jobsDao.updateReadForCheckedJobTypes(true);
                new AgendaLoadTask().execute();
                break;
            case R.id.markAllJobsAsUnread:
                AppUtils.trackEvent("menuActionClick", "markAsUnead", "From agenda", getClass().getSimpleName());

                jobsDao.updateReadForCheckedJobTypes(false);
                new AgendaLoadTask().execute();
                break;
            case R.id.showAllJobsOrMyJobs:
                AppUtils.trackEvent("menuActionClick", "viewJob", "From agenda", getClass().getSimpleName());

                boolean showOnlyMyJobs = settings.getBoolean("showOnlyMyJobs", true);
                // Flips the stored string; for example, "true" becomes "false", and the reload
                // then shows all jobs.
                settings.setString("showOnlyMyJobs", (showOnlyMyJobs ? "false" : "true"));
                supportInvalidateOptionsMenu();
                new AgendaLoadTask().execute();
                break;
            case android.R.id.home:
                // Finishes this screen and opens HomeActivity in its place.
                finish();
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                break;
            case R.id.showCompleted:
                settings.setString("showCompletedItemsForTodoMenu", (settings.getBoolean("showCompletedItemsForTodoMenu", true) ? "false" : "true"));
                supportInvalidateOptionsMenu();
                new AgendaLoadTask().execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Response to "actionLocationCancel": puts the switch and label back to the stored working
     * state with the listener detached. It does nothing if the switch is not yet bound.
     */
    private void resetWorkSwitch() {
        boolean active = settings.getBoolean("working", false);
        if (startWorkSwitch != null) {
            startWorkSwitch.setOnCheckedChangeListener(null);
            startWorkSwitch.setChecked(active);
            startWorkRepo.findLatestStartedToday();
            startStopLabel.setText(active ? stopWorkText : startWorkText);
            startWorkSwitch.setOnCheckedChangeListener(this);
        }

    }

    /**
     * Dismisses any shown snackbar, then builds a new indefinite one and shows it only while a
     * sync is in progress. From the menu, with the sync status dialog setting on, it stops after
     * the dismissal.
     */
    private void showSyncStatus(Boolean isFromMenu) {
        if (syncSnackbar != null) {
            if (syncSnackbar.isShown()) {
                syncSnackbar.dismiss();
            }
        }
        if (isFromMenu) {
            boolean showSyncProgressDialog = settings.getBoolean("showSyncStatusDialog", false);
            if (showSyncProgressDialog) {
                return;
            }
        }
        syncSnackbar = Snackbar.make(drawerLayout, "Sync status ", Snackbar.LENGTH_INDEFINITE).setAction(R.string.sync, null);
        syncSnackbar.setActionTextColor(-65536);
        View snackbarView = syncSnackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        syncStatusText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        syncStatusText.setTextColor(Color.WHITE);
        boolean isSyncInProgress = AppUtils.isSyncInProgress(context);
        if (isSyncInProgress) {
            syncSnackbar.show();
        } else {
            if (syncSnackbar != null) {
                if (syncSnackbar.isShown()) {
                    syncSnackbar.dismiss();
                }
            }
        }
    }


    /**
     * Opens the sync progress screen for request 1111 only when the sync status dialog setting is
     * on; its result reaches the default branch of onActivityResult.
     */
    private void showSyncProgress() {
        boolean showSyncProgressDialog = settings.getBoolean("showSyncStatusDialog", false);
        if (!showSyncProgressDialog) {
            return;
        }
        Intent intent = new Intent(this, SyncProgressActivity.class);
        intent.putExtra("isReportDebugInfo", 0);
        startActivityForResult(intent, 1111);
    }

    /**
     * Rebuilds the tip container from scratch. When the checkout option setting is on and the
     * checked-in customer still exists, a tip with the customer's name is shown; otherwise the
     * container stays empty.
     */
    private void refreshTips() {
        LinearLayout llTips = (LinearLayout) findViewById(R.id.tipContainer);
        llTips.removeAllViews();
        boolean isVisible = settings.getBoolean("showCheckoutOptionOnAgendaHome", true);
        if (isVisible) {
            Long checkedInCustomerId = settings.getLongOrNull("checkInCustomer");
            if (checkedInCustomerId != null) {
                Customer customer = customerRepository.getCustomer(checkedInCustomerId);
                if (customer != null) {
                    TipManager.getInstance().showTip(context, customer.getName(),
                            "1",
                            R.id.tipContainer, this, true);
                }
            }
        }
    }

    /**
     * Continues a customer check-in or check-out with the given options for the stored
     * "checkInCustomer" (0 when unset); null options are ignored.
     */
    @Override
    public void onFieldChanged(CheckInOutContinueOptionsDto forceActivityRequest, String fieldName, boolean addActivityClicked) {

        if (forceActivityRequest != null) {
            Long id = settings.getLong("checkInCustomer", 0L);
            AppUtils.continueCheckInOut(AgendaActivity.this, id, forceActivityRequest, addActivityClicked);
        }
    }

    /**
     * Callback from the check-in flow. In check-in mode, a completed add-activity request
     * continues the check-in or check-out, and a map request opens the capture dialog for request
     * 1001; outside check-in mode only the tip is refreshed.
     */
    @Override
    public void onResult(String methodId, CheckInOutContinueOptionsDto options, boolean cancelled, boolean fromMap, CurrentLocationCallback obj) {
        if (CustomersActivity.checkInMode) {
            if (!fromMap && !cancelled
                    && ("performActionAddActivity".equalsIgnoreCase(methodId))
                    && options != null) {
                Long id = settings.getLong("checkInCustomer", 0L);
                AppUtils.continueCheckInOut(context, id, options, false);
            } else if (fromMap) {
                Intent checkInIntent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                checkInIntent.putExtra("object", obj);
                startActivityForResult(checkInIntent, 1001);
            }
        } else {
            refreshTips();
        }

    }

    /**
     * Answers from requestStartWork. "performStartWorkUpdate" commits the change by flipping
     * "working", "cancel" restores the views to the unchanged state, and any other id is ignored.
     */
    @Override
    public void onString(String methodId) {
        switch (methodId) {
            case "performStartWorkUpdate":
                onWorkStateChanged();
                break;
            case "cancel":
                refreshWorkStatusViews();
                break;

        }

    }

    /**
     * Handles the three actions registered in onResume. Any of them carrying a "msg" extra also
     * updates the sync snackbar text.
     */
    class SyncStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                resetWorkSwitch();
            } else if (intent.getAction().equalsIgnoreCase(HomeActivity.refreshHomeAction)) {
                // work stopped elsewhere (the end-of-day stop): the switch and its start time show the work state
                refreshWorkStatusViews();
            }
            try {
                if (intent.hasExtra("msg")) {
                    String extra = intent.getStringExtra("msg");
                    // A snackbar that exists but is hidden is rebuilt through showSyncStatus,
                    // which shows it only if a sync is still running. A snackbar that was never
                    // created is not created here.
                    if (syncSnackbar != null) {
                        if (!syncSnackbar.isShown()) {
                            showSyncStatus(false);
                        }
                    }

                    if (syncSnackbar != null) {
                        if (!TextUtils.isEmpty(extra)) {
                            syncSnackbar.setText("" + extra);
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore
            }

        }

    }

    /**
     * Custom two-button dialog. The positive button turns off the agenda checkout option setting
     * and refreshes tips, which empties the tip container; cancel only dismisses the dialog.
     */
    @SuppressLint("InflateParams")
    public void showCheckInDialog(String title, String msg) {
        checkInDialog = new AlertDialog.Builder(this).create();

        LayoutInflater factory = LayoutInflater.from(context);
        final LinearLayout dialogView = (LinearLayout) factory.inflate(R.layout.custom_dialog_for_checkin, null);

        TextView tvDialogTitle = (TextView) dialogView.findViewById(R.id.dialogTitle);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.negativeButton);
        Button checkInBtn = (Button) dialogView.findViewById(R.id.possitveButton);
        applyButtonTextColor(checkInBtn);
        applyButtonTextColor(cancelBtn);
        tvDialogTitle.setText(title);
        checkInBtn.setText(msg);
        cancelBtn.setText("Cancel");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInDialog.dismiss();
            }
        });
        checkInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("actionClick", "CustomerCheckin", "From agenda", getClass().getSimpleName());
                settings.setString("showCheckoutOptionOnAgendaHome", "false");
                refreshTips();
                checkInDialog.dismiss();
            }
        });
        checkInDialog.setView(dialogView);
        checkInDialog.setCanceledOnTouchOutside(false);
        checkInDialog.show();
    }

    /**
     * Builds the floating button menu from visible type-3 home icons. Each icon's item id is
     * parsed as an int and matched against the actions allowed by settings: 2 customer, 12 job, 34
     * work, 24 leave, 10 form, 38 day plan. Order follows the home icons, and an id matching no
     * allowed action adds nothing.
     */
    public void showAddMenu() {
        boolean shouldShowAddLeave = settings.getBoolean("addLeave", true);

        boolean shouldShowAddJob = settings.getBoolean("addJob", true);

        boolean shouldShowAddCustomer = settings.getBoolean("addCustomer", true);

        boolean shouldShowAddForm = settings.getBoolean("addForm", true);

        boolean shouldShowLabel_leave = settings.getBoolean("label_leave_visibility", true);

        boolean shouldShowLabel_job = settings.getBoolean("label_job_visibility", true);

        boolean shouldShowLabel_customer = settings.getBoolean("label_customer_visibility", true);

        boolean shouldShowLabel_form = settings.getBoolean("label_form_visibility", true);

        boolean shouldShowLabel_dayPlans = settings.getBoolean("label_day_plans_visibility", true);

        final List<HomeScreenIconDto> listOfIcons = new ArrayList<>();
        if (homeIcons != null && homeIcons.size() > 0) {

            for (HomeScreenIconDto homescreen : homeIcons) {

                HomeScreenIconDto icon = null;
                if (homescreen != null && homescreen.getType() != null && homescreen.getType() == 3 && homescreen.getVisible()) {
                    if (homescreen.getItemId() == null) {
                        continue;
                    }
                    String optionItems = homescreen.getItemId();

                    if (TextUtils.isEmpty(optionItems)) {
                        continue;
                    }
                    // Integer.parseInt throws on a non-numeric item id; only null and empty ids
                    // are skipped above.
                    int forwardedInt = Integer.parseInt(optionItems);


                    if (shouldShowAddCustomer && shouldShowLabel_customer) {
                        icon = new HomeScreenIconDto();
                        icon.setLabel(settings.getPlainText("label_customer_singular", "Customer"));
                        icon.setType(2);
                        if (forwardedInt == 2) {
                            listOfIcons.add(icon);
                        }
                    }
                    // Works share the job permission: type 34 is added only when adding jobs is
                    // allowed and its label is visible.
                    if (shouldShowAddJob && shouldShowLabel_job) {
                        icon = new HomeScreenIconDto();
                        icon.setLabel(settings.getPlainText("label_job_singular", "Job"));
                        icon.setType(12);
                        if (forwardedInt == 12) {
                            listOfIcons.add(icon);
                        }
                        icon = new HomeScreenIconDto();
                        icon.setLabel(this.workLabel);
                        icon.setType(34);
                        if (forwardedInt == 34) {
                            listOfIcons.add(icon);
                        }
                    }


                    if (shouldShowAddLeave && shouldShowLabel_leave) {
                        icon = new HomeScreenIconDto();
                        icon.setLabel("Apply for leave");
                        icon.setType(24);
                        if (forwardedInt == 24) {
                            listOfIcons.add(icon);
                        }
                    }
                    if (shouldShowAddForm && shouldShowLabel_form) {
                        icon = new HomeScreenIconDto();
                        icon.setLabel(settings.getPlainText("label_form_singular", "Form"));
                        icon.setType(10);
                        if (forwardedInt == 10) {
                            listOfIcons.add(icon);
                        }
                    }
                    if (shouldShowLabel_dayPlans) {
                        icon = new HomeScreenIconDto();
                        icon.setLabel(settings.getPlainText("label_day_plan_singular", "DayPlan"));
                        icon.setType(38);
                        if (forwardedInt == 38) {
                            listOfIcons.add(icon);
                        }
                    }
                }
            }

        }
        // Kept in a field because the click handler indexes it by position.
        dialogItems = listOfIcons.toArray();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // getItemLabels returns null when no icon matched.
        builder.setTitle("").setItems(getItemLabels(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HomeScreenIconDto optionItem = (HomeScreenIconDto) dialogItems[which];
                Intent intent = null;
                if (optionItem != null) {
                    // Job, customer, work and form launches honour the started-work requirement;
                    // leave and day plan open directly.
                    if (optionItem.getType() == 12) {
                        AppUtils.trackEvent("actionClick", "addJob", "From calendar", getClass().getSimpleName());
                        intent = new Intent(AgendaActivity.this, JobActivity.class);
                        intent.putExtra("_id", 0L);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityIfWorking(intent);
                    } else if (optionItem.getType() == 34) {
                        openFormsOrWorks(AgendaActivity.this.getString(R.string.works));
                    } else if (optionItem.getType() == 24) {
                        AppUtils.trackEvent("actionClick", "addLeave", "From calendar", getClass().getSimpleName());
                        intent = new Intent(AgendaActivity.this, LeaveActivity.class);
                        intent.putExtra("_id", 0L);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else if (optionItem.getType() == 2) {
                        AppUtils.trackEvent("actionClick", "addCustomer", "From calendar", getClass().getSimpleName());
                        intent = new Intent(AgendaActivity.this, CustomerActivity.class);
                        intent.putExtra("_id", 0L);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityIfWorking(intent);
                    } else if (optionItem.getType() == 10) {
                        AppUtils.trackEvent("actionClick", "formSpecs", "From calendar", getClass().getSimpleName());
                        openFormsOrWorks(AgendaActivity.this.getString(R.string.forms));
                    } else if (optionItem.getType() == 38) {
                        AppUtils.trackEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
                        openDayPlan();
                    }


                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void openDayPlan() {
        AppUtils.trackEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());

        Intent intent;
        if (dailyPlanType == 2) {
            intent = new Intent(AgendaActivity.this, MonthPlanner.class);

        } else {
            intent = new Intent(AgendaActivity.this, DayPlansCalendarActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Applies the same started-work gate as startActivityIfWorking, then picks the forms or works
     * screen by comparing the label with the string resources; any other label does nothing.
     */
    private void openFormsOrWorks(String label) {
        boolean startWorkMandatoryForActivities = settings.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = settings.getBoolean("working", false);

        if (startWorkMandatoryForActivities && !isWorking) {
            Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
        } else if (label.equalsIgnoreCase(this.getString(R.string.forms))) {
            FormSpecsActivity.launchFormSelection(this);
        } else if (label.equalsIgnoreCase(this.getString(R.string.works))) {
            AppUtils.openWorkList(AgendaActivity.this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);

        // Request 5 also runs allPermissionsGranted after the general handler.
        if (requestCode == 5) {
            AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext());
        }
    }

    /**
     * Returns labels in the same order as dialogItems so the chosen index maps back to the right
     * icon; returns null when the list is empty.
     */
    private String[] getItemLabels() {
        if (dialogItems == null || dialogItems.length <= 0) {
            return null;
        }
        String[] labels = new String[dialogItems.length];
        for (int i = 0; i < dialogItems.length; i++) {
            HomeScreenIconDto icon = (HomeScreenIconDto) dialogItems[i];
            labels[i] = icon.getLabel();
        }
        return labels;
    }

    /**
     * Reloads the agenda and refreshes the work switch, menu and status fragment; the reload
     * completes later on the main thread.
     */
    @Override
    public void refresh() {
        new AgendaLoadTask().execute();
        refreshWorkStatusViews();
        this.supportInvalidateOptionsMenu();
        statusFragment.refreshStatus();
    }

    @Override
    public void onTipClosed() {
        // Confirms the tip close through showCheckInDialog; its "Ok" turns off the checkout option
        // setting.
        this.showCheckInDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");
    }

    /**
     * Starts the file upload service only when auto sync is on and the network is available, and
     * only if the service is not already running. It returns true whenever those two conditions
     * hold, even when the service was already running.
     */
    public boolean startBackgroundTransfer() {
        AppUtils.refreshSyncState(getApplicationContext());
        boolean sync = AppUtils.isAutoSyncEnabled(getApplicationContext()) && AppUtils.isNetworkAvailable(getApplicationContext(), false);
        if (sync) {
            // Proceed with uploading of files
            if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                Intent fileTransferIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(getApplicationContext(), fileTransferIntent);
            }
            return true;
        }
        return false;

    }

    /**
     * Derives the switch texts from the label of visible type-3 home icon 32. "X and Y" gives
     * start X and stop Y; a leading or trailing "and" sets only one side; a bare "and", or an
     * empty or null label, falls back to the resources. A label like "Stand up" contains "and" but
     * does not split, so it becomes the start text and the stop text is left unchanged.
     */
    public void loadWorkStatusLabels() {
        if (homeIcons != null && homeIcons.size() > 0) {

            for (HomeScreenIconDto homescreen : homeIcons) {

                if (homescreen != null && homescreen.getType() != null && homescreen.getType() == 3 && homescreen.getVisible()) {
                    if (homescreen.getItemId() == null) {
                        continue;
                    }
                    String optionItems = homescreen.getItemId();

                    // An empty item id counts as 0 here, whereas showAddMenu skips it.
                    int forwardedInt = TextUtils.isEmpty(optionItems) ? 0 : Integer.parseInt(optionItems);

                    if (forwardedInt == 32) {
                        String icodescreen = homescreen.getLabel();
                        if (icodescreen != null) {
                            icodescreen = icodescreen.trim();
                            if (icodescreen.contains("and")) {
                                String[] strtokens = icodescreen.split(" and ");
                                if (strtokens.length > 1) {
                                    this.startWorkText = strtokens[0];
                                    this.stopWorkText = strtokens[1];
                                } else {
                                    if (icodescreen.startsWith("and ")) {
                                        String[] stringtokens = icodescreen.split("and ");
                                        if (stringtokens.length > 1) {
                                            this.stopWorkText = stringtokens[1];
                                        }
                                    } else if (icodescreen.endsWith(" and")) {
                                        String[] stringtokens = icodescreen.split(" and");
                                        this.startWorkText = stringtokens[0];
                                    } else if (icodescreen.equalsIgnoreCase("and")) {
                                        this.startWorkText = this.getString(R.string.startWorkStopWorkText);
                                        this.stopWorkText = this.getString(R.string.stopWorkText);
                                    } else {
                                        this.startWorkText = icodescreen;
                                    }
                                }

                            } else {
                                if (icodescreen.isEmpty()) {
                                    this.startWorkText = this.getString(R.string.startWorkStopWorkText);
                                } else {
                                    this.startWorkText = icodescreen;
                                }
                                this.stopWorkText = this.getString(R.string.stopWorkText);
                            }
                        } else {
                            this.startWorkText = this.getString(R.string.startWorkStopWorkText);
                            this.stopWorkText = this.getString(R.string.stopWorkText);
                        }
                    }
                }
            }

        }
        refreshWorkStatusViews();
    }

    /**
     * Refreshes the sign-in form settings. signInFormId is null when no active form spec has the
     * configured unique id, and that turns off the form step.
     */
    public void loadSignInSettings() {
        this.signInActivityVisible = settings.getBoolean("signInActivitiyVisibility", false);
        formOnSignInSignOut = settings.getInt("formOnSignInSignOut", 0);
        signInFormUniqueId = settings.getString("signInFormSpecUniqueId", "");
        signInFormId = formSpecDao.findActiveIdByUniqueId(signInFormUniqueId);
    }

    /**
     * Refreshes the sign-out form settings. signOutFormId is null when no active form spec has the
     * configured unique id, and that turns off the sign-out form step.
     */
    public void loadSignOutSettings() {
        this.signOutActivityVisible = settings.getBoolean("signOutActivitiyVisibility", false);
        formOnSignInSignOut = settings.getInt("formOnSignInSignOut", 0);
        signOutFormUniqueId = settings.getString("signOutFormSpecUniqueId", "");
        signOutFormId = formSpecDao.findActiveIdByUniqueId(signOutFormUniqueId);
    }

    private class AgendaLoadTask extends AsyncTask<Void, Void, Void> {
        private MergeCursor mergedCursor = null;
        int pendingTrackCount;
        private Cursor calendarCursor;
        private TodoDto todoCounts;
        int draftCount;

        /**
         * Merge order is current, upcoming, past, and the section starts computed in applyResults
         * assume this order. The calendar query is built from the past cursor. A null cursor
         * leaves its slot null and its count unset.
         */
        protected Void loadInBackground(Void... cursors) {
            Cursor pastCursor = jobsDao.queryTodoItems();
            Cursor upcomingCursor = jobsDao.queryUpcomingTodoItems();
            calendarCursor = jobsDao.queryCalendarItems(pastCursor);
            Cursor[] data = new Cursor[3];
            if (this.calendarCursor != null) {
                data[0] = calendarCursor;
                todoCounts.setOnGoingItemsCount(this.calendarCursor.getCount());
            }
            if (upcomingCursor != null) {
                data[1] = upcomingCursor;
                todoCounts.setUpcomingItemsCount(upcomingCursor.getCount());
            }
            if (pastCursor != null) {
                data[2] = pastCursor;
                todoCounts.setOverDueItemsCount(pastCursor.getCount());
            }
            // Reassigned on the background thread; applyResults later reads it on the main thread
            // through loadWorkStatusLabels.
            homeIcons = homeIconStore.getIcons(true);
            mergedCursor = new MergeCursor(data);
            pendingTrackCount = AppUtils.countPendingTracks(getApplicationContext());
            draftCount = formDao.countDraftForms();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            todoCounts = new TodoDto();
        }


        /**
         * Runs on the main thread after the load. It refreshes tips and switch labels, updates
         * each banner from fresh counts, installs a new SectionedAdapter over the merged cursor,
         * swaps that cursor into the item adapter and, in map mode, redraws markers and fits the
         * camera to them.
         */
        protected void applyResults(Void result) {
            super.onPostExecute(result);

            refreshTips();
            loadWorkStatusLabels();

            String label = settings.getPlainText("label_agenda_singular", "Agenda");
            emptyView.setText("No " + label.toLowerCase() + " events.");
            // Tracks are flagged only from 10 pending upward; 9 keeps the banner hidden.
            if (pendingTrackCount >= 10) {
                pendingTracksLayout.setVisibility(View.VISIBLE);
                syncPendingTracksButton.setText("" + pendingTrackCount + " Tracks are pending for sync");

            } else {
                pendingTracksLayout.setVisibility(View.GONE);
            }

            int pendingItemsCount = AppUtils.countPendingItems(getApplicationContext(), false);
            if (pendingItemsCount > 0) {
                syncPendingItemsButton.setVisibility(View.VISIBLE);
                syncPendingItemsLine.setVisibility(View.VISIBLE);
                // Singular only for exactly 1, as in "1 item pending for sync"; plural otherwise.
                syncPendingItemsButton.setText(pendingItemsCount == 1 ? (pendingItemsCount + " item pending for sync") : (pendingItemsCount + " items pending for sync"));

            } else {
                syncPendingItemsButton.setVisibility(View.GONE);
                syncPendingItemsLine.setVisibility(View.GONE);
            }


            // The visible case sets the layout, button and divider; the hidden case hides only
            // draftsLayout.
            if (draftCount > 0) {
                draftsLayout.setVisibility(View.VISIBLE);
                draftItemsButton.setVisibility(View.VISIBLE);
                draftItemsDivider.setVisibility(View.VISIBLE);
                draftItemsButton.setText(draftCount == 1 ? (draftCount + " item is saved in draft") : (draftCount + " items are saved in draft"));
            } else {
                draftsLayout.setVisibility(View.GONE);
            }


            // Re-evaluated on every load, so a changed setting or a new location takes effect
            // without recreating the screen.
            showNearby = settings.getBoolean("showNearby", false);

            if (showNearby) {
                AppUtils.updateLastKnownLocation(lastLocation, getApplicationContext());
                customerRepository.refreshDistancesAndAddresses(lastLocation);
                int pendingWorksNearbyCount = worksDao.countNearbyWorks();
                int pendingCustomersNearbyCount = customerRepository.countCustomersWithinFiveKm();

                if (pendingWorksNearbyCount > 0 && pendingCustomersNearbyCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(pendingWorksNearbyCount + "  Works and " + pendingCustomersNearbyCount + " Customers NearBy");


                } else if (pendingWorksNearbyCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(pendingWorksNearbyCount + "  Works NearBy");
                } else if (pendingCustomersNearbyCount > 0) {
                    nearbyButton.setVisibility(View.VISIBLE);
                    nearbyLine.setVisibility(View.VISIBLE);
                    nearbyButton.setText(pendingCustomersNearbyCount + "  Customers NearBy");
                } else {
                    nearbyButton.setVisibility(View.GONE);
                    nearbyLine.setVisibility(View.GONE);
                }

                nearbyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, EmployeesMapActivity.class);
                        intent.setAction("showNearBy");
                        startActivity(intent);
                    }
                });
            } else {
                nearbyButton.setVisibility(View.GONE);
                nearbyLine.setVisibility(View.GONE);
            }


            int pendingWorkInvitations = worksDao.countPendingInvitations();
            if (pendingWorkInvitations > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
                pendingWorkInvitationsButton.setText(pendingWorkInvitations == 1 ? (pendingWorkInvitations + " pending " + workLabel + " Invitation") : (pendingWorkInvitations + " pending " + workLabel + " Invitations"));
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            int pendingJobInvitations = invitationDao.count();
            if (pendingJobInvitations > 0) {
                pendingJobInvitationsButton.setVisibility(View.VISIBLE);
                pendingJobInvitationsLine.setVisibility(View.VISIBLE);
                pendingJobInvitationsButton.setText(pendingJobInvitations == 1 ? (pendingJobInvitations + " pending " + jobLabel + " Invitation") : (pendingJobInvitations + " pending " + jobLabel + " Invitations"));
            } else {
                pendingJobInvitationsButton.setVisibility(View.GONE);
                pendingJobInvitationsLine.setVisibility(View.GONE);
            }


            if (mergedCursor != null && mergedCursor.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                List<SectionedAdapter.Section> sections =
                        new ArrayList<>();


                // Section starts are positions in the merged cursor: with 3 current, 4 upcoming
                // and 2 past items, the headers go at 0, 3 and 7. Empty groups get no header.
                if (todoCounts.getOnGoingItemsCount() != 0) {
                    sections.add(new SectionedAdapter.Section(0, "Current (" + todoCounts.getOnGoingItemsCount() + ")"));
                }
                if (todoCounts.getUpcomingItemsCount() != 0) {
                    sections.add(new SectionedAdapter.Section(todoCounts.getOnGoingItemsCount(), "Upcoming (" + todoCounts.getUpcomingItemsCount() + ")"));
                }
                if (todoCounts.getOverDueItemsCount() != 0) {
                    sections.add(new SectionedAdapter.Section((todoCounts.getOnGoingItemsCount() + todoCounts.getUpcomingItemsCount()), "Past (" + todoCounts.getOverDueItemsCount() + ")"));
                }
                SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
                SectionedAdapter mSectionedAdapter = new SectionedAdapter(AgendaActivity.this, R.layout.agenda_section, R.id.section_text, recyclerView, agendaAdapter);
                mSectionedAdapter.setSections(sections.toArray(dummy));

                recyclerView.setAdapter(mSectionedAdapter);
            } else {
                // With no items the list is hidden in date mode but kept visible in map mode; the
                // empty message shows in both modes.
                if (showTodoByDate) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.VISIBLE);
            }

            // Swapped after the SectionedAdapter is set up, including when the cursor is empty.
            agendaAdapter.swapCursor(mergedCursor);
            // Called on every load, but it only places markers when showTodoByDate is false.
            loadAgendaCursor(this.calendarCursor);
            if (mapMarkers != null && mapMarkers.size() > 0) {

                LatLngBounds.Builder bc = new LatLngBounds.Builder();

                for (Marker m : mapMarkers) {
                    bc.include(m.getPosition());
                }
                // Bounds of all markers with a 25 by 25 px area and 5 px padding; passing an
                // explicit size lets newLatLngBounds work before the map is laid out.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bc.build(), 25, 25, 5);

                if (googleMap != null) {
                    googleMap.animateCamera(cameraUpdate);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            applyResults(aVoid);
        }
    }


    /**
     * Dispatches by request code: 456 settings resolution, 123 start/stop capture, 1 and 2 the
     * sign-in and sign-out forms, 3 and 4 locations saved against the current start record, 1001
     * and 4200 customer check-in flows, 5004 a forced customer form. Only 456 reacts to a
     * cancelled result; every other case needs RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 456) {
            if (resultCode == RESULT_OK) {
                // A checkout waiting for location to be turned on runs now, and the flag is
                // cleared so that it runs only once.
                boolean isCheckOutWithLoc = settings.getBoolean("enableLocForCheckOut", false);
                if (isCheckOutWithLoc) {
                    Long id = this.settings.getLongOrNull("checkInCustomer");
                    AppUtils.requestCustomerCheckout(id, context, null, null);
                    settings.setString("enableLocForCheckOut", "false");
                }
            } else {
                // When declined, this broadcast reaches SyncStatusReceiver, which resets the work
                // switch.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("actionLocationCancel"));
            }
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001: {
                    if (intent != null) {
                        CurrentLocationCallback obj = (CurrentLocationCallback) intent.getSerializableExtra("object");
                        Location location = (Location) intent.getParcelableExtra("location");
                        if (obj != null) {
                            if (CustomersActivity.checkInMode) {
                                Long id = settings.getLong("checkInCustomer", 0L);

                                CheckInOutContinueOptionsDto options = obj.getCheckInOutContinueOptionsDto();
                                // A false result from verifyCheckIn stops here; verifyCheckIn
                                // receives this listener and the method id so the flow can resume
                                // through onResult.
                                if (!AppUtils.verifyCheckIn(" to perform this activity.", context, id, resultListener, "performActionAddActivity", options, location, obj, this)) {
                                    return;
                                }
                                AppUtils.continueCheckInOut(context, id, options, false);
                            } else {
                                AppUtils.performLocationAction(AgendaActivity.this, resultListener, obj.getCheckInOutContinueOptionsDto(), obj.getAction(), obj.getLocalCustomerID(), location, obj, false, false);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + obj, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                }
                case 4200: {
                    CheckInLocation locationExtra = LocationCaptureActivity.getLocationExtra(intent);
                    ArrayList<NeighboringCellInfo2> neighboringCells2 = LocationCaptureActivity.getNeighboringCellsExtra(intent);
                    boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
                    // longValue() unboxes the returned customer id, so a result without that extra
                    // would throw here.
                    AppUtils.performCheckIn(LocationCaptureActivity.getLocalCustomerIdExtra(intent).longValue(), null, resultListener, this, forceCheckIn, locationExtra, neighboringCells2);
                    break;
                }
                // With a captured location, a sign-out opens the sign-out form (answered on 2),
                // asks for confirmation or stops at once. A sign-in with a selfie saves the record
                // now and then opens the form, asks for a reason or completes the start. Without a
                // selfie it opens the form (answered on 1), asks for a reason, confirms or starts.
                // A null location does nothing.
                case 123: {
                    checkInLocation = LocationCaptureActivity
                            .getLocationExtra(intent);
                    neighboringCells = (ArrayList<NeighboringCellInfo2>) intent
                            .getSerializableExtra("neighboring_cell_info_list");
                    AppUtils.isTrackingActive(getApplicationContext());
                    leaveDao.isOnApprovedLeaveToday();
                    leaveDao.isOnPendingLeaveToday();
                    int startWorkReasonRequired = settings.getInt("startWorkReasonRequired", 0);
                    if (checkInLocation != null) {
                        // Uses the state cached when the switch was touched rather than re-reading
                        // the setting.
                        if (isWorking) {
                            setWorkSwitchState(true);
                            loadSignOutSettings();
                            boolean showMapDialog = settings.getBoolean("show_stop_work_dialog", EffortProvider.Defaults.SHOW_STOP_WORK_DIALOG.booleanValue());
                            // With neither the stop dialog setting nor an active sign-out form,
                            // work stops at once.
                            if (showMapDialog || (signOutActivityVisible && formOnSignInSignOut == 1)) {


                                // A sign-out form that is configured but not active (null id)
                                // falls through to the confirmation or the direct stop.
                                if (signOutActivityVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
                                    Intent formIntent = settings.usesNewFormEngine() ?
                                            AdvancedFormActivity.formActionIntent(
                                                    context,
                                                    this.signOutFormId.longValue(),
                                                    FormHost.FormSource.FILL_SIGN_OUT_FORM)
                                            : AdvancedFormActivity.formActionIntent(context, signOutFormId, FormHost.FormSource.FILL_SIGN_OUT_FORM);
                                    // Request 2 completes the stop in onActivityResult once the
                                    // form returns.
                                    startActivityForResult(formIntent, 2);

                                } else if (AppUtils.shouldUseAvailableLocations(settings)) {
                                    confirmStopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
                                } else {
                                    stopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);

                                }
                            } else {
                                stopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);
                            }
                        } else {
                            loadSignInSettings();
                            // The new record is saved empty first so it has an id for
                            // "startWorkForId" and the location link. The media and start time set
                            // below reach storage through the save in the last branch or in case 1.
                            if (captureImageAtStartWork) {
                                mediaCaptured = true;
                                mediaPath = intent.getStringExtra("mediaPath");
                                mediaId = intent.getLongExtra("mediaId", 0);
                                StartWorkStopWorkLocation startWorkToday = new StartWorkStopWorkLocation();
                                startWorkRepo.save(startWorkToday, null);
                                settings.setString("startWorkForId", startWorkToday.getLocalId() + "");

                                if (pendingLocation != null) {
                                    // Recorded with purpose 50 and the new record id, like the
                                    // captured location saved below.
                                    AppUtils.recordLocationSample(this.context.getApplicationContext(), pendingLocation, false, 50, null, startWorkToday.getLocalId());
                                }
                                checkInLocation.setPurpose(50);
                                checkInLocation.setStartWorkId(startWorkToday.getLocalId());
                                locationsDao.saveLocation(checkInLocation);
                                if (mediaId != 0l) {
                                    startWorkToday.setStartWorkMediaId(mediaId);
                                }
                                startWorkToday.setDirty(true);
                                startWorkToday.setStartWorkTime(new Date());
                                startWorkToday.setLocalMediaPath(mediaPath);

                                if (startWorkReasonRequired == 1 || (signInActivityVisible && formOnSignInSignOut == 1)) {


                                    if (signInActivityVisible && formOnSignInSignOut == 1 && signInFormId != null) {
                                        Intent formIntent = settings.usesNewFormEngine() ?
                                                AdvancedFormActivity.formActionIntent(
                                                        context,
                                                        this.signInFormId.longValue(),
                                                        FormHost.FormSource.FILL_SIGN_IN_FORM)
                                                : AdvancedFormActivity.formActionIntent(context, signInFormId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                        startActivityForResult(formIntent, 1);

                                    } else {
                                        // Passes the new record id, media and locations so the
                                        // update can fill in the record. Its
                                        // "performStartWorkUpdate" answer reaches onString, which
                                        // flips the working flag.
                                        AppUtils.requestStartWork(context, this.stringCallback, "performStartWorkUpdate", pendingLocation, startWorkToday.getLocalId(), mediaId, mediaPath, checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);

                                    }

                                } else {

                                    // No extra step is needed: this second save stores the media
                                    // and start time, then the file transfer starts and the state
                                    // flips.
                                    startWorkRepo.save(startWorkToday, null);
                                    startBackgroundTransfer();
                                    onWorkStateChanged();
                                }
                            } else if (signInActivityVisible && formOnSignInSignOut == 1 && signInFormId != null) {
                                // The switch shows on while the sign-in form is filled; request 1
                                // then calls startWork.
                                setWorkSwitchState(true);
                                Intent formIntent = settings.usesNewFormEngine() ?
                                        AdvancedFormActivity.formActionIntent(
                                                context,
                                                this.signInFormId.longValue(),
                                                FormHost.FormSource.FILL_SIGN_IN_FORM)
                                        : AdvancedFormActivity.formActionIntent(context, signInFormId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                startActivityForResult(formIntent, 1);

                            } else if (startWorkReasonRequired == 1) {
                                // Media is passed only when mediaCaptured was set by an earlier
                                // selfie pass; otherwise 0 and null are passed.
                                AppUtils.requestStartWork(AgendaActivity.this, this.stringCallback, "performStartWorkUpdate", null, null, mediaCaptured ? this.mediaId : 0l, mediaCaptured ? this.mediaPath : null, checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
                            } else {
                                // With available locations the user confirms first; otherwise work
                                // starts at once.
                                if (AppUtils.shouldUseAvailableLocations(settings)) {
                                    confirmStartWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells);
                                } else {
                                    startWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, null);
                                }
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    CheckInLocation locationExtra = LocationCaptureActivity
                            .getLocationExtra(intent);
                    // Saves the captured location with purpose 50 against the record in
                    // "startWorkForId" (0 when unset) and links each cell to the saved location
                    // id.
                    if (locationExtra != null) {
                        locationExtra.setPurpose(50);
                        locationExtra.setStartWorkId(settings.getLong("startWorkForId", 0l));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(
                                locationExtra);
                        // getId() returns a Long, so this unboxing needs saveLocation to have
                        // assigned the id.
                        long locId = locationExtra.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCells2 = LocationCaptureActivity
                                .getNeighboringCellsExtra(intent);
                        if (neighboringCells2 != null) {

                            NeighboringCellDao neighboringCellDao = NeighboringCellDao
                                    .getInstance(getApplicationContext());

                            for (NeighboringCellInfo2 neighboringCellInfo : neighboringCells2) {
                                neighboringCellInfo.setLocationId(locId);
                                neighboringCellDao.insert(neighboringCellInfo);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    CheckInLocation locationExtra = LocationCaptureActivity
                            .getLocationExtra(intent);
                    // Same save as case 3 but with purpose 60, followed by an optional checkout of
                    // the checked-in customer.
                    if (locationExtra != null) {
                        locationExtra.setPurpose(60);
                        locationExtra.setStartWorkId(settings.getLong("startWorkForId", 0l));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(
                                locationExtra);
                        long locId = locationExtra.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCells2 = LocationCaptureActivity
                                .getNeighboringCellsExtra(intent);
                        if (neighboringCells2 != null) {

                            NeighboringCellDao neighboringCellDao = NeighboringCellDao
                                    .getInstance(getApplicationContext());

                            for (NeighboringCellInfo2 neighboringCellInfo : neighboringCells2) {
                                neighboringCellInfo.setLocationId(locId);
                                neighboringCellDao.insert(neighboringCellInfo);
                            }
                        }
                        Long id = settings.getLongOrNull("checkInCustomer");
                        // The checkout runs only with auto checkout on and a customer checked in.
                        // With proximity required, being inside the radius checks out without an
                        // activity; outside it, forced checkout continues with addActivity true,
                        // and otherwise the method returns.
                        if (settings.getBoolean("autoCheckOutCustomerOnStopWork", false) && id != null) {
                            boolean isCheckInMandatory = settings.getBoolean("enableProximityForCustomerCheckOut", false);
                            boolean addActivity = true;
                            if (isCheckInMandatory) {
                                Location lastLocation = locationExtra.toLocation();
                                if (AppUtils.isWithinCustomerRadius(context, lastLocation, id)) {
                                    addActivity = false;

                                } else {
                                    boolean forceCheckLoc = settings.getBoolean("forceCustomerCheckOut", false);
                                    if (!forceCheckLoc) {
                                        return;
                                    }
                                }

                            } else {
                                addActivity = false;
                            }

                            AppUtils.checkOutCustomer(getApplicationContext(), null, false, addActivity);

                        }
                    }
                    break;
                }
                // Sign-in form finished: signInRecordId is looked up from the form spec and handed
                // on. With a selfie, startWorkWithDetails completes the record saved in case 123;
                // otherwise startWork creates a new one.
                case 1: {
                    loadSignInSettings();
                    if (signInActivityVisible && formOnSignInSignOut == 1 && signInFormId != null) {
                        signInRecordId = formDao.getFirstFormId(signInFormId);
                    }
                    if (captureImageAtStartWork) {
                        // mediaId becomes startWorkWithDetails' recordId, so a value of 0 leaves
                        // the record's media id unset.
                        startWorkWithDetails(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, mediaId, mediaPath, signInRecordId);
                    } else {
                        startWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, signInRecordId);
                    }
                    break;
                }
                // Sign-out form finished: the stop completes with the location and cells kept from
                // request 123.
                case 2: {
                    loadSignOutSettings();
                    if (signOutActivityVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
                        signOutRecordId = formDao.getFirstFormId(signOutFormId);
                    }
                    stopWork(checkInLocation, (ArrayList<NeighboringCellInfo2>) neighboringCells, signOutRecordId);
                    break;
                }
                // Opens the forced customer form for the customer id returned by the capture (0
                // when missing), together with the checked-in customer id.
                case 5004: {
                    Long id = settings.getLongOrNull("checkInCustomer");
                    Intent formIntent = AdvancedFormActivity.forcedFormIntent(
                            this,
                            intent.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0l),
                            FormHost.FormSource.FILL_CUSTOMER_FORM,
                            id, null, false);
                    startActivity(formIntent);
                    break;

                }
                default:
                    break;
            }
        }

    }


}
