/*
 * Maintains the working_hours table and answers time questions from it through one shared
 * instance. getWorkingHoursForDay and getWorkingHoursSummary read through the CacheManager's
 * getCache database, while deleteAllWorkingHours and insertWorkingHours write through
 * getCacheAlternate. isWithinWorkingHours combines getWorkingHoursForDay with
 * AppUtils.adjustWorkingHour to test the current moment against each interval of today.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkingHoursDao {


    private static WorkingHoursDao instance;
    private Context context;


    private WorkingHoursDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized WorkingHoursDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkingHoursDao(context);
        }
        return instance;
    }


    /**
     * Returns the intervals for one day ordered by start_time, or null when the day has none.
     */
    public List<WorkingHour> getWorkingHoursForDay(int dayOfActivity) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        List<WorkingHour> workingHours = null;


        try {
            c = db.query("working_hours", EffortProvider.WorkingHours.ALL_COLUMNS,
                    "day_of_week = " + dayOfActivity, null, null, null, "start_time");

            final int numWorkingHours = c.getCount();

            if (numWorkingHours > 0) {
                workingHours = new ArrayList<WorkingHour>(numWorkingHours);
            }

            while (c.moveToNext()) {
                WorkingHour workingHour = new WorkingHour();
                workingHour.readFromCursor(c);
                workingHours.add(workingHour);
            }
        } finally {
            if (c != null)
                c.close();
        }

        return workingHours;
    }


    public synchronized void deleteAllWorkingHours() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // A null where clause removes every row in the table.
        db.delete("working_hours", null, null);
    }


    public synchronized void insertWorkingHours(WorkingHour wh) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = wh.toContentValues(null);
        db.insert("working_hours", null, values);
    }


    // Method to retrieve minimum work start time and max work end time for the selected day
    public WorkingHour getWorkingHoursSummary(int day) {
        // Builds one WorkingHour that spans the earliest start and the latest end among the day's
        // rows.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        WorkingHour summary = null;

        try {
            // SQL query to retrieve the minimum and maximum working hours
            c = db.rawQuery("SELECT _ID, DAY_OF_WEEK,TITLE,"
                            + "MIN(start_time) AS start_time,"
                            + "MAX(end_time) AS end_time"
                            + " FROM working_hours"
                            + " WHERE day_of_week= " + day,
                    null);

            // Check if we have results
            if (c != null && c.getCount() > 0) {
                // MIN and MAX without GROUP BY return exactly one row even when the day has no
                // rows, and then the aggregates are NULL. The null checks below keep
                // adjustWorkingHour from running on such a row.
                if (c.moveToNext()) {
                    summary = new WorkingHour();
                    summary.readFromCursor(c);
                    if (summary.getLocalId() != null && summary.getStartTime() != null && summary.getEndTime() != null) {
                        // The return value is not assigned here, so the summary reflects only the
                        // changes adjustWorkingHour makes to the object it is given.
                        AppUtils.adjustWorkingHour(summary);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return summary;
    }


    // Method to check if the current time is between any of the working hour intervals for the current day
    public boolean isWithinWorkingHours() {
        Calendar calendar = Calendar.getInstance();

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the day_of_week values
        // in the table must use the same numbering to match.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        List<WorkingHour> workingHoursList = getWorkingHoursForDay(dayOfWeek);

        if (workingHoursList != null) {
            for (WorkingHour wh : workingHoursList) {
                WorkingHour adjusted = AppUtils.adjustWorkingHour(wh);
                // Both ends are inclusive, and the current time is compared with the adjusted
                // interval, not the stored one.
                if (calendar.getTimeInMillis() >= adjusted.getStartTime().getTime() &&
                        calendar.getTimeInMillis() <= adjusted.getEndTime().getTime()) {
                    return true;
                }
            }
        }
        return false;
    }



}
