/*
 * Lets the user draft a follow-up job by choosing its type, start date and time, and description,
 * then hands the job back to the caller in the result intent. onCreate first resolves the draft.
 * It loads the job by local id, or creates and saves a fresh local job when the id is 0. On a
 * first create only, initializeJob then seeds it from the parent job or from intent extras. The
 * type spinner and the date and time pickers write straight into the shared job field.
 * applyJobTemplate copies the description box and customer details into the job before every
 * return and every state save.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TypeStateMappingDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FollowUpJobActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    Context appContext;

	Context activityContext;

    private Toolbar toolbar;
    private ProgressBar progressSpinner;
	/**
	 * 0 means no draft exists yet, in which case onCreate saves a new local job and stores its id
	 * here.
	 */
	private long localJobId = 0;
	private String jobLabel;
    private SettingsCache settings;
    private JobHistoryDao jobHistoryDao;
    private JobsDao jobsDao;
    private JobTypeStore jobTypeStore;
    private TypeStateMappingDao typeStateMappingDao;
    /**
     * The draft being edited. It is restored from saved state on recreation, otherwise loaded from
     * jobsDao in onCreate.
     */
    private Job job;
    /**
     * This is the parent job from which older values for customer-related fields would be retrieved.
     */
    private Job parentJob;
    private View typeEditLayout;
    private Spinner typeSpinner;
    private IndexedDatePickerDialog datePickerDialog;
    private IndexedTimePickerDialog timePickerDialog;
    private Button startDateButton;
    private Button startTimeButton;
    private Button createButton;
    private Button cancelButton;
    private View descriptionEditLayout;
    private EditText descriptionEditText;
    /**
     * Loaded in onCreate before refreshForm runs. Spinner positions index this list directly
     * because getJobTypeNames builds the adapter from it in the same order.
     */
    private List<JobType> jobTypes;

	/**
	 * Linear scan that returns the first position whose type id matches, or -1 when the list is
	 * null or has no match. For example, ids [4, 7, 9] with 7 give 1.
	 */
	private int findJobTypeIndex(int jobTypeId) {
		if (jobTypes == null) {
			return -1;
		}
		int n = jobTypes.size();
		for (int i = 0; i < n; i++) {
			if (jobTypes.get(i).getId() == jobTypeId) {
				return i;
			}
		}
		return -1;
	}

    /**
     * Both buttons are formatted from the start time alone, using the app's date and time formats.
     * The end time is never shown.
     */
    private void updateDateTimeLabels() {
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
        SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        startDateButton.setText(dateFormat.format(job.getStartTime()));
        startTimeButton.setText(timeFormat.format(job.getStartTime()));
    }

    /**
     * Rebuilds the whole form from the job, including a new spinner adapter. It runs once at the
     * end of onCreate and again after every real type change.
     */
    private void refreshForm() {
		if (job == null) {
            // With no job there is only a toast, and the fields are left as they are.
            Toast.makeText(this, jobLabel + " is no longer available locally.", Toast.LENGTH_LONG).show();
        } else {
            updateDateTimeLabels();
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getJobTypeNames());
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(spinnerArrayAdapter);

			// When the job has no type id, no type is preselected here.
			if (job.getTypeId() != null) {
				int jobTypeIndex = findJobTypeIndex(job.getTypeId());
				// The stored type id is not changed here. If the listener later reports position 0
				// and that type differs, the listener applies it to the job.
				if (jobTypeIndex == -1) {
					Toast.makeText(this,
							jobLabel + " type " + job.getTypeId() + " is no longer available. Picking the first available " + jobLabel.toLowerCase() + " type.",
							Toast.LENGTH_LONG).show();
					typeSpinner.setSelection(0);
				} else {
					typeSpinner.setSelection(jobTypeIndex);
				}

			}
			// The listener acts only when the picked type differs from the job's. Re-selecting the
			// current type during this refresh therefore does not loop back into refreshForm.
			typeSpinner.setOnItemSelectedListener(new JobTypeSelectedListener());
			// The type is locked as soon as the job has any history entries.
			typeSpinner.setEnabled(!jobHistoryDao.hasJobHistories(localJobId));

			// Refilling from the job loses no typing, because applyJobTemplate copies the box into
			// the job before each type-change refresh.
			descriptionEditText.setText(job.getDescription());
        }
	}

	private List<String> getJobTypeNames() {
		if (jobTypes == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (JobType jobType : jobTypes) {
			names.add(jobType.getName());
		}
		return names;
	}

	/**
	 * On a real type change it first saves the typed description and customer fields via
	 * applyJobTemplate, because refreshForm then rewrites the form from the job.
	 */
	private class JobTypeSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
		/**
		 * Listens to selection of a job type and applies it to the job.
		 */
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			if (job == null) {
				return;
			}
			// pos indexes jobTypes directly, since the adapter lists the names in the same order.
			int newJobTypeId = jobTypes.get(pos).getId();
			// A null type id always counts as a change. Otherwise the stored id is unboxed and
			// compared with the picked one.
			if (job.getTypeId() == null
					|| (job.getTypeId() != null && job.getTypeId() != newJobTypeId)) {
				job.setTypeId(newJobTypeId);
                applyJobTemplate();
				refreshForm();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			// do nothing
		}
	}

	/**
	 * Copies the description box into the job first so later refreshes keep it. It then resolves
	 * the customer, preferring the parent job's customer over the job's own. For example, with no
	 * parent customer and a job customer id of 12, it looks up 12. If the repository returns
	 * nothing, the job's customer id is set to null.
	 */
	private void applyJobTemplate() {
        job.setDescription(AppUtils.getText(descriptionEditText));
        CustomerRepository customerRepo = CustomerRepository.getInstance(getApplicationContext());
        Customer customer = null;
		if (parentJob != null && parentJob.getCustomerId() != null) {
			customer = customerRepo.getCustomer(parentJob.getCustomerId());
		} else if (job.getCustomerId() != null) {
            customer = customerRepo.getCustomer(job.getCustomerId());
        }
        if (customer != null) {
            job.setCustomerId(customer.getLocalId());
			job.setCustomerStreet(customer.getStreet());
            job.setCustomerArea(customer.getArea());
            job.setCustomerName(customer.getName());
            job.setCustomerPincode(customer.getPinCode());
            job.setCustomerState(customer.getState());
            job.setCustomerCity(customer.getCity());
            job.setCustomerLandmark(customer.getLandmark());
            job.setCustomerCountry(customer.getCountry());
            // Marks the customer fields as filled from the customer record, after address and name
            // are copied and before the coordinates.
            job.setCustomerFilled(true);
            job.setCustomerLatitude(customer.getLatitude());
            job.setCustomerLongitude(customer.getLongitude());
        } else {
            // The cast picks the Long overload of setCustomerId so null can be passed.
            job.setCustomerId((Long) null);
        }
    }

	/**
	 * After clear(), only hour and minute are set back, so seconds and milliseconds are zero and
	 * the date falls to the calendar's cleared default. For example, 14:37:52 becomes 14:37:00.
	 */
	private static Date getCurrentTime() {
		Calendar c = Calendar.getInstance();
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		int currentMinute = c.get(Calendar.MINUTE);
		c.clear();
		c.set(Calendar.HOUR_OF_DAY, currentHour);
		c.set(Calendar.MINUTE, currentMinute);
		return c.getTime();
	}

    /**
     * End is start plus one hour, for example 10:15 to 11:15. A start at 23:30 moves the end to
     * the next day.
     */
    void setEndTimeOneHourAfterStart() {
		Calendar c = Calendar.getInstance();
		c.setTime(job.getStartTime());
		c.add(Calendar.HOUR_OF_DAY, 1);
		job.setEndTime(c.getTime());
	}

    /**
     * The job is still returned, with "created" false and RESULT_OK. The caller tells create from
     * cancel by the extra, not by the result code.
     */
    void returnWithoutCreating() {
        applyJobTemplate();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("created", false);
		returnIntent.putExtra("followUpJob", job);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * With a parent job, the start and end times keep the defaults set when the draft was created.
	 * Without one, a missing "customer" extra keeps the job's customer id.
	 */
	void initializeJob() {
		// Initialize type, title and parent from the parent job, or type, customer and times from the intent
		if (parentJob != null) {
			// Uses the follow-up type configured on the parent's job type, not the parent's own
			// type.
			job.setTypeId(jobTypeStore.getJobType(parentJob.getTypeId()).getFollowUpTypeId());
			job.setTitle(parentJob.getTitle());
            job.setParentLocalId(parentJob.getLocalId());
		} else {
			// Falls back to the store's default type when the intent has no "jobType" extra.
			job.setTypeId(getIntent().getIntExtra("jobType", jobTypeStore.getDefaultTypeId()));
			if (getIntent().hasExtra("customer")) {
				// The 0 default is never used because hasExtra is checked first.
				job.setCustomerId(getIntent().getLongExtra("customer", 0));
			}
			String startDate = getIntent().getStringExtra("date");
			if (!TextUtils.isEmpty(startDate)) {
				// The button shows the raw extra for now. refreshForm at the end of onCreate
				// reformats it from the parsed start time.
				job.setStartTime(AppUtils.parseDate(startDate));
				startDateButton.setText(startDate);
			}
			Date currentTime = getCurrentTime();
			String timeString = new SimpleDateFormat("HH:mm").format(currentTime);
			// Reads the hour and minute back out of the "HH:mm" string, for example "09:05" gives
			// 9 and 5.
			int currentHour = Integer.parseInt(timeString.substring(0, 2));
			int currentMinute = Integer.parseInt(timeString.substring(3, 5));
			SimpleDateFormat timeFormat = AppUtils.getTimeFormat(this);
			startTimeButton.setText(timeFormat.format(AppUtils.buildTime(currentHour, currentMinute)));
			// Keeps the start's date and replaces its time with the current hour and minute at
			// zero seconds. For example, a start on the 3rd at 10:00 and a current time of 14:37
			// give the 3rd at 14:37:00.
			Calendar c = Calendar.getInstance();
			c.setTime(job.getStartTime());
			c.set(Calendar.HOUR_OF_DAY, currentHour);
			c.set(Calendar.MINUTE, currentMinute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			job.setStartTime(c.getTime());
			// This overwrites the default end time set when the draft was created.
			setEndTimeOneHourAfterStart();
			job.setTitle(getIntent().getStringExtra("title"));
			// The box only displays the extra here. applyJobTemplate copies it into the job later.
			descriptionEditText.setText(getIntent().getStringExtra("description"));
		}
	}

    @Override
    public void onBackPressed() {
        // returnWithoutCreating sets the result and finishes before super handles back.
        returnWithoutCreating();
        super.onBackPressed();
    }

    public void onCancelFollowupJobButtonClick(View src) {
		// Same action as hardware back button
        returnWithoutCreating();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound before initializeJob runs, since it writes to the date and time
        // buttons and the description box.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followup_job);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
		activityContext = this;
		this.appContext = getApplicationContext();

		EffortApplication.setCurrentScreen(null);
		settings = SettingsCache.getInstance(getApplicationContext());
		jobsDao = JobsDao.getInstance(getApplicationContext());
        jobTypeStore = JobTypeStore.getInstance(getApplicationContext());
        typeStateMappingDao = TypeStateMappingDao.getInstance(getApplicationContext());
        jobHistoryDao = JobHistoryDao.getInstance(getApplicationContext());
		jobLabel = settings.getPlainText("label_job_singular", "Job");
		typeEditLayout = (View) findViewById(R.id.typeEditLayout);
		typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		AppUtils.setupField(typeEditLayout, typeSpinner, appContext);
		startDateButton = (Button) findViewById(R.id.startDateButton);
		applyButtonTextColor(startDateButton);
		startTimeButton = (Button) findViewById(R.id.startTimeButton);
		applyButtonTextColor(startTimeButton);
        createButton = (Button) findViewById(R.id.createFollowupJobButton);
        applyButtonTextColor(createButton);
        cancelButton = (Button) findViewById(R.id.cancelFollowupJobButton);
        applyButtonTextColor(cancelButton);
        descriptionEditLayout = (View) findViewById(R.id.descriptionEditLayout);
		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		AppUtils.setupField(descriptionEditLayout, descriptionEditText, appContext);
		AppUtils.setupEditText(descriptionEditText, appContext);

		// A first launch takes the id and parent from the intent. A recreation also restores the
		// edited job, so it is not reloaded below.
		if (savedInstanceState == null) {
			localJobId = getIntent().getLongExtra("_id", 0);
			parentJob = (Job) getIntent().getSerializableExtra("parentJob");
		} else {
			localJobId = savedInstanceState.getLong("localJobId");
			parentJob = (Job) savedInstanceState.getSerializable("parentJob");
			job = (Job) savedInstanceState.getSerializable("currentJob");
		}

		if (localJobId == 0) {
			// This local variable shadows the field. The saved draft reaches the field only
			// through jobsDao.getJob below, using the id saveJob assigned.
			Job job = new Job();
			job.setLocal(true);
			job.setTypeId(jobTypeStore.getDefaultTypeId());
			job.setJobStateId(typeStateMappingDao.getInitialStatusId(jobTypeStore.getDefaultTypeId()));
			job.setStatus(Job.DEFAULT_STATUS);
			job.setStartTime(AppUtils.getDefaultStartTime());
			job.setEndTime(AppUtils.getDefaultEndTime());
			job.setEditable(true);
			job.setCompleted(false);
			job.setApproved(false);
			job.setDirty(true);
			job.setDeletable(true);
			long localAssignedById;
			// A nonzero "localCustomerId" extra becomes the draft's customer.
			localAssignedById = getIntent().getLongExtra("localCustomerId", 0);
			if(localAssignedById != 0) {
				long localCustomerId = localAssignedById;
				job.setCustomerId(localCustomerId);
			}
			String employeeId = settings.getString("employeeId");
			if (!TextUtils.isEmpty(employeeId)) {
				// The employeeId setting is parsed as a long. A value that is not a number throws
				// NumberFormatException.
				localAssignedById = Long.parseLong(employeeId);
				job.setEmployeeId(localAssignedById);
			}
			jobsDao.saveJob(job, null);
			localJobId = job.getLocalId();
		}
		// The field is still null on a first create, or when restored state had no "currentJob".
		if (job == null) {
			job = jobsDao.getJob(localJobId);
		}

		// Must be loaded before refreshForm, which builds the spinner and looks up type positions
		// from this list.
		jobTypes = jobTypeStore.getJobTypes();
		ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setTitle(getString(R.string.followUpJobActivityTitle) + " " + jobLabel.toLowerCase());
        actionBar.setDisplayHomeAsUpEnabled(true);
		// This runs only on the first create. After recreation the restored job keeps its edits.
		if (savedInstanceState == null) {
			initializeJob();
		}
		refreshForm();
	}

    public void onCreateFollowupJobButtonClick(View view) {
        AppUtils.trackEvent("actionClick", "viewEmployeeChat", "From follow up job", getClass().getSimpleName());
		// Collects the form's edits first. The "description" extra is then appended after a space,
		// or used alone when the job's description is empty.
		applyJobTemplate();
		String description = getIntent().getStringExtra("description");
		if (!TextUtils.isEmpty(description)) {
			if (!TextUtils.isEmpty(job.getDescription())) {
				job.setDescription(job.getDescription() + " " + getIntent().getStringExtra("description"));
			}
			else {
				job.setDescription(getIntent().getStringExtra("description"));
			}
		}
        Intent returnIntent = new Intent();
        returnIntent.putExtra("created", true);
        returnIntent.putExtra("followUpJob", job);
        // Passes the caller's "canFormWorkFlowStatus" and "form" extras back unchanged, with false
        // as the default for the flag.
        returnIntent.putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false));
        returnIntent.putExtra("form", getIntent().getSerializableExtra("form"));
        setResult(RESULT_OK, returnIntent);
        finish();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only the start date picker is handled. The old duration is measured before the start
		// changes. If the new start falls after the end, the end becomes the new start plus that
		// duration. For example, a job from the 3rd 10:00 to 11:00, moved to the 5th, ends on the
		// 5th at 11:00. An earlier date leaves the end alone.
		if (datePickerDialog.getPickerIndex() == R.id.startDateButton) {
			long elapsed = job.getEndTime().getTime() - job.getStartTime().getTime();
			Date date = job.getStartTime();
			Calendar dateWasCalendar = Calendar.getInstance();
			dateWasCalendar.setTime(date);
			dateWasCalendar.set(Calendar.YEAR, year);
			dateWasCalendar.set(Calendar.MONTH, month);
			dateWasCalendar.set(Calendar.DAY_OF_MONTH, day);
			job.setStartTime(dateWasCalendar.getTime());
			if (job.getStartTime().compareTo(job.getEndTime()) > 0) {
				dateWasCalendar.add(Calendar.MILLISECOND, (int) elapsed);
				job.setEndTime(dateWasCalendar.getTime());
			}
		}
		updateDateTimeLabels();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar Up arrow returns without creating, the same as cancel.
		case android.R.id.home:
            returnWithoutCreating();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onActivityResumed(this);
		EffortApplication.activityResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("localJobId", localJobId);
		// The description box is copied into the job before it is serialized, so typed text
		// survives recreation.
		applyJobTemplate();
		outState.putSerializable("currentJob", job);
		outState.putSerializable("parentJob", parentJob);
	}

	public void onStartDateButtonClick(View v) {
		Calendar c = Calendar.getInstance();
		c.setTime(job.getStartTime());
		// The dialog opens on the current start. The button id passed as the picker index tells
		// onDateSet which field was picked.
		datePickerDialog = new IndexedDatePickerDialog(R.id.startDateButton, this, this, c);
		datePickerDialog.show();
	}

	public void onStartTimeButtonClick(View v) {
		Calendar c = Calendar.getInstance();
		c.setTime(job.getStartTime());
		timePickerDialog = new IndexedTimePickerDialog(R.id.startTimeButton, this, this, c);
		timePickerDialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Seconds and milliseconds are zeroed. Unlike onDateSet, this check uses >=, so a start
		// equal to the end also shifts the end. For example, a job from 10:00 to 11:00 given a
		// start of 11:30 ends at 12:30.
		if (timePickerDialog.getPickerIndex() == R.id.startTimeButton) {
			long elapsed = job.getEndTime().getTime() - job.getStartTime().getTime();
			Date date = job.getStartTime();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			job.setStartTime(c.getTime());
			if (job.getStartTime().compareTo(job.getEndTime()) >= 0) {
				c.add(Calendar.MILLISECOND, (int) elapsed);
				job.setEndTime(c.getTime());
			}
		}
		updateDateTimeLabels();
	}
}
