/*
 * Stores and queries article rows in the local articles table through one shared instance. Reads
 * go through the cache's getCache() handle and writes through getCacheAlternate(), and most
 * writers are synchronized on the instance. Articles form a tree through parent_id, and the root
 * is the row with no parent that is not deleted. Boolean columns hold the strings 'true' and
 * 'false'. The same table serves as a media download queue: a row is pending while it has a
 * media_id, no local_media_path, download_requested 'true' and fewer than five recorded failures.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleDao {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ArticleDao instance;
	/**
	 * Used on every call to reach the CacheManager and its database handles.
	 */
	private Context context;

	private ArticleDao(Context context) {
		this.context = context;
	}

	/**
	 * This is thread-safe, and the first context passed is kept while later ones are ignored.
	 */
	public static synchronized ArticleDao getInstance(Context context) {
		if (instance == null) {
			instance = new ArticleDao(context);
		}
		return instance;
	}

	/**
	 * Decides whether save should give the article a fresh local modification time. A missing
	 * before counts as a change. Otherwise only the remote modification time and the title are
	 * compared, so a change to any other field keeps the stored time. save passes the incoming
	 * model as before and the stored row as after.
	 */
	private boolean isDifferent(Article before, Article after) {
		if (before == null && after == null) {
			return false;
		}
		if (before == null) {
			return true;
		}
		if (!AppUtils.areEqual(before.getRemoteModificationTime(), after.getRemoteModificationTime())) {
			return true;
		}
		if (!TextUtils.equals(before.getTitle(), after.getTitle())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns ids in ascending order, or null rather than an empty list when the table is empty.
	 * The list is created only when the count is positive, and the loop runs only in that case.
	 */
	public List<Long> getAllIds() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		List<Long> ids = null;
		Cursor cursor = null;
		try {
			cursor = cache.query("articles", new String[] { BaseColumns._ID }, BaseColumns._ID
					+ " IS NOT NULL", null, null, null, BaseColumns._ID);
			if (cursor.getCount() > 0) {
				ids = new ArrayList<Long>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Returns null when no row has the id, otherwise the first matching row.
	 */
	public Article findById(long id) {
		Article article = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("articles", EffortProvider.ArticleColumns.ALL_COLUMNS, "_id = " + id, null,
					null, null, null);
			if (cursor.moveToNext()) {
				article = new Article();
				article.fillFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return article;
	}

	/**
	 * Stamps the model with one current time as both creation and modification time before
	 * inserting, and lets the insert ignore a conflict.
	 */
	public synchronized void save(Article model) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		Date currentDate = new Date();
		model.setLocalCreationTime(currentDate);
		model.setLocalModificationTime(currentDate);
		long id = cache.insertWithConflict("articles", null, model.toContentValues(null),
				SQLiteDatabase.CONFLICT_IGNORE);
		// the insert was ignored or got another id: update the existing row instead
		if (id == -1 || model.getArticleId() != null && !AppUtils.areEqual(model.getArticleId(), id)) {
			// Updates only when the model carries an id that is already stored; a model with a
			// null id whose insert was ignored is not written at all.
			if (model.getArticleId() != null && exists(model.getArticleId())) {
				Article existingModel = findById(model.getArticleId());
				// For example, re-saving an article with the same title and remote time keeps the
				// stored local_modification_time, so countModifiedSince does not count it. The
				// stored creation time is always kept, so a re-save never moves it.
				boolean updateModificationTime = isDifferent(model, existingModel);
				model.setLocalModificationTime(updateModificationTime ? new Date() : existingModel
						.getLocalModificationTime());
				model.setLocalCreationTime(existingModel.getLocalCreationTime());
				cache.update("articles", model.toContentValues(null), "_id = "
						+ model.getArticleId(), null);
			}
		}
	}

	/**
	 * Removes every article, the root included.
	 */
	public synchronized void deleteAll() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		cache.delete("articles", null, null);
	}

	/**
	 * articleIds is spliced in as a comma-separated list such as "3,7,9". Rows without a parent
	 * are kept whatever the list holds, so the root survives.
	 */
	public synchronized void deleteExcept(String articleIds) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		cache.delete("articles", "_id NOT IN (" + articleIds + ")" + " AND "
				+ "parent_id IS NOT NULL", null);
	}

	/**
	 * COUNT always yields one row, so the result of moveToNext needs no check.
	 */
	public boolean exists(long articleId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM articles WHERE _id = " + articleId, null);
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null, not an empty list, when nothing is pending. The limit works like this: an
	 * article with 4 failures is still offered, and after a fifth increment it drops out until
	 * resetDownloadFailures sets the count back to 0.
	 */
	public List<Article> findPendingDownloads() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		List<Article> articles = null;
		Cursor cursor = null;
		try {
			String selection = "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true'"
					+ " AND media_download_failure_count < 5";
			cursor = cache.query("articles", EffortProvider.ArticleColumns.ALL_COLUMNS, selection, null, null, null,
					null);
			if (cursor.getCount() > 0) {
				articles = new ArrayList<Article>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				Article article = new Article();
				article.fillFromCursor(cursor);
				articles.add(article);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return articles;
	}

	/**
	 * Picks the earliest remote_creation_time among articles not got via search, and returns null
	 * when there are none.
	 */
	public Long getOldestNonSearchId() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT _id FROM articles WHERE got_via_search = 'false'"
					+ " ORDER BY remote_creation_time LIMIT 1", null);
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
	 * A NULL deleted value fails the != test in SQL, so such rows are not counted.
	 */
	public int countNotDeleted() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id) FROM articles WHERE deleted != 'true'", null);
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts non-root, non-deleted articles that already existed at the date but were changed
	 * after it; rows created after the date are left to countCreatedSince. The bound values are
	 * text, so they only compare correctly with stored times in the same DateUtils2 format.
	 */
	public int countModifiedSince(Date date) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		String dateString = DateUtils2.formatDate(date);
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id) FROM articles WHERE parent_id IS NOT NULL AND deleted != 'true'"
					+ " AND local_creation_time <= ? AND local_modification_time > ?",
					new String[] { dateString, dateString });
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts non-root, non-deleted articles whose local creation time is after the formatted date.
	 */
	public int countCreatedSince(Date date) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		String dateString = DateUtils2.formatDate(date);
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id) FROM articles WHERE parent_id IS NOT NULL AND deleted != 'true'"
					+ " AND local_creation_time > ?", new String[] { dateString });
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns 0 when no row has the id. A root's NULL parent_id is also read as 0 by getLong on
	 * Android cursors.
	 */
	public Long getParentId(Long articleId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT parent_id FROM articles WHERE _id = " + articleId, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0l;
	}

	/**
	 * Unlike countNotDeleted, this needs deleted to be exactly 'false'. Returns 0 when no such
	 * root exists.
	 */
	public Long getRootId() {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT _id FROM articles WHERE parent_id IS NULL AND deleted = 'false'", null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0l;
	}

	/**
	 * Returns the stored text unchanged, or null when no row has the id.
	 */
	public String getRemoteCreationTime(Long articleId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT remote_creation_time FROM articles WHERE _id = " + articleId, null);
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

    public synchronized void deleteById(long articleId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        cache.delete("articles", "_id = " + articleId, null);
    }

    /**
     * Writes only transfer_percentage, so unlike save it leaves the local times untouched.
     */
    public synchronized void updateTransferPercentage(Article article) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        AppUtils.putValue(contentValues, "transfer_percentage", article.getTransferPercentage());
        cache.update("articles", contentValues, BaseColumns._ID + " = " + article.getArticleId(), null);
    }

	/**
	 * Increments in SQL, so no prior read is needed. Matching media_id as well means a failure
	 * reported for media the article no longer holds changes nothing.
	 */
	public void incrementDownloadFailures(Long articleId, Long mediaId) {
		CacheManager.getInstance(context).getCacheAlternate().execSql(
				"UPDATE articles SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = "
						+ articleId + " AND media_id = " + mediaId);
	}

	/** The user asks again for a download that was given up: its failures are counted afresh. */
	public synchronized void resetDownloadFailures(Long articleId) {
		// Setting 0 brings the article back under the limit of 5 used by findPendingDownloads and
		// hasPendingDownload.
		ContentValues contentValues = new ContentValues();
		contentValues.put("media_download_failure_count", 0);
		CacheManager.getInstance(context).getCacheAlternate().update("articles", contentValues, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(articleId) });
	}

	/**
	 * Only rows with is_secured 'false' count, so a path used by secured articles alone gives
	 * false. String.valueOf turns a null path into the text "null".
	 */
	public boolean existsWithLocalMediaPath(String localMediaPath) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM articles WHERE local_media_path = ?"
					+ " AND is_secured = 'false'", new String[] { String.valueOf(localMediaPath) });
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Applies the pending filter of findPendingDownloads and narrows it to one article when
	 * articleId is given; a null articleId asks whether any download is pending. The cache is
	 * reached through the passed context.
	 */
	public boolean hasPendingDownload(Context context, Long articleId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			String selection = "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true'"
					+ (articleId == null ? "" : " AND " + BaseColumns._ID + " = " + articleId) + " AND "
					+ "media_download_failure_count" + " < " + 5;
			cursor = cache.query("articles", new String[] { BaseColumns._ID }, selection, null, null, null,
					null);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The query has no ORDER BY, so the first pending row comes in the table's natural order.
	 * Returns null when nothing is pending.
	 */
	public Article getNextPendingDownload() {
		List<Article> pendingDownloads = findPendingDownloads();
		if (pendingDownloads == null) {
			return null;
		}
		if (pendingDownloads.size() <= 0) {
			return null;
		}
		if (pendingDownloads.size() > 0) {
			return pendingDownloads.get(0);
		}
		return null;
	}
}
