package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Receives the GPS fixes LocationCaptureServiceForForm asks for and hands each one to
 * LocationUpdateServiceForForm, which fills the location records waiting for it.
 */
public class GpsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            EffortApplication.log("GpsReceiver", "No location in the update.");
            return;
        }
        Intent work = new Intent(context, LocationUpdateServiceForForm.class);
        work.putExtra("location", location);
        ConnectionService.enqueueLocationUpdate(context, work);
    }
}
