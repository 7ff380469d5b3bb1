/*
 * Stores per-entity field values in the entity_fields table as AttachmentValue objects, and
 * answers search and existence queries over them. On save, a value that arrived with only a remote
 * value is first given a local value, using EntityFieldSpecStore for the field type and
 * CustomerRepository or EmployeeRepository for id lookups. Writes insert first and fall back to an
 * update keyed on field spec and local entity. Search builds one SELECT per search field and joins
 * them with INTERSECT, so an entity must match every field.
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
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EntityFieldStore {

    private static EntityFieldStore instance;
    private Context context;

    private EntityFieldStore(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on the first call and keeps that call's Context for every later
     * call.
     */
    public static synchronized EntityFieldStore getInstance(Context context) {
        if (instance == null) {
            instance = new EntityFieldStore(context);
        }
        return instance;
    }

    /**
     * Reads the type column of one field spec directly from the database, without the cache that
     * EntityFieldSpecStore keeps.
     */
    public int getFieldType(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(this.context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT type FROM entity_field_specs"
                    + " WHERE _id = " + fieldSpecId, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the value stored for one entity and one field spec, or null if there is none. The
     * Context is passed to readFrom along with the cursor.
     */
    public AttachmentValue loadField(long entityId, long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_fields",
                    EffortProvider.EntityFields.ALL_COLUMNS,
                    "local_entity_id = " + entityId
                            + " AND field_spec_id = " + fieldSpecId,
                    null, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            } else {
                AttachmentValue result = new AttachmentValue();
                result.readFrom(cursor, context);
                return result;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolves a selector to a field spec id that has at least one stored value. The join requires
     * an entity_fields row for the spec under the same entity spec. Returns 0L, not null, when
     * nothing matches. String.valueOf binds a null selector as the text "null".
     */
    public Long getFieldIdBySelector(long entitySpecId, String selector) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT ef. field_spec_id FROM entity_field_specs"
                            + " e JOIN entity_fields ef "
                            + " ON e. entity_spec_id"
                            + " = ef. entity_spec_id"
                            + " AND e. _id"
                            + " = ef. field_spec_id"
                            + " WHERE e. entity_spec_id = " + entitySpecId
                            + " AND e. selector = ?",
                    new String[] { String.valueOf(selector) }
            );
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Example: with two fields, a first one whose local value is "5" and a second one with only
     * the remote value x, the SQL becomes "SELECT local_entity_id FROM entity_fields WHERE
     * local_value = ? INTERSECT SELECT local_entity_id FROM entity_fields WHERE remote_value LIKE
     * ?", with the arguments ["5", "%x%"].
     */
    public ArrayList<Long> findEntityIdsMatching(ArrayList<AttachmentValue> searchList) {
        String restrictions = "";
        List<String> likeArgs = new ArrayList<>();
        if (searchList != null && searchList.size() > 0) {
            for (int i = 0; i < searchList.size(); i++) {
                AttachmentValue field = searchList.get(i);
                int type = getFieldType(field.getFieldSpecId());
                String condition = "";
                // A non-empty local value is matched exactly. Otherwise the remote value is
                // matched as a substring with LIKE.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    condition = "local_value = ? ";
                    likeArgs.add(field.getLocalValue());
                } else {
                    if (type == 19 && !TextUtils.isEmpty(field.getRemoteValue())) {
                        // Strip the ISO 8601 'T' and 'Z' markers before matching
                        String value = field.getRemoteValue().replace("T", " ").replace("Z", "");
                        condition = "remote_value LIKE ? ";
                        likeArgs.add("%" + value + "%");
                    } else {
                        condition = "remote_value LIKE ? ";
                        likeArgs.add("%" + field.getRemoteValue() + "%");
                    }
                }
                // Entities must match every search field
                restrictions += (TextUtils.isEmpty(restrictions) ? "" : " INTERSECT ") +
                        "SELECT local_entity_id"
                        + " FROM entity_fields"
                        + " WHERE " + condition;
            }
        }
        ArrayList<Long> entityIds = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(restrictions,
                    likeArgs.isEmpty() ? null : likeArgs.toArray(new String[0]));
            while (cursor.moveToNext()) {
                entityIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entityIds;
    }

    /**
     * Returns entity_fields _ids whose remote_value equals remoteId, where the row's entity spec
     * has a field spec of type 15. The join is on entity_spec_id only.
     */
    public List<Long> findIdsByRemoteValue(String remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> ids = new ArrayList<>();
        try {
            cursor = db.rawQuery("SELECT ef._id FROM entity_fields ef"
                    + " JOIN entity_field_specs efs ON ef.entity_spec_id"
                    + " = efs.entity_spec_id"
                    + " WHERE ef.remote_value = ?"
                    + " AND efs.type = 15",
                    new String[] { String.valueOf(remoteId) });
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
     * Saves through the getCacheAlternate() database. Use saveWith to write through a database the
     * caller already holds.
     */
    public synchronized void save(AttachmentValue field) {
        saveWith(field, CacheManager.getInstance(context).getCacheAlternate());
    }

    /**
     * Mutates the given field: its local value may be filled in before it is written, and the
     * caller sees that change.
     */
    public synchronized void saveWith(AttachmentValue field, DatabaseWrapper db) {
        int fieldType = EntityFieldSpecStore.getInstance(context).getFieldType(field.getFieldSpecId());

        // Resolve the remote value to a local one when none is set yet
        if (TextUtils.isEmpty(field.getLocalValue()) && !TextUtils.isEmpty(field.getRemoteValue())) {
            if (fieldType == 7) {
                field.setLocalValue("" + CustomerRepository.getInstance(context)
                        .findLocalIdByRemoteId(Long.parseLong(field.getRemoteValue()), db));
            } else if(fieldType == 15) {
                field.setLocalValue("" + EmployeeRepository.getInstance(context)
                        .lookupRowId(Long.parseLong(field.getRemoteValue()), db));
            } else if(fieldType == 14) {
                field.setLocalValue(field.getRemoteValue());
            }
        }

        ContentValues contentValues = field.toContentValues(null);
        long id = db.insertWithConflict(
                "entity_fields",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        // The insert was ignored when the row already exists, so update it instead
        if (id == -1 || (field.getId() != null && !AppUtils.areEqual(field.getId(), id))) {
            db.update(
                    "entity_fields",
                    contentValues,
                    "field_spec_id"
                            + " = " + field.getFieldSpecId()
                            + " AND local_entity_id"
                            + " = " + field.getLocalEntityId(),
                    null);
        }
    }


    /**
     * Overwrites only local_value of one row by _id. String.valueOf stores a null localValue as
     * the text "null".
     */
    public synchronized void updateLocalValue(Long entityFieldId, String localValue) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("local_value", String.valueOf(localValue));
        db.update("entity_fields", values, "_id = "
                + entityFieldId, null);
    }

    /**
     * localEntityIds is pasted into IN (...) as given, so it must be a comma-separated list of
     * ids, e.g. "3,4". local_value is compared to fieldValueSpecId as a number, e.g. "... IN (3,4)
     * AND field_spec_id = 10 AND local_value = 22". The method returns true when at least one row
     * matches.
     */
    public boolean hasEntityWithValue(String localEntityIds, long fieldSpecId, long fieldValueSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT COUNT(DISTINCT _id)"
                    + " FROM entity_fields"
                    + " WHERE local_entity_id"
                    + " IN (" + localEntityIds + ")"
                    + " AND field_spec_id"
                    + " = " + fieldSpecId
                    + " AND local_value"
                    + " = " + fieldValueSpecId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads entity_spec_id from the first entity_fields row that uses this field spec, not from
     * the spec table itself.
     */
    public Long getEntitySpecId(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT entity_spec_id FROM "
                            + "entity_fields WHERE "
                            + "field_spec_id = " + fieldSpecId, null
            );
            cursor.moveToNext();
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
