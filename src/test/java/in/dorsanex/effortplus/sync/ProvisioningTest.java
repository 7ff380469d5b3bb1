/*
 * Three Robolectric tests drive provisioning against the server that ServerTestSupport starts
 * fresh for each test, together with reset app singletons and a list of recorded local broadcasts.
 * Each test follows the same order: seed settings or fill a form, launch a screen, call runSync so
 * the sync threads finish and their results reach the UI, then check the screen in front, the
 * values in SettingsCache and, for an unregistered device, the SMS captured by the SmsManager
 * shadow.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.EmployeeProvisionActivity;
import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.SignUpActivity;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends ServerTestSupport {

    @Test
    public void unknownDeviceIsSentToEmployeeProvisioningWithTheServersShortCode() throws Exception {
        // The device code must be set before launch; this test expects the server not to recognise
        // it.
        settings().setString("code", "device-not-known-1");
        host.launch(ProvisionActivity.class, new Intent(context, ProvisionActivity.class));
        // The sync runs on threads named SyncServiceThread, so nothing below can be checked until
        // runSync has joined them and settled the host.
        runSync();
        // lastCode scans the recorded broadcasts newest first, so a later SYNC_DONE would override
        // an earlier one here.
        assertEquals("4018", lastCode("in.dorsanex.effortplus.SYNC_DONE"));
        Activity screen = host.current();
        assertTrue(String.valueOf(screen), screen instanceof EmployeeProvisionActivity);
        // The short code from the server reaches the new screen only as the "smsc" extra of its
        // intent.
        assertEquals("+15550009999", screen.getIntent().getStringExtra("smsc"));
        // An empty or missing employeeId shows the device was left unprovisioned.
        assertTrue(TextUtils.isEmpty(settings().getString("employeeId")));

        // the first tap asks for the SMS permission; once granted the activation SMS is offered and sent
        screen.findViewById(R.id.sendSmsToLogin).performClick();
        // Settling lets the permission grant and the posted dialog run before the test looks for
        // the dialog.
        host.settle();
        // getLatestDialog gives null when no dialog has been shown, hence the null check below.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The shadow records multipart messages as separate parts, so the body is joined back
        // together before comparing.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550009999", sent.getDestinationAddress());
        // The body ends with the exact device code seeded at the start of the test.
        assertEquals("TRACK REGISTER 5 device-not-known-1", String.join("", sent.getParts()));
    }

    @Test
    public void companySignUpProvisionsItsFirstEmployeeWhoseNameShowsOnHome() throws Exception {
        SignUpActivity signUp = host.launch(SignUpActivity.class, new Intent(context, SignUpActivity.class));
        ((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("Nina");
        ((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("Shah");
        ((EditText) signUp.findViewById(R.id.phoneEditText)).setText("+15550000777");
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText("nina@example.com");
        ((EditText) signUp.findViewById(R.id.companyNameEditText)).setText("Shah Traders");
        // The click starts async tasks; they must finish before runSync, or the sync would start
        // without the sign-up data.
        signUp.findViewById(R.id.signupButton).performClick();
        Until.asyncTasksDone();
        runSync();
        // A sign-up lands on the provisioning screen rather than going straight home.
        assertTrue(String.valueOf(host.current()), host.current() instanceof ProvisionActivity);
        // The stored name is the first and last name joined by one space.
        assertEquals("Nina Shah", settings().getString("employeeName"));

        // A separate launch of the home screen must show the name already stored in settings.
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        assertTrue(DeviceHost.visibleTexts(home).toString(), DeviceHost.visibleTexts(home).contains("Nina Shah"));
    }

    @Test
    public void knownDeviceStoresItsEmployee() throws Exception {
        // KNOWN_DEVICE is a code the server has an employee for.
        settings().setString("code", KNOWN_DEVICE);
        host.launch(ProvisionActivity.class, new Intent(context, ProvisionActivity.class));
        runSync();
        assertEquals("102", settings().getString("employeeId"));
        assertEquals("Ravi Kumar", settings().getString("employeeName"));
        assertEquals("E102", settings().getString("employeeNum"));
        // The token is compared with the server's own record, not a literal, so any token the
        // server issues passes.
        assertEquals(server.employee("102").getString("effortToken"), settings().getString("effortToken"));
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).toString().contains("Employee Name: Ravi Kumar"));
    }
}
