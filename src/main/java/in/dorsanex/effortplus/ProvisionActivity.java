/*
 * Makes sure a device code is stored in SettingsCache, shows it, and then picks one of three
 * starting paths from the launching intent: show the stored employee details, open an auth
 * request, or start the initial sync. Results arrive as the local broadcasts "initDone" and
 * SYNC_DONE. syncReceiver turns them into text, button labels and click listeners, or hands off to
 * EmployeeProvisionActivity or LoginActivity. isRefreshing is shared by onCreate, the receiver,
 * the refresh menu item and onCreateOptionsMenu, and it keeps the refresh item hidden and the
 * spinner shown while a sync is running. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.UUID;

/**
 * First screen on an unprovisioned device. It shows the device's ID, then starts the initial sync
 * or an auth request. It reacts to the result broadcasts in syncReceiver, mainly through
 * detailsTextView and the two action buttons.
 */
public class ProvisionActivity extends ThemedActivity {

    private Button sendButton;
    private Button dontSendButton;
    private LinearLayout actionsLayout;
    private SettingsCache preferences;
    private Toolbar toolbar;
    private TextView idTextView;
    private TextView detailsTextView;
    private TextView msgSentTextView;
    private String noSimMessage;
    private String switchDeviceMessage;
    private String expiredMessage;
    private String notConfiguredMessage;
    private Context context;
    /**
     * Boxed flag that onCreateOptionsMenu unboxes on every menu rebuild. It starts as false so it
     * is never null.
     */
    private Boolean isRefreshing = false;
    private ProgressBar progressSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("ProvisionActivity", "In onCreate.");

        setContentView(R.layout.activity_provision);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The spinner stays visible until syncReceiver gets its first broadcast, including on the
        // isProvisionDone path where no sync is started here.
        progressSpinner.setVisibility(View.VISIBLE);
        // Set before the menu is first inflated, so the refresh item starts hidden and
        // onCreateOptionsMenu keeps the spinner visible.
        isRefreshing = true;

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if ("flavor_main".equals("flavor_two")) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawerLayout.setBackgroundResource(R.drawable.splashforempprovision_ltf);
        } else if ("flavor_main".equals("flavor_three")) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawerLayout.setBackgroundResource(R.drawable.splash_screen_go_mmt);
        } else if ("flavor_main".equals("flavor_four")) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawerLayout.setBackgroundResource(R.drawable.splash_ltf_csr);
        } else if ("flavor_main".equals("flavor_five") || "flavor_main".equals("flavor_fiveUAT")) {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
                drawerLayout.setBackgroundResource(R.drawable.service_pulse_new);
            }else if ("flavor_main".equals("flavor_six")) {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
                drawerLayout.setBackgroundResource(R.drawable.splash_ncell);
            }

        preferences = SettingsCache.getInstance(getApplicationContext());
        // Kept so the anonymous listeners and the receiver can reach this activity; onDestroy also
        // uses it to unregister.
        context = this;

        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);

        // Enable ActionBar app icon to behave as action to go 'Up'
        actionBar.setDisplayHomeAsUpEnabled(true);
        String titleText = "Welcome to " + context.getResources().getString(R.string.app_name);
        actionBar.setTitle(titleText);

        // Both filters go to the same receiver instance. Registration happens before
        // startInitialSync or openAuthRequest at the end of onCreate, so a result broadcast sent
        // after that call has a listener waiting.
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("initDone"));
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));

        actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);
        idTextView = (TextView) findViewById(R.id.idTextView);
        detailsTextView = (TextView) findViewById(R.id.detailsTextView);

        msgSentTextView = (TextView) findViewById(R.id.msgSentTextView);
        dontSendButton = (Button) findViewById(R.id.dontSendButton);
        sendButton = (Button) findViewById(R.id.SendButton);
        applyButtonTextColor(dontSendButton);
        applyButtonTextColor(sendButton);
        actionsLayout.setVisibility(View.GONE);

        msgSentTextView.setVisibility(View.GONE);
        idTextView.setVisibility(View.VISIBLE);

        // Built once per creation. In the shown code syncReceiver uses switchDeviceMessage for
        // code 4019 and expiredMessage for code 4028.
        notConfiguredMessage = "Hey there, looks like your device is not yet configured. If you don't have an account, you can sign up. Or you can send a one-time SMS to start the activation process.";
        noSimMessage = "Hey there, looks like you don't have a SIM card to send SMS. If you have an account, you can map the " + context.getResources().getString(R.string.app_name) + " ID above with your employee record." + "If you don't have an account, you can sign up.";
        expiredMessage = "We're sorry, but it looks like your account has expired or has been suspended. Please contact our support team.";
        switchDeviceMessage = "It looks like you're switching your device from another one. Click Continue to use this device.";

        // The device code is generated only when none is stored, so later launches keep showing
        // the same ID.
        if (TextUtils.isEmpty(preferences.getString("code"))) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            // From Android O, the IMEI of slot 0 is used. A missing phone-state permission throws
            // SecurityException, which falls back to a random UUID in the same way as an empty
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    deviceId = telephonyManager.getImei(0);
                } catch (SecurityException e) {
                    deviceId = null;
                }
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
            } else {
                // Before O, getDeviceId is used, and a value that fails AppUtils.isValidImei is
                // also replaced by a random UUID. The O branch has no such validity check.
                deviceId = telephonyManager.getDeviceId();
                if (TextUtils.isEmpty(deviceId) || !AppUtils.isValidImei(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            preferences.setString("code", deviceId);
        }

        // Read back from preferences so a fresh or an older code is shown in the same way, as
        // "Your " + effort_id label + " : " + code.
        String id = preferences.getString("code");
        if (!TextUtils.isEmpty(id)) {
            String textId = context.getResources().getString(R.string.effort_id) + " : " + id;
            String text = "Your " + textId;
            idTextView.setText(text);
        }

        // isProvisionDone counts as soon as the extra is present, whatever its value. fromAuthReq
        // must be present and true. Any other launch starts the initial sync, whose result comes
        // back through syncReceiver.
        if (getIntent().hasExtra("isProvisionDone")) {
            showEmployeeDetails();
        } else if (getIntent().hasExtra("fromAuthReq") && getIntent().getExtras().getBoolean("fromAuthReq", false)) {
            AppUtils.openAuthRequest(context, true);
        } else {
            AppUtils.startInitialSync(context);
        }
    }

    /**
     * Fills detailsTextView from employeeName and employeeNum when a name is stored. An empty
     * employeeNum prints as "Employee ID: " with nothing after it. With no name the view keeps its
     * earlier text but is still shown. In every case the two buttons are relabelled for launching
     * the app and initResponseScreenDone is reset to "false".
     */
    private void showEmployeeDetails() {
        String employeeName = preferences.getString("employeeName", null);
        String employeeNum = preferences.getString("employeeNum", "");
        if (!TextUtils.isEmpty(employeeName)) {
            String text = "Employee Name: " + employeeName + "\n" + "Employee ID: " + employeeNum + "\n";
            detailsTextView.setText(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                detailsTextView.setTextIsSelectable(true);
            }
        }
        detailsTextView.setVisibility(View.VISIBLE);
        sendButton.setText("Launch Quick tour");
        sendButton.setEnabled(true);
        dontSendButton.setText("Launch app");
        msgSentTextView.setVisibility(View.GONE);
        actionsLayout.setVisibility(View.VISIBLE);
        preferences.setString("initResponseScreenDone", "false");
        // The two listeners differ only in quick_tour_done: "false" here, so the quick tour is
        // still pending, and "true" for "Launch app". Both open HomeActivity at the stored
        // defaultAppScreen and finish this screen.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setString("quick_tour_done", "false");
                preferences.setString("initResponseScreenDone", "false");
                preferences.setString("helpFromSplash", "true");
                String initialScreen = preferences.getString("defaultAppScreen");
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("navigationScreen", initialScreen);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                finish();
            }
        });
        dontSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setString("quick_tour_done", "true");
                preferences.setString("initResponseScreenDone", "false");
                preferences.setString("helpFromSplash", "true");
                String initialScreen = preferences.getString("defaultAppScreen");
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("navigationScreen", initialScreen);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                finish();
            }
        });
    }

    /**
     * For every action received, the spinner is hidden, the menu is rebuilt and isRefreshing is
     * cleared, so the refresh item comes back after any result.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressSpinner.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
            isRefreshing = false;
            if ("initDone".equalsIgnoreCase(intent.getAction())) {
                showEmployeeDetails();
            } else if ("in.dorsanex.effortplus.SYNC_DONE".equalsIgnoreCase(intent.getAction())) {
                progressSpinner.setVisibility(View.GONE);
                String description = intent.getStringExtra("description");
                String smsc = intent.getStringExtra("smsc");
                String employeeId = preferences.getString("employeeId");
                // When the broadcast carries a code, it is matched against fixed string values. An
                // unknown code only toasts the "message" extra, if one is present, and leaves the
                // rest of the screen as it was.
                if (intent.getStringExtra("code") != null) {
                    // 1001 shows a fixed text and the same toast, and leaves the action buttons as
                    // they were.
                    if ("1001".equals(intent.getStringExtra("code"))) {
                        String text = "certificate has been expired, please contact Example support Team <+15550100000>.";
                        detailsTextView.setText(text);
                        detailsTextView.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), "certificate has been expired, please contact Example support Team <+15550100000>.", Toast.LENGTH_LONG).show();
                    } else if ("4018".equals(intent.getStringExtra("code"))) {
                        supportInvalidateOptionsMenu();
                        Intent employeeIntent = new Intent(ProvisionActivity.this, EmployeeProvisionActivity.class);
                        String dsmc = intent.getStringExtra("smsc");
                        employeeIntent.putExtra("smsc", dsmc);
                        employeeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        finish();
                        startActivity(employeeIntent);
                    } else if ("4037".equals(intent.getStringExtra("code"))) {
                        supportInvalidateOptionsMenu();
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(description);
                        detailsTextView.setVisibility(View.VISIBLE);
                    } else if ("4019".equals(intent.getStringExtra("code"))) {
                        detailsTextView.setText(switchDeviceMessage);
                        sendButton.setEnabled(true);
                        sendButton.setText("Yes");
                        dontSendButton.setText("No");
                        actionsLayout.setVisibility(View.VISIBLE);
                        detailsTextView.setVisibility(View.VISIBLE);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent syncIntent = new Intent(context, SyncService.class);
                                syncIntent.putExtra("override", true);
                                // Hands the override request to the sync service
                                com.service.util.starter.ServiceStarter.start(ProvisionActivity.this, syncIntent);
                            }
                        });

                        dontSendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, "Please use your other device for EFFORT.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if ("4028".equals(intent.getStringExtra("code"))) {
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(expiredMessage);
                        detailsTextView.setVisibility(View.VISIBLE);
                    } else if ("4020".equals(intent.getStringExtra("code"))) {
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(description);
                        detailsTextView.setVisibility(View.VISIBLE);
                    } else if ("4090".equals(intent.getStringExtra("code"))) {
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(description);
                        detailsTextView.setVisibility(View.VISIBLE);
                        supportInvalidateOptionsMenu();
                        Intent employeeIntent = new Intent(ProvisionActivity.this, EmployeeProvisionActivity.class);
                        String dsmc = preferences.getString("smsc");
                        employeeIntent.putExtra("smsc", dsmc);
                        employeeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        finish();
                        startActivity(employeeIntent);
                    } else if ("5020".equals(intent.getStringExtra("code"))) {
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(description);
                        detailsTextView.setVisibility(View.VISIBLE);
                        Intent i = new Intent(ProvisionActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    } else if ("4031".equals(intent.getStringExtra("code"))) {
                        actionsLayout.setVisibility(View.GONE);
                        detailsTextView.setText(description);
                        detailsTextView.setVisibility(View.VISIBLE);
                        Intent i = new Intent(ProvisionActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        String message = intent.getStringExtra("message");
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (!TextUtils.isEmpty(employeeId)) {
                    showEmployeeDetails();
                } else {
                    actionsLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
                    detailsTextView.setText("Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.");
                    detailsTextView.setVisibility(View.VISIBLE);
                }
            }
            // Hidden again after every branch, for both actions.
            progressSpinner.setVisibility(View.GONE);
        }
    };

    /**
     * Menu rebuilds also drive the spinner. While isRefreshing is true the refresh item is hidden
     * and the spinner shown, and otherwise the reverse.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.provision_menu, menu);
        if (isRefreshing) {
            menu.findItem(R.id.refresh).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.refresh).setVisible(true);
            progressSpinner.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call removes the receiver from both filters it was registered with in
        // onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                Log.d("ProvisionActivity", "ActionBar's Up/home button clicked.");
                onBackPressed();
                break;

            // A refresh starts only when a network is available. It sets isRefreshing and rebuilds
            // the menu, so the refresh item stays hidden and the spinner stays on until the next
            // broadcast clears them.
            case R.id.refresh:
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    isRefreshing = true;
                    AppUtils.startInitialSync(context);
                    supportInvalidateOptionsMenu();
                } else {
                    Toast.makeText(getApplicationContext(), "Please connect to internet.", Toast.LENGTH_LONG).show();
                }
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
