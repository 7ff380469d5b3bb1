/*
 * Reads and writes route plan rows in the route_plans table, keyed by _id, through one singleton
 * bound to the first Context passed in. Besides loading and saving whole plans, it builds the
 * short labels a list shows: customer count, duration and name. Deleting a plan also removes its
 * assigned routes through AssignedRouteStore and logs the deletion. Writes go through
 * getCacheAlternate(), and reads go through getCache().
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.RoutePlan;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanDao {

    private Context context;
    private static RoutePlanDao instance;

    private RoutePlanDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context and return the instance built on the first call.
     */
    public static synchronized RoutePlanDao getInstance(Context context) {
        if (instance == null) {
            instance = new RoutePlanDao(context);
        }
        return instance;
    }

    /**
     * Loads the plan by _id, whatever its deleted flag, and returns null when no row exists.
     */
    public RoutePlan getRoutePlan(Long routePlanId) {
        RoutePlan routePlan = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("route_plans",
                    EffortProvider.RoutePlanColumns.ALL_COLUMNS, "_id = "+ routePlanId, null, null, null, null);
            if (cursor.getCount() > 0) {
                routePlan = new RoutePlan();
            }
            if (cursor.moveToNext()) {
                routePlan = new RoutePlan();
                routePlan.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return routePlan;
    }

    /**
     * Tries an insert that ignores conflicts, and records the new row id as the route id when that
     * path is taken.
     */
    public synchronized void saveRoutePlan(RoutePlan routePlan) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = routePlan.toContentValues(null);
        long id = db.insertWithConflict("route_plans", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // insert was ignored or produced a different row: update the existing plan if there is one
        if (id == -1 || (routePlan.getRouteId() != null && !AppUtils.areEqual(routePlan.getRouteId(), id))) {
            // An update happens only for a plan that already has an id present in the table. A
            // plan with no id whose insert was ignored is dropped without any write.
            if (routePlan.getRouteId() == null || !(existsRoutePlan(routePlan.getRouteId()))) {
                return;
            }
            db.update("route_plans", routePlan
                            .toContentValues(null), "_id = "
                            + routePlan.getRouteId(), null);
            return;
        } else {
            routePlan.setRouteId(id);
        }

    }

    /**
     * The assigned-route cleanup and the deletion log run only when a row was actually removed, so
     * deleting a missing id has no side effects.
     */
    public synchronized void deleteRoutePlan(Long routeId, String username) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        if (db.delete("route_plans",
                "_id = ?", new String[] { "" + routeId }) > 0) {

            AssignedRouteStore assignedRouteStore = AssignedRouteStore.getInstance(context);
            assignedRouteStore.deleteByRoutePlan(routeId, " Deleting assigned routes because route plan deleted");
            AppUtils.logDeletion(context, "Route plan Deletion", routeId, routeId,
                    username);
        }

    }

    /**
     * Counts rows with the id whatever their deleted flag. COUNT returns a single row even when
     * nothing matches.
     */
    public boolean existsRoutePlan(long routeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String sql = "SELECT COUNT(_id) AS count FROM "
                + "route_plans WHERE "
                + "_id = " + routeId;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Counts the comma-separated customer ids, for example "4,9,11" gives "(3)". Trailing empty
     * parts are dropped by split, so "4,9," gives "(2)". A missing plan or an empty column gives
     * "(0)".
     */
    public String getCustomerCountLabel(Long routePlanId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("route_plans", new String[] { "customers" },
                    "_id = " + routePlanId, null, null, null, null);
            while (cursor.moveToNext()) {
                String customers = cursor.getString(0);
                if (TextUtils.isEmpty(customers)) {
                    return "(0)";
                }
                String customerId[] = customers.split(",");
                if (customerId == null) {
                    return "(0)";
                }
                return "(" + customerId.length + ")";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "(0)";
    }

    /**
     * Formats the duration column: 1 gives "1 day", 3 gives "3 days", and 0 gives "0 days". A
     * missing plan gives "(0)" instead of a day count.
     */
    public String getDurationLabel(Long routePlanId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("route_plans", new String[] { "duration" },
                    "_id = " + routePlanId, null, null, null, null);
            while (cursor.moveToNext()) {
                Integer days = cursor.getInt(0);
                if (days == null || days == 0) {
                    return days+" days";
                }
                if (days > 1) {
                    return days + " days";
                } else {
                    return days + " day";
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "(0)";
    }

    /**
     * Returns the raw customers string as one list element, without splitting it. Returns an
     * empty list when the plan is missing, deleted, or has no customers (a day plan without a
     * route lists no customers).
     */
    public List<String> getCustomerIds(Long routePlanId){
        DatabaseWrapper dbWrapper = CacheManager.getInstance(context).getCache();
        SettingsCache.getInstance(context);
        List<String> customerIds = new ArrayList<String>();
        Cursor cursor = null;
        try {

            // Only plans with a non-NULL customers column that are not deleted pass this filter,
            // so a plan without customers yields an empty list.
            cursor = dbWrapper.rawQuery(" SELECT ( customers ) "
                            + " FROM route_plans WHERE route_plans . _id = " + routePlanId
                            + " AND route_plans . customers IS NOT NULL"
                            + " AND route_plans . deleted = 'false' ", null);

            if (cursor.getCount() > 0) {
                customerIds = new ArrayList<String>(cursor.getCount());
            }

            // moveToFirst guards the do-while, so an empty cursor adds nothing.
            if(cursor.moveToFirst()){
                do {
                    String customerId = cursor.getString(0);
                    customerIds.add(customerId);
                } while(cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIds;

    }

    /**
     * Returns the name of the non-deleted plan with this id, or null when no such plan exists.
     */
    public String getRoutePlanName(Long routePlanId) {
        Cursor cursor = null;
        String name;
        name = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("route_plans", new String[] {"name"},
                    "_id IS NOT NULL AND _id = "
                            + routePlanId + " AND deleted ='false'", null, null,
                    null, null);

            while (cursor.moveToNext()) {
                name = cursor.getString(0);
                return name;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
