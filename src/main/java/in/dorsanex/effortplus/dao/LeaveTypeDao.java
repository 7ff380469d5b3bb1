/*
 * Stores leave types and reads them back together with the entity row that shares each type's id.
 * save writes both rows. getLeaveTypes joins them and, when the entity spec of leave types has a
 * visible field, keeps only rows that are not deleted and are visible. getEntitySpecId finds that
 * spec from any one joined leave type.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LeaveType;

import java.util.ArrayList;
import java.util.List;

public class LeaveTypeDao {

    private static LeaveTypeDao instance;
    private Context context;

    private LeaveTypeDao(Context context) {
        this.context = context;
    }

    public static LeaveTypeDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveTypeDao(context);
        }
        return instance;
    }

    /**
     * A leave type is also a list entity under the same id (getLeaveTypes joins the two, and
     * leaves name their type by the entity's list identifier).
     */
    public void save(LeaveType leaveType) {
        // Writes go through getCacheAlternate. CONFLICT_REPLACE on both tables means saving an
        // existing id overwrites its entity and leave type rows.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues entity = new ContentValues();
        entity.put("_id", leaveType.getId());
        entity.put("remote_id", leaveType.getId());
        entity.put("list_identifier", leaveType.getName());
        entity.put("deleted", "false");
        db.insertWithConflict("entities", null, entity, SQLiteDatabase.CONFLICT_REPLACE);
        db.insertWithConflict("leave_types", null, leaveType.toContentValues(null), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<LeaveType> getLeaveTypes() {

        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        List<LeaveType> leaveTypes = null;
        Cursor cursor = null;
        try {
            // The spec id is taken from one leave type and applies to the filter for all of them.
            // It is null when no leave type has an entity row yet.
            Long entitySpecId = getEntitySpecId();
            String visible = "", deleted = "";
            // Both filters are added together, so the WHERE from deleted is always present when
            // the AND from visible is appended.
            if (EntityStore.getInstance(context).hasVisibleInSpec(entitySpecId)) {
                deleted = " WHERE deleted = 'false'";
                visible = " AND visible = 'true'";
            }

            cursor = databaseWrapper.rawQuery("SELECT * FROM leave_types JOIN entities ON entities._id = leave_types._id"
                    + deleted + visible, null);

            // With no rows the list is never created, and null is returned instead of an empty
            // list.
            if (cursor.getCount() > 0) {
                leaveTypes = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                LeaveType leaveType = new LeaveType();
                leaveType.loadFromCursor(cursor, context);
                leaveTypes.add(leaveType);
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }
        return leaveTypes;
    }

    /**
     * Returns the entity_spec_id of the first joined leave type found, or null when the join is
     * empty. LIMIT 1 means the answer comes from one arbitrary row.
     */
    public Long getEntitySpecId() {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Long entitySpecId = null;
        Cursor cursor = null;

        try {
            cursor = databaseWrapper.rawQuery("SELECT entity_spec_id FROM entities JOIN leave_types"
                    + " ON leave_types._id = entities._id LIMIT 1", null);

            if (cursor.moveToNext()) {

                entitySpecId = cursor.getLong(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }


        return entitySpecId;
    }
}
