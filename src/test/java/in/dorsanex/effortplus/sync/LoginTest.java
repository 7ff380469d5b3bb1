/*
 * Covers login against the stub server, either through LoginActivity's form or by starting
 * SyncService directly with login extras. Each test first stores the device's "code" setting. The
 * server records that code as the employee's deviceCode once the login binds the device. Outcomes
 * are read from the employeeId setting, the server's employee record, the screen now on top, and
 * the code carried by the last loginInitDone broadcast.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.LoginActivity;
import in.dorsanex.effortplus.ProvisionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestSupport {

    @Test
    public void emailAndPasswordLogInAndBindThisDevice() throws Exception {
        settings().setString("code", "new-device-101");
        LoginActivity login = host.launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        // The radio button picks the login kind before the fields are filled. The same
        // emailEditText takes a phone number in the phone test.
        login.findViewById(R.id.radio_email).performClick();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("asha-101");
        login.findViewById(R.id.signInButton).performClick();
        runSync();
        assertEquals("101", settings().getString("employeeId"));
        assertEquals("new-device-101", server.employee("101").getString("deviceCode"));
        // The message names the current screen when it is not ProvisionActivity.
        assertTrue(String.valueOf(host.current()), host.current() instanceof ProvisionActivity);
        assertTrue(host.current().getIntent().hasExtra("isProvisionDone"));
        // the finish screen starts no second sync
        List<String> actions = new ArrayList<>();
        // broadcasts holds every intent caught during the test. The list must be exactly the two
        // login actions, in this order, so any further sync broadcast fails the test.
        for (Intent broadcast : broadcasts) actions.add(broadcast.getAction());
        assertEquals(Arrays.asList("loginInitSuccess", "loginInitDone"), actions);
    }

    @Test
    public void loginOnANewPhoneMovesTheEmployeeThereAfterYes() throws Exception {
        settings().setString("code", "new-device-102");
        LoginActivity login = host.launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        // Phone login for employee 102, whom the server has bound to KNOWN_DEVICE. The first
        // answer must carry code "4019" and leave a dialog open.
        login.findViewById(R.id.radio_phone).performClick();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("+15550000102");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("410102");
        login.findViewById(R.id.signInButton).performClick();
        runSync();
        assertEquals("4019", lastCode("loginInitDone"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button leads to a second round, after which employee 102
        // must carry this device's code and provisioning must follow.
        runSync();
        assertEquals("102", settings().getString("employeeId"));
        assertEquals("new-device-102", server.employee("102").getString("deviceCode"));
        assertTrue(String.valueOf(host.current()), host.current() instanceof ProvisionActivity);
    }

    @Test
    public void emailLoginOnANewPhoneAsksBeforeMovingTheEmployee() throws Exception {
        settings().setString("code", "new-device-102");
        // SyncService is started directly with override false. Besides code "4019", the server
        // must keep employee 102 on KNOWN_DEVICE.
        context.startService(new Intent(context, in.dorsanex.effortplus.SyncService.class).putExtra("login", true)
                .putExtra("override", false).putExtra("username", "ravi@example.com").putExtra("password", "ravi-102"));
        runSync();
        assertEquals("4019", lastCode("loginInitDone"));
        assertEquals(KNOWN_DEVICE, server.employee("102").getString("deviceCode"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        settings().setString("code", "new-device-102");
        // A wrong password must end with code "4018". employeeId is checked with
        // TextUtils.isEmpty, so it may be either null or empty.
        Intent intent = new Intent(context, in.dorsanex.effortplus.SyncService.class)
                .putExtra("login", true).putExtra("username", "asha@example.com").putExtra("password", "wrong");
        context.startService(intent);
        runSync();
        assertEquals("4018", lastCode("loginInitDone"));
        assertTrue(android.text.TextUtils.isEmpty(settings().getString("employeeId")));
    }
}
