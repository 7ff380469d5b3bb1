/*
 * Keeps named locations in the local named_locations table and answers the queries a sync process
 * needs: which rows have no remote id yet, which synced rows are marked dirty, and whether
 * anything is still unsynced. A single shared instance holds the first Context it is given, and
 * every read goes through getCache while every write goes through getCacheAlternate. save is the
 * main write path: it tries an insert first, then falls back to updating the row matched by local
 * id, then the row matched by remote id. Flag columns such as dirty and partial hold the text
 * 'true' or 'false', and the queries compare against those strings.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NamedLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NamedLocationDao {
    private static NamedLocationDao instance;
    private Context context;

    /**
     * Creates the instance lazily on the first call and keeps that call's Context; a Context
     * passed on any later call is ignored.
     */
    public static synchronized NamedLocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new NamedLocationDao(context);
        }
        return instance;
    }

    private NamedLocationDao(Context context) {
        this.context = context;
    }

    /**
     * Parses the stored creation time with DateUtils2 and returns null when no row has this _id.
     * save uses it so an update keeps the row's original creation time rather than the time just
     * set on the object.
     */
    public Date getCreationTimeById(Long localId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Date creationTime = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM named_locations WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                creationTime = DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return creationTime;
    }

    /**
     * Returns rows that have no remote id and were created at or before paramDate, oldest first;
     * paramDate is compared directly with the stored local_creation_time value.
     */
    public List<NamedLocation> getCreatedBefore(String paramDate) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        List<NamedLocation> namedLocationList = null;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", EffortProvider.NamedLocations.ALL_COLUMNS, "remote_id IS NULL AND local_creation_time<=?", new String[]{String.valueOf(paramDate)}, null, null, "local_creation_time");
            // The list is created only when rows exist, so the method returns null rather than an
            // empty list when nothing matches, and the loop below does not run.
            if (cursor.getCount() > 0) {
                namedLocationList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                NamedLocation namedLocation = new NamedLocation();
                namedLocation.populateFromCursor(cursor);
                namedLocationList.add(namedLocation);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return namedLocationList;
    }

    /**
     * Removes every row whose partial column holds the text 'true', which is the value
     * setPartial(true, id) writes.
     */
    public void deletePartial() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("named_locations", "partial = 'true'", (String[]) null);
    }

    /**
     * When modifiedTime is non-empty, both update paths below add a guard, so a row whose stored
     * local_modification_time is not below modifiedTime is left untouched.
     */
    public synchronized void save(NamedLocation namedLocation, String modifiedTime) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        String whereClause = "";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(modifiedTime)) {
            whereClause = " AND local_modification_time < ?";
            whereArgs = new String[]{modifiedTime};
        }
        // Both times are set to now so that a newly inserted row records them; the update paths
        // later replace the creation time with the stored one.
        Date now = new Date();
        namedLocation.setCreationTime(now);
        namedLocation.setModificationTime(now);
        // Insert is ignored on conflict; an existing row is updated instead, keeping its creation time
        long localId = database.insertWithConflict("named_locations", null, namedLocation.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // An insert result other than -1 is accepted when the object had no local id or got that
        // same id. For example, a null local id and an insert returning 42 sets 42 and stops. If
        // the insert yields an id different from one already on the object, the object keeps its
        // own id and the update paths run.
        if (localId != -1 && (namedLocation.getLocalId() == null || AppUtils.areEqual(namedLocation.getLocalId(), localId))) {
            namedLocation.setLocalId(localId);
            return;
        }
        // Second choice: update the row with the object's local id, adding the optional
        // modification-time guard to the WHERE clause.
        if (namedLocation.getLocalId() != null && existsById(namedLocation.getLocalId())) {
            namedLocation.setModificationTime(new Date());
            namedLocation.setCreationTime(getCreationTimeById(namedLocation.getLocalId()));
            database.update("named_locations", namedLocation.toContentValues(null), "_id = " + namedLocation.getLocalId() + whereClause, whereArgs);
            return;
        }
        // Last choice: match by remote id. If neither id matches an existing row, nothing is
        // written and the object keeps the times set above.
        if (namedLocation.getRemoteId() != null && existsByRemoteId(namedLocation.getRemoteId())) {
            namedLocation.setModificationTime(new Date());
            namedLocation.setCreationTime(getCreationTimeByRemoteId(namedLocation.getRemoteId()));
            database.update("named_locations", namedLocation.toContentValues(null), "remote_id = " + namedLocation.getRemoteId() + whereClause, whereArgs);
        }
    }

    /**
     * Writes the Java boolean as the text 'true' or 'false', which is the string form that
     * deletePartial looks for.
     */
    public synchronized void setPartial(boolean isPartial, long localId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.execSql("UPDATE named_locations SET partial = '" + isPartial + "' WHERE _id = " + localId);
    }

    /**
     * COUNT always returns exactly one row, so moveToNext and getLong(0) need no empty check; a
     * count above zero means the _id exists.
     */
    public boolean existsById(long localId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM named_locations WHERE _id = " + localId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Works like getCreationTimeById but is keyed by remote_id; only the first row the cursor
     * returns is read.
     */
    public Date getCreationTimeByRemoteId(Long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Date creationTime = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT local_creation_time FROM named_locations WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                creationTime = DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return creationTime;
    }

    /**
     * Returns dirty rows that have a remote id and were modified at or before paramDate. They are
     * ordered by creation time, not modification time, and the result is null when none match.
     */
    public List<NamedLocation> getDirtyModifiedBefore(String paramDate) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        List<NamedLocation> namedLocationList = null;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", EffortProvider.NamedLocations.ALL_COLUMNS, "remote_id IS NOT NULL AND dirty = 'true' AND local_modification_time<=?", new String[]{String.valueOf(paramDate)}, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                namedLocationList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                NamedLocation namedLocation = new NamedLocation();
                namedLocation.populateFromCursor(cursor);
                namedLocationList.add(namedLocation);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return namedLocationList;
    }

    /**
     * True when any row lacks a remote id or is marked dirty, which covers everything
     * getCreatedBefore and getDirtyModifiedBefore could return if they had no date limit.
     */
    public boolean hasUnsynced() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        boolean unsyncedPresent = false;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", new String[]{"COUNT(_id) as count"}, "remote_id IS NULL OR dirty = 'true'", null, null, null, null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            if (count > 0) {
                unsyncedPresent = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unsyncedPresent;
    }

    /**
     * COUNT(remote_id) skips NULLs, but the WHERE clause already requires an equal remote_id, so
     * the result is the number of rows with that remote id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(remote_id) AS count FROM named_locations WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Lists the stored remote ids in creation order, and returns null rather than an empty list
     * when no row has one.
     */
    public List<Long> getRemoteIds() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        List<Long> remoteIds = null;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", new String[]{"remote_id"}, "remote_id IS NOT NULL", null, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                remoteIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return remoteIds;
    }

    public void deleteByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("named_locations", "remote_id = ?", new String[]{remoteId + ""});
    }

    /**
     * Counts dirty rows whether or not they have a remote id, unlike getDirtyModifiedBefore, which
     * skips rows without one.
     */
    public int countDirty() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        int dirtyCount = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM named_locations WHERE dirty = 'true' ", null);
            cursor.moveToNext();
            dirtyCount = cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return dirtyCount;
    }

    /**
     * Builds the row with this _id through populateFromCursor, or returns null when no such row
     * exists.
     */
    public NamedLocation getById(long localId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        NamedLocation namedLocation = null;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", EffortProvider.NamedLocations.ALL_COLUMNS, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                namedLocation = new NamedLocation();
                namedLocation.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return namedLocation;
    }

    public int count() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) FROM named_locations", null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Returns the first row with this remote id, or null when none exists.
     */
    public NamedLocation getByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        NamedLocation namedLocation = null;
        Cursor cursor = null;
        try {
            cursor = database.query("named_locations", EffortProvider.NamedLocations.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                namedLocation = new NamedLocation();
                namedLocation.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return namedLocation;
    }
}
