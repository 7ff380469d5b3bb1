/*
 * Runs startup maintenance as a JobIntentService on the job's worker thread, queued through
 * enqueue. In order, it clears missing media paths, prepares startup, may start sync, runs startup
 * checks and refreshes services. It then deletes orphaned locations, stale start-work records and
 * old travel history, broadcasts ACTION_SPLASH_DONE locally, and marks the service as not running.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.TravelHistoryDao;

public class SplashService extends JobIntentService {

    /**
     * Bound to the looper of the thread that constructs the service, and handed to the startup
     * tasks.
     */
    private Handler handler = new Handler();
    public static final String TAG = SplashService.class.getSimpleName();



    static void enqueue(Context context, Intent work) {
        // Each enqueue for this service uses job id 1006; JobIntentService expects one id per
        // service class.
        enqueueWork(context, SplashService.class, 1006, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        try {
            EmployeeRepository empDao = EmployeeRepository.getInstance(getApplicationContext());
            empDao.clearMissingMediaPath();

            SettingsCache settings = SettingsCache.getInstance(getApplicationContext());
            TravelHistoryDao travelDao = TravelHistoryDao.getInstance(getApplicationContext());
            AppUtils.prepareStartup(getApplicationContext());
            boolean delaySyncFrequency = settings.getBoolean("delaySyncFrequency", true);
            // Sync is started here only when the delay setting is on, which is the default, and
            // sync has not already started.
            if (delaySyncFrequency && !EffortApplication.syncStarted) {
                EffortApplication.getInstance().startSync();
            }


            AppUtils.runStartupChecks(getApplicationContext());
            EffortApplication.refreshServices();
            Long lastNotifiedTime = settings.getLong("workInvitationLastNotificationTime", 0L);
            System.out.println("last notified time " + lastNotifiedTime);
            System.out.println("current time :" + System.currentTimeMillis());
            // Work invitations are notified at most once per hour, 60*60*1000 = 3,600,000 ms after
            // the stored time. The stored time defaults to 0, so the first run always notifies.
            if (System.currentTimeMillis() - lastNotifiedTime > 60 * 60 * 1000) {
                EffortApplication.notifyWorkInvitations();
            }
            // An interrupt here does not skip the work below; it is passed on once that work is done.
            boolean interrupted = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                interrupted = true;
            }



            LocationsDao.getInstance(getApplicationContext()).deleteOrphanedLocations();

            StartWorkRepository startWorkRepository = StartWorkRepository.getInstance(
                    getApplicationContext());
            startWorkRepository.cleanStaleRecords();

            AppUtils.runStartupTasks(getApplicationContext(),
                    handler);
            AppUtils.runStartupCleanup(getApplicationContext());

            travelDao.deleteOldLocations();

            // Listeners in the same process learn that startup is done; the broadcast is sent even
            // if an interrupt came during the pause.
            Intent i = new Intent("in.dorsanex.effortplus.ACTION_SPLASH_DONE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

            AppUtils.setServiceRunning(getApplicationContext(), TAG, false);
            if (interrupted) {
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }
}
