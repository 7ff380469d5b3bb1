package in.dorsanex.effortplus.host;

import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.EffortDatabaseHelper;
import in.dorsanex.effortplus.FusedTrackClientHandler;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test's device starts it (robolectric.properties). What the previous test's device
 * left in this process goes first: the loop of its WakeAlarmsService (which ends only with its
 * service, and would enqueue sync and MQTT work into later tests), its queued job work, the local
 * broadcast manager holding its screens' receivers, the fused location client bound to its
 * context (whose last fix a later track would take), the shared read-only handle on its database
 * and its running services. The phone has what a phone has: an SMS service (Robolectric registers
 * none, and SmsManager refuses to split a message without one).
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
        DeviceHost.services.clear();
        // a previous test's sync service that was dropped, not destroyed, is not running here
        ReflectionHelpers.setStaticField(in.dorsanex.effortplus.SyncService.class, "lifecycleActive", false);
        in.dorsanex.effortplus.AppUtils.isSyncing = false;
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        super.onCreate();
    }
}
