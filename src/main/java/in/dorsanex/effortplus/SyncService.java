/*
 * Runs the app's data sync with the server as a started Android service whose work happens on one
 * background SyncThread. onStartCommand records the intent's flags, loads the DAO singletons and
 * starts a thread unless one is still alive. The thread checks its gates, provisions or logs in
 * when needed, then calls performSync in a loop while passes succeed and items stay pending. It
 * ends by showing toasts or notifications, broadcasting the outcome and stopping the service. The
 * helpers report back through shared fields (syncStatusMessage, errorCode, errorDescription,
 * smscNumber, notifyOnError), which run() reads in its finally block.
 */
package in.dorsanex.effortplus;

import android.app.ActivityManager;
import android.app.Service;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleService;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CleanUpEventStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobStageStatusDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.dao.NetworkStatusDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SyncResponseRepository;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.ChatMessage;
import in.dorsanex.effortplus.model.NetWorkStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends LifecycleService {
    /**
     * Global switch that is cleared when a 5020 error reaches the foreground; while it is false,
     * run() skips syncing until the syncEnabledFlagTime pref is positive and more than 15 minutes
     * old.
     */
    public static boolean syncEnabled = true;
    private SettingsCache prefs;
    private Intent startIntent;
    private boolean manualSync;
    /**
     * Outcome text shared by the thread, performSync, applyLoginResponse and checkProvisioning;
     * the exact value "Sync status unknown." means nothing has set a specific result yet.
     */
    private String syncStatusMessage = "Sync status unknown.";
    /**
     * Reset to true at the start of every run; performSync clears it when auto sync is stopped and
     * nothing is pending, which suppresses the foreground toast for a non-success result.
     */
    private boolean notifyOnError;
    /**
     * Error code from a server response or a local failure ("1001" for SSL); its value decides
     * whether the process is killed (4020, 4018), the login screen (5020) or the splash screen
     * (4090) opens, and whether error extras go into the result broadcast.
     */
    private String errorCode = null;
    private String errorDescription = null;
    /**
     * Only set for code 4018; it goes out as the "smsc" extra together with the code.
     */
    private String smscNumber = null;
    private boolean fullSync;
    private String deviceCode = null;
    private ApiResponseStore debugLog;
    MqttMessagesDao mqttMessagesDao;
    /**
     * The one worker thread; onStartCommand only replaces it when it is null or has finished
     * running.
     */
    private SyncThread syncThread;
    /**
     * Static, so it reflects the latest lifecycle event of whichever instance sent it.
     */
    private static boolean lifecycleActive;
    /**
     * Snapshots taken in performSync before the request is sent; updateSyncPreferences compares
     * them with the values the response wrote, to decide whether to reschedule alarms or restart
     * location tracking.
     */
    private int workOnSyncFrequency;
    private int workOffSyncFrequency;
    private String locationProvider;
    private boolean stopTracksCapturing;
    /**
     * Route count taken before the first pass; buildChangeSummary subtracts it from the count
     * afterwards to get the number of routes added.
     */
    private int assignedRouteCount;
    /**
     * Theme color read before the request; performSync's finally compares it with the stored color
     * to detect a theme pushed by the server.
     */
    private String remoteThemeColor;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding, so clients can only start it with
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LifecycleService forwards its own lifecycle events to this observer, which keeps the
        // static lifecycleActive flag current.
        getLifecycle().addObserver(new Observer());
    }

    /**
     * Keeps lifecycleActive true from ON_CREATE or ON_START until ON_STOP or ON_DESTROY, and on
     * destroy also clears AppUtils.isSyncing.
     */
    public static class Observer implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            lifecycleActive = true;
            Log.d("SyncService", "Lifecycle.Event.ON_CREATE");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            lifecycleActive = true;
            Log.d("SyncService", "Lifecycle.Event.ON_START");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            lifecycleActive = false;
            Log.d("SyncService", "Lifecycle.Event.ON_STOP");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            lifecycleActive = false;
            AppUtils.isSyncing = false;
            Log.d("SyncService", "Lifecycle.Event.ON_DESTROY");
        }
    }

    /**
     * Returns the flag set by the latest observed lifecycle event, so it can be read without
     * holding a service instance.
     */
    public static boolean isLifecycleActive() {
        return lifecycleActive;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.setServiceRunning(getApplicationContext(), "SyncService", false);
        if (syncThread != null) {
            EffortApplication.log("sync_log: setting this thread to null: ", "" + syncThread.getId());
            try {
                syncThread = null;
            } catch (SecurityException e) {
                EffortApplication.log("SyncService", syncThread.getId() + " security exception");
            } catch (Exception e) {
                EffortApplication.log("SyncService", syncThread.getId() + " exception");
            }
        }
        // Thread.activeCount is only an estimate; enumerate copies at most the array length and
        // returns how many it copied, so the loop is bounded by count and not by the array size.
        Thread[] threads = new Thread[Thread.activeCount()];

        int count = Thread.enumerate(threads);

        for (int i = 0; i < count; i++) {
            // The match is by name, which SyncThread's constructor sets, so threads from earlier
            // service instances are found too; interrupt only sets a flag that blocking calls
            // which honor it react to.
            if ("SyncServiceThread".equals(threads[i].getName())) {
                EffortApplication.log("sync_log: interrupting sync service thread that was lingering around: ",
                        "" + threads[i].getId());
                try {
                    threads[i].interrupt();
                } catch (SecurityException e) {
                    EffortApplication.log("SyncService", syncThread.getId() + " security exception");
                } catch (Exception e) {
                    EffortApplication.log("SyncService", syncThread.getId() + " exception");
                }
            }

        }
        // prefs can still be null when the service is destroyed before onStartCommand has run
        // initStores.
        if (prefs == null) {
            prefs = SettingsCache.getInstance(getApplicationContext());
        }
        // Mirrors onStartCommand: with runAsService set, the service entered the foreground and
        // must remove that notification here.
        if (prefs.getBoolean("runAsService", false)) {
            stopForeground(true);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, background services are restricted, so when the app is not in the
        // foreground the service promotes itself with notification id 20 before doing any work.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppUtils.isInForeground(this))) {
            startForeground(20, AppUtils.buildForegroundNotification(getApplicationContext()));
        }
        // Kept in a field because the thread reads its extras (login data, "login",
        // "isFromAuthReq") during the run and again in the finally block.
        startIntent = intent;
        manualSync  = startIntent.getBooleanExtra("manualSync", false);
        fullSync  = startIntent.getBooleanExtra("fullSync", false);
        // Must come before the thread starts: run() and performSync use prefs and the DAO fields
        // without null checks.
        initStores(getApplicationContext());
        if (prefs.getBoolean("runAsService", false)) {
            startForeground(20, AppUtils.buildForegroundNotification(getApplicationContext()));
        }
        // One sync thread at a time: a second one would send the rows the running one is sending.
        // A start while one runs leaves the sync to it, with the fields set above.
        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new SyncThread();
            syncThread.start();
            EffortApplication.log("sync_log: started this thread: ", "" + syncThread.getId());
        }
        // If the process dies before stopSelf, the system restarts the service and delivers this
        // same intent again, so the sync is retried with its original flags.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Looks up every DAO singleton and fills the fields; it runs on each start, so the fields are
     * always set before a thread can use them.
     */
    private void initStores(Context context) {
        prefs = SettingsCache.getInstance(getApplicationContext());
        debugLog = ApiResponseStore.getInstance(context);
        jobsDao = JobsDao.getInstance(context);
        dayPlanStore = DayPlannerDao.getInstance(context);
        jobStageStatusDao = JobStageStatusDao.getInstance(context);
        jobHistoryDao = JobHistoryDao.getInstance(context);
        jobInvitationStore = InvitationDao.getInstance(context);
        customerStore = CustomerRepository.getInstance(context);
        noteDao = NoteDao.getInstance(context);
        leaveDao = LeaveDao.getInstance(context);
        formDao = FormDao.getInstance(context);
        knowledgeBaseStore = ArticleDao.getInstance(context);
        namedLocationDao = NamedLocationDao.getInstance(context);
        messageStore = MessageDao.getInstance(context);
        routePlanStore = AssignedRouteStore.getInstance(context);
        workflowStatusStore = WorkFlowStatusDao.getInstance(context);
        workStore = WorksDao.getInstance(context);
        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(context);
        syncStatusStore = NetworkStatusDao.getInstance(context);
        workActionStore = WorkActionAssignmentDao.getInstance(context);
        cleanUpEventStore = CleanUpEventStore.getInstance(context);
        formCleanUpRuleDao = FormCleanUpRuleDao.getInstance(context);
    }

    /**
     * Content type for every POST body this service sends: login, OTP, init and sync.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Start of the current pass, pulled back one second; buildChangeSummary, buildWorkflowSummary
     * and updateSyncPreferences count rows changed after it.
     */
    private Date syncStartTime;

    private JobsDao jobsDao;
    private JobHistoryDao jobHistoryDao;
    private InvitationDao jobInvitationStore;
    private LocationsDao locationsDao;
    private NoteDao noteDao;
    private LeaveDao leaveDao;
    private FormDao formDao;
    private JobStageStatusDao jobStageStatusDao;
    private ArticleDao knowledgeBaseStore;
    private NamedLocationDao namedLocationDao;
    private MessageDao messageStore;
    private AssignedRouteStore routePlanStore;
    private WorkFlowStatusDao workflowStatusStore;
    private WorksDao workStore;
    private WorkActionAssignmentDao workActionStore;
    private CleanUpEventStore cleanUpEventStore;
    private DayPlannerDao dayPlanStore;
    private CustomerRepository customerStore;
    private FormCleanUpRuleDao formCleanUpRuleDao;

    /**
     * Posts the device code, the optionally encrypted key, and the username and password to the
     * login endpoint, and returns the parsed SyncResponse, or null when any step throws.
     */
    private SyncResponse loginWithUsername(boolean override, String username, String password) {
        try {
            HttpUrl.Builder httpUrlBuilder;
            String initMethodUrl = buildLoginUrl(override);
            ApiResponseStore debugLog = ApiResponseStore.getInstance(getApplicationContext());
            JSONObject jsonPostData = new JSONObject();
            jsonPostData.put("code", prefs.getString("code"));
            // With encryption on, the app's key is taken as UTF-8 bytes and encrypted with the
            // embedded public key under AppUtils.CIPHER_TRANSFORMATION before it is sent.
            if (AppUtils.isEncryptionEnabled()) {
                byte[] bytes = AppUtils.getEncryptionKey(getApplicationContext()).getBytes("UTF-8");
                jsonPostData.put("encryptionKey", AppUtils.encryptWithPublicKey(bytes,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDpdJYMVX8o3TXQPe8d7uAtZKt3gof3aoTJ7a3O\nMpeX+fK9xGUCK9hBpjjxb0rrBDxZ82FcEX/l4CeD+cj9csVwdvX+SAC+fQKNC1tcd/eb6ccWT9Vb\nozJJKd5j3GNcyRlZON7VoJYNCcLLeKhr9YxwPWk8SvWeS0DbJpOrMDuCKQIDAQAB\n",
                        AppUtils.CIPHER_TRANSFORMATION));
            }
            jsonPostData.put("username", username);
            jsonPostData.put("password", password);
            String jsonPostDataStr = jsonPostData.toString();
            OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
            httpUrlBuilder = HttpUrl.parse(initMethodUrl).newBuilder();
            // The override flag also reaches buildLoginUrl, which adds its own override parameter
            // to the base URL.
            if (override) {
                httpUrlBuilder.addQueryParameter("override", "1");
            }
            // resolveUrl is given both the URL and the body, and its result is the URL that is
            // actually requested and logged.
            String encodedUrl = AppUtils.resolveUrl(httpUrlBuilder.build().toString(), jsonPostDataStr);
            // The init request and response are saved under the same debug keys by all three
            // provisioning paths.
            debugLog.saveResponse("init_request_url", encodedUrl);
            String body = "" + jsonPostDataStr;
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(encodedUrl)
                    .build();
            Response response = httpClient.newCall(request).execute();
            // The status code is not checked, so an error body is parsed too; SyncResponse.parse
            // then decides whether it has an employee id or an error code.
            String json = response.body().string();
            debugLog.saveResponse("init_response_json", json);
            SyncResponse init = SyncResponse.parse(json);
            return init;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A fixed thread name lets onDestroy find lingering sync threads with Thread.enumerate.
     */
    class SyncThread extends Thread {

        public SyncThread() {
            super("SyncServiceThread");
        }

        @Override
        public void run() {
            EffortApplication.log("SyncService", "In onHandleIntent.");
            // The service instance can outlive a run, so the outcome fields are reset before each
            // run; otherwise an old error could leak into this run's broadcast.
            syncStatusMessage = "Sync status unknown.";
            notifyOnError = true;
            errorCode = null;
            errorDescription = null;
            smscNumber = null;
            try {
                // Example: a flag time 10 minutes ago keeps sync disabled; 20 minutes ago
                // re-enables it and the run continues; 0 or a negative value keeps it disabled
                // with no time limit.
                if (!syncEnabled) {
                    long syncEnabledFlagTime = prefs.getLong("syncEnabledFlagTime", 0);
                    if (syncEnabledFlagTime <= 0
                            || (System.currentTimeMillis() - syncEnabledFlagTime) <= 15 * 60 * 1000/*15 mins*/) {
                        syncStatusMessage = "Sync disabled.";
                        return;
                    }
                    syncEnabled = true;
                }
                boolean rootCheckEnabled = AppUtils.isRootCheckEnabled(getApplicationContext());
                // A rooted device is blocked only when the root check is enabled or enforced;
                // otherwise the run goes on, and finally still does the rooted-device cleanup.
                if (AppUtils.isDeviceRooted()
                        && (rootCheckEnabled || AppUtils.isRootCheckEnforced(getApplicationContext()))) {
                    syncStatusMessage = "Sync disabled for Rooted devices.";
                    return;
                }
                // Marks a sync in progress; finally always clears it back to an empty string.
                prefs.setString("syncStartedAtMillis", "" + System.currentTimeMillis());
                // getToken returns an empty value when Firebase has no token or the app version
                // differs from the stored one; either way the registration id is stored again
                // here.
                String token = getToken();
                if(TextUtils.isEmpty(token)){
                    prefs.setString("fcm_registration_id", FirebaseInstanceId.getInstance().getToken());
                }
                // Must be counted before any pass, so the route summary can tell new routes from
                // ones that were already there.
                assignedRouteCount = AssignedRouteStore.getInstance(getApplicationContext()).countAll();
                Log.d("Sync Assigned Routes", "" + assignedRouteCount);
                deviceCode = prefs.getString("code");
                // The device code is resolved once and kept: the stored code first, then the
                // telephony device id (a SecurityException when the permission is missing counts
                // as none), and last a random UUID. Every provisioning request sends this code.
                if (TextUtils.isEmpty(deviceCode)) {
                    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        deviceCode = tManager.getDeviceId();
                    } catch (SecurityException e) {
                        deviceCode = null;
                    }
                    if (TextUtils.isEmpty(deviceCode)) {
                        deviceCode = UUID.randomUUID().toString();
                    }
                    prefs.setString("code", deviceCode);
                }

                // Provisioning runs when no employee is stored, when a login is requested, or on
                // an auth request. The extras choose the call: username and password go to login,
                // phone and activation code go to OTP activation, and anything else goes to a
                // plain init check; each one carries the override flag.
                if (TextUtils.isEmpty(prefs.getString("employeeId")) || startIntent.hasExtra("login")
                        || (startIntent.hasExtra("isFromAuthReq") && startIntent.getExtras().getBoolean("isFromAuthReq", false))) {
                    SyncResponse init = null;
                    if (startIntent.hasExtra("username") && startIntent.hasExtra("password")) {
                        boolean override = startIntent.getBooleanExtra("override", false);
                        String username = startIntent.getStringExtra("username");
                        String password = startIntent.getStringExtra("password");
                        init = loginWithUsername(override, username, password);
                    } else if (startIntent.hasExtra("empPhone") && startIntent.hasExtra("activationcode")) {
                        boolean override = startIntent.getBooleanExtra("override", false);
                        String empPhone = startIntent.getStringExtra("empPhone");
                        String activationcode = startIntent.getStringExtra("activationcode");
                        init = activateWithPhone(override, empPhone, activationcode);
                    } else {
                        boolean override = startIntent.getBooleanExtra("override", false);
                        init = checkProvisioning(override);
                    }

                    if (init == null) {
                        // A specific message already set, such as the SSL message from
                        // checkProvisioning, is kept; only the unknown sentinel or null is
                        // replaced with the connectivity hint.
                        if (syncStatusMessage == null || "Sync status unknown.".equals(syncStatusMessage)) {
                            syncStatusMessage = "Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.";
                        }
                        if (EffortApplication.isInForeground()) {
                            // Toasts need a thread with a Looper, so they are posted to
                            // mainHandler from this worker thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), syncStatusMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    // False for a null or error response, or for a different employee; the early
                    // return still runs finally, which broadcasts the message and stops the
                    // service.
                    if (!applyLoginResponse(init)) {
                        return;
                    }
                }
                // Passes repeat while a pass succeeds and items remain. level counts successful
                // passes, so every pass after the first announces itself through the
                // UPLOADING_FILES broadcast. Example: pass 1 succeeds with notes still unsynced,
                // so pass 2 runs; pass 2 fails, so the loop ends. The number of passes has no cap.
                boolean isRescheduleSync;
                int level = 0;
                do {
                    try {
                        if (level > 0) {
                            Intent intent = new Intent("in.dorsanex.effortplus.UPLOADING_FILES");
                            intent.putExtra("msg", "There are few more pending items, syncing again.");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        // A one-second pause before each pass; an interruption here is swallowed
                        // and the pass still runs.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    // The change counts compare whole-second times with ">", so they count from the
                    // second before the pass: what it saves in its first second counts too.
                    syncStartTime = new Date(System.currentTimeMillis() - 1000);
                    // Wall-clock start of the request, unlike syncStartTime, which is pulled back
                    // a second for the counts.
                    prefs.setString("localSyncStartTimeInMillis", "" + System.currentTimeMillis());
                    syncStatusMessage = performSync();
                    // Only the exact success text counts; null (blocked or skipped) or any failure
                    // text ends the loop.
                    if ("Synced successfully.".equals(syncStatusMessage)) {
                        prefs.setString("fetchFromCloudFromSettingsTriggered", "false");
                        level++;
                        // A manual sync uses AppUtils' full pending check; an automatic one checks
                        // only customers, jobs, works, notes, leaves and named locations.
                        if(manualSync) {
                            isRescheduleSync = AppUtils.hasPendingItems(getApplicationContext(), true);
                        } else {
                            isRescheduleSync = customerStore.hasPendingChanges() || jobsDao.hasUnsyncedJobs()
                                    || workStore.hasUnsyncedWorks() || noteDao.hasUnsyncedNotes()
                                    || leaveDao.hasUnsyncedLeaves() || namedLocationDao.hasUnsynced();
                        }
                    } else {
                        isRescheduleSync = false;
                    }
                } while (isRescheduleSync);

                // In the foreground the result is a toast; in the background it is notifications.
                // Both build the change summary from the last pass's start time.
                if (EffortApplication.isInForeground()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast;
                            if ("Synced successfully.".equals(syncStatusMessage)) {
                                String summary;
                                // buildChangeSummary also adds the new knowledge-base counts to
                                // kbUnreadCount, so it is called exactly once per run on either
                                // branch.
                                summary = buildChangeSummary(syncStartTime);
                                String workFlowSummary = buildWorkflowSummary(syncStartTime);

                                if (!TextUtils.isEmpty(workFlowSummary)) {
                                    AppUtils.showWorkflowNotification(getApplicationContext(), workFlowSummary);
                                }
                                // Any remaining pending item replaces the success text with the
                                // partial-sync warning, and the change summary is kept after it.
                                int count = AppUtils.countPendingItems(getApplicationContext(), true);
                                String msg = count > 0 ? "Partial Data Synced. Still has pending items to be synced, Please sync again!!" : "";

                                if (TextUtils.isEmpty(summary)) {
                                    summary = "";
                                }
                                if (TextUtils.isEmpty(msg)) {
                                    toast = Toast.makeText(getApplicationContext(), syncStatusMessage + " " + summary, Toast.LENGTH_LONG);
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), msg + " " + summary, Toast.LENGTH_LONG);
                                }
                            } else {
                                // notifyOnError is false only after performSync skipped a quiet
                                // auto sync, so that case shows no toast.
                                if (!notifyOnError) {
                                    return;
                                }
                                toast = Toast.makeText(getApplicationContext(), syncStatusMessage, Toast.LENGTH_LONG);
                            }
                            toast.show();

                        }
                    });
                    // 4020 (local data already wiped by applyLoginResponse) and 4018 end the whole
                    // process, but only when the app is in the foreground.
                    if ("4020".equals(errorCode) || "4018".equals(errorCode)) {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // sleep to allow the above toast to show up before the process is killed
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                        return;
                    }
                } else { // app is not in foreground
                    // Here the workflow text goes to its own notification; the general summary is
                    // skipped when it is null (nothing changed) or the same text ignoring case.
                    String summary = buildChangeSummary(syncStartTime);
                    String workFlowSummary = buildWorkflowSummary(syncStartTime);
                    if (!TextUtils.isEmpty(workFlowSummary)) {
                        AppUtils.showWorkflowNotification(getApplicationContext(), workFlowSummary);
                    }
                    if (summary != null && !summary.equalsIgnoreCase(workFlowSummary)) {
                        AppUtils.showSyncSummaryNotification(getApplicationContext(), summary);
                    }
                }
            } finally {
                // On rooted devices the job sync counter is reset and queued device events are
                // flushed on every exit path.
                if(AppUtils.isDeviceRooted()){
                    JobAlarmDao.syncCounter = 0;
                    DeviceEventStore.getInstance(getApplicationContext()).flushPendingEvents();
                }
                // The broadcast is chosen in this order: a login request always gets
                // loginInitDone; otherwise a foreground 5020 disables sync and opens a fresh
                // LoginActivity task, a foreground 4090 opens the splash screen with
                // auth_required, and everything else gets SYNC_DONE. Error extras are added only
                // when errorCode is set.
                if (startIntent.hasExtra("login")) {
                    Intent initDoneIntent = new Intent("loginInitDone");
                    initDoneIntent.putExtra("message", syncStatusMessage);
                    if (errorCode != null) {
                        initDoneIntent.putExtra("code", errorCode);
                        initDoneIntent.putExtra("description", errorDescription);
                        initDoneIntent.putExtra("smsc", smscNumber);
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(initDoneIntent);
                } else if (EffortApplication.isInForeground() && errorCode != null &&
                        errorCode.equals("5020")) {
                    syncEnabled = false;
                    Intent loginIntent = new Intent(SyncService.this, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                } else if (EffortApplication.isInForeground() && errorCode != null &&
                        errorCode.equals("4090")) {
                    Intent splashScreenintent = new Intent(getApplicationContext(), SplashActivity.class);
                    splashScreenintent.putExtra("auth_required", true);
                    splashScreenintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    System.gc();
                    startActivity(splashScreenintent);
                } else {
                    Intent syncDoneIntent = new Intent("in.dorsanex.effortplus.SYNC_DONE");
                    syncDoneIntent.putExtra("message", syncStatusMessage);
                    if (errorCode != null) {
                        syncDoneIntent.putExtra("code", errorCode);
                        syncDoneIntent.putExtra("description", errorDescription);
                        syncDoneIntent.putExtra("smsc", smscNumber);
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncDoneIntent);
                }
                prefs.setString("syncStartedAtMillis", "");
                EffortApplication.log("sync_log: ", "finally in thread: " + (syncThread == null ? null : syncThread.getId()));
                // stopSelf without a start id stops the service even if more starts arrived during
                // the run; those starts relied on this thread, as onStartCommand does not start a
                // second one.
                stopSelf();
            }
        }
    }

    /**
     * Posts the device code and the optional encrypted key to the init endpoint and returns the
     * parsed response. An SSLException leaves message "ssl certification expired" and code 1001
     * for run() to report; every other failure returns null silently.
     */
    private SyncResponse checkProvisioning(boolean override) {
        try {
            String providioningUrl = null;
            OkHttpClient httpClient = null;
            ApiResponseStore debugLog = null;
            try {
                providioningUrl = buildInitUrl(override);
                debugLog = ApiResponseStore.getInstance(getApplicationContext());
                httpClient = AppUtils.getHttpClient(getBaseContext());
                JSONObject jsonPostData = new JSONObject();
                jsonPostData.put("code", prefs.getString("code"));
                if (AppUtils.isEncryptionEnabled()) {
                    byte[] bytes = AppUtils.getEncryptionKey(getApplicationContext()).getBytes("UTF-8");
                    jsonPostData.put("encryptionKey", AppUtils.encryptWithPublicKey(bytes,
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDpdJYMVX8o3TXQPe8d7uAtZKt3gof3aoTJ7a3O\nMpeX+fK9xGUCK9hBpjjxb0rrBDxZ82FcEX/l4CeD+cj9csVwdvX+SAC+fQKNC1tcd/eb6ccWT9Vb\nozJJKd5j3GNcyRlZON7VoJYNCcLLeKhr9YxwPWk8SvWeS0DbJpOrMDuCKQIDAQAB\n",
                            AppUtils.CIPHER_TRANSFORMATION));
                }
                String jsonPostDataStr = jsonPostData.toString();
                RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonPostDataStr);
                // Here the resolved URL goes through HttpUrl.parse, which returns null for a
                // malformed URL; the request builder then throws and the outer catch turns that
                // into null.
                String encodedUrl = AppUtils.resolveUrl(providioningUrl, jsonPostDataStr);
                debugLog.saveResponse("init_request_url", encodedUrl);
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(HttpUrl.parse(encodedUrl))
                        .build();
                String json = null;
                Response response = null;
                response = httpClient.newCall(request).execute();
                json = response.body().string();
                debugLog.saveResponse("init_response_json", json);
                SyncResponse init = SyncResponse.parse(json);
                return init;
            } catch (IOException e) {
                if (e instanceof SSLException) {
                    syncStatusMessage = "ssl certification expired";
                    errorCode = "1001";
                }
            }
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Same flow as the login request, but it sends the employee phone and activation code to the
     * OTP endpoint; any throwable returns null.
     */
    private SyncResponse activateWithPhone(boolean override, String empPhone, String activationCode) {
        try {
            String activationurl = null;
            OkHttpClient httpClient = null;
            JSONObject jsonPostData = null;
            ApiResponseStore debugLog = null;
            activationurl = buildOtpUrl(override);
            debugLog = ApiResponseStore.getInstance(getApplicationContext());
            httpClient = AppUtils.getHttpClient(getBaseContext());
            jsonPostData = new JSONObject();
            jsonPostData.put("code", prefs.getString("code"));
            if (AppUtils.isEncryptionEnabled()) {
                byte[] bytes = AppUtils.getEncryptionKey(getApplicationContext()).getBytes("UTF-8");
                jsonPostData.put("encryptionKey", AppUtils.encryptWithPublicKey(bytes,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDpdJYMVX8o3TXQPe8d7uAtZKt3gof3aoTJ7a3O\nMpeX+fK9xGUCK9hBpjjxb0rrBDxZ82FcEX/l4CeD+cj9csVwdvX+SAC+fQKNC1tcd/eb6ccWT9Vb\nozJJKd5j3GNcyRlZON7VoJYNCcLLeKhr9YxwPWk8SvWeS0DbJpOrMDuCKQIDAQAB\n",
                        AppUtils.CIPHER_TRANSFORMATION));
            }
            jsonPostData.put("empPhone", empPhone);
            jsonPostData.put("activationcode", activationCode);
            String jsonPostDataStr = jsonPostData.toString();
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, "" + jsonPostDataStr);
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(activationurl).newBuilder();
            if (override) {
                httpUrlBuilder.addQueryParameter("override", "1");
            }
            String encodedUrl = AppUtils.resolveUrl(httpUrlBuilder.build().toString(), jsonPostDataStr);
            debugLog.saveResponse("init_request_url", encodedUrl);
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(encodedUrl)
                    .build();
            Response response = httpClient.newCall(request).execute();
            String json = response.body().string();
            debugLog.saveResponse("init_response_json", json);
            SyncResponse init = SyncResponse.parse(json);
            return init;
        } catch (Throwable t) {
            return null;
        }

    }

    /**
     * Returns true only for a response with an employee id that matches the stored one, or when
     * none is stored; the profile and token are then saved and initDone or loginInitSuccess is
     * broadcast. Without an employee id, the code is turned into a message and error fields and
     * false is returned.
     */
    private boolean applyLoginResponse(SyncResponse init) {
        if (init == null) {
            return false;
        }
        if (TextUtils.isEmpty(init.getEmployeeId())) {
            syncStatusMessage = "Sync failed, unexpected response from cloud.";
            // 4001 and 4034 give a support message but leave errorCode null, so the result
            // broadcast has no error extras; 4039 does the same with the server's description.
            if ("4001".equals(init.getCode()) || "4034".equals(init.getCode())) {
                syncStatusMessage = "Sync failed due to an unknown error. Please contact technical support.";
            } else if ("4018".equals(init.getCode())) {
                errorCode = init.getCode();
                errorDescription = init.getDescription();
                smscNumber = init.getSmsc();
                syncStatusMessage = "Sync failed: " + errorDescription;
            } else if ("4019".equals(init.getCode())) {
                errorCode = init.getCode();
                errorDescription = init.getDescription();
                syncStatusMessage = "Sync failed: " + errorDescription;
            } else if ("4020".equals(init.getCode())) {
                AppUtils.clearLocalData(getApplicationContext());
                SettingsCache.getInstance(getApplicationContext()).getSettings().clear();
                AppUtils.resetAppState(getApplicationContext());
                errorCode = init.getCode();
                errorDescription = init.getDescription();
                syncStatusMessage = "You are no longer authorized to use " + getApplicationContext().getResources().getString(R.string.app_name) + " . Exiting.";
            } else if ("4028".equals(init.getCode())) {
                syncStatusMessage = "Sync failed: " + init.getDescription();
                errorCode = init.getCode();
            } else if ("4039".equals(init.getCode())) {
                syncStatusMessage = "Sync failed: " + init.getDescription();
            } else if ("4090".equals(init.getCode())) {
                syncStatusMessage = "Sync failed: " + init.getDescription();
                errorCode = init.getCode();
                errorDescription = init.getDescription();
            } else if ("5020".equals(init.getCode())) {
                syncStatusMessage = "Sync failed: " + init.getDescription();
                errorCode = init.getCode();
                errorDescription = init.getDescription();
            } else if ("4031".equals(init.getCode())) {
                syncStatusMessage = "Sync failed: " + init.getDescription();
                errorCode = init.getCode();
                errorDescription = init.getDescription();
            } else {
                errorCode = init.getCode();
                errorDescription = init.getDescription();
                syncStatusMessage = "Sync failed: " + errorDescription;
            }
            // isEmployeeInactive is true only for 4028; every other failure code, and every
            // success, sets it back to false.
            if ("4028".equals(init.getCode())) {
                prefs.setString("isEmployeeInactive", "true");
            } else {
                prefs.setString("isEmployeeInactive", "false");
            }
            return false;
        } else {
            // A different employee id is rejected without overwriting the stored identity, so data
            // from one employee is never mixed with another's.
            if (!TextUtils.isEmpty(prefs.getString("employeeId")) && !prefs.getString("employeeId").equals(init.getEmployeeId())) {
                syncStatusMessage = "Sync failed: Trying to login using different employee";
                return false;
            }
            prefs.setString("isEmployeeInactive", "false");
            prefs.setString("employeeId", init.getEmployeeId());
            prefs.setString("employeeName", init.getEmployeeName());
            prefs.setString("employeeRank", init.getEmployeeRank());
            prefs.setString("employeeNum", init.getEmployeeNumber());
            prefs.setString("effortToken", init.getEffortToken());
            // The broadcast tells a login screen apart from other callers: loginInitSuccess for a
            // "login" intent, initDone otherwise.
            if (startIntent.hasExtra("login")) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("loginInitSuccess"));
            } else {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("initDone"));
            }
            return true;
        }
    }

    /**
     * Counts the rows each DAO reports as created or modified after startTime and turns them into
     * one text. It returns null when none of the checked counts is positive; work-action counts
     * are not checked, so on their own they yield null.
     */
    private String buildChangeSummary(Date startTime) {
        int addedJobs = jobsDao.countCreatedSince(startTime);
        int editedJobs = jobsDao.countModifiedSince(startTime);
        int addedInvites = jobInvitationStore.countCreatedAfter(startTime);
        int editedInvites = jobInvitationStore.countActiveAt(startTime);
        int addedWorkflowStatuses = workflowStatusStore.countCreatedAfter(startTime);
        int modifiedWorkflowStatuses = workflowStatusStore.countCreatedBeforeModifiedAfter(startTime);
        int addedMsgs = messageStore.countCreatedSince(startTime);
        int addedKbEntries = knowledgeBaseStore.countCreatedSince(startTime);
        int editedKbEntries = knowledgeBaseStore.countModifiedSince(startTime);
        int addedWorks = workStore.countCreatedAfter(startTime);
        int editedWorks = workStore.countModifiedAfter(startTime);
        int addedDayPlan = dayPlanStore.countCreatedSince(startTime);
        int editedDayPlan = dayPlanStore.countOutdated(startTime);
        int addedActionPlans = workActionStore.countPendingWorks(startTime);
        int routePlanAdded = 0;
        int routePlanEdited = 0;

        boolean route = prefs.getBoolean("label_route_visibility", true);
        boolean routeIntegration = prefs.getBoolean("viewRoute", true);

        // Route counts are only worked out when both route prefs are on; otherwise they stay 0 and
        // are left out.
        if (route && routeIntegration) {
            // Example: 4 routes before the sync and 6 after gives 2 added; with 3 modified since
            // the start, 3 - 2 = 1 edited. A negative result fails the > 0 checks and is not
            // printed.
            routePlanAdded = routePlanStore.countAll() - assignedRouteCount;
            routePlanEdited = routePlanStore.countModifiedSince(startTime) - routePlanAdded;
        }
        // Unread knowledge-base entries build up across syncs: each call adds this sync's new and
        // edited entries to the stored count.
        int unreadKbCount = prefs.getInt("kbUnreadCount", 0);
        unreadKbCount += addedKbEntries + editedKbEntries;
        prefs.setString("kbUnreadCount", "" + unreadKbCount);

        String jobLabel = prefs.getPlainText("label_job_singular", "Job");
        String pluralJobLabel = prefs.getPlainText("label_job_plural", "Jobs");
        String knowledgeBaseLabel = prefs.getPlainText("label_knowledgeBase_singular", "KnowledgeBase");
        String workLabel = prefs.getPlainText("label_work_singular", "Work");
        String dayPlannerLabel = prefs.getPlainText("label_day_plan_plural", "Day planner");

        if (addedJobs > 0 || editedJobs > 0 || addedInvites > 0 || editedInvites > 0 || addedMsgs > 0
                || addedKbEntries > 0 || editedKbEntries > 0 || addedWorkflowStatuses > 0
                || modifiedWorkflowStatuses > 0 || addedWorks > 0 || editedWorks > 0 || addedDayPlan > 0
                || editedDayPlan > 0 || routePlanAdded > 0 || routePlanEdited > 0) {
            // Only "new" entries start on a new line, and "modified" entries follow the previous
            // text directly. Example: 2 new jobs and 1 edited job give "\n2 new jobs assigned.1
            // jobs modified.".
            StringBuffer sb = new StringBuffer();
            if (addedJobs > 0) {
                sb.append("\n" + addedJobs);
                sb.append(" new " + pluralJobLabel.toLowerCase() + " assigned.");
            }
            if (editedJobs > 0) {
                sb.append(editedJobs);
                sb.append(" " + pluralJobLabel.toLowerCase() + " modified.");
            }
            if (addedWorks > 0) {
                sb.append("\n" + addedWorks);
                sb.append(" new " + workLabel.toLowerCase() + " assigned.");
            }
            if (editedWorks > 0) {
                sb.append(editedWorks);
                sb.append(" " + workLabel.toLowerCase() + " modified.");
            }
            if (addedDayPlan > 0) {
                sb.append("\n" + addedDayPlan);
                sb.append(" new " + dayPlannerLabel.toLowerCase() + " assigned.");
            }
            if (editedDayPlan > 0) {
                sb.append(editedDayPlan);
                sb.append(" " + dayPlannerLabel.toLowerCase() + " modified.");
            }
            if (routePlanAdded > 0) {
                sb.append("\n" + routePlanAdded);
                sb.append(" new route plan assigned.");
            }
            if (routePlanEdited > 0) {
                sb.append("\n" + routePlanEdited);
                sb.append(" route plan modified.");
            }
            if (addedInvites > 0) {
                sb.append("\n" + addedInvites);
                sb.append(" new " + jobLabel.toLowerCase() + " invitations assigned.");
            }
            if (editedInvites > 0) {
                sb.append(editedInvites);
                sb.append(" " + jobLabel.toLowerCase() + " invitations modified.");
            }
            if (addedMsgs > 0) {
                sb.append("\n" + addedMsgs);
                sb.append(" new messages: ");
                ChatMessage cm = messageStore.getLatestMessage();
                // Example: 3 new messages whose latest says "Hi" give "\n3 new messages: . Latest
                // message: Hi"; with no latest message it ends in ".".
                String msgSummary = cm == null ? "." : (". Latest message: " + cm.getText());
                sb.append(msgSummary);
            }
            if (addedKbEntries > 0) {
                sb.append("\n" + addedKbEntries);
                sb.append(" new " + knowledgeBaseLabel.toLowerCase() + " assigned.");
            }
            if (editedKbEntries > 0) {
                sb.append(editedKbEntries);
                sb.append(" " + knowledgeBaseLabel.toLowerCase() + " modified.");
            }
            if (addedWorkflowStatuses > 0) {
                sb.append("\n" + addedWorkflowStatuses);
                sb.append(" new workflow status assigned.");
            }
            if (modifiedWorkflowStatuses > 0) {
                sb.append(modifiedWorkflowStatuses);
                sb.append(" workflow status modified.");
            }
            if (addedActionPlans > 0) {
                sb.append(addedActionPlans);
                sb.append(" new work action assigned.");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Counts workflow statuses created after startTime, and those created before it but modified
     * after it. It returns an empty string, never null, when both are 0. Example: 2 and 1 give
     * "New workflow status: 2. Modified workflow status: 1.".
     */
    public String buildWorkflowSummary(Date startTime) {
        int addedWorkflowStatuses = workflowStatusStore.countCreatedAfter(startTime);
        int modifiedWorkflowStatuses = workflowStatusStore.countCreatedBeforeModifiedAfter(startTime);

        StringBuffer sb = new StringBuffer();
        if (addedWorkflowStatuses > 0) {
            sb.append("New workflow status: ");
            sb.append(addedWorkflowStatuses);
            sb.append(". ");
        }
        if (modifiedWorkflowStatuses > 0) {
            sb.append("Modified workflow status: ");
            sb.append(modifiedWorkflowStatuses);
            sb.append(".");
        }
        return sb.toString();
    }


    /**
     * Housekeeping after a successful sync. It runs before the caller stores the new sync times
     * and first-sync markers, so the alarm checks here still see the pre-sync values. On the very
     * first sync the installed marker is empty, so only the firstSyncAfterInstallation alarm (19)
     * is scheduled.
     */
    private void updateSyncPreferences(SyncRequestBuilder requestBuilder) {
        String remoteSyncPref = prefs.getString("remoteSyncTime", "");
        String remoteSyncPrefFlag = prefs.getString("remoteSyncTimeFlagForFourceSync", "");
        String firstSyncTimeAfterInstalled = prefs.getString("firstSyncTimeAfterInstalled", "");
        String firstSyncTimeAfterUpgrade = prefs.getString("firstSyncTimeAfterUpgrade", "");

        if (remoteSyncPref.equals("") && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.scheduleNamedAlarm(getApplicationContext(), "fullSync", 21);
        }
        if (remoteSyncPrefFlag.equals("") && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.scheduleNamedAlarm(getApplicationContext(), "forceSync", 22);
        }
        if (firstSyncTimeAfterUpgrade.equals("") && !firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.scheduleNamedAlarm(getApplicationContext(), "firstSyncAfterUpdate", 20);
        }
        if (firstSyncTimeAfterInstalled.equals("")) {
            AppUtils.scheduleNamedAlarm(getApplicationContext(), "firstSyncAfterInstallation", 19);
        }
        AppUtils.scheduleAlarms(getApplicationContext());
        AppUtils.scheduleAlarm(getApplicationContext(), 9);
        AppUtils.scheduleAlarm(getApplicationContext(), 16);
        prefs.setString("employeeHomeLocationDirty", "false");

        // Tracking state is compared with the stored one and the sync frequencies with the
        // performSync snapshots. Example: the server raises the work-on frequency from the 300000
        // ms default to 600000, so alarms are rescheduled.
        boolean trackOn = prefs.getBoolean("trackOn", true);
        boolean trackOnNow = AppUtils.isTrackingActive(getApplicationContext());
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("in.dorsanex.effortplus.WORK_INVITATION_RECEIVER"));

        int currentWorkOnSyncFrequency = prefs.getInt("workOnSyncFrequency", 5 * 60 * 1000);
        int currentWorkOffSyncFrequency = prefs.getInt("workOffSyncFrequency", 30 * 60 * 1000);

        if (trackOnNow != trackOn || currentWorkOnSyncFrequency != workOnSyncFrequency || currentWorkOffSyncFrequency != workOffSyncFrequency) {
            EffortApplication.rescheduleAlarms();
            // Stores the current tracking state, so the next sync compares against it.
            prefs.setString("trackOn", "" + trackOnNow);
        }

        String currentLocationProvider = prefs.getString("locationProvider");
        boolean currentStopTracksCapturing = prefs.getBoolean("stopTracksCapturing", false);

        // TextUtils.equals treats two nulls as equal, so a missing provider on both sides does not
        // restart tracking.
        if (!TextUtils.equals(locationProvider, currentLocationProvider) || currentStopTracksCapturing != stopTracksCapturing) {
            EffortApplication.restartLocationTracking();
        }

        // Recurring and web-deleted items are removed first, so the actionability and relevance
        // refresh only works on rows that remain; each refresh runs only when some works lack the
        // value.
        jobsDao.deleteRecurringJobs();
        workStore.deleteRecurringParents("Deleting because its a recurring work");
        routePlanStore.deleteRecurringSeries("Deleting because its a recurring job");
        workStore.deleteDeletedWorks("Deleting works which are deleted from web");
        List<Long> unactActionableWorks = workStore.getWorkIdsWithoutActionability();
        if (!unactActionableWorks.isEmpty()) {
            workStore.refreshActionabilityForWorks(unactActionableWorks);
        }
        List<Long> irrelevantWorks = workStore.getWorkIdsWithoutRelevance();
        if (!irrelevantWorks.isEmpty()) {
            workStore.refreshRelevanceForWorks(irrelevantWorks);
        }

        // The invitation status refresh runs only when this sync created or changed works or work
        // statuses, counted from syncStartTime.
        int addedWorks = workStore.countCreatedAfter(syncStartTime);
        int editedWorks = workStore.countModifiedAfter(syncStartTime);
        int addedWorksWithStatusChanges = workStore.countStatusesCreatedAfter(syncStartTime);
        int edtiedWorksWithStatusChanges = workStore.countStatusesBetween(syncStartTime);

        if (addedWorks > 0 || editedWorks > 0 || addedWorksWithStatusChanges > 0 || edtiedWorksWithStatusChanges > 0) {
            workStore.refreshInvitationStatus();
        }
        workStore.cleanUpCompletedStatuses("Deleting unwanted work after sync");
        // The visible employees map decides which shared and non-shared works are kept by the two
        // cleanups that follow.
        HashMap<Long, String> visibleEmployeeIds = workStore.getVisibleSpecEmployees();
        workStore.cleanUpNonSharedWorks("Deleting uninterested work after sync", visibleEmployeeIds, null);
        workStore.cleanUpSharedWorks("Deleting uninterested shared works after sync", visibleEmployeeIds, null);
        // Tree dirty flags are recomputed after all the deletions above, so they reflect the final
        // set of rows.
        jobsDao.updateTreeDirtyFlags();
        formDao.updateTreeDirty();
        routePlanStore.updateTreeDirtyFlags();
        workStore.refreshTreeDirty();
        AppUtils.updateWidgets(getApplicationContext());
        AppUtils.refreshReminders(getApplicationContext());
        AppUtils.scheduleAlarms(getApplicationContext());
        // clear the customer check-in if that customer was deleted
        Long checkInCustomerId = prefs.getLongOrNull("checkInCustomer");
        if (checkInCustomerId != null && customerStore.isDeleted(checkInCustomerId)) {
            prefs.setString("checkInCustomer", "");
            prefs.setString("checkInCustomerTime", "");
        }
        // A checkInWork of 0 means no work check-in; a checked-in work that is now rejected or
        // completed is checked out automatically.
        Long checkInWorkId = prefs.getLong("checkInWork", 0);
        if (checkInWorkId != null && checkInWorkId > 0) {
            if (workStore.isRejectedOrCompleted(checkInWorkId)) {
                AppUtils.checkOutFromWork(getApplicationContext(), null, false, true);
            }
        }
        // Cleanup events already sent to the server are removed; alarms are then scheduled once
        // more against the final state.
        cleanUpEventStore.deleteSynced();
        AppUtils.scheduleAlarms(getApplicationContext());
    }

    /**
     * Created when the service is built on the main thread, so its posts (toasts, theme restart)
     * run on the main Looper.
     */
    private Handler mainHandler = new Handler();
    private NetworkStatusDao syncStatusStore;

    /**
     * Closes the open outage record, if any, by marking it finalized; its end time stays at the
     * last failed probe.
     */
    private void markNetworkAvailable() {
        NetWorkStatus networkStatus = syncStatusStore.getNotFinalized();
        if (networkStatus != null) {
            networkStatus.setFinalized(true);
            syncStatusStore.save(networkStatus, null);
        }
    }

    /**
     * Builds the sync endpoint for the stored employee with auth params, capability flags, icon
     * sizes, the unsynced track count and Knox details. syncTime is left out until a first sync
     * has stored remoteSyncTime. Every call inserts a request row, and its id goes out as
     * syncRequestId; performSync reads that id back from the response's request URL to link the
     * logs.
     */
    private String buildSyncUrl() {
        String remoteSyncTimeStr = prefs.getString("remoteSyncTime");
        String formattedRemoteSyncTime = null;
        if (!TextUtils.isEmpty(remoteSyncTimeStr)) {
            formattedRemoteSyncTime = DateFormatter.toServerFormat(remoteSyncTimeStr);
        }
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/sync/compress/" + prefs.getString("employeeId"));
        AppUtils.addAuthParams(getApplicationContext(), builder, false);
        if (formattedRemoteSyncTime != null) {
            builder.appendQueryParameter("syncTime", formattedRemoteSyncTime);
        }
        builder.appendQueryParameter("isTimeZoneAware", "1");
        builder.appendQueryParameter("hasAutoComputeCapability", "1");
        builder.appendQueryParameter("approvalAware", "1");
        builder.appendQueryParameter("leaveApprovalAware", "1");
        builder.appendQueryParameter("stockAware", "1");

        int iconSizeSmall = AppUtils.getSmallIconSize(getApplicationContext());
        int iconSizeLarge = AppUtils.getLargeIconSize(getApplicationContext());
        builder.appendQueryParameter("iconWidthSmall", "" + iconSizeSmall);
        builder.appendQueryParameter("iconHeightSmall", "" + iconSizeSmall);
        builder.appendQueryParameter("iconWidthLarge", "" + iconSizeLarge);
        builder.appendQueryParameter("iconHeightLarge", "" + iconSizeLarge);
        builder.appendQueryParameter("unsyncedTrackCount", "" + locationsDao.countPendingUploadLocations());
        builder.appendQueryParameter("appId", "5");
        if (EffortApplication.getInstance().isKnoxEnabled()) {
            builder.appendQueryParameter("knoxEnabled", "true");
            builder.appendQueryParameter("knoxVersion", "" + EffortApplication.getInstance().getKnoxVersion());
        }
        SyncResponseRepository syncResponseRepository = SyncResponseRepository.getInstance(getApplicationContext());
        ContentValues valuesToPersist = new ContentValues();
        AppUtils.putValue(valuesToPersist, "req_time", DateUtils2.now());
        AppUtils.putValue(valuesToPersist, "last_sync_time", SettingsCache.getInstance(getApplicationContext()).getString("remoteSyncTime"));
        long requestId = syncResponseRepository.insertResponse(valuesToPersist);
        builder.appendQueryParameter("syncRequestId", "" + requestId);

        String syncUrl = builder.build().toString();
        return syncUrl;
    }

    /**
     * Init endpoint with auth params, plus override=1 when asked.
     */
    private String buildInitUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/init/");
        AppUtils.addAuthParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        String provisioningUrl = builder.build().toString();
        return provisioningUrl;
    }

    /**
     * OTP activation endpoint, built like the init URL.
     */
    private String buildOtpUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/init/otp/");
        AppUtils.addAuthParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        String activationUrl = builder.build().toString();
        return activationUrl;
    }

    /**
     * Username login endpoint, built like the init URL.
     */
    private String buildLoginUrl(boolean override) {
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/init/login");
        AppUtils.addAuthParams(getApplicationContext(), builder, false);
        if (override) {
            builder.appendQueryParameter("override", "1");
        }
        String loginUrl = builder.build().toString();
        return loginUrl;
    }

    /**
     * Called before each sync request and after applying downloaded data, so a failed attempt
     * still records its time.
     */
    public void saveLastAttemptedSyncTime() {
        String currentTimeStr = DateUtils2.now();
        prefs.setString("last_attempted_sync_time", currentTimeStr);
    }

    /**
     * Records network outages as NetWorkStatus rows. The probe is skipped unless an outage is open
     * or tracking is active. Any readable response counts as online, whatever its status. Example:
     * failed probes at 10:00 and 10:05 and a success at 10:10 give one record from 10:00 to 10:05,
     * marked finalized.
     */
    private void checkNetworkStatus() {
        if(syncStatusStore.getNotFinalized() == null &&
                !AppUtils.isTrackingActive(getApplicationContext())){
            return;
        }
        boolean hasNetwork = false;
        try {
            String networkStatusUrl = getString(R.string.network_track_url);
            ApiResponseStore debugLog = ApiResponseStore.getInstance(getApplicationContext());
            debugLog.saveResponse("network_status_request_url", networkStatusUrl);
            OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
            HttpUrl httpUrl = HttpUrl.parse(networkStatusUrl);
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .build();
            String json = httpClient.newCall(request).execute().body().string();
            hasNetwork = true;
            debugLog.saveResponse("network_status_response_ur", json);
        } catch (Throwable e) {
        }
        if (!hasNetwork) {
            NetWorkStatus networkStatus = syncStatusStore.getNotFinalized();
            // No open record means a new outage starts now, with start equal to end; an open one
            // only has its end moved forward.
            if (networkStatus == null) {
                networkStatus = new NetWorkStatus();
                networkStatus.setStartTime(new Date());
                networkStatus.setEndTime(new Date());
                networkStatus.setFinalized(false);
            } else {
                networkStatus.setEndTime(new Date());
            }
            syncStatusStore.save(networkStatus, null);
        } else {
            markNetworkAvailable();
        }
        return;
    }

    /**
     * Runs one sync pass and returns its message: "Synced successfully." on success, a failure
     * text, or null when sync is blocked or a quiet auto sync is skipped. It is synchronized with
     * applySyncResult on the service instance, so the two never process data at the same time.
     */
    private synchronized String performSync() {
        EffortApplication.log("sync_log: ", "performSync in thread: " + (syncThread == null ? null : syncThread.getId()));
        // Pending pref writes are flushed before the pending counts and settings below are read.
        prefs.flushPendingValues();

        if(AppUtils.isSyncBlocked(getApplicationContext())){
            return null;
        }

        // Only automatic syncs can be skipped: with stopAutoSync on and nothing pending, the pass
        // ends without a toast.
        if(!manualSync){
            int pendingItemCount = AppUtils.countPendingItems(getApplicationContext(),false);
            if(prefs.getBoolean("stopAutoSync",false) && pendingItemCount <= 0) {
                notifyOnError = false;
                return null;
            }
        }

        try {
            AppUtils.setMainHandler(getApplicationContext(), mainHandler);
            boolean syncDatabaseExists = AppUtils.fileExists(AppUtils.getSyncDatabasePath(getApplicationContext()));
            boolean syncArchiveExists = AppUtils.fileExists(AppUtils.getSyncArchivePath(getApplicationContext()) + ".zip");
            // On a full sync the customer visited flags and view are reset first, unless the
            // server asked for all mapped customers to be sent.
            if (fullSync && (prefs.getInt("sendAllMappedCustomersInSync", 0) != 1)) {
                customerStore.resetVisitedFlags();
                customerStore.createCustomersView();
            }
            // A downloaded database and archive left from an earlier run are applied before a new
            // request, unless this is a full sync; otherwise any leftover sync data is deleted and
            // the progress prefs are reset.
            if (syncDatabaseExists && syncArchiveExists && !fullSync) {
                applySyncResult(null);

            } else {
                String syncDataPath = AppUtils.getSyncDataDirectory(getApplicationContext());
                AppUtils.deleteSyncData(getApplicationContext(), syncDataPath);
                prefs.setString("sync_percentage", "-1");
                prefs.setString("sync_process_message", "");
            }
            // Local work done before contacting the server: timed-out locations are finalized,
            // pending events uploaded, state refreshed, the SIM checked and the SMS job queued.
            locationsDao.finalizeTimedOutLocationsNow();
            AppUtils.uploadPendingEvents(getApplicationContext());
            AppUtils.uploadPendingEvents(getApplicationContext());
            AppUtils.refreshSyncState(getApplicationContext());
            AppUtils.checkSimChange(getApplicationContext());
            Intent smsSendIntent = new Intent(getApplicationContext(), BackgroundSmsSendService.class);
            BackgroundSmsSendService.enqueueSend(getApplicationContext(), smsSendIntent);
            // These snapshots must be taken before the response changes the prefs;
            // updateSyncPreferences and the theme check in finally compare against them.
            workOnSyncFrequency = prefs.getInt("workOnSyncFrequency", 5 * 60 * 1000);
            workOffSyncFrequency = prefs.getInt("workOffSyncFrequency", 30 * 60 * 1000);
            locationProvider = prefs.getString("locationProvider");
            stopTracksCapturing = prefs.getBoolean("stopTracksCapturing", false);
            remoteThemeColor = prefs.getString("remoteThemeColor", "Default");
            // Resets the message so a success set while applying leftover data does not count as
            // this request's outcome.
            syncStatusMessage = "Sync status unknown.";

            String syncUrl = buildSyncUrl();
            AppUtils.showSyncProgress("Initiating Sync...", getApplicationContext(), false);
            OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
            SyncRequestBuilder syncRequestBuilder = new SyncRequestBuilder(getApplicationContext());
            String syncRequestJson = syncRequestBuilder.buildRequestJson();

            // A settings-triggered fetch sends the settings-only request body; run() sets the flag
            // back to "false" after a successful pass.
            boolean synDataFormSettings = prefs.getBoolean("fetchFromCloudFromSettingsTriggered", false);
            if(synDataFormSettings){
                syncRequestJson =  syncRequestBuilder.buildSettingsFetchJson();
            }

            String encodedUrl = AppUtils.resolveUrl(syncUrl, syncRequestJson);
            ApiResponseStore debugLog = ApiResponseStore.getInstance(getApplicationContext());
            debugLog.saveResponse("sync_request_url", encodedUrl);
            RequestBody requestBody = RequestBody
                    .create(JSON_MEDIA_TYPE, syncRequestJson);
            // OkHttp adds and decodes gzip itself only when the caller sets no Accept-Encoding;
            // with "identity" the server is asked for an uncompressed body, which is read as it
            // comes.
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(HttpUrl.parse(encodedUrl))
                    .header("Accept-Encoding", "identity")
                    .build();
            debugLog.saveResponse("sync_request_json", syncRequestJson);
            saveLastAttemptedSyncTime();
            Response response = httpClient.newCall(request).execute();
            // On 200 the network is marked as available. A "type: SQLITE" header means the body is
            // a data file: it is downloaded and applied, with a null builder for a settings fetch.
            // If the download fails, the message stays at the unknown sentinel, which run() treats
            // as not synced.
            if (response.code() == 200) {
                markNetworkAvailable();
                if (TextUtils.equals("SQLITE", response.header("type"))) {
                    AppUtils.showSyncProgress("Downloading data...", getApplicationContext(), false);
                    if (AppUtils.downloadSyncData(getApplicationContext(), response)) {
                        AppUtils.showSyncProgress("Download finished...", getApplicationContext(), false);
                        if(synDataFormSettings){
                            applySyncResult(null);
                        } else {
                            applySyncResult(syncRequestBuilder);
                        }
                    }
                } else {
                    AppUtils.showSyncProgress("Processing...", getApplicationContext(), false);
                    String json = response.body().string();
                    debugLog.saveResponse("sync_response_json", json);
                    JobAlarmDao jobAlarmDao = new JobAlarmDao(getApplicationContext());
                    // On a JSON response processResponse applies the data, and the raw response is
                    // logged under the syncRequestId taken from the request URL.
                    boolean success = jobAlarmDao.processResponse(json, syncRequestBuilder);
                    String syncRequestId = response.request().url().queryParameter("syncRequestId");
                    jobAlarmDao.saveResponseLog(getApplicationContext(), json, syncRequestId);
                    // On failure the body is read as an init response only to set the message and
                    // error fields; the returned boolean is ignored.
                    if(!success) {
                        SyncResponse init = SyncResponse.parse(json);
                        applyLoginResponse(init);
                    }
                    if (success) {
                        prefs.setString("isEmployeeInactive", "false");
                        syncStatusMessage = "Synced successfully.";
                        // updateSyncPreferences runs before the new sync times and first-sync
                        // markers are stored, because its alarm checks need the old values.
                        updateSyncPreferences(syncRequestBuilder);
                        prefs.setString("localSyncTime", DateUtils2.formatDate(jobAlarmDao.getLocalSyncTime()));
                        prefs.setString("remoteSyncTime", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
                        prefs.setString("remoteSyncTimeFlagForFourceSync", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
                        prefs.setString("firstSyncTimeAfterInstalled", "firstSyncDoneAfterInstallation");
                        prefs.setString("firstSyncTimeAfterUpgrade", "firstSyncDoneAfterUpgrade");
                        prefs.setString("serverCurrentTime", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
                        prefs.setString("supportMultiLanguage", jobAlarmDao.getSupportMultiLanguage());
                        AppUtils.applyServerTime(prefs, jobAlarmDao.getRemoteSyncTime(), getApplicationContext());
                        AppUtils.onSyncSucceeded(getApplicationContext());
                    }
                }
            } else {
                // A non-200 status is logged with its code and the response is closed unread; the
                // outage tracking is not touched.
                JobAlarmDao jobAlarmDao = new JobAlarmDao(getApplicationContext());
                String syncRequestId = response.request().url().queryParameter("syncRequestId");
                jobAlarmDao.saveFailedResponseLog(getApplicationContext(), syncRequestId, String.valueOf(response.code()));
                response.close();
                syncStatusMessage = "Sync failed, unexpected response from cloud.";
            }
            AppUtils.notifySyncFinished(EffortApplication.getInstance().getApplicationContext());
        } catch (android.database.sqlite.SQLiteException e) {
            EffortApplication.logError("SyncService", "SQLiteException: unable to open database");
            syncStatusMessage = "Sync failed, due to database exception.";
        } catch (MalformedURLException e) {
            syncStatusMessage = "Sync failed, due to bad URL.";
        } catch (IOException e) {
            // An SSL failure sets code 1001 and is reported without probing the network; any other
            // IOException is treated as a connectivity loss.
            if (e instanceof SSLException) {
                syncStatusMessage = "Certificate has been expired,please contact Example support team <+10000000000>";
                errorCode = "1001";
            } else {
                checkNetworkStatus();
                Intent intent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
                intent.putExtra("error", getResources().getString(R.string.network_not_available));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                syncStatusMessage = "Sync failed, due to network error.";
                // The connectivity notification is shown only when the device should be online,
                // the last successful sync is over 30 minutes old or missing, and the last notice
                // is over 30 minutes old. Example: last sync at 10:00, last notice at 10:20, now
                // 10:45 gives 25 minutes since the notice, so nothing is shown.
                boolean shouldBeOnline = AppUtils.isWorkingTime(getApplicationContext()) || AppUtils.isTrackingActive(getApplicationContext());
                if (shouldBeOnline) {
                    boolean lastTimeSyncTimedOut = prefs.getString("localSyncTime") == null || (System.currentTimeMillis() - DateUtils2.parseDate(prefs.getString("localSyncTime")).getTime() > 30 * 60 * 1000);
                    Long lastNotificationTime = prefs.getLongOrNull("lastMobileDataNotificationShownAtMillis");
                    boolean showNotification = (lastNotificationTime == null) ||
                            (System.currentTimeMillis() - prefs.getLong("lastMobileDataNotificationShownAtMillis", 0) > 30 * 60 * 1000);
                    if (showNotification && lastTimeSyncTimedOut) {
                        AppUtils.showConnectivityNotification(getApplicationContext(), "No active internet connection found. Please make sure you are connected to cellular network and your mobile data is turned on.");
                        prefs.setString("lastMobileDataNotificationShownAtMillis", "" + System.currentTimeMillis());
                    }
                }
            }
        } catch (JSONException e) {
        } catch (Throwable t) {
            EffortApplication.log("SyncService", "Caught throwable in perform sync: " + t.toString());
        }finally {
            AppUtils.dismissSyncProgress(getApplicationContext());
            AppUtils.updateWidgets(getApplicationContext());
            // enableAggressiveSync follows whether items are still pending, and alarms are
            // rescheduled only when that value flips. Example: false before and 3 items pending
            // gives true, so alarms are rescheduled.
            if (prefs.getBoolean("agressiveSyncForPendingItems", false)) {
                int pendingItemCount = AppUtils.countPendingItems(getApplicationContext(), false);
                boolean oldSetting = prefs.getBoolean("enableAggressiveSync", false);
                prefs.setString("enableAggressiveSync", (pendingItemCount > 0) ? "true" : "false");
                if ((oldSetting && !prefs.getBoolean("enableAggressiveSync", false)) || (!oldSetting && prefs.getBoolean("enableAggressiveSync", false))) {
                    EffortApplication.rescheduleAlarms();
                }
            }
            // The track upload service starts after every attempt, successful or not, and is told
            // whether this was a manual sync.
            Intent sendTracksIntent = new Intent(SyncService.this, SendTracksService.class);
            sendTracksIntent.putExtra("manualSync", manualSync);
            SendTracksService.start(getApplicationContext(), sendTracksIntent);
            prefs.setString("sync_percentage", "-1");
            prefs.setString("sync_process_message", "");

            final String newThemeColor = prefs.getString("remoteThemeColor", "Default");
            // A color that differs from the pre-request snapshot, ignoring case, resets the theme
            // and restarts the app at the splash screen in a new task.
            if (remoteThemeColor != null && newThemeColor != null && !remoteThemeColor.equalsIgnoreCase(newThemeColor)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Applying new Theme. Please wait...", Toast.LENGTH_LONG).show();
                        EffortApplication.getInstance().resetTheme();
                        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        System.gc();
                        startActivity(intent);

                    }
                });
            }
        }
        // After every pass, even a failed one, prefs are flushed and the customers view is rebuilt
        // with reset visited flags.
        prefs.flushPendingValues();
        customerStore.resetVisitedFlags();
        customerStore.createCustomersView();
        return syncStatusMessage;
    }

    /**
     * Processes a downloaded sync database that prepare has set up. requestBuilder is null when
     * leftover data or a settings fetch is applied. On success it writes the same sync times and
     * markers as the JSON path, and a failure to apply the server time is ignored here.
     */
    private synchronized void applySyncResult(SyncRequestBuilder requestBuilder){
        JobAlarmDao jobAlarmDao = new JobAlarmDao(getApplicationContext());
        AppUtils.showSyncProgress("Processing..", getApplicationContext(), false);
        jobAlarmDao.prepare(getApplicationContext());
        boolean success = jobAlarmDao.processDownloadedData(getApplicationContext(), requestBuilder);
        saveLastAttemptedSyncTime();
        AppUtils.refreshSyncState(getApplicationContext());

        if (success) {
            prefs.setString("isEmployeeInactive", "false");
            syncStatusMessage = "Synced successfully.";
            // As in the JSON path, this runs before the new sync times are stored, so the
            // first-sync alarm checks see the old values.
            updateSyncPreferences(requestBuilder);
            prefs.setString("localSyncTime", DateUtils2.formatDate(jobAlarmDao.getLocalSyncTime()));
            prefs.setString("remoteSyncTime", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
            prefs.setString("remoteSyncTimeFlagForFourceSync", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
            prefs.setString("firstSyncTimeAfterInstalled", "firstSyncDoneAfterInstallation");
            prefs.setString("firstSyncTimeAfterUpgrade", "firstSyncDoneAfterUpgrade");
            prefs.setString("serverCurrentTime", DateUtils2.formatDate(jobAlarmDao.getRemoteSyncTime()));
            prefs.setString("supportMultiLanguage", jobAlarmDao.getSupportMultiLanguage());
            try {
                AppUtils.applyServerTime(prefs, jobAlarmDao.getRemoteSyncTime(), getApplicationContext());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the current Firebase token every time. It returns the token only when it is non-empty
     * and the app version matches the stored gcm_app_version, and returns "" on a version
     * mismatch, so the caller stores the token again.
     */
    private String getToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        prefs.setString("fcm_registration_id", token);
        if (TextUtils.isEmpty(token)) {
            return token;
        }
        String packageVersion = AppUtils.getAppVersion(getApplicationContext());
        String packageVersionStored = prefs.getString("gcm_app_version");
        if (!TextUtils.equals(packageVersion, packageVersionStored)) {
            return "";
        }
        return token;
    }

}
