/*
 * Reads and writes rows of the stock_filters table in the cache from CacheManager, keyed either by
 * _id or by form_spec_unique_id. Queries use getCache and writes use getCacheAlternate, through
 * one shared instance created lazily by getInstance. getSpecIdsForEntity joins stock_filters to
 * entity_field_specs to find the source field spec ids that belong to one entity spec.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class StockFilterRepository {

    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static StockFilterRepository instance;

    private Context context;

    private StockFilterRepository(Context context) {
        this.context = context;
    }

    public static synchronized StockFilterRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StockFilterRepository(context);
        }
        return instance;
    }

    /**
     * Collects each source_stock_list_field_spec_id whose field spec belongs to the given entity
     * spec and joins them with commas; for example, ids 4 and 9 give "4,9", and no match gives an
     * empty string.
     */
    public String getSpecIdsForEntity(Long broadEntitySpecId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        List<String> ids = new ArrayList<String>();
        try {
            String sql = "SELECT sf.source_stock_list_field_spec_id FROM stock_filters sf "
                + " JOIN entity_field_specs efs "
                + " ON sf.source_stock_list_field_spec_id = efs._id where efs.entity_spec_id = "
                + broadEntitySpecId;
            cursor = dbCache.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            return TextUtils.join(",", ids);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Because of the _id DESC ordering and the limit of 1, the list holds at most the newest
     * matching filter; it is null rather than empty when none match.
     */
    public List<StockFilterDto> findByFormId(String selectedItemFormSpecUniqueId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        List<StockFilterDto> stockFilterDtos = null;
        Cursor cursor = null;
        String selection = "form_spec_unique_id = ?";
        try {
            cursor = dbCache.query("stock_filters", EffortProvider.StockFilterColumns.columns, selection,
                    new String[]{String.valueOf(selectedItemFormSpecUniqueId)}, null, null, BaseColumns._ID + " DESC", "1");
            if (cursor.getCount() > 0) {
                stockFilterDtos = new ArrayList<StockFilterDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                StockFilterDto stockFilterDto = new StockFilterDto();
                stockFilterDto.readCursor(cursor);
                stockFilterDtos.add(stockFilterDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stockFilterDtos;
    }

    /**
     * Tries an insert first and keeps it when it succeeds and the DTO had no id or the same id.
     * Otherwise, for example when the insert is ignored on a conflict, the same values are written
     * over the row whose _id is the DTO's id.
     */
    public synchronized void save(StockFilterDto stockFilterDto) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues cv = stockFilterDto.toContentValues(null);
        long id = dbCache.insertWithConflict("stock_filters", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && (stockFilterDto.getId() == null || AppUtils.areEqual(stockFilterDto.getId(), id))) {
            return;
        }
        dbCache.update("stock_filters", cv, "_id = " + stockFilterDto.getId(), null);
    }

    public synchronized void deleteByFormId(String selectedItemFormSpecUniqueId) {
        DatabaseWrapper dbCacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        dbCacheAlternate.delete("stock_filters", "form_spec_unique_id = ?",
                new String[]{String.valueOf(selectedItemFormSpecUniqueId)});
    }

    public boolean existsForForm(String selectedItemFormSpecUniqueId) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String selection = "form_spec_unique_id = ?";
        try {
            cursor = dbCache.query("stock_filters", new String[]{BaseColumns._ID}, selection,
                    new String[]{String.valueOf(selectedItemFormSpecUniqueId)}, null, null, null);
            // Only row presence matters, so just _id is fetched.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
