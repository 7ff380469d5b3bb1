/*
 * Holds one article record and converts it between three forms: server JSON (fromJson), a
 * ContentValues row for the database (toContentValues) and a cursor row read by column position
 * (fillFromCursor). fromJson asks ArticleDao for the stored copy of the same article, so download
 * progress recorded on the device survives when server data replaces the record. File size, search
 * origin and the two local timestamps are never read from JSON and must be set through setters
 * before the object is written. The getters for the download flag and the secured flag turn null
 * into false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.ArticleDao;

public class Article implements Serializable {

	private Long articleId;

	private String title;

	private String description;

	private Long mediaId;

	private String mimeType;

	/**
	 * The local path, download request flag and transfer percentage are device-side download
	 * state: fromJson copies them from the stored row only while the media id is unchanged, and
	 * otherwise leaves them null.
	 */
	private String localMediaPath;

	private Boolean downloadRequested;

	private Integer transferPercentage;

	/**
	 * Only setFileSize or fillFromCursor set this; fromJson leaves it null.
	 */
	private Long fileSize;

	private String createdByName;

	private String modifiedByName;

	private Date remoteCreationTime;

	private Date remoteModificationTime;

	/**
	 * Only setGotViaSearch or fillFromCursor set this; server JSON has no key for it.
	 */
	private Boolean gotViaSearch;

	private Long fileType;

	private String parentPath;

	private Long parentId;

	private Boolean isSecured;

	private Boolean deleted;

	/**
	 * The local creation and modification times come only from setters or the cursor, never from
	 * JSON.
	 */
	private Date localCreationTime;

	private Date localModificationTime;

	/**
	 * Builds a new Article from server JSON. The context is used only to reach ArticleDao for the
	 * carry-over lookup, so JSON without an articleId does no database read.
	 */
	public static Article fromJson(JSONObject jo, Context context) throws JSONException {
		Article article = new Article();
		article.articleId = AppUtils.getLong(jo, "articleId");
		article.mediaId = AppUtils.getLong(jo, "mediaId");

		// keep the local download state when the stored article still refers to the same media
		if (article.articleId != null) {
			ArticleDao articleDao = ArticleDao.getInstance(context);
			Article carryOverFields = articleDao.findById(article.articleId);
			// A null result means the article is not stored yet, so the download fields stay null.
			// When the media id has changed, the stored local file belongs to the old media, and
			// the new article starts with no path, percentage or request flag.
			if (carryOverFields != null && AppUtils.areEqual(article.mediaId, carryOverFields.getMediaId())) {
				article.setLocalMediaPath(carryOverFields.getLocalMediaPath());
				article.setTransferPercentage(carryOverFields.getTransferPercentage());
				// getDownloadRequested turns a stored null into false, so the copied flag is false
				// rather than null.
				article.setDownloadRequested(carryOverFields.getDownloadRequested());
			}
		}

		article.title = AppUtils.getString(jo, "title");
		article.description = AppUtils.getString(jo, "description");
		article.mimeType = AppUtils.getString(jo, "mimeType");
		article.createdByName = AppUtils.getString(jo, "createdByName");
		article.modifiedByName = AppUtils.getString(jo, "modifiedByName");
		// The JSON keys createdTime and modifiedTime fill the remote times, not the local ones.
		article.remoteCreationTime = AppUtils.getDate(jo, "createdTime");
		article.remoteModificationTime = AppUtils.getDate(jo, "modifiedTime");
		article.fileType = AppUtils.getLong(jo, "fileType");
		article.parentPath = AppUtils.getString(jo, "parentPath");
		article.parentId = AppUtils.getLong(jo, "parentId");
		// The JSON key is secure, and it fills isSecured.
		article.isSecured = AppUtils.getBoolean(jo, "secure");
		article.deleted = AppUtils.getBoolean(jo, "deleted");

		return article;
	}

	/**
	 * Writes the fields into the given ContentValues, or into a new one when null is passed, and
	 * returns it. ContentValues.put replaces an earlier value under the same key, and keys already
	 * present that are not written here are kept.
	 */
	public ContentValues toContentValues(ContentValues contentValues) {
		if (contentValues == null)
			contentValues = new ContentValues();

		// _id is added only when the article has an id. A reused ContentValues therefore keeps any
		// _id it already held when articleId is null.
		if (articleId != null)
			contentValues.put("_id", articleId);

		// Every field is handed to AppUtils.putValue even when it is null; how nulls, Booleans and
		// Dates are stored is decided there.
		AppUtils.putValue(contentValues, "title", title);
		AppUtils.putValue(contentValues, "description", description);
		AppUtils.putValue(contentValues, "media_id", mediaId);
		AppUtils.putValue(contentValues, "mime_type", mimeType);
		AppUtils.putValue(contentValues, "local_media_path", localMediaPath);
		AppUtils.putValue(contentValues, "download_requested", downloadRequested);
		AppUtils.putValue(contentValues, "transfer_percentage", transferPercentage);
		AppUtils.putValue(contentValues, "file_size", fileSize);
		AppUtils.putValue(contentValues, "created_by_name", createdByName);
		AppUtils.putValue(contentValues, "modified_by_name", modifiedByName);
		AppUtils.putValue(contentValues, "remote_creation_time", remoteCreationTime);
		AppUtils.putValue(contentValues, "remote_modification_time", remoteModificationTime);
		AppUtils.putValue(contentValues, "got_via_search", gotViaSearch);
		AppUtils.putValue(contentValues, "file_type", fileType);
		AppUtils.putValue(contentValues, "parent_path", parentPath);
		AppUtils.putValue(contentValues, "parent_id", parentId);
		AppUtils.putValue(contentValues, "is_secured", isSecured);
		AppUtils.putValue(contentValues, "deleted", deleted);
		AppUtils.putValue(contentValues, "local_creation_time", localCreationTime);
		AppUtils.putValue(contentValues, "local_modification_time", localModificationTime);

		return contentValues;
	}

	public Long getArticleId() {
		return articleId;
	}

	/**
	 * Reads one row by fixed column positions: 0 id, 1 title, 2 description, 3 media id, 4 MIME
	 * type, 5 local path, 6 download flag, 7 percentage, 8 size, 9 creator name, 10 modifier name,
	 * 11 and 12 remote times, 13 search flag, 14 file type, 15 parent path, 16 parent id, 17
	 * secured, 18 deleted, 19 and 20 local times. The query must select its columns in exactly
	 * this order.
	 */
	public void fillFromCursor(Cursor contactCursor) {
		// getLong and getInt return primitives and cannot yield null, so numeric columns are
		// checked with isNull first to keep an absent value apart from zero.
		articleId = contactCursor.isNull(0) ? null : contactCursor.getLong(0);
		title = contactCursor.getString(1);
		description = contactCursor.getString(2);
		mediaId = contactCursor.isNull(3) ? null : contactCursor.getLong(3);
		mimeType = contactCursor.getString(4);
		localMediaPath = contactCursor.getString(5);
		// Boolean columns are read as text: Boolean.parseBoolean gives true only for "true" in any
		// letter case, so stored text such as "1" reads as false.
		downloadRequested = contactCursor.isNull(6) ? null : Boolean.parseBoolean(contactCursor.getString(6));
		transferPercentage = contactCursor.isNull(7) ? null : contactCursor.getInt(7);
		fileSize = contactCursor.isNull(8) ? null : contactCursor.getLong(8);
		createdByName = contactCursor.getString(9);
		modifiedByName = contactCursor.getString(10);
		// Date columns are text turned into a Date by DateUtils2.parseDate.
		remoteCreationTime = contactCursor.isNull(11) ? null : DateUtils2.parseDate(contactCursor.getString(11));
		remoteModificationTime = contactCursor.isNull(12) ? null : DateUtils2.parseDate(contactCursor.getString(12));
		gotViaSearch = contactCursor.isNull(13) ? null : Boolean.parseBoolean(contactCursor.getString(13));
		// Parent path is at column 15 and file type at column 14, even though they are read in the
		// other order.
		parentPath = contactCursor.getString(15);
		fileType = contactCursor.isNull(14) ? null : contactCursor.getLong(14);
		parentId = contactCursor.isNull(16) ? null : contactCursor.getLong(16);
		isSecured = contactCursor.isNull(17) ? null : Boolean.parseBoolean(contactCursor.getString(17));
		deleted = contactCursor.isNull(18) ? null : Boolean.parseBoolean(contactCursor.getString(18));
		localCreationTime = contactCursor.isNull(19) ? null : DateUtils2.parseDate(contactCursor.getString(19));
		localModificationTime = contactCursor.isNull(20) ? null : DateUtils2.parseDate(contactCursor.getString(20));
	}

	public void setDownloadRequested(Boolean downloadRequested) {
		this.downloadRequested = downloadRequested;
	}

	public void setTransferPercentage(Integer transferPercentage) {
		this.transferPercentage = transferPercentage;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	public void setMimeType(String mimetype){
		this.mimeType=mimetype;
	}
	public void setLocalCreationTime(Date localCreationTime){this.localCreationTime=localCreationTime;}

	public String getTitle() {
		return title;
	}

	public void setGotViaSearch(Boolean gotViaSearch) {
		this.gotViaSearch = gotViaSearch;
	}

	public void setLocalMediaPath(String localMediaPath) {
		this.localMediaPath = localMediaPath;
	}

	public void setLocalModificationTime(Date localModificationTime) {
		this.localModificationTime = localModificationTime;
	}

	public String getDescription() {
		return description;
	}

	public Long getMediaId() {
		return mediaId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getLocalMediaPath() {
		return localMediaPath;
	}

	/**
	 * A null flag is reported as false, which is also what fromJson copies during carry-over.
	 */
	public Boolean getDownloadRequested() {
		return downloadRequested == null ? false : downloadRequested;
	}

	public Integer getTransferPercentage() {
		return transferPercentage;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public String getModifiedByName() {
		return modifiedByName;
	}

	public Date getRemoteCreationTime() {
		return remoteCreationTime;
	}

	public Date getRemoteModificationTime() {
		return remoteModificationTime;
	}

	public Long getFileType() {
		return fileType;
	}

	/**
	 * A null flag is reported as false, so an article with no security setting counts as not
	 * secured.
	 */
	public Boolean isSecured() {
		return isSecured == null ? false : isSecured;
	}

	public Date getLocalCreationTime() {
		return localCreationTime;
	}

	public Date getLocalModificationTime() {
		return localModificationTime;
	}

	@Override
	public String toString() {
		return "Article [id=" + articleId + ", title=" + title + ", description=" + description + ", mediaId=" + mediaId + ", mimeType=" + mimeType + ", localMediaPath=" + localMediaPath + ", downloadRequested=" + downloadRequested + ", transferPercentage=" + transferPercentage + ", fileSize=" + fileSize + ", createdByName=" + createdByName + ", modifiedByName=" + modifiedByName + ", remoteCreationTime=" + remoteCreationTime
				+ ", remoteModificationTime=" + remoteModificationTime + ", gotViaSearch=" + gotViaSearch + ", fileType=" + fileType + ", parentPath=" + parentPath + ", parentId=" + parentId + ", isSecured=" + isSecured + ", deleted=" + deleted + ", localCreationTime=" + localCreationTime + ", localModificationTime=" + localModificationTime + "]";
	}

}
