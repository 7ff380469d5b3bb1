/*
 * Reads and writes rows of hide_add_sub_task_configuration that are keyed by a parent work spec.
 * Lookups return action_spec_id values, filtered by parent alone or by parent and sub-task spec.
 * save inserts a row or updates it by local id, and uses exists to decide which. Deletion removes
 * every row for a list of parent ids.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HideAddSubTaskConfiguration;

import java.util.ArrayList;
import java.util.List;

public class HiddenSubTaskStore {

    private static HiddenSubTaskStore instance = null;

    private Context context;

    private HiddenSubTaskStore(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the single static instance, and later calls return it unchanged, so
     * any Context passed after that is ignored.
     */
    public static synchronized HiddenSubTaskStore getInstance(Context context) {
        if (instance == null) {
            instance = new HiddenSubTaskStore(context);
        }
        return instance;
    }

    /**
     * Returns the action_spec_id of every row whose parent matches, or an empty list when none do;
     * a null parentId renders as "= null" and matches nothing.
     */
    public List<Long> getSubTaskIds(Long parentId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = db.query("hide_add_sub_task_configuration", new String[]{"action_spec_id"}, "parent_work_spec_id = " + parentId, null, null, null, null);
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

    /**
     * Also requires work_process_sub_task_specId to equal subTaskId, so parent 4 with sub-task 9
     * returns only rows that carry both values.
     */
    public List<Long> getSubTaskIds(Long parentId, Long subTaskId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = db.query("hide_add_sub_task_configuration", new String[]{"action_spec_id"}, "parent_work_spec_id = " + parentId + " AND work_process_sub_task_specId = " + subTaskId, null, null, null, null);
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

    /**
     * A null local id, or one with no stored row, leads to an insert, and the returned row id is
     * written back into config so the next save of that object updates the row. The null check
     * comes first so exists never unboxes a null Long.
     */
    public synchronized void save(HideAddSubTaskConfiguration config) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        if (config.getLocalId() == null || !exists(config.getLocalId())) {
            config.setLocalId(db.insert("hide_add_sub_task_configuration", null, config.toContentValues(null)));
        } else {
            db.update("hide_add_sub_task_configuration", config.toContentValues(null), BaseColumns._ID + " = " + config.getLocalId(), null);
        }
    }

    /**
     * parentIds is pasted into the IN clause as a comma-separated list, so "3,5" deletes the rows
     * with parent 3 or 5. Null or empty returns before any SQL runs.
     */
    public void deleteByParentIds(String parentIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        if (TextUtils.isEmpty(parentIds)) {
            return;
        }
        db.execSql("DELETE FROM hide_add_sub_task_configuration WHERE parent_work_spec_id IN(" + parentIds + " )");
    }

    public boolean exists(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM hide_add_sub_task_configuration WHERE _id = " + id, null);
            // COUNT always yields exactly one row, so the value can be read after a single
            // moveToNext.
            cursor.moveToNext();
            final long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean exists(Long parentId, Long subTaskId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM hide_add_sub_task_configuration WHERE parent_work_spec_id = " + parentId + " AND work_process_sub_task_specId = " + subTaskId, null);
            cursor.moveToNext();
            final long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
