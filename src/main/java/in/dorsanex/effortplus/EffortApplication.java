package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CheckInLocation;

/**
 * The application: app-wide state the screens read (theme, visibility), the sync and track alarms,
 * location tracking, and the shared Play services client used for form location capture.
 */
public class EffortApplication extends Application
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public enum ValidationResult {Invalid, ValidWithData, ValidWithoutData}

    private static final String TAG = "EffortApplication";
    private static EffortApplication instance;

    /** Theme name the screens style themselves by; never null. */
    public static String appTheme = "Default";
    public static boolean syncStarted;
    public static GoogleApiClient googleApiClient;

    private static boolean activityVisible;
    private static boolean chatVisible;
    private static boolean mpinVerified;
    private static String pendingActivity;
    private static String currentScreen;
    private int signalStrength = -1;

    public static EffortApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applyTheme();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // WakeAlarmsService re-sends overdue alarms, SyncService announces invitations and the form location
        // service answers a manual nearby request locally.
        lbm.registerReceiver(new TrackAlarmReceiver(), new IntentFilter("ACTION_TRACK_ALARM"));
        lbm.registerReceiver(new SyncAlarmReceiver(), new IntentFilter("ACTION_SYNC_ALARM"));
        lbm.registerReceiver(new WorkInvitationReceiver(), new IntentFilter("in.dorsanex.effortplus.WORK_INVITATION_RECEIVER"));
        lbm.registerReceiver(new FetchNearbyCustomersService.ManualFixReceiver(), new IntentFilter("in.dorsanex.effortplus.FETCH_NEARBY_MANNUAL_DONE"));
        // A form's location row from LocationCaptureServiceForForm, kept (in place of the one still waiting for a
        // fix) until LocationUpdateServiceForForm fills it; a manual nearby request's row (purpose 17) has no form.
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CheckInLocation row = (CheckInLocation) intent.getSerializableExtra("formLocation");
                CheckInLocation pending = row.getLocalFormId() == null ? null
                        : LocationsDao.getInstance(context).getLatestLocationForPurpose(row.getPurpose(), row.getLocalFormId());
                if (pending != null && !pending.hasLocation()) row.setId(pending.getId());
                LocationsDao.getInstance(context).saveLocation(row);
                // A manual nearby request the capture already gave a last known fix starts no receiver, so no
                // later fix answers it: it is answered with that fix, as LocationUpdateServiceForForm answers one.
                android.location.Location fix = Integer.valueOf(17).equals(row.getPurpose()) ? row.toLocation() : null;
                if (fix != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.dorsanex.effortplus.FETCH_NEARBY_MANNUAL_DONE")
                            .putExtra("latitude", fix.getLatitude()).putExtra("longitude", fix.getLongitude()));
                }
            }
        }, new IntentFilter("in.dorsanex.effortplus.LOCATION_SAVE"));
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength strength) {
                    int asu = strength.getGsmSignalStrength();
                    signalStrength = asu == 99 ? -1 : asu;
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /** Last GSM signal strength in ASU, -1 when unknown. */
    public int getSignalStrength() {
        return signalStrength;
    }

    // ---- theme ----

    /** The locally chosen theme wins over the one the server sends. */
    public void applyTheme() {
        SettingsCache settings = SettingsCache.getInstance(this);
        String theme = settings.getString("LocalThemeColor");
        if (TextUtils.isEmpty(theme)) {
            theme = settings.getString("remoteThemeColor", "Default");
        }
        appTheme = TextUtils.isEmpty(theme) ? "Default" : theme;
    }

    /** A theme changed by the server replaces the local choice. */
    public void resetTheme() {
        SettingsCache.getInstance(this).setString("LocalThemeColor", "");
        applyTheme();
    }

    // ---- Knox licence ----

    public boolean isKnoxEnabled() {
        return SettingsCache.getInstance(this).getBoolean("elmLicenseEnabled", false);
    }

    /** The device's Knox version as the system reports it, "" on devices without Knox. */
    public String getKnoxVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            return (String) props.getMethod("get", String.class, String.class).invoke(null, "ro.config.knox", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** The licence lets sync report the device as Knox enabled; a sync tells the server now. */
    public void onLicenseActivated() {
        AppUtils.triggerSync(this);
    }

    // ---- screens ----

    public static void activityResumed() {
        activityVisible = true;
        // MPIN gate: a stored PIN must be entered once per process before the screens are used; any
        // screen that resumes while the check is pending raises the MPIN screen again.
        if (instance != null && !mpinVerified
                && !TextUtils.isEmpty(SettingsCache.getInstance(instance).getString("mPin"))) {
            pendingActivity = MPinActivity.class.getName();
            instance.startActivity(new Intent(instance, MPinActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void activityPaused(Activity activity) {
        activityVisible = false;
    }

    public static boolean isInForeground() {
        return activityVisible;
    }

    public static void setChatVisible(boolean visible) {
        chatVisible = visible;
    }

    public static void setCurrentScreen(String screen) {
        currentScreen = screen;
    }

    public static void setPendingActivity(String activity) {
        pendingActivity = activity;
    }

    public static void setMpinVerified(boolean verified) {
        mpinVerified = verified;
    }

    // ---- sync, alarms and tracking ----

    /** Starts the periodic sync and syncs once now. */
    public void startSync() {
        syncStarted = true;
        restartSyncAlarm();
        AppUtils.triggerSync(this);
    }

    /** AlarmManager repeats no more often than once a minute. */
    public static long getSyncFrequencyMillis(long frequencyMillis) {
        return Math.max(frequencyMillis, 60000L);
    }

    public static void restartSyncAlarm() {
        long interval = getSyncFrequencyMillis(AppUtils.getSyncFrequency(instance));
        setRepeatingAlarm(SyncAlarmReceiver.class, interval);
    }

    public static void restartTrackAlarm() {
        long interval = Math.max(SettingsCache.getInstance(instance).getLong("trackFrequency", 10 * 60000L), 60000L);
        setRepeatingAlarm(TrackAlarmReceiver.class, interval);
    }

    private static void setRepeatingAlarm(Class<?> receiver, long interval) {
        AlarmManager am = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(instance, 0, new Intent(instance, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
    }

    public static void rescheduleAlarms() {
        restartSyncAlarm();
        restartTrackAlarm();
    }

    /** Alarms and tracking as the current settings want them (app start, boot). */
    public static void refreshServices() {
        rescheduleAlarms();
        startLocationTracking();
    }

    /** Keeps the wake service running while tracking is on; the track alarm drives the captures. */
    public static void startLocationTracking() {
        if (!AppUtils.isTrackingEnabled(instance)) {
            return;
        }
        restartTrackAlarm();
        Intent wake = new Intent(instance, WakeAlarmsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.startForegroundService(wake);
        } else {
            instance.startService(wake);
        }
    }

    /** The track alarm stays so that TrackAlarmReceiver sees tracking being switched on again. */
    public static void stopLocationTracking() {
        instance.stopService(new Intent(instance, WakeAlarmsService.class));
        instance.stopService(new Intent(instance, LocationCaptureService.class));
        LocationCaptureService.stopReceivers(instance);
    }

    public static void restartLocationTracking() {
        stopLocationTracking();
        startLocationTracking();
    }

    /** WorkInvitationReceiver decides whether invitations are due for a notification. */
    public static void notifyWorkInvitations() {
        LocalBroadcastManager.getInstance(instance)
                .sendBroadcast(new Intent("in.dorsanex.effortplus.WORK_INVITATION_RECEIVER"));
    }

    /** A CPU lock, and a lock that wakes the device so location fixes keep coming. */
    public static Pair<PowerManager.WakeLock, PowerManager.WakeLock> acquireWakeLocks(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "effort:cpu");
        PowerManager.WakeLock wake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "effort:wake");
        cpu.acquire();
        wake.acquire();
        return new Pair<>(cpu, wake);
    }

    public static void releaseWakeLocks(Pair<PowerManager.WakeLock, PowerManager.WakeLock> locks) {
        if (locks == null) {
            return;
        }
        if (locks.first != null && locks.first.isHeld()) {
            locks.first.release();
        }
        if (locks.second != null && locks.second.isHeld()) {
            locks.second.release();
        }
    }

    // ---- Play services client of LocationCaptureServiceForForm ----

    /** Fused fixes for forms go to FusedReceiver; request code 5 as in its stop. */
    @Override
    public void onConnected(Bundle bundle) {
        Intent intent = new Intent(this, FusedReceiver.class);
        intent.putExtra(LocationCaptureServiceForForm.purposeFormKey, true);
        PendingIntent pi = PendingIntent.getBroadcast(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest request = LocationRequest.create().setInterval(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pi);
        } catch (SecurityException e) {
            logError(TAG, "No location permission: " + e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        logError(TAG, "Play services connection failed: " + result.getErrorCode());
    }

    // ---- logging ----

    public static void log(String tag, String message) {
        Log.d(tag, "" + message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, "" + message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, "" + message);
    }
}
