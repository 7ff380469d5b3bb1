package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFieldGroupSpec extends TableRecord {
    private Long localId;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
