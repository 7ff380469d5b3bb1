/*
 * Job record in jobs. It is filled from a cursor by loadFromCursor or readFromCursor, or from a
 * server answer by fromJson. Beside the job's own columns it carries the customer's name, address
 * and coordinates, check-in data and many flags. Some flags have isTrue-backed accessors and
 * others return the raw Boolean, so a null can reach callers. fromJson defaults three flags to
 * false when the server omits them.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Job extends TableRecord {
    @Override
    protected String table() {
        return "jobs";
    }

    /** The job's type (typeId, as the screens read it) is stored in the jobs table's job_type_id. */
    @Override
    protected String column(String field) {
        // Only typeId is renamed; jobTypeId keeps its own default column name.
        return "typeId".equals(field) ? "job_type_id" : super.column(field);
    }

    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String addressLine5;
    private String addressLine6;
    private String addressLine7;
    private Long androidEventId;
    private String customFields;
    private Long customerId;
    private String description;
    private Double distance;
    private Date dueDate;
    private Long employeeId;
    private Date endTime;
    private Boolean fromServer;
    private Long id;
    private Integer itemType;
    private Long jobStateId;
    private Long jobTypeId;
    private Double latitude;
    private Date localCreationTime;
    private Long localCustomerId;
    private Long localFormId;
    private Long localId;
    private Date localModificationTime;
    private Double longitude;
    private String phone;
    private String phoneNumber;
    private Integer priority;
    private Long recurringParentId;
    private Long remoteCustomerId;
    private Long remoteFormId;
    private Long remoteId;
    private Date startTime;
    private String title;
    /**
     * Filled from job_type_id through column() above.
     */
    private Integer typeId;
    private Boolean cached;
    private Boolean completed;
    private Boolean overdue;
    private Boolean read;
    private Boolean recurring;
    private Boolean rejected;
    private Boolean syncPending;
    private Boolean temporary;
    private Boolean approved;
    private Date checkInTime;
    private Long checkInLocationId;
    private Boolean checkedIn;
    private Boolean checkedOut;
    private Boolean customerFilled;
    private Boolean deletable;
    private Boolean dirty;
    private Boolean editable;
    private Date ends;
    private Long formSpecId;
    private Boolean local;
    private Date starts;
    private Integer status;
    private Long parentLocalId;
    private String customerName;
    private String customerStreet;
    private String customerArea;
    private String customerCity;
    private String customerState;
    private String customerPincode;
    private String customerLandmark;
    private String customerCountry;
    private Double customerLatitude;
    private Double customerLongitude;

    /** Status of a job created on the device, before any state change. */
    public static final int DEFAULT_STATUS = 0;

    /**
     * Returns cached as stored, without isTrue, so it can be null; check it before unboxing.
     */
    public Boolean isCached() { return cached; }
    public Boolean isCompleted() { return isTrue(completed); }
    public boolean isOverdue() { return isTrue(overdue); }
    public boolean isRead() { return isTrue(read); }
    public boolean isRecurring() { return isTrue(recurring); }
    /**
     * Boolean return type, but built on isTrue, unlike isCached and isTemporary.
     */
    public Boolean isRejected() { return isTrue(rejected); }
    public boolean isSyncPending() { return isTrue(syncPending); }
    /**
     * Raw Boolean, null unless set; fromJson always sets it.
     */
    public Boolean isTemporary() { return temporary; }
    /**
     * Same as readFromCursor; both pass only the cursor to read.
     */
    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
    public void readFromCursor(Cursor cursor, Context context) { read(cursor); }
    /** Data from the server counts as saved: a job it sends without "temporary", "completed" or "rejected" is none of them. */
    public static Job fromJson(org.json.JSONObject json, Context context) throws java.text.ParseException { Job j = new Job(); j.readJson(json); if (j.temporary == null) j.temporary = false; if (j.completed == null) j.completed = false; if (j.rejected == null) j.rejected = false; return j; }
}
