package in.dorsanex.effortplus;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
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
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.QuickLinkConfiguration;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.Work;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends ThemedActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, OnResultListener,
        ApiClientCallbacks, StringCallback, HomeCallbacks, Refreshable, RefreshListener {
    /**
     * Broadcast action names matched by ActionReceiver; senders must use the same text.
     */
    public static String refreshAction = "refresh";
    public static String refreshHomeAction = "refreshHome";
    public static boolean isRunning;
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Shared by every instance because it is built once at class load.
     */
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(10000L).setFastestInterval(16L).setPriority(100);

    LocationsDao contentStore;
    private int calendarViewMode;
    private StartWorkRepository dayStore;
    private Object[] cachedRows;
    private CustomEntitySpecDao configStore;
    private SettingsCache preferences;
    private HomeScreenIconStore deviceStore;
    private QuickLinkConfigDao customerStore;
    private HomeScreenIconMediaStore formStore;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    private AlertDialog actionDialog;
    private String formLabel;
    private String formLabelPlural;
    private String jobLabel;
    private String jobLabelPlural;
    private String workLabel;
    private String customerLabel;
    private String customerLabelPlural;
    private String calendarLabelPlural;
    private String activityLabel;
    private String knowledgeBaseLabel;
    private String agendaLabelPlural;
    private Toolbar toolbar;
    Context context;
    private Button addButton;
    private Button pendingSyncButton;
    private Button customerInvitesButton;
    private Button pendingWorkInvitationsButton;
    private Button actionButton;
    private Button cancelButtonView;
    private View addDivider;
    private View pendingSyncDivider;
    private View pendingWorkInvitationsLine;
    private View customerInvitesDivider;
    private View nearByCustomersLine;
    private View draftDivider;
    private boolean customerVisible;
    private boolean captureImageAtStartWork;
    private boolean showNearby;
    private HashMap<Integer, String> actionParams;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private OnResultListener actionListener;
    private String startWorkText;
    private String stopWorkText;
    private boolean workStarted;
    private int pendingCount;
    private String pendingText;
    private Long lastSyncTime;
    private ProgressBar progressBar;
    private FavouriteMappingDao activityStore;
    private SwitchCompat modeSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    private Snackbar snackbar;
    private TextView snackbarText;
    private LinearLayout homeLayout;
    private LinearLayout actionContainer;
    private LinearLayout draftsLayout;
    private boolean homeLoaded;
    private boolean receiversRegistered;
    private TextView headerText;
    private TextView signedInTimeView;
    private String defaultWorkLabel;
    private String defaultCustomerLabel;
    private AssignedRouteStore assignedRouteStore;
    private MessageDao assignmentStore;
    private HolidayStore appointmentStore;
    private NamedLocationDao namedLocationDao;
    private InvitationDao approvalStore;
    private DayPlannerDao dayPlannerDao;
    private LeaveDao leaveDao;
    private StringCallback actionCallback;
    FormSpecDao attendanceStore;
    private boolean startWorkInProgress;
    private String lastFormSpecId;
    private Long signInFormId;
    private Long signOutFormId;
    private Long startWorkMediaId;

    EntitySpecDao customerStore2;
    WorkSpecDao dataStore;
    FormsGroupingDao formsGroupingDao;
    CustomerRepository customerRepository;
    FormDao formSpecStore;
    WorksDao fieldStore;
    JobsDao jobsDao;
    MqttMessagesDao customEntityStore;
    EmployeeRepository employeeRepository;
    AlertDialog alertDialog;
    Location lastLocation;
    boolean locationReceived;
    public Location currentLocation;
    CheckInLocation currentWork;
    TableRow tableRow = null;
    List<HomeScreenIconDto> addOptions = new ArrayList<>();
    List<QuickLinkConfiguration> formList = new ArrayList<>();
    private ActionReceiver actionReceiver = new ActionReceiver();
    private MessageReceiver messageReceiver = new MessageReceiver();
    List<NeighboringCellInfo2> locations = new ArrayList<>();
    String mediaPath = null;
    /**
     * Zero until a sign-in time is known.
     */
    Long lastSignedInTime = 0L;
    boolean mediaCaptured = false;

    /**
     * Shows sync messages broadcast from elsewhere in the app. Any failure, such as the bar not
     * having been built yet, is ignored so a broadcast never crashes the screen.
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!snackbar.isShown()) {
                        showSyncStatus(false);
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        // Concatenating with "" turns the text into a plain string before it is
                        // shown.
                        snackbar.setText("" + msg);
                    }

                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Action names are matched ignoring case. "test" reloads the home items only when a non-empty
     * "message" extra is present.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(HomeActivity.refreshAction)) {
                new HomeItemsLoadTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                if (TextUtils.isEmpty(intent.getStringExtra("message"))) {
                    return;
                }
                new HomeItemsLoadTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                new TaskLoader().execute(new Void[0]);
            }
        }
    }

    /**
     * Opens the employee map titled with the tapped view's tag, so the tag must be set. SINGLE_TOP
     * reuses the map screen if it is already on top instead of stacking a second copy.
     */
    private void openLocateMap(View view) {
        AppUtils.trackEvent("actionClick",
                "locate on mobile",
                "From home icon",
                getClass().getSimpleName());
        Intent intentLocate = new Intent(this, EmployeesMapActivity.class);
        intentLocate.putExtra("title", view.getTag().toString());
        intentLocate.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentLocate);
    }

    /**
     * Asks before signing in. The switch is forced off first and stays off unless the sign-in goes
     * through, so dismissing leaves it off.
     */
    private void confirmStartWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> items) {
        updateToggle(false);
        String msg = getString(R.string.start_work_dialog);
        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage(msg)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // With no location yet, one is captured first. Otherwise the stored
                        // currentWork and its cell list are used directly.
                        if (checkInLocation == null) {
                            new LocationCaptureTask().execute(new Void[0]);
                        } else {
                            signInWithLocation(currentWork, items, null);
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        updateToggle(false);
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);

    }

    /**
     * Despite its name, this closes the day. It stamps the stop time on the record whose id was
     * saved under "startWorkForId" by startWorkWithDetails. If that record is missing, a fresh
     * record holding only a stop time is saved instead.
     */
    private final void startWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> items,
                                 Long signOutFormId) {
        Long id = preferences.getLong("startWorkForId", 0L);
        StartWorkStopWorkLocation startWorkStopWorkLocation = dayStore.findById(id);
        if (startWorkStopWorkLocation == null) {
            startWorkStopWorkLocation = new StartWorkStopWorkLocation();
        }
        startWorkStopWorkLocation.setDirty(true);
        startWorkStopWorkLocation.setStopWorkTime(new Date());
        if (signOutFormId != null) {
            startWorkStopWorkLocation.setSignOutFormId(signOutFormId);
        }

        // The record is saved before its local id is read below, so the location links to the
        // saved row.
        dayStore.save(startWorkStopWorkLocation, null);
        if (checkInLocation != null) {
            // The start path tags its location with 50 and this path with 60. That value alone
            // tells the two kinds of rows apart.
            checkInLocation.setPurpose(60);
            checkInLocation.setStartWorkId(startWorkStopWorkLocation.getLocalId());
            contentStore.saveLocation(checkInLocation);
            Long locationId = checkInLocation.getLocalId();
            // Cells get the location id only when it is non-null. Otherwise they are still
            // inserted, just unlinked.
            if (items != null) {
                NeighboringCellDao dao = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 item : items) {
                    if (locationId != null) {
                        item.setLocationId(locationId);
                    }
                    dao.insert(item);
                }
            }
        }
        new StartWorkTask().execute(new Void[0]);
        new HomeItemsLoadTask().execute(new Void[0]);
        // Nearby-only checkout needs both a mandatory location and proximity checkout enabled.
        // With either off, every checked-in customer is checked out.
        if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
            boolean locationMandatoryCheck = preferences.getBoolean("locationMandatoryCheck", false);
            boolean enableProximityForCustomerCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
            if (locationMandatoryCheck && enableProximityForCustomerCheckOut) {
                AppUtils.checkOutCustomersNearby(getApplicationContext(), checkInLocation);
            } else {
                AppUtils.checkOutCustomers(getApplicationContext(), null, false, false);
            }
            new CheckoutTipTask().execute(new Void[0]);
        }
        if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
            AppUtils.checkOutWork(getApplicationContext(), (Work) null, false);
        }
    }

    /**
     * Opens a new day record on every call and remembers its id under "startWorkForId" so the stop
     * path can find it. A media id of 0 means no photo, and the id is then left unset.
     */
    private void startWorkWithDetails(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> items,
                                      Long startWorkMediaId, String localMediaPath,
                                      Long signInFormId) {

        StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
        startWorkStopWorkLocation.setDirty(true);
        startWorkStopWorkLocation.setStartWorkTime(new Date());

        if (startWorkMediaId != 0L) {
            startWorkStopWorkLocation.setStartWorkMediaId(startWorkMediaId);
        }
        startWorkStopWorkLocation.setLocalMediaPath(localMediaPath);
        startWorkStopWorkLocation.setSignInFormId(signInFormId);

        dayStore.save(startWorkStopWorkLocation, null);
        // Must follow save, because the local id is read back from the saved record.
        preferences.setString("startWorkForId", "" + startWorkStopWorkLocation.getLocalId());
        if (checkInLocation != null) {
            checkInLocation.setPurpose(50);
            checkInLocation.setStartWorkId(startWorkStopWorkLocation.getLocalId());
            contentStore.saveLocation(checkInLocation);
            Long checkInId = checkInLocation.getLocalId();
            if (items != null) {
                NeighboringCellDao dao = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 item : items) {
                    if (checkInId != null) {
                        item.setLocationId(checkInId);
                    }
                    dao.insert(item);
                }
            }
        }
        new StartWorkTask().execute(new Void[0]);
        // Restarts background services so they pick up the new working state.
        AppUtils.refreshServices(getApplicationContext(), "HomeActivity", true);

    }


    /**
     * Rebuilds the sync bar from scratch, dismissing any earlier one first so only one is ever
     * shown. When called with true and "showSyncStatusDialog" is set, the old bar is dismissed and
     * no new one appears.
     */
    private void showSyncStatus(Boolean visibility) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        if (visibility) {
            if (preferences.getBoolean("showSyncStatusDialog", false)) {
                return;
            }
        }

        snackbar = Snackbar.make(drawerLayout, "Sync status ", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.sync, null);
        View sbView = snackbar.getView();
        snackbarText = (TextView) sbView.findViewById(R.id.snackbar_text);
        snackbar.setActionTextColor(Color.RED);
        sbView.setBackgroundColor(Color.DKGRAY);
        snackbarText.setTextColor(Color.WHITE);

        // The bar is indefinite, so it is shown only while a sync is actually running. Otherwise
        // it is dismissed straight away.
        if (AppUtils.isSyncInProgress(context)) {
            snackbar.show();
        } else {
            if (snackbar != null)
                snackbar.dismiss();
        }

    }


    /**
     * Builds a menu of add/view buttons for one home item. View is always offered. Add appears
     * only when the matching "add…" preference is on (default true) and adds are not restricted.
     * Jobs, leaves and forms also require productCode other than 1.
     */
    private void showActionDialog(String actionFor, long params) {
        int productCode = preferences.getInt("productCode", 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);


        actionDialog = new AlertDialog.Builder(this).create();
        ScrollView dialog = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
        dialog.setPadding(getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding));
        LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.parent);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        showPopupMenu(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDialog.dismiss();
            }
        });
        String title = "Select default action for this item ";
        TextView titleTextview = new TextView(this);
        titleTextview.setTextAppearance(context, android.R.style.TextAppearance_Large);
        titleTextview.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextview.setText(title);
        parent.addView(titleTextview, lp);
        // Jobs, leaves and customers pass 0 to their buttons. Work specs and forms pass params on,
        // where it serves as the spec id.
        if (actionFor == "job_action" && params == 12) {
            if (preferences.getBoolean("addJob", true) && productCode != 1 && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_job, "Add " + jobLabel.toLowerCase(), 0, "job_action"), lp2);
            parent.addView(createOverflowButton(R.id.view_job, "View " + jobLabelPlural.toLowerCase(), 0, "job_action"), lp2);

        }
        else if (actionFor == "leave_action" && params == 24) {
            if (preferences.getBoolean("addLeave", true)
                    && productCode != 1
                    && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_leave, "Apply for leave", 0, "leave_action"), lp2);
            parent.addView(createOverflowButton(R.id.view_leave, "View " + "Leaves", 0, "leave_action"), lp2);

        } else if (actionFor == "customer_action" && params == 2) {
            if (preferences.getBoolean("addCustomer", true) && !AppUtils.isReadOnly(getApplicationContext()))

                parent.addView(createOverflowButton(R.id.add_customer, "Add " + customerLabel.toLowerCase(), 0, "customer_action"), lp2);
            parent.addView(createOverflowButton(R.id.view_customer, "View " + customerLabelPlural.toLowerCase(), 0, "customer_action"), lp2);


        } else if (actionFor == "work_specs_action") {

            if (preferences.getBoolean("addJob", true) && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_work, "Add " + workLabel, params, "work_specs_action"), lp2);
            parent.addView(createOverflowButton(R.id.view_work, "View " + workLabel, params, "work_specs_action"), lp2);

        } else if (actionFor == "form_action") {

            // Add is offered only for a spec that exists and is not read-only, so an unknown id
            // yields only the View button.
            FormSpec formSpec = attendanceStore.getById(params);

            if (preferences.getBoolean("addForm", true) && productCode != 1 && formSpec != null && !formSpec.isReadOnly()) {
                if (!AppUtils.isReadOnly(getApplicationContext()))
                    parent.addView(createOverflowButton(R.id.add_form, "Add " + formLabel.toLowerCase(), params, "form_action"), lp2);

            }
            parent.addView(createOverflowButton(R.id.view_form, "View " + formLabelPlural.toLowerCase(), params, "form_action"), lp2);

        }

        actionDialog.setView(dialog);
        // Touches outside do not close the menu; the cancel button does.
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.show();

    }


    /**
     * Asks before updating the work state. The switch goes off first and is set on only when a
     * location capture follows a "Yes". Without capture, the update action runs at once.
     */
    private void confirmWorkUpdate(final boolean locationCapture, String message) {
        updateToggle(false);
        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        if (locationCapture) {
                            updateToggle(true);
                            new LocationCaptureTask().execute(new Void[0]);
                        } else {
                            AppUtils.runAction(HomeActivity.this, actionCallback, "performStartWorkUpdate", null, null, 0L, null);
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        updateToggle(false);
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);

    }


    /**
     * Decides on leaving the screen: goes back unless location is available and a sync is still
     * needed, in which case sync progress is shown instead.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The location check runs off the main thread. The sync check below runs on it, after
            // this returns.
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean flag = AppUtils.isSyncRequired(getApplicationContext());
            if (locationAvailable) {
                if (flag) {
                    showSyncProgress(true);
                } else {
                    goBack();
                }

            } else {
                goBack();
            }
        }


    }


}
