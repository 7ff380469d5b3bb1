/*
 * Collects first name, last name, phone, email and company name, validates them in order and
 * submits a trial company sign-up in the background. validateAndSignUp copies the field text into
 * string fields that SignUpTask later reads on its worker thread, so the task starts only after
 * validation. The task sends the data as query parameters, logs the request and reply in
 * ApiResponseStore, and keeps the parsed reply in responseObject for the UI thread. A successful
 * reply opens ProvisionActivity; anything else shows a message in errorText. Back and Up both
 * return to LoginActivity.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SignUpActivity extends ThemedActivity {

    private Toolbar toolbar;
    private Button signUpButton;
    /**
     * The activity itself, used as the dialog's context.
     */
    private Context context;
    /**
     * At most one progress dialog exists at a time; showLoading and dismissLoading keep this
     * reference in step.
     */
    private AlertDialog loadingDialog;
    private EditText firstNameField, lastNameField, phoneField, emailField, companyNameField;
    /**
     * Copied from the input fields during validation and read by SignUpTask on its background
     * thread.
     */
    private String firstName, lastName, phone, email, companyName;
    private TextView errorText;
    private SettingsCache prefs;
    private TextInputLayout firstNameLayout, lastNameLayout, emailLayout, phoneLayout, companyNameLayout;

    /**
     * Replaces any visible dialog with a non-cancelable one showing the given message; display
     * errors are ignored.
     */
    private void showLoading(String loading) {
        try {
            dismissLoading();
            loadingDialog = new AlertDialog.Builder(context).create();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setMessage(loading);
            loadingDialog.show();
        } catch (Exception e) {

        }
    }

    private boolean validateAndSignUp() {
        // Errors from a previous attempt are cleared before the fields are checked again.
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        companyNameLayout.setErrorEnabled(false);

        // A null text leaves the value from the previous attempt in place.
        if (firstNameField.getText() != null) {
            firstName = firstNameField.getText().toString();
        }
        if (lastNameField.getText() != null) {
            lastName = lastNameField.getText().toString();
        }
        if (phoneField.getText() != null) {
            phone = phoneField.getText().toString();
        }
        if (emailField.getText() != null) {
            email = emailField.getText().toString();
        }
        if (companyNameField.getText() != null) {
            companyName = companyNameField.getText().toString();
        }


        // Checks run in screen order and stop at the first failure, so only one field shows an
        // error. For example, a filled first name with an empty last name flags only the last-name
        // layout.
        if (TextUtils.isEmpty(firstName)) {
            firstNameLayout.setErrorEnabled(true);
            firstNameLayout.setError("First name should not be empty");
            return false;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameLayout.setErrorEnabled(true);
            lastNameLayout.setError("Last name should not be empty");
            return false;
        }
        if (TextUtils.isEmpty(phone)) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError("Phone number should not be empty");
            return false;
        }
        if (TextUtils.isEmpty(email)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Email should not be empty");
            return false;
        }
        // The email must also pass AppUtils.isValidEmail, not just be non-empty.
        if (!AppUtils.isValidEmail(email, true)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Email is invalid");
            return false;
        }
        if (TextUtils.isEmpty(companyName)) {
            companyNameLayout.setErrorEnabled(true);
            companyNameLayout.setError("company name should not be empty");
            return false;
        }

        // Runs only once every field has passed; the click listener does not use the boolean
        // result.
        new SignUpTask().execute();
        return true;

    }

    /**
     * Does nothing when no dialog is shown, and dismissal errors are ignored.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns to LoginActivity with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is
     * reused instead of a new one being stacked.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(SignUpActivity.this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        startActivity(i);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        toolbar = findViewById(R.id.toolbar);
        ProgressBar progressBar = findViewById(R.id.progress_spinner);
        // The layout's spinner stays hidden; progress is shown with the dialog instead.
        progressBar.setVisibility(View.GONE);

        context = this;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setTitle("Create new company");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Holds the "code" setting that is written during submission.
        prefs = SettingsCache.getInstance(getApplicationContext());

        firstNameField = findViewById(R.id.firstNameEditText);
        lastNameField = findViewById(R.id.lastNameEditText);
        phoneField = findViewById(R.id.phoneEditText);
        emailField = findViewById(R.id.emailEditText);
        companyNameField = findViewById(R.id.companyNameEditText);
        signUpButton = findViewById(R.id.signupButton);
        errorText = findViewById(R.id.errorTextView);

        errorText.setVisibility(View.GONE);

        firstNameLayout = findViewById(R.id.inputFirstNameEdit);
        lastNameLayout = findViewById(R.id.inputLastNameEdit);
        emailLayout = findViewById(R.id.inputEmailEdit);
        phoneLayout = findViewById(R.id.inputPhoneEdit);
        companyNameLayout = findViewById(R.id.inputCompanyNameEdit);


        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSignUp();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the network call off the UI thread; doInBackground and onPostExecute only delegate to
     * submitSignUp and handleSignUpResult.
     */
    private class SignUpTask extends AsyncTask<Void, Void, Void> {
        private okhttp3.OkHttpClient httpClient = null;
        /**
         * Written on the worker thread and read in onPostExecute; it stays null when the request
         * or the parsing fails.
         */
        private JSONObject responseObject = null;

        /**
         * The base URL plus "service/signup/submit", with auth parameters added.
         */
        private String buildSignUpUrl() {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
            builder.appendEncodedPath("service/signup/submit");
            AppUtils.addAuthParams(getApplicationContext(), builder, true);
            return builder.build().toString();
        }

        /**
         * Any exception is swallowed and leaves responseObject null, which the result handler
         * reports as an unknown error.
         */
        protected Void submitSignUp(Void... ps) {
            try {
                String imei = null;
                String signUpUrl = buildSignUpUrl();

                // imei starts null, so the else branch always runs. The device id is read, and a
                // random UUID replaces it when the id is unavailable or refused. The value is
                // saved as the "code" setting, which SendTracksService sends with track uploads.
                if (!TextUtils.isEmpty(imei)) ;
                else {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        imei = telephonyManager.getDeviceId();
                    } catch (SecurityException e) {
                    }
                    if (TextUtils.isEmpty(imei)) {
                        imei = UUID.randomUUID().toString();
                    }
                    prefs.setString("code", imei);
                }
                ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
                responseStore.saveResponse("signup_request_url", signUpUrl);

                httpClient = AppUtils.getHttpClient(getApplicationContext());
                // All sign-up values, plus trial=true and numEmp=5, go into the query string.
                okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(signUpUrl).newBuilder();
                urlBuilder.addQueryParameter("primaryContactFirstName", firstName);
                urlBuilder.addQueryParameter("primaryContactLastName", lastName);
                urlBuilder.addQueryParameter("primaryContactEmail", email);
                urlBuilder.addQueryParameter("primaryContactPhone", phone);
                urlBuilder.addQueryParameter("companyName", companyName);
                urlBuilder.addQueryParameter("imei", imei);
                urlBuilder.addQueryParameter("trial", "true");
                urlBuilder.addQueryParameter("numEmp", "5");
                signUpUrl = AppUtils.resolveUrl(urlBuilder.build().toString(), "");

                // Holds the same values as a form body; it is only passed, as text, to the
                // response store.
                okhttp3.FormBody requestJson = new okhttp3.FormBody.Builder()
                        .add("primaryContactFirstName", firstName)
                        .add("primaryContactLastName", lastName)
                        .add("primaryContactEmail", email)
                        .add("primaryContactPhone", phone)
                        .add("companyName", companyName)
                        .add("imei", imei)
                        .add("trial", "true")
                        .add("numEmp", "5")
                        .build();

                responseStore.saveResponse("signup_request_json", requestJson.toString());
                // No body is attached, so OkHttp issues a GET that carries the query parameters.
                okhttp3.Request request = new okhttp3.Request.Builder().url(signUpUrl).build();
                String responseJson = null;
                try {
                    responseJson = httpClient.newCall(request).execute().body().string();
                } catch (IOException e) {

                }

                responseStore.saveResponse("signup_response_json", responseJson);
                // A reply that is not a JSON object fails the cast and is caught, leaving
                // responseObject null.
                responseObject = (JSONObject) new JSONTokener(responseJson).nextValue();

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.loading));
        }

        /**
         * Success requires both description "Success" and code 2000. The activity finishes before
         * ProvisionActivity starts. A reply lacking either key is reported as an unknown error.
         */
        protected void handleSignUpResult(Void result) {
            super.onPostExecute(result);
            dismissLoading();
            try {
                errorText.setVisibility(View.GONE);
                // Also false when responseObject is null.
                if (responseObject instanceof JSONObject) {
                    JSONObject object = responseObject;
                    String description = object.getString("description");
                    int code = object.getInt("code");

                    if (description.equals("Success") && code == 2000) {
                        Intent i = new Intent(SignUpActivity.this, ProvisionActivity.class);
                        finish();
                        startActivity(i);
                    } else {
                        // The server's own description is shown for any other reply, for example
                        // "Success" with a code other than 2000.
                        showError(description);
                    }
                } else {
                    showError("UnKnow Error");
                }
            } catch (Exception e) {
                showError("UnKnow Error");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return submitSignUp(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleSignUpResult(aVoid);
        }

    }

    /**
     * Shows the message in the inline error view, which is hidden again at the start of each
     * result.
     */
    private void showError(String description) {
        errorText.setText(description);
        errorText.setVisibility(View.VISIBLE);
    }

}
