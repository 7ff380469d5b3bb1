/*
 * Stores and queries chat messages in one table, for both direct and group conversations. Writes
 * go through synchronized methods on the singleton, and every query and update goes through the
 * handle that db() returns. A direct conversation is chosen by source, a group one by matching
 * destination with LIKE against the group id. is_group_msg is text in which only 'true' marks a
 * group message, so NULL counts as direct. Media rows move through upload (payload null until the
 * media id is set) and download (local_media_path null until set), and getFirstMessage and
 * getFirstDownloadable pick the oldest pending row by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MqttMessage2;

/**
 * Chat messages kept in mqtt_messages. A conversation is the other employee (source of a direct
 * message) or the group (a group message's topic). Type 0 is text, other types carry a
 * media id in the payload once uploaded.
 */
public class MqttMessagesDao {
    private static final String TABLE = "mqtt_messages";
    private static MqttMessagesDao instance;
    private final Context context;

    private MqttMessagesDao(Context context) {
        this.context = context;
    }

    public static synchronized MqttMessagesDao getInstance(Context context) {
        if (instance == null) instance = new MqttMessagesDao(context.getApplicationContext());
        return instance;
    }

    private DatabaseWrapper db() {
        return CacheManager.getInstance(context).getCacheAlternate();
    }

    public synchronized void insert(MqttMessage2 message) {
        // The returned row id becomes the local id, which save later checks to choose update over
        // insert.
        message.setLocalId(db().insert(TABLE, null, message.toContentValues(null)));
    }

    public synchronized void save(MqttMessage2 message) {
        // A message without a local id has never been stored; otherwise its row is rewritten in
        // place.
        if (message.getLocalId() == null) insert(message);
        else updateMedia(message);
    }

    public synchronized void updateMedia(MqttMessage2 message) {
        // Rewrites every column that toContentValues supplies, not just the media ones, for the
        // row with this _id.
        db().update(TABLE, message.toContentValues(null), "_id = ?", new String[]{"" + message.getLocalId()});
    }

    public synchronized void updateAckKey(Long localId, Long ackKey) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "ack_key", ackKey);
        db().update(TABLE, values, "_id = ?", new String[]{"" + localId});
    }

    /**
     * For a group, destination is matched with LIKE, so % or _ in the bound id act as wildcards.
     * For a direct chat, rows whose flag is NULL or anything other than 'true' count, matched by
     * sender.
     */
    private String conversation(boolean group) {
        return group ? "is_group_msg = 'true' AND destination LIKE ?" : "(is_group_msg IS NULL OR is_group_msg <> 'true') AND source = ?";
    }

    private String[] conversationArgs(Object id, boolean group) {
        // Both WHERE fragments have exactly one placeholder, so the same single argument serves
        // either case.
        return new String[]{"" + id};
    }

    /**
     * In a direct conversation only messages sent by the other employee change, because the filter
     * is on source.
     */
    public synchronized void markRead(Long conversationId, boolean read, boolean group) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "read", read);
        db().update(TABLE, values, conversation(group), conversationArgs(conversationId, group));
    }

    public int getUnseenCount(Long conversationId, boolean group) {
        // read is compared with the text 'false', so a row whose read column is NULL is not
        // counted as unseen.
        return count("read = 'false' AND " + conversation(group), conversationArgs(conversationId, group));
    }

    /** Unread messages of every conversation. */
    public int countUnreadForAllowed() {
        return count("read = 'false'", null);
    }

    /** An ack key is unique per sender: the same key from another sender is another message. */
    public boolean existsByAckKey(Long ackKey, String source) {
        return count("ack_key = ? AND source = ?", new String[]{"" + ackKey, source}) > 0;
    }

    public boolean existsGroupMessageByAckKey(Long ackKey, String source) {
        // The same sender and key pair as existsByAckKey, but direct messages with that key do not
        // count.
        return count("ack_key = ? AND source = ? AND is_group_msg = 'true'", new String[]{"" + ackKey, source}) > 0;
    }

    /**
     * where is inserted as it is, and every caller here passes a fixed fragment with ?
     * placeholders; no row gives 0.
     */
    private int count(String where, String[] args) {
        Cursor c = db().rawQuery("SELECT COUNT(_id) FROM " + TABLE + " WHERE " + where, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Direct mode takes messages sent by id plus those from myId whose destination matches id, so
     * both sides of the chat count. For example, id "12" and myId "7" bind {"12", "7", "12"}.
     * Group mode matches destination only. The newest row by mtimeStamp is read as a string, or
     * null when none matches.
     */
    private String lastOf(String column, String id, boolean direct, String myId) {
        String where = direct ? "(is_group_msg IS NULL OR is_group_msg <> 'true') AND (source = ? OR (source = ? AND destination LIKE ?))"
                : "is_group_msg = 'true' AND destination LIKE ?";
        String[] args = direct ? new String[]{id, myId, id} : new String[]{id};
        Cursor c = db().rawQuery("SELECT " + column + " FROM " + TABLE + " WHERE " + where + " ORDER BY mtimeStamp DESC LIMIT 1", args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The newest message's text (a media message gives its payload) between this device's employee and id. */
    public String getLastMessage(String id, boolean direct, String myId) {
        return lastOf("payload", id, direct, myId);
    }

    public Long getLastMessageTime(String id, boolean direct, String myId) {
        String time = lastOf("mtimeStamp", id, direct, myId);
        // A missing or empty timestamp gives null; Long.valueOf throws NumberFormatException on
        // non-numeric text.
        return TextUtils.isEmpty(time) ? null : Long.valueOf(time);
    }

    /** Comma-separated ids of the employees this one has direct messages from. */
    public String getContactIds(Long employeeId) {
        // Only senders other than employeeId are listed, so someone this employee only wrote to,
        // without a reply, is left out. For example, sources 3, 5, 3 and 9, with 9 the employee,
        // give 3 and 5 joined as "3,5" in the order the query returns them.
        Cursor c = db().rawQuery("SELECT DISTINCT source FROM " + TABLE + " WHERE (is_group_msg IS NULL OR is_group_msg <> 'true') AND source <> ?",
                new String[]{"" + employeeId});
        StringBuilder ids = new StringBuilder();
        try {
            while (c.moveToNext()) {
                // Null or empty sources are skipped, and a comma goes only between ids.
                if (TextUtils.isEmpty(c.getString(0))) continue;
                if (ids.length() > 0) ids.append(',');
                ids.append(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids.toString();
    }

    private MqttMessage2 first(String where, String[] args) {
        // Takes the oldest matching row by _id, and populateFromCursor fills the message from all
        // of its columns.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE + " WHERE " + where + " ORDER BY _id LIMIT 1", args);
        try {
            if (!c.moveToFirst()) return null;
            MqttMessage2 m = new MqttMessage2();
            m.populateFromCursor(c, context);
            return m;
        } finally {
            c.close();
        }
    }

    public MqttMessage2 getById(Long localId) {
        return first("_id = ?", new String[]{"" + localId});
    }

    /** The oldest media message of this device still to upload (no media id yet), or null when uploads are not allowed now. */
    public MqttMessage2 getFirstMessage(boolean canUpload) {
        if (!canUpload) return null;
        return first("type <> 0 AND local_media_path IS NOT NULL AND payload IS NULL", null);
    }

    /** The oldest received media message not yet downloaded that has failed fewer than 3 times. */
    public MqttMessage2 getFirstDownloadable() {
        // IFNULL lets a row that has never failed count as 0 failures; after the third increment
        // the row is no longer picked.
        return first("type <> 0 AND payload IS NOT NULL AND local_media_path IS NULL"
                + " AND IFNULL(media_download_failure_count, 0) < 3", null);
    }

    public synchronized void incrementDownloadFailure(Long localId, String mediaId) {
        // payload must still equal mediaId, so a failure reported for media the row no longer
        // points to is not counted. A NULL count becomes 1.
        db().execSql("UPDATE " + TABLE + " SET media_download_failure_count = IFNULL(media_download_failure_count, 0) + 1"
                + " WHERE _id = ? AND payload = ?", new Object[]{localId, mediaId});
    }

    /**
     * This method and the next two match rows by ack key and sender, the same pair existsByAckKey
     * uses, so each one updates every row that has both.
     */
    public synchronized void updateStatusByAckKey(Long ackKey, String source, int status, boolean dirty, boolean acknowledgeNeeded) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "status", status);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "acknoledge_needed", acknowledgeNeeded);
        db().update(TABLE, values, "ack_key = ? AND source = ?", new String[]{"" + ackKey, source});
    }

    public synchronized void updateDirtyAck(boolean dirty, Long ackKey, String source, boolean acknowledgeNeeded) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "acknoledge_needed", acknowledgeNeeded);
        db().update(TABLE, values, "ack_key = ? AND source = ?", new String[]{"" + ackKey, source});
    }

    public synchronized void updateDirtyStatus(boolean dirty, Long ackKey, String source, int status) {
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "status", status);
        db().update(TABLE, values, "ack_key = ? AND source = ?", new String[]{"" + ackKey, source});
    }
}
