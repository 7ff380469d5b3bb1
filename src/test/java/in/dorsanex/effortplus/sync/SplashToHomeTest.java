/*
 * Follows a registered device from the launcher through the provisioning screen to home. After
 * seeding the device code, it runs the sync, taps the "Launch app" control, and checks the home
 * tiles against a fixed list of module titles.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.SplashActivity;
import in.dorsanex.effortplus.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The first start of a device the company registered: launcher, provisioning, then home with a tile for each module the company offers. */
@RunWith(RobolectricTestRunner.class)
public class SplashToHomeTest extends ServerTestSupport {

    @Test
    public void knownDeviceGoesFromSplashThroughProvisioningToHome() throws Exception {
        settings().setString("code", KNOWN_DEVICE);
        host.launch(SplashActivity.class, new Intent(context, SplashActivity.class));
        // The splash screen hands over to provisioning only after the sync started at launch has
        // finished.
        runSync();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ProvisionActivity);
        // tap finds the control by its visible text, so a change to the label breaks this step.
        DeviceHost.tap(host.current(), "Launch app");
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof HomeActivity);
        List<String> texts = DeviceHost.visibleTexts(host.current());
        // containsAll allows extra texts on screen; only a missing title fails the test.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Customers", "Forms", "Jobs", "Invitations", "Chat", "Agenda",
                "Day planner", "Calendar", "Dashboard", "Route Plans", "Employees map", "Travel history", "Reports", "Settings",
                "Site visits", "Site Visit Report")));
    }
}
