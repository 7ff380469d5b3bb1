/*
 * Stores and reads rows of work_check_in_check_out_locations, one per check-in on a work, with an
 * optional check-out time. Check-in and check-out positions live in the locations table and are
 * told apart by purpose. save inserts new rows and assigns their local id, or updates existing
 * ones by local or remote id. An optional sync-time guard keeps those updates off rows changed
 * locally after that time. getDirtyLocations selects rows to upload, and only once any linked
 * location is finalized.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkCheckInCheckOutLocationDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one shared instance in instance, but the public constructor also lets callers create
 * separate instances with their own Context.
 */
public class WorkCheckInOutDao {
    private static WorkCheckInOutDao instance;
    private Context context;

    public WorkCheckInOutDao(Context context) {
        this.context = context;
    }

    /**
     * Returns mapping-table columns only, filtered by selection that may test the cil and col
     * location aliases.
     */
    private Cursor queryWithLocations(String selection, String[] args, String orderBy) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        // location purpose 18 is the check-in location, 19 the check-out location
        queryBuilder.setTables("work_check_in_check_out_locations " +
                "LEFT JOIN locations cil ON work_check_in_check_out_locations._id = cil.for_id AND cil.purpose = 18" +
                " LEFT JOIN locations col ON work_check_in_check_out_locations._id = col.for_id AND col.purpose = 19");
        String[] projection = new String[EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS.length; i++) {
            projection[i] = "work_check_in_check_out_locations." + EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS[i];
        }
        // Each check-in row can match several location rows per alias, which would repeat it;
        // DISTINCT over the main table's columns collapses those repeats into one row.
        queryBuilder.setDistinct(true);
        return queryBuilder.query(db, projection, selection, args, null, null, orderBy);
    }

    /**
     * Lazily created singleton under the class lock; the Context from the first call is kept.
     */
    public static synchronized WorkCheckInOutDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkCheckInOutDao(context);
        }
        return instance;
    }

    /**
     * COUNT always returns one row, so column 0 is 0 when no row has this remote_id.
     */
    private boolean existsByRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_check_in_check_out_locations WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            exists = (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns the row with this remote_id or null; returning from inside try still runs finally,
     * so the cursor is closed.
     */
    public WorkCheckInCheckOutLocationDto findByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkCheckInCheckOutLocationDto checkInLocationDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_check_in_check_out_locations", EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS,
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                checkInLocationDto = new WorkCheckInCheckOutLocationDto();
                checkInLocationDto.fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkInLocationDto;
    }

    /**
     * Uses the database the caller passes in rather than the cache, and returns the newest row for
     * the work that has no check-out time yet, or null.
     */
    public Long getOpenCheckInId(DatabaseWrapper db, Long workId) {
        Cursor cursor = null;
        String query="SELECT _id FROM work_check_in_check_out_locations WHERE work_id = " + workId+
                " and work_check_out_location_time is null order by _id desc";
        try {
            cursor = db.rawQuery(query, null);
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
     * Returns an empty list, never null, when no rows are ready.
     */
    public List<WorkCheckInCheckOutLocationDto> getDirtyLocations(String date) {
        List<WorkCheckInCheckOutLocationDto> locations = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A row is picked when it has no remote_id or is dirty, was modified at or before
            // date, and has a check-in time whose location is absent or finalized; if it also has
            // a check-out time, that location must likewise be absent or finalized.
            cursor = queryWithLocations("(work_check_in_check_out_locations.remote_id IS NULL OR work_check_in_check_out_locations.dirty = 'true') AND " +
                    "local_modified_time<='" + date + "' AND " +
                    "(work_check_in_location_time IS NOT NULL AND (cil._id IS NULL OR cil.location_finalized = 'true') AND " +
                    "(work_check_out_location_time IS NULL OR (work_check_out_location_time IS NOT NULL AND (col._id IS NULL OR col.location_finalized = 'true'))))", null, null);
            while (cursor.moveToNext()) {
                WorkCheckInCheckOutLocationDto checkInLocationDto = new WorkCheckInCheckOutLocationDto();
                checkInLocationDto.fromCursor(cursor);
                locations.add(checkInLocationDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Inserts a row when the DTO has no local id, otherwise updates by local id, then by remote
     * id; a DTO that matches neither is dropped silently.
     */
    public synchronized void save(WorkCheckInCheckOutLocationDto dto, String lastSyncTime) {
        if (dto == null) {
            return;
        }
        String lastSyncTimeClause = "";
        // With a sync time, updates touch the row only when its stored local_modified_time is
        // earlier, so a row edited locally since then keeps its newer values.
        if (!TextUtils.isEmpty(lastSyncTime)) {
            lastSyncTimeClause = " AND local_modified_time < '" + lastSyncTime + "'";
        }
        CustomerRepository.getInstance(context);
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // New rows get matching created and modified times, and the inserted row id is stored on
        // the DTO so later saves take the update path.
        if (dto.getLocalId() == null) {
            Date now = new Date();
            dto.setLocalCreatedTime(now);
            dto.setLocalModifiedTime(now);
            long affectedRowId = db.insertWithConflict("work_check_in_check_out_locations", null, dto.toContentValues(null),
                    SQLiteDatabase.CONFLICT_IGNORE);
            // A result of -1 from the ignored conflict means no insert, so control falls through
            // to the update checks below.
            if (affectedRowId != -1 && (dto.getLocalId() == null || AppUtils.areEqual(dto.getLocalId(), affectedRowId))) {
                // a new check in location inserted successfully
                dto.setLocalId(affectedRowId);
                return;
            }
        }
        // The modified time is reset to now before each update, but the sync-time guard compares
        // the value already stored in the row, not this new one.
        if (dto.getLocalId() != null && existsById(dto.getLocalId())) {
            // exists with local id in database
            dto.setLocalModifiedTime(new Date());
            db.update("work_check_in_check_out_locations", dto.toContentValues(null)
                    , "_id = " + dto.getLocalId() + lastSyncTimeClause, null);
            return;
        } else if (dto.getRemoteId() != null && existsByRemoteId(dto.getRemoteId())) {
            // exists with remote id in database
            dto.setLocalModifiedTime(new Date());
            db.update("work_check_in_check_out_locations", dto.toContentValues(null)
                    , "remote_id = " + dto.getRemoteId() + lastSyncTimeClause, null);
            return;
        }
    }

    public boolean existsById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_check_in_check_out_locations WHERE _id = "
                    + id, null);
            cursor.moveToNext();
            exists = (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns the row with this local _id or null.
     */
    public WorkCheckInCheckOutLocationDto findById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkCheckInCheckOutLocationDto checkInLocationDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_check_in_check_out_locations", EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS,
                    "_id = " + id, null, null, null, null, null);
            if (cursor.moveToNext()) {
                checkInLocationDto = new WorkCheckInCheckOutLocationDto();
                checkInLocationDto.fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkInLocationDto;
    }

    /**
     * Returns the newest row for the work that has no check-out time, picked by highest _id, or
     * null when every check-in is closed.
     */
    public WorkCheckInCheckOutLocationDto findOpenByWorkId(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkCheckInCheckOutLocationDto checkInLocationDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_check_in_check_out_locations", EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS,
                    "work_id = " + workId + " AND work_check_out_location_time IS NULL", null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                checkInLocationDto = new WorkCheckInCheckOutLocationDto();
                checkInLocationDto.fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkInLocationDto;
    }

    /**
     * The order text carries limit 1, so the cursor holds at most the newest row for the work; the
     * caller must close it.
     */
    public Cursor queryByWorkId(long workId) {
        return CacheManager.getInstance(context).getCache().query("work_check_in_check_out_locations",
                EffortProvider.WorkCheckInCheckOutLocations.ALL_COLUMNS, "work_id = " + workId, null, null, null, "_id DESC limit 1");
    }

    /**
     * Returns null both when the row is missing and when its remote_id is NULL.
     */
    public Long getRemoteIdById(Long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM work_check_in_check_out_locations WHERE _id = " + localId, null);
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
     * Acts as an existence check: returns the given id when such a row exists, otherwise null.
     */
    public Long getIdById(Long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_check_in_check_out_locations WHERE _id = " + localId, null);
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
     * Reads the newest purpose 18 location whose for_id equals the given id and joins latitude and
     * longitude with " ,"; for example 12.5 and 77.1 give "12.5 ,77.1".
     */
    public String getCheckInLatLng(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String latlng = null;
        try {
            cursor = db.rawQuery("SELECT fused_latitude, fused_longitude FROM locations WHERE for_id = " + workId+ " and purpose=18 order by _id desc limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                // A NULL latitude, or no row at all, leaves the result null.
                if (cursor.getString(0) != null) {
                    latlng = cursor.getString(0) + " ," + cursor.getString(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latlng;
    }

    /**
     * Same as getCheckInLatLng but for the newest purpose 19 location, returning null when none
     * exists or its latitude is NULL.
     */
    public String getCheckOutLatLng(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String latlng = null;
        try {
            cursor = db.rawQuery("SELECT fused_latitude, fused_longitude FROM locations WHERE for_id = " + workId+ " and purpose=19 order by _id desc limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    latlng = cursor.getString(0) + " ," + cursor.getString(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latlng;
    }

}
