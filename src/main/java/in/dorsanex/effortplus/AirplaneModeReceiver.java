/*
 * Records airplane mode changes as device events. onReceive passes each broadcast to
 * logAirplaneModeChange, which first checks that the app's content provider can be reached and
 * returns early if not. It then refreshes services, reads the current airplane setting and stores
 * an event with type 10 when the setting is on, or 11 otherwise.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AirplaneModeReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
        logAirplaneModeChange(context, intent);
    }

    public static void logAirplaneModeChange(Context context, Intent data) {
        // Picks the newer or older provider authority according to AppUtils; nothing is logged
        // when it can't be reached.
        Uri providerUri = AppUtils.isNewProviderEnabled() ? EffortProvider.NEW_AUTHORITY_URI : EffortProvider.AUTHORITY_URI;
        boolean isProviderReady = AppUtils.isUriAccessible(providerUri,context);
        if(!isProviderReady){
            return;
        }

        EffortApplication.refreshServices();

        try {

            int airplaneStatus;
            DeviceEvent event = new DeviceEvent();
            if (Build.VERSION.SDK_INT <= 16) {
                // The state comes from the system setting rather than the broadcast; a missing
                // value defaults to 0, which gives event type 11.
                airplaneStatus = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
            } else {
                airplaneStatus = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
            }
            if (airplaneStatus == 1) {
                event.setEventType(10);
            } else {
                event.setEventType(11);
            }
            DeviceEventStore store = DeviceEventStore.getInstance(context.getApplicationContext());
            store.saveEvent(event);

        } catch (Exception e) {
            // Errors while reading or storing are logged here instead of propagating out of
            // onReceive.
            Log.e("AirplaneModeReceiver", "Failed to log airplane mode change", e);
        }
    }
}
