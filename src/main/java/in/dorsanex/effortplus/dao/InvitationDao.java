/*
 * Reads and writes invitation rows of the local cache database, mapping each row to an AgendaItem.
 * Reads use CacheManager's cache handle, and writes use its alternate handle inside methods
 * synchronized on the shared instance. save tries an insert first. When the row already exists,
 * save updates it instead, keeping the stored creation time and moving the modification time only
 * if hasChanged sees a difference. Several queries compare local_creation_time or
 * local_modification_time against a given time, so the time text passed in must match how the rows
 * store it.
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
import in.dorsanex.effortplus.model.AgendaItem;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvitationDao {
	private static InvitationDao instance;
	private Context context;

	private InvitationDao(Context context) {
		this.context = context;
	}

	/**
	 * Creates the single instance on the first call, and only the first context given is kept.
	 */
	public static synchronized InvitationDao getInstance(Context context) {
		if (instance == null) {
			instance = new InvitationDao(context);
		}
		return instance;
	}
	/**
	 * The time is formatted with DateUtils2 before it is compared, and only rows created strictly
	 * later are counted. A COUNT query returns exactly one row, which is why the result of
	 * moveToNext is not checked.
	 */
	public int countCreatedAfter(Date dateTime) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			String localCreatedTime = DateUtils2.formatDate(dateTime);
			cursor = db.rawQuery("SELECT COUNT(_id) FROM invitations WHERE local_creation_time > ?",
					new String[]{localCreatedTime});
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Rows need both coordinates to be non-null, and they come back oldest created first. When
	 * nothing matches, the result is an empty list, not null.
	 */
	public List<AgendaItem> getLocatedInvitations() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		AgendaItem agendaItem;
		List<AgendaItem> agendaItemList=new ArrayList<AgendaItem>();
		try {
			cursor = db.query("invitations",
					EffortProvider.Invitations.ALL_COLUMNS,
					"latitude IS NOT NULL AND longitude IS NOT NULL"
					, null, null, null, "local_creation_time");
			while(cursor.moveToNext()) {
				agendaItem = new AgendaItem();
				agendaItem.fromCursor(cursor, context);
				agendaItemList.add(agendaItem);
			}

		}
		finally  {
			if (cursor != null) {
				cursor.close();
			}
		}
		return agendaItemList;
	}

	/**
	 * Picks rows that are both accepted and dirty and whose modification time is at or before the
	 * given time text, oldest created first. It returns null, not an empty list, when no row
	 * matches.
	 */
	public List<Long> getDirtyAcceptedIds(String localModificationTime) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<Long> ids = null;
		try {
			cursor = db.query("invitations", new String[] {
							"_id"
					}, "accepted = 'true' AND dirty = 'true' AND " +
							"local_modification_time<='" + localModificationTime + "'",
					null, null, null,
					"local_creation_time");
			// The list is only created when the cursor has rows. The loop below can only add to it
			// when moveToNext succeeds, which also needs at least one row.
			if (cursor.getCount() > 0) {
				ids = new ArrayList<Long>(cursor.getCount());
			}
			long invitationId;
			while (cursor.moveToNext()) {
				invitationId = cursor.getLong(0);
				ids.add(invitationId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}
	/**
	 * The float is written into the SQL text exactly as Java prints it, and only the row with this
	 * _id changes.
	 */
	public synchronized void updateDistance(float distance, long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		db.execSql("UPDATE invitations SET distance = " + distance
				+ " WHERE _id = " + id);
	}
	/**
	 * Stores the flag as the text "true" or "false", the same form the queries here compare
	 * against, such as accepted = 'true'.
	 */
	public synchronized void updateRead(long id, boolean read) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		values.put("read", "" + read);
		db.update("invitations", values, "_id = " + id, null);
	}
	/**
	 * This update has no WHERE clause, so it sets the read flag on every invitation row at once.
	 */
	public synchronized void updateRead(boolean read) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		db.execSql("UPDATE invitations SET read = '" + read + "'");
	}
	/**
	 * Fills in the local customer and form ids from their remote ids when only the remote side is
	 * known. It then sets both local times to now before inserting.
	 */
	public synchronized void save(AgendaItem agendaItem) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		long invitationId;
		Date currentTime = new Date();
		if (agendaItem.getLocalCustomerId() == null && agendaItem.getRemoteCustomerId() != null) {
			agendaItem.setLocalCustomerId(CustomerRepository.getInstance(context).getLocalIdByRemoteId(agendaItem.getRemoteCustomerId()));
		}
		if (agendaItem.getLocalFormId() == null && agendaItem.getRemoteFormId() != null) {
			agendaItem.setLocalFormId(FormDao.getInstance(context).getLocalIdFromRemoteId(agendaItem.getRemoteFormId()));
		}
		agendaItem.setLocalCreationTime(currentTime);
		agendaItem.setLocalModificationTime(currentTime);
		// With CONFLICT_IGNORE, an insert that clashes with an existing row returns -1 instead of
		// throwing an error. A successful insert whose item id is unset, or equal to the new row
		// id, needs no further work.
		invitationId = db.insertWithConflict("invitations", null, agendaItem.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
		if (invitationId != -1 && (agendaItem.getId() == null || AppUtils.areEqual(
				agendaItem.getId(), invitationId))) {
		} else if (agendaItem.getId() != null && exists(agendaItem.getId())) {
			AgendaItem oldInvitation = getById(agendaItem.getId());
			if (hasChanged(agendaItem, oldInvitation)) {
				agendaItem.setLocalModificationTime(new Date());
			} else {
				agendaItem.setLocalModificationTime(oldInvitation.getLocalModificationTime());
			}
			agendaItem.setLocalCreationTime(oldInvitation.getLocalCreationTime());
			db.update("invitations", agendaItem.toContentValues(null),
					"_id = " + agendaItem.getId(), null);
		}
	}

	/**
	 * Rewrites the whole row with dirty and accepted set to true and a fresh modification time,
	 * which makes the row eligible for getDirtyAcceptedIds. An unknown id returns without writing.
	 */
	public synchronized void markAccepted(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		AgendaItem invitation = getById(id);
		if(invitation == null) {
			return;
		}
		invitation.setLocalModificationTime(new Date());
		invitation.setDirty(true);
		invitation.setAccepted(true);
		db.update("invitations", invitation.toContentValues(null),
				"_id = " + invitation.getId(), null);
	}
	public synchronized void delete(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		db.delete("invitations", "_id = ?", new String[] { "" + id });

	}
	/**
	 * Counts the rows with this _id and reports whether the count is above zero.
	 */
	public boolean exists(long invitationId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM invitations"
					+ " WHERE _id = " + invitationId, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Reads the first row with this _id, or returns null when no row has it.
	 */
	public AgendaItem getById(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		AgendaItem agendaItem = null;
		try {
			cursor = db.query("invitations",
					EffortProvider.Invitations.ALL_COLUMNS,
					"_id = " + id
					, null, null, null, null);
			if(cursor.moveToNext()) {
				agendaItem = new AgendaItem();
				agendaItem.fromCursor(cursor, context);
			}

		}
		finally  {
			if (cursor != null) {
				cursor.close();
			}
		}
		return agendaItem;
	}
	/**
	 * Only latitude, longitude, description, title and local customer id are compared, and all
	 * other fields are ignored. Two null items count as unchanged, while exactly one null item
	 * counts as changed.
	 */
	public boolean hasChanged(AgendaItem newAgendaItem, AgendaItem oldAgendaItem) {
		if(newAgendaItem == null && oldAgendaItem == null) {
			return false;
		}
		if(newAgendaItem == null || oldAgendaItem == null) {
			return true;
		}
		return !AppUtils.areEqual(newAgendaItem.getLatitude(), oldAgendaItem.getLatitude()) ||
				!AppUtils.areEqual(newAgendaItem.getLongitude(), oldAgendaItem.getLongitude()) ||
				!TextUtils.equals(newAgendaItem.getDescription(), oldAgendaItem.getDescription()) ||
				!TextUtils.equals(newAgendaItem.getTitle(), oldAgendaItem.getTitle()) ||
				!AppUtils.areEqual(newAgendaItem.getLocalCustomerId(), oldAgendaItem.getLocalCustomerId());
	}

	/**
	 * Returns 0 if the count query produces no row at all.
	 */
	public int count() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(_id) FROM invitations",
					null);
			if(!cursor.moveToNext()) {
				return 0;
			}
			return cursor.getInt(0);
		}
		finally  {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Matches the same rows as getDirtyAcceptedIds for the same time text, but returns the
	 * cursor's row count instead of the ids.
	 */
	public int countDirtyAccepted(String localModificationTime) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db.query("invitations", new String[] {
							"_id"
					}, "accepted = 'true' AND dirty = 'true' AND " +
							"local_modification_time<='" + localModificationTime + "'",
					null, null, null,
					"local_creation_time");
			return cursor.getCount();
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Counts rows created at or before the moment and modified strictly after it. For example, a
	 * row created at 10:00 and modified at 12:00 counts for 11:00 but not for 12:00.
	 */
	public int countActiveAt(Date dateTime) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			String localDateTime = DateUtils2.formatDate(dateTime);
			cursor = db.rawQuery("SELECT COUNT(_id) FROM invitations"
							+ " WHERE local_creation_time <= ? AND local_modification_time > ?",
					new String[]{localDateTime, localDateTime});
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
