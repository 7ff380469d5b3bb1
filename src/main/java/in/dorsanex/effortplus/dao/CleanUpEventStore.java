/*
 * Keeps clean-up events in the clean_up_events table, each stamped with a deleted_at time when
 * first saved, until they get a server id. getUnsynced hands out at most 50 events with no remote
 * id per call, save or saveEvent inserts a new event or updates an existing one, and deleteSynced
 * drops every event that has a remote id. Lookups use CacheManager.getCache() unless a handle is
 * passed in, while save and deleteSynced use getCacheAlternate().
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CleanUpEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;

public class CleanUpEventStore {
    private static CleanUpEventStore instance = null;
    private Context context;

    private CleanUpEventStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static synchronized CleanUpEventStore getInstance(Context context) {
        if (instance == null) {
            instance = new CleanUpEventStore(context);
        }
        return instance;
    }

    public ArrayList<CleanUpEvent> getUnsynced() {
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();
        ArrayList<CleanUpEvent> events = new ArrayList<>();
        Cursor cursor = null;
        String select = "remote_id IS  NULL";
        try {
            // The last argument is a row limit, so each call returns at most 50 events, in no set
            // order since there is no ORDER BY.
            cursor = DB.query("clean_up_events", EffortProvider.CleanUpEventColumns.ALL_COLUMNS, select, null, null, null, null, "50");
            while (cursor.moveToNext()) {
                CleanUpEvent event = new CleanUpEvent();
                event.fillFromCursor(cursor);
                events.add(event);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Returns the stored deleted_at text parsed by DateUtils2, or null when the event row does not
     * exist.
     */
    public Date getDeletedAt(Long eventId) {
        Cursor c = null;
        DatabaseWrapper DB = CacheManager.getInstance(context).getCache();
        Date date = null;
        String rawQuery = "SELECT deleted_at FROM clean_up_events WHERE _id = " + eventId;
        try {
            c = DB.rawQuery(rawQuery, null);
            if (c.moveToNext()) {
                date = DateUtils2.parseDate(c.getString(0));
            } else {
                date = null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return date;
    }

    public synchronized void save(CleanUpEvent event) {
        DatabaseWrapper DB = CacheManager.getInstance(context).getCacheAlternate();
        saveEvent(DB, event);
    }

    /**
     * An existing event keeps its first deleted_at: the stored value is read back and set on the
     * event before the update writes it again. A new event gets the current time. A
     * SQLiteException from any step is swallowed, so the caller is not told whether the write
     * happened.
     */
    public synchronized void saveEvent(DatabaseWrapper DB, CleanUpEvent event) {
        try {
            if (event.getLocalId() != null && existsById(DB, event.getLocalId())) {
                event.setDeletedAt(getDeletedAt(event.getLocalId()));
                DB.update("clean_up_events", event.toContentValues(null), "_id = " + event.getLocalId(), null);
                return;
            } else {
                Date now = new Date();
                event.setDeletedAt(now);
                DB.insert("clean_up_events", null, event.toContentValues(null));
            }
        } catch (SQLiteException e) {
            return;
        }
    }

    /**
     * Counts rows with this local id on the given handle; true when at least one exists.
     */
    public boolean existsById(DatabaseWrapper DB, long localId) {
        Cursor cursor = null;
        long count = 0;
        try {
            cursor = DB.rawQuery("SELECT COUNT(_id) AS count FROM clean_up_events WHERE _id = " + localId, null);
            while (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Removes every event that has a server id, regardless of age.
     */
    public void deleteSynced() {
        CacheManager.getInstance(context).getCacheAlternate().delete("clean_up_events", "remote_id IS NOT NULL", null);
    }
}
