package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MPinActivityTest extends ProvisionedDevice {

    @Before
    public void lockedApp() throws Exception {
        provisioned();
        settings().setString("mPin", "1234");
        settings().setString("maxRetryCountForMpin", "3");
        // a new process: nothing verified yet
        EffortApplication.setMpinVerified(false);
        EffortApplication.setPendingActivity(null);
    }

    private Activity openHome() {
        host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Activity gate = host.current();
        assertTrue(String.valueOf(gate), gate instanceof MPinActivity);
        return gate;
    }

    private void enter(Activity gate, String pin) {
        ((EditText) gate.findViewById(R.id.mpinEdittext)).setText(pin);
        gate.findViewById(R.id.mpinSubmitButton).performClick();
        host.settle();
    }

    @Test
    public void theRightPinOpensTheApp() {
        Activity gate = openHome();
        enter(gate, "9999");
        assertEquals("Please enter valid MPIN", ShadowToast.getTextOfLatestToast());
        enter(gate, "1234");
        assertTrue(gate.isFinishing());
        assertTrue(host.current() instanceof HomeActivity);
        assertEquals(0, settings().getInt("mpinAttemptCount", -1));
    }

    @Test
    public void maxRetryCountWrongPinsLockTheAppEvenAgainstTheRightPin() {
        Activity gate = openHome();
        assertEquals(View.GONE, gate.findViewById(R.id.lockedStatusTextView).getVisibility());
        enter(gate, "1111");
        enter(gate, "2222");
        assertEquals(View.VISIBLE, gate.findViewById(R.id.submitMpinLayout).getVisibility());
        enter(gate, "3333");
        assertEquals(View.GONE, gate.findViewById(R.id.submitMpinLayout).getVisibility());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lockedStatusTextView).getVisibility());
        enter(gate, "1234");
        assertTrue(!gate.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have entered wrong MPIN 3 times"));
        // the lock outlives the screen
        gate.finish();
        Activity again = host.launch(MPinActivity.class, new Intent(context, MPinActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.submitMpinLayout).getVisibility());
    }
}
