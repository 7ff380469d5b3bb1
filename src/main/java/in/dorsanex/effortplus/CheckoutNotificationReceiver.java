/*
 * Handles the Snooze and CheckOut buttons of the check-out reminder. Snooze schedules another
 * reminder for the same customer five minutes later. CheckOut opens HomeActivity in a new task,
 * with extras telling it to go to customer check-out. For either action, and for any other, the
 * notification whose id arrives in the extras is then cancelled.
 */
package in.dorsanex.effortplus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CheckoutNotificationReceiver extends BroadcastReceiver {
    private final String logTag = CheckoutNotificationReceiver.class.getSimpleName();

    public CheckoutNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent inComingIntent) {
        if (!AppUtils.isUriAccessible(AppUtils.isNewProviderEnabled() ? EffortProvider.LOCATION_VIEW_URI : EffortProvider.LOCATION_TABLE_URI, context)) {
            return;
        }
        SettingsCache preferences = SettingsCache.getInstance(context);
        // Stays empty when no action extra arrives, so neither branch runs but the notification is
        // still cancelled.
        String action = "";
        Bundle inCommingBundle = inComingIntent.getExtras();
        Long localCustomerId = null;

        if (inCommingBundle != null) {
            if (inCommingBundle.containsKey("action")) {
                action = inComingIntent.getStringExtra("action");
            }
            if (inCommingBundle.containsKey("localCustomerId")) {
                localCustomerId = inCommingBundle.getLong("localCustomerId");
            }

        }
        // TextUtils.equals handles null, so a null action from getStringExtra simply matches
        // neither branch.
        if (TextUtils.equals(action, "snooze")) {
            long currentTime = System.currentTimeMillis();
            // 1000 * 60 * 5 = 300000 ms, five minutes after now.
            long nextCheckOutTime = currentTime + (1000 * 60 * 5);
            AppUtils.scheduleSnooze(context, nextCheckOutTime, localCustomerId);
        } else if (TextUtils.equals(action, "checkout")) {

            Long lastCheckInCustomer = preferences.getLongOrNull("checkInCustomer");
            // check boolean variable
            boolean effortTaskRunning = AppUtils.isEffortTaskRunning(EffortApplication.getInstance().getApplicationContext());

            if (context != null) {
                // do intent here .
                Intent checkOut = new Intent(context, HomeActivity.class);
                checkOut.putExtra("launchedFromNotification", true);
                checkOut.putExtra("backgroundnotificationnavigation", "customerCheckOutNotification");
                checkOut.putExtra("efforttaskrunning", effortTaskRunning);
                // Needed because startActivity is called from a receiver context, not from an
                // activity.
                checkOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(checkOut);
            }
        }
        // Defaults to 0, the id the reminder notification is posted with.
        int id = 0;
        if (inComingIntent.getExtras() != null && inComingIntent.getExtras().containsKey("id")) {
            id = inComingIntent.getExtras().getInt("id");
        }
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

}
