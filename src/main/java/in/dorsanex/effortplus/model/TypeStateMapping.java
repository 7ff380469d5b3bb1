package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TypeStateMapping extends TableRecord {
    private Integer entityType;
    private Long stateId;
    private Long typeId;

    public void readCursor(Cursor cursor) { read(cursor); }
}
