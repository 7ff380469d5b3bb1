/*
 * Decides on each sync alarm whether to start a sync. It first calls setAlarmFlag for this
 * receiver, then checks the sync or legacy URI depending on which provider is enabled. It returns
 * early while SyncProgressActivity is running, or while the sync service's lifecycle is active and
 * the network is up. Otherwise inactive employees sync only once a day has passed since
 * "localSyncTime", and active ones with nothing pending wait a configured number of sync periods;
 * every other case syncs at once. Any throwable is caught and logged so it does not propagate out
 * of onReceive.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;

public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EffortApplication.logInfo("SyncAlarmReceiver", "SyncAlarmReceived");
        final String logTag = "sync_log: ";
        // Called before any check, so it runs even when the URI is inaccessible or no sync
        // follows.
        AppUtils.setAlarmFlag(context, "SyncAlarmReceiver", false);
        if (AppUtils.isUriAccessible(AppUtils.isNewProviderEnabled() ? EffortProvider.syncUri : EffortProvider.legacyUri, context)) {

            try {
                if (AppUtils.isActivityRunning(context, "in.dorsanex.effortplus.SyncProgressActivity")) {
                    return;
                } else if (SyncService.isLifecycleActive() && AppUtils.isNetworkAvailable(context.getApplicationContext())) {
                    return;
                } else {
                    SettingsCache settingsCache = SettingsCache.getInstance(context);
                    // Computed for every case but used only in the active-employee decision and
                    // its log lines.
                    boolean pendingFlag = AppUtils.hasPendingItems(context, true);
                    String localSyncTimeString = settingsCache.getString("localSyncTime");

                    if (settingsCache.getBoolean("isEmployeeInactive", false)) {
                        // Inactive employees sync at most once a day
                        Date localSyncTime = DateUtils2.parseDate(localSyncTimeString);
                        // When the stored time is missing or parseDate yields null, an inactive
                        // employee gets no sync on this alarm.
                        if (localSyncTime != null) {
                            long localSyncTimeMillis = localSyncTime.getTime();
                            // 86400000 ms is 24 hours; e.g. a last sync 25 hours ago triggers one,
                            // and one 23 hours ago does not.
                            if (System.currentTimeMillis() - localSyncTimeMillis > 86400000L) {
                                AppUtils.triggerSync(context.getApplicationContext());
                                EffortApplication.logInfo(logTag, "local sync time: " + localSyncTimeString);
                            }
                        }
                    } else {
                        int numberOfSyncFrequenciesForSyncWhenNoSyncPending = settingsCache.getInt("numberOfSyncFrequenciesForSyncWhenNoSyncPending", 0);
                        // Waiting applies only when a last sync time exists, nothing is pending
                        // and the count is non-zero; a count of 0, a pending item or an empty time
                        // syncs on every alarm.
                        if (!TextUtils.isEmpty(localSyncTimeString) && !pendingFlag && numberOfSyncFrequenciesForSyncWhenNoSyncPending != 0) {
                            // Nothing pending: sync only after the configured number of sync periods
                            long syncFrequencyMillis = EffortApplication.getSyncFrequencyMillis(AppUtils.getSyncFrequency(context));
                            Date localSyncTime = DateUtils2.parseDate(localSyncTimeString);
                            // A null parse result here skips both the sync and the log.
                            if (localSyncTime != null) {
                                long localSyncTimeMillis = localSyncTime.getTime();
                                // The int count is promoted to long before multiplying; e.g. a
                                // count of 3 with a 15-minute frequency (900000 ms) gives 2700000
                                // ms, so a sync runs only once 45 minutes have passed.
                                if (System.currentTimeMillis() - localSyncTimeMillis > numberOfSyncFrequenciesForSyncWhenNoSyncPending * syncFrequencyMillis) {
                                    AppUtils.triggerSync(context.getApplicationContext());
                                    EffortApplication.logInfo(logTag, "local sync time: " + localSyncTimeString + ", pending items: " + pendingFlag);
                                } else {
                                    EffortApplication.logInfo(logTag, "Skipping sync, because there are no pending items");
                                }
                            }
                        } else {
                            EffortApplication.logInfo(logTag, "local sync time: " + localSyncTimeString + ", pending items: " + pendingFlag);
                            AppUtils.triggerSync(context.getApplicationContext());
                        }
                    }
                    EffortApplication.logInfo(logTag, "onreceive() in sync alarm receiver");
                }
            } catch (Throwable throwable) {
                EffortApplication.logInfo("SyncAlarmReceiver", "Caught throwable: " + throwable.toString());

            }
        }
    }

}
