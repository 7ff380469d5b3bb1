/*
 * Checks that location samples recorded today and sent to the server are drawn on the travel
 * history map as one path with a marker at each end. Two fixes a minute apart are stored with
 * AppUtils.recordLocationSample, and SendTracksService uploads them as a manual sync. The server
 * must hold both tracks before the screen opens. The map is read through the activity's private
 * map field with Until.onMap, polling until a polyline exists rather than assuming it is there at
 * launch.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TravelHistoryActivityTest extends ServerTestSupport {

    /**
     * Builds a gps fix with a fixed 5 m accuracy and the given time; the caller passes times two
     * minutes and one minute before now.
     */
    private static Location fix(double lat, double lng, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(time);
        return l;
    }

    @Test
    public void todaysSentTracksAreDrawnAsAPath() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(in.dorsanex.effortplus.provider.EffortProvider.REQUIRED_PERMISSIONS);
        provision(KNOWN_DEVICE);
        long now = System.currentTimeMillis();
        AppUtils.recordLocationSample(context, fix(12.9700, 77.5900, now - 120000), true, 1, null, null);
        AppUtils.recordLocationSample(context, fix(12.9750, 77.6000, now - 60000), true, 1, null, null);
        // After settle() the server must list exactly the two samples under tracks, so the screen
        // draws from data already sent.
        SendTracksService.start(context, new Intent(context, SendTracksService.class).putExtra("manualSync", true));
        host.settle();
        assertEquals(2, server.received("tracks").size());

        final TravelHistoryActivity screen = host.launch(TravelHistoryActivity.class, new Intent(context, TravelHistoryActivity.class));
        // The map field stays null until the map is ready, so the condition checks for null before
        // asking for its polylines.
        Until.done("path drawn", () -> ReflectionHelpers.getField(screen, "map") != null
                && !Until.onMap(ReflectionHelpers.getField(screen, "map"), "polylines").isEmpty());
        GoogleMap map = ReflectionHelpers.getField(screen, "map");
        List<Polyline> paths = Until.onMap(map, "polylines");
        // One polyline with two points joins the two samples. The first marker sits at the earlier
        // fix's latitude and the second at the later fix's longitude.
        assertEquals(1, paths.size());
        assertEquals(2, paths.get(0).getPoints().size());
        List<Marker> markers = Until.onMap(map, "markers");
        assertEquals(2, markers.size());
        assertEquals(12.9700, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(77.6000, markers.get(1).getPosition().longitude, 1e-9);
    }
}
