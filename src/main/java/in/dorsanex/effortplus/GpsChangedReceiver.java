/*
 * Records the on/off state of the GPS and network location providers as a stored device event
 * whenever that state differs from the last one recorded. onReceive hands every broadcast to the
 * static logLocationStatus. logLocationStatus returns early until both the launched-once and
 * configuration-downloaded flags are present. It picks the event type from whether either provider
 * is on, builds a JSON object of both providers' states, and compares its text with the copy
 * cached in SettingsCache under "previousLocationProvider". An unchanged state is dropped, so
 * repeated broadcasts do not store duplicate events.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.json.JSONObject;

public class GpsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        logLocationStatus(context, intent);
    }

    public static void logLocationStatus(Context context, Intent intent) {
        boolean launchedOnce = AppUtils.hasData(EffortProvider.LAUNCHED_ONCE, context);
        boolean configurationDownloaded = AppUtils.hasData(EffortProvider.CONFIGURATION_DOWNLOADED, context);
        // Before first launch or configuration download, nothing is read, cached or saved, so the
        // first change after setup is always compared against whatever was cached earlier.
        if(!launchedOnce || !configurationDownloaded) {
            return;
        }

        DeviceEvent event = new DeviceEvent();
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            JSONObject locationStatus = new JSONObject();
            // Either provider being on counts as enabled and gives event type 3; only both off
            // gives type 4.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                event.setEventType(3);
                AppUtils.onLocationEnabled(context);
            } else {
                event.setEventType(4);
                boolean trackingAllowed = AppUtils.isTrackingEnabled(context);
                if(trackingAllowed) {
                    boolean fromLocationChanged = true;
                    if(fromLocationChanged) {
                        int trackTypeId = SettingsCache.getInstance(context).getInt("empTrackTypeId", 2);
                        boolean working = SettingsCache.getInstance(context).getBoolean("working", false);
                        // Since && binds tighter than ||, this reads (trackTypeId != 3 &&
                        // trackTypeId != 1) || working: with the default 2 the toast always shows,
                        // while with 1 or 3 it shows only while "working" is true.
                        if (trackTypeId != 3 && trackTypeId != 1 ||
                                working) {
                            AppUtils.showToast(context, context.getString(R.string.location_services_are_not_enabled_msg));
                        }
                    }
                }
            }
            // The providers are queried again here, after the branch, and each one's state is
            // stored under that provider's name.
            AppUtils.putValue(locationStatus, LocationManager.GPS_PROVIDER, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "on" : "off");
            AppUtils.putValue(locationStatus, LocationManager.NETWORK_PROVIDER , locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "on" : "off");

            String previousProvider = SettingsCache.getInstance(context).getString("previousLocationProvider", "");
            // The comparison ignores case, and the empty default never equals a JSON object's
            // text, so the first recorded state always passes.
            if (previousProvider.equalsIgnoreCase(locationStatus.toString())) {
                return;
            }
            SettingsCache.getInstance(context).setString("previousLocationProvider", locationStatus.toString());
            // The event carries the same JSON text that was just cached.
            event.setEventData("" + locationStatus.toString());
            DeviceEventStore.getInstance(context).saveEvent(event);
        } catch (Exception e) {
            // Failures while recording the location status are ignored
        }
    }

}
