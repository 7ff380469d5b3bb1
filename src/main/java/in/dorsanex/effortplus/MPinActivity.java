/*
 * Gates the app behind an MPIN stored locally: the typed value is compared with the mPin string in
 * SettingsCache. A match clears the attempt counter and marks the MPIN as verified on
 * EffortApplication before finishing. Each wrong entry raises mpinAttemptCount, and once it
 * reaches a positive maxRetryCountForMpin the input area is swapped for a locked message.
 * MpinResetTask asks the server for a new MPIN and stores it, which is how the lock is cleared
 * here. Back is ignored, and the screen finishes itself only after a correct MPIN.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MPinActivity extends ThemedActivity implements View.OnClickListener{

    EditText mpinEditText;
    Button submitButton;
    SettingsCache preferences;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private Integer attemptCount;
    private Integer maxRetryCount;
    private  TextView resetMpinView;
    private LinearLayout submitLayout;
    private TextView lockedStatusView;
    ProgressDialog progressDialog;

    /**
     * The empty body ignores Back, so it cannot be used to get past the MPIN check.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mpinSubmitButton:
                // Both counters are read again from SettingsCache on every press. Example: max 3
                // with count 3 shows the lock without checking the entry, while max 0 turns
                // locking off.
                attemptCount = preferences.getInt("mpinAttemptCount",0);
                maxRetryCount = preferences.getInt("maxRetryCountForMpin",0);
                if(maxRetryCount!=null && (maxRetryCount>0 && attemptCount>=maxRetryCount)) {
                    Toast.makeText(getApplicationContext(),"You have entered wrong MPIN "+ maxRetryCount+ " times. Please reset the MPIN password", Toast.LENGTH_SHORT).show();
                    submitLayout.setVisibility(View.GONE);
                    lockedStatusView.setVisibility(View.VISIBLE);
                    return;
                }
                verifyMpin();
                break;

            case R.id.resetMpinTextView:
                // A reset starts only after confirmation; outside touches cannot close this
                // dialog, only its buttons can.
                AlertDialog alertDialog =new AlertDialog.Builder(MPinActivity.this)
                        .setTitle("Confirmation")
                        .setMessage("Are you sure you want to reset MPIN? ")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                new MpinResetTask().execute();
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
        }
    }

    /**
     * Compares the typed text with the stored mPin by exact string equality; if no MPIN is stored,
     * it does nothing at all, not even an error toast. It uses attemptCount and maxRetryCount from
     * the last onCreate or submit press, because the keyboard Done path calls it without reading
     * them again.
     */
    void verifyMpin()
    {

        String mpinValue =  mpinEditText.getText().toString();
        String savedPin = preferences.getString("mPin");
        if(!TextUtils.isEmpty(savedPin)) {

            if(savedPin.equals(mpinValue)) {
                preferences.setString("mpinAttemptCount","0");
                EffortApplication.setPendingActivity(null);
                EffortApplication.setMpinVerified(true);
                finish();
                return;
            }

            else if(!TextUtils.isEmpty(mpinValue) && (maxRetryCount!=null && maxRetryCount>0)) {
                attemptCount = attemptCount+1;
                preferences.setString("mpinAttemptCount",String.valueOf(attemptCount));
                if(attemptCount >= maxRetryCount)
                {
                    Toast.makeText(getApplicationContext(),"You have entered wrong MPIN "+ maxRetryCount+ " times. Please reset the MPIN password", Toast.LENGTH_SHORT).show();
                    submitLayout.setVisibility(View.GONE);
                    lockedStatusView.setVisibility(View.VISIBLE);
                    return ;
                }
            }

            // Reached for any mismatch that does not lock, including an empty entry; the field is
            // cleared for the next try.
            Toast.makeText(getApplicationContext(),"Please enter valid MPIN", Toast.LENGTH_SHORT).show();
            mpinEditText.setText("");
        }
    }

    /**
     * Puts the stored employeeId into the reset path, adds auth parameters with true, and passes
     * the result through AppUtils.resolveUrl.
     */
    private String buildResetUrl() {
        String url =getString(R.string.server_base_url);
        Long employeeId = preferences.getLongOrNull("employeeId");
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder = uriBuilder.appendEncodedPath("service/reset/mpin/sms/"+employeeId);

        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);

        url = AppUtils.resolveUrl(uriBuilder.build().toString(),"");

        return url;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_mpin_input);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        resetMpinView =(TextView) findViewById(R.id.resetMpinTextView);

        submitLayout =(LinearLayout)findViewById(R.id.submitMpinLayout);
        lockedStatusView = (TextView)findViewById(R.id.lockedStatusTextView);
        progressSpinner.setVisibility(View.GONE);

        this.preferences = SettingsCache.getInstance(this.getApplicationContext());

        // Read here so the lock check below can restore the locked state before any input.
        this.attemptCount = preferences.getInt("mpinAttemptCount",0);
        this.maxRetryCount =preferences.getInt("maxRetryCountForMpin",0);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setTitle("MPIN");

        mpinEditText = (EditText) findViewById(R.id.mpinEdittext);
        mpinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    verifyMpin();
                    return true;
                }
                return false;
            }
        });

        submitButton = (Button)findViewById(R.id.mpinSubmitButton);
        applyButtonTextColor(submitButton);
        submitButton.setOnClickListener(this);
        resetMpinView.setOnClickListener(this);

        // The lock text is built once with the maximum known when the screen is created.
        lockedStatusView.setText("The device is locked because you have entered wrong MPIN "+ maxRetryCount+ " times. Please click on forgot MPIN password to unlock.");

        // Recreating the activity brings back the locked state instead of offering new attempts.
        if(maxRetryCount != null && (maxRetryCount>0 && attemptCount>=maxRetryCount)) {
            submitLayout.setVisibility(View.GONE);
            lockedStatusView.setVisibility(View.VISIBLE);
        }

        if (AppUtils.isMpinResetDisabled()) {
            // Remove the visibility.
            resetMpinView.setVisibility(View.GONE);
        } else {
            resetMpinView.setVisibility(View.VISIBLE);
        }

        resetMpinView.setTextColor(0xFF0000EE);
        // OR-ing keeps the existing paint flags while adding the underline.
        resetMpinView.setPaintFlags(resetMpinView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    /**
     * Runs the reset request off the main thread, with a ProgressDialog opened in onPreExecute and
     * cancelled in onResetResult; a non-empty result becomes the new stored MPIN.
     */
    public class MpinResetTask extends AsyncTask<Void, Void, String> {

        public MpinResetTask() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestMpinReset(params);
        }

        @Override
        protected void onPostExecute(String response) {
            onResetResult(response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MPinActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Saves the request URL and, for HTTP 200, the raw body in ApiResponseStore, then returns
         * the JSON response field. Other statuses, parse errors and a missing field, on which
         * getString throws, all return null.
         */
        protected String requestMpinReset(Void... params) {
            String resp = null;
            try {
                String requestingUrl = buildResetUrl();
                ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
                responseStore.saveResponse("key_auto_mpin_reset_url", requestingUrl);

                Request request =
                        new Request.Builder()
                                .url(requestingUrl)
                                .build();

                Response response = AppUtils.getHttpClient(getBaseContext()).newCall(request).execute();
                int statusCode = response.code();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    resp = response.body().string();
                    // Keep the raw reset response in local storage.
                    responseStore.saveResponse("key_auto_mpin_reset_json", resp);
                    JSONObject result = new JSONObject(resp);
                    String autoResetResult = result.getString("response");

                    return autoResetResult;
                }
                response.close();
            } catch (Throwable e) {
                return null;
            }
            return null;
        }

        /**
         * A non-empty response replaces mPin, sets the counter to zero and shows the input area
         * again; null or empty leaves the lock as it was and only shows a failure toast.
         */
        protected void onResetResult(String response) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }

            if (!TextUtils.isEmpty(response)) {
                preferences.setString("mPin", response);
                preferences.setString("mpinAttemptCount",String.valueOf(0));
                Toast.makeText(getApplicationContext(), "MPIN updated successfully", Toast.LENGTH_SHORT).show();
                submitLayout.setVisibility(View.VISIBLE);
                mpinEditText.setText("");
                lockedStatusView.setVisibility(View.GONE);

            } else {
                Toast.makeText(getApplicationContext(), "MPIN reset failed. Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
