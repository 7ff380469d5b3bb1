package in.dorsanex.effortplus;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;

public class BackgroundFileEditService extends android.app.Service {

    private FileEditThread editThread;
    LocationsDao locationsDao;
    private SettingsCache preferences;

    public BackgroundFileEditService() {
        super();
    }

    private void initServices() {
        preferences = SettingsCache.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(editThread != null) {
            try {
                editThread = null;
            } catch (SecurityException se) {
                EffortApplication.log("BFEditService", editThread.getId() + " security exception");
            } catch (Exception e) {
                EffortApplication.log("BFEditService", editThread.getId() + " exception");
            } catch (Throwable t) {
                EffortApplication.log("BFEditService", "Caught throwable: " + t.toString());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*Run as a foreground service from Android O on*/
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && !AppUtils.isEffortTaskRunning(this)){
            // From Android O a service started from the background must call startForeground
            // promptly, so this only happens while the app is not in the foreground.
            startForeground(22, AppUtils.buildForegroundNotification(getApplicationContext(), "Uploading media files..."));
        }

        // Each start command spawns a new thread, and the field keeps only the most recent one.
        editThread = new FileEditThread(intent);
        editThread.startId = startId;
        editThread.start();

        // If the process dies before stopSelf, the system restarts the service and redelivers the
        // last intent, so the edit pass runs again.
        return Service.START_REDELIVER_INTENT;
    }

    class FileEditThread extends Thread {
        final Intent intent;
        int startId;
        public FileEditThread(Intent intent) {
            super("FileEditServiceThread");
            this.intent = intent;
        }


        @Override
        public void run() {
            EffortApplication.log("BFEditService", "In onHandleIntent.");
            try {
                initServices();
                preferences.setString("fileEditStartedAtMillis", System.currentTimeMillis()+"");

                // Sync work only runs when canRunSync allows it; the finally block below still
                // records the time and stops the service when it does not.
                if(AppUtils.isAutoSyncEnabled(getApplicationContext(), false)) {
                    locationsDao.finalizeTimedOutLocationsNow();
                    // The extra defaults to false when the intent does not carry it.
                    AppUtils.processFileEdits(getApplicationContext(), intent.getBooleanExtra("syncAllMediasFirst", false));
                }

            } catch (Throwable t) {
                EffortApplication.log("BFEditService", "Caught throwable in thread: " + t.toString());
            } finally {
                EffortApplication.log("BFEditService", "Calling stopSelf.");
                preferences.setString("fileEditStartedAtMillis", System.currentTimeMillis() + "");
                stopSelf(startId);
            }
        }
    }
}
