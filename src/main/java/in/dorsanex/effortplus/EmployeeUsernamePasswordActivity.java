/*
 * Collects a username and password and posts them, with the password hashed, to the server's
 * provision-by-authentication endpoint on a background task. attemptLogin validates the fields and
 * starts one LoginTask; while it runs, showProgress swaps the form for a spinner. The task stores
 * the request URL and the raw response in ApiResponseStore and reports success when the response
 * carries an employee id. The activity then finishes, otherwise the form returns. The loginTask
 * field allows only one request at a time and is cleared when the task ends or is cancelled.
 */
package in.dorsanex.effortplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.security.MessageDigest;

import org.json.JSONObject;

public class EmployeeUsernamePasswordActivity extends ThemedActivity {
    /**
     * Content type for the JSON request body.
     */
    public static final okhttp3.MediaType jsonMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private EditText usernameField;
    private EditText passwordField;
    private View progressView;
    private View formView;
    /**
     * Non-null while a request is in flight; attemptLogin ignores taps until it is cleared.
     */
    private LoginTask loginTask = null;
    private SettingsCache preferences;
    LinearLayout employeeUsernameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_username_password);
        preferences = SettingsCache.getInstance(getApplicationContext());
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        employeeUsernameLayout = (LinearLayout) findViewById(R.id.employeeUsername);
        Button loginButton = (Button) findViewById(R.id.email_sign_in_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);


        if("aeon_credit".equals("agile")){
            employeeUsernameLayout.setBackgroundResource(R.drawable.splash_screen_go_mmt);
        }
    }

    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Password is checked before username, so when both are empty both fields get errors and
        // focus ends on the username field, the last one assigned.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Please enter valid password");
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            usernameField.setError("Please enter valid username");
            focusView = usernameField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            loginTask = new LoginTask(username, password);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Fades between the form and the spinner using the platform's short animation time. Visibility
     * is set both before and at the end of each fade so the views end in the right state; below
     * HONEYCOMB_MR2 it is toggled without animation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Starts from the server_base_url string resource, appends the path as already encoded, and
     * lets AppUtils add its authentication query parameters.
     */
    private String buildAuthUrl() {
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        uriBuilder.appendEncodedPath("service/provision/by/authentication");
        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, false);
        return uriBuilder.build().toString();
    }

    /**
     * Returns the MD5 digest of the string's bytes, in the platform default charset, as lowercase
     * hex. Adding 0x100 before formatting and dropping the first character pads each byte to two
     * digits, e.g. 0x0A becomes 0x10A, then "10a", then "0a".
     */
    public String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toString((0xFF & messageDigest[i]) + 0x100, 16).substring(1));
            }
            return hexString.toString();

        } catch (Throwable e) {
            // rethrow never returns; the throw in front lets the compiler see that this path ends,
            // so no return value is needed after it.
            throw rethrow(e);
        }
    }

    // Propagates the exception unchanged, also when it is a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String baseUrl = buildAuthUrl();
                baseUrl = AppUtils.resolveUrl(baseUrl, "");
                ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
                // The request URL is saved before the call and the raw response after it, so the
                // URL is kept even when the call throws.
                responseStore.saveResponse("key_emp_authentication_request_url", baseUrl);
                okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
                String code = preferences.getString("code");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", username);
                jsonObject.put("password", md5(password));
                jsonObject.put("code", code);
                okhttp3.RequestBody body = okhttp3.RequestBody.create(jsonMediaType, jsonObject.toString());
                okhttp3.Request request = new okhttp3.Request.Builder().post(body).url(baseUrl).build();
                okhttp3.Response response = httpClient.newCall(request).execute();
                response.code();
                String responseJsonString = response.body().string();
                responseStore.saveResponse("key_emp_authentication_response_json", responseJsonString);
                return !TextUtils.isEmpty(SyncResponse.parse(responseJsonString).getEmployeeId());
            } catch (Throwable e) {
                // Any failure is reported as an unsuccessful login.
                Log.e("EmployeeLogin", "Login request failed", e);
            }
            return false;
        }

        /**
         * Clearing loginTask first re-enables attemptLogin; only a successful login closes the
         * activity, otherwise the form is shown again.
         */
        protected void onLoginResult(Boolean result) {
            loginTask = null;
            showProgress(false);
            if (result) {
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onLoginResult(result);
        }
    }
}
