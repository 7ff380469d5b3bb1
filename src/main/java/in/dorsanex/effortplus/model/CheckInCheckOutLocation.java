/*
 * Keeps one customer check-in/check-out record in step with the server, the local database row and
 * the upload payload. fromJson merges a server object into an existing local record, found first
 * by remote id and then by client-side id, or into a new one. While merging, it keeps a local
 * check-out the server has not received yet and marks the record dirty. toContentValues writes
 * fields to named columns, and fillFromCursor reads them back by position. toJson builds the
 * upload, attaching the latest stored check-in and check-out locations for this localId and
 * turning the local customer id back into a remote one. The stores are singletons obtained through
 * the Context passed to each call.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.LocationsDao;

public class CheckInCheckOutLocation implements Serializable {
    private Long localId;
    private Long remoteId;
    /**
     * A server-side location id, kept apart from the location rows that toJson looks up through
     * LocationsDao by localId.
     */
    private Long checkInLocationId;
    private Long checkInReasonId;
    private String checkInReason;
    private Long checkOutLocationId;
    /**
     * Set by fromJson: true when a local check-out is still waiting to reach the server, false
     * after the server's check-out values are taken over. It is written to the "dirty" column.
     */
    private Boolean dirty;
    private Long customerId;
    /**
     * The customer's row id in the local CustomerRepository. fromJson derives it from customerId,
     * and toJson uses it to refresh customerId.
     */
    private Long localCustomerId;
    private Boolean forceCheckIn;
    private Long checkOutReasonId;
    private String checkOutReason;
    private Integer checkOutBeforeMinTime;
    private Boolean autoCheckOut;
    private Boolean forceCheckOut;
    private Double customerCheckInLat;
    private Double customerCheckInLon;
    private Double customerCheckOutLat;
    private Double customerCheckOutLon;
    protected Date checkInTime;
    protected Date checkOutTime;
    /**
     * Set only through setters and sent as clientCreatedTime and clientModifiedTime. fromJson
     * never touches them, so a merged record keeps its local values.
     */
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    private Boolean checkOutWithoutMandatoryActivities;
    private String checkOutWithoutMandatoryActReason;
    /**
     * Filled only from the server object in fromJson and stored locally. toJson never sends them
     * back.
     */
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * Integer flag. A value of 1 makes toJson pass checkOutTime into the check-out location's
     * JSON. fillFromCursor turns a NULL column into 0.
     */
    private Integer autoCheckOutAtMidnight;

    /**
     * Server objects without a clientSideId (absent or JSON null) are rejected with null. The
     * record is looked up by the server "id" first and then by clientSideId, which is treated as
     * the local row id. Reusing a found object keeps fields the JSON never sets, such as localId,
     * the client timestamps and checkOutWithoutMandatoryActivities. getLong throws JSONException
     * when "id" is missing.
     */
    public static CheckInCheckOutLocation fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject.isNull("clientSideId")) {
            return null;
        }
        long id = jsonObject.getLong("id");
        CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(context);
        CheckInCheckOutLocation checkInCheckOutLocation = checkInLocationStore.getByRemoteId(id);
        if (checkInCheckOutLocation == null && !jsonObject.isNull("clientSideId")) {
            long clientSideId = jsonObject.getLong("clientSideId");
            checkInCheckOutLocation = checkInLocationStore.getById(clientSideId);
        }
        if (checkInCheckOutLocation == null) {
            checkInCheckOutLocation = new CheckInCheckOutLocation();
        }
        checkInCheckOutLocation.remoteId = id;
        checkInCheckOutLocation.checkInTime = AppUtils.getDate(jsonObject, "checkInLocationTime");
        checkInCheckOutLocation.checkInLocationId = AppUtils.getLong(jsonObject, "checkInLocationId");
        checkInCheckOutLocation.checkInReasonId = AppUtils.getLong(jsonObject, "checkInReasonId");
        checkInCheckOutLocation.checkInReason = AppUtils.getString(jsonObject, "checkInReason");
        checkInCheckOutLocation.serverCreationTime = AppUtils.getDate(jsonObject, "serverCreationTime");
        checkInCheckOutLocation.serverModifiedTime = AppUtils.getDate(jsonObject, "serverModifiedTime");
        checkInCheckOutLocation.customerId = AppUtils.getLong(jsonObject, "customerId");

        // The server key "forcedCheckInCheckout" maps to forceCheckIn, and toJson sends it back
        // under the same key.
        checkInCheckOutLocation.forceCheckIn = AppUtils.getBoolean(jsonObject,"forcedCheckInCheckout");
        checkInCheckOutLocation.customerCheckInLat = AppUtils.getDouble(jsonObject, "checkInCustomerLat");
        checkInCheckOutLocation.customerCheckInLon = AppUtils.getDouble(jsonObject, "checkInCustomerLng");
        boolean dirty;
        // A local check-out the server has not received yet stays and is marked for sync
        if (checkInCheckOutLocation.checkOutTime != null &&
                AppUtils.getDate(jsonObject, "checkOutLocationTime") == null) {
            dirty = true;
        } else {
            // For a brand-new object checkOutTime is still null, so this branch is always taken.
            // Example: if the local record has no check-out and the server has one, every
            // check-out field is copied in and dirty becomes false.
            checkInCheckOutLocation.checkOutTime = AppUtils.getDate(jsonObject, "checkOutLocationTime");
            checkInCheckOutLocation.checkOutLocationId = AppUtils.getLong(jsonObject, "checkOutLocationId");
            checkInCheckOutLocation.checkOutReasonId = AppUtils.getLong(jsonObject, "checkOutReasonId");
            checkInCheckOutLocation.checkOutReason = AppUtils.getString(jsonObject, "checkOutReason");
            checkInCheckOutLocation.checkOutBeforeMinTime = AppUtils.getInteger(jsonObject, "checkOutBeforeMinTime");
            checkInCheckOutLocation.autoCheckOut = AppUtils.getBoolean(jsonObject,"autoCheckOut");
            checkInCheckOutLocation.forceCheckOut = AppUtils.getBoolean(jsonObject,"forcedCheckout");
            checkInCheckOutLocation.customerCheckOutLat = AppUtils.getDouble(jsonObject, "checkOutCustomerLat");
            checkInCheckOutLocation.customerCheckOutLon = AppUtils.getDouble(jsonObject, "checkOutCustomerLng");
            dirty = false;
        }
        checkInCheckOutLocation.dirty = dirty;
        // localCustomerId is refreshed only when the server sent a customerId. Otherwise the value
        // from the found record, or null, is kept.
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        if (checkInCheckOutLocation.customerId != null) {
            checkInCheckOutLocation.localCustomerId = customerRepository.getLocalIdByRemoteId(checkInCheckOutLocation.customerId);
        }
        return checkInCheckOutLocation;
    }

    /**
     * Same pattern as the other models: reuse or create the ContentValues, and add _id only when
     * localId is known. Booleans and dates go in through AppUtils.putValue, and fillFromCursor
     * reads those columns back as text and parses them, so each stored form must survive that
     * round trip.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "check_in_time", checkInTime);
        AppUtils.putValue(values, "check_in_loction_id", checkInLocationId);
        AppUtils.putValue(values, "check_in_reason_id", checkInReasonId);
        AppUtils.putValue(values, "check_in_reason", checkInReason);
        AppUtils.putValue(values, "check_out_time", checkOutTime);
        AppUtils.putValue(values, "check_out_location_id", checkOutLocationId);
        AppUtils.putValue(values, "location_created_time", locationCreatedTime);
        AppUtils.putValue(values, "location_modified_time", locationModifiedTime);
        AppUtils.putValue(values, "server_creation_time", serverCreationTime);
        AppUtils.putValue(values, "server_modified_time", serverModifiedTime);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "customer_id", customerId);
        AppUtils.putValue(values, "local_customer_id", localCustomerId);
        AppUtils.putValue(values, "force_check_in", forceCheckIn);
        AppUtils.putValue(values, "check_out_reason_id", checkOutReasonId);
        AppUtils.putValue(values, "check_out_reason", checkOutReason);
        AppUtils.putValue(values, "check_out_before_min_time", checkOutBeforeMinTime);
        AppUtils.putValue(values, "auto_check_out", autoCheckOut);
        AppUtils.putValue(values, "force_check_out", forceCheckOut);
        AppUtils.putValue(values, "customer_check_in_lat", customerCheckInLat);
        AppUtils.putValue(values, "customer_check_in_lon", customerCheckInLon);
        AppUtils.putValue(values, "customer_check_out_lat", customerCheckOutLat);
        AppUtils.putValue(values, "customer_check_out_lon", customerCheckOutLon);
        AppUtils.putValue(values, "check_out_without_mandatory_activities", checkOutWithoutMandatoryActivities);
        AppUtils.putValue(values, "check_out_reason_for_without_performing_mandatory_activities", checkOutWithoutMandatoryActReason);
        AppUtils.putValue(values, "auto_checkout_at_midnight",autoCheckOutAtMidnight);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Sends "id" once the server id is known, otherwise "clientSideId" set to localId. That is the
     * value fromJson later matches to find this local row when the server replies. Returns null
     * instead of throwing if any put fails, so callers must handle a null result.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (remoteId == null) {
                jsonObject.put("clientSideId", localId);
            } else {
                jsonObject.put("id", remoteId);
            }
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Both locations are looked up by this record's localId with the purpose numbers 140
            // and 150. The same numbers are passed on to each location's toJson.
            CheckInLocation checkInLocation = locationsDao.getLatestPurpose140Location(localId);
            CheckInLocation checkOutLocation = locationsDao.getLatestPurpose150Location(localId);
            if (checkInLocation != null) {
                jsonObject.put("checkInLocation", checkInLocation.toJson(context, 140, null));
            }
            AppUtils.putValue(jsonObject, "checkInLocationTime", checkInTime);
            AppUtils.putValue(jsonObject, "checkInLocationId", checkInLocationId);
            AppUtils.putValue(jsonObject, "checkInReasonId", checkInReasonId);
            AppUtils.putValue(jsonObject, "checkInReason", checkInReason);
            AppUtils.putValue(jsonObject, "checkInReasonId", checkInReasonId);
            AppUtils.putValue(jsonObject, "checkInCustomerLat",customerCheckInLat);
            AppUtils.putValue(jsonObject, "checkInCustomerLng",customerCheckInLon);
            if (checkOutLocation != null) {
                // Only a value of exactly 1 passes checkOutTime to the location's toJson. Null, 0
                // or any other value passes null.
                if (autoCheckOutAtMidnight != null && autoCheckOutAtMidnight == 1) {
                    jsonObject.put("checkOutLocaton", checkOutLocation.toJson(context, 150, checkOutTime));
                }
                else
                    jsonObject.put("checkOutLocaton", checkOutLocation.toJson(context, 150, null));
            }
            AppUtils.putValue(jsonObject, "checkOutLocationTime", checkOutTime);
            AppUtils.putValue(jsonObject, "checkOutLocationId", checkOutLocationId);
            AppUtils.putValue(jsonObject, "checkOutReasonId", checkOutReasonId);
            AppUtils.putValue(jsonObject, "checkOutReason", checkOutReason);
            AppUtils.putValue(jsonObject, "checkOutBeforeMinTime", checkOutBeforeMinTime);
            AppUtils.putValue(jsonObject, "clientCreatedTime", locationCreatedTime);
            AppUtils.putValue(jsonObject, "clientModifiedTime", locationModifiedTime);
            AppUtils.putValue(jsonObject, "autoCheckOut", autoCheckOut);
            AppUtils.putValue(jsonObject, "forcedCheckout", forceCheckOut);
            AppUtils.putValue(jsonObject,"checkOutCustomerLat",customerCheckOutLat);
            AppUtils.putValue(jsonObject,"checkOutCustomerLng",customerCheckOutLon);

            // This overwrites the object's own customerId with the remote id of the local
            // customer, so the change remains even if the returned JSON is discarded. When
            // localCustomerId is null, the stored customerId is sent as it is.
            if (localCustomerId != null) {
                customerId = customerRepository.getRemoteId(localCustomerId);
            }
            AppUtils.putValue(jsonObject, "customerId", customerId);
            AppUtils.putValue(jsonObject,"forcedCheckInCheckout",forceCheckIn);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    /**
     * Reads columns 0 to 27 by position, so the query's column order must match. dirty comes from
     * column 11 and serverModifiedTime from column 12. Text booleans use Boolean.parseBoolean, so
     * only "true" in any case counts as true.
     */
    public void fillFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        checkInTime = cursor.isNull(2) ? null : DateUtils2.parseDate(cursor.getString(2));
        checkInLocationId = cursor.isNull(3) ? null : cursor.getLong(3);
        checkInReasonId = cursor.isNull(4) ? null : cursor.getLong(4);
        checkInReason = cursor.isNull(5) ? null : cursor.getString(5);
        checkOutTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        checkOutLocationId = cursor.isNull(7) ? null : cursor.getLong(7);
        locationCreatedTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        locationModifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        serverCreationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        serverModifiedTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        customerId = cursor.isNull(13) ? null : cursor.getLong(13);
        localCustomerId = cursor.isNull(14) ? null : cursor.getLong(14);
        // forceCheckIn, forceCheckOut and checkOutWithoutMandatoryActivities default to false on
        // NULL rather than null. Other nullable columns stay null.
        forceCheckIn = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        checkOutReasonId = cursor.isNull(16) ? null : cursor.getLong(16);
        checkOutReason = cursor.isNull(17) ? null : cursor.getString(17);
        checkOutBeforeMinTime = cursor.isNull(18) ? null : cursor.getInt(18);
        autoCheckOut = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        forceCheckOut = cursor.isNull(20) ? false : Boolean.parseBoolean(cursor.getString(20));
        customerCheckInLat = cursor.isNull(21) ? null : cursor.getDouble(21);
        customerCheckInLon = cursor.isNull(22) ? null : cursor.getDouble(22);
        customerCheckOutLat = cursor.isNull(23) ? null : cursor.getDouble(23);
        customerCheckOutLon = cursor.isNull(24) ? null : cursor.getDouble(24);
        checkOutWithoutMandatoryActivities = cursor.isNull(25) ? false : Boolean.parseBoolean(cursor.getString(25));
        checkOutWithoutMandatoryActReason = cursor.isNull(26) ? null : cursor.getString(26);
        // A NULL column gives 0, so toJson then sends the check-out location with a null time.
        autoCheckOutAtMidnight = cursor.isNull(27) ? 0 :cursor.getInt(27);
    }

    /**
     * Can return null when the row's dirty column was NULL.
     */
    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setCustomerCheckInLat(Double customerCheckInLat) {
        this.customerCheckInLat = customerCheckInLat;
    }

    public void setAutoCheckOutAtMidnight(Integer autoCheckOutAtMidnight) {
        this.autoCheckOutAtMidnight = autoCheckOutAtMidnight;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setCheckInReason(String checkInReason) {
        this.checkInReason = checkInReason;
    }

    public void setCheckInTime(Date checkInTime) {
        this.checkInTime = checkInTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setForceCheckIn(Boolean forceCheckIn) {
        this.forceCheckIn = forceCheckIn;
    }

    public void setCustomerCheckInLon(Double customerCheckInLon) {
        this.customerCheckInLon = customerCheckInLon;
    }

    public void setCheckOutBeforeMinTime(Integer checkOutBeforeMinTime) {
        this.checkOutBeforeMinTime = checkOutBeforeMinTime;
    }

    public void setCheckInReasonId(Long checkInReasonId) {
        this.checkInReasonId = checkInReasonId;
    }

    public void setCheckOutWithoutMandatoryActReason(String checkOutWithoutMandatoryActReason) {
        this.checkOutWithoutMandatoryActReason = checkOutWithoutMandatoryActReason;
    }

    /**
     * A non-null check-out time set here is kept by fromJson, and marks the record dirty, while
     * the server object still has no checkOutLocationTime.
     */
    public void setCheckOutTime(Date checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public Long getCheckInLocationId() {
        return checkInLocationId;
    }

    public void setAutoCheckOut(Boolean autoCheckOut) {
        this.autoCheckOut = autoCheckOut;
    }

    public void setCustomerCheckOutLat(Double customerCheckOutLat) {
        this.customerCheckOutLat = customerCheckOutLat;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public void setCheckOutReason(String checkOutReason) {
        this.checkOutReason = checkOutReason;
    }

    public void setLocationCreatedTime(Date locationCreatedTime) {
        this.locationCreatedTime = locationCreatedTime;
    }

    public Date getCheckOutTime() {
        return checkOutTime;
    }

    public void setForceCheckOut(Boolean forceCheckOut) {
        this.forceCheckOut = forceCheckOut;
    }

    public void setCustomerCheckOutLon(Double customerCheckOutLon) {
        this.customerCheckOutLon = customerCheckOutLon;
    }

    public void setCheckOutReasonId(Long checkOutReasonId) {
        this.checkOutReasonId = checkOutReasonId;
    }

    public void setLocationModifiedTime(Date locationModifiedTime) {
        this.locationModifiedTime = locationModifiedTime;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCheckOutWithoutMandatoryActivities(Boolean checkOutWithoutMandatoryActivities) {
        this.checkOutWithoutMandatoryActivities = checkOutWithoutMandatoryActivities;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Boolean getForceCheckIn() {
        return forceCheckIn;
    }

    public Double getCustomerCheckInLat() {
        return customerCheckInLat;
    }

    public Double getCustomerCheckInLon() {
        return customerCheckInLon;
    }

    @Override
    public String toString() {
        return "CheckInCheckOutLocation{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", checkInTime=" + checkInTime +
                ", checkInLocationId=" + checkInLocationId +
                ", checkInReasonId=" + checkInReasonId +
                ", checkInReason='" + checkInReason + '\'' +
                ", checkOutTime=" + checkOutTime +
                ", checkOutLocationId=" + checkOutLocationId +
                ", locationCreatedTime=" + locationCreatedTime +
                ", locationModifiedTime=" + locationModifiedTime +
                ", serverCreationTime=" + serverCreationTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", customerId=" + customerId +
                ", localCustomerId=" + localCustomerId +
                ", isForceCheckIn=" + forceCheckIn +
                ", checkOutReasonId=" + checkOutReasonId +
                ", checkOutReason='" + checkOutReason + '\'' +
                ", checkOutBeforeMinTime=" + checkOutBeforeMinTime +
                ", autoCheckout=" + autoCheckOut +
                ", isForceCheckOut=" + forceCheckOut +
                ", customerCheckinLat=" + customerCheckInLat +
                ", customerCheckinLon=" + customerCheckInLon +
                ", customerCheckoutLat=" + customerCheckOutLat +
                ", customerCheckoutLon=" + customerCheckOutLon +
                ", isCheckOutWithoutPerformingMandatoryAct=" + checkOutWithoutMandatoryActivities +
                ", checkOutWithoutMandatoryActReason='" + checkOutWithoutMandatoryActReason + '\'' +
                ", autoCheckOutAtMidnight=" + autoCheckOutAtMidnight +
                '}';
    }
}
