/*
 * Reads and writes rows of the entity_field_specs table as Attribute objects, through one shared
 * instance per process. Lookups by _id can be served from an in-memory map that getFieldType and
 * getSpec fill from loadSpec. The other queries always go to the database. Reads use
 * CacheManager's getCache() database and save() writes through getCacheAlternate(). save() does
 * not touch the in-memory map, so a spec cached before a save stays as it was until the process
 * restarts.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityFieldSpecStore {
    private static EntityFieldSpecStore instance;
    private Context context;
    /**
     * Maps a field spec _id to the Attribute loaded for it. Only getFieldType and getSpec add
     * entries, and nothing here removes them. ConcurrentHashMap lets callers on different threads
     * read and fill it without locking.
     */
    private Map<Long, Attribute> specCache = new ConcurrentHashMap<>();

    private EntityFieldSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Builds the single instance on the first call and keeps that first Context. Any Context
     * passed on a later call is ignored.
     */
    public static synchronized EntityFieldSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new EntityFieldSpecStore(context);
        }
        return instance;
    }

    /**
     * Returns the spec's type, or -1 when the id is null, no row exists, or the row has no type. A
     * cached spec is used only when it carries a type.
     */
    public int getFieldType(Long fieldSpecId) {
        if (fieldSpecId == null)
            return -1;
        Attribute fieldSpec = specCache.get(fieldSpecId);
        // A cached entry with a null type is reloaded rather than trusted. For example, if id 9 is
        // cached with type null, loadSpec(9) runs again, the fresh row replaces the entry, and -1
        // is returned only if that row's type is still null.
        if(fieldSpec == null || fieldSpec.getType() == null) {
            fieldSpec = loadSpec(fieldSpecId);
            if (fieldSpec == null)
                return -1;
            specCache.put(fieldSpecId, fieldSpec);
        }
        return fieldSpec.getType() == null ? -1 : fieldSpec.getType();
    }

    /**
     * Reads a single row by _id straight from the database, without using the cache. It returns
     * null when no row has that id and otherwise builds an Attribute from the first row.
     */
    public Attribute loadSpec(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "_id = " + fieldSpecId,
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            Attribute result = new Attribute();
            result.readFrom(cursor);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds a spec by entity spec and selector, with both bound as query arguments. The results
     * are sorted by _id descending, so when several rows share a selector, the one with the
     * highest _id is returned. Returns null when there is no match.
     */
    public Attribute findBySelector(long entitySpecId, String selector) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = ? AND selector = ?",
                    new String[] {
                            "" + entitySpecId,
                            selector
                    },
                    null, null,
                    "_id DESC"
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            Attribute result = new Attribute();
            result.readFrom(cursor);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists an entity's field specs sorted by display_order. When requiredOnly is true, only rows
     * whose required column holds the text 'true' are kept.
     */
    public List<Attribute> listForEntity (long entitySpecId, boolean requiredOnly) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Attribute> result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId +
                            (requiredOnly ? " AND required = 'true'" : ""),
                    null, null, null,
                    "display_order"
            );
            // The list is created only when rows exist. A query with no matches therefore returns
            // null, not an empty list, and callers must check for that.
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attribute fieldSpec = new Attribute();
                fieldSpec.readFrom(cursor);
                result.add(fieldSpec);
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts or overwrites a spec row keyed by its _id, under the instance lock so two saves do
     * not interleave.
     */
    public synchronized void save(Attribute attribute) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = attribute.toContentValues(null);
        // Example: an Attribute with id 42 whose insert returns 42 needs no update. If the insert
        // returns -1 or any id other than 42, the same values are written with an update on _id =
        // 42.
        long id = db.insertWithConflict(
                "entity_field_specs",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // The insert was ignored when the row already exists, so update it instead
        if (id == -1 || !AppUtils.areEqual(attribute.getId(), id)) {
            db.update(
                    "entity_field_specs",
                    contentValues,
                    "_id = " + attribute.getId(),
                    null);
        }
    }

    /**
     * Returns the entity's spec whose identifier column is 'true', skipping the listed type codes,
     * or null if none matches. The query has no ORDER BY, so if several rows match, which one
     * comes first is not fixed.
     */
    public Attribute findIdentifier(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId
                            + " AND identifier = 'true'"
                            + " AND type NOT IN (13, 12, 22, 27, 6, 5, 25)",
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            Attribute result = new Attribute();
            result.readFrom(cursor);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the cached Attribute when there is one, even if its type is null, unlike
     * getFieldType. Otherwise it loads and caches the spec. A missing row returns null and is not
     * cached, so the next call queries again.
     */
    public Attribute getSpec(Long fieldSpecId) {
        if (fieldSpecId == null)
            return null;

        Attribute fieldSpec = specCache.get(fieldSpecId);
        if(fieldSpec != null)
            return fieldSpec;

        fieldSpec = loadSpec(fieldSpecId);
        if(fieldSpec != null) {
            specCache.put(fieldSpecId, fieldSpec);
        }

        return fieldSpec;
    }

    /**
     * Lists an entity's specs, leaving out the same type codes that findIdentifier excludes. There
     * is no ORDER BY here, unlike listForEntity and listAllForEntity. Returns null when nothing
     * matches.
     */
    public List<Attribute> listVisibleForEntity (Long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Attribute> result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId
                            + " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)",
                    null, null, null, null
            );
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attribute fieldSpec = new Attribute();
                fieldSpec.readFrom(cursor);
                result.add(fieldSpec);
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when the entity has at least one spec outside the excluded type codes. Only _id
     * is fetched to keep the query small.
     */
    public boolean hasVisibleFields(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "entity_field_specs",
                    new String[] { "_id" },
                    "entity_spec_id = " + entitySpecId +
                            " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)",
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when the entity has at least one spec of type 15, fetching only _id.
     */
    public boolean hasReferenceField(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "entity_field_specs",
                    new String[] { "_id" },
                    "entity_spec_id = " + entitySpecId +
                            " AND type = 15",
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads only the label column of one spec from the database, returning null when the id has no
     * row.
     */
    public String getLabel (long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "entity_field_specs",
                    new String[] { "label" },
                    "_id = " + fieldSpecId,
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists every spec of the entity, with no type or required filter, sorted by display_order.
     * Returns null when there are none.
     */
    public List<Attribute> listAllForEntity(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Attribute> result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId,
                    null, null, null,
                    "display_order"
            );
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Attribute fieldSpec = new Attribute();
                fieldSpec.readFrom(cursor);
                result.add(fieldSpec);
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
