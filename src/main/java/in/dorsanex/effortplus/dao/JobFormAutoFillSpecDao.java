/*
 * Reads and writes job_form_auto_fill_specs rows as JobFormAutoFillSpecDto objects, looked up by
 * form spec unique id and state id together. Reads go through CacheManager's cache handle and
 * writes through the alternate handle. save inserts a row, or falls back to updating it by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.provider.EffortProvider;

public class JobFormAutoFillSpecDao {
	private static JobFormAutoFillSpecDao instance;
	private Context context;

	private JobFormAutoFillSpecDao(Context context) {
		this.context = context;
	}

	public static synchronized JobFormAutoFillSpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new JobFormAutoFillSpecDao(context);
		}
		return instance;
	}

	/**
	 * Returns the first row that matches both the form spec unique id and the state id, or null
	 * when no row matches both.
	 */
	public JobFormAutoFillSpecDto getBySpecIdAndState(String formSpecUniqueId, int stateId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		JobFormAutoFillSpecDto jobFormAutoFillSpecDto = null;
		try {
			cursor = db.query("job_form_auto_fill_specs",
					EffortProvider.JobFormAutoFillSpecs.ALL_COLUMNS,
					"form_spec_unique_id = '" + formSpecUniqueId + "' AND "
							+ "state_id = " + stateId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				jobFormAutoFillSpecDto = new JobFormAutoFillSpecDto();
				jobFormAutoFillSpecDto.fromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jobFormAutoFillSpecDto;
	}
	public synchronized void save(JobFormAutoFillSpecDto jobFormAutoFillSpecDto) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = jobFormAutoFillSpecDto.toContentValues(null);
		long id = db.insertWithConflict("job_form_auto_fill_specs", null,
				values, SQLiteDatabase.CONFLICT_IGNORE);
		// The insert counts as finished only when the DTO's id equals the new row id. In every
		// other case, including a -1 from an ignored clash, the values are written over the row
		// whose _id is the DTO's id.
		if (id != -1 && AppUtils.areEqual(jobFormAutoFillSpecDto.getId(),
				id)) {
			/* inserted */
		} else {
			/* update */
			db.update("job_form_auto_fill_specs", values,
					"_id = " + jobFormAutoFillSpecDto.getId(), null);
		}
	}
}
