package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.model.DayPlanner;

import java.util.Calendar;
import java.util.Date;

/**
 * Day plans by date: pick a day, then open its plan (MonthPlansActivity lists the plan's
 * customers) or make a new, empty one for that day, to be filled there and sent with the next
 * sync.
 */
public class DayPlansCalendarActivity extends ThemedActivity implements CalendarView.OnDateChangeListener, View.OnClickListener {
    private DayPlannerDao dayPlannerDao;
    private Button dayPlanButton;
    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_plans_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra("title");
            actionBar.setTitle(title != null ? title : getString(R.string.title_activity_day_plans_calendar));
        }
        dayPlannerDao = DayPlannerDao.getInstance(getApplicationContext());
        dayPlanButton = (Button) findViewById(R.id.dayPlanButton);
        dayPlanButton.setOnClickListener(this);
        ((CalendarView) findViewById(R.id.dayPlansCalendarView)).setOnDateChangeListener(this);
        selectedDate = AppUtils.formatDate(new Date());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButton();
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth);
        selectDate(c.getTime());
    }

    /** The day plans are keyed by the local day ("yyyy-MM-dd"). */
    void selectDate(Date date) {
        selectedDate = AppUtils.formatDate(date);
        updateButton();
    }

    private void updateButton() {
        dayPlanButton.setText(dayPlannerDao.existsOnDate(selectedDate) ? R.string.day_plan_open : R.string.day_plan_new);
    }

    @Override
    public void onClick(View v) {
        Long id;
        if (dayPlannerDao.existsOnDate(selectedDate)) {
            id = dayPlannerDao.getLatestIdByDate(selectedDate);
        } else {
            DayPlanner dayPlanner = new DayPlanner();
            dayPlanner.setDate(selectedDate);
            dayPlanner.setDeleted(false);
            dayPlanner.setDirty(true);
            dayPlannerDao.saveOrUpdate(dayPlanner, null);
            id = dayPlanner.getLocalId();
        }
        startActivity(MonthPlansActivity.dayPlanIntent(this, id, selectedDate));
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
