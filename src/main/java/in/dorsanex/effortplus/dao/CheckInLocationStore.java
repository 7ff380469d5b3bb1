/*
 * Reads and writes the check_in_check_out_locations table, where each row is one visit to a
 * customer with check-in and check-out times. It also touches the rows of the locations table tied
 * to a visit by for_id with purpose 140 or 150. Most reads go through CacheManager.getCache(),
 * while save, delete and deleteOldRecords write through getCacheAlternate(). getUnsynced selects
 * rows ready for upload, and save writes a record back, clearing the dirty flag of the two linked
 * location rows when the saved record is not dirty. deleteOldRecords relies on
 * getCustomerLatestIds to spare each customer's newest row and on delete to remove linked
 * locations and log the deletion.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class CheckInLocationStore {
    /**
     * Context used to reach CacheManager, the repositories and the settings cache; it is kept for
     * the life of the shared instance.
     */
    private Context context;
    private static CheckInLocationStore instance = null;

    public CheckInLocationStore(Context context) {
        this.context = context;
    }

    /**
     * Runs a DISTINCT query over the visit table left-joined to its check-in (cil) and check-out
     * (col) location rows, so select clauses may filter on cil.* and col.* columns. A visit with
     * no location rows still appears, with NULL cil and col columns. Only visit columns are
     * returned, so callers can fill a CheckInCheckOutLocation straight from the cursor.
     */
    private Cursor queryLocations(String select, String[] selectArgs, String orderBy) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        // cil: location with purpose 140 (check in), col: location with purpose 150 (check out)
        String joinClause = "check_in_check_out_locations LEFT JOIN locations cil " +
                "ON check_in_check_out_locations._id = cil.for_id AND cil.purpose = 140 " +
                "LEFT JOIN locations col " +
                "ON check_in_check_out_locations._id = col.for_id AND col.purpose = 150";
        queryBuilder.setTables(joinClause);
        // ALL_COLUMNS is read as a static field, so the null variable is never dereferenced; the
        // getters below use the same pattern.
        EffortProvider.CheckInLocationColumns c = null;
        String[] projection = new String[c.ALL_COLUMNS.length];
        for (int i = 0; i < c.ALL_COLUMNS.length; i++) {
            // Each column is qualified with the visit table name because the joined locations
            // tables also have columns such as _id, which would otherwise be ambiguous.
            projection[i] = "check_in_check_out_locations." + c.ALL_COLUMNS[i];
        }
        // DISTINCT merges the repeated visit rows that the join produces when a visit has more
        // than one location row for the same purpose.
        queryBuilder.setDistinct(true);
        return queryBuilder.query(database, projection, select, selectArgs, null, null, orderBy);
    }

    /**
     * Lazily creates the single shared store; later calls return it unchanged and ignore the
     * context they pass. The synchronized modifier keeps two threads from creating separate
     * instances.
     */
    public static synchronized CheckInLocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new CheckInLocationStore(context);
        }
        return instance;
    }

    /**
     * Counts rows with the given server id; a null remoteId becomes the SQL text null, and
     * remote_id = null matches no row, so the result is false.
     */
    private boolean existsByRemoteId(Long remoteId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM check_in_check_out_locations WHERE remote_id = " + remoteId, null);
            while (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Deletes records whose cutoff columns are earlier than DateUtils2.formatDayStart(3). A record
     * qualifies only if it is synced (remote id set, dirty 'false') and checked out. The newest
     * record per customer from getCustomerLatestIds is kept. Each record goes through delete() so
     * its locations go too and the deletion is logged. Returns the number of ids handed to
     * delete().
     */
    public synchronized int deleteOldRecords() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        int count = 0;
        // Delete old synced records, keeping the latest record of each customer
        String cutOffTime = DateUtils2.formatDayStart(3);
        Cursor c = null;
        String locationIds = getCustomerLatestIds();
        // The comma-joined ids from getCustomerLatestIds go straight into NOT IN(...); SQLite
        // treats an empty list as matching nothing, so with no ids every qualifying row is
        // deleted. The same cutoff string is bound to both time comparisons.
        String select = "remote_id IS NOT NULL AND check_out_time < ?  AND dirty = ? AND location_modified_time < ? AND check_out_time IS NOT NULL AND _id NOT IN(" + locationIds + ")";
        String[] selectArgs = new String[]{cutOffTime, "false", cutOffTime};
        try {
            c = database.query("check_in_check_out_locations", new String[]{"_id"}, select, selectArgs,
                    null, null, null);
            while (c.moveToNext()) {
                long localLocationId = c.getLong(0);
                delete(localLocationId, "Deleting because Cleaning old records");
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Counts visits whose check-in time lies between the two bounds, both ends included; the
     * bounds are pasted in as quoted literals and compared with check_in_time as stored, so they
     * must use the same format.
     */
    public int countCheckedInBetween(String startTime, String endTime) {
        Cursor cursor = null;
        int count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String rawQuery = "SELECT COUNT(*) AS count FROM check_in_check_out_locations " +
                "WHERE check_in_time IS NOT NULL AND check_in_time BETWEEN '" +
                startTime + "' " +
                "AND '" +
                endTime + "'";
        try {
            cursor = database.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the visit with this server id, or null when no row has it; if several rows share the
     * id, only the first one the cursor yields is used.
     */
    public CheckInCheckOutLocation getByRemoteId(long locationRemoteId) {
        CheckInCheckOutLocation location = null;
        Cursor c = null;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        EffortProvider.CheckInLocationColumns cols = null;
        try {
            String select = "remote_id = " + locationRemoteId;
            c = database.query("check_in_check_out_locations", cols.ALL_COLUMNS, select, null, null, null, null);
            if (c.moveToNext()) {
                location = new CheckInCheckOutLocation();
                location.fillFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return location;
    }

    /**
     * Returns the highest _id among the customer's visits, or null when the customer has none. The
     * caller supplies the database handle; findLatestLocalIdForCustomer passes getCache().
     */
    public Long findLatestLocalId(DatabaseWrapper database, Long localCustomerId) {
        Cursor cursor = null;
        String[] columns = new String[]{"_id"};
        String select = "local_customer_id = " + localCustomerId;
        try {
            cursor = database.query("check_in_check_out_locations", columns, select, null, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                // Returning inside the loop reads only the first row of the descending order.
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Picks records that were never uploaded or are dirty, were last modified at or before
     * cutOffTime, and have a check-in time. The check-in location must be absent or finalized. If
     * the record is checked out, its check-out location must also be absent or finalized. A record
     * waiting on either location stays out until that location is finalized, and one at a customer
     * without a server id yet until the customer has one.
     */
    public List<CheckInCheckOutLocation> getUnsynced(String cutOffTime) {
        List<CheckInCheckOutLocation> locations = new ArrayList<>();
        Cursor cursor = null;
        // cutOffTime is compared as text with location_modified_time, inclusive. The cil and col
        // aliases exist only in the join built by queryLocations, so this clause works only
        // through that method.
        String select = "(check_in_check_out_locations.remote_id IS NULL OR check_in_check_out_locations.dirty = 'true') " +
                "AND location_modified_time<='" + cutOffTime + "' " +
                "AND (check_in_check_out_locations.local_customer_id IS NULL OR check_in_check_out_locations.local_customer_id IN (SELECT _id FROM customers WHERE remote_id IS NOT NULL)) " +
                "AND (check_in_time IS NOT NULL AND (cil._id IS NULL OR cil.location_finalized = 'true') " +
                "AND (check_out_time IS NULL OR " +
                "(check_out_time IS NOT NULL AND (col._id IS NULL OR col.location_finalized = 'true'))))";
        try {
            cursor = queryLocations(select, null, null);
            while (cursor.moveToNext()) {
                CheckInCheckOutLocation location = new CheckInCheckOutLocation();
                location.fillFromCursor(cursor);
                locations.add(location);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Tries an insert, then an update by local id, then an update by server id, stopping at the
     * first that applies; a null location does nothing. When cutoffTime is non-empty, both updates
     * touch only rows whose location_modified_time is earlier than it, so a row changed at or
     * after the cutoff is left as it is and the method still returns normally.
     */
    public synchronized void save(CheckInCheckOutLocation location, String cutoffTime) {
        if (location == null) {
            return;
        }

        String selectionAdditional = "";
        if (!TextUtils.isEmpty(cutoffTime)) {
            selectionAdditional = " AND location_modified_time < '" + cutoffTime + "'";
        }

        CustomerRepository customerRepository = CustomerRepository.getInstance(context);

        // A record that carries only the server customer id is linked to the local customer row
        // before it is written, so local_customer_id is filled in.
        if (location.getLocalCustomerId() == null && location.getCustomerId() != null) {
            Long localCustomerId = customerRepository.getLocalIdByRemoteId(location.getCustomerId());
            location.setLocalCustomerId(localCustomerId);
        }

        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();

        // New records get equal created and modified times. With CONFLICT_IGNORE a clash on a
        // unique constraint does not throw; when the insert returns -1 the method falls through
        // with the local id still null, so only the server-id update below can apply.
        if (location.getLocalId() == null) {
            Date now = new Date();
            location.setLocationCreatedTime(now);
            location.setLocationModifiedTime(now);
            int conflictStrategy = SQLiteDatabase.CONFLICT_IGNORE;
            Long id = database.insertWithConflict("check_in_check_out_locations", null, location.toContentValues(null), conflictStrategy);
            if (id != -1 && (location.getLocalId() == null || AppUtils.areEqual(location.getLocalId(), id))) {
                location.setLocalId(id);
                return;
            }
        }

        // existsById reads through getCache() while the update runs on getCacheAlternate(); the
        // update's row count, not the existence check, decides whether the linked locations are
        // touched.
        if (location.getLocalId() != null && existsById(location.getLocalId())) {
            location.setLocationModifiedTime(new Date());
            int updated = database.update("check_in_check_out_locations", location.toContentValues(null), "_id = " + location.getLocalId() + selectionAdditional, null);
            // a clean record went up with its check-in and check-out fixes (purposes 140 and 150)
            if (updated > 0 && !Boolean.TRUE.equals(location.getDirty())) {
                LocationsDao.getInstance(context).setDirtyByPurpose(140, location.getLocalId(), false);
                LocationsDao.getInstance(context).setDirtyByPurpose(150, location.getLocalId(), false);
            }
            return;
        }

        // Reached when there is no local id or it names no row; if the server id is not stored
        // either, nothing is written.
        if (location.getRemoteId() != null && existsByRemoteId(location.getRemoteId())) {
            location.setLocationModifiedTime(new Date());
            database.update("check_in_check_out_locations", location.toContentValues(null), "remote_id = " + location.getRemoteId() + selectionAdditional, null);
            return;
        }
    }

    /**
     * Delete checkin check out location from database with a given localLocationId
     *
     * @param localLocationId
     */
    public synchronized void delete(Long localLocationId, String logMessage) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();

        LocationsDao locationsDao = LocationsDao.getInstance(context);
        // The linked check-in (140) and check-out (150) location rows are removed before the visit
        // row, even when no visit row with this id exists.
        locationsDao.deleteLocationsForPurpose(140, localLocationId);
        locationsDao.deleteLocationsForPurpose(150, localLocationId);

        // The server id is read before the row is deleted, because the lookup needs the row; it is
        // null for a visit that was never uploaded.
        Long remoteId = getRemoteIdFor(localLocationId);

        int numberOfRowsAffected = database.delete("check_in_check_out_locations", "_id = ?", new String[]{localLocationId + ""});
        // Only an actual removal is logged, so deleting an unknown id leaves no log entry.
        if (numberOfRowsAffected > 0) {
            AppUtils.logDeletion(context, "Check in check out record deletion", localLocationId, remoteId, logMessage);
        }
    }

    /**
     * Counts rows with this local id on getCache(); a null id becomes _id = null, which matches no
     * row.
     */
    public boolean existsById(Long localId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM check_in_check_out_locations WHERE _id = " + localId, null);
            while (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Counts visits from the start of the current local month up to now in local time, both ends
     * included, leaving out visits with no local customer.
     */
    public int countThisMonth() {
        String query = "SELECT COUNT(_id) AS count FROM check_in_check_out_locations " +
                "WHERE check_in_time IS NOT NULL AND check_in_time BETWEEN datetime('now','localtime','start of month') " +
                "AND  datetime('now','localtime') AND local_customer_id IS NOT NULL";
        Cursor cursor = null;
        int count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Builds the full list from getUnsynced just to take its size, so it applies the same filters
     * and costs the same query.
     */
    public int countUnsynced(String cutoffTime) {
        return getUnsynced(cutoffTime).size();
    }

    /**
     * Same as getByRemoteId but keyed on the local _id; returns null when the row is missing.
     */
    public CheckInCheckOutLocation getById(long locationLocalId) {
        CheckInCheckOutLocation location = null;
        Cursor c = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        EffortProvider.CheckInLocationColumns cols = null;
        try {
            String select = "_id = " + locationLocalId;
            c = db.query("check_in_check_out_locations", cols.ALL_COLUMNS, select, null, null, null, null, null);
            if (c.moveToNext()) {
                location = new CheckInCheckOutLocation();
                location.fillFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return location;
    }

    /**
     * True when the visit exists and was never uploaded or is marked dirty. It goes through the
     * joined query although only visit columns are tested, so one matching visit row is enough.
     */
    public boolean hasUnsyncedLocation(Long locationLocalId) {
        Cursor cursor = null;
        String select = "(check_in_check_out_locations.remote_id IS NULL OR check_in_check_out_locations.dirty = 'true') " +
                "AND check_in_check_out_locations._id = " + locationLocalId;
        try {
            cursor = queryLocations(select, null, null);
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
     * The passed comma-separated list is placed directly inside IN(...) and matched against
     * local_customer_id. The result is the distinct matching customer ids joined with commas, or
     * an empty string when none match. For input 4,9,12 where only customers 4 and 12 have visits,
     * the result holds 4 and 12 in the order SQLite returns them.
     */
    public String getCustomerIdsAsString(String checkInCheckOutLocationIds) {
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();

        String rawQuery = "SELECT DISTINCT(local_customer_id) FROM check_in_check_out_locations " +
                "WHERE local_customer_id IN(" + checkInCheckOutLocationIds + ")";
        try {
            cursor = DB.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ids.size() > 0) {
            return TextUtils.join(",", ids);
        }
        return "";
    }

    /**
     * Collects the customers checked in today as strings; date('now') without a localtime modifier
     * is the UTC date in SQLite. The set drops repeats when a customer has several visits.
     */
    public HashSet<String> getTodayCustomerIds() {
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        HashSet<String> ids = new HashSet<>();

        String rawQuery = "SELECT local_customer_id FROM check_in_check_out_locations " +
                "WHERE check_in_time IS NOT NULL " +
                "AND date(check_in_time) = date('now')";
        try {
            cursor = DB.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return ids;
    }

    /**
     * True only when the visit exists, has no check-in time yet and is dirty; a record with a
     * check-in time gives false.
     */
    public boolean isPendingCheckIn(Long locationLocalId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String rawQuery = "SELECT COUNT(_id) FROM check_in_check_out_locations WHERE _id = " + locationLocalId
                + " AND (check_in_time IS NULL AND dirty= 'true')";

        try {
            cursor = database.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Counts every never-uploaded or dirty visit without the cutoff, customer or finalization
     * filters of getUnsynced, so it can exceed countUnsynced.
     */
    public int countDirty() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String rawQuery = "SELECT COUNT(*) AS count FROM check_in_check_out_locations " +
                "WHERE remote_id IS NULL OR dirty = 'true'";
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = database.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Mirrors isPendingCheckIn for the check-out time: true only when the dirty visit has no
     * check-out time.
     */
    public boolean isPendingCheckOut(Long locationLocalId) {
        Cursor cursor = null;
        long count = 0;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String rawQuery = "SELECT COUNT(_id) FROM check_in_check_out_locations WHERE _id = " + locationLocalId
                + " AND (check_out_time IS NULL AND dirty= 'true')";
        try {
            cursor = database.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Returns the highest visit _id for each customer that has a row in customers, joined with
     * commas, or an empty string when there are none. Visits whose customer row is missing never
     * appear, so deleteOldRecords does not spare them. Customer 3 with visits 5 and 8 and customer
     * 7 with visit 6 give 8,6.
     */
    public String getCustomerLatestIds() {
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();

        String rawQuery = "SELECT MAX(check_in_check_out_locations._id) FROM check_in_check_out_locations " +
                "JOIN customers ON check_in_check_out_locations.local_customer_id = customers._id " +
                "GROUP BY customers._id ORDER BY check_in_check_out_locations._id DESC ";
        try {
            cursor = DB.rawQuery(rawQuery, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ids.size() > 0) {
            return TextUtils.join(",", ids);
        }
        return "";
    }

    /**
     * AND binds tighter than OR, so the test inside the parentheses is: the check-in location has
     * no finalized value (including no check-in location at all), or it is finalized and the
     * check-out location is dirty. The visit id then applies to both branches.
     */
    public boolean hasPendingFinalization(Long locationLocalId) {
        Cursor cursor = null;

        String select = "(cil.location_finalized IS NULL  OR cil.location_finalized = 'true'  AND col.dirty='true') " +
                "AND check_in_check_out_locations._id = " + locationLocalId;
        try {
            cursor = queryLocations(select, null, null);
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
     * Returns the customer's newest visit that has a check-in but no check-out, or null; localId
     * here is a local customer id.
     */
    public CheckInCheckOutLocation getOpenCheckIn(Long localId) {
        Cursor c = null;
        CheckInCheckOutLocation location = null;
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();

        EffortProvider.CheckInLocationColumns cols = null;
        String select = "local_customer_id = " + localId + " AND check_out_time IS NULL AND check_in_time IS NOT NULL";
        try {
            c = DB.query("check_in_check_out_locations", cols.ALL_COLUMNS, select, null, null, null, "_id DESC");
            if (c.moveToNext()) {
                location = new CheckInCheckOutLocation();
                location.fillFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return location;
    }

    /**
     * Returns the customer's newest visit with a check-out time, newest by _id, or null;
     * canCheckIn relies on it.
     */
    public CheckInCheckOutLocation getLatestCheckOut(Long localId) {
        Cursor c = null;
        CheckInCheckOutLocation location = null;
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();

        EffortProvider.CheckInLocationColumns cols = null;
        String select = "local_customer_id = " + localId + " AND check_out_time IS NOT NULL";
        try {
            c = DB.query("check_in_check_out_locations", cols.ALL_COLUMNS, select, null, null, null, "_id DESC");
            if (c.moveToNext()) {
                location = new CheckInCheckOutLocation();
                location.fillFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return location;
    }

    /**
     * Reads remote_id of the first row with this local id, or returns null when no row exists.
     */
    public Long getRemoteId(Long locationId) {
        Cursor cursor = null;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String[] projection = new String[]{"remote_id"};
        String select = "_id = " + locationId;
        try {
            cursor = database.query("check_in_check_out_locations", projection, select, null, null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reverse of getRemoteId: the local _id for a server id, or null when no row has it.
     */
    public Long getLocalIdByRemoteId(Long remoteId) {
        Cursor cursor = null;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String[] projection = new String[]{"_id"};
        String select = "remote_id = " + remoteId;
        try {
            cursor = database.query("check_in_check_out_locations", projection, select, null, null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long findLatestLocalIdForCustomer(Long customerId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        return findLatestLocalId(database, customerId);
    }

    /**
     * Unlike getRemoteId, this also returns null when the row exists but its remote_id column is
     * NULL.
     */
    public Long getRemoteIdFor(Long localId) {
        Cursor cursor = null;
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        String rawQuery = "SELECT remote_id FROM check_in_check_out_locations WHERE _id = " + localId;
        try {
            cursor = database.rawQuery(rawQuery, null);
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

    /**
     * durationForRestictingCheckIn is read in minutes and turned into milliseconds, and
     * allowForceCheckInBasedOnPreviousCheckOut switches the rule off. With the restriction on, a
     * customer may check in only when more than that time has passed since the latest check-out.
     * For a setting of 5 the limit is 300000 ms, so a check-out 4 minutes ago (240000 ms) gives
     * false and one 6 minutes ago gives true.
     */
    public boolean canCheckIn(Long customerId) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        long durationMilliSeconds = 60000 * settingsCache.getLong("durationForRestictingCheckIn", 0);
        boolean checkIn = settingsCache.getBoolean("restrictCheckInBasedOnPreviousCheckOut", false);
        boolean forceCheckIn = settingsCache.getBoolean("allowForceCheckInBasedOnPreviousCheckOut", false);

        CheckInCheckOutLocation previousCheckOut = getLatestCheckOut(customerId);
        if (!forceCheckIn && previousCheckOut != null && checkIn) {
            Date outDate = previousCheckOut.getCheckOutTime();
            Date inDate = new Date();
            long duration = inDate.getTime() - outDate.getTime();
            // A gap exactly equal to the limit is refused because the test is strictly greater.
            if (duration > durationMilliSeconds) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}
