/*
 * Shows a titleless dialog-style screen while a background task turns a remote form ID into a
 * local form ID, then opens that form and closes itself. The task first asks FormDao for the form.
 * If the form exists and is not flagged as cached, its local ID is used at once. Otherwise the
 * task POSTs the request JSON to the form-details endpoint, records the URL, request and response
 * in ApiResponseStore, and parses the reply with FormListParser. Server error codes and exceptions
 * end in a toast and a null result, and a null result closes the activity without opening a form.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.Form;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FetchFormActivity
    extends AppCompatActivity {

  private SettingsCache         sessionPrefs;
  private FormDao               formRepository;
  private long     formId    ;
  private boolean               editMode;

  /**
   * Only the remote ID is put in the intent, so onCreate reads editMode as false and the form
   * opens in VIEW mode.
   */
  public static Intent newIntent(Context context, long formId) {
    Intent intent = new Intent(context, FetchFormActivity.class);
    intent.putExtra("remote_form_id", formId);
    return intent;
  }

  public static Intent newIntentWithMode(Context context, long formId, boolean editMode) {
    Intent intent = new Intent(context, FetchFormActivity.class);
    intent.putExtra("remote_form_id", formId);
    intent.putExtra("form_mode", editMode);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // change to portrait mode
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    super.onCreate(savedInstanceState);
    // The theme is switched to the AppCompat light dialog before setContentView, so the layout is
    // inflated with dialog styling.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Taps outside the dialog are ignored, so the activity closes only through openForm's finish
      // call.
      setFinishOnTouchOutside(false);
    }

    setTheme(R.style.Theme_AppCompat_Light_Dialog);

    setContentView(R.layout.activity_fetch_form);

    sessionPrefs = SettingsCache.getInstance(getApplicationContext());
    formRepository = FormDao.getInstance(getApplicationContext());

    // A missing extra yields 0, which is used unchanged for both the local lookup and the details
    // URL.
    formId = getIntent().getLongExtra("remote_form_id", 0);
    editMode = getIntent().getBooleanExtra("form_mode", false);

    // A new task is started on every onCreate call.
    new FetchFormTask().execute();
  }

  private class FetchFormTask extends AsyncTask<String, Void, Long> {

    /**
     * @see AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * For example, employeeId "42" and formId 9 give the base URL plus
     * "service/form/details/42/9". appendEncodedPath keeps the slashes as path separators, and
     * AppUtils then adds its auth query parameters.
     */
    private String buildDetailsUrl() {
      Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
      uriBuilder.appendEncodedPath("service/form/details/" + sessionPrefs.getString("employeeId") + "/" + formId);
      AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);
      return uriBuilder.build().toString();
    }

    /**
     * Runs on the task's worker thread. It returns the form's local ID, or null when no form could
     * be obtained.
     */
    protected Long fetchForm(String... params) {
      try {
        Form form = formRepository.getFormForRemoteId(formId);
        if (form != null && !form.isCached()) {
          return form.getLocalId();
        }

        // not usable locally, so fetch it from the server
        String url = buildDetailsUrl();
        url = AppUtils.resolveUrl(url, "");
        ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
        responseStore.saveResponse("form_details_url", url);

        String requestJson = AppUtils.getRequestJson(getApplicationContext());
        okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
        okhttp3.RequestBody body = okhttp3.RequestBody.create(FormsSearchResultsActivity.JSON_MEDIA_TYPE, requestJson);
        okhttp3.Request request = new okhttp3.Request.Builder().post(body).url(url).build();
        responseStore.saveResponse("form_details_request_json", requestJson);

        // A blocking call is acceptable here because it runs from doInBackground.
        String responseJson = httpClient.newCall(request).execute().body().string();

        responseStore.saveResponse("form_details_response_json", responseJson);

        // nextValue reads only the first JSON value, so a top-level array or string is rejected
        // here.
        Object value = new JSONTokener(responseJson).nextValue();
        if (!(value instanceof JSONObject)) {
          Log.e("FetchFormActivity", "Invalid form details response. Expected a JSON object but did not get it.");
          return null;
        }
        JSONObject responseObject = (JSONObject) value;
        // Any non-null "code" marks the reply as an error. Only 7000 and 7001 show a message;
        // every other code returns null silently.
        if (responseObject.has("code") && !responseObject.isNull("code")) {
          int code = responseObject.getInt("code");
          String messageString = "";

          if (code  == 7000) {
            messageString = "Form not found. Please give valid form ID.";
          } else if (code == 7001) {
            messageString = "Form not accessible.";
          }

          if (!TextUtils.isEmpty(messageString)) {
            final String message = messageString;
            // The toast is posted to the UI thread because this code runs on the worker thread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
              }
            });
          }

          return null;
        } else {
          // Only the first parsed form is used. Clearing its cached flag lets a later request for
          // the same remote ID take the local shortcut instead of fetching again.
          FormListParser formListParser = new FormListParser(getApplicationContext());
          formListParser.parse(responseJson, false);
          if (formListParser.getForms() != null && formListParser.getForms().size() > 0) {
            form = (Form) formListParser.getForms().get(0);
            if (form != null) {
              long formLocalId = form.getLocalId();
              formRepository.setCached(formLocalId, false);
              return formLocalId;
            }
          }
        }
      } catch (MalformedURLException e) {
        AppUtils.showToast(FetchFormActivity.this, "Bad URL: " + e.toString(), Toast.LENGTH_LONG);
      } catch (IOException e) {
        String message = "Network Fetch Failed: " + e.toString();
        AppUtils.showToast(FetchFormActivity.this,
            "Failed to fetch details due to network error.", Toast.LENGTH_LONG);
      } catch (JSONException e) {
        AppUtils.showToast(FetchFormActivity.this, "Failed to parse JSON response: " + e.toString(), Toast.LENGTH_LONG);
      }

      // Reached after any caught exception, and when the parser yields no usable form.
      return null;
    }

    /**
     * Either form engine setting opens the form in AdvancedFormActivity.
     */
    protected void openForm(Long formId) {
      // Runs on the UI thread via onPostExecute. editMode alone picks EDIT or VIEW.
      if (formId != null) {
        Intent intent;
        if (sessionPrefs.usesNewFormEngine()) {
          intent = AdvancedFormActivity.createFormIntent(FetchFormActivity.this, formId,
              editMode ? FormHost.FormMode.EDIT : FormHost.FormMode.VIEW);
        } else {
          intent = AdvancedFormActivity.createFormIntent(FetchFormActivity.this, formId,
              editMode ? FormHost.FormMode.EDIT : FormHost.FormMode.VIEW);
        }
        startActivity(intent);
      }

      // The activity finishes whether or not a form was opened.
      FetchFormActivity.this.finish();
    }

    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Long doInBackground(String... params) {
      return fetchForm(params);
    }

    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Long result) {
      openForm(result);
    }
  }
}
