/*
 * Reads and writes rows of the custom_entity table and looks up display values from
 * custom_entity_fields_view, with joins to forms, form_specs, field_specs and custom_entity_spec.
 * One process-wide instance holds a Context and fetches a DatabaseWrapper from CacheManager on
 * every call; most reads go through getCache(), while the write methods and the form-linking pass
 * use getCacheAlternate(). Sync state lives in three places: remote_id is null until the server
 * assigns one, dirty is stored as the text 'true' or 'false', and local_creation_time and
 * local_modification_time stamp each row. upsertEntity chooses between updating by _id, updating
 * by remote_id or inserting, and setRemoteId later records the server id and clears dirty.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntities;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomEntityDao {
    /**
     * Shared instance; stays null until the first getInstance call.
     */
    private static CustomEntityDao instance;
    /**
     * Used only to reach CacheManager, FormDao and CustomEntitySpecDao.
     */
    private Context context;

    private CustomEntityDao(Context context) {
        this.context = context;
    }

    /**
     * Created lazily under the class lock. The Context passed on the first call is kept and used by
     * every later caller; later Contexts are ignored.
     */
    public static synchronized CustomEntityDao getInstance(Context context) {
        if(instance == null) {
            instance = new CustomEntityDao(context);
        }
        return instance;
    }

    /**
     * Copies the local forms._id whose remote_id equals remoteFormId into client_form_id of the
     * custom_entity row with the given remote_id. For example, if remoteFormId "88" matches the
     * forms row with _id 5, that entity gets client_form_id 5. Only the first matching form row is
     * used.
     */
    private void linkClientForm(String remoteId, String remoteFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String rawSql = "SELECT _id FROM forms WHERE remote_id = ?";
        Cursor cursor = db.rawQuery(rawSql, new String[] { String.valueOf(remoteFormId) });
        // With no matching form row nothing is updated, and client_form_id stays null, so a later
        // fillClientFormIds pass selects this entity again.
        if(cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            AppUtils.putValue(values, "client_form_id",
                    cursor.getString(0));
            db.update("custom_entity", values,
                    "remote_id = ?", new String[] { String.valueOf(remoteId) });
        }
        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * The caller passes the connection, so this works on either cache. The result is null both
     * when no row has that _id and when the row exists but remote_id is still null, which means it
     * has not been synced. A null custEntId builds "_id = null", which matches no row in SQL, so
     * it also gives null.
     */
    public Long queryRemoteId(DatabaseWrapper db, Long custEntId) {
        Cursor cursor = null;
        try {
            String rawQuery = "SELECT remote_id FROM custom_entity WHERE _id = " + custEntId;
            cursor = db.rawQuery(rawQuery, null);
            // The isNull test makes an unsynced row give null instead of a number read from a NULL
            // column.
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passes dataType 1, so the view is searched by the entity's own _id.
     */
    public String getTitle(Long custEntId) {
        return this.getFieldTitle(custEntId, 1);
    }

    /**
     * A dataType of 1 searches custom_entity_fields_view by _id, and any other value searches by
     * custom_entity_spec_id. For example, getFieldTitle(7, 2) runs "... WHERE
     * custom_entity_spec_id = 7". Many entities can share one spec, so only the first row returned
     * is used. The result is "" when no row matches.
     */
    public String getFieldTitle(Long id, int dataType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String title = "";

        String column;
        if (dataType == 1) {
            column = "_id";
        } else {
            column = "custom_entity_spec_id";
        }

        String rawQuery = "SELECT title FROM custom_entity_fields_view WHERE " + column + " = " + id;

        try {
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToNext()) {
                title = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }

    /**
     * Collects entities never sent to the server (remote_id null) whose local_creation_time is at
     * or before creationTime, oldest first; these are the creations to upload. When no row
     * matches, the result is null rather than an empty list, so callers must check for null.
     */
    public List<CustomEntities> getUnsyncedEntities(String creationTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        List<CustomEntities> newUnsyncedEntities = null;

        EffortProvider.CustomEntityColumns columns = null;

        String selection = "remote_id IS NULL AND local_creation_time<= ?";
        String sortOrder = "local_creation_time";
        try {
            cursor = db.query("custom_entity",
                    columns.projection, selection,
                    new String[] { String.valueOf(creationTime) }, null, null,
                    sortOrder);

            // The list is created only when rows exist. With zero rows the while loop below never
            // runs, so the null list is never touched.
            if(cursor.getCount() > 0) {
                newUnsyncedEntities = new ArrayList<CustomEntities>(cursor.getCount());
            }

            while(cursor.moveToNext()) {
                CustomEntities custEnt = new CustomEntities();
                custEnt.fillFromCursor(cursor);
                newUnsyncedEntities.add(custEnt);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return newUnsyncedEntities;
    }

    /**
     * Backfills client_form_id for each entity that has a remote_form_id but no client_form_id,
     * calling linkClientForm once per row. Entities whose form has no local forms row keep a null
     * link and are retried on the next call.
     */
    public void fillClientFormIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String rawSql = "SELECT remote_id,remote_form_id FROM custom_entity"
                + " WHERE remote_form_id NOT NULL AND client_form_id IS NULL";

        Cursor cursor = null;
        cursor = db.rawQuery(rawSql, null);
        while(cursor.moveToNext()) {
            String remoteId = cursor.getString(0);
            // Column 0 is the entity's remote_id and column 1 is its remote_form_id, both read as
            // strings.
            linkClientForm(cursor.getString(0), cursor.getString(1));
        }

        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * The row is found by remote_id, not by local _id. The flag is written as a quoted number, so
     * markDeleted(1, 42) runs "UPDATE custom_entity SET deleted = '1' WHERE remote_id = 42".
     */
    public synchronized void markDeleted(int deleted, long custEntId) {
        String sql = "UPDATE custom_entity SET deleted = '" + deleted + "'"
                + " WHERE remote_id = " + custEntId;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql(sql);
    }

    /**
     * Records the server id on the local row and stores dirty as 'false' in one statement. The row
     * then leaves getUnsyncedEntities, because remote_id is no longer null, and also leaves the
     * dirty counts. For example, setRemoteId(3, 1500) gives the row with _id 3 a remote_id of
     * 1500.
     */
    public synchronized void setRemoteId(long localId, long remoteId) {
        String sql = "UPDATE custom_entity SET remote_id = " + remoteId + ", dirty = 'false'"
                + " WHERE _id = " + localId;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql(sql);
    }

    /**
     * Unlike setDirtyByRemoteId, this finds the row by local _id and also stamps
     * local_modification_time with the current time. That column is what getDirtyModifiedEntities
     * and the lastSyncTime guard in upsertEntity compare against.
     */
    public synchronized void setDirty(long custEntId, boolean dirty) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "local_modification_time", new Date());

        db.update("custom_entity", values,
                "_id = " + custEntId, null);
    }

    /**
     * Runs upsertEntity on the alternate cache connection.
     */
    public synchronized void saveEntity(CustomEntities custEnt, String lastSyncTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        upsertEntity(db, custEnt, lastSyncTime);
    }

    /**
     * First fills the missing form link and stamps the times. It then tries three cases in order:
     * update by local _id if that row exists, else update by remote_id if a row has it, else
     * insert and write the new _id back into custEnt. When lastSyncTime is given, an update only
     * touches rows whose local_modification_time is older than it. A row edited locally after that
     * time is left unchanged, and because the method returns after the update, no insert happens
     * either.
     */
    public synchronized void upsertEntity(DatabaseWrapper db,
                                          CustomEntities custEnt, String lastSyncTime) {
        Date now = new Date();

        String syncTimeCondition = "";
        String[] syncTimeArgs = null;

        // A null or empty lastSyncTime drops the time guard, so both updates overwrite the
        // matching row unconditionally.
        if (!TextUtils.isEmpty(lastSyncTime)) {
            syncTimeCondition = " AND local_modification_time < ?";
            syncTimeArgs = new String[] { lastSyncTime };
        }

        FormDao formDao = FormDao.getInstance(this.context);
        // Fills whichever form id is missing from the one that is present. When both are set or
        // both are null, neither changes.
        if (custEnt.getClientFormId() == null && custEnt.getRemoteFormId() != null) {
            custEnt.setClientFormId(formDao.getLocalIdByRemoteId(db, custEnt.getRemoteFormId()));
        } else if (custEnt.getRemoteFormId() == null && custEnt.getClientFormId() != null) {
            custEnt.setRemoteFormId(formDao.getRemoteIdForLocal(custEnt.getClientFormId()));
        }

        // An existing creation time is kept, so re-saving does not move the entity in the lists
        // sorted by local_creation_time; the modification time is reset on every save.
        if(custEnt.getLocalCreationTime() == null) {
            custEnt.setLocalCreationTime(now);
        }
        custEnt.setLocalModificationTime(now);

        // The values are built only after the form ids and times above are set.
        ContentValues values = custEnt.toContentValues(null);
        if(custEnt.getLocalId() != null && this.existsById(custEnt.getLocalId())) {
            db.update("custom_entity", values,
                    "_id = " + custEnt.getLocalId() +
                            syncTimeCondition, syncTimeArgs);

            return;
        }

        // This case covers an entity received from the server whose local _id is unknown to the
        // caller.
        if(custEnt.getRemoteId()!= null && this.existsByRemoteId(custEnt.getRemoteId())) {
            db.update("custom_entity", values,
                    "remote_id = " + custEnt.getRemoteId() +
                            syncTimeCondition , syncTimeArgs);
        } else {
            // The id returned by insert is stored on the model, so a later save of the same object
            // takes the update-by-_id case.
            long id = db.insert("custom_entity", null, values);
            custEnt.setLocalId(id);
        }
    }

    /**
     * Boolean string concatenation writes dirty as the text 'true' or 'false', which is the form
     * the dirty = 'true' filters in this class compare against. Unlike setDirty, this finds the
     * row by remote_id and leaves local_modification_time unchanged.
     */
    public synchronized void setDirtyByRemoteId(boolean dirty, long custEntId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("UPDATE custom_entity SET dirty = '" + dirty +"' WHERE remote_id = " + custEntId);
    }

    /**
     * A COUNT query always returns exactly one row, so moveToNext does not need its result checked
     * before getLong.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity WHERE _id = "+id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Counts rows whose dirty column holds the text 'true', across all specs.
     */
    public int countDirty() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("custom_entity",
                    new String[] { "COUNT(_id) as count" },
                    "dirty = 'true'",
                    null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the caller's connection and returns null when no row has that _id.
     */
    public CustomEntities loadEntity(DatabaseWrapper db, Long id) {
        Cursor cursor = null;
        EffortProvider.CustomEntityColumns columns = null;
        try {
            CustomEntities entity = null;
            cursor = db.query("custom_entity", columns.projection,
                    "_id = " + id, null, null, null, null);
            if(cursor.moveToNext()) {
                entity = new CustomEntities();
                entity.fillFromCursor(cursor);
            }
            return entity;
        } finally {
            if(cursor != null) { cursor.close(); }
        }
    }

    /**
     * Returns "" when no view row matches the id.
     */
    public String getIdentifiers(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String identifiers = "";

        String rawQuery = "SELECT custom_entity_identifiers FROM custom_entity_fields_view WHERE _id = " + id;

        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                identifiers = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return identifiers;
    }

    /**
     * Collects entities that already have a server id, are flagged dirty and were modified at or
     * before lastSyncTime; these are the updates to send, whereas getUnsyncedEntities gives the
     * creations. Results are sorted by creation time. When no row matches, the result is null.
     */
    public List<CustomEntities> getDirtyModifiedEntities(String lastSyncTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        List<CustomEntities> dirtyExistingEntities = null;

        EffortProvider.CustomEntityColumns columns = null;

        String selection = "remote_id IS NOT NULL AND dirty = 'true'"
                + " AND local_modification_time<= ?";
        String sortOrder = "local_creation_time";

        try {
            cursor = db.query("custom_entity",
                    columns.projection, selection,
                    new String[] { String.valueOf(lastSyncTime) }, null, null, sortOrder);
            // As in getUnsyncedEntities, the list exists only when rows exist, and the loop does
            // not run when there are none.
            if(cursor.getCount() > 0) {
                dirtyExistingEntities = new ArrayList<CustomEntities>(cursor.getCount());
            }
            while(cursor.moveToNext()) {
                CustomEntities custEnt = new CustomEntities();
                custEnt.fillFromCursor(cursor);
                dirtyExistingEntities.add(custEnt);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return dirtyExistingEntities;
    }

    /**
     * Uses the same single-row COUNT pattern as existsById, keyed on remote_id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM custom_entity WHERE remote_id = "+remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 when no row has that remote_id. If several rows share it, the first one returned
     * wins.
     */
    public long getIdByRemoteId(long custEntRemoteId) {
        DatabaseWrapper db = CacheManager.getInstance(this.context).getCache();
        Cursor cursor = null;
        try {
            String rawSql = "SELECT _id FROM custom_entity WHERE remote_id = " + custEntRemoteId;
            cursor = db.rawQuery(rawSql, null);
            if(cursor.moveToNext()) {
                long id = cursor.getLong(0);
                return id;
            }
            return 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row matches, whereas getIdentifiers returns "" in the same case.
     */
    public String getExternalId(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String externalId = null;
        String rawQuery = "SELECT external_custom_entity_id FROM custom_entity_fields_view WHERE _id = " + id;
        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                externalId = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return externalId;
    }

    /**
     * Finds each distinct spec with at least one dirty entity, loads it through
     * CustomEntitySpecDao and sets its dirty count with countDirtyBySpec, which costs one more
     * query per spec. Specs that getSpecById does not return are left out, for example those
     * marked deleted. If spec 4 has two dirty entities and spec 9 has one, the list holds spec 4
     * with count 2 and spec 9 with count 1.
     */
    public ArrayList<CustomEntitySpec> getDirtySpecs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<CustomEntitySpec> dirtyIdList = new ArrayList<CustomEntitySpec>();
        String rawQuery = "Select Distinct (ces._id) FROM custom_entity_spec ces "
                + "JOIN custom_entity c ON ces._id = c.custom_entity_spec_id "
                + "WHERE (c.dirty = 'true' )";
        try {
            cursor = db.rawQuery(rawQuery, null);
            while(cursor.moveToNext()) {
                Long specId = cursor.getLong(0);
                CustomEntitySpecDao customEntitySpecDao = CustomEntitySpecDao.getInstance(this.context);
                if (specId != null) {
                    CustomEntitySpec customEntitySpec = customEntitySpecDao.getSpecById(specId);
                    if (customEntitySpec != null) {
                        int dirtyCount = countDirtyBySpec(customEntitySpec.getLocalId());
                        customEntitySpec.setDirtyCount(dirtyCount);
                        dirtyIdList.add(customEntitySpec);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dirtyIdList;
    }

    /**
     * Takes a comma-separated list of server ids. For example, "101, 102,103" becomes the
     * arguments "101", "102" and "103" with "remote_id IN (?,?,?)". Grouping by _id gives one
     * entry per local row, ordered by creation time rather than by input order, and ids with no
     * local row are skipped. A null input gives "IN ()", which SQLite treats as false, so the list
     * comes back empty.
     */
    public List<Long> getIdsByRemoteIds(String remoteCustomEntIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> localCustomEntIds = new ArrayList<Long>();
        String[] idArgs = splitIds(remoteCustomEntIds);
        try {
            cursor = db.query("custom_entity",
                    new String[]{ "_id" },
                    "remote_id IN (" + placeholders(idArgs.length) + ")",
                    idArgs, "_id", null,
                    "local_creation_time");
            while(cursor.moveToNext()) {
                localCustomEntIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return localCustomEntIds;
    }

    /**
     * Reads every column with SELECT * instead of the provider projection and returns null when no
     * row matches.
     */
    public CustomEntities getEntityById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(this.context).getCache();
        Cursor cursor = null;
        try {
            String rawSql = "SELECT * FROM custom_entity WHERE _id = " + id;
            cursor = db.rawQuery(rawSql, null);
            CustomEntities custEnt = null;
            if(cursor.moveToNext()) {
                custEnt = new CustomEntities();
                custEnt.fillFromCursor(cursor);
            }
            return custEnt;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no view row matches the id.
     */
    public String getLocation(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String location = null;
        String rawQuery = "SELECT location FROM custom_entity_fields_view WHERE _id = " + id;
        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                location = cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return location;
    }

    /**
     * This is the reverse of getIdsByRemoteIds, giving server ids for a comma-separated list of
     * local _ids in creation-time order. Unlike that method, it returns null instead of an empty
     * list when nothing matches.
     */
    public List<Long> getRemoteIdsByIds(String customEntIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> remoteCustomEntIds = null;
        String[] idArgs = splitIds(customEntIds);
        try {
            cursor = db.query("custom_entity",
                    new String[]{ "remote_id" },
                    "_id IN (" + placeholders(idArgs.length) + ")",
                    idArgs, "_id", null,
                    "local_creation_time");
            if(cursor.getCount() > 0) {
                remoteCustomEntIds = new ArrayList<Long>(cursor.getCount());
            }
            while(cursor.moveToNext()) {
                remoteCustomEntIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return remoteCustomEntIds;
    }

    /**
     * Runs queryRemoteId on the read cache.
     */
    public Long getRemoteId(Long localId) {
        return queryRemoteId(CacheManager.getInstance(context).getCache(), localId);
    }

    /**
     * Keeps only the ids from the comma-separated input whose row has deleted = 0 and joins them
     * with commas, ordered by creation time. For example, "4,5,6" where markDeleted set row 5's
     * flag to 1 gives "4,6". When none remain, the result is "".
     */
    public String getNonDeletedIds(String ids) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> nonDeletedIds = new ArrayList<Long>();
        String[] idArgs = splitIds(ids);
        try {
            cursor = db.query("custom_entity",
                    new String[]{ "_id" },
                    "_id IN (" + placeholders(idArgs.length) + ") AND deleted = 0",
                    idArgs, "_id", null,
                    "local_creation_time");

            while(cursor.moveToNext()) {
                nonDeletedIds.add(cursor.getLong(0));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        if(nonDeletedIds.size() > 0) {
            return TextUtils.join(",", nonDeletedIds);
        } else {
            return "";
        }
    }

    /**
     * Returns 0 when no entity row has the id; the boxed result is never null.
     */
    public Long getSpecId(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long specId = 0;
        try {
            cursor = db.query("custom_entity",
                    new String[]{"custom_entity_spec_id"},
                    "_id = " + id,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                specId = cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return specId;
    }

    /**
     * Counts dirty entities under one spec. A null specId builds "= null", which matches nothing,
     * so the count is 0.
     */
    public int countDirtyBySpec(Long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("custom_entity",
                    new String[] { "COUNT(_id) as count" },
                    "dirty = 'true' AND custom_entity_spec_id = " + specId,
                    null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the first row with the given remote_id, or returns null when there is none.
     */
    public CustomEntities getEntityByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        EffortProvider.CustomEntityColumns columns = null;
        try {
            CustomEntities entity = null;
            cursor = db.query("custom_entity", columns.projection,
                    "remote_id = " + remoteId,
                    null, null, null, null);
            if(cursor.moveToNext()) {
                entity = new CustomEntities();
                entity.fillFromCursor(cursor);
            }
            return entity;
        } finally {
            if(cursor != null) { cursor.close(); }
        }
    }

    /**
     * The argument is matched against custom_entity_spec._id. The method reads that spec's
     * form_spec_unique_id and returns the form_specs row with the highest _id carrying it. For
     * example, if spec 3 has unique id U and form_specs rows 10 and 14 carry U, it returns 14. The
     * result is 0 when nothing matches.
     */
    public Long getLatestFormSpecId(Long custEntId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String rawQuery = "SELECT _id FROM form_specs"
                + " WHERE form_specs.unique_id = (SELECT form_spec_unique_id"
                + " FROM custom_entity_spec WHERE _id = " + custEntId + ")"
                + " ORDER BY _id DESC LIMIT 1";
        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * The id is compared with field_specs.form_spec_id. The method returns the unique_id of the
     * field in that form spec whose skeleton_form_field_spec_id equals
     * FieldSpecColumns.EXIT_FIELD_SEQUENCE, or "" when there is none.
     */
    public String getFieldUniqueId(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String rawQuery = "SELECT unique_id FROM field_specs WHERE form_spec_id = " + id
                + " AND skeleton_form_field_spec_id = "
                + EffortProvider.FieldSpecColumns.EXIT_FIELD_SEQUENCE;
        try{
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Goes from the entity row through its custom_entity_spec_id to the spec's
     * form_spec_unique_id. The result is "" when the entity or its spec row is missing.
     */
    public String getFormSpecUniqueId(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String rawQuery = "SELECT ces.form_spec_unique_id FROM custom_entity ce "
                + "JOIN custom_entity_spec ces ON ce. custom_entity_spec_id = ces. _id "
                + "WHERE ce. _id = " + id;

        try {
            cursor = db.rawQuery(rawQuery, null);
            if(cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Returns null when no view row matches.
     */
    public String getLastActivityName(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String lastActivity = null;
        String rawQuery = "SELECT last_activity_name FROM custom_entity_fields_view WHERE _id = " + id;
        try {
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToNext()) {
                lastActivity = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastActivity;
    }

    /**
     * Returns the stored value as a string, or null when no view row matches.
     */
    public String getLastActivityTime(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String lastActivityDate = null;
        String rawQuery = "SELECT last_activity_time FROM custom_entity_fields_view WHERE _id = " + id;
        try {
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToNext()) {
                lastActivityDate = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastActivityDate;
    }

    /**
     * A null input gives an empty array, and each part is trimmed, so " 5" binds as "5".
     * String.split keeps inner empty parts but drops trailing ones: "1,,2" gives "1", "", "2",
     * while "1,2," gives "1", "2".
     */
    private static String[] splitIds(String ids) {
        if (ids == null) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Builds one ? per argument for an IN list, so 3 gives "?,?,?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

}
