package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.model.FilterCriteria;

import java.util.ArrayList;

/**
 * The submitted forms of one form template (all its versions), narrowed by the caller's filter
 * criteria. PICK returns the tapped form as "localFormId"; VIEW opens it.
 */
public class FormsActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
    public enum FormsMode { PICK, VIEW }

    private static final String EXTRA_FORM_SPEC_ID = "forms_form_spec_id";
    private static final String EXTRA_MODE = "forms_mode";
    private static final String EXTRA_CUSTOMER_ID = "forms_local_customer_id";
    private static final String EXTRA_SELECTED_FORM_ID = "forms_selected_form_id";
    private static final String EXTRA_FILTERS = "forms_filter_criterias";
    private SimpleCursorAdapter adapter;

    public static Intent createIntent(Context context, Long formSpecId, FormsMode mode, Long localCustomerId,
                                      Long selectedFormId, Bundle extras, ArrayList<FilterCriteria> filterCriterias) {
        Intent intent = new Intent(context, FormsActivity.class);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra(EXTRA_FORM_SPEC_ID, formSpecId);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_CUSTOMER_ID, localCustomerId);
        intent.putExtra(EXTRA_SELECTED_FORM_ID, selectedFormId);
        intent.putExtra(EXTRA_FILTERS, filterCriterias);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        long formSpecId = getFormSpecId();
        String title = FormSpecDao.getInstance(getApplicationContext()).getTitleForId(formSpecId);
        getSupportActionBar().setTitle(getMode() == FormsMode.PICK ? "Pick " + title : title);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"identifier", "filled_by_name"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    private long getFormSpecId() {
        Object id = getIntent().getSerializableExtra(EXTRA_FORM_SPEC_ID);
        return id == null ? 0L : (Long) id;
    }

    private FormsMode getMode() {
        FormsMode mode = (FormsMode) getIntent().getSerializableExtra(EXTRA_MODE);
        return mode == null ? FormsMode.VIEW : mode;
    }

    @Override
    protected void onResume() {
        super.onResume();
        @SuppressWarnings("unchecked")
        ArrayList<FilterCriteria> filters = (ArrayList<FilterCriteria>) getIntent().getSerializableExtra(EXTRA_FILTERS);
        String filterQuery = FormDao.getInstance(getApplicationContext()).buildFieldQuery(filters, null);
        String sql = "SELECT forms._id, COALESCE(forms.form_identifier, form_specs.title) AS identifier, forms.filled_by_name"
                + " FROM forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
                + " WHERE forms.form_spec_unique_id = (SELECT unique_id FROM form_specs WHERE _id = ?)"
                + " AND forms.temporary = 'false' AND (forms.draft = 'false' OR forms.draft IS NULL)"
                + " AND (forms.deleted != 'true' OR forms.deleted IS NULL)"
                + (TextUtils.isEmpty(filterQuery) ? "" : " AND forms._id IN (" + filterQuery + ")")
                + " ORDER BY forms.remote_modification_time DESC, forms.local_modification_time DESC";
        adapter.changeCursor(CacheManager.getInstance(getApplicationContext()).getCache()
                .rawQuery(sql, new String[]{String.valueOf(getFormSpecId())}));
        Object selected = getIntent().getSerializableExtra(EXTRA_SELECTED_FORM_ID);
        ListView list = (ListView) findViewById(android.R.id.list);
        for (int i = 0; selected != null && i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == (Long) selected) list.setSelection(i);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long localFormId) {
        if (getMode() == FormsMode.PICK) {
            setResult(RESULT_OK, new Intent().putExtra("localFormId", localFormId));
            finish();
            return;
        }
        Long customerId = (Long) getIntent().getSerializableExtra(EXTRA_CUSTOMER_ID);
        startActivity(customerId == null
                ? AdvancedFormActivity.createFormIntent(this, localFormId, FormHost.FormMode.VIEW)
                : AdvancedFormActivity.createFormIntentWithCustomer(this, localFormId, FormHost.FormMode.VIEW,
                FormHost.FormSource.OPEN_FORM, customerId, false));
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
