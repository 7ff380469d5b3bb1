/*
 * Stores quick link configuration parameters keyed by their server remote_id, through one shared
 * instance. save inserts when the model has no remote id or that id is not stored yet, and
 * otherwise overwrites the row with that remote id. deleteByQuickLinkId removes every parameter
 * that belongs to the given quick links.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.QuickLinkConfigParameters;

public class QuickLinkParameterDao {

    private static QuickLinkParameterDao instance;
    private Context context;

    private QuickLinkParameterDao(Context context) {
        this.context = context;
    }

    public static synchronized QuickLinkParameterDao getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkParameterDao(context);
        }
        return instance;
    }

    /**
     * The id returned by the insert is written back to the model as its local id. The update path
     * leaves the model's local id unchanged.
     */
    public synchronized void save(QuickLinkConfigParameters model) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        if (model.getRemoteId() == null || !exists(model.getRemoteId())) {
            long id = cache.insert("quick_links_configuration_parameters", null, model.toContentValues(null));
            model.setLocalId(Long.valueOf(id));
            return;
        }

        cache.update("quick_links_configuration_parameters", model.toContentValues(null), "remote_id = " + model.getRemoteId(), null);
    }

    /**
     * remoteQuickLinkIds is a comma-separated list spliced into IN(...); for example "4,5" deletes
     * the parameters of quick links 4 and 5. An empty or null string returns without touching the
     * table. Unlike save, this runs on getCache() and takes no lock.
     */
    public void deleteByQuickLinkId(String remoteQuickLinkIds) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        if (TextUtils.isEmpty(remoteQuickLinkIds)) {
            return;
        }
        cache.execSql("DELETE FROM quick_links_configuration_parameters WHERE "
                + "quick_link_id IN(" + remoteQuickLinkIds + " )");
    }

    /**
     * Counts rows with a matching non-null remote_id; COUNT always gives one row to read.
     */
    public boolean exists(long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(remote_id) AS count FROM "
                    + "quick_links_configuration_parameters WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
