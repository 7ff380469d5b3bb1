/*
 * Shows a scrolling list of jobs and agenda items from a database cursor, with a "fetch more from
 * cloud" row fixed at the top, and pulls older jobs from the server on demand. setJobs hands the
 * cursor to the adapter and sets the empty message and, when sorted by nearness, a header naming
 * the employee's current locality. The fetch button starts FetchPreviousJobsTask, which POSTs a
 * paged request, saves the parsed customers and jobs locally, then asks the activity to reload the
 * jobs. The fetch state lives in the fields fetching, hasJobs, offset, oldestJobId and
 * loadMoreButton, which the task, fetchPreviousJobs and the header row read and write. Tapping a
 * card opens a job or an invitation by its local id, gated on the start-work settings.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AgendaItem;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Job;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment itself is the click listener for every job card, and refresh() from Refreshable
 * only asks the host activity to reload.
 */
public class JobListFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Used only to build the empty POST bodies in FetchPreviousJobsTask.
     */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private JobsDao jobStore;
    private CustomerRepository customerStore;
    private SettingsCache preferences;
    private Context context;
    private JobTypeStore jobTypeStore;
    private JobsActivity activity;
    /**
     * Remote id of the last job in the most recent non-empty fetch; fetchPreviousJobs looks up its
     * start time to build the "before" parameter of the next request.
     */
    private Long oldestJobId;
    /**
     * Not created here: bind stores the header row's button in this field, so it stays null until
     * position 0 has been bound.
     */
    private Button loadMoreButton;
    /**
     * Page offset for the visit search; each array response adds 10, even an empty one and even in
     * customer-history mode, and nothing shown resets it.
     */
    public int offset;
    /**
     * True from the start of doInBackground until onPostExecute; while true, binding the header
     * row hides the fetch button.
     */
    private boolean fetching;
    /**
     * Set by setJobs from the cursor id; false for ids 0 and 2, true otherwise.
     */
    private boolean hasJobs;
    private InvitationDao invitationDao;
    private JobsAdapter adapter;
    /**
     * Both flags are read once from settings in onCreateView; they gate opening items in onClick
     * and showing address links in bind, and only pick up new values when the view is created
     * again.
     */
    boolean startWorkMandatory;
    boolean working;
    private TextView distanceTextView;
    private ImageButton refreshButton;
    private TextView emptyView;
    private RecyclerView recyclerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a JobsActivity, or this cast throws ClassCastException.
        this.activity = (JobsActivity)activity;
        this.context = this.activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Repeats the setup from onAttach, so the stores below are built from the current host's
        // application context.
        this.activity = (JobsActivity)getActivity();
        context = activity.getApplicationContext();
        preferences = SettingsCache.getInstance(context);
        jobTypeStore = JobTypeStore.getInstance(context);
        jobStore = JobsDao.getInstance(context);
        customerStore = CustomerRepository.getInstance(context);
        invitationDao = InvitationDao.getInstance(context);
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);
        View view = inflater.inflate(R.layout.fragment_jobs, container, false);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter starts with no cursor; it reports one item, but binds nothing until setJobs
        // supplies a cursor.
        adapter = new JobsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        initialize();
        distanceTextView = (TextView) view.findViewById(R.id.distanceFromlocationTextView);
        refreshButton = (ImageButton) view.findViewById(R.id.refreshDistances);
        // Re-sorting by location is left to the activity; the dialog shown here is hidden by code
        // outside this file.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display a progress dialog
                activity.progressDialog.show();
                activity.sortByLocation();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        System.out.println("activity created");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A fresh task is made for each fetch, since an AsyncTask runs only once; its single parameter
     * is the "before" timestamp, and its result is the remote id of the last job received, or
     * null.
     */
    private class FetchPreviousJobsTask extends AsyncTask<String, Void, Long> {

        private List<Customer> customers;
        private List<Job> fetchedJobs;

        public FetchPreviousJobsTask() {
            customers = new ArrayList<>();
            fetchedJobs = new ArrayList<>();
        }

        /**
         * Picks one of two endpoints: with no local customer (null or 0) a paged visit search
         * using offset plus the optional search filters, otherwise that customer's history before
         * the given time. Returns null when the customer has no remote id yet.
         */
        private String buildRequestUrl(String before) {

            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();

            // Local customer id 0 is treated the same as no customer, giving the employee-wide
            // search.
            if (activity.getLocalCustomerId() == null || activity.getLocalCustomerId() == 0) {
                builder.appendEncodedPath("service/visit/search/" + preferences.getString("employeeId"));
                AppUtils.addAuthParams(context, builder, true);
                builder.appendQueryParameter("offset", "" + offset);
                builder.appendQueryParameter("pageSize", "10");
                if (activity.searchCriteria != null) {
                    if (!TextUtils.isEmpty(activity.searchCriteria.getTitle())) {
                        builder.appendQueryParameter("empVisitTitle", activity.searchCriteria.getTitle());
                    }
                    if (activity.searchCriteria.getCustomerId() != null) {
                        // The filter holds a local customer id; the server is sent the remote id
                        // from the customer store.
                        builder.appendQueryParameter("customerId", "" + customerStore.getRemoteId(activity.searchCriteria.getCustomerId()));
                    }
                    // Type ids 0 and -1 both mean any type, so no visitTypeId is sent; for
                    // example, a filter type of 5 adds visitTypeId=5.
                    if (activity.searchCriteria.getTypeId() != null && activity.searchCriteria.getTypeId() != 0 && activity.searchCriteria.getTypeId() != -1) {
                        builder.appendQueryParameter("visitTypeId", "" + activity.searchCriteria.getTypeId());
                    }
                    // A priority of 0 means no priority filter, matching how bind hides priority
                    // 0.
                    if (activity.searchCriteria.getPriority() != null && activity.searchCriteria.getPriority() != 0) {
                        builder.appendQueryParameter("priority", "" + activity.searchCriteria.getPriority());
                    }
                    if (activity.searchCriteria.getStartTime() != null) {
                        builder.appendQueryParameter("visitFromTime", "" + DateFormatter.format(activity.searchCriteria.getStartTime()));
                    }
                    if (activity.searchCriteria.getEndTime() != null) {
                        builder.appendQueryParameter("visitToTime", "" + DateFormatter.format(activity.searchCriteria.getEndTime()));
                    }
                }
            } else {
                // The history endpoint is addressed by the server's customer id, so an unsynced
                // customer cannot be queried.
                Long remoteCustomerId = customerStore.getRemoteId(activity.getLocalCustomerId());
                if (remoteCustomerId != null) {
                    builder.appendEncodedPath("service/customer/history/" + remoteCustomerId + "/" + preferences.getString("employeeId"));
                    AppUtils.addAuthParams(context, builder, true);
                    builder.appendQueryParameter("before", before);
                    builder.appendQueryParameter("pageSize", "10");
                } else {
                    // This method runs on the worker thread inside doInBackground, so the toast is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    activity,
                                    preferences.getPlainText("label_customer_singular", "Customer") +
                                            " has not yet been synced. Hence, there cannot be any " +
                                            activity.getJobPluralLabel().toLowerCase() + " for this " +
                                            preferences.getPlainText("label_customer_singular", "Customer").toLowerCase() + " on the server.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    // doInBackground reads the null URL as "stop" and returns null, and
                    // onPostExecute still reloads the list.
                    return null;
                }
            }

            return builder.build().toString();
        }

        @Override
        protected Long doInBackground(String... beforeParams) {

            // Set before any network work, so a header row bound during the request hides the
            // fetch button.
            fetching = true;

            String url = null;
            try {
                url = AppUtils.resolveUrl(buildRequestUrl(beforeParams[0]), "");
                if (url == null) {
                    return null;
                }

                // The request URL and, further down, the raw response are kept in the response
                // store under fixed keys.
                ApiResponseStore responseStore = ApiResponseStore.getInstance(context);
                responseStore.saveResponse("fetch_previous_jobs_url", url);

                okhttp3.OkHttpClient client = AppUtils.getHttpClient(context);
                String jsonString;
                okhttp3.Call response = null;
                // Both branches POST an empty JSON body; they differ only in passing the URL as a
                // string or as a parsed HttpUrl.
                if (activity.getLocalCustomerId() != null && activity.getLocalCustomerId() != 0) {
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, "");
                    response = client.newCall(new okhttp3.Request.Builder().post(body).url(url).build());
                } else {
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, "");
                    response = client.newCall(new okhttp3.Request.Builder().post(body).url(okhttp3.HttpUrl.parse(url)).build());
                }

                // Blocks on the worker thread; an IOException jumps to the network-error toast
                // below.
                jsonString = response.execute().body().string();

                responseStore.saveResponse("fetch_previous_jobs_response_json", jsonString);
                Object parsedJson = new JSONTokener(jsonString).nextValue();
                // Only a top-level JSON array counts as data; an object or any other value shows
                // the unexpected-response toast and ends the task with null.
                if (parsedJson instanceof JSONArray) {
                    // Advanced before parsing, so the next search page starts 10 further on; for
                    // example, offsets go 0, 10, 20 over three fetches.
                    offset = offset + 10;
                    JSONArray customerOriginJsonArray = (JSONArray) parsedJson;

                    jobStore = JobsDao.getInstance(context);

                    // With an empty array the loops below do nothing, the task returns null, and
                    // oldestJobId keeps its previous value.
                    if (customerOriginJsonArray.length() <= 0) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "There are no more old " + activity.getJobPluralLabel().toLowerCase() + " on the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    for (int i = 0; i < customerOriginJsonArray.length(); i++) {
                        JSONObject j = customerOriginJsonArray.getJSONObject(i);
                        // Jobs that Job.fromJson cannot build are skipped, and a customer is
                        // parsed only when the element has a non-null "customer" object.
                        Job job = Job.fromJson(j, context);
                        if (job != null) fetchedJobs.add(job);
                        if (!j.isNull("customer")) {
                            Customer customer = Customer.fromJson(j.getJSONObject("customer"), context);
                            if (customer != null) {
                                customers.add(customer);
                            }
                        }
                    }

                    // All customers are saved before any job, and both are saved only after the
                    // whole array has parsed; a JSONException midway saves nothing.
                    for (Customer customer : customers) {
                        customerStore.saveCustomer(customer, null);
                    }
                    for (Job job : fetchedJobs) {
                        // Jobs arriving without a from-server flag are marked as from the server;
                        // a flag already set is kept.
                        if (job.getFromServer() == null) {
                            job.setFromServer(true);
                        }
                        jobStore.saveJob(job, (String) null);
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }

                // Result is the remote id of the last job in response order; for ten parsed jobs
                // it is the tenth one's remote id.
                if (fetchedJobs.size() > 0) {
                    return fetchedJobs.get(fetchedJobs.size() - 1).getRemoteId();
                }
            } catch (MalformedURLException e) {

            } catch (IOException e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {

            } catch(ParseException e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Long oldestJobId) {
            super.onPostExecute(oldestJobId);

            // While attached, the list is reloaded whatever the outcome, so rows saved before a
            // failure still appear.
            fetching = false;
            // onDetach clears activity, so a task finishing after detach touches no views;
            // fetching is cleared before this check so it never stays stuck true.
            if (activity == null) {
                return;
            }
            activity.reloadJobs();
            // A null result (failure or empty page) leaves the previous cursor point in place, so
            // the next fetch asks for the same "before" time.
            if (oldestJobId != null) {
                JobListFragment.this.oldestJobId = oldestJobId;
            }
            activity.hideProgress();
            if (loadMoreButton != null && activity.searchCriteria != null && hasJobs) {
                loadMoreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the "before" value, then starts a new task with it. Defaults to the current time;
     * after a fetch, it uses the start time of the last job that fetch returned, converted to
     * server format. Needs loadMoreButton to have been set by binding the header row.
     */
    public void fetchPreviousJobs() {

        // Display a progress dialog
        activity.showProgress();

        String before = DateFormatter.format(in.dorsanex.common.DateUtils2.currentDate());

        if (oldestJobId != null) {
            String oldestJobStartTime = jobStore.getStartTimeByRemoteId(oldestJobId);
            // If the stored job can no longer be found by its remote id, the fetch falls back to
            // the current time.
            if (oldestJobStartTime != null) {
                before = DateFormatter.toServerFormat(oldestJobStartTime);
            }
        }
        if (activity.searchCriteria != null && hasJobs) {
            loadMoreButton.setVisibility(View.VISIBLE);
        } else {
            loadMoreButton.setVisibility(View.GONE);
        }

        // The button is not disabled here; fetching hides it only after the task starts and the
        // header row is bound again.
        new FetchPreviousJobsTask().execute(before);
    }

    /**
     * The cursor id selects the empty message and the fetch state: 0 and 2 clear hasJobs, any
     * other value sets it. The adapter takes the cursor and closes the one it replaces.
     */
    public void setJobs(Cursor jobCursor, int cursorId) {
        // Before onCreateView or after onDetach the cursor is ignored and not handed to the
        // adapter.
        if (activity == null || adapter == null) {
            return;
        }

        hasJobs = !(cursorId == 2 || cursorId == 0);

        adapter.swapCursor(jobCursor);

        int jobsCount = jobCursor != null ? jobCursor.getCount() : 0;
        updateEmptyState(jobCursor == null || jobsCount == 0, cursorId);

        // The location header is shown only when sorting by nearness and there is at least one
        // row; otherwise both header views are hidden.
        if(activity.isSortedByNearness() && jobCursor!=null && jobCursor.getCount() > 0) {
            // Display Current Location of the Employee
            distanceTextView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            // Reverse Geocode the current location of Employee
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                // If location fetching fails for some reason, take the last known value from the settings.
                if(activity.lastLocation == null) {
                    String lat = preferences.getString("lastknownLatitude");
                    String longitude = preferences.getString("lastknownLongitude");
                    // if not empty, then set to activity.LastLocation
                    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(longitude)) {
                        // An empty provider name is passed; only the coordinates are used by the
                        // geocoder call below.
                        Location l = new Location("");
                        l.setLatitude(Double.parseDouble(lat));
                        l.setLongitude(Double.parseDouble(longitude));
                        activity.lastLocation = l;
                    }
                }

                // Now, If still there are no last known values, then Show message in text view that location could not be fetched.
                if(activity.lastLocation == null) {
                    distanceTextView.setVisibility(View.VISIBLE);
                    distanceTextView.setText(getActivity().getResources().getString(R.string.no_distnace_update_text));
                    // Leaves the refresh button visible, so the user can retry the sort once a
                    // location is known.
                    return;
                }
                // Asks for at most one address; an IOException ends this method silently, leaving
                // the header with whatever text it already had.
                List<Address> searchResults = geocoder.getFromLocation(
                        activity.lastLocation.getLatitude(), activity.lastLocation.getLongitude(), 1);

                /*
                 * Fetch the sub-locality and locality from the result and
                 * set it to text view
                 */
                if (searchResults != null && searchResults.size() > 0) {
                    String subLocality = searchResults.get(0).getSubLocality();
                    String locality = searchResults.get(0).getLocality();

                    /*
                     * If the locality and sublocality information is not present,
                     * dont' display the message
                     */
                    if (TextUtils.isEmpty(subLocality) && TextUtils.isEmpty(locality)) {
                        // The header was made visible above, so in this case it keeps its earlier
                        // text.
                        return;
                    }
                    else  {
                        distanceTextView.setVisibility(View.VISIBLE);
                    }

                    // If both sub locality and locality exists then display both.
                    if (!TextUtils.isEmpty(subLocality) && !TextUtils.isEmpty(locality)) {
                        // Both parts are present here, so the ternaries always take their
                        // non-empty side; for example, sub-locality A and locality B give "from
                        // A,B".
                        distanceTextView.setText("from "
                                + (TextUtils.isEmpty(subLocality)?"":subLocality)
                                + (TextUtils.isEmpty(locality)?"":("," + locality)));
                    }
                    // else display any one of the sub locality and locality
                    else {
                        // Exactly one part is present, so the text is "from " plus that part
                        // alone, with no comma.
                        distanceTextView.setText("from "
                                + (TextUtils.isEmpty(subLocality)?"":subLocality)
                                + (TextUtils.isEmpty(locality)?"":locality));
                    }
                }
            } catch (IOException e) {
            }
        } else {
            distanceTextView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }
    }

    private void openJob(long jobId) {
        Intent intent = new Intent(activity, JobActivity.class);
        // The "_id" extra carries the local row id taken from the card's tag.
        intent.putExtra("_id", jobId);
        startActivity(intent);
    }

    private void openInvitation(long jobId) {
        Intent intent = new Intent(activity, InvitationActivity.class);
        intent.putExtra("_id", jobId);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The other methods check these nulls to recognise a detached fragment and do nothing.
        activity = null;
        context = null;
    }

    private void initialize(){
    }

    /**
     * The tag is the local id stored by bind; the header row's card is hidden and carries no tag.
     * An item opens only if the id exists in exactly one of the invitation and job stores, and an
     * id found in both or neither does nothing. When start work is mandatory and the user is not
     * working, a toast appears instead of opening anything.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        long id = (Long) v.getTag();
        boolean visitExist = invitationDao.exists(id);
        boolean jobExist = jobStore.existsById(id);
        if (visitExist && !jobExist) {
            if(startWorkMandatory && working)
                openInvitation(id);
            else if(startWorkMandatory && !working)
                Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            if(!startWorkMandatory)
                openInvitation(id);
        }
        else if (!visitExist && jobExist) {
            if(startWorkMandatory && working)
                openJob(id);
            else if(startWorkMandatory && !working)
                Toast.makeText(getActivity(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            if(!startWorkMandatory)
                openJob(id);
            }
        }

    @Override
    public void refresh() {
        if (activity != null) {
            activity.reloadJobs();
        }
    }

    /**
     * Position 0 is always the fetch-more header and position i maps to cursor row i-1, so the
     * item count is the cursor count plus one. With a null cursor the count is 1 but nothing is
     * bound.
     */
    private class JobsAdapter extends RecyclerView.Adapter {

        private Cursor cursor;

        /**
         * All positions use the same layout and holder; bind decides whether a holder acts as the
         * header or as a job card.
         */
        public JobViewHolder createJobViewHolder(android.view.ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_job, viewGroup, false);
            return new JobViewHolder(view);
        }

        /**
         * Closes the old cursor after notifying the view, so the adapter owns and closes each
         * cursor it replaces; errors from close are ignored.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch(Throwable t) {

                }
            }
        }

        public void bindJobViewHolder(JobViewHolder holder, int i) {
            if (cursor == null) return;

            if (i == 0) {
                holder.bind(null, false, true);
                return;
            }

            // The closed check keeps a released cursor from being read. For example, i=3 loads row
            // 2 as the job and row 1 as the previous job, while i=1 loads only row 0, so its date
            // line always shows.
            if(!cursor.isClosed() && cursor.moveToPosition(i - 1)) {
                Job job = new Job();
                job.loadFromCursor(cursor, context);
                Job previousJob = null;
                if(i > 1) {
                    cursor.moveToPosition(i - 2);
                    previousJob = new Job();
                    previousJob.loadFromCursor(cursor, context);
                }
                if(previousJob == null) {
                    holder.bind(job, false, false);
                    return;
                }
                // Only start times are compared; the date line is hidden when this job starts on
                // the same day as the row above it.
                boolean sameDay = AppUtils.isSameDay(job.getStartTime(), previousJob.getStartTime());
                holder.bind(job, sameDay, false);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null) return 1;
            return cursor.getCount() + 1;
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int i) {
            bindJobViewHolder((JobViewHolder) viewHolder, i);
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup viewGroup, int i) {
            return createJobViewHolder(viewGroup, i);
        }
    }

    /**
     * One holder type serves both the header row and the job cards; the constructor sets up the
     * fetch button, and bind chooses which part is visible.
     */
    private class JobViewHolder extends RecyclerView.ViewHolder {

        private TextView dateTextView;
        private TextView timeTextView;
        private TextView titleTextView;
        private TextView extraInfoTextView;
        private TextView priorityTextView;
        private Button loadMoreButton;
        private TextView contactNameTextView;
        private TextView distanceTextView;
        private TextView addressTextView;
        private TextView phoneTextView;
        private ImageView typeImageView;
        private ImageView syncImageView;
        private ImageView nextImageView;
        private View cardView;

        public JobViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            // Card taps go to the fragment's onClick, which reads the id from the card's tag.
            cardView.setOnClickListener(JobListFragment.this);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            extraInfoTextView = (TextView) itemView.findViewById(R.id.extraInfoTextView);
            priorityTextView = (TextView) itemView.findViewById(R.id.priorityTextView);
            contactNameTextView = (TextView) itemView.findViewById(R.id.primaryContactNameTextView);
            phoneTextView = (TextView) itemView.findViewById(R.id.phoneNumberTextView);
            addressTextView = (TextView) itemView.findViewById(R.id.customerAndAddressTextView);
            distanceTextView = (TextView) itemView.findViewById(R.id.distanceTextView);
            typeImageView = (ImageView) itemView.findViewById(R.id.typeImageView);
            syncImageView = (ImageView) itemView.findViewById(R.id.syncImageView);
            nextImageView = (ImageView) itemView.findViewById(R.id.nextImageView);
            loadMoreButton = (Button) itemView.findViewById(R.id.loadMoreButton);
            ((ThemedActivity)getActivity()).applyButtonTextColor(loadMoreButton);
            loadMoreButton.setText("Fetch more " + activity.getJobPluralLabel().toLowerCase() + " from cloud");
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchPreviousJobs();
                }
            });
            // Sets only the starting visibility; bind later hides the button on job rows and
            // re-checks it on the header row.
            if (activity.searchCriteria != null) {
                loadMoreButton.setVisibility(View.VISIBLE);
            } else {
                loadMoreButton.setVisibility(View.GONE);
            }
        }

        /**
         * On the header row, the fragment keeps this holder's button in its loadMoreButton field
         * and shows it only with jobs present, no fetch running and search criteria set. Job rows
         * hide the button and fill in the card.
         */
        public void bind(Job job, boolean sameDayAsPrevious, boolean isLoadMoreItem) {

            if (isLoadMoreItem) {
                JobListFragment.this.loadMoreButton = this.loadMoreButton;
                if (!hasJobs || fetching || activity.searchCriteria == null) {
                    loadMoreButton.setVisibility(View.GONE);
                } else {
                    loadMoreButton.setVisibility(View.VISIBLE);
                }
                dateTextView.setVisibility(View.GONE);
                this.cardView.setVisibility(View.GONE);
                return;
            } else {
                loadMoreButton.setVisibility(View.GONE);
                dateTextView.setVisibility(View.VISIBLE);
                this.cardView.setVisibility(View.VISIBLE);
            }

            if (job == null) return;


            // The local id is stored on the card so onClick can find the job or invitation again.
            cardView.setTag(job.getId());

            // Unread items show the title in bold through HTML markup; read ones show plain text.
            if (job.isRead()) {
                titleTextView.setText(job.getTitle());
            } else {
                titleTextView.setText(Html.fromHtml("<b>" + job.getTitle() + "</b>"));
            }

                // Item type 1 is a job, coloured from its own state; any other type is looked up
                // as an agenda item with the same id, and if none is found the color and icon are
                // left unchanged.
                if (job.getItemType() == 1) {
                // Completed is checked first, so a completed job that is also overdue shows the
                // completed color and icon.
                if (job.isCompleted()) {
                    titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
                    if(job.isRecurring())
                        typeImageView.setImageResource(R.drawable.item_recurring_job_completed);
                    else
                        typeImageView.setImageResource(R.drawable.item_job_completed);
                } else if (job.isOverdue()) {
                    titleTextView.setTextColor(getResources().getColor(R.color.overdue_color));
                    if(job.isRecurring())
                        typeImageView.setImageResource(R.drawable.item_recurring_job_overdue);
                    else
                        typeImageView.setImageResource(R.drawable.item_job_overdue);
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.normal_color));
                    if(job.isRecurring())
                        typeImageView.setImageResource(R.drawable.item_job_recurring);
                    else
                        typeImageView.setImageResource(R.drawable.job_home);
                }
            }
                else {
                 AgendaItem agendaItem = invitationDao.getById(job.getId());
                 if(agendaItem != null){
                     if (agendaItem.isCompleted()) {
                         titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
                         typeImageView.setImageResource(R.drawable.ic_agenda_job_complete);
                     } else if (agendaItem.isOverdue()) {
                         titleTextView.setTextColor(getResources().getColor(R.color.overdue_color));
                         typeImageView.setImageResource(R.drawable.ic_agenda_job_overdue);
                     } else {
                         titleTextView.setTextColor(getResources().getColor(R.color.normal_color));
                         typeImageView.setImageResource(R.drawable.ic_agenda_job);
                     }
                 }
                }

            // When sorted by nearness, rows are not grouped by day, so the date line is hidden and
            // the time shows full date-times.
            if (activity.isSortedByNearness()) {
                dateTextView.setVisibility(View.GONE);
                timeTextView.setText(activity.getDateTimeFormat().format(job.getStartTime()) +
                        " - " + activity.getDateTimeFormat().format(job.getEndTime()));
            } else {
                if (sameDayAsPrevious) {
                    dateTextView.setVisibility(View.GONE);
                } else {
                    // Only the first row of each day shows a date line, with "Today, " before the
                    // short date when the job starts today.
                    StringBuffer dateStringBuffer = new StringBuffer();
                    if(DateUtils.isToday(job.getStartTime().getTime()))
                        dateStringBuffer.append("Today, ");
                    StringBuffer dateBuffer = dateStringBuffer
                            .append(new StringBuffer(activity.getShortDateFormat().format(job.getStartTime())));
                    dateTextView.setText(dateBuffer.toString());
                    dateTextView.setVisibility(View.VISIBLE);
                }
                // A job that starts and ends on the same day shows times only; otherwise both ends
                // show dates.
                if (AppUtils.isSameDay(job.getStartTime(), job.getEndTime())) {
                    timeTextView.setText(
                            activity.getTimeFormat().format(job.getStartTime()) +
                                    " - " + activity.getTimeFormat().format(job.getEndTime()));
                } else {
                    timeTextView.setText(
                            activity.getDateFormat().format(job.getStartTime()) +
                                    " - " + activity.getDateFormat().format(job.getEndTime()));
                }
            }

            extraInfoTextView.setText(jobTypeStore.getTypeName(job.getTypeId()));
            // Priority is 1-based: a priority of 1 reads priorityLabels[0], and null or 0 hides
            // the label.
            if (job.getPriority() == null || job.getPriority() == 0) {
                priorityTextView.setVisibility(View.GONE);
            } else {
                priorityTextView.setVisibility(View.VISIBLE);
                priorityTextView.setText(JobActivity.priorityLabels[job.getPriority() - 1]);
            }
            // Checked after the icon was chosen, so a rejected item always shows a rejected icon,
            // while its title color stays as set above.
            if (job.isRejected()) {
                if(job.isRecurring())
                    typeImageView.setImageResource(R.drawable.item_recurring_job_rejected);
                else
                    typeImageView.setImageResource(R.drawable.item_job_rejected);
            }

            if (job.isSyncPending()) {
                syncImageView.setImageResource(R.drawable.ic_sync_pending);
                syncImageView.setVisibility(View.VISIBLE);
            } else {
                syncImageView.setVisibility(View.GONE);
            }

            // To View Customer address details in JobList - if the settings allows
            if(preferences.getBoolean("showJobAddresses", true)) {
                String contactName;
                String primaryContactNumber;
                String customerName;
                Customer customer = null;


                // The customer is looked up by the job's local customer id and also supplies the
                // name used in the address text below.
                if (job.getCustomerId() != null) {
                    customer = customerStore.getCustomer(job.getCustomerId());
                    contactName = customer != null ? AppUtils.getPrimaryContactName(customer) : null;
                    contactNameTextView.setText(contactName);
                    contactNameTextView.setVisibility(AppUtils.visibilityFor(contactName));
                } else {
                    contactNameTextView.setVisibility(View.GONE);
                }

                primaryContactNumber = job.getPhoneNumber();
                phoneTextView.setText(primaryContactNumber);
                phoneTextView.setVisibility(AppUtils.visibilityFor(primaryContactNumber));

                customerName = customer != null ? customer.getName() : null;

                List<String> addressElements = new ArrayList<>();
                if (!TextUtils.isEmpty(customerName)) {
                    addressElements.add(customerName);
                }
                if (!TextUtils.isEmpty(job.getAddressLine1())) {
                    addressElements.add(job.getAddressLine1());
                }
                if (!TextUtils.isEmpty(job.getAddressLine2())) {
                    addressElements.add(job.getAddressLine2());
                }
                if (!TextUtils.isEmpty(job.getAddressLine3())) {
                    addressElements.add(job.getAddressLine3());
                }
                if (!TextUtils.isEmpty(job.getAddressLine4())) {
                    addressElements.add(job.getAddressLine4());
                }
                if (!TextUtils.isEmpty(job.getAddressLine5())) {
                    addressElements.add(job.getAddressLine5());
                }
                if (!TextUtils.isEmpty(job.getAddressLine6())) {
                    addressElements.add(job.getAddressLine6());
                }
                if (!TextUtils.isEmpty(job.getAddressLine7())) {
                    addressElements.add(job.getAddressLine7());
                }

                String customerAndAddress = TextUtils.join(", ", addressElements);
                addressTextView.setText(customerAndAddress);
                // Same as !startWorkMandatory || working: without started work the address text is
                // set, but its visibility and link are not updated. The last argument is true when
                // an address line is present beyond the name; for example, a name with no lines
                // gives 1 > 1, which is false.
                if((startWorkMandatory && working) || !startWorkMandatory) {
                    addressTextView.setVisibility(AppUtils.visibilityFor(customerAndAddress));
                    AppUtils.setAddressLink(
                            activity,
                            addressTextView,
                            customerAndAddress,
                            customerName,
                            job.getLatitude(),
                            job.getLongitude(),
                            (addressElements.size() > (customerName == null ? 0 : 1)));
                }
            }else {
                contactNameTextView.setVisibility(View.GONE);
                phoneTextView.setVisibility(View.GONE);
                addressTextView.setVisibility(View.GONE);
            }

            if(activity.isSortedByNearness()) {
                String distanceFromLocation = "N/A";

                if(job.getDistance() != null) {
                    // The distance is treated as metres: 2345 gives "2.3 km", and a null distance
                    // shows "N/A".
                    distanceFromLocation = String.format("%.1f km", job.getDistance() / 1000f);
                }

                distanceTextView.setText(distanceFromLocation);
                distanceTextView.setVisibility(View.VISIBLE);
            } else {
                distanceTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cursor ids 0, 2 and 1 each choose their own message, and any other id keeps the previous
     * text; visibility depends only on isEmpty.
     */
    private void updateEmptyState(boolean isEmpty, int cursorId){
        if (cursorId == 0) {
            emptyView.setText(getResources().getString(R.string.no_job_and_invitations));
        }else if(cursorId == 2){
            emptyView.setText(getResources().getString(R.string.no_job_invitations));
        }else if(cursorId == 1){
            emptyView.setText(getResources().getString(R.string.no_jobs));
        }
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
