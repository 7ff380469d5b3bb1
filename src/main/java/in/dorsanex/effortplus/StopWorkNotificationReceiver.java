/*
 * Handles the buttons of the stop-work reminder. "snooze" calls AppUtils.scheduleSnooze with the
 * current time. "stopWork" records the stop time on the current start-work entry, schedules that
 * entry's sync, marks the user as not working, may check out a checked-in customer, and refreshes
 * the home screen. After either action, or with no action at all, the notification named by the
 * "id" extra is cancelled (0 if absent). Nothing runs when the work URI is not accessible.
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
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;

public class StopWorkNotificationReceiver extends BroadcastReceiver {

    private final String logTag = "StopWorkNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (AppUtils.isUriAccessible(EffortProvider.workUri, context)) {

            SettingsCache settingsCache = SettingsCache.getInstance(context);
            StartWorkRepository startWorkRepository = StartWorkRepository.getInstance(context);
            // Stays empty when the extras lack "action", so neither branch runs and only the
            // cancel below happens.
            String action = "";

            Bundle intentBundle = intent.getExtras();
            if (intentBundle != null && intentBundle.containsKey("action")) {
                action = intent.getStringExtra("action");
            }

            if (TextUtils.equals(action, "snooze")) {
                AppUtils.scheduleSnooze(context, System.currentTimeMillis());

            } else if (TextUtils.equals(action, "stopWork")) {

                // Looks up the entry whose id is stored under "startWorkForId", using 0 when no id
                // is stored.
                StartWorkStopWorkLocation startWorkStopWorkLocation =
                        startWorkRepository.findById(settingsCache.getLong("startWorkForId", 0L));

                // When no entry is found a new one is created and saved, so the stop time is still
                // recorded.
                if (startWorkStopWorkLocation == null) {
                    startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                }

                startWorkStopWorkLocation.setDirty(true);
                startWorkStopWorkLocation.setStopWorkTime(new Date());
                startWorkRepository.save(startWorkStopWorkLocation, null);

                // The local id is read after save, so it reflects whatever save assigned,
                // including for a newly created entry.
                AppUtils.scheduleStopWorkSync(context, 60, startWorkStopWorkLocation.getLocalId());

                // Written as the string "false"; StopWorkAlarmReceiver reads "working" back with
                // getBoolean.
                settingsCache.setString("working", "false");

                Long checkInCustomerId = settingsCache.getLongOrNull("checkInCustomer");
                boolean autoCheckOutCustomerOnStopWork = settingsCache.getBoolean("autoCheckOutCustomerOnStopWork", false);
                // Check-out happens only when the setting is on and a "checkInCustomer" id is
                // stored.
                if (autoCheckOutCustomerOnStopWork) {
                    if (checkInCustomerId != null) {
                        AppUtils.checkOutCustomer(context, null, false, false);
                    }
                }

                // Local broadcast so HomeActivity, if listening, refreshes for the not-working
                // state.
                Intent refreshHomeIntent = new Intent(HomeActivity.refreshHomeAction);
                LocalBroadcastManager.getInstance(context).sendBroadcast(refreshHomeIntent);

            }
            // Reached for every action once the URI check passed, so the tapped notification is
            // dismissed after snooze, stop or an unknown action alike.
            int id = 0;
            if (intent.getExtras() != null && intent.getExtras().containsKey("id")) {
                id = intent.getExtras().getInt("id");
            }
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
    }
}
