package in.dorsanex.effortplus.host;

import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.EffortDatabaseHelper;
import in.dorsanex.effortplus.FusedTrackClientHandler;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test's device starts it (robolectric.properties). What the previous test's device
 * left in this process goes first: the loop of its WakeAlarmsService (which ends only with its
 * service, and would enqueue sync and MQTT work into later tests), its queued job work, the local
 * broadcast manager holding its screens' receivers, the fused location client bound to its
 * context (whose last fix a later track would take), and the shared read-only handle on its database.
 */
public class NewDeviceApplication extends EffortApplication {
    @Override
    public void onCreate() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("wakeService".equals(thread.getName())) thread.interrupt();
        }
        synchronized (CapturingJobScheduler.WORK) {
            CapturingJobScheduler.WORK.clear();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FusedTrackClientHandler.class, "instance", null);
        FusedTrackClientHandler.googleApiClient = null;
        EffortDatabaseHelper.resetDatabase();
        super.onCreate();
    }
}
