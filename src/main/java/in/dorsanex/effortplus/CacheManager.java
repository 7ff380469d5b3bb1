/*
 * Lazily creates one shared DatabaseWrapper per process and hands it out through a singleton. The
 * first context passed to getInstance is kept, and later contexts are ignored. getCache and
 * getCacheAlternate return the same wrapper and create it on first use. refreshCache returns that
 * wrapper with a transaction already begun.
 */
package in.dorsanex.effortplus;

import android.content.Context;

public class CacheManager {
    private static CacheManager instance;
    private Context appContext;
    private DatabaseWrapper cache;
    private CacheManager(Context appContext) {
        this.appContext = appContext;
    }

    public static CacheManager getInstance(Context appContext) {
        if (CacheManager.instance == null) {
            CacheManager.instance = new CacheManager(appContext);
        }
        return CacheManager.instance;
    }

    public DatabaseWrapper getCache() {
        if (this.cache != null) {
            return this.cache;
        }
        this.cache = new DatabaseWrapper(appContext, false);

        return this.cache;
    }

    public DatabaseWrapper getCacheAlternate() {
        if (this.cache != null) {
            return this.cache;
        }
        this.cache = new DatabaseWrapper(appContext, false);

        return this.cache;
    }

    public DatabaseWrapper refreshCache() {
        if (this.cache == null) {
            this.cache = new DatabaseWrapper(appContext, false);
        }
        this.cache.beginTransaction();
        return this.cache;
    }
}
