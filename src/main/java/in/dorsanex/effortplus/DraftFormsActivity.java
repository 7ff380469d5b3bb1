package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.adapter.DraftFormsAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * The saved drafts, grouped as DraftFormsAdapter shows them: 1 forms of work actions, 2 activity
 * forms of a customer (column 3 is the local customer id), 4 other forms. A tap reopens the draft
 * for editing.
 */
public class DraftFormsActivity extends ThemedActivity implements DraftFormsAdapter.OnDraftItemClickListener,
        DraftFormsAdapter.OnExpandToggleListener {
    static final String DRAFTS_QUERY = "SELECT forms._id, CASE"
            + " WHEN forms._id IN (SELECT local_form_id FROM work_status_histories WHERE local_form_id IS NOT NULL) THEN 1"
            + " WHEN a.local_customer_id IS NOT NULL THEN 2 ELSE 4 END AS type, form_specs.title,"
            + " CASE WHEN a.local_customer_id IS NOT NULL THEN a.local_customer_id ELSE forms.form_identifier END"
            + " FROM forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
            + " LEFT JOIN completed_activities a ON a.client_form_id = forms._id"
            + " WHERE forms.draft = 'true' AND forms.temporary = 'false' AND (forms.deleted != 'true' OR forms.deleted IS NULL)"
            + " ORDER BY type, forms.local_modification_time DESC";
    private DraftFormsAdapter adapter;
    private RecyclerView list;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_forms);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Draft " + SettingsCache.getInstance(getApplicationContext())
                .getPlainText("label_form_plural", "Forms").toLowerCase());
        emptyView = findViewById(android.R.id.empty);
        list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DraftFormsAdapter(this, null);
        adapter.setItemClickListener(this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(DRAFTS_QUERY, null);
        adapter.changeCursor(cursor);
        emptyView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {
        Cursor cursor = adapter.getCursor();
        if (position < 0 || cursor == null || !cursor.moveToPosition(position)) return;
        long localFormId = cursor.getLong(0);
        startActivity(cursor.getInt(1) == 2
                ? AdvancedFormActivity.localFormIntent(this, localFormId, cursor.getLong(3))
                : AdvancedFormActivity.createFormIntent(this, localFormId, FormHost.FormMode.EDIT));
    }

    @Override
    public void onExpandToggled(int position) {
        // The adapter keeps each group's state; the toggled header stays in view.
        list.scrollToPosition(position);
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
