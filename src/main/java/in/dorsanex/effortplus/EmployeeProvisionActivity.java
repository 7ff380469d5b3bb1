/*
 * Welcome screen shown before an employee is provisioned, offering sign-in through LoginActivity,
 * an activation SMS, or a call to support. onCreate styles the action bar, shows the stored code
 * and the app version, and wires the buttons. The SMS path first obtains SMS permissions;
 * onRequestPermissionsResult resumes it, and both routes end in offerActivationSms. Several
 * branches compare a fixed literal against set names to swap the background, hide the SMS button,
 * or put a registration button in place of the SMS handler.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

public class EmployeeProvisionActivity extends ThemedActivity {
    private SettingsCache preferences;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_provision);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Each branch swaps the drawer background only when the literal equals the given name; if
        // none matches, the layout's own background remains.
        if ("aeon_credit".equals("ltf_fi_rc")) {
            DrawerLayout toggleLayout = findViewById(R.id.drawerLayout);
            toggleLayout.setBackgroundResource(R.drawable.splashforempprovision_ltf);
        } else if ("aeon_credit".equals("agile")) {
            DrawerLayout toggleLayout = findViewById(R.id.drawerLayout);
            toggleLayout.setBackgroundResource(R.drawable.splash_screen_go_mmt);
        } else if ("aeon_credit".equals("ltf_csr")) {
            DrawerLayout toggleLayout = findViewById(R.id.drawerLayout);
            toggleLayout.setBackgroundResource(R.drawable.splash_ltf_csr);
        } else if ("aeon_credit".equals("siemens") || "aeon_credit".equals("siemensUAT")) {
            DrawerLayout toggleLayout = findViewById(R.id.drawerLayout);
            toggleLayout.setBackgroundResource(R.drawable.service_pulse_new);
        } else if ("aeon_credit".equals("ncell")) {
            DrawerLayout toggleLayout = findViewById(R.id.drawerLayout);
            toggleLayout.setBackgroundResource(R.drawable.splash_ncell);
        }
        preferences = SettingsCache.getInstance(getApplicationContext());
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Welcome to " + getApplicationContext().getResources().getString(R.string.app_name));
        Button logInUsingEmailOrPhone = (Button) findViewById(R.id.logInUsingEmailOrPhone);
        Button sendSmsToLogin = (Button) findViewById(R.id.sendSmsToLogin);
        // The SMS login button is hidden for the listed names and stays in the layout for any
        // other.
        if ("aeon_credit".equals("agile") || "aeon_credit".equals("atos") ||
                "aeon_credit".equals("siemens") || "aeon_credit".equals("siemensUAT"))
            sendSmsToLogin.setVisibility(View.GONE);
        Button callSupportButton = (Button) findViewById(R.id.call_support_button);

        TextView idTextView = (TextView) findViewById(R.id.idTextView);
        // The stored "code" is shown as the user's ID only when non-empty; the same value is sent
        // in the activation SMS.
        String idString = preferences.getString("code");

        if (!TextUtils.isEmpty(idString))
            idTextView.setText("Your " + getApplicationContext().getResources().getString(R.string.effort_id) + " : " + idString);

        TextView appVersion = (TextView) findViewById(R.id.versionTextView);

        String versionString = "App Version : " + AppUtils.getAppVersion(getApplicationContext());
        appVersion.setText(versionString);

        // Only one of two buttons gets a listener here. Either the registration button, which
        // replaces this screen with UserRegistrationActivity, or the SMS button.
        if ("aeon_credit".equals("ltf_fi_rc")) {
            Button UserRegistration = (Button) findViewById(R.id.UserRegistration);
            UserRegistration.setVisibility(View.VISIBLE);
            UserRegistration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(EmployeeProvisionActivity.this, UserRegistrationActivity.class);
                    // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top, and finish()
                    // removes this screen from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            });

        } else {
            sendSmsToLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the SMS permissions are missing and the platform requires them, request
                    // code 3 is used so onRequestPermissionsResult can resume the flow; otherwise
                    // the SMS offer appears directly.
                    if (!AppUtils.hasPermissions(EffortProvider.SMS_PERMISSIONS, getApplicationContext()) && !AppUtils.permissionsNotRequired()) {
                        ActivityCompat.requestPermissions(EmployeeProvisionActivity.this, EffortProvider.SMS_PERMISSIONS, 3);
                    } else {
                        offerActivationSms();
                    }
                }
            });

        }

        logInUsingEmailOrPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmployeeProvisionActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. The stored support number is used when present, else the fallback.
        callSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String supportNumber = preferences.getString("supportNumber", "+910000000000");
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + supportNumber));
                startActivity(dial);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.employee_provision_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.help_actionBar) {
            AppUtils.showHelp(EmployeeProvisionActivity.this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the launching intent lacks an "smsc" extra. Otherwise it asks before
     * sending "TRACK REGISTER 5 " followed by the stored code to that number; declining opens help
     * instead.
     */
    private void offerActivationSms() {
        if (getIntent().hasExtra("smsc")) {
            final String smsc = getIntent().getStringExtra("smsc");
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Send SMS for easy activation?")
                    .setMessage("Do you want to allow " + getApplicationContext().getResources().getString(R.string.app_name) + " to send an SMS to " + smsc + " for easy activation? Regular SMS charges apply. Tap don't send for manual activation instructions.")
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String message = "TRACK REGISTER 5 " + preferences.getString("code");
                            AppUtils.sendSms(smsc, message);
                            Toast.makeText(EmployeeProvisionActivity.this, "Activation SMS sent. Please sync again when you receive the activation completed SMS.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Don't send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppUtils.showHelp(EmployeeProvisionActivity.this);
                        }
                    }).create();
            // Outside touches cannot dismiss the dialog, so the user must pick Send or Don't send.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(this, permissions, grantResults);
        if (requestCode == 3)
            if (!AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext()))
                Toast.makeText(this, "App requires sms permission to login with sms", Toast.LENGTH_LONG).show();
            else
                offerActivationSms();
    }
}
