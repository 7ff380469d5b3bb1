/*
 * Keeps the rows of form_spec_visibilty_in_forms, the table whose visible flag
 * FormSpecDao.getVisibleFormSpecs checks by unique id. save decides between update and insert by
 * asking exists for the object's local id. deleteAll clears the whole table through getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpecVisibility;

public class FormSpecVisibilityDao {

	private static FormSpecVisibilityDao instance;

	private Context context;

	private FormSpecVisibilityDao(Context context) {
		this.context = context;
	}

	public static synchronized FormSpecVisibilityDao getInstance(Context context) {
		if (instance == null) {
			instance = new FormSpecVisibilityDao(context);
		}
		return instance;
	}

	public void deleteAll() {
		CacheManager.getInstance(context).getCache().execSql("DELETE FROM form_spec_visibilty_in_forms");
	}

	public synchronized void save(FormSpecVisibility formSpecVisibility) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// Updates only when the object has a local id and that row is still present. Otherwise it
		// inserts and stores the returned row id back on the object, so a later save updates that
		// row.
		if ((formSpecVisibility.getLocalId() != null) && exists(formSpecVisibility.getLocalId())) {
			ContentValues values = formSpecVisibility.toContentValues(null);
			db.update("form_spec_visibilty_in_forms", values, "_id = " + formSpecVisibility.getLocalId(), null);
		}
		else {
			ContentValues values = formSpecVisibility.toContentValues(null);
			long localId = db.insert("form_spec_visibilty_in_forms", null, values);
			formSpecVisibility.setLocalId(localId);
		}
	}

	public boolean exists(long localId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		try {
			// Counts rows with this id. COUNT always returns one row, so a missing id reads as 0
			// and yields false.
			c = db.rawQuery("SELECT COUNT(_id) AS count FROM form_spec_visibilty_in_forms WHERE _id = " + localId, null);
			c.moveToNext();
			long count = c.getLong(0);
			return (count > 0) ? true : false;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
