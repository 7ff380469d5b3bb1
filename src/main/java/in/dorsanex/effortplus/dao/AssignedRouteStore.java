/*
 * Keeps a local SQLite cache of assigned routes. It reads, inserts, updates, deletes and counts
 * rows in assigned_routes, and does a few lookups in customers and route_plans. Most reads go
 * through CacheManager's getCache() and most writes through getCacheAlternate(), all from one
 * shared instance whose writing methods are mostly synchronized. Sync state lives in the text
 * flags 'true'/'false' in dirty, tree_dirty, cached and deleted, and in local_modification_time,
 * which saveRoute compares with a caller timestamp so it does not overwrite rows changed later.
 * Every route deletion ends in removeRoutePlan, which clears dependent rows before deleting and
 * logging the route.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.AssignedRoute;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssignedRouteStore {

    /**
     * Lazily created by getInstance; the Context passed on the first call is the one kept, and
     * contexts passed on later calls are ignored.
     */
    private static AssignedRouteStore instance;
    private Context context;

    private AssignedRouteStore(Context context) {
        this.context = context;
    }

    /**
     * Returns every assigned_routes column for rows matching the selection, left-joined to
     * locations rows whose for_id is the route's _id and whose purpose is 10. Routes with no such
     * location still appear, with the locations columns NULL, so selections can test those columns
     * for NULL. The caller owns and must close the returned cursor.
     */
    private Cursor queryWithLocations(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper builder = new QueryBuilderWrapper();
        builder.setTables("assigned_routes LEFT JOIN locations ON assigned_routes._id = locations.for_id AND locations.purpose = 10");
        // Each column name is qualified with the table name, so a name that also exists in
        // locations cannot be ambiguous in the join.
        String[] columns = new String[EffortProvider.AssignedRouteColumns.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.AssignedRouteColumns.ALL_COLUMNS.length; i++) {
            columns[i] = "assigned_routes." + EffortProvider.AssignedRouteColumns.ALL_COLUMNS[i];
        }

        // Only route columns are returned, so a route joined to several matching locations would
        // repeat; DISTINCT folds those copies into one row.
        builder.setDistinct(true);

        return builder.query(
                db,                   // The database to query
                columns,              // The table columns to return for each row
                selection,            // The columns for the WHERE clause
                selectionArgs,        // The values for the WHERE clause
                null,                 // don't group the rows
                null,                 // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AssignedRouteStore getInstance(Context context) {
        if (instance == null) {
            instance = new AssignedRouteStore(context);
        }
        return instance;
    }

    /**
     * Parses a comma-separated string into a numeric list for SQL IN clauses, dropping any token
     * that is not a valid long. For example, " 12, abc,7" becomes "12,7". A null string, or one
     * with no valid numbers, gives an empty string. Only parsed numbers reach the IN lists that
     * callers build.
     */
    private static String toIdList(String csv) {
        List<Long> ids = new ArrayList<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                try {
                    ids.add(Long.valueOf(part.trim()));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Deletes every row flagged cached = 'true' through deleteRoute, so each one also loses its
     * completed activities and customer status rows and gets a deletion log entry.
     */
    public synchronized int deleteCachedRoutes() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = db.query("assigned_routes",
                new String[]{"_id"},
                "cached = 'true'",
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            deleteRoute(cursor.getLong(0), "Deleting cached assigned routes");
        }
        // The count is read after the loop and is the number of rows the query matched, not a
        // count of rows that deleteRoute actually removed.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Updates route row. Doesn't delete route related rows from other tables.
     */
    public synchronized int updateRoute(AssignedRoute route) {
        // Writes only completion_time, dirty and cached, matched by local _id, and returns the
        // number of rows changed. A null id builds "_id = null", which matches no row, so the
        // result is 0.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "completion_time", route.getCompletionTime());
        AppUtils.putValue(values, "dirty", route.isDirty());
        AppUtils.putValue(values, "cached", route.isCached());
        return db.update("assigned_routes", values,
                "_id = " + route.getId(), null);
    }

    /** Records the completion time of the stored route with the route's remote id. */
    public synchronized int saveCompletedRoute(AssignedRoute route, String setTimestamp) {
        // Matches on remote_id rather than _id and changes only completion_time, leaving dirty,
        // cached and local_modification_time as stored.
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "completion_time", route.getCompletionTime());
        return CacheManager.getInstance(context).getCacheAlternate().update("assigned_routes", values,
                "remote_id = ?", new String[]{String.valueOf(route.getRemoteId())});
    }

    /**
     * Inserts the route, or updates the existing row if the insert conflicts.
     */
    public synchronized int saveRoute(AssignedRoute route, String setTimestamp) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        int result = 0;
        // Stamped before the insert so that a newly inserted row carries the current time.
        route.setLocalModificationTime(new Date());
        // With CONFLICT_IGNORE a constraint clash does not throw; the insert returns -1 and the
        // code below updates the existing row instead.
        long rowId = db.insertWithConflict("assigned_routes", null,
                route.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);
        // Takes the update path when nothing was inserted, or when the route already had an id and
        // the insert produced a different row id.
        if (rowId == -1
                || (route.getId() != null && !(AppUtils.areEqual(route.getId(), rowId)))) {
            String timeWhere = "";
            String[] timeArgs = null;
            // With a setTimestamp, the update only applies where the stored
            // local_modification_time is earlier than it. A row modified locally at or after that
            // moment is left as it is and the result is 0. Both values are compared as stored, so
            // setTimestamp must use the column's format.
            if (!TextUtils.isEmpty(setTimestamp)) {
                timeWhere = " AND local_modification_time < ?";
                timeArgs = new String[]{setTimestamp};
            }

            if (TextUtils.isEmpty(setTimestamp)) {
                route.setLocalModificationTime(new Date());
            } else {
                if (route.getLocalModificationTime() == null) {
                    route.setLocalModificationTime(new Date());
                }
            }

            // remote_id is tried first. existsWithRemoteId confirms a matching row before the
            // update, so a remote id that is not stored locally falls through to the _id lookup.
            if (route.getRemoteId() != null // sanity check - only change this if local row exists
                    && existsWithRemoteId(route.getRemoteId())) {
                // Content observers are notified only when cached is null or false, so cached
                // routes change silently. The notice is sent before the update, so it also goes
                // out when the timestamp guard leaves the row unchanged.
                if (route.isCached() == null || (route.isCached() != null && !route.isCached())) {
                    AppUtils.notifyRouteChange(context.getContentResolver(), route);
                }
                // Returns the number of rows updated, which is 0 when the timestamp guard excludes
                // the row.
                result = db.update("assigned_routes",
                        route.toContentValues(null),
                        "remote_id = "
                                + route.getRemoteId()
                                + timeWhere, timeArgs);
            } else if (route.getId() != null && existsById(route.getId())) {
                if (route.isCached() == null || (route.isCached() != null && !route.isCached())) {
                    AppUtils.notifyRouteChange(context.getContentResolver(), route);
                }
                result = db.update("assigned_routes",
                        route.toContentValues(null),
                        "_id = " + route.getId()
                                + timeWhere, timeArgs);
            } // else the route has been deleted from the database, ignore it
        } else {
            // A successful insert counts as one changed row, and the route object takes its new
            // local id so callers can address it afterwards.
            result = 1;
            route.setId(rowId);

            if (route.isCached() == null || (route.isCached() != null && !route.isCached())) {
                AppUtils.notifyRouteChange(context.getContentResolver(), route);
            }
        }
        return result;
    }

    /**
     * Deletes routes whose end_date and local_modification_time are both before now, that are not
     * dirty, and whose status is 2. Each one goes through deleteRoute with the given reason. Dates
     * are compared as text against DateUtils2.now(), so the stored values must share that format
     * to order correctly. Returns the number of rows matched.
     */
    public synchronized int deleteExpiredRoutes(String reason) {
        int count = 0;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String currentDate = DateUtils2.now();
        Cursor cursor = db.query("assigned_routes",
                new String[]{"_id"},
                "end_date < '" + currentDate + "'  AND dirty = 'false' AND local_modification_time < '"
                        + currentDate + "' AND status = 2",
                null, null, null, null);
        while (cursor.moveToNext()) {
            deleteRoute(cursor.getLong(0), reason);
        }
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the number of non-deleted routes modified after the given date.
     */
    public int countModifiedSince(Date date) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        int count = 0;
        String timestamp = DateUtils2.formatDate(date);
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) FROM assigned_routes WHERE deleted = 'false' AND local_modification_time > ?",
                    new String[]{timestamp});
            cursor.moveToNext();
            count = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null when no row has this _id, and otherwise a route filled from the first row. The
     * object made on the getCount check is replaced as soon as the row is read. A null id builds
     * "_id = null", which matches nothing, so the result is null; mergeRoute depends on this.
     */
    public AssignedRoute findById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        AssignedRoute route = null;
        Cursor cursor = null;
        try {
            cursor = db.query("assigned_routes",
                    EffortProvider.AssignedRouteColumns.ALL_COLUMNS,
                    "_id = " + id, null, null,
                    null, null);
            if (cursor.getCount() > 0) {
                route = new AssignedRoute();
            }
            if (cursor.moveToNext()) {
                route = new AssignedRoute();
                route.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return route;
    }

    public synchronized void setAndroidEventId(
            long assignedRouteId, Long androidEventId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        // The value is stored as text by concatenation, so a null androidEventId is written as the
        // string "null" rather than SQL NULL.
        values.put("android_event_id", androidEventId + "");
        db.update("assigned_routes", values, "_id = " + assignedRouteId, null);
    }

    /**
     * All route ids for the plan are collected, and their cursor closed, before any route is
     * deleted, so the deletes never run against an open cursor over the same table.
     */
    public synchronized void deleteByRoutePlan(Long routePlanId, String reason) {
        List<Long> routeList = getRouteIdsForPlan(routePlanId);
        for (Long id : routeList) {
            removeRoutePlan(id, reason);
        }
    }

    /**
     * Sets local modification time to now.
     */
    public synchronized void markDirty(Long routeId, String localAddedCustomerIds,
                                       boolean dirty) {
        // Also stamps local_modification_time with now. A route with a non-null
        // local_added_customer_ids is skipped by findDirtyForUpload even while dirty.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "local_modification_time", new Date());
        AppUtils.putValue(values, "dirty", Boolean.valueOf(dirty));
        AppUtils.putValue(values, "local_added_customer_ids", localAddedCustomerIds);
        db.update("assigned_routes", values, "_id = " + routeId, null);
    }

    /**
     * Looks for the stored row by local id, then by remote id. If it finds one, only
     * completion_time and dirty are copied from the incoming route onto the stored copy, so its
     * other columns are kept when saveRoute writes it back. If none exists, the incoming route is
     * saved as a new row.
     */
    public synchronized int mergeRoute(final AssignedRoute route, String setTimestamp) {
        int result = 0;
        AssignedRoute localRoute = findById(route.getId());
        if (localRoute == null && route.getRemoteId() != null) {
            localRoute = findByRemoteId(route.getRemoteId());
        }
        if (localRoute != null) {
            localRoute.setCompletionTime(route.getCompletionTime());
            localRoute.setDirty(route.isDirty());
            result = saveRoute(localRoute, setTimestamp);
        } else {
            // insert route
            result = saveRoute(route, setTimestamp);
        }
        return result;
    }

    /**
     * Same lookup as findById, keyed on remote_id; returns null when no row matches, including for
     * a null remoteId.
     */
    public AssignedRoute findByRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        AssignedRoute route = null;
        Cursor cursor = null;
        try {
            cursor = db.query("assigned_routes",
                    EffortProvider.AssignedRouteColumns.ALL_COLUMNS,
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.getCount() > 0) {
                route = new AssignedRoute();
            }
            if (cursor.moveToNext()) {
                route = new AssignedRoute();
                route.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return route;
    }

    /**
     * Returns dirty routes with no locally added customers that were modified at or before cutoff,
     * and whose joined location is either missing or was created at or before cutoff, with
     * location_finalized 'true' or NULL. cutoff is bound twice, once for each placeholder. When
     * nothing matches the result is null, not an empty list.
     */
    public List<AssignedRoute> findDirtyForUpload(String cutoff) {
        List<AssignedRoute> result = null;
        Cursor cursor = null;
        try {
            String selection = "assigned_routes.dirty = 'true' AND local_added_customer_ids IS NULL AND assigned_routes.local_modification_time<=?"
                    + " AND ((locations.local_creation_time <=?"
                    + " OR locations.local_creation_time IS NULL ) AND (location_finalized = 'true' OR location_finalized IS NULL))";
            cursor = queryWithLocations(selection, new String[]{cutoff, cutoff}, null);

            if (cursor.getCount() > 0) {
                result = new ArrayList<AssignedRoute>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                AssignedRoute route = new AssignedRoute();
                route.readFromCursor(cursor);
                result.add(route);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Synchronized entry point that delegates to removeRoutePlan.
     */
    public synchronized void deleteRoute(Long id, String reason) {
        removeRoutePlan(id, reason);
    }

    /**
     * True when at least one dirty row has no remote_id.
     */
    public boolean hasUnsyncedRoutes() {
        Cursor cursor = null;
        try {
            cursor = CacheManager.getInstance(context).getCache().query("assigned_routes",
                    EffortProvider.AssignedRouteColumns.ALL_COLUMNS,
                    "dirty = 'true' AND remote_id IS NULL",
                    null, null, null, null);
            if (cursor.getCount() > 0) {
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
     * Counts rows with status other than 2, deleted not 'true' and cached not 'true' or NULL, the
     * same filter as getActiveRoutes. A row whose deleted is NULL is not counted, because !=
     * compared with NULL is never true in SQL.
     */
    public int countPending() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = CacheManager.getInstance(context).getCacheAlternate().query("assigned_routes",
                    null,
                    "status != 2 AND deleted != 'true' AND (cached != 'true' OR cached IS NULL)",
                    null, null, null, null);
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null when the route is missing or its start_date is NULL; otherwise the stored text
     * is parsed with DateUtils2.
     */
    public Date getStartDate(Long route) {
        Date date = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            String query = "SELECT start_date FROM assigned_routes WHERE _id = " + route;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                String dateString = cursor.getString(0);
                date = DateUtils2.parseDate(dateString);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return date;
    }

    /**
     * Dirty routes modified at or before cutoff, with no location join. Returns null when none
     * match.
     */
    public List<AssignedRoute> findDirtySince(String cutoff) {
        List<AssignedRoute> result = null;
        Cursor cursor = null;
        try {
            cursor = CacheManager.getInstance(context).getCache().query("assigned_routes",
                    EffortProvider.AssignedRouteColumns.ALL_COLUMNS,
                    "local_modification_time<=? AND dirty = 'true'",
                    new String[]{cutoff}, null, null, null);

            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                AssignedRoute route = new AssignedRoute();
                route.readFromCursor(cursor);
                result.add(route);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Not synchronized itself; the synchronized callers deleteRoute and deleteByRoutePlan guard
     * it. A missing route returns at once, so repeated deletes are harmless. Dependent completed
     * activities and customer status rows are cleared before the route row itself.
     */
    public void removeRoutePlan(Long id, String reason) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        AssignedRoute local = findById(id);
        if (local == null) {
            return;
        }
        CompletedActivityDao.getInstance(context).deleteForRoute(id);
        CustomerStatusRepository.getInstance(context).deleteByRoute(id);
        if (local.getRouteUri() != null) {
            AppUtils.notifyUriChange(context.getContentResolver(), local.getRouteUri());
        }
        String tableName = "assigned_routes";
        // Read before the delete, because once the row is gone the remote id can no longer be
        // looked up for the log entry.
        Long remoteRouteId = getRemoteId(id);
        // delete assigned route

        int deleted = db.delete(tableName, "_id = ?",
                new String[]{id + ""});
        // Logged only when a row was actually deleted.
        if (deleted > 0) {
            AppUtils.logDeletion(context, "Assigned Routes Deletion", id, remoteRouteId, reason);
        }

    }

    /**
     * Counts rows that are dirty themselves or flagged tree_dirty. tree_dirty is only as current
     * as the last updateTreeDirtyFlags run.
     */
    public int countTreeDirty() {
        int count = 0;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) FROM assigned_routes WHERE dirty = 'true' OR tree_dirty = 'true' ";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public Date getEndDate(Long route) {
        Date date = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            String query = "SELECT end_date FROM assigned_routes WHERE _id = " + route;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                String dateString = cursor.getString(0);
                date = DateUtils2.parseDate(dateString);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return date;
    }

    /**
     * For each distinct recurring_parent_id, finds the local route whose remote_id equals that
     * parent id and deletes it. The rows that carry the parent id are not deleted here. A missing
     * or zero local id is skipped.
     */
    public void deleteRecurringSeries(String reason) {

        List<Long> remoteParentIds = getRecurringParentIds();

        if (remoteParentIds != null) {
            for (Long parentId : remoteParentIds) {
                if (parentId != null) {
                    Long localId = localIdForRemote(parentId);
                    if (localId != null && localId != 0) {
                        deleteRoute(localId, reason);
                    }
                }
            }
        }

    }

    /**
     * Returns null when no row has this _id, and also when route_name is NULL.
     */
    public String getRouteName(Long route) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        try {
            String query = "SELECT route_name FROM assigned_routes WHERE _id = " + route;
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                String routeName = cursor.getString(0);
                return routeName;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Maps a comma-separated list of remote customer ids to local customer _ids. GROUP BY on _id
     * returns each customer once even if the input repeats an id. If no valid number is in the
     * input, the IN list is empty, SQLite matches no row, and the list comes back empty.
     */
    public List<Long> findCustomerLocalIds(String remoteIds) {
        List<Long> localIds = new ArrayList<>();

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        try {
            String localSelection = "_id";

            String groupBy = localSelection;

            String remoteQuery = "remote_id IN (" + toIdList(remoteIds) + ")";

            cursor = db.query("customers",
                    new String[]{localSelection},
                    remoteQuery,
                    null,
                    groupBy,
                    null,
                    null);


            while (cursor.moveToNext()) {
                long localId = cursor.getLong(0);
                localIds.add(localId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localIds;
    }

    /**
     * Recomputes tree_dirty for every route. It is true for routes that are dirty themselves or
     * that own a dirty customer_status or completed_activities row, and false for all others. For
     * example, if routes 3 and 5 qualify, they are set true with IN (3,5) and every other route is
     * set false with NOT IN (3,5).
     */
    public synchronized void updateTreeDirtyFlags() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        Cursor cursor = null;
        List<Long> assignedRouteIds = null;

        cursor = db.rawQuery("SELECT assigned_routes._id FROM assigned_routes WHERE dirty = 'true'"
                        + " OR _id IN (SELECT local_assigned_route_id FROM customer_status"
                        + " WHERE customer_status.dirty = 'true')"
                        + " OR assigned_routes._id IN (SELECT local_assigned_route_id FROM completed_activities"
                        + " WHERE completed_activities.dirty = 'true')"
                , null);

        String updateTreeDirtyToTrue = null;
        String updateTreeDirtyToFalse = null;
        // Both updates use the same id list and touch disjoint rows, so the order of the two
        // writes does not change the outcome.
        if (cursor.getCount() > 0) {
            assignedRouteIds = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                assignedRouteIds.add(cursor.getLong(0));
            }
            String assignedRouteIdsString = TextUtils.join(",", assignedRouteIds);
            updateTreeDirtyToTrue = "UPDATE assigned_routes SET tree_dirty = 'true' "
                    + " WHERE _id IN (" + assignedRouteIdsString + ")";

            updateTreeDirtyToFalse = "UPDATE assigned_routes SET tree_dirty = 'false' "
                    + " WHERE _id NOT IN (" + assignedRouteIdsString + ")";

            db.execSql(updateTreeDirtyToTrue);
        } else {
            // if there are no dirty routes, update all assigned routes to treeDirty = false
            updateTreeDirtyToFalse = "UPDATE assigned_routes SET tree_dirty = 'false'";
        }
        db.execSql(updateTreeDirtyToFalse);
        cursor.close();
    }

    /**
     * Counts customers whose remote_id is in the list and whose deleted is 'false'. Each customer
     * row counts once, so repeated ids in the input do not inflate the count.
     */
    public int countActiveCustomers(String remoteIds) {
        int count = 0;

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        try {
            String query = " SELECT COUNT( remote_id )  FROM customers WHERE remote_id IN ( " + toIdList(remoteIds)
                    + " ) AND deleted = 'false'";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            count = cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null when no route has this remote_id or its _id is NULL; a null remoteId matches
     * nothing.
     */
    public Long localIdForRemote(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        Long localId = null;

        try {
            String query = "SELECT _id FROM assigned_routes WHERE remote_id = " + remoteId;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                localId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localId;
    }

    /**
     * Distinct non-null recurring_parent_id values, made unique by GROUP BY. Returns null when
     * there are none, which deleteRecurringSeries checks for.
     */
    public List<Long> getRecurringParentIds() {
        List<Long> remoteParentIds = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;

        try {
            String[] columns = {"recurring_parent_id"};
            String selection = "recurring_parent_id IS NOT NULL";
            String orderBy = null;
            String groupBy = "recurring_parent_id";

            cursor = db.query("assigned_routes",
                    columns,
                    selection,
                    null,
                    groupBy,
                    null,
                    orderBy);

            if (cursor.getCount() > 0) {
                remoteParentIds = new ArrayList<Long>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                Long parentId = cursor.getLong(0);
                remoteParentIds.add(parentId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return remoteParentIds;
    }

    /**
     * Returns null when the route is missing or has no remote_id.
     */
    public Long getRemoteId(Long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long remoteId = null;
        Cursor cursor = null;

        try {
            String query = "SELECT remote_id FROM assigned_routes WHERE _id = " + localId;

            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                remoteId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteId;
    }

    /**
     * Uses the same filter as countPending. It always returns a list, which is empty when nothing
     * matches.
     */
    public ArrayList<AssignedRoute> getActiveRoutes() {
        ArrayList<AssignedRoute> assignedRoutes = new ArrayList<>();
        Cursor cursor = null;
        try {
            DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
            cursor = db.query("assigned_routes", null,
                    "status != 2 AND deleted != 'true' AND (cached != 'true' OR cached IS NULL)",
                    null, null, null, null);

            while (cursor.moveToNext()) {
                AssignedRoute route = new AssignedRoute();
                route.readFromCursor(cursor);
                assignedRoutes.add(route);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assignedRoutes;
    }

    /**
     * Returns a two-element list [completed, remaining], summed over all active routes. Per route,
     * completed is customerStatusRepository.countActiveByRoute and remaining is countCustomerIds
     * minus that. For example, routes with 5 customers and 2 counted, and with 3 and 3, give [5,
     * 3]. Returns null when there are no active routes.
     */
    public ArrayList<Integer> getCountsSummary() {
        ArrayList<Integer> countsArray = new ArrayList<>();

        CacheManager.getInstance(context).getCache();

        CustomerStatusRepository customerStatusRepository = CustomerStatusRepository.getInstance(context);

        ArrayList<AssignedRoute> routes = null;
        routes = getActiveRoutes();

        if (routes != null && routes.size() > 0) {
            Integer completed = 0;
            Integer remaining = 0;
            for (AssignedRoute route : routes) {
                int customerIdsCount = countCustomerIds(route.getId());
                int activeCustomerIdsCount = customerStatusRepository.countActiveByRoute(route.getId());
                completed += activeCustomerIdsCount;
                remaining += customerIdsCount - activeCustomerIdsCount;
            }
            countsArray.add(completed);
            countsArray.add(remaining);
        } else {
            return null;
        }
        return countsArray;
    }

    /**
     * Returns true if a route with remoteId exists.
     */
    public boolean existsWithRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        long count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM assigned_routes WHERE remote_id = "
                    + remoteId, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * A NullPointerException anywhere in the lookup or the query is reported as zero rows.
     */
    public int countAll() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int count = 0;
        Cursor cursor = null;

        try {

            String query = "SELECT COUNT(*) FROM assigned_routes";

            cursor = db.rawQuery(query, new String[]{});
            cursor.moveToNext();
            count = cursor.getInt(0);
        } catch (NullPointerException e) {
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * A null id matches no row and gives false.
     */
    public boolean existsById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        long count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM assigned_routes WHERE _id = "
                    + id, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Counts the customers on one route by adding the entries left after the repository filters
     * each stored list: local_added_customer_ids through getActiveCustomerIdsCsv and
     * remote_cutomer_ids through getRemoteIdsCsv. For example, filtered results "4" and "100,101"
     * give 1 + 2 = 3. A missing route gives 0.
     */
    public int countCustomerIds(Long routeId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper db = cacheManager.getCache();

        CustomerRepository customerRepository = CustomerRepository.getInstance(context);

        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.query("assigned_routes",
                    new String[]{
                            "local_added_customer_ids",
                            "remote_cutomer_ids"
                    },
                    "_id = " + routeId,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) {
                String localCustomersString = cursor.getString(0);
                String remoteCustomersString = cursor.getString(1);
                String[] localCustomers = null;
                String[] remoteCustomers;
                int localCount = 0;
                if (!TextUtils.isEmpty(localCustomersString)) {
                    String customerIdString = customerRepository.getActiveCustomerIdsCsv(localCustomersString);
                    localCustomers = customerIdString.split(",");
                    // The isEmpty test is needed because splitting "" yields one empty element,
                    // which would otherwise count as one customer.
                    if (localCustomers != null && !TextUtils.isEmpty(customerIdString)) {
                        localCount = localCustomers.length;
                    }
                }
                if (!TextUtils.isEmpty(remoteCustomersString)) {
                    String customerIdString = customerRepository.getRemoteIdsCsv(remoteCustomersString);
                    remoteCustomers = customerIdString.split(",");
                    if (remoteCustomers != null && !TextUtils.isEmpty(customerIdString)) {
                        count = remoteCustomers.length;
                    }
                    // Reached whenever the remote column is non-empty, so localCount is added even
                    // when the filtered remote list turns out empty.
                    count += localCount;
                } else {
                    count = localCount;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns undeleted route_plans rows. When the mappedRoutePlans setting is non-empty, only
     * plans whose _id appears in it are returned; otherwise every plan with a non-null _id is
     * returned. A setting with no valid numbers yields an empty IN list and no rows. The caller
     * must close the cursor.
     */
    public Cursor getMappedRoutePlansCursor() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String idConstraint = " AND _id IS NOT NULL ";
        String allRouteIds = SettingsCache.getInstance(context).getString(
                "mappedRoutePlans");
        if (!TextUtils.isEmpty(allRouteIds)) {
            idConstraint = " AND _id IN (" + toIdList(allRouteIds) + ")";
        }
        return db.query("route_plans", EffortProvider.RoutePlanColumns.ALL_COLUMNS,
                "deleted = 'false'" + idConstraint, null, null, null, null);
    }

    /**
     * Joins each route's filtered local_added_customer_ids into one comma-separated string. Ids
     * shared by several routes appear once per route, and the result is "" when nothing remains.
     */
    public String getAllLocalCustomerIds() {
        String result = "";
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<String> allRouteIds = new ArrayList<>();

        CustomerRepository customerRepository = CustomerRepository.getInstance(context);

        try {
            String columns[] = new String[]{"local_added_customer_ids"};
            cursor = db.query("assigned_routes", columns,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                String idString = cursor.getString(0);

                if (!TextUtils.isEmpty(idString)) {
                    String activeCustomerIdsCsv =
                            customerRepository.getActiveCustomerIdsCsv(idString);
                    if (!TextUtils.isEmpty(activeCustomerIdsCsv))
                        allRouteIds.add(activeCustomerIdsCsv);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (allRouteIds.size() > 0) {
            result = TextUtils.join(",", allRouteIds);
        }

        return result;
    }

    /**
     * Returns an empty list for a null plan id, because "route_plan_id=null" matches no row.
     */
    public List<Long> getRouteIdsForPlan(Long routePlanId) {
        List<Long> result = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM assigned_routes WHERE route_plan_id="
                    + routePlanId, null);
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Does the same as getAllLocalCustomerIds for remote_cutomer_ids, filtered through
     * getRemoteIdsCsv; duplicates across routes are kept and the result is "" when nothing
     * remains.
     */
    public String getAllRemoteCustomerIds() {
        String result = "";
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<String> allRouteIds = new ArrayList<>();

        CustomerRepository customerRepository = CustomerRepository.getInstance(context);

        try {
            String columns[] = new String[]{"remote_cutomer_ids"};
            cursor = db.query("assigned_routes", columns,
                    null, null, null, null, null);

            while (cursor.moveToNext()) {
                String idString = cursor.getString(0);

                if (!TextUtils.isEmpty(idString)) {
                    String remoteIdsCsv =
                            customerRepository.getRemoteIdsCsv(idString);
                    if (!TextUtils.isEmpty(remoteIdsCsv))
                        allRouteIds.add(remoteIdsCsv);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (allRouteIds.size() > 0) {
            result = TextUtils.join(",", allRouteIds);
        }

        return result;
    }
}
