package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormSpec extends TableRecord {
    @Override
    protected String table() {
        return "form_specs";
    }

    private Long id;
    private Long localId;
    private String name;
    private Integer pendingCount;
    private Date serverModificationTime;
    private String title;
    private Long uniqueId;
    private Boolean locked;
    private Boolean readOnly;

    public boolean isLocked() { return isTrue(locked); }
    public boolean isReadOnly() { return isTrue(readOnly); }
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
