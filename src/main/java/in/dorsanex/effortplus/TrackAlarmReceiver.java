/*
 * Runs on each tracking alarm and decides whether to start a location capture pass. It skips the
 * pass when the content provider is unreachable, when a database transaction or a sync is in
 * progress, when tracking is off, or when the previous accepted alarm was less than the track
 * frequency ago. When it proceeds, it stamps the alarm time and shows or clears a capture-failure
 * notification based on the count of recent fixless locations. It also stops a capture that has
 * run too long, starts LocationCaptureService, and connects the shared fused-location client when
 * that provider is selected. Any failure inside the main block is caught and logged.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;

public class TrackAlarmReceiver extends BroadcastReceiver {
    LocationsDao locationsDao;
    SettingsCache preferences;
    private LocationManager locationManager;
    /**
     * Numeric provider id parsed from the "locationProvider" preference and handed to the DAO's
     * missing-fix count.
     */
    private int locationProvider;
    private int captureErrors = 0;
    /**
     * Static, so the last seen tracking state outlives this receiver instance; a change from false
     * to true starts location tracking.
     */
    static boolean trackingEnabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        EffortApplication.logInfo("TrackAlarmReceiver", "TrackAlarmReceived");
        // Runs before any of the early returns below, so the alarm flag is cleared even when this
        // alarm is skipped.
        AppUtils.setAlarmFlag(context, "TrackAlarmReceiver", false);

        boolean trackAllowed = AppUtils.isUriAccessible(EffortProvider.CONTENT_URI, context);
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper db = cacheManager.getCacheAlternate();
        // A pass is skipped while the cache database is inside a transaction or while a sync
        // lifecycle is active. With encryption the cipher database is checked, otherwise the plain
        // one.
        if (AppUtils.isEncryptionEnabled()) {
            if (db.getCipherDatabase().inTransaction() || SyncService.isLifecycleActive()) {
                return;
            }
        } else {
            if (db.getPlainDatabase().inTransaction()) {
                return;
            }
            if (SyncService.isLifecycleActive()) return;
        }

        if (trackAllowed) {
            try {
                locationsDao = LocationsDao.getInstance(context);
                preferences = SettingsCache.getInstance(context);
                boolean trackEnabled = AppUtils.isTrackingEnabled(context.getApplicationContext());
                // When tracking is off, tracking is stopped and nothing else runs; the static flag
                // keeps its earlier value.
                if (!trackEnabled) {
                    EffortApplication.stopLocationTracking();
                    return;
                }

                // Inside this block trackEnabled is always true, so tracking is started only when
                // the static flag was false, for example on the first enabled alarm after the
                // process starts.
                if (trackingEnabled != trackEnabled) {
                    EffortApplication.startLocationTracking();

                }
                trackingEnabled = trackEnabled;
                // Throttle window in milliseconds, 10 * 60000 = 600000 (ten minutes) by default.
                // Example: a last accepted alarm 4 minutes ago gives 240000 < 600000, so this
                // alarm returns. With no stored time the check is skipped and the pass runs.
                long trackFrequency = preferences.getLong("trackFrequency", 10 * 60000);
                Date lastAlarmDate = preferences.getDate("lastAlarmTime",null);
                long differencemillis = 0;
                if(lastAlarmDate!=null){
                    differencemillis = System.currentTimeMillis() - lastAlarmDate.getTime();
                    if(differencemillis<trackFrequency){
                        return;
                    }
                }
                // The stamp is written before the rest of the pass, so the next alarms are
                // throttled even if a later step throws.
                SettingsCache.getInstance(context.getApplicationContext()).setString("lastAlarmTime", DateUtils2.now());
                boolean showTrackNotification = AppUtils.isTrackRunning(context.getApplicationContext());
                String trackProvider = preferences.getString("locationProvider", "3");
                // A non-numeric stored value throws here and ends the pass through the catch
                // below.
                locationProvider = Integer.parseInt(trackProvider);

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // The failure notification is updated only while GPS or network location is
                // enabled; with both off it is left as it is.
                if (isGPSEnabled || isNetworkEnabled) {
                    captureErrors = locationsDao.countRecentLocationsMissingFix(locationProvider);
                    // Three or more recent locations without a fix for the chosen provider show
                    // the diagnostic notification; fewer cancel it.
                    if (captureErrors >= 3) {
                        String diagnosticMessage = context.getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device";


                        AppUtils.showLocationCaptureFailedNotification(context, diagnosticMessage);

                    } else {
                        AppUtils.cancelLocationCaptureFailedNotification(context);
                    }
                }
                if (showTrackNotification) {
                    Long trackStartTime = preferences.getLongOrNull("trackStartedAtMillis");
                    if (trackStartTime != null) {
                        long trackDuration = System.currentTimeMillis() - trackStartTime;
                        // Example with the default frequency: a capture started 25 minutes ago
                        // exceeds 2 * 600000 = 1200000 ms, so the service is stopped and tracking
                        // is restarted or stopped.
                        if (trackDuration > (2 * trackFrequency)) {
                            // Track has been running for 2x the expected frequency, something wrong
                            // We will try to kill the service and restart it.
                            Intent capture = new Intent(context.getApplicationContext(), LocationCaptureService.class);
                            context.getApplicationContext().stopService(capture);
                            // pretend the service is not running
                            preferences.setString("trackStartedAtMillis", "");
                            // After the forced stop, shouldResumeTracking decides whether tracking
                            // starts again or stays stopped.
                            if (AppUtils.shouldResumeTracking(preferences)) {
                                EffortApplication.startLocationTracking();
                            } else {
                                EffortApplication.stopLocationTracking();
                            }
                        }
                    }
                }
                Context targetContext = context.getApplicationContext();

                Intent capture = new Intent(targetContext, LocationCaptureService.class);
                // From Android O the service is started in the foreground unless
                // isEffortTaskRunning reports true; in every other case a plain startService is
                // used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppUtils.isEffortTaskRunning(targetContext)) {
                    targetContext.startForegroundService(capture);
                } else {
                    targetContext.startService(capture);
                }
                boolean googleApiRequired = AppUtils.isFusedProviderSelected(SettingsCache.getInstance(context.getApplicationContext()));

                if(googleApiRequired){
                 // The fused client is a static field on FusedTrackClientHandler, built once and
                 // reused by later alarms, with the handler receiving its connection callbacks.
                 if (FusedTrackClientHandler.googleApiClient == null) {
                            FusedTrackClientHandler.googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks(FusedTrackClientHandler.getInstance(context.getApplicationContext())).addOnConnectionFailedListener(FusedTrackClientHandler.getInstance(context.getApplicationContext())).build();
                }
                // Connects only when the client is not already connected; the handler's callbacks
                // take over after the connection is made.
                if (FusedTrackClientHandler.googleApiClient != null && !FusedTrackClientHandler.googleApiClient.isConnected()) {
                      FusedTrackClientHandler.googleApiClient.connect();
                      return;
                  }
                }
            } catch (Throwable e) {
                // Any Throwable, runtime errors included, is logged and swallowed here, so it
                // never leaves onReceive.
                EffortApplication.logInfo("TrackAlarmReceiver", "Caught throwable: " + e.toString());
            }
        }
    }
}
