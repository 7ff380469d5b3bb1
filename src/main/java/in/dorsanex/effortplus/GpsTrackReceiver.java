/*
 * Handles location-update broadcasts that carry a Location under KEY_LOCATION_CHANGED; broadcasts
 * without that extra do nothing past the guards. After the same launched-once and
 * configuration-downloaded checks used elsewhere, it also skips work while SyncService reports an
 * active lifecycle and auto sync is on. A delivered location is recorded through
 * AppUtils.recordLocationSample, and a sync starts when LocationsDao reports dirty locations. A
 * null location, with at least one provider on, either requests another update or, after repeated
 * recent misses, posts a help notification. Any throwable is logged instead of propagated.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class GpsTrackReceiver extends BroadcastReceiver {

    /**
     * Overwritten from LocationsDao on each null-location broadcast rather than accumulated across
     * broadcasts.
     */
    private int failureCount = 0;
    /**
     * Parsed from the "locationProvider" setting, falling back to "3"; a non-numeric value makes
     * parseInt throw, which the outer catch logs.
     */
    private int providerType;
    private LocationManager locationManager;
    private SettingsCache preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean launchedOnce = AppUtils.hasData(EffortProvider.LAUNCHED_ONCE, context);
        boolean configurationDownloaded = AppUtils.hasData(EffortProvider.CONFIGURATION_DOWNLOADED, context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        // Fetched before the guard, so the field is set even when the broadcast is ignored.
        preferences = SettingsCache.getInstance(context);
        if(!launchedOnce || !configurationDownloaded) {
            return;
        }
        EffortApplication.log("GpsTrackReceiver", "In onReceive.");
        try {
            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                // While the sync lifecycle is active with auto sync enabled, the location is
                // neither recorded nor used to trigger a sync here.
                if(SyncService.isLifecycleActive() && AppUtils.isAutoSyncEnabled(context.getApplicationContext())) {
                    return;
                }
                EffortApplication.log("GpsTrackReceiver", "Has location extra.");
                Location location = (Location) intent
                        .getParcelableExtra(
                                LocationManager.KEY_LOCATION_CHANGED);
                EffortApplication.log("wakeservice", "gps track reciever " + location );
                if(location == null) {
                    providerType = Integer.parseInt(preferences.getString("locationProvider", "3"));
                    // No location: request a new update, or show help after repeated misses
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean localGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean localNetworkProviderEnabled = locationManager .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // With both providers off, neither a retry nor the notification happens; the
                    // method only logs and returns.
                    if(localGpsProviderEnabled || localNetworkProviderEnabled ) {
                        failureCount = locationsDao.countRecentLocationsMissingFix(providerType);
                        // The count comes from stored locations for this provider type: with 2
                        // recent misses a new update is requested, and at 3 or more the
                        // notification replaces the request.
                        if(failureCount >= 3 ) {
                            String message = context.getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device";
                            AppUtils.showLocationCaptureFailedNotification(context, message );
                        }else {
                            AppUtils.requestLocationUpdate(context);
                        }
                    }
                    EffortApplication.log("GpsTrackReceiver", "Location is null. Not doing further processing.");
                    return;
                }
                // Recording happens before the dirty check so that the new sample can itself make
                // the check true and start a sync.
                AppUtils.recordLocationSample(context.getApplicationContext(), location, true, 1, null, null);
                //Sync only if dirty locations are available
                if(locationsDao.hasDirtyLocationsForIds()) {
                    EffortApplication.log("sync_log: ","SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                    AppUtils.startSync(context);
                }
            }
        } catch (Throwable t) {
            EffortApplication.log("GpsTrackReceiver", "Caught throwable: " + t.toString());
        }
    }


}
