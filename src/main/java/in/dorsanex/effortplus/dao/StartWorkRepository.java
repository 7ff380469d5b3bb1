/*
 * Stores and queries work sessions in the start_work_stop_work_locations table of the SQLite cache
 * that CacheManager supplies. Reads go through getCache, while save, delete and cleanStaleRecords
 * write through getCacheAlternate and are synchronized on the shared instance. The sync queries
 * left join the locations table twice, as awl and owl, on rows whose for_id is the session's _id,
 * so a session only counts as ready once the locations attached to it are finalized. The dirty and
 * location_finalized flags are stored as the text 'true' or 'false'. save clears the dirty flag on
 * a clean session's locations, and delete removes those locations before it removes the session
 * row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartWorkRepository {

    /**
     * Shared instance that getInstance creates on its first call; the constructor is public, so
     * other instances can still be made directly.
     */
    private static StartWorkRepository instance;

    /**
     * Used only to reach CacheManager and LocationsDao; the singleton keeps whichever context it
     * was first created with.
     */
    private Context context;

    public StartWorkRepository(Context context) {
        this.context = context;
    }

    // Joins the start work (purpose 50) and stop work (purpose 60) locations.
    private Cursor queryWithLocations(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper qb = new QueryBuilderWrapper();
        qb.setTables("start_work_stop_work_locations LEFT JOIN locations awl ON "
                + "start_work_stop_work_locations._id = awl.for_id AND awl.purpose = 50 LEFT JOIN locations owl ON "
                + "start_work_stop_work_locations._id = owl.for_id AND owl.purpose = 60");
        // Each column is prefixed with the table name so that names such as _id and dirty do not
        // clash with the same columns in the joined awl and owl rows.
        String[] columns = new String[EffortProvider.StartWorkColumns.columns.length];
        for (int i = 0; i < EffortProvider.StartWorkColumns.columns.length; i++) {
            columns[i] = "start_work_stop_work_locations." + EffortProvider.StartWorkColumns.columns[i];
        }
        // A session with several location rows of the same purpose would be returned once per
        // match; since only session columns are selected, DISTINCT collapses those copies into one
        // row.
        qb.setDistinct(true);
        return qb.query(db, columns, selection, selectionArgs, null, null, sortOrder);
    }

    public static synchronized StartWorkRepository getInstance(Context context) {
        // Any context passed after the first call is ignored.
        if (instance == null) {
            instance = new StartWorkRepository(context);
        }
        return instance;
    }

    /**
     * Plain single-table query with no joins, used when location state does not matter.
     */
    private Cursor queryRecords(String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        queryBuilder.setTables("start_work_stop_work_locations");
        return queryBuilder.query(dbCache, EffortProvider.StartWorkColumns.columns, selection, selectionArgs, null, null, sortOrder);
    }

    private boolean existsByRemoteId(Long remoteId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        // COUNT always yields exactly one row, so the moveToNext below always lands on a result
        // even when nothing matches.
        String sql = "SELECT "
            + "COUNT(_id) AS count FROM start_work_stop_work_locations WHERE remote_id = " + remoteId;
        try {
            cursor = dbCache.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized int cleanStaleRecords() {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCacheAlternate();
        // Cutoff string from DateUtils2.formatDayStart(3), compared as text against both
        // stop_work_time and location_modified_time.
        String oldDate = DateUtils2.formatDayStart(3);
        Cursor cursor = null;
        try {
            // Only finished (stop_work_time set), non-dirty sessions whose stop and last
            // modification both fall before the cutoff are chosen, so unsynced or open sessions
            // survive.
            cursor = dbCache.query("start_work_stop_work_locations", new String[]{"_id"}, "stop_work_time < ? "
                            + " AND dirty = ? AND location_modified_time < ? AND stop_work_time IS NOT NULL",
                    new String[]{oldDate, "false", oldDate}, null, null, null);
            while (cursor.moveToNext()) {
                // Each row goes through delete so that its purpose 50 and 60 locations are removed
                // and a deletion is logged, which a bulk SQL delete would skip.
                delete(cursor.getLong(0), "Deleting because cleaning in client side");
            }
            // Returns the number of rows the query matched, which equals the number of delete
            // calls made.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Dirty records started at or after the given stored-format time. */
    public int getPendingCount(String fromTime) {
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery("SELECT COUNT(*) FROM start_work_stop_work_locations"
                + " WHERE dirty = 'true' AND start_work_time >= ?", new String[]{fromTime});
        try {
            // COUNT returns a single row, so this read always succeeds and yields 0 when nothing
            // matches.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public int countWorkedBetween(String startDate, String endDate) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        // BETWEEN includes both ends and compares text, so startDate and endDate must use the same
        // string format as the stored start_work_time values.
        String sql = "SELECT COUNT(*) AS count FROM start_work_stop_work_locations WHERE start_work_time IS NOT NULL AND start_work_time BETWEEN '"
            + startDate + "' AND '" + endDate + "'";
        Cursor cursor = null;
        try {
            cursor = dbCache.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first row the query yields at or after the formatted date, in no set order, or
     * null when there is none.
     */
    public StartWorkStopWorkLocation findByDate(Date date) {
        StartWorkStopWorkLocation startWorkStopWorkLocation;
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        String startDate = DateUtils2.formatDate(date);
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "start_work_time >= '" + startDate + "' OR start_work_time >= '" + startDate + "'", null, null, null, null, null);
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    public StartWorkStopWorkLocation findFirst(boolean onlyNotMovedLocalFiles) {
        // listAll returns null rather than an empty list when no row matches, hence the null
        // check.
        List<StartWorkStopWorkLocation> startWorkStopWorkLocations = listAll(onlyNotMovedLocalFiles);
        if (startWorkStopWorkLocations == null || startWorkStopWorkLocations.size() <= 0) {
            return null;
        } else if (startWorkStopWorkLocations.size() > 0) {
            return startWorkStopWorkLocations.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns sessions that are ready to upload, or null rather than an empty list when none
     * qualify.
     */
    public List<StartWorkStopWorkLocation> listDirtyRecords(String syncBefore) {
        // A row qualifies when it is dirty, was last modified at or before syncBefore and has a
        // start time; its start location (awl) must be absent or finalized, and, if it has a stop
        // time, its stop location (owl) must also be absent or finalized. countDirty uses the same
        // clause, so the two must change together.
        String whereClause = "(start_work_stop_work_locations.dirty = 'true') AND "
            + "start_work_stop_work_locations.location_modified_time<='" + syncBefore + "' AND "
            + "(start_work_time IS NOT NULL AND (awl._id IS NULL OR awl.location_finalized = 'true')"
            + " AND (stop_work_time IS NULL OR (stop_work_time IS NOT NULL AND "
            + "(owl._id IS NULL OR owl.location_finalized = 'true'))))";
        List<StartWorkStopWorkLocation> startWorkStopWorkLocations = null;
        Cursor cursor = null;
        try {
            cursor = queryWithLocations(whereClause, null, null);
            if (cursor.getCount() > 0) {
                // The list is created only when rows exist; with zero rows the loop below never
                // runs and null is returned.
                startWorkStopWorkLocations = new ArrayList<StartWorkStopWorkLocation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
                startWorkStopWorkLocations.add(startWorkStopWorkLocation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocations;
    }

    /**
     * Inserts a session that has no local id yet, otherwise updates the matching row by local id
     * or, failing that, by remote id.
     */
    public synchronized void save(StartWorkStopWorkLocation startWorkStopWorkLocation, String lastSyncTime) {
        if (startWorkStopWorkLocation == null) {
            return;
        }
        String andClause = "";
        // With a lastSyncTime, an update only touches rows whose stored location_modified_time is
        // earlier than it; a row modified at or after that time is left as it is. An empty or null
        // lastSyncTime adds no such condition.
        if (!TextUtils.isEmpty(lastSyncTime)) {
            andClause += " AND location_modified_time < '" + lastSyncTime + "'";
        }
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCacheAlternate();
        // New session: the created and modified times are stamped before the values are built, so
        // both are stored in the insert.
        if (startWorkStopWorkLocation.getLocalId() == null) {
            Date now = new Date();
            startWorkStopWorkLocation.setLocationCreatedTime(now);
            startWorkStopWorkLocation.setLocationModifiedTime(now);
            ContentValues cv = startWorkStopWorkLocation.toContentValues(null);
            // CONFLICT_IGNORE makes a constraint clash return -1 instead of throwing.
            long id = dbCache.insertWithConflict("start_work_stop_work_locations", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // On a successful insert the generated row id becomes the local id and save ends. On
            // -1 the local id stays null, so the code falls through to the remote id branch below.
            if (id != -1 && (startWorkStopWorkLocation.getLocalId() == null || AppUtils.areEqual(startWorkStopWorkLocation.getLocalId(), id))) {
                startWorkStopWorkLocation.setLocalId(id);
                return;
            }
        }
        // The existence check keeps an update from going to a local id that no longer has a row;
        // in that case the remote id branch is tried instead.
        if (startWorkStopWorkLocation.getLocalId() != null && existsById(startWorkStopWorkLocation.getLocalId())) {
            // The new modified time is written in the update, while the lastSyncTime condition
            // compares against the value already stored.
            startWorkStopWorkLocation.setLocationModifiedTime(new Date());
            int updated = dbCache.update("start_work_stop_work_locations", startWorkStopWorkLocation.toContentValues(null), "_id = " + startWorkStopWorkLocation.getLocalId() + andClause, null);
            // a clean record went up with its start and stop fixes (purposes 50 and 60)
            if (updated > 0 && !Boolean.TRUE.equals(startWorkStopWorkLocation.getDirty())) {
                LocationsDao.getInstance(context).setDirtyByPurpose(50, startWorkStopWorkLocation.getLocalId(), false);
                LocationsDao.getInstance(context).setDirtyByPurpose(60, startWorkStopWorkLocation.getLocalId(), false);
            }
        } else if (startWorkStopWorkLocation.getRemoteId() != null && existsByRemoteId(startWorkStopWorkLocation.getRemoteId())) {
            startWorkStopWorkLocation.setLocationModifiedTime(new Date());
            dbCache.update("start_work_stop_work_locations", startWorkStopWorkLocation.toContentValues(null), "remote_id = " + startWorkStopWorkLocation.getRemoteId() + andClause, null);
        }
    }

    /**
     * Removes the session's purpose 50 and 60 location rows first, then the session row itself.
     */
    public synchronized void delete(Long id, String reasonForDeletion) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCacheAlternate();
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        locationsDao.deleteLocationsForPurpose(50, id);
        locationsDao.deleteLocationsForPurpose(60, id);

        // The remote id has to be read before the row is deleted; afterwards getRemoteId would
        // find nothing and return null.
        Long remoteId = getRemoteId(id);
        int row = dbCache.delete("start_work_stop_work_locations", "_id = ?", new String[]{"" + id});
        // Nothing is logged when no row had this id.
        if (row > 0) {
            AppUtils.logDeletion(context, "Start work stop work record deletion", id, remoteId, reasonForDeletion);
        }
    }

    /**
     * Same result as hasLocalMedia; both ignore the id and flag.
     */
    public boolean isLocalMediaPending(Context context, Long myRowId, boolean finallyPending) {
        return hasLocalMedia(context, myRowId, finallyPending);
    }

    public boolean existsById(Long id) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        // COUNT always yields one row, so the result is 0 rather than an empty cursor when the id
        // does not exist.
        String sql = "SELECT COUNT(_id) AS count FROM start_work_stop_work_locations WHERE _id = " + id;
        try {
            cursor = dbCache.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean needsSync(String syncBefore, Long startWorkStopWorkLocationId) {
        // True when the given session exists and either has no remote id yet or is marked dirty.
        String whereClause = "(start_work_stop_work_locations.remote_id IS NULL OR"
            + " start_work_stop_work_locations.dirty = 'true') AND start_work_stop_work_locations._id = "
            + startWorkStopWorkLocationId;
        Cursor cursor = null;
        try {
            cursor = queryWithLocations(whereClause, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int countDirty(String syncBefore) {
        // Must stay identical to the clause in listDirtyRecords, so that this count matches the
        // size of the list returned there.
        String whereClause = "(start_work_stop_work_locations.dirty = 'true') AND "
                + "start_work_stop_work_locations.location_modified_time<='" + syncBefore + "' AND "
                + "(start_work_time IS NOT NULL AND (awl._id IS NULL OR awl.location_finalized = 'true')"
                + " AND (stop_work_time IS NULL OR (stop_work_time IS NOT NULL AND "
                + "(owl._id IS NULL OR owl.location_finalized = 'true'))))";
        Cursor cursor = null;
        try {
            cursor = queryWithLocations(whereClause, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns today's started session with the highest local _id, found between DayStart(0) and
     * DayEnd(0) with both ends inclusive, or null if none started today.
     */
    public StartWorkStopWorkLocation findLatestStartedToday() {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        String startTime = DateUtils2.formatDayStart(0);
        String endTime = DateUtils2.formatDayEnd(0);
        StartWorkStopWorkLocation startWorkStopWorkLocation = null;
        Cursor cursor = null;
        try {
            String selection = "start_work_time IS NOT NULL AND start_work_time BETWEEN '" + startTime + "' AND '" + endTime + "'";
            // Ordering is by _id rather than by start_work_time, so "latest" means the most
            // recently inserted row.
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, selection, null, null, null, BaseColumns._ID + " DESC", "1");
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    // Lists the records whose local media has not been uploaded yet.
    public List<StartWorkStopWorkLocation> listAll(boolean onlyNotMovedLocalFiles) {
        // Returns null instead of an empty list when nothing matches, which is why findFirst
        // checks for null.
        List<StartWorkStopWorkLocation> startWorkStopWorkLocations = null;
        Cursor cursor = null;
        try {
            cursor = queryLocalMediaRecords(null, onlyNotMovedLocalFiles);
            if (cursor.getCount() > 0) {
                startWorkStopWorkLocations = new ArrayList<StartWorkStopWorkLocation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                StartWorkStopWorkLocation startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
                startWorkStopWorkLocations.add(startWorkStopWorkLocation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocations;
    }

    /**
     * True when any session has a local media path but no start_work_media_id yet.
     */
    public boolean hasLocalMedia(Context context, Long myRowId, boolean finallyPending) {
        Cursor cursor = null;
        try {
            cursor = queryLocalMediaRecords(myRowId, finallyPending);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // The id and flag do not narrow the selection.
    private Cursor queryLocalMediaRecords(Long startWorkStopWorkLocationId, boolean finallyPending) {
        return queryRecords("local_media_path IS NOT NULL AND start_work_media_id IS NULL", null, null);
    }

    /**
     * True only when the row exists, has no start_work_time and is dirty; a missing row gives
     * false.
     */
    public boolean hasUnfinishedStart(Long startWorkStopWorkLocationId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String sql = "SELECT COUNT(_id) FROM start_work_stop_work_locations WHERE _id = "
            + startWorkStopWorkLocationId + " AND (start_work_time IS NULL AND dirty = 'true' )";
        try {
            cursor = dbCache.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the stopped session with the highest _id, or null if none has a stop time.
     */
    public StartWorkStopWorkLocation findLatestStopped() {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        StartWorkStopWorkLocation startWorkStopWorkLocation = null;
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "stop_work_time IS NOT NULL",
                    null, null, null, BaseColumns._ID + " DESC", "1");
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    /**
     * True only when the row exists, has no stop_work_time and is dirty; a missing row gives
     * false.
     */
    public boolean hasUnfinishedStop(Long startWorkStopWorkLocationId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String sql = "SELECT COUNT(_id) FROM start_work_stop_work_locations WHERE _id = "
            + startWorkStopWorkLocationId + " AND (stop_work_time IS NULL AND dirty = 'true')";
        try {
            cursor = dbCache.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the started session with the highest _id, whether or not it has been stopped, or
     * null when none has started.
     */
    public StartWorkStopWorkLocation findLatestStarted() {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        StartWorkStopWorkLocation startWorkStopWorkLocation = null;
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "start_work_time IS NOT NULL ",
                    null, null, null, BaseColumns._ID + " DESC", "1");
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    public boolean canFinalize(Long startWorkStopWorkLocationId) {
        // AND binds tighter than OR, so this reads as: awl.location_finalized IS NULL, or (awl is
        // finalized and owl is dirty), and then the whole parenthesized test is combined with the
        // _id match. A session with no start location row also passes, because the left join
        // leaves awl.location_finalized NULL.
        String whereClause = "(awl.location_finalized IS NULL "
            + " OR awl.location_finalized = 'true' "
            + " AND owl.dirty='true') AND start_work_stop_work_locations._id = "
            + startWorkStopWorkLocationId;
        Cursor cursor = null;
        try {
            cursor = queryWithLocations(whereClause, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the same result as loadById: the session with this local id, or null.
     */
    public StartWorkStopWorkLocation findById(Long localId) {
        StartWorkStopWorkLocation startWorkStopWorkLocation;
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "_id = " + localId, null, null, null, null, null);
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    public StartWorkStopWorkLocation findByRemoteId(Long remoteId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        StartWorkStopWorkLocation startWorkStopWorkLocation = null;
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    public StartWorkStopWorkLocation loadById(Long localId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        StartWorkStopWorkLocation startWorkStopWorkLocation = null;
        Cursor cursor = null;
        try {
            cursor = dbCache.query("start_work_stop_work_locations", EffortProvider.StartWorkColumns.columns, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                startWorkStopWorkLocation.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startWorkStopWorkLocation;
    }

    public Long getRemoteId(Long startWorkStopWorkLocationId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String sql = "SELECT remote_id FROM start_work_stop_work_locations WHERE _id = "
            + startWorkStopWorkLocationId;
        try {
            cursor = dbCache.rawQuery(sql, null);
            // isNull is checked first because getLong returns 0 for a NULL column; this way a
            // session without a remote id yields null rather than 0.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
