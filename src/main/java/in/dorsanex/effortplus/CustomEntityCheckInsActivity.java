/*
 * Lists check-ins and check-outs from the cache in one query made at creation. The adapter owns
 * that cursor until onDestroy closes it. A local entity id of 0, which is also what a missing
 * extra gives, lists the rows for every entity.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

/** Check-ins and check-outs at custom entities (extra "localCustomEntityId" narrows to one), newest first. */
public class CustomEntityCheckInsActivity extends ThemedActivity {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_entity_check_ins);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Check ins");
        long entityId = getIntent().getLongExtra("localCustomEntityId", 0L);
        // The WHERE clause and its argument array are added under the same test, so the
        // placeholder and argument counts always match. COALESCE shows an open check-in with a
        // blank second line instead of null.
        Cursor cursor = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT _id, check_in_time, COALESCE(check_out_time, '') AS check_out_time FROM custom_entity_check_in_check_out_locations"
                        + (entityId == 0L ? "" : " WHERE local_customer_id = ?") + " ORDER BY check_in_time DESC",
                entityId == 0L ? null : new String[]{String.valueOf(entityId)});
        // The cursor is read once here and is not re-queried on resume.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"check_in_time", "check_out_time"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_entities);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor that was handed to the adapter at creation.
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
