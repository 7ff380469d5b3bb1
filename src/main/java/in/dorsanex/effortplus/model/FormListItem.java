package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormListItem extends TableRecord {
    private String formSpecTitle;
    private String identifier;
    private Date modificationTime;
    private String modifiedBy;
    private String pendingSync;
    private String syncHidden;

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
