/*
 * Reads and writes entity_specs rows. Each lookup opens a cursor on CacheManager's getCache
 * connection, reads the first row, or every row for the list method, and closes the cursor in a
 * finally block; save writes through getCacheAlternate. A lookup that finds nothing returns null
 * or false instead of throwing. Where several system-defined specs match, the one with the highest
 * _id wins.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EntitySpecDao {
    /**
     * Shared instance, created on the first getInstance call with that call's Context.
     */
    private static EntitySpecDao instance;
    private Context context;


    private EntitySpecDao(Context context) {
        this.context = context;
    }

    public static synchronized EntitySpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntitySpecDao(context);
        }
        return instance;
    }

    /**
     * Returns the _id of the system-defined spec whose skeleton id equals
     * PRIMARY_SKELETON_SPEC_ID. Ordering by _id DESC with a limit of 1 picks the largest id when
     * several match; null means none exists.
     */
    public Long findSkeletonSpecId() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long retVal = null;
        Cursor c = null;
        try {
            c = db.query("entity_specs", new String[] {"_id"},
                    "skeleton_entity_spec_id = " + EffortProvider.FieldSpecColumns.PRIMARY_SKELETON_SPEC_ID + " AND "
                            + "is_system_defined = 1", null, null, null, "_id DESC", "1");
            if(c.moveToNext()) {
                retVal = c.getLong(0);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Same lookup, keyed on purpose instead of skeleton id: for purpose 3 with system rows 4 and
     * 9, it returns 9.
     */
    public Long findSystemSpecIdByPurpose(int purpose) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long retVal = null;
        Cursor c = null;
        try {
            c = db.query("entity_specs", new String[] {"_id"}, "purpose = " + purpose + " AND "
                    + "is_system_defined = 1", null, null, null, "_id DESC", "1");
            if(c.moveToNext()) {
                retVal = c.getLong(0);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Returns the title of the spec with this _id, or null when no such row exists.
     */
    public String getTitle(long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String retVal = null;
        Cursor c = null;
        try {
            c = db.query("entity_specs", new String[]{"title"}, "_id = "
                    + specId, null, null, null, null);
            if (c.moveToNext()) {
                retVal = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Lists specs of purpose 3 whose withdrawn column holds the text 'false'. Callers must handle
     * null: the list is only created when the cursor has rows, so no match returns null rather
     * than an empty list.
     */
    public List<EntitySpec> listPurposeThreeSpecs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<EntitySpec> retVal = null;
        Cursor c = null;
        try {
            c = db.query("entity_specs", EffortProvider.EntitySpecColumns.ALL_COLUMNS, "purpose = 3 AND withdrawn = 'false'", null, null, null, null);
            if (c.getCount() > 0) {
                retVal = new ArrayList<EntitySpec>(c.getCount());
            }
            while (c.moveToNext()) {
                EntitySpec spec = new EntitySpec();
                spec.loadFromCursor(c);
                retVal.add(spec);
            }
            return retVal;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The flag is stored as the text 'true', so any other stored value, or a spec that does not
     * exist, gives false.
     */
    public boolean hasBlankLineRemoval(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String sql = "SELECT COUNT(_id) AS count FROM entity_specs WHERE _id = " + entitySpecId + " AND remove_blank_lines = 'true'";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if(c.moveToNext()) {
                long count = c.getLong(0);
                return count > 0;
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Inserts the spec and ignores a conflict. When the insert is rejected, or yields a row id
     * other than the spec's id, the row with the spec's _id is overwritten instead.
     */
    public synchronized void save(EntitySpec entitySpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = entitySpec.toContentValues(null);
        long insertedEntityId = db.insertWithConflict("entity_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(insertedEntityId != -1 && AppUtils.areEqual(entitySpec.getId(), insertedEntityId)) {
            return; // Successful
        }
        db.update("entity_specs", values, "_id = " + entitySpec.getId(), null);
    }

    /**
     * Loads the full spec for an _id, or returns null when none exists.
     */
    public EntitySpec getEntitySpec(long specId){
        EntitySpec entitySpec = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.query("entity_specs", EffortProvider.EntitySpecColumns.ALL_COLUMNS, "_id = " + specId, null, null, null, null);
            if (c.moveToNext()) {
                entitySpec = new EntitySpec();
                entitySpec.loadFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entitySpec;
    }

    /**
     * Same as findSkeletonSpecId, but matches SECONDARY_SKELETON_SPEC_ID.
     */
    public Long findSystemSkeletonSpecId() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long retVal = null;
        Cursor c = null;
        try {
            c = db.query("entity_specs", new String[] {"_id"},
                    "skeleton_entity_spec_id = " + EffortProvider.FieldSpecColumns.SECONDARY_SKELETON_SPEC_ID + " AND "
                            + "is_system_defined = 1", null, null, null, "_id DESC", "1");
            if(c.moveToNext()) {
                retVal = c.getLong(0);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Returns the raw mobile_layout_identifiers text without parsing it, or null for an unknown
     * spec.
     */
    public String getLayoutIdentifiers(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        String retVal = null;
        try {
            c = db.query("entity_specs", new String[]{"mobile_layout_identifiers"}, "_id = " + entitySpecId, null, null, null, null);
            if (c.moveToNext()) {
                retVal = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }
}
