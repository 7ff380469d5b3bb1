/*
 * Checks that EffortApplication.startSync starts SyncService at once and also schedules a
 * repeating alarm. The alarm's interval comes from the "workOffSyncFrequency" setting, and its
 * PendingIntent targets SyncAlarmReceiver. The test then delivers that intent as the alarm would
 * and confirms that the receiver starts SyncService a second time.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.SettingsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EffortApplicationTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from FreshDatabase's reset state, so the frequency setting below is the
        // only one in effect.
        FreshDatabase.reset();
    }

    @Test
    public void startSyncSchedulesTheSyncAlarmThatSyncAlarmReceiverTurnsIntoASync() {
        EffortApplication app = (EffortApplication) RuntimeEnvironment.getApplication();
        // The value 1800000 ms is 30 minutes, and it must reappear unchanged as the alarm's repeat
        // interval.
        SettingsCache.getInstance(app).setString("workOffSyncFrequency", "1800000"); // milliseconds, as the server sends it
        app.startSync();
        assertTrue(EffortApplication.syncStarted);
        // getNextStartedService consumes the intent it returns, so the later call at the end of
        // the test sees only services started after this point.
        Intent now = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), now.getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the next alarm scheduled through the shadowed AlarmManager; null would mean
        // startSync scheduled nothing.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(1800000L, alarm.getIntervalMs());
        // The saved intent is the one the PendingIntent will deliver, so its component shows which
        // receiver the alarm wakes.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // the alarm goes off: the device delivers its broadcast to the manifest's receiver
        app.sendBroadcast(fired);
        // The broadcast is queued on the main looper; idling it runs the receiver before the
        // started services are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first SyncService intent was already consumed above, so a non-null result here can
        // only come from the receiver.
        Intent sync = shadowOf(app).getNextStartedService();
        assertNotNull("the alarm started no sync", sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    }
}
