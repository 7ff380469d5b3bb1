/*
 * Counts work forms grouped by one column of the work-form fields view and returns a map from each
 * value of that column to its row count. queryCounts builds the view subquery for a form spec and
 * the "employeeUnderId" setting, then runs it grouped by the column. A short-lived counter then
 * reads and closes the cursor in toCountMap.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsCache;

import java.util.HashMap;

public class WorkFormCounter {
    private Cursor cursor;

    private WorkFormCounter(Cursor cursor) {
        this.cursor = cursor;
    }

    private HashMap<String, Integer> toCountMap() {
        HashMap<String, Integer> counts = new HashMap<>();
        // A null cursor gives an empty map.
        if (cursor == null) return counts;
        while (cursor.moveToNext()) {
            // Each row is (group value, count). Keys come from getString, so a null group value
            // becomes a null key.
            counts.put(cursor.getString(0), cursor.getInt(1));
        }
        if (cursor != null) cursor.close();
        return counts;
    }

    public static HashMap<String, Integer> queryCounts(
            Context context, Long formSpecId, String where, String[] selectionArgs, String column) {
        String[] columns = new String[]{ column, " count(*) AS count "};
        Cursor cursor = CacheManager.getInstance(context).getCache().query(
                "(" + DatabaseMigrator.getWorkFormFieldsViewQuery(formSpecId,
                        SettingsCache.getInstance(context).getString("employeeUnderId"))
                        + ") AS work_form_fields_view",
                columns, where, selectionArgs, column, null, null, null);
        return new WorkFormCounter(cursor).toCountMap();
    }
}
