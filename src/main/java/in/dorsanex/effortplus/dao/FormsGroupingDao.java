/*
 * Works with forms_groupings, which assigns form spec unique ids to groups. It lists the forms
 * visible in a group and stores or deletes those assignments. getVisibleFormSpecIdsForGroup
 * combines the newest row of each form spec with visibility, withdrawal, system-defined and
 * activity rules and with sign-in/sign-out settings from SettingsCache. It returns a quoted, comma
 * separated string. save uses existsForGroupId and hasGroupings to decide which rows an update
 * covers after the insert.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormsGrouping;

import java.util.ArrayList;
import java.util.List;

public class FormsGroupingDao {

    private Context context;

    /**
     * Shared instance, created lazily under the class lock in getInstance.
     */
    private static FormsGroupingDao instance;

    private FormsGroupingDao(Context context) {
        this.context = context;
    }

    public static synchronized FormsGroupingDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormsGroupingDao(context);
        }
        return instance;
    }

    /**
     * The sign-in and sign-out forms are each excluded only when their unique id setting is
     * non-empty and the matching hide flag is true. For example, signInFormSpecUniqueId "abc" with
     * hideFormSpecForSignInActivity true appends " AND s1.unique_id != 'abc'" inside the WHERE
     * parentheses.
     */
    public String getVisibleFormSpecIdsForGroup(Long groupId) {
        DatabaseWrapper sqLiteDatabase = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String formSpecIds = "";
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        List<String> formSpecUniqueIds = new ArrayList<>();
        String formOnSignIn = "";
        String signInUniqueId = settingsCache.getString("signInFormSpecUniqueId", "");
        int formOnSignInSignOut = settingsCache.getInt("formOnSignInSignOut", 0);
        boolean hideFormForSignin = settingsCache.getBoolean("hideFormSpecForSignInActivity", false);
        if (!signInUniqueId.isEmpty() && hideFormForSignin) {
            formOnSignIn = " AND s1.unique_id != '" + signInUniqueId + "'";
        }

        String signOutUniqueId = "";
        String formOnSignOut = "";
        boolean hideFormForSignout = settingsCache.getBoolean("hideFormSpecForSignOutActivity", false);
        signOutUniqueId = settingsCache.getString("signOutFormSpecUniqueId", "");
        if (!signOutUniqueId.isEmpty() && hideFormForSignout) {
            formOnSignOut = " AND s1.unique_id != '" + signOutUniqueId + "'";
        }

        // A form must also be visible and not withdrawn in its newest row. It must be listed with
        // visible 'true' in form_spec_visibilty_in_forms, have a non-NULL unique id, and not be
        // system defined, meaning is_system_defined is NULL or not 1.
        try {

            // The self join keeps only the row with the highest _id for each unique id, because
            // s2._id IS NULL means no later row exists. The groupId test in WHERE drops rows with
            // no grouping, so that LEFT JOIN acts as an inner join. The activity subquery counts
            // only non-deleted rows whose visible is 'false' or NULL.
            cursor = sqLiteDatabase.rawQuery(" SELECT s1.unique_id" +
                            " FROM form_specs s1" +
                            " LEFT JOIN" +
                            " form_specs s2" +
                            " ON s1.unique_id = s2.unique_id" +
                            " AND s1._id< s2._id" +
                            " LEFT JOIN" +
                            " forms_groupings" +
                            " ON forms_groupings.formSpecUniqueId" +
                            " =  s1 . unique_id" +
                            " WHERE ( s2. _id IS NULL" +
                            " AND s1.visible = 'true'" +
                            " AND s1.withdrawn='false'" +
                            " AND " +
                            " s1. unique_id" +
                            " IN" +
                            " ( SELECT form_spec_visibilty_in_forms.form_spec_unique_id" +
                            " FROM form_spec_visibilty_in_forms" +
                            " WHERE form_spec_visibilty_in_forms" +
                            ". visible = 'true' )" +
                            " AND (s1.is_system_defined != 1 OR " +
                            " s1. is_system_defined IS NULL ) " +
                            " AND s1 .unique_id IS NOT NULL" +
                            " AND s1.unique_id NOT IN" +
                            " (SELECT unique_id" +
                            " FROM form_specs" +
                            " WHERE unique_id IS NOT NULL" +
                            " AND _id" +
                            " IN" +
                            " (SELECT form_spec_id" +
                            " FROM activity_specs" +
                            " WHERE deleted != 'true' AND (visible = 'false'" +
                            " OR visible IS NULL)))" +
                            " AND forms_groupings" +
                            ".groupId = " + groupId + formOnSignIn + formOnSignOut +
                            ")",
                    null);

            while (cursor.moveToNext()) {
                String formSpecUniqueId = cursor.getString(0);
                formSpecUniqueIds.add(formSpecUniqueId);
            }

            // Build a quoted, comma separated list of the unique ids
            if (formSpecUniqueIds.size() > 0) {
                for (int i = 0; i < formSpecUniqueIds.size(); i++) {
                    // Only the first id goes in without a leading comma, so ["a", "b"] becomes
                    // 'a','b'.
                    if (i == 0) {
                        formSpecIds = formSpecIds + "'" + formSpecUniqueIds.get(i) + "'";
                    } else {
                        formSpecIds = formSpecIds + ",'" + formSpecUniqueIds.get(i) + "'";
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        // The result is an empty string when no form qualifies for the group.
        return formSpecIds;
    }

    /**
     * Removes every form assignment of the group, through the alternate database.
     */
    public synchronized void deleteByGroupId(long groupId) {
        DatabaseWrapper sqLiteDatabase = CacheManager.getInstance(context).getCacheAlternate();
        sqLiteDatabase.delete("forms_groupings",
                "groupId = " + groupId, (String[]) null);
    }

    public synchronized void save(FormsGrouping formsGrouping) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = formsGrouping.toContentValues(null);
        // Insert first; otherwise update by group id or by form spec unique id
        long rowId = db.insertWithConflict("forms_groupings", null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // An update follows when the insert reports -1, or when a set local id differs from the
        // new row id. If the group already has rows, all rows of that group receive the values.
        // Otherwise, all rows for the form spec unique id receive them. With neither present,
        // nothing is written.
        if (rowId == -1L || (formsGrouping.getLocalId() != null
                && !AppUtils.areEqual(formsGrouping.getLocalId(), rowId))) {
            if (formsGrouping.getGroupId() != null && existsForGroupId(formsGrouping.getGroupId())) {
                db.update("forms_groupings", contentValues, "groupId = " +
                        formsGrouping.getGroupId(), null);
            } else if (formsGrouping.getFormSpecUniqueId() != null
                    && hasGroupings(formsGrouping.getFormSpecUniqueId())) {
                db.update("forms_groupings", contentValues, "formSpecUniqueId" +
                        " = ?", new String[]{formsGrouping.getFormSpecUniqueId()});
            }
        }
    }

    /**
     * COUNT always returns one row, so its value is read right after moveToNext. True when the
     * group has any assignment row.
     */
    public boolean existsForGroupId(long groupId) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(groupId) AS count FROM " +
                    "forms_groupings WHERE groupId = " + groupId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            isExists = count > 0l;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * True when at least one assignment row refers to this form spec unique id, which is bound as
     * an argument.
     */
    public boolean hasGroupings(String formSpecUniqueId) {
        boolean isExists = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(formSpecUniqueId) AS count FROM " +
                    "forms_groupings WHERE formSpecUniqueId" +
                    " = ?", new String[]{formSpecUniqueId});
            cursor.moveToNext();
            long count = cursor.getLong(0);
            isExists = count > 0l;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

}
