/*
 * Keeps one static read-only SQLiteDatabase handle, opened from AppUtils.getDatabasePath without
 * localized collators. getDatabase reuses the handle while it is open and reopens it when it is
 * closed or after resetDatabase. resetDatabase drops the reference without closing it. The
 * onCreate and onUpgrade hooks are empty, so no schema is created or upgraded here.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EffortDatabaseHelper extends SQLiteOpenHelper {
	private static SQLiteDatabase database;

	public static SQLiteDatabase getDatabase(Context context) {
		if (database != null && database.isOpen()) {
			return database;
		}
		database = SQLiteDatabase.openDatabase(AppUtils.getDatabasePath(context), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return database;
	}

	public static void resetDatabase() {
		database=null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	protected EffortDatabaseHelper() {
		super(null, null, 0, (SQLiteDatabase.OpenParams) null);
	}
}
