/*
 * Runs the home screen of the field app. A background load turns stored icon configurations and
 * quick links into tiles, split between a favourites section and a dashboard grid. The tiles,
 * popup menus and chooser dialogs then open other screens, most of them through
 * launchIfWorkStarted, which blocks them until work is started when that is mandatory. Starting or
 * stopping work goes from onWorkButtonClick through LocationCaptureTask to the capture screen
 * (request 123); onActivityResult then either opens a sign-in or sign-out form (results 1 and 2)
 * or saves the start or stop record at once, and StartWorkTask flips the stored "working" flag.
 * State is shared through the SettingsCache, the static Google API client and isRunning flag, and
 * fields such as workLocation, locations and isWorking that carry one capture across the activity
 * round trip, while onCreate routes notification extras and VIEW deep links to item screens.
 */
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
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import in.dorsanex.effortplus.model.Customer;
import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import in.dorsanex.effortplus.FieldChangeListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.FavouriteMapping;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.content.IntentFilter;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;
import in.dorsanex.messaging.mqtt.MqttConnectTask;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkingHour;
import java.io.Serializable;
import java.util.Calendar;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TableLayout;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.common.TipManager;

/**
 * Home screen activity. It wires the home icons, the start/stop work switch and the pending-item
 * shortcuts, and receives location, API-client and refresh callbacks through the interfaces it
 * implements.
 * <p>
 * Each icon's popup menu depends on the icon's type and item id, the saved default action, the
 * product code and the read-only state. The load task turns addOptions and formList into tiles,
 * split between a favourites section and a dashboard grid.
 */
public class HomeActivity extends ThemedActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, OnResultListener,
        ApiClientCallbacks, StringCallback, FieldChangeListener, Refreshable, Refreshable2 {
    /**
     * Broadcast action that ActionReceiver answers by starting a fresh HomeItemsLoadTask. onResume
     * adds it to the local receiver's filter and onPause unregisters that receiver, so the action
     * only takes effect while this screen is resumed.
     */
    public static String refreshAction = "refresh";
    /**
     * Broadcast action that ActionReceiver maps to refresh(). Besides reloading the tiles, that
     * rebuilds the options menu, refreshes the status fragment and dismisses the sync snackbar.
     */
    public static String refreshHomeAction = "refreshHome";
    /**
     * Static, so it is shared by every instance. It lets clear2 connect, makes
     * onConnected run the settings check instead of requesting updates, and is cleared at the end
     * of onConnected.
     */
    public static boolean isRunning;
    /**
     * Static, so one client is shared by every instance of this screen. onCreate replaces it on
     * each creation, connectGoogleApi builds one only when it is null, onPause disconnects it and
     * clear2 may build one, so callbacks reach whichever instance built the current client.
     */
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Shared request used in two places: onConnected passes it to the location-settings check
     * while isRunning is set, and to requestLocationUpdates otherwise. The interval of 10000 ms
     * asks for a fix about every ten seconds; the fastest interval of 16 ms caps how often fixes
     * obtained for other requests may be passed on.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(10000L)         // 10 seconds, in milliseconds
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Opened in onCreate and used to save each captured location; the saved local id is then
     * written into the neighbouring cell records so they stay linked to that location.
     */
    LocationsDao locationsDao;
    /**
     * Read from the "dailyPlanType" setting (default 1) at the end of onCreate. The value 2 makes
     * the day-planner tile default to the "Month planner" label and makes openDayPlans open the
     * month planner.
     */
    private int calendarViewMode;
    /**
     * Store for the start and stop records; the local id of the current record is kept in the
     * "startWorkForId" setting as a string, and startWork and result cases 3 and 4 find the record
     * through it.
     */
    private StartWorkRepository startWorkRepository;
    /**
     * Holds the entries of the last add-options dialog. getItemNames reads their labels and the
     * dialog's click handler indexes the same array by the tapped position, so both must come from
     * one array filled just before the dialog is built.
     */
    private Object[] cachedRows;
    private CustomEntitySpecDao customEntitySpecDao;
    /**
     * Settings cache used by every method and background task in this class. Most on/off flags are
     * read with a default, so an unset key takes that default: visibility and permission flags
     * mostly default to true, form and location options mostly to false.
     */
    private SettingsCache preferences;
    private HomeScreenIconStore homeScreenIconStore;
    private QuickLinkConfigDao quickLinkConfigDao;
    private HomeScreenIconMediaStore homeScreenIconMediaStore;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    /**
     * The default-action chooser built by showActionDialog. Each button made by
     * createOverflowButton dismisses it before opening a screen, so the chooser is gone when the
     * chosen screen starts.
     */
    private AlertDialog actionDialog;
    /**
     * These labels are filled by HomeItemsLoadTask.doInBackground from the "label_*" settings,
     * with fixed fallbacks such as "Form" and "Job". They stay null until the first load finishes,
     * and showPopupMenu and showActionDialog call toLowerCase on several of them, so those
     * builders depend on a finished load.
     */
    private String formLabel;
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
    /**
     * Bound to R.id.syncPendingTracks in onCreate. It opens the pending tasks screen with the
     * "pendingTracks" extra, and HomeItemsLoadTask writes the pending track count on it.
     */
    private Button addButton;
    private Button pendingSyncButton;
    private Button customerInvitesButton;
    private Button pendingWorkInvitationsButton;
    private Button actionButton;
    /**
     * Bound to R.id.nearByCustomersWorks in onCreate. HomeItemsLoadTask writes the nearby works
     * and customers counts on it and makes it open the employees map in "showNearBy" mode.
     */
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
    /**
     * Maps a home item id to the label shown on its tile, for example 24 to the leaves label.
     * HomeItemsLoadTask builds a new map on each load, and the leave handlers pass the label
     * stored under 24 on as the screen title, using an empty string when the key is absent.
     */
    private HashMap<Integer, String> actionParams;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Both this and actionCallback point at this activity from onCreate. They are handed to
     * AppUtils calls so that check-in and check-out results come back through onResult and
     * start-work results through onString.
     */
    private OnResultListener actionListener;
    /**
     * Default texts come from string resources in onCreate. A tile with item id 32 can replace
     * them by splitting its label, and updateToggle and TaskLoader show one or the other according
     * to the working state.
     */
    private String startWorkText;
    private String stopWorkText;
    private int pendingCount;
    private String pendingText;
    /**
     * Active form spec id for the sign-in form, looked up by unique id in loadSignInSettings. When
     * no active spec matches it is null, and every sign-in form branch then falls back to starting
     * without a form.
     */
    private Long signInSpecId;
    private ProgressBar progressBar;
    private FavouriteMappingDao favouriteMappingDao;
    /**
     * The start/stop switch. Code that sets its state (updateToggle and TaskLoader) detaches the
     * listener first, because onCheckedChanged would otherwise run the whole start/stop flow again
     * for a programmatic change.
     */
    private SwitchCompat modeSwitch;
    private CollapsingToolbarLayout collapsingToolbar;
    private DrawerLayout drawerLayout;
    /**
     * Created afresh by each showSyncStatus call and shown only while a sync runs. MessageReceiver
     * writes progress text into it, and refresh and SyncIconTask dismiss it.
     */
    private Snackbar snackbar;
    private TextView snackbarText;
    private LinearLayout homeLayout;
    private LinearLayout actionContainer;
    private LinearLayout draftsLayout;
    private boolean homeLoaded;
    private boolean receiversRegistered;
    private TextView headerText;
    private TextView signedInTimeView;
    /**
     * Set by NavigationTask to the employee's full name, or to the login name when no full name is
     * stored, and used as the toolbar subtitle and collapsing title.
     */
    private String defaultWorkLabel;
    /**
     * Set by NavigationTask from the "appTitle" setting and used as the toolbar title, and as the
     * collapsing title when no employee name is known.
     */
    private String defaultCustomerLabel;
    private AssignedRouteStore assignedRouteStore;
    private MessageDao messageDao;
    private HolidayStore holidayStore;
    private InvitationDao invitationDao;
    private StringCallback actionCallback;
    FormSpecDao formSpecDao;
    private boolean startWorkInProgress;
    private String lastFormSpecId;
    /**
     * Id of the first form filled for the active sign-in form spec. Result case 1 looks it up with
     * formDao.getFirstFormId and stores it with the new start record.
     */
    private Long signInFormId;
    /**
     * Id of the first form filled for the active sign-out form spec. Result case 2 looks it up and
     * passes it to startWork, which stores it on the stop record.
     */
    private Long signOutFormId;
    private Long startWorkMediaId;

    WorkSpecDao workSpecDao;
    CustomerRepository customerRepository;
    FormDao formDao;
    WorksDao worksDao;
    MqttMessagesDao mqttMessagesDao;
    AlertDialog alertDialog;
    /**
     * Latest fix from the fused provider, written by onLocationChanged. In result case 123 a
     * selfie start records it as a location sample linked to the new record when it is non-null.
     */
    Location lastLocation;
    boolean locationReceived;
    /**
     * Location returned by the capture screen in result case 123. It is kept here so result cases
     * 1 and 2, which run after the sign-in or sign-out form closes, can still save it with the
     * start or stop record.
     */
    CheckInLocation workLocation;
    TableRow tableRow = null;
    /**
     * Home icon configurations, replaced by each HomeItemsLoadTask.doInBackground. The tile
     * builder, the add-options dialog and the knowledge-base badge all read this same list.
     */
    List<HomeScreenIconDto> addOptions = new ArrayList<>();
    /**
     * Quick-link configurations for the current app id, replaced on each load. When it comes back
     * empty, onPostExecute deletes configurations of other apps and resets the quick links.
     */
    List<QuickLinkConfiguration> formList = new ArrayList<>();
    /**
     * Each receiver is created once per instance, so the same object is registered in onResume and
     * unregistered in onPause.
     */
    private ActionReceiver actionReceiver = new ActionReceiver();
    private MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * Neighbouring cell records from the last capture result. Result case 123 replaces the list,
     * and it is passed with workLocation to the start and stop methods, which link each record to
     * the saved location.
     */
    List<NeighboringCellInfo2> locations = new ArrayList<>();
    /**
     * Set from the "mediaPath" extra of the capture result when a selfie start is made; the start
     * record stores it as its local media path.
     */
    String mediaPath = null;
    /**
     * The media id from the "mediaId" result extra; 0 means no media.
     */
    Long capturedMediaId = 0L;
    boolean mediaCaptured = false;
    private String formLabelPlural;
    private String statusText;
    private String selectedName;
    private String signInFormSpecUniqueId;
    private String signOutFormSpecUniqueId;
    private Long signOutFormSpecId;
    private boolean signInFormEnabled;
    private boolean signOutFormEnabled;
    // 1 when the sign-in / sign-out forms are to be filled
    private int formFillMode;
    private Button draftButton;
    private View syncPendingTracksLine;
    JobsDao jobsStore;
    FormsGroupingDao formsGroupingStore;
    private NamedLocationDao namedLocationStore;
    private DayPlannerDao dayPlannerStore;
    EmployeeRepository employeeStore;
    private LeaveDao leaveStore;
    private LinearLayout layoutOne;
    EntitySpecDao entitySpecStore;
    private String defaultTitle;
    private String extraLabel;
    private String namedLocationLabelPlural;
    private LinearLayout formContainer;
    private boolean startStopVisible;
    private boolean startStopWorkAllowed;
    /**
     * Copy of the "working" setting taken when the switch is used. LocationCaptureTask and result
     * case 123 read it after the capture screen closes, so the choice between a start and a stop
     * follows the state at the time of the tap.
     */
    boolean isWorking;
    String lastAction = null;
    Long lastActionId = 0L;
    boolean isEnabled = false;
    boolean itemsLoaded = false;
    boolean locationUpdated;
    private String secondaryLabel;
    private String title;

    /**
     * Receives the sync progress broadcasts registered under the SYNC_PROCESS action in onResume
     * and shows their "msg" text in the sync snackbar.
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception here, for example from a snackbar that was not built yet, is absorbed,
            // so a progress broadcast cannot crash the screen; that message is then lost.
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    // A snackbar that is not on screen is rebuilt first. showSyncStatus(false)
                    // shows it only while a sync is in progress, so a message that arrives after
                    // the sync ended updates a bar that stays hidden.
                    if (!snackbar.isShown()) {
                        showSyncStatus(false);
                    }
                    // An empty message keeps the previous text instead of blanking the bar.
                    if (!TextUtils.isEmpty(msg)) {
                        snackbar.setText("" + msg);
                    }

                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Answers the local broadcasts registered in onResume. The checks are separate ifs, but one
     * action can match only one of them. "time" and "connected" are in the filter yet reach no
     * branch, so they do nothing.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(HomeActivity.refreshAction)) {
                new HomeItemsLoadTask().execute(new Void[0]);
            }
            if (intent.getAction().equalsIgnoreCase("test")) {
                // A "test" broadcast reloads the tiles only when it carries a non-empty "message"
                // extra.
                if (TextUtils.isEmpty(intent.getStringExtra("message"))) {
                    return;
                }
                new HomeItemsLoadTask().execute(new Void[0]);
            }
            // Sent by onActivityResult when the location-settings dialog (request 456) is not
            // accepted; TaskLoader then resets the switch and label to the stored working state.
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel")) {
                new TaskLoader().execute(new Void[0]);
            }
            // refresh also rebuilds the options menu and the status fragment, not just the tiles.
            if (intent.getAction().equalsIgnoreCase(HomeActivity.refreshHomeAction)) {
                refresh();
            }
        }
    }

    /**
     * The tile's tag holds its display text and becomes the map screen's title, so this tile must
     * be built with setTag, as item 40 is.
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
     * Asks before a start that uses the already available location; the switch is held off while
     * the dialog is open. "Sign in" starts work, and "Cancel" or nothing else leaves the switch
     * off, since touches outside are ignored.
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
                        // workLocation and its cell list are used directly.
                        if (checkInLocation == null) {
                            // With no location a fresh capture is started, which returns through
                            // result case 123 and the same decisions again.
                            new LocationCaptureTask().execute(new Void[0]);
                        } else {
                            // This start passes no sign-in form id, so a start confirmed here
                            // never links a form.
                            startWorkWithoutMedia(workLocation, items, null);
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
     * Ends the current working period: it finds the record named by "startWorkForId", stamps the
     * stop time, links the stop location and its cells, then StartWorkTask flips the working flag
     * and the optional customer and work check-outs follow. It is called after the stop
     * confirmation, after the sign-out form (case 2) or straight from result case 123.
     */
    private final void startWork(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> items,
                                 Long signOutFormId) {
        // The id was stored as a string by the start methods and is read back as a long. With no
        // stored id (0) or no matching record, a new record is made that carries a stop time but
        // no start time.
        Long id = preferences.getLong("startWorkForId", 0L);
        StartWorkStopWorkLocation startWorkStopWorkLocation = startWorkRepository.findById(id);
        if (startWorkStopWorkLocation == null) {
            startWorkStopWorkLocation = new StartWorkStopWorkLocation();
        }
        startWorkStopWorkLocation.setDirty(true);
        startWorkStopWorkLocation.setStopWorkTime(new Date());
        if (signOutFormId != null) {
            startWorkStopWorkLocation.setSignOutFormId(signOutFormId);
        }

        // The save comes before getLocalId is read below; every start and stop path in this class
        // uses that order before linking the location to the record.
        startWorkRepository.save(startWorkStopWorkLocation, null);
        if (checkInLocation != null) {
            // Stop locations are saved with purpose 60 and start locations with 50; the capture
            // results in cases 4 and 3 use the same two values.
            checkInLocation.setPurpose(60);
            checkInLocation.setStartWorkId(startWorkStopWorkLocation.getLocalId());
            locationsDao.saveLocation(checkInLocation);
            Long locationId = checkInLocation.getLocalId();
            // Each cell is linked to the saved location when that has an id; cells are inserted
            // even when the id is null, just without the link.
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
        // StartWorkTask reads "working" (true at this point) and posts it flipped to false, then
        // stops tracking and cancels the work reminders. The tiles are reloaded alongside.
        new StartWorkTask().execute(new Void[0]);
        new HomeItemsLoadTask().execute(new Void[0]);
        // Automatic customer check-out passes the stop location only when both
        // "locationMandatoryCheck" and "enableProximityForCustomerCheckOut" are on, so proximity
        // is tested only then; otherwise null is passed. The tip task then redraws the check-out
        // tip, which may no longer apply.
        if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
            boolean locationMandatoryCheck = preferences.getBoolean("locationMandatoryCheck", false);
            boolean enableProximityForCustomerCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
            if (locationMandatoryCheck && enableProximityForCustomerCheckOut) {
                AppUtils.checkOutCustomer(getApplicationContext(), checkInLocation, false, false);
            } else {
                AppUtils.checkOutCustomer(getApplicationContext(), null, false, false);
            }
            new CheckoutTipTask().execute(new Void[0]);
        }
        // Work check-out runs independently of the customer check-out above, with no location.
        if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
            AppUtils.checkOutFromWork(getApplicationContext(), null, false, false);
        }
    }

    /**
     * Starts work with a selfie: builds a new start record holding the media id and local path,
     * saves it, stores its id as "startWorkForId", links the start location and cells, flips the
     * working flag and triggers a sync. Result case 1 calls it after the sign-in form when the
     * selfie setting is on.
     */
    private void startWorkWithDetails(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> items,
                                      Long startWorkMediaId, String localMediaPath,
                                      Long signInFormId) {

        StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
        startWorkStopWorkLocation.setDirty(true);
        startWorkStopWorkLocation.setStartWorkTime(new Date());

        // The Long is unboxed for the comparison, so callers must pass a non-null value; 0 means
        // no media and leaves the record's media id unset, which matches how capturedMediaId
        // defaults to 0.
        if (startWorkMediaId != 0L) {
            startWorkStopWorkLocation.setStartWorkMediaId(startWorkMediaId);
        }
        startWorkStopWorkLocation.setLocalMediaPath(localMediaPath);
        startWorkStopWorkLocation.setSignInFormId(signInFormId);

        startWorkRepository.save(startWorkStopWorkLocation, null);
        // Stored as a string and read back with getLong by startWork and result cases 3 and 4,
        // which find the current record through this id.
        preferences.setString("startWorkForId", "" + startWorkStopWorkLocation.getLocalId());
        if (checkInLocation != null) {
            checkInLocation.setPurpose(50);
            checkInLocation.setStartWorkId(startWorkStopWorkLocation.getLocalId());
            locationsDao.saveLocation(checkInLocation);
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
        // StartWorkTask reads "working" (false at this point) and posts it as true, then schedules
        // the automatic stop and starts tracking.
        new StartWorkTask().execute(new Void[0]);
        AppUtils.triggerSync(getApplicationContext(), "HomeActivity", true);

    }

    /**
     * Rebuilds the sync snackbar and shows it only while a sync runs. With visibility true and
     * "showSyncStatusDialog" on, it returns after dismissing the old bar, leaving the progress
     * screen opened by showSyncProgress to report progress instead.
     */
    private void showSyncStatus(Boolean visibility) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // onResume and MessageReceiver pass false, so they always rebuild the bar; a manual sync
        // passes true.
        if (visibility) {
            if (preferences.getBoolean("showSyncStatusDialog", false)) {
                return;
            }
        }

        // A new Snackbar replaces the field on every call, which is why the previous one is
        // dismissed at the top.
        snackbar = Snackbar.make(drawerLayout, "Sync status ", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.sync, null);
        View sbView = snackbar.getView();
        snackbarText = (TextView) sbView.findViewById(R.id.snackbar_text);
        snackbar.setActionTextColor(Color.RED);
        sbView.setBackgroundColor(Color.DKGRAY);
        snackbarText.setTextColor(Color.WHITE);

        // The bar appears only during a sync; otherwise the newly built bar is dismissed and stays
        // hidden until the next call.
        if (AppUtils.isSyncInProgress(context)) {
            snackbar.show();
        } else {
            if (snackbar != null)
                snackbar.dismiss();
        }

    }

    /**
     * Shows a chooser whose buttons, made by createOverflowButton, both open a screen and save
     * that choice as the item's default action. actionFor picks the entity and params is either
     * the built-in item id (12, 24 or 2) or, for works and forms, the spec id used in the saved
     * key.
     */
    private void showActionDialog(String actionFor, long params) {
        int productCode = preferences.getInt("productCode", 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        buttonParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        buttonParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        buttonParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);


        // A new dialog replaces the field each time, so createOverflowButton always dismisses the
        // one currently shown.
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
        // The action names are compared with ==, so each caller must pass the same string literal
        // used here; Java interns literals, but a string built at run time with equal text would
        // match none of the branches and leave only the title.
        if (actionFor == "job_action" && params == 12) {
            // The add button needs the "addJob" permission, a product code other than 1 and a
            // writable account; the view button is always offered.
            if (preferences.getBoolean("addJob", true) && productCode != 1 && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_job, "Add " + jobLabel.toLowerCase(), 0, "job_action"), buttonParams);
            parent.addView(createOverflowButton(R.id.view_job, "View " + jobLabelPlural.toLowerCase(), 0, "job_action"), buttonParams);

        }
        else if (actionFor == "leave_action" && params == 24) {
            if (preferences.getBoolean("addLeave", true)
                    && productCode != 1
                    && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_leave, "Apply for leave", 0, "leave_action"), buttonParams);
            parent.addView(createOverflowButton(R.id.view_leave, "View " + "Leaves", 0, "leave_action"), buttonParams);

        } else if (actionFor == "customer_action" && params == 2) {
            // Unlike jobs and leaves, the customer add button has no product-code check.
            if (preferences.getBoolean("addCustomer", true) && !AppUtils.isReadOnly(getApplicationContext()))

                parent.addView(createOverflowButton(R.id.add_customer, "Add " + customerLabel.toLowerCase(), 0, "customer_action"), buttonParams);
            parent.addView(createOverflowButton(R.id.view_customer, "View " + customerLabelPlural.toLowerCase(), 0, "customer_action"), buttonParams);


        } else if (actionFor == "work_specs_action") {

            // The work add button reuses the "addJob" permission; params is the work spec id, so
            // the saved default belongs to that one spec.
            if (preferences.getBoolean("addJob", true) && !AppUtils.isReadOnly(getApplicationContext()))
                parent.addView(createOverflowButton(R.id.add_work, "Add " + workLabel, params, "work_specs_action"), buttonParams);
            parent.addView(createOverflowButton(R.id.view_work, "View " + workLabel, params, "work_specs_action"), buttonParams);

        } else if (actionFor == "form_action") {

            // Adding needs a form spec that exists and is not read-only. This chooser checks
            // isReadOnly, while showPopupMenu checks isLocked for the same add entry.
            FormSpec formSpec = formSpecDao.getById(params);

            if (preferences.getBoolean("addForm", true) && productCode != 1 && formSpec != null && !formSpec.isReadOnly()) {
                if (!AppUtils.isReadOnly(getApplicationContext()))
                    parent.addView(createOverflowButton(R.id.add_form, "Add " + formLabel.toLowerCase(), params, "form_action"), buttonParams);

            }
            parent.addView(createOverflowButton(R.id.view_form, "View " + formLabelPlural.toLowerCase(), params, "form_action"), buttonParams);

        }

        // Touches outside are ignored, so the chooser closes only through a button or the cancel
        // view.
        actionDialog.setView(dialog);
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.show();

    }

    /**
     * Asks for confirmation before starting work on a day with a pending or approved leave. With
     * locationCapture the normal capture flow runs; otherwise AppUtils.requestStartWork is asked
     * to start, and its callback id "performStartWorkUpdate" later reaches onString, which runs
     * StartWorkTask.
     */
    private void confirmWorkUpdate(final boolean locationCapture, String message) {
        updateToggle(false);
        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The switch is set on before capturing so it shows the intended state
                        // while the capture screen is open; TaskLoader later sets it from the
                        // stored flag.
                        if (locationCapture) {
                            updateToggle(true);
                            new LocationCaptureTask().execute(new Void[0]);
                        } else {
                            // Only the no-capture path passes this activity as callback, with no
                            // location, record id or media.
                            AppUtils.requestStartWork(HomeActivity.this, actionCallback, "performStartWorkUpdate", null, null, 0L, null);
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
     * Runs on back press when "showAppExitSyncDialog" is on. It checks location services off the
     * main thread, then leaves at once unless both location and network are available, in which
     * case the sync progress screen opens in exit mode.
     */
    private class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        boolean locationAvailable;

        public SyncCheckTask() {}

        @Override
        protected Void doInBackground(Void... voids) {
            // Checked in the background; the network check runs on the main thread in
            // onPostExecute.
            locationAvailable = AppUtils.isLocationEnabled(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // showSyncProgress(true) always opens the screen, and its result for request 1111 with
            // "fromAppExit" set calls goBack, so leaving waits for that screen.
            boolean networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
            if (locationAvailable && networkAvailable) {
                showSyncProgress(true);
            } else {
                goBack();
            }
        }
    }

    /**
     * Builds the overflow popup for a tile from the HomeScreenIconDto in the view's tag; a view
     * without a tag shows nothing. Each entry gets "(default)" when it matches the saved default
     * key, add entries need the add permission and a writable account, and a reset entry appears
     * while a non-empty default is saved.
     */
    private void showPopupMenu(View view) {
        if (view.getTag() != null) {

            // The cast needs the tag to be a HomeScreenIconDto; the tile builder sets exactly that
            // on each overflow icon it shows.
            HomeScreenIconDto obj = (HomeScreenIconDto) view.getTag();
            Long itemId = 0L;
            String entityId = obj.getItemId();


            PopupMenu popup = new PopupMenu(this, view, Gravity.RIGHT);


            // Used only for the leaves view entry.
            String labelForFourthAction = obj.getLabel();

            int productCode = preferences.getInt("productCode", 0);

            // type 3: item chosen by its id; 4: work; 1: form
            if (obj.getType() == 3) {

                if (!TextUtils.isEmpty(entityId)) {
                    // A non-numeric item id throws here; an empty one leaves itemId at 0, which
                    // matches no branch below, so no entries are added.
                    itemId = Long.parseLong(entityId);
                }
                if (itemId == 12L) {
                    // item id 12: jobs
                    if (!(preferences.hasSetting("job_default_action_key"))) {
                        // The first time this popup opens, "viewJobs" is saved as the default, so
                        // the view entry carries "(default)" until the user picks another action.
                        preferences.setString("job_default_action_key", "viewJobs");
                    }

                    String menuString = preferences.getString("job_default_action_key");

                    // The add entry needs the add permission, a product code other than 1 and a
                    // writable account; the saved action only decides its "(default)" marker.
                    if (preferences.getBoolean("addJob", true)) {
                        if (productCode != 1) {
                            if (!AppUtils.isReadOnly(getApplicationContext())) {
                                if ("addJob".equalsIgnoreCase(menuString)) {
                                    popup.getMenu().add(65536, R.id.add_job, 0, "Add " + jobLabel.toLowerCase() + " (default)");
                                } else {
                                    popup.getMenu().add(65536, R.id.add_job, 0, "Add " + jobLabel.toLowerCase());
                                }
                            }
                        }
                    }

                    // The view entry is added for every user, read-only included, since viewing
                    // needs no write access.
                    if ("viewJobs".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View " + jobLabelPlural.toLowerCase() + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View " + jobLabelPlural.toLowerCase());
                    }

                    // After a reset the key holds "" rather than being removed, so hasSetting
                    // stays true, nothing is marked default and the reset entry is not offered
                    // again.
                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.job_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                } else if (itemId == 2L) {
                    // item id 2: customers
                    if (!(preferences.hasSetting("customer_default_action_key"))) {
                        preferences.setString("customer_default_action_key", "viewCustomer");
                    }

                    String menuString = preferences.getString("customer_default_action_key");

                    // Customer add entries have no product-code check, as in showActionDialog.
                    if (preferences.getBoolean("addCustomer", true)) {

                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addCustomer".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_customer, 0, "Add " + customerLabel.toLowerCase() + " (default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_customer, 0, "Add " + customerLabel.toLowerCase());
                            }

                        }
                    }

                    if ("viewCustomer".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View " + customerLabelPlural.toLowerCase() + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View " + customerLabelPlural.toLowerCase());
                    }

                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.customer_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                } else if (itemId == 24L) {
                    // item id 24: leaves

                    String label = "View " + "Leaves".toLowerCase();
                    // A non-empty tile label replaces "leaves" in the view entry, for example a
                    // label "Time off" gives "View Time off".
                    if (!TextUtils.isEmpty(labelForFourthAction)) {
                        label = "View " + labelForFourthAction;
                    }
                    // As with jobs, the first opening saves "viewLeaves" as the default.
                    if (!(preferences.hasSetting("leave_default_action_key"))) {
                        preferences.setString("leave_default_action_key", "viewLeaves");
                    }

                    String menuString = preferences.getString("leave_default_action_key");

                    if (preferences.getBoolean("addLeave", true)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addLeave".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave ( default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave");
                            }
                        }
                    }

                    if ("viewLeaves".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label);
                    }

                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.leave_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }

                } else if (itemId == 34L) {
                    // Item 34 reads the work spec id from the R.id.work_spec_id tag; the cast and
                    // unboxing need that tag to hold a Long on the same view.
                    long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                    if (!(preferences.hasSetting("work_default_action_key_" + workSpecId))) {
                        preferences.setString("work_default_action_key_" + workSpecId, "viewWork");
                    }

                    // "" is the fallback, so a missing key reads the same as a reset one.
                    String menuString = preferences.getString("work_default_action_key_" + workSpecId, "");

                    if (preferences.getBoolean("addJob", true)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            if ("addWork".equalsIgnoreCase(menuString)) {
                                popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel + " (default)");
                            } else {
                                popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel);
                            }
                        }
                    }
                    if ("viewWork".equalsIgnoreCase(menuString)) {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel + " (default)");
                    } else {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel);
                    }
                    if (!TextUtils.isEmpty(menuString)) {
                        if (!AppUtils.isReadOnly(getApplicationContext())) {
                            popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                        }
                    }
                }
            } else if (obj.getType() == 4) {

                // Work spec tiles set R.id.work_spec_id on their overflow icon when the tile is
                // built, so the key is per spec, e.g. "work_default_action_key_15".
                long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                if (!(preferences.hasSetting("work_default_action_key_" + workSpecId))) {
                    preferences.setString("work_default_action_key_" + workSpecId, "viewWork");
                }

                String menuString = preferences.getString("work_default_action_key_" + workSpecId, "");

                if (preferences.getBoolean("addJob", true)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        if ("addWork".equalsIgnoreCase(menuString)) {
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel + " (default)");
                        } else {
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add " + workLabel);
                        }
                    }
                }
                if ("viewWork".equalsIgnoreCase(menuString)) {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel + " (default)");
                } else {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View " + workLabel);
                }
                if (!TextUtils.isEmpty(menuString)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            } else if (obj.getType() == 1) {
                // Form spec tiles: adding needs "addForm", a product code other than 1, a spec
                // that exists and is not locked, and a writable account.
                boolean allowAddForm = preferences.getBoolean("addForm", true);
                long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                if (!(preferences.hasSetting("form_default_action_key_" + formSpecId))) {
                    preferences.setString("form_default_action_key_" + formSpecId, "viewForm");
                }

                String menuString = preferences.getString("form_default_action_key_" + formSpecId, "");

                // Looked up on each opening, so a spec removed since the last load just drops the
                // add entry.
                FormSpec formSpec = formSpecDao.getById(formSpecId);

                if (allowAddForm && productCode != 1 && formSpec != null && !formSpec.isLocked()) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        if ("addForm".equalsIgnoreCase(menuString)) {
                            popup.getMenu().add(65536, R.id.add_form, 0, "Add " + formLabel.toLowerCase() + " (default)");
                        } else {
                            popup.getMenu().add(65536, R.id.add_form, 0, "Add " + formLabel.toLowerCase());
                        }
                    }
                }
                if ("viewForm".equalsIgnoreCase(menuString)) {
                    // The view entry uses formLabelPlural, while the add entry uses formLabel.
                    popup.getMenu().add(65536, R.id.view_form, 0, "View " + formLabelPlural.toLowerCase() + " (default)");
                } else {
                    popup.getMenu().add(65536, R.id.view_form, 0, "View " + formLabelPlural.toLowerCase());
                }

                if (!TextUtils.isEmpty(menuString)) {
                    if (!AppUtils.isReadOnly(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.form_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            }
            // The listener is attached right after show; no tap can be handled before it is in
            // place.
            popup.show(); //showing popup menu

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // onclick of menu item
                    if (item.getItemId() != 0) {
                        // Each branch handles one menu id; an id without a branch closes the menu
                        // and does nothing else.
                        if (item.getItemId() == R.id.add_job) {
                            addJob("From home popup");
                        } else if (item.getItemId() == R.id.view_job) {
                            viewJobs("From home popup");
                        } else if (item.getItemId() == R.id.add_leave) {
                            String param = "";
                            // Leave entries read the tile label stored under 24 by the last load,
                            // using "" when the map or the key is missing.
                            if (actionParams != null && actionParams.containsKey(24)) {
                                param = actionParams.get(24);
                            }
                            openAddLeave("From home popup", param);
                        } else if (item.getItemId() == R.id.view_leave) {
                            String param = "";
                            if (actionParams != null && actionParams.containsKey(24)) {
                                param = actionParams.get(24);
                            }
                            openLeavesList("From home popup", param);
                        } else if (item.getItemId() == R.id.leave_menu_reset) {
                            // Reset writes "" instead of removing the key; see the hasSetting
                            // checks above.
                            preferences.setString("leave_default_action_key", "");
                        } else if (item.getItemId() == R.id.job_menu_reset) {
                            // For example, after a reset onJobsButtonClick finds the key set but
                            // holding neither "viewJobs" nor "addJob", so it opens the chooser,
                            // and the pick there saves a new default.
                            preferences.setString("job_default_action_key", "");
                        } else if (item.getItemId() == R.id.add_customer) {
                            addCustomer("From home popup");
                        } else if (item.getItemId() == R.id.view_customer) {
                            viewCustomers("From home popup");
                        } else if (item.getItemId() == R.id.customer_menu_reset) {
                            preferences.setString("customer_default_action_key", "");
                        } else if (item.getItemId() == R.id.add_work) {
                            // The id is read from the tag again at tap time; view is the overflow
                            // icon that carries it.
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            addWork(workSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.view_work) {
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            viewWork(workSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.work_menu_reset) {
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            preferences.setString("work_default_action_key_" + workSpecId, "");
                        } else if (item.getItemId() == R.id.add_form) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            openAddForm(formSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.view_form) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            viewForm(formSpecId, "From home popup");
                        } else if (item.getItemId() == R.id.form_menu_reset) {
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            preferences.setString("form_default_action_key_" + formSpecId, "");
                        } else if (item.getItemId() == R.id.favourite_job){
                            String entityId = "12" ;
                            saveActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_job){
                            String entityId = "12";
                            deleteActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.favourite_leave){
                            String entityId = "24" ;
                            saveActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_leave){
                            String entityId = "24";
                            deleteActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.favourite_customer){
                            String entityId = "2" ;
                            saveActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_customer){
                            String entityId = "2";
                            deleteActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.favourite_formspec){
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            String entityId = "" + formSpecId ;
                            saveActivityEntry(entityId, 1) ;

                        } else if (item.getItemId() == R.id.unfavourite_formspec){
                            long formSpecId = (Long) view.getTag(R.id.form_spec_id);
                            String entityId = "" + formSpecId;
                            deleteActivityEntry(entityId, 1) ;

                        } else if (item.getItemId() == R.id.favourite_work){
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            String entityId = "" + workSpecId ;
                            saveActivityEntry(entityId, 3) ;

                        } else if (item.getItemId() == R.id.unfavourite_work){
                            long workSpecId = (Long) view.getTag(R.id.work_spec_id);
                            String entityId = "" + workSpecId;
                            deleteActivityEntry(entityId, 3) ;

                        }

                    } else {

                        // A menu id of 0 only shows this toast.
                        Toast.makeText(HomeActivity.this, "item id not available", Toast.LENGTH_SHORT).show();

                    }

                    // Returning true marks every tap as handled, so the popup closes without
                    // further handling.
                    return true;
                }

            });

        }


    }

    /**
     * Starts work without a selfie: creates a start record with the current time and an optional
     * sign-in form id, saves it, stores its id in "startWorkForId", links the start location and
     * cells, then flips the working flag, triggers a sync and reloads the tiles.
     */
    private final void startWorkWithoutMedia(CheckInLocation checkInLocation, ArrayList<NeighboringCellInfo2> neighboringCellInfo2s, Long signInFormId) {
        StartWorkStopWorkLocation dayObject;

        dayObject = new StartWorkStopWorkLocation();

        dayObject.setDirty(true);
        dayObject.setStartWorkTime(new Date());
        if (signInFormId != null){
            dayObject.setSignInFormId(signInFormId);
        }

        startWorkRepository.save(dayObject, null);
        // Written as a string, read back with getLong by the stop path.
        preferences.setString("startWorkForId", "" + dayObject.getLocalId());

        if (checkInLocation != null) {
            checkInLocation.setPurpose(50);
            checkInLocation.setStartWorkLocalId(dayObject.getLocalId());
            locationsDao.saveLocation(checkInLocation);
            Long checkInLocalId = checkInLocation.getLocalId();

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

        // StartWorkTask reads "working" (false at this point) and posts it as true, then schedules
        // the automatic stop and starts tracking.
        new StartWorkTask().execute(new Void[0]);

        AppUtils.triggerSync(getApplicationContext(), "HomeActivity", true);
        // The reload picks up new badge counts and, through item 32, redraws the start/stop strip.
        new HomeItemsLoadTask().execute(new Void[0]);
    }

    /**
     * Sets the switch and its label without running onCheckedChanged. It does nothing when the
     * switch or the label view is missing.
     */
    private void updateToggle(Boolean isWorkingPrefer) {
        if (modeSwitch == null) {
            return;
        }
        if (headerText == null) {
            return;
        }
        // Removing the listener before setChecked keeps a programmatic change from starting
        // another capture.
        modeSwitch.setOnCheckedChangeListener(null);
        modeSwitch.setChecked(isWorkingPrefer);
        // Checked shows the stop text and unchecked the start text, e.g. true shows stopWorkText.
        headerText.setText(isWorkingPrefer ? this.stopWorkText : startWorkText);
        modeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Opens one item from a deep-link type code, only when the id is non-zero and the item exists
     * locally: "1" a job, "2" a work whose spec id is positive, "3" an assigned route, "4" a day
     * plan. Any other code or a missing item opens nothing.
     */
    private void openFromNotification(String notificationType, long _id) {
        Intent intent = null;
        // Codes are compared ignoring case, though all four are digits.
        if (notificationType.equalsIgnoreCase("1")) {
            if (_id != 0) {
                if (jobsStore.getJob(_id) != null) {
                    intent = new Intent(context, JobActivity.class);
                    intent.putExtra("launchedFromNotification", true);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("2")) {
            if (_id != 0) {
                Long specId = worksDao.getWorkSpecIdOf(_id);
                if (specId != null && specId > 0) {
                    intent = new Intent(context, WorkActivity.class);
                    intent.putExtra("editMode", false);
                    intent.putExtra("workSpecId", specId);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("3")) {
            if (_id != 0) {
                if (assignedRouteStore.existsById(_id)) {
                    intent = new Intent(this, RoutePlanDetailActivity.class);
                    intent.putExtra("_id", _id);
                }
            }
        } else if (notificationType.equalsIgnoreCase("4")) {
            if (_id != 0) {
                if (dayPlannerStore.existsById(_id)) {
                    intent = new Intent(context, MonthPlansActivity.class);
                    intent.putExtra("_id", _id);
                }
            }
        }
        if (intent != null) {
            // With "efforttaskrunning" true in the intent that launched this screen, the screen
            // finishes before the target is launched.
            if (HomeActivity.this.getIntent().hasExtra("efforttaskrunning")) {
                if (HomeActivity.this.getIntent().getBooleanExtra("efforttaskrunning", false)) {
                    finish();
                }
            }
            // Opening still passes the start-work gate; when that refuses, only its toast appears.
            launchIfWorkStarted(intent);
        }
    }

    /**
     * The title is the leaves tile label; "fromDashboard" and "TAB" 1 are passed as they are.
     */
    private void openLeavesList(String eventLabel, String title) {
        AppUtils.trackEvent("actionClick", "viewLeave", eventLabel, getClass().getSimpleName());

        Intent intent = new Intent(this, LeavesActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("fromDashboard", true);
        // SINGLE_TOP reuses a leaves screen already on top instead of stacking another.
        intent.putExtra("TAB", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens the approvals tab directly, without the start-work gate.
     */
    private void openApprovals(View v) {
        AppUtils.trackEvent("actionClick", "workflow", "From home icon", getClass().getSimpleName());
        Intent intent = AdvancedFormsActivity.createIntent(this, AdvancedFormsActivity.StartTab.APPROVALS, 0L, true);
        startActivity(intent);
    }

    /**
     * Confirms a stop that uses the already available location. The switch is held on while the
     * dialog is open; "Sign out" clears it and calls startWork without a sign-out form id.
     */
    private void confirmStopWork(final CheckInLocation checkInLocation, final ArrayList<NeighboringCellInfo2> neighboringCellInfo2s, Long checkOutCustomerId){
        // The switch is held on while the dialog is open. Sign out turns it off before startWork
        // runs, and Cancel leaves it on.
        updateToggle(true);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("Confirmation")
            .setMessage(getString(R.string.stop_work_dialog))
            .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The switch is cleared before startWork, so it already shows the stopped
                    // state while the record is saved.
                    updateToggle(false);
                    startWork(checkInLocation, neighboringCellInfo2s, null);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel keeps the switch on, matching the unchanged working flag.
                    updateToggle(true);
                }
            })
            .show();

        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Opens the sync progress screen with request 1111. It returns without opening unless
     * "showSyncStatusDialog" is on or exit is true; in exit mode the screen's result brings this
     * activity back through goBack.
     */
    private void showSyncProgress(Boolean exit) {
        boolean showSyncStatusDialog = preferences.getBoolean("showSyncStatusDialog", false);
        // Example: a manual sync during a running sync passes false, so with the setting off
        // nothing opens and the snackbar reports progress instead.
        if (!showSyncStatusDialog && !exit) {
            return;
        }
        Intent intent = new Intent(this, SyncProgressActivity.class);
        intent.putExtra("isReportDebugInfo", 0);
        intent.putExtra("fromAppExit", exit);
        startActivityForResult(intent, 1111);
    }

    /**
     * Opens a new leave form (_id 0) without the start-work gate.
     */
    private void openAddLeave(String eventLabel, String title) {
        AppUtils.trackEvent("actionClick", "addLeave", eventLabel, getClass().getSimpleName());
        Intent intent = new Intent(this, LeaveActivity.class);
        intent.putExtra("_id", 0L);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The tile tag, its display text, becomes the route plans title, so the tile must be tagged as
     * item 18 is.
     */
    private void openRoutePlans(View v) {
        AppUtils.trackEvent("actionClick", "routeplan", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, RoutePlansActivity.class);
        intent.putExtra("title", v.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens the reports host with an action name that picks the screen; user registrations, work
     * invitations and the dashboard use the same pattern with their own action names.
     */
    private void openManageUsers(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_manage_users");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Maps the "navigationScreen" name from the launching intent to a screen and opens it over
     * home. Names are compared case-sensitively except "DashBoard", and product code 1 blocks the
     * agenda, forms, messages, knowledge base and named locations targets. Example: "Messages"
     * with product code 1 leaves no target, so home is chosen again.
     */
    private void openDefaultScreen(String defaultScreenName) {
        // Any exception while choosing or launching is swallowed, which leaves the user on home.
        try {
            Intent starterIntent = null;

            int productCode = preferences.getInt("productCode", 0);


            // A null name picks home, and because null is not "Home", home is launched again on
            // top with SINGLE_TOP.
            if (defaultScreenName == null) {
                starterIntent = new Intent(context, HomeActivity.class);
            } else if (TextUtils.isEmpty(defaultScreenName) || "Agenda".equals(defaultScreenName)) {
                // Product code 1 leaves no target here, which the fallback below turns into home.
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


            // Without a target, product code 1 falls back to home silently and any other code gets
            // a toast naming the setting and the agenda.
            if (starterIntent == null) {
                if (productCode == 1) {
                    starterIntent = new Intent(context, HomeActivity.class);
                } else {
                    Toast.makeText(context, "Default app screen setting '" + defaultScreenName + "' is invalid. Launching agenda screen.", Toast.LENGTH_LONG).show();

                    starterIntent = new Intent(context, AgendaActivity.class);
                }
            }


            // "Home" is the only name that stays here; every other target goes through the
            // start-work gate, which can refuse with a toast.
            if (!"Home".equals(defaultScreenName)) {
                starterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIfWorkStarted(starterIntent);
            }

            // The quick tour opens once; the flag is written as the string "true" and read back as
            // a boolean.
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
     * Opens the form chooser or the work list by comparing title, ignoring case, with the forms
     * and works string resources; any other title does nothing. With
     * "startWorkMandatoryForActivities" on and "working" off, a toast appears instead.
     */
    private void openFormsOrWorks(String title){
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = preferences.getBoolean("working", false);
        // Both branches open the same screens; only the mandatory-work case adds the working check
        // first.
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
                    AppUtils.openWorkList(this);
                    return;
                }
            }
        }else{
            if(title.equalsIgnoreCase(getString(R.string.forms))){
                FormSpecsActivity.launchFormSelection(this);
                return;
            }else if(title.equalsIgnoreCase(getString(R.string.works))){
                AppUtils.openWorkList(this);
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

    /**
     * Opens an empty job (_id 0) behind the start-work gate; the event label tells which control
     * was used.
     */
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

    /**
     * The floating button lists only the add options allowed for the current configuration.
     */
    private void setupFab() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionsDialog();
            }
        });
    }

    /**
     * The view id is a drawable id because createHomeItem sets each tile's id to its image
     * resource; any other id leaves the intent without an action.
     */
    private void openCsrDashboard(View v) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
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

    /**
     * The tile tag, its display text, becomes the screen title; a tile without a tag would fail
     * here.
     */
    private void openCustomersAnniversary(View v) {
        Intent intent = new Intent(this, CustomersAnniversaryActivity.class);
        intent.putExtra("title", v.getTag().toString());
        startActivity(intent);
    }

    /**
     * Returns null when no entries exist, so the dialog is built with a null item list.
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
     * Routes the "backgroundnotificationnavigation" value of the launching intent to a screen.
     * Most values build an intent that is opened through the start-work gate at the end;
     * "startWorkNotification" and "customerCheckOutNotification" act in place instead.
     */
    private void handleNotificationIntent() {
        if (getIntent().hasExtra("backgroundnotificationnavigation")) {
            String redirectTo = getIntent().getStringExtra("backgroundnotificationnavigation");
            Intent intent = null;
            // Values are compared ignoring case; an unknown value opens nothing.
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
                // A job needs an "_id" extra in the launching intent; without one only a toast
                // appears.
                if (getIntent().hasExtra("_id")) {
                    intent = new Intent(context, JobActivity.class);
                    intent.putExtra("launchedFromNotification", true);
                    intent.putExtra("_id", getIntent().getLongExtra("_id", 0));
                } else {
                    Toast.makeText(context, "Job id is not available", Toast.LENGTH_LONG).show();
                }
            } else if(redirectTo.equalsIgnoreCase("startWorkNotification")){
                // onWorkButtonClick does not read its view, so null is passed. It runs only when
                // not working, so this notification can only start work.
                if(!preferences.getBoolean("working", false)){
                    onWorkButtonClick(null);
                }
            } else if(redirectTo.equalsIgnoreCase("customerCheckOutNotification")){
                // Checks out from the customer stored in "checkInCustomer". GPS must be on and
                // canCheckOutCustomer must allow it; the dialog's capture result returns as
                // request 4200.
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
                // A chat needs an "_id" extra; without one only a toast appears.
                if (getIntent().hasExtra("_id")) {
                    intent = new Intent(context, EmployeeChatActivity.class);
                    intent.putExtra("_id", getIntent().getLongExtra("_id", 0));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("launchedFromNotification", true);
                    // The launching intent's action is copied onto the chat intent when present.
                    String action = getIntent().getAction();
                    if (!TextUtils.isEmpty(action)) {
                        intent.setAction(action);
                    }
                } else {
                    Toast.makeText(context, "chat id is not available", Toast.LENGTH_LONG).show();
                }
            }
            // As in openFromNotification, "efforttaskrunning" true finishes this screen before the
            // target is launched.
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

    /**
     * Builds the shared client only when none exists, then connects it unless it is already
     * connected or connecting, so repeated calls from onResume start at most one connection.
     */
    private void connectGoogleApi(){
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // onConnected then either runs the settings check or requests updates, depending on
        // isRunning.
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Makes one chooser button. Its click dismisses the chooser, saves the chosen action as the
     * item's default, then opens the screen. type must be the same literal as in showActionDialog
     * because it is compared with ==, and FieldId is the spec id for works and forms; e.g. form
     * spec 7 with the add button saves "form_default_action_key_7" = "addForm" and calls
     * openAddForm(7).
     */
    View createOverflowButton(final int id, String text, final long FieldId, final String type) {
        Button btn = new Button(this.context);
        // setAllCaps exists from API 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btn.setAllCaps(true);
        }
        btn.setBackgroundResource(0);
        btn.setTextColor(getPrimaryColor());

        btn.setId(id);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chooser is closed before any screen opens, so it is not left behind the new
                // screen.
                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }


                // Each pair of type and button id selects one action; the blocks are separate ifs,
                // but a button matches at most one pair.
                if ((type == "job_action") && (id == R.id.add_job)) {
                    preferences.setString("job_default_action_key", "addJob");
                    addJob("From home overflowmenuicon");
                } else if ((type == "job_action") && (id == R.id.view_job)) {
                    preferences.setString("job_default_action_key", "viewJobs");
                    viewJobs("From home overflowmenuicon");
                }

                if ((type == "leave_action") && (id == R.id.add_leave)) {
                    preferences.setString("leave_default_action_key", "addLeave");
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


                // The saved key includes the spec id, so each work spec keeps its own default.
                if ((type == "work_specs_action") && (id == R.id.add_work)) {
                    preferences.setString("work_default_action_key_" + FieldId, "addWork");
                    addWork(FieldId, "From home overflowmenuicon");
                } else if ((type == "work_specs_action") && (id == R.id.view_work)) {
                    preferences.setString("work_default_action_key_" + FieldId, "viewWork");
                    viewWork(FieldId, "From home overflowmenuicon");
                }


                // Form defaults are keyed by the form spec id as well.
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

    /**
     * Full redraw used by the "refreshHome" broadcast: options menu, status fragment, tiles, and
     * any sync snackbar.
     */
    @Override
    public void refresh() {
        supportInvalidateOptionsMenu();
        if (statusFragment != null)
            statusFragment.refreshStatus();
        new HomeItemsLoadTask().execute();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Opens an empty customer (_id 0) behind the start-work gate.
     */
    protected void addCustomer(String from) {
        AppUtils.trackEvent("actionClick", "addCustomer", from, getClass().getSimpleName());
        Intent i = new Intent(this, CustomerActivity.class);
        i.putExtra("_id", 0l);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIfWorkStarted(i);
    }

    /**
     * Called when the check-out tip is closed. The dialog's positive button turns the tip off by
     * writing "false" to "showCheckoutOptionOnAgendaHome" and redraws it.
     */
    @Override
    public void onTipClosed() {
        showCheckInDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");

    }

    /**
     * Start-work gate used by most screen launches here: with "startWorkMandatoryForActivities" on
     * and "working" off it shows a toast and opens nothing; otherwise it starts the intent.
     */
    protected void launchIfWorkStarted(Intent intent) {
        boolean startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        boolean working = preferences.getBoolean("working", false);
        if (startWorkMandatory && !working) {
            Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(intent);
    }

    /**
     * Opens the list for one custom entity spec behind the start-work gate.
     */
    protected void openCustomEntity(long customEntitySpecId) {
        AppUtils.trackEvent("actionClick", "addCustomEntity", "From home icon", getClass().getSimpleName());
        Intent intent = new Intent(this, CustomEntitiesActivity.class);
        intent.putExtra("customEntitySpecId", customEntitySpecId);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIfWorkStarted(intent);
    }

    /**
     * The extras of the intent that launched home are passed on to the forms screen.
     */
    protected void viewForm(long formSpecId, String from) {
        AppUtils.trackEvent("actionClick", "viewform", from, getClass().getSimpleName());
        Intent intent = FormsActivity.createIntent(this, formSpecId, FormsActivity.FormsMode.VIEW, null, null, getIntent().getExtras(), null);
        launchIfWorkStarted(intent);
    }

    /**
     * Opens the works list for one spec without the start-work gate, unlike addWork.
     */
    protected void viewWork(long fieldId, String from) {
        AppUtils.trackEvent("actionClick", "viewWork", from, getClass().getSimpleName());
        Intent intent = new Intent(context, WorksActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("_id", fieldId);
        startActivity(intent);
    }

    protected void viewCustomers(String from) {
        AppUtils.trackEvent("actionClick", "viewCustomer", from, getClass().getSimpleName());
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isFromHome", true);
        startActivity(intent);
    }

    /**
     * The title is the day-planner tile label from the last load.
     */
    public void openDayPlans(String title) {
        AppUtils.trackEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
        Intent intent;
        // calendar view mode 2 opens the month planner
        if (calendarViewMode == 2) {
            intent = new Intent(this, MonthPlanner.class);
        } else {
            intent = new Intent(this, DayPlansCalendarActivity.class);
        }
        intent.putExtra("title", title);
        intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens a new work (_id 0) for the given spec in edit mode, behind the start-work gate.
     */
    protected void addWork(long workSpecId, String from) {
        AppUtils.trackEvent("actionClick", "addWork", from, getClass().getSimpleName());
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("_id", 0l);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("editMode", true);
        launchIfWorkStarted(intent);
    }

    /**
     * Saves a favourite mapping with show mode 1 and reloads the tiles. For type 1 the numeric
     * form spec id is first replaced by the spec's unique id, so form favourites are keyed by
     * unique id; other types store the id as given.
     */
    protected void saveActivityEntry(String itemId, Integer type) {
        // Type 1 needs a numeric id; Long.parseLong throws otherwise.
        if (type == 1) {
            itemId = formSpecDao.getUniqueIdById(Long.parseLong(itemId));
        }

        FavouriteMapping favouriteMapping = new FavouriteMapping();
        favouriteMapping.setItemType(type);
        favouriteMapping.setShowMode(1);
        favouriteMapping.setItemUniqueId(itemId);
        favouriteMappingDao.save(favouriteMapping);
        new HomeItemsLoadTask().execute();
    }

    /**
     * Removes by item id alone; the type only decides whether a form spec id is converted to its
     * unique id first.
     */
    protected void deleteActivityEntry(String itemId, Integer type) {
        if (type == 1) {
            itemId = formSpecDao.getUniqueIdById(Long.parseLong(itemId));
        }

        favouriteMappingDao.removeByItemId(itemId);
        new HomeItemsLoadTask().execute();
    }

    /**
     * Online forms need a network: without one a toast explains and nothing opens. Otherwise a new
     * form opens behind the start-work gate.
     */
    protected void openAddForm(long formSpecId, String from) {
        // isOnline is checked before the network, so offline forms open without a connection.
        if (formSpecDao.isOnline(formSpecId) && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "This is an online form, you can fill this form only when you connected to network.", Toast.LENGTH_LONG).show();
        } else {
            AppUtils.trackEvent("actionClick", "addForm", from, getClass().getSimpleName());
            Intent intent;
            if (preferences.usesNewFormEngine()) {
                intent = AdvancedFormActivity.newFormIntent(this, formSpecId);
            } else {
                intent = AdvancedFormActivity.newFormIntent(this, formSpecId);
            }
            launchIfWorkStarted(intent);
        }
    }

    /**
     * Leave tile tap. With a saved default and defaults not ignored, "viewLeaves" opens the list,
     * "addLeave" the form, and anything else, such as "" after a reset, the chooser; without a
     * saved default the list opens. from is the tile label, used as the list title.
     */
    public void openLeaveAction(View view, String from) {
        boolean hasDefaultAction = preferences.hasSetting("leave_default_action_key");
        // An ignored default makes the tile open the list whatever is saved.
        if (!AppUtils.isLeaveDefaultActionIgnored(getApplicationContext()) && hasDefaultAction) {
            String action = preferences.getString("leave_default_action_key", "");
            if (!action.equalsIgnoreCase("viewLeaves")) {
                if (action.equalsIgnoreCase("addLeave")) {
                    openAddLeave("From home icon", from);
                } else {
                    showActionDialog("leave_action", 24l);
                }
            } else {
                openLeavesList("From home icon", from);
            }
        } else {
            openLeavesList("From home icon", from);
        }

    }

    /**
     * Calls the framework back handling directly, skipping this class's onBackPressed and its sync
     * check.
     */
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * Inflates one tile, the favourite layout when menuItem is true and the grid layout otherwise.
     * The view id is set to drawableId, which onClick and openCsrDashboard switch on, and a
     * decodable image at imageFilePath replaces the resource image.
     */
    @SuppressLint("InflateParams")
    View createHomeItem(int drawableId, String labelText, boolean labelVisiblity, String imageFilePath, boolean menuItem) {
        View v;
        if (menuItem) {
            v = getLayoutInflater().inflate(R.layout.favourite_home_item, null);
        } else {
            v = getLayoutInflater().inflate(R.layout.custom_button, null);
        }
        // Registers this activity as the click listener; tiles that set their own listener
        // afterwards replace it.
        if (labelVisiblity) {
            v.setOnClickListener(this);
        }
        // The drawable id doubles as the view id, so two tiles with the same image share the same
        // onClick branch.
        v.setId(drawableId);
        TextView label = (TextView) v.findViewById(R.id.labelTextView);
        ImageView favview = (ImageView) v.findViewById(R.id.img);
        label.setText(labelText);
        // A missing file or one that does not decode falls back to the resource image.
        if (AppUtils.fileExists(imageFilePath)) {

            Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
            if (bitmap != null) {
                favview.setImageBitmap(bitmap);
                favview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                favview.setAdjustViewBounds(true);
                return v;
            }
        }
        favview.setImageResource(drawableId);
        return v;
    }

    /**
     * Refreshes the sync state, then returns true only when a network is up and auto sync is
     * enabled.
     */
    public boolean isNetworkAvailable() {
        AppUtils.refreshSyncState(getApplicationContext());
        boolean connected = AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isAutoSyncEnabled(getApplicationContext(), false);
        if (connected) {
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return connected;
            }
        }
        return connected;
    }

    /**
     * Only stores the fix; nothing reacts until a capture result reads lastLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /**
     * Connection callback for the shared client; the result of the settings check arrives in
     * onResult(Result).
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Example: clear2 with isRunning set connects the client, this branch runs the settings
        // check, and isRunning is cleared below.
        if (isRunning) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(
                            googleApiClient,
                            builder.build()
                    );
            result.setResultCallback(this);

        } else {
            // Updates are requested only when the client is connected and location permissions are
            // granted. Otherwise lastLocation keeps its last value.
            if (googleApiClient != null && googleApiClient.isConnected() && AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
        // Clearing the flag means a later onConnected skips the settings check and requests
        // updates directly. clear2 also does nothing until isRunning is set again.
        isRunning = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Acts only while isRunning is set. A connected client is disconnected and nothing more
     * happens; a missing one is built; otherwise connect is called, so onConnected runs the
     * settings check and clears isRunning.
     */
    @Override
    public void clear2() {
        if (isRunning) {
            if (googleApiClient != null) {

                Log.d("google", googleApiClient.isConnected() + "");
                if (googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                    return;
                }
            } else {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handles the settings check started in onConnected. Only RESOLUTION_REQUIRED acts: the system
     * dialog is shown with request 456 unless AppUtils reports it was already shown, and
     * onActivityResult handles 456.
     */
    @Override
    public void onResult(Result result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can
                // initialize location requests here.
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // The "already shown" check keeps the system dialog from appearing again on
                    // each connect.
                    if (!AppUtils.isLocationSettingsDialogShown(this, false)) {
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult(
                                this,
                                456);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;

        }
    }

    /**
     * Continues a check-in or check-out for the customer in "checkInCustomer" once a field change
     * supplies the options; null options do nothing.
     */
    @Override
    public void onFieldChanged(CheckInOutContinueOptionsDto checkinoutcontinueOptionsDto, String fieldname, boolean currentLocationNotRequired) {
        if (checkinoutcontinueOptionsDto != null) {
            AppUtils.continueCheckInOut(this, preferences.getLong("checkInCustomer", 0L), checkinoutcontinueOptionsDto, currentLocationNotRequired);
        }
    }

    /**
     * Callback with a result id from AppUtils flows. The tiles always reload;
     * "performStartWorkUpdate" also flips the working flag through StartWorkTask, and "cancel"
     * resets the switch through TaskLoader, while any other id only reloads.
     */
    @Override
    public void onString(String id) {
        new HomeItemsLoadTask().execute();
        switch (id) {
            case "performStartWorkUpdate":
                new StartWorkTask().execute();
                break;
            case "cancel":
                new TaskLoader().execute();
                break;

        }
    }

    /**
     * formFillMode is shared with loadSignOutSettings and read from the same key. An unset
     * unique id is looked up as an empty string.
     */
    public void loadSignInSettings() {
        signInFormEnabled = preferences.getBoolean("signInActivitiyVisibility", false);
        formFillMode = preferences.getInt("formOnSignInSignOut", 0);
        signInFormSpecUniqueId = preferences.getString("signInFormSpecUniqueId", "");
        signInSpecId = formSpecDao.findActiveIdByUniqueId(signInFormSpecUniqueId);
    }

    /**
     * Mirror of loadSignInSettings for the sign-out form; it rewrites formFillMode from the same
     * key as well.
     */
    public void loadSignOutSettings() {
        signOutFormEnabled = preferences.getBoolean("signOutActivitiyVisibility", false);
        formFillMode = preferences.getInt("formOnSignInSignOut", 0);
        signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
        signOutFormSpecId = formSpecDao.findActiveIdByUniqueId(signOutFormSpecUniqueId);
    }

    /**
     * Callback from check-in and check-out flows. In check-in mode, the "performActionAddActivity"
     * method with options and neither flag set continues the action for the checked-in customer;
     * with dialogNotRequired the location dialog opens with request 1001 and carries the callback.
     * Outside check-in mode only the check-out tip is redrawn.
     */
    @Override
    public void onResult(String methodName, CheckInOutContinueOptionsDto checkinoutcontinueOptionsDto, boolean currentLocationNotRequired, boolean dialogNotRequired, CurrentLocationCallback callback) {
        if (CustomersActivity.checkInMode) {
            if (!dialogNotRequired && !currentLocationNotRequired && "performActionAddActivity".equalsIgnoreCase(methodName) && checkinoutcontinueOptionsDto != null) {
                Long id = preferences.getLong("checkInCustomer", 0L);
                AppUtils.continueCheckInOut(context, id, checkinoutcontinueOptionsDto, false);
            } else if (dialogNotRequired) {
                Intent intent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                intent.putExtra("object", callback);
                startActivityForResult(intent, 1001);
            }
        } else {
            new CheckoutTipTask().execute();
        }
    }

    /**
     * Two-button dialog held in the alertDialog field, replacing any earlier one there. The
     * positive button turns the check-out tip off and redraws it; the negative button only closes
     * the dialog.
     */
    @SuppressLint("InflateParams")
    public void showCheckInDialog(String dialogtitle, String possitive) {
        alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout alert_layout = (LinearLayout) inflater.inflate(R.layout.custom_dialog_for_checkin, null);
        TextView title = (TextView) alert_layout.findViewById(R.id.dialogTitle);
        Button negativeButton = (Button) alert_layout.findViewById(R.id.negativeButton);
        Button possitiveButton = (Button) alert_layout.findViewById(R.id.possitveButton);
        applyButtonTextColor(possitiveButton);
        applyButtonTextColor(negativeButton);
        title.setText(dialogtitle);
        possitiveButton.setText(possitive);
        negativeButton.setText("Cancel");
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        possitiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is written as the string "false" and read back as a boolean by
                // CheckoutTipTask.
                preferences.setString("showCheckoutOptionOnAgendaHome", "false");
                new CheckoutTipTask().execute();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(alert_layout);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds the floating button's add list from visible type-3 icons in their stored order,
     * keeping item ids 2 (customer), 10 (form), 12 (job), 34 (work), 24 (leave) and 38 (day plan)
     * when the matching add or visibility setting allows. Example: icons 12, 24 and 16 with
     * "addLeave" off give one entry, the job label.
     */
    public void showAddOptionsDialog() {
        boolean leaveapplyEnabled = preferences.getBoolean("addLeave", true);
        boolean work = preferences.getBoolean("addJob", true);
        boolean customer = preferences.getBoolean("addCustomer", true);
        boolean form = preferences.getBoolean("addForm", true);
        boolean visibleDp = preferences.getBoolean("label_day_plans_visibility", true);

        ArrayList<HomeScreenIconDto> list = new ArrayList<HomeScreenIconDto>();

        // With no icons the list stays empty and the dialog shows no items.
        if (addOptions != null && addOptions.size() > 0) {
            for (HomeScreenIconDto option : addOptions) {
                // type 3 marks an add option; its item id holds the option type
                if (option != null
                        && option.getType() != null
                        && option.getType() == 3
                        && option.getVisible()
                        && option.getItemId() != null) {
                    String itemId = option.getItemId();
                    if (!TextUtils.isEmpty(itemId)) {
                        // A non-numeric item id throws here; an empty one is skipped.
                        int optionid = Integer.parseInt(itemId);
                        if (customer) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_customer_singular", "Customer"));
                            homeScreenIconDto.setType(2);
                            if (optionid == 2) {
                                list.add(homeScreenIconDto);
                            }
                        }
                        if (form) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_form_singular", "Form"));
                            homeScreenIconDto.setType(10);
                            if (optionid == 10) {
                                list.add(homeScreenIconDto);
                            }
                        }

                        // Job and work entries share the "addJob" permission.
                        if (work) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_job_singular", "Job"));
                            homeScreenIconDto.setType(12);
                            if (optionid == 12) {
                                list.add(homeScreenIconDto);
                            }
                            HomeScreenIconDto data = new HomeScreenIconDto();
                            data.setLabel(workLabel);
                            data.setType(34);
                            if (optionid == 34) {
                                list.add(data);
                            }
                        }

                        // The leave entry always reads "Apply for leave", not the configured leave
                        // label.
                        if (leaveapplyEnabled) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel("Apply for leave");
                            homeScreenIconDto.setType(24);
                            if (optionid == 24) {
                                list.add(homeScreenIconDto);
                            }

                        }
                        if (visibleDp) {
                            HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();
                            homeScreenIconDto.setLabel(preferences.getPlainText("label_day_plan_singular", "DayPlan"));
                            homeScreenIconDto.setType(38);
                            if (optionid == 38) {
                                list.add(homeScreenIconDto);
                            }

                        }

                    }
                }
            }

        }
        // Stored so the click handler can map the tapped position back to its entry.
        cachedRows = list.toArray();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setItems(getItemNames(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position and entry line up because the names were read from this same
                        // array.
                        HomeScreenIconDto item = (HomeScreenIconDto) cachedRows[which];
                        if (item != null) {
                            // Jobs open a new job behind the start-work gate; works and forms go
                            // through openFormsOrWorks, which applies the same check; leaves open
                            // without it.
                            if (item.getType() == 12) {
                                AppUtils.trackEvent("actionClick", "addJob", "From fab", HomeActivity.this.getClass().getSimpleName());
                                Intent intent = new Intent(HomeActivity.this, JobActivity.class);
                                intent.putExtra("_id", 0l);
                                intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
                                launchIfWorkStarted(intent);
                            } else if (item.getType() == 34) {
                                openFormsOrWorks(HomeActivity.this.getString(R.string.works));
                            } else if (item.getType() == 24) {
                                AppUtils.trackEvent("actionClick", "addLeave", "From fab", HomeActivity.this.getClass().getSimpleName());
                                Intent intent = new Intent(HomeActivity.this, LeaveActivity.class);
                                intent.putExtra("_id", 0l);
                                intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else if (item.getType() == 2) {
                                addCustomer("From fab");
                            } else if (item.getType() == 10) {
                                AppUtils.trackEvent("actionClick", "formSpecs", "From fab", HomeActivity.this.getClass().getSimpleName());
                                openFormsOrWorks(HomeActivity.this.getString(R.string.forms));

                            } else if (item.getType() == 38) {
                                AppUtils.trackEvent("actionClick", "dayplan", "From fab", HomeActivity.this.getClass().getSimpleName());
                                openDayPlans(HomeActivity.this.getString(R.string.dayPlans));
                            }
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles every request this screen starts. Request 456 is handled before the RESULT_OK test
     * so a declined settings dialog can broadcast "actionLocationCancel"; every other request acts
     * only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 456 is the request used in onResult(Result) for the location-settings dialog.
        if (requestCode == 456) {
            if (resultCode == RESULT_OK) {
                // After location is enabled, a customer check-out waiting on
                // "enableLocForCheckOut" runs once, and the flag is then cleared by writing
                // "false".
                if (preferences.getBoolean("enableLocForCheckOut", false)) {
                    AppUtils.requestCustomerCheckout(preferences.getLongOrNull("checkInCustomer"), context, null, null);
                    preferences.setString("enableLocForCheckOut", "false");
                }
            } else {
                // ActionReceiver answers this with TaskLoader, which puts the switch back to the
                // stored state.
                Intent i = new Intent("actionLocationCancel");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
        // A request that is cancelled or fails, other than 456, is ignored entirely.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Case 1: the sign-in form was filled. The settings are read again, the first form
                // of the active sign-in spec becomes the form id, and workLocation and locations
                // from case 123 are saved with the start.
                case 1: {
                    loadSignInSettings();

                    // signInSpecId is the sign-in form spec id, the same value case 123
                    // passes to the form intent. The id returned for it is sent with the start.
                    if (this.signInFormEnabled && this.formFillMode == 1 && this.signInSpecId != null) {
                        Long mandatoryFormId = this.formDao.getFirstFormId(signInSpecId);
                        this.signInFormId = mandatoryFormId;
                    }

                    // The selfie setting read in onWorkButtonClick chooses between the record with
                    // media and the one without.
                    if (this.captureImageAtStartWork) {
                        startWorkWithDetails(workLocation, (ArrayList) locations, capturedMediaId, mediaPath, signInFormId);
                    } else {
                        startWorkWithoutMedia(workLocation, (ArrayList) locations, signInFormId);
                    }
                    break;
                }
                // Case 2: the sign-out form was filled; its first form id is stored on the stop
                // record saved by startWork.
                case 2: {
                    loadSignOutSettings();
                    if (this.signOutFormEnabled && this.formFillMode == 1 && this.signOutFormSpecId != null) {
                        Long mandatoryFormId = this.formDao.getFirstFormId(signOutFormSpecId);
                        this.signOutFormId = mandatoryFormId;
                    }
                    // workLocation and locations still hold the values from case 123, since
                    // nothing between clears them.
                    startWork(workLocation, (ArrayList) locations, signOutFormId);
                    break;
                }
                // Case 3 saves a start-purpose location for the current record without changing
                // the working state.
                case 3: {
                    CheckInLocation capturedLocation = LocationCaptureActivity.getLocationExtra(data);
                    if (capturedLocation != null) {
                        capturedLocation.setPurpose(50);
                        capturedLocation.setStartWorkId(preferences.getLong("startWorkForId", 0L));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(capturedLocation);

                        // Cells are linked here through getId, where the start and stop methods
                        // use getLocalId.
                        long id = capturedLocation.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCellsExtra(data);
                        if (neighboringCellInfoList != null) {
                            NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                            for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCellInfoList) {
                                neighboringCellInfo2.setLocationId(id);
                                neighboringCellDao.insert(neighboringCellInfo2);
                            }
                        }
                    }
                    break;
                }
                // Case 4 saves a stop-purpose location and may check the customer out: with
                // proximity on, a location outside the customer's radius skips the check-out
                // unless "forceCustomerCheckOut" is on, in which case it is forced.
                case 4: {
                    CheckInLocation checkInLocation = LocationCaptureActivity.getLocationExtra(data);
                    if (checkInLocation != null) {
                        checkInLocation.setPurpose(60);
                        checkInLocation.setStartWorkId(preferences.getLong("startWorkForId", 0L));
                        LocationsDao.getInstance(getApplicationContext()).saveLocation(checkInLocation);

                        long id = checkInLocation.getId();
                        ArrayList<NeighboringCellInfo2> neighboringCellInfoList = LocationCaptureActivity.getNeighboringCellsExtra(data);
                        if (neighboringCellInfoList != null) {
                            NeighboringCellDao neighboringCellDao = NeighboringCellDao.getInstance(getApplicationContext());
                            for (NeighboringCellInfo2 neighboringCellInfo2 : neighboringCellInfoList) {
                                neighboringCellInfo2.setLocationId(id);
                                neighboringCellDao.insert(neighboringCellInfo2);
                            }
                        }

                        // A null id means no customer is checked in, so no check-out is attempted.
                        Long customerId = preferences.getLongOrNull("checkInCustomer");
                        if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                            boolean forcePerform = false;
                            if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
                                Location currentCheckInOutLocation = checkInLocation.getLocation();
                                boolean success = AppUtils.isWithinCustomerRadius(context, currentCheckInOutLocation, customerId);
                                if (!success) {
                                    if (!preferences.getBoolean("forceCustomerCheckOut", false)) {
                                        break;
                                    }
                                    forcePerform = true;
                                }
                            }
                            // forcePerform is true only when the location was outside the radius
                            // and forcing is allowed.
                            AppUtils.checkOutCustomer(getApplicationContext(), null, false, forcePerform);
                        }
                    }
                    break;
                }

                // Opens the customer form in forced mode, using the customer id returned by the
                // capture screen and the checked-in customer id.
                case 5004: {
                    Long customerId = preferences.getLongOrNull("checkInCustomer");
                    Intent intent = AdvancedFormActivity.forcedFormIntent(this, data.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0L), FormHost.FormSource.FILL_CUSTOMER_FORM, customerId, null, false);
                    startActivity(intent);
                    break;
                }
                // Completes a customer check-out with the captured location and cells; a
                // "forceCheckIn" extra of true forces it.
                case 4200: {
                    CheckInLocation checkOutLocation = LocationCaptureActivity.getLocationExtra(data);
                    ArrayList<NeighboringCellInfo2> finalLocations = LocationCaptureActivity.getNeighboringCellsExtra(data);
                    boolean force = data.getBooleanExtra("forceCheckIn", false);
                    long saleCheckInId = LocationCaptureActivity.getLocalCustomerIdExtra(data);
                    AppUtils.performCheckOut(saleCheckInId, null, this.actionListener, this, force, checkOutLocation, finalLocations);
                    break;
                }
                // The sync progress screen sets "fromAppExit" when it was opened on back press,
                // and this activity then leaves.
                case 1111: {
                    if (data != null && data.getBooleanExtra("fromAppExit", false)) {
                        goBack();
                    }
                    break;
                }
                // The location dialog returns the original callback and a location. In check-in
                // mode the check-in is verified for "performActionAddActivity" and continued only
                // when verification succeeds; otherwise the callback's own action runs with the
                // location.
                case 1001: {
                    if (data != null) {
                        CurrentLocationCallback successCallback = (CurrentLocationCallback) data
                                .getSerializableExtra("object");
                        Location currentLocation = data.getParcelableExtra("location");
                        if (successCallback != null) {
                            if (CustomersActivity.checkInMode) {
                                Long id = preferences.getLong("checkInCustomer", 0L);
                                CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = successCallback.getCheckInOutContinueOptionsDto();
                                boolean success = AppUtils.verifyCheckIn(" to perform this activity.",
                                        context, id, this.actionListener, "performActionAddActivity", checkInOutContinueOptionsDto, currentLocation, successCallback, this);
                                // continueCheckInOut runs only after verifyCheckIn returns true.
                                if (success) {
                                    AppUtils.continueCheckInOut(context, id, checkInOutContinueOptionsDto, false);
                                }
                            } else {
                                // The callback supplies the options, action and customer id; the
                                // location comes from the dialog.
                                AppUtils.performLocationAction(this, this.actionListener, successCallback.getCheckInOutContinueOptionsDto(),
                                        successCallback.getAction(), successCallback.getLocalCustomerID(),
                                        currentLocation, successCallback, false, false);
                            }
                        } else {
                            // A missing callback only shows a toast.
                            String str = "No. Callback object is Null, " + successCallback;
                            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Location captured for starting or stopping work
                case 123: {
                    workLocation = LocationCaptureActivity.getLocationExtra(data);
                    // The cell list is read from the result data, and it replaces the field
                    // before the null check below.
                    locations = LocationCaptureActivity.getNeighboringCellsExtra(data);
                    // Compared with 1 below; 1 sends a start through AppUtils.requestStartWork
                    // instead of saving it here.
                    int startWorkReasonRequired = preferences
                            .getInt("startWorkReasonRequired", 0);
                    // A result without a captured location stops here, but workLocation and
                    // locations have already been overwritten.
                    if (workLocation == null) break;

                    // Stop path; the switch stays on while a form or dialog is open. When the
                    // stop-dialog setting is on or a form is required, a usable sign-out form
                    // opens first (returning as case 2), else available-locations mode asks for
                    // confirmation; otherwise the stop is saved at once.
                    if (this.isWorking) {
                        updateToggle(true);
                        loadSignOutSettings();

                        // The dialog setting defaults to EffortProvider's value when unset.
                        if (preferences.getBoolean("show_stop_work_dialog", EffortProvider.Defaults.SHOW_STOP_WORK_DIALOG.booleanValue()) || (signOutFormEnabled && formFillMode == 1)) {
                            if (signOutFormEnabled && formFillMode == 1 && signOutFormSpecId != null) {
                                Intent fillForm;
                                if (!preferences.usesNewFormEngine()) {
                                    fillForm = AdvancedFormActivity.formActionIntent(context, signOutFormSpecId, FormHost.FormSource.FILL_SIGN_OUT_FORM);
                                } else {
                                    fillForm = AdvancedFormActivity.formActionIntent(context, signOutFormSpecId, FormHost.FormSource.FILL_SIGN_OUT_FORM);
                                }
                                startActivityForResult(fillForm, 2);
                                break;
                            }
                            // Reached when no sign-out form can be used, e.g. form mode 1 with no
                            // active sign-out spec.
                            if (AppUtils.shouldUseAvailableLocations(
                                    preferences)) {
                                confirmStopWork(workLocation, (ArrayList) locations, null);
                                break;
                            }
                        }
                        // Direct stop with no form id.
                        startWork(workLocation, (ArrayList) locations, null);
                        break;
                    } else {
                        // Start path; the sign-in settings are read again so this decision uses
                        // current values.
                        loadSignInSettings();
                        // Selfie start. The record is created, linked to the location and filled
                        // here, then either saved and started or handed on with its id.
                        if (captureImageAtStartWork) {
                            mediaCaptured = true;
                            mediaPath = data.getStringExtra("mediaPath");
                            capturedMediaId = data.getLongExtra("mediaId", 0L);

                            StartWorkStopWorkLocation dayDetails = new StartWorkStopWorkLocation();
                            // Saved once before getLocalId is read and again below once filled in.
                            startWorkRepository.save(dayDetails, null);
                            preferences.setString("startWorkForId", "" + dayDetails.getLocalId());
                            if (lastLocation != null) {
                                // The sample uses start purpose 50 and the new record id.
                                AppUtils.recordLocationSample(context.getApplicationContext(), lastLocation, false, 50, null, dayDetails.getLocalId());
                            }
                            workLocation.setPurpose(50);
                            workLocation.setStartWorkId(dayDetails.getLocalId());

                            locationsDao.saveLocation(workLocation);

                            // capturedMediaId holds the media id from the "mediaId" extra. A
                            // value of 0 means none was returned, so the record keeps no media id.
                            if (capturedMediaId != 0) {
                                dayDetails.setStartWorkMediaId(capturedMediaId);
                            }
                            dayDetails.setDirty(true);
                            dayDetails.setStartWorkTime(new Date());
                            dayDetails.setLocalMediaPath(mediaPath);

                            // With no reason required and no required form, the filled record is
                            // saved again and StartWorkTask flips the flag to working; the
                            // isNetworkAvailable call refreshes the sync state.
                            if (startWorkReasonRequired != 1 && !(this.signInFormEnabled && this.formFillMode == 1)) {
                                startWorkRepository.save(dayDetails, null);
                                isNetworkAvailable();
                                new StartWorkTask().execute();
                            } else {
                                // Otherwise, when the sign-in form cannot be used, the start goes
                                // to requestStartWork with the record id, media and location; with
                                // a usable form, the form opens and its result returns as case 1.
                                if (!this.signInFormEnabled || this.formFillMode != 1 || this.signInSpecId == null) {
                                    AppUtils.requestStartWork(context, actionCallback, "performStartWorkUpdate", lastLocation, dayDetails.getLocalId(), capturedMediaId, mediaPath, workLocation, (ArrayList) locations);
                                    break;
                                }
                                Intent fillFirstForm;
                                if (!preferences.usesNewFormEngine()) {
                                    fillFirstForm = AdvancedFormActivity.formActionIntent(context, this.signInSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                } else {
                                    fillFirstForm = AdvancedFormActivity.formActionIntent(context, this.signInSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                }
                                startActivityForResult(fillFirstForm, 1);
                                break;
                            }
                        } else {
                            // No selfie. Without a usable sign-in form: a reason requirement goes
                            // to requestStartWork, available-locations mode asks for confirmation,
                            // and otherwise the start is saved at once.
                            if (!this.signInFormEnabled || this.formFillMode != 1 || signInSpecId == null) {
                                if (startWorkReasonRequired == 1) {
                                    Long sentMediaId = 0L;
                                    String sentMediaPath = null;
                                    // Media is sent only when a selfie was captured earlier in
                                    // this activity; otherwise 0 and null are sent.
                                    if (mediaCaptured) {
                                        sentMediaId = capturedMediaId;
                                        sentMediaPath = mediaPath;
                                    }
                                    AppUtils.requestStartWork(this, actionCallback, "performStartWorkUpdate", null, null, sentMediaId, sentMediaPath, workLocation, (ArrayList) locations);
                                } else if (AppUtils.shouldUseAvailableLocations(preferences)) {
                                    confirmStartWork(workLocation, (ArrayList) locations);
                                } else {
                                    startWorkWithoutMedia(workLocation, (ArrayList) locations, null);
                                }
                                break;
                            }
                            // A usable sign-in form: the switch is set on and the form opens,
                            // returning as case 1.
                            updateToggle(true);

                            Intent fillFirstForm;
                            if (!preferences.usesNewFormEngine()) {
                                fillFirstForm = AdvancedFormActivity.formActionIntent(context, signInSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                            } else {
                                fillFirstForm = AdvancedFormActivity.formActionIntent(context, signInSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                            }
                            this.startActivityForResult(fillFirstForm, 1);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the agenda without the start-work gate.
     */
    public void onAgendaButtonClick(View v) {
        AppUtils.trackEvent("actionClick", "agenda",
                "From home icon", getClass().getSimpleName());
        final Intent agendaIntent = new Intent(this, AgendaActivity.class);
        agendaIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(agendaIntent);
    }

    /**
     * With "showAppExitSyncDialog" on, the default, SyncCheckTask decides whether to leave at once
     * or show the sync screen first.
     */
    @Override
    public void onBackPressed() {
        if (preferences.getBoolean("showAppExitSyncDialog", true)) {
            new SyncCheckTask().execute();
        } else {
            goBack();
        }
    }

    /**
     * The tile tag, its display text, becomes the calendar title.
     */
    public void onCalendarButtonClick(View v) {
        AppUtils.trackEvent("actionClick", "calendar",
                "From home icon", getClass().getSimpleName());
        final Intent calendarIntent = new Intent(this, CalendarActivity.class);
        calendarIntent.putExtra("title", v.getTag().toString());
        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(calendarIntent);
    }

    /**
     * Only the start/stop switch is handled. The listener is detached whenever code sets the
     * switch, so this runs for user changes only.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.startStopWorkSwitch:
                onWorkButtonClick(buttonView);
                break;
        }
    }

    /**
     * Tiles carry their drawable id as view id (see createHomeItem), so one switch routes every
     * tile, and overflow icons use R.id.itemMenu. Tiles given their own click listener never reach
     * this method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.drawable.dayplanner_home:
                openDayPlans(v.getTag().toString());
                break;
            case R.drawable.calender_home:
                onCalendarButtonClick(v);
                break;
            case R.drawable.event_reminder:
                openCustomersAnniversary(v);
                break;
            case R.drawable.todo_home:
                onAgendaButtonClick(v);
                break;
            case R.drawable.start_work_home:
                onWorkButtonClick(v);
                break;
            case R.drawable.mobile_reports_home:
                onReportsButtonClick(v);
                break;
            case R.drawable.locate_employess_home:
                openLocateMap(v);
                break;
            case R.drawable.csr_ceo_mobile_reports_home:
            case R.drawable.csr_projects_mobile_reports_home:
            case R.drawable.csr_finance_mobile_reports_home:
                openCsrDashboard(v);
                break;
            case R.drawable.kb_home:
                onKnowledgeBaseButtonClick(v);
                break;
            case R.drawable.leaves_home:
                openLeaveAction(v, v.getTag().toString());
                break;
            case R.id.itemMenu:
                showPopupMenu(v);
                break;
            case R.drawable.work_invitations_home:
                openWorkInvitations(v);
                break;
            case R.drawable.job_home:
                onJobsButtonClick(v);
                break;
            case R.drawable.customers_home:
                onCustomersButtonClick(v);
                break;
            case R.drawable.locations_home:
                onLocationsButtonClick(v);
                break;
            case R.drawable.employee_chat_home:
                onEmployeesChatButtonClick(v);
                break;
            case R.drawable.form_home:
                onFormsButtonClick(v);
                break;
            // Two drawables share the my-effort handler.
            case R.drawable.my_effort_home:
            case R.drawable.go_mmt:
                onMyEffortButtonClick(v);
                break;
            case R.drawable.messages_home:
                onMessagesButtonClick(v);
                break;
            case R.drawable.home_work_inviation_select:
                onInvitationsButtonClick(v);
                break;
            case R.drawable.travel_history_home:
                onTravelHistoryButtonClick(v);
                break;
            case R.drawable.work_flow_home:
                openApprovals(v);
                break;
            case R.drawable.holidays_home:
                onHolidaysButtonClick(v);
                break;
            case R.drawable.settings_home:
                onSettingsButtonClick(v);
                break;
            case R.drawable.help_home:
                onHelpButtonClick(v);
                break;
            case R.drawable.route_plans_home:
                openRoutePlans(v);
                break;
            case R.drawable.manage_users_home:
                openManageUsers(v);
                break;
            case R.drawable.user_registrations_home:
                openUserRegistrations(v);
                break;
            case R.drawable.dashboard_home:
                openDashboard(v);
                break;
        }
    }

    /**
     * The drawer fragment receives configuration changes so its toggle can update.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerFragment != null) {
            drawerFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // context and the two callback fields all point at this activity; later code uses them
        // interchangeably.
        context = this;
        actionCallback = this;
        actionListener = this;
        setContentView(R.layout.activity_home);
        startWorkText = getString(R.string.startWorkStopWorkText);
        stopWorkText = getString(R.string.stopWorkText);
        applyBackground((RelativeLayout) findViewById(R.id.banner), (ImageView) findViewById(R.id.banner_image));
        // The settings cache and every store come from the application context, not the activity.
        preferences = SettingsCache.getInstance(getApplicationContext());
        favouriteMappingDao = FavouriteMappingDao.getInstance(getApplicationContext());
        startWorkRepository = StartWorkRepository.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        homeScreenIconStore = HomeScreenIconStore.getInstance(getApplicationContext());
        quickLinkConfigDao = QuickLinkConfigDao.getInstance(getApplicationContext());
        homeScreenIconMediaStore = HomeScreenIconMediaStore.getInstance(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        entitySpecStore = EntitySpecDao.getInstance(getApplicationContext());
        workSpecDao = WorkSpecDao.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        jobsStore = JobsDao.getInstance(getApplicationContext());
        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
        employeeStore = EmployeeRepository.getInstance(getApplicationContext());
        startWorkRepository = StartWorkRepository.getInstance(getApplicationContext());
        assignedRouteStore = AssignedRouteStore.getInstance(getApplicationContext());
        messageDao = MessageDao.getInstance(getApplicationContext());
        holidayStore = HolidayStore.getInstance(getApplicationContext());
        namedLocationStore = NamedLocationDao.getInstance(getApplicationContext());
        invitationDao = InvitationDao.getInstance(getApplicationContext());
        dayPlannerStore = DayPlannerDao.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        leaveStore = LeaveDao.getInstance(getApplicationContext());
        customEntitySpecDao = CustomEntitySpecDao.getInstance(getApplicationContext());
        // Tracking type 2 is the default; it decides whether the mock-location alert below is
        // shown.
        int trackType = preferences.getInt("empTrackTypeId", 2);
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        formDao = FormDao.getInstance(getApplicationContext());
        formsGroupingStore = FormsGroupingDao.getInstance(getApplicationContext());
        // Session reset and default-screen routing run only on a fresh start, not after a recreate
        // with saved state.
        if (savedInstanceState == null) {
            AppUtils.resetSessionFlags();

            // A "navigationScreen" extra may open another screen over home; opening "Home" itself,
            // or having no extra, counts as a home-screen visit.
            if (getIntent() != null && getIntent().hasExtra("navigationScreen")) {
                openDefaultScreen(getIntent().getStringExtra("navigationScreen"));
                if ("Home".equals(getIntent().getStringExtra("navigationScreen"))) {
                    AppUtils.onHomeScreenOpened(context);
                }
            } else {
                AppUtils.onHomeScreenOpened(context);
            }
        }

        // Notification routing runs only when showRootWarning returns false.
        if (getIntent() != null && getIntent().hasExtra("launchedFromNotification") && !showRootWarning()) {
            handleNotificationIntent();
        }

        // The mock alert shows when the launching intent has "isMocked" and the tracking type is
        // not 3; otherwise it is hidden.
        if(getIntent()!=null && getIntent().hasExtra("isMocked")&& trackType!=3)
            AppUtils.showMockLocationAlert(context);
        else
            AppUtils.hideMockLocationAlert(context);

        // A VIEW deep link must carry data; its "type" and "id" query parameters go to
        // openFromNotification. Example: type=2 and id=15 opens work 15 when its spec id is
        // positive.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
            Uri data = getIntent().getData();
            String id=data.getQueryParameter("id");
            String type = data.getQueryParameter("type");

            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
                long intId;
                try{
                    intId=Long.parseLong(id);
                }catch (Exception e){
                    // A non-numeric id falls back to 0, which opens nothing, so the setup below
                    // still runs.
                    intId = 0L;
                }
                openFromNotification(type,intId);
            }
        }
        // A new shared client replaces any client built before; connectGoogleApi in onResume
        // connects it.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The spinner stays hidden until SyncIconTask sees a running sync.
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.GONE);
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        // First drawing of the check-out tip; onPostResume and every tile load draw it again.
        new CheckoutTipTask().execute(new Void[0]);
        EffortApplication.setCurrentScreen(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Fills the toolbar titles in the background; onResume and every load start it again.
        new NavigationTask().execute(new Void[0]);
        modeSwitch = (SwitchCompat) findViewById(R.id.startStopWorkSwitch);
        layoutOne = (LinearLayout) findViewById(R.id.startStopWorkLayout);
        headerText = (TextView) findViewById(R.id.startStopWorkLabel);
        signedInTimeView = (TextView) findViewById(R.id.startWorkTimeTv);
        pendingSyncButton = (Button) findViewById(R.id.syncPendingItems);
        draftButton = (Button) findViewById(R.id.draftsFormItems);
        cancelButtonView = (Button) findViewById(R.id.nearByCustomersWorks);
        nearByCustomersLine = findViewById(R.id.nearByCustomersWorksLine);
        // Read here and again on every load, where the nearby strip is drawn.
        showNearby = preferences.getBoolean("showNearby", false);
        actionContainer = (LinearLayout) findViewById(R.id.pendingTracksLayout);
        draftsLayout = (LinearLayout) findViewById(R.id.draftsLayout);
        addButton = (Button) findViewById(R.id.syncPendingTracks);
        syncPendingTracksLine = findViewById(R.id.syncPendingTracksLine);
        draftDivider = findViewById(R.id.draftFormItemsLine);

        // Shows today's start time when working; TaskLoader later rewrites this line as "Signed in
        // at:".
        if (preferences.getBoolean("working", false)) {
            StartWorkStopWorkLocation stopWorkLocation = startWorkRepository.findLatestStartedToday();
            if (stopWorkLocation != null) {
                Date startWorkTime = stopWorkLocation.getStartWorkTime();
                if (startWorkTime != null) {
                    // A local formatter shadows the field, with the same source.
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
        // REORDER_TO_FRONT brings an existing pending tasks screen forward instead of stacking
        // another.
        pendingSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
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
        // Same screen as the pending sync button, but the "pendingTracks" extra selects tracks.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, PendingTasksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
        // Opens the jobs list in "pendingInvitations" mode.
        actionButton = (Button) findViewById(R.id.pendingJobInvitations);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.context, JobsActivity.class);
                intent.setAction("pendingInvitations");
                startActivity(intent);
            }
        });
        // The drawer receives the current values of the two label fields.
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.setUp(R.drawable.ic_drawer_home, defaultCustomerLabel, defaultWorkLabel, this);
        // The status fragment starts hidden.
        statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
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
        // Settings are initialised and home tasks scheduled on every create.
        AppUtils.initSettings(context,preferences);
        // Read after the first tile load has been started, so a load that finishes earlier still
        // uses the previous mode.
        calendarViewMode = preferences.getInt("dailyPlanType", 1);
        AppUtils.scheduleHomeTasks(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sync icon is chosen later by SyncIconTask once pending items are counted.
        getMenuInflater().inflate(R.menu.home, menu);
        new SyncIconTask(menu).execute(new Void[0]);
        return true;
    }

    /**
     * Customers tile: a read-only account, no saved default or "viewCustomer" opens the list;
     * "addCustomer" opens a new customer; anything else, such as "" after a reset, opens the
     * chooser.
     */
    public void onCustomersButtonClick(View view) {
        boolean hasCustomerDefaultAction = preferences.hasSetting("customer_default_action_key");
        String customerDefaultAction = preferences.getString("customer_default_action_key", "");
        if (AppUtils.isReadOnly(getApplicationContext()) ||
                !hasCustomerDefaultAction ||
                customerDefaultAction.equalsIgnoreCase("viewCustomer")) {
            viewCustomers("From home icon");
        } else if (customerDefaultAction.equalsIgnoreCase("addCustomer") && !AppUtils.isReadOnly(getApplicationContext())) {
            addCustomer("From home icon");
        } else {
            showActionDialog("customer_action", 2L);
        }
    }

    /**
     * Starts an MQTT connect in the background before opening chats.
     */
    public void onEmployeesChatButtonClick(View view) {
        AppUtils.trackEvent("actionClick","chats", "From home icon", getClass().getSimpleName());
        new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(), false).execute(new String[0]);
        Intent intent = new Intent(this, EmployeesChatActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens all forms without the start-work gate.
     */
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
     * Jobs tile: a writable account with a saved default uses it, "viewJobs" opening the list,
     * "addJob" a new job and anything else the chooser; otherwise the list opens.
     */
    public void onJobsButtonClick(View view) {
        boolean hasCustomerDefaultAction = preferences.hasSetting("job_default_action_key");
        if (!AppUtils.isReadOnly(getApplicationContext()) && hasCustomerDefaultAction) {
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
        // The drawer toggle handles the item first.
        if (drawerFragment.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            // The sync item starts a sync or, when one is running, shows progress, then rebuilds
            // the menu and the snackbar; without a network only a toast appears.
            case R.id.sync:
                if (AppUtils.isNetworkAvailable(context)) {
                    if (AppUtils.isSyncInProgress(getApplicationContext())) {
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
            // The home button finishes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers, then stops location updates while the client is still
        // connected and disconnects it.
        super.onPause();
        EffortApplication.activityPaused(this);
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Removing updates needs a connected client, so it comes before disconnect.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, (LocationListener) this);
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the drawer toggle match the drawer's restored state.
        if (drawerFragment != null) {
            drawerFragment.syncState(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The tip is drawn again after each resume.
        new CheckoutTipTask().execute(new Void[0]);
    }

    public void onReportsButtonClick(View view) {
        // Reports need a network; offline, only a toast appears.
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
        // Request code 5 additionally runs the all-permissions check.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);
        if (requestCode == 5) AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onResume runs next and starts another load, so a restart starts two.
        supportInvalidateOptionsMenu();
        new HomeItemsLoadTask().execute(new Void[0]);
    }

    @Override
    protected void onResume() {
        // Order: sync receiver, status, switch state (TaskLoader), titles, Google connect,
        // widgets, action receiver, snackbar, menu, then the tile load last.
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        if (statusFragment != null) {
            statusFragment.refreshStatus();
        }

        // TaskLoader sets the switch from the stored flag, so a switch left half-toggled after a
        // cancelled capture is reset here.
        new TaskLoader().execute(new Void[0]);
        new NavigationTask().execute(new Void[0]);
        connectGoogleApi();
        AppUtils.onActivityResumed(this);
        AppUtils.updateWidgets(context);


        // "test", "time", "connected" and "actionLocationCancel" are listened for besides the two
        // refresh actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshAction);
        intentFilter.addAction(refreshHomeAction);
        intentFilter.addAction("test");
        intentFilter.addAction("time");
        intentFilter.addAction("connected");
        intentFilter.addAction("actionLocationCancel");

        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter);
        // false means the snackbar is always rebuilt here.
        showSyncStatus(Boolean.valueOf(false));
        supportInvalidateOptionsMenu();

        AppUtils.checkOnResume(context);
        // Starts the full tile load that also redraws the start/stop strip.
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
     * isWorking holds the working state as stored before this click. The checks below depend on it.
     */
    public void onWorkButtonClick(View view) {
        // Called by the switch, the start-work tile and the start-work notification. The selfie
        // setting is read here so the capture screen and result case 123 use the same value.
        captureImageAtStartWork = preferences.getBoolean("captureImageAtStartWork", false);
        AppUtils.trackEvent("actionClick","stopwork and startwork", "From home icon", getClass().getSimpleName());
        boolean hasApprovedLeave = leaveStore.isOnApprovedLeaveToday();
        boolean hasPendingLeave = leaveStore.isOnPendingLeaveToday();
        isWorking = preferences.getBoolean("working", false);
        // Nothing further happens when sign-in is not allowed or the account is read-only.
        if (!AppUtils.canSignIn(preferences) || AppUtils.isReadOnly(getApplicationContext())) {
            return;
        }
        // The switch is put back to the stored state until the capture or confirmation finishes.
        updateToggle(isWorking ? true : false);
        // Leave matters only when starting: a pending leave uses one message and an approved leave
        // the other; both lead to the capture after "Yes".
        if ((hasPendingLeave || hasApprovedLeave) && !isWorking) {
            String message = hasPendingLeave ? getString(R.string.start_work_dialog_applied_leave) : getString(R.string.start_work_dialog_on_leave);
            confirmWorkUpdate(true, message);
            return;
        } else {
            new LocationCaptureTask().execute(new Void[0]);
        }
    }

    /**
     * Reads the sign-in and sign-out settings in the background, then opens the capture screen
     * with request 123 and a bundle describing the action. The bundle decides whether the capture
     * screen shows its option dialog, asks for a selfie and checks distance to the work location.
     */
    private class LocationCaptureTask extends AsyncTask<Void, Void, Void> {
        int trackingType;
        int formOnSignInMode;
        String reqLocAccuracy;
        String signOutFormSpecUniqueId;
        String signInFormSpecUniqueId;
        boolean nearWorkLocationRequired;
        boolean useAvailableLocations;
        int startWorkReasonRequired;
        int locServMode;
        int proximityRadius;
        Employee employee;
        Long signOutFormSpecId;
        Long signInFormSpecId;

        @Override
        protected Void doInBackground(Void... none) {
            // Tracking type defaults to 2, as in onCreate.
            trackingType = preferences.getInt("empTrackTypeId", 2);
            // The same "locServSignInOut" key is read as a string here and as an int below.
            reqLocAccuracy = preferences.getString("locServSignInOut", "1");
            nearWorkLocationRequired = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
            startWorkReasonRequired = preferences.getInt("startWorkReasonRequired", 0);
            locServMode = preferences.getInt("locServSignInOut", Integer.parseInt("1"));
            proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
            // The employee record supplies the work location for the proximity check.
            employee = employeeStore.getEmployeeByEmpId(preferences.getLong("employeeId", 0L));
            signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
            // Both spec ids are null when their unique id matches no active spec.
            signOutFormSpecId = formSpecDao.findActiveIdByUniqueId(signOutFormSpecUniqueId);

            signInFormSpecUniqueId = preferences.getString("signInFormSpecUniqueId", "");
            signInFormSpecId = formSpecDao.findActiveIdByUniqueId(signInFormSpecUniqueId);

            formOnSignInMode = preferences.getInt("formOnSignInSignOut", 0);

            // Read off the main thread, then used in onPostExecute.
            useAvailableLocations = AppUtils.shouldUseAvailableLocations(preferences);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            // Holds at most one point, the employee's work location, passed as "LAT_LNG" for the
            // proximity check.
            final List<LatLng> nearbyNamedLocations = new ArrayList<>();
            // With the proximity check on, a missing work location stops here with a toast and the
            // switch set back to isWorking.
            if (nearWorkLocationRequired) {
                if (employee == null || employee.getLatitude() == null || employee.getLongitude() == null) {
                    Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                    modeSwitch.setChecked(isWorking);
                    return;
                }
                Double latitude = employee.getLatitude();
                Double longitude = employee.getLongitude();
                // Coordinates of exactly 0 are skipped, so the list can be empty while the check
                // is still requested.
                if (latitude != 0 && longitude != 0) {
                    nearbyNamedLocations.add(new LatLng(latitude, longitude));
                }
            }

            // The extras below are all read by the capture screen.
            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putInt("trackingType", trackingType);
            bundle.putString("key_reqLocAccuracy", reqLocAccuracy);
            bundle.putBoolean("useAvailableLocations", useAvailableLocations);
            bundle.putBoolean("isLocationCheckMandatory", nearWorkLocationRequired);
            bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot " + (isWorking ? "sign out" : "sign in"));


            boolean showChooseOptionDialog = true;
            bundle.putBoolean("signInOrSignOut", isWorking);
            // Mode 1 always shows the capture screen's option dialog. In other modes a stop shows
            // it only when a form mode is set and the sign-out spec is active, and a start shows
            // it when a sign-in form is usable or a reason is required; otherwise a start sends no
            // "showDialog" key.
            if (locServMode == 1) {
                showChooseOptionDialog = locServMode == 1;
                bundle.putBoolean("showDialog", showChooseOptionDialog);

            } else {
                // Example: working, mode 2, form mode 0 gives showDialog false.
                if (isWorking) {
                    if (formOnSignInMode == 0 || signOutFormSpecId == null) {
                        showChooseOptionDialog = false;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    } else {
                        showChooseOptionDialog = true;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    }
                } else {
                    // && binds tighter than ||, so a required reason alone shows the dialog.
                    if (formOnSignInMode != 0 && signInFormSpecId != null || startWorkReasonRequired != 0) {
                        showChooseOptionDialog = true;
                        bundle.putBoolean("showDialog", showChooseOptionDialog);
                    }
                }
            }

            // A stop that uses a sign-out form or the available-locations mode asks for no selfie;
            // otherwise the selfie setting applies to both start and stop. Example: working, form
            // mode 1 and an active sign-out spec give captureSelfie false.
            if (formOnSignInMode != 0 && signOutFormSpecId != null && isWorking || isWorking && AppUtils.shouldUseAvailableLocations(preferences)) {
                bundle.putBoolean("captureSelfie", false);
            } else {
                bundle.putBoolean("captureSelfie", captureImageAtStartWork);
            }
            // The list is passed as a Serializable, so the capture screen gets the points with the
            // intent.
            bundle.putSerializable("LAT_LNG", (Serializable) nearbyNamedLocations);
            bundle.putBoolean("checkOutInCheckInLocation", false);
            bundle.putBoolean("forceCheckIn", false);
            bundle.putInt("proximityRadius", proximityRadius);
            // 2 = sign out, 1 = sign in
            int currentAction = isWorking ? 2 : 1;
            bundle.putInt("currentAction", currentAction);
            intent.putExtras(bundle);
            // The result returns as request 123 and is handled in onActivityResult.
            startActivityForResult(intent, 123);

        }


    }

    /**
     * Reads the stored working flag and today's latest start in the background, then sets the
     * switch, label and signed-in time without running the listener, and refreshes the work-status
     * notification.
     */
    private class TaskLoader extends AsyncTask<Void, Void, Void> {
        boolean workingState;
        StartWorkStopWorkLocation lastSignIn;

        @Override
        protected Void doInBackground(Void... none) {
            // The stored flag, not isWorking, decides what is shown.
            workingState = preferences.getBoolean("working", false);
            lastSignIn = startWorkRepository.findLatestStartedToday();
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            // Nothing is drawn when the switch view is missing, but the notification is still
            // refreshed.
            if (modeSwitch != null) {
                modeSwitch.setOnCheckedChangeListener(null);
                modeSwitch.setChecked(workingState);
                if (workingState) {
                    headerText.setText(stopWorkText);

                    // Defaults to 1 when unset.
                    int signOutCondition = preferences.getInt("signOutCondition", 1);

                    if (lastSignIn != null && lastSignIn.getStartWorkTime() != null) {
                        String timeStr;
                        // A start made today shows only the time; one from an earlier day shows
                        // date and time.
                        if (DateUtils.isToday(lastSignIn.getStartWorkTime().getTime())) {
                            timeStr = "" + AppUtils.getTimeFormat(context).format(lastSignIn.getStartWorkTime());
                        } else {
                            timeStr = AppUtils.getDateTimeFormat(getApplicationContext()).format(lastSignIn.getStartWorkTime());
                        }
                        signedInTimeView.setText(Html.fromHtml("Signed in at: " + timeStr));
                        signedInTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // With no start today and "signOutCondition" 1, the latest start of any
                        // day is shown instead.
                        if (signOutCondition == 1 && lastSignIn == null) {
                            StartWorkStopWorkLocation lastSignInCurrent = startWorkRepository.findLatestStarted();
                            if (lastSignInCurrent != null && lastSignInCurrent.getStartWorkTime() != null) {
                                String timeStr = AppUtils.getDateTimeFormat(getApplicationContext()).format(lastSignInCurrent.getStartWorkTime());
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
            // Runs after the switch is drawn, whatever the state.
            AppUtils.refreshWorkStatusNotification(getApplicationContext());
        }
    }

    /**
     * Flips the stored working flag and applies the side effects of the new state: restarts
     * tracking when the tracking setting changed, schedules the automatic check-out and stop for
     * today's end time, and starts or cancels the reminders. Every start and stop path runs it
     * after saving its record, as does onString for "performStartWorkUpdate".
     */
    private class StartWorkTask extends AsyncTask<Void, Void, Void> {
        boolean wasWorking;
        boolean trackingBefore;
        boolean trackingAfter;
        boolean working;
        WorkingHour workingHour;

        @Override
        protected Void doInBackground(Void... none) {
            // Read in the background before the flip is posted.
            wasWorking = preferences.getBoolean("working", false);
            // Tracking is read before and after the flip; only a change restarts the tracker.
            trackingBefore = AppUtils.isTrackingEnabled(getApplicationContext());
            // The working flag is flipped on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    preferences.setString("working", wasWorking ? "false" : "true");
                    AppUtils.refreshSyncState(getApplicationContext());
                }
            });
            // the value the posted flip writes; the setting may not hold it yet
            working = !wasWorking;
            // Calendar numbers the days 1 for Sunday through 7 for Saturday, and
            // getWorkingHoursSummary receives that number.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            workingHour = WorkingHoursDao.getInstance(getApplicationContext()).getWorkingHoursSummary(dayOfWeek);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            // The posted flip was queued on the main thread before this callback, so it has run.
            trackingAfter = AppUtils.isTrackingEnabled(getApplicationContext());
            // Example: tracking off before and on after restarts the location tracker.
            if (trackingBefore != trackingAfter) {
                EffortApplication.stopLocationTracking();
                EffortApplication.startLocationTracking();
            }
            // Redraws the switch from the new flag.
            new TaskLoader().execute();
            if (working) {
                if (workingHour != null && workingHour.getEndTime() != null) {
                    // Both schedules use the end time of today's working hours and run only when
                    // one is configured.
                    AppUtils.scheduleAutoCheckout(context, workingHour.getEndTime().getTime());
                    AppUtils.scheduleAutoStop(context, workingHour.getEndTime().getTime());
                }
                // Tracking and reminders start with work and stop with it in the else branch.
                AppUtils.startLocationTracking(getApplicationContext());
                AppUtils.initWorkReminders(getApplicationContext());
                // work started: the start-work reminder (StopWorkAlarmReceiver's notification 0) is done with
                AppUtils.cancelNotification(0, getApplicationContext());
            } else {
                AppUtils.stopLocationTracking(getApplicationContext());
                AppUtils.cancelWorkReminder(getApplicationContext());
                // work stopped: a posted stop-work reminder (StopWorkAlarmReceiver's notification 0) is done with
                AppUtils.cancelNotification(0, getApplicationContext());
            }
            if (statusFragment != null) {
                statusFragment.refreshStatus();
            }
        }
    }

    /**
     * Chooses the sync icon from the pending item count and shows the spinner instead of the icon
     * while a sync runs.
     */
    private class SyncIconTask extends AsyncTask<Void, Void, Void> {
        int pendingCount;
        Menu menu;

        public SyncIconTask(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Void doInBackground(Void... none) {
            // Counted in the background.
            pendingCount = AppUtils.countPendingItems(getApplicationContext(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            MenuItem item;
            Resources resources;
            int iconId;
            // Any pending item switches to the pending icon, e.g. 1 pending gives
            // ic_sync_pending_items and 0 the refresh icon.
            if (pendingCount > 0) {
                item = menu.findItem(R.id.sync);
                resources = getResources();
                iconId = R.drawable.ic_sync_pending_items;
            } else {
                item = menu.findItem(R.id.sync);
                resources = getResources();
                iconId = R.drawable.ic_navigation_refresh;
            }
            // The icon is set before the visibility checks, so it is current when the item
            // reappears.
            item.setIcon(resources.getDrawable(iconId));
            // While a sync runs the item is hidden and the spinner shown, and the method returns
            // before the snackbar is dismissed.
            if (AppUtils.isSyncInProgress(getApplicationContext())) {
                menu.findItem(R.id.sync).setVisible(false);
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            // Otherwise the item shows only while the drawer is closed.
            menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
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
     * <p>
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
        /**
         * Counts and permissions are fields of the task, so each execute works on its own snapshot
         * while activity fields such as addOptions are shared between loads.
         */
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
        private boolean workflowVisible;
        private boolean hasDirectoryAccess;
        private boolean myEffortVisible;
        private boolean canManageNamedLocations;
        private String employeeId;
        boolean formsEnabled;
        int loadCount;
        WorkSpec settingsSource;
        String formGroupName;
        boolean hasNotes;
        boolean signOutVisible;
        String chatLabel;
        String messageLabel;
        private int leaveCount = 0;

        @Override
        protected void onPreExecute() {
            // Hides the start/stop strip until onPostExecute finds a visible item-32 tile.
            layoutOne.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... none) {
            // These writes go to activity fields from the background thread; showPopupMenu and
            // showActionDialog read them later.
            formLabel = preferences.getPlainText("label_form_singular", "Form");
            formLabelPlural = preferences.getPlainText("label_form_plural", "Forms");
            jobLabel = preferences.getPlainText("label_job_singular", "Job");
            jobLabelPlural = preferences.getPlainText("label_job_plural", "Jobs");
            workLabel = preferences.getPlainText("label_work_singular", "Work");
            customerLabel = preferences.getPlainText("label_customer_singular", "Customer");
            customerLabelPlural = preferences.getPlainText("label_customer_plural", "Customers");
            calendarLabelPlural = preferences.getPlainText("label_calendar_plural", "Calendar");
            namedLocationLabelPlural = preferences.getPlainText("label_namedLocation_plural", "NamedLocations");
            knowledgeBaseLabel = preferences.getPlainText("label_knowledgeBase_plural", "KnowledgeBases");
            agendaLabelPlural = preferences.getPlainText("label_agenda_plural", "Agenda");
            // employeeType holds "productCode"; many tiles are dropped when it is 1, and route
            // plans also when it is 2.
            employeeType = preferences.getInt("productCode", 0);
            agendaVisible = preferences.getBoolean("label_agenda_visibility", true);
            routePlansVisible = preferences.getBoolean("label_route_visibility", true);
            workflowVisible = preferences.getBoolean("label_workflow_visibility", true);
            customerVisible = preferences.getBoolean("label_customer_visibility", true);
            formsVisible = preferences.getBoolean("label_form_visibility", true);
            messagesVisible = preferences.getBoolean("label_message_visibility", true);
            hasDirectoryAccess = preferences.getBoolean("label_namedLocation_visibility", true);
            knowledgeBaseVisible = preferences.getBoolean("label_knowledgeBase_visibility", true);
            leavesVisible = preferences.getBoolean("label_leave_visibility", true);
            holidaysVisible = preferences.getBoolean("label_holiday_visibility", true);
            settingsVisible = preferences.getBoolean("label_setting_visibility", true);
            helpVisible = preferences.getBoolean("label_help_visibility", true);
            startStopVisible = preferences.getBoolean("label_startstop_visibility", true);
            worksVisible = preferences.getBoolean("label_job_visibility", true);
            reportsVisible = preferences.getBoolean("label_reports_visibility", true);
            dayPlannerVisible = preferences.getBoolean("label_day_plans_visibility", true);
            chatVisible = preferences.getBoolean("label_chat_messages_visibility", true);
            myEffortVisible = preferences.getBoolean("label_my_effort_visibility", true);
            // startStopVisible and startStopWorkAllowed are activity fields; the item-32 tile
            // reads both.
            startStopWorkAllowed = preferences.getBoolean("startStopWork", true);
            // Both lists replace the activity fields that the main thread reads in onPostExecute
            // and in the add-options dialog.
            addOptions = homeScreenIconStore.getIcons(true);
            formList = quickLinkConfigDao.getAllConfigurations(true, homeScreenIconStore.getAppId());


            canAddCustomer = preferences.getBoolean("addCustomer", true);
            canViewCustomer = preferences.getBoolean("viewCustomer", true);
            canModifyCustomer = preferences.getBoolean("modifyCustomer", true);
            canViewMap = preferences.getBoolean("viewMap", true);
            canManageNamedLocations = preferences.getBoolean("manageNamedLocations", true);

            // The employee id is read as a string; the job count parses it as a long, so a
            // non-numeric value throws.
            employeeId = preferences.getString("employeeId");
            if (employeeId != null) {
                chatBadgeCount = mqttMessagesDao.countUnreadForAllowed();
            }


            canAddJob = preferences.getBoolean("addJob", true);
            canViewJob = preferences.getBoolean("viewJob", true);
            canModifyJob = preferences.getBoolean("modifyJob", true);
            canAddJobInvitation = preferences.getBoolean("addJobInvitation", true);
            canViewJobInvitation = preferences.getBoolean("viewJobInvitation", true);
            canModifyJobInvitation = preferences.getBoolean("modifyJobInvitation", true);

            // Counts incomplete jobs for this employee.
            if (!TextUtils.isEmpty(employeeId)) {
                jobBadgeCount = jobsStore.countIncompleteForEmployee(Long.parseLong(employeeId));
            }


            canViewRoute = preferences.getBoolean("viewRoute", true);

            // Pending assigned routes give the route plan badge.
            routePlanBadgeCount = assignedRouteStore.countPending();


            messageBadgeCount = messageDao.countUnread();

            canAddLeave = preferences.getBoolean("addLeave", true);
            canViewLeave = preferences.getBoolean("viewLeave", true);
            canModifyLeave = preferences.getBoolean("modifyLeave", true);
            canDeleteLeave = preferences.getBoolean("deleteLeave", true);

            canAddWork = preferences.getBoolean("addJob", true);
            canViewWork = preferences.getBoolean("viewJob", true);
            canModifyWork = preferences.getBoolean("modifyJob", true);

            canAddCustomEntity = preferences.getBoolean("addCustomEntity", true);
            canViewCustomEntity = preferences.getBoolean("viewCustomEntity", true);
            canModifyCustomEntity = preferences.getBoolean("modifyCustomEntity", true);

            // Zero holidays hides the holidays tile.
            holidayCount = holidayStore.count();


            leaveCount = namedLocationStore.count();

            knowledgeBaseCount = ArticleDao.getInstance(getApplicationContext()).countNotDeleted();
            messageCount = messageDao.countNotDeleted();
            formCount = formSpecDao.count();
            // Pending items drive the sync strip text.
            pendingSyncCount = AppUtils.countPendingItems(HomeActivity.this.getApplicationContext(), false);
            pendingTrackCount = AppUtils.countPendingTracks(getApplicationContext());
            draftCount = formDao.countDraftForms();
            nearbyWorksCount = worksDao.countNearbyWorks();
            // Nearby counts feed the nearby strip.
            nearbyCustomersCount = customerRepository.countCustomersWithinFiveKm();
            pendingWorkInvitationCount = worksDao.countPendingInvitations();
            pendingJobInvitationCount = invitationDao.count();
            // Counts other employees' leaves pending approval.
            leaveBadgeCount = leaveStore.countOthersPendingApproval();


            // First pass over the icons: only item 8's badge and the form permissions are taken
            // here; actionParams made here is replaced again in onPostExecute.
            if (addOptions != null && addOptions.size() > 0) {
                actionParams = new HashMap<>();
                for (HomeScreenIconDto addOption : addOptions) {
                    if (addOption != null && addOption.getType() != null) {
                        if (addOption.getType() == 3 && addOption.getVisible()) {
                            if (addOption.getItemId() == null) {
                                continue;
                            }

                            // An empty item id stays 0; a non-numeric one throws.
                            int id = 0;
                            String value = addOption.getItemId();
                            if (!TextUtils.isEmpty(value)) {
                                id = Integer.parseInt(value);
                            }
                            // Item 8 is the knowledge base entry
                            if (id == 8) {
                                if (knowledgeBaseVisible && employeeType != 1) {
                                    // The knowledge-base badge is the stored "kbUnreadCount", set
                                    // only when the tile would be shown; e.g. visible, product
                                    // code 2, 4 articles and kbUnreadCount 3 give a badge of 3.
                                    if (knowledgeBaseCount > 0) {
                                        int formsBadgeCount = preferences.getInt("kbUnreadCount", 0);
                                        knowledgeBaseBadgeCount = formsBadgeCount;
                                    }
                                }
                            }
                        } else if (addOption.getType() == 5 && addOption.getVisible()) {
                            // Form permissions are read only when a visible type-5 icon exists;
                            // the type-5 tiles below depend on them.
                            canAddForm = preferences.getBoolean("addForm", true);
                            canViewForm = preferences.getBoolean("viewForm", true);
                            canModifyForm = preferences.getBoolean("modifyForm", true);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Builds the pending strip, then a tile for each visible icon by type, appends quick
            // links, and lays out the favourites section and the dashboard grid.
            super.onPostExecute(aVoid);

            // Each load also refreshes the toolbar titles and the check-out tip.
            NavigationTask navigationTask = new NavigationTask();
            navigationTask.execute();

            CheckoutTipTask checkoutTipTasl = new CheckoutTipTask();
            checkoutTipTasl.execute();

            // The grid is cleared first, so repeated loads do not stack rows.
            TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
            tableLayout.removeAllViews();

            // list collects dashboard tiles and favouriteMenuList the tiles for the favourites
            // section.
            List<View> list = new ArrayList<View>();
            List<View> favouriteMenuList = new ArrayList<View>();

            // Example: 1 gives "1 item pending for sync" and 4 gives "4 items pending for sync".
            if (pendingSyncCount > 0) {
                actionContainer.setVisibility(View.VISIBLE);
                pendingSyncButton.setVisibility(View.VISIBLE);
                pendingSyncDivider.setVisibility(View.VISIBLE);
                if (pendingSyncCount == 1)
                    pendingSyncButton.setText(pendingSyncCount + " item pending for sync");
                else
                    pendingSyncButton.setText(pendingSyncCount + " items pending for sync");
            } else {
                pendingSyncButton.setVisibility(View.GONE);
                pendingSyncDivider.setVisibility(View.GONE);
            }
            // Drafts show their own layout; e.g. 2 gives "2 items are saved in draft".
            if (draftCount > 0) {
                draftsLayout.setVisibility(View.VISIBLE);
                draftButton.setVisibility(View.VISIBLE);
                draftDivider.setVisibility(View.VISIBLE);

                if (draftCount == 1)
                    draftButton.setText(draftCount + " item is saved in draft");
                else
                    draftButton.setText(draftCount + " items are saved in draft");
            } else {
                draftsLayout.setVisibility(View.GONE);
            }
            // The container's final visibility depends only on the track count, since this runs
            // after the pending-sync step: 10 or more tracks shows it, 9 hides it.
            if (pendingTrackCount >= 10) {
                actionContainer.setVisibility(View.VISIBLE);
                addButton.setText(pendingTrackCount + " Tracks are pending for sync");
            } else {
                actionContainer.setVisibility(View.GONE);
            }
            // Re-read on each load so a settings change applies without a restart.
            showNearby = preferences.getBoolean("showNearby", false);
            if (showNearby) {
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
                // The listener is set on every load, even when the button is hidden.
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

            // Example: 2 pending with work label "Visit" gives "2 pending Visit Invitations".
            if (pendingWorkInvitationCount > 0) {
                pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
                pendingWorkInvitationsLine.setVisibility(View.VISIBLE);

                if (pendingWorkInvitationCount == 1)
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workLabel + " Invitation");
                else
                    pendingWorkInvitationsButton.setText(pendingWorkInvitationCount + " pending " + workLabel + " Invitations");
            } else {
                pendingWorkInvitationsButton.setVisibility(View.GONE);
                pendingWorkInvitationsLine.setVisibility(View.GONE);
            }

            // Job invitations use the job label in the same way.
            if (pendingJobInvitationCount > 0) {
                actionButton.setVisibility(View.VISIBLE);
                customerInvitesDivider.setVisibility(View.VISIBLE);

                if (pendingJobInvitationCount == 1)
                    actionButton.setText(pendingJobInvitationCount + " pending " + jobLabel + " Invitation");
                else
                    actionButton.setText(pendingJobInvitationCount + " pending " + jobLabel + " Invitations");
            } else {
                actionButton.setVisibility(View.GONE);
                customerInvitesDivider.setVisibility(View.GONE);
            }

            // Second pass builds the tiles: type 3 are built-in items chosen by item id, 4 work
            // specs, 5 form groups, 6 custom entities, 1 form specs and 2 entity specs. Each view
            // goes to the favourites list or the dashboard list.
            if (addOptions != null && addOptions.size() > 0) {
                // A new map, so labels of tiles no longer shown are dropped.
                actionParams = new HashMap<Integer, String>();
                for (final HomeScreenIconDto addOption: addOptions) {
                    if (addOption != null && addOption.getType() != null) {
                        View view;
                        // Only visible icons are built, and a type-3 icon without an item id is
                        // skipped.
                        if (addOption.getType() == 3 && addOption.getVisible()) {
                            if (addOption.getItemId() == null)
                                continue;
                            final int selectedMenuView;
                            String label = addOption.getItemId();
                            // An empty item id becomes 0, which matches no case and adds no tile;
                            // a non-numeric one throws.
                            if (!TextUtils.isEmpty(label))
                                selectedMenuView = Integer.parseInt(label);
                            else
                                selectedMenuView = 0;

                            String displayText;
                            int imageResource;
                            // True here for every icon that reaches this point, since the branch
                            // requires getVisible.
                            boolean addLabel = addOption.getVisible();
                            switch (selectedMenuView) {
                                // Customers: one customer permission and visibility are needed;
                                // the overflow icon gets the icon config as tag for showPopupMenu.
                                case 2:
                                    imageResource = R.drawable.customers_home;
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
                                    // Jobs: any job or invitation permission is enough; product
                                    // code 1 hides the tile.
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
                                        // The job badge shows only when employeeId is non-null
                                        // and jobBadgeCount is positive; otherwise it is hidden.
                                        if (employeeId != null) {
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
                                    // Invitations: default label "Invitations", and the tag is the
                                    // label.
                                    if (TextUtils.isEmpty(addOption.getLabel())) {
                                        displayText = "Invitations";
                                    } else {
                                        displayText = addOption.getLabel();
                                    }
                                    view = createHomeItem(R.drawable.home_work_inviation_select, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    // The label is stored under 50 even when the tile is not kept.
                                    actionParams.put(50, displayText);
                                    // This badge count comes from worksDao at this point, not
                                    // from a task field. It is hidden at 0.
                                    if (addLabel) {
                                        list.add(view);
                                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        layout.setVisibility(View.VISIBLE);
                                        TextView textInvite = (TextView) view.findViewById(R.id.badgeCount);
                                        Integer countTracks = worksDao.countPendingInvitations();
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
                                    // Reminders: default label "Reminder".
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
                                    // The knowledge-base tile needs articles, visibility and a
                                    // product code other than 1.
                                    if (knowledgeBaseVisible && employeeType != 1 && knowledgeBaseCount > 0) {
                                        view = createHomeItem(imageResource, TextUtils.isEmpty(addOption.getLabel()) ? knowledgeBaseLabel : addOption.getLabel(), true, addOption.getLocalMediaPath(), addOption.getFavourite());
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
                                    // Forms: at least one form spec, a form permission, visibility
                                    // and a product code other than 1.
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
                                    // The day-planner label defaults by calendarViewMode: 2 gives
                                    // "Month planner", anything else "Day planner".
                                    if (dayPlannerVisible && employeeType != 1) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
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
                                        // The icon's own label is kept under 46 while the tile
                                        // itself reads "Dashboard".
                                        actionParams.put(46, displayText);
                                        imageResource = R.drawable.my_effort_home;
                                        displayText = "Dashboard";
                                        view = createHomeItem(imageResource, displayText, true, addOption.getLocalMediaPath(), false);
                                        view.setTag(displayText);
                                        list.add(view);
                                    }
                                    break;
                                case 42:
                                    // Chat: visibility and a product code other than 1 are needed.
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
                                        // it shows only when employeeId is non-null and
                                        // chatBadgeCount is positive.
                                        if (employeeId != null) {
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
                                    // Leaves: any leave permission and visibility are needed.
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

                                    // Leave actions use this label as the title of the leaves
                                    // screen.
                                    actionParams.put(24, displayText);
                                    LinearLayout leaveBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                    leaveBadgeLayout.setVisibility(View.VISIBLE);
                                    TextView leavesBadgeCount = (TextView) view.findViewById(R.id.badgeCount);
                                    // The badge counts other employees' leaves pending approval.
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
                                    // Agenda: visibility and a product code other than 1 are
                                    // needed.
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
                                    // The label is stored before the fallback, so an empty label
                                    // is stored as it is.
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
                                    // Item 32 sets the start and stop texts from its label split
                                    // on " and ". "Clock in and Clock out" gives start "Clock in"
                                    // and stop "Clock out"; "and Leave" gives stop "Leave";
                                    // "Arrive and" gives start "Arrive"; "Standby" contains "and"
                                    // inside a word, so it becomes the start text and the stop
                                    // text keeps its previous value.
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
                                        // Without "and", a non-empty label becomes the start text
                                        // and the stop text is reset to its resource.
                                        if (title != null && !title.trim().isEmpty())
                                            startWorkText = title.trim();
                                        else
                                            startWorkText = getString(R.string.startWorkStopWorkText);

                                        stopWorkText = getString(R.string.stopWorkText);
                                    }
                                    // The strip shows only online and when both visibility and
                                    // permission allow; TaskLoader then draws it with the new
                                    // texts.
                                    if (!AppUtils.isOfflineMode(getApplicationContext())) {
                                        if (startStopVisible && startStopWorkAllowed) {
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
                                    // Route plans need the view permission and visibility.
                                    if (canViewRoute) {
                                        if (!routePlansVisible) break;
                                    } else {
                                        break;
                                    }

                                    // Product codes 1 and 2 both hide route plans.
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
                                    // Locate employees needs "viewMap".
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
                                    // Reports need visibility and a product code other than 1.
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
                                    // Help follows its visibility flag only.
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
                                    // Settings follow their visibility flag only.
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
                                    // Approvals are always shown, with "My approvals" as the
                                    // default label.
                                    displayText = addOption.getLabel();
                                    actionParams.put(44, displayText);
                                    if (TextUtils.isEmpty(displayText)) {
                                        displayText = "My approvals";
                                    }
                                    view = createHomeItem(R.drawable.work_flow_home, displayText, true, addOption.getLocalMediaPath(), false);
                                    view.setTag(displayText);
                                    list.add(view);
                                    break;
                                case 22:
                                    // Messages need at least one message, visibility and a product
                                    // code other than 1.
                                    if (messageCount > 0 && messagesVisible && employeeType != 1) {
                                        if (TextUtils.isEmpty(addOption.getLabel())) {
                                            displayText = "Messages";
                                        } else {
                                            displayText = addOption.getLabel();
                                        }
                                        view = createHomeItem(R.drawable.messages_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                                        view.setTag(displayText);
                                        actionParams.put(22, displayText);
                                        LinearLayout messageBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                                        messageBadgeLayout.setVisibility(View.VISIBLE);
                                        TextView messageBadgeText = (TextView) view.findViewById(R.id.badgeCount);
                                        if (messageBadgeCount > 0) {
                                            messageBadgeLayout.setVisibility(View.VISIBLE);
                                            messageBadgeText.setText(messageBadgeCount + "");
                                        } else {
                                            messageBadgeLayout.setVisibility(View.INVISIBLE);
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
                                    // Travel history is always shown, with "Travel history" as the
                                    // default label.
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
                                    boolean hasPermissiontoViewHoliday = preferences.getBoolean("viewHoliday", true);
                                    // Holidays need at least one holiday and the "viewHoliday"
                                    // permission.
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
                            // Work spec tiles need a work permission, works visibility, a product
                            // code other than 1 and a visible spec for the item id.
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
                            // A non-numeric item id throws here.
                            workSpec = workSpecDao.getVisibleById(Long.parseLong(label));
                            if (workSpec == null) {
                                continue;
                            }
                            // workSpec and the counts are task fields, overwritten for each work
                            // spec tile.
                            invitationsEnabled = preferences.getBoolean("showInvitationsEnabled", true);
                            workPendingCount = worksDao.getPendingCount(workSpec.getId().longValue());
                            String tileLabel;
                            if (!TextUtils.isEmpty(addOption.getLabel()))
                                tileLabel = addOption.getLabel();
                            else
                                tileLabel = workSpec.getName();

                            view = createHomeItem(R.drawable.work_spec_home, tileLabel, true, addOption.getLocalMediaPath(), addOption.getFavourite());

                            LinearLayout badgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            badgeLayout.setVisibility(View.VISIBLE);
                            TextView textInvite = (TextView) view.findViewById(R.id.badgeCount);
                            ImageView imageView = (ImageView) view.findViewById(R.id.itemMenu);
                            // The overflow icon shows only with a sub menu, but its tags are set
                            // either way.
                            if (addOption.getSubMenuEnabled() != null && addOption.getSubMenuEnabled()) {
                                imageView.setVisibility(View.VISIBLE);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                            imageView.setTag(addOption);
                            imageView.setOnClickListener(HomeActivity.this);
                            // Example: 3 pending works show a badge of 3; 0 hides the badge.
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
                            // The spec id is tagged on the overflow icon so showPopupMenu can
                            // build per-spec keys.
                            final Long workSpecId = workSpec.getId();
                            imageView.setTag(R.id.work_spec_id, workSpecId);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without a sub menu, default action "1" adds and "2" views,
                                    // other values do nothing and a null default action throws.
                                    // With a sub menu the saved per-spec default decides:
                                    // "viewWork" or no setting views, "addWork" adds, and anything
                                    // else, e.g. "" after a reset, opens the chooser.
                                    if (!Boolean.TRUE.equals(addOption.getSubMenuEnabled())) {
                                        if (addOption.getDefaultAction().equalsIgnoreCase("1")) {
                                            addWork(workSpecId, "From home icon");
                                        } else if (addOption.getDefaultAction().equalsIgnoreCase("2")) {
                                            viewWork(workSpecId, "From home icon");
                                        }
                                    } else {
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

                            // Form group tiles need a form permission, forms visibility, a product
                            // code other than 1 and an item id.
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
                            // The group tile shows only when the group has visible form specs.
                            formSpecIds = formsGroupingStore.getVisibleFormSpecIdsForGroup(Long.parseLong(label));
                            if (TextUtils.isEmpty(formSpecIds)) {
                                continue;
                            }
                            final String selectedGroupId = label;
                            String displayText = addOption.getLabel();
                            TextUtils.isEmpty(displayText);
                            view = createHomeItem(R.drawable.forms_grouping_home, displayText, true, addOption.getLocalMediaPath(), addOption.getFavourite());
                            View.OnClickListener itemClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = AdvancedFormsActivity.createIntent(HomeActivity.this, AdvancedFormsActivity.StartTab.ALL, 0L);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // The group id goes to the forms screen as "formGroupingIds".
                                    intent.putExtra("formGroupingIds", Long.parseLong(selectedGroupId));
                                    startActivity(intent);
                                }
                            };
                            view.setOnClickListener(itemClickListener);
                            list.add(view);

                        } else if (addOption.getType() == 6 && addOption.getVisible()) {
                            // Custom entity tiles need an entity permission and a spec that both
                            // exists and is visible; a click opens its entities list behind the
                            // start-work gate.
                            if (!canAddCustomEntity && !canViewCustomEntity && !canModifyCustomEntity) {
                                continue;
                            }
                            final String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label))
                                continue;
                            // A non-numeric item id throws here.
                            entityFound = customEntitySpecDao.existsSpec(Long.parseLong(label));
                            entityReady = customEntitySpecDao.existsVisibleSpec(Long.parseLong(label));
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
                            // Form spec tiles, found by unique id, always go to the favourites
                            // section.
                            String label = addOption.getItemId();
                            if (TextUtils.isEmpty(label))
                                continue;
                            final FormSpec formSpec = formSpecDao.getByUniqueId(label);
                            if (formSpec == null)
                                continue;
                            String displayText = addOption.getLabel();
                            if (TextUtils.isEmpty(displayText))
                                displayText = formSpec.getTitle();
                            // The sign-in and sign-out form specs are left out when their activity
                            // is visible and the matching hide setting is on.
                            signInActivityVisible = preferences.getBoolean("signInActivitiyVisibility", false);
                            hideSignInForm = preferences.getBoolean("hideFormSpecForSignInActivity", false);
                            if (signInActivityVisible && hideSignInForm) {
                                signInFormSpecUniqueId = preferences
                                        .getString("signInFormSpecUniqueId", "");
                                if (signInFormSpecUniqueId.equals(formSpec.getUniqueId()))
                                    continue;
                            }
                            signOutActivityVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
                            hideSignOutForm = preferences.getBoolean("hideFormSpecForSignOutActivity", false);
                            if (signOutActivityVisible && hideSignOutForm) {
                                signOutFormSpecUniqueId = preferences
                                        .getString("signOutFormSpecUniqueId", "");
                                if (signOutFormSpecUniqueId.equals(formSpec.getUniqueId()))
                                    continue;
                            }
                            // menuItem is true here whatever getFavourite returns, so the
                            // favourite layout is used.
                            view = createHomeItem(R.drawable.form_template_home, displayText, true, addOption.getLocalMediaPath(), true);
                            LinearLayout attendanceLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            attendanceLayout.setVisibility(View.INVISIBLE);
                            ImageView attendanceOverflowMenu = (ImageView) view.findViewById(R.id.itemMenu);
                            attendanceOverflowMenu.setVisibility(View.VISIBLE);
                            attendanceOverflowMenu.setTag(addOption);
                            attendanceOverflowMenu.setOnClickListener(HomeActivity.this);
                            // The overflow icon carries both the config and the form spec id,
                            // which showPopupMenu reads.
                            attendanceOverflowMenu.setTag(R.id.form_spec_id, formSpec.getId());

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the tile: "viewForm" or no saved default views the
                                    // forms, "addForm" opens a new one, and anything else opens
                                    // the chooser.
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
                            // The item id is parsed directly, so it must be numeric; an entity
                            // spec that is not found skips the tile.
                            long customerId = Long.parseLong(addOption.getItemId());
                            entitySpecStore = EntitySpecDao.getInstance(getApplicationContext());
                            EntitySpec customerSpec = entitySpecStore.getEntitySpec(customerId);
                            if (customerSpec == null) {
                                continue;
                            }
                            String displayText = addOption.getLabel();
                            if (TextUtils.isEmpty(displayText))
                                displayText = customerSpec.getTitle();
                            // Entity spec tiles always use the favourite layout and go to the
                            // favourites section.
                            view = createHomeItem(R.drawable.list_home, displayText, true, addOption.getLocalMediaPath(), true);
                            LinearLayout customerBadgeLayout = (LinearLayout) view.findViewById(R.id.badgeLayout);
                            customerBadgeLayout.setVisibility(View.INVISIBLE);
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

            // Quick links join the dashboard list after the icon tiles.
            if (formList != null && formList.size() > 0) {
                // A non-empty formList keeps the map filled during the icon loop and creates one
                // only when none exists.
                if (actionParams == null)
                    actionParams = new HashMap<Integer, String>();
                for (final QuickLinkConfiguration form: formList) {
                    if (form != null ) {
                        final String displayText = form.getQuickLinkName();
                        // Each quick link tile is tagged with its name.
                        View view = createHomeItem(R.drawable.quick_link, displayText, true, form.getLocalMediaPath(), false);
                        view.setTag(displayText);

                        list.add(view);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Quick links need a network; offline, only a toast appears.
                                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(),
                                            "Please check your internet connection.",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    AppUtils.trackEvent("actionClick", "quickLinkView", "From home icon", getClass().getSimpleName());

                                    Intent intent = new Intent(context, MobileReportsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction("action_quick_link");
                                    // The stored URL is parsed and rebuilt so query parameters can
                                    // be added.
                                    Uri parsedUri = Uri.parse(form.getQuickLinkUrl());

                                    Uri.Builder uriBuilder = parsedUri.buildUpon();

                                    // With global parameters allowed, empId and companyId query
                                    // parameters are appended.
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
                // No quick links: configurations of other apps are deleted and the quick-link
                // state is reset.
                quickLinkConfigDao.deleteConfigurationsExceptApp(homeScreenIconStore.getAppId());
                AppUtils.resetQuickLinks();
            }

            Long employeeId = preferences.getLongOrNull("employeeId");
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

            // Landscape uses 3 columns and portrait 2.
            int count = list.size();
            int favoriteMenuCount = favouriteMenuList.size();
            int columns;
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                columns = 3;
            else
                columns = 2;

            int i = 0;
            int row = columns;
            // The favourites section is cleared on every load before tiles are added.
            LinearLayout favouriteSectionLayout = (LinearLayout) findViewById(R.id.favouriteSectionLayout);
            LinearLayout favouriteSection = (LinearLayout) findViewById(R.id.favouriteSection);
            favouriteSection.removeAllViews();
            // Favourites fill the "My Shortcuts" section, with the count in its title. For
            // example, 3 favourites show "My Shortcuts (3)". With none, the whole section is
            // hidden; it is shown again once favourites exist.
            if (favoriteMenuCount > 0) {
                favouriteSectionLayout.setVisibility(View.VISIBLE);
                TextView textViewTitle = (TextView) findViewById(R.id.favouriteSectionHeaderText);
                textViewTitle.setText("My Shortcuts" + " (" + favoriteMenuCount + ")");
                textViewTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.tip_fragment_margin_left));

                // For each favourite, a visible badge is raised above the image and the label is
                // forced visible.
                for (int j = 0; j < favoriteMenuCount; j++) {
                    LinearLayout linearLayout = (LinearLayout) favouriteMenuList.get(j).findViewById(R.id.badgeLayout);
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

            // One spacing value is used for all four tile margins.
            final int spacing = getResources().getDimensionPixelSize(R.dimen.home_image_margin);
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            DisplayMetrics displaymetrics = HomeActivity.this.getApplicationContext().getResources().getDisplayMetrics();
            int actualWidth = displaymetrics.widthPixels;
            // Each cell gets the screen width divided by the column count, e.g. 1080 px in
            // portrait gives 540 px, plus the margins on all sides.
            int decreasedActualwidth = (actualWidth) / columns;
            final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(decreasedActualwidth,
                    TableRow.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = spacing;
            layoutParams.rightMargin = spacing;
            layoutParams.topMargin = spacing;
            layoutParams.bottomMargin = spacing;

            // The "My Dashboard" heading is added only when there is at least one tile.
            if (count > 0) {
                TextView label = new TextView(HomeActivity.this);
                label.setText("My Dashboard");
                label.setTextColor(getResources().getColor(R.color.dorsanex_primary_text));
                tableLayout.addView(label, rowParams);
                label.setPadding(getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.label_margin_top));
                for (; i < count; i++) {
                    // A new row starts at each multiple of the column count; e.g. 5 tiles in
                    // portrait make rows of 2, 2 and 1.
                    if (i % row == 0) {
                        tableRow = new TableRow(HomeActivity.this);
                        tableLayout.addView(tableRow, tableParams);
                    }
                    // tableRow is a field, so the current row carries across loop passes.
                    tableRow.addView(list.get(i), layoutParams);
                }
            }

        }
    }

    /**
     * Reads the app title, login name and full name in the background and sets the toolbar and
     * collapsing titles. The full name wins over the login name; without a login name the subtitle
     * is left alone and the collapsing title uses the previous name or the app title.
     */
    private class NavigationTask extends AsyncTask<Void, Void, Void> {
        String employeeName;
        Long employeeId;
        String employeeFullName;

        public NavigationTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The app title is written to the activity field from the background thread.
            defaultCustomerLabel = preferences.getString("appTitle");
            employeeName = preferences.getString("employeeName");
            employeeId = preferences.getLong("employeeId", 0L);
            employeeFullName = employeeStore.getEmployeeNameById(employeeId);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            getSupportActionBar().setTitle(defaultCustomerLabel);

            // defaultWorkLabel keeps its previous value when no login name is stored.
            if (employeeName != null) {
                defaultWorkLabel = !TextUtils.isEmpty(employeeFullName) ? employeeFullName : employeeName;
                getSupportActionBar().setSubtitle(defaultWorkLabel);
            }


            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

            // The collapsing title prefers the employee name over the app title.
            if (defaultWorkLabel != null) {
                collapsingToolbar.setTitle(defaultWorkLabel);
            } else {
                collapsingToolbar.setTitle(defaultCustomerLabel);
            }
        }
    }

    // Shows the checkout tip for the customer the user is currently checked in at.
    private class CheckoutTipTask extends AsyncTask<Void, Void, Void> {
        Customer customer = null;
        boolean showCheckoutOption;
        long checkInCustomerId;

        public CheckoutTipTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The tip shows only when the setting is on (default true), a customer id is stored
            // and that customer exists locally.
            showCheckoutOption = preferences.getBoolean("showCheckoutOptionOnAgendaHome", true);
            checkInCustomerId = preferences.getLong("checkInCustomer", 0L);
            customer = customerRepository.getCustomer(Long.valueOf(checkInCustomerId));
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            LinearLayout tipContainer = (LinearLayout) findViewById(R.id.tipContainer);
            // The container is cleared on every run, so repeated runs do not stack tips.
            tipContainer.removeAllViews();
            // A stored id of 0 means no check-in and shows no tip.
            if (showCheckoutOption && checkInCustomerId != 0L && customer != null) {
                TipManager.getInstance().showTip(context, customer.getName(), "1", R.id.tipContainer, HomeActivity.this, true);
            }
        }
    }
}
