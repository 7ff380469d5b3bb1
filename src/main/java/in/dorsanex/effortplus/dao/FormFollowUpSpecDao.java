/*
 * Stores and reads follow-up job rows in form_follow_up_specs through one shared instance. Writes
 * go through getCacheAlternate, reads through getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormFollowUpSpecDao {

	private static FormFollowUpSpecDao instance;

	private Context context;

	private FormFollowUpSpecDao(Context context) {
		this.context = context;
	}

	public static synchronized FormFollowUpSpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new FormFollowUpSpecDao(context);
		}
		return instance;
	}

	/**
	 * Tries a conflict-ignoring insert and keeps the new row id only when the job had no id yet or
	 * already had that same id. Otherwise it updates the row at the job's existing id. Example: a
	 * job with local id 5 that hits a conflict gets -1 from the insert, so "_id = 5" is updated
	 * with the same values.
	 */
	public synchronized void save(FollowUpJob followUp) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = followUp.toContentValues(null);
		long localId = db.insertWithConflict("form_follow_up_specs", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
		if ((localId != -1) && (followUp.getLocalId() == null || AppUtils.areEqual(followUp.getLocalId(), localId))) {
			followUp.setLocalId(localId);
			return;
		}
		String whereClause = "_id = " + followUp.getLocalId();
		db.update("form_follow_up_specs", values, whereClause, null);
	}

	public boolean hasFollowUp(String uniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		try {
			// The flag is stored as the text 'true', so any other stored value counts as no
			// follow-up.
			c = db.query("form_follow_up_specs", new String[] { "form_spec_unique_id" }, "form_spec_unique_id"
					+ " = ? AND has_form_follow_up = 'true'", new String[] { String.valueOf(uniqueId) }, null, null, null);
			if (c.getCount() > 0) {
				return true;
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	public FollowUpJob findBySpecUniqueId(String uniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		FollowUpJob followUp = null;
		try {
			c = db.query("form_follow_up_specs", EffortProvider.FormFollowUpSpecStore2.PROJECTION, "form_spec_unique_id"
					+ " = ?", new String[] { String.valueOf(uniqueId) }, null, null, null);
			if (c.getCount() > 0) {
				// Each row overwrites the previous one, so the job from the last row the cursor
				// yields is returned. The result is null when nothing matches.
				while (c.moveToNext()) {
					followUp = new FollowUpJob();
					followUp.loadFromCursor(c);
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return followUp;
	}

}
