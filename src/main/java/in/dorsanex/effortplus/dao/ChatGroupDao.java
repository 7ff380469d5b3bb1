/*
 * Reads and writes chat groups in chat_groups, each row keyed by a local _id and by a remote_id,
 * and builds the list of group ids tied to the signed-in employee. getMappedChatGroupIds reads the
 * comma separated ids stored in SettingsCache under "mappedChatGroupIds" and keeps those that
 * exist as remote ids. getEmployeeAndMappedGroupIds puts the employee id in front of that list,
 * and the array helpers are built from the result. save uses existsById and existsByRemoteId to
 * choose which key an update targets after the insert does not yield the expected row.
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
import in.dorsanex.effortplus.model.ChatGroup;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class ChatGroupDao {

    private static ChatGroupDao instance;
    private Context context;

    private ChatGroupDao(Context context) {
        this.context = context;
    }

    public static synchronized ChatGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new ChatGroupDao(context);
        }
        return instance;
    }

    /**
     * Returns the first group with this remote id, or null. fillFromCursor also receives the
     * Context.
     */
    public ChatGroup getByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ChatGroup chatGroup = null;
        try {
            cursor = db.query("chat_groups",
                    EffortProvider.ChatGroups.ALL_COLUMNS, "remote_id = " + remoteId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                chatGroup = new ChatGroup();
                chatGroup.fillFromCursor(cursor, context);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatGroup;
    }

    /**
     * The setting is spliced directly into the IN list, so it is expected to hold comma separated
     * numeric ids. For example, "3,7" gives "remote_id IN (3,7)", and only those of 3 and 7
     * present as remote ids come back, in cursor order.
     */
    public ArrayList<Long> getMappedChatGroupIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<Long> remoteGroupIds = new ArrayList<>();
        try {
            SettingsCache settings = SettingsCache.getInstance(context);
            String mappedChatIds = settings.getString("mappedChatGroupIds");
            cursor = db.query("chat_groups",
                    new String[]{"remote_id"}, "remote_id IS NOT NULL" + " AND "
                            + "remote_id" + " IN " + "(" + mappedChatIds + ")",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                Long remoteId = cursor.getLong(0);
                remoteGroupIds.add(remoteId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteGroupIds;
    }

    public synchronized void save(ChatGroup chatGroup) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = chatGroup.toContentValues(null);
        // Insert first; otherwise update by local id or by remote id
        long rowId = db.insertWithConflict("chat_groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An update is tried when the insert reports -1, or when a local id is set and differs
        // from the new row id. The local _id is preferred if that row exists; otherwise the row
        // with the same remote_id is used if present. If neither row exists, nothing is written.
        if (rowId == -1L || (chatGroup.getLocalId() != null && !AppUtils.areEqual(chatGroup.getLocalId(), rowId))) {
            if (chatGroup.getLocalId() != null && existsById(chatGroup.getLocalId())) {
                db.update("chat_groups", values,
                        "_id = " + chatGroup.getLocalId(), null);
            } else if (chatGroup.getRemoteId() != null && existsByRemoteId(chatGroup.getRemoteId())) {
                db.update("chat_groups", values,
                        "remote_id = " + chatGroup.getRemoteId(), null);
            }
        }
    }

    public boolean existsById(Long id) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // COUNT returns a single row, read once. The result is true when at least one row has
            // this _id.
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                    "chat_groups WHERE _id = " + id, null);
            while (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                isExists = count > 0l;
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    public ChatGroup getById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ChatGroup chatGroup = null;
        try {
            cursor = db.query("chat_groups",
                    EffortProvider.ChatGroups.ALL_COLUMNS, "_id = " + id,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                chatGroup = new ChatGroup();
                chatGroup.fillFromCursor(cursor, context);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatGroup;
    }

    /**
     * Index 0 holds the employee id from settings, which may be null, ahead of the mapped group
     * ids. For example, employee 12 with mapped groups [3, 7] gives [12, 3, 7].
     */
    public ArrayList<Long> getEmployeeAndMappedGroupIds() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        ArrayList<Long> groupEmployeeIds = getMappedChatGroupIds();
        groupEmployeeIds.add(0, settingsCache.getLongOrNull("employeeId"));
        return groupEmployeeIds;
    }

    public boolean existsByRemoteId(Long remoteId) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Same single-row COUNT pattern as existsById, but matched on remote_id.
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM " +
                    "chat_groups WHERE remote_id" +
                    " = " + remoteId, null);
            while (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                isExists = count > 0l;
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Returns null both when no row has this _id and when the row's remote_id is NULL.
     */
    public Long getRemoteIdById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        Long remoteId = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM " +
                    "chat_groups WHERE _id" +
                    " = " + id, null);
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    remoteId = cursor.getLong(0);
                }
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteId;
    }

    /**
     * Joins the employee and mapped group ids with commas and splits them again, turning [12, 3,
     * 7] into {"12", "3", "7"}.
     */
    public String[] getMappedChatGroupIdArray() {
        String mappedChatGroupIds = TextUtils.join(",", getEmployeeAndMappedGroupIds());
        return mappedChatGroupIds.split(",");
    }

    /**
     * Returns the first matching group's name, or null when no row matches or the name column is
     * NULL.
     */
    public String getNameByRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String name = null;
        try {
            cursor = db.rawQuery("SELECT name FROM " +
                    "chat_groups WHERE " +
                    "remote_id = " + remoteId, null);
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Produces one flag per entry of the same joined id list, each set to 1. For [12, 3, 7] the
     * result is {1, 1, 1}, so the length matches getMappedChatGroupIdArray.
     */
    public int[] getDefaultFlagArray() {
        String[] mappedGroupIds = TextUtils.join(",", getEmployeeAndMappedGroupIds()).split(",");
        int[] flagArray = new int[mappedGroupIds.length];
        for (int i = 0; i < flagArray.length; i++) {
            flagArray[i] = 1;
        }
        return flagArray;
    }

}
