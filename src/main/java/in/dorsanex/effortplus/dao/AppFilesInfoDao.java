/*
 * Stores rows of the app_files_info table in the local cache database through one shared instance.
 * deleteAll clears every row through CacheManager's cache handle, and save inserts one row per
 * call through the alternate handle.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AppFilesInfo;

public class AppFilesInfoDao {
	private static AppFilesInfoDao instance;
	private Context context;

	private AppFilesInfoDao(Context context) {
		this.context = context;
	}

	/**
	 * Creates the single instance on the first call and keeps that first context, so contexts
	 * passed on later calls are ignored.
	 */
	public static synchronized AppFilesInfoDao getInstance(Context context) {
		if (instance == null) {
			instance = new AppFilesInfoDao(context);
		}
		return instance;
	}
	public void deleteAll() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		String sql = "DELETE FROM app_files_info";
		db.execSql(sql);
	}
	public synchronized void save(AppFilesInfo appFilesInfo) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		db.insert("app_files_info", null, appFilesInfo.toContentValues(null));
	}

}
