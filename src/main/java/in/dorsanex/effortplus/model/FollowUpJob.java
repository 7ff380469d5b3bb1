package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FollowUpJob extends TableRecord {
    private Long fieldSpecId;
    private Long localId;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
