package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

/** One entity (extra "_id"): its field values in the order of the entity spec. */
public class EntityActivity extends ThemedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Details");
        LinearLayout details = (LinearLayout) findViewById(R.id.entityDetailsLayout);
        Cursor c = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery("SELECT s.label,"
                + " COALESCE(f.local_value, f.remote_value) FROM entity_fields f JOIN entity_field_specs s ON s._id = f.field_spec_id"
                + " WHERE f.local_entity_id = ? ORDER BY s.display_order", new String[]{String.valueOf(getIntent().getLongExtra("_id", 0L))});
        try {
            while (c.moveToNext()) {
                TextView row = new TextView(this);
                row.setPadding(0, 8, 0, 8);
                row.setText(c.getString(0) + ": " + (c.getString(1) == null ? "" : c.getString(1)));
                details.addView(row);
            }
        } finally {
            c.close();
        }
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
