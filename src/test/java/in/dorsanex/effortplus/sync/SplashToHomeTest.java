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

/** The first start of a device the company registered: launcher, provisioning, then home. */
@RunWith(RobolectricTestRunner.class)
public class SplashToHomeTest extends ServerTestSupport {

    @Test
    public void knownDeviceGoesFromSplashThroughProvisioningToHome() throws Exception {
        settings().setString("code", KNOWN_DEVICE);
        host.launch(SplashActivity.class, new Intent(context, SplashActivity.class));
        runSync();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ProvisionActivity);
        DeviceHost.tap(host.current(), "Launch app");
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof HomeActivity);
    }
}
