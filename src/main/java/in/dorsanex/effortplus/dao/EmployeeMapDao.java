/*
 * Keeps string values per key in the work_action_employees_map table, reached through a single
 * shared instance that is created on first use. Reads use the connection from CacheManager's
 * getCache and writes use the one from getCacheAlternate. putValue first tries an insert and falls
 * back to updating the rows with the same key. findIdByKey returns the row id for a key, getValues
 * joins all stored values for a key, and deleteKey removes them.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;

public class EmployeeMapDao {

    public static final String TAG = "ec";

    private Context context;
    private static EmployeeMapDao instance;

    private EmployeeMapDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is created lazily under the class lock, and the context given on the first call
     * is kept for every later caller.
     */
    public static synchronized EmployeeMapDao getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeMapDao(context);
        }
        return instance;
    }

    /**
     * Returns the _id of the first row whose key matches, or null when there is no row or its _id
     * is NULL. A null key is passed to String.valueOf and becomes the text "null", so it matches a
     * stored "null" key.
     */
    public Long findIdByKey(String key) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_action_employees_map WHERE key = ?", new String[]{String.valueOf(key)});
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0))
                    return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects every value stored under the key and joins them with commas, so values "3" and "7"
     * give "3,7". When nothing matches, the result is the empty string, not null.
     */
    public String getValues(Long key) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        ArrayList<String> values = new ArrayList<String>();
        String result = "";
        settingsCache.getLongOrNull("employeeId");
        Cursor cursor = null;
        try {
            // The Long key is inserted into the SQL inside quotes, so a null key searches for the
            // text 'null'.
            cursor = db.rawQuery("SELECT value FROM work_action_employees_map WHERE key = '" + key + "'", null);
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (values != null && values.size() > 0) {
            result = TextUtils.join(",", values);
        }
        return result;
    }

    /**
     * Both fields are written as text: the + "" turns a null key or value into the string "null".
     * If the insert reports -1, the update below rewrites the value on every row with this key.
     */
    public synchronized void putValue(String key, String value) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "key", key + "");
        AppUtils.putValue(values, "value", value + "");
        long result = db.insertWithConflict("work_action_employees_map",
                null, values, SQLiteDatabase.CONFLICT_IGNORE
        );
        // Done when the insert created the row; otherwise update the row with this key
        if (result != -1) {
            return;
        }
        String where = "key = ?";
        db.update("work_action_employees_map", values, where, new String[]{String.valueOf(key)});
    }

    /**
     * Removes every row with this key and does nothing when there is none.
     */
    public synchronized void deleteKey(String key) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("work_action_employees_map", "key = ?", new String[]{String.valueOf(key)});
    }
}
