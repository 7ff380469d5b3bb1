/*
 * Reads and writes entity_section_specs rows, the section specs that belong to an entity spec.
 * listSectionSpecs reads through getCache and returns them as models in display_order, or an empty
 * list when the entity spec has none. save writes through getCacheAlternate: it inserts, and when
 * the insert does not produce the spec's own id, it updates the row with that _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class SectionSpecDao {
    /**
     * Shared instance; only the first caller's Context is kept.
     */
    private static SectionSpecDao instance;
    private Context context;

    private SectionSpecDao(Context context) {
        this.context = context;
    }

    public static synchronized SectionSpecDao getInstance(Context context) {
        if(instance == null) {
            instance = new SectionSpecDao(context);
        }
        return instance;
    }

    /**
     * Sections come back sorted by display_order ascending; rows with the same display_order have
     * no defined order among themselves.
     */
    public List<SectionSpec> listSectionSpecs(long entitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<SectionSpec> retVal = new ArrayList<SectionSpec>();
        Cursor c = null;
        try {
            c = db.query("entity_section_specs", EffortProvider.SectionSpecColumns.ALL_COLUMNS, "entity_spec_id = " + entitySpecId, null, null, null, "display_order");
            while(c.moveToNext()) {
                SectionSpec sectionSpec = new SectionSpec();
                sectionSpec.loadFromCursor(c);
                retVal.add(sectionSpec);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    public synchronized void save(SectionSpec sectionSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = sectionSpec.toContentValues(null);

        // With CONFLICT_IGNORE, a clashing row makes the insert return -1, which leads to the
        // update below. The insert alone is kept only if it landed on the spec's id.
        long insertedRowId = db.insertWithConflict("entity_section_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(insertedRowId != -1 && AppUtils.areEqual(sectionSpec.getId(), insertedRowId)) {
            return;
        }
        db.update("entity_section_specs", values, "_id = " + sectionSpec.getId(), null);
    }
}
