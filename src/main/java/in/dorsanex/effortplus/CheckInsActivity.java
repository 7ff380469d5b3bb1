/*
 * Lists check-in records for one day in a RecyclerView, fed by a CursorLoader over the check-in
 * location content URI. onCreate builds the views and reads the launch intent into showYesterday
 * and includeDirtyRecords. onResume starts loader 1, and onCreateLoader builds its query from
 * those two flags. Each delivered cursor goes through updateListVisibility, which swaps it into
 * the adapter and shows either the list or the empty text. onCreate must run before any loader
 * callback, because the callbacks use adapter, recyclerView and emptyView.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import in.dorsanex.adapter.CheckInAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;

public class CheckInsActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks {
	private SettingsCache preferences;
	private SimpleDateFormat fullDateFormat;
	private CheckInLocationStore checkInLocationStore;
	private Toolbar toolbar;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat isoDateFormat;
	private RecyclerView recyclerView;
	CheckInAdapter adapter;
	private Context activityContext;
	private boolean showYesterday;
	CheckInsFragment fragment;
	private TextView emptyView;
	/**
	 * True by default, so rows flagged dirty are listed whatever their date; it is cleared when
	 * the activity is opened with the yesterday extra.
	 */
	private boolean includeDirtyRecords=true;

	/**
	 * A null cursor or one with zero rows hides the list and shows the empty text. Only loader id
	 * 1 swaps its cursor into the adapter.
	 */
	public void updateListVisibility(Loader loader, Cursor data) {
		switch (loader.getId()){
			case 1:
				adapter.swapCursor(data);
				break;
		}
		if (data != null && data.getCount() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext=this;
		setContentView(R.layout.activity_checkins);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setTitle("Check Ins");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		checkInLocationStore = CheckInLocationStore.getInstance(getApplicationContext());
		preferences = SettingsCache.getInstance(getApplicationContext());
		timeFormat =  AppUtils.getTimeFormat(getApplicationContext());
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		fullDateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
		isoDateFormat =AppUtils.getIsoDateFormat(getApplicationContext());

		fragment = (CheckInsFragment) getSupportFragmentManager().findFragmentById(R.id.checkInsFragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(fragment);
		ft.commit();

		Intent intent=getIntent();
		if(intent.hasExtra("showYesterdayCheckInsExtra")){
			showYesterday=intent.getBooleanExtra("showYesterdayCheckInsExtra",true);
			// Any launch carrying the extra, even with the value false, drops dirty rows from the
			// query.
			includeDirtyRecords =false;
		}

		recyclerView = (RecyclerView) findViewById(R.id.checkins_recycler_view);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);

		// Starts with no cursor; rows appear once loader 1 delivers data.
		adapter = new CheckInAdapter(this, null);

		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);

		emptyView=(TextView)findViewById(R.id.empty_textView);


	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 1:
				String[] projection = {"local_customer_id", "check_in_time", "check_out_time"};
				// AND binds tighter than OR, so the filter is (has a check-in time and that date
				// equals the target day) OR dirty. With showYesterday true, the date is compared
				// against date('now', '-1 days').
				String selection = "check_in_time IS NOT NULL AND date(check_in_time) = date('now', '" + (showYesterday ? "-1" : "0") + " days') " + (includeDirtyRecords ? " OR dirty = 'true'" : "");
				String[] selectionArgs = null;
				String sortOrder = "check_in_time";
				return new CursorLoader(this.getApplicationContext(), EffortProvider.CheckInLocationColumns.CONTENT_URI,
						EffortProvider.CheckInLocationColumns.ALL_COLUMNS, selection, selectionArgs, sortOrder);

			default:
				// An invalid id was passed in
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateListVisibility(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
			case 1:
				// Drops the adapter's reference to the old cursor before the loader closes it.
				adapter.swapCursor(null);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// No break or return follows, so the item is still passed to the superclass
				// afterwards.
				this.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes, initLoader reuses the existing loader with id 1 rather than building a
		// new query, so the two query flags take effect only when the loader is first created.
		getSupportLoaderManager().initLoader(1, null, this);
		supportInvalidateOptionsMenu();
		AppUtils.refreshOnResume(activityContext);
		AppUtils.checkOnResume(activityContext);
	}
}
