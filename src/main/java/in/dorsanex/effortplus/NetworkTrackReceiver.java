/*
 * Receives location broadcasts and, when both the service and tracking settings are on, records
 * the delivered location and starts a sync if LocationsDao still holds dirty locations. Broadcasts
 * are dropped while the sync service lifecycle is active and the network is available. A broadcast
 * whose "location" extra is null counts as a failed fix. In that case, if GPS or network location
 * is enabled, the number of recent fixless locations decides between a troubleshooting
 * notification and a request for a fresh location update.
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

/**
 * Broadcast receiver is waiting for an intent. Incoming intent is then processed.
 */
public class NetworkTrackReceiver extends BroadcastReceiver {
    private LocationManager locationManager;
    private SettingsCache prefs;

    /**
     * Both values are reassigned from preferences and the DAO on each null-location broadcast
     * before use, so no count carries over between calls.
     */
    private int locationProviderType;
    private int locationFailureCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean trackingEnabled = AppUtils.isSettingEnabled(EffortProvider.SERVICE_SETTING, context);
        boolean locationEnabled = AppUtils.isSettingEnabled(EffortProvider.TRACKING_SETTING, context);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        // prefs is assigned on every broadcast, before the settings check can return.
        this.prefs = SettingsCache.getInstance(context);

        if (!trackingEnabled || !locationEnabled) {
            return;
        }
        EffortApplication.log("NetworkTrackReceiver", "In onReceive.");
        try {
            if (intent.hasExtra("location") ) {
                // While SyncService's lifecycle is active and the network is reachable, the
                // location is not recorded here at all.
                if(SyncService.isLifecycleActive() && AppUtils.isNetworkAvailable(context.getApplicationContext())){
                    return;
                }
                EffortApplication.log("NetworkTrackReceiver", "Has location extra.");
                Location location = (Location) intent.getParcelableExtra("location");
                EffortApplication.log("wakeservice", "network track reciever " + location);
                if (location == null) {
                    // The provider preference is stored as a string and defaults to "3"; a
                    // non-numeric value throws here and the catch logs it.
                    locationProviderType = Integer.parseInt(prefs.getString("locationProvider", "3"));
                    locationManager = (LocationManager) context
                            .getSystemService(context.LOCATION_SERVICE);
                    boolean gpsNetEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // With both GPS and network providers disabled, nothing is requested or shown;
                    // the receiver only logs and returns.
                    if (gpsNetEnabled || networkNetEnabled) {
                        locationFailureCount = locationsDao.countRecentLocationsMissingFix(locationProviderType);
                        // Three or more recent fixless locations for this provider type show the
                        // notification instead of another request; with a count of 2 a new update
                        // is requested.
                        if(locationFailureCount >= 3){
                            String appName = context.getResources().getString(R.string.app_name);
                            String locationAlertMessage = appName+" App couldn't capture the device location. Please follow the basic steps.\n";
                            locationAlertMessage += "1. Check if the location is getting captured in another app, like Google Maps. \n";
                            locationAlertMessage += "2. Turn off location services and turn it on\n";
                            locationAlertMessage += "3. Turn off location services and turn it on from outdoors\n";
                            locationAlertMessage += "4. Restart the device";
                            AppUtils.showLocationCaptureFailedNotification(context, locationAlertMessage);
                        }
                        else {
                            AppUtils.requestLocationUpdate(context);
                        }
                    }
                    EffortApplication.log("NetworkTrackReceiver", "Location is null. Not doing further processing.");
                    return;
                }
                AppUtils.recordLocationSample(context.getApplicationContext(), location, true, 1 , null, null);
                // A sync starts only when LocationsDao reports dirty location rows; otherwise no
                // sync is started from this receiver.
                boolean dirtyLocationService = locationsDao.hasDirtyLocationsForIds();
                if(dirtyLocationService){
                    EffortApplication.log("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                    AppUtils.startSync(context);
                }
            }
        } catch (Throwable e) {
            // Any failure, including a bad cast of the extra, is logged and the broadcast ends
            // without rethrowing.
            EffortApplication.log("NetworkTrackReceiver", "Caught throwable in thread: " + e.toString());
        }
    }
}
