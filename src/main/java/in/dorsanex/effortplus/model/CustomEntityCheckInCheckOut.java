/*
 * Converts one custom-entity check-in/check-out visit between three forms: server JSON (fromJson,
 * toJson), SQLite rows (fillFromCursor reads a fixed column order, toContentValues writes named
 * columns) and this object. fromJson merges server data into a record already stored locally,
 * found first by remote id and then by the client-side id the device sent. toJson resolves the
 * linked custom entity's server id and spec id through CustomEntityDao, embeds the latest stored
 * check-in and check-out locations from LocationsDao, and writes the resolved ids back into this
 * object. The dirty flag keeps a local check-out that the server has not yet seen.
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
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.LocationsDao;

/**
 * Model class for a custom entity check-in / check-out.
 * Maps database records and server JSON to a Java object and back.
 */

public class CustomEntityCheckInCheckOut implements Serializable {

    /**
     * Device database row id; toJson sends it as "clientSideId" until the server has assigned
     * remoteId.
     */
    private Long localId;
    /**
     * Server id; null until the record has been synced, which switches toJson from "clientSideId"
     * to "id".
     */
    private Long remoteId;
    protected Date checkInTime;
    private Long checkInLocationId;
    private Long checkInReasonId;
    private String checkInReason;
    protected Date checkOutTime;
    private Long checkOutLocationId;
    protected Date locationCreatedTime;
    protected Date locationModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * True while this record holds changes the server lacks; fromJson sets it only when a local
     * check-out is missing from the server's copy.
     */
    private Boolean dirty;
    /**
     * Server id of the linked custom entity; toJson refreshes it from localCustomerId before
     * sending.
     */
    private Long customerId;
    /**
     * Local row id of the linked custom entity, resolved from customerId in fromJson and used by
     * toJson to look up the server id and spec id.
     */
    private Long localCustomerId;
    private Boolean forceCheckIn;
    private Long checkOutReasonId;
    private String checkOutReason;
    private Integer checkOutBeforeMinTime;
    private Boolean autoCheckout;
    private Boolean forceCheckOut;
    private Double customerCheckinLat;
    private Double customerCheckinLon;
    private Double customerCheckoutLat;
    private Double customerCheckoutLon;
    private Long customEntitySpecId;

    /**
     * Returns null without touching the database when "clientSideId" is absent or null, so only
     * server records carrying a device-side id are merged. Otherwise it updates the matching
     * stored object (by server id, then by local id) or a new one, overwrites the check-in fields
     * from JSON, and takes the check-out fields only when that would not drop a pending local
     * check-out. Fields not read from JSON, such as localId and the location times, keep their
     * stored values on a matched object.
     */
    public static CustomEntityCheckInCheckOut fromJson(JSONObject jsonObject, Context context) throws JSONException {
        if (jsonObject.isNull("clientSideId")) {
            return null;
        }
        long id = jsonObject.getLong("id");
        CheckInOutLocationDao dao = CheckInOutLocationDao.getInstance(context);
        // Lookup by server id comes first because the record may have been synced already.
        CustomEntityCheckInCheckOut checkInCheckOutLocation = dao.findByRemoteId(id);
        if (checkInCheckOutLocation == null && !jsonObject.isNull("clientSideId")) {
            long clientSideId = jsonObject.getLong("clientSideId");
            // For a record this device created, the server echoes back the local id as
            // clientSideId, so a row not yet tagged with a remote id is still found here.
            checkInCheckOutLocation = dao.findById(clientSideId);
        }
        if (checkInCheckOutLocation == null) {
            checkInCheckOutLocation = new CustomEntityCheckInCheckOut();
        }
        boolean dirty = false;
        // Tagging the object with the server id lets the next sync find it through findByRemoteId.
        checkInCheckOutLocation.remoteId = id;
        checkInCheckOutLocation.checkInTime = AppUtils.getDate(jsonObject, "checkInLocationTime");
        checkInCheckOutLocation.checkInLocationId = AppUtils.getLong(jsonObject, "checkInLocationId");
        checkInCheckOutLocation.checkInReasonId = AppUtils.getLong(jsonObject, "checkInReasonId");
        checkInCheckOutLocation.checkInReason = AppUtils.getString(jsonObject, "checkInReason");
        checkInCheckOutLocation.serverCreationTime = AppUtils.getDate(jsonObject, "serverCreationTime");
        checkInCheckOutLocation.serverModifiedTime = AppUtils.getDate(jsonObject, "serverModifiedTime");
        checkInCheckOutLocation.customerId = AppUtils.getLong(jsonObject, "customEntityId");
        checkInCheckOutLocation.forceCheckIn = AppUtils.getBoolean(jsonObject, "forcedCheckInCheckout");
        checkInCheckOutLocation.customerCheckinLat = AppUtils.getDouble(jsonObject, "checkInCustomEntityLat");
        checkInCheckOutLocation.customerCheckinLon = AppUtils.getDouble(jsonObject, "checkInCustomEntityLng");
        checkInCheckOutLocation.customEntitySpecId = AppUtils.getLong(jsonObject, "customEntitySpecId");
        // A local check-out not yet known to the server stays dirty
        if(checkInCheckOutLocation.checkOutTime != null && AppUtils.getDate(jsonObject, "checkOutLocationTime") == null) {
            dirty = true;
        }
        else {
            // Server values replace every check-out field, including setting them to whatever
            // AppUtils returns for missing keys. E.g. local checkOutTime null and server
            // checkOutLocationTime present: the server check-out is copied in; local check-out
            // present and server one also present: the server copy wins.
            checkInCheckOutLocation.checkOutTime = AppUtils.getDate(jsonObject, "checkOutLocationTime");
            checkInCheckOutLocation.checkOutLocationId = AppUtils.getLong(jsonObject, "checkOutLocationId");
            checkInCheckOutLocation.checkOutReasonId = AppUtils.getLong(jsonObject, "checkOutReasonId");
            checkInCheckOutLocation.checkOutReason = AppUtils.getString(jsonObject, "checkOutReason");
            checkInCheckOutLocation.checkOutBeforeMinTime = AppUtils.getInteger(jsonObject, "checkOutBeforeMinTime");
            checkInCheckOutLocation.autoCheckout = AppUtils.getBoolean(jsonObject, "autoCheckOut");
            checkInCheckOutLocation.forceCheckOut = AppUtils.getBoolean(jsonObject, "forcedCheckout");
            checkInCheckOutLocation.customerCheckoutLat = AppUtils.getDouble(jsonObject, "checkOutCustomEntityLat");
            checkInCheckOutLocation.customerCheckoutLon = AppUtils.getDouble(jsonObject, "checkOutCustomEntityLng");
        }
        // In every path except the pending local check-out the object is marked clean, since its
        // fields now come from the server.
        checkInCheckOutLocation.dirty = dirty;
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        // Without a server customer id the local customer link is left as it was on the matched
        // object, or null on a new one.
        if (checkInCheckOutLocation.customerId != null) {
            checkInCheckOutLocation.localCustomerId = customEntityDao.getIdByRemoteId(checkInCheckOutLocation.customerId);
        }
        return checkInCheckOutLocation;
    }

    /**
     * Fills the caller's ContentValues, or a new one when null, and returns it so callers can
     * chain or add extra columns. The keys must match the table's column names exactly as spelled
     * here.
     */
    public ContentValues toContentValues(ContentValues v) {
        if (v == null) {
            v = new ContentValues();
        }
        // "_id" is written only when a local id exists, so an object without one carries no "_id"
        // key at all.
        if (localId != null) {
            v.put("_id", localId);
        }
        AppUtils.putValue(v, "remote_id", remoteId);
        AppUtils.putValue(v, "check_in_time", checkInTime);
        AppUtils.putValue(v, "check_in_loction_id", checkInLocationId);
        AppUtils.putValue(v, "check_in_reason_id", checkInReasonId);
        AppUtils.putValue(v, "check_in_reason", checkInReason);
        AppUtils.putValue(v, "check_out_time", checkOutTime);
        AppUtils.putValue(v, "check_out_location_id", checkOutLocationId);
        AppUtils.putValue(v, "location_created_time", locationCreatedTime);
        AppUtils.putValue(v, "location_modified_time", locationModifiedTime);
        AppUtils.putValue(v, "server_creation_time", serverCreationTime);
        AppUtils.putValue(v, "server_modified_time", serverModifiedTime);
        AppUtils.putValue(v, "dirty", dirty);
        AppUtils.putValue(v, "customer_id", customerId);
        AppUtils.putValue(v, "local_customer_id", localCustomerId);
        AppUtils.putValue(v, "force_check_in", forceCheckIn);
        AppUtils.putValue(v, "check_out_reason_id", checkOutReasonId);
        AppUtils.putValue(v, "check_out_reason", checkOutReason);
        AppUtils.putValue(v, "check_out_before_min_time", checkOutBeforeMinTime);
        AppUtils.putValue(v, "auto_check_out", autoCheckout);
        AppUtils.putValue(v, "force_check_out", forceCheckOut);
        AppUtils.putValue(v, "customer_check_in_lat", customerCheckinLat);
        AppUtils.putValue(v, "customer_check_in_lon", customerCheckinLon);
        AppUtils.putValue(v, "customer_check_out_lat", customerCheckoutLat);
        AppUtils.putValue(v, "customer_check_out_lon", customerCheckoutLon);
        AppUtils.putValue(v, "custom_entity_spec_id", customEntitySpecId);
        return v;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the upload payload and returns null if any JSONException occurs. It has a side
     * effect: when localCustomerId is set, customerId and customEntitySpecId are overwritten from
     * the stored custom entity, so the object is changed even if the JSON is discarded.
     */
    public JSONObject toJson(Context context) {
        JSONObject object = new JSONObject();
        try {
            // E.g. remoteId null and localId 7 gives "clientSideId": 7; remoteId 42 gives "id": 42
            // and the local id is not sent.
            object.put(remoteId == null ? "clientSideId" : "id", remoteId == null ? localId : remoteId);
            CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // Both location queries are keyed by this record's local id and pick the most recent
            // stored location of each purpose, 160 for check-in and 170 for check-out; the same
            // codes are passed to the location's toJson.
            CheckInLocation checkInLocation = locationsDao.getLatestPurpose160Location(localId);
            CheckInLocation checkOutLocation = locationsDao.getLatestPurpose170Location(localId);
            if (checkInLocation != null) {
                // The location object is embedded only when one is stored; the plain check-in
                // fields below are always written.
                object.put("checkInLocation", checkInLocation.toJson(context, 160, null));
            }
            AppUtils.putValue(object, "checkInLocationTime", checkInTime);
            AppUtils.putValue(object, "checkInLocationId", checkInLocationId);
            AppUtils.putValue(object, "checkInReasonId", checkInReasonId);
            AppUtils.putValue(object, "checkInReason", checkInReason);
            AppUtils.putValue(object, "checkInReasonId", checkInReasonId);
            AppUtils.putValue(object, "checkInCustomEntityLat", customerCheckinLat);
            AppUtils.putValue(object, "checkInCustomEntityLng", customerCheckinLon);
            if (checkOutLocation != null) {
                // The key spelling "checkOutLocaton" is what is sent, so any reader of this
                // payload must use that exact key.
                object.put("checkOutLocaton", checkOutLocation.toJson(context, 170, null));
            }
            AppUtils.putValue(object, "checkOutLocationTime", checkOutTime);
            AppUtils.putValue(object, "checkOutLocationId", checkOutLocationId);
            AppUtils.putValue(object, "checkOutReasonId", checkOutReasonId);
            AppUtils.putValue(object, "checkOutReason", checkOutReason);
            AppUtils.putValue(object, "checkOutBeforeMinTime", checkOutBeforeMinTime);
            AppUtils.putValue(object, "clientCreatedTime", locationCreatedTime);
            AppUtils.putValue(object, "clientModifiedTime", locationModifiedTime);
            AppUtils.putValue(object, "autoCheckOut", autoCheckout);
            AppUtils.putValue(object, "forcedCheckout", forceCheckOut);
            AppUtils.putValue(object, "checkOutCustomEntityLat", customerCheckoutLat);
            AppUtils.putValue(object, "checkOutCustomEntityLng", customerCheckoutLon);
            // The local custom-entity row is consulted so that a customer synced after this visit
            // was recorded is sent with its current server id.
            if (localCustomerId != null) {
                customEntitySpecId = customEntityDao.getSpecId(localCustomerId);
                customerId = customEntityDao.getRemoteId(localCustomerId);
            }
            // When the custom entity has no server id yet, its local id goes out as
            // "customEntityClientSideId" so the two unsynced records can still be linked.
            if (customerId == null) {
                AppUtils.putValue(object, "customEntityClientSideId", localCustomerId);
            }
            AppUtils.putValue(object, "customEntityId", customerId);
            AppUtils.putValue(object, "customEntitySpecId", customEntitySpecId);
            AppUtils.putValue(object, "forcedCheckInCheckout", forceCheckIn);
        } catch (JSONException e) {
            return null;
        }
        return object;
    }

    /**
     * Reads columns by position, so the query's projection must list 26 columns in exactly this
     * order, where index 11 is dirty and index 12 is serverModifiedTime. Dates are stored as
     * strings and parsed by DateUtils2. Booleans are stored as text and parsed with
     * Boolean.parseBoolean, so only a case-insensitive "true" gives true and any other text gives
     * false.
     */
    public void fillFromCursor(Cursor c) {
        boolean fieldNull;

        fieldNull = c.isNull(0);
        // Each column is tested with isNull first because getLong on a null column would return 0
        // instead of null.
        localId = fieldNull ? null : c.getLong(0);

        fieldNull = c.isNull(1);
        remoteId = fieldNull ? null : c.getLong(1);

        fieldNull = c.isNull(2);
        checkInTime = fieldNull ? null : DateUtils2.parseDate(c.getString(2));

        fieldNull = c.isNull(3);
        checkInLocationId = fieldNull ? null : c.getLong(3);

        fieldNull = c.isNull(4);
        checkInReasonId = fieldNull ? null : c.getLong(4);

        fieldNull = c.isNull(5);
        checkInReason = fieldNull ? null : c.getString(5);

        fieldNull = c.isNull(6);
        checkOutTime = fieldNull ? null : DateUtils2.parseDate(c.getString(6));

        fieldNull = c.isNull(7);
        checkOutLocationId = fieldNull ? null : c.getLong(7);

        fieldNull = c.isNull(8);
        locationCreatedTime = fieldNull ? null : DateUtils2.parseDate(c.getString(8));

        fieldNull = c.isNull(9);
        locationModifiedTime = fieldNull ? null : DateUtils2.parseDate(c.getString(9));

        fieldNull = c.isNull(10);
        serverCreationTime = fieldNull ? null : DateUtils2.parseDate(c.getString(10));

        fieldNull = c.isNull(12);
        serverModifiedTime = fieldNull ? null : DateUtils2.parseDate(c.getString(12));

        fieldNull = c.isNull(11);
        // A null dirty column leaves dirty as null, not false, unlike the force flags below.
        dirty = fieldNull ? null : Boolean.parseBoolean(c.getString(11));

        fieldNull = c.isNull(13);
        customerId = fieldNull ? null : c.getLong(13);

        fieldNull = c.isNull(14);
        localCustomerId = fieldNull ? null : c.getLong(14);

        fieldNull = c.isNull(15);
        // forceCheckIn and forceCheckOut default to false for a null column, while autoCheckout
        // stays null.
        forceCheckIn = fieldNull ? false : Boolean.parseBoolean(c.getString(15));

        fieldNull = c.isNull(16);
        checkOutReasonId = fieldNull ? null : c.getLong(16);

        fieldNull = c.isNull(17);
        checkOutReason = fieldNull ? null : c.getString(17);

        fieldNull = c.isNull(18);
        // checkOutBeforeMinTime is the only integer column; all other ids are read as long.
        checkOutBeforeMinTime = fieldNull ? null : c.getInt(18);

        fieldNull = c.isNull(19);
        autoCheckout = fieldNull ? null : Boolean.parseBoolean(c.getString(19));

        fieldNull = c.isNull(20);
        forceCheckOut = fieldNull ? false : Boolean.parseBoolean(c.getString(20));

        fieldNull = c.isNull(21);
        // Coordinates keep null for a missing value instead of 0.0, so a real position at zero
        // degrees is not confused with an absent one.
        customerCheckinLat = fieldNull ? null : c.getDouble(21);

        fieldNull = c.isNull(22);
        customerCheckinLon = fieldNull ? null : c.getDouble(22);

        fieldNull = c.isNull(23);
        customerCheckoutLat = fieldNull ? null : c.getDouble(23);

        fieldNull = c.isNull(24);
        customerCheckoutLon = fieldNull ? null : c.getDouble(24);

        fieldNull = c.isNull(25);
        // Column 25 is the last one read; a projection with fewer columns makes this method fail.
        customEntitySpecId = fieldNull ? null : c.getLong(25);

    }

    /**
     * Callers mark a record dirty or clean with this setter outside fromJson, which otherwise
     * decides the flag itself.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setCustomerCheckinLat(Double customerCheckinLat) {
        this.customerCheckinLat = customerCheckinLat;
    }

    public void setCheckOutBeforeMinTime(Integer checkOutBeforeMinTime) {
        this.checkOutBeforeMinTime = checkOutBeforeMinTime;
    }

    /**
     * The local id set here is what toContentValues writes as "_id" and what toJson uses to look
     * up locations.
     */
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

    public void setCustomerCheckinLon(Double customerCheckinLon) {
        this.customerCheckinLon = customerCheckinLon;
    }

    public void setCheckInReasonId(Long checkInReasonId) {
        this.checkInReasonId = checkInReasonId;
    }

    public void setCheckOutReason(String checkOutReason) {
        this.checkOutReason = checkOutReason;
    }

    public void setCheckOutTime(Date checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public Long getCheckInLocationId() {
        return checkInLocationId;
    }

    public void setAutoCheckout(Boolean autoCheckout) {
        this.autoCheckout = autoCheckout;
    }

    public void setCustomerCheckoutLat(Double customerCheckoutLat) {
        this.customerCheckoutLat = customerCheckoutLat;
    }

    /**
     * Setting the local customer id makes the next toJson call overwrite customerId and
     * customEntitySpecId from that custom-entity row.
     */
    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public void setLocationCreatedTime(Date locationCreatedTime) {
        this.locationCreatedTime = locationCreatedTime;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setForceCheckOut(Boolean forceCheckOut) {
        this.forceCheckOut = forceCheckOut;
    }

    public void setCustomerCheckoutLon(Double customerCheckoutLon) {
        this.customerCheckoutLon = customerCheckoutLon;
    }

    public void setCheckOutReasonId(Long checkOutReasonId) {
        this.checkOutReasonId = checkOutReasonId;
    }

    public void setLocationModifiedTime(Date locationModifiedTime) {
        this.locationModifiedTime = locationModifiedTime;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Boolean getForceCheckIn() {
        return forceCheckIn;
    }

    public Double getCustomerCheckinLat() {
        return customerCheckinLat;
    }

    public Double getCustomerCheckinLon() {
        return customerCheckinLon;
    }

    @Override
    public String toString() {
        // Lists every field, with forceCheckIn and forceCheckOut printed under the labels
        // isForceCheckIn and isForceCheckOut and the two reason strings wrapped in single quotes.
        return "CustomEntityCheckInCheckOut{" +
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
                ", autoCheckout=" + autoCheckout +
                ", isForceCheckOut=" + forceCheckOut +
                ", customerCheckinLat=" + customerCheckinLat +
                ", customerCheckinLon=" + customerCheckinLon +
                ", customerCheckoutLat=" + customerCheckoutLat +
                ", customerCheckoutLon=" + customerCheckoutLon +
                ", customEntitySpecId=" + customEntitySpecId +
                '}';
    }
}
