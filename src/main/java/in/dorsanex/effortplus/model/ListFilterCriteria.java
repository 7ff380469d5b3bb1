package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ListFilterCriteria extends TableRecord {
    private Long id;

    public void fromCursor(Cursor cursor) { read(cursor); }
}
