/*
 * Caches the report configuration as a CompanyInfo in its own table. getReportConfiguration reads
 * the first row, saveReportConfiguration inserts one, and clearReportConfiguration empties the
 * table. Reads use getCache, writes use getCacheAlternate, and there is one shared instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CompanyInfo;

public class ReportConfigurationDao {
    private static ReportConfigurationDao instance;
    private Context context;

    private ReportConfigurationDao(Context context) {
        this.context = context;
    }

    public static synchronized ReportConfigurationDao getInstance(Context context) {
        if (instance == null) {
            instance = new ReportConfigurationDao(context);
        }
        return instance;
    }
    public CompanyInfo getReportConfiguration() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT *  FROM mobile_report_configurations",
                    null);

            // Only the first row is loaded; the result is null when the table is empty.
            if (cursor.moveToNext()) {
               CompanyInfo companyInfo = new CompanyInfo();
               companyInfo.loadFromCursor(cursor);
               return companyInfo;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveReportConfiguration(CompanyInfo companyInfo) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // CONFLICT_IGNORE skips a row that would break a table constraint, so a conflicting
        // existing row is left unchanged. Call clearReportConfiguration first to store new values
        // in its place.
        long id = db.insertWithConflict("mobile_report_configurations", null, companyInfo.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (id!=-1) {
            return;
        }

    }

    public synchronized void clearReportConfiguration() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // A null where clause deletes every row in the table.
        db.delete("mobile_report_configurations", null, null);
    }
}
