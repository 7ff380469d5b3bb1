package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.adapter.CustomerOptionsAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;

/**
 * What can be done for one customer (extra "localCustomerIdForJob"): fill a form for it (rows of
 * type 1, id = form spec id + 1000000000000000) or go on with one of its drafts (type 2, id = local
 * form id + 2000000000000000), listed by CustomerOptionsAdapter. The menu opens the customer's own
 * screen (CustomerActivity), handing on the caller's "myParentActivity".
 */
public class CustomerOptionsActivity extends ThemedActivity implements CustomerOptionsAdapter.ExpandListener {
    private static final long FORM_SPEC_OFFSET = 1000000000000000L, DRAFT_OFFSET = 2000000000000000L;
    private CustomerOptionsAdapter adapter;
    private RecyclerView recyclerView;
    private long customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        customerId = getIntent().getLongExtra("localCustomerIdForJob", 0L);
        getSupportActionBar().setTitle(CustomerRepository.getInstance(getApplicationContext()).getCustomerNameById(customerId));
        recyclerView = (RecyclerView) findViewById(R.id.customerOptionsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerOptionsAdapter(this, null);
        adapter.setItemClickListener(new CustomerOptionsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    open(cursor.getInt(1), cursor.getLong(0));
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String customer = String.valueOf(customerId);
        adapter.changeCursor(CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT _id + " + FORM_SPEC_OFFSET + " AS _id, 1 AS type, title FROM form_specs"
                        + " WHERE (withdrawn IS NULL OR withdrawn != 'true') AND (purpose IS NULL OR purpose != 4)"
                        + " AND (is_system_defined IS NULL OR is_system_defined != 'true')"
                        + " UNION ALL SELECT f._id + " + DRAFT_OFFSET + ", 2, s.title FROM forms f JOIN form_specs s ON s._id = f.form_spec_id"
                        + " WHERE f.draft = 'true' AND (f.deleted IS NULL OR f.deleted != 'true') AND f._id IN"
                        + " (SELECT local_form_id FROM fields WHERE local_value = ? AND field_spec_id IN (SELECT _id FROM field_specs WHERE type = 7))"
                        + " ORDER BY type, title", new String[]{customer}));
    }

    /** The adapter folds or unfolds the section itself; the list keeps the tapped header in view. */
    @Override
    public void onExpandClicked(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private void open(int type, long itemId) {
        Intent intent;
        if (type == 1) {
            intent = AdvancedFormActivity.forcedFormIntent(this, itemId - FORM_SPEC_OFFSET,
                    FormHost.FormSource.FILL_CUSTOMER_FORM, customerId, null, false);
        } else if (type == 2) {
            intent = AdvancedFormActivity.localFormIntent(this, itemId - DRAFT_OFFSET, customerId);
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.view_customer) {
            startActivity(new Intent(this, CustomerActivity.class).putExtra("_id", customerId)
                    .putExtra("myParentActivity", getIntent().getStringExtra("myParentActivity")));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
