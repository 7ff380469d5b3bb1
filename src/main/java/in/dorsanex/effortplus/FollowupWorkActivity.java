package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpec;

import java.util.Date;

/**
 * Creates the follow-up work of a saved form (extras "workSpecId", "parentLocalWorkId",
 * "parentActionSpecId", "form", "canFormWorkFlowStatus"): the work spec's form is filled, the work is
 * stored linked to its parent and handed back as "followUpWork" ("created" false: the caller's form
 * itself is not replaced).
 */
public class FollowupWorkActivity extends ThemedActivity {
    static final int REQUEST_WORK_FORM = 31;
    private Work work;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        WorkSpec spec = WorkSpecDao.getInstance(getApplicationContext()).getById(getIntent().getLongExtra("workSpecId", 0L));
        Long formSpecId = spec == null ? null : FormSpecDao.getInstance(getApplicationContext()).findActiveIdByUniqueId(spec.getFormSpecUniqueId());
        if (formSpecId == null) {
            Toast.makeText(this, "The form of the follow-up work is not available", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, new Intent().putExtra("created", false));
            finish();
            return;
        }
        startActivityForResult(AdvancedFormActivity.workFormIntent(this, formSpecId, FormHost.FormSource.FILL_ACTION_FORM, 0L),
                REQUEST_WORK_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        long localFormId = data == null ? 0L : data.getLongExtra("localFormId", 0L);
        if (requestCode != REQUEST_WORK_FORM || resultCode != RESULT_OK || localFormId == 0L) {
            setResult(RESULT_CANCELED, new Intent().putExtra("created", false));
            finish();
            return;
        }
        Date now = new Date();
        work = new Work();
        work.setWorkSpecId(getIntent().getLongExtra("workSpecId", 0L));
        work.setLocalFormId(localFormId);
        long parentId = getIntent().getLongExtra("parentLocalWorkId", 0L);
        if (parentId != 0L) work.setParentLocalWorkId(parentId);
        long parentActionSpecId = getIntent().getLongExtra("parentActionSpecId", 0L);
        if (parentActionSpecId != 0L) work.setParentActionSpecId(parentActionSpecId);
        work.setCreatedTime(now);
        work.setLocalCreationTime(now);
        work.setRead(true);
        work.setTemporary(false);
        save();
    }

    /** Stores the follow-up work (dirty, for sync) and returns it to the caller. */
    public void save() {
        if (work == null) return;
        work.setDirty(true);
        work.setLocalModifiedTime(new Date());
        WorksDao dao = WorksDao.getInstance(getApplicationContext());
        dao.save(work, null, false);
        Work stored = dao.getWorkByLocalFormId(work.getLocalFormId());
        setResult(RESULT_OK, new Intent().putExtra("created", false).putExtra("followUpWork", stored != null ? stored : work)
                .putExtra("followUpWorkStatusId", 0L)
                .putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false)));
        finish();
    }
}
