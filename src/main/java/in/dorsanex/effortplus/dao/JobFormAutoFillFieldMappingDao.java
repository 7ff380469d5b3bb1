/*
 * Reads and writes job_form_auto_fill_field_mapping_specs rows as
 * JobFormAutoFillFieldMappingSpecDto objects. Each row is found by a form auto-fill id, optionally
 * together with a field spec unique id. Reads go through CacheManager's cache handle, and writes
 * go through the alternate handle. save inserts a row, or falls back to updating it by _id, and
 * deleteByFormAutoFill removes all mappings of one auto-fill id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class JobFormAutoFillFieldMappingDao {
	private static JobFormAutoFillFieldMappingDao instance;
	private Context context;

	private JobFormAutoFillFieldMappingDao(Context context) {
		this.context = context;
	}

	/**
	 * Creates the single instance on the first call, and only the first context given is kept.
	 */
	public static synchronized JobFormAutoFillFieldMappingDao getInstance(Context context) {
		if (instance == null) {
			instance = new JobFormAutoFillFieldMappingDao(context);
		}
		return instance;
	}

	/**
	 * Both values are passed as bound arguments, with the numeric id turned into text. If several
	 * rows match, each one is read in turn and the last one is returned; if none match, the result
	 * is null.
	 */
	public JobFormAutoFillFieldMappingSpecDto getByFormAndField(long formAutoFillId,
																  String fieldSpecUniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		JobFormAutoFillFieldMappingSpecDto jobFormAutoFillFieldMappingSpecDto = null;
		try {
			cursor = db.query("job_form_auto_fill_field_mapping_specs",
					EffortProvider.JobFormAutoFillFieldMappingSpecs.ALL_COLUMNS,
					"form_auto_fill_id = ? AND "
							+ "field_spec_unique_id = ?",
					new String[] {formAutoFillId + "", fieldSpecUniqueId}, null, null,
					null, null);
			while (cursor.moveToNext()) {
				jobFormAutoFillFieldMappingSpecDto = new JobFormAutoFillFieldMappingSpecDto();
				jobFormAutoFillFieldMappingSpecDto.fromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jobFormAutoFillFieldMappingSpecDto;
	}
	/**
	 * Returns every mapping of the auto-fill id in the order the database gives them. When none
	 * exist, the result is null rather than an empty list.
	 */
	public ArrayList<JobFormAutoFillFieldMappingSpecDto> getByFormAutoFill(long formAutoFillId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		JobFormAutoFillFieldMappingSpecDto autoFillFieldMapping;
		ArrayList<JobFormAutoFillFieldMappingSpecDto> autoFillFields = null;
		try {
			cursor = db.query("job_form_auto_fill_field_mapping_specs",
					EffortProvider.JobFormAutoFillFieldMappingSpecs.ALL_COLUMNS,
					"form_auto_fill_id = " + formAutoFillId,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				autoFillFields = new ArrayList<>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				autoFillFieldMapping = new JobFormAutoFillFieldMappingSpecDto();
				autoFillFieldMapping.fromCursor(cursor);
				autoFillFields.add(autoFillFieldMapping);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return autoFillFields;
	}
	/**
	 * The insert returns -1 when it clashes with an existing row. A successful insert whose DTO id
	 * is null, or equal to the new row id, ends there. Otherwise the same values overwrite the row
	 * whose _id equals the DTO's id.
	 */
	public synchronized void save(JobFormAutoFillFieldMappingSpecDto jobFormFieldAutoFillFieldMappingSpecDto) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = jobFormFieldAutoFillFieldMappingSpecDto.toContentValues(null);
		long id = db.insertWithConflict("job_form_auto_fill_field_mapping_specs", null,
				values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id != -1 && (jobFormFieldAutoFillFieldMappingSpecDto.getId() == null || AppUtils.areEqual(jobFormFieldAutoFillFieldMappingSpecDto.getId(),
				id))) {
			/* inserted */
		} else {
			/* update */
			db.update("job_form_auto_fill_field_mapping_specs", values,
					"_id = " + jobFormFieldAutoFillFieldMappingSpecDto.getId(), null);
		}
	}
	/**
	 * Removes all mapping rows of this auto-fill id, and does nothing if there are none.
	 */
	public void deleteByFormAutoFill(long formAutoFillId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		db.delete("job_form_auto_fill_field_mapping_specs", "form_auto_fill_id"
				+ " = " + formAutoFillId, null);
	}
}
