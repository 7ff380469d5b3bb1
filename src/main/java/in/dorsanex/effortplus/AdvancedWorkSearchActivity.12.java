package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.PageSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Suppresses lint for date formats built without a locale and for layouts inflated without a
 * parent.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    Context context2;
    private long localFormId;
    private long remoteFormId;
    private long formSpecId;
    private boolean editMode;
    private Context context;
    private SettingsCache preferenceStore;
    private FormDao formRepository;
    private DataSourceHeaderDao headerDao;
    private DataSourceRequestParamsDao requestParamsDao;
    private DataSourceResponseMappingDao responseMappingDao;
    private long actionSpecId;
    private boolean hasFieldMappings;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;

    // Date, time and datetime formats.
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat2;

    private boolean canEditBeforeSave;
    private boolean canEditAfterSave;

    private ArrayList<ViewField> currentFields;

    private ViewField pendingField;
    private ViewField lastPickedField;
    private String capturedImagePath;
    private String formLabel;
    private boolean showProgress;
    private String progressMessage;
    private TextView progressText;
    private boolean detailsLoading;
    private boolean cameFromJobStages;
    private int jobStateId;
    private long workLocalFormId;
    private boolean processingOnlineForm;
    private ArrayList<JobFormAutoFillFieldMappingSpecDto> mappingSpecs = null;
    private ArrayList<WorkFormAutoFillFieldMappingSpec> workFormMappingSpecs = null;
    private boolean dataChanged;
    private ProgressDialog progressDialog;

    private PageSpecDao attachmentStore;

    private boolean cameFromJobWorks;

    // Layout parameters used to build dynamic views.
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;

    private ArrayList<ViewField> originalFields;
    SaveTiming saveTiming;
    boolean captureLocationInUpdate;
    private Job followUpJob;
    private Work followUpWork;
    private long followUpWorkStatusId;
    boolean busy = false;

    private Job stageJob;
    HashMap<String, FilterResult> cachedFilteringResults;
    private SectionFieldDao sectionFieldDao;
    WorkFlowStatusDao workFlowStatusDao;
    private View contentView;
    private int selectedIndex = -1;

    boolean autoSave = true;
    private EntityFieldSpecStore answerLinkStore;

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Text changes made while a camera capture is in progress do not trigger a resync.
            if (cameraCaptureInProgress) {
                return;
            }
            // Every keystroke recomputes the values that depend on this field.
            syncDependentValues(false);
        }
    }


    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusActiveField();
        Utils.getScreenName(this, "" + formSpecId);
        EffortApplication.activityResumed();
        supportInvalidateOptionsMenu();
        Utils.validateTimeSettings(context);
        AppUtils.checkOnResume(context);
        AppUtils.refreshOnResume(context);

        // Restores a progress dialog that was dismissed in onSaveInstanceState, along with its
        // last message.
        if (showProgress) {
            showProgressDialog();
            if (progressText != null) {
                progressText.setText(progressMessage);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog is dismissed before the state is saved, and its message is kept so onResume
        // can show it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            showProgress = true;
            progressMessage = progressText.getText().toString();
            if (progressText != null) {
                outState.putString("showProgressText", progressText.getText().toString());
            }
            outState.putBoolean("showProgress", true);
        }
        outState.putLong("localFormId", localFormId);
        outState.putLong("workLocalFormId", workLocalFormId);
        outState.putLong("remoteFormId", remoteFormId);
        outState.putLong("formSpecId", formSpecId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("processingOnlineForm", processingOnlineForm);
        outState.putSerializable("originalFields", originalFields);
        // Dependent values are synced before currentFields is written below, so the saved fields
        // include derived values.
        if (editMode) {
            syncDependentValues(false);
        }
        outState.putSerializable("followUpJob", followUpJob);
        outState.putSerializable("followUpWork", followUpWork);
        outState.putLong("followUpWorkStatusId", followUpWorkStatusId);
        outState.putSerializable("currentFields", currentFields);
        outState.putString("mediaPath", capturedImagePath);
        outState.putSerializable("pickerViewField", pendingField);
        outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
        outState.putSerializable("validationMode", saveTiming);
        outState.putInt("job_state_id", jobStateId);
        outState.putLong("action_spec_id", actionSpecId);
        outState.putBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
        outState.putBoolean("hasFieldMappingCriteriaEnabledForWorkActions", hasFieldMappingCriteriaEnabledForWorkActions);
        outState.putBoolean("hasFieldMappings", hasFieldMappings);
        outState.putSerializable("stageJob", stageJob);
        outState.putSerializable("mappingSpecs", mappingSpecs);
        outState.putSerializable("workFormMappingSpecs", workFormMappingSpecs);
        outState.putBoolean("cameFromJobStages", cameFromJobStages);
        outState.putBoolean("cameFromJobWorks", cameFromJobWorks);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (pendingField != null && pendingField.getView() != null && pendingField.getView() instanceof Button) {
            // The stored value and the button text use different formats: dateFormat2 is stored
            // and timeFormat is shown.
            pendingField.setRemoteValue(dateFormat2.format(AppUtils.buildTime(hourOfDay, minute)));
            ((Button) pendingField.getView()).setText(timeFormat.format(AppUtils.buildTime(hourOfDay, minute)));
            markPendingField(pendingField);
            // A refresh is needed only when other fields filter on this one or take their
            // visibility from it.
            if ((canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis())
                    || (canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis())) {
                refreshAfterDelay(RefreshSource.FromNormal);
            }
        } else if (pendingField != null && pendingField.getView() != null && pendingField.getView() instanceof LinearLayout) {
            String remoteValue = pendingField.getRemoteValue();
            Date date = TextUtils.isEmpty(remoteValue) ? Calendar.getInstance().getTime() : DateUtils2.parseDate(remoteValue);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            pendingField.setRemoteValue(DateUtils2.formatDate(calendar.getTime()));

            LinearLayout layout = (LinearLayout) pendingField.getView();

            Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(pendingField.getRemoteValue())) {
                dateButton.setText((getString(R.string.pick_date_text)));
                timeButton.setText(getString(R.string.pick_time_text));
            } else {

                Date d = DateUtils2.parseDate(pendingField.getRemoteValue());
                SimpleDateFormat timeFormat1 = AppUtils.getTimeFormat(getApplicationContext());
                dateButton.setText(dateFormat.format(d));
                timeButton.setText(timeFormat1.format(d));
            }
        }
        focusActiveField();
    }

    // Calls a data source with values taken from the form and writes the mapped response values back into fields.
    private class DataSourceFetchTask extends AsyncTask<Void, Void, Void> {
        private FormSpecDataSource dataSource;
        private int fetchLevel;
        private ViewField lastField = null;
        private JSONObject responseJson = null;
        okhttp3.OkHttpClient httpClient = null;
        boolean fetchSucceeded = true;
        private boolean forceRefresh;

        public DataSourceFetchTask(FormSpecDataSource dataSource, int fetchLevel, boolean forceRefresh) {
            this.dataSource = dataSource;
            this.fetchLevel = fetchLevel;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                headerDao.findByDataSourceId(dataSource.getId());
                List<DataSourceRequestParam> requestParamList = requestParamsDao.getRequestParamsByDataSource(dataSource.getId());
                Uri.Builder builder = Uri.parse(dataSource.getUrl()).buildUpon();
                if (requestParamList != null && requestParamList.size() > 0) {
                    for (DataSourceRequestParam param : requestParamList) {
                        // Static parameters carry their own text; the others take the value of a form field.
                        if (param.getStaticFlag()) {
                            builder.appendQueryParameter(param.getParamName(), param.getParamText());
                        } else {
                            // Fields are looked up within the section of the data source at the
                            // level this task was started for.
                            lastField = findField(param.getFieldSpecUniqueId(), dataSource.getSectionSpecId(), fetchLevel);
                            if (lastField != null) {
                                String value = formatFieldValue(lastField);
                                // A required field with no value stops the fetch before any
                                // request. fetchSucceeded stays true and responseJson stays null,
                                // so onPostExecute then sets every mapped field to an empty
                                // string.
                                if (TextUtils.isEmpty(value) && lastField.getRequired()) {
                                    return null;
                                }
                                if (!TextUtils.isEmpty(value)) {
                                    builder.appendQueryParameter(param.getParamName(), value);
                                }
                            }
                        }
                    }
                }
                String url = builder.build().toString();

                // lastField is the field of the last non-static parameter that was found, and only
                // its stored URL is compared. If the new URL matches it, ignoring case, the
                // request is skipped and fetchSucceeded is cleared so no mapped field is
                // overwritten. forceRefresh bypasses this check.
                if (lastField != null && lastField.getDataSourceURL() != null && !forceRefresh && url.equalsIgnoreCase(lastField.getDataSourceURL())) {
                    fetchSucceeded = false;
                    return null;
                }
                // The URL is stored on the field before the request runs, so a later fetch with
                // the same inputs is skipped even if this one fails.
                if (lastField != null) {
                    lastField.setDataSourceURL(url);
                }
                if (url != null) {
                    String signature = UrlSigner.signUrl(url, "", "YOUR_SIGNING_KEY");
                    // The signature is computed over the URL before it is added, so it covers
                    // every other query parameter but not itself.
                    okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(url).newBuilder();
                    urlBuilder.addQueryParameter("signature", signature);
                    url = urlBuilder.build().toString();
                    httpClient = AppUtils.getHttpClient(getApplicationContext());

                    okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
                    String responseString = httpClient.newCall(request).execute().body().string();
                    responseJson = (JSONObject) new JSONTokener(responseString).nextValue();
                }
            } catch (MalformedURLException e) {

            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {

            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                List<DataSourceResponseMapping> responseMappingList = responseMappingDao.getResponseMappings(dataSource.getId());
                if (responseMappingList != null && responseMappingList.size() > 0) {
                    for (DataSourceResponseMapping response : responseMappingList) {
                        String valuePath = response.getValuePath();
                        Object value = null;
                        if (responseJson != null) {
                            value = AppUtils.getJsonValue(responseJson, valuePath);
                        }
                        // A missing value path, or a failed request, writes an empty string rather
                        // than leaving the old value.
                        String valueString = "";
                        if (value != null) {
                            valueString = value.toString();
                        }
                        if (fetchSucceeded) {
                            setValueByName(response.getFieldSpecUniqueId(), valueString, dataSource.getSectionSpecId().longValue(), fetchLevel);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // busy is cleared after the mapping loop even if it threw, and the menu is rebuilt to
            // match.
            busy = false;
            supportInvalidateOptionsMenu();
        }

        @Override
        protected void onPreExecute() {
            // busy is raised and the menu rebuilt before the background work starts.
            // fetchSucceeded is reset because a skipped fetch clears it.
            busy = true;
            supportInvalidateOptionsMenu();
            fetchSucceeded = true;
            super.onPreExecute();
        }
    }

    // Refreshes a cached form from the server before the record is loaded, or falls through to a
    // local load when no refresh applies.
    private class FormDetailsTask extends AsyncTask<String, Void, Long> {
        boolean started =false;
        private Bundle savedState;
        boolean success = true;

        public FormDetailsTask(Bundle savedState) {
            this.savedState = savedState;
        }

        /**
         * The path holds the employee id from settings and the form id. For example, employee 12
         * and form 345 give "service/form/details/12/345", followed by the common parameters.
         */
        private String buildDetailsUrl(long formId) {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/form/details/" + preferenceStore.getString("employeeId") + "/" + formId);
            AppUtils.addAuthParams(getApplicationContext(),builder,true);
            return builder.build().toString();
        }

        protected Long loadFormDetails(String... params) {
            // Makes a single task instance run its loading only once, even if it is invoked again.
            if(started){
                return null;
            }
            started=true;

            try {
                long formId;

                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    Form form = null;

                    if (remoteFormId != 0) {
                        form = formRepository.getFormById(remoteFormId);
                    }
                    // For a remote id, a locally known form with no remote id, or with a cached
                    // flag that is false or null, is opened from its local id without any network
                    // call. success stays true, so the record still loads.
                    if (form != null && (form.getRemoteId() == null || (form.getCached() != null && !form.getCached())
                            || form.getCached() == null)) {
                        localFormId = formRepository.getLocalIdFromRemoteId(Long.valueOf(remoteFormId));
                        return null;
                    }
                    formId = remoteFormId;
                } else {
                    Form form = null;
                    if (localFormId != 0) {
                        form = formRepository.getFormForLocalId(Long.valueOf(localFormId));
                    }
                    // Without a cached remote copy there is nothing to refresh. Returning here
                    // leaves success true, and the record loads from local data.
                    if (form == null || form.getRemoteId() == null || (form.getCached() != null && !form.getCached()) || form.getCached() == null) {
                        return null;
                    }
                    formId = form.getRemoteId();
                }
                String detailsUrl = buildDetailsUrl(formId);
                detailsUrl = AppUtils.resolveUrl(detailsUrl, "");
                ApiResponseStore apiResponseStore = ApiResponseStore.getInstance(getApplicationContext());
                // Only the URL is saved before the call. The request and response are saved after
                // the call returns, so a network failure leaves just the URL recorded.
                apiResponseStore.saveResponse("form_details_url", detailsUrl);
                String jsonString = AppUtils.getRequestJson(getApplicationContext());
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, jsonString);
                String responseString = client.newCall(new okhttp3.Request.Builder().post(body).url(okhttp3.HttpUrl.parse(detailsUrl)).build()).execute().body().string();
                apiResponseStore.saveResponse("form_details_request_json", jsonString);
                apiResponseStore.saveResponse("form_details_response_json", responseString);
                Object serializedJson = new JSONTokener(responseString).nextValue();
                JSONObject responseObject = (JSONObject) serializedJson;
                // A non-null "code" marks an error response. 7000 and 7001 give a message, the
                // task stops, and the screen finishes. Any other code leaves the message empty,
                // and the response is parsed as usual.
                if (responseObject.has("code") && !responseObject.isNull("code")) {
                    int errorCode = responseObject.getInt("code");
                    String errorString = "";
                    if (errorCode == 7000) {
                        // formLabel must be non-null here, because it is lowercased.
                        errorString = formLabel + " not found. Please give valid " + formLabel.toLowerCase() + " form Id.";
                    } else if (errorCode == 7001) {
                        errorString = formLabel + " not accessible.";
                    }
                    if (!TextUtils.isEmpty(errorString)) {
                        final String errorString1 = errorString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), errorString1, Toast.LENGTH_LONG).show();
                            }
                        });
                        success = false;
                        return null;
                    }
                }
                FormListParser formListParser = new FormListParser(getApplicationContext());
                formListParser.parse(responseString, false);
                // After a search by remote id, the first parsed form supplies the local id and
                // spec id used to load the record.
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    if (formListParser.getForms() != null && formListParser.getForms().size() > 0) {
                        Form form = (Form) formListParser.getForms().get(0);
                        if (form != null) {
                            localFormId = form.getLocalId();
                            formSpecId = form.getFormSpecId();
                        }
                    }
                } else {
                    // Clears the cached flag once fresh details are parsed.
                    formRepository.setCached(localFormId, false);
                }
            } catch (MalformedURLException e) {
                success = false;
            } catch (JSONException e) {
                success = false;
            } catch (IOException e) {
                success = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;

        }

        /**
         * Runs on the UI thread after the details step. It starts the record load on success and
         * closes the screen on failure.
         */
        protected void onDetailsLoaded(Long result) {
            super.onPostExecute(result);
            dismissConfirmDialog();
            // On any failure the screen closes instead of showing a partial record.
            if (success) {
                try {
                    showAlertMessage(getString( R.string.loading ));
                    new LoadRecordTask(savedState).execute(new Void[0]).get();
                } catch (Exception e) {
                }
            } else {
                finish();
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            return loadFormDetails(params);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            onDetailsLoaded(aLong);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks that a details load is under way.
            detailsLoading = true;
            showAlertMessage(getString( R.string.loading ));
        }
    }
}
