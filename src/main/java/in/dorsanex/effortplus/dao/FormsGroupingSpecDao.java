/*
 * Stores and deletes group definitions in forms_grouping_specs, where a group's id doubles as the
 * row's _id. It uses a shared instance whose two methods both write through CacheManager's
 * alternate database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormsGroupingSpec;

public class FormsGroupingSpecDao {

    private Context context;

    private static FormsGroupingSpecDao instance;

    private FormsGroupingSpecDao(Context context) {
        this.context = context;
    }

    public static synchronized FormsGroupingSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormsGroupingSpecDao(context);
        }
        return instance;
    }

    /**
     * Deletes the definition row whose _id equals the given group id.
     */
    public synchronized void deleteById(long groupId) {
        DatabaseWrapper sqLiteDatabase = CacheManager.getInstance(context).getCacheAlternate();
        sqLiteDatabase.delete("forms_grouping_specs",
                "_id = " + groupId, (String[]) null);
    }

    public synchronized void save(FormsGroupingSpec groupingSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = groupingSpec.toContentValues(null);
        // Insert first; fall back to an update when the row could not be inserted as is
        long rowId = db.insertWithConflict("forms_grouping_specs", null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // If the insert reports -1, or returns a row id other than the group id, the values are
        // written onto the row whose _id is the group id.
        if (rowId == -1L || !AppUtils.areEqual(groupingSpec.getGroupId(), rowId)) {
            db.update("forms_grouping_specs", contentValues, "_id = " +
                    groupingSpec.getGroupId(), null);
        }
    }
}
