/*
 * Records, on the device only, which location field of a work's form was filled, and in which work
 * action form and work history entry. There is no JSON parsing. Callers fill the object with the
 * setters, write it with toContentValues and reload it with fillFromCursor. fillFromCursor's fixed
 * column order, 0 to 6, must match the query.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class FormToWorkFilledLocationMapping implements Serializable {
    private Long localId;
    private Long localWorkId;
    private Long workLocalFormId;
    private String workLocationFieldSpecUniqueId;
    private Long workActionLocalFormId;
    private Long localLocationId;
    private Date createdDate;

    private Long localWorkHistoryId;




    /**
     * Fills the given map, or a new one when null. No setter assigns localId, so a mapping built
     * with setters gets no _id entry until it has been loaded from a row.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null)
            values = new ContentValues();
        if (localId != null)
            AppUtils.putValue(values, "_id", localId);
        AppUtils.putValue(values, "local_Work_id", localWorkId);
        AppUtils.putValue(values, "work_local_form_id", workLocalFormId);
        AppUtils.putValue(values, "work_location_field_spec_unique_id", workLocationFieldSpecUniqueId);
        AppUtils.putValue(values, "work_action_local_form_id", workActionLocalFormId);
        // The created date goes to the column local_created_time.
        AppUtils.putValue(values, "local_created_time", createdDate);
        AppUtils.putValue(values, "local_work_history_id", localWorkHistoryId);
        return values;

    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Every column is null-checked, so each null column leaves its field null. Column 5 is text
     * parsed by DateUtils2.parseDate.
     */
    public void fillFromCursor(Cursor c) {
        localId = c.isNull(0) ? null : c.getLong(0);
        localWorkId = c.isNull(1) ? null : c.getLong(1);
        workLocalFormId = c.isNull(2) ? null : c.getLong(2);
        workLocationFieldSpecUniqueId = c.isNull(3) ? null : c.getString(3);
        workActionLocalFormId = c.isNull(4) ? null : c.getLong(4);
        createdDate = c.isNull(5) ? null : DateUtils2.parseDate(c.getString(5));
        localWorkHistoryId = c.isNull(6) ? null : c.getLong(6);
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setWorkLocationFieldSpecUniqueId(String workLocationFieldSpecUniqueId) {
        this.workLocationFieldSpecUniqueId = workLocationFieldSpecUniqueId;
    }

    /**
     * Nothing in the class fills the created date by itself, so it stays null unless it is set
     * here or loaded from a row.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public void setWorkLocalFormId(Long workLocalFormId) {
        this.workLocalFormId = workLocalFormId;
    }

    public Long getWorkLocalFormId() {
        return workLocalFormId;
    }

    public void setWorkActionLocalFormId(Long workActionLocalFormId) {
        this.workActionLocalFormId = workActionLocalFormId;
    }

    public String getWorkLocationFieldSpecUniqueId() {
        return workLocationFieldSpecUniqueId;
    }

    /**
     * Ties the filled location to a work history entry. The value is read back from column 6.
     */
    public void setLocalWorkHistoryId(Long localWorkHistoryId) {
        this.localWorkHistoryId = localWorkHistoryId;
    }

    public Long getLocalWorkHistoryId() {
        return localWorkHistoryId;
    }

    @Override
    public String toString() {
        return "FormToWorkFilledLocationMappingDto{" +
                "id=" + localId +
                ", localWorkId=" + localWorkId +
                ", workLocalFormId=" + workLocalFormId +
                ", workLocationFieldSpecuniqueId='" + workLocationFieldSpecUniqueId + '\'' +
                ", workActionLocalFormId=" + workActionLocalFormId +
                ", localLocationId=" + localLocationId +
                ", createdDate=" + createdDate +
                ", localWorkHistoryId=" + localWorkHistoryId +
                '}';
    }
}
