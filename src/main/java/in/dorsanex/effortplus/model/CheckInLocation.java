/*
 * Holds one location capture as a row of locations. It keeps a latitude, longitude, accuracy and
 * time for each of the GPS, network and fused providers, the device state at capture, and the
 * record the capture belongs to. Rows come from a cursor or, for another device's data, from JSON
 * with the local id cleared. toLocation picks the best fix held. toJson and toSmsMessage build
 * upload payloads, and toSmsMessage uses that same choice of fix.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.location.Location;

import android.database.Cursor;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CheckInLocation extends TableRecord {
    @Override
    protected String table() {
        return "locations";
    }

    /** The provider setting is stored as emp_location_provider. */
    @Override
    protected String column(String field) {
        return "locationProvider".equals(field) ? "emp_location_provider" : super.column(field);
    }

    /** The server names the employee employeeId. */
    @Override
    protected String key(String field) {
        return "empId".equals(field) ? "employeeId" : super.key(field);
    }

    private String address;
    private Integer batteryLevel;
    private Long empId;
    private Boolean gpsProviderDisabled;
    private Long id;
    private Date localCreationTime;
    private String locationDetails;
    private Boolean networkProviderDisabled;
    private Boolean cellLookupSkipped;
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
    private Boolean fusedProviderDisabled;
    private Boolean fusedProviderEnabled;
    private Boolean fusedUnavailable;
    /**
     * The per-provider finalized flags start false, unlike locationFinalized, which has no
     * initializer and stays null until set.
     */
    private Boolean gpsFinalized = false;
    private Boolean gpsProviderEnabled;
    private Boolean gpsUnavailable;
    private Integer lac;
    private Integer mcc;
    private Integer mnc;
    private Boolean networkFinalized = false;
    private Boolean networkProviderEnabled;
    private Integer networkType;
    private Boolean networkUnavailable;
    private Integer psc;
    private Integer purpose;
    private Long reasonForStartWork;
    private Boolean requested;
    private Boolean sentViaSms;
    private Integer signalInfo;
    private Integer trackIntervalId;
    private Integer locationProvider;
    private Boolean mockLocationAppsPresent;
    private Boolean mockLocationEnabled;
    private Integer signalStrength;
    private Boolean wifiEnabled;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double gpsAccuracy;
    private Date gpsTime;
    private Boolean gpsOn;
    private Double networkLatitude;
    private Double networkLongitude;
    private Double networkAccuracy;
    private Date networkTime;
    private Boolean networkOn;
    private Double fusedLatitude;
    private Double fusedLongitude;
    private Double fusedAccuracy;
    private Date fusedTime;
    private Boolean fusedOn;
    private Boolean fusedFinalized = false;
    private Boolean locationFinalized;
    private Boolean smsProcessState = false;
    private Date localModificationTime;
    private Boolean allProvidersDisabled;
    private Boolean mobileDataEnabled;

    /** Another device's row: its clientSideId is not a local id here. */
    public static CheckInLocation fromJson(JSONObject json, Context context) { CheckInLocation l = new CheckInLocation(); l.readJson(json); l.id = null; return l; }
    /**
     * A fix needs both coordinates; an accuracy or a time on its own does not count.
     */
    public boolean hasGpsFix() { return gpsLatitude != null && gpsLongitude != null; }
    /**
     * Builds a whole Location to answer, so this is true when any of GPS, fused or network has
     * both coordinates.
     */
    public boolean hasLocation() { return toLocation() != null; }
    public boolean hasNetworkFix() { return networkLatitude != null && networkLongitude != null; }
    public boolean isCellLookupSkipped() { return isTrue(cellLookupSkipped); }
    /**
     * Returns the boxed locationFinalized, which can be null.
     */
    public Boolean isFinalized() { return locationFinalized; }
    public void setFinalized(Boolean finalized) { locationFinalized = finalized; }
    /**
     * getLocalId and getEmployeeId are second names for id and empId.
     */
    public Long getLocalId() { return id; }
    public Long getEmployeeId() { return empId; }
    public void setLocationType(Integer type) { purpose = type; }
    public void setModificationTime(Date time) { localModificationTime = time; }
    /** The owner of the row (form, start/stop work, check-in ...) is for_id; purpose says which kind. */
    public Long getLocalFormId() { return forId; }
    /**
     * All five setters write the same forId, so the last call wins. Set purpose with
     * setLocationType to record what kind of owner forId names.
     */
    public void setLocalFormId(Long localFormId) { forId = localFormId; }
    public void setFormId(Long formId) { forId = formId; }
    public void setWorkId(Long workId) { forId = workId; }
    public void setStartWorkId(Long startWorkId) { forId = startWorkId; }
    public void setStartWorkLocalId(Long startWorkLocalId) { forId = startWorkLocalId; }
    /**
     * These predicates pass the boxed flag through isTrue and return a primitive.
     */
    public boolean isGpsDirty() { return isTrue(gpsDirty); }
    public boolean isGpsEnabled() { return isTrue(gpsEnabled); }
    public boolean isLocationServicesEnabled() { return isTrue(locationServicesEnabled); }
    public boolean isNetworkDirty() { return isTrue(networkDirty); }
    public boolean isNetworkEnabled() { return isTrue(networkEnabled); }
    public boolean isSynced() { return isTrue(synced); }
    /**
     * fillFromCursor and readFromCursor both just call TableRecord's read.
     */
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void readFromCursor(Cursor cursor) { read(cursor); }

    /** The best fix held: GPS, then fused, then network; null when there is none. */
    public Location toLocation() {
        // The order decides ties, not accuracy. With both GPS and network coordinates present, the
        // GPS fix is returned even when its accuracy is worse, and fused is tried only when GPS
        // lacks a coordinate.
        Location l = fix("gps", gpsLatitude, gpsLongitude, gpsAccuracy, gpsTime);
        if (l == null) l = fix("fused", fusedLatitude, fusedLongitude, fusedAccuracy, fusedTime);
        return l != null ? l : fix("network", networkLatitude, networkLongitude, networkAccuracy, networkTime);
    }

    /**
     * Builds a new Location on every call through toLocation.
     */
    public Location getLocation() {
        return toLocation();
    }

    /** The row's JSON for upload, tagged with the purpose it was taken for and, when given, the event time. */
    public JSONObject toJson(Context context, int purpose, Date time) {
        // Starts from TableRecord's JSON of the mapped fields, then adds the purpose passed in,
        // not the row's own purpose field.
        JSONObject json = toJson();
        AppUtils.putValue(json, "purpose", purpose);
        // A null time adds no time key at all.
        if (time != null) AppUtils.putValue(json, "time", time);
        return json;
    }

    /** One track as SMS text: employee id, id, best latitude, longitude, accuracy and fix time. */
    public String toSmsMessage(String employeeId) {
        // With no fix the line reads employeeId,id,,,,time, with latitude, longitude and accuracy
        // empty and the time taken from localCreationTime. A fix with no time set (0) also falls
        // back to localCreationTime. Accuracy is a float, so 20 prints as 20.0.
        Location l = toLocation();
        return employeeId + "," + id + "," + (l == null ? "," + ","
                : l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy())
                + "," + DateUtils2.formatDate(l == null || l.getTime() == 0 ? localCreationTime : new Date(l.getTime()));
    }

    /**
     * Returns null when either coordinate is missing. A null accuracy or time leaves that value at
     * the Location default.
     */
    private static Location fix(String provider, Double lat, Double lng, Double accuracy, Date time) {
        if (lat == null || lng == null) return null;
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Location keeps accuracy as a float, so the stored Double is narrowed.
        if (accuracy != null) l.setAccuracy(accuracy.floatValue());
        if (time != null) l.setTime(time.getTime());
        return l;
    }
}
