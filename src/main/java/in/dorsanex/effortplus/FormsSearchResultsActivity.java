/*
 * Shows the forms of one form spec that match a search by creation time, modification time or
 * field values, and lets the user open one or, in pick mode, hand it back to the caller. A loader
 * queries the local forms provider at once, while an AsyncTask asks the server for the same
 * search. When the server returns at least one form, the loader is restarted so the list is
 * queried again. The search settings travel in the intent built by createIntent and are read once
 * in onCreate into fields that both the loader and the task use. The adapter owns the current
 * cursor and closes each one it replaces.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Refreshable lets other code call refresh() to rerun the local query; the activity is also the
 * click listener for every result card.
 */
public class FormsSearchResultsActivity extends ThemedActivity
        implements Refreshable, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * PICK and VIEW travel as the intent action strings "pick" and "view", and getSearchMode maps
     * them back.
     */
    public enum SearchMode {
        PICK,
        VIEW
    }

    /**
     * Content type of the POST body sent for field searches (search type 3).
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    
    /**
     * Local id of the form spec whose forms are listed; 0 when the intent lacks it.
     */
    private long formSpecId;
    /**
     * 1 means created between the dates, 2 means modified between them, 3 means a field search; 0
     * makes onCreateLoader return no loader.
     */
    private int searchType = 0;
    private TextView emptyView;
    private FormsAdapter adapter;
    private Context activityContext;
    private RecyclerView recyclerView;
    private ProgressBar progressSpinner;
    private SimpleDateFormat dateFormat;
    private Date fromDate;
    private Date toDate;
    /**
     * Extra criteria from the intent, turned into an id restriction only in pick mode; may be
     * null.
     */
    private ArrayList<FilterCriteria>filteringCriteria;
    private String fromDateText;
    private String toDateText;
    private FormDao formRepository;
    private FormSpecDao formSpecManager;
    private TextView searchCriteriaView;
    private SettingsCache settings;
    private String formsLabelPlural;
    private String formLabelSingular;
    /**
     * Field values to match, set only for search type 3 and read by both the loader and the
     * background task.
     */
    ArrayList<FieldValue> fieldList;

    /**
     * Null dates, criteria text, bundle and filter list are left out of the intent, so onCreate
     * reads them back as null. For search type 3 the bundle must hold the field list under the key
     * "fields", because onCreate reads it from there.
     */
    public static Intent createIntent(Context context, SearchMode searchMode,
                                      int searchType, long formSpecId,
                                      Date fromTime, Date toTime,
                                      String searchCriteria, Bundle bundle, ArrayList<FilterCriteria> filteringCriteria) {
        Intent intent = new Intent(context, FormsSearchResultsActivity.class);
        switch (searchMode) {
            case PICK: {
                intent.setAction("pick");
                break;
            }
            case VIEW: {
                intent.setAction("view");
                break;
            }
        }
        intent.putExtra("search_type", searchType);
        intent.putExtra("form_spec_id", formSpecId);
        if(fromTime!=null){
            intent.putExtra("form_time_xsd", fromTime);
        }
        if(toTime!=null){
            intent.putExtra("to_time_xsd",toTime);
        }
        if(searchCriteria!=null){
            intent.putExtra("search_criteria",searchCriteria);
        }
        if(bundle!=null){
            intent.putExtra("fields",bundle);
        }
        if(filteringCriteria!=null){
            intent.putExtra("filteringCriterias",filteringCriteria);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms_search_results);
        EffortApplication.setCurrentScreen(null);
        activityContext = this;
        

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The spinner stays until the server fetch finishes, whether it succeeds or fails.
        showProgress();
        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        formRepository = FormDao.getInstance(getApplicationContext());
        formSpecManager = FormSpecDao.getInstance(getApplicationContext());
        settings = SettingsCache.getInstance(getApplicationContext());
        formLabelSingular = settings.getPlainText("label_form_singular", "Form");
        formsLabelPlural = settings.getPlainText("label_form_plural","Forms");
        emptyView = (TextView)findViewById(android.R.id.empty);
        // Resting text for an empty list; onCreateLoader swaps in a loading text and bindCursor
        // puts this one back.
        emptyView.setText("No " + formsLabelPlural.toLowerCase() +".");
        searchCriteriaView = (TextView)findViewById(R.id.searchCriteriaTV);
        formSpecId = getIntent().getLongExtra("form_spec_id", 0);
        // A missing search type defaults to 1, a created-between search.
        searchType = getIntent().getIntExtra("search_type", 1);
        fromDate = (Date) getIntent().getSerializableExtra("form_time_xsd");
        toDate = (Date) getIntent().getSerializableExtra("to_time_xsd");
        // These strings are the from and to values sent to the server, while the Date objects feed
        // the local query.
        fromDateText = DateFormatter.format(fromDate);
        toDateText = DateFormatter.format(toDate);
        filteringCriteria=(ArrayList<FilterCriteria>) getIntent().getSerializableExtra("filteringCriterias");


        String criteriaText = "";
        // Types 1 and 2 need both dates in the intent, because they are formatted here. Type 3
        // needs the fields bundle and shows the caller's own criteria text. Any other type leaves
        // the label empty.
        switch (searchType) {
            case 1: {
                criteriaText = "Created between " + dateFormat.format(fromDate) + " and " + dateFormat.format(toDate);
                break;
            }
            case 2: {
                criteriaText = "Modified between " + dateFormat.format(fromDate) + " and " + dateFormat.format(toDate);
                break;
            }
            case 3: {
                 fieldList = (ArrayList<FieldValue>) getIntent().getBundleExtra("fields").getSerializable("fields");
                criteriaText = getIntent().getStringExtra("search_criteria");
                break;
            }
        }
        searchCriteriaView.setText(criteriaText);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        AppUtils.styleActionBar(bar);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(formLabelSingular + " search results");
        bar.setSubtitle(formSpecManager.getTitleById(formSpecId));

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new FormsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Loader 0 shows the local matches straight away; the task below may restart it once the
        // server answers.
        getSupportLoaderManager().initLoader(0, null, this);

        // The server fetch runs once per onCreate, while onResume and refresh only rerun the local
        // query.
        FetchSearchFormsTask fetchSearchFormsTask = new FetchSearchFormsTask(fromDateText, toDateText, searchType);
        fetchSearchFormsTask.execute();
    }

    private void setEmptyViewVisible(boolean b) {
        emptyView.setVisibility((b) ? View.VISIBLE : View.GONE);
    }

    /**
     * Any action other than exactly "pick", including no action at all, means VIEW.
     */
    public SearchMode getSearchMode() {
        String action = getIntent().getAction();
        if ("pick".equals(action)) {
            return SearchMode.PICK;
        } else {
            return SearchMode.VIEW;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forms_search_criteria, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(activityContext);
        // Temporary forms are deleted before the loader restarts, so the new query runs after they
        // are gone.
        formRepository.deleteTemporaryForms();
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void refresh() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Builds one SQL selection for loader 0 against the forms provider. It is always limited to
     * the form spec's unique id and sorted by remote_creation_time. Any other loader id gets no
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        String filterCriteria = "";
        switch (id) {
            case 0:
                String from = DateUtils2.formatDate(fromDate);
                String to = DateUtils2.formatDate(toDate);

                String action = getIntent().getAction();

                // Pick mode hides drafts (draft null or 'false'). When buildFieldQuery returns a
                // non-empty id list, it also limits rows to those ids; for example, an id list of
                // "4,7" appends AND _id IN (4,7).
                if ("pick".equalsIgnoreCase(action)) {
                    filterCriteria = " AND (draft IS NULL OR draft = 'false') ";
                    String idList = formRepository.buildFieldQuery(filteringCriteria,null);
                    if(!TextUtils.isEmpty(idList)){
                        filterCriteria = " AND (draft IS NULL OR draft = 'false')  AND _id IN ("+idList+")";
                    }
                }
                // Search type 0 creates no loader, so the list stays empty.
                if(searchType ==0){
                    return null;
                }
                else if(searchType == 3){
                    // The ids matched locally by field values are joined with commas, so [5, 9]
                    // becomes "5,9", and used as the _id IN list. The pick-mode filter is appended
                    // after it.
                    String formIds = TextUtils.join(",",formRepository.findFormIdsByFields(fieldList));
                   CursorLoader cursorLoader;
                    cursorLoader = new CursorLoader(getApplicationContext(),
                            EffortProvider.Forms.CONTENT_URI, EffortProvider.Forms.ALL_COLUMNS,
                            "form_spec_unique_id = '" + formSpecManager.getUniqueIdById(Long.valueOf(formSpecId)) + "' AND " +
                                    ((searchType == 3) ? "_id IN ("+formIds+")"+filterCriteria : "") , null, "remote_creation_time");
                    return cursorLoader;
                }
                // Both time filters skip temporary forms and include both ends of the range. Type
                // 1 filters on remote_creation_time, and every other type that reaches this point
                // filters on remote_modification_time.
                String createdTimeFilter = "(forms.temporary = 'false' AND remote_creation_time >= '" + from + "' AND remote_creation_time <= '" + to + "')" + filterCriteria;
                String modificationTimeFilter = "(forms.temporary = 'false' AND remote_modification_time >= '" + from + "' AND remote_modification_time <= '" + to + "')" + filterCriteria;

                CursorLoader cursorLoader;
                cursorLoader = new CursorLoader(getApplicationContext(),
                        EffortProvider.Forms.CONTENT_URI, EffortProvider.Forms.ALL_COLUMNS,
                        "form_spec_unique_id = '" + formSpecManager.getUniqueIdById(Long.valueOf(formSpecId)) + "' AND " +
                                ((searchType == 1) ? createdTimeFilter : modificationTimeFilter) , null, "remote_creation_time");
                return cursorLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is giving up its cursor, so the adapter drops it too and closes the one it
        // held.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        AppUtils.trackEvent("actionClick", "viewform", "From forms", this.getClass().getSimpleName());
        // Cards carry their form's local id as the tag, so a view with no tag is ignored.
        if (v.getTag() == null) {
            return;
        }
        final long localFormId = (Long) v.getTag();
        // Pick mode marks the form as in use and returns its local id under "localFormId" with
        // RESULT_OK, closing this screen.
        if (getSearchMode() == SearchMode.PICK) {
            formRepository.setInUse(localFormId, true);
            Intent data = new Intent();
            data.putExtra("localFormId", localFormId);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Form openedForm = formRepository.getFormForLocalId(localFormId);
            // A form flagged as cached opens only with a network connection; without one, a toast
            // is shown and nothing opens.
            if (openedForm != null && openedForm.getCached() != null && openedForm.getCached()) {
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "No active internet connection found. Please make sure you are connected to network.", Toast.LENGTH_LONG).show();
                    return;
                }
            }


            // The form opens in AdvancedFormActivity in VIEW mode.
            Intent intent;
            if(settings.usesNewFormEngine()){
                intent = AdvancedFormActivity.createFormIntent(this, localFormId, FormHost.FormMode.VIEW);
            }
            else {
                intent = AdvancedFormActivity.createFormIntent(this, localFormId, FormHost.FormMode.VIEW);
            }
            startActivity(intent);
        }

    }

    public void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the empty-list text that was replaced while loading, then hands the cursor to the
     * adapter. Cursors from any loader other than 0 are not shown.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor data) {


        emptyView.setText("No " + formsLabelPlural.toLowerCase() + ".");
        if (loader.getId() == 0) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button closes this screen.
        if(id==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Field searches (type 3) call the advance/search path, keyed by employee id and form spec id,
     * with no time values. Other types call the before/all path and pass the type and both date
     * strings as query parameters; type 2, for example, adds timeDependentSearchType=2 along with
     * from and to. Auth parameters are added last in both cases.
     */
    private String buildSearchUrl(String fromTimeXsd, String toTimeXsd, int searchType){
        String baseUrl = getString(R.string.server_base_url);
        Uri.Builder builder;
        if(searchType == 3){
             builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/form/advance/search/" + settings.getString("employeeId") + "/" + formSpecId);
        }
        else{
             builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("service/form/before/all/" + settings.getString("employeeId") + "/" + formSpecId);
            builder.appendQueryParameter("timeDependentSearchType",searchType+"");
            builder.appendQueryParameter("from",fromTimeXsd+"");
            builder.appendQueryParameter("to",toTimeXsd);
        }

        AppUtils.addAuthParams(getApplicationContext(), builder, true);
        return builder.build().toString();
    }

    /**
     * Holds the views of one result card; the card itself is the clickable view and carries the
     * form's local id.
     */
    private class FormViewHolder extends RecyclerView.ViewHolder {

        private ImageView syncImageView;
        private ImageView statusImageView;
        private TextView identifierView;
        private TextView modificationTimeView;
        private TextView modifiedByView;

        private View cardView;
        private TextView formIdView;

        public FormViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            identifierView = (TextView) itemView.findViewById(R.id.identifier_text_view);
            formIdView = (TextView) itemView.findViewById(R.id.form_id_text_view);
            modificationTimeView = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            modifiedByView = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            syncImageView = (ImageView) itemView.findViewById(R.id.sync_image_view);
            statusImageView = (ImageView) itemView.findViewById(R.id.status_image_view);

            cardView.setOnClickListener(FormsSearchResultsActivity.this);
        }

        public void bindForm(Form form) {
            // A null form leaves the card showing whatever it showed before.
            if (form == null) {
                return;
            }
            // This tag is what onClick reads to find the form.
            cardView.setTag(form.getLocalId());
            if (form.isDraft() != null) {
                boolean isDraft = form.isDraft();
            }

            statusImageView.setImageResource(R.drawable.ic_drawer_work_flow);
            identifierView.setText(form.getIdentifier());
            // The server id is shown only when the form has one.
            if (form.getRemoteId() != null) {
                formIdView.setText(form.getRemoteId() + "");
                formIdView.setVisibility(View.VISIBLE);
            } else {
                formIdView.setVisibility(View.GONE);
            }

            modificationTimeView.setText(dateFormat.format(form.getModificationTime()));
            modifiedByView.setText(form.getModifiedByName());

            // The sync icon marks forms whose dirty flag is true; a null flag counts as not dirty.
            if(form.getDirty()!=null && form.getDirty()) {
                syncImageView.setVisibility(View.VISIBLE);
            }else{
                syncImageView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Turns each cursor row into a new Form and binds it. The item count is the cursor's row
     * count, or 0 when there is no cursor.
     */
    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {

        private Cursor cursor;

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(FormsSearchResultsActivity.this).inflate(R.layout.list_item_form, parent, false);
            FormViewHolder holder = new FormViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // A closed cursor or an unreachable position leaves the holder unbound.
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                Form form = new Form();
                form.fillFromCursor(cursor, getApplicationContext());
                holder.bindForm(form);
            }
        }

        @Override
        public int getItemCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }

        /**
         * The new cursor is installed and the list refreshed before the old one is closed, so no
         * bind reads a closed cursor. Errors while closing are ignored. The empty view shows when
         * the new cursor is null or has no rows.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            setEmptyViewVisible(cursor == null || cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable th) {

                }
            }
        }

    }
    

    /**
     * Asks the server for matching forms off the main thread and, on success, has the activity
     * query the local list again. The result is the remote id of the last parsed form, used only
     * as a non-null signal.
     */
    private class FetchSearchFormsTask extends AsyncTask<String, Void, Long> {
        private List<Form> matchedForms = new ArrayList<>();
        String fromText;
        String toText;
        int searchType;

        public FetchSearchFormsTask(String fromText, String toText, int searchType) {
            this.searchType = searchType;
            this.fromText = fromText;
            this.toText = toText;
        }

        /**
         * Wraps the field values as {"fields": [...]}, each entry coming from FieldValue.toJson; a
         * null or empty list gives an empty array.
         */
        private String buildFieldsJson(ArrayList<FieldValue> fieldList) throws JSONException {
            JSONObject fieldContainer = new JSONObject();
            JSONArray fieldsJsonList = new JSONArray();
            if(fieldList!=null && fieldList.size()>0){
                for(FieldValue fieldValue : fieldList){
                    fieldsJsonList.put(fieldValue.toJson());
                }
            }

            fieldContainer.put("fields",fieldsJsonList);
            return fieldContainer.toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            settings = SettingsCache.getInstance(getApplicationContext());
            try {
                String forumSearchUrl = buildSearchUrl(fromText,toText,searchType);
                forumSearchUrl = AppUtils.resolveUrl(forumSearchUrl, "");
                ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());

                // The resolved URL, the request body or spec ids, and the raw response are each
                // saved in ApiResponseStore under their own keys.
                responseStore.saveResponse("key_fetch_search_forms_url", forumSearchUrl);
                OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
                final Request request;
                String jsonString;
                // Field searches POST the JSON body and ask for an uncompressed response. Time
                // searches use GET, with the form spec ids from AppUtils added as formSpecIds.
                if(searchType == 3){
                    jsonString = buildFieldsJson(fieldList);
                    RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonString);

                     request =new Request.Builder()
                            .post(body)
                            .url(HttpUrl.parse(forumSearchUrl))
                            .header("Accept-Encoding", "identity")
                            .build();
                }
                else {
                    jsonString = AppUtils.getFormSpecIds(getApplicationContext());
                    final HttpUrl url = HttpUrl.parse(forumSearchUrl).newBuilder().addQueryParameter("formSpecIds",jsonString).build();
                    request =new Request.Builder()
                            .url(url.toString()).build();
                }
                responseStore.saveResponse("fetch_fetch_search_forms_request_json", jsonString);
                String responseMessage = client.newCall(request).execute().body().string();
                responseStore.saveResponse("key_fetch_search_forms_response_json", responseMessage);

                // Only a top-level JSON object is accepted; anything else, such as an array, shows
                // a toast and returns null.
                Object json = new JSONTokener(responseMessage).nextValue();
                if (!(json instanceof JSONObject)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();

                        }
                    });
                    return null;
                }
                FormListParser formListParser = new FormListParser(getApplicationContext());
                formListParser.parse(responseMessage, true);
                matchedForms = formListParser.getForms();
                // For example, three parsed forms with remote ids 10, 11 and 12 give 12, which
                // makes onPostExecute reload the list. No forms, or a last form without a remote
                // id, give null and no reload.
                Long timeCursor = (matchedForms.size() > 0) ? matchedForms.get(matchedForms.size() - 1).getRemoteId() : null;
                return timeCursor;
            } catch (MalformedURLException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to an invalid server address.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Every caught failure ends here with null, so the list is not reloaded. Each
            // shows a toast.
            return null;
        }

        @Override
        protected void onPostExecute(Long timeCursor) {
            super.onPostExecute(timeCursor);
            // The spinner hides after every outcome, but the local list reloads only on a non-null
            // result.
            if (timeCursor != null) {
                getSupportLoaderManager().restartLoader(0, null, FormsSearchResultsActivity.this);
            }
            hideProgress();
        }
    }
}
