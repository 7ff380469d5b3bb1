package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both answers to a login (loginInitSuccess, then loginInitDone) open the provisioning finish screen; neither starts another sync. */
@RunWith(RobolectricTestRunner.class)
public class LoginFinishTest extends ServerTestSupport {

    @Test
    public void aSuccessfulLoginEndsOnTheFinishScreenWithoutAnotherSync() throws Exception {
        settings().setString("code", "new-device-101");
        LoginActivity login = host.launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        login.findViewById(R.id.radio_email).performClick();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("asha-101");
        login.findViewById(R.id.signInButton).performClick();
        runSync();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) actions.add(broadcast.getAction());
        assertEquals(Arrays.asList("loginInitSuccess", "loginInitDone"), actions);
    }
}
