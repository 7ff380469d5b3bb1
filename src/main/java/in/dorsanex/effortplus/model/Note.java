/*
 * Row model of the notes table. TableRecord maps each field to its snake_case column by
 * reflection, so read, toContentValues and toJson need no per-field code here. Only the columns
 * the notes table actually has are written.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Note extends TableRecord {
    @Override
    protected String table() {
        return "notes";
    }

    private Boolean dirty;
    private Long fileSize;
    /**
     * id and localId both map to _id, so read fills both from that column, and each is left out of
     * writes while it is null.
     */
    private Long id;
    private Date localCreationTime;
    private Long localId;
    private Long localJobId;
    private String localMediaPath;
    private Date localModificationTime;
    private Long mediaId;
    private String mimeType;
    private Integer noteType;
    private Long remoteId;
    private Long remoteJobId;
    private String text;
    private Integer transferPercentage;
    private Boolean downloadRequested;
    private Long sourceJobId;

    /**
     * Returns the raw Boolean, so it is null when download_requested was never set or was NULL.
     */
    public Boolean isDownloadRequested() { return downloadRequested; }
    public ContentValues getContentValues(ContentValues values) { return toContentValues(values); }
    public void load(Cursor cursor, Context context) { read(cursor); }
}
