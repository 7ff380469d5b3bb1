/*
 * Stores and reads completed_activities rows through one shared instance, writing through
 * getCacheAlternate() and reading through getCache(). save picks insert or update by asking
 * findById whether the record's id already has a row, and it marks the record dirty first.
 * saveSynced reuses save and then writes the same row again with dirty cleared. getCompletionTime
 * builds on findById, and the two delete methods remove rows by route or by form id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ActivityRecord;

/**
 * Rows of completed_activities: the activities done for a customer of an assigned route.
 */
public class CompletedActivityDao {

    /**
     * Created on the first getInstance call; the context passed then is kept for the life of the
     * process.
     */
    private static CompletedActivityDao instance;
    private Context context;

    private CompletedActivityDao(Context context) {
        this.context = context;
    }

    /**
     * Contexts passed on later calls are ignored.
     */
    public static synchronized CompletedActivityDao getInstance(Context context) {
        if (instance == null) {
            instance = new CompletedActivityDao(context);
        }
        return instance;
    }

    // A record saved here is new or changed on this device, so it is marked dirty
    public synchronized void save(ActivityRecord activity) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        activity.setDirty(true);
        // An id that is set but has no stored row takes the insert path, so the record is stored
        // as a new row.
        if (activity.getId() != null && findById(activity.getId()) != null) {
            db.update("completed_activities", activity.toContentValues(null), "_id = ?", new String[]{"" + activity.getId()});
        } else {
            // The record takes the new _id that insert returns, so later saves of the same object
            // update this row.
            activity.setId(db.insert("completed_activities", null, activity.toContentValues(null)));
        }
    }

    /** A record as the server already holds it: stored without the dirty mark. */
    public synchronized void saveSynced(ActivityRecord activity) {
        // save writes the row with dirty true. The update below writes it a second time with dirty
        // false, so the stored row ends up clean.
        save(activity);
        activity.setDirty(false);
        CacheManager.getInstance(context).getCacheAlternate().update("completed_activities",
                activity.toContentValues(null), "_id = ?", new String[]{"" + activity.getId()});
    }

    public ActivityRecord findById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Only the first matching row is read. With no match the method returns null.
            cursor = db.rawQuery("SELECT * FROM completed_activities WHERE _id = ?", new String[]{"" + id});
            if (cursor.moveToNext()) {
                ActivityRecord activity = new ActivityRecord();
                activity.read(cursor);
                return activity;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getCompletionTime(Long id) {
        ActivityRecord activity = findById(id);
        // Returns null when the row is missing or has no completion time; otherwise the time is
        // formatted by AppUtils.formatDate.
        return activity == null || activity.getCompletionTime() == null ? null : AppUtils.formatDate(activity.getCompletionTime());
    }

    public synchronized void deleteForRoute(long localAssignedRouteId) {
        CacheManager.getInstance(context).getCacheAlternate().delete("completed_activities",
                "local_assigned_route_id = ?", new String[]{"" + localAssignedRouteId});
    }

    public synchronized void deleteByLocalFormId(Long localFormId, String reason) {
        int count = CacheManager.getInstance(context).getCacheAlternate().delete("completed_activities",
                "client_form_id = ?", new String[]{"" + localFormId});
        // A deletion is logged only when at least one row was removed.
        if (count > 0) {
            AppUtils.logDeletion(context, "Completed activity deletion", localFormId, null, reason);
        }
    }
}
