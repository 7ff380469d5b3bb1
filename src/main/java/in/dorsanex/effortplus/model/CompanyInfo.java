package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CompanyInfo extends TableRecord {
    private String fieldUniqueId;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
