/*
 * Stores and reads links between filled form locations and work records in
 * form_to_work_filled_location_mappings. getAllLocationMappings and deleteByHistoryAndField work
 * on the DatabaseWrapper the caller passes in, so they run against whatever database the caller
 * holds. save fetches the alternate database from CacheManager itself. save falls back to updating
 * by the local work id and work history id pair rather than by _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormToWorkFilledLocationMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FilledLocationMappingDao {

    /**
     * Shared instance created on the first getInstance call with that call's Context.
     */
    private static FilledLocationMappingDao instance;
    private Context context;

    private FilledLocationMappingDao(Context context) {
        this.context = context;
    }

    public static synchronized FilledLocationMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new FilledLocationMappingDao(context);
        }
        return instance;
    }

    /**
     * Returns only rows whose local work id, local work history id and work location field unique
     * id are all non-NULL. The list is presized to the row count and is null when no row
     * qualifies.
     */
    public ArrayList<FormToWorkFilledLocationMapping> getAllLocationMappings(DatabaseWrapper db) {
        Cursor cursor = null;
        ArrayList<FormToWorkFilledLocationMapping> locationMappings = null;
        try {
            cursor = db.query("form_to_work_filled_location_mappings",
                    EffortProvider.FormToWorkFilledLocationMappings.ALL_COLUMNS,
                    "local_Work_id IS NOT NULL AND " +
                            "local_work_history_id IS NOT NULL AND " +
                            "work_location_field_spec_unique_id IS NOT NULL",
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                locationMappings = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormToWorkFilledLocationMapping locationMapping = new FormToWorkFilledLocationMapping();
                locationMapping.fillFromCursor(cursor);
                locationMappings.add(locationMapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locationMappings;
    }

    public synchronized void save(FormToWorkFilledLocationMapping locationMapping) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = locationMapping.toContentValues(null);
        // Insert first; fall back to an update of the work/history pair
        long rowId = db.insertWithConflict("form_to_work_filled_location_mappings", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // When the insert reports -1, or a set local id differs from the new row id, the values
        // overwrite every row sharing this local work id and local work history id. The update
        // does not target the row's _id.
        if (rowId == -1L || (locationMapping.getLocalId() != null &&
                !AppUtils.areEqual(locationMapping.getLocalId(), rowId))) {
            db.update("form_to_work_filled_location_mappings", values,
                    "local_Work_id = " + locationMapping.getLocalWorkId() +
                            " AND " + "local_work_history_id = " +
                            locationMapping.getLocalWorkHistoryId(), null);
        }
    }

    /**
     * Deletes the mappings for one work history entry and one location field. The field unique id
     * is bound as an argument, while the history id is written into the clause text.
     */
    public void deleteByHistoryAndField(DatabaseWrapper db, Long workHistoryId, String locationFieldUniqueId) {
        db.delete("form_to_work_filled_location_mappings",
                "local_work_history_id = " + workHistoryId + " AND " +
                        "work_location_field_spec_unique_id = ?",
                new String[]{String.valueOf(locationFieldUniqueId)});
    }
}
