package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HolidayStore;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaStore;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.QuickLinkConfiguration;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends ThemedActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnResultListener, ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, DataRefreshListener {
    public static String refreshAction = "refresh";
    public static GoogleApiClient googleApiClient;
    LocationsDao contentStore;
    private int calendarViewMode;
    private StartWorkRepository dayStore;
    private Object[] cachedRows;
    private WorkSpecDao dataStore;
    private SettingsCache preferences;
    private HomeScreenIconStore deviceStore;
    private QuickLinkConfigDao customerStore;
    private EntitySpecDao entitySpecStore;
    private DrawerFragment frgHomeDrawerList;
    private StatusFragment fragmentStatus;
    private AlertDialog actionDialog;
    private String formLabel;
    private String formLabel2;
    private String jobLabel;
    private String jobLabelPlural;
    private String workLabel;
    private String customerLabel;
    private String customerLabelPlural;
    private String calendarLabelPlural;
    private String namedLocationLabelPlural;
    private String knowledgeBaseLabel;
    private String agendaLabelPlural;
    private Toolbar toolbar;
    Context context;
    private boolean customerVisible;
    private boolean captureImageAtStartWork;
    private HashMap<Integer, String> actionParams;
    private String startWorkText;
    private String stopWorkText;
    private Long lastSyncTime;
    private ProgressBar progressBar;
    private FavouriteMappingDao activityStore;
    private SwitchCompat modeSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    private Snackbar snackbar;
    private LinearLayout formContainer;
    private LinearLayout actionContainer;
    private LinearLayout draftsLayout;
    private boolean startStopVisible;
    private boolean startStopWorkAllowed;
    private TextView headerText;
    private TextView signedInTimeView;
    private String defaultWorkLabel;
    private String defaultCustomerLabel;
    private AssignedRouteStore routeStore;
    private MessageDao assignmentStore;
    private HolidayStore appointmentStore;
    private NamedLocationDao namedLocationStore;
    private InvitationDao approvalStore;
    private LeaveDao leaveStore;
    FormSpecDao attendanceStore;
    CustomEntitySpecDao configStore;
    HomeScreenIconMediaStore formStore;
    CustomerRepository customerRepository;
    FormDao formSpecStore;
    WorksDao fieldStore;
    JobsDao employeeTaskStore;
    MqttMessagesDao customEntityStore;
    EmployeeRepository employeeStore;
    AlertDialog alertDialog;
    boolean isWorking;
    TableRow tableRow = null;
    List<HomeScreenIconDto> addOptions = new ArrayList<>();
    List<QuickLinkConfiguration> formList = new ArrayList<>();
    private MessageReceiver messageReceiver = new MessageReceiver();
    List<NeighboringCellInfo2> locations = new ArrayList<>();
    String lastAction = null;
    Long lastActionId = 0L;
    boolean isEnabled = false;

    /**
     * Reads the sign-in and sign-out settings off the main thread, then builds the extras for
     * LocationCaptureActivity on the main thread. If a work location is required but the employee
     * has none, it reverts the switch instead.
     */
    private class LocationCaptureTask extends AsyncTask<Void, Void, Void> {
        int trackingType;
        int formOnSignInMode;
        String reqLocAccuracy;
        String signOutFormSpecId;
        String signInFormSpecId;
        boolean nearWorkLocationRequired;
        boolean useAvailableLocations;
        int startWorkReasonRequired;
        int locServMode;
        int proximityRadius;
        Employee employee;
        Long signOutFormSpec;
        Long signInFormSpec;

        @Override
        protected Void doInBackground(Void... none) {
            trackingType = preferences.getInt("empTrackTypeId", 2);
            reqLocAccuracy = preferences.getString("locServSignInOut", "1");
            nearWorkLocationRequired = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
            startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
            locServMode = preferences.getInt("locServSignInOut", Integer.parseInt("1"));
            proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
            employee = employeeStore.getEmployeeByEmpId(preferences.getLong("employeeId", 0L));
            signOutFormSpecId = preferences.getString("signOutFormSpecUniqueId", "");
            // A null id here means no active form has that unique id. The dialog and selfie
            // decisions below then treat the sign-out form as absent.
            signOutFormSpec = attendanceStore.findActiveIdByUniqueId(signOutFormSpecId);

            signInFormSpecId = preferences.getString("signInFormSpecUniqueId", "");
            signInFormSpec = attendanceStore.findActiveIdByUniqueId(signInFormSpecId);

            formOnSignInMode = preferences.getInt("formOnSignInSignOut", 0);

            useAvailableLocations = AppUtils.useAvailableLocations(preferences);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            final List<LatLng> nearbyNamedLocations = new ArrayList<>();
            // The proximity list stays empty unless the near-work-location check is on.
            if (nearWorkLocationRequired) {
                if (employee == null || employee.getLatitude() == null || employee.getLongitude() == null) {
                    Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                    // Reverts the switch the user just toggled, so it keeps showing the current
                    // working state.
                    modeSwitch.setChecked(isWorking);
                    return;
                }
                Double latitude = employee.getLatitude();
                Double longitude = employee.getLongitude();
                // A coordinate of exactly 0 is treated as unset, so the employee location is left
                // out of the list. For example, latitude 0.0 with longitude 78.4 adds nothing.
                if (latitude != 0 && longitude != 0) {
                    nearbyNamedLocations.add(new LatLng(latitude, longitude));
                }
            }

            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putInt("trackingType", trackingType);
            bundle.putString("key_reqLocAccuracy", reqLocAccuracy);
            bundle.putBoolean("useAvailableLocations", useAvailableLocations);
            bundle.putBoolean("isLocationCheckMandatory", nearWorkLocationRequired);
            // While working, the capture is a sign-out, so the text reads "cannot sign out".
            // Otherwise it reads "cannot sign in".
            bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (isWorking ? "sign out" : "sign in"));


            boolean showChooseOptionDialog = true;
            // True means the user is currently signed in and this capture signs them out.
            bundle.putBoolean("signInOrSignOut", isWorking);
            // Mode 1 always asks for the dialog. In other modes the choice depends on the action
            // and on whether the matching form exists.
            if (locServMode == 1) {
                showChooseOptionDialog = locServMode == 1;
                bundle.putBoolean("showDialog", showChooseOptionDialog);

            } else {
                if (isWorking) {
                    if (formOnSignInMode == 0 || signOutFormSpec == null) {
                        showChooseOptionDialog = false;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    } else {
                        showChooseOptionDialog = true;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    }
                } else {
                    // && binds tighter than ||. The dialog is shown when a sign-in form is
                    // configured and found, or when a start-work reason is required. If neither
                    // holds, "showDialog" is not put at all.
                    if (formOnSignInMode != 0 && signInFormSpec != null || startWorkReasonRequired != 0) {
                        showChooseOptionDialog = true;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    }
                }
            }

            // Precedence again groups the && terms first. The selfie is skipped on sign-out when a
            // sign-out form applies, or when available locations are used. Every other case
            // follows captureImageAtStartWork.
            if (formOnSignInMode != 0 && signOutFormSpec != null && isWorking || isWorking && AppUtils.useAvailableLocations(preferences)) {
                bundle.putBoolean("captureSelfie", false);
            } else {
                bundle.putBoolean("captureSelfie", captureImageAtStartWork);
            }
            // The cast holds because the list is an ArrayList. It carries at most one point: the
            // employee's work location.
            bundle.putSerializable("LAT_LNG", (Serializable) nearbyNamedLocations);
            bundle.putBoolean("checkOutInCheckInLocation", false);
            bundle.putBoolean("forceCheckIn", false);
            bundle.putInt("proximityRadius", proximityRadius);
            // 2 = sign out, 1 = sign in
            int currentAction = isWorking ? 2 : 1;
            bundle.putInt("currentAction", currentAction);
            intent.putExtras(bundle);
            // The capture's result returns to this activity under request code 123.
            startActivityForResult(intent, 123);

        }


    }

    /**
     * Shows the broadcast "msg" text in the snackbar. An empty message is not shown. Exceptions
     * thrown while handling the broadcast are caught and ignored.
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
                        snackbar.setText(msg + "");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action names are compared ignoring case. "refresh" reloads the home items
            // unconditionally. "test" reloads them only when it carries a non-empty "message"
            // extra.
            if (intent.getAction().equalsIgnoreCase(refreshAction)) {
                HomeItemsLoadTask task = new HomeItemsLoadTask();
                task.execute();
            } if (intent.getAction().equalsIgnoreCase("test")) {
                String message = intent.getStringExtra("message");
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                HomeItemsLoadTask task = new HomeItemsLoadTask();
                task.execute();
            }
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                // A cancelled capture leaves the switch toggled, so TaskLoader resets it from the
                // stored working flag.
                new TaskLoader().execute();
            }
        }
    }

    /**
     * Checks location services off the main thread and network availability on it. Sync progress
     * is shown only when both are available; otherwise the activity goes back.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        @Override
        protected Void doInBackground(Void... none) {
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            boolean pingAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            if (locationAvailable && pingAvailable) {
                showSyncProgress(true);
                return;
            }
            goBack();
        }
    }

    /**
     * Reloads the stored working flag and today's latest sign-in, then syncs the switch, header
     * and signed-in time with them.
     */
    private class TaskLoader extends AsyncTask<Void, Void, Void> {
        boolean workingState;
        StartWorkStopWorkLocation lastSignIn;

        @Override
        protected Void doInBackground(Void... none) {
            workingState = preferences.getBoolean("working", false);
            lastSignIn = dayStore.findLatestStartedToday();
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            if (modeSwitch != null) {
                // The listener is detached first so that setting the switch here does not fire
                // onCheckedChanged and toggle work again. It is reattached below.
                modeSwitch.setOnCheckedChangeListener(null);
                modeSwitch.setChecked(workingState);
                if (workingState) {
                    headerText.setText(stopWorkText);

                    int signOutCondition = preferences.getInt("signOutCondition", 1);

                    if (lastSignIn != null && lastSignIn.getDateTime() != null) {
                        String timeStr;
                        // A sign-in from today shows only the time, such as "09:15". An older one
                        // shows date and time, since the user is still signed in from a previous
                        // day.
                        if (DateUtils.isToday(lastSignIn.getDateTime().getTime())) {
                            timeStr = "" + AppUtils.getTimeFormat(context).format(lastSignIn.getDateTime());
                        } else {
                            timeStr = AppUtils.getDateTimeFormat(getApplicationContext()).format(lastSignIn.getDateTime());
                        }
                        signedInTimeView.setText(Html.fromHtml("Signed in at: " + timeStr));
                        signedInTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // When nothing was started today, this fallback runs only if
                        // signOutCondition is 1 (the default). It then shows the most recent
                        // sign-in of any day, always with its date.
                        if (signOutCondition == 1 && lastSignIn == null) {
                            StartWorkStopWorkLocation lastSignInCurrent = dayStore.findLatestStarted();
                            if (lastSignInCurrent != null && lastSignInCurrent.getDateTime() != null) {
                                String timeStr = AppUtils.getDateTimeFormat(getApplicationContext()).format(lastSignInCurrent.getDateTime());
                                signedInTimeView.setText(Html.fromHtml("Signed in at: " + timeStr));
                                signedInTimeView.setVisibility(View.VISIBLE);
                            }
                        }


                    }
                } else {
                    headerText.setText(startWorkText);

                    signedInTimeView.setVisibility(View.GONE);
                }
                modeSwitch.setOnCheckedChangeListener(HomeActivity.this);
            }
            AppUtils.updateWorkStatus(getApplicationContext());
        }
    }

    /**
     * Flips the stored working flag and then refreshes tracking, the scheduled work end and the
     * status views. It records the tracking state before and after the flip.
     */
    private class ToggleWorkingTask extends AsyncTask<Void, Void, Void> {
        boolean wasWorking;
        boolean trackingBefore;
        boolean trackingAfter;
        boolean working;
        WorkingHour workingHour;

        @Override
        protected Void doInBackground(Void... none) {
            wasWorking = preferences.getBoolean("working", false);
            trackingBefore = AppUtils.isTrackingEnabled(getApplicationContext());
            // The working flag is flipped on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    preferences.setString("working", wasWorking ? "false" : "true");
                    AppUtils.onWorkingStateChanged();
                }
            });
            trackingAfter = AppUtils.isTrackingEnabled(getApplicationContext());
            working = preferences.getBoolean("working", false);
            // Calendar numbers the days 1 for Sunday through 7 for Saturday, and getForDay
            // receives that number.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            workingHour = WorkingHoursDao.getInstance(getApplicationContext()).getForDay(dayOfWeek);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            // Tracking is restarted only when its enabled state differs between the two readings.
            if (trackingBefore != trackingAfter) {
                EffortApplication.stopLocationTracking();
                EffortApplication.startLocationTracking();
            }
            // Re-syncs the switch and header with the flag that was just written.
            new TaskLoader().execute();
            if (working) {
                // A work-end alarm is scheduled only when today has a working-hour entry with an
                // end time.
                if (workingHour != null && workingHour.getEndTime() != null) {
                    AppUtils.scheduleWorkEnd(context, workingHour.getEndTime().getTime());
                }
                AppUtils.onWorkStarted(getApplicationContext());
            } else {
                AppUtils.onWorkStopped(getApplicationContext());
            }
            if (fragmentStatus != null) {
                fragmentStatus.refreshStatus();
            }
        }
    }

    /**
     * Picks the sync icon from the pending item count. While a sync runs, the icon is hidden in
     * favour of the progress bar.
     */
    private class SyncIconTask extends AsyncTask<Void, Void, Void> {
        int pendingCount;
        Menu menu;

        public SyncIconTask(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Void doInBackground(Void... none) {
            pendingCount = AppUtils.countPendingItems(getApplicationContext(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            MenuItem item;
            Resources resources;
            int iconId;
            if (pendingCount > 0) {
                item = menu.findItem(R.id.sync);
                resources = getResources();
                iconId = R.drawable.ic_sync_pending_items;
            } else {
                item = menu.findItem(R.id.sync);
                resources = getResources();
                iconId = R.drawable.ic_navigation_refresh;
            }
            item.setIcon(resources.getDrawable(iconId));
            // Returning early here keeps the snackbar on screen for the whole sync.
            if (AppUtils.isSyncInProgress(getApplicationContext())) {
                menu.findItem(R.id.sync).setVisible(false);
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            // The sync item is also hidden while the navigation drawer is open.
            menu.findItem(R.id.sync).setVisible(!frgHomeDrawerList.isDrawerOpen());
            progressBar.setVisibility(View.GONE);
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Loads the labels, visibility flags, permissions and badge counts for the home screen off the
     * main thread. Every visibility and permission flag defaults to true, so an unset setting
     * shows the item.
     */
    private class HomeItemsLoadTask extends AsyncTask<Void, Void, Void> {
        private boolean workflowVisible;
        private boolean formVisible;
        private boolean hasMessageAccess;
        private boolean hasDirectoryAccess;
        private boolean hasKnowledgeBaseAccess;
        private boolean hasLeaveAccess;
        private boolean hasHolidayAccess;
        private boolean hasSettingsAccess;
        private boolean hasHelpAccess;
        private boolean hasWorkSpecAccess;
        private boolean hasReportsAccess;
        private boolean dayPlansVisible;
        private boolean chatMessagesVisible;
        private boolean myEffortVisible;
        private int employeeType;
        private boolean canAddCustomer;
        private boolean canModifyCustomer;
        private boolean canViewCustomer;
        private boolean canViewMap;
        private boolean canManageNamedLocations;
        private String employeeId;
        private boolean canAddJob;
        private boolean canViewJob;
        private boolean canModifyJob;
        private boolean canAddJobInvitation;
        private boolean canViewJobInvitation;
        private boolean canModifyJobInvitation;
        private boolean canViewRoute;
        private boolean canAddLeave;
        private boolean canViewLeave;
        private boolean canModifyLeave;
        private boolean canDeleteLeave;
        private boolean canAddJobMenu;
        private boolean canViewJobMenu;
        private boolean canModifyJobMenu;
        private boolean canAddCustomEntity;
        private boolean canViewCustomEntity;
        private boolean canModifyCustomEntity;
        int dayPlanCount;
        int formPlanCount;
        boolean formsEnabled;
        int loadCount;
        WorkSpec settingsSource;
        boolean canAddForm, canViewForm, canModifyForm;
        String formGroupName;
        boolean entityReady, entityFound, hasNotes;
        boolean hideSignInForm, signOutVisible, hideSignOutForm;
        String chatLabel;
        String messageLabel;
        int knowledgeBaseBadgeCount;
        int pendingSyncCount, pendingTrackCount, draftCount;
        private boolean agendaVisible;
        private boolean hasRouteView;
        private int chatBadgeCount = 0;
        private int employeeRecord = 0;
        private int routePlanBadgeCount = 0;
        private int messageBadgeCount = 0;
        private int customEntityCount = 0;
        private int leaveCount = 0;
        private int pendingFormCount = 0;
        private int customEntityTotal = 0;
        private int workCount = 0;
        int activityCount = 0;
        int jobCount = 0;
        private int leaveBadgeCount = 0;

        @Override
        protected Void doInBackground(Void... none) {
            // Each label falls back to its English default when the setting is unset. These are
            // activity fields, written from the background thread.
            formLabel = preferences.getPlainText("label_form_singular", "Form");
            formLabel2 = preferences.getPlainText("label_form_plural", "Forms");
            jobLabel = preferences.getPlainText("label_job_singular", "Job");
            jobLabelPlural = preferences.getPlainText("label_job_plural", "Jobs");
            workLabel = preferences.getPlainText("label_work_singular", "Work");
            customerLabel = preferences.getPlainText("label_customer_singular", "Customer");
            customerLabelPlural = preferences.getPlainText("label_customer_plural", "Customers");
            calendarLabelPlural = preferences.getPlainText("label_calendar_plural", "Calendar");
            namedLocationLabelPlural = preferences.getPlainText("label_namedLocation_plural", "NamedLocations");
            knowledgeBaseLabel = preferences.getPlainText("label_knowledgeBase_plural", "KnowledgeBases");
            agendaLabelPlural = preferences.getPlainText("label_agenda_plural", "Agenda");
            employeeType = preferences.getInt("productCode", 0);
            agendaVisible = preferences.getBoolean("label_agenda_visibility", true);
            hasRouteView = preferences.getBoolean("label_route_visibility", true);
            workflowVisible = preferences.getBoolean("label_workflow_visibility", true);
            customerVisible = preferences.getBoolean("label_customer_visibility", true);
            formVisible = preferences.getBoolean("label_form_visibility", true);
            hasMessageAccess = preferences.getBoolean("label_message_visibility", true);
            hasDirectoryAccess = preferences.getBoolean("label_namedLocation_visibility", true);
            hasKnowledgeBaseAccess = preferences.getBoolean("label_knowledgeBase_visibility", true);
            hasLeaveAccess = preferences.getBoolean("label_leave_visibility", true);
            hasHolidayAccess = preferences.getBoolean("label_holiday_visibility", true);
            hasSettingsAccess = preferences.getBoolean("label_setting_visibility", true);
            hasHelpAccess = preferences.getBoolean("label_help_visibility", true);
            startStopVisible = preferences.getBoolean("label_startstop_visibility", true);
            hasWorkSpecAccess = preferences.getBoolean("label_job_visibility", true);
            hasReportsAccess = preferences.getBoolean("label_reports_visibility", true);
            dayPlansVisible = preferences.getBoolean("label_day_plans_visibility", true);
            chatMessagesVisible = preferences.getBoolean("label_chat_messages_visibility", true);
            myEffortVisible = preferences.getBoolean("label_my_effort_visibility", true);
            startStopWorkAllowed = preferences.getBoolean("startStopWork", true);
            addOptions = deviceStore.getIcons(true);
            formList = customerStore.getAllConfigurations(true, deviceStore.getAppId());


            canAddCustomer = preferences.getBoolean("addCustomer", true);
            canViewCustomer = preferences.getBoolean("viewCustomer", true);
            canModifyCustomer = preferences.getBoolean("modifyCustomer", true);
            canViewMap = preferences.getBoolean("viewMap", true);
            canManageNamedLocations = preferences.getBoolean("manageNamedLocations", true);

            employeeId = preferences.getString("employeeId");
            // The unread chat count is read only when an employee id is stored. An empty id still
            // passes this check.
            if (employeeId != null) {
                chatBadgeCount = customEntityStore.countUnreadForAllowed();
            }


            canAddJob = preferences.getBoolean("addJob", true);
            canViewJob = preferences.getBoolean("viewJob", true);
            canModifyJob = preferences.getBoolean("modifyJob", true);
            canAddJobInvitation = preferences.getBoolean("addJobInvitation", true);
            canViewJobInvitation = preferences.getBoolean("viewJobInvitation", true);
            canModifyJobInvitation = preferences.getBoolean("modifyJobInvitation", true);

            // Here the id must be non-empty, because Long.parseLong("") throws
            // NumberFormatException.
            if (!TextUtils.isEmpty(employeeId)) {
                employeeRecord = employeeTaskStore.countIncompleteForEmployee(Long.parseLong(employeeId));
            }


            canViewRoute = preferences.getBoolean("viewRoute", true);

            routePlanBadgeCount = routeStore.countPending();


            messageBadgeCount = assignmentStore.countUnread();

            canAddLeave = preferences.getBoolean("addLeave", true);
            canViewLeave = preferences.getBoolean("viewLeave", true);
            canModifyLeave = preferences.getBoolean("modifyLeave", true);
            canDeleteLeave = preferences.getBoolean("deleteLeave", true);

            canAddJobMenu = preferences.getBoolean("addJob", true);
            canViewJobMenu = preferences.getBoolean("viewJob", true);
            canModifyJobMenu = preferences.getBoolean("modifyJob", true);

            canAddCustomEntity = preferences.getBoolean("addCustomEntity", true);
            canViewCustomEntity = preferences.getBoolean("viewCustomEntity", true);
            canModifyCustomEntity = preferences.getBoolean("modifyCustomEntity", true);

            customEntityCount = appointmentStore.count();


            leaveCount = namedLocationStore.count();

            pendingFormCount = ArticleDao.getInstance(getApplicationContext()).countNotDeleted();
            customEntityTotal = assignmentStore.countNotDeleted();
            workCount = attendanceStore.count();
            pendingSyncCount = AppUtils.countPendingItems(HomeActivity.this.getApplicationContext(), false);
            pendingTrackCount = AppUtils.countPendingTracks(getApplicationContext());
            draftCount = formSpecStore.countDraftForms();
            activityCount = fieldStore.countNearbyWorks();
            jobCount = customerRepository.countNearbyCustomers();
            dayPlanCount = fieldStore.countPendingInvitations();
            formPlanCount = approvalStore.count();
            leaveBadgeCount = leaveStore.countOthersPendingApproval();


            // The map is replaced only when at least one icon is configured. With none, the
            // previous value of actionParams stays.
            if (addOptions != null && addOptions.size() > 0) {
                actionParams = new HashMap<>();
                for (HomeScreenIconDto addOption : addOptions) {
                    if (addOption != null && addOption.getType() != null) {
                        if (addOption.getType() == 3 && addOption.getVisible()) {
                            // Type 3 entries without an item id are skipped. An empty id is kept
                            // and counts as 0.
                            if (addOption.getItemId() == null) {
                                continue;
                            }

                            int id = 0;
                            String value = addOption.getItemId();
                            if (!TextUtils.isEmpty(value)) {
                                id = Integer.parseInt(value);
                            }
                            // Item 8 is the knowledge base entry
                            if (id == 8) {
                                // The badge is set only with knowledge base access, productCode
                                // other than 1 and at least one article not deleted. It comes from
                                // the stored "kbUnreadCount", not from counting, and otherwise
                                // stays 0.
                                if (hasKnowledgeBaseAccess && employeeType != 1) {
                                    if (pendingFormCount > 0) {
                                        int formsBadgeCount = preferences.getInt("kbUnreadCount", 0);
                                        knowledgeBaseBadgeCount = formsBadgeCount;
                                    }
                                }
                            }
                        } else if (addOption.getType() == 5 && addOption.getVisible()) {
                            // Form permissions are read only when a visible type 5 icon exists.
                            // Otherwise they keep their default of false.
                            canAddForm = preferences.getBoolean("addForm", true);
                            canViewForm = preferences.getBoolean("viewForm", true);
                            canModifyForm = preferences.getBoolean("modifyForm", true);
                        }
                    }
                }
            }
            return null;
        }



    }


}
