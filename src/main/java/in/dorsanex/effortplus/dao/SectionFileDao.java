/*
 * Stores and queries rows of the section_files table, each tying a field in a form section to a
 * media file that is either waiting to be uploaded from local_media_path or downloaded by
 * media_id. Lookups open CacheManager's getCache, while updates, inserts and deletes go to
 * getCacheAlternate unless a caller passes its own database to upsertWith or deleteFieldFileWith.
 * The pending-upload, unfinalized-upload and pending-download queries each build a WHERE clause
 * and hand it to queryJoinedFiles, which keeps only rows of forms that are neither temporary nor
 * cancelled. The list and first-item methods read those cursors into AnswerRecord objects.
 * updateTransferProgress writes upload progress and media ids back, and incrementDownloadFailure
 * counts failed downloads until a row drops out of the download queue.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SectionFileDao {
	private Context context;
	private static SectionFileDao instance = null;

	private SectionFileDao(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept and later ones are ignored. The null check is
	 * synchronized.
	 */
	public static synchronized SectionFileDao getInstance(Context context) {
		if (instance == null) {
			instance = new SectionFileDao(context);
		}
		return instance;
	}

	/**
	 * Adds one to the failure count of the row that matches both the local id and the media id;
	 * once the count reaches 5, queryPendingDownloads no longer returns the row. A null mediaID is
	 * concatenated as the text null, so the comparison matches no row.
	 */
	public void incrementDownloadFailure(Long localID, Long mediaID) {
		CacheManager
				.getInstance(context)
				.getCacheAlternate()
				.execSql(
						"UPDATE section_files"
								+ " SET media_download_failure_count = "
								+ "media_download_failure_count"
								+ " + 1 WHERE _id = "
								+ localID + " AND media_id"
								+ " = " + mediaID);

	}

	/**
	 * The flag is stored as given; queryPendingUploads only picks rows where this column holds
	 * 'true', and queryUnfinalizedUploads picks rows where it holds 'false' or NULL.
	 */
	public void setFileEditFinalized(Long localID, String isFinalized) {
		DatabaseWrapper database = CacheManager.getInstance(context)
				.getCacheAlternate();
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_edit_finalized", isFinalized);
		database.update("section_files", contentValues, "_id"
				+ " = " + localID, null);

	}

	public boolean exists(long id) {
		Cursor cursor = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		try {
			cursor = cache.rawQuery("SELECT COUNT(_id)" + " AS count FROM "
					+ "section_files" + " WHERE " + "_id"
					+ " = " + id, null);
			// COUNT always yields exactly one row, so the result of moveToNext needs no check.
			cursor.moveToNext();
			if (cursor.getLong(0) > 0) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Counts the rows of one form, or with includeOnlyIfMediaExist only those rows whose media_id
	 * is set.
	 */
	public long countFiles(Long formId, boolean includeOnlyIfMediaExist) {
		Cursor cursor = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		try {
			String filterCondition = "";
			if (includeOnlyIfMediaExist)
				filterCondition = " AND media_id"
						+ " IS NOT NULL";
			cursor = cache.rawQuery("SELECT COUNT(_id"
					+ ") AS count FROM section_files WHERE "
					+ "local_form_id" + " = " + formId
					+ filterCondition, null);
			// The count query returns a single row, so the loop body runs at most once and returns
			// on its first pass.
			while (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
			return 0;
		} catch (Exception e) {
			// a failed count is reported as zero
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	public List<AnswerRecord> getByFormId(long formId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		List<AnswerRecord> records = null;
		try {
			cursor = cache.query("section_files",
					EffortProvider.SECTION_FILE_COLUMNS.columns,
					"local_form_id" + " = " + formId, null, null,
					null, null);
			// An empty result gives null rather than an empty list, so callers must check for
			// null; a non-empty list is pre-sized to the row count.
			records = cursor.getCount() > 0 ? new ArrayList<AnswerRecord>(
					cursor.getCount()) : null;
			while (cursor.moveToNext()) {
				AnswerRecord attachment = new AnswerRecord();
				attachment.readFromCursor(cursor, context);
				records.add(attachment);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	public AnswerRecord findById(long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_files",
					EffortProvider.SECTION_FILE_COLUMNS.columns,
					"_id" + " = " + id, null, null, null, null);
			if (cursor.moveToNext()) {
				AnswerRecord attachment = new AnswerRecord();
				attachment.readFromCursor(cursor, context);
				return attachment;
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<AnswerRecord> getPendingUploads(boolean includeLargeMediaFiles) {
		Cursor cursor = null;
		List<AnswerRecord> records = null;
		try {
			cursor = queryPendingUploads(null, includeLargeMediaFiles);
			// Rows arrive in queryPendingUploads order: highest upload_priority first, then by
			// _id.
			records = cursor.getCount() > 0 ? new ArrayList<AnswerRecord>(
					cursor.getCount()) : null;
			while (cursor.moveToNext()) {
				AnswerRecord record = new AnswerRecord();
				record.readFromCursor(cursor, context);
				records.add(record);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	public List<CheckInLocation> getFilesWithLocations(String serverTime) {
		Cursor cursor = null;
		List<CheckInLocation> locations = null;
		try {
			// Selects media rows created no later than serverTime whose joined location is
			// finalized and has either no creation time or one no later than serverTime. The times
			// are compared as quoted text, so serverTime has to use the same format as the stored
			// values.
			cursor = AppUtils.queryLocationJoin(
					"section_files.media_id IS NOT NULL AND "
							+ "section_files.local_creation_time"
							+ "<='"
							+ serverTime
							+ "' AND ((locations."
							+ "local_creation_time"
							+ " <='"
							+ serverTime
							+ "' OR locations."
							+ "local_creation_time"
							+ " IS NULL ) AND locations."
							+ "location_finalized" + " = 'true')",
					null, "section_files._id",
					context, 12);
			locations = cursor.getCount() > 0 ? new ArrayList<CheckInLocation>(
					cursor.getCount()) : null;
			while (cursor.moveToNext()) {
				CheckInLocation location = new CheckInLocation();
				location.readFromCursor(cursor);
				locations.add(location);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return locations;
	}

	public List<AnswerRecord> getUnfinalizedUploads(boolean includeLargeFiles) {
		Cursor cursor = null;
		List<AnswerRecord> records = null;
		try {
			// Picks rows with a local path and no media_id whose edit is not yet finalized.
			cursor = queryUnfinalizedUploads(null, includeLargeFiles);
			records = cursor.getCount() > 0 ? new ArrayList<AnswerRecord>(
					cursor.getCount()) : null;
			while (cursor.moveToNext()) {
				AnswerRecord record = new AnswerRecord();
				record.readFromCursor(cursor, context);
				records.add(record);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	public List<AnswerRecord> getPendingDownloads() {
		Cursor cursor = null;
		List<AnswerRecord> records = null;
		try {
			cursor = queryPendingDownloads(null);
			records = cursor.getCount() > 0 ? new ArrayList<AnswerRecord>(
					cursor.getCount()) : null;
			while (cursor.moveToNext()) {
				AnswerRecord attachment = new AnswerRecord();
				attachment.readFromCursor(cursor, context);
				records.add(attachment);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	public AnswerRecord getFirstPendingDownload() {
		// Reads the whole pending list and keeps its first entry, which is the lowest _id among
		// the requested downloads with fewer than 5 failures.
		List<AnswerRecord> records = getPendingDownloads();
		if (records != null && (records.size() > 0)) {
			return records.get(0);
		}
		return null;
	}

	public AnswerRecord getFirstPendingUpload(boolean includeLargeMediaFiles) {
		// The first entry is the row with the highest upload_priority, with ties going to the
		// lowest _id.
		List<AnswerRecord> records = getPendingUploads(includeLargeMediaFiles);
		if (records != null && (records.size() > 0)) {
			return records.get(0);
		}
		return null;
	}

	public boolean hasPending(Context context, Long formId,
			boolean includeLargeMediaFiles) {
		// Short-circuits: the upload query runs only when no download is pending for the form.
		return hasPendingDownloads(context, formId)
				|| hasPendingUploads(context, formId, includeLargeMediaFiles);
	}

	public boolean hasPendingDownloads(Context context, Long formId) {
		Cursor cursor = null;

		try {
			// A null formId drops the form filter, so every saved, non-cancelled form is checked.
			cursor = queryPendingDownloads(formId);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean hasPendingUploads(Context context, Long formId,
			boolean includeLargeMediaFiles) {
		Cursor cursor = null;

		try {
			cursor = queryPendingUploads(formId, includeLargeMediaFiles);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private Cursor queryPendingDownloads(Long formId) {
		// A row is a pending download when it has a media_id but no local path yet,
		// download_requested is 'true', and incrementDownloadFailure has counted fewer than 5
		// failures for it.
		String where = "local_media_path"
				+ " IS NULL AND "
				+ "media_id"
				+ " IS NOT NULL AND "
				+ "download_requested"
				+ " = '"
				+ "true"
				+ "'"
				+ (formId != null ? " AND "
						+ "section_files.local_form_id" + " = " + formId : "")
				+ " AND " + "media_download_failure_count" + " < " + 5;
		String orderBy = "section_files._id";
		return queryJoinedFiles(where, null, orderBy);
	}

	private Cursor queryPendingUploads(Long formId, boolean includeLargeFiles) {
		// Pending uploads have a local file, no media_id yet and file_edit_finalized 'true'.
		// Unless includeLargeFiles is set, a row also needs a file_size below 524288 or
		// upload_requested 'true'; for example, a row with file_size 600000 stays out until its
		// upload is requested.
		String where = "local_media_path"
				+ " IS NOT NULL AND "
				+ "media_id"
				+ " IS NULL AND "
				+ "file_edit_finalized"
				+ " = '"
				+ "true"
				+ "'"
				+ (formId != null ? " AND "
						+ "section_files.local_form_id" + " = " + formId : "")
				+ (includeLargeFiles ? ""
						: (" AND (" + "file_size" + " < "
								+ 524288
								+ " OR "
								+ "upload_requested" + " = 'true')"));

		// Higher upload_priority goes first, and _id keeps the order stable among rows with equal
		// priority.
		String orderBy = "upload_priority" + " DESC" + ", "
				+ "section_files._id";

		return queryJoinedFiles(where, null, orderBy);
	}

	private Cursor queryUnfinalizedUploads(Long formId,
			boolean includeLargeFiles) {
		// Same shape as queryPendingUploads, except that it takes rows whose edit is not finalized
		// and treats a NULL flag the same as 'false'.
		String where = "local_media_path"
				+ " IS NOT NULL AND "
				+ "media_id"
				+ " IS NULL AND ("
				+ "file_edit_finalized"
				+ " = '"
				+ "false"
				+ "' OR "
				+ "file_edit_finalized"
				+ " IS NULL)"
				+ (formId != null ? " AND "
						+ "local_form_id" + " = " + formId : "")
				+ (includeLargeFiles ? ""
						: (" AND (" + "file_size" + " < "
								+ 524288
								+ " OR "
								+ "upload_requested" + " = 'true')"));
		String orderBy = "upload_priority" + " DESC" + ", "
				+ "section_files._id";
		return queryJoinedFiles(where, null, orderBy);
	}

	/**
	 * Writes only transfer_percentage and media_id for the row with the attachment's id. Once
	 * media_id is set, the row no longer meets the pending-upload conditions, which require
	 * media_id to be NULL.
	 */
	public synchronized void updateTransferProgress(MediaAttachment attachment) {
		DatabaseWrapper database = CacheManager.getInstance(context)
				.getCacheAlternate();
		ContentValues values = new ContentValues();
		AppUtils.putValue(values,
				"transfer_percentage",
				attachment.getTransferPercentage());
		AppUtils.putValue(values, "media_id",
				attachment.getMediaId());
		database.update("section_files", values, "_id"
				+ " = " + attachment.getId(), null);
	}

	public synchronized void save(AnswerRecord record) {
		// Saves through getCacheAlternate, following the update-or-insert rules of upsertWith.
		upsertWith(CacheManager.getInstance(context).getCacheAlternate(), record);
	}

	public synchronized void deleteFieldFile(long fieldSpecId, long formId, int sectionInstanceId, boolean deleteFile) {
		deleteFieldFileWith(CacheManager.getInstance(context).getCacheAlternate(), fieldSpecId, formId, sectionInstanceId, deleteFile);
	}

	public synchronized void deleteFieldFileWith(DatabaseWrapper db, long fieldSpecId, long formId, int sectionInstanceId, boolean deleteFile) {
		// The row is found by field spec, form and section instance; when nothing matches, neither
		// a row nor a file is touched.
		AnswerRecord rec = findByFieldSpecAndInstance(fieldSpecId, formId, sectionInstanceId);
		if (rec == null)
			return;

		if (deleteFile) {
			// A file is removed only when its path lies under the app's media directory. The
			// result of delete is not checked, and the row is deleted whether or not the file went
			// away.
			if (!TextUtils.isEmpty(rec.getFilePath()) && (rec.getFilePath().startsWith(AppUtils.getMediaDirectory()))){
				File file = new File(rec.getFilePath());
				file.delete();
			}
		}

		db.delete("section_files", "_id" + " = ?", new String[]{String.valueOf(rec.getId())});

	}

	/**
	 * Updates by _id when that row already exists; otherwise updates the row with the same field
	 * spec, form and section instance; otherwise inserts a new row stamped with the current time
	 * and stores the new row id on the attachment.
	 */
	public synchronized void upsertWith(DatabaseWrapper db, AnswerRecord attachment) {
		Date date = new Date();

		// The unique id is filled in from the field spec label first, because
		// findByFieldSpecAndInstance matches rows on field_spec_unique_id.
		if (attachment.getFieldSpecId() != null && TextUtils.isEmpty(attachment.getFieldSpecUniqueId())) {
			attachment.setFieldSpecUniqueId(FieldSpecStore2.getInstance(context).getLabelById(attachment.getFieldSpecId()));
		}

		if (attachment.getId() != null && exists(attachment.getId())) {
			db.update("section_files",
					attachment.toContentValues(null),
					"_id" + " = "
							+ attachment.getId(), null);
			return;
		}

		// The lookup is skipped for a null field spec id, because the parameter is a primitive
		// long.
		AnswerRecord existingRec = attachment.getFieldSpecId() == null ? null : findByFieldSpecAndInstance(attachment.getFieldSpecId(), attachment.getFormId(), attachment.getSectionInstance());
		if (existingRec != null) {
			// The found row's id is copied onto the attachment, so the caller holds the stored id
			// after the update.
			attachment.setId(existingRec.getId());
			db.update("section_files",
					attachment.toContentValues(null),
					"field_spec_id" + " = "
							+ attachment.getFieldSpecId() + " AND " + "local_form_id" + " = " + attachment.getFormId() + " AND " + "section_instance_id" + " = " + attachment.getSectionInstance(), null);
			return;
		}


		// The creation time is set only on this insert path.
		attachment.setCreationTime(date);
		attachment.setId(db.insert(
				"section_files", null,
				attachment.toContentValues(null)));
	}

	public synchronized void deleteByFormId(long formId) {
		DatabaseWrapper database = CacheManager.getInstance(context)
				.getCacheAlternate();
		// Rows are read before the delete so that their files can still be found; only paths under
		// the media directory are removed from disk.
		List<AnswerRecord> fileAttachments = getByFormId(formId);
		if (fileAttachments != null) {
			for (AnswerRecord record : fileAttachments) {
				if (!TextUtils.isEmpty(record.getFilePath()) && (record.getFilePath().startsWith(
						AppUtils.getMediaDirectory()))) {
					File file = new File(record.getFilePath());
					file.delete();
				}
			}
		}
		database.delete("section_files", "local_form_id"
				+ " = " + formId, null);
	}

	/**
	 * Returns true when any row of the form lacks a media_id, counting both NULL and the empty
	 * string; a form with no rows gives false.
	 */
	public synchronized boolean hasMissingMediaIds(Long formId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache
					.rawQuery(
							"SELECT COUNT("
									+ "_id"
									+ ") FROM "
									+ "section_files"
									+ " WHERE ("
									+ "media_id"
									+ " = '' OR "
									+ "media_id"
									+ " IS NULL) AND "
									+ "local_form_id"
									+ " = "
									+ formId, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0)
					return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public AnswerRecord findByMediaId(long mediaId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_files",
					EffortProvider.SECTION_FILE_COLUMNS.columns,
					"media_id" + " = "
							+ mediaId, null, null, null, null);
			if (cursor.moveToNext()) {
				AnswerRecord attachment = new AnswerRecord();
				attachment.readFromCursor(cursor, context);
				return attachment;
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public AnswerRecord findByFieldSpecAndInstance(long fieldSpecId, long formId, int sectionInstanceId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			FieldSpecStore2 fieldSpecStore = FieldSpecStore2.getInstance(context);
			// Resolves the field spec id to its label and matches rows on that unique id together
			// with the form and section instance; when several rows match, the first one returned
			// is used.
			String uniqueId = fieldSpecStore.getLabelById(fieldSpecId);
			cursor = cache.query("section_files",
					EffortProvider.SECTION_FILE_COLUMNS.columns,
					"field_spec_unique_id" + " = ? AND " + "local_form_id" + " = " + formId + " AND " + "section_instance_id" + " = " + sectionInstanceId, new String[]{String.valueOf(uniqueId)}, null, null, null);
			if (cursor.moveToNext()) {
				AnswerRecord record = new AnswerRecord();
				record.readFromCursor(cursor, context);
				return record;
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Long getMediaId(long fileId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_files",
					new String[]{"media_id"}, "_id" + " = "
							+ fileId, null, null, null, null);
			if (cursor.moveToNext()) {
				// isNull is checked so that a NULL column comes back as null rather than being
				// read as a number; the later null return means no row has this id.
				Long mediaId = cursor.isNull(0) ? null : cursor.getLong(0);
                return mediaId;
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private Cursor queryJoinedFiles(String selection, String[] selectionArgs,
									String orderBy) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
		// only files of saved, non-cancelled forms
		queryBuilder.setTables("section_files JOIN forms"
				+ " ON section_files.local_form_id = "
				+ "forms._id AND forms.temporary = 'false'"
				+ " AND (forms.cancelled"
				+ " IS NULL OR forms.cancelled"
				+ " = 'false')");
		// Every column name is prefixed with section_files because both joined tables have an _id
		// column, and bare names could be ambiguous.
		String[] columns = new String[EffortProvider.JOINED_FILE_COLUMNS
				.columns.length];
		for (int i = 0; i < EffortProvider.SECTION_FILE_COLUMNS.columns.length; i++) {
			columns[i] = "section_files."
					+ EffortProvider.SECTION_FILE_COLUMNS.columns[i];
		}

		return queryBuilder.query(cache, columns, selection, selectionArgs,
				null, null, orderBy);
	}
}
