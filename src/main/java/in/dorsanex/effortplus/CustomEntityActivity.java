/*
 * Shows one custom entity found by its local id and closes at once if no row exists. It titles the
 * screen by the entity's spec and adds the form summary, or "#id" when there is none. A button
 * opens CustomEntityOptionsActivity with action "fillforcustomentity", the spec id and this
 * entity's id. save marks the row dirty with a new modification time, triggers a sync and returns
 * RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.FormDao;

/** One custom entity (extra "_id", or the work form's LocalCustomEntityId): its form's summary, and the way to its options (forms to fill, check-ins). */
public class CustomEntityActivity extends ThemedActivity {
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_entity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // "_id" wins. The long-named extra is the fallback, and 0 is used when both are absent.
        id = getIntent().getLongExtra("_id", getIntent().getLongExtra("in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId", 0L));
        Cursor c = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT custom_entity_spec_id, client_form_id FROM custom_entity WHERE _id = ?", new String[]{String.valueOf(id)});
        // Final because the button's listener captures it.
        final long specId;
        Long formId = null;
        try {
            // For an unknown id the screen closes. The finally block still closes the cursor
            // before the return completes.
            if (!c.moveToNext()) {
                finish();
                return;
            }
            specId = c.getLong(0);
            if (!c.isNull(1)) formId = c.getLong(1);
        } finally {
            c.close();
        }
        // titled by its spec, as CustomEntitiesActivity is
        c = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT title FROM custom_entity_spec WHERE _id = ?", new String[]{String.valueOf(specId)});
        try {
            if (c.moveToNext()) getSupportActionBar().setTitle(c.getString(0));
        } finally {
            c.close();
        }
        TextView summary = new TextView(this);
        // The same "#id" fallback as the entity list.
        summary.setText(formId == null ? "#" + id : FormDao.getInstance(getApplicationContext()).getFormSummary(formId));
        ((LinearLayout) findViewById(R.id.entityDetailsLayout)).addView(summary);
        Button options = new Button(this);
        options.setText(R.string.entity_forms);
        applyButtonTextColor(options);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CustomEntityActivity.this, CustomEntityOptionsActivity.class).setAction("fillforcustomentity")
                        .putExtra("customEntitySpecId", specId).putExtra("localCustomEntityId", id));
            }
        });
        ((LinearLayout) findViewById(R.id.entityActionsLayout)).addView(options);
    }

    /** The entity's form was filled in the hosted form screen: the entity goes up with the next sync and the screen closes. */
    public void save() {
        // The dirty flag is stored as the text "true", together with a fresh local modification
        // time.
        ContentValues values = new ContentValues();
        values.put("dirty", "true");
        values.put("local_modification_time", DateUtils2.now());
        CacheManager.getInstance(getApplicationContext()).getCacheAlternate().update("custom_entity", values, "_id = ?",
                new String[]{String.valueOf(id)});
        // The sync is started right after the row is marked, so the change goes up without
        // waiting.
        AppUtils.triggerSync(getApplicationContext());
        setResult(RESULT_OK);
        finish();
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
