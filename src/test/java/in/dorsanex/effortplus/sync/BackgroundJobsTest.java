/*
 * Tests the app's scheduled work against the stub server from ServerTestSupport. Each test
 * provisions the device as KNOWN_DEVICE. alarmFor finds a scheduled alarm in the shadow
 * AlarmManager by the receiver class named in its saved PendingIntent, and fire goes off through
 * the shadow. The test then lets the resulting work run (settle, runSync) before checking what the
 * server received or what was stored locally.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.SyncAlarmReceiver;
import in.dorsanex.effortplus.TrackAlarmReceiver;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The alarms the app schedules, what they run when they go off, and their return after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ServerTestSupport {

    /**
     * Looks up the shadow of the context's AlarmManager on every call, so it always reflects the
     * alarms scheduled so far.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first scheduled alarm whose saved intent names the given receiver class, or
     * null. Intents without a component are skipped. If one receiver has two alarms, the earlier
     * one in the shadow's list is returned.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    private void fire(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        // Fails with the receiver's name instead of handing null to fireAlarm.
        if (alarm == null) fail("no alarm for " + receiver.getSimpleName());
        alarms().fireAlarm(alarm);
    }

    @Test
    public void syncAlarmUploadsWhatIsPending() throws Exception {
        provision(KNOWN_DEVICE);
        // A first sync runs to the end, so the count taken next already includes everything
        // provisioning and that sync sent. The dirty form saved afterwards must add exactly one
        // record once the sync alarm fires.
        EffortApplication.getInstance().startSync();
        runSync();
        int before = server.records("forms/data/added").length();
        saveDirtyForm();

        fire(SyncAlarmReceiver.class);
        runSync();
        assertEquals(before + 1, server.records("forms/data/added").length());
    }

    /** The next sync ends by running SendTracksService, which posts the tracks. */
    @Test
    public void trackAlarmRecordsTheDeviceLocationAndItIsUploaded() throws Exception {
        provision(KNOWN_DEVICE);
        // Granting the provider's required permissions and enabling GPS with a last known location
        // lets the track capture find 12.9352, 77.6245.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9352);
        fix.setLongitude(77.6245);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // restartTrackAlarm schedules the alarm that fire looks up. settle runs the receiver,
        // joinThreads waits for threads named LocationCaptureThread, and the second settle
        // delivers what they posted back to the main thread.
        EffortApplication.restartTrackAlarm();
        fire(TrackAlarmReceiver.class);
        host.settle();
        joinThreads("LocationCaptureThread");
        host.settle();
        AppUtils.startSync(context);
        runSync();

        // The string check shows the location set above reached the server, and the last track
        // must name employee 102.
        List<Object> tracks = server.received("tracks");
        assertFalse("no track uploaded", tracks.isEmpty());
        assertTrue(tracks.toString(), tracks.toString().contains("12.9352"));
        assertEquals("102", ((JSONObject) tracks.get(tracks.size() - 1)).getString("employeeId"));
    }

    /** The media transfer job brings down the brand banner named by its media id, whole. */
    @Test
    public void theBannerNamedByItsMediaIdIsDownloaded() throws Exception {
        provision(KNOWN_DEVICE);
        // Media 4242 is held on the stub server, and its id is stored as appBannerUrl. Enqueuing
        // BackgroundFileTransferService with job id 1002 and an empty intent runs the transfer,
        // and the banner file must then hold exactly the served bytes.
        server.holdMedia(4242L, "PNG banner".getBytes(), "image/png", "banner.png");
        settings().setString("appBannerUrl", "4242");
        android.support.v4.app.JobIntentService.enqueueWork(context, in.dorsanex.effortplus.BackgroundFileTransferService.class, 1002, new Intent());
        host.settle();
        assertEquals("PNG banner", new String(java.nio.file.Files.readAllBytes(new java.io.File(AppUtils.getBannerImagePath()).toPath())));
    }

    @Test
    public void bootSchedulesTheAlarmsAgain() throws Exception {
        provision(KNOWN_DEVICE);
        // Every alarm scheduled during provisioning is cancelled first, so both alarms found
        // afterwards must have been scheduled by the boot broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runSync();
        assertTrue(alarmFor(SyncAlarmReceiver.class) != null);
        assertTrue(alarmFor(TrackAlarmReceiver.class) != null);
    }
}
