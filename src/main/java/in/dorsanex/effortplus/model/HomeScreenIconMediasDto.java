/*
 * Tracks the image behind a home-screen icon and the state of its download, linked to the icon by
 * homeItemId. fromJson takes the server's media id, checksum, mime type and dimensions, and flags
 * the image for download. localMediaPath, fileSize and transferPercentage are filled only through
 * setters. toContentValues and fillFromCursor carry all eleven fields to and from a row, so the
 * download state persists with the record.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class HomeScreenIconMediasDto implements Serializable {

    private Long id;
    private String homeItemId;
    private Long mediaId;
    private String checkSum;
    private String mimeType;
    private String localMediaPath;
    /**
     * downloadRequested and transferPercentage are protected, so subclasses in other packages can
     * read and set them directly.
     */
    protected Boolean downloadRequested;
    protected Integer transferPercentage;
    private Long fileSize;
    private Integer width;
    private Integer height;

    public static HomeScreenIconMediasDto fromJson(JSONObject json, Context context) throws JSONException {
        HomeScreenIconMediasDto medias = new HomeScreenIconMediasDto();
        // id is not read from the JSON; it is set only by fillFromCursor.
        medias.homeItemId = AppUtils.getString(json, "itemId");
        medias.mediaId = AppUtils.getLong(json, "mediaId");
        medias.checkSum = AppUtils.getString(json, "imageCheckSum");
        medias.mimeType = AppUtils.getString(json, "mimeType");
        medias.width = AppUtils.getInteger(json, "imageWidth");
        medias.height = AppUtils.getInteger(json, "imageHeight");
        // Each media parsed from JSON starts with downloadRequested set to true, while
        // localMediaPath, fileSize and transferPercentage remain null until their setters run.
        medias.downloadRequested = true;
        return medias;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // Only a known id is written as _id; a media built from JSON carries no row key.
        if (id != null) {
            AppUtils.putValue(values, "_id", id);
        }
        AppUtils.putValue(values, "home_item_id", homeItemId);
        AppUtils.putValue(values, "media_id", mediaId);
        AppUtils.putValue(values, "check_sum", checkSum);
        AppUtils.putValue(values, "mime_type", mimeType);
        AppUtils.putValue(values, "local_media_path", localMediaPath);
        AppUtils.putValue(values, "download_requested", downloadRequested);
        AppUtils.putValue(values, "transfer_percentage", transferPercentage);
        AppUtils.putValue(values, "file_size", fileSize);
        AppUtils.putValue(values, "width", width);
        AppUtils.putValue(values, "height", height);
        return values;
    }

    public Long getId() {
        return id;
    }

    /**
     * Reads columns 0 to 10 in the same order toContentValues writes its keys: id, home item id,
     * media id, checksum, mime type, local path, download flag, transfer percentage, file size,
     * width, height.
     */
    public void fillFromCursor(Cursor cursor) {
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.homeItemId = cursor.isNull(1) ? null : cursor.getString(1);
        this.mediaId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.checkSum = cursor.isNull(3) ? null : cursor.getString(3);
        this.mimeType = cursor.isNull(4) ? null : cursor.getString(4);
        this.localMediaPath = cursor.isNull(5) ? null : cursor.getString(5);
        // The download flag is read back as text; parseBoolean gives true only for "true" in any
        // letter case, and a null column stays null.
        this.downloadRequested = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        this.transferPercentage = cursor.isNull(7) ? null : cursor.getInt(7);
        this.fileSize = cursor.isNull(8) ? null : cursor.getLong(8);
        this.width = cursor.isNull(9) ? null : cursor.getInt(9);
        this.height = cursor.isNull(10) ? null : cursor.getInt(10);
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

    public String getHomeItemId() {
        return homeItemId;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public Long getMediaId() {
        return mediaId;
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
        return "HomeScreenIconMediasDto [id=" + id + ", homeItemId=" + homeItemId + ", mediaId=" + mediaId + ", checkSum="
                + checkSum + ", mimeType=" + mimeType + ", localMediaPath=" + localMediaPath + ", downloadRequested="
                + downloadRequested + ", transferPercentage=" + transferPercentage + ", fileSize=" + fileSize + ", width=" + width + ", height=" + height + "]";
    }


}
