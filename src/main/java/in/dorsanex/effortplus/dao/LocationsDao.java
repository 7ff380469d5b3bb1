/*
 * Reads and writes rows of the locations table, keyed either by _id or by a numeric purpose plus a
 * for_id that ties a location to another record. Flags such as location_finalized, dirty,
 * gps_finalized and sms_process_state are stored as the text 'true' or 'false': they are written
 * with String.valueOf and matched as quoted literals. Reads mostly go through CacheManager's
 * getCache and writes mostly through getCacheAlternate, while some methods take a DatabaseWrapper
 * so the caller picks the wrapper. Deletions that first collect _id values end in deleteLocation.
 * finalizeTimedOutLocations closes stale unfinalized rows and then processPendingBundles copies
 * finished purpose 13 locations into mapped form fields.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormToWorkFilledLocationMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationsDao {
    /**
     * Single shared instance, created lazily by getInstance. Every synchronized method locks on
     * it, so those methods never run at the same time on different threads.
     */
    private static LocationsDao instance;
    /**
     * Context from the first getInstance call. Later calls that pass another context still get
     * this one, and every CacheManager, SettingsCache and other DAO lookup in this class uses it.
     */
    private Context context;

    private LocationsDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances. The context
     * argument is used only when the instance is first built.
     */
    public static synchronized LocationsDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationsDao(context);
        }
        return instance;
    }

    /**
     * Sets the dirty text flag on every row that matches purpose and forId, and returns the
     * wrapper's affected-row count. forId is concatenated into the SQL, so a null forId becomes
     * "for_id = null", which matches no row.
     */
    public synchronized int setDirtyByPurpose(int purpose, Long forId, boolean dirty) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("dirty", String.valueOf(dirty));
        return db.update("locations", values, "purpose = " + purpose + " AND for_id = " + forId, null);
    }

    /**
     * Single-row version of setDirtyByPurpose, matched by primary key.
     */
    public synchronized int setDirtyById(long id, boolean dirty) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("dirty", String.valueOf(dirty));
        return db.update("locations", values, "_id = " + id, null);
    }

    /**
     * Marks stale unfinalized rows as finalized and stamps their local_modification_time. It then
     * runs processPendingBundles on the same wrapper, so mappings that wait on purpose 13
     * locations can use rows that were just finalized. The return value is only the update count,
     * not the bundle work.
     */
    public synchronized int finalizeTimedOutLocations(DatabaseWrapper db) {
        // The skip needs both the flag and the context check to hold. It returns 0 without
        // touching rows or bundles, and the log line carries a stack trace that shows who called
        // it.
        if (AppUtils.isSyncing && AppUtils.isSyncInProgress(context)) {
            Log.w("LocationsDao", "Skipping finalizeTimedOutLocations becoz huge sync data processing! " + Log.getStackTraceString(new Exception("Call hierarchy")));
            return 0;
        }

        // Timeout in milliseconds from settings, default 3 * 60 * 1000 = 180000, which is three
        // minutes. The calendar is moved back by this amount to get the cutoff time.
        int timeout = SettingsCache.getInstance(context).getInt("commentLocationTimeout", 3 * 60 * 1000);
        Calendar timeOut = Calendar.getInstance();
        timeOut.add(Calendar.MILLISECOND, -timeout);
        ContentValues values = new ContentValues();
        values.put("location_finalized", String.valueOf(true));
        values.put("local_modification_time", DateUtils2.now());
        // A row qualifies if it was created at or before the cutoff, or after the current moment.
        // Example with the default timeout at 10:00:00: the cutoff is 09:57:00, so rows created at
        // 09:55 and at 10:05 are finalized while a row from 09:58 stays open. Both bounds are
        // strings from DateUtils2, compared with the stored local_creation_time.
        int affectedRows = db.update("locations", values, "(local_creation_time <= ? OR local_creation_time > ?) AND location_finalized = ?",
                new String[]{DateUtils2.formatDate(timeOut.getTimeInMillis()), DateUtils2.now(), String.valueOf(false)});
        // Runs after the update so that purpose 13 rows finalized just now are already visible to
        // findLatestPurpose13Location.
        processPendingBundles(db);
        return affectedRows;
    }

    /**
     * Same as setDirtyByPurpose with the purpose fixed to 2.
     */
    public synchronized int setDirtyForId(Long forId, boolean dirty) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("dirty", String.valueOf(dirty));
        return db.update("locations", values, "purpose = 2 AND for_id = " + forId, null);
    }

    /**
     * returns null if location not found
     */
    public CheckInLocation getLatestFinalizedByPurpose(int purpose, long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // Ordering by _id descending with a limit of 1 yields at most one row. The loop
            // therefore runs at most once and returns the newest finalized match, or null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND purpose = " + purpose + " AND for_id = " + forId, null, null, null, "_id DESC", "1");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLocationById(long _id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // The result stays null when no row has this _id.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "_id = " + _id, null, null, null, null);
            if (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose13Location(Long forId) {
        // Delegates with the getCache wrapper.
        return findLatestPurpose13Location(CacheManager.getInstance(context).getCache(), forId);
    }

    /**
     * Takes an explicit wrapper so processPendingBundles can look up locations through the same
     * wrapper it writes with. Returns the newest finalized purpose 13 row for forId by _id, or
     * null.
     */
    public CheckInLocation findLatestPurpose13Location(DatabaseWrapper db, Long forId) {
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 13 AND for_id = " + forId;
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * @param endInterval If null, it will consider all intervals
     */
    public List<CheckInLocation> getUnfinalizedLocations(String endInterval) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<CheckInLocation> locations = null;
        Cursor cursor = null;
        try {
            // Unfinalized rows that still wait on GPS and are not enhanced. A non-null endInterval
            // adds an upper bound on local_creation_time, passed as a bound argument.
            String selection = "location_finalized = 'false' AND gps_finalized = 'false' AND (enhanced IS NULL OR enhanced = 'false')" + (endInterval == null ? "" : " AND local_creation_time <= ?");
            String[] selectionArgs = endInterval == null ? null : new String[]{endInterval};
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, selectionArgs, null, null, null);
            // The list is created only when rows exist. With zero rows the loop never runs and
            // null is returned, so callers must check for null rather than for an empty list.
            if (cursor.getCount() > 0)
                locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CheckInLocation location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locations.add(location);
            }
            return locations;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    public synchronized void deleteLocationsByPurpose(int purpose) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Deletes straight from the table by purpose alone. Unlike deleteLocation, it does not
        // clear the neighboring-cell rows of each location.
        db.delete("locations", "purpose = " + purpose, null);
    }

    public synchronized void saveLocation(CheckInLocation location) {
        // For callers that have no wrapper. The id and timestamps of the passed object are updated
        // in place by upsertLocation.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        upsertLocation(db, location);
    }


    /**
     * Deletes all locations identified by the given purpose and forId
     */
    public synchronized void deleteLocationsByPurposeAndForId(DatabaseWrapper db, int purpose, Long forId) {
        Cursor cursor = null;
        try {
            String selection = "purpose = " + purpose + " AND for_id = " + forId;
            // Collects the matching _id values first and then removes each one through
            // deleteLocation, so their neighboring-cell rows go too. The query runs on db, but
            // each delete runs on getCacheAlternate inside deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void upsertLocation(DatabaseWrapper db, CheckInLocation location) {
        // Inserts when the model has no id or its id is not in the table, and updates otherwise. A
        // preset id that is missing from the table gets a fresh insert, and the model's id is
        // replaced with the one insert returns.
        if (location.getId() == null || !existsById(db, location.getId())) {
            Date now = new Date();
            // A creation time supplied by the caller is kept; only a new row without one gets now.
            // The modification time is reset to now on both paths.
            if (location.getLocalCreationTime() == null)
                location.setLocalCreationTime(now);
            location.setModificationTime(now);
            try {
                // Exceptions from insert are swallowed, so on failure setId is skipped and the
                // model keeps its previous id, which may be null.
                Long id = db.insert("locations", null, location.toContentValues(null));
                location.setId(id);
            } catch (Exception e) {
                // insert failures are ignored
            }
        } else {
            location.setModificationTime(new Date());
            // When the model carries no creation time, the stored one is read back so the model
            // sent to update still carries its original creation time.
            if (location.getLocalCreationTime() == null)
                location.setLocalCreationTime(getLocalCreationTime(db, location.getId()));
            ContentValues values = location.toContentValues(null);
            try {
                // Update failures are logged with the id and swallowed. The caller gets no signal.
                db.update("locations", values, "_id = " + location.getId(), null);
            } catch (Exception e) {
                Log.e("LocationsDao", "Updating location " + location.getId() + " failed", e);
            }
        }
    }

    public boolean hasUnfinalizedLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // True if any row is unfinalized and its GPS part is unfinalized. Unlike
            // getUnfinalizedLocations it ignores enhanced, so this can be true while that method
            // returns null.
            cursor = db.query("locations", new String[]{"_id"}, "location_finalized = 'false' AND gps_finalized = 'false'", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasLocationsForPurpose(int purpose, Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // COUNT always yields exactly one row, so moveToNext and getLong(0) work even with no
            // matches, giving count 0.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM locations WHERE purpose = " + purpose
                    + " AND for_id = " + forId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean queryHasCoordinates(DatabaseWrapper db, int purpose, long forId) {
        Cursor cursor = null;
        try {
            // A row matches when any one provider has both latitude and longitude. A row with only
            // gps_latitude set does not count. The limit of 1 is used because only existence
            // matters.
            String selection = "purpose = " + purpose + " AND for_id = " + forId + " AND ((gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL ) OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL ) OR (fused_latitude IS NOT NULL AND fused_longitude IS NOT NULL))";
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC", "1");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean existsById(DatabaseWrapper db, long _id) {
        Cursor cursor = null;
        try {
            // Same COUNT pattern as hasLocationsForPurpose. upsertLocation relies on it to choose
            // between insert and update.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM locations WHERE _id = " + _id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized int countRecentLocationsMissingFix(int timeSpan) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String queryString;
        // The setting must parse as an integer; a non-numeric value throws NumberFormatException.
        // The default text is "3".
        int locationProvider = Integer.parseInt(SettingsCache.getInstance(context).getString("locationProvider", "3"));
        // Looks only at the three newest rows by _id and keeps those recorded under the current
        // provider setting. Among them it counts rows where that provider was on but gave no
        // latitude: 4 checks GPS, 5 checks network, 1 checks all three, and any other value checks
        // fused. Example: with setting 4 and the newest three rows all under provider 4, two of
        // them with gps_on 'true' and a null gps_latitude, the result is 2.
        queryString = "SELECT  count(*) as count FROM (SELECT * FROM locations ORDER BY _id DESC LIMIT 3) WHERE emp_location_provider = "
                + locationProvider + " AND " + (locationProvider == 4 ? "gps_on='true' and gps_latitude IS NULL"
                : locationProvider == 5 ? "network_on='true' and network_latitude IS NULL"
                : locationProvider == 1 ? "(network_on='true' or gps_on='true' or fused_on='true') AND (gps_latitude IS NULL and network_latitude IS NULL and fused_latitude IS NULL)"
                : "fused_on='true' and fused_latitude IS NULL");

        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(queryString, null);
            // The aggregate returns one row, so the loop returns on its first pass. The final
            // return is reached only if no row comes back.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                return count;
            }
            return count;
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    public synchronized int setSmsProcessState(long id, boolean smsProcessState) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        // Stored as 'true' or 'false' text. The SMS and upload queries in this class select rows
        // still at 'false'.
        values.put("sms_process_state", String.valueOf(smsProcessState));
        return db.update("locations", values, "_id = " + id, null);
    }

    public CheckInLocation getLatestLocationForPurpose(int purpose, long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // Unlike getLatestFinalizedByPurpose, this ignores the finalized state, so a row still
            // in progress can be returned. Returns the newest row by _id, or null.
            String selection = "purpose = " + purpose + " AND for_id = " + forId;
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC", "1");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose2Location(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // There is no ORDER BY here, so the database decides which finalized purpose 2 row
            // comes first.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND purpose = 2 AND for_id = " + forId, null, null, null, null);
            if (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Date getLocalCreationTime(DatabaseWrapper db, long _id) {
        Cursor cursor = null;
        try {
            // Expects the _id to exist, because the value is read without checking moveToNext.
            // upsertLocation calls it only after existsById has returned true.
            cursor = db.rawQuery("SELECT local_creation_time FROM locations WHERE _id = " + _id, null);
            cursor.moveToNext();
            String timestamp = cursor.getString(0);
            return DateUtils2.parseDate(timestamp);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Pass null as endInterval to get all unfinalized fused locations
     *
     * @return unfinalized fused locations
     */
    public List<CheckInLocation> getUnfinalizedFusedLocations(String endInterval) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<CheckInLocation> locations = null;
        Cursor cursor = null;
        try {
            // Same shape as getUnfinalizedLocations but keyed on fused_finalized. Returns null
            // when nothing matches.
            String selection = "location_finalized = 'false' AND fused_finalized = 'false' AND (enhanced IS NULL OR enhanced = 'false')" + (endInterval == null ? "" : " AND local_creation_time <= ?");
            String[] selectionArgs = endInterval == null ? null : new String[]{endInterval};
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0)
                locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CheckInLocation location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locations.add(location);
            }
            return locations;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void deleteLocationsForPurpose(int purpose, Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // The query runs on getCache. The deletion itself runs on the alternate wrapper inside
        // deleteLocation.
        deleteLocationsByPurposeAndForId(db, purpose, forId);
    }

    /**
     * Copies the finalized purpose 13 location of each pending mapping into the mapped form field.
     */
    public void processPendingBundles(DatabaseWrapper dbWrapper) {
        // Each mapping ties a local work history id to a local form and a field unique id. A
        // mapping with no finalized purpose 13 location yet is left in place and tried again on
        // the next call. A mapping that has one is applied and then removed.
        // finalizeTimedOutLocations calls this inside its lock.
        FilledLocationMappingDao dao = FilledLocationMappingDao.getInstance(context);
        ArrayList<FormToWorkFilledLocationMapping> allDocLocationMappings = dao.getAllLocationMappings(dbWrapper);
        // A null or empty list means nothing is pending.
        if (allDocLocationMappings != null && allDocLocationMappings.size() > 0) {
            for (FormToWorkFilledLocationMapping mapping : allDocLocationMappings) {
                CheckInLocation location = findLatestPurpose13Location(dbWrapper, mapping.getLocalWorkHistoryId());
                processLocation(dbWrapper, dao, mapping, location);
            }
        }
    }

    private void processLocation(DatabaseWrapper dbWrapper, FilledLocationMappingDao dao, FormToWorkFilledLocationMapping mapping, CheckInLocation location) {
        // A null location does nothing, so the mapping survives for a later run.
        if (location != null) {
            // The location text is built once and written as the field's local value.
            String locationString = AppUtils.buildLocationString(location);
            FieldsDao fieldsDao = FieldsDao.getInstance(context);
            FormDao formDao = FormDao.getInstance(context);
            FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);

            // Resolution chain: local form id to form spec id, then field spec id by unique id
            // within that form spec, then the existing value for that form and spec. Every lookup
            // uses the passed wrapper.
            Long formSpecId = formDao.getFormSpecIdByLocalId(dbWrapper, mapping.getWorkLocalFormId());
            Long specId = fieldSpecStore.queryIdByUniqueIdAndForm(dbWrapper, mapping.getWorkLocationFieldSpecUniqueId(), formSpecId);
            FieldValue value = fieldsDao.getFieldForFormBySpec(dbWrapper, mapping.getWorkLocalFormId(), specId);
            // When the form has no value for this field yet, a new FieldValue is filled from the
            // mapping and the spec lookups, with its type read from the field spec.
            if (value == null) {
                value = new FieldValue();
                value.setLocalFormId(mapping.getWorkLocalFormId());
                value.setFieldSpecId(specId);
                value.setFormSpecId(formSpecId);
                value.setFieldType(fieldSpecStore.queryTypeById(dbWrapper, value.getFieldSpecId()));
                value.setFieldSpecUniqueId(mapping.getWorkLocationFieldSpecUniqueId());
            }
            value.setLocalValue(locationString);
            // Saves when the field is not required, or when a remote or local value is present.
            // The local value was just set to the location text, so a required field is saved
            // whenever that text is non-empty. Each save also marks the form dirty.
            if (!fieldSpecStore.isRequiredInDb(dbWrapper, value.getFieldSpecId()) || !TextUtils.isEmpty(value.getRemoteValue()) || !TextUtils.isEmpty(value.getLocalValue())) {
                fieldsDao.saveFieldValue(dbWrapper, value);
                formDao.setDirtyWithDatabase(dbWrapper, mapping.getWorkLocalFormId(), true);
            }

            // The mapping is removed whenever a location was found, even if the save was skipped,
            // so the same mapping is not applied again.
            dao.deleteByHistoryAndField(dbWrapper, mapping.getLocalWorkHistoryId(), mapping.getWorkLocationFieldSpecUniqueId());
        }
    }


    public synchronized void deletePurpose3Locations(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 3 AND for_id = " + forId;
            // Purpose 3 rows for forId are removed one at a time through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasUnfinalizedFusedLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Fused version of hasUnfinalizedLocations. It also ignores enhanced.
            cursor = db.query("locations", new String[]{"_id"}, "location_finalized = 'false' AND fused_finalized = 'false'", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasLocationsForPurposeAndId(DatabaseWrapper db, int purpose, long _id) {
        Cursor cursor = null;
        try {
            // Existence check with a limit of 1 for any row with this purpose and for_id,
            // finalized or not.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "purpose = " + purpose + " AND for_id = " + _id, null, null, null, "_id DESC", "1");
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * returns null if location not found
     */
    public CheckInLocation getLatestEmployeeLocation(Long empId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the row returned is whichever the database gives first for
            // emp_id, not one picked by time or _id.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "emp_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * @return finalized purpose 3 locations for the given forId, newest first
     */
    public ArrayList<CheckInLocation> getFinalizedPurpose3Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Starts as an empty list, so the result is never null, unlike
        // getFinalizedPurpose4Locations.
        ArrayList<CheckInLocation> locationCollection = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND purpose = 3 AND for_id = " + forId, null, null, null, "_id DESC");
            CheckInLocation location;
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locationCollection.add(location);
            }
            return locationCollection;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * @param endInterval If null, it will consider all intervals
     */
    public List<CheckInLocation> getUnfinalizedNetworkLocations(String endInterval) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<CheckInLocation> locations = null;
        Cursor cursor = null;

        try {
            // Network version of getUnfinalizedLocations. Returns null when nothing matches.
            String selection = "location_finalized = 'false' AND network_finalized = 'false' AND (enhanced IS NULL OR enhanced = 'false')" + (endInterval == null ? "" : " AND local_creation_time <= ?");
            String[] selectionArgs = endInterval == null ? null : new String[]{endInterval};
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0)
                locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CheckInLocation location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locations.add(location);
            }
            return locations;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    public synchronized void deletePurpose9Locations(DatabaseWrapper db) {
        Cursor cursor = null;

        try {
            String selection = "purpose = 9";
            // Removes every purpose 9 row, whatever its for_id.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }


    public synchronized void deletePurpose4LocationsForId(DatabaseWrapper db, long forId) {
        Cursor cursor = null;
        try {
            String selection = "purpose = 4 AND for_id = " + forId;
            // Purpose 4 rows for forId, removed through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasUnfinalizedNetworkLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Network version of hasUnfinalizedLocations. It ignores enhanced.
            cursor = db.query("locations", new String[]{"_id"}, "location_finalized = 'false' AND network_finalized = 'false'", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasCoordinatesForPurpose(int purpose, long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Runs queryHasCoordinates on the getCache wrapper.
        boolean hasCoordinates = queryHasCoordinates(db, purpose, forId);
        return hasCoordinates;

    }

    public synchronized int finalizeTimedOutLocationsNow() {
        // Java monitors are reentrant, so calling the synchronized finalizeTimedOutLocations from
        // this synchronized method does not block.
        return finalizeTimedOutLocations(CacheManager.getInstance(context).getCacheAlternate());
    }

    public CheckInLocation getLatestPurpose50Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 50 AND for_id = " + forId;
            // Returns the newest finalized purpose 50 row by _id. The loop returns on its first
            // row, so the trailing null is the not-found result.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            cursor.getCount();
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public List<CheckInLocation> getFinalizedPurpose4Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<CheckInLocation> locations = null;
        Cursor cursor = null;

        try {
            // Returns rows newest first by _id, or null when nothing matches, unlike
            // getFinalizedPurpose3Locations.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND purpose = 4 AND for_id = " + forId, null, null, null, "_id DESC");
            if (cursor.getCount() > 0)
                locations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CheckInLocation location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locations.add(location);
            }
            return locations;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasPurposeLocations(int purpose, long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Delegates with the getCache wrapper.
        return hasLocationsForPurposeAndId(db, purpose, forId);
    }

    public CheckInLocation getLatestPurpose60Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            // Same newest-by-_id lookup as getLatestPurpose50Location, for purpose 60.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND purpose = 60 AND for_id = " + forId, null, null, null, "_id DESC");
            cursor.getCount();
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public synchronized void deleteLocation(long locationId) {
        // Clears the neighboring-cell rows tied to this location id before deleting the location
        // row itself. Every collect-then-delete method in this class ends here.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        NeighboringCellDao dao = NeighboringCellDao.getInstance(context);
        dao.deleteByLocationId(locationId);
        db.delete("locations", "_id = " + locationId, null);
    }

    public boolean hasDirtySmsLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Pending SMS work: finalized, dirty rows of purposes 1, 16, 5 or 6 that are not yet
            // SMS-processed.
            cursor = db.query("locations", new String[]{"_id"}, "purpose IN(1, 16, 5, 6) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose140Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 140 AND for_id = " + forId;
            // The newest finalized purpose 140 row by _id, or null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Form locations are purpose 4 rows whose for_id is the local form id
    public synchronized void deleteByFormId(long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // formId is passed as a bound argument rather than concatenated into the SQL.
            cursor = db.query("locations", new String[]{"_id"}, "purpose = 4 AND for_id = ?", new String[]{"" + formId}, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void deletePurpose2Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 2 AND for_id = " + forId;
            // Purpose 2 rows for forId, removed through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasDirtyPurpose16Locations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Same filter as hasDirtySmsLocations, narrowed to purpose 16.
            cursor = db.query("locations", new String[]{"_id"}, "purpose IN(16) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose160Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 160 AND for_id = " + forId;
            // The newest finalized purpose 160 row by _id, or null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    public synchronized void deletePurpose13Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 13 AND for_id = " + forId;
            // Purpose 13 rows for forId, removed through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasDirtyLocationsForIds() {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // True when a finalized, dirty row with a for_id exists for one of the listed
            // purposes. Purpose 16 appears here but not in hasDirtyFinalizedLocations, which
            // instead adds 18, 19, 5, 6, 7, 8 and 10.
            cursor = db.query("locations", new String[]{"_id"},
                    "purpose IN(2, 3, 4, 50, 140, 150, 60, 160, 170, 16, 13) AND location_finalized = 'true' AND dirty = 'true' AND for_id IS NOT NULL", null, null, null, null);
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose150Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 150 AND for_id = " + forId;
            // The newest finalized purpose 150 row by _id. A miss falls through to the trailing
            // null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            cursor.getCount();
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Returns null while unsynced customers exist; otherwise the oldest pending upload locations,
     * limited by the track upload frequency count.
     */
    public List<CheckInLocation> getPendingUploadLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CustomerRepository repo = CustomerRepository.getInstance(context);
        // Upload batch size from settings, default 25, used as the query LIMIT.
        int trackUploadFrequency = SettingsCache.getInstance(context).getInt("trackUploadFrequencyCount", 25);

        List<CheckInLocation> locations = null;
        Cursor cursor = null;

        List<Customer> unsyncedCustomers = repo.getUnsyncedCustomers(null);
        // Any unsynced customer stops the whole batch, and null is returned at once.
        if (unsyncedCustomers != null && unsyncedCustomers.size() > 0) {
            return null;
        } else {
            try {
                String selection = "purpose IN(1, 5, 6, 14, 16, 15) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'";
                // Returns the oldest rows first by local_creation_time, capped at the batch size.
                // Example: with 40 pending rows and the default setting, the 25 oldest are
                // returned. When nothing is pending the result is also null, the same as in the
                // blocked case.
                cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "local_creation_time", "" + trackUploadFrequency);
                if (cursor.getCount() > 0)
                    locations = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    CheckInLocation location = new CheckInLocation();
                    location.fillFromCursor(cursor);
                    locations.add(location);
                }
                return locations;

            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    public synchronized void deletePurpose10Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 10 AND for_id = " + forId;
            // Purpose 10 rows for forId, removed through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    public CheckInLocation getLatestDirtyPurpose1Location() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;

        try {
            String selection = "purpose = 1 AND location_finalized = 'true' AND dirty = 'true'";
            // Picks the newest row by local_creation_time rather than by _id, among finalized,
            // dirty purpose 1 rows.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "local_creation_time DESC ", "1");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
            }
            return location;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public CheckInLocation getLatestPurpose170Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 170 AND for_id = " + forId;
            // The newest finalized purpose 170 row by _id, or null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            cursor.getCount();
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void deletePurpose4Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Delegates with the getCache wrapper.
        deletePurpose4LocationsForId(db, forId);
    }

    public synchronized int markPurpose4LocationsFinalized(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("location_finalized", String.valueOf(true));
        // Only flips rows that are still 'false', so the returned count is the number newly
        // finalized. Unlike finalizeTimedOutLocations, it neither stamps modification time nor
        // runs processPendingBundles.
        return db.update("locations", values, "location_finalized = 'false' AND for_id = " + forId + " AND purpose = 4", null);
    }

    public CheckInLocation getLatestPurpose18Location(Long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 18 AND for_id = " + forId;
            // The newest finalized purpose 18 row by _id, or null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    public synchronized void markUnfinalizedLocationsDirty() {
        // For each non-enhanced location that is unfinalized and still waiting on GPS: mark GPS
        // finalized, and mark the row dirty only when isGpsDirty is true. Each is saved through
        // upsertLocation, which refreshes modification time. location_finalized itself is not set
        // here. The nested saveLocation lock is reentrant.
        List<CheckInLocation> locations = getUnfinalizedLocations(null);
        if (locations != null) {
            for (CheckInLocation location : locations) {
                location.setGpsFinalized(true);
                if (location.isGpsDirty()) {
                    location.setDirty(true);
                }
                saveLocation(location);
            }
        }
    }

    public CheckInLocation getLatestPurpose19Location(Long objectId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            String selection = "location_finalized = 'true' AND purpose = 19 AND for_id = " + objectId;
            // The newest finalized purpose 19 row by _id. A miss falls through to the trailing
            // null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, "_id DESC");
            cursor.getCount();
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return null;
    }

    public synchronized void markNetworkLocationsDirty() {
        // Network version of markUnfinalizedLocationsDirty, driven by network_finalized and
        // isNetworkDirty.
        List<CheckInLocation> locations = getUnfinalizedNetworkLocations(null);
        if (locations != null) {
            for (CheckInLocation location : locations) {
                location.setNetworkFinalized(true);
                if (location.isNetworkDirty()) {
                    location.setDirty(true);
                }
                saveLocation(location);
            }
        }
    }

    public synchronized void deletePurpose8Locations(long forId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 8 AND for_id = " + forId;
            // Purpose 8 rows for forId, removed through deleteLocation.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void deleteFinalizedNonDirtyLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            // Purposes 20, 160, 170, 140, 150, 50 and 60 are kept even when finalized and clean.
            // getFinalizedNonDirtyLocations excludes only purpose 20.
            String selection = "location_finalized = 'true' AND dirty = 'false' AND purpose NOT IN(20,160,170,140,150,50,60)";
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized void clearPurpose9Locations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Delegates with the getCache wrapper.
        deletePurpose9Locations(db);
    }

    public synchronized void deletePurpose17Locations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        try {
            String selection = "purpose = 17";
            // Removes every purpose 17 row, whatever its for_id.
            cursor = db.query("locations", new String[]{"_id"}, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteLocation(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * @return first unfinalized location by _id
     */
    public CheckInLocation getFirstUnfinalizedLocation() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        CheckInLocation location = null;
        Cursor cursor = null;
        try {
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION,
                    "location_finalized = 'false'", null, null, null, "_id");
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                return location;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean hasPurpose17Locations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Existence check for any purpose 17 row.
            cursor = db.query("locations", new String[]{"_id"}, "purpose = 17", null, null, null, "_id DESC");
            if (cursor.getCount() > 0)
                return true;
            else
                return false;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Deletes locations of customer statuses and forms that are no longer dirty
     */
    public void deleteOrphanedLocations() {
        // The ids are gathered first, then each is removed through deleteLocation.
        List<Long> ids = getOrphanedLocationIds();
        if (ids != null && ids.size() > 0) {
            for (Long id : ids) {
                deleteLocation(id);
            }
        }
    }

    public List<Long> getOrphanedLocationIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> ids = null;
        Cursor cursor = null;
        try {
            // Two inner joins: purpose 8 rows whose for_id is a customer_status row with dirty
            // 'false', and purpose 4 rows whose for_id is a form with dirty 'false'. Rows whose
            // parent record is absent do not match. UNION drops duplicate ids.
            cursor = db.rawQuery("SELECT l._id FROM locations l JOIN customer_status cs ON l.purpose = 8 AND l.for_id = cs._id"
                    + " AND cs.dirty = 'false' UNION SELECT l._id FROM locations l JOIN forms f ON l.purpose = 4 AND l.for_id = f._id"
                    + " AND f.dirty = 'false'", null);
            // The list exists only when ids were found, so the result is null when there are none.
            if (cursor.getCount() > 0) {
                ids = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    public List<CheckInLocation> getEmployeeTrackLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache cache = SettingsCache.getInstance(context);
        EmployeeRepository repo = EmployeeRepository.getInstance(context);
        // Chooses between a day-bounded raw query and all purpose 20 rows.
        boolean showOnlyTodayLocation = cache.getBoolean("showOnlyTodayLocations", false);
        String todayTimestamp = DateUtils2.formatDayStart(0);
        String yesterdayTimeStamp = DateUtils2.formatDayStart(1);
        String projectionWithTableName = "";
        // Joins the projection columns with commas for the raw query, keeping the same columns in
        // the same order as PROJECTION.
        for (int i = 0; i < EffortProvider.LocationColumns.PROJECTION.length; i++) {
            if (i == 0) {
                projectionWithTableName = EffortProvider.LocationColumns.PROJECTION[i];
            } else {
                projectionWithTableName = projectionWithTableName + "," + EffortProvider.LocationColumns.PROJECTION[i];
            }
        }
        List<CheckInLocation> locations = null;
        Cursor cursor = null;

        try {
            if (showOnlyTodayLocation) {
                // The bounds are the start of today and DateUtils2.formatDayStart(1). Both
                // are quoted into the SQL as text and compared with local_creation_time.
                cursor = db.rawQuery("SELECT " + projectionWithTableName + " FROM locations WHERE purpose = 20 AND local_creation_time >= '" + todayTimestamp + "' AND local_creation_time <= '" + yesterdayTimeStamp + "'", null);
            } else {
                String selection = "purpose = 20";
                // Without the setting, every purpose 20 row is read.
                cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, selection, null, null, null, null);
            }

            // Null when the query returns nothing. If rows exist but none pass the employee
            // filter, the result is an empty list.
            if (cursor.getCount() > 0) {
                locations = new ArrayList<>(cursor.getCount());
            }
            // Comma-separated employee ids from settings, matched as text against each row's
            // employee.
            String[] strings = TextUtils.split(cache.getString("employeeUnderId"), ",");

            while (cursor.moveToNext()) {
                CheckInLocation location = new CheckInLocation();
                location.fillFromCursor(cursor);
                // Each row triggers an employee lookup, and rows with an unknown employee or one
                // not in the list are skipped. Example: with the list "12,15" and rows for
                // employees 12, 13 and 15, only the rows for 12 and 15 are kept.
                Employee employee = repo.getEmployeeByEmpId(location.getEmpId());
                if (employee != null && AppUtils.indexOf(strings, String.valueOf(employee.getEmpId())) != -1) {
                    locations.add(location);
                }
            }
            return locations;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public int countPendingUploadLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selection = "purpose IN(1, 5, 6, 14, 16, 15) AND location_finalized = 'true' AND dirty = 'true' AND sms_process_state = 'false'";
            // Same filter as getPendingUploadLocations but with no unsynced-customer check and no
            // limit. With 40 pending rows this returns 40, while that method returns at most 25 by
            // default. COUNT gives a single row, so the ordering has no effect on the result.
            cursor = db.query("locations", new String[]{"COUNT(_id) as count"}, selection,
                    null, null, null, "local_creation_time");

            while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count;
            }
            return 0;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public synchronized ArrayList<CheckInLocation> getFinalizedNonDirtyLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<CheckInLocation> locationCollection = new ArrayList<>();
        Cursor cursor = null;

        try {

            // Finalized, clean rows of every purpose except 20, returned as a list that is never
            // null.
            cursor = db.query("locations", EffortProvider.LocationColumns.PROJECTION, "location_finalized = 'true' AND dirty = 'false' AND purpose != 20", null, null, null, null);
            CheckInLocation location;
            while (cursor.moveToNext()) {
                location = new CheckInLocation();
                location.fillFromCursor(cursor);
                locationCollection.add(location);
            }
            return locationCollection;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    public boolean hasDirtyFinalizedLocations() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Existence check for finalized, dirty rows that carry a for_id, over the purpose list
            // shown here.
            cursor = db.query("locations", new String[]{"_id"},
                    "purpose IN(2, 3, 4, 50, 140, 150, 160, 170, 18, 19, 60, 13, 5, 6, 7, 8, 10) AND location_finalized = 'true' AND dirty = 'true' AND for_id IS NOT NULL",
                    null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
