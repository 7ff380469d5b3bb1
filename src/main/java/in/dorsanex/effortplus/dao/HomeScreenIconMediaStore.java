/*
 * Stores media records for home screen icons in home_screen_icon_medias and tracks their download
 * state. A row is pending while it has a media_id, no local_media_path, download_requested set to
 * the text 'true', and fewer than 5 recorded failures. incrementFailureCount moves a row toward
 * that limit, and a stored local path takes it out. HomeScreenIconStore calls getLocalMediaPath to
 * find the file for an icon width.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.HomeScreenIconMediasDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenIconMediaStore {

    private static HomeScreenIconMediaStore instance = null;

    private Context context;

    private HomeScreenIconMediaStore(Context context) {
        this.context = context;
    }

    public static synchronized HomeScreenIconMediaStore getInstance(Context context) {
        if (instance == null) {
            instance = new HomeScreenIconMediaStore(context);
        }
        return instance;
    }

    /**
     * Returns the first row for the item, or null when none exists; homeItemId is quoted as a text
     * value in the filter.
     */
    public HomeScreenIconMediasDto getByHomeItemId(String homeItemId) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HomeScreenIconMediasDto iconMedia = null;
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMedias.BASE_PROJECTION, "home_item_id = '" + homeItemId + "'", null, null, null, null);
            if (cursor.moveToNext()) {
                iconMedia = new HomeScreenIconMediasDto();
                iconMedia.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return iconMedia;
    }

    /**
     * Only rows that have a local path and a width equal to iconSize qualify, so asking for a size
     * that was never downloaded gives null even if another size exists.
     */
    public String getLocalMediaPath(String homeItemId, int iconSize) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String path = null;
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icon_medias", new String[]{"local_media_path"}, "home_item_id = '" + homeItemId + "' AND local_media_path IS NOT NULL AND width = " + iconSize, null, null, null, null);
            if (cursor.moveToNext()) {
                path = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public void clear() {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("home_screen_icon_medias", null, null);

        // Runs after the rows have been deleted.
        AppUtils.onHomeScreenIconMediasCleared(context);
    }

    public synchronized void save(HomeScreenIconMediasDto dto) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        final ContentValues values = dto.toContentValues(null);
        // The check below treats a result of -1 as an insert skipped because of a constraint
        // conflict.
        final long id = db.insertWithConflict("home_screen_icon_medias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Insert was ignored or produced a different row id: update the existing row instead
        if (id == -1 || dto.getId() != null && !AppUtils.areEqual(dto.getId(), id)) {
            // For example, a dto with id 7 whose insert was ignored has row 7 overwritten with
            // these values.
            db.update("home_screen_icon_medias", values, BaseColumns._ID + " = " + dto.getId(), null);
        }
    }

    /**
     * Adds one to the failure count of the row that matches both ids. A row at 4 reaches 5 after
     * one more call and then drops out of getPendingDownloads and hasPendingDownloads.
     */
    public void incrementFailureCount(Long iconId, Long mediaId) {
        CacheManager.getInstance(context).getCacheAlternate().execSql("UPDATE home_screen_icon_medias SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = " + iconId + " AND media_id = " + mediaId);
    }

    /**
     * Returns null rather than an empty list when nothing is pending, so callers must check for
     * null.
     */
    public List<HomeScreenIconMediasDto> getPendingDownloads() {
            final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            List<HomeScreenIconMediasDto> dtoList = null;
            Cursor cursor = null;
            try {
                cursor = db.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMedias.BASE_PROJECTION, "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5", null, null, null, null);
                // The list exists only when rows exist, and the loop adds nothing otherwise, so it
                // never touches a null list.
                if (cursor.getCount() > 0) {
                    dtoList = new ArrayList<HomeScreenIconMediasDto>(cursor.getCount());
                }
                while (cursor.moveToNext()) {
                    HomeScreenIconMediasDto dto = new HomeScreenIconMediasDto();
                    dto.fillFromCursor(cursor);
                    dtoList.add(dto);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return dtoList;
    }

    /**
     * Writes only transfer_percentage and leaves every other column of the row as stored.
     */
    public synchronized void updateTransferPercentage(HomeScreenIconMediasDto homeScreenIconMedia) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "transfer_percentage", homeScreenIconMedia.getTransferPercentage());
        db.update("home_screen_icon_medias", values, BaseColumns._ID + " = " + homeScreenIconMedia.getId(), null);
    }

    /**
     * Uses the same filter as getPendingDownloads but reads only _id and counts the rows; it
     * reaches the cache through the Context passed in, not the stored one.
     */
    public boolean hasPendingDownloads(Context context) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icon_medias", new String[]{BaseColumns._ID}, "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true' AND media_download_failure_count < 5", null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rows that have both a media_id and a local file; like getPendingDownloads, it returns null
     * rather than an empty list when none match.
     */
    public List<HomeScreenIconMediasDto> getDownloaded() {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<HomeScreenIconMediasDto> dtoList = null;
        Cursor cursor = null;
        try {
            cursor = db.query("home_screen_icon_medias", EffortProvider.HomeScreenIconMedias.BASE_PROJECTION, "local_media_path IS NOT NULL AND media_id IS NOT NULL", null, null, null, null);
            if (cursor.getCount() > 0) {
                dtoList = new ArrayList<HomeScreenIconMediasDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                HomeScreenIconMediasDto dto = new HomeScreenIconMediasDto();
                dto.fillFromCursor(cursor);
                dtoList.add(dto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dtoList;
    }

    /**
     * First pending row in query order, or null when the pending list is null or empty.
     */
    public HomeScreenIconMediasDto getFirstPendingDownload() {
        List<HomeScreenIconMediasDto> dtoList = getPendingDownloads();
        if (dtoList != null) {
            if (dtoList.size() > 0) {
                return dtoList.get(0);
            }
            return null;
        } else {
            return null;
        }
    }
}
