/*
 * Shows one customer's history of jobs, forms, route plans and works as a list grouped by date,
 * read from the content provider, and lets the user pull older entries from the server. On
 * creation a background cleanup purges cached and old local records. Only when that cleanup
 * finishes is the list loader started, and later resumes restart the loader after the stores
 * refresh their dirty flags. The load-more button runs a network fetch that saves the returned
 * entries locally and then restarts the same loader, so fetched rows reach the screen only through
 * the provider. Each row is bound by decoding its type and local id from a composite item id, then
 * looking the record up in the matching store to get its colour, icon, address, draft state and
 * click target.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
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
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerHistoryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.AssignedRoute;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomerHistoriesActivity extends ThemedActivity implements
		LoaderManager.LoaderCallbacks, Refreshable {

	private RecyclerView historyList;

	private CustomerHistoryAdapter adapter;
	CustomerRepository customerStore;
	/**
	 * Local row id of the customer, taken from the "localCustomerId" extra or from saved state. It
	 * is 0 when neither carries it. It is the loader's selection and is passed to the form intents
	 * opened from a row.
	 */
	private long customerId;
	private ProgressBar progressSpinner;
	public EntityStore	entityStore;
	private Button loadMoreButton;
	private Toolbar toolbar;
	private WorksDao	workStore;
	private Context context;
	private CustomerHistoryDao customerHistoryDao;
	private AssignedRouteStore	routeStore;
	private JobsDao	jobStore;
	private SettingsCache preferences;
	/**
	 * Time-only format, used when a row's start and end fall on the same day.
	 */
	private SimpleDateFormat sameDayFormat;
	private SimpleDateFormat dateFormat;
	/**
	 * Date-and-time format, used when a row's start and end fall on different days.
	 */
	private SimpleDateFormat crossDayFormat;
	/**
	 * Server id of the customer, or null when the store has none. The fetch URL embeds it, so load
	 * more starts disabled while it is null.
	 */
	private Long remoteCustomerId;
	/**
	 * Set once the first cleanup task completes. Until then onResume starts no loader, so the list
	 * is not queried while the purge is still deleting rows.
	 */
	private boolean cleanupDone;
	/**
	 * Set in onDestroy so that a cleanup still running does not start a loader on a finished
	 * activity.
	 */
	private boolean destroyed;
	private TextView	emptyView;
	/**
	 * Same date-time format as crossDayFormat, used for form creation times.
	 */
	private SimpleDateFormat formDateFormat;
	private FormDao formStore;
	private AssignedRouteStore routePlanStore;
	private WorkStatusDao workAssignmentStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_customer_history);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Activity context, reused by the adapter and by the resume helpers.
		context = CustomerHistoriesActivity.this;
		customerStore = CustomerRepository
				.getInstance(getApplicationContext());
		preferences = SettingsCache.getInstance(getApplicationContext());
		entityStore = EntityStore.getInstance(getApplicationContext());
		workStore = WorksDao.getInstance(getApplicationContext());
		customerHistoryDao = CustomerHistoryDao.getInstance(getApplicationContext());
		formStore = FormDao.getInstance(getApplicationContext());
		routeStore = AssignedRouteStore.getInstance(getApplicationContext());
		EffortApplication.setCurrentScreen(null);
		progressSpinner.setVisibility(View.GONE);
		// After recreation the id comes back from onSaveInstanceState. The intent extra is read
		// only on a fresh start.
		if (savedInstanceState != null) {
			customerId = savedInstanceState.getLong("localCustomerId");
		} else {
			customerId = getIntent().getLongExtra("localCustomerId", 0);	
		}
		
		sameDayFormat = AppUtils.getTimeFormat(getApplicationContext());
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		crossDayFormat = AppUtils.getDateTimeFormat(getApplicationContext());
		formDateFormat = AppUtils
				.getDateTimeFormat(getApplicationContext());
		jobStore = JobsDao.getInstance(getApplicationContext());
		routePlanStore = AssignedRouteStore
				.getInstance(getApplicationContext());
		preferences = SettingsCache.getInstance(getApplicationContext());
		workAssignmentStore = WorkStatusDao
				.getInstance(getApplicationContext());
		
		ActionBar actionBar = getSupportActionBar();
		AppUtils.styleActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Title uses the configurable singular customer label, giving "Customer history" when no
		// label is set. The same text feeds the empty view as "No Customer history".
		String title = preferences.getPlainText("label_customer_singular",
						"Customer")
						+" history";
		String subtitle = customerStore.getCustomerNameById(customerId);

		actionBar.setTitle(title);
		actionBar.setSubtitle(subtitle);
		
		emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText("No "+title);

		loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
		applyButtonTextColor(loadMoreButton);
		
		historyList = (RecyclerView) findViewById(R.id.customerHistoriesRecyclerView);
		// The list's own size does not depend on its content, so RecyclerView can skip relayout
		// when the adapter changes.
		historyList.setHasFixedSize(true);
		// The fetch path needs the server id, so the button is usable only for customers that have
		// one.
		remoteCustomerId = customerStore.getRemoteId(customerId);
		if(remoteCustomerId != null)
			loadMoreButton.setEnabled(true);
		else
			loadMoreButton.setEnabled(false);
		
		LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
		historyList.setLayoutManager(llm);
		// The adapter starts with no cursor. Rows appear only after the loader delivers one in
		// onLoadFinished.
		adapter = new CustomerHistoryAdapter(this,null);

		historyList.setAdapter(adapter);

		// Starting the loader is left to the cleanup's completion, so the first query sees the
		// purged tables.
		CleanupTask task = new CleanupTask();
		task.execute("None");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.applyTheme(this);
		EffortApplication.activityResumed();
		AppUtils.refreshOnResume(context);
		AppUtils.applyLocale(context);

		// On the first resume cleanupDone is still false, and the cleanup task's completion starts
		// the loader instead. On later resumes the four stores refresh their dirty flags first,
		// then restartLoader discards the previous cursor and queries afresh.
		if (cleanupDone) {
			jobStore.updateTreeDirtyFlags();
			formStore.updateTreeDirty();
			routeStore.updateTreeDirtyFlags();
			workStore.refreshTreeDirty();
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Called from onLoadFinished. It puts back the "No …" text that onCreateLoader replaced with
	 * the loading message, then hands the new cursor to the adapter.
	 */
	public void showCursor(Loader<Cursor> loader, Cursor cursor) {

		String title = preferences.getPlainText("label_customer_singular",
						"Customer")
						+" history";
		
		emptyView.setText("No "+title);
		// The list has no empty view of its own: the text shows only while there are no rows.
		emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		
		adapter.swapCursor(cursor);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// While loading, the empty view shows the loading text. showCursor restores the "No …"
		// text once the cursor arrives.
		emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
		
		// The customer's local id is passed as the selection string, with no selection args and no
		// sort order. How the rows are filtered and ordered is decided by the provider for this
		// URI.
		return new	CursorLoader(getApplicationContext(), EffortProvider.CustomerHistoriesColumns.CONTENT_URI, EffortProvider.CustomerHistoriesColumns.ALL_COLUMNS, customerId+"", null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customer_history, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the screen keeps its customer after recreation.
		outState.putLong("localCustomerId", customerId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Cleans the cached history on leaving as well. The task outlives the activity, but its
		// completion starts no loader once the activity is destroyed.
		CleanupTask task = new CleanupTask();
		task.execute("None");
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks are raw-typed, so the data is cast to the Cursor that the CursorLoader
		// delivers.
		showCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Takes the cursor away from the adapter before the loader releases it.
		adapter.swapCursor(null);
		
	}

	/**
	 * Shows the spinner and disables the button while a fetch is running. onPostExecute restores
	 * both whatever the outcome.
	 */
	public void onLoadMoreButtonClick(View view) {
		progressSpinner.setVisibility(View.VISIBLE);
		loadMoreButton.setEnabled(false);
		HistoryFetchTask task = new HistoryFetchTask();
		task.execute();
	}
	
	/**
	 * Downloads older history entries for this customer on a background thread and stores them
	 * locally. Every path returns null, and new rows reach the screen only through the loader
	 * restart in onPostExecute. Toasts are posted with runOnUiThread because doInBackground runs
	 * off the main thread.
	 */
	private class HistoryFetchTask	extends	AsyncTask<String, Void, Long>{
		@Override
		protected Long doInBackground(String... jobCodes) {
			preferences = SettingsCache
					.getInstance(getApplicationContext());
			
			try {				
				String url = AppUtils.resolveUrl(buildUrl(), "");
				okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
				// Synchronous OkHttp call, which is why it runs in doInBackground. The whole body
				// is read into one string before parsing.
				String jsonData = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
				// nextValue yields a JSONObject for a body starting with "{" and a JSONArray for
				// one starting with "[". Any other value, such as a bare string or number, matches
				// neither branch and shows no message.
				Object json = new JSONTokener(jsonData).nextValue();
				if(json instanceof	JSONObject){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									"Received unexpected response from the cloud.",
									Toast.LENGTH_LONG).show();
						}
					});
				}
				else if(json instanceof	JSONArray){
					JSONArray historyArr = (JSONArray)json;
					// An empty array means the server returned nothing. The empty array is still
					// passed to saveCustomerHistories below.
					if(historyArr.length() <= 0){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										"There are no more histories on the cloud.",
										Toast.LENGTH_LONG).show();
							}
						});
					}
					// Stores the entries under the local customer id. This is the only step here
					// that can raise the ParseException caught below, which is reported as an
					// unexpected response.
					AppUtils.saveCustomerHistories(historyArr, getApplicationContext(),customerId);
				}
			} catch (JSONException e) {
				showError("Received unexpected response from the cloud.");
				return null;
			} catch (ParseException e) {
				showError("Received unexpected response from the cloud.");
				return null;
			} catch (MalformedURLException e) {
				// A malformed URL ends the task with no toast. onPostExecute still re-enables the
				// button.
				return null;
			} catch	(IOException e){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								"Fetch failed due to network error.",
								Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread after every outcome, including failures, so the list is
			// requeried even when nothing was saved.
			super.onPostExecute(result);
			
			getSupportLoaderManager().restartLoader(0, null, CustomerHistoriesActivity.this);
			progressSpinner.setVisibility(View.GONE);
			loadMoreButton.setEnabled(true);
		}
		
		/**
		 * Posts a long toast from the background thread.
		 */
		private void showError(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_LONG).show();
				}
			});
		}

		/**
		 * The path is the server base URL followed by
		 * "service/customerHistory/<employeeId>/<remoteCustomerId>", then the auth parameters and
		 * the id parameters below. For example, if only a form id 880 and a visit id 17 are
		 * stored, the query ends with "formId=880&empVisitId=17", in that order.
		 */
		private String buildUrl() {
			Uri.Builder builder = Uri.parse(getString(R.string.server_base_url))
					.buildUpon()
					.appendEncodedPath(
							"service/customerHistory/"
									+ preferences.getString("employeeId")
									+ "/"
									+ String.valueOf(remoteCustomerId));

			AppUtils.addAuthParams(getApplicationContext(), builder, true);

			// Last known ids per history type: 1 visit, 2 form, 3 route plan, 4 work
			Long visitId = customerHistoryDao
					.getIdByType(1, remoteCustomerId);
			Long formId = customerHistoryDao
					.getIdByType(2, remoteCustomerId);
			Long routeId = customerHistoryDao
					.getIdByType(3, remoteCustomerId);
			Long workId = customerHistoryDao
					.getIdByType(4, remoteCustomerId);

			// Only types with a stored history are sent: the oldest id of each, so the server
			// answers what is older.
			if (formId != null)
				builder.appendQueryParameter("formId", formId + "");

			if (workId != null)
				builder.appendQueryParameter("workId", workId + "");

			if (routeId != null)
				builder.appendQueryParameter("assignRouteId", routeId + "");

			if (visitId != null)
				builder.appendQueryParameter("empVisitId", visitId + "");

			return builder.build().toString();
		}



	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}

	/**
	 * Purges cached and old jobs, forms, routes and works; the customer histories (synced or
	 * loaded) are kept. The sum of affected rows is passed on.
	 */
	private class CleanupTask extends AsyncTask<String, Void, Long>{
		
		@Override
		protected Long doInBackground(String... params) {
			// The cast lets the first count box into a Long. Each += unboxes, adds and reboxes, so
			// the sum covers all eight purge calls in this order.
			Long deleted = (long) formStore.deleteCachedForms();
			deleted += formStore.deleteTemporaryForms();
			deleted += jobStore.deleteCachedJobs();
			deleted += jobStore.deleteOldJobs();
			deleted += routeStore.deleteCachedRoutes();
			deleted += routeStore.deleteExpiredRoutes("Deleting old assigned routes at client side");
			deleted += workStore.cleanUpUnreadCachedWorks(null,null);
			deleted += workStore.cleanUpCompletedWorks("Old works clean up",null);
			return deleted;
		}
		
		@Override
		protected void onPostExecute(Long result) {

			onCleanupDone(result);
		}
		
		/**
		 * Runs on the main thread. It marks cleanup as done so that later resumes restart the
		 * loader, then starts loader 0 unless the activity is already destroyed. As a result the
		 * task started in onDestroy only deletes.
		 */
		protected void onCleanupDone(Long result) {
			super.onPostExecute(result);
			cleanupDone = true;
			if (!destroyed)
				getSupportLoaderManager().initLoader(0, null,
						CustomerHistoriesActivity.this);
		}

	}

	/**
	 * Binds provider cursor rows into CustomerHistoryViewHolder views. For most types it also
	 * reads detail from the job, work, route and form stores on the main thread during each bind.
	 */
	public class CustomerHistoryAdapter extends CursorRecyclerAdapter{

		private Context context;
		
		public CustomerHistoryAdapter(Context context, Cursor c) {
			super(context, c);
			this.context = context;
		}

		/**
		 * Compares column 5 (start time) of this row and the previous one through
		 * AppUtils.isSameDay. The first row, or a row where either value is empty, counts as a new
		 * day. The date header is shown only on rows that start a new day.
		 */
		public boolean	isSameDateAsPrevious(Cursor cursor){
			int currentPosition = cursor.getPosition();
			
			if(currentPosition	>	0){
				String currentDate = cursor.getString(5);
				cursor.moveToPrevious();
				String previousDate = cursor.getString(5);
				// The caller keeps reading the current row after this call, so the cursor must be
				// back where it was.
				cursor.moveToPosition(currentPosition);
				if(!TextUtils.isEmpty(currentDate) && !TextUtils.isEmpty(previousDate)){
					return AppUtils.isSameDay(currentDate, previousDate);
				}
				else{
					return false;	
				}
			}
			
			return false;
		}
		
		public CustomerHistoryViewHolder createHolder(ViewGroup parent,
				int viewType) {
			
			// Inflated without attaching, because RecyclerView attaches the row view itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_history,parent,false);
			
			CustomerHistoryViewHolder holder = new CustomerHistoryViewHolder(v);
			
			return holder;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}


		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
			
			bindItem((CustomerHistoryViewHolder)holder, cursor);

		}
		
		/**
		 * Builds a row in stages: title, colour and contact fields by type, then the type icon,
		 * date header, time span, extra info, the draft or sync badge, and finally the click
		 * target. Each stage derives the local id from itemId again and may query its store again,
		 * so a work row opens the work field cursor up to three times.
		 */
		public void bindItem(final CustomerHistoryViewHolder view, Cursor cursor) {
			// Columns: 0 id, 1 type, 2 name, 3 time, 4 extra info, 5 start time, 6 end time, 7 sync pending.
			// Types: 1 job, 2 form, 3 route plan, 4 work, 5 work spec.
			// Item ids are the local ids offset by type * 10^15.
			int type = cursor.getInt(1);
			// Example: a job with local id 42 arrives as 1000000000000042, and subtracting 10^15
			// gives back 42. A work with local id 7 arrives as 4000000000000007.
			final long itemId = cursor.getLong(0);
			
			// The colour is reset first because a recycled holder keeps the colour set for an
			// earlier row.
			view.titleTextView.setTextColor(Color.BLACK);
			if(type == 1){
				
				// Unread jobs get a bold title through Html markup, with the name inserted into
				// the markup unchanged.
				if(jobStore.isRead(itemId-1000000000000000L)){
					view.titleTextView.setText(cursor.getString(2));
				}
				else{
					view.titleTextView.setText(Html.fromHtml(
							"<b>"+cursor.getString(2)+"</b>"
							)
						);	
				}
				view.titleTextView.setTextColor(Color.BLACK);
				Job job = jobStore.getJob(itemId-1000000000000000L);
				if(job != null){
					// Completed jobs take the completed colour. Otherwise a job past its due date
					// turns red (0xffff0000). A null completed flag counts as not completed.
					if(job.isCompleted()!=null	&&	job.isCompleted()){
						if(job.isCompleted()!=null	&&	job.isCompleted()){
							view.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
						} 
					}
					else{		
						if(new Date().after(job.getDueDate()))
							view.titleTextView.setTextColor(0xffff0000);
					}
					
					
					// A priority of null or 0 hides the label. Any other value indexes
					// JobActivity.priorityLabels from zero, so priority 2 shows priorityLabels[1].
					Integer priorityValue = job.getPriority();
					
					if(priorityValue == null || priorityValue	==	0){
						view.priorityTextView.setVisibility(View.GONE);
					}
					else{
						view.priorityTextView.setVisibility(View.VISIBLE);
						view.priorityTextView.setText(JobActivity.priorityLabels[priorityValue - 1]);
					}
					
					// The contact block is shown when the "showJobAddresses" preference is unset.
					boolean	showJobAddress = preferences.getBoolean("showJobAddresses", true);
					
					if(showJobAddress){
						String customerNameStr = "";
						String addressStr = null;
						List<String> addressParts = new ArrayList<String>();
						boolean	atLeastOne = false;
						view.customerNameTextView.setVisibility(View.VISIBLE);
						view.phoneTextView.setVisibility(View.VISIBLE);
						view.addressTextView.setVisibility(View.VISIBLE);
																	
						view.phoneTextView.setText(job.getPhone());
						AppUtils.setPhoneLink(context,view.phoneTextView, job.getPhone());
						view.phoneTextView.setVisibility(AppUtils.hasText(job.getPhone()) ? View.VISIBLE: View.GONE);
							
						// The customer's formatted address goes into the name field, while the
						// customer's name becomes the first part of the address line built below.
						if(job.getCustomerId() != null){
							CustomerRepository customerStore = CustomerRepository.getInstance(getApplicationContext());
							Customer customer = customerStore.getCustomer(job.getCustomerId());
							
							if (customer != null) {
								addressStr = AppUtils.formatAddress(customer);
								view.customerNameTextView.setText(addressStr);
								
								view.customerNameTextView.setVisibility(AppUtils.hasText(addressStr) ? View.VISIBLE : View.GONE);
								customerNameStr = customer.getName();
								if (!TextUtils.isEmpty(customerNameStr))
									addressParts.add(customerNameStr);
							}
						}
						else{
							view.customerNameTextView.setVisibility(View.GONE);
						}
					
						if(!TextUtils.isEmpty(job.getAddressLine1())){
							addressParts.add(job.getAddressLine1());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine2())){
							addressParts.add(job.getAddressLine2());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine3())){
							addressParts.add(job.getAddressLine3());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine4())){
							addressParts.add(job.getAddressLine4());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine5())){
							addressParts.add(job.getAddressLine5());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine6())){
							addressParts.add(job.getAddressLine6());
							atLeastOne = true;
						}
						if(!TextUtils.isEmpty(job.getAddressLine7())){
							addressParts.add(job.getAddressLine7());
							atLeastOne = true;
						}
						addressStr = TextUtils.join(", ", addressParts);
						view.addressTextView.setText(addressStr);
						AppUtils.setAddressLink(context,view.addressTextView, addressStr, 
								customerNameStr, job.getLatitude(), job.getLongitude(), atLeastOne);
						view.addressTextView.setVisibility(AppUtils.hasText(addressStr) ? View.VISIBLE : View.GONE);
					}
					else{
						view.customerNameTextView.setVisibility(View.GONE);
						view.phoneTextView.setVisibility(View.GONE);
						view.addressTextView.setVisibility(View.GONE);
					}
				}
			}
			else if(type == 4){
				// Work rows take their title from column 2, like the other types.
				view.titleTextView.setText(cursor.getString(2));
				
				String customerNameStr = "";
				String addressStr = null;
				List<String> addressParts = new ArrayList<String>();
				
				// One row of the work's field values. Columns are read by fixed index, so every
				// index used here must match what queryWorkFormFields returns.
				Cursor work = workStore.queryWorkFormFields(itemId-4000000000000000L);
				
				if(work!=null	&&	work.moveToNext()){
					
					view.titleTextView.setTextColor(Color.BLACK);
					// Column 14 holds a text flag. Only when it parses as true is the title
					// coloured: the completed colour if the work status store says completed,
					// otherwise red once the end date in column 13 has passed. An end date that
					// does not parse leaves the title black.
					if(!work.isNull(14)	&&	Boolean.parseBoolean(work.getString(14))){
						if(workAssignmentStore.isCompleted(work.getLong(0)))
							view.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
						else	{
							Date	currentDate = new Date();
							Date	endDate = DateUtils2.parseDate(work.getString(13));

							if(endDate!=null	&&	currentDate.after(endDate))
								view.titleTextView.setTextColor(0xffff0000);
						}
					}
					
					// A value of 0 hides the priority. Any other id is resolved to its display
					// text through FieldValueSpecStore2.
					Long priorityValueId = work.getLong(15);
					if(priorityValueId != null && priorityValueId != 0){
						view.priorityTextView.setVisibility(View.VISIBLE);
						String priorityValue = FieldValueSpecStore2.getInstance(getApplicationContext()).getValueById(priorityValueId);
						view.priorityTextView.setText(priorityValue);
					}
					else{
						view.priorityTextView.setVisibility(View.GONE);
					}
					
					boolean	put = work.isNull(16) ?	true:Boolean.parseBoolean(work.getString(16));
					
					boolean	showJobAddress = preferences.getBoolean("showJobAddresses", true);
					
					if(showJobAddress){
						boolean	atLeastOne = false;
						
						// Column 17 is the customer id. That customer's formatted address fills
						// the name field.
						if(!work.isNull(17)){
							Customer customer = customerStore.getCustomer(work.getLong(17));
							
							if (customer != null) {
							
								addressStr = AppUtils.formatAddress(customer);
								view.customerNameTextView.setText(addressStr);
								
								view.customerNameTextView.setVisibility(AppUtils.hasText(addressStr) ? View.VISIBLE : View.GONE);
							}
						}
						else{
							view.customerNameTextView.setVisibility(View.GONE);
						}

						// Column 19 holds the phone number, used for the text, the link and the
						// visibility.
						view.phoneTextView.setText(work.getString(19));
						AppUtils.setPhoneLink(CustomerHistoriesActivity.this, view.phoneTextView, work.getString(19));
						view.phoneTextView.setVisibility(AppUtils.hasText(work.getString(19)) ? View.VISIBLE : View.GONE);
						
						// When column 22 (the first address value) is set, the customer's name is
						// prepended, subject to the show flag in column 18. A null flag counts as
						// shown.
						if(!work.isNull(22)){
							Customer	customer = customerStore.getCustomer(work.getLong(17));
							if(customer != null){
								customerNameStr = customer.getName();

								put = work.isNull(18) ?	true:Boolean.parseBoolean(work.getString(18));
								
								if(!TextUtils.isEmpty(customerNameStr)	&&	put)
									addressParts.add(customerNameStr);
							}
						}
						
						// Address values sit in the even columns 22 to 34, each followed by its
						// show flag. A null flag counts as true, so a value is hidden only by a
						// flag that does not parse as true. Example: column 24 "B" with column 25
						// "false" is skipped.
						put = work.isNull(23) ?	true:Boolean.parseBoolean(work.getString(23));
						if(!work.isNull(22)	&&	put){
							addressParts.add(work.getString(22));
							atLeastOne = true;
						}
						put = work.isNull(25) ?	true:Boolean.parseBoolean(work.getString(25));
						if(!work.isNull(24)	&&	put){
							addressParts.add(work.getString(24));
							atLeastOne = true;
						}
						put = work.isNull(27) ?	true:Boolean.parseBoolean(work.getString(27));
						if(!work.isNull(26)	&&	put){
							addressParts.add(work.getString(26));
							atLeastOne = true;
						}
						put = work.isNull(29) ?	true:Boolean.parseBoolean(work.getString(29));
						if(!work.isNull(28)	&&	put){
							addressParts.add(work.getString(28));
							atLeastOne = true;
						}
						put = work.isNull(31) ?	true:Boolean.parseBoolean(work.getString(31));
						if(!work.isNull(30)	&&	put){
							addressParts.add(work.getString(30));
							atLeastOne = true;
						}
						put = work.isNull(33) ?	true:Boolean.parseBoolean(work.getString(33));
						if(!work.isNull(32)	&&	put){
							addressParts.add(work.getString(32));
							atLeastOne = true;
						}
						put = work.isNull(35) ?	true:Boolean.parseBoolean(work.getString(35));
						if(!work.isNull(34)	&&	put){
							addressParts.add(work.getString(34));
							atLeastOne = true;
						}

						addressStr = TextUtils.join(", ", addressParts);
						view.addressTextView.setText(addressStr);
						view.addressTextView.setVisibility(AppUtils.hasText(addressStr) ? View.VISIBLE: View.GONE);
						// Column 36 is a comma-separated pair. The first part goes where the job
						// branch passes latitude and the second where it passes longitude. Without
						// a comma the link gets no coordinates. With a comma but not exactly two
						// parts, no link call is made.
						String	longitudeLatitude = work.getString(36);
						if(longitudeLatitude!= null	&&	longitudeLatitude.indexOf(",")!=-1){
							String	[]	coordinates = longitudeLatitude.split(",");
							
							if(coordinates.length == 2	&&	coordinates[0] != null	&& coordinates[1] != null){
								AppUtils.setAddressLink(CustomerHistoriesActivity.this, view.addressTextView, addressStr, 
										customerNameStr, Double.parseDouble(coordinates[0]),Double.parseDouble(coordinates[1]), atLeastOne);	
							}
						}
						else{
							AppUtils.setAddressLink(CustomerHistoriesActivity.this, view.addressTextView, addressStr, 
									customerNameStr, null, null, atLeastOne);	
						}
						
						
					}
					else{
						view.customerNameTextView.setVisibility(View.GONE);
						view.phoneTextView.setVisibility(View.GONE);
						view.addressTextView.setVisibility(View.GONE);
					}
				}
				// The work cursor is closed after each use. The icon and time stages open their
				// own.
				if(work !=	null)
					work.close();
			}
			else{
				if(type	==	3){
					
					// Route plans show no contact fields. The priority view is made INVISIBLE
					// here, keeping its space, and is set to GONE further down.
					if(view.customerNameTextView != null)
						view.customerNameTextView.setVisibility(View.GONE);
					if(view.phoneTextView	!=	null)
						view.phoneTextView.setVisibility(View.GONE);
					if(view.addressTextView	!=	null)
						view.addressTextView.setVisibility(View.GONE);
					if(view.priorityTextView	!=	null)
						view.priorityTextView.setVisibility(View.INVISIBLE);
						
					// This screen treats a status of 2 as a completed route, both for the title
					// colour and for the icon.
					AssignedRoute	route = routePlanStore.findById(itemId-3000000000000000L);
					if(route	!=	null	&&	route.getStatus()!=null	&&	route.getStatus() == 2L){
						view.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
					}
					
					
				}
				else if(type	== 2){
					// Forms show no contact fields and no priority.
					if(view.customerNameTextView != null)
						view.customerNameTextView.setVisibility(View.GONE);
					if(view.phoneTextView	!=	null)
						view.phoneTextView.setVisibility(View.GONE);
					if(view.addressTextView	!=	null)
						view.addressTextView.setVisibility(View.GONE);
					if(view.priorityTextView	!=	null)
						view.priorityTextView.setVisibility(View.INVISIBLE);
				}
				
				// Route plans and forms both take the title from column 2 after their
				// type-specific setup.
				view.titleTextView.setText(cursor.getString(2));
			}
		
			// -1 is only a starting value. Each branch that finds its record assigns a drawable
			// before setting it.
			int resId = -1;
			// The icon stage runs only when the holder's type view carries the typeImageView id.
			if (view.typeImageView.getId() == R.id.typeImageView) {
				if (type == 1) {
					Job job = jobStore.getJob(itemId-1000000000000000L);
					if(job != null){
						// A recurring item has a recurring parent id that is set and non-zero, and
						// it gets the recurring variant of each icon. Icons are chosen in this
						// order: rejected, then completed, then overdue, then the plain icon.
						boolean	recurring = (job.getRecurringParentId()!=null	&&	!AppUtils.areEqual(job.getRecurringParentId(), 0L));
						if(job.isRejected()!=null	&&	job.isRejected()){
							resId = recurring ? R.drawable.item_recurring_job_rejected : R.drawable.item_job_rejected;
						}
						else if(job.isCompleted()!=null	&&	job.isCompleted()){
							resId = recurring ? R.drawable.item_recurring_job_completed : R.drawable.item_job_completed;
						}
						else if(new Date().after(job.getDueDate()))
							resId = recurring ? R.drawable.item_recurring_job_overdue : R.drawable.item_job_overdue;
						else
							resId = recurring ? R.drawable.item_job_recurring :
													R.drawable.job_home;
						view.typeImageView.setImageResource(resId);						
					}
				} 
				else if(type ==	3){
						// Route plans use the same order: rejected, completed (status 2), past end
						// date, then plain. When no route is found, recurring is false and the
						// plain route icon is used.
						AssignedRoute	route = routePlanStore.findById(itemId - 3000000000000000L);
						boolean	recurring = (route!=null	&&	route.getRecurringParentId()!=null	&&	!AppUtils.areEqual(route.getRecurringParentId(), 0L));
						if(route!=null	&&	route.isRejected()!=null	&&	route.isRejected()){
							resId = recurring ? R.drawable.item_recurring_route_plan_rejected : R.drawable.item_route_plan_rejected;
						}
						else if(route!=null	&&	route.getStatus()!=null	&&	route.getStatus() == 2L){
							resId = recurring ? R.drawable.item_recurring_route_plan_completed : R.drawable.item_route_plan_completed;
						}
						else if(route!=null	&&	new Date().after(route.getEndDate())){	
							resId = recurring ? R.drawable.item_recurring_route_plan_overdue : R.drawable.item_route_plan_overdue;
						}
						else
							resId = recurring ? R.drawable.item_route_plan_recurring :
													R.drawable.route_plans_home;

						view.typeImageView.setImageResource(resId);
				}
				else if (type == 2) {
					resId = R.drawable.form_home;
					view.typeImageView.setImageResource(resId);
				}
				else if (type == 5) {
					resId = R.drawable.work_spec_home;
					view.typeImageView.setImageResource(resId);
				}
				else if(type	==	4){
					Cursor work = workStore.queryWorkFormFields(itemId-4000000000000000L);
					
					if(work!=null	&&	work.moveToNext()){
						// Columns 43 and 44 hold the invitation status and the response. An
						// invitation (status 1) picks its icon from the response: 1 is accepted,
						// -1 is rejected, and anything else is still open.
						Integer	invitationStatus=	work.isNull(43) ?	null	:	work.getInt(43);
						Integer	response=	work.isNull(44) ?	null	:	work.getInt(44);
						
						if(invitationStatus!=null	&&	invitationStatus	==	1)	{
							if(response!=null	&&	response	==	1)
								resId = R.drawable.item_work_invitation_accepted;
							else if(response!=null	&&	response	==	-1)
								resId = R.drawable.item_work_invitation_rejected;
							else
								resId = R.drawable.item_work_invitation;
						}
						else{
							// For other works, column 38 is the rejected flag and column 40 the
							// recurring parent id. Completion needs both the completed flag and a
							// completion time in the status record; otherwise the end date in
							// column 13 decides whether the work is overdue.
							boolean	rejected = work.isNull(38) ?	false	:	Boolean.parseBoolean(work.getString(38));
							Long	recurringParentId = work.isNull(40) ?	null	:	work.getLong(40);
							boolean	recurring = (recurringParentId != null && !AppUtils.areEqual(recurringParentId, 0L));
							if(rejected){
								resId = recurring ? R.drawable.item_recurring_work_rejected :	R.drawable.item_work_reject;
							}
							else{
								WorkStatusDto	status = workAssignmentStore.getByLocalWorkId(work.getLong(0));
								if(status!=null	&&	status.getCompleted()!=null	&&	status.getCompleted()	&&	status.getCompletionTime()!=null){
									resId = recurring ? R.drawable.item_recurring_work_completed : R.drawable.item_work_complete;
								}
								else{
									Date	currentDate = new Date();
									Date	endDate = DateUtils2.parseDate(work.getString(13));

									if(endDate != null	&&	currentDate.after(endDate))
										resId = recurring ? R.drawable.item_recurring_work_overdue : R.drawable.item_work_overdue;
									else
										resId = recurring ? R.drawable.item_work_recurring : R.drawable.item_work;
								}
							}
						}
						view.typeImageView.setImageResource(resId);
					}
					
					if(work != null)
						work.close();
				}
				else if (view.nextImageView.getId() == R.id.nextImageView) {
					int visibility = View.GONE;
					if (type == 1 || type == 3 ||
							type == 2 || type == 4  || type == 5) {
						visibility = View.VISIBLE;
					}
					view.nextImageView.setVisibility(visibility);
				}
			}
			// A date header reads "Today, " plus the formatted date for today's entries. It is
			// visible but empty when column 5 does not parse.
			boolean	sameDayAsPrevious = isSameDateAsPrevious(cursor);
			
			if(sameDayAsPrevious){
				view.dateTextView.setVisibility(View.GONE);
			}
			else{
				Date startDateTime = DateUtils2.parseDate(cursor.getString(5));
				StringBuffer	dateBuffer = new	StringBuffer();
				if(startDateTime != null	&&	DateUtils.isToday(startDateTime.getTime()))
					dateBuffer.append("Today, ");
				if(startDateTime != null)
					dateBuffer.append(new StringBuffer(dateFormat.format(startDateTime)));
				
				view.dateTextView.setText(dateBuffer.toString());
				view.dateTextView.setVisibility(View.VISIBLE);	 
			}
			// Columns 5 and 6 are the start and end, parsed again here for the time span.
			Date startDateTime = DateUtils2.parseDate(cursor.getString(5));
			Date endDateTime = DateUtils2.parseDate(cursor.getString(6));
			
			// The time is visible by default; only the work branch may hide it.
			view.timeTextView.setVisibility(View.VISIBLE);
			// Example: 09:00 to 11:30 on one day prints both times in sameDayFormat, while a span
			// ending the next day prints both in crossDayFormat. If either end is missing, the
			// text is not set.
			if (type == 1) {
				if (startDateTime != null && endDateTime != null) {
					if (AppUtils.isSameDay(startDateTime, endDateTime)) {
						view.timeTextView.setText(new StringBuilder()
								.append(sameDayFormat.format(startDateTime))
								.append(" - ")
								.append(sameDayFormat.format(endDateTime))
										.toString());
					} else {
						view.timeTextView.setText(new StringBuilder()
								.append(crossDayFormat.format(startDateTime))
								.append(" - ")
								.append(crossDayFormat.format(endDateTime))
										.toString());
					}
				}

			}
			else	if(type == 4	||	type == 5){

				startDateTime = DateUtils2.parseDate(cursor.getString(5));
				 endDateTime = DateUtils2.parseDate(cursor.getString(6));
				if (startDateTime != null && endDateTime != null) {
					if (AppUtils.isSameDay(startDateTime, endDateTime)) {
						view.timeTextView.setText(new StringBuilder()
								.append(sameDayFormat.format(startDateTime))
								.append(" - ")
								.append(sameDayFormat.format(endDateTime))
										.toString());
					} else {
						view.timeTextView.setText(new StringBuilder()
								.append(crossDayFormat.format(startDateTime))
								.append(" - ")
								.append(crossDayFormat.format(endDateTime))
										.toString());
					}
				}
				
				if(type == 5){
					view.timeTextView.setVisibility(View.VISIBLE);
				}
				else{
					// Work rows show the time only when column 14 is null or parses as true. That
					// is the same flag that turns on completion colouring above.
					Cursor work = workStore.queryWorkFormFields(itemId-4000000000000000L);
					
					if(work!=null	&&	work.moveToNext()){
						view.timeTextView.setVisibility(	(work.isNull(14)	?	true	:	Boolean.parseBoolean(work.getString(14)))	?	View.VISIBLE :	View.GONE);
					}
					
					if(work != null)
						work.close();	
				}
			
			}
			else if(type	==	3){
				// Route plans show a date-only span from start to end.
				view.timeTextView.setText(
						new StringBuilder()
						.append(dateFormat.format(startDateTime))
						.append(" - ")	
						.append(dateFormat.format(endDateTime))
						.toString()
						);
			}
			else	if (type == 2) {
					// Forms show their creation time from column 3 in the date-time format.
					Date	formCreationTime = DateUtils2.parseDate(cursor.getString(3)); 
					view.timeTextView.setText(
							formDateFormat.format(formCreationTime)
							);
			}
			else{
				// Any other type shows column 3 as stored, when it is non-empty.
				String time = cursor.getString(3);
				if (!TextUtils.isEmpty(time)) {
					view.timeTextView.setText(time);
				}
			}
			
			// Column 4 holds extra info and is shown only for jobs and forms.
			if (type == 1 || type == 2) {
				view.extraInfoTextView.setText(cursor.getString(4));
				view.extraInfoTextView.setVisibility(View.VISIBLE);
			} else {
				view.extraInfoTextView.setVisibility(View.GONE);
			}
			
			// Route plans hide the contact fields and collapse the priority view here.
			if(type	==	3){
				if(view.customerNameTextView != null)
					view.customerNameTextView.setVisibility(View.GONE);
				if(view.phoneTextView	!=	null)
					view.phoneTextView.setVisibility(View.GONE);
				if(view.addressTextView	!=	null)
					view.addressTextView.setVisibility(View.GONE);
				if(view.priorityTextView	!=	null)
					view.priorityTextView.setVisibility(View.GONE);
			}
			
			// The draft badge appears for a job or work with any draft form, or for a form that is
			// itself a draft. It takes precedence over the sync-pending badge.
			boolean pending = false;
			
			if(type	==	1)	{
				Job job = jobStore.getJob(itemId-1000000000000000L);
				
				if(job !=	null){
					JobHistoryDao jobHistoryStore = JobHistoryDao.getInstance(getApplicationContext());
					
					// Draft forms are counted by the job's local id, and for works by
					// getLocalIdAlias.
					int draftCount = jobHistoryStore.countDraftFormsByJob(job.getLocalId());
					pending = draftCount >	0 ?	true	:	false;
				}
			}
			else if(type	==	4){
				Work work = workStore.loadWork(itemId-4000000000000000L);
				
				if(work !=	null){
					WorkStatusHistoryStore	store = WorkStatusHistoryStore.getInstance(getApplicationContext()	);
				
					int draftCount = store.countDraftForms(work.getLocalIdAlias());
					pending = draftCount >	0	?	true	:	false;
				}
			}
			else if(type	==	2)	{
				Form	form = formStore.getFormForLocalId(itemId-2000000000000000L);
				
					pending = form!= null	&&	form.getDraft()!=null	&&	form.getDraft()	?	true	:	false;
				
			}
			
			
			if(pending){
				view.syncImageView.setImageResource(R.drawable.ic_draft);
				view.syncImageView.setVisibility(View.VISIBLE);
			}
			else{
				// Column 7 must be exactly the text "true". Null or any other value hides the
				// badge.
				String isSyncPending = cursor.getString(7);
				
				if("true".equals(isSyncPending)) {
					view.syncImageView.setImageResource(R.drawable.ic_sync_pending);
					view.syncImageView.setVisibility(View.VISIBLE);	
				}
				else{
					view.syncImageView.setVisibility(View.GONE);
				}
				
				
			}
			
			// A view keeps one click listener, so this replaces the one the holder set in its
			// constructor. The target is chosen from the range that itemId falls in.
			view.parentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					long localId;
					Intent	intent;
					// Ranges are open at both ends and are tested in the order job, route, work,
					// form. An id exactly on a boundary, such as 2000000000000000, falls through
					// to the remote-work branch and opens nothing.
					if(itemId >	1000000000000000L	&&	 itemId <	2000000000000000L){
						localId = itemId	-	1000000000000000L;
						intent = new Intent(CustomerHistoriesActivity.this,JobActivity.class);
						intent.putExtra("_id", localId);
					}
					else if(itemId >	3000000000000000L	&&	itemId < 4000000000000000L){
						localId = itemId	-	3000000000000000L;
						intent = new Intent(CustomerHistoriesActivity.this,RoutePlanDetailActivity.class);
						intent.putExtra("_id", localId);
					}
					else if(itemId > 4000000000000000L	&&	itemId <	5000000000000000L){
						localId = itemId	-	4000000000000000L;
						// Works open read-only with their work spec id. This branch starts the
						// activity itself and returns.
						Long workSpecLocalId = workStore.getWorkSpecIdOf(localId);
						intent = new	Intent(CustomerHistoriesActivity.this,	WorkActivity.class);
						intent.putExtra("editMode",	false);
						intent.putExtra("workSpecId",	workSpecLocalId);
						intent.putExtra("_id",	localId);
						startActivity(intent);
						return;
					}
					else if(itemId >	2000000000000000L	&&	itemId <	3000000000000000L){
						localId = itemId	-	2000000000000000L;

						// A form with a known, non-zero local spec opens locally. Otherwise it is
						// fetched by its remote id.
						Long formSpecLocalId = formStore.getFormSpecIdForLocal(localId);
						
						if(formSpecLocalId!=null	&&	formSpecLocalId!=0)	{
							// With the new engine, a draft opens in the local form editor with the
							// customer. Every other case opens in view mode as a customer history
							// form.
							if(preferences.usesNewFormEngine()){
								Form form = formStore.getFormForLocalId(localId);
								if(form.isDraft()){
									intent	=	AdvancedFormActivity.localFormIntent(CustomerHistoriesActivity.this, localId, customerId);
								}
								else{
									intent	=	AdvancedFormActivity.createFormIntentWithCustomer(CustomerHistoriesActivity.this,	localId,	FormHost.FormMode.VIEW,	FormHost.FormSource.OPEN_CUSTOMER_HISTORY_FORM,	customerId, true);	
								}
							}
							else{
								intent	=	AdvancedFormActivity.createFormIntentWithCustomer(CustomerHistoriesActivity.this,	localId,	FormHost.FormMode.VIEW,	FormHost.FormSource.OPEN_CUSTOMER_HISTORY_FORM,	customerId, true);
							}
						}
						else{
							// With no local spec, both engine settings open FetchFormActivity with
							// the form's remote id.
							if(preferences.usesNewFormEngine()){
								Long remoteId = formStore.getRemoteIdForLocal(localId);
								intent = FetchFormActivity.newIntent(CustomerHistoriesActivity.this,	remoteId.longValue());
							}
							else{
								intent = FetchFormActivity.newIntent(CustomerHistoriesActivity.this,	formStore.getRemoteIdForLocal(localId).longValue());
							}
						}
					}
					else{
						if(itemId >	5000000000000000L){
							
							// Ids above 5*10^15 carry a remote work id, so 5000000000000123 gives
							// 123. If that maps to a local work, the work opens read-only;
							// otherwise WorkActivity is asked to search by the remote id.
							long remoteWorkId = itemId - 5000000000000000L;
							Long localWorkId	=	workStore.getLocalId(remoteWorkId);
							if(localWorkId!=null)	{
								Long workSpecLocalId = workStore.getWorkSpecIdOf(localWorkId);
								intent = new	Intent(CustomerHistoriesActivity.this,	WorkActivity.class);
								intent.putExtra("editMode",	false);
								intent.putExtra("workSpecId",	workSpecLocalId);
								intent.putExtra("_id",	localWorkId);
								startActivity(intent);
								return;
							}
							else{
								intent = new Intent(CustomerHistoriesActivity.this, WorkActivity.class);
								intent.putExtra("remote_id", remoteWorkId);
								intent.setAction("action_search_by_remote_work_id");
							}
							
						}

						else{
							// Any other id opens nothing.
							return;
						}
					}
					
					startActivity(intent);							
				}
			});
		}
		
		/**
		 * Holds the row views, found once per inflation. findViewById returns null for an id the
		 * layout lacks, and the route and form branches allow for that.
		 */
		public class CustomerHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

			private final ImageView typeImageView;
			private final ImageView syncImageView;
			private final ImageView nextImageView;
			private final TextView dateTextView;
			private final TextView titleTextView;
			private final TextView extraInfoTextView;
			private final TextView priorityTextView;
			private final TextView timeTextView;
			private final TextView customerNameTextView;
			private final TextView phoneTextView;
			private final TextView addressTextView;
			private final LinearLayout parentLayout;
			
		    public CustomerHistoryViewHolder(View v) {
		       super(v);
		       	typeImageView = (ImageView) v.findViewById(R.id.typeImageView);
				syncImageView = (ImageView) v.findViewById(R.id.syncImageView);
				nextImageView = (ImageView) v.findViewById(R.id.nextImageView);
				dateTextView = (TextView) v.findViewById(R.id.dateTextView);
				// The date header gets the theme styling once per holder.
				setCustomTheme(dateTextView);
				titleTextView = (TextView) v.findViewById(R.id.titleTextView);
				extraInfoTextView = (TextView) v.findViewById(R.id.extraInfoTextView);
				priorityTextView = (TextView) v.findViewById(R.id.priorityTextView);
				timeTextView = (TextView) v.findViewById(R.id.timeTextView);
				customerNameTextView = (TextView) v.findViewById(R.id.agendaJobCustomerPrimaryContactNameTextView);
				phoneTextView = (TextView) v.findViewById(R.id.agendaJobPhoneNumberTextView);
				addressTextView = (TextView) v.findViewById(R.id.agendaJobAddressTextView);
				parentLayout = (LinearLayout) v.findViewById(R.id.parentLayout);
				// bindItem later replaces this listener with its own on every bind.
				parentLayout.setOnClickListener(this);
		    }

			@Override
			public void onClick(View v) {
				AdapterView.OnItemClickListener listener = onItemClickListener;
			}
		    
		    
		}

		public AdapterView.OnItemClickListener	onItemClickListener;
	}

	/**
	 * Refreshable hook: requeries the history through loader 0.
	 */
	@Override
	public void refresh() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
}
