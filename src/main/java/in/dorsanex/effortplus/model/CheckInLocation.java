package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CheckInLocation extends TableRecord {
    private String address;
    private Integer batteryLevel;
    private Long empId;
    private Long employeeId;
    private Boolean gpsProviderDisabled;
    private Long id;
    private Date localCreationTime;
    private Long localFormId;
    private Long localId;
    private Boolean location;
    private String locationDetails;
    private Boolean networkProviderDisabled;
    private Boolean gpsFix;
    private Boolean networkFix;
    private Boolean cellLookupSkipped;
    private Boolean finalized;
    private Boolean gpsDirty;
    private Boolean gpsEnabled;
    private Boolean locationServicesEnabled;
    private Boolean networkDirty;
    private Boolean networkEnabled;
    private Boolean synced;
    private Integer airplaneMode;
    private Boolean captureAttempted;
    private Boolean captureDone;
    private Integer cellId;
    private Boolean dirty;
    private Long forId;
    private Long formId;
    private Boolean fusedProviderDisabled;
    private Boolean fusedProviderEnabled;
    private Boolean fusedUnavailable;
    private Boolean gpsFinalized;
    private Boolean gpsProviderEnabled;
    private Boolean gpsUnavailable;
    private Integer lac;
    private Integer locationType;
    private Integer mcc;
    private Integer mnc;
    private Date modificationTime;
    private Boolean networkFinalized;
    private Boolean networkProviderEnabled;
    private Integer networkType;
    private Boolean networkUnavailable;
    private Integer psc;
    private Integer purpose;
    private Long reasonForStartWork;
    private Boolean requested;
    private Boolean sentViaSms;
    private Integer signalInfo;
    private Long startWorkId;
    private Long startWorkLocalId;
    private Integer trackIntervalId;
    private Long workId;

    public boolean hasGpsFix() { return isTrue(gpsFix); }
    public boolean hasLocation() { return isTrue(location); }
    public boolean hasNetworkFix() { return isTrue(networkFix); }
    public boolean isCellLookupSkipped() { return isTrue(cellLookupSkipped); }
    public boolean isFinalized() { return isTrue(finalized); }
    public boolean isGpsDirty() { return isTrue(gpsDirty); }
    public boolean isGpsEnabled() { return isTrue(gpsEnabled); }
    public boolean isLocationServicesEnabled() { return isTrue(locationServicesEnabled); }
    public boolean isNetworkDirty() { return isTrue(networkDirty); }
    public boolean isNetworkEnabled() { return isTrue(networkEnabled); }
    public boolean isSynced() { return isTrue(synced); }
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void readFromCursor(Cursor cursor) { read(cursor); }
    // TODO toLocation()
}
