/*
 * Shows one job from JobsDao as labelled rows, with a Check in button while the job is not
 * completed. Everything is rebuilt in onResume, so changes show on return. With "_id" 0 it instead
 * starts FollowUpJobActivity for a result, forwarding its own extras. onActivityResult then saves
 * the returned job and makes it the shown one, or deletes the returned draft and closes when the
 * add was cancelled. The job field links these steps: onCreate or onActivityResult sets it, and
 * onResume draws it.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Job;

import java.util.Date;

/**
 * One job (extra "_id"); "_id" 0 adds a job through FollowUpJobActivity and shows the job it returns. Shows the job and lets the
 * employee check in to it, which is stored for sync.
 */
public class JobActivity extends ThemedActivity {
    /** Priority 1..3 as JobsFilterActivity names them. */
    public static final String[] priorityLabels = {"High", "Medium", "Low"};
    /**
     * Request code that lets onActivityResult recognise the answer from FollowUpJobActivity.
     */
    static final int REQUEST_NEW_JOB = 51;
    private Job job;
    private JobsDao jobsDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = getIntent().getLongExtra("_id", 0L);
        setContentView(R.layout.activity_job);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        jobsDao = JobsDao.getInstance(getApplicationContext());
        if (id == 0L) {
            // This runs only on a first start. After a recreation the earlier request is still
            // pending, and launching again would open a second FollowUpJobActivity.
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, FollowUpJobActivity.class).putExtras(getIntent()), REQUEST_NEW_JOB);
            }
            // job stays null here, so onResume draws nothing until onActivityResult supplies a
            // job.
            return;
        }
        job = jobsDao.getJob(id);
        if (job == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (job == null) return;
        // Re-reads the job by its local id, so a check-in or other changes made since the last
        // draw are shown.
        job = jobsDao.getJob(job.getLocalId());
        jobsDao.updateRead(job.getLocalId(), true);
        getSupportActionBar().setTitle(job.getTitle() != null ? job.getTitle() : "Job");
        LinearLayout details = (LinearLayout) findViewById(R.id.jobDetailsLayout);
        // Both layouts are cleared first because onResume runs on every return and after each
        // check-in. Without the clearing, rows and buttons would pile up.
        details.removeAllViews();
        addRow(details, "Title", job.getTitle());
        addRow(details, "Description", job.getDescription());
        addRow(details, "Type", JobTypeStore.getInstance(getApplicationContext()).getTypeName(job.getTypeId()));
        Integer priority = job.getPriority();
        // Priority picks its label by index priority - 1: for example, 2 gives priorityLabels[1],
        // "Medium". A null or out-of-range priority gives null, which addRow skips.
        addRow(details, "Priority", priority != null && priority >= 1 && priority <= 3 ? priorityLabels[priority - 1] : null);
        Date start = job.getStartTime(), end = job.getEndTime();
        addRow(details, "Starts", start == null ? null : AppUtils.getDateTimeFormat(getApplicationContext()).format(start));
        addRow(details, "Ends", end == null ? null : AppUtils.getDateTimeFormat(getApplicationContext()).format(end));
        Customer customer = job.getLocalCustomerId() == null ? null
                : CustomerRepository.getInstance(getApplicationContext()).getCustomer(job.getLocalCustomerId());
        addRow(details, "Customer", customer == null ? null : customer.getName());
        addRow(details, "Phone", job.getPhone());
        LinearLayout actions = (LinearLayout) findViewById(R.id.jobActionsLayout);
        actions.removeAllViews();
        // A null completed flag counts as not completed, so the Check in button is shown.
        if (!Boolean.TRUE.equals(job.getCompleted())) {
            Button checkIn = new Button(this);
            checkIn.setText("Check in");
            applyButtonTextColor(checkIn);
            checkIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the check-in is stored, calling onResume again re-reads the job and
                    // redraws the screen from the stored state.
                    jobsDao.checkIn(job.getLocalId(), null, false);
                    onResume();
                }
            });
            actions.addView(checkIn);
        }
    }

    /** The job FollowUpJobActivity prepared ("followUpJob", "created" true) is stored for sync and shown; a cancelled one is dropped. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_NEW_JOB) return;
        // A job counts as created only when the result carries "created" true. A missing intent, a
        // false flag or a missing job all fall into the cancelled branch.
        Job created = data == null || !data.getBooleanExtra("created", false) ? null : (Job) data.getSerializableExtra("followUpJob");
        if (created == null) {
            // the draft row FollowUpJobActivity saved on opening goes with the cancelled job
            Job draft = data == null ? null : (Job) data.getSerializableExtra("followUpJob");
            // Only a returned draft with a local id has a row to delete.
            if (draft != null && draft.getLocalId() != null) jobsDao.deleteJob(draft.getLocalId(), "Follow-up job cancelled");
            finish();
            return;
        }
        // Clearing temporary and setting dirty before the save makes the stored row a regular job
        // that waits to be sent.
        created.setTemporary(false);
        created.setDirty(true);
        jobsDao.saveJob(created, null);
        // onActivityResult runs before the onResume that follows it, so setting job here lets that
        // onResume draw the new job.
        job = created;
    }

    private void addRow(LinearLayout parent, String label, String value) {
        // A null value leaves no row, so absent fields take no space.
        if (value == null) return;
        TextView view = new TextView(this);
        view.setPadding(0, 8, 0, 8);
        view.setText(label + ": " + value);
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
