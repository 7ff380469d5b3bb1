/*
 * Lets the user pick one of the mapped route plans and hands its id back to the launching screen.
 * onCreate queries AssignedRouteStore directly for a cursor and gives it to RoutePlanAdapter. A
 * tap reads the route id stored as a tag on the item view and, when the id is nonzero, onViewClick
 * returns it with RESULT_OK and finishes. Resume and pause are reported to AppUtils and
 * EffortApplication.
 */
package in.dorsanex.effortplus;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import in.dorsanex.adapter.RoutePlanAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;

public class AssignedRoutesActivity extends ThemedActivity
        implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener {
    public AssignedRouteStore routeDao;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;

    private Context context;
    private TextView emptyView;
    private RecyclerView routesRecycler;
    private RoutePlanAdapter routesAdapter;


    /**
     * Reuses the launching intent as the result, so the caller's own extras come back along with
     * RouteId. For example, launched with isActionReassignment true, the result carries RouteId
     * and actionReassigned true.
     */
    private void onViewClick(Long id) {
        Intent data = getIntent();
        data.putExtra("RouteId", id);
        if (getIntent().getBooleanExtra("isActionReassignment", false))
            data.putExtra("actionReassigned", true);
        setResult(RESULT_OK, data);
        finish();
    }

    public void showRoutes(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_routes);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        emptyView = (TextView) findViewById(R.id.emptyRoutes);
        EffortApplication.setCurrentScreen(null);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The spinner is hidden from the start, because the routes come from a direct query in
        // onCreate rather than a background load.
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        context = this;
        final ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        routeDao = AssignedRouteStore.getInstance(context);
        actionBar.setTitle("Route Plans");
        emptyView = (TextView) findViewById(R.id.empty);
        routesRecycler = (RecyclerView) findViewById(R.id.assignedRoutesRecyclerView);
        // Fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        routesRecycler.setHasFixedSize(true);

        // Setting layout manager
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        routesRecycler.setLayoutManager(llm);

        // The store is queried on the calling thread, so the list is filled before the first
        // frame.
        Cursor dataCursor = routeDao.getMappedRoutePlansCursor();
        routesAdapter = new RoutePlanAdapter(context, dataCursor);
        routesRecycler.setAdapter(routesAdapter);

        // Set the onItemClickListener
        routesAdapter.setOnItemClickListener(new RoutePlanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter stores each row's route id as a Long under the route_plan_id tag,
                // and an id of 0 is ignored, so such rows do nothing on tap.
                Long id = (Long) view.getTag(R.id.route_plan_id);
                if (id.longValue() != 0L) {
                    onViewClick(id);
                }
            }
        });


    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showRoutes(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up goes through onBackPressed and finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    protected void onResume() {
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        super.onResume();
    }
}
