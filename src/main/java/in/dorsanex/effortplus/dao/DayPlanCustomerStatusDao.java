/*
 * Keeps the completion status of customers within a day plan in day_plan_customer_status, linking
 * a local day plan id to a local customer id. Counting and listing drop statuses whose customer is
 * deleted or no longer exists. save decides between update and insert through exists, and can keep
 * a stored status that is not older than the incoming one. Reads and deletes use getCache, while
 * save uses getCacheAlternate and is synchronized on the shared instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.DayPlanCustomerStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class DayPlanCustomerStatusDao {
    private Context context;
    private static DayPlanCustomerStatusDao instance;

    private DayPlanCustomerStatusDao(Context context) {
        this.context = context;
    }

    public static synchronized DayPlanCustomerStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanCustomerStatusDao(context);
        }
        return instance;
    }

    /**
     * Both flags are compared as text: completed must be 'true' and customers.deleted must be
     * 'false'. A status without a matching customer gets NULL from the LEFT JOIN and is not
     * counted. COUNT gives one row, so the loop returns at once.
     */
    public int countCompletedCustomers(Long dayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT COUNT(day_plan_customer_status._id) AS count FROM day_plan_customer_status LEFT JOIN customers ON local_customer_id = customers._id WHERE local_dayplan_id = "
                    + dayPlanId + " AND completed = 'true' AND customers.deleted = 'false'";
            cursor = database.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Yields only the first row for the day plan and customer pair, or null if none exists.
     */
    public DayPlanCustomerStatus getStatus(Long dayPlanId, Long customerId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        DayPlanCustomerStatus status = null;
        Cursor cursor = null;
        try {
            cursor = database.query("day_plan_customer_status", EffortProvider.DayPlanCustomerStatusColumns.projection, "local_dayplan_id = " + dayPlanId + " AND "
                    + "local_customer_id = " + customerId, null, null, null, null);
            while (cursor.moveToNext()) {
                status = new DayPlanCustomerStatus();
                status.readCursor(cursor);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * NULL customer ids are filtered in SQL. Each remaining row triggers one
     * CustomerRepository.existsById call, and rows whose customer is gone are skipped.
     */
    public ArrayList<DayPlanCustomerStatus> getStatusesForDayPlan(long dayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<DayPlanCustomerStatus> statuses = new ArrayList<>();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = database.query("day_plan_customer_status", EffortProvider.DayPlanCustomerStatusColumns.projection, "local_dayplan_id = " + dayPlanId + " AND local_customer_id IS NOT NULL", null, null, null, null);
            while (cursor.moveToNext()) {
                // Column index 2 of the projection is taken as the local customer id, with 0 used
                // when it is NULL.
                long localCustomerId = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // skips statuses whose customer no longer exists
                if (!customerRepository.existsById(localCustomerId)) {
                    continue;
                }
                DayPlanCustomerStatus status = new DayPlanCustomerStatus();
                status.readCursor(cursor);
                statuses.add(status);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return statuses;
    }

    /**
     * exceptLocalCustomerIds is a comma-separated list placed inside NOT IN. For example, "3,9"
     * deletes every status of the plan except those for customers 3 and 9.
     */
    public void deleteExcept(long localDayPlanId, String exceptLocalCustomerIds) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            String statusWhereClause = "local_dayplan_id = " + localDayPlanId;
            statusWhereClause += " AND local_customer_id NOT IN (" + exceptLocalCustomerIds + ")";
            database.delete("day_plan_customer_status", statusWhereClause, null);
        } finally {

        }
    }

    /**
     * A non-empty modifiedTime adds the condition completed_status_modifiedtime < ?, so an
     * existing row is overwritten only when its stored time compares lower. A newer or equal
     * stored time leaves the row unchanged. With a null local day plan id, the status is always
     * inserted.
     */
    public synchronized void save(DayPlanCustomerStatus customerStatus, String modifiedTime) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        String whereClause = "";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(modifiedTime)) {
            whereClause = " AND completed_status_modifiedtime < ?";
            whereArgs = new String[]{modifiedTime};
        }
        if (customerStatus.getLocalDayPlanId() != null && exists(customerStatus.getLocalDayPlanId(), customerStatus.getLocalCustomerId())) {
            database.update("day_plan_customer_status", customerStatus.toContentValues(null), "local_dayplan_id = " + customerStatus.getLocalDayPlanId() + " AND "
                    + "local_customer_id = " + customerStatus.getLocalCustomerId() + whereClause, whereArgs);
        } else {
            database.insert("day_plan_customer_status", null, customerStatus.toContentValues(null));
        }
    }

    /**
     * A null id is concatenated as "= null", which matches nothing, so the result is false. The
     * single COUNT row decides the answer on the first loop pass.
     */
    public boolean exists(Long dayPlanId, Long customerId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT COUNT(_id) AS count FROM day_plan_customer_status" + " WHERE local_dayplan_id = " + dayPlanId + " AND "
                    + "local_customer_id = " + customerId;
            cursor = database.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
