package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.os.Looper;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton in-memory cache of the key/value rows in the "settings" table. The map is filled on
 * the first read, and writes go to both the table and the map.
 */
public class SettingsCache {
    public static final String TAG = "dm";
    private static SettingsCache instance;
    private Context context;
    private ConcurrentHashMap<String, String> settings;
    public ConcurrentHashMap<String, String> pendingValues;

    private SettingsCache(Context context) {

        this.context = context;
    }

    public static synchronized SettingsCache getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsCache(context);
        }
        return instance;
    }

    /**
     * Replaces the whole map. Rows with a null value are skipped because ConcurrentHashMap rejects
     * null values, so such keys read back as absent. If a key repeats, the later row in cursor
     * order wins.
     */
    private synchronized void loadSettings(DatabaseWrapper db) {
        ConcurrentHashMap<String, String> loaded = new ConcurrentHashMap<String, String>();
        Cursor cursor = null;
        try {
            String[] columns = {"key", "value"};
            String table = "settings";
            cursor = db.query(table, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                if (cursor.getString(1) != null) {
                    loaded.put(cursor.getString(0), cursor.getString(1));
                }
            }
            settings = loaded;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void insertSetting(DatabaseWrapper db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insert("settings", null, values);


    }

    private synchronized void loadSettings() {

        loadSettings(CacheManager.getInstance(context).getCacheAlternate());
    }

    /**
     * A missing key or an empty string gives defaultVal. Any other non-numeric text throws
     * NumberFormatException.
     */
    public int getInt(DatabaseWrapper db, String key, int defaultVal) {
        if (settings == null) {
            loadSettings(db);
        }
        String val = settings.get(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        } else {
            return Integer.parseInt(val);
        }
    }

    public int getInt(String key, int defaultVal) {
        return getInt(CacheManager.getInstance(context).getCacheAlternate(), key, defaultVal);
    }



    public long getLong(String key, long defaultVal) {
        if (settings == null) {
            loadSettings();
        }
        String val = settings.get(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        } else {
            return Long.parseLong(val);
        }
    }


    public String getString(DatabaseWrapper db, String key) {
        if (settings == null) {
            loadSettings(db);
        }
        return settings.get(key);
    }

    public String getString(String key) {
        return getString(CacheManager.getInstance(context).getCacheAlternate(), key);

    }

    /**
     * An empty stored string counts as missing, unlike getString(key), which returns it as it is.
     */
    public String getString(String key, String defaultVal) {
        if (settings == null) {
            loadSettings();
        }
        if (TextUtils.isEmpty(settings.get(key))) {
            return defaultVal;
        }
        return settings.get(key);
    }

    public Date getDate(String key, Date defaultVal) {
        if (settings == null) {
            loadSettings();
        }
        String val = settings.get(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        } else {
            return DateUtils2.parseDate(val);
        }
    }

    /**
     * Deferred writes are only queued in pendingValues and reach the table on flushPendingValues.
     * Deferral needs all of these: the thread is neither the main thread nor "SyncServiceThread",
     * remoteSyncTime is non-empty, and deferable is true.
     */
    public synchronized void setSetting(String key, String value, boolean deferable) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Deferrable writes from background threads are queued once remoteSyncTime is set
        if (Looper.myLooper() != Looper.getMainLooper() && !"SyncServiceThread".equalsIgnoreCase(Thread.currentThread().getName()) && !TextUtils.isEmpty(getString("remoteSyncTime")) && deferable) {
            if (pendingValues == null) {
                pendingValues = new ConcurrentHashMap<String, String>();
            }
            // ConcurrentHashMap rejects nulls, so a deferred null is dropped rather than queued.
            if (value != null)
                pendingValues.put(key, value);
        } else {
            if (settings == null) {
                loadSettings(db);
            }
            // The map can lack a key that the table has, because null-valued rows are not loaded.
            // The update row count and hasSetting decide whether an insert is still needed.
            if (settings.containsKey(key)) {
                ContentValues values = new ContentValues();
                values.put("value", value);
                int rows = db.update("settings", values, "key = ?", new String[]{key});
                if (!hasSetting(key)) {
                    if (rows == 0) {
                        insertSetting(db,key, value);
                    }
                }
            } else {
                insertSetting(db,key, value);
            }
            // Null values reach the table, but the map keeps whatever entry it had for this key.
            if (value != null) {
                settings.put(key, value);
            }
        }


    }

    /**
     * Only "Yes", in any case, selects the legacy engine. A missing or other value means the new
     * one.
     */
    public boolean usesNewFormEngine() {
        String value = getString("use_legacy_form_engine");

        return !"Yes".equalsIgnoreCase(value);
    }

    /**
     * Boolean.parseBoolean treats any non-empty text other than "true" as false, not as
     * defaultVal.
     */
    public boolean getBoolean(DatabaseWrapper db, String key, boolean defaultVal) {
        if (settings == null) {
            loadSettings(db);
        }
        String val = settings.get(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        } else {
            return Boolean.parseBoolean(val);
        }
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return getBoolean(CacheManager.getInstance(context).getCacheAlternate(), key, defaultVal);
    }
    /**
     * Null for a missing or empty value. Non-numeric text throws NumberFormatException.
     */
    public Long getLongOrNull(DatabaseWrapper db, String key) {
        if (settings == null) {
            loadSettings(db);
        }
        String val = settings.get(key);
        if (TextUtils.isEmpty(val)) {
            return null;
        } else {
            return Long.parseLong(val);
        }
    }

    public Long getLongOrNull(String key) {
        return getLongOrNull(CacheManager.getInstance(context).getCacheAlternate(), key);
    }

    /**
     * Returns the live map itself, not a copy. It is null until the first read or write loads it.
     */
    public ConcurrentHashMap<String, String> getSettings() {
        return settings;
    }

    public void setString(String key, String value) {
        setSetting(key, value, true);
    }

    /**
     * Html.fromHtml strips markup and decodes entities, e.g. "a &amp; <b>b</b>" becomes "a & b".
     */
    public String getPlainText(String key, String defaultVal) {
        String val = getString(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        } else {
            return Html.fromHtml(val).toString();
        }
    }

    /**
     * Passing deferable=false makes each value go straight to the table instead of being queued
     * again. A ConcurrentHashMap key set allows removal while iterating.
     */
    public void flushPendingValues() {
        if (pendingValues != null && pendingValues.size() > 0) {
            Set<String> keys = pendingValues.keySet();
            for (String key : keys) {
                setSetting(key, pendingValues.get(key), false);
                pendingValues.remove(key);
            }
        }
    }

    /**
     * Counts rows in the table itself, not in the in-memory map.
     */
    public boolean hasSetting(String key) {
        Cursor cursor = null;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM settings WHERE key = ?", new String[]{key});
            while (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getEmployeeId() {
        return getLongOrNull("employeeId");
    }

    public String getEmployeeName() {
        return getString("employeeName");
    }



}
