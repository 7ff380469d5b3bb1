/*
 * Reads job types from the cached job_types table through one shared query helper and writes the
 * checked flag back by type name. Every read goes through query, which sorts by _id, so the first
 * row is always the lowest id; getJobType, getTypeName and getDefaultTypeId all build on it. The
 * singleton keeps the application context, so it never holds on to the Activity that first asked
 * for it.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobType;

import java.util.ArrayList;
import java.util.List;

/** The job types (table job_types: _id, name, checked, follow_up_type_id); "checked" marks the types the jobs list filters on. */
public class JobTypeStore {
    private static JobTypeStore instance;
    private final Context context;

    private JobTypeStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JobTypeStore getInstance(Context context) {
        if (instance == null) instance = new JobTypeStore(context);
        return instance;
    }

    /**
     * where is added after WHERE and args bind its ? placeholders; a null where reads every row.
     * The checked column holds text, so only the exact string "true" marks a type selected, and
     * "TRUE" or 1 read as unselected.
     */
    private List<JobType> query(String where, String[] args) {
        List<JobType> types = new ArrayList<>();
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT _id, name, checked, follow_up_type_id FROM job_types" + (where == null ? "" : " WHERE " + where) + " ORDER BY _id", args);
        try {
            while (cursor.moveToNext()) {
                JobType type = new JobType();
                type.setId(cursor.getInt(0));
                type.setName(cursor.getString(1));
                type.setSelected("true".equals(cursor.getString(2)));
                // follow_up_type_id can be NULL, so it is checked first and a missing follow-up
                // type stays null instead of being read as a number.
                type.setFollowUpTypeId(cursor.isNull(3) ? null : cursor.getInt(3));
                types.add(type);
            }
        } finally {
            cursor.close();
        }
        return types;
    }

    public List<JobType> getJobTypes() {
        return query(null, null);
    }

    public JobType getJobType(Integer id) {
        // A null id skips the query and gives null, as does an id with no row; when rows match,
        // the first in _id order is returned.
        List<JobType> types = id == null ? new ArrayList<JobType>() : query("_id = ?", new String[]{String.valueOf(id)});
        return types.isEmpty() ? null : types.get(0);
    }

    public String getTypeName(Integer id) {
        JobType type = getJobType(id);
        return type == null ? null : type.getName();
    }

    /** The first type (lowest id) is the default for new jobs; 0 when no type is known. */
    public int getDefaultTypeId() {
        List<JobType> types = getJobTypes();
        return types.isEmpty() ? 0 : types.get(0).getId().intValue();
    }

    /**
     * Stores "true" or "false" as text, which query reads back; every row with this name is
     * updated, and an unknown name changes nothing. Writes use getCacheAlternate while reads use
     * getCache.
     */
    public synchronized void setJobTypeSelected(String name, boolean selected) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("checked", String.valueOf(selected));
        db.update("job_types", values, "name = ?", new String[]{name});
    }
}
