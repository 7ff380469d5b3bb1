/*
 * Stores and loads FontSpec rows of font_specs by _id. save calls exists first, updating a present
 * row and inserting otherwise through getCacheAlternate, while exists and load read through
 * getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FontSpecStore {
	
	private Context context;
	private static FontSpecStore instance;
	
	private FontSpecStore(Context context) {
		this.context = context;
	}
	
	public static synchronized FontSpecStore getInstance(Context context) {
		if(instance == null) {
			instance = new FontSpecStore(context);
		}
		return instance;
	}
	
	/**
	 * A null font id always takes the insert path, since exists is skipped.
	 */
	public synchronized void save(FontSpec fontSpec) {
		DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = fontSpec.toContentValues(null);
		if(fontSpec.getFontId() != null && exists(fontSpec.getFontId())) {
			database.update("font_specs", values, "_id = ?", new String[]{String.valueOf(fontSpec.getFontId())});
		} else {
			database.insert("font_specs", null, values);
		}
	}
	
	/**
	 * Returns false both when the count is zero and when the cursor has no row.
	 */
	public boolean exists(Long fontSpecId) {
		Cursor cursor = null;
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		try {
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM font_specs WHERE _id = ?", new String[]{String.valueOf(fontSpecId)});
			if(cursor.moveToNext()) {
				int count = cursor.getInt(0);
				return count > 0;
			} else {
				return false;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns null for a null id or an id with no row; otherwise returns a FontSpec filled from
	 * all columns.
	 */
	public FontSpec load(Long fontSpecId) {
		if(fontSpecId == null) {
			return null;
		}
		DatabaseWrapper database = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = database.query("font_specs", EffortProvider.FontSpecs.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(fontSpecId)}, null, null, null);
			if(cursor.moveToNext()) {
				FontSpec fontSpec = new FontSpec();
				fontSpec.loadFromCursor(cursor);
				return fontSpec;
			} else {
				return null;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

}
