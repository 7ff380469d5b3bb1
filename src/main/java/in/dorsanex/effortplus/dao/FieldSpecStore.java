/*
 * Reads field specs from the cache database managed by CacheManager and writes them back through
 * save. Most lookups filter the field_specs table by ID, unique ID, form spec, selector, label,
 * group or type, then map each matching row into a FieldSpec with readFromCursor. Other lookups
 * return one column, a type code defaulting to -1, or a yes/no answer from a COUNT query. getType,
 * getCachedLabel and getSpec share an in-memory map keyed by field spec ID, which they fill
 * through loadSpec. Every query method closes its cursor in a finally block, so an early return
 * inside the try still releases it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queries and stores field specs, caching specs looked up by ID.
 */
public class FieldSpecStore {

    /**
     * Set once, by whichever getInstance call creates the store; later calls that pass a different
     * Context do not replace it. Each method uses it to reach CacheManager, FormSpecDao or
     * WorkSpecDao.
     */
    private Context context;
    /**
     * Keyed by the field spec _id. Only getType, getCachedLabel and getSpec write here, and
     * nothing in the class removes or refreshes an entry. save therefore leaves an entry that is
     * already cached unchanged. A ConcurrentHashMap lets these readers run without holding the
     * instance lock.
     */
    private Map<Long, FieldSpec> specCache = new ConcurrentHashMap<>();
    private static FieldSpecStore instance;

    private FieldSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton. The method is synchronized, so two threads racing on the first call still
     * get the same store.
     */
    public static synchronized FieldSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldSpecStore(context);
        }
        return instance;
    }

    /** Returns the field spec type integer by ID, or -1 if not found. */
    public int queryTypeById(DatabaseWrapper db, Long fieldSpecId) {
        Cursor cursor = null;
        try {
            // The ID is pasted into the SQL. A null ID produces "_id = null", which matches no row
            // in SQL, so the method returns -1.
            cursor = db.query("field_specs", new String[]{"type"}, "_id = " + fieldSpecId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /** Returns the field spec type, loading and caching the spec if needed. Returns -1 if not found. */
    public int getType(Long fieldSpecId) {
        // Returns -1 for a null ID before it touches the map, because ConcurrentHashMap rejects
        // null keys.
        if (fieldSpecId == null) return -1;
        FieldSpec cached = specCache.get(fieldSpecId);
        // A cached spec counts as a hit only when its type is set. An entry whose type is null
        // falls through and is reloaded from the database on every call.
        if (cached != null && cached.getType() != null) {
            return cached.getType();
        }
        // loadSpec always reads the cache database from CacheManager. It never reads a
        // caller-supplied DatabaseWrapper.
        FieldSpec spec = loadSpec(fieldSpecId);
        if (spec == null) return -1;
        // The spec is stored even when its type is null, so the guard above will miss it again
        // next time.
        specCache.put(fieldSpecId, spec);
        return spec.getType() == null ? -1 : spec.getType();
    }

    /** Returns the field spec type by unique ID, or -1 if not found. */
    public int getTypeByUniqueId(String fieldSpecUniqueId) {
        // Unlike queryTypeById, this variant always uses the CacheManager cache database.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so when several versions share a unique ID, SQLite decides
            // which row's type comes back. queryLatestIdByUniqueId sorts by _id instead.
            cursor = db.query("field_specs", new String[]{"type"},
                    "unique_id = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /** Returns a FieldSpec by form spec ID and selector, or null if not found. */
    public FieldSpec queryBySelector(DatabaseWrapper db, Long formSpecId, String selector) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            // The form spec ID is inlined as a number. The selector is bound to the '?' through
            // the argument array, so its text never becomes part of the SQL.
            query.append("form_spec_id" + " = ").append(formSpecId);
            query.append(" AND ");
            query.append("selector" + " = ").append("?");
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    query.toString(), new String[]{String.valueOf(selector)}, null, null, null);
            // Only the first matching row is read, even if several rows match.
            if (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                return spec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public FieldSpec getBySelector(Long formSpecId, String selector) {
        // Runs the same lookup against the CacheManager cache database.
        return queryBySelector(CacheManager.getInstance(context).getCache(), formSpecId, selector);
    }

    /** Returns the field spec ID for a given form spec and skeleton field spec, or null if not found. */
    public Long queryIdByFormAndSkeleton(DatabaseWrapper db, Long formSpecId, Long skeletonFieldSpecId) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("form_spec_id" + " = ").append(formSpecId);
            query.append(" AND ");
            // Both IDs are concatenated into the clause. A null for either one yields "= null",
            // which matches nothing, so the method returns null.
            query.append("skeleton_form_field_spec_id" + " = ").append(skeletonFieldSpecId);
            cursor = db.query("field_specs", new String[]{"_id"}, query.toString(), null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Returns the latest (highest _id) field spec ID for the given unique ID, or null if not found. */
    public Long queryLatestIdByUniqueId(DatabaseWrapper db, String fieldSpecUniqueId) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("unique_id" + " = ").append("?");
            cursor = db.query("field_specs", new String[]{"_id"}, query.toString(),
                    new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Returns the field spec ID for a given unique ID and form spec ID, or null if not found. */
    public Long queryIdByUniqueIdAndForm(DatabaseWrapper db, String fieldSpecUniqueId, Long formSpecId) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("unique_id" + " = ").append("?");
            query.append(" AND ");
            query.append("form_spec_id" + " = ").append(formSpecId);
            // No ordering is applied here, so any one matching row's ID may come back.
            cursor = db.query("field_specs", new String[]{"_id"}, query.toString(),
                    new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long getIdByUniqueId(String fieldSpecUniqueId) {
        // Runs the newest-ID lookup against the cache database.
        return queryLatestIdByUniqueId(CacheManager.getInstance(context).getCache(), fieldSpecUniqueId);
    }

    public Long getIdByUniqueIdAndForm(String fieldSpecUniqueId, Long formSpecId) {
        // Builds the same clause as queryIdByUniqueIdAndForm, but always against the cache
        // database.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("unique_id" + " = ").append("?");
            query.append(" AND ");
            query.append("form_spec_id" + " = ").append(formSpecId);
            cursor = db.query("field_specs", new String[]{"_id"}, query.toString(),
                    new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Returns the label of a field spec by ID, loading and caching the spec if needed. */
    public String getCachedLabel(Long fieldSpecId) {
        if (fieldSpecId == null) return null;
        FieldSpec cached = specCache.get(fieldSpecId);
        // The hit test checks the type, not the label. A cached entry with a null type is reloaded
        // even when its label is present.
        if (cached != null && cached.getType() != null) {
            return cached.getLabel();
        }
        FieldSpec spec = loadSpec(fieldSpecId);
        if (spec != null) {
            // Caches the loaded spec so that later getType and getSpec calls can use it.
            specCache.put(fieldSpecId, spec);
            return spec.getLabel();
        }
        return null;
    }

    public Long getIdByFormAndSkeleton(Long formSpecId, Long skeletonFieldSpecId) {
        // Wraps queryIdByFormAndSkeleton with the cache database.
        return queryIdByFormAndSkeleton(CacheManager.getInstance(context).getCache(), formSpecId, skeletonFieldSpecId);
    }

    public Long findIdByUniqueIdAndForm(String fieldSpecUniqueId, Long formSpecId) {
        // Wraps queryIdByUniqueIdAndForm with the cache database; its result matches
        // getIdByUniqueIdAndForm's.
        return queryIdByUniqueIdAndForm(CacheManager.getInstance(context).getCache(), fieldSpecUniqueId, formSpecId);
    }

    public ArrayList<FieldSpec> getType14Specs() {
        StringBuilder builder = new StringBuilder();
        // Looks up the system form with purpose 4. When that lookup gives null, no query runs and
        // an empty list comes back.
        Long systemFormSpecId = FormSpecDao.getInstance(context).findSystemFormIdByPurpose(4);
        ArrayList<FieldSpec> fieldList = new ArrayList<>();
        if (systemFormSpecId != null) {
            DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            Cursor cursor = null;
            try {
                builder.append("SELECT * FROM ");
                builder.append("field_specs");
                builder.append(" WHERE ");
                builder.append("form_spec_id").append(" = ").append(systemFormSpecId);
                builder.append(" AND ");
                // The type filter is written into the SQL as the literal 14. Both values in this
                // WHERE clause are numbers, so no bind arguments are passed.
                builder.append("type").append(" = 14");
                cursor = db.rawQuery(builder.toString(), null);
                while (cursor.moveToNext()) {
                    FieldSpec spec = new FieldSpec();
                    spec.readFromCursor(cursor);
                    fieldList.add(spec);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return fieldList;
    }

    /**
     * Returns client-visible fields of types 7, 14 and 1 from the latest form spec with the
     * given unique ID, leaving out those listed with item type 4 for the given work spec.
     */
    public ArrayList<FieldSpec> getVisibleClientSpecs(long workSpecId, String formSpecUniqueId) {
        StringBuilder sb = new StringBuilder();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<FieldSpec> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The outer SELECT wraps the filtered rows as "result", so the exclusion further down
            // can test result.unique_id.
            sb.append("SELECT * FROM (SELECT * FROM ");
            sb.append("field_specs");
            sb.append(" WHERE ");
            sb.append("form_spec_id");
            sb.append(" IN (SELECT ");
            sb.append("_id");
            sb.append(" FROM ");
            sb.append("form_specs");
            sb.append(" WHERE ");
            // This '?' is the only placeholder in the statement. It is bound to formSpecUniqueId
            // in the rawQuery call.
            sb.append("unique_id").append(" = ").append("?");
            // Sorting by _id DESC with LIMIT 1 keeps only the newest form spec with that unique
            // ID. For example, if form specs 3 and 8 share the ID, only fields of form spec 8 are
            // considered.
            sb.append(" ORDER BY ").append("_id").append(" DESC");
            sb.append(" LIMIT 1) AND ");
            sb.append("type").append(" IN (7,14,1)");
            // visible_for_client is stored as the text 'true', so the comparison uses a quoted
            // string, not 1.
            sb.append(" AND ").append("visible_for_client").append(" = ").append("'true'");
            // Drops any field whose unique_id appears as an item_id in work_spec_field_labels for
            // this work spec with item_type '4'.
            sb.append(") AS result where result.unique_id NOT IN ( SELECT item_id from work_spec_field_labels WHERE work_spec_id=");
            // workSpecId is a primitive long, so the inlined value is always a number.
            sb.append(workSpecId);
            sb.append(" AND item_type=")
                    .append("'").append("4").append("'").append(")");
            cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(formSpecUniqueId)});
            while (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                result.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** Returns the simple-search field specs of a form spec, or an empty list if none. */
    public List<FieldSpec> getAllFormSpecs(long skeletonFormSpecId) {
        // Passing TRUE restricts the result to rows whose simple_search is 'true'.
        return getFormSpecs(skeletonFormSpecId, Boolean.TRUE);
    }

    /** Returns field specs for a form spec ID, optionally only those marked for simple search. */
    public List<FieldSpec> getFormSpecs(long itemId, Boolean simpleSearchOnly) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldSpec> fieldSpecList = new ArrayList<>();
        FieldSpec spec;
        Cursor cursor = null;
        StringBuilder query;
        try {
            query = new StringBuilder();
            query.append("form_spec_id" + " = ").append(itemId);
            query.append(" AND ");
            query.append("simple_search" + " = ").append("'true'");
            // When the flag is false, the builder is rebuilt with only the form spec filter, so
            // every field of the form is returned. A true flag keeps the simple_search clause.
            if (!simpleSearchOnly) {
                query = new StringBuilder();
                query.append("form_spec_id" + " = ").append(itemId);
            }
            // No order is requested, so the list follows whatever order SQLite returns.
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION, query.toString(), null, null, null, null);
            while (cursor.moveToNext()) {
                spec = new FieldSpec();
                spec.readFromCursor(cursor);
                fieldSpecList.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecList;
    }

    public List<FieldSpec> getFilteredFormSpecs(long formItemId, boolean isRequired, boolean isSearchable) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldSpec> fieldSpecList = new ArrayList<>();
        FieldSpec spec;
        Cursor cursor = null;
        StringBuilder query;
        try {
            query = new StringBuilder();
            query.append("form_spec_id" + " = ").append(formItemId);
            // With both flags false, only the form spec filter applies.
            if (isRequired) {
                query.append(" AND ");
                query.append("required = 'true'");
            }
            if (isSearchable) {
                // Restricts the result to the listed type codes, which is how this class defines a
                // searchable field.
                query.append(" AND ").append("type IN (1, 2, 16, 3, 11, 19, 4, 5, 14, 20, 7, 24, 8, 9, 10, 15, 28, 25)");
            }
            // The result is sorted by display_order, so the list follows on-screen order.
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION, query.toString(), null, null, null, "display_order ASC");
            while (cursor.moveToNext()) {
                spec = new FieldSpec();
                spec.readFromCursor(cursor);
                fieldSpecList.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecList;
    }

    public synchronized void save(FieldSpec fieldSpec) {
        // Writes through getCacheAlternate, while the readers in this class use getCache. The spec
        // cache is not touched, so a spec already cached keeps its old values.
        saveToDatabase(CacheManager.getInstance(context).getCacheAlternate(), fieldSpec);
    }

    /** Inserts the field spec, updating the existing row by ID when the insert is ignored or gets another ID. */
    public synchronized void saveToDatabase(DatabaseWrapper db, FieldSpec fieldSpec) {
        // Both synchronized methods lock the store instance, so saves never interleave with each
        // other.
        ContentValues contentValues = fieldSpec.toContentValues(null);
        // CONFLICT_IGNORE makes the insert return -1 instead of failing when a conflicting row
        // exists.
        long id = db.insertWithConflict("field_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // For example, if a spec with ID 42 is already stored, the insert is ignored and returns
        // -1, and the row with _id 42 is then updated. An insert that succeeds under the spec's
        // own ID skips the update.
        if (id == -1 || !AppUtils.areEqual(fieldSpec.getFieldSpecId(), id)) {
            // The update's WHERE clause uses the spec's own ID, not the ID the insert returned.
            db.update("field_specs", contentValues,
                    "_id" + " = " + fieldSpec.getFieldSpecId(), null);
        }
    }

    public FieldSpec getSpec(Long fieldSpecId) {
        if (fieldSpecId == null) return null;
        FieldSpec cached = specCache.get(fieldSpecId);
        // Any cached entry is returned as is, even one whose type is null. Callers get the same
        // shared object that getType and getCachedLabel later read.
        if (cached != null) return cached;
        FieldSpec spec = loadSpec(fieldSpecId);
        // A missing spec is not cached, so each later call for that ID queries again.
        if (spec != null) specCache.put(fieldSpecId, spec);
        return spec;
    }

    public FieldSpec findEditableBySelector(Long formSpecId, String selector) {
        StringBuilder builder;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        FieldSpec fieldSpec = null;
        Cursor cursor = null;
        try {
            builder = new StringBuilder();
            builder.append("form_spec_id").append(" = ").append(formSpecId);
            builder.append(" AND ").append("selector").append(" = ").append("?");
            // Leaves out the same type codes that getNonStaticSpecs leaves out. A selector that
            // only matches those types yields null.
            builder.append(" AND ").append("type").append(" NOT IN(13, 12, 22, 27, 6, 5, 25)");
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION, builder.toString(),
                    new String[]{String.valueOf(selector)}, null, null, null);
            if (cursor.moveToNext()) {
                fieldSpec = new FieldSpec();
                fieldSpec.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpec;
    }

    public String getSpecText(Long fieldSpecId) {
        // Returns the spec's unique_id column, read from the cache database.
        return getUniqueIdById(CacheManager.getInstance(context).getCache(), fieldSpecId);
    }

    public String getUniqueIdById(DatabaseWrapper db, Long fieldSpecItemId) {
        Cursor cursor = null;
        try {
            // A null ID inlines as "= null", matches nothing, and returns null.
            cursor = db.query("field_specs", new String[]{"unique_id"}, "_id = " + fieldSpecItemId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getLabelByUniqueId(String fieldSpecUniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("field_specs", new String[]{"label"},
                    "unique_id" + " = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getUniqueIdBySelector(String selector, Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("selector" + " = ").append("?");
            query.append(" AND ");
            // The selector is bound and the form spec ID is inlined. The first match's unique_id
            // is returned.
            query.append("form_spec_id" + " = ").append(formSpecId);
            cursor = db.query("field_specs", new String[]{"unique_id"}, query.toString(),
                    new String[]{String.valueOf(selector)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<FieldSpec> getSpecsByFormula(long formSpecId, String formula) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldSpec> fieldSpecList = new ArrayList<>();
        Cursor cursor = null;
        FieldSpec spec;
        String query;
        try {
            // The formula is wrapped in % on both sides and bound, so any formula containing it as
            // a substring matches. A '%' or '_' inside the given text also acts as a LIKE
            // wildcard.
            query = "form_spec_id" + " = " + formSpecId
                    + " AND formula LIKE ?";
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION, query,
                    new String[]{"%" + formula + "%"}, null, null, null);
            while (cursor.moveToNext()) {
                spec = new FieldSpec();
                spec.readFromCursor(cursor);
                fieldSpecList.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecList;
    }

    public boolean hasRemoteFields(long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean result = false;
        StringBuilder remoteFieldQuery;
        try {
            remoteFieldQuery = new StringBuilder();
            // COUNT without GROUP BY always yields exactly one row, which is why moveToNext's
            // result is not checked before getLong.
            remoteFieldQuery.append("SELECT ").append("COUNT(").append("_id").append(")");
            remoteFieldQuery.append(" AS ").append("count").append(" FROM ").append("field_specs");
            remoteFieldQuery.append(" WHERE ").append("form_spec_id").append(" = ").append(formSpecId);
            // remote_field is compared with the integer 1, unlike the 'true' text flags used
            // elsewhere in this class.
            remoteFieldQuery.append(" AND ").append("remote_field").append(" = 1");
            cursor = db.rawQuery(remoteFieldQuery.toString(), null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) result = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean hasVisibleClientFields(Long formSpecId, Long skeletonFieldSpecId) {
        String query;
        FormSpecDao.getInstance(context);
        // The form spec ID is first mapped through WorkSpecDao.getFormSpecRowId, and the result is
        // what gets matched against form_spec_id.
        query = "SELECT count(" + "_id" + ")"
                + " FROM " + "field_specs"
                + " WHERE form_spec_id = " + WorkSpecDao.getInstance(context).getFormSpecRowId(formSpecId)
                + " AND skeleton_form_field_spec_id = " + skeletonFieldSpecId
                + " AND visible = 1"
                + " AND " + "visible_for_client" + " = 'true'";

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads one spec by _id without consulting or filling specCache. Callers that want caching go
     * through getSpec, getType or getCachedLabel.
     */
    public FieldSpec loadSpec(Long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // A null ID produces "_id = null", which matches no row, so null is returned.
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    "_id" + " = " + fieldSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                return spec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public FieldSpec findComputedSpec(Long formSpecId, String formula) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("form_spec_id" + " = ").append(formSpecId);
            // Unlike getSpecsByFormula, this requires an exact formula match, computed set to
            // 'true', and type 15.
            query.append(" AND ").append("computed" + " = 'true'");
            query.append(" AND ").append("formula" + " = ?");
            query.append(" AND ").append("type" + " = '15'");
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    query.toString(), new String[]{String.valueOf(formula)}, null, null, null);
            if (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                return spec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public FieldSpec findByUniqueId(String fieldSpecUniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // The "_id DESC" order puts the newest spec first, so that is the one returned when
            // several share the unique ID.
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    "unique_id" + " = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null, null,
                    "_id" + " DESC", "1");
            if (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                return spec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Long findFieldSpecId(Long formSpecId, String label) {
        // Returns null both when no spec has the label and when the matching spec's ID is null.
        FieldSpec fieldSpec = findByLabel(label, formSpecId);
        return fieldSpec == null ? null : fieldSpec.getFieldSpecId();
    }

    public FieldSpec findByLabel(String label, Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder();
            // When several specs on the form share a label, the first row SQLite returns is used.
            builder.append("label").append(" = ").append("?");
            builder.append(" AND ").append("form_spec_id").append(" = ").append(formSpecId);
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    builder.toString(), new String[]{String.valueOf(label)}, null, null, null);
            if (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                return spec;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<FieldSpec> getSpecsInGroup(Long formSpecId, Long groupId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldSpec> fieldSpecList = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("form_spec_id" + " = ").append(formSpecId);
            query.append(" AND ");
            // A null groupId inlines as "= null", matches nothing, and gives an empty list.
            query.append("form_field_group_spec_id" + " = ").append(groupId);
            // Sorted by display_order, so the group's fields come back in display sequence.
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION, query.toString(), null, null, null, "display_order ASC");
            while (cursor.moveToNext()) {
                FieldSpec spec = new FieldSpec();
                spec.readFromCursor(cursor);
                fieldSpecList.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecList;
    }

    /** Returns true if no count row comes back. */
    public boolean hasActiveWorkSpecFields(long workSpecId) {
        long count = 0;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String tableName = "field_specs";
            String formSpecTable = "form_specs";
            String workSpecTable = "work_specs";
            String skeletonColumn = "skeleton_form_field_spec_id";
            // Counts fields whose form spec is not withdrawn and shares its unique_id with the
            // given work spec, provided that work spec is not deleted.
            String query = "SELECT COUNT(fis._id) AS count FROM " + tableName + " fis JOIN " + formSpecTable + " fs ON fis.form_spec_id = " +
                    "fs._id" + " AND " + "fs.withdrawn" + " = 'false'" + " JOIN " + workSpecTable + " ws ON " +
                    "fs.unique_id" + " = ws." + "form_spec_unique_id" + " AND ws._id = " + workSpecId +
                    " AND " + "ws.deleted" + " = 'false'" +
                    " WHERE fis." + skeletonColumn + " = " + ((EffortProvider.FieldSpecColumns) null).skeletonFieldSpecId + " AND " + "visible_for_client" + " = " + "'true'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                // Any count above zero makes the method return true; a count of zero returns
                // false.
                count = cursor.getInt(0);
            } else return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    public boolean hasLocationSelector(long formSpecId, String selector) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean result = false;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(").append("_id").append(")");
            query.append(" AS ").append("count");
            query.append(" FROM ").append("field_specs");
            query.append(" WHERE ").append("form_spec_id").append(" = ").append(formSpecId);
            query.append(" AND ").append("selector").append(" = ?");
            // Only fields of type 18 count. A matching selector on any other type leaves the
            // result false.
            query.append(" AND ").append("type").append(" = 18");
            cursor = db.rawQuery(query.toString(), new String[]{String.valueOf(selector)});
            // The COUNT aggregate always returns one row, so the single column is read without
            // checking moveToNext.
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) result = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean isRequiredInDb(DatabaseWrapper db, Long fieldSpecId) {
        Cursor cursor = null;
        boolean result = false;
        try {
            // Matching on _id, usually at most one row, so the count in practice is 0 or 1.
            String query = "SELECT COUNT(" + "_id" + ")"
                    + " AS " + "count"
                    + " FROM " + "field_specs"
                    + " WHERE " + "_id" + " = " + fieldSpecId
                    + " AND " + "required" + " = 'true'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                // A count above zero means the spec exists and is marked required. A missing spec
                // and an optional one both give false.
                if (count > 0) result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public String getLabelByIdAndForm(Long fieldSpecId, Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            // Requires the ID to belong to the given form spec. An ID from another form returns
            // null.
            query.append("_id").append(" = ").append(fieldSpecId);
            query.append(" AND ").append("form_spec_id").append(" = ").append(formSpecId);
            cursor = db.query("field_specs", new String[]{"label"},
                    query.toString(), null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Returns true if any field spec or section field spec formula of the form spec mentions the unique ID. */
    public boolean hasFormulaReference(Long formSpecId, String fieldSpecUniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String query;
        Cursor cursor = null;
        boolean result = false;
        try {
            String count = "COUNT";
            String fieldSpecTable = "field_specs";
            String fieldSpecPk = "_id";
            StringBuilder queryBuilder = new StringBuilder();
            // Adds the two subquery counts in one SELECT, so a single value covers both
            // field_specs and section_field_specs.
            queryBuilder.append("SELECT (");
            queryBuilder.append("(SELECT COUNT ").append("(");
            queryBuilder.append(fieldSpecPk).append(") AS ").append(count);
            queryBuilder.append(" ").append(" FROM ").append(fieldSpecTable);
            queryBuilder.append(" WHERE ").append(fieldSpecTable).append(".").append("formula").append(" LIKE ").append("?");
            queryBuilder.append(" AND ").append(fieldSpecTable).append(".").append("form_spec_id").append(" = ").append(formSpecId);
            queryBuilder.append(" ) + ");
            String sectionFieldSpecTable = "section_field_specs";
            queryBuilder.append("(SELECT COUNT ").append("(");
            queryBuilder.append(fieldSpecPk).append(") AS ").append(count);
            queryBuilder.append(" ").append(" FROM ").append(sectionFieldSpecTable);
            queryBuilder.append(" WHERE ").append(sectionFieldSpecTable).append(".").append("formula").append(" LIKE ").append("?");
            queryBuilder.append(" AND ").append(sectionFieldSpecTable).append(".").append("form_spec_id").append(" = ").append(formSpecId);
            queryBuilder.append("))");
            queryBuilder.append(" AS ").append(count);
            query = queryBuilder.toString();
            // The same pattern fills both '?' placeholders. For example, unique ID "abc" becomes
            // "%abc%"; with 2 matches in field_specs and 1 in section_field_specs, the sum is 3,
            // which gives true.
            String pattern = "%" + fieldSpecUniqueId + "%";
            // Two bind arguments are passed because the statement contains two placeholders, one
            // in each subquery.
            cursor = db.rawQuery(query, new String[]{pattern, pattern});
            if (cursor.moveToNext()) {
                result = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public int getTypeOf(String fieldUniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("field_specs", new String[]{"type"},
                    "unique_id" + " = ?", new String[]{String.valueOf(fieldUniqueId)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public boolean isRequiredById(Long fieldSpecId) {
        // Checks the cache database for the spec's required flag.
        return isRequiredInDb(CacheManager.getInstance(context).getCache(), fieldSpecId);
    }

    public String getEntityTitle(String typeExtra) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Joins each field spec's type_extra to an entity_specs _id and returns the first
            // matching title. Because typeExtra is bound as text, the comparison follows SQLite's
            // type affinity rules.
            cursor = db.rawQuery(" SELECT " + "title" + " FROM " + "entity_specs" +
                    " " + "JOIN" + " " + "field_specs" + " ON " + "entity_specs" + " . " +
                    "_id" + " = " + "field_specs" + " . " + "type_extra" + " WHERE " +
                    "type_extra" + " = ?", new String[]{String.valueOf(typeExtra)});
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            // This early return still runs the finally block, so the cursor is closed.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Returns the form spec's field specs except types 13, 12, 22, 27, 6, 5 and 25, or null if there are none. */
    public List<FieldSpec> getNonStaticSpecs(Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<FieldSpec> fieldSpecList = null;
        FieldSpec spec = null;
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("form_spec_id").append(" = ").append(formSpecId);
            // Uses the same excluded type list as findEditableBySelector.
            query.append(" AND ").append("type").append(" NOT IN(13, 12, 22, 27, 6, 5, 25)");
            cursor = db.query("field_specs", EffortProvider.FieldSpecProjection.PROJECTION,
                    query.toString(), null, null, null, null);
            // The list is created only when rows exist, pre-sized to the row count. With zero rows
            // the loop body never runs, and the null list is what gets returned.
            if (cursor.getCount() > 0) {
                fieldSpecList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                spec = new FieldSpec();
                spec.readFromCursor(cursor);
                fieldSpecList.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fieldSpecList;
    }

    public boolean hasSearchableFields(Long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            getInstance(context);
            // Counts rows whose searchable_field is the text 'true' for this form spec.
            String query = "SELECT COUNT   (  _id) as COUNT FROM " +
                    "field_specs" + " WHERE " + "form_spec_id" +
                    " = " + formSpecId + " AND " + "searchable_field" + " = 'true'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                // Returns as soon as any searchable field is counted. The finally block still
                // closes the cursor.
                if (count > 0) return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
