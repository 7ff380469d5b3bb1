/*
 * Records which items are marked favourite in favourite_mappings, keyed by an item id string. save
 * inserts a mapping and only falls back to an update by _id when the item is already recorded;
 * isFavourite answers by counting rows for an item; removeByItemId deletes them all. Writes go
 * through getCacheAlternate and the count reads through getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FavouriteMapping;

import java.util.Date;

public class FavouriteMappingDao {
    private Context context;

    private FavouriteMappingDao(Context context) {
        this.context = context;
    }

    private static FavouriteMappingDao instance;

    public static synchronized FavouriteMappingDao getInstance(Context context) {
        if(instance == null) {
            instance = new FavouriteMappingDao(context);
        }
        return instance;
    }

    public synchronized void save(FavouriteMapping favourite) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        new Date();
        ContentValues values = favourite.toContentValues(null);
        // Insert
        long insertedRowId = db.insertWithConflict("favourite_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // An insert that created a row counts as done when the mapping had no id or got exactly
        // that id.
        if(insertedRowId != -1 && (favourite.getId() == null || AppUtils.areEqual(favourite.getId(), insertedRowId))) {
            return;
        }
        // Otherwise the row is rewritten by _id, but only if the mapping has an id and some row
        // already carries its item id; in every other case nothing is written.
        if(favourite.getId() != null && isFavourite(favourite.getItemId())) {
            db.update("favourite_mappings", favourite.toContentValues(null), "_id = " + favourite.getId(), null);
        }
    }

    public boolean isFavourite(String itemId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // COUNT always yields one row, so the cursor is read without checking moveToNext.
        // String.valueOf turns a null item id into the text "null", and that text is what gets
        // matched.
        String sql = "SELECT COUNT(item_id) AS count FROM favourite_mappings WHERE item_id = ?";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] {String.valueOf(itemId)});
            c.moveToNext();
            long count = c.getLong(0);
            return (count > 0);
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes every mapping for the item, so duplicate rows are removed together.
     */
    public synchronized void removeByItemId(String itemId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("favourite_mappings", "item_id = ?", new String[] {String.valueOf(itemId)});
    }
}
