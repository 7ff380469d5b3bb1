package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HomeActivity extends ThemedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, OnResultListener,
        ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Refreshable2 {

    public static GoogleApiClient googleApiClient;
    FormSpecDao attendanceStore;
    EntitySpecDao customerStore2;
    WorkSpecDao dataStore;
    CustomerRepository customerRepository;
    FormDao formSpecStore;
    WorksDao fieldStore;
    JobsDao jobsDao;
    MqttMessagesDao customEntityStore;
    EmployeeRepository employeeRepository;
    AlertDialog alertDialog;
    private StartWorkRepository dayStore;
    private DrawerFragment drawerFragment;
    Context context;
    private SettingsCache preferences;
    private AssignedRouteStore routeStore;
    private DayPlannerDao dayPlanStore;
    LocationsDao contentStore;
    private OnResultListener actionListener;
    private AlertDialog actionDialog;
    private String selectedName;
    private SwitchCompat modeSwitch;
    private String startWorkText;
    private String stopWorkText;
    private TextView headerText;
    private HashMap<Integer, String> actionParams;
    private Object[] cachedRows;

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception here is swallowed, so a bad broadcast shows nothing.
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    // The sync status is reset only when no snackbar is showing, so a visible
                    // message is not interrupted. Empty messages are ignored.
                    if (!snackbar.isShowing()) {
                        showSyncStatus(false);
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        snackbar.show("" + msg);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private class SyncCheckTask extends
            AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {
        }

        protected Void doInBackground(Void... params) {
            locationAvailable = AppUtils.checkLocationAvailable(context, false);
            return null;
        }

        /**
         * isLocationEnabled runs on the main thread, and the slower availability check runs in
         * doInBackground. Both must pass to show sync progress. Otherwise the activity goes back.
         */
        protected void onPostExecute(Void success) {
            boolean lEnabled = AppUtils.isLocationEnabled(getApplicationContext());
            if (!locationAvailable || !lEnabled) {
                goBack();
                return;
            }
            showSyncProgress(true);
        }
    }

    /**
     * Creates a dirty start-work record stamped with the current time. The sign-in form id is set
     * only when a customer id is given. Then StartWorkTask runs, the home flag is set and the home
     * items reload.
     */
    private final void startWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> neighboringCellInfo2s, Long checkoutCustomerId) {
        StartWorkStopWorkLocation dayObject;

        dayObject = new StartWorkStopWorkLocation();

        dayObject.setDirty(true);
        dayObject.setStartWorkTime(new Date());
        if (checkoutCustomerId != null){
            dayObject.setSignInFormId(checkoutCustomerId);
        }

        // The start-work record is saved before its local id is read. The id stored under
        // "startWorkForId" and the link set on the check-in location both come from that saved
        // record.
        dayStore.save(dayObject, null);
        preferences.setString("startWorkForId", "" + dayObject.getLocalId());

        if (checkInLocation != null) {
            checkInLocation.setPurpose(50);
            checkInLocation.setStartWorkLocalId(dayObject.getLocalId());
            // The location is saved before its local id is read, so the neighbouring cells below
            // can point at it. If the id is still null, the cells are inserted without a location
            // id.
            contentStore.saveLocation(checkInLocation);
            Long checkInLocalId = checkInLocation.getLocalId();

            // Neighbouring cells are stored only together with a check-in location. A cell list
            // passed with a null location is dropped.
            if(neighboringCellInfo2s != null){

                NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());

                for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCellInfo2s) {
                    if(checkInLocalId != null){
                        neighboringCellInfo2.setLocationId(checkInLocalId);
                    }
                    neighboringCellDao.insert(neighboringCellInfo2);
                }
            }
        }

        new StartWorkTask().execute(new Void[0]);

        AppUtils.setHomeFlag(getApplicationContext(), "HomeActivity", true);
        new HomeItemsLoadTask().execute(new Void[0]);
    }

    private void updateToggle(Boolean isWorkingPrefer) {
        // The switch and header may not exist yet. In that case nothing changes, not even the
        // label.
        if (modeSwitch == null) {
            return;
        }
        if (headerText == null) {
            return;
        }
        // The listener is detached so that setChecked does not fire onCheckedChanged, which would
        // start or stop work again. It is reattached after the label is updated.
        modeSwitch.setOnCheckedChangeListener(null);
        modeSwitch.setChecked(isWorkingPrefer);
        headerText.setText(isWorkingPrefer ? this.stopWorkText : startWorkText);
        // Reattach only after the checked state and the label agree, so the next user toggle sees
        // a consistent state.
        modeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Types "1" to "4" open a job, a work, a route plan and a day plan. An id of 0, or a record
     * that no longer exists, leaves intent null, and nothing opens. notificationType must not be
     * null.
     */
    private void openFromNotification(String notificationType, long _id) {
        Intent intent = null;
        if (notificationType.equalsIgnoreCase("1")) {
            if (_id != 0) {
                if (jobsDao.getJob(_id) != null) {
                    intent = new Intent(context, JobActivity.class);
                    intent.putExtra("launchedFromNotification", true);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("2")) {
            if (_id != 0) {
                Long specId = fieldStore.getWorkSpecIdOf(_id);
                if (specId != null && specId > 0) {
                    intent = new Intent(context, WorkActivity.class);
                    intent.putExtra("editMode", false);
                    intent.putExtra("workSpecId", specId);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("3")) {
            if (_id != 0) {
                if (routeStore.existsById(_id)) {
                    intent = new Intent(this, RoutePlanDetailActivity.class);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("4")) {
            if (_id != 0) {
                if (dayPlanStore.existsById(_id)) {
                    intent = new Intent(context, DayPlanActivity.class);
                    intent.putExtra("_id", _id);
                }
            }
        }
        if (intent != null) {
            // When launched with efforttaskrunning set to true, this screen finishes so it does
            // not remain under the target. The target is still launched through
            // launchIfWorkStarted.
            if (HomeActivity.this.getIntent().hasExtra("efforttaskrunning")) {
                if (HomeActivity.this.getIntent().getBooleanExtra("efforttaskrunning", false)) {
                    finish();
                }
            }
            launchIfWorkStarted(intent);
        }
    }

    private void openLeavesList(String eventLabel, String title) {
        AppUtils.trackEvent("actionClick", "viewLeave", eventLabel, getClass().getSimpleName());

        Intent intent = new Intent(this, LeavesActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("fromDashboard", true);
        intent.putExtra("TAB", 1);
        // setFlags replaces any existing flags with SINGLE_TOP alone, so an existing instance at
        // the top is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openApprovals(View v) {
        AppUtils.trackEvent("actionClick", "workflow", "From home icon", getClass().getSimpleName());
        Intent intent = AdvancedFormsActivity.createIntent(this, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
        startActivity(intent);
    }

    private void confirmStopWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> neighboringCellInfo2s, Long checkOutCustomerId){
        // The switch is held on while the dialog is open. Sign out turns it off before stopWork
        // runs, and Cancel leaves it on.
        updateToggle(true);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("Confirmation")
            .setMessage(getString(R.string.stop_work_dialog))
            .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateToggle(false);
                    stopWork(checkInLocation, neighboringCellInfo2s, null);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateToggle(true);
                }
            })
            .show();

        // Only a touch outside is blocked. The back key can still cancel the dialog without
        // running either button, and the switch then stays on.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void showSyncProgress(Boolean exit) {
        boolean showSyncStatusDialog = preferences.getBoolean("showSyncStatusDialog", false);
        // The sync screen opens when the user setting is enabled, or always when exit is true.
        if (!showSyncStatusDialog && !exit) {
            return;
        }
        Intent intent = new Intent(this, SyncProgressActivity.class);
        intent.putExtra("isReportDebugInfo", 0);
        intent.putExtra("fromAppExit", exit);
        // The request code 1111 identifies this launch when the result comes back.
        startActivityForResult(intent, 1111);
    }

    private void openAddLeave(String eventLabel, String title) {
        AppUtils.trackEvent("actionClick", "addLeave", eventLabel, getClass().getSimpleName());
        Intent intent = new Intent(this, LeaveActivity.class);
        intent.putExtra("_id", 0L);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openRoutePlans(View v) {
        AppUtils.trackEvent("actionClick", "routeplan", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, RoutePlansActivity.class);
        // The view tag must be non-null, because it becomes the screen title.
        intent.putExtra("title", v.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openManageUsers(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_manage_users");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openDefaultScreen(String defaultScreenName) {
        try {
            Intent starterIntent = null;

            int productCode = preferences.getInt("productCode", 0);


            // A null name maps to Home. An empty name or "Agenda" maps to the agenda. "DashBoard"
            // is matched ignoring case, and all other names must match exactly. Most screens are
            // skipped when productCode is 1, leaving the intent null.
            if (defaultScreenName == null) {
                starterIntent = new Intent(context, HomeActivity.class);
            } else if (TextUtils.isEmpty(defaultScreenName) || "Agenda".equals(defaultScreenName)) {
                if (productCode != 1) {
                    starterIntent = new Intent(context, AgendaActivity.class);
                }
            } else if ("Home".equals(defaultScreenName)) {
                starterIntent = new Intent(context, HomeActivity.class);
            } else if ("DashBoard".equalsIgnoreCase(defaultScreenName)) {
                starterIntent = new Intent(context, MyEffortActivity.class);
                starterIntent.putExtra("title", "Dashboard");

            } else if ("Customers".equals(defaultScreenName)) {
                starterIntent = new Intent(context, CustomersActivity.class);
            } else if ("Forms".equals(defaultScreenName)) {
                if (productCode != 1) {
                    starterIntent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L);
                }
            } else if ("Messages".equals(defaultScreenName)) {
                if (productCode != 1) {
                    starterIntent = new Intent(context, MessagesActivity.class);
                }

            } else if ("Knowledge Base".equals(defaultScreenName)) {
                if (productCode != 1) {
                    starterIntent = new Intent(context, ArticlesActivity.class);
                }


            } else if ("Named Locations".equals(defaultScreenName)) {
                if (productCode != 1) {
                    starterIntent = new Intent(context, LocationsActivity.class);
                }
            }


            // Fallback for unknown names or names blocked by productCode 1. For example, "Forms"
            // with productCode 1 opens Home, while "Reports" with productCode 0 shows the toast
            // and opens the agenda.
            if (starterIntent == null) {
                if (productCode == 1) {
                    starterIntent = new Intent(context, HomeActivity.class);
                } else {
                    Toast.makeText(context, "Default app screen setting '" + defaultScreenName + "' is invalid. Launching agenda screen.", Toast.LENGTH_LONG).show();

                    starterIntent = new Intent(context, AgendaActivity.class);
                }
            }


            // Only the exact name "Home" avoids a launch. A null name still launches a new
            // HomeActivity through launchIfWorkStarted.
            if (!"Home".equals(defaultScreenName)) {
                starterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIfWorkStarted(starterIntent);
            }

            // The quick tour opens at most once, after the default screen is launched. An
            // exception in any earlier step ends the method with nothing launched.
            if(!preferences.getBoolean("quick_tour_done", false)){
                Intent intent = new Intent(context, QuickTourActivity.class);
                startActivity(intent);
                preferences.setString("quick_tour_done", "true");
            }

        } catch (Exception e) {
        }
    }

    private void openUserRegistrations(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_user_registrations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * When start work is mandatory and the user is not working, only a toast is shown. Otherwise
     * forms open the form selection, and works open the start-work prompt. Any other title does
     * nothing.
     */
    private void openFormsOrWorks(String title){
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = preferences.getBoolean("working", false);
        if(startWorkMandatory){
            if(!isWorking){
                Toast.makeText(context, getResources().getString(R.string.start_work_msg),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }else{
                if(title.equalsIgnoreCase(getString(R.string.forms))){
                    FormSpecsActivity.launchFormSelection(this);
                    return;
                }else if(title.equalsIgnoreCase(getString(R.string.works))){
                    AppUtils.showStartWorkPrompt(this);
                    return;
                }
            }
        }else{
            if(title.equalsIgnoreCase(getString(R.string.forms))){
                FormSpecsActivity.launchFormSelection(this);
                return;
            }else if(title.equalsIgnoreCase(getString(R.string.works))){
                AppUtils.showStartWorkPrompt(this);
                return;
            }
        }
    }

    private void openWorkInvitations(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_work_invitations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void addJob(String eventLabel) {
        AppUtils.trackEvent("actionClick", "addJob", eventLabel, getClass().getSimpleName());
        Intent intent = new Intent(this, JobActivity.class);
        intent.putExtra("_id", 0L);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIfWorkStarted(intent);
    }

    private void openDashboard(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_dashboard");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void viewJobs(String eventLabel) {
        AppUtils.trackEvent("actionClick", "viewJob", eventLabel, getClass().getSimpleName());
        Intent intent = new Intent(this, JobsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void setupFab() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionsDialog();
            }
        });
    }

    private void openCsrDashboard(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        // Only the three CSR ids set an action. Any other id opens the reports screen with no
        // action.
        switch (v.getId()) {
            case R.drawable.csr_ceo_mobile_reports_home:
                intent.setAction("action_csr_ceo_dashboard");
                break;
            case R.drawable.csr_finance_mobile_reports_home:
                intent.setAction("action_csr_finance_dashboard");
                break;
            case R.drawable.csr_projects_mobile_reports_home:
                intent.setAction("action_csr_project_dashboard");
                break;
            default:
                break;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openCustomersAnniversary(View v) {
        Intent intent = new Intent(this, CustomersAnniversaryActivity.class);
        intent.putExtra("title", v.getTag().toString());
        startActivity(intent);
    }

    /**
     * Returns null rather than an empty array when no rows are cached. Every cached row must be a
     * HomeScreenIconDto.
     */
    private String[] getItemNames() {
        String[] itemNames = null;
        if (cachedRows != null && cachedRows.length > 0) {
            itemNames = new String[cachedRows.length];
            for (int i = 0; i < cachedRows.length; i++) {
                HomeScreenIconDto env = (HomeScreenIconDto) cachedRows[i];
                itemNames[i] = env.getLabel();
            }
        }
        return itemNames;
    }

    /**
     * Each redirect key is matched ignoring case. Keys that only act in place, such as start work
     * or check-out, leave intent null, so nothing is launched at the end.
     */
    private void handleNotificationIntent() {
        if (getIntent().hasExtra("backgroundnotificationnavigation")) {
            String redirectTo = getIntent().getStringExtra("backgroundnotificationnavigation");
            Intent intent = null;
            if (redirectTo.equalsIgnoreCase("workflowstatusnotification")) {
                intent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
            } else if (redirectTo.equalsIgnoreCase("articlesnotification")) {
                intent = new Intent(context, ArticlesActivity.class);
                intent.setAction("ARTICLES");
                intent.setData(Uri.parse(System.currentTimeMillis() + ""));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("backgroundnotificationnavigation", "articlesnotification");
                intent.putExtra("launchedFromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (redirectTo.equalsIgnoreCase("workInvitationNotification") ||
                    redirectTo.equalsIgnoreCase("worknotification")) {
                intent = new Intent(context, AgendaActivity.class);
                intent.putExtra("launchedFromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (redirectTo.equalsIgnoreCase("jobsnotification")) {
                intent = new Intent(context, JobsActivity.class);
                intent.putExtra("launchedFromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (redirectTo.equalsIgnoreCase("messagenotification")) {
                intent = new Intent(context, MessageActivity.class);
                intent.putExtra("launchedFromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (redirectTo.equalsIgnoreCase("customercheckinnotification")) {
                intent = new Intent(context, CustomersActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("launchedFromNotification", true);
            } else if (redirectTo.equalsIgnoreCase("dayplannotification")) {
                intent = new Intent(this, DayPlansCalendarActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("launchedFromNotification", true);
            } else if (redirectTo.equalsIgnoreCase("routeplannotification")) {
                intent = new Intent(this, RoutePlansActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("launchedFromNotification", true);
            } else if (redirectTo.equalsIgnoreCase("jobnotification")) {
                // Without an _id extra, only a toast is shown.
                if (getIntent().hasExtra("_id")) {
                    intent = new Intent(context, JobActivity.class);
                    intent.putExtra("launchedFromNotification", true);
                    intent.putExtra("_id", getIntent().getLongExtra("_id", 0));
                } else {
                    Toast.makeText(context, "Job id is not available", Toast.LENGTH_LONG).show();
                }
            } else if(redirectTo.equalsIgnoreCase("startWorkNotification")){
                // Starting work from the notification happens only when not already working.
                if(!preferences.getBoolean("working", false)){
                    onWorkButtonClick(null);
                }
            } else if(redirectTo.equalsIgnoreCase("customerCheckOutNotification")){
                // The customer id defaults to 0 when no check-in is stored. Check-out needs GPS
                // and a customer that canCheckOutCustomer accepts. If the customer record is
                // missing, no dialog is shown.
                Long checkinCustomerId = preferences.getLong("checkInCustomer", 0L);
                if (!AppUtils.hasGpsEnabled(context)) {
                    return;
                }else if(!AppUtils.canCheckOutCustomer(checkinCustomerId, context, null, null)){
                    return;
                }else{
                    Customer customer = customerRepository.getCustomer(checkinCustomerId);
                    if (customer != null) {

                        AppUtils.showCheckOutDialog(this, actionListener,
                                getString(R.string.check_out_dialog) + " " + customer.getName(),
                                checkinCustomerId, null, 4200);
                    }
                }

            }  else if (redirectTo.equalsIgnoreCase("chatnotification")) {
                if (getIntent().hasExtra("_id")) {
                    intent = new Intent(context, EmployeeChatActivity.class);
                    intent.putExtra("_id", getIntent().getLongExtra("_id", 0));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("launchedFromNotification", true);
                    // The incoming action is carried over to the chat screen only when it is
                    // non-empty.
                    String action = getIntent().getAction();
                    if (!TextUtils.isEmpty(action)) {
                        intent.setAction(action);
                    }
                } else {
                    Toast.makeText(context, "chat id is not available", Toast.LENGTH_LONG).show();
                }
            }
            if (intent != null) {
                if (HomeActivity.this.getIntent().hasExtra("efforttaskrunning")) {
                    if (HomeActivity.this.getIntent().getBooleanExtra("efforttaskrunning", false)) {
                        finish();
                    }
                }

                launchIfWorkStarted(intent);
            }
        }
    }

    private void connectGoogleApi(){
        // The client is static and built once with the application context. Only the first
        // instance to build it is registered for connection callbacks.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // Connecting only when neither connected nor connecting keeps repeated calls from
        // restarting a connection already in progress.
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Builds a flat overflow button. A click dismisses the action dialog, runs the action matching
     * type and id, and stores it as that item's default action. Work and form keys carry FieldId,
     * so a FieldId of 12 stores "work_default_action_key_12".
     */
    View createOverflowButton(final int id, String text, final long FieldId, final String type) {
        Button btn = new Button(this.context);
        // setAllCaps is only available from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btn.setAllCaps(true);
        }
        // Resource 0 removes the background, so only the primary-colour text shows.
        btn.setBackgroundResource(0);
        btn.setTextColor(getPrimaryColor());

        btn.setId(id);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }


                if ((type == "job_action") && (id == R.id.add_job)) {
                    preferences.setString("job_default_action_key", "addJob");
                    addJob("From home overflowmenuicon");
                } else if ((type == "job_action") && (id == R.id.view_job)) {
                    preferences.setString("job_default_action_key", "viewJobs");
                    viewJobs("From home overflowmenuicon");
                }

                if ((type == "leave_action") && (id == R.id.add_leave)) {
                    preferences.setString("leave_default_action_key", "addLeave");
                    // The leave title comes from actionParams entry 24. It is an empty string when
                    // the map or the entry is missing.
                    openAddLeave("From home overflowmenuicon", actionParams == null || !actionParams.containsKey(24) ? "" : actionParams.get(24));
                } else if ((type == "leave_action") && (id == R.id.view_leave)) {
                    preferences.setString("leave_default_action_key", "viewLeaves");
                    openLeavesList("From home overflowmenuicon", actionParams == null || !actionParams.containsKey(24) ? "" : actionParams.get(24));
                }

                if ((type == "customer_action") && (id == R.id.add_customer)) {
                    preferences.setString("customer_default_action_key", "addCustomer");
                    addCustomer("From home overflowmenuicon");
                } else if ((type == "customer_action") && (id == R.id.view_customer)) {
                    preferences.setString("customer_default_action_key", "viewCustomer");
                    viewCustomers("From home overflowmenuicon");
                }


                if ((type == "work_specs_action") && (id == R.id.add_work)) {
                    preferences.setString("work_default_action_key_" + FieldId, "addWork");
                    addWork(FieldId, "From home overflowmenuicon");
                } else if ((type == "work_specs_action") && (id == R.id.view_work)) {
                    preferences.setString("work_default_action_key_" + FieldId, "viewWork");
                    viewWork(FieldId, "From home overflowmenuicon");
                }


                if ((type == "form_action") && (id == R.id.add_form)) {
                    preferences.setString("form_default_action_key_" + FieldId, "addForm");
                    openAddForm(FieldId, "From home overflowmenuicon");
                } else if ((type == "form_action") && (id == R.id.view_form)) {
                    preferences.setString("form_default_action_key_" + FieldId, "viewForm");
                    viewForm(FieldId, "From home overflowmenuicon");
                }

            }


        });
        return btn;
    }

}
