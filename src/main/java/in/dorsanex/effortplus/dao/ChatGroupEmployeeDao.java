/*
 * Maintains chat_group_employee_mapping, whose rows link an employee_id to a group_id and carry
 * both a local _id and a remote_id. save follows the same insert-then-update order as
 * ChatGroupDao.save, with existsById and existsByRemoteId choosing the key for the update. Single
 * mappings can be fetched by either key. deleteByGroupId clears a group's rows, and
 * getEmployeeIdsForGroup flattens a group's employee ids into one comma separated string. Writes
 * use getCacheAlternate and reads use getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.GroupEmployeeMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupEmployeeDao {

    /**
     * Lazily created shared instance; the first caller's Context is the one kept.
     */
    private static ChatGroupEmployeeDao instance;

    private Context context;

    private ChatGroupEmployeeDao(Context context) {
        this.context = context;
    }

    public static synchronized ChatGroupEmployeeDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChatGroupEmployeeDao(context);
        }
        return instance;
    }

    public synchronized void save(GroupEmployeeMapping mapping) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = mapping.toContentValues(null);
        // Insert first; otherwise update by local id or by remote id
        long rowId = db.insertWithConflict("chat_group_employee_mapping", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update runs when the insert reports -1, or when a set local id differs from the new
        // row id. The local _id is used if that row exists, the remote_id otherwise. If neither
        // exists, the values are not written at all.
        if (rowId == -1L || (mapping.getLocalId() != null && !AppUtils.areEqual(mapping.getLocalId(), rowId))) {
            if (mapping.getLocalId() != null && existsById(mapping.getLocalId())) {
                db.update("chat_group_employee_mapping", values,
                        "_id" + " = " + mapping.getLocalId(), null);
            } else if (mapping.getRemoteId() != null && existsByRemoteId(mapping.getRemoteId())) {
                db.update("chat_group_employee_mapping", values,
                        "remote_id = " + mapping.getRemoteId(), null);
            }
        }
    }

    /**
     * A COUNT query always yields exactly one row, so the first row is read without testing
     * moveToNext's result. True when any row has this _id.
     */
    public boolean existsById(long id) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                    "chat_group_employee_mapping WHERE _id = " + id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            isExists = count > 0l;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Counts rows carrying this remote id. For example, two rows with remote_id 9 give a count of
     * 2 and true.
     */
    public boolean existsByRemoteId(Long remoteId) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                    "chat_group_employee_mapping WHERE remote_id" +
                    " = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            isExists = count > 0l;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Returns a mapping built from the first row with this remote id, or null when none exists.
     */
    public GroupEmployeeMapping getByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        GroupEmployeeMapping mapping = null;
        try {
            cursor = db.query("chat_group_employee_mapping",
                    EffortProvider.ChatGroupEmployeeMappings.ALL_COLUMNS, "remote_id = " + remoteId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                mapping = new GroupEmployeeMapping();
                mapping.fillFromCursor(cursor, context);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mapping;
    }

    /**
     * Removes every employee mapping of the group in one delete, through the alternate database.
     */
    public synchronized void deleteByGroupId(Long groupId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("chat_group_employee_mapping", "group_id = " + groupId, (String[]) null);
    }

    /**
     * Same as getByRemoteId but matched on the local _id.
     */
    public GroupEmployeeMapping getById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        GroupEmployeeMapping mapping = null;
        try {
            cursor = db.query("chat_group_employee_mapping",
                    EffortProvider.ChatGroupEmployeeMappings.ALL_COLUMNS, "_id = " + id,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                mapping = new GroupEmployeeMapping();
                mapping.fillFromCursor(cursor, context);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mapping;
    }

    /**
     * Collects employee_id from every row of the group and joins them with commas. For example,
     * rows for employees 4, 8 and 15 give "4,8,15". A group with no rows gives an empty string.
     */
    public String getEmployeeIdsForGroup(Long groupId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Object> employeeLocalIds = new ArrayList<>();
        try {
            cursor = db.query("chat_group_employee_mapping",
                    new String[]{"employee_id"},
                    "group_id = " + groupId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                Long employeeId = cursor.getLong(0);
                employeeLocalIds.add(employeeId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", employeeLocalIds);
    }
}
