/*
 * Reads and writes monthly plans and their day-wise detail rows in the local cache. Each plan has
 * a local _id and a server remote_id. Detail rows point to a plan through month_plan_client_id or
 * month_plan_id. saveMonthPlan handles local edits: on update it deletes the plan's old detail
 * rows by both keys, and it writes no new detail rows. saveSyncedMonthPlan stores the server's
 * copy, clears the dirty flag and keeps the local id. getDirtyMonthPlans returns the plans still
 * waiting to be sent. Several lookups go by the month_and_year text and return 0 or null when
 * nothing matches.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.MonthPlanDayDetails;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class MonthPlanDao {

    private static MonthPlanDao instance;
    private Context context;

    private MonthPlanDao(Context context) {
        this.context = context;
    }

    public static synchronized MonthPlanDao getInstance(Context context) {
        if (instance == null) {
            instance = new MonthPlanDao(context);
        }
        return instance;
    }

    public synchronized void saveMonthPlan(MonthPlan monthPlan) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // A plan with no id, or an id that is not stored, is inserted. The new row id is then
        // written back onto the object.
        if (monthPlan.getId() != null && existsById(monthPlan.getId())) {
            // Existing plan: update it and drop its old day wise details
            db.update("month_plans", monthPlan.toContentValues(null), "_id = " + monthPlan.getId(), null);
            db.delete("month_plan_day_wise_details", "month_plan_client_id = " + monthPlan.getId(), null);
            if(monthPlan.getRemoteId() != null) {
                // Detail rows saved against the server id are removed as well, so neither key
                // leaves stale days behind.
                db.delete("month_plan_day_wise_details", "month_plan_id = " + monthPlan.getRemoteId(), null);
            }
        } else {
            monthPlan.setId(db.insert("month_plans", null, monthPlan.toContentValues(null)));
        }
    }

    /** The route planned for a day ("yyyy-MM-dd") of a month plan; null when the day has none. */
    public Long getRoutePlanIdByDate(String date) {
        // Only type 1 detail rows with a route are considered. Newest _id comes first, so when a
        // date has several rows the last one inserted wins.
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery("SELECT route_plan_id FROM month_plan_day_wise_details"
                + " WHERE date = ? AND type = 1 AND route_plan_id IS NOT NULL ORDER BY _id DESC", new String[]{date});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A plan as the server answers it (its id and approval status) over the device's plan of the
     * same local or remote id, no longer dirty; its day rows stay.
     */
    public synchronized void saveSyncedMonthPlan(MonthPlan monthPlan) {
        // The plan is looked up by local id when it has one, and by remote id only when it has no
        // local id. A local id that matches no row therefore leads to an insert.
        MonthPlan local = monthPlan.getId() != null ? getMonthPlan(monthPlan.getId())
                : monthPlan.getRemoteId() != null ? getMonthPlanByRemoteId(monthPlan.getRemoteId()) : null;
        // Cleared before the values are built, so the stored row is no longer picked up by
        // getDirtyMonthPlans.
        monthPlan.setDirty(false);
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        if (local == null) {
            monthPlan.setId(db.insert("month_plans", null, monthPlan.toContentValues(null)));
        } else {
            monthPlan.setId(local.getId());
            // The object takes the existing local id first, so the update keeps that id and leaves
            // the detail rows pointing at it.
            db.update("month_plans", monthPlan.toContentValues(null), "_id = ?", new String[]{"" + local.getId()});
        }
    }

    public boolean existsById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM month_plans" +
                            " WHERE _id = " + id,
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasDayDetails(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // The id is quoted as text. A null id becomes 'null', which matches no numeric client
            // id.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM month_plan_day_wise_details" +
                            " WHERE month_plan_client_id = '" + id + "'",

                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsForMonthAndYear(String monthAndYear) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Returns true when at least one plan has this month_and_year text. The text must
            // match exactly.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM month_plans" +
                            " WHERE month_and_year = '" + monthAndYear + "'",
                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<MonthPlanDayDetails> getDayDetailsByClientId(long monthPlanClientId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<MonthPlanDayDetails> dayDetailsList = null;
        try {
            cursor = db.query("month_plan_day_wise_details", EffortProvider.MonthPlanDayWiseDetails.ALL_COLUMNS,
                    "month_plan_client_id = " + monthPlanClientId,
                    null,
                    null,
                    null,
                    null);

            // The list is created only when rows exist, so with no matching rows the method
            // returns null, not an empty list.
            if (cursor.getCount() > 0) {
                dayDetailsList = new ArrayList<MonthPlanDayDetails>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MonthPlanDayDetails monthPlanDayDetails = new MonthPlanDayDetails();
                monthPlanDayDetails.populateFromCursor(cursor);
                dayDetailsList.add(monthPlanDayDetails);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dayDetailsList;
    }

    public List<MonthPlan> getDirtyMonthPlans(String endDateString) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<MonthPlan> monthPlansList = null;
        try {
            cursor = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "dirty = 'true'" + " AND modified_time <= '" + endDateString + "'",
                    null,
                    null,
                    null,
                    "modified_time");
            if (cursor.getCount() > 0) {
                monthPlansList = new ArrayList<MonthPlan>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MonthPlan monthPlan = new MonthPlan();
                monthPlan.loadFromCursor(cursor);
                monthPlansList.add(monthPlan);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return monthPlansList;
    }

    public long getIdByMonthAndYear(String monthAndYearString) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long id = 0;
        try {
            cursor = db.rawQuery("SELECT _id" +
                            " FROM month_plans" +
                            " WHERE month_and_year = '" + monthAndYearString + "'",
                    null);
            // Returns 0 when no plan has this month, so 0 also means "not found". If several rows
            // match, the first one the cursor returns is used.
            if (!cursor.moveToNext()) {
                return id;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<MonthPlanDayDetails> getDayDetailsByMonthPlanId(long monthPlanId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<MonthPlanDayDetails> monthPlanDayDetailsList = null;
        try {
            cursor = db.query("month_plan_day_wise_details", EffortProvider.MonthPlanDayWiseDetails.ALL_COLUMNS,
                    "month_plan_id = " + monthPlanId,
                    null,
                    null,
                    null,
                    null);

            // As in getDayDetailsByClientId, but matched on the server-side month_plan_id. Returns
            // null when there are no rows.
            if (cursor.getCount() > 0) {
                monthPlanDayDetailsList = new ArrayList<MonthPlanDayDetails>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                MonthPlanDayDetails monthPlanDayDetails = new MonthPlanDayDetails();
                monthPlanDayDetails.populateFromCursor(cursor);
                monthPlanDayDetailsList.add(monthPlanDayDetails);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return monthPlanDayDetailsList;
    }

    public long getRemoteIdByMonthAndYear(String monthAndYearString) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long remoteId = 0;
        try {
            cursor = db.rawQuery("SELECT remote_id" +
                            " FROM month_plans" +
                            " WHERE month_and_year = '" + monthAndYearString + "'",
                    null);
            // Returns 0 when no plan exists for the month, the same value used when no remote id
            // is set.
            if (!cursor.moveToNext()) {
                return remoteId;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public MonthPlan getMonthPlan(long monthPlanId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        MonthPlan monthPlan = null;
        Cursor cursor = null;
        try {
            cursor = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "_id = " + monthPlanId,
                    null,
                    null,
                    null,
                    null);

            // Returns null when no plan has this local id.
            if (!cursor.moveToNext()) {
                return null;
            }
            monthPlan = new MonthPlan();
            monthPlan.loadFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return monthPlan;
    }

    public long getStatusByMonthAndYear(String monthAndYearString) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long status = 0;
        try {
            cursor = db.rawQuery("SELECT status" +
                            " FROM month_plans" +
                            " WHERE month_and_year = '" + monthAndYearString + "'",
                    null);
            // Returns 0 when no plan exists for that month, so a caller cannot tell it apart from
            // a stored status of 0.
            if (!cursor.moveToNext()) {
                return status;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public MonthPlan getMonthPlanByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("month_plans", EffortProvider.MonthPlans.ALL_COLUMNS,
                    "remote_id = " + remoteId,
                    null,
                    null,
                    null,
                    null);
            // Returns null when no plan has this remote id. saveSyncedMonthPlan uses this to match
            // server plans that have no local id.
            if (!cursor.moveToNext()) {
                return null;
            }
            MonthPlan monthPlan = new MonthPlan();
            monthPlan.loadFromCursor(cursor);
            return monthPlan;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isMonthAndYearPresent(String monthAndYearString) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
                            " FROM month_plans" +
                            " WHERE month_and_year = '" + monthAndYearString + "'",

                    null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
