/*
 * Broadcast receiver that may post a notification about pending work invitations. It returns early
 * when the work module setting is off, when a sync lifecycle is active with a sync pending, or
 * when the invitation alert is disabled. It also throttles itself to one check per hour using a
 * timestamp in the settings cache.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkInvitationReceiver extends BroadcastReceiver {

    SettingsCache preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!AppUtils.isSettingEnabled(EffortProvider.WORK_MODULE, context)) {
            return;
        }

        if (SyncService.isLifecycleActive() && AppUtils.isSyncPending(context.getApplicationContext())) {
            return;
        }

        preferences = SettingsCache.getInstance(context);

        if (!AppUtils.isWorkInvitationAlertEnabled(context)) {
            return;
        }

        // Notify at most once an hour
        long lastTime = preferences.getLong("workInvitationLastNotificationTime", 0L);
        // On first run lastTime is 0, so diff equals the current epoch time and passes the hour
        // check.
        long diff = System.currentTimeMillis() - lastTime;
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            return;
        }
        // The time is recorded before counting, so the next check waits an hour even when no
        // invitation turns out to be pending.
        preferences.setString("workInvitationLastNotificationTime", System.currentTimeMillis() + "");

        Integer count = WorksDao.getInstance(context).countPendingInvitations();
        // The count may be null, so it is checked for null before the comparison.
        if (count != null && count > 0) {
            AppUtils.showWorkInvitationNotification(EffortApplication.getInstance().getApplicationContext());
        }

    }
}
