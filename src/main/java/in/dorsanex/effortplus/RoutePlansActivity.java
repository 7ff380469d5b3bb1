/*
 * Lists assigned routes in three tabs (All, Todays, Future), each backed by a RoutePlansFragment
 * and a cursor loader whose id equals the tab index. Tab selection, resume, refresh, sort changes
 * and the startup cleanup task all reload through restartLoaderForTab or restartLoader. Each
 * finished cursor is routed by loader id to the matching fragment. A dashboard launch carries a
 * filter id that overrides the query until the first load completes and then selects the requested
 * tab once. The sort choice is kept in SettingsCache under "isAscendingOrder".
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;

public class RoutePlansActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor>, Refreshable, CompoundButton.OnCheckedChangeListener {

	private SettingsCache appPreferences;
	Context context;
	private AssignedRouteStore routeRepository;
	private SimpleDateFormat dateFormat;
	private Button loadMoreButton;
	private boolean doCleanUp;
	private FragmentTabAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabs;
	private boolean loaderInitialized;
	private MenuItem sortByAscendingItem, sortByDescendingItem;
	private ProgressBar progressSpinner;
	private String emptyMessage;
	private int filterId;
	private boolean fromDashboard;
	private DrawerFragment drawerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before the content view is set, so this comes ahead
		// of super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_plans);
		context = this;
		EffortApplication.setCurrentScreen(null);
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
		applyButtonTextColor(loadMoreButton);
		if (AppUtils.isLoadMoreDisabled(getApplicationContext()) == true) {
			loadMoreButton.setEnabled(false);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);

		progressSpinner.setVisibility(View.GONE);

		emptyMessage = getString(R.string.no_route_plans);
		String title = "";

		try {
			title = getIntent().getStringExtra("title");
		} catch (Exception e) {
		}

		// A missing or empty title falls back to "Route plans"; a supplied title also rewrites the
		// empty-list text, so the title "Visits" gives "No Visits".
		if (TextUtils.isEmpty(title)) {
			title = "Route plans";
		} else {
			emptyMessage = "No " + title;
		}
		getSupportActionBar().setTitle(title);

		// filterId stays 0 unless the dashboard also passes an "id" extra.
		if (getIntent().hasExtra("fromDashboard")) {
			fromDashboard = getIntent().getExtras().getBoolean("fromDashboard");
			if (getIntent().getExtras().containsKey("id"))
				filterId = getIntent().getExtras().getInt("id");
		}
		// Cleanup runs only on a fresh launch, because onSaveInstanceState writes false and a
		// recreated activity therefore skips deleting routes again.
		if (savedInstanceState != null) {
			doCleanUp = savedInstanceState.getBoolean("doCleanUp", true);
		} else {
			doCleanUp = true;
		}
		if (doCleanUp) {
			new DeleteOldRoutesTask().execute();
		}
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null) {
			pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
			// The fragment order must match tab positions and loader ids 0, 1 and 2, since
			// deliverCursor and onLoaderReset look fragments up by those indices.
			pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "All");
			pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "Todays");
			pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "Future");
			viewPager.setAdapter(pagerAdapter);
		}

		tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);
		// The ViewPager listener runs first so the page switches, then the loader for the new
		// position restarts and the options menu is rebuilt.
		tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				if (tab.getPosition() == 0) {
					getSupportLoaderManager().restartLoader(0, null, RoutePlansActivity.this);
				} else if (tab.getPosition() == 1) {
					getSupportLoaderManager().restartLoader(1, null, RoutePlansActivity.this);
				} else if (tab.getPosition() == 2) {
					getSupportLoaderManager().restartLoader(2, null, RoutePlansActivity.this);
				}
				RoutePlansActivity.this.supportInvalidateOptionsMenu();
			}
		});

		routeRepository = AssignedRouteStore.getInstance(getApplicationContext());
		appPreferences = SettingsCache.getInstance(getApplicationContext());

		String[] from = new String[] { "_id", "route_name", "start_date", "_id", "tree_dirty" };
		int[] to = new int[] { R.id.typeImageView, R.id.titleTextView, R.id.timeTextView, R.id.nextImageView, R.id.syncImageView };

		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);

		drawerFragment = ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment));
		drawerFragment.setUp(R.drawable.ic_drawer_routeplan, title, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("doCleanUp", false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String todaysDate = DateUtils2.formatDayStart(0);
		String tomorrowsDate = DateUtils2.formatDayStart(-1);
		String filteClause = "";
		// A dashboard launch overrides the tab's loader id with the requested filter
		if (fromDashboard)
			id = filterId;
		// Id 1 keeps routes that start inside the window from todaysDate to tomorrowsDate, that
		// start before it and end after it, or that lie within it. Id 2 keeps routes starting at
		// or after tomorrowsDate, and id 0 adds no filter.
		if (id == 1) {
			filteClause = " AND ((start_date >= '" + todaysDate + "' AND start_date < '" + tomorrowsDate + "') OR (start_date < '" + todaysDate + "' AND end_date > '" + tomorrowsDate + "') OR (start_date >= '" + todaysDate + "' AND end_date <= '" + tomorrowsDate + "'))";
		} else if (id == 2) {
			filteClause = " AND start_date >= '" + tomorrowsDate + "'";
		}
		// filterId 3 replaces any earlier clause with "completed only", but only when the
		// effective id is 0 or 3; a dashboard launch with filterId 3 sets id to 3, so only the
		// completion filter applies.
		if (filterId == 3 && (id == 0 || id == 3)) {
			filteClause = " AND completion_time IS NOT NULL";
		}
		// Deleted rows are always excluded. The loader keeps the id it was created under, so
		// callbacks still see the tab's id rather than the overridden one.
		return new CursorLoader(getApplicationContext(), EffortProvider.AssignedRoutes.CONTENT_URI, EffortProvider.AssignedRoutes.ALL_COLUMNS, "(deleted != 'true' OR (cached = 'true' AND deleted != 'true'))" + filteClause, null, id + "");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		deliverCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Each fragment gets a null cursor for its own tab index when that loader is reset; other
		// ids are ignored.
		FragmentTabAdapter adapter = pagerAdapter;
		switch (loader.getId()) {
			case 0:
				((RoutePlansFragment) adapter.getItem(0)).onRoutePlansLoaded(null, 0);
				break;
			case 1:
				((RoutePlansFragment) adapter.getItem(1)).onRoutePlansLoaded(null, 1);
				break;
			case 2:
				((RoutePlansFragment) adapter.getItem(2)).onRoutePlansLoaded(null, 2);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.routes_plan, menu);

		sortByAscendingItem = menu.findItem(R.id.sortByAscending);
		sortByDescendingItem = menu.findItem(R.id.sortByDescending);

		sortByAscendingItem.setCheckable(true);
		sortByDescendingItem.setCheckable(true);

		// With the default of true, ascending stays checked until a descending choice is saved.
		if (appPreferences.getBoolean("isAscendingOrder", true)) {
			sortByAscendingItem.setChecked(true);
			sortByDescendingItem.setChecked(false);
		} else {
			sortByAscendingItem.setChecked(false);
			sortByDescendingItem.setChecked(true);
		}
		return true;
	}

	/** How a route plan may be self-assigned: 1 for today, 2 also for a future date. */
	public int getAssignMode() {
		return appPreferences.getInt("routePlanAssignMode", 0);
	}

	@Override
	public void refresh() {
		// Dirty flags are recomputed before the reload, so the requeried rows carry current
		// tree_dirty values.
		routeRepository.updateTreeDirtyFlags();
		restartLoaderForTab();
	}

	private void restartLoaderForTab() {
		// Only the visible tab's loader reloads. Tab 0 calls initLoader the first time because
		// that creates the loader, and afterwards it must restart to requery.
		int index = tabs.getSelectedTabPosition();
		switch (index) {
			case 0:
				if (!loaderInitialized) {
					getSupportLoaderManager().initLoader(0, null, this);
					loaderInitialized = true;
				} else {
					getSupportLoaderManager().restartLoader(0, null, this);
				}
				break;
			case 1:
				getSupportLoaderManager().restartLoader(1, null, this);
				break;
			case 2:
				getSupportLoaderManager().restartLoader(2, null, this);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerFragment.onOptionsItemSelected(item)) {
			return true;
		}
		int itemId = item.getItemId();
		// Check marks are first reset from the saved preference, then overwritten below when a
		// sort item was picked.
		if (appPreferences.getBoolean("isAscendingOrder", true)) {
			sortByAscendingItem.setChecked(true);
			sortByDescendingItem.setChecked(false);
		} else {
			sortByAscendingItem.setChecked(false);
			sortByDescendingItem.setChecked(true);
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// The choice is saved and only the current tab reloads; the other tabs requery when they
		// are selected.
		if (itemId == R.id.sortByAscending) {
			sortByAscendingItem.setChecked(true);
			sortByDescendingItem.setChecked(false);
			appPreferences.setString("isAscendingOrder", "true");
			restartLoaderForTab();

		} else if (itemId == R.id.sortByDescending) {
			sortByAscendingItem.setChecked(false);
			sortByDescendingItem.setChecked(true);
			appPreferences.setString("isAscendingOrder", "false");
			restartLoaderForTab();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onActivityResumed(this);
		AppUtils.checkOnResume(context);
		AppUtils.refreshOnResume(context);
		EffortApplication.activityResumed();
		// Each resume refreshes dirty flags and reloads the visible tab, and if tab 0 is showing,
		// the first resume is what creates loader 0.
		routeRepository.updateTreeDirtyFlags();
		restartLoaderForTab();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(RoutePlansActivity.this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerFragment.syncState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerFragment.onConfigurationChanged(newConfig);

	}

	private class DeleteOldRoutesTask extends AsyncTask<String, Void, Long> {

		@Override
		protected Long doInBackground(String... params) {
			// Removes cached and expired routes off the main thread and sums both counts;
			// onPostExecute then reloads the visible tab so deleted rows drop out.
			Long numDeleted = 0L;
			routeRepository = AssignedRouteStore.getInstance(getApplicationContext());
			numDeleted += routeRepository.deleteCachedRoutes();
			numDeleted += routeRepository.deleteExpiredRoutes("Deleting old assignerd routes");
			return numDeleted;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			restartLoaderForTab();
		}
	}

	public void showProgress() {
		progressSpinner.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressSpinner.setVisibility(View.GONE);
	}

	public int getSelectedTabPosition() {
		return tabs.getSelectedTabPosition();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	public void deliverCursor(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				((RoutePlansFragment) pagerAdapter.getItem(0)).onRoutePlansLoaded(data, 0);
				break;
			case 1:
				((RoutePlansFragment) pagerAdapter.getItem(1)).onRoutePlansLoaded(data, 1);
				break;
			case 2:
				((RoutePlansFragment) pagerAdapter.getItem(2)).onRoutePlansLoaded(data, 2);
				break;
		}
		// After the first load from the dashboard, jump to the requested tab once
		if (fromDashboard && tabs != null) {
			// filterId 0 and 3 stay on the All tab, as 3 has no tab; filterId 2 selects Future,
			// which fires onTabSelected and restarts loader 2. Clearing fromDashboard stops later
			// loads from reusing the override.
			if (filterId != 0 && filterId != 3) {
				tabs.getTabAt(filterId).select();
			}
			fromDashboard = false;
		}
	}
}
