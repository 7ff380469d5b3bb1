/*
 * Keeps the completion status of custom entities within a day plan in
 * day_plan_custom_entity_status, linking a local day plan id to a local custom entity id. Counting
 * and listing leave out statuses whose custom entity is deleted or missing. save picks update or
 * insert by first calling exists, and it can leave a stored status alone when that status is not
 * older than the incoming one. Reads and deletes use getCache, while save uses getCacheAlternate
 * and is synchronized on the shared instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.DayPlanCustomEntityStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class DayPlanCustomEntityStatusDao {
    private Context context;
    private static DayPlanCustomEntityStatusDao instance;

    private DayPlanCustomEntityStatusDao(Context context) {
        this.context = context;
    }

    public static synchronized DayPlanCustomEntityStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanCustomEntityStatusDao(context);
        }
        return instance;
    }

    /**
     * Counts only statuses whose completed column holds the text 'true' and whose custom entity
     * has deleted = 0. A status with no matching entity gets NULL from the LEFT JOIN, fails the
     * deleted test and is not counted. COUNT yields one row, so the loop returns on its first
     * pass.
     */
    public int countCompletedEntities(Long dayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT COUNT(day_plan_custom_entity_status._id) AS count FROM day_plan_custom_entity_status LEFT JOIN custom_entity ON local_custom_entity_id = custom_entity._id WHERE local_dayplan_id = "
                    + dayPlanId + " AND completed = 'true' AND custom_entity.deleted = 0";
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
     * Returns the first matching status for the pair, or null when there is none. The break
     * ignores any further matching rows.
     */
    public DayPlanCustomEntityStatus getStatus(Long dayPlanId, Long customEntityId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        DayPlanCustomEntityStatus status = null;
        Cursor cursor = null;
        try {
            cursor = database.query("day_plan_custom_entity_status", EffortProvider.DayPlanCustomEntityStatusColumns.projection, "local_dayplan_id = " + dayPlanId + " AND local_custom_entity_id = " + customEntityId, null, null, null, null);
            while (cursor.moveToNext()) {
                status = new DayPlanCustomEntityStatus();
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
     * Rows with a NULL entity id are excluded in SQL. Each remaining row costs one
     * CustomEntityDao.existsById lookup before it is read into a model.
     */
    public ArrayList<DayPlanCustomEntityStatus> getStatusesForDayPlan(long dayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<DayPlanCustomEntityStatus> statuses = new ArrayList<>();
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = database.query("day_plan_custom_entity_status", EffortProvider.DayPlanCustomEntityStatusColumns.projection, "local_dayplan_id = " + dayPlanId + " AND local_custom_entity_id IS NOT NULL", null, null, null, null);
            while (cursor.moveToNext()) {
                // Column index 2 of the status projection is read as the local custom entity id,
                // and 0 is used if it is NULL.
                long localCustomEntityId = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // skips statuses whose custom entity no longer exists
                if (!customEntityDao.existsById(localCustomEntityId)) {
                    continue;
                }
                DayPlanCustomEntityStatus status = new DayPlanCustomEntityStatus();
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
     * Deletes every status of the day plan whose entity id is missing from the comma-separated
     * list. For example, "2,6" keeps entities 2 and 6 and removes the rest for that plan.
     */
    public void deleteExcept(long localDayPlanId, String exceptLocalCustomerIds) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            String statusWhereClause = "local_dayplan_id = " + localDayPlanId;
            statusWhereClause += " AND local_custom_entity_id NOT IN (" + exceptLocalCustomerIds + ")";
            database.delete("day_plan_custom_entity_status", statusWhereClause, null);
        } finally {

        }
    }

    /**
     * When modifiedTime is given, an existing row is updated only if its stored
     * completed_status_modifiedtime compares less than modifiedTime. Otherwise the update changes
     * zero rows and the stored status stays. A null local day plan id skips the existence check
     * and always inserts.
     */
    public synchronized void save(DayPlanCustomEntityStatus customerStatus, String modifiedTime) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        String whereClause = "";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(modifiedTime)) {
            whereClause = " AND completed_status_modifiedtime < ?";
            whereArgs = new String[]{modifiedTime};
        }
        if (customerStatus.getLocalDayPlanId() != null && exists(customerStatus.getLocalDayPlanId(), customerStatus.getLocalCustomEntityId())) {
            database.update("day_plan_custom_entity_status", customerStatus.toContentValues(null), "local_dayplan_id = " + customerStatus.getLocalDayPlanId() + " AND local_custom_entity_id = " + customerStatus.getLocalCustomEntityId() + whereClause, whereArgs);
        } else {
            database.insert("day_plan_custom_entity_status", null, customerStatus.toContentValues(null));
        }
    }

    /**
     * Ids are concatenated as text, so a null id becomes "= null", which matches no row and yields
     * false. COUNT returns one row, so the loop answers on its first pass.
     */
    public boolean exists(Long dayPlanId, Long customerId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT COUNT(_id) AS count FROM day_plan_custom_entity_status" + " WHERE local_dayplan_id = " + dayPlanId + " AND local_custom_entity_id = " + customerId;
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
