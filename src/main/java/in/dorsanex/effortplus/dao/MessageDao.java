/*
 * Local store of chat messages: it reads them, writes them, and counts them for the unread and
 * total figures. Deletion has two forms: markMessageDeleted and markMessagesDeleted set dirty and
 * deleted flags, and getDirtyDeletedIds returns those rows for a later sync step. deleteMessages
 * removes rows outright. saveMessage inserts a message, or updates an existing one, and keeps the
 * creation time already stored for it. Writes are synchronized and use getCacheAlternate, while
 * reads use getCache.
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
import in.dorsanex.effortplus.model.ChatMessage;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDao {
	private static MessageDao instance;
	private Context context;

	private MessageDao(Context context) {
		this.context = context;
	}

	public static synchronized MessageDao getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDao(context);
		}
		return instance;
	}

	/**
	 * Soft delete: the row stays, flagged deleted and dirty so getDirtyDeletedIds can find it.
	 * Returns the number of rows changed, which is 0 for an unknown id.
	 */
	public synchronized int markMessageDeleted(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		values.put("dirty", "true");
		values.put("deleted", "true");
		int rows = db.update("messages", values, "_id = " + id, null);
		return rows;
	}

	public int countCreatedSince(Date date) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// local_creation_time is compared as text against DateUtils2.formatDate(date), so only
			// later strings in that format count.
			cursor = db.rawQuery("SELECT COUNT(_id)" +
							" FROM messages" +
							" WHERE local_creation_time > ?",
					new String[]{DateUtils2.formatDate(date)});
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Hard delete: the rows are removed, so they never show up in getDirtyDeletedIds. Returns the
	 * number of rows deleted.
	 */
	public synchronized int deleteMessages(List<Long> ids) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		return db.delete("messages",
				"_id IN (" + TextUtils.join(",", ids) + ")",
				null);
	}

	public ChatMessage getLatestMessage() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		ChatMessage message = null;
		Cursor cursor = null;
		try {
			// Ordered by server creation time with a limit of 1. Deleted rows are not filtered
			// out, and the result is null when the table is empty.
			cursor = db.query("messages",
					EffortProvider.Messages.ALL_COLUMNS,
					null,
					null,
					null,
					null,
					"remote_creation_time DESC",
					"1"
			);
			if (cursor.moveToNext()) {
				message = new ChatMessage();
				message.loadFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}

	public Date getLocalCreationTime(Long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT local_creation_time" +
							" FROM messages" +
							" WHERE _id = " + id,
					null);
			// Returns null when no row has this id.
			if (!cursor.moveToNext()) {
				return null;
			}
			return DateUtils2.parseDate(cursor.getString(0));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<Long> getDirtyDeletedIds(String dateString) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<Long> ids = null;
		try {
			// Returns soft-deleted rows last changed at or before dateString, oldest creation
			// first.
			cursor = db.query("messages", new String[]{"_id"},
					"dirty = 'true'" +
							" AND deleted = 'true'"
							+ " AND local_modification_time<='" + dateString + "'",
					null, null, null, "local_creation_time");
			// Returns null rather than an empty list when nothing matches.
			if (cursor.getCount() > 0) {
				ids = new ArrayList<Long>(cursor.getCount());
				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
				}
			}
			return ids;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized void setRead(long id, boolean read) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		// Stored as the text "true" or "false", which is the form countUnread and isRead compare
		// against.
		values.put("read", "" + read);
		db.update("messages", values, "_id = " + id, null);
	}

	public synchronized void saveMessage(ChatMessage message, String dateString) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// Both times are set to now on the message object itself, so the caller sees them changed.
		Date now = new Date();
		message.setLocalCreationTime(now);
		message.setLocalModificationTime(now);
		ContentValues values = message.toContentValues(null);
		// Insert if the message is new, otherwise update the existing row below
		long id = db.insertWithConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id != -1 && (message.getId() == null || AppUtils.areEqual(message.getId(), id))) {
			return;
		}
		// With a dateString, the update applies only if the stored row was last modified before
		// it. For id 10 the clause is "_id = 10 AND local_modification_time < 'dateString'", so a
		// newer local edit is left as it is.
		String localModificationCheckString = null;
		if (!TextUtils.isEmpty(dateString)) {
			localModificationCheckString = " AND local_modification_time < '" + dateString + "'";
		}
		String where = "_id = " + message.getId() + (localModificationCheckString != null ? localModificationCheckString : "");
		message.setLocalModificationTime(new Date());
		// Keep the creation time already stored for this message
		message.setLocalCreationTime(getLocalCreationTime(message.getId()));
		// The values are rebuilt so that the update carries the fresh modification time and the
		// restored creation time.
		values = message.toContentValues(null);
		db.update("messages", values, where, null);
	}

	public synchronized void markAllRead(boolean read) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// Updates every row, including soft-deleted ones.
		String query = "UPDATE messages" +
				" SET read = '" + read + "'";
		db.execSql(query);
	}

	public int countUnread() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// A NULL read or deleted value counts as false, so such rows are counted as unread and
			// not deleted.
			cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
							" FROM messages" +
							" WHERE (read = 'false'" +
							" OR read IS NULL)" +
							" AND (deleted = 'false'" +
							" OR deleted IS NULL)",
					null);
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Batch form of markMessageDeleted. An empty list joins to an empty IN list.
	 */
	public synchronized int markMessagesDeleted(List<Long> ids) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		values.put("dirty", "true");
		values.put("deleted", "true");
		int rows = db.update("messages", values,
				"_id IN (" + TextUtils.join(",", ids) + ")",
				null);
		return rows;
	}

	public ChatMessage getMessage(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		ChatMessage message = null;
		Cursor cursor = null;
		try {
			cursor = db.query("messages", EffortProvider.Messages.ALL_COLUMNS,
					"_id = " + id, null, null, null, null);
			// Returns null when no message has this id.
			if (cursor.moveToNext()) {
				message = new ChatMessage();
				message.loadFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}

	public boolean isRead(Long messageId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT read" +
							" FROM messages" +
							" WHERE _id = " + messageId,
					null);
			if (!cursor.moveToNext()) {
				return false;
			}
			String isReadStr = cursor.getString(0);
			if (!TextUtils.isEmpty(isReadStr)) {
				// parseBoolean ignores case, so any text other than "true" reads as unread, as do
				// a missing row and a NULL value.
				boolean isRead = Boolean.parseBoolean(isReadStr);
				return isRead;
			} else {
				return false;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	public int countNotDeleted() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) AS count" +
							" FROM messages" +
							" WHERE (deleted = 'false'" +
							" OR deleted IS NULL)",
					null);
			// COUNT always yields one row, so moving to it and reading column 0 always has a
			// value.
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
}
