package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.effortplus.EmployeeProvisionActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends ServerTestSupport {

    @Test
    public void unknownDeviceIsSentToEmployeeProvisioningWithTheServersShortCode() throws Exception {
        settings().setString("code", "device-not-known-1");
        host.launch(ProvisionActivity.class, new Intent(context, ProvisionActivity.class));
        runSync();
        assertEquals("4018", lastCode("in.dorsanex.effortplus.SYNC_DONE"));
        Activity screen = host.current();
        assertTrue(String.valueOf(screen), screen instanceof EmployeeProvisionActivity);
        assertEquals("+15550009999", screen.getIntent().getStringExtra("smsc"));
        assertTrue(TextUtils.isEmpty(settings().getString("employeeId")));
    }

    @Test
    public void knownDeviceStoresItsEmployee() throws Exception {
        settings().setString("code", KNOWN_DEVICE);
        host.launch(ProvisionActivity.class, new Intent(context, ProvisionActivity.class));
        runSync();
        assertEquals("102", settings().getString("employeeId"));
        assertEquals("Ravi Kumar", settings().getString("employeeName"));
        assertEquals("E102", settings().getString("employeeNum"));
        assertEquals(server.employee("102").getString("effortToken"), settings().getString("effortToken"));
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).toString().contains("Employee Name: Ravi Kumar"));
    }
}
