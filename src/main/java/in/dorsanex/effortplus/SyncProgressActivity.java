/*
 * Runs one sync or debug-info job and closes itself with a result when it ends. onCreate reads the
 * launch extras, sets the heading and cancel label, registers ProgressReceiver and starts the job.
 * The receiver updates the text from "msg" extras, reports finished uploads, and calls
 * finishWithResult on a sync-done or debug-info-sent broadcast. onPause unregisters the receiver
 * and onResume registers it again once isActive has gone false, and a normal-sync screen that
 * resumes after a pause closes itself when no sync or file service is running.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * Progress screen for sync and debug info. For "isReportDebugInfo", 1 sends the database
 * (DebugInfoUploadTask) and 2 a backup of it (BackupUploadTask), 3 saves the backup locally, and 0
 * or absent means a normal sync. SyncService is started only in the normal-sync case.
 */
public class SyncProgressActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private Button cancelButton;
    /**
     * Settings used to clear "syncStartedAtMillis" when a sync is cancelled.
     */
    private SettingsCache preferences;
    private TextView timeRemainingView;
    private TextView headingView;
    private ProgressReceiver progressReceiver = new ProgressReceiver();
    /**
     * Launch extras kept for the activity's lifetime; null when started without extras, which
     * every check treats as a normal sync.
     */
    Bundle extras;
    /**
     * Passes the debug-info mode (getInt gives 0 when absent) and the app-exit flag back, so the
     * caller can tell which job ended; with null extras the result carries neither.
     */
    private void finishWithResult(int resultCode) {
        Intent resultIntent = new Intent();
        if (extras != null) {
            resultIntent.putExtra("forDebugInfo", extras.getInt("isReportDebugInfo"));
            resultIntent.putExtra("fromAppExit", extras.getBoolean("fromAppExit", false));
        }
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * Stops SyncService and clears "syncStartedAtMillis" only if a sync is in progress; otherwise
     * it does nothing.
     */
    private void stopSyncService() {
        if (AppUtils.isSyncInProgress(getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), SyncService.class);
            getApplicationContext().stopService(i);
            preferences.setString("syncStartedAtMillis", "");
        }
    }

    /**
     * Ends with RESULT_OK in every case, also when the user cancelled.
     */
    public void finishSync() {
        finishWithResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Back does nothing; the screen is left through Cancel, the home button, a finishing broadcast
     * or the resume check.
     */
    @Override
    public void onBackPressed() {
    }
    Context appContext;
    Context activityContext;

    /**
     * Starts true so the onResume that follows onCreate neither registers the receiver a second
     * time nor closes the screen; onPause sets it false and nothing sets it back.
     */
    boolean isActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Guarded by API level because setFinishOnTouchOutside is unavailable before Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        activityContext = this;
        appContext = getApplicationContext();
        extras = getIntent().getExtras();

        setContentView(R.layout.activity_sync_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        timeRemainingView = (TextView) findViewById(R.id.time_remaining_text_view);
        headingView = (TextView) findViewById(R.id.syncHeading);

        if (extras != null){
            // Modes 3 and 1 or 2 get their own texts; a normal sync keeps the texts from the
            // layout.
            if (extras.getInt("isReportDebugInfo") == 3) {
                headingView.setText("Debug Info");
                timeRemainingView.setText("Saving files locally..");
            }
            else if (extras.getInt("isReportDebugInfo") == 2 || extras.getInt("isReportDebugInfo") == 1){
                headingView.setText("Debug Info");
                timeRemainingView.setText("Sending debug info..");
            }
        }

        preferences = SettingsCache.getInstance(getApplicationContext());
        cancelButton = (Button) findViewById(R.id.cancel_button);
        if(extras != null && extras.getBoolean("fromAppExit",false)){
            cancelButton.setText("Cancel Sync & Exit");
        }
        else{
            cancelButton.setText("Cancel");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 uploads the database without SyncService, so nothing is stopped; every
                // other mode, including 2 and 3, stops a running sync.
                if(extras == null || extras.getInt("isReportDebugInfo") != 1) {
                    stopSyncService();
                }
                finishSync();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        filter.addAction("in.dorsanex.effortplus.DEBUG_INFO_SENT");
        filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES");
        filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(progressReceiver, filter);
        // No need to start SyncService when we want to send updated debug info only
        if (extras == null || (extras.getInt("isReportDebugInfo") != 1
                && extras.getInt("isReportDebugInfo") != 2
                && extras.getInt("isReportDebugInfo") != 3)) {
            // Any mode other than 1, 2 or 3, e.g. 0 or an unknown 4, runs a normal sync.
            AppUtils.triggerSync(getApplicationContext());
        } else if (extras.getInt("isReportDebugInfo") == 1) {
            new DebugInfoUploadTask(appContext, "").execute();
        } else {
            // Only modes 2 and 3 reach here; the flag is true for 3, the save-locally mode.
            new BackupUploadTask(appContext, "EFFORT_BACKUP", extras.getInt("isReportDebugInfo") == 3).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button also ends with RESULT_OK, but without stopping the sync service.
        if (item.getItemId() == android.R.id.home) {
            finishSync();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SyncProgressActivity", "Inside SyncProcessActivity Pause");
        EffortApplication.activityPaused(this);
        isActive = false;
        try {
            LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(progressReceiver);
        } catch (IllegalArgumentException exception) {

        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        filter.addAction("in.dorsanex.effortplus.DEBUG_INFO_SENT");
        filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES");
        filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
        // Skipped on the first resume, when onCreate has already registered the receiver.
        if (!isActive) {
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(progressReceiver, filter);
        }

        // Close the screen when it comes back and nothing is running anymore
        if (!isActive && (extras == null || extras.getInt("isReportDebugInfo") == 0)) {
            // Closes only when no sync, no BackgroundFileTransferService and no
            // BackgroundFileEditService is running; debug-info modes and unknown modes never close
            // here.
            if (!AppUtils.isSyncInProgress(this)) {
                if (!AppUtils.isServiceRunning(this, "BackgroundFileTransferService")) {
                    if (!AppUtils.isServiceRunning(this, "BackgroundFileEditService")) {
                        finishWithResult(Activity.RESULT_OK);
                    }
                }
            }
        }
    }

    /**
     * Inner class so it can read the activity's extras and call finishWithResult.
     */
    class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                if ("in.dorsanex.effortplus.UPLOADING_FILES_DONE".equals(intent.getAction())){
                    FormFileDao formFileDao = FormFileDao.getInstance(context);
                    SectionFileDao sectionFileDao=SectionFileDao.getInstance(context);
                    // Uploads count as finished only when both DAOs return null for pending
                    // downloads.
                    if(formFileDao.getPendingDownloads()==null && sectionFileDao.getPendingDownloads()==null)
                    {
                        // Passes along whether the screen was opened on app exit, false when
                        // extras are null.
                        AppUtils.onUploadsFinished(context, extras != null && extras.getBoolean("fromAppExit",false), false);
                    }
                }

                // The three checks are independent, so one broadcast can trigger several; a done
                // broadcast with a message still sets the text on the finishing screen.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) || "in.dorsanex.effortplus.DEBUG_INFO_SENT".equals(intent.getAction())) {
                    finishWithResult(Activity.RESULT_OK);
                }
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        timeRemainingView.setText(msg);
                    }
                }
            }
            catch (Exception e){

            }

        }
    }
}
