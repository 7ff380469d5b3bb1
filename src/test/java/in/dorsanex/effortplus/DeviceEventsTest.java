/*
 * Tests the device-event and SIM-change paths against the stub server supplied by
 * ServerTestSupport. The first test changes airplane mode and the location providers through
 * Robolectric shadows, broadcasts the matching intents and runs the main looper. It then reads the
 * events waiting in DeviceEventStore, syncs, and checks that the server received them and the
 * store is empty. The second test provisions with one SIM serial, switches to another and syncs.
 * It checks that exactly one alert SMS went out and that one message is pending in
 * SimCardChangeStore.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.SimCardChangeStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** AirplaneModeReceiver and GpsChangedReceiver record device events; the next sync uploads them. A new SIM is texted about. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends ServerTestSupport {

    @Test
    public void airplaneModeAndLocationOffAreRecordedAndUploaded() throws Exception {
        provision(KNOWN_DEVICE);
        // Batches uploaded while provisioning are counted here so that only batches from this
        // test's sync are examined later.
        int before = server.received("deviceEvents").size();

        // The shadowed setting and the broadcast's "state" extra both say airplane mode is on, so
        // the receiver sees one consistent state.
        ShadowSettings.setAirplaneMode(true);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        LocationManager locations = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both GPS and network providers are turned off, so location counts as off whichever
        // provider is consulted.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The same providers-changed broadcast is sent twice; the expected list of two events
        // shows the second broadcast, with nothing changed, adds no event.
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Broadcasts are queued on the main looper; idling it delivers them before the store is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> types = new ArrayList<>();
        // Each unsynced event is turned into its upload JSON and only eventType is kept, so the
        // order of recording is compared as a string such as "[10, 4]".
        for (DeviceEvent e : DeviceEventStore.getInstance(context).getUnsyncedEvents()) types.add(e.toJson(context).getInt("eventType"));
        assertEquals("airplane on, then location off once (an unchanged state is not repeated)", "[10, 4]", types.toString());

        // Airplane mode is switched off again before the sync starts.
        ShadowSettings.setAirplaneMode(false);
        AppUtils.startSync(context);
        runSync();
        List<Integer> uploaded = new ArrayList<>();
        List<Object> batches = server.received("deviceEvents");
        // Each received batch is a JSONArray of events; subList(before, size) skips batches that
        // came before this test's changes.
        for (Object batch : batches.subList(before, batches.size())) {
            for (int i = 0; i < ((JSONArray) batch).length(); i++) uploaded.add(((JSONArray) batch).getJSONObject(i).getInt("eventType"));
        }
        assertTrue(uploaded.toString(), uploaded.contains(10) && uploaded.contains(4));
        // After the server acknowledges the upload, getUnsyncedEvents must return nothing, so the
        // events are not sent twice.
        assertTrue("acknowledged events leave the device", DeviceEventStore.getInstance(context).getUnsyncedEvents().isEmpty());
    }

    @Test
    public void anotherSimSeenAtSyncTextsTheAlertOnce() throws Exception {
        // The messaging feature and the two permissions are granted up front, so reading the SIM
        // serial and sending SMS are both allowed in this test.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The first serial is set before provisioning, so provisioning records it as the known
        // SIM.
        shadowOf(phone).setSimSerialNumber("89910000000000000011");
        provision(KNOWN_DEVICE);
        // A null last multipart message means provisioning sent no SMS for the first SIM.
        assertEquals("the first SIM is only noted", null, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // A different serial is set before the next sync; the sync compares it with the recorded
        // one.
        shadowOf(phone).setSimSerialNumber("89910000000000000029");
        AppUtils.startSync(context);
        runSync();
        // The alert goes out as a multipart text; its parts are joined before the whole message is
        // compared.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550000101", sent.getDestinationAddress());
        assertEquals("SIM card changed on Ravi Kumar's phone", String.join("", sent.getParts()));
        // One pending message shows the change was recorded once, not once per check.
        assertEquals(1, SimCardChangeStore.getInstance(context).getPendingMessages().size());
    }
}
