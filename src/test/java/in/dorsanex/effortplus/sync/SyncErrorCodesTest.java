/*
 * Each test sets employee state on the test server from ServerTestSupport and starts a login or
 * sync through the app's own entry points: a SyncService intent, AppUtils.startSync or
 * SyncAlarmReceiver. It lets the work finish with runSync, then checks the result code read back
 * with lastCode and what the app left in its settings. syncAfter empties the recorded broadcasts
 * before starting, so broadcasts from provisioning or an earlier sync are gone when the code is
 * read.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.SyncAlarmReceiver;
import in.dorsanex.effortplus.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The answers the server gives from its state, and what the app does with each code. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorCodesTest extends ServerTestSupport {

    private String syncAfter() throws InterruptedException {
        broadcasts.clear();
        AppUtils.startSync(context);
        runSync();
        return lastCode("in.dorsanex.effortplus.SYNC_DONE");
    }

    /** Phone activation asks before moving the employee. */
    @Test
    public void switchingDeviceAsksFirstAndMovesOnOverride() throws Exception {
        // A device code other than KNOWN_DEVICE, the device employee 102 is bound to, so the first
        // login answers 4019 and leaves the server's binding alone.
        settings().setString("code", "second-phone");
        Intent login = new Intent(context, SyncService.class).putExtra("login", true)
                .putExtra("empPhone", "+15550000102").putExtra("activationcode", "410102");
        context.startService(login);
        runSync();
        assertEquals("4019", lastCode("loginInitDone"));
        assertEquals(KNOWN_DEVICE, server.employee("102").getString("deviceCode"));
        // Resends a copy of the same login with override set, and this second run moves employee
        // 102 to the new device and stores its id locally.
        context.startService(new Intent(login).putExtra("override", true));
        runSync();
        assertEquals("102", settings().getString("employeeId"));
        assertEquals("second-phone", server.employee("102").getString("deviceCode"));
    }

    @Test
    public void revokedDeviceWipesLocalData() throws Exception {
        provision(KNOWN_DEVICE);
        server.employee("102").remove("deviceCode");
        assertEquals("4020", syncAfter());
        assertTrue(TextUtils.isEmpty(settings().getString("employeeId")));
    }

    @Test
    public void expiredAccountMarksTheEmployeeInactive() throws Exception {
        provision(KNOWN_DEVICE);
        server.employee("102").put("active", false);
        assertEquals("4028", syncAfter());
        assertEquals("true", settings().getString("isEmployeeInactive"));

        // active again: the once-a-day retry of SyncAlarmReceiver syncs and clears the flag
        server.employee("102").put("active", true);
        // Puts the last local sync two days back (2 × 86,400,000 ms = 172,800,000 ms), past the
        // one-day wait, so the receiver starts a sync.
        settings().setString("localSyncTime", DateUtils2.formatDate(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        broadcasts.clear();
        new SyncAlarmReceiver().onReceive(context, new Intent());
        runSync();
        assertEquals("false", settings().getString("isEmployeeInactive"));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void loginRequiredIsPassedOn() throws Exception {
        provision(KNOWN_DEVICE);
        server.employee("102").put("loginRequired", true);
        assertEquals("5020", syncAfter());
    }

    @Test
    public void staleTokenNeedsAuthentication() throws Exception {
        provision(KNOWN_DEVICE);
        settings().setString("effortToken", "stale-token");
        assertEquals("4090", syncAfter());
        // Unlike the 4020 revocation, a token the server does not accept keeps the employee id
        // stored locally.
        assertEquals("102", settings().getString("employeeId"));
    }
}
