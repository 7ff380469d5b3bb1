package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.MonthPlanDayDetails;

/**
 * The day rows of month plans (month_plan_day_wise_details). MonthPlanDao reads them and clears
 * them when a plan is saved again.
 */
public class MonthPlanDayDao {

    private static MonthPlanDayDao instance;
    private Context context;

    private MonthPlanDayDao(Context context) {
        this.context = context;
    }

    public static synchronized MonthPlanDayDao getInstance(Context context) {
        if (instance == null) {
            instance = new MonthPlanDayDao(context);
        }
        return instance;
    }

    /** Stores one day; a row with the same local or remote id is replaced. */
    public synchronized void save(MonthPlanDayDetails day) {
        long id = CacheManager.getInstance(context).getCacheAlternate().insertWithConflict(
                "month_plan_day_wise_details", null, day.toContentValues(null), SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1) {
            day.setLocalId(id);
        }
    }
}
