/*
 * Reads and writes quick-link configuration rows, and their parameter rows, in the local database
 * reached through CacheManager. A single instance, bound to the first Context passed in, serves
 * every caller. Reads use getCache(), while saveConfiguration writes through getCacheAlternate().
 * Every read except existsQuickLink keeps only rows whose deleted column is 'false'. Rows are told
 * apart by source_type: 1 ties a link to a source id, 2 marks assigned links, and -1 or NULL marks
 * the general list that getAllConfigurations returns with a local image path taken from
 * QuickLinkMediaDao.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.model.QuickLinkConfigParameters;
import in.dorsanex.effortplus.model.QuickLinkConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkConfigDao {

    /**
     * Context kept for the life of the singleton and used to reach CacheManager and the media DAO
     * on each call.
     */
    private Context context;
    private static QuickLinkConfigDao instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private QuickLinkConfigDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and reuse the first one. The null check is
     * synchronized.
     */
    public static synchronized QuickLinkConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkConfigDao(context);
        }
        return instance;
    }

    /**
     * Looks up the quick link bound to one source (source_type 1) in one app. Returns null when no
     * row matches or when the first matching row has a NULL id.
     */
    public Long getQuickLinkIdForSource(long srcId, long appId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            String query = "SELECT quick_link_id FROM "
                    + "quick_links_configurations WHERE "
                    + "deleted = 'false' AND "
                    + "app_id = " + appId + " AND "
                    + "source_type = 1 AND "
                    + "source_id = " + srcId;
            cursor = db.rawQuery(query, null);
            // Only the first row is read, and there is no ORDER BY, so if several links share a
            // source the choice among them is left to the database.
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an empty string, not null, both when no row matches and when the URL column is NULL,
     * so callers cannot tell these cases apart.
     */
    public String getQuickLinkUrl(long quickLinkId,Long appId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {

            String query = "SELECT quick_link_url FROM "
                    + "quick_links_configurations WHERE "
                    + "deleted = 'false' AND "
                    + "app_id = " + appId + " AND "
                    + "quick_link_id = " + quickLinkId;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Builds the general quick-link list (source_type -1 or NULL) for one app. Each entry gets the
     * local image path stored for the icon width chosen here.
     */
    public ArrayList<QuickLinkConfiguration> getAllConfigurations(boolean downloadOriginalImage,Long appId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QuickLinkMediaDao dao = QuickLinkMediaDao.getInstance(context);
        // The small icon width is the default. downloadOriginalImage switches to the large width,
        // and that width must equal the image_width stored with the media row, or the path lookup
        // finds nothing.
        int width=AppUtils.getSmallIconSize(context);
        ArrayList<QuickLinkConfiguration> quickLinkConfiguration = null;
        if (downloadOriginalImage) {
            width = AppUtils.getLargeIconSize(context);
        }

        try {
            cursor = db.query("quick_links_configurations",
                    EffortProvider.QuickLinkConfigurationsColumns.ALL_COLUMNS, "deleted ='false' AND ("
                            + "source_type = -1 OR "
                            + "source_type IS NULL ) AND "
                            + "app_id = " + appId,
                    null, null, null, null);
            // The list is created only when rows exist, so this method returns null rather than an
            // empty list when the app has no general links.
            if (cursor.getCount() > 0) {
                quickLinkConfiguration = new ArrayList<QuickLinkConfiguration>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                QuickLinkConfiguration config = new QuickLinkConfiguration();
                config.loadFromCursor(cursor);
                // Runs one extra query per row. The path stays null when no downloaded media of
                // this width exists for the link.
                String localMediaPath= dao.getLocalMediaPath(config.getQuickLinkId(),width);
                config.setLocalMediaPath(localMediaPath);
                quickLinkConfiguration.add(config);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quickLinkConfiguration;
    }

    /**
     * Loads the non-deleted parameter rows of one link. The query does not filter by app, and an
     * empty list comes back when there are none.
     */
    public List<QuickLinkConfigParameters> getConfigurationParameters(Long quickLinkId) {
        List<QuickLinkConfigParameters> parameters = new ArrayList<QuickLinkConfigParameters>();
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("quick_links_configuration_parameters",
                    EffortProvider.QuickLinkConfigParametersColumns.ALL_COLUMNS,
                    "deleted = 'false' AND "
                            + "quick_link_id = " + quickLinkId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                QuickLinkConfigParameters parameter = new QuickLinkConfigParameters();
                parameter.loadFromCursor(cursor);
                parameters.add(parameter);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return parameters;
    }

    /**
     * Upserts by server id. When the config has no quick link id it is inserted. When a row with
     * that id exists, every row with that id is overwritten. Otherwise a new row is inserted and
     * its row id is stored on the config.
     */
    public synchronized void saveConfiguration(QuickLinkConfiguration config) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        if (config.getQuickLinkId() == null) {
            long id = db.insert("quick_links_configurations",
                    null, config.toContentValues(null));
            config.setLocalId(id);
            return;
        }

        // existsQuickLink also counts deleted rows and rows of other apps. An id already present
        // as deleted, for example id 42 with deleted 'true', is therefore updated in place rather
        // than inserted again.
        if (existsQuickLink(config.getQuickLinkId())) {
            ContentValues values = config.toContentValues(null);
            db.update("quick_links_configurations", values,
                    "quick_link_id = " + config.getQuickLinkId(),
                    null);
            return;
        }
        long id = db.insert("quick_links_configurations", null,
                config.toContentValues(null));
        config.setLocalId(id);
    }

    /**
     * Counts rows with the id, whatever their deleted flag or app. COUNT always yields exactly one
     * row, so the cursor read below does not need a check.
     */
    public boolean existsQuickLink(long quickLinkId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String sql = "SELECT COUNT(quick_link_id) AS count FROM "
                + "quick_links_configurations WHERE "
                + "quick_link_id = " + quickLinkId;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0) {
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
     * Returns one assigned link (source_type 2) for the app and id, or null when it is missing,
     * deleted, or of another source type.
     */
    public QuickLinkConfiguration getConfigurationForQuickLink(long quickLinkId, long appId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QuickLinkConfiguration config = null;
        try {
            cursor = db.query("quick_links_configurations",
                    EffortProvider.QuickLinkConfigurationsColumns.ALL_COLUMNS,
                    "deleted = 'false' AND "
                            + "app_id = " + appId + " AND "
                            + "quick_link_id = " + quickLinkId
                            + " AND source_type = 2", null, null, null, null);
            if (cursor.moveToNext()) {
                config = new QuickLinkConfiguration();
                config.loadFromCursor(cursor);
                return config;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns every non-deleted link of source_type 1 for the source in this app. The list is
     * empty, not null, when none match.
     */
    public List<QuickLinkConfiguration> getConfigurationsBySource(long sourceId,Long appId) {
        List<QuickLinkConfiguration> configs = new ArrayList<QuickLinkConfiguration>();
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("quick_links_configurations",
                    EffortProvider.QuickLinkConfigurationsColumns.ALL_COLUMNS, "deleted = 'false' AND "
                            + "app_id = " + appId + " AND "
                            + "source_type = 1 AND "
                            + "source_id = " + sourceId,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                QuickLinkConfiguration config = new QuickLinkConfiguration();
                config.loadFromCursor(cursor);
                configs.add(config);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return configs;
    }

    /**
     * Lists the links assigned to the app (source_type 2). The list is empty when there are none.
     */
    public List<QuickLinkConfiguration> getAssignedConfigurations(Long appId) {
        List<QuickLinkConfiguration> configs = new ArrayList<QuickLinkConfiguration>();
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("quick_links_configurations",
                    EffortProvider.QuickLinkConfigurationsColumns.ALL_COLUMNS, "deleted = 'false' AND "
                            + "app_id = " + appId + " AND "
                            + "source_type = 2", null, null, null, null);

            while (cursor.moveToNext()) {
                QuickLinkConfiguration config = new QuickLinkConfiguration();
                config.loadFromCursor(cursor);
                configs.add(config);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return configs;
    }

    /**
     * As with the URL lookup, a missing row and a NULL name both give an empty string.
     */
    public String getQuickLinkName(long quickLinkId,Long appId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            String query = "SELECT quick_link_name"
                    + " FROM quick_links_configurations WHERE "+
                    "deleted = 'false' AND "
                            + "app_id = " + appId + " AND "
                            + "quick_link_id = " + quickLinkId;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
    /**
     * Removes every configuration row whose app_id differs from the given one, deleted or not. A
     * null app id returns before any statement runs, so nothing is removed.
     */
    public void deleteConfigurationsExceptApp(Long appId){
        DatabaseWrapper db= CacheManager.getInstance(context).getCache();
        if(appId==null)
            return;
        String sql= "DELETE FROM quick_links_configurations WHERE "+
                "app_id NOT IN("+ appId + " )";
        db.execSql(sql);

    }
}
