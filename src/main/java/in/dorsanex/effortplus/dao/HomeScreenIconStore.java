/*
 * Reads and writes home_screen_icons and pairs each icon with a downloaded image path from
 * HomeScreenIconMediaStore. The two list reads differ in order and fields. getIcons sorts all
 * icons by display_order and sets favourite to false. getAllIcons groups icons by type, puts type
 * 3 after the others and places item 34 last. The single-item lookups return one column, or a
 * fallback when the item_id has no row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class HomeScreenIconStore {

    private static HomeScreenIconStore instance = null;

    private Context context;

    private ArrayList<Integer> iconIds = new ArrayList<Integer>();

    private HomeScreenIconStore(Context context) {
        this.context = context;
    }

    public static synchronized HomeScreenIconStore getInstance(Context context) {
        if (instance == null) {
            instance = new HomeScreenIconStore(context);
        }
        return instance;
    }

    /**
     * Looks the icon up by item_id, not by _id, and returns null when no row matches.
     */
    public HomeScreenIconDto getIconById(long id) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HomeScreenIconDto icon = null;
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icons", EffortProvider.HomeScreenIcons.BASE_PROJECTION, "item_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                icon = new HomeScreenIconDto();
                icon.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return icon;
    }

    /**
     * Uses the small icon size for detail pages and the large one otherwise, then asks the media
     * store for a local path of exactly that width. Icons with no such file keep a null path.
     */
    public ArrayList<HomeScreenIconDto> getIcons(boolean forDetailPage) {
        int iconSize = AppUtils.getLargeIconSize(context);
        if (forDetailPage) {
            iconSize = AppUtils.getSmallIconSize(context);
        }
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HomeScreenIconMediaStore medias = HomeScreenIconMediaStore.getInstance(context);
        ArrayList<HomeScreenIconDto> list = null;
        Cursor cursor = null;

        try {
            cursor = db.query("home_screen_icons", EffortProvider.HomeScreenIcons.BASE_PROJECTION, null, null, null, null, "display_order ASC");
            // Returns null for an empty table, since the list is built only when rows exist.
            if (cursor.getCount() > 0) {
                list = new ArrayList<HomeScreenIconDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                HomeScreenIconDto dto = new HomeScreenIconDto();
                dto.fillFromCursor(cursor);
                dto.setLocalMediaPath(medias.getLocalMediaPath(dto.getItemId(), iconSize));
                // Every icon returned here has favourite set to false, whatever the row holds.
                dto.setFavourite(false);
                list.add(dto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public void clear() {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("home_screen_icons", null, null);
    }

    /**
     * Inserts with conflicts ignored, then updates row getId() when the insert was skipped or
     * produced another id. For example, a dto with id 12 whose insert is ignored overwrites row
     * 12.
     */
    public synchronized void save(HomeScreenIconDto dto) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        final ContentValues values = dto.toContentValues(null);
        final long id = db.insertWithConflict("home_screen_icons", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Insert was ignored or produced a different row id: update the existing row instead
        if (id == -1 || dto.getId() != null && !AppUtils.areEqual(dto.getId(), id)) {
            db.update("home_screen_icons", values, BaseColumns._ID + " = " + dto.getId(), null);
        }
    }

    /**
     * visible is stored as text and parsed with Boolean.parseBoolean, so only a case-insensitive
     * "true" counts. A missing item also gives false.
     */
    public boolean isVisible(int itemId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT visible FROM home_screen_icons WHERE item_id = " + itemId, null);
            if (cursor.moveToNext()) {
                return Boolean.parseBoolean(cursor.getString(0));
            };
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the first app_id the distinct query yields, or 0 when the table is empty. The query
     * has no ORDER BY, so with several app ids the order is not fixed.
     */
    public Long getAppId (){
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT DISTINCT( app_id )  FROM home_screen_icons", null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            };
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Empty string when the item has no row; a row with a NULL default_action gives null from
     * getString instead.
     */
    public String getDefaultAction(long itemId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        try {
            cursor = db.query("home_screen_icons", new String[]{"default_action"}, "item_id = " + itemId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Uses the same size choice and media lookup as getIcons, but does not reset favourite.
     * Returns null when the table is empty.
     */
    public ArrayList<HomeScreenIconDto> getAllIcons(boolean forDetailPage) {
        int iconSize = AppUtils.getLargeIconSize(context);
        if (forDetailPage) {
            iconSize = AppUtils.getSmallIconSize(context);
        }
            final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            HomeScreenIconMediaStore medias = HomeScreenIconMediaStore.getInstance(context);
            ArrayList<HomeScreenIconDto> list = null;

            Cursor otherTypesCursor = null;
            Cursor type3Cursor = null;
            Cursor item34Cursor = null;
            Cursor mergeCursor = null;

            try {
                // The three queries split the table without overlap: types other than 3, type 3
                // without item 34, and item 34 of type 3. item_id is compared with the text '34'.
                otherTypesCursor = db.query("home_screen_icons", EffortProvider.HomeScreenIcons.BASE_PROJECTION, "type != 3", null, null, null, "type,display_order ASC");
                type3Cursor = db.query("home_screen_icons", EffortProvider.HomeScreenIcons.BASE_PROJECTION, "type = 3 AND item_id != '34'", null, null, null, "display_order ASC");
                item34Cursor = db.query("home_screen_icons", EffortProvider.HomeScreenIcons.BASE_PROJECTION, "type = 3 AND item_id = '34'", null, null, null, "display_order ASC");
                // Other types first, then type 3 icons, with item 34 placed last
                mergeCursor = new MergeCursor(new Cursor[]{otherTypesCursor, type3Cursor, item34Cursor});
                if (mergeCursor.getCount() > 0) {
                    list = new ArrayList<HomeScreenIconDto>(mergeCursor.getCount());
                }
                while (mergeCursor.moveToNext()) {
                    HomeScreenIconDto dto = new HomeScreenIconDto();
                    dto.fillFromCursor(mergeCursor);
                    dto.setLocalMediaPath(medias.getLocalMediaPath(dto.getItemId(), iconSize));
                    list.add(dto);
                }
            } finally {
                // Each cursor, including the three sources behind the merge cursor, is closed in
                // this finally block.
                if (mergeCursor != null) {
                    mergeCursor.close();
                }
                if (type3Cursor != null) {
                    type3Cursor.close();
                }
                if (item34Cursor != null) {
                    item34Cursor.close();
                }
                if (otherTypesCursor != null) {
                    otherTypesCursor.close();
                }
            }
            return list;
    }


    /**
     * Returns sub_menu_enabled as the stored string, or an empty string when the item has no row.
     */
    public String getSubMenuEnabled(long itemId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        try {
            cursor = db.query("home_screen_icons", new String[]{"sub_menu_enabled"}, "item_id = " + itemId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

}
