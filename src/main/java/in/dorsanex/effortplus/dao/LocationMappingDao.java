/*
 * Stores and looks up WorkFormLocationMapping rows in work_to_form_filled_location_mappings
 * through one shared instance. getLocationMappings reads through the CacheManager's getCache
 * database and builds objects with readFromCursor. saveLocationMapping writes through
 * getCacheAlternate: it first tries an insert that ignores conflicts, then falls back to an update
 * keyed on the local work id and the destination form id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFormLocationMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class LocationMappingDao {

    private static LocationMappingDao instance;
    private Context context;

    private LocationMappingDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized LocationMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationMappingDao(context);
        }
        return instance;
    }


    // Method to retrieve location mappings based on source work history ID
    public ArrayList<WorkFormLocationMapping> getLocationMappings(Long sourceWorkHistoryId) {

        // Rows with a null local_work_id, a null source history id or a null destination field
        // unique id are filtered out. The result is null, not an empty list, when nothing matches.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        ArrayList<WorkFormLocationMapping> locationMappings = null;


        try {
            // Query the work_to_form_filled_location_mappings table
            c = db.query("work_to_form_filled_location_mappings", EffortProvider.WorkToFormFilledLocationMappings.ALL_COLUMNS,
                    "local_work_id IS NOT NULL AND " +
                            "local_source_work_history_id IS NOT NULL AND " +
                            "dest_location_field_spec_unique_id IS NOT NULL AND " +
                            "local_source_work_history_id = " + sourceWorkHistoryId
                    , null, null, null, null);


            final int numLocationMappings = c.getCount();

            if (numLocationMappings > 0) {
                locationMappings = new ArrayList<WorkFormLocationMapping>(numLocationMappings);
            }


            // Loop through the cursor to populate the WorkFormLocationMapping objects
            while (c.moveToNext()) {
                WorkFormLocationMapping workFormLocationMapping = new WorkFormLocationMapping();
                workFormLocationMapping.readFromCursor(c); // Populate object from cursor
                locationMappings.add(workFormLocationMapping); // Add to the list
            }
        } finally {
            if (c != null) {
                c.close(); // Ensure the cursor is closed after use
            }
        }

        return locationMappings; // Return the populated list
    }


    public synchronized void saveLocationMapping(WorkFormLocationMapping workFormLocationMapping) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues cv = workFormLocationMapping.toContentValues(null);

        // With CONFLICT_IGNORE a clashing row is not replaced, and the code reads a result of -1
        // as that ignored insert.
        long result = db.insertWithConflict("work_to_form_filled_location_mappings", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        // Fall back to an update when the insert did not produce the mapping's own row
        if (result != -1 && (workFormLocationMapping.getLocalId() == null || AppUtils.areEqual(workFormLocationMapping.getLocalId(), result))) {
            // Example: a new mapping with no local id that is inserted as row 12 returns here. A
            // mapping with local id 7 whose insert was ignored (-1), or whose insert landed as a
            // different row, goes on to the update.
            return;
        }
        // The update rewrites every row with this local work id and destination form id. Neither
        // path changes the object's local id.
        db.update("work_to_form_filled_location_mappings", cv, "local_work_id = " + workFormLocationMapping.getLocalWorkId()
                + " AND dest_action_local_form_id = " + workFormLocationMapping.getDestActionLocalFormId(), null);
    }

}
