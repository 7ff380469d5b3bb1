package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionSpecEndCondition extends TableRecord {
    private Long id;

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
