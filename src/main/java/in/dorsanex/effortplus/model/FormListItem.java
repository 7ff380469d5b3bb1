/*
 * Builds one forms-list row by hand rather than through TableRecord. fillFromCursor reads each
 * column by name, tolerating absent or NULL ones, and keeps the application context. The approval
 * record is fetched lazily through WorkFlowStatusDao the first time getStatusReason or
 * getStageName needs it, and only if the row had a status. Before fillFromCursor runs, the getters
 * return null, except isSynced, which is false.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;

/**
 * One row of the forms list (EffortProvider.FormsQuery). The workflow stage and its message are
 * read from work_flow_status on first use.
 */
public class FormListItem {
    private Long localId;
    private Long formSpecId;
    private String formSpecTitle;
    private String identifier;
    private Long remoteId;
    private String modifiedBy;
    private Date modificationTime;
    private Boolean dirty;
    private Boolean draft;
    private Long approvalStatus;
    private transient Context context;
    private transient ApprovalRecord approval;

    public void fillFromCursor(Cursor cursor, Context context) {
        // The application context outlives any screen, so caching it here does not keep an
        // Activity alive.
        this.context = context.getApplicationContext();
        localId = getLong(cursor, "_id");
        formSpecId = getLong(cursor, "form_spec_id");
        formSpecTitle = getString(cursor, "title");
        identifier = getString(cursor, "form_identifier");
        remoteId = getLong(cursor, "remote_id");
        modifiedBy = getString(cursor, "filled_by_name");
        String time = getString(cursor, "remote_modification_time");
        // Server time wins; the local time is used only when remote_modification_time is absent or
        // NULL.
        modificationTime = DateUtils2.parseDate(time != null ? time : getString(cursor, "local_modification_time"));
        // Only the exact text "true" counts, so NULL, "1" or "TRUE" give false, and dirty is never
        // null afterwards.
        dirty = "true".equals(getString(cursor, "dirty"));
        draft = "true".equals(getString(cursor, "draft"));
        approvalStatus = getLong(cursor, "status");
    }

    private static String getString(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a column the query lacks, so such columns read as null
        // instead of failing.
        return i < 0 || cursor.isNull(i) ? null : cursor.getString(i);
    }

    private static Long getLong(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getLong(i);
    }

    private ApprovalRecord getApproval() {
        // Loads once per item. A row without status never queries, and a null result is retried on
        // the next call.
        if (approval == null && approvalStatus != null && context != null) {
            approval = WorkFlowStatusDao.getInstance(context).getByLocalFormId(localId);
        }
        return approval;
    }

    public Long getLocalId() { return localId; }
    public Long getFormSpecId() { return formSpecId; }
    public String getFormSpecTitle() { return formSpecTitle; }
    public String getIdentifier() { return identifier; }
    public Long getRemoteId() { return remoteId; }
    public String getModifiedBy() { return modifiedBy; }
    public Date getModificationTime() { return modificationTime; }
    public Boolean isDirty() { return dirty; }
    /** Known to the server (it has given the form its id). */
    public Boolean isSynced() { return remoteId != null; }
    public Boolean getDraft() { return draft; }
    public Long getApprovalStatus() { return approvalStatus; }

    public String getStatusReason() {
        return getApproval() == null ? null : getApproval().getStatusMessage();
    }

    public String getStageName() {
        ApprovalRecord record = getApproval();
        return record == null ? null : record.getCurrentStageName() + "(" + record.getCurrentStatus() + ")";
    }
}
