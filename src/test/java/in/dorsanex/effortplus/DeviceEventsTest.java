package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** AirplaneModeReceiver and GpsChangedReceiver record device events; the next sync uploads them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends ServerTestSupport {

    @Test
    public void airplaneModeAndLocationOffAreRecordedAndUploaded() throws Exception {
        provision(KNOWN_DEVICE);
        int before = server.received("deviceEvents").size();

        ShadowSettings.setAirplaneMode(true);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        LocationManager locations = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> types = new ArrayList<>();
        for (DeviceEvent e : DeviceEventStore.getInstance(context).getUnsyncedEvents()) types.add(e.toJson(context).getInt("eventType"));
        assertEquals("airplane on, then location off once (an unchanged state is not repeated)", "[10, 4]", types.toString());

        ShadowSettings.setAirplaneMode(false);
        AppUtils.startSync(context);
        runSync();
        List<Integer> uploaded = new ArrayList<>();
        List<Object> batches = server.received("deviceEvents");
        for (Object batch : batches.subList(before, batches.size())) {
            for (int i = 0; i < ((JSONArray) batch).length(); i++) uploaded.add(((JSONArray) batch).getJSONObject(i).getInt("eventType"));
        }
        assertTrue(uploaded.toString(), uploaded.contains(10) && uploaded.contains(4));
        assertTrue("acknowledged events leave the device", DeviceEventStore.getInstance(context).getUnsyncedEvents().isEmpty());
    }
}
