/*
 * Shows the rows of the local holidays table in a RecyclerView with dividers, and an empty view
 * when there are none. The adapter holds the cursor opened in onCreate until onDestroy hands it a
 * null one.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.adapter.HolidayListAdapter;
import in.dorsanex.effortaeoncredit.R;

/** Lists the company holidays held in the holidays table (HolidaysFragment, HolidayListAdapter), by date. */
public class HolidaysActivity extends ThemedActivity {
    /**
     * Kept as a field so onDestroy can take the holidays cursor away from it.
     */
    private HolidayListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidays);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "Holidays" : title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The query runs once, on the main thread, when the screen opens. Rows are ordered by
        // start_time, so earlier holidays come first.
        adapter = new HolidayListAdapter(this, CacheManager.getInstance(getApplicationContext()).getCache()
                .rawQuery("SELECT _id, title, description, start_time, end_time FROM holidays ORDER BY start_time", null));
        recyclerView.setAdapter(adapter);
        // The empty view's visibility is decided once, from the row count here, and is not updated
        // later.
        findViewById(android.R.id.empty).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Passing null to changeCursor makes the adapter stop holding the holidays cursor before
        // the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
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
