/*
 * Keeps the rows of the form_files table, which tie a media attachment to a form (local_form_id)
 * and a field spec, and tracks each attachment's transfer state. Reads go through
 * CacheManager.getCache() and most writes through getCacheAlternate(); the methods that take a
 * DatabaseWrapper use the one passed in. Pending uploads and downloads are chosen by
 * buildFormFileQuery, which joins forms so that rows of cancelled forms drop out. Text columns
 * hold the flags as 'true' or 'false', and the SQL here compares against those literals.
 * saveFormFile is the single insert-or-update path, and syncFormFiles uses it to re-link a form's
 * files.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormFileDao {

	/**
	 * Lazily created singleton shared by every caller; access goes through the synchronized
	 * getInstance.
	 */
	private static FormFileDao instance;
	private Context context;

	private FormFileDao(final Context context) {
		super();
		this.context = context;
	}

	/**
	 * The context passed on the first call is the one kept; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized FormFileDao getInstance(final Context context) {
		if (instance == null) {
			instance = new FormFileDao(context);
		}
		return instance;
	}

	/**
	 * Turns fieldSpecId into its unique-id text through FieldSpecStore.getSpecText, then matches
	 * the row on field_spec_unique_id and local_form_id, not on the field_spec_id column. Returns
	 * null when nothing matches.
	 */
	public MediaAttachment getFormFileByFieldSpec(final long fieldSpecId,
                                                  final long formId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		MediaAttachment formFile;
		try {
			String fieldSpecUniqueId = FieldSpecStore.getInstance(context)
					.getSpecText(fieldSpecId);
			c = cache.query("form_files", EffortProvider.FormFiles.ALL_COLUMNS,
					"field_spec_unique_id = ? AND " + "form_files.local_form_id = "
							+ formId, new String[] { String.valueOf(fieldSpecUniqueId) },
					null, null, null);
			// Only the first matching row is read; any further rows for the same field and form
			// are ignored.
			if (!c.moveToNext()) {
				return null;
			} else {
				formFile = new MediaAttachment();
				formFile.readFromCursor(c, context);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return formFile;
	}

	/**
	 * Same lookup as getFormFileByFieldSpec, but the caller already has the unique id, so there is
	 * no FieldSpecStore call.
	 */
	public MediaAttachment getFormFileByUniqueId(String fieldSpecUniqueId,
			Long formId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		MediaAttachment formFile;
		try {
			c = cache.query(
					"form_files",
					EffortProvider.FormFiles.ALL_COLUMNS,
					"field_spec_unique_id = ? AND " + "form_files.local_form_id = "
							+ formId, new String[] { String.valueOf(fieldSpecUniqueId) },
					null, null, null);
			if (!c.moveToNext()) {
				return null;
			} else {
				formFile = new MediaAttachment();
				formFile.readFromCursor(c, context);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return formFile;
	}

	/**
	 * Returns the row with this _id, or null when there is none.
	 */
	public MediaAttachment getFormFileById(long id) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		MediaAttachment formFile;
		try {
			c = cache.query("form_files", EffortProvider.FormFiles.ALL_COLUMNS, "_id = " + id,
					null, null, null, null);
			if (!c.moveToNext()) {
				return null;
			} else {
				formFile = new MediaAttachment();
				formFile.readFromCursor(c, context);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return formFile;
	}

	/**
	 * Returns the first row carrying this server media id, or null.
	 */
	public MediaAttachment getFormFileByMediaId(long mediaId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		MediaAttachment formFile;
		try {
			c = cache.query("form_files", EffortProvider.FormFiles.ALL_COLUMNS, "media_id = "
					+ mediaId, null, null, null, null);
			if (!c.moveToNext()) {
				return null;
			} else {
				formFile = new MediaAttachment();
				formFile.readFromCursor(c, context);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return formFile;
	}

	/**
	 * Files that have a media id but no local copy and that the user asked to download. For
	 * example, a row whose media_download_failure_count has been raised to 5 by
	 * incrementDownloadFailureCount fails the last filter and is not offered again.
	 */
	private Cursor queryPendingDownloads(final Long localFormId) {
		String selection = "local_media_path IS NULL AND media_id IS NOT NULL AND download_requested = 'true'";
		if (localFormId != null) {
			selection += " AND form_files.local_form_id = " + localFormId;
		}
		// Retry up to 5 times
		selection += " AND media_download_failure_count < 5";
		return buildFormFileQuery(selection, null, "form_files._id");
	}
	
	/**
	 * Returns null rather than an empty list when nothing is pending, so callers must check for
	 * null.
	 */
	public List<MediaAttachment> getPendingDownloads() {
		Cursor cursor = null;
		List<MediaAttachment> mediaAttachmentsList = null;
		try {
			cursor = queryPendingDownloads(null);
			if (cursor.getCount() > 0) {
				mediaAttachmentsList = new ArrayList<MediaAttachment>(
						cursor.getCount());
			}
			while (cursor.moveToNext()) {
				MediaAttachment mediaAttachment = new MediaAttachment();
				mediaAttachment.readFromCursor(cursor, context);
				mediaAttachmentsList.add(mediaAttachment);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaAttachmentsList;
	}

	/**
	 * Files saved locally, not yet uploaded (media_id IS NULL) and finalized with the text 'true'.
	 */
	private Cursor queryPendingUploads(final Long localFormId, boolean force) {
		String selection = "local_media_path IS NOT NULL AND media_id IS NULL AND file_edit_finalized = 'true'";
		if (localFormId != null) {
			selection += " AND form_files.local_form_id = " + localFormId;
		}
		// Unless forced, large files wait for an explicit upload request
		if(!force){
			// The limit is 512 × 1024. A file at or above it qualifies only when upload_requested
			// is 'true', or when force drops this filter.
			selection += " AND (file_size < 524288 OR upload_requested = 'true')";
		}
		// Highest upload_priority goes first, with ties in insertion order. getFirstPendingUpload
		// depends on this order.
		return buildFormFileQuery(selection, null,
				"upload_priority DESC, form_files._id");
	}

	/**
	 * Same as queryPendingUploads, but for files whose edit is not finalized, where the flag is
	 * 'false' or NULL.
	 */
	private Cursor queryFormByUnfinalizedUploads(final Long localFormId, boolean force) {
		String selection = "local_media_path IS NOT NULL AND media_id IS NULL AND (file_edit_finalized = 'false' OR file_edit_finalized IS NULL)";
		if (localFormId != null) {
			selection += " AND local_form_id = " + localFormId;
		}
		// Unless forced, large files wait for an explicit upload request
		if(!force){
			selection += " AND (file_size < 524288 OR upload_requested = 'true')";
		}
		return buildFormFileQuery(selection, null,
				"upload_priority DESC, form_files._id");
	}

	/**
	 * Returns null when no row qualifies; the order is the one set by queryPendingUploads.
	 */
	public List<MediaAttachment> getPendingUploads(boolean force) {
		Cursor cursor = null;
		List<MediaAttachment> mediaAttachmentsList = null;
		try {
			cursor = queryPendingUploads(null,force);
			if (cursor.getCount() > 0) {
				mediaAttachmentsList = new ArrayList<MediaAttachment>(
						cursor.getCount());
			}
			while (cursor.moveToNext()) {
				MediaAttachment mediaAttachment = new MediaAttachment();
				mediaAttachment.readFromCursor(cursor, context);
				mediaAttachmentsList.add(mediaAttachment);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaAttachmentsList;
	}

	/**
	 * Returns null when no row qualifies.
	 */
	public List<MediaAttachment> getUnfinalizedUploads(boolean force) {
		Cursor cursor = null;
		List<MediaAttachment> mediaAttachmentsList = null;
		try {
			cursor = queryFormByUnfinalizedUploads(null,force);
			if (cursor.getCount() > 0) {
				mediaAttachmentsList = new ArrayList<MediaAttachment>(
						cursor.getCount());
			}
			while (cursor.moveToNext()) {
				MediaAttachment mediaAttachment = new MediaAttachment();
				mediaAttachment.readFromCursor(cursor, context);
				mediaAttachmentsList.add(mediaAttachment);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaAttachmentsList;
	}

	/**
	 * Goes straight to form_files without the forms join, so files of cancelled forms are
	 * included.
	 */
	public List<MediaAttachment> getFormFilesByForm(long formId) {
		return queryFormFilesByForm(CacheManager
				.getInstance(context).getCache(), formId);
	}

	/**
	 * Every caller of this query sees only files whose form exists and is not cancelled.
	 */
	private Cursor buildFormFileQuery(String selection,
			String[] selectionArgs, String orderBy) {
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		QueryBuilderWrapper builder = new QueryBuilderWrapper();
		// The inner join drops rows whose local_form_id has no forms row. A NULL cancelled value
		// counts as not cancelled.
		builder.setTables("form_files JOIN forms ON form_files.local_form_id = forms._id AND (forms.cancelled IS NULL OR forms.cancelled = 'false')");

		String[] columnNames = new String[EffortProvider.JoinedFormFiles.ALL_COLUMNS.length];
		// The columns are qualified with form_files. because forms also has an _id column, so a
		// bare name would be ambiguous in the join.
		for (int k = 0; k < EffortProvider.FormFiles.ALL_COLUMNS.length; ++k) {
			columnNames[k] = "form_files." + EffortProvider.FormFiles.ALL_COLUMNS[k];
		}
		return builder.query(cache, columnNames, selection,
				selectionArgs, null, null, orderBy);
	}

	// Re-links the files of a form to the field specs of the same unique id;
	// files whose field has no value are dropped.
	public void syncFormFiles(DatabaseWrapper cache, Long formIdLocal, Long formId) {
		try {
			// A missing or zero local id means there is no stored form to re-link, so nothing is
			// done.
			if (formIdLocal == null || formIdLocal == 0)
				return;
			FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
			FormDao formDao = FormDao.getInstance(context);
			FieldsDao fieldsDao = FieldsDao.getInstance(context);
			FieldSpecStore fieldStore = FieldSpecStore.getInstance(context);
			Long formSpecId = formDao.getFormSpecIdByLocalId(cache,
					formIdLocal);
			List<MediaAttachment> filesList = queryFormFilesByForm(cache,
					formIdLocal);
			if (filesList != null) {
				for (MediaAttachment formFile : filesList) {
					// The field value is checked against formId, while the files were loaded by
					// formIdLocal. A file whose field holds no value there loses its row.
					if (!fieldsDao.hasFieldValue(cache, formId,
							formFile.getFieldSpecUniqueId())) {
						deleteFormFileById(cache, formFile.getId());
						continue;
					}
					// Resolves the same unique id to the field spec id under formId. When it
					// cannot be resolved, the row is kept unchanged.
					Long remoteFieldSpecId = fieldStore
							.queryIdByUniqueIdAndForm(cache,
									formFile.getFieldSpecUniqueId(), formId);
					if (remoteFieldSpecId != null) {
						formFile.setFieldSpecId(remoteFieldSpecId);
						formFile.setLocalFormId(formIdLocal);
						// The download and upload requests are cleared, so the re-linked row waits
						// for a new request before a large file is offered.
						formFile.setDownloadRequested(null);
						formFile.setUploadRequested(null);
						// Deleting first means saveFormFile no longer finds the row by _id and
						// falls through to its field-spec lookup or an insert.
						deleteFormFileById(cache, formFile.getId());
						saveFormFile(cache, formFile);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null, not an empty list, when the form has no files.
	 */
	public List<MediaAttachment> queryFormFilesByForm(
			DatabaseWrapper cache, long localFormId) {
		Cursor cursor = null;
		List<MediaAttachment> formFileList = null;
		try {
			cursor = cache.query("form_files",
					EffortProvider.FormFiles.ALL_COLUMNS, "local_form_id = "
							+ localFormId, null, null, null, null);
			if (cursor.getCount() > 0) {
				formFileList = new ArrayList<MediaAttachment>(
						cursor.getCount());
			}
			while (cursor.moveToNext()) {
				MediaAttachment formFile = new MediaAttachment();
				formFile.readFromCursor(cursor, context);
				formFileList.add(formFile);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return formFileList;
	}

	/**
	 * value should be 'true' or 'false'; the pending-upload queries test for these literals, and a
	 * NULL counts as not finalized.
	 */
	public void setFileEditFinalized(Long id, String value) {
		DatabaseWrapper cacheAlternate = CacheManager
				.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		values.put("file_edit_finalized", value);
		cacheAlternate.update("form_files", values, "_id = " + id,
				null);
	}

	// Files of the form; with includeOnlyIfMediaExist only those already uploaded (media_id set)
	public long countFormFiles(Long formId, boolean includeOnlyIfMediaExist) {
		Cursor cursor = null;
		try {
			// formId is bound as text. With includeOnlyIfMediaExist, only files already given a
			// server media id are counted.
			cursor = CacheManager.getInstance(context).getCache().rawQuery("SELECT COUNT(_id) FROM form_files WHERE local_form_id = ?"
					+ (includeOnlyIfMediaExist ? " AND media_id IS NOT NULL" : ""), new String[]{"" + formId});
			return cursor.moveToNext() ? cursor.getLong(0) : 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs deleteFormFileByFieldAndMedia against the alternate cache.
	 */
	public synchronized void deleteFormFileByField(final long fieldSpecId,
			final long formId, boolean deleteMediaFile) {
		DatabaseWrapper cacheAlternate = CacheManager
				.getInstance(context).getCacheAlternate();
		deleteFormFileByFieldAndMedia(cacheAlternate, fieldSpecId, formId,
				deleteMediaFile);
	}

	/**
	 * The row is first looked up through getFormFileByFieldSpec, which reads getCache(). When that
	 * finds nothing, no row is deleted, even in the cache passed in.
	 */
	public synchronized void deleteFormFileByFieldAndMedia(
			final DatabaseWrapper cache, final long fieldSpecId,
			final long formId, boolean deleteMediaFile) {
		MediaAttachment formFile = getFormFileByFieldSpec(fieldSpecId, formId);
		if (formFile == null) {
			return;
		}
		if (deleteMediaFile) {
			// Only files inside the app's media directory are removed from disk; a path outside it
			// leaves the file in place.
			if (!TextUtils.isEmpty(formFile.getLocalMediaPath())
					&& formFile.getLocalMediaPath().startsWith(AppUtils.getMediaDirectory())) {
				new File(formFile.getLocalMediaPath()).delete();
			}
		}

		// The delete matches on the field_spec_id column, so every row for that field and form
		// goes.
		String where = "local_form_id = " + formId + " AND field_spec_id = "
				+ fieldSpecId;
		cache.delete("form_files", where, (String[]) null);
	}

	/**
	 * Saves through the alternate cache.
	 */
	public synchronized void saveFormFile(MediaAttachment formFile) {
		saveFormFile(CacheManager.getInstance(context)
				.getCacheAlternate(), formFile);
	}

	/**
	 * Picks an update by _id, an update by field spec and form, or an insert, in that order. The
	 * two existence checks read through getCache() whatever wrapper is passed in.
	 */
	public synchronized void saveFormFile(DatabaseWrapper dbWrapper,
			MediaAttachment formFile) {
		final Date date = new Date();
		// The unique id is filled in first because getFormFileByFieldSpec, and later lookups,
		// match on field_spec_unique_id.
		if (formFile.getFieldSpecId() != null && TextUtils.isEmpty(formFile.getFieldSpecUniqueId())) {
			FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
			String fieldSpecUniqueId = fieldSpecStore.getSpecText(formFile.getFieldSpecId());
			formFile.setFieldSpecUniqueId(fieldSpecUniqueId);
		}
		if (formFile.getId() != null && hasFormFile(formFile.getId())) {
			dbWrapper.update("form_files",
					formFile.toContentValues(null), "_id = " + formFile.getId(), null);
		} else if (getFormFileByFieldSpec(formFile.getFieldSpecId(), formFile.getLocalFormId()) != null) {
			dbWrapper.update("form_files",
					formFile.toContentValues(null), "field_spec_id = " + formFile.getFieldSpecId() + " AND "
							+ "local_form_id = " + formFile.getLocalFormId(), null);
		} else {
			// The creation time is set only on insert. getFormFilesWithLocations compares it
			// against its upper bound.
			formFile.setLocalCreationTime(date);
			Long formFileId = dbWrapper.insert("form_files", null,
					formFile.toContentValues(null));
			formFile.setId(formFileId);
		}
	}

	public synchronized void deleteFormFileById(DatabaseWrapper cache, Long id) {
		cache.delete("form_files", "_id = " + id, (String[]) null);
	}

	/**
	 * Deletes the disk copies of files under the media directory, then every form_files row of the
	 * form. The list is read through getCache() and the rows are deleted through the alternate
	 * cache.
	 */
	public synchronized void deleteFormFileForForm(
			long formId) {
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCacheAlternate();

		List<MediaAttachment> formFileList = getFormFilesByForm(formId);
		if (formFileList != null) {
			for (MediaAttachment formFile : formFileList) {
				if (!TextUtils.isEmpty(formFile.getLocalMediaPath())
						&& formFile.getLocalMediaPath().startsWith(AppUtils.getMediaDirectory())) {
					new File(formFile.getLocalMediaPath()).delete();
				}
			}
		}
		String where = "local_form_id = " + formId;
		cache.delete("form_files", where, (String[]) null);
	}

	/**
	 * Both _id and media_id must match, so a row whose media id has since changed is not counted
	 * against.
	 */
	public void incrementDownloadFailureCount(Long id, Long mediaId) {
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCacheAlternate();
		cache.execSql(
				"UPDATE form_files SET media_download_failure_count = media_download_failure_count + 1 WHERE _id = " + id + " AND media_id = " + mediaId);
	}

	public synchronized void deleteFormFilesByFieldSpec(long fieldSpecId,
			long formId) {
		DatabaseWrapper cacheAlternate = CacheManager
				.getInstance(context).getCacheAlternate();
		removeFormFileRows(cacheAlternate, fieldSpecId, formId);
	}

	/**
	 * Deletes rows by field_spec_id and form in the given cache; it does not look up the row first
	 * and does not touch any file on disk.
	 */
	public synchronized void removeFormFileRows(DatabaseWrapper cache, final long fieldSpecId,
			final long formId) {
		String where = "local_form_id = " + formId + " AND field_spec_id = "
				+ fieldSpecId;
		cache.delete("form_files", where, (String[]) null);

	}

	/**
	 * Writes only the progress and the server media id. Once media_id is set, the row no longer
	 * matches the pending-upload queries.
	 */
	public synchronized void updateMediaInfo(MediaAttachment formFile) {
		DatabaseWrapper cacheAlternate = CacheManager
				.getInstance(context).getCacheAlternate();
		ContentValues values = new ContentValues();
		AppUtils.putValue(values, "transfer_percentage",
				formFile.getTransferPercentage());
		AppUtils.putValue(values, "media_id", formFile.getMediaId());
		cacheAlternate.update("form_files", values, "_id = " + formFile.getId(),
				null);
	}

	/**
	 * force reaches only the upload check, where it lifts the size limit; downloads have no such
	 * limit.
	 */
	public boolean hasPendingMedia(Context context, Long formIdLocal, boolean force) {
		boolean includeOverLimit = force;
		return hasPendingDownloads(context, formIdLocal)
				|| hasPendingUploads(context, formIdLocal, includeOverLimit);
	}

	/**
	 * Uses the same filters as getPendingDownloads, narrowed to one form, and tests only whether
	 * any row matches.
	 */
	public boolean hasPendingDownloads(Context context, Long formIdLocal) {
		Cursor cursor = null;
		try {
			cursor = queryPendingDownloads(formIdLocal);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean hasPendingUploads(Context context, Long formIdLocal, boolean force) {
		Cursor cursor = null;
		try {
			cursor = queryPendingUploads(formIdLocal, force);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * An empty string in media_id counts as missing, the same as NULL.
	 */
	public synchronized boolean hasFormFilesWithoutMedia(Long formIdLocal) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		boolean b = false;
		String query = "SELECT COUNT(_id) FROM form_files WHERE (media_id = '' OR media_id IS NULL) AND local_form_id = "
				+ formIdLocal;
		try {
			c = cache.rawQuery(query, null);
			if (!c.moveToNext()) {
				return false;
			} else {
				int count = c.getInt(0);
				if (count > 0) {
					b = true;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}

	// Returns 0 when the count cannot be read
	public long getFormFileCount(Long formIdLocal, boolean withMediaOnly) {
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		Cursor c = null;
		try {
			String mediaCondition = withMediaOnly ? " AND media_id IS NOT NULL" : "";
			c = cache.rawQuery("SELECT COUNT(_id) AS count FROM form_files WHERE local_form_id = "
					+ formIdLocal + mediaCondition, null);
			if (!c.moveToNext()) {
				return 0L;
			}
			return c.getLong(0);
		} catch (Exception e) {
			return 0L;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * An aggregate COUNT always gives exactly one row, so reading column 0 after moveToNext is
	 * enough.
	 */
	public boolean hasFormFile(long formFileId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		boolean b = false;
		String query = "SELECT COUNT(_id) AS count FROM form_files WHERE _id = "
				+ formFileId;
		try {
			c = cache.rawQuery(query, null);
			c.moveToNext();
			long count = c.getLong(0);
			if (count > 0) {
				b = true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}

	/**
	 * Only rows still waiting for upload (media_id IS NULL) count; a path already uploaded returns
	 * false.
	 */
	public synchronized boolean hasFileForMediaPath(String localMediaPath) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context)
				.getCache();
		boolean b = false;
		String query = "SELECT COUNT(*) FROM form_files WHERE local_media_path = ? AND media_id IS NULL";
		String[] selectionArgs = { localMediaPath };
		try {
			c = cache.rawQuery(query, selectionArgs);
			c.moveToNext();
			int count = c.getInt(0);
			if (count > 0) {
				b = true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}

	/**
	 * Loads the full pending list to take its first element; returns null when none is pending.
	 */
	public MediaAttachment getFirstPendingDownload() {
		List<MediaAttachment> fileList = getPendingDownloads();
		if(fileList != null) {
			if (fileList.size() > 0)
		         return fileList.get(0);
			else 
				return null;
		}
		return null;
	}

	/**
	 * The first element is the highest-priority upload, by the order of queryPendingUploads.
	 */
	public MediaAttachment getFirstPendingUpload(boolean force) {
		List<MediaAttachment> fileList = getPendingUploads(force);
		if(fileList != null) {
			 if (fileList.size() > 0)
		         return fileList.get(0);
			 else 
				return null;
		}
		return null;
	}

	/**
	 * Returns null both when the row is missing and when its media_id is NULL.
	 */
	public Long getMediaId(long formFileId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Long mediaId = null;
		try {
			c = cache.query("form_files", new String[] { "media_id" },
					"_id = " + formFileId, null, null, null, null);
			if (!c.moveToNext()) {
				return null;
			} else if (c.isNull(0)) {
				return mediaId;
			} else {
				mediaId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return mediaId;
	}

	/**
	 * Uploaded files created at or before the bound, joined to finalized locations that are either
	 * not dated or dated at or before the same bound. Returns null when none match.
	 */
	public List<CheckInLocation> getFormFilesWithLocations(String upperBoundTime) {
		Cursor cursor = null;
		List<CheckInLocation> checkInLocations = null;
		// The bound is quoted as an SQL string literal; a null bound becomes the text "null".
		String quotedUpperBoundTime = DatabaseUtils.sqlEscapeString(String.valueOf(upperBoundTime));
		try {
			cursor = AppUtils.queryLocationJoin(
					"form_files.media_id IS NOT NULL "
							+ "AND form_files.local_creation_time<=" + quotedUpperBoundTime + " AND ((locations.local_creation_time <=" + quotedUpperBoundTime + " "
							+ "OR locations.local_creation_time IS NULL ) AND location_finalized = 'true')",
							null, "form_files._id", context, 11);
			if (cursor.getCount() > 0) {
				checkInLocations = new ArrayList<CheckInLocation>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				CheckInLocation checkInLocation = new CheckInLocation();
				checkInLocation.readFromCursor(cursor);
				checkInLocations.add(checkInLocation);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return checkInLocations;
	}

}
