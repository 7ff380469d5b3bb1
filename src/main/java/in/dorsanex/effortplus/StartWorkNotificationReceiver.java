/*
 * Handles the action buttons of the start-work reminder notification, chosen by the action extra.
 * snooze does nothing more. startWork opens HomeActivity in a new task when the working flag is
 * not set, and in both cases broadcasts a home refresh. Any path past the permission check ends by
 * cancelling the notification whose id came in the extras.
 */
package in.dorsanex.effortplus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.provider.EffortProvider;

public class StartWorkNotificationReceiver extends BroadcastReceiver {
    private final String tag = StartWorkNotificationReceiver.this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // check permission
        boolean hasPermission = AppUtils.hasPermissions(EffortProvider.START_WORK_PERMISSIONS, context);
        if (!hasPermission) {
            return;
        }

        SettingsCache settings = SettingsCache.getInstance(context);
        StartWorkRepository startWorkRepository = StartWorkRepository.getInstance(context);

        Bundle extras = intent.getExtras();
        // Stays empty when the extra is absent; that matches neither branch, so only the cancel
        // below runs.
        String action = "";
        if (extras != null && extras.containsKey("action")) {
            action = intent.getStringExtra("action");
        }

        if (TextUtils.equals(action, "snooze")) {
            // snooze only dismisses the notification
        } else if (TextUtils.equals(action, "startWork")) {
            Boolean workStarted = settings.getBoolean("working", false);
            if (!workStarted) {
                // Whether the app's task is running is passed on to HomeActivity as
                // efforttaskrunning.
                boolean taskRunning = AppUtils.isEffortTaskRunning(
                        EffortApplication.getInstance().getApplicationContext());

                if (context != null) {
                    Intent launchApp = new Intent(context, HomeActivity.class);
                    launchApp.putExtra("launchedFromNotification", true);

                    launchApp.putExtra("backgroundnotificationnavigation",
                            "startWorkNotification");
                    launchApp.putExtra("efforttaskrunning", taskRunning);
                    // NEW_TASK is needed because the activity is started from a receiver's
                    // context, not from an activity.
                    launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchApp);
                }
            }

            // send broadcast to update home activity
            Intent updateStartWorkLayout = new Intent(HomeActivity.refreshHomeAction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateStartWorkLayout);
        }

        // Id 0 is used when the extra is missing, so cancel then targets the notification with id
        // 0.
        int id = 0;
        if (intent.getExtras() != null && intent.getExtras().containsKey("id")) {
            id = intent.getExtras().getInt("id", 0);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }
}
