/*
 * Reads and writes field specs that belong to entity sections, stored in
 * entity_section_field_specs as EntitySectionFieldSpec objects. Lookups of a spec's type go
 * through an in-memory map filled from loadSpec. Listing and unique-id reads always query the
 * database. Reads use getCache() and save() uses getCacheAlternate(). save() leaves the in-memory
 * map unchanged.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntitySectionFieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SectionFieldSpecStore {
    private static SectionFieldSpecStore instance;
    private Context context;
    /**
     * Maps a section field spec _id to its loaded spec. Only getFieldType adds entries, and
     * nothing here removes them.
     */
    private Map<Long, EntitySectionFieldSpec> specCache = new ConcurrentHashMap<>();

    private SectionFieldSpecStore(Context context) {
        this.context = context;
    }

    public static synchronized SectionFieldSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldSpecStore(context);
        }
        return instance;
    }

    /**
     * Returns the spec's type, or -1 for a null id, a missing row or a null type. A cached spec
     * with no type is reloaded, and the reloaded object replaces it in the map.
     */
    public int getFieldType(Long fieldSpecId) {
        if (fieldSpecId == null)
            return -1;
        EntitySectionFieldSpec specSpec = specCache.get(fieldSpecId);
        if(specSpec == null || specSpec.getType() == null) {
            specSpec = loadSpec(fieldSpecId);
            if (specSpec == null)
                return -1;
            specCache.put(fieldSpecId, specSpec);
        }
        return specSpec.getType() == null ? -1 : specSpec.getType();
    }

    public String getUniqueId(long sectionFieldSpecId) {
        return getUniqueIdWith(sectionFieldSpecId,
                CacheManager.getInstance(context).getCache());
    }

    /**
     * Reads unique_id through whichever database the caller passes. getUniqueId passes getCache().
     * Returns null when the _id has no row.
     */
    public String getUniqueIdWith(long sectionFieldSpecId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.query("entity_section_field_specs",
                    new String[] {
                            "unique_id"
                    },
                    "_id = " + sectionFieldSpecId,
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
     * Lists one section's field specs for an entity spec, sorted by display_order. When
     * requiredOnly is true, only rows whose required column holds 'true' are kept. Returns null
     * when nothing matches.
     */
    public List<EntitySectionFieldSpec> listForSection(long entitySpecId, long sectionSpecId,
                                               boolean requiredOnly) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<EntitySectionFieldSpec> result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entity_section_field_specs",
                    EffortProvider.EntitySectionFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId
                            + " AND section_spec_id"
                            + " = " + sectionSpecId
                            + (requiredOnly ? " AND required = 'true'" : ""),
                    null, null, null,
                    "display_order");
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                EntitySectionFieldSpec sectionFieldSpec = new EntitySectionFieldSpec();
                sectionFieldSpec.readFrom(cursor);
                result.add(sectionFieldSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts the spec, or overwrites it by _id when the insert returns -1 or an id other than the
     * spec's own, e.g. spec 12 with a return of -1 leads to an update of _id = 12.
     */
    public synchronized void save(EntitySectionFieldSpec sectionFieldSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = sectionFieldSpec.toContentValues(null);
        long id = db.insertWithConflict(
                "entity_section_field_specs",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // The insert was ignored when the row already exists, so update it instead
        if (id == -1 || !AppUtils.areEqual(sectionFieldSpec.getId(), id)) {
            db.update(
                    "entity_section_field_specs",
                    contentValues,
                    "_id = " + sectionFieldSpec.getId(),
                    null);
        }
    }

    /**
     * Loads one row by _id from the database, bypassing the cache, and returns null when there is
     * none.
     */
    public EntitySectionFieldSpec loadSpec(Long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_section_field_specs",
                    EffortProvider.EntitySectionFieldSpecs.ALL_COLUMNS,
                    "_id = " + fieldSpecId,
                    null, null, null, null
            );
            if (!cursor.moveToNext()) {
                return null;
            }
            EntitySectionFieldSpec result = new EntitySectionFieldSpec();
            result.readFrom(cursor);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
