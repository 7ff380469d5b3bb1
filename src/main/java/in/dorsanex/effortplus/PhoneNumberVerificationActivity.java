/*
 * Runs a one-time-password check of a phone number for a form field. When the screen is created
 * without an issued OTP, it requests one from the server, lets the user type the code, and posts
 * it back for verification, finishing with an "is_verified" result on success. Callers build the
 * launch intent with createIntent and read the outcome with isVerified. Both network calls run in
 * AsyncTasks behind non-cancelable progress dialogs. They share otpRequestId, which gates the
 * verify button and the overview text and is kept across recreation through the saved-state
 * bundle.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FieldSpec;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhoneNumberVerificationActivity extends ThemedActivity {

    private Toolbar toolbar;

    private Context context;

    private String phoneNumber;
    /**
     * Seconds the OTP stays valid; it is shown to the user in whole minutes and is 0 when the
     * launch intent lacks the extra.
     */
    private int otpValiditySeconds;
    /**
     * Exact length the typed OTP must have; it caps the input field and is the only length at
     * which verify is enabled. It is 0 when the extra is missing.
     */
    private int otpLength;
    /**
     * Server-issued id of the current OTP request; null or empty means no usable OTP exists, which
     * keeps verify disabled and makes onCreate request a new one.
     */
    private String otpRequestId;
    private EditText otpEditText;
    private Button verifyButton;
    private Button resendButton;
    private TextView overviewTextView;
    /**
     * Set once a request task has finished, whatever its outcome, so the overview can switch from
     * the before-attempt to the after-attempt wording.
     */
    private boolean otpRequestAttempted = false;

    /**
     * Boxed ids read in onCreate through IntentExtras.getLongExtraOrNull; putSpecIds sends
     * fieldSpecId and sectionFieldSpecId only when they are non-null.
     */
    private Long formSpecId;
    private Long fieldSpecId;
    private Long sectionFieldSpecId;
    private Long clientSideId;

    /**
     * Packs the phone number, the OTP length and validity from the item's FieldSpec, and the form
     * and client ids into the launch intent. The field spec id goes under "fieldSpecId" for a
     * sectionless item and "sectionFieldSpecId" otherwise, so only one of the two keys is set.
     */
    public static Intent createIntent(FormHost formHost, String phoneNumber, long formSpecId,
            long clientSideId, FormItem formItem) {
        Intent intent = new Intent(formHost.getContext(), PhoneNumberVerificationActivity.class);
        intent.putExtra("phoneNo", phoneNumber);

        FieldSpec fieldSpec = formItem.getFieldSpec(formHost);
        intent.putExtra("otpValiditySeconds", fieldSpec.getOtpValiditySeconds());
        intent.putExtra("otpLength", fieldSpec.getOtpLength());

        intent.putExtra("formSpecId", formSpecId);
        String idFieldName = formItem.isSectionless() ? "fieldSpecId" : "sectionFieldSpecId";
        intent.putExtra(idFieldName, fieldSpec.getFieldSpecId());
        intent.putExtra("clientSideId", clientSideId);

        return intent;
    }

    /**
     * True only when the result intent carries "is_verified" as true, which verifyOtp sets on
     * status 1; a cancelled result without the flag yields false.
     */
    public static boolean isVerified(Intent intent) {
        return intent.getBooleanExtra("is_verified", false);
    }

    /**
     * Requests a fresh OTP off the UI thread: it clears the typed code and shows a dialog, runs
     * requestOtp in the background, then records the attempt and refreshes the overview text.
     */
    class RequestOtpTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        public RequestOtpTask() {
            progressDialog = new ProgressDialog(PhoneNumberVerificationActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            // Clearing the field fires the TextWatcher, which disables verify until a full new
            // code is typed.
            otpEditText.setText("");
            progressDialog.setMessage("Requesting OTP...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestOtp();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set even when the request failed; whether an id actually arrived is read from
            // otpRequestId by updateOverviewText.
            otpRequestAttempted = true;
            progressDialog.dismiss();
            updateOverviewText();
        }
    }

    /**
     * Returns the "id" string of a top-level JSON object, or null when the text is not a JSON
     * object or has no "id", which requestOtp reports as an error.
     */
    private String parseId(String json) {
        JSONTokener tokener = new JSONTokener(json);
        Object top = null;
        try {
            top = tokener.nextValue();
        } catch (JSONException e) {
            // We could log the error, but there isn't much we can do about it... Fall through
            // and return null, which will cause an error message to be displayed in the UI.
        }
        if (!(top instanceof JSONObject)) {
            return null;
        }
        JSONObject jsonObjectRoot = (JSONObject) top;

        try {
            return jsonObjectRoot.getString("id");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Both keys are omitted when their fields are null; the caller must catch the JSONException.
     */
    private void putSpecIds(JSONObject jsonObject) throws JSONException {
        if (fieldSpecId != null) {
            jsonObject.put("fieldSpecId", fieldSpecId);
        }
        if (sectionFieldSpecId != null) {
            jsonObject.put("sectionFieldSpecId", sectionFieldSpecId);
        }
    }

    /**
     * Called from RequestOtpTask.doInBackground. It posts the form and client ids, the spec ids,
     * type 1 and the phone number to the generate endpoint for the cached employeeId, then stores
     * the returned id. On a JSON or I/O failure it shows a toast and returns, leaving otpRequestId
     * unchanged.
     */
    public void requestOtp() {
        ApiResponseStore apiResponseStore = ApiResponseStore.getInstance(getApplicationContext());
        SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
        JSONObject jsonObject = new JSONObject();
        String responseJsonString;
        RequestBody requestBody;
        try {
            jsonObject.put("formSpecId", formSpecId);
            putSpecIds(jsonObject);
            jsonObject.put("clientSideId", clientSideId);
            jsonObject.put("type", 1);
            jsonObject.put("phoneNo", phoneNumber);
        } catch (JSONException e) {
            AppUtils.showToast(this, "Unable to request OTP. Please try again.", Toast.LENGTH_LONG);
            return;
        }
        String requestJsonString = jsonObject.toString();
        requestBody = RequestBody.create(SyncService.JSON_MEDIA_TYPE, requestJsonString);
        // The request JSON, its URL and the response are each saved in ApiResponseStore under
        // otp_generation_* keys.
        apiResponseStore.saveResponse("otp_generation_request_json", requestJsonString);

        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/mobile/generate/otp/" + settingsCache.getString(
                        "employeeId"));
        // Auth parameters are added before the full URL and the request JSON are passed to
        // resolveUrl, which yields the URL actually posted to.
        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);
        String requestUrlString = AppUtils.resolveUrl(uriBuilder.toString(), requestJsonString);
        apiResponseStore.saveResponse("otp_generation_request_url", requestUrlString);

        Request request = new Request.Builder().post(requestBody).url(
                HttpUrl.parse(requestUrlString)).build();

        OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
        try {
            // The body is read as a string whatever the HTTP status; a non-JSON error body later
            // parses to a null id.
            responseJsonString = httpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppUtils.showToast(this, "Unable to request OTP. Please try again.", Toast.LENGTH_LONG);
            return;
        }
        apiResponseStore.saveResponse("otp_generation_response_json", responseJsonString);

        otpRequestId = parseId(responseJsonString);

        // An empty id or the literal "0" counts as failure and is reset to null, so
        // hasOtpRequestId stays false. For example, a response of {"id":"0"} shows the toast and
        // keeps verify disabled.
        if (TextUtils.isEmpty(otpRequestId) || String.valueOf("0").equalsIgnoreCase(otpRequestId)) {
            AppUtils.showToast(this, "There was an error in requesting the OTP. Please try again.",
                    Toast.LENGTH_LONG);
            otpRequestId = null;
        }
    }

    /**
     * Same parsing as parseId, but reads an integer "status" through AppUtils.getInteger. A
     * non-object response or any RuntimeException from that call gives null.
     */
    private Integer parseStatus(String json) {
        JSONTokener tokener = new JSONTokener(json);
        Object top = null;
        try {
            top = tokener.nextValue();
        } catch (JSONException e) {
            // We could log the error, but there isn't much we can do about it... Fall through
            // and return null, which will cause an error message to be displayed in the UI.
        }
        if (!(top instanceof JSONObject)) {
            return null;
        }
        JSONObject jsonObjectRoot = (JSONObject) top;

        try {
            return AppUtils.getInteger(jsonObjectRoot, "status");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Called from VerifyOtpTask.doInBackground. It sends the same fields as requestOtp plus the
     * request id and the trimmed typed OTP to the verify endpoint, and logs under
     * otp_verification_* keys.
     */
    public void verifyOtp() {
        ApiResponseStore apiResponseStore = ApiResponseStore.getInstance(getApplicationContext());
        SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
        JSONObject jsonObject = new JSONObject();
        String responseJsonString;
        RequestBody requestBody;
        try {
            jsonObject.put("formSpecId", formSpecId);
            putSpecIds(jsonObject);
            jsonObject.put("clientSideId", clientSideId);
            jsonObject.put("type", 1);
            jsonObject.put("id", otpRequestId);
            jsonObject.put("otp", getEnteredOtp());
            jsonObject.put("phoneNo", phoneNumber);
        } catch (JSONException e) {
            AppUtils.showToast(this, "Unable to verify OTP. Please try again.", Toast.LENGTH_LONG);
            return;
        }
        String requestJsonString = jsonObject.toString();
        requestBody = RequestBody.create(SyncService.JSON_MEDIA_TYPE, requestJsonString);
        apiResponseStore.saveResponse("otp_verification_request_json", requestJsonString);

        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/mobile/verify/otp/" + settingsCache.getString(
                        "employeeId"));
        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);
        String requestUrlString = AppUtils.resolveUrl(uriBuilder.toString(), requestJsonString);
        apiResponseStore.saveResponse("otp_verification_request_url", requestUrlString);

        Request request = new Request.Builder().post(requestBody).url(
                HttpUrl.parse(requestUrlString)).build();

        OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
        try {
            responseJsonString = httpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppUtils.showToast(this, "Unable to verify OTP. Please try again.", Toast.LENGTH_LONG);
            return;
        }
        apiResponseStore.saveResponse("otp_verification_response_json", responseJsonString);

        Integer status = parseStatus(responseJsonString);
        // A missing or unparsable status becomes 777, which falls to the generic error message in
        // the switch below.
        if (status == null) {
            status = 777;
        }
        // Status 1 returns RESULT_OK with is_verified and closes the screen. Status -2 (expired)
        // and -3 (incorrect) get specific toasts, and any other value a generic one. For example,
        // -3 keeps the screen open so the user can correct the code.
        if (status == 1) {
            // We're done. Return to caller activity with an OK result.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("is_verified", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            String errorMessage;
            switch (status) {
                case -2:
                    errorMessage = "The OTP that you have entered has expired. "
                            + "Please request the OTP again.";
                    break;
                case -3:
                    errorMessage = "The OTP that you have entered is incorrect. "
                            + "Please correct it and try again.";
                    break;
                default:
                    errorMessage = "There was an error in verifying the OTP. Please try again.";
                    break;
            }
            AppUtils.showToast(this, errorMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows a dialog, runs verifyOtp in the background and dismisses the dialog. It leaves
     * otpRequestId untouched, so after a failed check the same OTP can be retried.
     */
    class VerifyOtpTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        public VerifyOtpTask() {
            progressDialog = new ProgressDialog(PhoneNumberVerificationActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Verifying OTP...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            verifyOtp();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context=this;
        setContentView(R.layout.activity_phone_number_verification);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen((String) null);
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phoneNo");
        // Both numeric extras default to 0 when absent.
        otpValiditySeconds = intent.getIntExtra("otpValiditySeconds", 0);
        otpLength = intent.getIntExtra("otpLength", 0);
        verifyButton = (Button) findViewById(R.id.verify_button);
        applyTextColorStates(verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new task; the non-cancelable dialog blocks further taps
                // while it runs.
                new VerifyOtpTask().execute();
            }
        });
        // Enabled once a full-length OTP has been entered for a requested OTP.
        verifyButton.setEnabled(false);
        resendButton = (Button) findViewById(R.id.resend_button);
        applyTextColorStates(resendButton);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RequestOtpTask().execute();
            }
        });
        otpEditText = (EditText) findViewById(R.id.otp_edit_text);
        // Caps input at otpLength characters; with a length of 0 the filter accepts no characters.
        otpEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(otpLength)});
        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit so the button tracks both the length and the request
                // id.
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        formSpecId = IntentExtras.getLongExtraOrNull(intent, "formSpecId", 0L);
        fieldSpecId = IntentExtras.getLongExtraOrNull(intent, "fieldSpecId", 0L);
        sectionFieldSpecId = IntentExtras.getLongExtraOrNull(intent, "sectionFieldSpecId", 0L);
        clientSideId = IntentExtras.getLongExtraOrNull(intent, "clientSideId", 0L);

        overviewTextView = (TextView) findViewById(R.id.overview_text_view);
        // The view must be found before this call. The text is rendered here with the initial
        // state, then again after the saved state is restored below.
        updateOverviewText();
        // Show the up button in the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Verify phone number");
        AppUtils.styleActionBar(actionBar);
        // Restoring the id lets a recreated activity, such as after rotation, reuse the already
        // issued OTP instead of requesting another.
        if (savedInstanceState != null) {
            otpRequestAttempted = savedInstanceState.getBoolean("otp_request_attempted");
            otpRequestId = savedInstanceState.getString("otp_request_id");
            updateOverviewText();
        }
        // A new OTP is requested only when none was restored.
        if (TextUtils.isEmpty(otpRequestId)) {
            new RequestOtpTask().execute();
        }
    }

    /**
     * Enabled only when the trimmed input length equals otpLength and an id exists. For example,
     * with otpLength 6, "12345 " trims to 5 characters and stays disabled.
     */
    private void updateSubmitState() {
        String enteredOtp = getEnteredOtp();
        verifyButton.setEnabled(enteredOtp.length() == otpLength && hasOtpRequestId());
    }

    /**
     * Chooses the post-OTP text when an id exists, the after-attempt text when a request finished
     * without one, and the before-attempt text otherwise. Format arguments are the app name,
     * otpLength, the phone number and the validity in whole minutes, using integer division: 300
     * becomes 5 and 59 becomes 0.
     */
    private void updateOverviewText() {
        int resId;
        if (hasOtpRequestId()) {
            resId = R.string.phone_number_verification_overview_post_otp;
        } else {
            if (otpRequestAttempted) {
                resId = R.string.phone_number_verification_overview_pre_otp_after_attempt;
            } else {
                resId = R.string.phone_number_verification_overview_pre_otp_before_attempt;
            }
        }
        Resources res = getResources();
        String text = res.getString(
                resId, res.getString(R.string.app_name), otpLength, phoneNumber,
                otpValiditySeconds / 60);
        overviewTextView.setText(text);
    }

    private boolean hasOtpRequestId() {
        return !TextUtils.isEmpty(otpRequestId);
    }

    private String getEnteredOtp() {
        return otpEditText.getText().toString().trim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_number_verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes with RESULT_CANCELED, so isVerified reads false. The item is
        // still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            // Indicate that OTP was not verified.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty id is saved, so on restore getString returns null and onCreate requests
        // a new OTP.
        if (!TextUtils.isEmpty(otpRequestId)) {
            outState.putString("otp_request_id", otpRequestId);
        }
        outState.putBoolean("otp_request_attempted", otpRequestAttempted);
    }
}
