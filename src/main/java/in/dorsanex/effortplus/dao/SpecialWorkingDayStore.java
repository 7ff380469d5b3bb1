/*
 * Writes special working days to special_working_days together with their child rows in
 * special_working_hours, handing the child rows to SpecialWorkingHourStore. Each delete removes
 * the hours before the parent day, and insertion writes the day first so its new row id can be
 * stamped on every hour.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SpecialWorkingDay;
import in.dorsanex.effortplus.model.SpecialWorkingHour;

public class SpecialWorkingDayStore {
    private static SpecialWorkingDayStore instance;
    private Context context;

    private SpecialWorkingDayStore(Context context) {
        this.context = context;
    }

    public static synchronized SpecialWorkingDayStore getInstance(Context context) {
        if (instance == null) {
            instance = new SpecialWorkingDayStore(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        // Hours are cleared first so none are left pointing at days that no longer exist.
        SpecialWorkingHourStore.getInstance(context).deleteAll();
        DatabaseWrapper alternateCache = CacheManager.getInstance(context).getCacheAlternate();
        alternateCache.delete("special_working_days", null, null);

    }

    public synchronized void deleteById(long id) {
        SpecialWorkingHourStore.getInstance(context).deleteByWorkingDayId(id);
        CacheManager.getInstance(context).getCacheAlternate().execSql("DELETE FROM special_working_days WHERE _id = " + id);
    }

    public synchronized void insertWorkingDay(SpecialWorkingDay workingDay) {
        DatabaseWrapper alternateCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = workingDay.toContentValues(null);
        // The returned row id becomes both the model's id and the foreign key set on each hour
        // below.
        final long id = alternateCache.insert("special_working_days", null, values);
        workingDay.setId(id);
        // A day whose hour list is null is stored alone with no hours.
        if (workingDay.getWorkingHours() != null) {
            SpecialWorkingHourStore specialWorkingHourStore = SpecialWorkingHourStore.getInstance(context);
            for (SpecialWorkingHour workingHour : workingDay.getWorkingHours()) {
                workingHour.setSpecialWorkingDayId(id);
                specialWorkingHourStore.insertWorkingHour(workingHour);
            }
        }
    }
}
