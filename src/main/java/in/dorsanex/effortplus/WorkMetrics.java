/*
 * Computes per-status counts of works for one form spec with a single grouped SQL query. The CASE
 * expression in metricColumns puts each row in the first bucket it matches. load runs it over the
 * work-form fields view grouped by that expression, and readRows copies each bucket's count into
 * its field and derives the totals. The getters only return those stored fields.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * Compute metrics on works: counts of complete, in-progress, etc., for a work spec.
 *
 * There are exclusion criteria:
 * <ol>
 *     <li>Completed</li>
 *     <li>Rejected</li>
 *     <li>Overdue</li>
 *     <li>In progress (there is atleast one entry in the form history and none of the above)</li>
 *     <li>Yet to start (none of the above)</li>
 * </ol>
 */
public class WorkMetrics {
    /**
     * This is static, so the employee id built into metricColumns is read once, when the class is
     * first initialized. Later settings changes do not alter the SQL.
     */
    private static SettingsCache prefs =
            SettingsCache.getInstance(EffortApplication.getInstance().getApplicationContext());

    /**
     * First match wins. A completed row past its end date counts as completed. Rejected rows
     * created by the current employee go to rejectedWorksActionableToMe before the general
     * rejected case, and overdue applies only to rows neither completed nor rejected.
     */
    private static final String[] metricColumns = new String[] {
            "(CASE " +
                    "WHEN completed IS NOT NULL AND completed = 'true' THEN 'completed' " +
                    "WHEN rejected IS NOT NULL AND rejected = 'true' AND created_by = " + prefs.getEmployeeId()+ " THEN 'rejectedWorksActionableToMe'  " +
                    "WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejected' " +
                    "WHEN ends IS NOT NULL AND datetime() > ends THEN 'overdue' " +
                    "WHEN history_count IS NOT NULL AND history_count > 0 THEN 'inProgress' " +
                    "ELSE 'yetToStart' END)" +
                    " AS metrics ",
            " count(*) AS count ",
    };

    private Cursor cursor;
    private int total;
    private int completed;
    private int rejected;
    private int overdue;
    private int inProgress;
    private int yetToStart;
    private int rejectedActionable;

    private WorkMetrics(Cursor cursor) {
        this.cursor = cursor;
    }

    public static WorkMetrics load(Context context, Long formSpecId, String where, String[] selectionArgs) {
        Cursor cursor = CacheManager.getInstance(context).getCache().query(
                "(" + DatabaseMigrator.getWorkFormFieldsViewQuery(formSpecId,
                        SettingsCache.getInstance(context)
                        .getString("employeeUnderId")) + ") AS work_form_fields_view",
                metricColumns, where, selectionArgs, "1", null, null, null);
        WorkMetrics metrics = new WorkMetrics(cursor);
        metrics.readRows();
        if (cursor != null) cursor.close();
        return metrics;
    }

    private void readRows() {
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            // A label outside the six known ones keeps index -1, matches no case, and is ignored.
            int index = -1;
            switch (cursor.getString(0)) {
                case "completed": index = 0; break;
                case "rejected": index = 1; break;
                case "overdue": index = 2; break;
                case "yetToStart": index = 3; break;
                case "inProgress": index = 4; break;
                case "rejectedWorksActionableToMe": index = 5 ; break;
            }
            switch (index) {
                case 0: completed = cursor.getInt(1); break;
                case 1: rejected = cursor.getInt(1); break;
                case 2: overdue = cursor.getInt(1); break;
                case 3: yetToStart = cursor.getInt(1); break;
                case 4: inProgress = cursor.getInt(1); break;
                case 5: rejectedActionable = cursor.getInt(1); break;
            }
        }
        // Rejected then includes the actionable rejections, and total counts each bucket once.
        // Example: completed 2, rejected 1, actionable 3, overdue 0, yetToStart 4, inProgress 5
        // gives rejected 4 and total 15.
        rejected += rejectedActionable;
        total = completed + rejected + overdue + yetToStart + inProgress;
    }

    public int getTotal() {
        return total;
    }

    public int getCompleted() {
        return completed;
    }

    public int getRejected() {
        return rejected;
    }

    public int getOverdue() {
        return overdue;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getYetToStart() {
        return yetToStart;
    }

    /**
     * This is a subset that getRejected already includes.
     */
    public int getRejectedActionable() {
        return rejectedActionable;
    }

    @Override
    public String toString() {
        return "WorkMetrics{" +
                "total=" + total +
                ", completed=" + completed +
                ", rejected=" + rejected +
                ", overdue=" + overdue +
                ", inProgress=" + inProgress +
                ", yetToStart=" + yetToStart +
                '}';
    }
}
