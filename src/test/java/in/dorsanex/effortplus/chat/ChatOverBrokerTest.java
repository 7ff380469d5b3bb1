/*
 * Runs a chat between two simulated phones through a local ChatBroker: this JVM signs in as
 * employee 101, and a child JVM running ChatPeerDevice signs in as employee 102, with both in
 * group 501. setUp starts the broker, launches the peer and signs this device in, then blocks
 * until all four expected subscriptions are recorded. Each test sends a message from the chat
 * screen and waits for this device's own outgoing row to reach the expected status. It then reads
 * the row the peer stored from the line the peer printed before exiting, which a daemon thread
 * collects into a synchronized list.
 */
package in.dorsanex.effortplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.EmployeeChatActivity;
import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two employees chat through the broker: employee 101 on this device, employee 102 on a second
 * device (ChatPeerDevice in its own JVM). Both belong to chat group 501.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOverBrokerTest {
    /**
     * The peer receives these with employee and colleague swapped through system properties, so
     * each side's COLLEAGUE is the other's ME.
     */
    private static final long ME = 101, COLLEAGUE = 102, GROUP = 501;
    private final ChatBroker broker = new ChatBroker();
    private final DeviceHost host = new DeviceHost();
    /**
     * Synchronized because the reader thread appends while peerStored iterates; the iteration is
     * also wrapped in a synchronized block, as a synchronized list requires.
     */
    private final List<String> peerOutput = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    /**
     * Stays null if startPeer throws before the process starts, which is why tearDown checks it.
     */
    private Process peer;
    private Thread peerReader;

    @Before
    public void setUp() throws Exception {
        // The broker is started before the peer process and this device connect.
        broker.start();
        startPeer();
        ChatDevice.freshProcess();
        app = RuntimeEnvironment.getApplication();
        ChatDevice.signIn(app, ME, COLLEAGUE, GROUP);
        ChatDevice.connect(host, app);
        // Entries have the form "<employee> <topic>", so the four strings are "101 101", "101
        // 501", "102 102" and "102 501": each employee on its own topic and on the group's topic.
        ChatDevice.await("both devices to subscribe to their own and the group's topics", 60000,
                () -> ChatBroker.subscriptions.containsAll(java.util.Arrays.asList(
                        ME + " " + ME, ME + " " + GROUP, COLLEAGUE + " " + COLLEAGUE, COLLEAGUE + " " + GROUP)));
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp: this device leaves, the peer process is
        // killed, and the broker stops last.
        ChatDevice.leave(app);
        if (peer != null) {
            peer.destroy();
        }
        broker.stop();
    }

    @Test
    public void messageFromChatScreenIsStoredByColleagueAndAcknowledged() throws Exception {
        // The colleague's id in "_id", with no action set, opens the direct conversation with 102.
        send(new Intent(app, EmployeeChatActivity.class).putExtra("_id", COLLEAGUE), "Reached the site");

        // the colleague's acknowledgement comes back: our row is delivered (3) and no longer dirty
        ChatDevice.await("the colleague's acknowledgement", 30000, () -> {
            // mine() filters on source 101 and this destination, so only this device's outgoing
            // rows count, and exactly one is expected.
            JSONObject[] mine = mine("" + COLLEAGUE);
            return mine.length == 1 && "3".equals(mine[0].optString("status")) && "false".equals(mine[0].optString("dirty"));
        });
        // Blocks for up to 60 s until the peer process has exited, then parses the row the peer
        // printed.
        JSONObject stored = peerStored();
        assertEquals("Reached the site", stored.getString("payload"));
        assertEquals("" + ME, stored.getString("source"));
        assertEquals("" + COLLEAGUE, stored.getString("destination"));
        assertEquals("false", stored.getString("is_group_msg"));
        // The peer's ack_key equals the local _id of the sender's row, which ties the
        // acknowledgement to that row.
        assertEquals(mine("" + COLLEAGUE)[0].getString("_id"), stored.getString("ack_key"));
    }

    @Test
    public void groupMessageReachesMembersWithoutAcknowledgement() throws Exception {
        // The CHAT_TYPE_GROUP action, with the group id in "_id", makes this a group conversation.
        send(new Intent(app, EmployeeChatActivity.class).setAction(EmployeeChatActivity.CHAT_TYPE_GROUP).putExtra("_id", GROUP),
                "Meeting at five");

        // the broker took it (status 1, not dirty); group messages are not acknowledged by members
        ChatDevice.await("the group message to be delivered to the broker", 30000, () -> {
            JSONObject[] mine = mine("" + GROUP);
            return mine.length == 1 && "1".equals(mine[0].optString("status")) && "false".equals(mine[0].optString("dirty"));
        });
        JSONObject stored = peerStored();
        assertEquals("Meeting at five", stored.getString("payload"));
        assertEquals("" + ME, stored.getString("source"));
        assertEquals("" + GROUP, stored.getString("destination"));
        assertEquals("true", stored.getString("is_group_msg"));
        // The group row on the peer does not ask for an acknowledgement.
        assertEquals("false", stored.getString("acknoledge_needed"));
    }

    /** Types the text in the conversation screen and taps send, as the employee does. */
    private void send(Intent conversation, String text) {
        // The assertion on the send button fails fast if the screen opened without sending
        // enabled.
        EmployeeChatActivity screen = host.launch(EmployeeChatActivity.class, conversation);
        Button sendButton = (Button) screen.findViewById(R.id.send);
        assertTrue(sendButton.isEnabled());
        ((EditText) screen.findViewById(R.id.messagetext)).setText(text);
        sendButton.performClick();
        // Settles after the click so the send work it queues runs before the caller starts
        // waiting.
        host.settle();
    }

    private JSONObject[] mine(String destination) {
        try {
            // Wraps the checked exception so the helper can be called inside await's lambda.
            return ChatDevice.messages(app, "source = ? AND destination = ?", "" + ME, destination);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The second device: the same test class path in another JVM, as employee 102. */
    private void startPeer() throws Exception {
        List<String> cmd = new ArrayList<>();
        // Uses the same java executable as the running JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Forwards only robolectric.* properties so the peer's simulated device is configured like
        // this one.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-Dchat.peer.employee=" + COLLEAGUE);
        cmd.add("-Dchat.peer.colleague=" + ME);
        cmd.add("-Dchat.peer.group=" + GROUP);
        cmd.add("-cp");
        // Prefers surefire's test class path and falls back to the JVM's own class path.
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        // JUnitCore's main method runs ChatPeerDevice as a single test class.
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(ChatPeerDevice.class.getName());
        // Merging stderr into stdout lets one thread drain the whole output; an undrained pipe
        // could fill up and stall the peer.
        peer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        peerReader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    peerOutput.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive if the peer never closes its output.
        peerReader.setDaemon(true);
        peerReader.start();
    }

    /** The row the colleague's store kept, as its device printed it before ending. */
    private JSONObject peerStored() throws Exception {
        // Fails when the peer has not exited within 60 s.
        assertTrue("the colleague's device did not finish", peer.waitFor(60, TimeUnit.SECONDS));
        // Waits up to 10 s for the reader to consume the last lines after the process exits.
        peerReader.join(10000);
        synchronized (peerOutput) {
            for (String line : peerOutput) {
                // Uses indexOf rather than startsWith because the marker may follow a prefix on
                // the line; the JSON is the rest of the line after the marker, and the first
                // matching line wins.
                int at = line.indexOf("PEER STORED ");
                if (at >= 0) {
                    return new JSONObject(line.substring(at + "PEER STORED ".length()));
                }
            }
        }
        // The message includes all collected peer output to help diagnose the failure.
        throw new AssertionError("the colleague's device stored nothing: " + peerOutput);
    }
}
