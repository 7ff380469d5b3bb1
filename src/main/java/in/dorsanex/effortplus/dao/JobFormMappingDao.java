/*
 * Manages job_form_mappings rows that link a local job to a local form, read as JobFormMapping
 * objects. Reads use CacheManager's cache handle, and writes use its alternate handle inside
 * synchronized methods. save first resolves local job and form ids from remote ids, then inserts,
 * or updates by local id or by remote id. getUnsyncedMappings joins locations, forms and jobs to
 * choose dirty, unsynced mappings that are ready to send. assignJobForm and reassignJob build new
 * mappings and pass each one through save.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CheckInOutHistory;
import in.dorsanex.effortplus.model.JobFormMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobFormMappingDao {
	private static JobFormMappingDao instance;
	private Context context;

	private JobFormMappingDao(Context context) {
		this.context = context;
	}

	/**
	 * Locations are joined only where purpose is 4 and for_id equals the mapping's local form id,
	 * and forms and jobs are joined on the local ids. Each mapping column is prefixed with
	 * job_form_mappings so that names shared with the joined tables are not ambiguous. The cursor
	 * then has the same columns, in the same order, as a plain query with ALL_COLUMNS.
	 */
	private Cursor queryJobFormMappings(String selection, String[] selectionArgs, String orderBy) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
		queryBuilder.setTables("job_form_mappings LEFT JOIN locations ON purpose = 4 AND "
				+ "for_id = job_form_mappings.local_form_id LEFT JOIN "
				+ "forms ON job_form_mappings.local_form_id = forms._id LEFT JOIN "
				+ "jobs ON job_form_mappings.local_job_id = jobs._id");
		String[] columns = new String[EffortProvider.JobFormMappings.ALL_COLUMNS.length];
		for (int i = 0; i < EffortProvider.JobFormMappings.ALL_COLUMNS.length; i++) {
			columns[i] = "job_form_mappings." + EffortProvider.JobFormMappings.ALL_COLUMNS[i];
		}
		return  queryBuilder.query(db, columns, selection, selectionArgs, null, null, orderBy);
	}
	/**
	 * Creates the single instance on the first call, and only the first context given is kept.
	 */
	public static synchronized JobFormMappingDao getInstance(Context context) {
		if (instance == null) {
			instance = new JobFormMappingDao(context);
		}
		return instance;
	}

	/**
	 * Returns the first mapping for this job and form pair, or null when there is none.
	 */
	public JobFormMapping getByJobAndForm(long localJobId, long localFormId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		JobFormMapping jobFormMapping = null;
		try {
			cursor = db.query("job_form_mappings",
					EffortProvider.JobFormMappings.ALL_COLUMNS,
					"local_job_id = " + localJobId + " AND "
							+ "local_form_id = " + localFormId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				jobFormMapping = new JobFormMapping();
				jobFormMapping.fromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jobFormMapping;
	}
	/**
	 * Chooses dirty mappings that have no remote id and were created at or before the given time.
	 * Their job and form must both have temporary = 'false', so a mapping with no matching job or
	 * form row drops out, because the LEFT JOIN leaves those columns null. The joined location
	 * must be finalized and modified no later than that time, or it must be absent. Returns null
	 * when nothing matches.
	 */
	public List<JobFormMapping> getUnsyncedMappings(String nowTimeString) {
		Cursor cursor = null;
		JobFormMapping mapping;
		List<JobFormMapping> unsyncedMappings = null;
		try {
			cursor = queryJobFormMappings("job_form_mappings.remote_id IS NULL AND "
							+ "job_form_mappings.local_creation_time <='" + nowTimeString + "' AND ("
							+ "(locations.local_modification_time <='" + nowTimeString + "' OR locations.local_modification_time IS NULL ) AND "
							+ "(location_finalized = 'true' OR location_finalized IS NULL)) AND job_form_mappings.dirty = 'true' AND "
							+ "jobs.temporary = 'false' AND "
							+ "forms.temporary = 'false'",
					null, null);
			if (cursor.getCount() > 0) {
				unsyncedMappings = new ArrayList<>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				mapping = new JobFormMapping();
				mapping.fromCursor(cursor, context);
				unsyncedMappings.add(mapping);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unsyncedMappings;
	}

	/**
	 * The remote id and local id are read before the delete, because the rows are gone afterwards.
	 * The deletion is logged only when at least one row was removed. When a job has several
	 * mappings, both ids come from the first row each query returns.
	 */
	public synchronized void deleteByJob(long localJobId, String why) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		Long remoteJobId = getRemoteIdByJob(localJobId);
		Long oldLocalJobId = getLocalIdByJob(localJobId);
		if (db.delete("job_form_mappings", "local_job_id"
				+ " = ?", new String[] { "" + localJobId }) > 0) {
			AppUtils.logDeletion(context, "Job form mappings Deletion", oldLocalJobId, remoteJobId, why);
		}
	}
	/**
	 * Fills in the local job and form ids from their remote ids when they are missing. It also
	 * sets the creation time to now, which the update branches below write as well.
	 */
	public synchronized void save(JobFormMapping jobFormMapping) {
		long id;
		Date now = new Date();
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		if (jobFormMapping.getLocalJobId() == null && jobFormMapping.getRemoteJobId() != null) {
			jobFormMapping.setLocalJobId(JobsDao.getInstance(context).getLocalIdByRemoteId(
					jobFormMapping.getRemoteJobId()));
		}
		if (jobFormMapping.getRemoteFormId() != null && jobFormMapping.getLocalFormId() == null) {
			jobFormMapping.setLocalFormId(FormDao.getInstance(context).getLocalIdFromRemoteId(
					jobFormMapping.getRemoteFormId()));
		}
		jobFormMapping.setLocalCreationTime(now);
		id = db.insertWithConflict("job_form_mappings", null, jobFormMapping.toContentValues(null),
				SQLiteDatabase.CONFLICT_IGNORE);
		// A successful insert stores the new row id on the object. Otherwise the row is updated by
		// local id if that id exists, or else by remote id. For example, a mapping with remote id
		// 55 and no local id that clashes gives -1, skips the local-id branch, and updates the row
		// where remote_id = 55. If neither id matches, nothing is written.
		if (id != -1 && (jobFormMapping.getLocalId() == null || AppUtils.areEqual(
				jobFormMapping.getLocalId(), id))) {
			jobFormMapping.setLocalId(id);
		} else if (jobFormMapping.getLocalId() != null && exists(jobFormMapping.getLocalId())) {
			db.update("job_form_mappings", jobFormMapping.toContentValues(null),
					"_id = " + jobFormMapping.getLocalId(), null);
		} else if (jobFormMapping.getRemoteId() != null && existsRemote(jobFormMapping
				.getRemoteId())) {
			db.update("job_form_mappings", jobFormMapping.toContentValues(null),
					"remote_id = " + jobFormMapping.getRemoteId(), null);
		}
	}
	/**
	 * Counts the rows that have this remote id and reports whether any exist.
	 */
	public boolean existsRemote(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM job_form_mappings"
					+ " WHERE remote_id = " + id, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Checks the job_stage_statuses table, not the mappings, for any row of this job with dirty =
	 * 'true'.
	 */
	public boolean hasDirtyStages(Long localJobId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) FROM job_stage_statuses"
							+ " WHERE local_job_id = " + localJobId + " AND ("
							+ "dirty = 'true')",
					null);
			if (cursor.moveToNext()) {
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
	 * Returns the remote id of the first mapping of this job. The result is null when the job has
	 * no mapping or that mapping's remote id is unset.
	 */
	public Long getRemoteIdByJob(Long localJobId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT remote_id"
							+ " FROM job_form_mappings WHERE "
							+ "local_job_id = " + localJobId,
					null);
			if (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					return cursor.getLong(0);
				}
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * For each history that JobHistoryDao returns for this form, it builds a new dirty mapping
	 * with setLocalReferences from the history and the two ids, then saves it. A null or empty
	 * history list does nothing.
	 */
	public void assignJobForm(long localJobId, long localFormId) {
		List<CheckInOutHistory> histories = JobHistoryDao.getInstance(context).
				getWithForms(localFormId);
		if (histories != null && histories.size() > 0) {
			for (CheckInOutHistory history : histories) {
				JobFormMapping jobFormMapping = new JobFormMapping();
				jobFormMapping.setLocalReferences(history, localJobId, localFormId);
				jobFormMapping.setDirty(true);
				save(jobFormMapping);
			}
		}
	}
	/**
	 * Counts the rows with this _id and reports whether any exist.
	 */
	public boolean exists(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM job_form_mappings"
					+ " WHERE _id = " + id, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the _id of the first mapping of this job, or null when the job has none.
	 */
	public Long getLocalIdByJob(Long localJobId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id"
							+ " FROM job_form_mappings WHERE "
							+ "local_job_id = " + localJobId,
					null);
			if (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					return cursor.getLong(0);
				}
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Returns every mapping of this job. When the job has none, the result is null rather than an
	 * empty list.
	 */
	public List<JobFormMapping> getByJob(long localJobId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		JobFormMapping jobFormMapping;
		List<JobFormMapping> jobFormMappings = null;
		try {
			cursor = db.query("job_form_mappings",
					EffortProvider.JobFormMappings.ALL_COLUMNS,
					"local_job_id = " + localJobId,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				jobFormMappings = new ArrayList<JobFormMapping>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				jobFormMapping = new JobFormMapping();
				jobFormMapping.fromCursor(cursor, context);
				jobFormMappings.add(jobFormMapping);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jobFormMappings;
	}

	/**
	 * The old job's mappings are not deleted. Each one is saved again as a dirty row linked to
	 * newJobId, with oldJobId kept as its local parent job id.
	 */
	public void reassignJob(long newJobId, long oldJobId) {
		List<JobFormMapping> jobFormMappings = getByJob(oldJobId);
		if (jobFormMappings != null && jobFormMappings.size() > 0) {
			for (JobFormMapping jobFormMapping : jobFormMappings) {
				/* copy the mapping onto the new job as a fresh row */
				jobFormMapping.setLocalJobId(newJobId);
				jobFormMapping.setLocalParentJobId(oldJobId);
				// With both ids cleared, the insert is the only path in save that can write. If
				// that insert is ignored because of a clash, the copy is not stored.
				jobFormMapping.setLocalId(null);
				jobFormMapping.setRemoteId(null);
				jobFormMapping.setDirty(true);
				save(jobFormMapping);
			}
		}
	}
	/**
	 * Reports whether any mapping refers to this local form id, by counting the rows that do.
	 */
	public boolean existsForForm(long formId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM job_form_mappings"
					+ " WHERE local_form_id = " + formId, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
