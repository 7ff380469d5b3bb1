package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LeaveStatusNames;
import in.dorsanex.effortplus.dao.LeaveTypeDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.LeaveRecord;
import in.dorsanex.effortplus.model.LeaveType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One leave. "_id" 0 applies for a new leave of the signed-in employee; any other id shows the
 * stored leave in ViewLeaveFragment, where a manager approves or rejects another employee's
 * pending leave and the employee cancels an own pending one. Status 0 is pending, 1 approved and
 * 2 rejected; every change is marked dirty and goes to the server with the next sync.
 */
public class LeaveActivity extends ThemedActivity implements View.OnClickListener {
    private LeaveDao leaveDao;
    private SettingsCache settings;
    private LeaveRecord leave;
    private List<LeaveType> leaveTypes;
    private Calendar fromDate, toDate;
    private Button fromDateButton, toDateButton;
    private Spinner leaveTypeSpinner, fromHalfDaySpinner, toHalfDaySpinner;
    private DateFormat dateFormat;
    private boolean halfDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_leave);
        }
        leaveDao = LeaveDao.getInstance(getApplicationContext());
        settings = SettingsCache.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        long id = getIntent().getLongExtra("_id", 0L);
        if (id != 0) {
            leave = leaveDao.getLeave(id);
        }
        if (leave == null) {
            showForm();
        }
    }

    /** The leave is shown once started: only then does the fragment it is shown in have its view. */
    @Override
    protected void onStart() {
        super.onStart();
        if (leave != null) {
            showLeave();
        }
    }

    private void showForm() {
        findViewById(R.id.leaveFormLayout).setVisibility(View.VISIBLE);
        leaveTypeSpinner = (Spinner) findViewById(R.id.leaveTypeSpinner);
        fromHalfDaySpinner = (Spinner) findViewById(R.id.fromHalfDaySpinner);
        toHalfDaySpinner = (Spinner) findViewById(R.id.toHalfDaySpinner);
        fromDateButton = (Button) findViewById(R.id.fromDateButton);
        toDateButton = (Button) findViewById(R.id.toDateButton);
        fromDateButton.setOnClickListener(this);
        toDateButton.setOnClickListener(this);
        findViewById(R.id.applyLeaveButton).setOnClickListener(this);
        // Mode 3 applies by half days, as LeavesFragment shows them
        halfDays = settings.getInt("leaveApplyMode", 1) == 3;
        fromHalfDaySpinner.setVisibility(halfDays ? View.VISIBLE : View.GONE);
        toHalfDaySpinner.setVisibility(halfDays ? View.VISIBLE : View.GONE);
        leaveTypes = LeaveTypeDao.getInstance(getApplicationContext()).getLeaveTypes();
        List<String> names = new ArrayList<>();
        if (leaveTypes != null) {
            for (LeaveType type : leaveTypes) {
                names.add(type.getListIdentifier());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leaveTypeSpinner.setAdapter(adapter);
        leaveTypeSpinner.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showLeave() {
        findViewById(R.id.leaveFormLayout).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.leaveViewContainer, new ViewLeaveFragment()).commitNow();
        View view = findViewById(R.id.leaveViewContainer);
        Long myId = settings.getEmployeeId();
        Long employeeId = leave.getEmployeeId() != null && leave.getEmployeeId() != 0 ? leave.getEmployeeId() : myId;
        String employeeName = EmployeeRepository.getInstance(getApplicationContext()).getEmployeeNameById(employeeId);
        ((TextView) view.findViewById(R.id.leaveEmployeeView)).setText(
                settings.getPlainText("label_employee_singular", "Employee") + ": " + (employeeName != null ? employeeName : ""));
        Long typeId = leave.getLeaveTypeId();
        String typeName = typeId != null && typeId != 0 ? EntityStore.getInstance(getApplicationContext()).getListIdentifier(typeId) : null;
        ((TextView) view.findViewById(R.id.leaveTypeView)).setText("Type: " + (!TextUtils.isEmpty(typeName) ? typeName : "Leave"));
        ((TextView) view.findViewById(R.id.leaveDatesView)).setText(
                format(leave.getFromDate(), leave.getFromHalfDay()) + " - " + format(leave.getToDate(), leave.getToHalfDay()));
        int status = leave.getStatus() != null ? leave.getStatus() : 0;
        String statusName = leave.isCancelled() ? "Leave cancelled" : LeaveStatusNames.getInstance(getApplicationContext()).getStatusName(status);
        ((TextView) view.findViewById(R.id.leaveStatusView)).setText("Status: " + (statusName != null ? statusName : statusText(status)));
        boolean pending = status == 0 && !leave.isCancelled() && !Boolean.TRUE.equals(leave.getDeleted());
        boolean own = AppUtils.areEqual(employeeId, myId);
        setAction(R.id.approveLeaveButton, pending && !own);
        setAction(R.id.rejectLeaveButton, pending && !own);
        setAction(R.id.cancelLeaveButton, pending && own);
    }

    private void setAction(int id, boolean visible) {
        View button = findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
    }

    /** The status names come from the server; these stand for a status it has not named. */
    private String statusText(int status) {
        return status == 1 ? "Approved" : status == 2 ? "Rejected" : "Pending";
    }

    private String format(Date date, Integer halfDay) {
        if (date == null) {
            return "";
        }
        String text = dateFormat.format(date);
        if (halfDay != null && halfDay > 0) {
            text += halfDay == 1 ? " first half" : " second half";
        }
        return text;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fromDateButton) {
            pickDate(true);
        } else if (id == R.id.toDateButton) {
            pickDate(false);
        } else if (id == R.id.applyLeaveButton) {
            applyLeave();
        } else if (id == R.id.approveLeaveButton) {
            setStatus(1);
        } else if (id == R.id.rejectLeaveButton) {
            setStatus(2);
        } else if (id == R.id.cancelLeaveButton) {
            leaveDao.markDeleted(leave.getId());
            AppUtils.triggerSync(getApplicationContext(), "LeaveActivity", false);
            finish();
        }
    }

    private void pickDate(final boolean from) {
        Calendar current = from ? fromDate : toDate;
        if (current == null) {
            current = from || fromDate == null ? Calendar.getInstance() : fromDate;
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                setDate(from, year, month, day);
            }
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** From dates start at local midnight, to dates end at 23:59:59, so a leave covers whole days. */
    void setDate(boolean from, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if (from) {
            c.set(year, month, day, 0, 0, 0);
            fromDate = c;
            fromDateButton.setText(getString(R.string.leave_from_date) + ": " + dateFormat.format(c.getTime()));
        } else {
            c.set(year, month, day, 23, 59, 59);
            toDate = c;
            toDateButton.setText(getString(R.string.leave_to_date) + ": " + dateFormat.format(c.getTime()));
        }
    }

    private void applyLeave() {
        if (fromDate == null) {
            Toast.makeText(this, R.string.leave_from_date_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (toDate == null) {
            Toast.makeText(this, R.string.leave_to_date_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (toDate.before(fromDate)) {
            Toast.makeText(this, R.string.leave_dates_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        Long employeeId = settings.getEmployeeId();
        String start = DateUtils2.formatDate(fromDate.getTime());
        String end = DateUtils2.formatDate(toDate.getTime());
        if (leaveDao.countOverlappingLeaves(start, end, 0, String.valueOf(employeeId)) > 0) {
            Toast.makeText(this, R.string.leave_overlaps, Toast.LENGTH_SHORT).show();
            return;
        }
        LeaveRecord record = new LeaveRecord();
        record.setEmployeeId(employeeId);
        record.setFromDate(fromDate.getTime());
        record.setToDate(toDate.getTime());
        int type = leaveTypeSpinner.getSelectedItemPosition();
        record.setLeaveTypeId(leaveTypes != null && type >= 0 && type < leaveTypes.size() ? leaveTypes.get(type).getId() : 0L);
        if (halfDays) {
            record.setFromHalfDay(fromHalfDaySpinner.getSelectedItemPosition());
            record.setToHalfDay(toHalfDaySpinner.getSelectedItemPosition());
        }
        record.setStatus(0);
        record.setDeleted(false);
        record.setDirty(true);
        leaveDao.saveLeave(record, null);
        AppUtils.trackEvent("actionClick", "applyLeave", "From leave", getClass().getSimpleName());
        AppUtils.triggerSync(getApplicationContext(), "LeaveActivity", false);
        Toast.makeText(this, R.string.leave_applied, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** A manager's decision on another employee's pending leave. */
    private void setStatus(int status) {
        leave.setStatus(status);
        leave.setDirty(true);
        leaveDao.saveLeave(leave, null);
        AppUtils.triggerSync(getApplicationContext(), "LeaveActivity", false);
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
