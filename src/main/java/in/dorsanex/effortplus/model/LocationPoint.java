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

    /** Takes the best fix and the times of a synced location, for the travel history. */
    public void copyFrom(CheckInLocation location) {
        android.location.Location fix = location.toLocation();
        if (fix != null) {
            latitude = fix.getLatitude();
            longitude = fix.getLongitude();
        }
        localCreationTime = location.getLocalCreationTime();
        time = in.dorsanex.common.DateUtils2.formatDate(fix != null && fix.getTime() != 0 ? new Date(fix.getTime()) : localCreationTime);
    }
}
