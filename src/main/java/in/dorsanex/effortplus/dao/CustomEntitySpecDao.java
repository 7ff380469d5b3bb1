/*
 * Reads and writes the custom_entity_spec table. It loads one spec, checks whether a spec exists,
 * is visible or removes blank lines, fetches its mobile layout and lists the titles of specs
 * linked to home-screen icons. One lazily created instance keeps the first Context; reads use
 * getCache() and saveSpec writes through getCacheAlternate(). Flags are stored as the text 'true'
 * or 'false' and compared as text.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntitySpec;

import java.util.HashMap;

public class CustomEntitySpecDao {
    private static CustomEntitySpecDao instance;
    private Context context;

    private CustomEntitySpecDao(Context context) {
        this.context = context;
    }

    /**
     * Created lazily under the class lock; the first Context passed is the one kept.
     */
    public static synchronized CustomEntitySpecDao getInstance(Context context) {
        if(instance == null) {
            instance = new CustomEntitySpecDao(context);
        }
        return instance;
    }

    /**
     * The argument is matched against the spec's own _id. Rows with deleted = 'true' are excluded,
     * so a deleted spec gives null, as does a missing one.
     */
    public CustomEntitySpec getSpecById(Long custEntId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        CustomEntitySpec custSpec = null;

        String rawQuery = "SELECT * FROM custom_entity_spec WHERE _id = " + custEntId
                + " AND deleted != 'true' ORDER BY _id LIMIT 1";
        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                custSpec = new CustomEntitySpec();
                custSpec.fillFromCursor(cursor);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return custSpec;
    }

    /**
     * Maps spec _id to title for specs that have a home_screen_icons row with type 6 and visible
     * 'true', custom_entity_spec_visibility not 'false' and day_plan_allowed 'true'. A NULL
     * visibility fails the != test, so such a spec is left out. Any exception is printed, and
     * whatever was collected so far is returned.
     */
    public HashMap<Long, String> getVisibleSpecTitles() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HashMap<Long, String> map = new HashMap<Long, String>();
        Cursor cursor = null;

        String rawQuery = "SELECT ces._id, ces.title from custom_entity_spec ces"
                + " JOIN home_screen_icons hsi ON ces._id = hsi.item_id"
                + " WHERE type = 6 AND visible = 'true'"
                + " AND ces.custom_entity_spec_visibility != 'false'"
                + " AND ces.day_plan_allowed = 'true'";
        try {
            cursor = db.rawQuery(rawQuery, null);
            // The loop stops at the first row whose _id is NULL instead of skipping it, so rows
            // after it are not read.
            while (cursor.moveToNext() && !cursor.isNull(0)) {
                map.put(cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Tries an insert that SQLite ignores on a constraint conflict. If the insert succeeds and the
     * spec had no local id, or the same id, the new id is stored and the method ends. Otherwise it
     * updates the row with the spec's local _id if that row exists. For example, a spec whose
     * local id 12 is already stored conflicts, gets -1 and then updates row 12. A spec with no
     * local id whose insert is ignored is not written at all.
     */
    public synchronized void saveSpec(CustomEntitySpec custEntSpec, String lastSyncTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = custEntSpec.toContentValues(null);

        // -1 means the insert was ignored because of a conflict
        long custEntSpecId = db.insertWithConflict("custom_entity_spec", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if(custEntSpecId != -1) {
            // An insert that lands under an _id different from the spec's local id does not return
            // here and goes on to the update by local id.
            if(custEntSpec.getLocalId() == null || AppUtils.areEqual(custEntSpec.getLocalId(),
                    custEntSpecId)) {
                custEntSpec.setLocalId(custEntSpecId);
                return;
            }
        }

        if(custEntSpec.getLocalId() != null && this.existsSpec(custEntSpec.getLocalId())) {
            db.update("custom_entity_spec", values,
                    "_id = " + custEntSpec.getLocalId(), null);
            return;
        }
    }

    /**
     * Counts the row whatever its deleted flag, unlike getSpecById.
     */
    public boolean existsSpec(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity_spec WHERE _id = "+id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns "" when no spec row has the id.
     */
    public String getMobileLayout(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String rawQuery = "SELECT mobile_layout FROM custom_entity_spec WHERE _id = " + id;
        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * True when the row exists and custom_entity_spec_visibility is not 'false'. A NULL value
     * fails the != comparison in SQL, so that spec counts as not visible.
     */
    public boolean existsVisibleSpec(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count "
                    + "FROM custom_entity_spec"
                    + " WHERE _id = " + id
                    + " AND custom_entity_spec_visibility != 'false'", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The count is taken over the custom_entity_spec row with the given _id. The result is true
     * when that spec has remove_blank_lines = 'true'.
     */
    public boolean hasBlankLineRemoval(long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count "
                            + "FROM custom_entity_spec"
                            + " WHERE _id = " + specId
                            + " AND remove_blank_lines = 'true'", null);
            // A COUNT query always yields one row; the false below is reached only when moveToNext
            // returns false.
            if(cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

}
