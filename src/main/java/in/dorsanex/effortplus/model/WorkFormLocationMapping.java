/*
 * Holds one row that ties together a work id, a source and a destination field spec unique id, a
 * destination form id and a source work history id, and moves that row between Java fields and
 * SQLite. toContentValues turns the fields into column/value pairs for writing. readFromCursor
 * fills them back from a query row by column position, so it depends on the column layout of that
 * query. Dates go out through AppUtils.putValue and come back as text that DateUtils2.parseDate
 * turns into a Date.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Serializable, so every field type it holds (Long, String, Date) must itself be serializable for
 * an instance to be written whole.
 */
public class WorkFormLocationMapping implements Serializable {
    private Long localId;
    private Long localWorkId;
    private String destLocationFieldSpecUniqueId;
    private String sourceLocationFieldSpecUniqueId;
    private Long destActionLocalFormId;
    private Long localLocationId;
    private Date createdDate;
    private Long localSourceWorkHistoryId;

    /**
     * Reuses the caller's ContentValues when one is given, so several values can be gathered into
     * one object; a null argument gets a fresh one. The filled object is returned either way.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }

        // _id is put only when a local id is known, so an object that has no row yet carries no
        // _id and the row id is left to the database. Every other column is handed to
        // AppUtils.putValue whatever its value.
        if (localId != null) {
            AppUtils.putValue(values, "_id", localId);
        }
        AppUtils.putValue(values, "local_work_id", localWorkId);
        AppUtils.putValue(values, "dest_location_field_spec_unique_id", destLocationFieldSpecUniqueId);
        AppUtils.putValue(values, "source_location_field_spec_unique_id", sourceLocationFieldSpecUniqueId);
        AppUtils.putValue(values, "dest_action_local_form_id", destActionLocalFormId);
        // The Date is passed as is; AppUtils.putValue decides how it is stored, and readFromCursor
        // needs that stored text to be readable by DateUtils2.parseDate.
        AppUtils.putValue(values, "local_created_time", createdDate);
        AppUtils.putValue(values, "local_source_work_history_id", localSourceWorkHistoryId);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    // Columns are read by position, in the order of the table's projection.
    public void readFromCursor(Cursor cursor) {
        // Each column is checked with isNull first because getLong on a NULL column gives 0, which
        // would look like a real id; a row with NULL in column 4 leaves destActionLocalFormId null
        // rather than 0.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        localWorkId = cursor.isNull(1) ? null : cursor.getLong(1);
        destLocationFieldSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        sourceLocationFieldSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
        destActionLocalFormId = cursor.isNull(4) ? null : cursor.getLong(4);
        // Column 5 holds the created time as text, which is parsed back into a Date here.
        createdDate = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        localSourceWorkHistoryId = cursor.isNull(6) ? null : cursor.getLong(6);
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setDestLocationFieldSpecUniqueId(String destLocationFieldSpecUniqueId) {
        this.destLocationFieldSpecUniqueId = destLocationFieldSpecUniqueId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public void setLocalSourceWorkHistoryId(Long localSourceWorkHistoryId) {
        this.localSourceWorkHistoryId = localSourceWorkHistoryId;
    }

    public Long getDestActionLocalFormId() {
        return destActionLocalFormId;
    }

    public Long getLocalSourceWorkHistoryId() {
        return localSourceWorkHistoryId;
    }

    @Override
    public String toString() {
        return "WorkToFormFilledLocationMappingDto{" +
          "id=" + localId +
          ", localWorkId=" + localWorkId +
          ", destLocationFieldSpecuniqueId='" + destLocationFieldSpecUniqueId + '\'' +
          ", sourceLocationFieldSpecuniqueId='" + sourceLocationFieldSpecUniqueId + '\'' +
          ", destActionLocalFormId=" + destActionLocalFormId +
          ", localLocationId=" + localLocationId +
          ", createdDate=" + createdDate +
          ", localSourceWorkHistoryId=" + localSourceWorkHistoryId +
          '}';
    }
}
