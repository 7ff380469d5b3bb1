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

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormSpecDao;

/**
 * What can be done for one custom entity (extras "customEntitySpecId", "localCustomEntityId",
 * action "fillforcustomentity"): fill the spec's form for it, or see its check-ins.
 */
public class CustomEntityOptionsActivity extends ThemedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_entity_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final long specId = getIntent().getLongExtra("customEntitySpecId", 0L);
        final long entityId = getIntent().getLongExtra("localCustomEntityId", 0L);
        String title = null, formUniqueId = null;
        Cursor c = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT title, form_spec_unique_id FROM custom_entity_spec WHERE _id = ?", new String[]{String.valueOf(specId)});
        try {
            if (c.moveToNext()) {
                title = c.getString(0);
                formUniqueId = c.getString(1);
            }
        } finally {
            c.close();
        }
        getSupportActionBar().setTitle(title);
        final Long formSpecId = formUniqueId == null ? null : FormSpecDao.getInstance(getApplicationContext()).findActiveIdByUniqueId(formUniqueId);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                formSpecId == null ? new String[]{"Check ins"} : new String[]{"Check ins", "Fill form"}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startActivity(new Intent(CustomEntityOptionsActivity.this, CustomEntityCheckInsActivity.class)
                            .putExtra("customEntitySpecId", specId).putExtra("localCustomEntityId", entityId));
                } else {
                    startActivity(AdvancedFormActivity.customEntityFormIntent(CustomEntityOptionsActivity.this, formSpecId,
                            FormHost.FormSource.FILL_CUSTOM_ENTITY_FORM, entityId == 0L ? null : entityId));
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
