/*
 * Shows the progress of downloading a newer app package and decides at start whether a download is
 * needed. onCreate compares the installed version code with the stored "versionCode" setting. If
 * it is not newer, the screen finishes at once. Otherwise a package already on disk that passes
 * the stored checksum jumps to 100% and announces completion after a delay, and a missing or
 * invalid one is queued with DownloadLatestAPKService. Progress comes back as local broadcasts,
 * received only between onStart and onStop, and Back is blocked meanwhile.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.io.File;

public class AppUpdateActivity extends ThemedActivity {

    private ProgressBar progressBar;
    private TextView percentView;
    private TextView numberView;

    /**
     * Reads the percentage extra from each progress broadcast, using 0 when the extra is absent.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int percentage = intent.getIntExtra("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA",
                    0);
            updateProgress(percentage);
        }
    };

    /**
     * For 40 the bar is set to 40, and the labels read "40/100" and "40%".
     */
    public void updateProgress(int percentage) {
        progressBar.setProgress(percentage);
        numberView.setText(percentage+"/100");
        percentView.setText(percentage+"%");
    }

        @Override
    public void onBackPressed() {
        // Back only shows a toast and never calls super, so the screen stays open during the
        // update.
        Toast.makeText(this, "App updating please wait...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        progressBar = (ProgressBar) findViewById(R.id.apk_download_progress);
        percentView = (TextView) findViewById(R.id.progress_percent);
        numberView = (TextView) findViewById(R.id.progress_number);

        SettingsCache settings = SettingsCache.getInstance(getApplicationContext());
        int mVersionNumber = AppUtils.getAppVersionCode(getApplicationContext());

        // The empty check short-circuits before parseInt; for example, an installed code of 41
        // with a stored "42" takes the update path, while a non-numeric stored value makes
        // Integer.parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(settings.getString("versionCode")) && (mVersionNumber < Integer.parseInt(settings.getString("versionCode")))) {
            File f = new File(AppUtils.getLatestApkPath(getApplicationContext()));

            // The package already on disk is validated against the stored latestAPKChecksum
            // setting, falling back to a built-in default when the setting is absent.
            if (DownloadLatestAPKService.isLatestApkValid(getApplicationContext(), SettingsCache.getInstance(getApplicationContext()).getString("latestAPKChecksum", "a7f9b3b78f4fc7b4d0ea95710f0a43e3"))) {
                updateProgress(100);
                // The Handler is bound to the main thread's looper, so the completion broadcast
                // runs there 3500 ms later, after the full bar has been shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadLatestAPKService.broadcastApkDownloaded(getApplicationContext());
                    }
                }, 3500);
            } else {
                // No valid package on disk, so the download service is queued and its progress
                // arrives through downloadReceiver.
                Intent apkIntent = new Intent(this, DownloadLatestAPKService.class);
                DownloadLatestAPKService.enqueueDownload(this, apkIntent);
            }

        } else {
            Toast.makeText(this, "Your app is upto date", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is registered in onStart and removed here, so progress broadcasts sent
        // while the screen is stopped are not shown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter progressFilter = new IntentFilter("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, progressFilter);

    }
}
