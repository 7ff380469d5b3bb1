/*
 * Exercises the MPIN gate on a provisioned device from ProvisionedDevice, which supplies the host,
 * the context, the settings and the fake server. Each test starts with MPIN 1234, a retry limit of
 * 3, and the application's static verified flag and pending activity cleared, so opening
 * HomeActivity lands on MPinActivity. The tests cover a wrong pin followed by the right one, a pin
 * taken from the server by sync, a lockout and then a reset whose texted pin opens the app, a
 * change made through ResetMpinActivity, and a lock that survives a relaunch and a new gate
 * screen.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.host.Until;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MPinActivityTest extends ProvisionedDevice {

    @Before
    public void lockedApp() throws Exception {
        provisioned();
        // The retry limit is stored as a string; with 3, the third wrong entry locks the gate.
        settings().setString("mPin", "1234");
        settings().setString("maxRetryCountForMpin", "3");
        // a new process: nothing verified yet
        EffortApplication.setMpinVerified(false);
        EffortApplication.setPendingActivity(null);
    }

    /**
     * Launching home must end on the MPIN gate; if it does not, the failure message names the
     * current activity.
     */
    private Activity openHome() {
        host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Activity gate = host.current();
        assertTrue(String.valueOf(gate), gate instanceof MPinActivity);
        return gate;
    }

    private void enter(Activity gate, String pin) {
        ((EditText) gate.findViewById(R.id.mpinEdittext)).setText(pin);
        gate.findViewById(R.id.mpinSubmitButton).performClick();
        // Settling lets the result of the submit, whether a toast, a finish or a layout change,
        // show before the caller checks it.
        host.settle();
    }

    @Test
    public void theRightPinOpensTheApp() {
        Activity gate = openHome();
        enter(gate, "9999");
        // A wrong pin keeps the gate open with a toast; the right one finishes it and leaves home
        // as the current screen.
        assertEquals("Please enter valid MPIN", ShadowToast.getTextOfLatestToast());
        enter(gate, "1234");
        assertTrue(gate.isFinishing());
        assertTrue(host.current() instanceof HomeActivity);
        // The attempt count goes back to 0; the -1 default tells an absent key apart from a count
        // that was reset.
        assertEquals(0, settings().getInt("mpinAttemptCount", -1));
    }

    @Test
    public void theEmployeesMpinFromTheServerIsAsked() throws Exception {
        server.employee("102").put("mPin", "2468");
        // The local pin is emptied, so the value asserted after the sync can only have come from
        // the server.
        settings().setString("mPin", "");
        AppUtils.startSync(context);
        runSync();
        assertEquals("2468", settings().getString("mPin"));
        Activity gate = openHome();
        enter(gate, "2468");
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aLockedOutEmployeeResetsTheMpinAndTheTextedOneOpensTheApp() throws Exception {
        Activity gate = openHome();
        // Three wrong pins reach the limit of 3 and lock the gate before the reset link is tapped.
        for (String wrong : new String[]{"1111", "2222", "3333"}) enter(gate, wrong);
        gate.findViewById(R.id.resetMpinTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Waiting for async tasks lets the reset request reach the fake server, whose outbox then
        // holds the texted message.
        Until.asyncTasksDone();
        // The last message is the reset message: element 0 is the recipient number and element 1
        // is the text.
        String[] texted = server.outbox().get(server.outbox().size() - 1);
        assertEquals("+15550000102", texted[0]);
        // Removing the fixed prefix leaves the new pin, which the test enters to unlock the gate.
        String pin = texted[1].replace("Your new MPIN is ", "");
        // After the reset, the pin entry layout is shown again.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.submitMpinLayout).getVisibility());
        enter(gate, pin);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aChangedMpinReachesTheServerAndNeitherPinIsKeptInTheResponseStore() throws Exception {
        // The session is marked verified so ResetMpinActivity opens without the gate.
        EffortApplication.setMpinVerified(true);
        Activity reset = host.launch(ResetMpinActivity.class, new Intent(context, ResetMpinActivity.class));
        ((EditText) reset.findViewById(R.id.oldMpin)).setText("1234");
        ((EditText) reset.findViewById(R.id.newMpin)).setText("4321");
        ((EditText) reset.findViewById(R.id.confirmMpin)).setText("4321");
        reset.findViewById(R.id.saveMpin).performClick();
        // The host settles, waits for the save request, then settles again so the reply posted
        // back to the main thread is applied.
        host.settle();
        Until.asyncTasksDone();
        host.settle();
        assertEquals("4321", server.employee("102").getString("mPin"));
        assertEquals("4321", settings().getString("mPin"));
        // No cached API response may contain an Mpin= parameter, so neither the old pin nor the
        // new one is stored there.
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM effort_api_responses WHERE value LIKE '%Mpin=%'"));
    }

    @Test
    public void maxRetryCountWrongPinsLockTheAppEvenAgainstTheRightPin() {
        Activity gate = openHome();
        assertEquals(View.GONE, gate.findViewById(R.id.lockedStatusTextView).getVisibility());
        enter(gate, "1111");
        enter(gate, "2222");
        // Two wrong pins are below the limit, so pin entry stays available.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.submitMpinLayout).getVisibility());
        enter(gate, "3333");
        // The third wrong pin hides pin entry and shows the locked status.
        assertEquals(View.GONE, gate.findViewById(R.id.submitMpinLayout).getVisibility());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lockedStatusTextView).getVisibility());
        // Even the right pin is refused while locked: the gate stays open and the toast reports
        // the three wrong entries.
        enter(gate, "1234");
        assertTrue(!gate.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have entered wrong MPIN 3 times"));
        // opening the app again from the launcher asks for it again, still locked
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent starts at SplashActivity and ends on a new MPinActivity that shows
        // the locked status.
        host.launch(SplashActivity.class, launcher);
        Activity relaunched = host.current();
        assertTrue(String.valueOf(relaunched), relaunched instanceof MPinActivity && relaunched != gate);
        assertEquals(View.VISIBLE, relaunched.findViewById(R.id.lockedStatusTextView).getVisibility());
        // the lock outlives the screen
        gate.finish();
        // With the first gate finished, a new MPinActivity launched directly still hides pin
        // entry, so the lock is kept outside any one screen.
        Activity again = host.launch(MPinActivity.class, new Intent(context, MPinActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.submitMpinLayout).getVisibility());
    }
}
