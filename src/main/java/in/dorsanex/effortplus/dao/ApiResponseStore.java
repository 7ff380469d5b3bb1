/*
 * Keeps text values under text keys in the effort_api_responses table, through one shared
 * instance. getResponseIdByKey reads through CacheManager's getCache. The two-argument
 * saveResponse takes getCacheAlternate and hands it to the three-argument form, which tries an
 * insert and falls back to an update by key.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class ApiResponseStore {
    /**
     * Created on the first getInstance call and reused after that, so the context from that first
     * call is the one kept.
     */
    private static ApiResponseStore INSTANCE = null;
    private Context context;

    public static final String TAG = "ai";

    private ApiResponseStore(final Context context) {
        this.context = context;
    }

    public static synchronized ApiResponseStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ApiResponseStore(context);
        }
        return INSTANCE;
    }

    /**
     * Returns the _id of the first row whose key matches, or null when no row matches or the id is
     * NULL. String.valueOf turns a null key into the text "null".
     */
    public Long getResponseIdByKey(String key) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT _id FROM effort_api_responses WHERE key = ?",
                            new String[] {String.valueOf(key)});

            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }

            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both columns are stored as text, so a null key or value becomes "null". When a conflict
     * makes the insert return -1, the update by key runs at once. After a successful insert the id
     * is looked up by key through getCache. A null lookup or the same id ends the call. A
     * different id means an earlier row holds the key, so every row with that key is updated.
     */
    public synchronized void saveResponse(DatabaseWrapper database, String key, String value) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "key", key + "");
        AppUtils.putValue(values, "value", value + "");
        // Try an insert first, if that fails, do an update
        long rowID =
                database.insertWithConflict("effort_api_responses", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID != -1L) {
            Long idExists = getResponseIdByKey(key);
            if (idExists == null || AppUtils.areEqual(idExists, rowID)) {
                return;
            }
        }
        database.update(
                "effort_api_responses", values, "key = ?",
                new String[] {key + ""});
    }

    public synchronized void saveResponse(String key, String value) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        saveResponse(database, key, value);
    }
}
