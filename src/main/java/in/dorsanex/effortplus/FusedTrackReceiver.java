/*
 * Handles broadcasts that carry a fused location extra and ignores all others. A real fix is
 * recorded and may start a sync. A broadcast without a fix either asks for another location update
 * or, after repeated misses, warns the user with a notification. Any error is only logged.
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

public class FusedTrackReceiver extends BroadcastReceiver {

    private LocationManager locationManager;
    private int providerType;
    private SettingsCache settings;
    private int unsyncedCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        EffortApplication.log("FusedTrackReceiver", "In onReceive.");

        LocationsDao locationsDao = LocationsDao.getInstance(context);
        settings = SettingsCache.getInstance(context);

        if (intent.hasExtra("com.google.android.location.LOCATION")) {
            try {
                // When the sync lifecycle is active and tracking is enabled, the broadcast is
                // dropped here, before anything is read or recorded.
                if (SyncService.isLifecycleActive()) {
                    if(AppUtils.isTrackingEnabled(context.getApplicationContext()))
                    {
                        return;
                    }
                }
                EffortApplication.log("FusedTrackReceiver", "Has location extra.");
                Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
                EffortApplication.log("wakeservice", "fused track reciever " + location);
                if (location == null) {
                    // The provider setting defaults to "3" and is parsed as an int; a non-numeric
                    // value throws and lands in the catch below.
                    providerType = Integer.parseInt(settings.getString("locationProvider", "3"));
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // With both the GPS and network providers off, nothing is requested or shown.
                    if (gpsStatus || networkStatus){
                            unsyncedCount = locationsDao.countRecentLocationsMissingFix(providerType);
                           // Three or more recent locations without a fix for this provider raise
                           // the notification instead of asking for yet another update.
                           if (unsyncedCount >= 3){
                                AppUtils.showLocationCaptureFailedNotification(context, context.getResources().getString(R.string.app_name)+ " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device");
                            }
                           else {
                               AppUtils.requestLocationUpdate(context);
                           }
                    }
                    EffortApplication.log("FusedTrackReceiver", "Location is null. Not doing further processing.");
                    return;
                }
                // The fix is saved first, and a sync starts only when hasDirtyLocationsForIds
                // reports pending rows.
                AppUtils.recordLocationSample(context.getApplicationContext(), location, true,1,null,null);
                //If there are unsynced lines of non-location related data like form, call SyncService
                if (locationsDao.hasDirtyLocationsForIds()) {
                    EffortApplication.log("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                    AppUtils.triggerSync(context);
                }

            } catch (Throwable e) {
                EffortApplication.log("FusedTrackReceiver", "Caught throwable in thread: " + e.toString());
            }
        }
    }
}
