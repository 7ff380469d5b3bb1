/*
 * Shows a searchable list of anniversary records read from the app's content provider. onCreate
 * sets up the toolbar, the drawer and a vertical RecyclerView whose adapter starts without a
 * cursor. One loader, id 0, queries the provider, filtered by searchedLike and sorted by month and
 * day, and passes each result to the adapter. Search text changes, refresh() and every onResume
 * restart that loader, so the list is queried again each time. onRestart replaces the activity
 * with a new instance started from the same intent.
 */
package in.dorsanex.effortplus;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import in.dorsanex.adapter.AnniversaryDateAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.provider.EffortProvider;

public class CustomersAnniversaryActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener, Refreshable{

    private Toolbar toolbar;
    private DrawerFragment drawerFragment;
    private RecyclerView anniversaryRecyclerView;
    private AnniversaryDateAdapter mAdapter;
    private AnniversaryStore anniversaryStore ;
    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * Current search text, where empty means no filter; the query listeners set it before
     * restarting the loader, and onCreateLoader reads it.
     */
    private String searchedLike;

    /**
     * Hands the loader's cursor to the adapter; onLoadFinished calls this for every completed
     * load.
     */
    public void swapCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void refresh() {
        // Restarting the loader discards the previous query and builds a new one through
        // onCreateLoader with the current searchedLike; invalidating the menu makes
        // onCreateOptionsMenu run again and reattach the query listener.
        getSupportLoaderManager().restartLoader(0, null, this);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_anniversary);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Starts empty so the first load returns every anniversary row.
        searchedLike="";

        // getStringExtra gives null when the extra is absent, and TextUtils.isEmpty treats null
        // like an empty title, so the fallback covers both cases.
        String title = "";
        try {
            title = getIntent().getStringExtra("title");
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(title)) {
            title = "Anniversary Date List";
        }
        getSupportActionBar().setTitle(title);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        // The drawer gets the same title as the toolbar, together with the anniversary icon.
        drawerFragment.setUp(R.drawable.anniversary, title,
                null, this);

        anniversaryRecyclerView = (RecyclerView) findViewById(R.id.anniversaryRecyclerView);
        anniversaryRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        anniversaryRecyclerView.setLayoutManager(linearLayoutManager);
        anniversaryStore = AnniversaryStore.getInstance(getApplicationContext());
        // The adapter has no data until the first onLoadFinished swaps a cursor in.
        mAdapter = new AnniversaryDateAdapter(this, null);
        anniversaryRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An empty selection with null arguments selects all rows; for a search of "ra" the
        // pattern "%ra%" matches if any one of the three columns contains it.
        String selection = "";
        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(searchedLike)){
            // the search text is bound as arguments instead of being concatenated into the query
            String pattern = "%" + searchedLike + "%";
            selection = "(cust_name LIKE ?) OR (workSpec_name LIKE ?) OR (remarks LIKE ?)";
            selectionArgs = new String[] { pattern, pattern, pattern };
        }
        // In "month, day ASC" the ASC applies only to day, and month uses SQL's default ascending
        // order, so rows run by month and then by day.
        android.support.v4.content.CursorLoader loader = new android.support.v4.content.CursorLoader(
                getApplicationContext(),
                EffortProvider.Anniversaries.CONTENT_URI,
                EffortProvider.AnniversaryColumns.ALL_COLUMNS,
                selection,
                selectionArgs,
                "month, day ASC ");
        return loader;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.anniversary, menu);
        searchItem = menu.findItem(R.id.action_search);
        // The SearchView is the action view of the search menu item, so it exists only after the
        // menu has been inflated.
        searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        swapCursor(loader, data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading from data
        // the loader is releasing.
        mAdapter.swapCursor(null);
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
    public boolean onQueryTextChange(String newText) {
        // Null text clears the filter, and every keystroke starts a new query.
        searchedLike = TextUtils.isEmpty(newText) ? "" : newText;
        getSupportLoaderManager().restartLoader(0,
                null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchedLike = query;
        // Submitted text is stored either way, but the loader restarts only once the menu has
        // created the search view.
        if(searchView != null) {
            getSupportLoaderManager().restartLoader(0,
                    null, this);
        }
        return true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Finishing and restarting with the same intent makes onCreate run again, so title,
        // adapter and search state all start fresh after the activity was stopped.
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(this);
        AppUtils.checkOnResume(this);
        // Reloads the list on each resume, picking up rows that changed while the activity was in
        // the background.
        getSupportLoaderManager().restartLoader(0,
                null, this);
    }
}
