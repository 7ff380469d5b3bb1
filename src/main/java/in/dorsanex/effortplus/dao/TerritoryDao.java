/*
 * Keeps the local territories table: upserts, lookups between name and id that skip rows marked
 * deleted, and a per-territory checked flag that acts as a selection. getMappedTerritories limits
 * the list to the comma-separated ids saved under the mappedTerritories setting, and returns every
 * non-deleted territory when that setting is empty; getMappedTerritoryNames builds on it. The
 * deleted and checked columns hold the text 'true' or 'false'. Writes are synchronized and go
 * through the alternate cache handle, while reads use the regular one.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class TerritoryDao {
    private static TerritoryDao instance;
    private Context context;

    /**
     * This constructor is public, so an instance built directly is separate from the shared one
     * that getInstance returns.
     */
    public TerritoryDao(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton that keeps the Context from the first call.
     */
    public static synchronized TerritoryDao getInstance(final Context context) {
        if (instance == null) {
            instance = new TerritoryDao(context);
        }
        return instance;
    }

    /**
     * Returns 0 for null input, 1 after an insert that landed under the territory's own id, and
     * otherwise the row count from update.
     */
    public synchronized int saveTerritory(TerritoriesDto territoriesDto) {
        if (territoriesDto == null) {
            return 0;
        }
        ContentValues ct = territoriesDto.toContentValues(null);

        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        long id = database.insertWithConflict("territories", null, ct, SQLiteDatabase.CONFLICT_IGNORE);
        // Row already present (insert ignored or stored under another id): update it instead
        if (id == -1 || !AppUtils.areEqual(territoriesDto.getTerritoriesId(), id)) {
            // Example: territory 12 already stored means the insert is skipped with -1, then the
            // update of _id = 12 returns 1.
            return database.update("territories", ct, "_id = " + territoriesDto.getTerritoriesId(), null);
        }
        return 1;
    }

    /**
     * Binds name as a parameter and returns the id of the first non-deleted match, or null when
     * there is none. With duplicate names there is no ORDER BY, so SQLite decides which row comes
     * first.
     */
    public Long getIdByName(String name) {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        try {
            cursor = dbase.query("territories", new String[]{"_id"}, "name = ? AND deleted = 'false'", new String[]{name}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null both when the id is absent and when its row is flagged deleted.
     */
    public String getNameById(Long id) {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        try {
            cursor = dbase.query("territories", new String[]{"name"}, "_id = " + id + " AND deleted = 'false'", null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Always returns a list, which is empty when nothing matches, sorted by name without regard to
     * case.
     */
    public List<TerritoriesDto> getMappedTerritories() {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        List<TerritoriesDto> territoriesDtoList = new ArrayList<>();
        SettingsCache preferenceStore = SettingsCache.getInstance(context);
        String mappedTerritories = preferenceStore.getString("mappedTerritories");
        String idCondition = "";
        // TextUtils.isEmpty treats null and "" alike, so a missing setting applies no id filter. A
        // value such as "2,5" adds AND _id IN (2,5), so it must hold only numeric ids.
        if (!TextUtils.isEmpty(mappedTerritories)) {
            idCondition = " AND _id IN (" + mappedTerritories + ")";
        }
        try {
            cursor = dbase.query("territories", EffortProvider.Territories.ALL_COLUMNS, "deleted = 'false'" + idCondition, null, null, null,
                    "UPPER(name) ASC");
            while (cursor.moveToNext()) {
                TerritoriesDto territoriesDto = new TerritoriesDto();
                territoriesDto.readCursor(cursor);
                territoriesDtoList.add(territoriesDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return territoriesDtoList;
    }

    /**
     * Stores the text 'true' or 'false', which isChecked, getCheckedIds and the other flag queries
     * compare against.
     */
    public synchronized void setChecked(Long territoryId, boolean isChecked) {
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("checked", String.valueOf(isChecked));
        dbase.update("territories", values, "_id = " + territoryId, null);
    }

    /**
     * Returns a Boolean rather than a boolean: it is null when the row is absent or its checked
     * column is null, so callers can tell an unset flag from false.
     */
    public Boolean isChecked(Long territoryId) {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        String query = "SELECT checked FROM territories WHERE _id = " + territoryId;
        try {
            cursor = dbase.rawQuery(query,null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Joins the checked, non-deleted ids with commas, for example "3,8", ready for an IN clause.
     * It returns an empty string when none are checked.
     */
    public String getCheckedIds() {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        List<Long> ids = new ArrayList<>();
        try {
            cursor = dbase.rawQuery("SELECT _id FROM territories WHERE deleted = 'false' AND checked = 'true'", null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Unlike getCheckedIds, this counts checked rows whether or not they are marked deleted.
     */
    public boolean hasCheckedTerritories() {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        try {
            cursor = dbase.query("territories", new String[]{"_id"}, "checked = 'true'", null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Matches only rows whose checked column is exactly 'false', so null flags are left out and
     * deleted rows are kept. Returns null rather than an empty list when nothing matches.
     */
    public List<TerritoriesDto> getUncheckedTerritories() {
        Cursor cursor = null;
        DatabaseWrapper dbase = CacheManager.getInstance(context).getCache();
        List<TerritoriesDto> territoriesDtoList = null;
        try {
            cursor = dbase.query("territories", EffortProvider.Territories.ALL_COLUMNS, "checked = 'false'", null, null, null, null);
            if (cursor.getCount() > 0) {
                territoriesDtoList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                TerritoriesDto territoriesDto = new TerritoriesDto();
                territoriesDto.readCursor(cursor);
                territoriesDtoList.add(territoriesDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return territoriesDtoList;
    }

    /**
     * Returns null rather than empty when no territory is mapped; names keep the UPPER(name) order
     * of getMappedTerritories.
     */
    public List<String> getMappedTerritoryNames() {
        List<String> territoryNames = null;
        List<TerritoriesDto> territoriesDtoList = getMappedTerritories();
        if (territoriesDtoList != null && territoriesDtoList.size() > 0) {
            territoryNames = new ArrayList<>();
            for (TerritoriesDto territoriesDto: territoriesDtoList) {
                territoryNames.add(territoriesDto.getTerritoryName());
            }
        }
        return territoryNames;
    }
}
