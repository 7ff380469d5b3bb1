package in.dorsanex.effortplus.chat;

import android.app.Application;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The colleague's device, run by ChatOverBrokerTest in a JVM of its own (a second phone): it connects,
 * waits for the first message its store receiver keeps and, for a direct message, until its
 * acknowledgement has reached the broker; then prints the stored row. Not a test of its own
 * (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPeerDevice {

    @Test
    public void receive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatDevice.signIn(app, Long.getLong("chat.peer.employee"), Long.getLong("chat.peer.colleague"), Long.getLong("chat.peer.group"));
        ChatDevice.connect(new DeviceHost(), app);
        ChatDevice.await("a message in the store", 60000, () -> stored(app).length > 0);
        final JSONObject row = stored(app)[0];
        if (!"true".equals(row.optString("is_group_msg"))) {
            // the receipt of the acknowledgement published back to the sender clears acknoledge_needed
            ChatDevice.await("the acknowledgement to reach the broker", 30000,
                    () -> "false".equals(stored(app)[0].optString("acknoledge_needed")));
        }
        System.out.println("PEER STORED " + stored(app)[0]);
    }

    private static JSONObject[] stored(Application app) {
        try {
            return ChatDevice.messages(app, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
