package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // All boot work depends on the provider picked by useAlternateProvider being active;
        // otherwise boot does nothing.
        if (AppUtils.isUriAccessible(AppUtils.isNewProviderEnabled() ? EffortProvider.NEW_AUTHORITY_URI : EffortProvider.AUTHORITY_URI, context)) {
            EffortApplication.refreshServices();

            AppUtils.startBackgroundServices(context.getApplicationContext());

            Intent serviceIntent = new Intent();
            SplashService.enqueue(context.getApplicationContext(), serviceIntent);

            DeviceEvent dEvent = new DeviceEvent();
            dEvent.setEventType(9);
            DeviceEventStore.getInstance(context).saveEvent(dEvent);

            // No main-thread handler at boot.
            AppUtils.runStartupTasks(context, (Handler) null);

            DatabaseMigrator.migrate(CacheManager.getInstance(context).getCacheAlternate(), System.currentTimeMillis());

            // Sync is triggered last, after the restart, the saved event and the migration above.
            AppUtils.triggerSync(context, "BootCompletedReceiver", false);
        }
    }
}
