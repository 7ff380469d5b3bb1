package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class MonthPlan extends TableRecord {
    private Long id;
    private String monthAndYear;
    private Long remoteId;
    private Date createdTime;
    private Boolean deleted;
    private Boolean dirty;
    private Date modifiedTime;
    private Integer status;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
