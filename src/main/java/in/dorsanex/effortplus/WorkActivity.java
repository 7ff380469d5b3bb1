package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;

import java.util.Date;

/**
 * One work: extras "_id" (0 with "editMode" adds a new work of "workSpecId" through the work spec's
 * form), or action "action_search_by_remote_work_id" with "remote_id". Shows the work's field values,
 * the actions it allows (each fills the action's form) and the actions done so far.
 */
public class WorkActivity extends ThemedActivity {
    public static final okhttp3.MediaType jsonMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
    static final int REQUEST_NEW_WORK = 21, REQUEST_ACTION_FORM = 22;
    private Long workSpecId;
    private Work work;
    private WorksDao worksDao;
    private String uniqueKey;

    public static Intent actionIntent(Context context, WorkActionSpec actionSpec, Long localWorkId) {
        return AdvancedFormActivity.actionFormWithReuseIntent(context,
                WorksDao.getInstance(context).getFormSpecIdForActionSpec(actionSpec.getId()), actionSpec.getId(), localWorkId, null);
    }

    /** Records a filled action form (result of actionIntent) as the work's new status, dirty for sync. */
    public static void recordAction(Context context, Intent data) {
        long localFormId = data.getLongExtra("localFormId", 0L), localWorkId = data.getLongExtra("localWorkId", 0L);
        long actionSpecId = data.getLongExtra("action_spec_id", 0L);
        WorksDao dao = WorksDao.getInstance(context);
        Work work = localWorkId == 0 ? null : dao.loadWork(localWorkId);
        if (work == null || localFormId == 0) return;
        Date now = new Date();
        WorkStatusDto status = new WorkStatusDto();
        status.setLocalWorkId(localWorkId);
        status.setLocalFormId(localFormId);
        status.setWorkSpecId(work.getWorkSpecId());
        status.setActionSpecId(actionSpecId);
        status.setCompleted(true);
        status.setCompletionTime(now);
        status.setDirty(true);
        status.setTemporary(false);
        status.setLocalCreationTime(now);
        status.setLocalModificationTime(now);
        WorkStatusDao.getInstance(context).save(status, null);
        work.setPreviousActionSpecId(actionSpecId);
        work.setDirty(true);
        work.setLocalModifiedTime(now);
        dao.save(work, null, false);
    }

    /** An action form (FILL_ACTION_FORM) leaves turning sync back on to its caller once its result is stored. */
    static void syncAfterActionForm(Context context) {
        SyncService.syncEnabled = true;
        AppUtils.triggerSync(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        worksDao = WorksDao.getInstance(getApplicationContext());
        long id = getIntent().getLongExtra("_id", 0L);
        if ("action_search_by_remote_work_id".equals(getIntent().getAction())) {
            Long localId = worksDao.getLocalIdNew(getIntent().getLongExtra("remote_id", 0L));
            id = localId == null ? 0L : localId;
            if (id == 0L) {
                Toast.makeText(this, "This work is not available on the device yet. Please sync.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        workSpecId = getIntent().getLongExtra("workSpecId", 0L);
        if (id == 0L && savedInstanceState != null) id = savedInstanceState.getLong("workLocalId", 0L);
        if (id == 0L) {
            if (savedInstanceState == null) startNewWork();
            return;
        }
        work = worksDao.loadWork(id);
        if (work == null) {
            finish();
            return;
        }
        workSpecId = work.getWorkSpecId();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (work != null && work.getLocalId() != null) outState.putLong("workLocalId", work.getLocalId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (work != null) showWork();
    }

    private void startNewWork() {
        WorkSpec spec = WorkSpecDao.getInstance(getApplicationContext()).getById(workSpecId);
        Long formSpecId = spec == null ? null : FormSpecDao.getInstance(getApplicationContext()).findActiveIdByUniqueId(spec.getFormSpecUniqueId());
        if (formSpecId == null) {
            Toast.makeText(this, "The form of this work type is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startActivityForResult(AdvancedFormActivity.workFormIntent(this, formSpecId, FormHost.FormSource.FILL_ACTION_FORM, 0L),
                REQUEST_NEW_WORK);
    }

    public void setUniqueKey(String key) {
        uniqueKey = key;
        if (work != null) work.setWorkFieldsUniqueConfigurationId(key);
    }

    /** Stores the work as changed (for sync) and closes with the request code as result. */
    public void save(int requestCode, String key) {
        if (work == null) return;
        if (!TextUtils.isEmpty(key)) setUniqueKey(key);
        work.setDirty(true);
        work.setLocalModifiedTime(new Date());
        worksDao.save(work, null, false);
        setResult(RESULT_OK, new Intent().putExtra("_id", work.getLocalId()).putExtra("requestCode", requestCode));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NEW_WORK) {
            long localFormId = data == null ? 0L : data.getLongExtra("localFormId", 0L);
            if (resultCode != RESULT_OK || localFormId == 0L) {
                finish();
                return;
            }
            Date now = new Date();
            work = new Work();
            work.setWorkSpecId(workSpecId);
            work.setLocalFormId(localFormId);
            work.setCreatedTime(now);
            work.setLocalCreationTime(now);
            work.setLocalModifiedTime(now);
            work.setRead(true);
            work.setTemporary(false);
            work.setDirty(true);
            work.setWorkFieldsUniqueConfigurationId(uniqueKey);
            worksDao.save(work, null, false);
            work = worksDao.getWorkByLocalFormId(localFormId);
            syncAfterActionForm(getApplicationContext());
            if (work == null) finish();
        } else if (requestCode == REQUEST_ACTION_FORM && resultCode == RESULT_OK && data != null) {
            recordAction(getApplicationContext(), data);
            work = worksDao.loadWork(work.getLocalId());
            syncAfterActionForm(getApplicationContext());
        }
    }

    private void showWork() {
        WorkSpec spec = WorkSpecDao.getInstance(getApplicationContext()).getById(workSpecId);
        getSupportActionBar().setTitle(spec != null ? spec.getName() : "Work");
        worksDao.setRead(work.getLocalId(), true);
        LinearLayout details = (LinearLayout) findViewById(R.id.workDetailsLayout);
        details.removeAllViews();
        DatabaseWrapper db = CacheManager.getInstance(getApplicationContext()).getCache();
        Cursor c = db.rawQuery("SELECT fs.label, COALESCE(f.local_value, f.remote_value) FROM fields f JOIN field_specs fs"
                + " ON fs._id = f.field_spec_id WHERE f.local_form_id = ? ORDER BY fs.display_order", new String[]{String.valueOf(work.getLocalFormId())});
        try {
            while (c.moveToNext()) addRow(details, c.getString(0), c.getString(1));
        } finally {
            c.close();
        }
        LinearLayout actions = (LinearLayout) findViewById(R.id.workActionsLayout);
        actions.removeAllViews();
        for (final WorkActionSpec actionSpec : WorkActionSpecDao.getInstance(getApplicationContext()).getSpecListByWorkSpec(workSpecId)) {
            if (!worksDao.isVisibleTo(actionSpec, work)) continue;
            Button button = new Button(this);
            button.setText(actionSpec.getName());
            applyButtonTextColor(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(actionIntent(WorkActivity.this, actionSpec, work.getLocalId()), REQUEST_ACTION_FORM);
                }
            });
            actions.addView(button);
        }
        LinearLayout history = (LinearLayout) findViewById(R.id.workHistoryLayout);
        history.removeAllViews();
        c = db.rawQuery("SELECT action_spec_id, COALESCE(completion_time, local_created_time) FROM work_statuses"
                + " WHERE local_work_id = ? ORDER BY _id DESC", new String[]{String.valueOf(work.getLocalId())});
        try {
            while (c.moveToNext()) {
                WorkActionSpec actionSpec = c.isNull(0) ? null : WorkActionSpecDao.getInstance(getApplicationContext()).getWorkActionSpec(c.getLong(0));
                addRow(history, actionSpec != null ? actionSpec.getName() : "Action", c.getString(1));
            }
        } finally {
            c.close();
        }
    }

    private void addRow(LinearLayout parent, String label, String value) {
        TextView view = new TextView(this);
        view.setPadding(0, 8, 0, 8);
        view.setText((label == null ? "" : label) + ": " + (value == null ? "" : value));
        parent.addView(view);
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
