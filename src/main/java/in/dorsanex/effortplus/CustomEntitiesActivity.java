/*
 * Lists the custom entities of one spec from the local cache, newest local id first, under the
 * spec's title. ids and titles are filled in the same cursor loop, so a list position indexes
 * both. Each row shows its form summary, or "#" and the local id when there is no form or no
 * summary. A tap either returns the chosen id to a "pick" caller or opens the entity.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Custom entities of one spec (extra "customEntitySpecId"), titled by their form. With action "pick"
 * a tap returns "localCustomEntityId"; otherwise it opens CustomEntityActivity.
 * checkedItems holds the entities ticked in the list (by local id), shared with CustomEntityAdapter.
 */
public class CustomEntitiesActivity extends ThemedActivity {
    public static HashMap<String, Boolean> checkedItems = new HashMap<>();
    /**
     * Parallel to the adapter's titles; the list position is the index into it.
     */
    private final List<Long> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_entity_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Defaults to 0 when the extra is absent.
        long specId = getIntent().getLongExtra("customEntitySpecId", 0L);
        FormDao formDao = FormDao.getInstance(getApplicationContext());
        List<String> titles = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(getApplicationContext()).getCache();
        Cursor c = db.rawQuery("SELECT title FROM custom_entity_spec WHERE _id = ?", new String[]{String.valueOf(specId)});
        try {
            // The title is set only if the spec row exists; otherwise the action bar keeps its
            // default.
            if (c.moveToNext()) getSupportActionBar().setTitle(c.getString(0));
        } finally {
            c.close();
        }
        // Ordering by _id descending puts the most recently created local rows on top.
        c = db.rawQuery("SELECT _id, client_form_id FROM custom_entity WHERE custom_entity_spec_id = ? ORDER BY _id DESC",
                new String[]{String.valueOf(specId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                // With a null client_form_id or a null summary, entity 17 is listed as "#17".
                String title = c.isNull(1) ? null : formDao.getFormSummary(c.getLong(1));
                titles.add(title == null ? "#" + c.getLong(0) : title);
            }
        } finally {
            c.close();
        }
        ListView list = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_entities);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // rowId is ignored, because an ArrayAdapter's row id is its position; the local id
                // comes from ids.
                long id = ids.get(position);
                if ("pick".equals(getIntent().getAction())) {
                    // A "pick" caller receives RESULT_OK with the id, and the list closes.
                    setResult(RESULT_OK, new Intent().putExtra("localCustomEntityId", id));
                    finish();
                } else {
                    startActivity(new Intent(CustomEntitiesActivity.this, CustomEntityActivity.class).putExtra("_id", id));
                }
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
