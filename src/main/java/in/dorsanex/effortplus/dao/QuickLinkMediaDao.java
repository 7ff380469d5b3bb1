/*
 * Tracks the downloaded images of quick links in the quick_links_compressed_medias table, with one
 * singleton bound to the first Context passed in. A download worker can take the next row that
 * still needs fetching, report its progress, count failures, and save the local path once the file
 * is stored. QuickLinkConfigDao reads getLocalMediaPath to attach icons. A row counts as pending
 * while its local path is NULL, a media id is set, a download is requested, and it has failed
 * fewer than 5 times. Writes go through getCacheAlternate(). Reads and the delete use getCache().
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
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkMediaDao {

    private Context context;
    private static QuickLinkMediaDao instance;

    private QuickLinkMediaDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context argument and
     * reuse the first one. The null check is synchronized.
     */
    public static synchronized QuickLinkMediaDao getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkMediaDao(context);
        }
        return instance;
    }

    /**
     * Binds the id as a query argument and returns the first matching row, whichever width it has,
     * or null when there is none.
     */
    public QuickLinksCompressedMedia getMediaByQuickLinkId(String quickLinkId) {
        Cursor cursor = null;

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QuickLinksCompressedMedia media = null;
        try {
        cursor = db.query("quick_links_compressed_medias", EffortProvider.QuickLinksCompressedMediaColumns.ALL_COLUMNS,
                "quick_link_id = ?", new String[] { quickLinkId }, null, null,
                null);
            if (cursor.moveToNext()) {
                media = new QuickLinksCompressedMedia();
                media.loadFromCursor(cursor);
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return media;
    }

    /**
     * Returns the stored file path for one link at exactly this image width. It is null when the
     * image is not downloaded yet or was stored at another width.
     */
    public String getLocalMediaPath(long quickLinkId,int width) {
        Cursor cursor = null;

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String localMediaPath = null;
        try {
            cursor = db.query("quick_links_compressed_medias",
                    new String[]{"local_media_path"},
                    "quick_link_id = '" + quickLinkId+"' AND local_media_path IS NOT NULL AND image_width = "+width
                    , null, null, null,
                    null);
            if (cursor.moveToNext()) {
                localMediaPath= cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localMediaPath;
    }

    /**
     * Uses the same filter as hasPendingDownloads. Rows reach the failure limit when
     * incrementDownloadFailureCount raises the count from 4 to 5, and they then drop out of this
     * list.
     */
    public List<QuickLinksCompressedMedia> getPendingDownloads() {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<QuickLinksCompressedMedia> medias = null;
        try {
            cursor = db.query("quick_links_compressed_medias", EffortProvider.QuickLinksCompressedMediaColumns.ALL_COLUMNS,
                    "local_media_path IS NULL AND "
                            + "media_id IS NOT NULL AND "
                            + "download_requested = 'true' AND "
                            + "media_download_failure_count < 5", null, null, null, null);

            // The list is created only when rows match, so no pending rows gives null, not an
            // empty list.
            if (cursor.getCount() > 0) {
                medias = new ArrayList<QuickLinksCompressedMedia>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                QuickLinksCompressedMedia media = new QuickLinksCompressedMedia();
                media.loadFromCursor(cursor);
                medias.add(media);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return medias;
    }

    /**
     * Lists the downloaded media (path and media id both set) of one app. It returns null when
     * there are none.
     */
    public List<QuickLinksCompressedMedia> getMediasByAppId(Long appId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        ArrayList<QuickLinksCompressedMedia> medias = null;
        Cursor cursor = null;
        try {
            cursor = db.query("quick_links_compressed_medias",
                    EffortProvider.QuickLinksCompressedMediaColumns.ALL_COLUMNS,
                    "app_id = " + appId + " AND "
                            + "local_media_path IS NOT NULL AND "
                            + "media_id IS NOT NULL",
                    null, null, null, null);

            if (cursor.getCount() > 0) {
                medias = new ArrayList<QuickLinksCompressedMedia>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                QuickLinksCompressedMedia media = new QuickLinksCompressedMedia();
                media.loadFromCursor(cursor);
                medias.add(media);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return medias;
    }

    /**
     * Inserts the row, ignoring a constraint conflict, and otherwise overwrites the row whose _id
     * equals the media's local id.
     */
    public synchronized void saveMedia(QuickLinksCompressedMedia media) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = media.toContentValues(null);
        long id = db.insertWithConflict("quick_links_compressed_medias", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // insert was ignored or produced a different row: update the existing row instead
        if (id == -1 || (media.getLocalId() != null && !AppUtils.areEqual(media.getLocalId(), id))) {
            db.update("quick_links_compressed_medias", values,
                    "_id = " + media.getLocalId(), null);
        }
    }

    /**
     * Both ids must match, so a row whose media id has changed since it was read is not counted.
     */
    public void incrementDownloadFailureCount(Long localId, Long mediaId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String sql = "UPDATE quick_links_compressed_medias SET "
                + "media_download_failure_count = "
                + "media_download_failure_count + 1" + " WHERE "
                + "_id = " + localId + " AND "
                + "media_id = " + mediaId;
        db.execSql(sql);
    }

    /**
     * Takes the first pending row in cursor order, with no ORDER BY, and returns null when nothing
     * is pending.
     */
    public QuickLinksCompressedMedia getNextPendingDownload() {
        List<QuickLinksCompressedMedia> medias = getPendingDownloads();
        if (medias == null)
            return null;
        if (medias.size() <= 0)
            return null;

        if (medias.size() > 0) {
            return medias.get(0);
        }

        return null;
    }

    /**
     * Writes only the percentage, and writes it to every row of the link, so all widths of one
     * link show the same progress.
     */
    public synchronized void updateTransferPercentage(QuickLinksCompressedMedia media) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "transfer_percentage",
                media.getTransferPercentage());

        db.update("quick_links_compressed_medias", values,
                "quick_link_id = ?", new String[] { String.valueOf(media.getQuickLinkId()) });
    }

    /**
     * Deletes the media rows of the comma-separated ids, for example "'12', 15" becomes
     * quick_link_id IN(?,? ) bound to 12 and 15. Null or empty input returns without deleting.
     */
    public void deleteByQuickLinkIds(String quickLinkIds){
        DatabaseWrapper db= CacheManager.getInstance(context).getCache();
        if(TextUtils.isEmpty(quickLinkIds))
            return;
        String[] ids = splitIdList(quickLinkIds);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        db.delete("quick_links_compressed_medias",
                "quick_link_id IN(" + placeholders + " )", ids);

    }

    /**
     * Splits on commas, trims each part, and removes one pair of surrounding single quotes. For
     * example "'7' ,8" gives 7 and 8. A lone quote is kept as it is, because it is shorter than 2
     * characters.
     */
    private static String[] splitIdList(String ids) {
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1);
            }
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Uses the context passed in here rather than the stored field, and reads only _id because
     * just the row count matters.
     */
    public boolean hasPendingDownloads(Context context) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;

        try {
            cursor = db.query("quick_links_compressed_medias",
                    new String[] { "_id" },
                    "local_media_path IS NULL AND "
                            + "media_id IS NOT NULL AND "
                            + "download_requested = 'true' AND "
                            + "media_download_failure_count < 5", null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
