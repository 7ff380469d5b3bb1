/*
 * Gives access to the work_specs table and keeps an in-memory map of WorkSpec objects keyed by row
 * id, which getById, getName and save share. Reads that go through getCachedOrLoad fill the map on
 * a miss. The list queries, getVisibleById and the flag checks read the table directly and never
 * touch the map. save inserts a new row, or overwrites an existing one only when its stored server
 * modification time is older, and refreshes the map entry only when a row was written. The
 * visibility and show-only-actionable setters change the table alone, so map entries loaded
 * earlier keep their previous values.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkSpecDao {

    private Context context;

    private static WorkSpecDao getInstance;
    /**
     * Keyed by work spec _id. ConcurrentHashMap refuses null keys and values, which is why the
     * code checks the id and the loaded result for null before get and put.
     */
    private Map<Long, WorkSpec> cache = new ConcurrentHashMap<Long, WorkSpec>();

    private WorkSpecDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkSpecDao getInstance(Context context) {
        if (getInstance == null) {
            getInstance = new WorkSpecDao(context);
        }
        return getInstance;
    }

    /**
     * A cache hit is returned whatever minimal says: the flag only picks the column set on a miss,
     * so an entry first loaded with MINIMAL_COLUMNS is later returned to full requests too. A
     * missing row is not cached, so each later call for it queries again.
     */
    public WorkSpec getCachedOrLoad(DatabaseWrapper db, Long id, boolean minimal) {
        if (id == null) {
            return null;
        }

        WorkSpec workSpec = cache.get(id);
        if (workSpec != null) {
            return workSpec;
        }

        workSpec = loadFromDatabase(db, id, minimal);
        if (workSpec != null) {
            cache.put(id, workSpec);
        }

        return workSpec;
    }

    public WorkSpec getById(Long id) {
        // Uses the regular cache handle and always asks for all columns on a miss.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            return getCachedOrLoad(db, id, false);
    }

    public List<WorkSpec> getAllVisible() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<WorkSpec> specs = new ArrayList<WorkSpec>();
        Cursor cursor = null;
        try {
            // Soft-deleted and hidden specs are skipped. Rows come back in _id order and are built
            // fresh, neither taken from nor added to the map.
            cursor = db.query("work_specs", null, "deleted='false' AND visible = 'true'", null, null, null, "_id");
            while (cursor.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.loadFromCursor(cursor);
                specs.add(workSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return specs;
    }

    public synchronized void save(WorkSpec workSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = workSpec.toContentValues(null);
        // CONFLICT_IGNORE returns -1 instead of failing when the row already exists. A fresh
        // insert, where the model id is null or equal to the new rowId, is cached under rowId; any
        // other outcome falls through to a guarded update.
        long rowId = db.insertWithConflict("work_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1 && (workSpec.getId() == null || AppUtils.areEqual(workSpec.getId(), rowId))) {
            cache.put(rowId, workSpec);
        } else {
            // only overwrite rows that are older than this copy
            String condition = "";
            if (workSpec.getServerModificationTime() != null) {
                String serverModificationTime = DateUtils2.formatDate(workSpec.getServerModificationTime());
                // server_modification_time is compared as text against the formatted value, so the
                // ordering holds only as far as DateUtils2's format sorts lexically. A NULL stored
                // time always allows the overwrite, and an incoming copy without a time adds no
                // condition at all.
                condition = !TextUtils.isEmpty(serverModificationTime) ?
                        " AND " +  " ((" + "server_modification_time IS NOT NULL AND " +
                                "server_modification_time < '" + serverModificationTime + "' ) OR server_modification_time IS NULL)" : "";
            }
            // The map is refreshed only when the guarded update changed a row. If the stored copy
            // was newer, update returns 0 and the cached entry stays as it was.
            if (db.update("work_specs", values, "_id = " + workSpec.getId() + condition, null) > 0) {
                cache.put(workSpec.getId(), workSpec);
            }
        }
    }

    public synchronized void makeVisible(List<Long> workSpecIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // TextUtils.join builds the IN list; for example, ids [3, 8] give "(3,8)".
        String workSpecIdsStr = "(" + TextUtils.join(",", workSpecIds) + ")";
        db.execSql("UPDATE work_specs SET visible = 'true' WHERE _id IN " + workSpecIdsStr);
    }

    public synchronized void setShowOnlyActionable(boolean showOnlyActionable, Long workSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // The boolean concatenates as true or false, matching the 'true'/'false' text flags the
        // reads compare against.
        String query = "UPDATE work_specs SET show_only_actionable = '" + showOnlyActionable +
                "' WHERE _id = " + workSpecId;
        db.execSql(query);
    }

    public boolean exists(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // COUNT returns exactly one row, so reading column 0 after moveToNext without checking
            // its result works here and in the flag checks below.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queries the table without touching the map; getCachedOrLoad adds the caching. A null id
     * yields "_id = null", which matches nothing, so null is returned.
     */
    public WorkSpec loadFromDatabase(DatabaseWrapper db, Long id, boolean minimal) {
        String[] columns = EffortProvider.WorkSpecs.ALL_COLUMNS;
        if (minimal) {
            columns = EffortProvider.WorkSpecs.MINIMAL_COLUMNS;
        }
        Cursor cursor = null;
        WorkSpec workSpec = null;
        try {
            cursor = db.query("work_specs", columns, "_id = " + id, null, null, null, null);
            while (cursor.moveToNext()) {
                workSpec = new WorkSpec();
                workSpec.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpec;
    }

    public Long getFormSpecRowId(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Among form_specs rows sharing the work spec's form unique id, the highest _id is
            // taken. The loop returns on its first row; with no match, 0L is returned rather than
            // null.
            String query = "SELECT _id FROM form_specs WHERE form_specs.unique_id = " +
                    "(SELECT form_spec_unique_id FROM work_specs WHERE _id = " + id + ") " +
                    "ORDER BY _id DESC LIMIT 1";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Long> getAllIds() {
        List<Long> ids = new ArrayList<Long>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Includes deleted and hidden rows, ordered by _id.
            cursor = db.query("work_specs", new String[] {"_id"}, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    public synchronized void makeInvisible(List<Long> workSpecIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String workSpecIdsStr = "(" + TextUtils.join(",", workSpecIds) + ")";
        // Same as makeVisible but sets visible to 'false'; the map is not updated.
        db.execSql("UPDATE work_specs SET visible = 'false' WHERE _id IN " + workSpecIdsStr);
    }

    public boolean canReject(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id +
                    " AND can_reject_work = 'true'", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getName(Long id) {
        // Goes through getById, so the name may come from a cached copy.
        WorkSpec workSpec = getById(id);
        if (workSpec != null) {
            return workSpec.getName();
        }
        return null;
    }

    public List<WorkSpec> getActionableVisible() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<WorkSpec> workSpecs = new ArrayList<WorkSpec>();
        Cursor cursor = null;
        try {
            QueryBuilderWrapper qb = new QueryBuilderWrapper();
            // The join condition does the filtering: only work specs with a visible home screen
            // icon of type 4 are returned.
            qb.setTables("work_specs JOIN home_screen_icons " +
                    "ON work_specs._id = home_screen_icons.item_id " +
                    "AND home_screen_icons.type = 4 " +
                    "AND home_screen_icons.visible = 'true' ");

            // Each column is prefixed with work_specs. because the joined tables share names such
            // as visible. DISTINCT then keeps a spec with several matching icons from appearing
            // more than once.
            String[] projectionCols = new String[EffortProvider.WorkSpecs.ALL_COLUMNS.length];
            for (int i=0; i<EffortProvider.WorkSpecs.ALL_COLUMNS.length; i++) {
                projectionCols[i] = "work_specs." + EffortProvider.WorkSpecs.ALL_COLUMNS[i];
            }
            qb.setDistinct(true);

            // Rows are ordered by the icon's display_order, with the spec name breaking ties.
            cursor = qb.query(db, projectionCols,
                    "work_specs." + "deleted = 'false' "
                            + "AND work_specs." + "visible = 'true'", null,
                    null, null, "home_screen_icons.display_order, work_specs.name");
            while (cursor.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.loadFromCursor(cursor);
                workSpecs.add(workSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpecs;
    }

    public boolean isCleanUpNotActionable(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id +
                    " AND cleanUp_not_actionable_works = 'true'", null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isWorkSharing(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id +
                    " AND " + "work_sharing = 'true'", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isAssignActionsEnabled(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id +
                    " AND " + "enable_assign_actions = 'true'", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean canModifyWhenSameKeyExists(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " + id +
                    " AND " + "can_modify_work_when_same_unique_key_exists = 'true'";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public WorkSpec getVisibleById(Long workSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Reads the table directly, bypassing the map, so the current deleted and visible
            // flags decide the result. It returns null when the spec is hidden, deleted or
            // missing.
            String query = "SELECT * FROM work_specs WHERE _id = " + workSpecId +
                    " AND deleted = 'false' AND visible = 'true' " +
                    "ORDER BY _id DESC LIMIT 1";
            cursor = db.rawQuery(query, null);
            WorkSpec workSpec = null;
            while (cursor.moveToNext()) {
                workSpec = new WorkSpec();
                workSpec.loadFromCursor(cursor);
            }
            return workSpec;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isShowOnlyActionable(Long workSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_specs WHERE _id = " +
                    workSpecId + " AND show_only_actionable = 'true'";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
