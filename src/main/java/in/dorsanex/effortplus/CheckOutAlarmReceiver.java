/*
 * Turns a check-out alarm into a notification reminding the user to check out of the customer they
 * are checked in to. onReceive stops if the location URI is not accessible or if the alarm's
 * localCustomerId differs from the stored checkInCustomer. showCheckoutNotification then builds
 * Snooze and CheckOut actions that broadcast to CheckoutNotificationReceiver, plus a tap action
 * that opens HomeActivity. The notification id travels in the extras so the receiving side can
 * cancel it.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CheckOutAlarmReceiver extends BroadcastReceiver {
    CustomerRepository customerRepository;
    /**
     * Never changed, so every reminder uses id 0 and replaces the previous one.
     */
    private int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Which URI is checked depends on AppUtils.isNewProviderEnabled.
        if (!AppUtils.isUriAccessible(AppUtils.isNewProviderEnabled() ? EffortProvider.LOCATION_VIEW_URI : EffortProvider.LOCATION_TABLE_URI, context)) {
            return;
        }

        Bundle inCommingBundle = intent.getExtras();
        Long localCustomerId = null;

        if (inCommingBundle.containsKey("localCustomerId")) {
            localCustomerId = inCommingBundle.getLong("localCustomerId");
        }

        SettingsCache preferences = SettingsCache.getInstance(context);

        // A reminder for a customer other than the current check-in is dropped.
        if (AppUtils.areEqual(localCustomerId, preferences.getLongOrNull("checkInCustomer"))) {
            showCheckoutNotification(context, intent, inCommingBundle);
        }
    }

    private void showCheckoutNotification(Context context, Intent intent, Bundle inCommingBundle) {
        boolean effortTaskRunning = AppUtils.isEffortTaskRunning(EffortApplication.getInstance().getApplicationContext());

        SettingsCache preferences = SettingsCache.getInstance(context);

        customerRepository = CustomerRepository.getInstance(context);
        // The reminder setting counts as on when it was never saved.
        if (!preferences.getBoolean("customerChecoutReminderNotification", true)) {
            return;
        }
        // Intent(action:"checkout") to track checkout in notifications.
        Intent checkoutIntent = new Intent(context.getApplicationContext(), CheckoutNotificationReceiver.class);
        checkoutIntent.setData(intent.getData());
        inCommingBundle.putInt("id", notificationId);
        inCommingBundle.putString("action", "checkout");
        // putExtras copies the bundle's current entries, so this intent keeps action "checkout"
        // even though the same bundle is changed to "snooze" below.
        checkoutIntent.putExtras(inCommingBundle);
        // Request codes 1 and 2 keep the two broadcasts as separate PendingIntents. Extras are not
        // part of PendingIntent identity, so with one shared code FLAG_UPDATE_CURRENT would let
        // the second overwrite the first's extras.
        PendingIntent piCheckOut = PendingIntent.getBroadcast(context, 1, checkoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeIntent = new Intent(context.getApplicationContext(), CheckoutNotificationReceiver.class);
        snoozeIntent.setData(intent.getData());
        inCommingBundle.putInt("id", notificationId);
        inCommingBundle.putString("action", "snooze");
        snoozeIntent.putExtras(inCommingBundle);
        PendingIntent piSnooze = PendingIntent.getBroadcast(context, 2, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String customerCheckOutTitle = "Checkout Customer";
        // The name comes from the stored checkInCustomer, which onReceive already matched against
        // the alarm's customer.
        String checkOutCustomer = "CheckOut Customer " + customerRepository.getCustomer(preferences.getLongOrNull("checkInCustomer")).getName();

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.setData(intent.getData());
        notificationIntent.putExtra("backgroundnotificationnavigation", "customercheckinnotification");
        notificationIntent.putExtra("efforttaskrunning", effortTaskRunning);
        notificationIntent.putExtra("launchedFromNotification", true);

        // set the pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The two literals differ, so the transparent launcher icon is chosen.
        int customerCheckInReminderNotificationIcon = "sample_client".equals("agile") ? R.drawable.go_mmt : R.drawable.ic_launcher_transparent;

        // make buildler
        Notification n = new NotificationCompat.Builder(context.getApplicationContext()).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(customerCheckOutTitle).setContentText(checkOutCustomer)
                .setSmallIcon(customerCheckInReminderNotificationIcon).addAction(0, "Snooze", piSnooze)
                .addAction(0, "CheckOut", piCheckOut).setTicker(checkOutCustomer).setContentIntent(contentIntent).build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, n);
    }
}
