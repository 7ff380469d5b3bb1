/*
 * One attached file of a form, a row of form_files, with its server and device locations, transfer
 * progress and flags. Several accessors are aliases: getFormId works on localFormId, and
 * getLocalPath and getPath both work on localMediaPath, so a value set through one name shows
 * through the others. getActionText picks the label the form screen shows by checking whether the
 * local file exists.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class MediaAttachment extends TableRecord {
    @Override
    protected String table() {
        return "form_files";
    }

    private Long answerRecordId;
    private Date createdTime;
    private Boolean downloadFlag;
    private String downloadProgress;
    private Boolean downloadRequested;
    private Boolean downloading;
    private String error;
    private Long fieldSpecId;
    private String fieldSpecUniqueId;
    private String fileName;
    private String filePath;
    private Long fileSize;
    private Long formFileId;
    private Long id;
    private Long localFormId;
    private Long localId;
    private Long localMediaId;
    private String localMediaPath;
    private Long localWorkId;
    private Long mediaId;
    private String mediaKey;
    private String mediaPath;
    private String mediaRef;
    private String mediaUrl;
    private String mimeType;
    private String progress;
    private Long recordId;
    private Long remoteId;
    private Long remoteMediaId;
    private String remoteUrl;
    private Integer status;
    private String thumbnailPath;
    private String toggled;
    private Integer transferPercentage;
    private Long uniqueId;
    private Integer uploadStatus;
    private String url;
    private Long workId;
    private Boolean downloadQueued;
    private Boolean queued;
    private Boolean available;
    private Boolean compressed;
    private Long dataId;
    private String description;
    private Long fileId;
    private Boolean image;
    private String label;
    private Date localCreationTime;
    private Boolean localMedia;
    /**
     * Transient, so Java serialization leaves it out.
     */
    private transient Boolean localCopy;
    private Boolean modified;
    private Boolean newMedia;
    /**
     * Sets newMedia; Lombok still makes setNewMedia, so both names write the same field.
     */
    public void setNew(boolean value) { newMedia = value; }
    private String orientation;
    private Boolean recorded;
    private Long size;
    private Long timestamp;
    private Boolean uploadRequested;
    private Boolean uploadable;

    /** The file's form and its path on the device, as the form screens name them: a stored row's local_form_id and local_media_path. */
    public Long getFormId() { return localFormId; }
    public void setFormId(Long formId) { localFormId = formId; }
    public String getLocalPath() { return localMediaPath; }
    /**
     * setLocalPath and setPath both write localMediaPath, so the last call wins.
     */
    public void setLocalPath(String localPath) { localMediaPath = localPath; }
    public String getPath() { return localMediaPath; }
    public void setPath(String path) { localMediaPath = path; }
    /**
     * Raw Boolean, null when never set, so unboxing it can throw; the same holds for isDownloading
     * and isQueued.
     */
    public Boolean isDownloadQueued() { return downloadQueued; }
    public Boolean isDownloading() { return downloading; }
    public Boolean isQueued() { return queued; }
    public void readFromCursor(Cursor cursor, Context context) { read(cursor); }
    /** "Tap to view" once the file is on the device, else the download (or queued) label. */
    public String getActionText(Context context) {
        // Checks the disk on every call, so a file deleted after download shows the download label
        // again.
        if (localMediaPath != null && new java.io.File(localMediaPath).exists()) return "Tap to view";
        // A null downloadRequested counts as not requested and gives the plain download label.
        return context.getString(isTrue(downloadRequested) ? in.dorsanex.effortaeoncredit.R.string.download_in_queue
                : in.dorsanex.effortaeoncredit.R.string.download);
    }
    // TODO getDisplayLabel(AdvancedCustomerSearchActivity)
    // TODO getLabel(AdvancedWorkSearchActivity)
}
