/*
 * Builds a two-line list over a cursor of named_locations rows that are not partial, ordered by
 * local_creation_time descending. onCreate sets up the adapter with no cursor, onResume swaps in a
 * fresh query each time the screen returns, and onDestroy swaps in null so the adapter closes the
 * last one. A view binder rewrites both lines: the first shows the row id and formatted save time,
 * and the second shows a sync state worked out from remote_id and dirty.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;

import java.util.Date;

/**
 * Lists the named locations saved on this device (named_locations, NamedLocationDao), newest
 * first, each with its sync state; opened from the home tile and from pending items.
 */
public class LocationsActivity extends ThemedActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An absent or empty "title" extra falls back to the default title.
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "Named locations" : title);
        ListView list = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_named_locations);
        list.setEmptyView(findViewById(android.R.id.empty));
        // Starts with a null cursor, so rows appear only after onResume supplies one. The from
        // columns decide the columnIndex the binder receives: local_creation_time for text1 and
        // remote_id for text2.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"local_creation_time", "remote_id"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == android.R.id.text1) {
                    // A null column, or a value DateUtils2.parseDate returns null for, leaves out
                    // the ", saved ..." part, so row 12 reads just "Location 12".
                    Date time = cursor.isNull(columnIndex) ? null : DateUtils2.parseDate(cursor.getString(columnIndex));
                    ((TextView) view).setText("Location " + cursor.getLong(cursor.getColumnIndex("_id"))
                            + (time == null ? "" : ", saved " + AppUtils.getDateTimeFormat(LocationsActivity.this).format(time)));
                } else {
                    // A row counts as pending when it has no remote_id yet, or when its dirty
                    // column holds the string "true"; any other dirty value with a remote_id shows
                    // Synced.
                    boolean pending = cursor.isNull(columnIndex) || "true".equals(cursor.getString(cursor.getColumnIndex("dirty")));
                    ((TextView) view).setText(pending ? "Sync pending" : "Synced");
                }
                // Returning true tells the adapter the view is bound, so its default text binding
                // is skipped.
                return true;
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queried on every resume so that changes made on other screens or by a sync show up.
        // The IS NULL test is needed because NULL != 'true' is not true in SQL, so unflagged rows
        // would otherwise be dropped.
        adapter.changeCursor(CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT _id, remote_id, dirty, local_creation_time FROM named_locations"
                        + " WHERE partial IS NULL OR partial != 'true' ORDER BY local_creation_time DESC", null));
    }

    @Override
    protected void onDestroy() {
        // Replacing the cursor with null closes the current one before the activity goes away.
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
