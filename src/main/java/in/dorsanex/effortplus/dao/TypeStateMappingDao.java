/*
 * Caches the mappings between types and states, each with an entity type, in a table that
 * deleteAll clears and repeated insert calls refill. getAll reads the table back. isDifferent
 * compares two mapping lists after sorting copies of both by TypeStateMapping's natural order.
 * getInitialStatusId picks the state stored first for a type. Writes are synchronized and use the
 * alternate cache handle, while reads use the regular one.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TypeStateMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeStateMappingDao {

    private static TypeStateMappingDao instance;
    private Context context;

    private TypeStateMappingDao(final Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton that keeps the Context from the first call.
     */
    public static synchronized TypeStateMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new TypeStateMappingDao(context);
        }
        return instance;
    }


    /**
     * Removes every mapping; rows are added back one at a time through insert.
     */
    public synchronized void deleteAll() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("type_state_mappings", null, null);
    }

    public synchronized void insert(TypeStateMapping typeStateMapping) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.insert("type_state_mappings", null, typeStateMapping.toContentValues(null));
    }

    /**
     * Returns null rather than an empty list when the table has no rows.
     */
    public List<TypeStateMapping> getAll() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<TypeStateMapping> typeStateMappings = null;
        Cursor cursor = null;
        try {
            cursor = db.query("type_state_mappings", EffortProvider.TypeStateMappings.ALL_COLUMNS, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                typeStateMappings = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                TypeStateMapping typeStateMapping = new TypeStateMapping();
                typeStateMapping.readCursor(cursor);
                typeStateMappings.add(typeStateMapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return typeStateMappings;
    }

    /**
     * Two nulls count as equal and a single null as different. Otherwise lists of different sizes
     * differ, and lists of equal size are compared position by position on type id, state id and
     * entity type.
     */
    public boolean isDifferent(List<TypeStateMapping> typeStateMappings1, List<TypeStateMapping> typeStateMappings2) {
        if (typeStateMappings1 == null && typeStateMappings2 == null) {
            return false;
        }
        else if (typeStateMappings1 == null || typeStateMappings2 == null) {
            return true;
        }
        int size1 = typeStateMappings1.size(), size2 = typeStateMappings2.size();
        if (size1 != size2) {
            return true;
        }
        // Sorting copies leaves the callers' lists in their own order, and it lets lists holding
        // the same mappings in different orders line up before the loop.
        List<TypeStateMapping> list1 = new ArrayList<>(typeStateMappings1);
        List<TypeStateMapping> list2 = new ArrayList<>(typeStateMappings2);
        Collections.sort(list1);
        Collections.sort(list2);
        for (int i = 0; i < size1; i ++) {
            TypeStateMapping typeStateMapping1 = list1.get(i), typeStateMapping2 = list2.get(i);
            if (typeStateMapping1.getTypeId() != typeStateMapping2.getTypeId() || typeStateMapping1.getStateId() != typeStateMapping2.getStateId()) {
                return true;
            }
            else if (typeStateMapping1.getEntityType() != typeStateMapping2.getEntityType()){
                return true;
            }
        }
        return false;
    }


    /** The state a new job of the given type starts in: the first state mapped to the type; null when none is. */
    public Long getInitialStatusId(int typeId) {
        // ORDER BY _id with LIMIT 1 picks the earliest-inserted row for the type, and typeId is
        // bound as a string parameter.
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT state_id FROM type_state_mappings WHERE type_id = ? ORDER BY _id LIMIT 1", new String[]{String.valueOf(typeId)});
        try {
            // Pairing getLong with null gives the conditional the type Long, so the no-row case
            // returns null instead of failing to unbox.
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
