package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LocationPoint extends TableRecord {
    private Long id;
    private Double latitude;
    private Date localCreationTime;
    private Double longitude;
    private String time;
    private Date localModificationTime;

    public void readCursor(Cursor cursor) { read(cursor); }
    // TODO copyFrom(CheckInLocation)
}
