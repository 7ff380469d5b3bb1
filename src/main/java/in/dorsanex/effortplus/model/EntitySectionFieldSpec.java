package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EntitySectionFieldSpec extends TableRecord {
    private Long id;
    private Integer type;

    public void readFrom(Cursor cursor) { read(cursor); }
}
