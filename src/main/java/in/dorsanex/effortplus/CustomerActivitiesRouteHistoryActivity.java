/*
 * Shows one customer's completed activities for one assigned route in a three-column grid, and
 * lets the user page older history from the server. The grid is fed by a CursorLoader over the
 * content provider, and the Load More button fetches older history. Each fetch runs in
 * RouteHistoryFetchTask, which posts the request JSON and stores the URL, request and response. It
 * then saves the returned activities and forms locally and hands back a page cursor; onPostExecute
 * restarts loader 0 so the saved rows appear. Tapping an item opens its form, and a successful
 * non-view result records a new completed activity and triggers a sync.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.adapter.CustomerActivityAdapter;
import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.ActivityRecord;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.provider.EffortProvider;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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

public class CustomerActivitiesRouteHistoryActivity extends ThemedActivity
		implements
		LoaderManager.LoaderCallbacks {
	/**
	 * Content type of the POST body sent by RouteHistoryFetchTask.
	 */
	public static final MediaType JSON_MEDIA_TYPE = MediaType
			.parse("application/json; charset=utf-8");
	/**
	 * The three key fields below name both the launching intent's extras and the
	 * saved-instance-state entries.
	 */
	private static String logTag = "CustomerActivities";
	public static String localAssignRouteIdKey = "localAssignRouteId";
	public static String customerIdKey = "customerId";
	public static String customerNameKey = "customerName";

	private PreviousCustomerRouteActivitiesFragment previousActivitiesFragment;
	private CustomerActivityAdapter activitiesAdapter;

	private Long localAssignRouteId;
	private Long customerId;
	private String customerName;
	private CustomerStatusRepository customerStatusRepository;
	private ActivitySpecDao activitySpecDao;
	private CompletedActivityDao activityRepository;

	private Context context;
	private CheckInRecord customerStatus;
	private CustomerRepository customerRepository;

	private SettingsCache userPreferences;

	private FormSpecDao formRepository;

	private FormDao formDao;

	/**
	 * Id of the last activity record saved by the previous fetch. It is null before any fetch, and
	 * any fetch that fails or returns nothing sets it back to null, so the next request starts
	 * from the current time again.
	 */
	private Long nextPageCursor;
	private Button loadMoreButton;

	private SimpleDateFormat dateFormat;

	private ProgressBar progressSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_route_plan_customer_activity_history);
		context = this;
		EffortApplication.setCurrentScreen(null);

		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);

		// On first creation the ids come from the intent and default to 0 when absent; after
		// recreation they come from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			localAssignRouteId = getIntent().getLongExtra(
					localAssignRouteIdKey, 0);
			customerId = getIntent().getLongExtra(customerIdKey, 0);
			customerName = getIntent().getStringExtra(customerNameKey);
		} else {
			localAssignRouteId = savedInstanceState
					.getLong(localAssignRouteIdKey);
			customerId = savedInstanceState.getLong(customerIdKey);
			customerName = savedInstanceState.getString(customerNameKey);
		}
		activitySpecDao = ActivitySpecDao.getInstance(getApplicationContext());
		customerStatusRepository = CustomerStatusRepository.getInstance(getApplicationContext());
		activityRepository = CompletedActivityDao
				.getInstance(getApplicationContext());
		userPreferences = SettingsCache.getInstance(getApplicationContext());
		formRepository = FormSpecDao.getInstance(getApplicationContext());
		formDao = FormDao.getInstance(getApplicationContext());
		previousActivitiesFragment = (PreviousCustomerRouteActivitiesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.previousCustomerActivities);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		getSupportActionBar().setTitle("Route history");

		// Customer id goes first and route id second in this lookup.
		customerStatus = customerStatusRepository.findByRouteAndCustomer(
				customerId, localAssignRouteId);
		customerRepository = CustomerRepository
				.getInstance(getApplicationContext());

		loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
		applyButtonTextColor(loadMoreButton);
		showFetchMoreLabel();

		Button button = (Button) findViewById(R.id.customerCheckInCheckoutButton);
		applyButtonTextColor(button);

		dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());

		customerRepository.getCustomer(customerId);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activitiesRecyclerView);
		recyclerView.setHasFixedSize(true);
		// Each row of the grid holds three activity cells.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

		// The adapter starts with no cursor; the loader supplies one in onLoadFinished.
		activitiesAdapter = new CustomerActivityAdapter(context, null);

		recyclerView.setAdapter(activitiesAdapter);
		// Loader id 0 is shared with the restartLoader calls in onResume and onPostExecute, so
		// those calls reload this same query.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		// The data is the Cursor produced by the CursorLoader from onCreateLoader.
		showCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		activitiesAdapter.swapCursor(null);
	}

	/**
	 * Builds the history URL from the base URL, the customer id and the stored employeeId, plus
	 * auth parameters, the before timestamp and a fixed page size of 10. For customer 42 and
	 * employee "7" the path ends in service/custRoute/detail/42/7.
	 */
	private String buildFetchUrl(final String before) {
		final Uri.Builder uriBuilder = Uri
				.parse(getString(R.string.server_base_url)).buildUpon();
		uriBuilder.appendEncodedPath("service/custRoute/detail/" + customerId
				+ "/" + userPreferences.getString("employeeId"));
		AppUtils.addAuthParams(getApplicationContext(), uriBuilder,
				true);
		uriBuilder.appendQueryParameter("before", before);
		uriBuilder.appendQueryParameter("pageSize", "10");
		return uriBuilder.build().toString();
	}

	private void showFetchMoreLabel() {
		loadMoreButton.setText(R.string.fetch_more_route_history_from_cloud);
	}

	private void showFetchFailedToast() {
		// Called from doInBackground, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Failed to fetch activities.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The before value is the current date unless an earlier fetch left a cursor whose completion
	 * time is stored locally; in that case that time, converted to server format, is used. The
	 * button stays disabled and the spinner visible until onPostExecute runs.
	 */
	public void onLoadMoreButtonClick(final View view) {
		final String before = DateFormatter.format(in.dorsanex.common.DateUtils2.currentDate());
		String param = before;
		if (nextPageCursor != null) {
			final String completedTime = activityRepository
					.getCompletionTime(nextPageCursor);
			if (completedTime != null) {
				param = DateFormatter.toServerFormat(completedTime);
			}
		}
		loadMoreButton.setEnabled(false);
		progressSpinner.setVisibility(View.VISIBLE);
		new RouteHistoryFetchTask().execute(param);
	}

	public void showCursor(final Loader<Cursor> loader,
			final Cursor cursor) {
		// Only hides the empty label; nothing in this class shows it again.
		if (cursor != null && cursor.getCount() > 0) {
			((TextView) findViewById(R.id.emptyPreviousTextView))
					.setVisibility(View.GONE);
		}
		activitiesAdapter.swapCursor(cursor);
	}

	/**
	 * Returns the next page cursor, or null on failure, an unexpected response or an empty page.
	 */
	private class RouteHistoryFetchTask extends AsyncTask<String, Void, Long> {
		private List<ActivityRecord> activities = new ArrayList<ActivityRecord>();

		@Override
		protected Long doInBackground(final String... params) {
			String currentJson = null;
			ApiResponseStore apiResponseStore = null;
			try {
				userPreferences = SettingsCache
						.getInstance(getApplicationContext());
				// A null URL from resolveUrl ends the task with no toast.
				final String urlString = AppUtils.resolveUrl(buildFetchUrl(params[0]),
						"");
				apiResponseStore = ApiResponseStore
						.getInstance(getApplicationContext());
				apiResponseStore.saveResponse("fetch_previous_assigned_routes_url", urlString);
				if (urlString == null) {
					return null;
				}
				currentJson = AppUtils
						.getRequestJson(getApplicationContext());
				final OkHttpClient client = AppUtils.getHttpClient(
						getApplicationContext());
				final String requestJson = currentJson;
				final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE,
						currentJson);
				// Synchronous call, which is allowed here because doInBackground runs off the UI
				// thread; the whole response body is read into a string.
				currentJson = client.newCall(new Request.Builder().post(body).url(HttpUrl.parse(urlString))
						.build()).execute().body().string();
				apiResponseStore.saveResponse("fetch_previous_assigned_routes_request_json", requestJson);
				apiResponseStore.saveResponse("fetch_previous_assigned_routes_response_json", currentJson);
				// nextValue accepts any JSON value, so a top-level array or string reaches the
				// non-object branch below.
				final Object json = new JSONTokener(currentJson).nextValue();
				if (!(json instanceof JSONObject)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Received unexpected response from the cloud.",
									Toast.LENGTH_LONG).show();
						}
					});
					return null;
				}
				final JSONObject response = (JSONObject) json;

				final JSONArray completedActivities = response
						.optJSONArray("completedActivities");
				// A missing array and an empty array both give a count of 0 and end the task with
				// the "no more" toast.
				int activityCount = 0;
				if (completedActivities != null) {
					activityCount = completedActivities.length();
				}
				if (activityCount <= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									"There are no more old customer route history on the cloud.",
									Toast.LENGTH_LONG).show();
						}
					});
					return null;
				}
				if (response.get("completedActivities") instanceof JSONArray) {
					AppUtils
							.saveCompletedActivities(response
									.optJSONArray("completedActivities"),
									getApplicationContext(),
									activityRepository, activities, localAssignRouteId);
				}
				// The same response JSON is also parsed for forms.
				new FormListParser(
						getApplicationContext()).parse(
						currentJson, false);

				// This local shadows the outer field; onPostExecute copies the returned value into
				// the field. If saveCompletedActivities added nothing to activities, get(-1)
				// throws, and the Throwable catch turns that into the failure toast.
				Long nextPageCursor = null;
				if (activityCount > 0) {
					nextPageCursor = activities.get(activities.size() - 1)
							.getId();
				}
				return nextPageCursor;
			} catch (final JSONException e) {
				showFetchFailedToast();
			} catch (final ParseException e) {
				showFetchFailedToast();
			} catch (final MalformedURLException e) {
				showFetchFailedToast();
			} catch (final IOException ioException) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Failed to fetch activities due to network error.", Toast.LENGTH_LONG)
								.show();
					}
				});
			} catch (final Throwable e) {
				showFetchFailedToast();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Long result) {
			super.onPostExecute(result);
			// Runs on the UI thread and stores the cursor, which may be null. It restarts the
			// loader so newly saved rows show, hides the spinner and re-enables the button unless
			// AppUtils reports that load-more is disabled.
			nextPageCursor = result;
			getSupportLoaderManager().restartLoader(0, null,
					CustomerActivitiesRouteHistoryActivity.this);
			progressSpinner.setVisibility(View.GONE);
			loadMoreButton.setEnabled(true);
			if (AppUtils.isLoadMoreDisabled(getApplicationContext())) {
				loadMoreButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume so changes made in the form screen show up.
		getSupportLoaderManager().restartLoader(0, null, this);
		AppUtils.checkSession(this);
		EffortApplication.activityResumed();
		AppUtils.startLocationTracking(context);
		AppUtils.scheduleAlarms(context);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Opens the form of a tapped item. The record id comes from the view tag. A null remote form
	 * id means the form is looked up by local id; otherwise it is looked up by remote id, and the
	 * found local id is copied onto the in-memory activity only. Request code 1 matches
	 * onActivityResult.
	 */
	public void onCompletedActivityClick(final View view) {
		try {
			// A missing or non-Long tag throws, and the Throwable catch below turns that into the
			// failure toast.
			final Long id = (Long) view.getTag(R.id.activity_item_id);
			final ActivityRecord activity = activityRepository
					.findById(id);
			final FormDao formsRepository = FormDao
					.getInstance(getApplicationContext());
			if (activity == null) {
				Toast.makeText(getApplicationContext(),
						"Activity not found.", Toast.LENGTH_LONG).show();
				return;
			}

			Form form;
			if (activity == null || activity.getFormId() == null) {
				form = formsRepository.getFormForLocalId(activity
						.getLocalFormId());

			} else {
				form = formsRepository.getFormForRemoteId(activity.getFormId());
				if (form != null) {
					activity.setLocalFormId(form.getLocalId());
				}
			}
			if (form != null) {
				final Intent intent;
				if (userPreferences.usesNewFormEngine()) {
					intent = AdvancedFormActivity
							.actionFormWithReuseIntent(
									this,
									activity.getLocalFormId(),
									localAssignRouteId,
									activity.getActivityId(), null);
				} else {
					intent = AdvancedFormActivity.actionFormWithReuseIntent(this, activity.getLocalFormId(),
							localAssignRouteId, activity.getActivityId(), null);
				}
				startActivityForResult(intent, 1);
			}
		} catch (final Throwable e) {
			Log.e(logTag, "Failed to open completed activity", e);
			Toast.makeText(getApplicationContext(),
					"Failed to open the activity.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EffortApplication.setCurrentScreen(null);
		// Only a RESULT_OK result for request code 1 does anything.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			final Long localFormId;
			// This local shadows the field, so the saved record takes its route id from the result
			// rather than from this screen.
			final Long localAssignRouteId;
			final Long activityId;
			final boolean viewOnly;
			if (userPreferences.usesNewFormEngine()) {
				localFormId = AdvancedFormActivity.getLocalFormId(data);
				localAssignRouteId = AdvancedFormActivity
						.getAssignedRouteId(data);
				activityId = AdvancedFormActivity.getActivityId(data);
				viewOnly = AdvancedFormActivity
						.hasEditedExistingForm(data);
			} else {
				localFormId = data.getLongExtra("localFormId", 0);
				localAssignRouteId = data.getLongExtra(
						"local_assigned_route_id", 0);
				activityId = data.getLongExtra("activity_id", 0);
				// Reads the "view" extra as a long; only the value 1 counts as view-only.
				viewOnly = data.getLongExtra("view", 0) == 1;
			}
			// A missing or 0 form id means no form was filled, so nothing is saved.
			if (localFormId == null || localFormId == 0) {
				return;
			}
			if (viewOnly) {
				// Nothing to do on "view" actions
				return;
			}
			// Saves a new completed activity stamped with the current time, then triggers a sync.
			final ActivityRecord activityRecord = new ActivityRecord();
			activityRecord.setLocalAssignedRouteId(localAssignRouteId);
			activityRecord.setActivityId(activityId);
			activityRecord.setCompleted(true);
			activityRecord.setLocalFormId(localFormId);
			activityRecord.setCustomerId(customerId);
			activityRecord.setCompletionTime(new Date());
			activityRepository.save(activityRecord);
			AppUtils
					.triggerSync(getApplicationContext());
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id,
			final Bundle args) {
		// Passes no selection but two arguments, the route id then the customer id as strings; for
		// route 5 and customer 42 they are {"5", "42"}. The provider receives "ignoreActivities"
		// in the sort-order slot.
		return new CursorLoader(
				getApplicationContext(),
				EffortProvider.CustomerActivityContract.CONTENT_URI,
				EffortProvider.CustomerActivityContract.PROJECTION, null,
				new String[] { localAssignRouteId + "", customerId + "" },
				"ignoreActivities");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ids are unboxed here; onCreate always sets them, defaulting to 0.
		outState.putLong(localAssignRouteIdKey, localAssignRouteId);
		outState.putLong(customerIdKey, customerId);
		outState.putString(customerNameKey, customerName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume.
		EffortApplication.activityPaused(this);
	}
}
