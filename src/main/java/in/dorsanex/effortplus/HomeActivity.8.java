package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao;
import in.dorsanex.effortplus.dao.HolidayStore;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaStore;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.QuickLinkConfigDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.Item;
import in.dorsanex.effortplus.model.QuickLinkConfiguration;
import in.dorsanex.effortplus.model.WorkSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Home screen. The load task turns addOptions and formList into tiles, split between a favourites
 * section and a dashboard grid.
 */
public class HomeActivity extends ThemedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener,
        OnResultListener,
        ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Reloadable {

    public static String refreshAction = "refresh";
    public static boolean isRunning = false;
    public static GoogleApiClient googleApiClient;
    TableRow tableRow = null;
    List<HomeScreenIconDto> addOptions = new ArrayList<>();
    List<QuickLinkConfiguration> formList = new ArrayList<>();
    List<Item> locations = new ArrayList<>();
    String mediaPath = null;
    boolean itemsLoaded = false;
    public Location currentLocation;
    Context context;
    boolean locationUpdated;
    LocationsDao contentStore;
    private int calendarViewMode;
    private SettingsCache preferences;
    private HomeScreenIconStore deviceStore;
    private QuickLinkConfigDao customerStore;
    private HomeScreenIconMediaStore formStore;
    private DrawerFragment drawerFragment;
    private Button addButton, pendingSyncButton;
    private Button pendingWorkInvitationsButton;
    private Button draftButton;
    private Button actionButton;
    private Button cancelButtonView;
    private View pendingSyncDivider;
    private View pendingWorkInvitationsLine;
    private View customerInvitesDivider;
    private View nearByCustomersLine;
    private View draftDivider;
    private boolean customerVisible;
    private boolean showNearby;
    private HashMap<Integer, String> actionParams;
    private String startWorkText;
    private String stopWorkText;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private SwitchCompat modeSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    private Snackbar snackbar;
    private LinearLayout layoutOne;
    private LinearLayout actionContainer;
    private LinearLayout draftsLayout;
    private boolean startWorkLayoutEnabled;
    private boolean startWorkLayoutAllowed;
    private TextView headerText;
    private FavouriteMappingDao activityStore;
    private AssignedRouteStore assignedRouteStore;
    private MessageDao assignmentStore;
    private HolidayStore appointmentStore;
    private NamedLocationDao namedLocationStore;
    FormSpecDao attendanceStore;
    private String lastFormSpecId;
    EntitySpecDao entitySpecStore;
    WorkSpecDao dataStore;
    FormsGroupingDao formsGroupingStore;
    FormDao formSpecStore;
    WorksDao fieldStore;
    JobsDao jobsStore;
    MqttMessagesDao customEntityStore;
    EmployeeRepository employeeStore;
    AlertDialog alertDialog;
    Location lastLocation;
    private StartWorkRepository dayStore;
    private Object[] cachedRows;
    private CustomEntitySpecDao configStore;
    private StatusFragment statusFragment;
    private String formLabel;
    private String formLabelPlural;
    private String jobLabel;
    private String jobLabelPlural;
    private String workLabel;
    private String customerLabelPlural;
    private String calendarLabelPlural;
    private String secondaryLabel;
    private String knowledgeBaseLabel;
    private String agendaLabelPlural;
    private String defaultWorkLabel;
    private String defaultCustomerLabel;

    /**
     * Shows sync messages sent by broadcast. Any exception inside onReceive is caught and dropped,
     * so a failing broadcast ends quietly.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!snackbar.isShown())
                        showSyncStatus(false);

                    // An empty or null message leaves the snackbar text unchanged.
                    if (!TextUtils.isEmpty(msg)) {
                        snackbar.setText("" + msg);
                    }
                }
            } catch (Exception e) {}
        }
    }

    private MessageReceiver messageReceiver = new MessageReceiver();

    /**
     * Checks that location and network are both available before showing sync progress; otherwise
     * it calls goBack.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {}

        @Override
        protected Void doInBackground(Void... params) {
            // The location check runs on the background thread, while the network check runs later
            // in onPostExecute on the UI thread.
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            if (locationAvailable && networkAvailable) {
                showSyncProgress(true);
                return;
            }
            goBack();
        }
    }

    /**
     * Holds the permissions, visibility flags and counts read by onPostExecute. Java defaults
     * (false, 0, null) keep a tile hidden when its flag was never set.
     */
    private class HomeItemsLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean formsVisible;
        private boolean messagesVisible;
        private boolean calendarVisible;
        private boolean knowledgeBaseVisible;
        private boolean leavesVisible;
        private boolean holidaysVisible;
        private boolean settingsVisible;
        private boolean helpVisible;
        private boolean worksVisible;
        private boolean reportsVisible;
        private boolean dayPlannerVisible;
        private boolean chatVisible;
        private int employeeType;
        private boolean canAddCustomer;
        private boolean canViewCustomer;
        private boolean canModifyCustomer;
        private boolean canViewMap;
        private String calendarLabel;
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
        private boolean canAddWork;
        private boolean canViewWork;
        private boolean canModifyWork;
        private boolean canAddCustomEntity;
        private boolean canViewCustomEntity;
        private boolean canModifyCustomEntity;
        int pendingWorkInvitationCount;
        int pendingJobInvitationCount;
        boolean invitationsEnabled;
        int workPendingCount;
        WorkSpec workSpec;
        boolean canAddForm;
        boolean canViewForm;
        boolean canModifyForm;
        String formSpecIds;
        boolean entityReady;
        boolean entityFound;
        boolean signInActivityVisible;
        boolean hideSignInForm;
        boolean signOutActivityVisible;
        boolean hideSignOutForm;
        String signInFormSpecUniqueId;
        String signOutFormSpecUniqueId;
        int knowledgeBaseBadgeCount;
        int pendingSyncCount;
        int pendingTrackCount;
        int draftCount;
        private boolean agendaVisible;
        private boolean routePlansVisible;
        private int chatBadgeCount = 0;
        private int jobBadgeCount = 0;
        private int routePlanBadgeCount = 0;
        private int messageBadgeCount = 0;
        private int holidayCount = 0;
        private int knowledgeBaseCount = 0;
        private int messageCount = 0;
        private int formCount = 0;
        int nearbyWorksCount = 0;
        int nearbyCustomersCount = 0;
        private int leaveBadgeCount = 0;

        /**
         * Runs on the UI thread. It sets the banner buttons first, then builds tiles into the
         * favourites and grid lists, and finally lays out both sections.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            NavigationTask navigationTask = new NavigationTask();
            navigationTask.execute();

            CheckoutTipTask checkoutTipTasl = new CheckoutTipTask();
            checkoutTipTasl.execute();

            // The grid is rebuilt from scratch on every load, and clearing it first avoids
            // duplicate tiles.
            TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
            tableLayout.removeAllViews();

            List<View> list = new ArrayList<View>();
            List<View> favouriteMenuList = new ArrayList<View>();

            if (pendingSyncCount > 0) {
                actionContainer.setVisibility(View.VISIBLE);
                pendingSyncButton.setVisibility(View.VISIBLE);
                pendingSyncDivider.setVisibility(View.VISIBLE);
                // Singular text for exactly one item, plural otherwise.
                if (pendingSyncCount == 1)
                    pendingSyncButton.setText(pendingSyncCount + " item pending for sync");
                else
                    pendingSyncButton.setText(pendingSyncCount + " items pending for sync");
            } else {
                pendingSyncButton.setVisibility(View.GONE);
                pendingSyncDivider.setVisibility(View.GONE);
            }
            if (draftCount > 0) {
                draftsLayout.setVisibility(View.VISIBLE);
                draftButton.setVisibility(View.VISIBLE);
                draftDivider.setVisibility(View.VISIBLE);

                // Same singular/plural rule for drafts. With no drafts the whole drafts layout is
                // hidden, not just the button.
                if (draftCount == 1)
                    draftButton.setText(draftCount + " item is saved in draft");
                else
                    draftButton.setText(draftCount + " items are saved in draft");
            } else {
                draftsLayout.setVisibility(View.GONE);
            }
            // This check runs after the pending-sync block and sets actionContainer again, so the
            // container's final visibility is decided here. With 10 or more pending tracks it
            // shows, and with 9 or fewer it is hidden.
            if (pendingTrackCount >= 10) {
                actionContainer.setVisibility(View.VISIBLE);
                addButton.setText(pendingTrackCount + " Tracks are pending for sync");
            } else {
                actionContainer.setVisibility(View.GONE);
            }
            // Kept in the field so other code sees the value used for this load. A missing
            // preference hides the nearby button.
            showNearby = preferences.getBoolean("showNearby", false);
            if (showNearby) {
                // When both counts are positive they share one line. For example, 2 works and 5
                // customers give "2  Works and 5 Customers NearBy".
                if (nearbyWorksCount > 0 && nearbyCustomersCount > 0) {
                    cancelButtonView.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    cancelButtonView.setText(nearbyWorksCount + "  Works and " + nearbyCustomersCount + " Customers NearBy");
                } else if (nearbyWorksCount > 0) {
                    cancelButtonView.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    cancelButtonView.setText(nearbyWorksCount + "  Works NearBy");
                } else if (nearbyCustomersCount > 0) {
                    cancelButtonView.setVisibility(View.VISIBLE);
                    nearByCustomersLine.setVisibility(View.VISIBLE);
                    cancelButtonView.setText(nearbyCustomersCount + "  Customers NearBy");
                } else {
                    cancelButtonView.setVisibility(View.GONE);
                    nearByCustomersLine.setVisibility(View.GONE);
                }
                // The listener is set even when the button is hidden; a tap opens the map in its
                // nearby mode.
                cancelButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, EmployeesMapActivity.class);
                        intent.setAction("showNearBy");
                        startActivity(intent);
                    }
                });
            } else {
                cancelButtonView.setVisibility(View.GONE);
                nearByCustomersLine.setVisibility(View.GONE);
            }

            if (pendingWorkInvitationCount > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);

                // "Invitation" for exactly one, "Invitations" otherwise. workLabel is inserted as
                // stored.
                if (pendingWorkInvitationCount == 1)
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workLabel + " Invitation");
                else
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workLabel + " Invitations");
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            if (pendingJobInvitationCount > 0) {
                actionButton.setVisibility(View.VISIBLE);
                customerInvitesDivider.setVisibility(View.VISIBLE);

                // Same singular/plural rule, using jobLabel.
                if (pendingJobInvitationCount == 1)
                    actionButton.setText(pendingJobInvitationCount + " pending " + jobLabel + " Invitation");
                else
                    actionButton.setText(pendingJobInvitationCount + " pending " + jobLabel + " Invitations");
            } else {
                actionButton.setVisibility(View.GONE);
                customerInvitesDivider.setVisibility(View.GONE);
            }

            // actionParams is recreated on each load, so labels from a previous load never linger.
            if (addOptions != null && addOptions.size() > 0) {
                actionParams = new HashMap<Integer, String>();
                for (final HomeScreenIconDto addOption: addOptions) {
                    // Null entries and entries with a null type are skipped. Each type below reads
                    // itemId differently: a built-in menu number, a work spec id, a form group id,
                    // a custom entity spec id, a form spec unique id, or an entity spec id.
                    if (addOption != null && addOption.getType() != null) {
                        View view;
                        // Built-in tiles, where itemId picks which one is built. Only options
                        // marked visible reach any branch of this chain.
                        if (addOption.getType() == 3 && addOption.getVisible()) {
                            if (addOption.getItemId() == null)
                                continue;
                            final int selectedMenuView;
                            String label = addOption.getItemId();
                            // itemId is parsed as an int. An empty id becomes 0, which matches no
                            // case and adds no tile. A non-numeric id throws NumberFormatException
                            // out of onPostExecute.
                            if (!TextUtils.isEmpty(label))
                                selectedMenuView = Integer.parseInt(label);
                            else
                                selectedMenuView = 0;

                            String displayText;
                            int imageResource;
                            boolean addLabel = addOption.getVisible();
                            switch (selectedMenuView) {
                                case 2:
                                    imageResource = R.drawable.customers_home;
                                    // The customer tile needs at least one customer permission and
                                    // customerVisible. Its badge is always hidden and its overflow
                                    // menu always shown, carrying the option as its tag.
                                    if (!canAddCustomer && !canViewCustomer && !canModifyCustomer)
                                        break;
                                    if (!customerVisible)
                                        break;
                                    view = createHomeItem(imageResource, customerLabelPlural, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    LinearLayout countLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    countLayout.setVisibility(View.INVISIBLE);
                                    if (addOption.getFavourite())
                                        favouriteMenuList.add(view);
                                    else
                                        list.add(view);
                                    ImageView customerOverflowMenu = (ImageView) view.findViewById(R.id.itemMenu);
                                    customerOverflowMenu.setVisibility(View.VISIBLE);
                                    customerOverflowMenu.setTag(addOption);
                                    customerOverflowMenu.setOnClickListener(HomeActivity.this);
                                    break;
                                case 12:
                                    // The job tile needs a job or job-invitation permission and an
                                    // employeeType other than 1.
                                    boolean hasJobAccess = canAddJob || canViewJob || canModifyJob
                                            || canAddJobInvitation || canViewJobInvitation || canModifyJobInvitation;
                                    if (hasJobAccess) {
                                        if (!addLabel) {
                                            break;
                                        }
                                        if (employeeType == 1) {
                                            break;
                                        }
                                        view = createHomeItem(R.drawable.job_home, jobLabelPlural, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        LinearLayout jobBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        jobBadgeLayout.setVisibility(View.VISIBLE);
                                        TextView jobBadgeText = (TextView) view.findViewById(R.id.badgeCount);
                                        ImageView jobOverflowMenu = (ImageView) view.findViewById(R.id.itemMenu);
                                        jobOverflowMenu.setVisibility(View.VISIBLE);
                                        jobOverflowMenu.setTag(addOption);
                                        jobOverflowMenu.setOnClickListener(HomeActivity.this);
                                        // The job badge shows only when calendarLabel is non-null
                                        // and jobBadgeCount is positive; otherwise it is hidden.
                                        if (calendarLabel != null) {
                                            if (jobBadgeCount > 0) {
                                                jobBadgeLayout.setVisibility(View.VISIBLE);
                                                jobBadgeText.setText(jobBadgeCount + "");
                                            } else {
                                                jobBadgeLayout.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            jobBadgeLayout.setVisibility(View.INVISIBLE);
                                            jobBadgeText.setText("0");
                                        }
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    } else {
                                        break;
                                    }
                                    break;
                                case 50:
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Invitations";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(R.drawable.home_work_inviation_select, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    actionParams.put(50, displayText);
                                    // This badge count comes from fieldStore at this point, not
                                    // from a task field. It is hidden at 0.
                                    if (addLabel) {
                                        list.add(view);
                                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        layout.setVisibility(View.VISIBLE);
                                        TextView textInvite = (TextView) view.findViewById(R.id.badgeCount);
                                        Integer countTracks = fieldStore.countPendingInvitations();
                                        if (countTracks.intValue() > 0) {
                                            layout.setVisibility(View.VISIBLE);
                                            textInvite.setText(countTracks + "");
                                        } else {
                                            layout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        list.remove(view);
                                    }
                                    break;
                                case 52:
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Reminder";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(R.drawable.event_reminder, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    actionParams.put(52, displayText);
                                    if (addLabel) {
                                        list.add(view);
                                    } else {
                                        list.remove(view);
                                    }
                                    break;
                                case 8:
                                    imageResource = R.drawable.kb_home;
                                    // The tile also needs knowledgeBaseCount > 0, so an empty
                                    // knowledge base shows no tile even when it is allowed.
                                    if (knowledgeBaseVisible && employeeType != 1 && knowledgeBaseCount > 0) {
                                        view = createHomeItem(imageResource, knowledgeBaseLabel, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        TextView textInvite = (TextView) view.findViewById(R.id.badgeCount);
                                        if (knowledgeBaseBadgeCount > 0) {
                                            layout.setVisibility(View.VISIBLE);
                                            textInvite.setText(knowledgeBaseBadgeCount + "");
                                        } else {
                                            layout.setVisibility(View.INVISIBLE);
                                        }
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    }
                                    break;
                                case 10:
                                    imageResource = R.drawable.form_home;
                                    // Missing preferences count as granted, so the tile is removed
                                    // only when all three are stored as false. It also needs
                                    // formCount > 0.
                                    boolean hasFormAccess = preferences.getBoolean("addForm", true)
                                            || preferences.getBoolean("viewForm", true)
                                            || preferences.getBoolean("modifyForm", true);
                                    if (formCount <= 0 || !hasFormAccess || !formsVisible || employeeType == 1) {
                                        break;
                                    }
                                    view = createHomeItem(imageResource, preferences.getPlainText("label_form_plural", "Forms"), true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    LinearLayout formsBadgeCount = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    formsBadgeCount.setVisibility(View.INVISIBLE);
                                    if (addOption.getFavourite())
                                        favouriteMenuList.add(view);
                                    else
                                        list.add(view);
                                    break;
                                case 38:
                                    if (dayPlannerVisible && employeeType != 1) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            // calendarViewMode 2 changes only the default label; a
                                            // configured label is used in either mode.
                                            if (calendarViewMode == 2)
                                                displayText = "Month planner";
                                            else
                                                displayText = "Day planner";
                                        }
                                        else {
                                            displayText = addOption.getLabel();
                                        }
                                        if (calendarViewMode == 2) {
                                            view = createHomeItem(R.drawable.dayplanner_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                            view.setTag(displayText);
                                            LinearLayout dayPlannerlayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                            dayPlannerlayout.setVisibility(View.INVISIBLE);
                                            if (!addOption.getFavourite())
                                                list.add(view);
                                            else
                                                favouriteMenuList.add(view);
                                        } else {
                                            view = createHomeItem(R.drawable.dayplanner_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                            view.setTag(displayText);
                                            LinearLayout dayPlannerlayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                            dayPlannerlayout.setVisibility(View.INVISIBLE);

                                            if (!addOption.getFavourite())
                                                list.add(view);
                                            else
                                                favouriteMenuList.add(view);
                                        }
                                        actionParams.put(38,
                                                displayText);
                                    }
                                    break;
                                case 46:
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "My Effort";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    if ("aeon_credit".equals("agile")) {
                                        imageResource = R.drawable.go_mmt;
                                        view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), false);
                                        view.setTag(displayText);
                                        list.add(view);
                                    } else {
                                        // The configured or default label is stored under key 46,
                                        // while the tile itself always reads "Dashboard".
                                        actionParams.put(46, displayText);
                                        imageResource = R.drawable.my_effort_home;
                                        displayText = "Dashboard";
                                        view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), false);
                                        view.setTag(displayText);
                                        list.add(view);
                                    }
                                    break;
                                case 42:
                                    if (chatVisible && employeeType != 1) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Chat";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.employee_chat_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);

                                        actionParams.put(42, displayText);
                                        LinearLayout chatBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        chatBadgeLayout.setVisibility(View.VISIBLE);
                                        TextView chatBadgeText = (TextView) view.findViewById(R.id.badgeCount);
                                        // The chat badge follows the same rule as the job badge:
                                        // it shows only when calendarLabel is non-null and
                                        // chatBadgeCount is positive.
                                        if (calendarLabel != null) {
                                            if (chatBadgeCount > 0) {
                                                chatBadgeLayout.setVisibility(View.VISIBLE);
                                                chatBadgeText.setText(chatBadgeCount + "");
                                            } else {
                                                chatBadgeLayout.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            chatBadgeLayout.setVisibility(View.INVISIBLE);
                                            chatBadgeText.setText("0");
                                        }
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    } else {
                                        break;
                                    }
                                    break;
                                case 24:
                                    imageResource = R.drawable.leaves_home;
                                    // The leaves tile needs at least one leave permission and
                                    // leavesVisible. Its badge shows leaveBadgeCount when that is
                                    // positive.
                                    if (!canAddLeave && !canViewLeave && !canModifyLeave && !canDeleteLeave) {
                                        break;
                                    }
                                    if (!leavesVisible) {
                                        break;
                                    }
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Leaves";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    view.setTag(displayText);

                                    actionParams.put(24, displayText);
                                    LinearLayout leaveBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    leaveBadgeLayout.setVisibility(View.VISIBLE);
                                    TextView leavesBadgeCount = (TextView) view.findViewById(R.id.badgeCount);
                                    if (leaveBadgeCount > 0) {
                                        leaveBadgeLayout.setVisibility(View.VISIBLE);
                                        leavesBadgeCount.setText(leaveBadgeCount + "");
                                    } else {
                                        leaveBadgeLayout.setVisibility(View.INVISIBLE);
                                    }
                                    ImageView menu = (ImageView) view.findViewById(R.id.itemMenu);
                                    menu.setVisibility(View.VISIBLE);
                                    menu.setTag(addOption);
                                    menu.setOnClickListener(HomeActivity.this);
                                    if (addOption.getFavourite())
                                        favouriteMenuList.add(view);
                                    else
                                        list.add(view);
                                    break;
                                case 16:
                                    // The agenda tile needs agendaVisible and an employeeType
                                    // other than 1. It never shows a badge.
                                    if (!agendaVisible || employeeType == 1) {
                                        break;
                                    }

                                    imageResource = R.drawable.todo_home;
                                    view = createHomeItem(imageResource, agendaLabelPlural, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    LinearLayout todoBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    todoBadgeLayout.setVisibility(View.INVISIBLE);
                                    if (!addOption.getFavourite())
                                        list.add(view);
                                    else
                                        favouriteMenuList.add(view);
                                    break;
                                case 44:
                                    // The raw label, possibly empty or null, goes into
                                    // actionParams before the fallback. So the map holds the
                                    // configured label, never calendarLabelPlural.
                                    displayText = addOption.getLabel();
                                    actionParams.put(44, displayText);
                                    if (TextUtils.isEmpty(displayText)) {
                                        displayText = calendarLabelPlural;
                                    }
                                    imageResource = R.drawable.calender_home;
                                    view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    list.add(view);
                                    break;
                                case 32:
                                    String title = addOption.getLabel();
                                    // The label may name both actions joined by " and ". For
                                    // example, "Start day and End day" gives start "Start day" and
                                    // stop "End day". Only branches that assign stopWorkText
                                    // change it; the others leave whatever value it already held.
                                    // Any title containing the letters "and" enters this block, so
                                    // "Standard" falls to the last branch and becomes the start
                                    // text as is.
                                    if (title != null && title.trim().contains("and")) {
                                        displayText = title.trim();
                                        String[] words = displayText.split(" and ");
                                        if (words.length > 1) {
                                            startWorkText = words[0];
                                            stopWorkText = words[1];
                                        } else if (displayText.startsWith("and ")) {
                                            words = displayText.split("and ");
                                            if (words.length > 1) {
                                                stopWorkText = words[1];
                                            }
                                        } else if (displayText.endsWith(" and")) {
                                            words = displayText.split(" and");
                                            startWorkText = words[0];
                                        } else if (displayText.equalsIgnoreCase("and")) {
                                            startWorkText = getString(R.string.startWorkStopWorkText);
                                            stopWorkText = getString(R.string.stopWorkText);
                                        } else {
                                            startWorkText = displayText;
                                        }
                                    } else {
                                        // Without "and", a non-blank title becomes the start text
                                        // and the stop text resets to its default. A null or blank
                                        // title uses the default start text.
                                        if (title != null && !title.trim().isEmpty())
                                            startWorkText = title.trim();
                                        else
                                            startWorkText = getString(R.string.startWorkStopWorkText);

                                        stopWorkText = getString(R.string.stopWorkText);
                                    }
                                    // In offline mode the start/stop layout stays hidden whatever
                                    // the flags say. TaskLoader starts only when the layout is
                                    // both enabled and allowed.
                                    if (!AppUtils.isOfflineMode(getApplicationContext())) {
                                        if (startWorkLayoutEnabled && startWorkLayoutAllowed) {
                                            layoutOne.setVisibility(View.VISIBLE);
                                            new TaskLoader().execute();
                                        } else {
                                            layoutOne.setVisibility(View.GONE);
                                        }
                                    } else {
                                        layoutOne.setVisibility(View.GONE);
                                    }
                                    break;
                                case 18:
                                    if (canViewRoute) {
                                        if (!routePlansVisible) break;
                                    } else {
                                        break;
                                    }

                                    // On top of canViewRoute and routePlansVisible, route plans
                                    // are hidden for employeeType 1 and 2.
                                    if (employeeType == 1 || employeeType == 2) {
                                        break;
                                    }
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Route plans";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(R.drawable.route_plans_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    view.setTag(displayText);

                                    actionParams.put(18, displayText);
                                    LinearLayout employeesCountLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    employeesCountLayout.setVisibility(View.VISIBLE);
                                    TextView employeesCountText = (TextView) view.findViewById(R.id.badgeCount);
                                    if (routePlanBadgeCount > 0) {
                                        employeesCountLayout.setVisibility(View.VISIBLE);
                                        employeesCountText.setText(routePlanBadgeCount + "");
                                    } else {
                                        employeesCountLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (addOption.getFavourite())
                                        favouriteMenuList.add(view);
                                    else
                                        list.add(view);
                                    break;
                                case 40:
                                    // The locate-employees tile depends only on canViewMap.
                                    if (canViewMap) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Locate employees";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.locate_employess_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(40, displayText);
                                        LinearLayout employeesLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        employeesLayout.setVisibility(View.INVISIBLE);
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    } else {
                                        break;
                                    }
                                    break;
                                case 36:
                                    // Reports need reportsVisible and an employeeType other than
                                    // 1.
                                    if (reportsVisible) {
                                        if (employeeType == 1) {
                                            break;
                                        }
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Reports";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.mobile_reports_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(36, displayText);
                                        LinearLayout reportsLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        reportsLayout.setVisibility(View.INVISIBLE);
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    }
                                    break;
                                case 30:
                                    if (helpVisible) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Help";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.help_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(30, displayText);
                                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        layout.setVisibility(View.INVISIBLE);
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    }
                                    break;
                                case 28:
                                    if (settingsVisible) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Settings";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.settings_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(28, displayText);
                                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        layout.setVisibility(View.INVISIBLE);
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    }
                                    break;
                                case 20:
                                    displayText = addOption.getLabel();
                                    // Stores under key 44, the same key the calendar tile uses.
                                    // When both tiles are present, whichever comes later in
                                    // addOptions decides the stored value. The stored value is the
                                    // raw label and may be empty or null, unlike the displayed
                                    // text.
                                    actionParams.put(44, displayText);
                                    if (TextUtils.isEmpty(displayText)) {
                                        displayText = "My approvals";
                                    }
                                    view = createHomeItem(R.drawable.work_flow_home, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    list.add(view);
                                    break;
                                case 22:
                                    // The messages tile needs at least one message,
                                    // messagesVisible, and an employeeType other than 1.
                                    if (messageCount > 0 && messagesVisible && employeeType != 1) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Messages";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.messages_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(22, displayText);
                                        LinearLayout employeesCountLayout2 = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        employeesCountLayout2.setVisibility(View.VISIBLE);
                                        TextView employeesCountText2 = (TextView) view.findViewById(R.id.badgeCount);
                                        if (messageBadgeCount > 0) {
                                            employeesCountLayout2.setVisibility(View.VISIBLE);
                                            employeesCountText2.setText(messageBadgeCount + "");
                                        } else {
                                            employeesCountLayout2.setVisibility(View.INVISIBLE);
                                        }
                                        if (addOption.getFavourite())
                                            favouriteMenuList.add(view);
                                        else
                                            list.add(view);
                                    } else {
                                        break;
                                    }
                                    break;
                                case 48:
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Travel history";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(R.drawable.travel_history_home, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    actionParams.put(48, displayText);
                                    list.add(view);
                                    break;
                                case 26:
                                    imageResource = R.drawable.holidays_home;
                                    // viewHoliday defaults to true when missing. The tile also
                                    // needs at least one holiday and holidaysVisible.
                                    boolean hasPermissiontoViewHoliday = preferences.getBoolean("viewHoliday", true);
                                    if (holidayCount <= 0 || !hasPermissiontoViewHoliday) {
                                        break;
                                    }
                                    if (!holidaysVisible) {
                                        break;
                                    }
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Holidays";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                    view.setTag(displayText);
                                    actionParams.put(26, displayText);
                                    LinearLayout holidayLayoutCount = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    holidayLayoutCount.setVisibility(View.INVISIBLE);
                                    if (addOption.getFavourite())
                                        favouriteMenuList.add(view);
                                    else
                                        list.add(view);
                                    break;
                                default:
                            }
                        } else if (addOption.getType() == 4 && addOption.getVisible()) {
                            // Work spec tiles need some work permission, worksVisible, and an
                            // employeeType other than 1. The tile is skipped when itemId is empty.
                            if (!canAddWork && !canViewWork && !canModifyWork)
                                continue;
                            if (!worksVisible) {
                                continue;
                            }
                            if (employeeType == 1)
                                continue;
                            String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label)) {
                                continue;
                            }
                            // Long.parseLong throws on a non-numeric id. A null result means no
                            // visible spec has this id, and the tile is skipped.
                            workSpec = dataStore.getVisibleById(Long.parseLong(label));
                            if (workSpec == null) {
                                continue;
                            }
                            // These task fields are overwritten for each work tile, so after the
                            // loop they hold the values of the last one.
                            invitationsEnabled = preferences.getBoolean("showInvitationsEnabled", true);
                            workPendingCount = fieldStore.getPendingCount(workSpec.getId().longValue());
                            String label1;
                            if (!TextUtils.isEmpty(addOption.getLabel()))
                                label1 = addOption.getLabel();
                            else
                                label1 = workSpec.getName();

                            view = createHomeItem(R.drawable.work_spec_home, label1, true, addOption.getLocalMediaPath(), addOption.getFavourite());

                            LinearLayout badgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            badgeLayout.setVisibility(View.VISIBLE);
                            TextView textInvite = (TextView) view.findViewById(R.id.badgeCount);
                            ImageView imageView = (ImageView) view.findViewById(R.id.itemMenu);
                            // The overflow menu shows only when getSubMenuEnabled is TRUE; null
                            // hides it. The tag carries the option, and the second tag carries the
                            // work spec id.
                            if (addOption.getSubMenuEnabled() != null && addOption.getSubMenuEnabled()) {
                                imageView.setVisibility(View.VISIBLE);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                            imageView.setTag(addOption);
                            imageView.setOnClickListener(HomeActivity.this);
                            // The badge shows whenever workPendingCount is positive (for example,
                            // 3 shows "3") and is hidden at 0.
                            if (workPendingCount > 0) {
                                if (invitationsEnabled) {
                                    String countText = "" + workPendingCount;
                                    badgeLayout.setVisibility(View.VISIBLE);
                                    textInvite.setText("" + countText);
                                } else if (workPendingCount > 0) {
                                    String countText = "" + workPendingCount;
                                    badgeLayout.setVisibility(View.VISIBLE);
                                    textInvite.setText("" + countText);
                                }
                            } else {
                                badgeLayout.setVisibility(View.INVISIBLE);
                            }
                            // workSpec is a field overwritten on each pass of the loop, so the id
                            // is copied into a final local. The click listener must keep this
                            // tile's id, not the id of the last spec loaded.
                            final Long workSpecId = workSpec.getId();
                            imageView.setTag(R.id.work_spec_id, workSpecId);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!addOption.getSubMenuEnabled()) {
                                        // Without a sub-menu, the icon's default action decides
                                        // what happens: "1" adds, "2" views, and any other value
                                        // does nothing.
                                        if (addOption.getDefaultAction().equalsIgnoreCase("1")) {
                                            addWork(workSpecId, "From home icon");
                                        } else if (addOption.getDefaultAction().equalsIgnoreCase("2")) {
                                            viewWork(workSpecId, "From home icon");
                                        }
                                    } else {
                                        // A stored "viewWork", or no stored setting at all, opens
                                        // the view screen. A stored "addWork" opens the add
                                        // screen. Any other stored value shows the action dialog.
                                        // The comparisons ignore case.
                                        String displayText = preferences.getString("work_default_action_key_" + String.valueOf(workSpecId), "");
                                        boolean hasSettings = preferences.hasSetting("work_default_action_key_" + String.valueOf(workSpecId));

                                        if (displayText.equalsIgnoreCase("viewWork")) {
                                            viewWork(workSpecId, "From home icon");
                                        } else if (!hasSettings) {
                                            viewWork(workSpecId, "From home icon");
                                        } else if (displayText.equalsIgnoreCase("addWork")) {
                                            addWork(workSpecId, "From home icon");
                                        } else {
                                            showActionDialog("work_specs_action", workSpecId);
                                            return;
                                        }
                                    }
                                }
                            });
                            list.add(view);

                        } else if (addOption.getType() == 5 && addOption.getVisible()) {

                            // Form group tiles need a form permission, formsVisible, an
                            // employeeType other than 1, and at least one visible form spec in the
                            // group. If any of these is missing, no tile is added.
                            if (!canAddForm && !canViewForm && !canModifyForm) {
                                continue;
                            }
                            if (!formsVisible)
                                continue;
                            if (employeeType == 1)
                                continue;
                            if (addOption.getItemId() == null)
                                continue;
                            String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label))
                                continue;
                            formSpecIds = formsGroupingStore.getVisibleFormSpecIdsForGroup(Long.parseLong(label));
                            if (TextUtils.isEmpty(formSpecIds)) {
                                continue;
                            }
                            // Kept as a string in a final local for the click listener, which
                            // parses it again on each tap.
                            final String selectedGroupId = label;
                            String displayText = addOption.getLabel();
                            TextUtils.isEmpty(displayText);
                            view = createHomeItem(R.drawable.forms_grouping_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                            View.OnClickListener itemClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = AdvancedFormsActivity.createIntent(HomeActivity.this, AdvancedFormsActivity.StartTab.ALL, 0L);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // The group id is passed as a long extra named
                                    // formGroupingIds.
                                    intent.putExtra("formGroupingIds", Long.parseLong(selectedGroupId));
                                    startActivity(intent);
                                }
                            };
                            view.setOnClickListener(itemClickListener);
                            list.add(view);

                        } else if (addOption.getType() == 6 && addOption.getVisible()) {
                            // Custom entity tiles need some custom-entity permission and a spec
                            // that both exists and is visible. Their badge is always hidden.
                            if (!canAddCustomEntity && !canViewCustomEntity && !canModifyCustomEntity) {
                                continue;
                            }
                            // Final so the click listener can parse the same id when tapped. A
                            // non-numeric id throws NumberFormatException both here and on click.
                            final String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label))
                                continue;
                            entityFound = configStore.existsSpec(Long.parseLong(label));
                            entityReady = configStore.existsVisibleSpec(Long.parseLong(label));
                            if (entityFound && entityReady) {
                                String displayText = addOption.getLabel();
                                view = createHomeItem(R.drawable.custom_entities, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                LinearLayout entitiesBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                entitiesBadgeLayout.setVisibility(View.VISIBLE);
                                TextView entityCountTextView = (TextView) view.findViewById(R.id.badgeCount);
                                entitiesBadgeLayout.setVisibility(View.INVISIBLE);
                                View.OnClickListener customEntityClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openCustomEntity(Long.parseLong(label));
                                    }
                                };
                                view.setOnClickListener(customEntityClickListener);
                                list.add(view);
                            }

                        } else if (addOption.getType() == 1 && addOption.getVisible()) {
                            // Form spec tiles look up itemId as a unique id and are skipped when
                            // none matches. They always go to the shortcuts section, never the
                            // dashboard grid.
                            String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label))
                                continue;
                            final FormSpec formSpec = attendanceStore.getByUniqueId(label);
                            if (formSpec == null)
                                continue;
                            String displayText = addOption.getLabel();
                            if (TextUtils.isEmpty(displayText))
                                displayText = formSpec.getTitle();
                            signInActivityVisible = preferences.getBoolean("signInActivitiyVisibility", false);
                            hideSignInForm = preferences.getBoolean("hideFormSpecForSignInActivity", false);
                            // When the sign-in activity is visible and set to hide its form, the
                            // form whose unique id equals the stored sign-in id gets no tile.
                            if (signInActivityVisible && hideSignInForm) {
                                signInFormSpecUniqueId = preferences
                                        .getString("signInFormSpecUniqueId", "");
                                if (signInFormSpecUniqueId.equals(formSpec.getUniqueId()))
                                    continue;
                            }
                            signOutActivityVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
                            hideSignOutForm = preferences.getBoolean("hideFormSpecForSignOutActivity", false);
                            // Same rule for the form tied to the sign-out activity.
                            if (signOutActivityVisible && hideSignOutForm) {
                                signOutFormSpecUniqueId = preferences
                                        .getString("signOutFormSpecUniqueId", "");
                                if (signOutFormSpecUniqueId.equals(formSpec.getUniqueId()))
                                    continue;
                            }
                            view = createHomeItem(R.drawable.form_template_home, displayText, true, addOption.getLocalMediaPath(), true);
                            LinearLayout attendanceLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            attendanceLayout.setVisibility(View.INVISIBLE);
                            ImageView attendanceOverflowMenu = (ImageView) view.findViewById(R.id.itemMenu);
                            attendanceOverflowMenu.setVisibility(View.VISIBLE);
                            attendanceOverflowMenu.setTag(addOption);
                            attendanceOverflowMenu.setOnClickListener(HomeActivity.this);
                            // The form spec id rides on the overflow menu as a second tag,
                            // alongside the option tag set above.
                            attendanceOverflowMenu.setTag(R.id.form_spec_id, formSpec.getId());

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same rule as for work tiles. "viewForm" or no stored setting
                                    // opens the view screen, "addForm" opens the add screen, and
                                    // any other stored value shows the form action dialog.
                                    String displayText = preferences.getString("form_default_action_key_" + formSpec.getId(), "");
                                    boolean hasCustomSettings = preferences.hasSetting("form_default_action_key_" + formSpec.getId());

                                    if (displayText.equalsIgnoreCase("viewForm")) {
                                        viewForm(formSpec.getId(), "From home icon");
                                    } else if (!hasCustomSettings) {
                                        viewForm(formSpec.getId(), "From home icon");
                                    } else if (displayText.equalsIgnoreCase("addForm")) {
                                        openAddForm(formSpec.getId(), "From home icon");
                                    } else {
                                        showActionDialog("form_action", formSpec.getId());
                                    }
                                }
                            });
                            favouriteMenuList.add(view);
                        } else if (addOption.getType() == 2 && addOption.getVisible()) {
                            // itemId is an entity spec id. Long.parseLong throws on a non-numeric
                            // value. A missing spec skips the tile, and the tile always goes to
                            // the shortcuts section.
                            long customerId = Long.parseLong(addOption.getItemId());
                            entitySpecStore = EntitySpecDao.getInstance(getApplicationContext());
                            EntitySpec customerSpec = entitySpecStore.getEntitySpec(customerId);
                            if (customerSpec == null) {
                                continue;
                            }
                            String displayText = addOption.getLabel();
                            if (TextUtils.isEmpty(displayText))
                                displayText = customerSpec.getTitle();
                            view = createHomeItem(R.drawable.list_home, displayText, true, addOption.getLocalMediaPath(), true);
                            LinearLayout customerLayout2 = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            customerLayout2.setVisibility(View.INVISIBLE);
                            final long finalCustomerId = customerId;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.trackEvent("actionClick", "entityView", "From home icon", getClass().getSimpleName());

                                    Intent intent = new Intent(context, EntitiesActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction("view");
                                    intent.putExtra("_id", finalCustomerId);
                                    launchIfWorkStarted(intent);
                                }
                            });
                            favouriteMenuList.add(view);
                        }
                    }
                }
            }

            if (formList != null && formList.size() > 0) {
                // A non-empty formList replaces the map filled during the icon loop, so the labels
                // put there are not kept past this point.
                actionParams = new HashMap<Integer, String>();
                for (final QuickLinkConfiguration form: formList) {
                    if (form != null ) {
                        final String displayText = form.getQuickLinkName();
                        // Quick link tiles always go to the dashboard grid, after all icon tiles
                        // built above.
                        View view = createHomeItem(R.drawable.quick_link, displayText, true, form.getLocalMediaPath(), false);
                        view.setTag(displayText);

                        list.add(view);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Quick links need a network connection. Without one, only a short
                                // toast is shown and nothing is launched.
                                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(),
                                            "Please check your internet connection.",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    AppUtils.trackEvent("actionClick", "quickLinkView", "From home icon", getClass().getSimpleName());

                                    Intent intent = new Intent(context, MobileReportsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction("action_quick_link");
                                    Uri parsedUri = Uri.parse(form.getQuickLinkUrl());

                                    Uri.Builder uriBuilder = parsedUri.buildUpon();

                                    // Global parameters are appended only when the flag is TRUE;
                                    // null counts as false. Query parameters already in the
                                    // configured URL are kept, and empId and companyId are added
                                    // after them.
                                    if (form.getAllowGlobalParameters() != null && form.getAllowGlobalParameters()) {
                                        uriBuilder.appendQueryParameter("empId", preferences.getEmployeeId() + "")
                                                .appendQueryParameter("companyId", employeeStore.getCompanyId(preferences.getEmployeeId()) + "");
                                    }

                                    intent.putExtra("quickLinkUrl", uriBuilder.build().toString());
                                    intent.putExtra("itemTitle", displayText);

                                    launchIfWorkStarted(intent);
                                }
                            }
                        });
                    }
                }
            } else {
                // Runs on every load that has no quick links, so this cleanup repeats each time
                // the home screen reloads without any.
                customerStore.deleteConfigurationsExceptApp(deviceStore.getAppId());
                AppUtils.resetQuickLinks();
            }

            Long employeeId = preferences.getLongOrNull("employeeId");
            // The employee lookup runs only for a positive stored employeeId; null or 0 skips it.
            if (employeeId != null && employeeId > 0) {
                Employee emp = employeeStore.getEmployeeByEmpId(preferences.getLongOrNull("employeeId"));
                if (emp != null && emp.getAdminFlag() != null) {
                    if ("aeon_credit".equals("ltf_fi_rc")
                            && Boolean.parseBoolean(employeeStore.getEmployeeByEmpId(preferences.getLongOrNull("employeeId")).getAdminFlag())) {
                        list.add(createHomeItem(R.drawable.user_registrations_home, "User registrations", true, null, false));
                        list.add(createHomeItem(R.drawable.manage_users_home, "Manage users", true, null, false));
                        list.add(createHomeItem(R.drawable.work_invitations_home, "Work invitations", true, null, false));
                    } else if ("aeon_credit".equals("ltf_csr")) {
                        list.add(
                                createHomeItem(R.drawable.csr_ceo_mobile_reports_home,
                                        "CEO dash board",
                                        true,
                                        null,
                                        false
                                )
                        );
                        list.add(
                                createHomeItem(R.drawable.csr_finance_mobile_reports_home,
                                        "Finance dash board",
                                        true,
                                        null,
                                        false
                                )
                        );
                        list.add(
                                createHomeItem(R.drawable.csr_projects_mobile_reports_home,
                                        "Project dash board",
                                        true,
                                        null,
                                        false
                                )
                        );
                    }
                }
            }

            // Counted after every tile, including the admin-only ones, has been added to its list.
            int count = list.size();
            int favoriteMenuCount = favouriteMenuList.size();
            int columns;
            Configuration configuration = getResources().getConfiguration();
            // Landscape shows three tiles per row and every other orientation shows two. Both the
            // row length and the per-tile width below derive from this.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                columns = 3;
            else
                columns = 2;

            int i = 0;
            // Tiles per TableRow; always equal to columns.
            int row = columns;
            LinearLayout favouriteSectionLayout = (LinearLayout) findViewById(R.id.favouriteSectionLayout);
            LinearLayout favouriteSection = (LinearLayout) findViewById(R.id.favouriteSection);
            // Cleared first so a reload does not append a second copy of each shortcut.
            favouriteSection.removeAllViews();
            // Favourites fill the "My Shortcuts" section, with the count in its title. For
            // example, 3 favourites show "My Shortcuts (3)". With none, the whole section is
            // hidden; this method only ever hides it.
            if (favoriteMenuCount > 0) {
                TextView textViewTitle = (TextView) findViewById(R.id.favouriteSectionHeaderText);
                textViewTitle.setText("My Shortcuts" + " (" + favoriteMenuCount + ")");
                textViewTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left));

                for (int j = 0; j < favoriteMenuCount; j++) {
                    LinearLayout linearLayout = (LinearLayout) favouriteMenuList.get(j).findViewById(R.id.badgeLayout);
                    // A visible badge and the label are brought to front so they are drawn above
                    // their sibling views in the tile.
                    if (linearLayout.getVisibility() == View.VISIBLE)
                        linearLayout.bringToFront();
                    favouriteSection.addView(favouriteMenuList.get(j));
                    TextView view = ((TextView ) favouriteMenuList.get(j).findViewById(R.id.labelTextView));
                    view.setVisibility(View.VISIBLE);
                    view.bringToFront();
                }
            } else {
                favouriteSectionLayout.setVisibility(View.GONE);
            }

            final int spacing = getResources().getDimensionPixelSize(R.dimen.home_image_margin);
            // A height of 0 with weight 1 gives every row an equal slice of the table's height.
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            DisplayMetrics displaymetrics = HomeActivity.this.getApplicationContext().getResources().getDisplayMetrics();
            int actualWidth = displaymetrics.widthPixels;
            // Each tile gets an equal share of the full screen width. For example, 1080 px in
            // portrait gives 540 px per tile. The margins set below come on top of that share, not
            // out of it.
            int decreasedActualwidth = (actualWidth) / columns;
            final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(decreasedActualwidth,
                    TableRow.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = spacing;
            layoutParams.rightMargin = spacing;
            layoutParams.topMargin = spacing;
            layoutParams.bottomMargin = spacing;

            // The "My Dashboard" header is added only when there is at least one grid tile, and
            // always as the first child, before any row.
            if (count > 0) {
                TextView label = new TextView(HomeActivity.this);
                label.setText("My Dashboard");
                label.setTextColor(getResources().getColor(R.color.dorsanex_primary_text));
                tableLayout.addView(label, rowParams);
                label.setPadding(getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top));
                // Starts a new TableRow every `row` tiles, so with 2 columns and 5 tiles the rows
                // hold 2, 2 and 1. The tableRow field always points at the row being filled, and i
                // % row == 0 at i = 0 makes sure it is assigned before the first addView.
                for (; i < count; i++) {
                    if (i % row == 0) {
                        tableRow = new TableRow(HomeActivity.this);
                        tableLayout.addView(tableRow, tableParams);
                    }
                    tableRow.addView(list.get(i), layoutParams);
                }
            }

        }
    }
}
