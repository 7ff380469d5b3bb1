/*
 * Turns a work-reminder alarm into a notification with Snooze and Start/Stop buttons, but only
 * when the work URI is accessible and the reminder fits the current state. onReceive compares the
 * "working" flag from SettingsCache with whether the intent's action is "startWork", and only a
 * mismatch posts a notification. The notification wraps three PendingIntents that all carry the
 * alarm's data URI. The two buttons go back to StartWorkNotificationReceiver or
 * StopWorkNotificationReceiver with an "action" extra and the notification id, and tapping the
 * body opens HomeActivity.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * Alarm receiver that shows the stop-work reminder, but only while the "working" setting is true
 * and the work URI is accessible; an alarm with the action "startWork" shows the start-work
 * reminder instead (StartWorkNotificationReceiver handles its buttons), only while not working.
 */
public class StopWorkAlarmReceiver extends BroadcastReceiver {

    /**
     * Id used both for notify() and as the "id" extra the button receivers cancel by; nothing
     * reassigns it, so it stays 0 and each new reminder replaces the one already shown.
     */
    private int notificationId = 0;

    /**
     * Builds and posts the reminder; start chooses the target receiver, the "startWork"/"stopWork"
     * action string, and the title, button label and text.
     */
    private void showStopWorkNotification(Context context, Intent intent, boolean start) {
        Class<?> receiver = start ? StartWorkNotificationReceiver.class : StopWorkNotificationReceiver.class;
        String work = start ? "start" : "stop";
        Intent stopWorkIntent = new Intent(context.getApplicationContext(), receiver);
        stopWorkIntent.setData(intent.getData());
        Bundle bundle = new Bundle();
        bundle.putInt("id", notificationId);
        bundle.putString("action", work + "Work");
        stopWorkIntent.putExtras(bundle);
        // Request codes 1 and 2 keep the two button PendingIntents apart, because both intents
        // have the same component and data and differ only in extras, which PendingIntent matching
        // ignores; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent stopWorkPendingIntent = PendingIntent.getBroadcast(context, 1, stopWorkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeIntent = new Intent(context.getApplicationContext(), receiver);
        snoozeIntent.setData(intent.getData());
        Bundle snoozeBundle = new Bundle();
        snoozeBundle.putInt("id", notificationId);
        // Sent to the same receiver as the main button, told apart from it only by this action
        // extra.
        snoozeBundle.putString("action", "snooze");
        snoozeIntent.putExtras(snoozeBundle);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 2, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent appIntent = new Intent(context, HomeActivity.class);
        appIntent.setData(intent.getData());
        // Marks the activity launch as coming from this notification.
        appIntent.putExtra("launchedFromNotification", true);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notificationIcon = ("client_flavor".equals("agile") ?
                R.drawable.go_mmt : R.drawable.ic_launcher_transparent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder notificationCompatBuilder;
        NotificationChannel channel;
        // From Android O a notification needs a channel; creating channel "118" again on later
        // alarms leaves the existing channel in place, and before O the builder is made without a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("118",
                    "stop_work_alarm",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationCompatBuilder = new NotificationCompat.Builder(context, "118");
        } else
            notificationCompatBuilder = new NotificationCompat.Builder(context.getApplicationContext());


        // Auto-cancel only covers taps on the body; after a button tap the receiver cancels the
        // notification through the "id" extra.
        Notification notification = notificationCompatBuilder
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(start ? "Start work Reminder" : "Stop work Reminder")
                .setContentText("Did you forget to " + work + " work ?")
                .setSmallIcon(notificationIcon)
                .addAction(0, "Snooze", snoozePendingIntent)
                .addAction(0, start ? "StartWork" : "StopWork", stopWorkPendingIntent)
                .setTicker("Did you forget to " + work + " work ?")
                .setContentIntent(appPendingIntent)
                .build();

        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without access to the work URI the alarm is dropped and nothing is shown.
        if (AppUtils.isUriAccessible(EffortProvider.workUri, context)) {
            SettingsCache settingsCache = SettingsCache.getInstance(context);
            boolean start = "startWork".equals(intent.getAction());
            // A start reminder appears only while not working, and a stop reminder only while
            // working; e.g. action "startWork" gives start = true, so the reminder is posted only
            // if "working" reads false (false != true).
            if (settingsCache.getBoolean("working", false) != start) {
                showStopWorkNotification(context, intent, start);
            }
        }
    }
}
