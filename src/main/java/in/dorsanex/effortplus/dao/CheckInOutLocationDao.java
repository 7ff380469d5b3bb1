/*
 * Stores and looks up check-in/check-out visit records in the local table
 * custom_entity_check_in_check_out_locations. Reads go through CacheManager's getCache(), while
 * save writes through getCacheAlternate(). save inserts a record that has no local id and
 * otherwise updates the row matched by local id or, failing that, by remote id. A record counts as
 * unsynced when it has no remote id or its dirty column holds the text 'true'. Several queries
 * left join the locations table to test the check-in (purpose 160) and check-out (purpose 170)
 * locations.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CustomEntityCheckInCheckOut;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckInOutLocationDao {

	/**
	 * Shared instance created lazily by getInstance; the public constructor still lets callers
	 * build separate instances.
	 */
	private static CheckInOutLocationDao instance;
	private Context context;

	public CheckInOutLocationDao(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; only the context from the
	 * first call is kept, and later contexts are ignored.
	 */
	public static synchronized CheckInOutLocationDao getInstance(Context context) {
		if (instance == null) instance = new CheckInOutLocationDao(context);
		return instance;
	}

	/**
	 * A null id builds "remote_id = null", which SQL never treats as true, so the count is 0 and
	 * the result is false.
	 */
	private boolean existsByRemoteId(Long remoteId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity_check_in_check_out_locations WHERE remote_id = " + remoteId, null);
			// COUNT always yields exactly one row, so the result of moveToNext is not checked.
			mCursor.moveToNext();
			return mCursor.getLong(0) > 0;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Counts every unsynced row with no modified-time cutoff or location-finalization test, so it
	 * can exceed the size of the list from getPendingLocations.
	 */
	public int countUnsynced() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.rawQuery("SELECT COUNT(*) AS count FROM custom_entity_check_in_check_out_locations WHERE remote_id IS NULL OR dirty = 'true'", null);
			mCursor.moveToNext();
			return mCursor.getInt(0);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Returns the first matching row in no defined order, or null when none matches.
	 */
	public CustomEntityCheckInCheckOut findByRemoteId(long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION, "remote_id = " + id, null, null, null, null);
			// The body returns on its first pass, so this loop acts as an if.
			while (mCursor.moveToNext()) {
				CustomEntityCheckInCheckOut customEntityCheckInCheckOut = new CustomEntityCheckInCheckOut();
				customEntityCheckInCheckOut.fillFromCursor(mCursor);
				return customEntityCheckInCheckOut;
			}
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Reads through the wrapper the caller passes in rather than the cache. Ordering by _id DESC
	 * returns the newest row: ids 4 and 9 give 9. Returns null when the customer has no row.
	 */
	public Long findIdByLocalCustomerId(DatabaseWrapper cache, Long localCustomerId) {
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", new String[]{"_id"}, "local_customer_id = " + localCustomerId, null, null, null, "_id DESC");
			while (mCursor.moveToNext()) {
				return mCursor.getLong(0);
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns rows ready to upload: unsynced, modified at or before the cutoff, and checked in.
	 * The check-in location must be absent or finalized, and once checked out, so must the
	 * check-out location. A row whose cil.location_finalized is 'false' stays out until it becomes
	 * 'true'.
	 */
	public List<CustomEntityCheckInCheckOut> getPendingLocations(String oldCutOffRangForSyncingLocations) {
		Cursor cursor = null;
		List<CustomEntityCheckInCheckOut> pendingLocations = new ArrayList<>();
		try {
			// location_modified_time is compared as text, so the cutoff must use the same format
			// as the stored values.
			String selection = "(custom_entity_check_in_check_out_locations.remote_id IS NULL OR custom_entity_check_in_check_out_locations.dirty = 'true') AND location_modified_time<='" + oldCutOffRangForSyncingLocations + "' AND ("
					+ "check_in_time IS NOT NULL AND (cil._id IS NULL OR cil.location_finalized = 'true') AND (check_out_time IS NULL OR (check_out_time IS NOT NULL AND (col._id IS NULL OR col.location_finalized = 'true'))))";
			cursor = queryJoinedLocations(selection, null, null);
			while (cursor.moveToNext()) {
				CustomEntityCheckInCheckOut customEntityCheckInCheckOut = new CustomEntityCheckInCheckOut();
				customEntityCheckInCheckOut.fillFromCursor(cursor);
				pendingLocations.add(customEntityCheckInCheckOut);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pendingLocations;
	}

	/**
	 * Queries check-in/check-out rows joined with their check-in (cil) and check-out (col) locations.
	 */
	private Cursor queryJoinedLocations(String selection, String[] selectionArgs, String sortOrder) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
		// LEFT JOIN keeps records that have no location row; the cil or col columns are then NULL,
		// which the "_id IS NULL" tests in selections accept.
		queryBuilder.setTables("custom_entity_check_in_check_out_locations LEFT JOIN locations cil ON custom_entity_check_in_check_out_locations._id = cil.for_id AND cil.purpose = 160 LEFT JOIN locations" +

									  " col ON custom_entity_check_in_check_out_locations._id = col.for_id AND col.purpose = 170");
		// Each column is qualified with the table name because the joined locations rows share
		// column names such as _id and dirty.
		String[] projection = new String[EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION.length];
		for (int i = 0; i < EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION.length; i++) {
			projection[i] = "custom_entity_check_in_check_out_locations." + EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION[i];
		}
		// DISTINCT collapses repeats when several location rows with the same for_id and purpose
		// join to one record.
		queryBuilder.setDistinct(true);
		return queryBuilder.query(cache, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * When fieldUserTrackRadiusKm is non-empty, it is used as a modified-time bound: updates apply
	 * only to rows whose stored location_modified_time is earlier than it. Inserts ignore it.
	 * Synchronized so concurrent saves through this instance don't interleave their exists checks
	 * and writes.
	 */
	public synchronized void save(CustomEntityCheckInCheckOut customEntityCheckInCheckOut, String fieldUserTrackRadiusKm) {
		if (customEntityCheckInCheckOut == null) return;
		String selection = "";
		if (!TextUtils.isEmpty(fieldUserTrackRadiusKm)) {
			selection = " AND location_modified_time < '" + fieldUserTrackRadiusKm + "'";
		}
		CustomerRepository customerRepository = CustomerRepository.getInstance(context);
		/**
		 * If local customer id is null get id from customer table
		 */
		if (customEntityCheckInCheckOut.getLocalCustomerId() == null && customEntityCheckInCheckOut.getCustomerId() != null) {
			// Fills in the local customer id by mapping the remote customer id through
			// CustomerRepository before the values are built.
			customEntityCheckInCheckOut.setLocalCustomerId(customerRepository.getLocalIdByRemoteId(customEntityCheckInCheckOut.getCustomerId()));
		}
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// New record path: the created and modified times get the same Date.
		if (customEntityCheckInCheckOut.getLocalId() == null) {
			Date now = new Date();
			customEntityCheckInCheckOut.setLocationCreatedTime(now);
			customEntityCheckInCheckOut.setLocationModifiedTime(now);
			String table = "custom_entity_check_in_check_out_locations";
			String nullColumnHack = null;
			ContentValues values = customEntityCheckInCheckOut.toContentValues(null);
			// With CONFLICT_IGNORE, a blocked insert returns -1 instead of throwing, so control
			// falls through to the update by remote id below.
			int conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
			long id = db.insertWithConflict(table, nullColumnHack, values, conflictAlgorithm);
			if (id != -1L) {
				// Local id is still null here, so the first test always holds: the generated row
				// id is stored and the method returns without updating. After a failed insert,
				// local id stays null and only the remote-id branch can match.
				if (customEntityCheckInCheckOut.getLocalId() == null || AppUtils.areEqual(customEntityCheckInCheckOut.getLocalId(), Long.valueOf(id))) {
					customEntityCheckInCheckOut.setLocalId(Long.valueOf(id));
					return;
				}
			}
		}
		// The existence checks read through getCache(), while the write goes through the alternate
		// wrapper.
		if (customEntityCheckInCheckOut.getLocalId() != null && existsById(customEntityCheckInCheckOut.getLocalId())) {
			// The new modified time is set before toContentValues so it is written. The cutoff
			// clause still compares against the previously stored time.
			customEntityCheckInCheckOut.setLocationModifiedTime(new Date());
			String table = "custom_entity_check_in_check_out_locations";
			ContentValues values = customEntityCheckInCheckOut.toContentValues(null);
			String whereClause = "_id = " + customEntityCheckInCheckOut.getLocalId() + selection;
			String whereArgs[] = null;
			db.update(table, values, whereClause, whereArgs);
		} else if (customEntityCheckInCheckOut.getRemoteId() != null && existsByRemoteId(customEntityCheckInCheckOut.getRemoteId())) {
			customEntityCheckInCheckOut.setLocationModifiedTime(new Date());
			String table = "custom_entity_check_in_check_out_locations";
			ContentValues values = customEntityCheckInCheckOut.toContentValues(null);
			String whereClause = "remote_id = " + customEntityCheckInCheckOut.getRemoteId() + selection;
			String whereArgs[] = null;
			db.update(table, values, whereClause, whereArgs);
		}
	}

	/**
	 * Same COUNT approach as existsByRemoteId; a null id matches nothing and returns false.
	 */
	public boolean existsById(Long localId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity_check_in_check_out_locations WHERE _id = " + localId, null);
			mCursor.moveToNext();
			return mCursor.getLong(0) > 0;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Returns the row with this local id, or null.
	 */
	public CustomEntityCheckInCheckOut findById(long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION, "_id = " + id, null, null, null, null, null);
			while (mCursor.moveToNext()) {
				CustomEntityCheckInCheckOut customEntityCheckInCheckOut = new CustomEntityCheckInCheckOut();
				customEntityCheckInCheckOut.fillFromCursor(mCursor);
				return customEntityCheckInCheckOut;
			}
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * True when the record exists and is unsynced, ignoring the cutoff and location finalization;
	 * decided by the joined cursor's row count.
	 */
	public boolean isPendingById(Long existingLocalCheckInId) {
		Cursor cursor = null;
		try {
			String selection = "(custom_entity_check_in_check_out_locations.remote_id IS NULL OR custom_entity_check_in_check_out_locations.dirty = 'true') AND " +

							   "custom_entity_check_in_check_out_locations._id = " + existingLocalCheckInId;
			cursor = queryJoinedLocations(selection, null, null);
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
	 * True only when the row is dirty and has no check-in time yet.
	 */
	public boolean isCheckInPendingById(Long existingLocalCheckInId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		String query = "SELECT COUNT(_id) FROM custom_entity_check_in_check_out_locations WHERE _id = " + existingLocalCheckInId + " AND (check_in_time IS NULL AND dirty= 'true')";
		try {
			cursor = db.rawQuery(query, null);
			// COUNT returns one row, so the trailing false is reached only if the cursor comes
			// back empty.
			while (cursor.moveToNext()) {
				return cursor.getInt(0) > 0;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * True only when the row is dirty and has no check-out time yet.
	 */
	public boolean isCheckOutPendingById(Long existingLocalCheckInId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		String query = "SELECT COUNT(_id) FROM custom_entity_check_in_check_out_locations WHERE _id = " + existingLocalCheckInId + " AND (check_out_time IS NULL AND dirty= 'true')";
		try {
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				return cursor.getInt(0) > 0;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * AND binds tighter than OR, so this matches either a NULL cil.location_finalized (including
	 * no check-in location row) or a 'true' one together with a col.dirty of 'true'.
	 */
	public boolean isLocationPendingById(Long existingLocalCheckInId) {
		Cursor cursor = null;
		try {
			String selection = "(cil.location_finalized IS NULL  OR cil.location_finalized = 'true'  AND col.dirty='true') AND " +

							   "custom_entity_check_in_check_out_locations._id = " + existingLocalCheckInId;
			cursor = queryJoinedLocations(selection, null, null);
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
	 * Finds the latest visit for the customer that is checked in but not checked out; _id DESC
	 * picks the newest when several are open.
	 */
	public CustomEntityCheckInCheckOut findOpenCheckInByCustomerId(Long localCustomerId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutColumns.PROJECTION,
					"local_customer_id = " + localCustomerId + " AND check_out_time IS NULL AND check_in_time IS NOT NULL",
					null,
					null,
					null,
					"_id DESC");
			while (mCursor.moveToNext()) {
				CustomEntityCheckInCheckOut customEntityCheckInCheckOut = new CustomEntityCheckInCheckOut();
				customEntityCheckInCheckOut.fillFromCursor(mCursor);
				return customEntityCheckInCheckOut;
			}
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Returns null both when no row exists and when the row has no remote id yet; the isNull check
	 * is needed because getLong on NULL returns 0.
	 */
	public Long getRemoteIdById(Long localId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", new String[]{"remote_id"}, "_id = " + localId, null, null, null, null);
			while (mCursor.moveToNext()) {
				return mCursor.isNull(0) ? null : mCursor.getLong(0);
			}
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Returns the first matching local id, or null when the remote id is unknown.
	 */
	public Long getIdByRemoteId(Long remoteId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor mCursor = null;
		try {
			mCursor = cache.query("custom_entity_check_in_check_out_locations", new String[]{"_id"}, "remote_id = " + remoteId, null, null, null, null);
			while (mCursor.moveToNext()) {
				return mCursor.getLong(0);
			}
			return null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}
}
