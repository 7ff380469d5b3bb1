package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LeaveType extends TableRecord {
    private Long id;
    private String listIdentifier;

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
