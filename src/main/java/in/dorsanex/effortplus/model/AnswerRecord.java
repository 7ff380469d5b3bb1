package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AnswerRecord extends TableRecord {
    private String downloadRequested;
    private Long fieldSpecId;
    private String fieldSpecUniqueId;
    private String filePath;
    private Long fileSize;
    private Long formId;
    private Long id;
    private Long localId;
    private String localMediaPath;
    private Long mediaId;
    private String mimeType;
    private Integer sectionInstance;
    private Integer transferPercentage;
    private Date creationTime;
    private Long dataId;
    private Integer instance;
    private Integer instanceId;
    private Date localCreationTime;
    private Long localFormId;
    private Boolean localMedia;
    private String localPath;
    private Long timestamp;

    public void readFromCursor(Cursor cursor, Context context) { read(cursor); }
}
