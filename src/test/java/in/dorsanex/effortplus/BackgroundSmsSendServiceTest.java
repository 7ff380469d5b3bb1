/*
 * Queues one unsent SIM-change alert row, runs SendTracksService and checks that the alert goes
 * out as an SMS to the row's number with the row's text. The row stays pending until the sent
 * PendingIntent reports RESULT_OK, and only then leaves the queue. A second service run then sends
 * nothing.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import in.dorsanex.effortplus.dao.SimCardChangeStore;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSmsSendServiceTest {

    @Test
    public void queuedSimChangeAlertIsTextedOnceAndLeavesTheQueue() throws Exception {
        // Starts from an empty database, so the row inserted below is the only one pending.
        FreshDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ContentValues row = new ContentValues();
        row.put("receiver_number", "+15550000101");
        row.put("message_body", "SIM card changed on Ravi Kumar's phone");
        // status "false" marks the row as not yet sent.
        row.put("status", "false");
        CacheManager.getInstance(context).getCacheAlternate().insert("sim_card_change_messages", null, row);

        SendTracksService.start(context, new Intent(context, SendTracksService.class));
        new DeviceHost().settle();

        // The multipart record is the one read, so the text is expected through the multipart send
        // call.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550000101", sent.getDestinationAddress());
        // The parts are joined, so the check holds however the body was split.
        assertEquals("SIM card changed on Ravi Kumar's phone", String.join("", sent.getParts()));
        assertFalse("queued until the phone reports it sent", SimCardChangeStore.getInstance(context).getPendingMessages().isEmpty());
        // Fires the first sent intent with RESULT_OK, as the platform does once a message has gone
        // out, and settles so that result is handled.
        sent.getSentIntents().get(0).send(context, Activity.RESULT_OK, null);
        new DeviceHost().settle();
        assertTrue(SimCardChangeStore.getInstance(context).getPendingMessages().isEmpty());

        // Cleared so that any send during the second run would leave a non-null record.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        SendTracksService.start(context, new Intent(context, SendTracksService.class));
        new DeviceHost().settle();
        assertEquals("sent only once", null, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }
}
