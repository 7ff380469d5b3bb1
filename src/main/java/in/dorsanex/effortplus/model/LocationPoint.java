package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A row of travel_history_locations (same columns as locations); the point shown is its best fix. */
@Getter @Setter
public class LocationPoint extends TableRecord {
    @Override
    protected String table() {
        return "travel_history_locations";
    }

    private Long id;
    private Integer purpose;
    private Long forId;
    private Boolean dirty;
    private Long empId;
    private Boolean enhanced;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double fusedLatitude;
    private Double fusedLongitude;
    private Double networkLatitude;
    private Double networkLongitude;
    private Date localCreationTime;
    private Date localModificationTime;

    public void readCursor(Cursor cursor) { read(cursor); }

    /** GPS, then fused, then network latitude; null when the row has no fix. */
    public Double getLatitude() {
        return gpsLatitude != null ? gpsLatitude : fusedLatitude != null ? fusedLatitude : networkLatitude;
    }

    public Double getLongitude() {
        return gpsLatitude != null ? gpsLongitude : fusedLatitude != null ? fusedLongitude : networkLongitude;
    }

    public Date getTime() {
        return localCreationTime;
    }

    /** Takes the columns both tables share from a synced location; the copy gets a new id when saved. */
    public void copyFrom(CheckInLocation location) {
        readJson(location.toJson());
        id = null;
    }
}
