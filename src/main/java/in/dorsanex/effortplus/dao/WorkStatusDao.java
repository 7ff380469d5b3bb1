/*
 * Stores and reads work status rows in the work_statuses table of a cache database supplied by
 * CacheManager. Rows are looked up by row id, local work id, local form id or remote id, and rows
 * flagged dirty are listed for sync, either on their own or joined to their forms. Methods that
 * only read take the database from getCache(), while those that delete or write use
 * getCacheAlternate(), unless a DatabaseWrapper is passed in. save first tries an insert that
 * ignores conflicts, then falls back to updating the row found by local id or by remote id.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkStatusDao {

	/**
	 * Shared singleton, created on the first getInstance call.
	 */
	private static WorkStatusDao instance;
	/**
	 * The Context from the first getInstance call; every later call reuses it.
	 */
	private Context context;
	
	private WorkStatusDao(Context context) {
		this.context = context;
	}
	 
	/**
	 * Returns the shared instance of WorkStatusDao
	 */
	public static synchronized WorkStatusDao getInstance(Context context) {
		
		// A Context passed on any later call is ignored, because the instance already exists.
		if (instance == null) {
			instance = new WorkStatusDao(context);
		}
		
		return instance;
	}
	
	/**
	 * Gets WorkStatusDto from Work id
	 * @param database database
	 * @param localWorkId 
	 */
	public WorkStatusDto getWorkStatus(DatabaseWrapper database,long localWorkId) {
		// A work that has a remote id is looked up through the local id that WorksDao currently
		// maps to that remote id, rather than through the id passed in.
		WorksDao worksDao = WorksDao.getInstance(context);
		Long remoteId = worksDao.getRemoteId(database, localWorkId);
		String whereClause = "";
		
		// A synced work is looked up by the local id currently mapped to its remote id
		if(remoteId != null){
			Long newLocalId = worksDao.findLocalIdByRemoteIdIn(database, remoteId);
			whereClause="local_work_id = " + (newLocalId);
		}else{
			whereClause="local_work_id = " + (localWorkId);
		}
		
		Cursor cursor  = null;
		WorkStatusDto workStatusDto= null;
		
		try {
			cursor = database.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, whereClause, null, null , null, null);
			
			// Only the first matching row is read; the result is null when no status exists for
			// the work.
			if(cursor.moveToNext()) {
				workStatusDto = new WorkStatusDto();
				workStatusDto.populateFromCursor(cursor, context, database);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return workStatusDto;
	}

	/**
	 * Lists dirty statuses that are not linked to a form and were modified at or before
	 * modifiedTime, oldest created first; an empty list is returned when none match. Dirty is
	 * compared as the text 'true'.
	 */
	public List<WorkStatusDto> getDirtyStatuses(String modifiedTime) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		List<WorkStatusDto> statuses = new ArrayList<WorkStatusDto>();
		Cursor cursor = null;
		
		try {
			cursor = database.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS,
					"local_form_id IS NULL AND "
					+ "dirty = 'true' AND local_modified_time<=?", 
					new String[] { String.valueOf(modifiedTime) }, null, null, "local_created_time");
			
			// Presizes the list to the row count; with zero rows the empty list from above is
			// kept.
			if (cursor.getCount() > 0) {
				statuses = new ArrayList<WorkStatusDto>(cursor.getCount());
			}
			
			while (cursor.moveToNext()) {
				WorkStatusDto status = new WorkStatusDto();
				status.populateFromCursor(cursor, context, null);
				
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
	 * The remote id and row id are read before the delete, since they can no longer be read once
	 * the row is gone; the deletion is logged only when at least one row was removed.
	 */
	public synchronized void deleteLocalWorkStatus(long localWorkId,String reason) {
		DatabaseWrapper database
				= CacheManager.getInstance(context).getCacheAlternate();
		Long remoteId = getRemoteId(localWorkId);
		Long localId = getIdByLocalWorkId(localWorkId);
		
		String[] whereArgs = new String[1];
		whereArgs[0] = localWorkId + "";
		int count = database.delete("work_statuses", 
				"local_work_id = ?", whereArgs);
		
		if (count > 0) {
			AppUtils.logDeletion(context, "Work status deletion", localId, remoteId, reason);
		}		
	}


	/**
	 * Removes every status row linked to the given form, with no logging.
	 */
	public synchronized void deleteByLocalFormId(long localFormId) {
		CacheManager.getInstance(context).getCacheAlternate().delete("work_statuses",
				"local_form_id = ?", new String[]{String.valueOf(localFormId)});
	}

	public synchronized void setTemporary(long id, boolean isTemporary) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		// The flag is stored as the text "true" or "false", the same way dirty and completed are
		// compared elsewhere in this class.
		values.put("temporary", String.valueOf(isTemporary));
		
		database.update("work_statuses", values,  "_id = " + id, 
				null);
	}
	
	/**
	 * Saves a status to database
	 */
	public synchronized void save(WorkStatusDto status, String modifiedTime) {
		DatabaseWrapper database = CacheManager.getInstance(context)
				.getCacheAlternate();
		save(database, status, modifiedTime);
	}
	
	/**
	 * Inserts the status, or updates the existing row when the insert is ignored. A non-empty
	 * modifiedTime limits only the update, to rows whose stored local_modified_time is strictly
	 * earlier; the insert is never limited by it.
	 */
	public synchronized void save(DatabaseWrapper database, WorkStatusDto status, 
			String modifiedTime) {
		String modifiedTimeClause = "";
		String[] modifiedTimeArgs = null;
		
		Date currentTime = new Date();
		
		// With a null or empty modifiedTime the clause stays empty and the args stay null, so the
		// update applies without a time check.
		if (!TextUtils.isEmpty(modifiedTime)) {
			modifiedTimeClause = " AND local_modified_time < ?";
			modifiedTimeArgs = new String[] { modifiedTime };
		}
		
		// Fills in missing local ids from their remote ids so the stored row links to the local
		// work and form.
		if (status.getLocalWorkId() == null && status.getRemoteWorkId() != null) {
			Long localWorkId = WorksDao.getInstance(context).getLocalId(
					status.getRemoteWorkId());
			status.setLocalWorkId(localWorkId);
		}
		
		if (status.getLocalFormId() == null && status.getRemoteFormId() != null) {
			Long localFormId = FormDao.getInstance(context)
					.getLocalIdFromRemoteId(status.getRemoteFormId());
			status.setLocalFormId(localFormId);
		}
		
		// The insert is stamped with the current time as its creation time; the original value is
		// kept so it can be restored if the row turns out to exist already.
		Date originalCreationTime = status.getLocalCreationTime();
		status.setLocalCreationTime(currentTime);
		status.setLocalModificationTime(currentTime);
		
		ContentValues values = status.toContentValues(null);
		
		// conflict algorithm 4 (ignore): an existing row is left untouched and -1 is returned
		long id = database.insertWithConflict("work_statuses", null, 
				values, 4);
		
		// The insert is accepted only if a row was added and the DTO had no local id or got the
		// same one. For example, a DTO with local id 7 whose row already exists gets -1 and goes
		// on to the update path.
		if (id != -1 && (status.getLocalId() == null || 
				AppUtils.areEqual(status.getLocalId(), id))) {
			status.setLocalId(id);
			
			return;
		}
		
		// The update path must not overwrite the stored creation time with the insert's timestamp.
		status.setLocalCreationTime(originalCreationTime);
		
		if (status.getLocalId() != null && existsById(status.getLocalId())) {
			WorkStatusDto existingStatus = getById(status.getLocalId());
			// Only completed, form, action spec and completion time are compared when deciding to
			// restamp the modification time.
			if (isChanged(status, existingStatus)) {
				status.setLocalModificationTime(new Date());
			}
			
			// A DTO that had no creation time takes the one already stored, so the update does not
			// write null over it.
			if (status.getLocalCreationTime() == null) {
				status.setLocalCreationTime(existingStatus.getLocalCreationTime());
			}
			
			values = status.toContentValues(null);
			
			database.update("work_statuses", values, 
					"_id = " + status.getLocalId() +
					modifiedTimeClause, modifiedTimeArgs);
		} else if (status.getRemoteId() != null && existsByRemoteId(status.getRemoteId())) {
			WorkStatusDto existingStatus = getByRemoteId(status.getRemoteId());
			if (isChanged(status, existingStatus)) {
				status.setLocalModificationTime(new Date());
			}
			
			if (status.getLocalCreationTime() == null) {
				status.setLocalCreationTime(existingStatus.getLocalCreationTime());
			}
			
			values = status.toContentValues(null);
			
			database.update("work_statuses", values,
					"remote_id = " + status.getRemoteId() +
					modifiedTimeClause, modifiedTimeArgs);
		}
		
		
	}
	
	/**
	 * Checks if the row exists
	 * 
	 * @param id
	 * 
	 * @return true if this row already exists, false if it doesn't
	 */
	public boolean existsById(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT COUNT(_id) AS count FROM " +
							"work_statuses WHERE _id = " + 
							id, 
							null);
			// COUNT always returns exactly one row, so the cursor is moved without checking the
			// result.
			cursor.moveToNext();
			
			long count = cursor.getLong(0);
			
			return count > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Two nulls count as unchanged and a single null as changed. Otherwise only the four compared
	 * fields matter, so a difference in dirty, remote id or times alone is not a change.
	 */
	boolean isChanged(WorkStatusDto status,
			WorkStatusDto existingStatus) {
		if (status == null && existingStatus == null) {
			return false;
		}
		
		if (status == null) {
			return true;
		}
		
		if (existingStatus == null) {
			return true;
		}
		
		return 
				!AppUtils.areEqual(status.getCompleted(), existingStatus.getCompleted()) ||
				!AppUtils.areEqual(status.getLocalFormId(), existingStatus.getLocalFormId()) ||
				!AppUtils.areEqual(status.getActionSpecId(), existingStatus.getActionSpecId()) ||
				!AppUtils.areEqual(status.getCompletionTime(), existingStatus.getCompletionTime());				
	}
	
	/**
	 * Returns true only when the first status for the work has completed stored as text that
	 * Boolean.parseBoolean reads as true; a missing row, a NULL value or any other text gives
	 * false.
	 */
	public boolean isCompleted(Long localWorkId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT completed FROM " +
							"work_statuses WHERE " + 
							"local_work_id = " + 
							localWorkId,
							null);
			
			if(cursor.moveToNext()) {
				if(cursor.isNull(0)){
					return false;
				}
				
				return Boolean.parseBoolean(cursor.getString(0));
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns null both when no status exists for the work and when its remote_id column is NULL.
	 */
	public Long getRemoteId(Long localWorkId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT remote_id FROM " +
							"work_statuses WHERE " + 
							"local_work_id = " + 
							localWorkId,
							null);
			
			if(cursor.moveToNext()) {
				if(cursor.isNull(0)){
					return null;
				}
				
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
	 * Lists dirty statuses linked to a form that already has a remote id, left out while the form
	 * is a draft; an empty list is returned when none match.
	 */
	public List<WorkStatusDto> getDirtyFormStatuses(String modifiedTime) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		List<WorkStatusDto> statuses = new ArrayList<WorkStatusDto>();
		Cursor cursor = null;
		QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
		queryBuilder.setTables("work_statuses ws " + 
				"JOIN forms f ON " +
				" ws.local_form_id" +
				" =  f._id");		
		
		// Each column is prefixed with the ws alias so the result holds only work_statuses fields
		// and names it shares with forms are unambiguous.
		String[] columns = new String[EffortProvider.WorkStatuses.ALL_COLUMNS.length];
		
		for(int i =0; i < EffortProvider.WorkStatuses.ALL_COLUMNS.length; i ++) {
			columns[i] = "ws." + EffortProvider.WorkStatuses.ALL_COLUMNS[i];
		}
		
		try {
			// Only non-draft statuses whose form already has a remote id are returned, oldest
			// first. The cutoff on local_modified_time is inclusive.
			// forms has local_form_id and local_created_time too: they are named by the ws alias
			cursor = queryBuilder.query(database, columns,  
					"ws.local_form_id IS NOT NULL AND "
					+ "ws.dirty = 'true' AND ("
					+ "draft = 'false' OR draft"
					+ " IS NULL) AND f.remote_id IS NOT NULL AND "
					+ "local_modified_time<=?", 
					new String[] { String.valueOf(modifiedTime) }, null, null,  "ws.local_created_time");
			
			// Presizes the list to the row count, as in getDirtyStatuses.
			if (cursor.getCount() > 0) {
				statuses = new ArrayList<WorkStatusDto>(cursor.getCount());
			}
			
			while (cursor.moveToNext()) {
				WorkStatusDto status = new WorkStatusDto();
				status.populateFromCursor(cursor, context, null);
				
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
	 * COUNT over remote_id returns one row, with zero when no row has that remote id.
	 */
	public boolean existsByRemoteId(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT COUNT(remote_id" + 
							") AS count FROM " +
							"work_statuses WHERE " +
							"remote_id = " + 
							id, 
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

	/**
	 * Reads the row with the given _id from the read cache, or returns null when there is none.
	 */
	public WorkStatusDto getById(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		WorkStatusDto workStatusDto = null;
		
		try {
			cursor = database.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, 
					 "_id = " + id, 
					null, null, null, null);
			
			if (cursor.moveToNext()) {
				workStatusDto = new WorkStatusDto();
				workStatusDto.populateFromCursor(cursor, context, null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return workStatusDto;
	}
	
	/**
	 * Returns the row id of the first status for the work, or null when none exists.
	 */
	public Long getIdByLocalWorkId(Long localWorkId){
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT _id FROM " +
							"work_statuses WHERE " + 
							"local_work_id = " + 
							localWorkId,
							null);
			
			if(cursor.moveToNext()) {
				if(cursor.isNull(0)){
					return null;
				}
				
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
	 * Goes through getWorkStatus, so the remote id remapping of a synced work applies here too.
	 */
	public WorkStatusDto getByLocalWorkId(long localWorkId) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		return getWorkStatus(database,localWorkId);
	}

	/**
	 * Returns the first status linked to the form, or null.
	 */
	public WorkStatusDto getByLocalFormId(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		WorkStatusDto workStatusDto = null;
		
		try {
			cursor = database.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, 
					"local_form_id = " + id, 
					null, null, null, null);
			
			if (cursor.moveToNext()) {
				workStatusDto = new WorkStatusDto();
				workStatusDto.populateFromCursor(cursor, context, null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return workStatusDto;
	}

	/**
	 * Returns the first status with that remote id, or null.
	 */
	public WorkStatusDto getByRemoteId(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		WorkStatusDto workStatusDto = null;
		
		try {
			cursor = database.query("work_statuses", EffortProvider.WorkStatuses.ALL_COLUMNS, 
					"remote_id = " + id, 
					null, null, null, null);
			
			if (cursor.moveToNext()) {
				workStatusDto = new WorkStatusDto();
				workStatusDto.populateFromCursor(cursor, context, null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return workStatusDto;
	}

	/**
	 * Clears the local form id of the status linked to the given form
	 */
	public synchronized void clearRemoteId(long localFormId) {
		DatabaseWrapper database = CacheManager.getInstance(context)
				.getCacheAlternate();
		WorkStatusDao statusDao = WorkStatusDao.getInstance(context);
		// The status is read from getCache() but written through getCacheAlternate().
		WorkStatusDto status = statusDao.getByLocalFormId(localFormId);
		
		if(status != null){
			status.setLocalFormId(null);
			// Every column is rewritten from the DTO's values, not only local_form_id.
			ContentValues values = status.toContentValues(null);
			
			database.update("work_statuses",
					values, "_id = " + status.getLocalId(), null);
		}
		
	}

	/**
	 * True when the work has any status row that is dirty or has not yet received a remote id. For
	 * example, a row with dirty 'false' and remote_id NULL still counts.
	 */
	public boolean hasUnsyncedChanges(long id) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		
		try {
			cursor = database
					.rawQuery("SELECT COUNT(_id) AS count FROM " +
							"work_statuses WHERE " +
							"local_work_id = " + id + " AND" +
							" (dirty = 'true' OR remote_id" +
							" IS NULL )", 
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
