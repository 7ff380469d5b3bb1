/*
 * Blocking screen shown while a sync or login initialisation runs. onCreate keeps the screen on,
 * shows an optional title from the intent and registers syncReceiver for three local broadcasts,
 * and onDestroy unregisters it. Broadcasts carrying a "msg" extra update the progress text. A
 * sync-done or "loginInitDone" broadcast closes the screen, first opening HomeActivity as a fresh
 * task when the launch intent allowed it.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;

public class SyncInProgressActivity extends AppCompatActivity {
    private TextView progressPercentView;

    /**
     * Read once in onCreate from EXTRA_CAN_LAUNCH_HOME_SCREEN; false when the extra is absent.
     */
    private boolean canLaunchHome;
    private TextView titleView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * activity is paused.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completion is checked before "msg", so a done broadcast that carries a message
            // finishes without showing it.
            if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) || "loginInitDone".equals(intent.getAction())) {
                if (canLaunchHome) {
                    Intent i = new Intent(context, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops the existing task, so HomeActivity
                    // starts as the root of a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SyncInProgressActivity.this.startActivity(i);
                }
                finish();
            } else if (intent.hasExtra("msg")) {
                String msg = intent.getStringExtra("msg");
                if (!TextUtils.isEmpty(msg)) {
                    progressPercentView.setText("" + msg);
                }
            }
        }
    };

    /**
     * Builds the launch intent with the two extras onCreate reads; a null or empty title keeps the
     * layout's own title.
     */
    public static Intent createIntent(Context context, boolean canLaunchHome, String title) {
        Intent intent = new Intent(context, SyncInProgressActivity.class);
        intent.putExtra("in.dorsanex.effortplus.EXTRA_CAN_LAUNCH_HOME_SCREEN", canLaunchHome);
        intent.putExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE", title);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a toast instead of calling super, so the user cannot leave
        // mid-sync.
        Toast.makeText(this, "Sync is in progress please wait", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close the screen either.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_sync_in_progress);
        titleView = (TextView) findViewById(R.id.titleTv);
        progressPercentView = (TextView) findViewById(R.id.sync_progress_percent);

        IntentFilter filter = new IntentFilter();
        filter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        filter.addAction("loginInitDone");
        LocalBroadcastManager.getInstance(SyncInProgressActivity.this).registerReceiver(syncReceiver, filter);
        canLaunchHome = getIntent().getBooleanExtra("in.dorsanex.effortplus.EXTRA_CAN_LAUNCH_HOME_SCREEN", false);

        if (getIntent().hasExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE")) {
            String syncTitle = getIntent().getStringExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE");
            if (!TextUtils.isEmpty(syncTitle)) {
                titleView.setText(syncTitle);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(SyncInProgressActivity.this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to EffortApplication.
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
    }
}
