/*
 * Drives CaptureCurrentLocationDialogActivity under Robolectric and checks what the screen hands
 * back as its result. Each test chooses a locationProvider setting, launches the screen for a
 * callback whose action is "checkIn", then feeds a Location through the shadow LocationManager or
 * lets looper time pass. setUp grants both location permissions and enables the GPS and network
 * providers, so a test that needs location off disables them itself. assertReturned is the shared
 * check for a successful capture: the screen is finishing with RESULT_OK, the coordinates match
 * within 1e-9, and the action and the very callback object come back in the result intent.
 */
package in.dorsanex.effortplus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureCurrentLocationDialogActivityTest {
    private Application app;
    private LocationManager locationManager;
    /**
     * JUnit builds a new test instance per test, so each test gets its own callback and the action
     * set in setUp is not shared.
     */
    private final CurrentLocationCallback callback = new CurrentLocationCallback();

    @Before
    public void setUp() throws Exception {
        // The database is reset before anything is written, so settings stored by a previous test
        // do not reach this one.
        FreshDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front. Tests that need location unavailable switch the
        // providers off instead of revoking them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        callback.setAction("checkIn");
    }

    /**
     * The provider choice is stored before setup() creates, starts and resumes the screen, so the
     * screen reads it during start-up. The idle runs the main-looper work posted during that
     * start-up, so the returned activity is either waiting for a location or already finished.
     */
    private Activity capture(String locationProvider) {
        SettingsCache.getInstance(app).setString("locationProvider", locationProvider);
        Intent intent = new Intent(app, CaptureCurrentLocationDialogActivity.class).setAction("checkIn").putExtra("object", callback);
        Activity activity = Robolectric.buildActivity(CaptureCurrentLocationDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds a Location with 8 m accuracy, timestamped with the current wall-clock time.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void assertReturned(Activity activity, double lat, double lng) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Location location = result.getParcelableExtra("location");
        assertEquals(lat, location.getLatitude(), 1e-9);
        assertEquals(lng, location.getLongitude(), 1e-9);
        assertEquals("checkIn", result.getStringExtra("action"));
        // assertSame, not assertEquals: the result must carry the same object extra the launch
        // intent held.
        assertSame(activity.getIntent().getSerializableExtra("object"), result.getSerializableExtra("object"));
    }

    @Test
    public void fusedProviderReturnsTheFixSetOnTheDevice() {
        // Provider value "3" leaves the screen open until a location arrives. The simulated GPS
        // location, followed by an idle, completes it.
        Activity activity = capture("3");
        assertFalse("waits for a fix", activity.isFinishing());
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946));
        shadowOf(Looper.getMainLooper()).idle();
        assertReturned(activity, 12.9716, 77.5946);
    }

    @Test
    public void gpsAndNetworkProviderReturnsTheFixSetOnTheDevice() {
        // Provider value "1" with a location from the network provider; the result must carry
        // 28.6139, 77.2090.
        Activity activity = capture("1");
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 28.6139, 77.2090));
        shadowOf(Looper.getMainLooper()).idle();
        assertReturned(activity, 28.6139, 77.2090);
    }

    @Test
    public void aFusedCaptureEndedBeforeItsClientConnectsLeavesNoLocationUpdates() {
        // Both providers are off, and the activity is only created and then destroyed, without
        // start or resume. No location listener may remain registered afterwards.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SettingsCache.getInstance(app).setString("locationProvider", "3");
        Intent intent = new Intent(app, CaptureCurrentLocationDialogActivity.class).putExtra("object", callback);
        // This intent carries no action. The test checks only the listener list, not a result.
        Robolectric.buildActivity(CaptureCurrentLocationDialogActivity.class, intent).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixEndsWithoutLocation() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // First capture: with both providers off, the "3" setting finishes the screen at once, and
        // its result has no location extra.
        Activity off = capture("3");
        assertTrue("location services off end the capture at once", off.isFinishing());
        assertFalse(shadowOf(off).getResultIntent().hasExtra("location"));

        // Second capture: GPS is back on and the timeout is 60000 ms. Idling 61 s of looper time,
        // one second past it, must end the capture with RESULT_OK, no location and the timeout
        // toast.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsCache.getInstance(app).setString("commentLocationTimeout", "60000");
        Activity waiting = capture("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("the timeout ends the capture", waiting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());
        assertFalse(shadowOf(waiting).getResultIntent().hasExtra("location"));
        assertEquals("Could not able to get the location, location capture timed out", ShadowToast.getTextOfLatestToast());
    }
}
