/*
 * Shows a dialog-styled screen that follows a form's file uploads and sync through local
 * broadcasts, then asks the server to commit or roll back the form and records the answer locally.
 * onCreate registers UpdateReceiver, which turns upload events into progress text and, on
 * SYNC_DONE, calls commitPendingForm; that starts a CommitTask once the form has a remote id and
 * is not dirty, and otherwise restarts sync. CommitTask's outcome either finishes the activity
 * with RESULT_OK or opens a retry dialog. From there the user moves between retrying, rolling back
 * and cancelling locally. The receiver is unregistered in onDestroy.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.Form;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OnlineFormCommitActivity extends AppCompatActivity implements Runnable{
    private FormDao formStore;
    private FormFileDao fileStore;
    private SectionFileDao sectionFileDao;
    private SettingsCache settingsCache;

    private TextView progressTextView;

    private Long localFormId;
    private Context context;
    private Button cancelButton;
    private String processedFormIds;
    private UpdateReceiver updateReceiver;

    /**
     * The processed-ids extra is added only when non-null, so onCreate reads back null otherwise
     * and a successful commit then skips setFormProcessed.
     */
    public static Intent createIntent(Context context, long localFormId, String processedFormIds) {
        Intent intent = new Intent(context, OnlineFormCommitActivity.class);
        intent.putExtra("local_form_id", localFormId);
        if(processedFormIds != null) {
            intent.putExtra("form_ids_to_marked_as_processed", processedFormIds);
        }
        return intent;
    }

    /**
     * isCommited is sent unchanged as commitOrRollback; the callers pass 1 to commit and 0 to roll
     * back. Example: formId 42 with mode 1 gives the base URL plus service/onlineForm/commit/42,
     * then the auth parameters, empId and commitOrRollback=1.
     */
    private String buildCommitUrl(long formId,int isCommited) {
        Uri.Builder url = Uri.parse(this.getString(R.string.server_base_url)).buildUpon();
        // appendEncodedPath keeps the slashes in this string as path separators instead of
        // escaping them.
        url.appendEncodedPath("service/onlineForm/commit/" + formId);
        AppUtils.addAuthParams(getApplicationContext(), url, true);
        url.appendQueryParameter("empId", String.valueOf(settingsCache.getEmployeeId()));
        url.appendQueryParameter("commitOrRollback",isCommited+"");
        return url.build().toString();
    }

    /**
     * Runs one commit or rollback request off the UI thread. Every failure path sets failed and
     * errorOccurred together.
     */
    private class CommitTask extends AsyncTask<Void, Void, Void> {
        private long formId;
        private int commitMode;
        boolean failed = false;
        boolean errorOccurred = false;
        /**
         * Stays false unless the response holds "commited" set to true, and onPostExecute treats
         * false as not committed.
         */
        boolean committedOnServer = false;
        private AlertDialog dialog = null;

        public CommitTask(long formId,int commitMode) {
            super();
            this.formId = formId;
            this.commitMode = commitMode;
        }

        @Override
        protected void onPreExecute() {
            progressTextView.setText("Committing...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = buildCommitUrl(formId, commitMode);
                // A null result ends the task with no toast, so onPostExecute goes straight to the
                // retry dialog.
                String json = AppUtils.resolveUrl(url, "");
                if (json == null) {
                    this.errorOccurred = true;
                    this.failed = true;
                    return null;
                }

                ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
                responseStore.saveResponse("forms_commit_url", json);

                OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                // The string returned by resolveUrl is itself requested as the URL; OkHttp's
                // url(String) throws IllegalArgumentException for an invalid one, which the
                // generic catch below handles.
                Request request = new Request.Builder().url(json).build();
                Response response = client.newCall(request).execute();
                // The body is read whatever the status code; a body that is not a JSON object
                // reaches the branch below or the JSONException catch.
                json = response.body().string();
                responseStore.saveResponse("forms_commit_response", json);

                // nextValue returns only the first JSON value, so a top-level array or string
                // leads to the unexpected-response branch rather than an exception.
                Object o = new JSONTokener(json).nextValue();
                if (!(o instanceof JSONObject)) {

                    AppUtils.showToast(OnlineFormCommitActivity.this, "Received unexpected response from the cloud.", Toast.LENGTH_LONG);
                    this.errorOccurred = true;
                    this.failed = true;
                    return null;
                }

                JSONObject result = (JSONObject) o;
                // The key is spelled "commited"; if it is absent, committedOnServer keeps its
                // false default.
                if (result.has("commited")) {
                    this.committedOnServer = result.getBoolean("commited");
                }
            } catch (MalformedURLException ex) {
                this.errorOccurred = true;
                this.failed = true;
                AppUtils.showToast(OnlineFormCommitActivity.this, "Bad URL: " + ex.toString(), Toast.LENGTH_LONG);
            } catch (IOException ex) {
                this.errorOccurred = true;
                this.failed = true;
                AppUtils.showToast(OnlineFormCommitActivity.this, "Fetch failed due to network error.", Toast.LENGTH_LONG);
            } catch (JSONException ex) {
                this.errorOccurred = true;
                this.failed = true;
                AppUtils.showToast(OnlineFormCommitActivity.this, "Failed to parse JSON response: " + ex.toString(), Toast.LENGTH_LONG);
            } catch (Exception ex) {
                this.errorOccurred = true;
                this.failed = true;
                AppUtils.showToast(OnlineFormCommitActivity.this, "Failed to parse JSON response: " + ex.toString(), Toast.LENGTH_LONG);
            }

            return null;
        }

        /**
         * Runs on the UI thread. RESULT_OK means the request completed, not that the commit
         * happened. Example: mode 0 answered with commited true marks the form committed and
         * toasts that it can't be cancelled; mode 1 answered with false marks it uncommitted. Both
         * finish with RESULT_OK.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try{

                if(!failed && !errorOccurred) {
                    // The local record is looked up by localFormId, not by the remote formId given
                    // to the task. A null form throws inside this try, and the empty catch leaves
                    // the activity open with no dialog.
                    Form form = formStore.getFormForLocalId(localFormId);
                    if(committedOnServer){

                        formStore.setCommitted(form.getLocalId(), true);
                        if(processedFormIds != null){
                            formStore.setFormProcessed(processedFormIds, true);
                        }
                        form.setCancelled(false);
                        form.setCommitted(true);
                        if(commitMode==0){
                            Toast.makeText(getApplicationContext(),"Already commited at server can not cancel at this time.",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        formStore.setCommitted(form.getLocalId(), false);
                        if(commitMode == 1){
                            Toast.makeText(getApplicationContext(),"not committed at server.",Toast.LENGTH_SHORT).show();
                        }else if(commitMode == 0){
                            Toast.makeText(getApplicationContext(),"Deleted from server",Toast.LENGTH_SHORT).show();
                        }
                    }
                    setResult(RESULT_OK);
                    finish();
                }else {
                    // The retry dialog reuses the same remote formId.
                    showRetryDialog(formId);
                }

            }catch (Exception e){

            }
        }
    }

    /**
     * Retry always sends mode 1, whichever mode failed. Cancel asks the server to roll back with
     * mode 0 when the network is available, and otherwise opens showCancelDialog, whose own Cancel
     * comes back here. The user can go round these dialogs until a request completes or OK is
     * chosen.
     */
    public void showRetryDialog(final long formId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getResources().getString(R.string.try_again));

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    new CommitTask(formId, 1).execute();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new CommitTask(formId, 0).execute();
                    } else {
                        showCancelDialog(formId);
                    }
                }
            });

            // create Dialog from the builder
            Dialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * OK marks the form uncommitted locally, by localFormId, without contacting the server, and
     * finishes without calling setResult.
     */
    public void showCancelDialog(final long formId) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getResources().getString(R.string.cancel_online_form));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    formStore.setCommitted(localFormId, false);
                    finish();

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showRetryDialog(formId);
                }
            });

            // create Dialog from the builder
            Dialog dialog = builder.create();
            dialog.show();
        }catch (Exception e){

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; the fixed portrait orientation is requested only below API
        // level 26.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; setTheme is also
        // called first so the layout inflates with the dialog theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            // Keeps touches outside the dialog-styled window from closing it, so it ends only
            // through the cancel button or the commit flow.
            setFinishOnTouchOutside(false);
        }
        setTheme(R.style.Theme_AppCompat_Light_Dialog);
        setContentView(R.layout.activity_online_form_commit);

        context = this;
        settingsCache = SettingsCache.getInstance(getApplicationContext());
        formStore = FormDao.getInstance(getApplicationContext());
        fileStore = FormFileDao.getInstance(getApplicationContext());
        sectionFileDao = SectionFileDao.getInstance(getApplicationContext());

        this.progressTextView = (TextView) this.findViewById(R.id.progress_text_view);

        cancelButton = (Button)findViewById(R.id.cancel_button);
        // Finishes with RESULT_CANCELED but does not stop a CommitTask that is already running.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // localFormId keys every later DAO lookup and file count.
        localFormId = IntentExtras.getLongExtraOrNull(getIntent(), "local_form_id", 0L);
        processedFormIds = getIntent().getStringExtra("form_ids_to_marked_as_processed");


        SyncService.syncEnabled = true;

        this.updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE");
        intentFilter.addAction("in.dorsanex.effortplus.LOCATION_FINALIZED");
        intentFilter.addAction("in.dorsanex.effortplus.FILE_EDIT_FINALIZED");
        intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
        intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_START");
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        // LOCATION_FINALIZED has no branch of its own and falls into the receiver's final else.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guards against a destroy that happens before onCreate reached registration.
        if(updateReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Returns false and starts nothing when the form is missing, has no remote id, or its dirty
     * flag is null or true; the caller then restarts sync and waits for the next SYNC_DONE.
     * Example: a form with remote id 42 and dirty false starts CommitTask(42, 1) and returns true.
     */
    private boolean commitPendingForm() {
        Form form = formStore.getFormForLocalId(localFormId);
        // The null check on getDirty comes first, so the unboxing in the last comparison can't
        // throw.
        if (form == null || form.getRemoteId() == null || form.getDirty() == null || form.getDirty() == true) {
            return false;
        }
        new CommitTask(form.getRemoteId(),1).execute();
        return true;
    }

    public class UpdateReceiver extends BroadcastReceiver {
        public final String name = "UpdateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Form-level and section-level files are both counted, again on every broadcast.
                // Example: totals of 3 and 1 show "Uploading file 2 of 3" on MEDIA_UPLOAD_START.
                long totalCount = fileStore.countFormFiles(localFormId, false) + sectionFileDao.countFiles(localFormId, false);
                long uploadedCount = fileStore.countFormFiles(localFormId, true) + sectionFileDao.countFiles(localFormId, true);

                String action = intent.getAction();

                if ("in.dorsanex.effortplus.MEDIA_UPLOAD_START".equalsIgnoreCase(action)) {

                    progressTextView.setText("Uploading file " + (uploadedCount + 1) + " of " + totalCount);

                } else if ("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR".equalsIgnoreCase(action)) {

                    // An error broadcast acts only when it carries an "error" extra. The form is
                    // saved as cancelled, with its creation time as the modification time if it is
                    // temporary and the current time otherwise; the activity then finishes with
                    // RESULT_OK.
                    if (intent.hasExtra("error")) {
                        Form form = formStore.getFormForLocalId(localFormId);
                        if (form != null) {
                            form.setCancelled(true);
                            Date modificationTime = (form != null && form.getTemporary() != null && form.getTemporary())
                                    ? form.getCreationTime()
                                    : new Date();
                            form.setModificationTime(modificationTime);
                            formStore.saveForm(form, false, null);
                        }

                        String errorMessage = intent.getStringExtra("error");
                        Toast.makeText(getApplicationContext(), errorMessage,Toast.LENGTH_SHORT).show();
                        OnlineFormCommitActivity.this.setResult(RESULT_OK);
                        finish();
                    }

                } else if ("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE".equalsIgnoreCase(action)|| "in.dorsanex.effortplus.FILE_EDIT_FINALIZED".equalsIgnoreCase(action)) {

                    // only a finished upload with every file done changes the progress text
                    if("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE".equalsIgnoreCase(action) && totalCount == uploadedCount){

                        // Shown only once the uploaded count equals the total; FILE_EDIT_FINALIZED
                        // changes nothing here.
                        progressTextView.setText("Processing please wait...");

                    }

                } else if ("in.dorsanex.effortplus.SYNC_DONE".equalsIgnoreCase(action)){
                    // Each finished sync either starts the commit or triggers another sync, which
                    // repeats until the form has a remote id and is no longer dirty.
                    if(! commitPendingForm()){
                        AppUtils.startSync(getApplicationContext());
                    }
                } else {
                    // Of the registered actions, only LOCATION_FINALIZED reaches this branch; it
                    // restarts sync only while the form still has syncable data.
                    if (formStore.hasSyncableForms(localFormId)) {
                        AppUtils.startSync(getApplicationContext());
                    }
                }

            }catch(Exception e)
            {

            }
        }
    }

    public void run() {
    }
}
