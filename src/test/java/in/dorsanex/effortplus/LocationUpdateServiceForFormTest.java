/*
 * Runs the form location path end to end. LocationCaptureServiceForForm is started for form 55
 * with purpose 2, and a local broadcast receiver collects the pending CheckInLocation that the
 * service hands over. Two fused fixes then arrive 11 seconds apart on the shadow LocationManager,
 * and the main looper clock is moved ahead before each one. The test reads the row back through
 * LocationsDao by the pending row's local id and expects it to be finalized, with the later fix's
 * coordinates and the same purpose.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A form asks LocationCaptureServiceForForm for its location: the pending row it hands over is
 * filled by LocationUpdateServiceForForm with the fused fix the device then gets.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceForFormTest {

    @Test
    public void pendingFormLocationIsFilledByTheNextFusedFix() throws Exception {
        // Starts from a reset database and with no static Google API client on the application.
        FreshDatabase.reset();
        EffortApplication.googleApiClient = null;
        Context context = RuntimeEnvironment.getApplication();
        // The permissions the provider lists as required are granted so the services may ask for
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SettingsCache settings = SettingsCache.getInstance(context);
        // The employee, the last remote sync time and the fused provider setting are set directly
        // rather than through a sync.
        settings.setString("employeeId", "102");
        settings.setString("remoteSyncTime", "2024-01-01 00:00:00");
        settings.setString("locationProvider", "3");

        final List<CheckInLocation> handedOver = new ArrayList<>();
        // The receiver is registered before the service starts, so the broadcast the service sends
        // is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // the row handed over, which the app keeps as pending until a fix fills it
                handedOver.add((CheckInLocation) intent.getSerializableExtra("formLocation"));
            }
        }, new IntentFilter("in.dorsanex.effortplus.LOCATION_SAVE"));

        context.startService(new Intent(context, LocationCaptureServiceForForm.class).putExtra("purpose", 2).putExtra("for_id", 55L));
        new DeviceHost().settle();
        // Threads named TrackServiceThread are joined for up to 30 seconds each; idling the main
        // looper afterwards delivers anything they posted, including the broadcast.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("TrackServiceThread".equals(t.getName())) t.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handedOver.size());
        CheckInLocation pending = handedOver.get(0);
        // The handed-over row has no coordinates yet but already names the form by its local id
        // 55.
        assertFalse("no fix yet", pending.hasLocation());
        assertEquals(55L, (long) pending.getLocalFormId());

        // fused fixes keep coming; one within 10 s of the request is held back, the next one 11 s later fills the row
        long now = System.currentTimeMillis();
        // The two fixes are stamped now and now plus 11000 ms.
        for (long at : new long[]{now, now + 11000}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(19.0760);
            fix.setLongitude(72.8777);
            fix.setAccuracy(6f);
            fix.setTime(at);
            // Each pass first moves the main looper clock 11 seconds on and then stamps the fix's
            // elapsed realtime from the moved clock, so the fix's elapsed time agrees with the
            // advanced clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            // Settling after each fix lets the service handle it before the next one arrives.
            new DeviceHost().settle();
        }

        // The row is read back from storage by the local id of the pending row that was handed
        // over.
        CheckInLocation filled = LocationsDao.getInstance(context).getLocationById(pending.getLocalId());
        assertNotNull(filled);
        assertTrue("finalized", Boolean.TRUE.equals(filled.isFinalized()));
        // The coordinates must match the simulated fix to within 1e-9, and the purpose must stay 2
        // as requested.
        assertEquals(19.0760, filled.toLocation().getLatitude(), 1e-9);
        assertEquals(72.8777, filled.toLocation().getLongitude(), 1e-9);
        assertEquals(2, (int) filled.getPurpose());
    }
}
