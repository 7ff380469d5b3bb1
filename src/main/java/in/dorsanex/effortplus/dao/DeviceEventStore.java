/*
 * Stores device events in the device_events table and reports on the ones not yet synced.
 * saveEvent either queues an event in a static list or writes it at once. It queues while the
 * network is available, the sync lifecycle is active and a sync is in progress. Otherwise it
 * updates the existing row by local id or inserts a new one. flushPendingEvents later inserts the
 * queued events in one pass and empties the list. The readers treat a row with a NULL remote_id as
 * unsynced.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceEventStore {
    private static DeviceEventStore INSTANCE = null;

    // Events queued by saveEvent() instead of being written; stored by flushPendingEvents().
    private static List<DeviceEvent> pendingEvents = new ArrayList<DeviceEvent>();

    private Context context;

    private DeviceEventStore(final Context context) {
        this.context = context;
    }

    public static synchronized DeviceEventStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DeviceEventStore(context);
        }
        return INSTANCE;
    }

    /**
     * Sets the creation time to the current moment and overwrites any value the event held. Queued
     * events therefore carry the time they were flushed, not the time they were queued.
     */
    private synchronized void insertEvent(DatabaseWrapper database, DeviceEvent event) {
        event.setCreationTime(new java.util.Date());
        database.insert("device_events", null, event.toContentValues(null));
    }

    /**
     * On update, the creation time is read back from the stored row and set on the event before
     * writing, so an update keeps the original time. An SQLiteException from either path is
     * swallowed, and the caller gets no sign that the write failed.
     */
    public synchronized void saveEvent(final DeviceEvent event) {
        try {
            if (AppUtils.isNetworkAvailable() && SyncService.isLifecycleActive() && AppUtils.isSyncInProgress(context)) {
                pendingEvents.add(event);
                return;
            }
            DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
            Long localId = event.getLocalId();
            if (localId != null && this.eventExists(localId)) {
                event.setCreationTime(getCreationTime(event.getLocalId()));
                database.update("device_events", event.toContentValues(null),
                        "_id = " + localId, null);
            } else {
                insertEvent(database, event);
            }
        } catch (SQLiteException sqe) {
            // Write failures are ignored
        }
    }

    /**
     * COUNT always yields one row, so reading column 0 after moveToNext gives zero or more. Any
     * count above zero means the row exists.
     */
    public boolean eventExists(final long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT COUNT(_id) AS count FROM device_events WHERE _id = " + id, null);

            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns at most 50 unsynced events, because of the limit argument. A larger backlog comes
     * back only in part; countUnsyncedEvents gives the full number.
     */
    public ArrayList<DeviceEvent> getUnsyncedEvents() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<DeviceEvent> deviceEvents = new ArrayList<DeviceEvent>();
        try {
            cursor =
                    database.query("device_events",
                            EffortProvider.DeviceEvents.ALL_COLUMNS, "remote_id IS  NULL", null, null,
                            null, null, "50");
            while (cursor.moveToNext()) {
                DeviceEvent deviceEvent = new DeviceEvent();
                deviceEvent.readCursor(cursor);
                deviceEvents.add(deviceEvent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceEvents;
    }

    public synchronized void deleteEvent(final long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("device_events",
                "_id = ?",
                new String[] {"" + id});
    }

    /**
     * Inserts every queued event through insertEvent, which stamps the current time. It then marks
     * the refreshCache database's transaction successful and ends it. The queue is cleared only
     * after that, so an exception during the inserts leaves the events queued.
     */
    public synchronized void flushPendingEvents() {
        if (pendingEvents == null || pendingEvents.isEmpty()) {
            return;
        }

        DatabaseWrapper eventsDb = CacheManager.getInstance(context).refreshCache();
        for (DeviceEvent event : pendingEvents) {
            insertEvent(eventsDb, event);
        }

        eventsDb.setTransactionSuccessful();
        eventsDb.endTransaction();
        pendingEvents.clear();
    }

    /**
     * Returns the parsed creation_time of the first row with that id, or null when none matches.
     * The loop returns on its first pass.
     */
    public Date getCreationTime(final Long event_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT creation_time FROM device_events WHERE _id = " + event_id, null);
            while (cursor.moveToNext()) {
                return (DateUtils2.parseDate(cursor.getString(0)));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts by fetching every unsynced row and taking the cursor's row count. Unlike
     * getUnsyncedEvents, there is no 50-row cap.
     */
    public int countUnsyncedEvents() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.query("device_events",
                            EffortProvider.DeviceEvents.ALL_COLUMNS, "remote_id IS  NULL", null, null,
                            null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when any row has event_type 18, and false when the cursor is empty or the count
     * is zero.
     */
    public boolean hasType18Event() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT COUNT(_id) AS count FROM device_events WHERE event_type = 18", null);

            if (!cursor.moveToNext()) {
                return false;
            }

            return (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
