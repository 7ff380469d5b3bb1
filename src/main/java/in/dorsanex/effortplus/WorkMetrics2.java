/*
 * Counts the works of each work spec by status for a dashboard. For every spec it runs one grouped
 * SQL query over that spec's work form fields view, filtered by WorksDao. The query labels each
 * row with a metric name and counts rows per label; readCursor copies those counts into fields and
 * derives touched and assigned. The recent-days window is a static field set by loadForForms and
 * read when the column list is built, so every caller shares it.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkMetrics2 {

    /**
     * Shared by all instances; loadForForms overwrites it before each batch of queries.
     */
    private static int recentDays = 7;

    // Built on each query so the current recentDays is used
    private static String[] metricColumns() {
        // Rows with both starts and ends are works, the rest are leads. A work takes the first
        // match of completed, rejected, past its end, starting after today, starting today, else
        // inComplete. A lead is completed, rejected, never acted on, acted on within the window,
        // else unTouched. Example: with recentDays 7, a lead last acted on 3 days ago is 'touched'
        // and one acted on 10 days ago is 'unTouched'.
        return new String[]{
            "CASE WHEN" +
                    " starts IS NOT NULL AND ends IS NOT NULL " +
                    "THEN" +
                    " (CASE WHEN completed IS NOT NULL AND completed = 'true' THEN 'completedWorks'" +
                    " WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejectedWorks'" +
                    " WHEN ends IS NOT NULL AND " +
                    " datetime() > ends THEN 'overdue'" +
                    " WHEN date(starts) > date('now') THEN 'futureWork'" +
                    " WHEN date(starts) = date('now') THEN 'toDay'" +
                    " ELSE 'inComplete' END)" +
                    " ELSE" +
                    " (CASE WHEN completed IS NOT NULL AND completed = 'true' THEN 'completedLeads'" +
                    " WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejectedLeads'" +
                    " WHEN last_work_action_performed_time IS NULL THEN 'unTouched'" +
                    " WHEN date(last_work_action_performed_time) > " +
                    " date('now', '-" + WorkMetrics2.recentDays + " days') THEN 'touched'" +
                    " ELSE 'unTouched' END) END " +
                    " AS metrics ",  // metrics
            " count(*) AS count "  // count of metric
        };
    }

    private Long workSpecId;
    private String workSpecTitle;

    private int todayAssigned;
    private int inComplete;

    /**
     * assigned is derived in readCursor, not read from the query.
     */
    private int assigned;
    private int touched;
    private int notTouched;

    private int completedWorks;
    private int rejectedWorks;

    private int completedLeads;
    private int rejectedLeads;

    private int overdue;
    private int futureWork;

    private WorkMetrics2() {}


    public static List<WorkMetrics2> loadForForms(
            Context context, List<WorkSpec> workSpecs, int recentDays) {

        // A null or empty spec list gives null, not an empty list.
        if(workSpecs == null || workSpecs.isEmpty()) return null;

        // Set before any query so that metricColumns embeds this window.
        WorkMetrics2.recentDays = recentDays;

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String employeeId = SettingsCache.getInstance(context).getString("employeeUnderId");

        List<WorkMetrics2> metricsForAllWorkSpecs = new ArrayList<>(workSpecs.size());

        WorksDao workStore = WorksDao.getInstance(context);

        for(WorkSpec workSpec: workSpecs) {

            // Each spec gets its own view query, scoped to the employee id stored in settings
            // under "employeeUnderId".
            String query = DatabaseMigrator.getWorkFormFieldsViewQuery(workSpec.getId(), employeeId);

            // Obtain filter for current query
            String selection = workStore.buildWorksFilter(workSpec.getId(), true);

            // Where the real query happens
            Cursor cursor = db.query(
                    "(" + query +") AS work_form_fields_view",
                    metricColumns(), selection,null, "1", null,
                    null, null);

            // The query groups by its first result column, so each metric label yields one row
            // with its count; labels with no rows leave their fields at zero.
            WorkMetrics2 workMetric = new WorkMetrics2();

            // A null cursor leaves every count at zero, since readCursor returns without reading.
            workMetric.readCursor(cursor);

            if (cursor != null) {
                cursor.close();
            }

            workMetric.setWorkSpecId(workSpec.getId());
            workMetric.setWorkSpecTitle(workSpec.getName());

            metricsForAllWorkSpecs.add(workMetric);
        }

        return metricsForAllWorkSpecs;
    }


    /**
     * Copies the count for each label and then folds completed leads into touched. Example:
     * touched 4, unTouched 3, completedLeads 2 and rejectedLeads 1 give touched 6 and assigned 10;
     * completed and rejected works are not part of assigned.
     */
    private void readCursor(Cursor cursor) {

        if (cursor == null) return;

        while (cursor.moveToNext()) {

            // Column 0 holds the metric label and column 1 its count; every branch of the CASE
            // yields a label, and labels not listed here are skipped.
            switch (cursor.getString(0)) {

                case "toDay":

                    todayAssigned = cursor.getInt(1);

                    break;

                case "inComplete":

                    inComplete = cursor.getInt(1);

                    break;

                case "futureWork":

                    futureWork = cursor.getInt(1);

                    break;

                case "completedWorks":

                    completedWorks = cursor.getInt(1);

                    break;

                case "rejectedWorks":

                    rejectedWorks = cursor.getInt(1);

                    break;

                case "completedLeads":

                    completedLeads = cursor.getInt(1);

                    break;

                case "rejectedLeads":

                    rejectedLeads = cursor.getInt(1);

                    break;

                case "overdue":

                    overdue = cursor.getInt(1);

                    break;

                case "touched":

                    touched = cursor.getInt(1);

                    break;

                case "unTouched":

                    notTouched = cursor.getInt(1);

                    break;
            }
        }

        // Completed leads are considered as "touched"
        touched += completedLeads;

        // Assigned is the sum of touched, un-touched and rejected leads
        assigned = touched + notTouched + rejectedLeads;
    }


    public int getOverdue() {
        return overdue;
    }


    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }


    public void setWorkSpecTitle(String workSpecTitle) {
        this.workSpecTitle = workSpecTitle;
    }


    public int getTodayAssigned() {
        return todayAssigned;
    }


    public int getInComplete() {
        return inComplete;
    }


    public int getAssigned() {
        return assigned;
    }


    public int getTouched() {
        return touched;
    }


    public int getNotTouched() {
        return notTouched;
    }


    public Long getWorkSpecId() {
        return workSpecId;
    }


    public String getWorkSpecTitle() {
        return workSpecTitle;
    }


    @Override
    public String toString() {
        // Prints every count except futureWork.
        return "DashBoardWorkMetrics{" +
                "workSpecId=" + workSpecId +
                ", workSpecTitle='" + workSpecTitle + '\'' +
                ", assigned=" + assigned +
                ", touched=" + touched +
                ", notTouched=" + notTouched +
                ", completedWorks=" + completedWorks +
                ", rejectedWorks=" + rejectedWorks +
                ", completedLeads=" + completedLeads +
                ", rejectedLeads=" + rejectedLeads +
                ", overdue=" + overdue +
                ", todayAssigned=" + todayAssigned +
                ", inComplete=" + inComplete +
                '}';
    }
}
