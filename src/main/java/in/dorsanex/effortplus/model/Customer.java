/*
 * Holds one customer as a row of customers: ids, address parts, contacts, tax numbers, layout
 * fields and local state flags such as dirty, pending and favorite. column and key rename a few
 * fields between the Java names and the table and server spellings. Several accessor pairs give a
 * second name to one stored value. Rows come from a cursor or from a server object read whole by
 * TableRecord's readJson.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Customer extends TableRecord {
    @Override
    protected String table() {
        return "customers";
    }

    /**
     * The parent is kept by its server id under parent_customer_id, "is a parent" as parent, remoteDeleted as deleted,
     * pendingSync (a customer stored from a nearby search, to be fetched whole when opened) as sync_pending.
     */
    @Override
    protected String column(String field) {
        if ("parentId".equals(field)) return "parent_customer_id";
        if ("pendingSync".equals(field)) return "sync_pending";
        if ("isParent".equals(field)) return "parent";
        // customerNo is named explicitly, so its column keeps this exact spelling whatever the
        // default mapping would make of it.
        if ("customerNo".equals(field)) return "customerNo";
        if ("remoteDeleted".equals(field)) return "deleted";
        return super.column(field);
    }

    @Override
    protected String key(String field) {
        // Only remoteDeleted is renamed for the server, to deleted, matching its column. parentId,
        // pendingSync and isParent keep their default keys.
        return "remoteDeleted".equals(field) ? "deleted" : super.key(field);
    }

    // The address parts (street, area, landmark, city, district, state, country, pinCode) are read as text
    // where the server leaves an empty one out: "" until given, as the screens type them.
    private String address;
    /**
     * The numbered address lines have no initializer and stay null when unset, unlike the named
     * parts.
     */
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String addressLine5;
    private String area = "";
    private String bankName;
    private String city = "";
    private String code;
    private String contactDesignation;
    private String contactEmail;
    private String contactName;
    private String contactPhone;
    private String country = "";
    private String cst;
    private Long customerFormId;
    private Long customerId;
    private String customerNo;
    private String customerNumber;
    private Integer customerTypeId;
    private String description;
    private Float distance;
    private String district = "";
    private String email;
    private Long entityId;
    private Boolean favorite;
    private String fax;
    private Long formId;
    private String gstin;
    private Long id;
    /**
     * isParent starts false and is stored in the parent column.
     */
    private Boolean isParent = false;
    private String landmark = "";
    private Double latitude;
    private String layoutField10;
    private String layoutField11;
    private String layoutField12;
    private String layoutField13;
    private String layoutField14;
    private String layoutField15;
    private String layoutField16;
    private String layoutField17;
    private String layoutField18;
    private String layoutField19;
    private String layoutField2;
    private String layoutField20;
    private String layoutField21;
    private String layoutField22;
    private String layoutField3;
    private String layoutField4;
    private String layoutField4Prefix;
    private String layoutField5;
    private String layoutField6;
    private String layoutField7;
    private String layoutField8;
    private String layoutField9;
    private Date localCreationTime;
    private Long localFormId;
    private Long localId;
    private String locality;
    private String location;
    private Boolean locked;
    private Long lockedBy;
    private Double longitude;
    private String mobile;
    private String name;
    private String nickname;
    private String notes;
    private String pan;
    private Long parentId;
    private String pcEmail;
    private String pcFirstName;
    private String pcLastName;
    private String pcPhone;
    private String pcTitle;
    private String phone;
    private String phone1;
    private String phone2;
    private String pinCode = "";
    private String postalCode;
    private String primaryContactName;
    private String primaryContactPhone;
    private String productCatalog;
    private String remarks;
    private Long remoteFormId;
    private Long remoteId;
    private String scEmail;
    private String scFirstName;
    private String scLastName;
    private String scPhone;
    private String scTitle;
    private String secondaryContactEmail;
    private String secondaryContactName;
    private String secondaryContactPhone;
    private String stTin;
    private String state = "";
    private String street = "";
    private String tan;
    private String taxId;
    private Long territoryId;
    private String territoryName;
    /** The check-out tip names the customer by its name. */
    public String getTipLabel() { return name; }
    private Long typeId;
    private String typeName;
    private String vat;
    private String website;
    private Boolean formData;
    private Boolean dirty;
    private Boolean editable;
    private Boolean employeeRestricted = false; // not a column; callers unbox it
    private Boolean inUse;
    private Boolean pendingSync;
    private Boolean active;
    private Boolean dayPlanComplete;
    private Boolean formLoaded;
    private Boolean linked;
    private Date localModificationTime;
    private Boolean pending;
    private Boolean pendingDelete;
    private Boolean pendingSave;
    // the customers.deleted flag the lists filter on; a customer is kept until the server deletes it
    private Boolean remoteDeleted = false;
    private String contactNumber;
    private String firstName;
    private String gst;

    // The customer number (customerNo) is what the screens show as its code: one value, two names.
    public String getCustomerCode() { return customerNo; }
    /**
     * setCustomerCode writes customerNo, so the two names cannot drift apart. The separate
     * customerNumber field is not touched.
     */
    public void setCustomerCode(String v) { customerNo = v; }

    // The contacts typed on the screen (primary*, secondary*) are the pc_* and sc_* columns: one value, two names.
    public String getPrimaryEmail() { return pcEmail; }
    /**
     * Each setter writes its pc_* or sc_* field directly, so setPrimaryPhone(v) makes getPcPhone
     * return v. The separately declared primaryContact* and secondaryContact* fields are not tied
     * to these.
     */
    public void setPrimaryEmail(String v) { pcEmail = v; }
    public String getPrimaryFirstName() { return pcFirstName; }
    public void setPrimaryFirstName(String v) { pcFirstName = v; }
    public String getPrimaryLastName() { return pcLastName; }
    public void setPrimaryLastName(String v) { pcLastName = v; }
    public String getPrimaryPhone() { return pcPhone; }
    public void setPrimaryPhone(String v) { pcPhone = v; }
    public String getPrimaryTitle() { return pcTitle; }
    public void setPrimaryTitle(String v) { pcTitle = v; }
    public String getSecondaryEmail() { return scEmail; }
    public void setSecondaryEmail(String v) { scEmail = v; }
    public String getSecondaryFirstName() { return scFirstName; }
    public void setSecondaryFirstName(String v) { scFirstName = v; }
    public String getSecondaryLastName() { return scLastName; }
    public void setSecondaryLastName(String v) { scLastName = v; }
    public String getSecondaryPhone() { return scPhone; }
    public void setSecondaryPhone(String v) { scPhone = v; }
    public String getSecondaryTitle() { return scTitle; }
    public void setSecondaryTitle(String v) { scTitle = v; }

    /**
     * These predicates return primitives through isTrue. isEmployeeRestricted, isFavorite and
     * isInUse return the boxed field as is, and favorite and inUse can be null since they have no
     * initializer.
     */
    public boolean hasFormData() { return isTrue(formData); }
    public boolean isDirty() { return isTrue(dirty); }
    public boolean isEditable() { return isTrue(editable); }
    public Boolean isEmployeeRestricted() { return employeeRestricted; }
    public Boolean isFavorite() { return favorite; }
    public Boolean isInUse() { return inUse; }
    public boolean isPendingSync() { return isTrue(pendingSync); }
    /**
     * fillFromCursor and loadFromCursor both just call TableRecord's read.
     */
    public void fillFromCursor(Cursor cursor) { read(cursor); }
    public void loadFromCursor(Cursor cursor) { read(cursor); }
    /**
     * readJson uses the key mapping above, so remoteDeleted is filled from the server's deleted
     * key.
     */
    public static Customer fromJson(JSONObject json, Context context) { Customer c = new Customer(); c.readJson(json); return c; }
}
