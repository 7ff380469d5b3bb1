/*
 * Tracks a compressed media file for a quick link, joining the server metadata (ids, image height,
 * width and checksum, audit fields) with device-side download state: mime type, file size, local
 * path, a download-requested flag and a transfer percentage. fromJson fills only the server side
 * and marks the record for download; the device-side fields are set through setters.
 * toContentValues and loadFromCursor carry both sides to and from a local row, so download state
 * persists between loads.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksCompressedMedia implements Serializable {
    private Long localId;
    private Long quickLinksCompressedMediaId;
    private Long companyId;
    private Long appId;
    private Long mediaId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Held as a String both from JSON and from the cursor, unlike the Long quickLinkId in the
     * other quick link models.
     */
    private String quickLinkId;
    private String imageHeight;
    private String imageWidth;
    private String imageCheckSum;
    private String mimeType;
    private String localMediaPath;
    /**
     * Protected rather than private, so code in the same package or a subclass can read and change
     * these two fields directly.
     */
    protected Boolean downloadRequested;
    protected Integer transferPercentage;
    private Long fileSize;

    /**
     * Returns null for a null json. Every record built here has downloadRequested set to true,
     * while mime type, file size, local path, transfer percentage and localId are left null.
     */
    public static QuickLinksCompressedMedia fromJson(JSONObject json, Context context) throws JSONException {
        if (json == null) return null;

        QuickLinksCompressedMedia quickLinksCompressedMedia = new QuickLinksCompressedMedia();
        quickLinksCompressedMedia.quickLinksCompressedMediaId = AppUtils.getLong(json, "quickLinksCompressedMediaId");
        quickLinksCompressedMedia.mediaId = AppUtils.getLong(json, "mediaId");
        quickLinksCompressedMedia.appId = AppUtils.getLong(json, "appId");
        quickLinksCompressedMedia.quickLinkId = AppUtils.getString(json, "quickLinkId");
        quickLinksCompressedMedia.companyId = AppUtils.getLong(json, "companyId");
        quickLinksCompressedMedia.imageHeight = AppUtils.getString(json, "imageHeight");
        quickLinksCompressedMedia.imageWidth = AppUtils.getString(json, "imageWidth");
        quickLinksCompressedMedia.imageCheckSum = AppUtils.getString(json, "imageCheckSum");
        quickLinksCompressedMedia.createdBy = AppUtils.getLong(json, "createdBy");
        quickLinksCompressedMedia.modifiedBy = AppUtils.getLong(json, "modifiedBy");
        quickLinksCompressedMedia.createdTime = AppUtils.getDate(json, "createdTime");
        quickLinksCompressedMedia.modifiedTime = AppUtils.getDate(json, "modifiedTime");
        quickLinksCompressedMedia.downloadRequested = true;
        return quickLinksCompressedMedia;
    }

    /**
     * Fills cv, or a new instance when cv is null, and returns it. _id is written only when
     * localId is set, and all seventeen other fields are written, including download state, so
     * saving after setTransferPercentage or setLocalMediaPath stores that progress too.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (localId != null) {
            cv.put("_id", localId);
        }
        AppUtils.putValue(cv, "quick_links_compressed_media_id", quickLinksCompressedMediaId);
        AppUtils.putValue(cv, "media_id", mediaId);
        AppUtils.putValue(cv, "app_id", appId);
        AppUtils.putValue(cv, "quick_link_id", quickLinkId);
        AppUtils.putValue(cv, "company_id", companyId);
        AppUtils.putValue(cv, "image_height", imageHeight);
        AppUtils.putValue(cv, "image_width", imageWidth);
        AppUtils.putValue(cv, "image_checksum", imageCheckSum);
        AppUtils.putValue(cv, "created_by", createdBy);
        AppUtils.putValue(cv, "modified_by", modifiedBy);
        AppUtils.putValue(cv, "created_time", createdTime);
        AppUtils.putValue(cv, "modified_time", modifiedTime);
        AppUtils.putValue(cv, "file_size", fileSize);
        AppUtils.putValue(cv, "mime_type", mimeType);
        AppUtils.putValue(cv, "local_media_path", localMediaPath);
        AppUtils.putValue(cv, "download_requested", downloadRequested);
        AppUtils.putValue(cv, "transfer_percentage", transferPercentage);

        return cv;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Positional read of columns 0 to 17: local id, compressed media id, media id, app, quick link
     * id, company, height, width, checksum, created by, modified by, created time, modified time,
     * file size, mime type, local path, download requested, transfer percentage. File size sits at
     * column 13 even though it is assigned last.
     */
    public void loadFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        quickLinksCompressedMediaId = cursor.isNull(1) ? null : cursor.getLong(1);
        mediaId =  cursor.isNull(2) ? null : cursor.getLong(2);
        appId = cursor.isNull(3) ? null : cursor.getLong(3);
        quickLinkId = cursor.isNull(4) ? null :  cursor.getString(4);
        companyId = cursor.isNull(5) ? null : cursor.getLong(5);
        imageHeight = cursor.isNull(6) ? null : cursor.getString(6);
        imageWidth = cursor.isNull(7) ? null : cursor.getString(7);
        imageCheckSum = cursor.isNull(8) ? null : cursor.getString(8);
        createdBy = cursor.isNull(9) ? null : cursor.getLong(9);
        modifiedBy = cursor.isNull(10) ? null : cursor.getLong(10);
        // Times come back as text and are parsed through DateUtils2; null columns stay null.
        createdTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        modifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        mimeType = cursor.isNull(14) ? null : cursor.getString(14);
        localMediaPath = cursor.isNull(15) ? null : cursor.getString(15);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other non-null
        // text reads as false, and a null column gives null.
        downloadRequested = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        transferPercentage = cursor.isNull(17) ? null : cursor.getInt(17);
        // Assigned after the others but read from column 13, between modified time and mime type;
        // the assignment order here does not change which column it needs.
        fileSize = cursor.isNull(13) ? null : cursor.getLong(13);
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

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public String getQuickLinkId() {
        return quickLinkId;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Boolean getDownloadRequested() {
        return downloadRequested;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    @Override
    public String toString() {
        return "QuickLinksCompressedMedias{" +
                "localId=" + localId +
                ", quickLinksCompressedMediaId=" + quickLinksCompressedMediaId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", mediaId=" + mediaId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", quickLinkId='" + quickLinkId + '\'' +
                ", imageHeight='" + imageHeight + '\'' +
                ", imageWidth='" + imageWidth + '\'' +
                ", imageCheckSum='" + imageCheckSum + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", localMediaPath='" + localMediaPath + '\'' +
                ", downloadRequested=" + downloadRequested +
                ", transferPercentage=" + transferPercentage +
                ", fileSize=" + fileSize +
                '}';
    }
}
