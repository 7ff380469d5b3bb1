/*
 * Counts locally cached route plans by state. buildRoutesQuery yields one row per undeleted route
 * with its number of completed customer activities. load wraps that as a subquery, labels each
 * route rejected, completed, inProgress or yetToStart with a CASE expression and counts routes per
 * label, and readCounts copies those counts into the fields.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

public class RoutePlanMetrics {

    /**
     * Labels are checked in order, so a rejected route that also has a completion_time counts as
     * rejected, and a route with neither but one completed activity is inProgress.
     */
    private static final String[] METRICS_COLUMNS = {"(CASE WHEN rejected IS NOT NULL AND rejected = 'true' THEN 'rejected' " +
            "WHEN completion_time IS NOT NULL THEN 'completed' WHEN  completed_activities_count > 0 THEN 'inProgress' ELSE 'yetToStart' END) AS metrics ",
            " count(*) AS count "};
    private int availableRoutePlans;
    private int completed;
    private int rejected;
    private int inProgress;
    private int yetToStart;

    public static RoutePlanMetrics load(Context context) {
        Cursor cursor = CacheManager.getInstance(context).getCache().query("(" + buildRoutesQuery() + ") AS routes_view ",
                METRICS_COLUMNS,
                null,
                null,
                "1",
                null,
                null,
                null);
        RoutePlanMetrics metrics = new RoutePlanMetrics();
        metrics.readCounts(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return metrics;
    }

    private RoutePlanMetrics() {
    }

    /**
     * A null cursor leaves every count at zero; labels with no routes never appear and also stay
     * zero.
     */
    private void readCounts(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String metrics = cursor.getString(0);
            // Each label sets its count rather than adding to it, so one row per label is
            // expected.
            switch (metrics) {
                case "completed":
                    completed = cursor.getInt(1);
                    break;
                case "rejected":
                    rejected = cursor.getInt(1);
                    break;
                case "yetToStart":
                    yetToStart = cursor.getInt(1);
                    break;
                case "inProgress":
                    inProgress = cursor.getInt(1);
                    break;
            }
        }
        // Only plans still open count as available; for example, 3 yet to start plus 2 in progress
        // gives 5, with completed and rejected plans left out.
        availableRoutePlans = yetToStart + inProgress;
    }

    public static String buildRoutesQuery() {
        String columns = "r._id, r.route_name, " +
                "r.duration, r.start_date, r.end_date, " +
                "r.deleted, r.status, r.completion_time, " +
                "r.remote_cutomer_ids, r.min_customers_to_complete, " +
                "r.recurring_parent_id, r.rejected, " +
                "r.rejected_time, r.remote_id, r.android_event_id";

        return "SELECT " +
                columns + ", " +
                "COUNT (DISTINCT cs._id) AS completed_activities_count " +
                " FROM assigned_routes r LEFT JOIN customer_status cs " +
                "ON cs.local_assigned_route_id =  r._id AND cs.status = 'true' " +
                " WHERE (r.deleted != 'true' OR (cached = 'true' AND deleted != 'true')) " +
                "GROUP BY r._id";


    }

    public int getAvailableRoutePlans() {
        return availableRoutePlans;
    }

    public int getCompleted() {
        return completed;
    }

    public int getInProgress() {
        return inProgress;
    }

    public int getYetToStart() {
        return yetToStart;
    }

    @Override
    public String toString() {
        return "RoutePlanMetrics{" +
                "availableRoutePlans=" + availableRoutePlans +
                ", completed=" + completed +
                ", rejected=" + rejected +
                ", inProgress=" + inProgress +
                ", yetToStart=" + yetToStart +
                '}';
    }
}
