/*
 * Reads and writes the day_planners table of the local cache, where each planned day is a row
 * keyed by a local _id and, once synced, by a remote_id, and holds CSV columns of customer ids and
 * custom entity ids. Every writing method is synchronized on the single shared instance and goes
 * through getCacheAlternate, while every reader uses getCache without locking. saveOrUpdate first
 * tries a plain insert and, if that does not yield a new row, updates the existing row by
 * remote_id, then by local id, optionally guarded by the last sync time. Deletion is either soft,
 * through the flags set by markDeleted, or hard, through deleteById, which also clears the plan's
 * customer status rows. Flags are matched in queries as the text 'true' or 'false'.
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
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DayPlannerDao {

  /**
   * Created lazily by getInstance and shared by every caller for the life of the process.
   */
  private static DayPlannerDao instance;
  /**
   * Captured from the first getInstance call, so contexts passed on later calls are ignored; used
   * to reach the cache managers, settings and the content resolver for calendar events.
   */
  private Context                          context;

  private DayPlannerDao(final Context context) {
    this.context = context;
  }

  /**
   * Synchronized so two threads calling at the same time cannot each build an instance.
   */
  public static synchronized DayPlannerDao getInstance(final Context context) {
    if (instance == null) {
      instance = new DayPlannerDao(context);
    }
    return instance;
  }

  /**
   * Hard-deletes planners that are not dirty and whose local_modified_time is older than the
   * configured number of hours, which defaults to 24 * 7 = 168. A synced plan last touched eight
   * days ago goes, while an unsynced edit of any age stays. The filter row of each removed planner
   * is deleted too, and the result is the number of rows the query matched.
   */
  public synchronized int cleanUpOldDayPlanners() {
    int count = 0;
    SettingsCache settingsCache = SettingsCache.getInstance(context);
    int expiryDurationInHours = settingsCache.getInt("cleanUpDayPlannersBasedOnHours", 24 * 7);
    DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
    String expiryDate = AppUtils.getTimeBeforeHours(expiryDurationInHours);
    DayPlanFilterDao dayPlanFilterDao = DayPlanFilterDao.getInstance(context);
    // The cutoff is compared as text with local_modified_time, so both must share a format that
    // sorts in time order. Only ids are read here, and the actual removal of each row is delegated
    // to deleteById.
    Cursor dayPlanners = db.query("day_planners", new String[]{"_id"}, "local_modified_time < '" + expiryDate + "' AND dirty = 'false'", null, null, null, null);
    while (dayPlanners.moveToNext()) {
      Long dayPlanId = dayPlanners.getLong(0);
      deleteById(dayPlanId, "Cleaning old day planners");
      //Filter
      if(dayPlanFilterDao.exists(dayPlanId)) {
        dayPlanFilterDao.deleteByDayPlanId(dayPlanId);
      }
    }
    // Taken from the cursor after the loop, so it counts the matched planner ids, not the filter
    // rows removed.
    count = dayPlanners.getCount();
    if (dayPlanners != null) {
      dayPlanners.close();
    }
    return count;
  }

  /**
   * Counts non-deleted planners whose local_created_time is strictly after the date as formatted
   * by DateUtils2; a NULL deleted value counts as not deleted. COUNT always returns exactly one
   * row, so a single moveToNext is enough.
   */
  public int countCreatedSince(final Date date) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String dateDelimiter = DateUtils2.formatDate(date);
    Cursor c = null;
    try {
      c = cache.rawQuery(
              "SELECT COUNT(_id) FROM day_planners WHERE (deleted = 'false' OR deleted IS NULL) AND local_created_time > ?", new String[]{ dateDelimiter });
      c.moveToNext();
      return c.getInt(0);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Matches an incoming JSON planner to a local one for the same date. Returns null when the JSON
   * has no date or is flagged deleted. Otherwise it returns the first non-deleted row for that
   * date whose remote_id is still null, meaning a row not yet linked to a server id. Rows that
   * already carry a remote id are skipped, so a date that has only linked planners gives null.
   */
  public DayPlanner findFromJson(final JSONObject jsonObject) throws JSONException {
    DayPlanner dayPlanner = null;
    String dateStr = AppUtils.getString(jsonObject, "date");
    if (dateStr != null) {
      // The null test comes first because the flag may be absent, and unboxing a null Boolean
      // would throw; a missing flag counts as not deleted.
      if (AppUtils.getBoolean(jsonObject, "deleted") != null
          && AppUtils.getBoolean(jsonObject, "deleted")) {
        return null;
      } else {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor dayPlanners = null;
        try {
          dayPlanners =
              cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
                  "date = ? AND deleted != 'true'", new String[] { dateStr }, null,
                  null, null);
          while (dayPlanners.moveToNext()) {
            dayPlanner = new DayPlanner();
            dayPlanner.readCursor(dayPlanners);
            if (dayPlanner.getRemoteId() == null) {
              return dayPlanner;
            }
          }
        } finally {
          if (dayPlanners != null) {
            dayPlanners.close();
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the highest _id among the non-deleted planners on the date, or null if there is none;
   * the DESC order makes the newest row win when one day has several.
   */
  public Long getLatestIdByDate(String date) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      String query = "SELECT _id FROM day_planners WHERE date = ?"
              + " AND deleted !='true'  ORDER BY _id DESC";
      cursor = cache.rawQuery(query, new String[] { date });
      if (cursor.moveToNext()) {
        return cursor.getLong(0);
      }
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns the customer id CSV of the newest non-deleted planner on the calendar's day as
   * formatted by AppUtils.formatDate, or an empty string when that day has no planner. A row whose
   * column is NULL gives null rather than an empty string.
   */
  public String getCustomerIds(Calendar cal) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String todayDate = AppUtils.formatDate(cal.getTime());
    Cursor cursor = null;
    try {
      String query = "SELECT local_customer_ids FROM day_planners WHERE date = '" + todayDate
              + "' AND deleted != 'true' ORDER BY _id DESC";
      cursor = cache.rawQuery(query, null);
      if (cursor.moveToNext()) {
        return cursor.getString(0);
      }
      return "";
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns null when the id is missing, the row is soft-deleted or its date is NULL; otherwise
   * the stored date text is parsed by AppUtils.parseDate.
   */
  public Date getDateById(Long dayPlannerId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor dayPlanners = null;
    try {
      dayPlanners =
          cache.query("day_planners", new String[] { "date" },
              "_id = " + dayPlannerId + " AND deleted != 'true'", null, null, null, null);
      if (dayPlanners.moveToNext() && !dayPlanners.isNull(0)) {
        return AppUtils.parseDate(dayPlanners.getString(0));
      }
      return null;
    } finally {
      if (dayPlanners != null) {
        dayPlanners.close();
      }
    }
  }

  /**
   * The first parameter is the planner's _id and the second is the calendar event id, which is
   * written in its string form.
   */
  public synchronized void setAndroidEventId(long value, Long id) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    ContentValues contentValues = new ContentValues();
    contentValues.put("android_event_id", id + "");
    cache.update("day_planners", contentValues, "_id = " + value, null);
  }

  /**
   * Replaces the customer id CSV and stamps local_modified_time with the current time. Passing
   * dirty true makes the row show up in getDirtyPlanners and keeps it out of
   * cleanUpOldDayPlanners.
   */
  public synchronized void updateCustomerIds(long currDayPlannerId, String customerIds,
                                             boolean dirty) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    ContentValues values = new ContentValues();
    AppUtils.putValue(values, "local_modified_time", new Date());
    AppUtils.putValue(values, "dirty", dirty);
    AppUtils.putValue(values, "local_customer_ids", customerIds);
    cache.update("day_planners", values, "_id = " + currDayPlannerId, null);
  }

  /**
   * Changes only the dirty flag and the modified time; setting dirty to false makes the row
   * eligible again for cleanUpOldDayPlanners once it ages past the cutoff.
   */
  public synchronized void updateDirty(long currDayPlannerId, boolean dirty) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    ContentValues values = new ContentValues();
    AppUtils.putValue(values, "local_modified_time", new Date());
    AppUtils.putValue(values, "dirty", dirty);
    cache.update("day_planners", values, "_id = " + currDayPlannerId, null);
  }

  /**
   * Upserts a planner. The insert ignores conflicts; if it creates a row and the planner had no
   * local id or the same one, the new id is stored on the object, its calendar event is refreshed
   * and the method ends. Otherwise the existing row is found by remote id first, then by local id.
   * Its stored local_created_time is kept, missing remote times default to the local ones, and the
   * row is overwritten. A planner that matches neither is not saved.
   */
  public synchronized void saveOrUpdate(final DayPlanner dayPlanner, final String lastSyncedAt) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    // Existing rows are only overwritten when they were not modified after lastSyncedAt
    String syncTimeClause = !TextUtils.isEmpty(lastSyncedAt)
        ? " AND local_modified_time < ?"
        : "";
    // The clause and its argument are built from the same test so the ? placeholder always has a
    // value. With lastSyncedAt set to T, an update only touches a row whose local_modified_time is
    // before T, so a local edit made after T is not overwritten.
    String[] syncTimeArgs = !TextUtils.isEmpty(lastSyncedAt)
        ? new String[] { lastSyncedAt }
        : null;
    // Both timestamps start as now; on the update paths the created time is replaced with the
    // stored one, so saving a planner again never resets when it was first created.
    Date now = new Date();
    dayPlanner.setLocalCreatedTime(now);
    dayPlanner.setLocalModifiedTime(now);
    long localId;
    // The code treats -1 as no row inserted, which is what SQLite's insert returns when
    // CONFLICT_IGNORE skips a conflicting row; in that case control falls through to the update
    // branches.
    localId = cache.insertWithConflict("day_planners", null,
        dayPlanner.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
    // Example: a new planner whose local id is null is inserted as row 17, gets 17 as its local
    // id, and no update runs. A planner that already carries local id 17 hits a conflict, gets -1,
    // and goes on to the update branches.
    if (localId != -1 && (dayPlanner.getLocalId() == null || AppUtils.areEqual(dayPlanner.getLocalId(), localId))) {
      dayPlanner.setLocalId(localId);

      AppUtils.updateCalendarEvent(context.getContentResolver(), dayPlanner);
      return;
    }
    // Matching by remote_id comes first, so a server copy updates the row it is linked to even
    // when its local id differs.
    if (dayPlanner.getRemoteId() != null && existsByRemoteId(dayPlanner.getRemoteId())) {
      dayPlanner.setLocalCreatedTime(
          getByRemoteId(dayPlanner.getRemoteId()).getLocalCreatedTime());
      if (dayPlanner.getRemoteCreatedTime() == null) {
        dayPlanner.setRemoteCreatedTime(dayPlanner.getLocalCreatedTime());
      }
      if (dayPlanner.getRemoteModifiedTime() == null) {
        dayPlanner.setRemoteModifiedTime(dayPlanner.getLocalModifiedTime());
      }

      // The calendar event is refreshed before the row is written, using the planner with its
      // merged timestamps.
      AppUtils.updateCalendarEvent(context.getContentResolver(), dayPlanner);
      String whereClause =
          "remote_id = " + dayPlanner.getRemoteId() + syncTimeClause;
      cache.update("day_planners", dayPlanner.toContentValues(null),
          whereClause, syncTimeArgs);
    } else if (dayPlanner.getLocalId() != null && existsById(dayPlanner.getLocalId())) {
      dayPlanner.setLocalCreatedTime(getById(dayPlanner.getLocalId()).getLocalCreatedTime());
      if (dayPlanner.getRemoteCreatedTime() == null) {
        dayPlanner.setRemoteCreatedTime(dayPlanner.getLocalCreatedTime());
      }
      if (dayPlanner.getRemoteModifiedTime() == null) {
        dayPlanner.setRemoteModifiedTime(dayPlanner.getLocalModifiedTime());
      }

      AppUtils.updateCalendarEvent(context.getContentResolver(), dayPlanner);
      String whereClause =
          "_id = " + dayPlanner.getLocalId() + syncTimeClause;
      cache.update("day_planners", dayPlanner.toContentValues(null),
          whereClause, syncTimeArgs);
    }
  }

  /**
   * This is a soft delete: the row stays, with its flags and modified time updated. The calendar
   * event is deleted only when marking deleted and an event id is set.
   */
  public synchronized void markDeleted(DayPlanner oldDayPlanner, boolean deleted, boolean dirty) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    // The device calendar event is only deleted here; calling with deleted false does not recreate
    // it.
    if (deleted && oldDayPlanner.getAndroidEventId() != null) {
      AppUtils.deleteCalendarEvent(context.getContentResolver(), oldDayPlanner.getAndroidEventId());
    }
    // Setting dirty together with deleted keeps the row in getDirtyPlanners so the deletion can be
    // sent; cleanUpOldDayPlanners removes it only after dirty becomes false.
    String whereClause = "_id = " + oldDayPlanner.getLocalId();
    ContentValues values = new ContentValues();
    AppUtils.putValue(values, "local_modified_time", new Date());
    AppUtils.putValue(values, "dirty", dirty);
    AppUtils.putValue(values, "deleted", deleted);
    cache.update("day_planners", values, whereClause, null);
  }

  /**
   * Hard delete: removes the plan's day_plan_customer_status rows, then the planner row itself,
   * and does nothing for a null id. The remote id is read before the row is removed because it
   * cannot be looked up afterwards. The deletion is logged with the reason only when at least one
   * customer status row was deleted.
   */
  public synchronized void deleteById(Long localId, String reason) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    if (localId == null) {
      return;
    }
    getById(localId);
    String whereClause = "local_dayplan_id = " + localId;
    int deleteCount =
        cache.delete("day_plan_customer_status", whereClause, (String[]) null);
    Long remoteId = getRemoteId(localId);
    whereClause = "_id = " + localId;
    cache.delete("day_planners", whereClause, (String[]) null);
    if (deleteCount > 0) {
      AppUtils.logDeletion(context, "Day plan Deletion", localId, remoteId, reason);
    }
  }

  /**
   * True when a row with this _id exists, soft-deleted or not. COUNT returns one row, so the loop
   * reads it once and breaks.
   */
  public boolean existsById(long localId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String countQuery =
        "SELECT COUNT(_id) AS count FROM day_planners WHERE _id = " + localId;
    boolean exists = false;
    Cursor countCursor = null;
    try {
      countCursor = cache.rawQuery(countQuery, null);
      while (countCursor.moveToNext()) {
        long count = countCursor.getLong(0);
        if (count > 0) {
          exists = true;
        }
        break;
      }
    } finally {
      if (countCursor != null) {
        countCursor.close();
      }
    }
    return exists;
  }

  /**
   * Counts non-deleted planners created before the date but modified after it, which are rows that
   * already existed then and have changed since. Example: for a date D, a planner created the day
   * before D and edited after D counts, but one created after D does not.
   */
  public int countOutdated(final Date date) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String formattedDate = DateUtils2.formatDate(date);
    Cursor c = null;
    try {
      c = cache.rawQuery(
              "SELECT COUNT(_id) FROM day_planners WHERE (deleted = 'false' OR deleted IS NULL)"
                      + " AND local_created_time < '" + formattedDate + "' AND local_modified_time > '" + formattedDate + "'", null);
      c.moveToNext();
      return c.getInt(0);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Returns null both for a missing row and for a row without a remote id, so a caller cannot tell
   * the two apart.
   */
  public Long getRemoteId(Long dayPlanId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      String query = "SELECT remote_id FROM day_planners WHERE _id = " + dayPlanId;
      cursor = cache.rawQuery(query, null);
      if (cursor.moveToNext() && !cursor.isNull(0)) {
        return cursor.getLong(0);
      }
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same lookup as getCustomerIds, for the device's current date.
   */
  public String getTodayCustomerIds() {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String todayDate = AppUtils.formatDate(Calendar.getInstance().getTime());
    Cursor cursor = null;
    try {
      String query = "SELECT local_customer_ids FROM day_planners WHERE date = '" + todayDate
              + "' AND deleted != 'true' ORDER BY _id DESC";
      cursor = cache.rawQuery(query, null);
      if (cursor.moveToNext()) {
        return cursor.getString(0);
      }
      return "";
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same pattern as updateCustomerIds, applied to the custom entity id CSV column.
   */
  public synchronized void updateCustomEntityIds(long currDayPlannerId, String customEntityIds, boolean dirty) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
    ContentValues values = new ContentValues();
    AppUtils.putValue(values, "local_modified_time", new Date());
    AppUtils.putValue(values, "dirty", dirty);
    AppUtils.putValue(values, "local_custom_entity_ids", customEntityIds);
    cache.update("day_planners", values, "_id = " + currDayPlannerId, null);
  }

  /**
   * Soft-deleted rows are counted as well, so a deleted row with this remote id still counts as
   * existing, and saveOrUpdate will overwrite it.
   */
  public boolean existsByRemoteId(long remoteId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String countQuery =
            "SELECT COUNT(_id) AS count FROM day_planners WHERE remote_id = " + remoteId;
    boolean exists = false;
    Cursor countCursor = null;
    try {
      countCursor = cache.rawQuery(countQuery, null);
      while (countCursor.moveToNext()) {
        long count = countCursor.getLong(0);
        if (count > 0) {
          exists = true;
        }
        break;
      }
    } finally {
      if (countCursor != null) {
        countCursor.close();
      }
    }
    return exists;
  }

  /**
   * Unlike existsById, this skips soft-deleted rows. In SQL, NULL != 'true' is not true, so a row
   * whose deleted value is NULL is not counted either.
   */
  public boolean existsOnDate(String date) {
    String countQuery = "SELECT COUNT(_id) AS count FROM day_planners WHERE date = ?"
            + " AND deleted != 'true'";
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    boolean exists = false;
    Cursor countCursor = null;
    try {
      countCursor = cache.rawQuery(countQuery, new String[] { date });
      while (countCursor.moveToNext()) {
        long count = countCursor.getLong(0);
        if (count > 0) {
          exists = true;
        }
        break;
      }
    } finally {
      if (countCursor != null) {
        countCursor.close();
      }
    }
    return exists;
  }

  /**
   * Returns the non-deleted planner for the current date with the lowest _id, or null when today
   * has none; getTodayCustomerIds takes the highest _id instead.
   */
  public DayPlanner getTodayPlanner() {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String todayDate = AppUtils.formatDate(Calendar.getInstance().getTime());
    DayPlanner todaysPlanner = null;
    Cursor todaysPlanners = null;
    try {
      todaysPlanners = cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
              "date = '" + todayDate + "' AND deleted != 'true'", null, null, null, "_id");
      if (todaysPlanners.moveToNext()) {
        todaysPlanner = new DayPlanner();
        todaysPlanner.readCursor(todaysPlanners);
      }
    } finally {
      if (todaysPlanners != null) {
        todaysPlanners.close();
      }
    }
    return todaysPlanner;
  }

  /**
   * Reads every column into a new DayPlanner, soft-deleted rows included, and returns null when
   * the id is absent. The loop returns on its first row.
   */
  public DayPlanner getById(long localDayPlannerId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      cursor = cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "_id = " + localDayPlannerId, null, null, null, null);
      while (cursor.moveToNext()) {
        DayPlanner dayPlanner = new DayPlanner();
        dayPlanner.readCursor(cursor);
        return dayPlanner;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Returns the dirty planners modified no later than syncStartedAt, oldest first, so edits made
   * after a sync started wait for the next one.
   */
  public List<DayPlanner> getDirtyPlanners(String syncStartedAt) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      cursor = cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "dirty = 'true'"
              + " AND local_modified_time <= ?",
              new String[] { syncStartedAt }, null, null, "local_modified_time");
      // Stays null when there are no dirty planners
      List<DayPlanner> dayPlanners = null;
      if (cursor.getCount() > 0) {
        dayPlanners = new ArrayList<>(cursor.getCount());
      }
      while (cursor.moveToNext()) {
        DayPlanner dayPlanner = new DayPlanner();
        dayPlanner.readCursor(cursor);
        dayPlanners.add(dayPlanner);
      }
      return dayPlanners;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Counts the planner's customers that remain after CustomerRepository.getActiveCustomerIdsCsv
   * filters the stored CSV, and returns 0 for a missing row or an empty column.
   */
  public int countCustomers(long currDayPlannerId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    CustomerRepository customerRepository = CustomerRepository.getInstance(context);
    Cursor cursor = null;
    try {
      cursor = cache.query("day_planners", new String[]{"local_customer_ids"},
          "_id = " + currDayPlannerId, null, null, null, null);
      while (cursor.moveToNext()) {
        String customersStr = cursor.getString(0);
        if (TextUtils.isEmpty(customersStr)) {
          return 0;
        }
        customersStr = customerRepository.getActiveCustomerIdsCsv(customersStr);
        // The empty-string test below is needed because splitting "" yields one empty element. A
        // filtered result of "3,9" gives 2, while "" gives 0 rather than 1.
        String[] customerIds = customersStr.split(",");
        if (customerIds != null  && !TextUtils.isEmpty(customersStr)) {
          return customerIds.length;
        }
        return 0;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return 0;
  }

  /**
   * Returns the _id of a non-deleted planner on the date. There is no ORDER BY, so SQLite decides
   * which row comes first when a date has several; getLatestIdByDate picks the newest instead.
   */
  public Long getIdByDate(String date) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      cursor = cache.rawQuery("SELECT _id FROM day_planners WHERE date = ? AND deleted != 'true'", new String[] { date });
      if (cursor.moveToNext()) {
        return cursor.getLong(0);
      }
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * True once the table holds any row at all, soft-deleted ones included.
   */
  public boolean hasDayPlanners() {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String countQuery =
        "SELECT COUNT(_id) AS count FROM day_planners";
    boolean exists = false;
    Cursor countCursor = null;
    try {
      countCursor = cache.rawQuery(countQuery, null);
      while (countCursor.moveToNext()) {
        long count = countCursor.getLong(0);
        if (count > 0) {
          exists = true;
        }
        break;
      }
    } finally {
      if (countCursor != null) {
        countCursor.close();
      }
    }
    return exists;
  }

  /**
   * Counts through CustomEntityDao.getNonDeletedIds, with the same empty-string handling as
   * countCustomers.
   */
  public int countCustomEntities(long currDayPlannerId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
    Cursor cursor = null;
    try {
      cursor = cache.query("day_planners", new String[]{"local_custom_entity_ids"},
          "_id = " + currDayPlannerId, null, null, null, null);
      while (cursor.moveToNext()) {
        String customEntitiesStr = cursor.getString(0);
        if (TextUtils.isEmpty(customEntitiesStr)) {
          return 0;
        }
        customEntitiesStr = customEntityDao.getNonDeletedIds(customEntitiesStr);
        String[] customEntityIds = customEntitiesStr.split(",");
        if (customEntityIds != null && !TextUtils.isEmpty(customEntitiesStr)) {
          return customEntityIds.length;
        }
        return 0;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return 0;
  }

  /**
   * Uses the same filter as getDirtyPlanners but returns only the row count.
   */
  public int countDirtyPlanners(String syncStartedAt) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor cursor = null;
    try {
      cursor = cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS, "dirty = 'true'"
              + " AND local_modified_time <= ?",
              new String[] { syncStartedAt }, null, null, "local_modified_time");
      return cursor.getCount();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Joins the filtered customer CSVs of every planner, deleted or not, into one comma-separated
   * string. Rows whose CSV is empty before or after filtering are skipped, so no empty segments
   * appear, but ids shared by several planners repeat. Example: rows "1,2" and "2,5" give
   * "1,2,2,5" if both survive filtering.
   */
  public String getAllCustomerIds() {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    CustomerRepository customerRepository = CustomerRepository.getInstance(context);
    Cursor cursor = null;
    List<String> customerIdsList = new ArrayList<>();
    try {
      cursor = cache.query("day_planners", new String[]{"local_customer_ids"},
          null, null, null, null, null);
      while (cursor.moveToNext()) {
        String customerIds = cursor.getString(0);
        if (TextUtils.isEmpty(customerIds)) {
          continue;
        }
        customerIds = customerRepository.getActiveCustomerIdsCsv(customerIds);
        if (!TextUtils.isEmpty(customerIds)) {
          customerIdsList.add(customerIds);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (customerIdsList.size() > 0) {
      return TextUtils.join(",", customerIdsList);
    }
    return "";
  }

  /**
   * Returns the first row with this remote id, soft-deleted included, or null if there is none.
   */
  public DayPlanner getByRemoteId(long remoteDayPlanId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor dayPlanners = null;
    try {
      dayPlanners =
          cache.query("day_planners", EffortProvider.DayPlanners.ALL_COLUMNS,
              "remote_id = " + remoteDayPlanId, null, null, null, null);
      DayPlanner dayPlanner;
      while (dayPlanners.moveToNext()) {
        dayPlanner = new DayPlanner();
        dayPlanner.readCursor(dayPlanners);
        return dayPlanner;
      }
    } finally {
      if (dayPlanners != null) {
        dayPlanners.close();
      }
    }
    return null;
  }

  /**
   * Summarises planners dated SQLite's date(), the current UTC date, with one result row per
   * planner. allDayPlanCustomersCount is the number of entries in the stored CSV without filtering
   * and is set only when the CSV is non-empty. visitedCustomersCount is the number of distinct
   * completed customer status rows. When today has several planners each row overwrites the keys,
   * so the last one wins, and an empty map means today has no planner.
   */
  public Map<String, Integer> getTodaySummary() {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Map<String, Integer> summary = new HashMap<>();
    Cursor cursor = null;
    try {
      cursor = cache
          .rawQuery(
              "select d.local_customer_ids, count(distinct dcs._id) as vistsCompletedCount, "
                  + " d.date from day_planners d  "
                  + "left join day_plan_customer_status dcs on  dcs.local_dayplan_id"
                  + " = d._id AND d.deleted != 'true' AND dcs.completed = 'true' "
                  + " LEFT JOIN customers ON dcs.local_customer_id = customers._id"
                  + " AND customers.deleted = 'false'"
                  + " WHERE  d.date = date() group by d._id",
              null);
      while (cursor.moveToNext()) {
        String customerIds = cursor.getString(0);
        if (!TextUtils.isEmpty(customerIds)) {
          String[] customerIdsList = customerIds.split(",");
          if (customerIdsList == null) {
            summary.put("allDayPlanCustomersCount", 0);
          } else {
            summary.put("allDayPlanCustomersCount", customerIdsList.length);
          }
        }
        summary.put("visitedCustomersCount", cursor.getInt(1));
      }
      return summary;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns 0 when no row has this remote id.
   */
  public long getLocalIdByRemoteId(long dayPlanRemoteId) {
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    Cursor dayPlanner = null;
    try {
      dayPlanner =
              cache.query("day_planners", new String[]{"_id"}, "remote_id = " + dayPlanRemoteId,
                      null, null, null, null);
      while (dayPlanner.moveToNext()) {
        long localDayPlannerId = dayPlanner.getLong(0);
        return localDayPlannerId;
      }
    }
    finally {
      if (dayPlanner != null) {
        dayPlanner.close();
      }
    }
    return 0;
  }

  /**
   * Collects the distinct customer ids planned from tomorrow through 30 days ahead by SQLite's UTC
   * date, with both ends included by BETWEEN. group_concat folds all matching CSVs into a single
   * row, which is NULL when nothing matches, so the loop body runs at most once, and the set drops
   * duplicates. Soft-deleted planners are not filtered out.
   */
  public HashSet<String> getUpcomingCustomerIds() {
    HashSet<String> upcomingCustomerIdsSet = new HashSet<>();
    DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
    String query = "SELECT group_concat(d.local_customer_ids)" +
        " FROM day_planners d" +
        " WHERE d.local_customer_ids IS NOT NULL" +
        " AND d.date BETWEEN date('now', '1 days')" +
        " AND date('now', '30 days')";
    Cursor upcomingPlans = null;
    try {
      upcomingPlans = cache.rawQuery(query, null);
      while (upcomingPlans.moveToNext()) {
        if (upcomingPlans.isNull(0)) {
          break;
        }
        String customerIdsStr = upcomingPlans.getString(0);
        String[] customerIds = customerIdsStr.split(",");
        if (customerIds == null) {
          continue;
        }
        for (String customerId : customerIds) {
          upcomingCustomerIdsSet.add(customerId);
        }
      }
    }
    finally {
      if (upcomingPlans != null) {
        upcomingPlans.close();
      }
    }
    return upcomingCustomerIdsSet;
  }
}
