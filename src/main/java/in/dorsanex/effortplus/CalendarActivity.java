/*
 * Lists one calendar month of entries. month holds the first day of the shown month. load queries
 * JobsDao from the start of that month to the start of the next and gives the cursor to
 * CalendarAdapter. The previous and next buttons shift month by one and reload, and each resume
 * reloads as well. Each row tags its view with a combined id. onItemClick decodes that id by range
 * to choose the screen to open.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import in.dorsanex.adapter.CalendarAdapter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.WorksDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month of calendar entries (jobs, holidays, special working days, leaves, routes, works and
 * day plans, as the calendar settings show them) in CalendarAdapter. Tapping an entry opens it.
 */
public class CalendarActivity extends ThemedActivity implements View.OnClickListener, CalendarAdapter.OnItemClickListener {
    private CalendarAdapter adapter;
    /**
     * Kept on day 1 so stepping months never clamps. From 31 January, adding a month would give 28
     * or 29 February, and later months would then stay on that shorter day.
     */
    private Calendar month;
    private TextView monthText, emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra("title");
            actionBar.setTitle(title != null ? title : getString(R.string.title_activity_calendar));
        }
        monthText = (TextView) findViewById(R.id.monthTextView);
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.calendar_empty);
        findViewById(R.id.previousMonthButton).setOnClickListener(this);
        findViewById(R.id.nextMonthButton).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.calendarRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CalendarAdapter(this, null);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // Cloned so that moving to the next month leaves month itself unchanged.
        Calendar next = (Calendar) month.clone();
        next.add(Calendar.MONTH, 1);
        monthText.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        Cursor cursor = JobsDao.getInstance(getApplicationContext()).queryCalendarRange(
                DateUtils2.formatDayStart(month, 0), DateUtils2.formatDayStart(next, 0));
        adapter.changeCursor(cursor);
        // A null cursor shows the empty message too.
        emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the next button counts as previous.
        month.add(Calendar.MONTH, v.getId() == R.id.nextMonthButton ? 1 : -1);
        load();
    }

    /** Entry ids carry their type as an offset, as on the agenda. */
    @Override
    public void onItemClick(View view, int position) {
        Object tag = view.getTag(R.id.activity_item_id);
        if (tag == null) {
            return;
        }
        // The tag holds a Long set by the adapter.
        long id = (Long) tag;
        Intent intent;
        // Each type takes its own block of 10^15. For example, 1000000000000042 opens JobActivity
        // with _id 42. Ids between 2×10^15 and 4×10^15 reach the final else and open nothing.
        if (id > 1000000000000000L && id < 2000000000000000L) {
            intent = new Intent(this, JobActivity.class);
            intent.putExtra("_id", id - 1000000000000000L);
        } else if (id > 4000000000000000L && id < 5000000000000000L) {
            intent = new Intent(this, LeaveActivity.class);
            intent.putExtra("_id", id - 4000000000000000L);
        } else if (id > 5000000000000000L && id < 6000000000000000L) {
            intent = new Intent(this, RoutePlanDetailActivity.class);
            intent.putExtra("_id", id - 5000000000000000L);
        } else if (id > 6000000000000000L && id < 7000000000000000L) {
            // A work is opened read-only and needs its spec id, looked up from the work id.
            long workId = id - 6000000000000000L;
            intent = new Intent(this, WorkActivity.class);
            intent.putExtra("editMode", false);
            intent.putExtra("workSpecId", WorksDao.getInstance(getApplicationContext()).getWorkSpecIdOf(workId));
            intent.putExtra("_id", workId);
        } else if (id > 7000000000000000L) {
            long dayPlanId = id - 7000000000000000L;
            // The day plan row is loaded to pass its date along with its id.
            intent = MonthPlansActivity.dayPlanIntent(this, dayPlanId, DayPlannerDao.getInstance(getApplicationContext()).getById(dayPlanId).getDate());
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter's cursor along with the screen.
        adapter.changeCursor(null);
        super.onDestroy();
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
