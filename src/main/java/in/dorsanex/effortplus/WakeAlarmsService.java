/*
 * Runs as a sticky foreground service whose background thread wakes once a minute to keep
 * tracking, sync and upload going. onStartCommand replaces any earlier thread and wake locks, then
 * starts a WakeLoopThread. The thread reads timestamps from SettingsCache and restarts the track
 * or sync alarm, with a local broadcast, when the last one is overdue. Each pass also enqueues
 * ConnectionService work and starts SendTracksService once the last cloud upload is older than the
 * upload interval. onDestroy releases the locks and interrupts the thread, and that ends the loop
 * at its sleep.
 */
package in.dorsanex.effortplus;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.Date;

public class WakeAlarmsService extends Service {

    /**
     * Set in onStartCommand before the thread starts, because the loop reads every setting through
     * it.
     */
    SettingsCache preferences;
    WakeLoopThread wakeThread;
    /**
     * Locks from acquireWakeLocks; each pass logs whether the first one is held.
     */
    Pair<PowerManager.WakeLock, PowerManager.WakeLock> wakeLocks;
    public WakeAlarmsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EffortApplication.log("wakeservice", " service destroyed");
        EffortApplication.releaseWakeLocks(wakeLocks);
        String reason = "thread interrupted exception";
        // The method returns as soon as the interrupt succeeds, so the reason is logged only when
        // interrupting throws.
        try {
            if(wakeThread != null){
                wakeThread.interrupt();
                wakeThread = null;
            }
            return;
        }catch (SecurityException e){
            reason = "thread interrupted security exception";
        }catch (Exception e){
        }
        EffortApplication.log("wakeservice", reason);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // On Android O and later, startForeground may run here when isEffortTaskRunning is
            // false, and then runs again below in every case. Both calls use id 19, so the second
            // updates the same notification.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                if(!AppUtils.isEffortTaskRunning(this)) {
                    startForeground(19, AppUtils.buildForegroundNotification(getApplicationContext()));
                }
            }
            preferences = SettingsCache.getInstance(getApplicationContext());
            startForeground(19, AppUtils.buildForegroundNotification(getApplicationContext()));
            // A repeated start interrupts the running loop, which ends at its next sleep, and
            // swaps in fresh wake locks in place of the old ones.
            if(wakeThread != null){
                wakeThread.interrupt();
            }
            if(wakeLocks != null){
                EffortApplication.releaseWakeLocks(wakeLocks);
            }
            wakeLocks = EffortApplication.acquireWakeLocks(getApplicationContext());
            wakeThread = new WakeLoopThread();
            wakeThread.setName("wakeService");
            wakeThread.start();
            // START_STICKY asks the system to recreate the service after it is killed, which runs
            // this setup again.
            return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    public class WakeLoopThread extends Thread{

        @Override
        public void run() {
            super.run();
            String reason = " service killed by other reasons";

            try{
                // Loops until interrupted; a RuntimeException in one pass is logged, and the next
                // pass still runs after the sleep.
                while(true){
                    try{
                    EffortApplication.log("wakeservice", "lock held = "+wakeLocks.first.isHeld());
                    long trackFrequency = preferences.getLong("trackFrequency", 600000L);
                    Date lastAlarmTime = preferences.getDate("lastAlarmTime", (Date) null);
                    // With the default trackFrequency of 600000 ms, an alarm last seen 11 minutes
                    // ago (660000 ms) is overdue and gets restarted; a missing alarm time is
                    // restarted too.
                    if(lastAlarmTime != null && ( System.currentTimeMillis() - lastAlarmTime.getTime() ) > trackFrequency) {
                        EffortApplication.log("wakeservice", "restart in service");
                        EffortApplication.restartTrackAlarm();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_TRACK_ALARM"));
                    } else if(lastAlarmTime == null){
                        EffortApplication.log("wakeservice", "restart in service because alarm time is null");
                        EffortApplication.restartTrackAlarm();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_TRACK_ALARM"));
                    }

                    // Defaulting to the current date makes a missing value look fresh. The sync
                    // alarm restarts only once a real attempt time is stored that is older than
                    // twice the sync interval.
                    Date lastSyncAttempt = preferences.getDate("last_attempted_sync_time", DateUtils2.currentDate());
                    if(lastSyncAttempt != null && (System.currentTimeMillis() - lastSyncAttempt.getTime())
                            > (EffortApplication.getSyncFrequencyMillis(AppUtils.getSyncFrequency(getApplicationContext())) * 2) ) {
                        EffortApplication.restartSyncAlarm();
                        Intent i = new Intent("ACTION_SYNC_ALARM");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                    }
                    ConnectionService.enqueueWork(getApplicationContext());

                    long updateFrequency ;
                    Date lastUpdateTime  = preferences.getDate("lastUpdateToCloud", (Date) null);
                    Date currentDate = new Date();

                    // A stored upload time in the future, as after a clock change, is dropped so
                    // the elapsed time cannot go negative and block uploads.
                    if(lastUpdateTime!=null && currentDate.before(lastUpdateTime)){
                        lastUpdateTime = null;
                    }

                    // A missing upload time counts as never uploaded
                    long lastUpdateToCloudTime = lastUpdateTime == null ? 0L : lastUpdateTime.getTime();
                    long lastUpdateToCloudDiff = System.currentTimeMillis() - lastUpdateToCloudTime;

                    boolean isLowBattery = preferences.getBoolean("lowBatteryMode", false);

                    // Defaults are 3600000 ms (one hour) in low battery mode and 600000 ms (ten
                    // minutes) otherwise; an upload 15 minutes ago triggers SendTracksService only
                    // outside low battery mode.
                    if (isLowBattery) {
                        updateFrequency = preferences.getLong("trackLowBatteryUploadFrequency", 3600000L);
                    } else {
                        updateFrequency = preferences.getLong("trackUploadFrequency", 600000L);
                    }
                    if (lastUpdateToCloudDiff > updateFrequency) {
                        Intent intent = new Intent(getApplicationContext(), SendTracksService.class);
                        SendTracksService.start(getApplicationContext(),intent);
                    }
                    }catch (RuntimeException e){
                        EffortApplication.log("wakeservice", "loop error: "+e.toString());
                    }
                    // The one-minute pause applies only while the thread carries the name given in
                    // onStartCommand.
                    if("wakeService".equals(Thread.currentThread().getName())){
                        sleep(60000L);//One minute thread sleep
                    }
                }
            }catch (InterruptedException e){
                // Reached when an interrupt from onDestroy or a later onStartCommand arrives,
                // usually during the sleep.
                reason = " service killed by interruption";
            }catch (Exception e){
            }catch (Throwable t) {
                // Errors that are not exceptions are logged here and return before the final
                // reason line.
                EffortApplication.log("wakeservice", "Caught throwable: "+t.toString());
                return;
            }
            EffortApplication.log("wakeservice", reason);
        }
    }
}
