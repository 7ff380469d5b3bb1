/*
 * Collects a login identifier and secret, either an email with a password or a phone number with
 * an activation code, checks them, and passes them to SyncService through ServiceStarter as intent
 * extras with login set to true. The result arrives later as a local broadcast, loginInitSuccess
 * or loginInitDone. loginReceiver handles it by closing the progress dialog and then either
 * opening ProvisionActivity or showing an inline error. attemptLogin sets loginId, loginSecret and
 * useEmailLogin, and the receiver reuses them when the user confirms a device-override retry. A
 * separate background task asks the server to send a new activation code to the phone number typed
 * in the identifier field.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.service.util.starter.ServiceStarter;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends ThemedActivity {
    // UI references.
    private EditText emailField;
    private EditText passwordField;

    private Context context;
    /**
     * Identifier read by the latest attemptLogin; the override retry in loginReceiver sends it
     * again, so it must still hold that attempt's value when a result broadcast arrives.
     */
    private String loginId;
    /**
     * Secret read by the latest attemptLogin, resent unchanged by the override retry together with
     * loginId.
     */
    private String loginSecret;
    private Toolbar toolbar;


    private Button signInButton;
    private Button signUpButton;
    /**
     * The one modal dialog opened through showProgress; showProgress replaces it and
     * dismissProgressDialog sets it back to null, so these methods keep at most one open.
     */
    private AlertDialog progressDialog;

    private TextView errorText;
    private LinearLayout emailLayout;
    private SettingsCache preferences;
    private boolean loadingFlag;

    private String provisionActivationCodeKey = "Provision_Activation_code";
    private String provisionEmailKey = "Provision_Email";

    private TextView idText;
    private TextView resendOtpView;
    private RadioButton emailRadio;
    private RadioButton phoneRadio;

    /**
     * True when the current attempt uses email and password; it picks the extra names sent to
     * SyncService and the wording of validation and credential error messages.
     */
    private boolean useEmailLogin;


    /**
     * broadcast receiver for handling intent
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any result ends the pending request, so the dialog and any earlier inline error are
            // cleared before the action is examined.
            supportInvalidateOptionsMenu();
            loadingFlag = false;
            dismissProgressDialog();
            errorText.setVisibility(View.GONE);
            if ("loginInitSuccess".equalsIgnoreCase(intent.getAction())) {
                // The login screen is finished before ProvisionActivity starts, so Back from there
                // does not return here.
                finish();
                Intent provisionIntent = new Intent(LoginActivity.this, ProvisionActivity.class);
                provisionIntent.putExtra("isProvisionDone", true);
                startActivity(provisionIntent);

            } else if ("loginInitDone".equalsIgnoreCase(intent.getAction())) {
                String message = intent.getStringExtra("description");
                intent.getStringExtra("smsc");
                // Read for the branch with no code below: an empty employeeId there means no
                // provisioning data has been stored.
                String employeeId = preferences.getString("employeeId");
                String code = intent.getStringExtra("code") ;
                // With a code present, 4037 and unrecognised codes show text from the broadcast
                // and return at once, 4019 opens a dialog instead of an error, and the rest fall
                // through to the shared showError. Example: code 4018 after a phone-mode attempt
                // shows Incorrect Phone number or Activation code.
                if (code != null) {
                    if ("4018".equals(intent.getStringExtra("code"))) {
                        if(useEmailLogin) {
                            message = "Incorrect email ID or Password";
                        }
                        else {
                            message = "Incorrect Phone number or Activation code";
                        }
                        supportInvalidateOptionsMenu();
                    } else if ("4037".equals(intent.getStringExtra("code"))) {
                        supportInvalidateOptionsMenu();
                        showError("" + message);
                        return;
                    } else if ("4019".equals(intent.getStringExtra("code"))) {
                        // The Yes handler rebuilds the SyncService intent from loginId,
                        // loginSecret and useEmailLogin with override true; it shows no progress
                        // dialog, and its outcome comes back through this same receiver.
                        AlertDialog.Builder builder = new  AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle("Login Failed!");
                        builder.setMessage("It looks like you're switching your device from another one. Click Continue to use this device.");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent captureintent = new Intent(context, SyncService.class);
                                captureintent.putExtra("override", true);
                                captureintent.putExtra("login", true);
                                captureintent.putExtra(useEmailLogin ? "username" : "empPhone", loginId);
                                captureintent.putExtra(useEmailLogin ? "password" : "activationcode", loginSecret);
                                ServiceStarter.start(LoginActivity.this, captureintent);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "Please use your other device for EFFORT.", Toast.LENGTH_LONG).show();
                            }
                        });
                        builder.show();

                        return;
                    }
                    else if ("4028".equals(intent.getStringExtra("code"))){
                        message=("We're sorry, but it looks like your account has expired or has been suspended. Please contact our support team.");
                    }
                    else if ("4020".equals(intent.getStringExtra("code"))) {
                        message = intent.getStringExtra("description");
                    }
                    else{
                        // The fallback reads the message extra, not the description extra used for
                        // 4037 and 4020.
                        message = intent.getStringExtra("message");
                        showError(message);
                        return;
                    }
                    showError(message);
                } else {
                    // Without a code, the stored employeeId decides the outcome; unlike the
                    // success action, this path opens ProvisionActivity without finishing the
                    // login screen.
                    if (TextUtils.isEmpty(employeeId)) {
                        message = "Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.";
                        showError(message);
                    } else {
                        Intent loginIntent = new Intent(LoginActivity.this, ProvisionActivity.class);
                        loginIntent.putExtra("isProvisionDone", true);
                        startActivity(loginIntent);
                    }
                    return;
                }
            }
        }
    };

    private void dismissProgressDialog() {
        // Exceptions from dismiss are ignored, and the null check makes a call with no open dialog
        // do nothing, so callers need not track whether one is showing.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Loaded before anything else because the ID label below and the receiver both read from
        // it.
        preferences = SettingsCache.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);


        context = this;
        loadingFlag = true;


        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle("Log in");


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        // Both actions go to the same receiver, which tells them apart by intent action; onDestroy
        // unregisters it through the same context.
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver,
                new IntentFilter("loginInitSuccess"));
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver,
                new IntentFilter("loginInitDone"));


        // Set up the login form.
        emailField = (EditText) findViewById(R.id.emailEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);

        // Input is masked in both modes, so activation codes are hidden just like passwords.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The white tint is cleared in onPause and applied again in onResume.
        emailField.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_IN);

        passwordField.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_IN);


        signInButton = (Button) findViewById(R.id.signInButton);
        signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setVisibility(View.GONE);
        errorText = (TextView) findViewById(R.id.errorTextView);
        errorText.setVisibility(View.GONE);


        emailLayout = (LinearLayout) findViewById(R.id.emailLinearLayout);
        emailLayout.setVisibility(View.VISIBLE);
        idText = (TextView) findViewById(R.id.idTextView);
        // The stored code is shown after the app name. Example: code ABC gives the app name
        // followed by   ID : ABC. An empty code leaves the layout's own text.
        String codeValue = preferences.getString("code");
        if (!TextUtils.isEmpty(codeValue)) {
            idText.setText(context.getResources().getString(R.string.app_name) +"  ID : "+ codeValue);
        }

        resendOtpView = (TextView) findViewById(R.id.resend_otp);
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailField.getText() == null || !emailField.getText().toString().isEmpty()) {
                    // The resend link checks the phone format itself, whatever radio button is
                    // selected, and only a valid number starts ActivationCodeTask.
                    if (AppUtils.isValidPhoneNumber(emailField.getText().toString(), true)) {
                        new ActivationCodeTask().execute();
                        return;
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter valid phone number.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), "Please enter phone number to get activation code.", Toast.LENGTH_LONG).show();
            }
        });

        if ("aeon_credit".equals("atos")) {
            resendOtpView.setVisibility(View.GONE);
        }

        emailRadio = (RadioButton) findViewById(R.id.radio_email);
        phoneRadio = (RadioButton) findViewById(R.id.radio_phone);

        // The radio listeners change only hints and the resend link; attemptLogin reads the
        // checked state itself when sign-in is pressed.
        emailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtpView.setVisibility(View.GONE);
                emailField.setHint(R.string.login_email);
                passwordField.setHint(R.string.login_password);
            }
        });

        phoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtpView.setVisibility(View.VISIBLE);
                emailField.setHint(R.string.login_phone_number);
                passwordField.setHint(R.string.activation_code);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Its public signature with a single View parameter matches what a layout onClick attribute
     * needs. It finishes the login screen before opening SignUpActivity.
     */
    public void onCreateNewComapanyButtonClick(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the calls to supportInvalidateOptionsMenu in
        // the receiver rebuild an empty menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                loginReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();


        // The up arrow acts like Back, which finishes this activity through the unchanged
        // onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        emailField.getBackground().clearColorFilter();
        passwordField.getBackground().clearColorFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailField.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_IN);
        passwordField.getBackground().setColorFilter(getResources().getColor(R.color.white_color),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Replaces any open dialog with one the user cannot cancel. It stays up until loginReceiver or
     * onActivationCodeResult calls dismissProgressDialog. Exceptions while showing it are ignored.
     */
    private void showProgress(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new AlertDialog.Builder(context).create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Checks, in this order, that an identifier is present, that it has the right format for the
     * mode, that a secret is present, and that a network is available. It stops at the first
     * failure with an inline error or a toast. On success it starts SyncService and shows the
     * dialog; the sign-in listener ignores the returned boolean.
     */
    private boolean attemptLogin() {


        useEmailLogin =false;
        // If getText returns null, loginId and loginSecret keep whatever the previous attempt
        // stored.
        if (emailField.getText() != null) {
            loginId = emailField.getText().toString();
        }
        if (passwordField.getText() != null) {
            loginSecret = passwordField.getText().toString();
        }

        // The empty-identifier message follows the email radio button, because useEmailLogin has
        // not been decided yet at this point.
        if (TextUtils.isEmpty(loginId)) {
            String emptyFieldMessage = "";
            if (emailRadio.isChecked()) {
                emptyFieldMessage = "Please enter email";
            } else {
                emptyFieldMessage = "Please enter phone number";
            }
            showError(emptyFieldMessage);

            return false;
        }

        else if(phoneRadio.isChecked()) {
            useEmailLogin = false;
            if(!AppUtils.isValidPhoneNumber(loginId, true)) {
                String invalidPhoneNumber ="Please enter valid phone number";
                showError(invalidPhoneNumber);
                return false;
            }
        }

        else if(useEmailLogin = true) {
            if (!AppUtils.isValidEmail(loginId, true) ) {
                useEmailLogin = false;
                String invalidEmail ="Please enter valid email id";
                showError(invalidEmail);
                return false;
            }
        }

        // The empty-secret message follows useEmailLogin. Example: email mode with an empty
        // password field shows Please enter password.
        if (TextUtils.isEmpty(loginSecret)) {
            String emptyFieldMessage = "";
            if (useEmailLogin) {
                emptyFieldMessage = "Please enter password";
            } else {
                emptyFieldMessage = "Please enter activation code";
            }
            showError(emptyFieldMessage);

            return false;
        }


        // The network is checked last, so input errors still appear offline; an offline attempt
        // gets only a toast and never reaches SyncService.
        if (!AppUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection.",
                    Toast.LENGTH_LONG).show();

            return false;
        }

        Intent intent;
        String password;

        // This static flag on SyncService is set before the service is started for login.
        SyncService.syncEnabled = true;
        // Only the extra names depend on the mode: username and password for email, empPhone and
        // activationcode for phone. override is false here, unlike the retry built in
        // loginReceiver.
        if (useEmailLogin) {
           intent = new Intent(context, SyncService.class);
           intent.putExtra("override", false);
           intent.putExtra("username", loginId);
           password = "password";

        } else {
            intent = new Intent(context, SyncService.class);
            intent.putExtra("override", false);
            intent.putExtra("empPhone", loginId);
            password = "activationcode";
        }
        intent.putExtra(password, loginSecret);
        intent.putExtra("login", true);
        ServiceStarter.start(this, intent);
        // The dialog stays up until loginReceiver gets a result broadcast and dismisses it.
        showProgress("Processing...");
        return true;
    }

    /**
     * Runs the activation-code request off the main thread, with the progress dialog opened in
     * onPreExecute and closed in onPostExecute, both on the main thread.
     */
    private class ActivationCodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return requestActivationCode(params);
        }

        @Override
        protected void onPostExecute(String response) {
            onActivationCodeResult(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Requesting Activation Code...");
        }

        /**
         * Returns the response field of a JSON-object body. It returns null if the body is not a
         * JSON object, if the field is missing, or if anything throws, so every failure reaches
         * onActivationCodeResult as null.
         */
        protected String requestActivationCode(Void... params) {
            String resp = null;
            try {
                String requestingUrl = buildResendUrl();
                OkHttpClient client = AppUtils.getHttpClient(getBaseContext());

                Request request =
                        new Request.Builder()
                                .url(AppUtils.resolveUrl(HttpUrl.parse(requestingUrl).newBuilder().build().toString(), ""))
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();

                Response response = client.newCall(request).execute();
                resp = response.body().string();

                JSONTokener tokener = new JSONTokener(resp);
                Object val = tokener.nextValue();
                if (!(val instanceof JSONObject))
                    return null;
                JSONObject result = (JSONObject) val;
                String requestResponse = AppUtils.getString(result, "response");
                if (requestResponse != null) {
                    return requestResponse;
                } else
                    return null;
            } catch (Throwable e) {
                return null;
            }
        }

        protected void onActivationCodeResult(String resp) {
            super.onPostExecute(resp);

            // Only the text success, in any letter case, counts; null or any other value gives the
            // generic failure toast.
            if (resp != null && resp.equalsIgnoreCase("success")) {
                Toast.makeText(getApplicationContext(), "Activation code requested successfully.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
            }

            dismissProgressDialog();
        }
    }

    /**
     * Appends service/resend/activition/code to the configured base URL and adds the raw
     * identifier text as the empPhone query parameter, before AppUtils adds auth parameters with
     * false where MPinActivity passes true.
     */
    private String buildResendUrl() {
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        uriBuilder = uriBuilder.appendEncodedPath("service/resend/activition/code");

        String phoneValue = emailField.getText().toString();
        uriBuilder.appendQueryParameter("empPhone", phoneValue);

        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, false);

        return uriBuilder.build().toString();
    }
}
