/*
 * Opens LocationCaptureActivity with the extras a form's location capture passes and feeds it
 * simulated fixes through the shadow LocationManager. One test uses the fused provider setting
 * with a single GPS fix. The other uses the GPS-and-network setting and sends one fix from each
 * provider. Both expect the screen to finish with RESULT_OK and a CheckInLocation in the result
 * intent, read back with getLocationExtra.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.CheckInLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCaptureActivityTest {

    @Test
    public void aFormsCaptureAsksForLocationFirstThenReturnsTheFix() throws Exception {
        Context context = Provisioned.device();
        SettingsCache.getInstance(context).setString("locationProvider", "3"); // fused, as the company's settings say
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on the shadow manager so the activity finds an available
        // provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DeviceHost host = new DeviceHost();

        // as AdvancedFormActivity.startLocationCapture opens it; location not yet allowed, the user allows it in the dialog
        Activity capture = host.launch(LocationCaptureActivity.class, LocationCaptureActivity.createIntent(context)
                .putExtra("isLocationCheckMandatory", false).putExtra("showDialog", true).putExtra("captureSelfie", false).putExtra("currentAction", 5));
        // The fix is stamped with the current time and an accuracy of 6 m; its latitude is checked
        // again in the result.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.5204);
        fix.setLongitude(73.8567);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // Settling runs the main looper so the activity can handle the fix and finish.
        host.settle();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        CheckInLocation location = LocationCaptureActivity.getLocationExtra(shadowOf(capture).getResultIntent());
        // The fused latitude in the result must equal the simulated fix's latitude to within 1e-6.
        assertEquals(18.5204, location.getFusedLatitude(), 1e-6);
    }

    @Test
    public void theGpsAndNetworkProviderEndsOnItsTwoFixes() throws Exception {
        Context context = Provisioned.device();
        SettingsCache.getInstance(context).setString("locationProvider", "1"); // GPS and network
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers are enabled, one for each fix the loop sends.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DeviceHost host = new DeviceHost();

        Activity capture = host.launch(LocationCaptureActivity.class, LocationCaptureActivity.createIntent(context)
                .putExtra("isLocationCheckMandatory", false).putExtra("showDialog", true).putExtra("captureSelfie", false).putExtra("currentAction", 5));
        // The two fixes are identical apart from the provider name, and the host settles only
        // after both have been sent.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(18.5204);
            fix.setLongitude(73.8567);
            fix.setAccuracy(6f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
        }
        host.settle();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        CheckInLocation location = LocationCaptureActivity.getLocationExtra(shadowOf(capture).getResultIntent());
        // The result must carry both a GPS fix and a network fix, so both fixes went into it.
        assertTrue(location.hasGpsFix() && location.hasNetworkFix());
    }
}
