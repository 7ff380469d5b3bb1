/*
 * Builds a customer list for one assigned route. onCreate installs the fragment; onPostCreate
 * loads the route from AssignedRouteStore, fills in the name and date range, and merges two id
 * sources into customerIds. Each name's position in the adapter matches its entry in customerIds.
 * The click listener relies on that to open CustomerActivity with the local id and the route's id.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.AssignedRoute;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One assigned route ("_id", its local id) in RoutePlanDetailFragment: its name, dates and
 * customers, the route's own (server ids) followed by those added on the device (local ids).
 * Tapping a customer opens it.
 */
public class RoutePlanDetailActivity extends ThemedActivity {
    /**
     * Local customer ids in display order; list position i maps to element i.
     */
    private final List<Long> customerIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_plan_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar and action bar are null-checked so a layout without a toolbar still opens.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_route_plan_detail);
        }
        // commitNow, not commit, so the fragment's views are attached by the time onPostCreate
        // looks them up.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.routePlanDetailContainer, new RoutePlanDetailFragment()).commitNow();
    }

    /** The fragment's views exist once the activity has started. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AssignedRouteStore routeStore = AssignedRouteStore.getInstance(getApplicationContext());
        // A missing "_id" is looked up as 0; when no route is found the screen closes.
        final AssignedRoute route = routeStore.findById(getIntent().getLongExtra("_id", 0L));
        if (route == null) {
            finish();
            return;
        }
        DateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
        ((TextView) findViewById(R.id.routeNameView)).setText(route.getRouteName());
        // Without a start date the dates view is left untouched; an end date is shown only after a
        // start date, joined by " - ".
        if (route.getStartDate() != null) {
            String dates = dateFormat.format(route.getStartDate());
            if (route.getEndDate() != null) {
                dates += " - " + dateFormat.format(route.getEndDate());
            }
            ((TextView) findViewById(R.id.routeDatesView)).setText(dates);
        }
        // The route's own customers come as server ids and are translated to local ids first.
        customerIds.addAll(routeStore.findCustomerLocalIds(route.getCustomerIds()));
        if (!TextUtils.isEmpty(route.getLocalAddedCustomerIds())) {
            // Device-added ids form a comma-separated string. Each piece is trimmed and appended
            // unless already listed, so "4, 7,4" adds 4 and 7 once. An empty or non-numeric piece
            // makes Long.valueOf throw NumberFormatException.
            for (String id : route.getLocalAddedCustomerIds().split(",")) {
                Long localId = Long.valueOf(id.trim());
                if (!customerIds.contains(localId)) {
                    customerIds.add(localId);
                }
            }
        }
        CustomerRepository customers = CustomerRepository.getInstance(getApplicationContext());
        List<String> names = new ArrayList<>();
        for (Long id : customerIds) {
            // One name per id in the same order, so list positions line up with customerIds.
            names.add(customers.getCustomerName(id));
        }
        ListView list = (ListView) findViewById(R.id.routeCustomersList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RoutePlanDetailActivity.this, CustomerActivity.class);
                intent.putExtra("_id", customerIds.get(position));
                // The route's local id travels along under
                // CustomerActivitiesRouteHistoryActivity's key.
                intent.putExtra(CustomerActivitiesRouteHistoryActivity.localAssignRouteIdKey, route.getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
