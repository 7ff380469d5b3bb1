/*
 * Holds one work spec's settings and moves them between three forms: server JSON, ContentValues
 * for a database write, and a Cursor row. fromJson lays a server object over the copy that
 * WorkSpecDao.getById returns, then toContentValues maps each field to its column, and
 * loadFromCursor reads a row back by fixed column index. The flags are Boolean objects so that
 * null can mean unset, and several getters turn null into false. The unsynced works count is held
 * only in memory and is set through its setter.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.SyncResponseRepository;
import in.dorsanex.effortplus.dao.WorkSpecDao;

public class WorkSpec implements Serializable {

    private Long workSpecId;
    private String name;
    private String description;
    private Long companyId;
    private Long createdBy;
    private Long modifiedBy;
    private String formSpecUniqueId;

    private Boolean deleted;
    private Date createdTime;
    private Date modifiedTime;
    private Boolean visible;
    /**
     * Not read from JSON or a cursor and not written to ContentValues; it holds only what
     * setUnSyncedWorksCount was last given, and is 0 on a new object.
     */
    private int unSyncedWorksCount;

    private String layoutTemplate;
    private Boolean removeBlankLines;
    private Boolean captureRejectionReasons;

    private String rejectionFormSpecUniqueId;
    private Boolean workSharing;
    private Boolean workCheckInEnabled;
    private Boolean allowingWorkOwnerToPerformActions;
    private Boolean enableAssignActions;
    /**
     * Taken from the JSON key modifiedTime and parsed with DateFormatter, but read back from the
     * cursor with DateUtils2; both paths go through the server_modification_time column.
     */
    private Date serverModificationTime;
    private Boolean canRejectWork;
    private Boolean visibleOnlyManagerWorks;
    /**
     * Employee ids joined into one comma-separated string, stored as text in
     * eligible_employeeids_work_sync and read back unchanged.
     */
    private String eligibleEmployeeIdsForWorkSync;
    private Boolean globalSearch;
    private Boolean allowingWorkCreatorToPerformActions;
    private Boolean deleteOnEndTimeComplete;
    private Boolean cleanOnWorkComplete;
    private Boolean cleanUpNotActionableWorks;
    private Boolean canModifyWork;
    private Boolean restrictHierarchyToPerformActions;
    /**
     * Has no JSON key of its own; fromJson sets it only when cleanUpNotActionableWorks is true,
     * and otherwise it keeps the loaded value, which may be null.
     */
    private Boolean showOnlyActionable;

    /**
     * Needs a Context to reach WorkSpecDao. Several JSON keys differ from the field names:
     * workSpecTitle fills name, mobileLayout fills layoutTemplate, and enableWorkCheckIn fills
     * workCheckInEnabled. jsonObject.getString and the array's getLong can throw JSONException,
     * and in that case no object is returned.
     */
    public static WorkSpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(context);

        Long workSpecId = AppUtils.getLong(jsonObject, "workSpecId");
        // Starts from the stored spec with the same id when one exists. Every field this method
        // does not assign (unSyncedWorksCount, and the ones skipped conditionally below)
        // keeps the value getById returned instead of resetting to null.
        WorkSpec obj = workSpecDao.getById(workSpecId);
        if (obj == null) {
            obj = new WorkSpec();
        }

        obj.workSpecId = workSpecId;
        obj.name = AppUtils.getString(jsonObject, "workSpecTitle");
        obj.description = AppUtils.getString(jsonObject, "workSpecDescription");
        obj.createdBy = AppUtils.getLong(jsonObject, "createdBy");
        obj.modifiedBy = AppUtils.getLong(jsonObject, "modifiedBy");
        obj.companyId = AppUtils.getLong(jsonObject, "companyId");
        obj.formSpecUniqueId = AppUtils.getString(jsonObject, "formSpecUniqueId");

        obj.deleted = AppUtils.getBoolean(jsonObject, "deleted");
        obj.visible = AppUtils.getBoolean(jsonObject, "visible");
        obj.removeBlankLines = AppUtils.getBoolean(jsonObject, "removeBlankLines");
        obj.layoutTemplate = AppUtils.getString(jsonObject, "mobileLayout");
        obj.captureRejectionReasons = AppUtils.getBoolean(jsonObject, "captureRejectionReasons");
        obj.rejectionFormSpecUniqueId = AppUtils.getString(jsonObject, "rejectionFormSpecUniqueId");
        obj.workSharing = AppUtils.getBoolean(jsonObject, "workSharing");
        obj.workCheckInEnabled = AppUtils.getBoolean(jsonObject, "enableWorkCheckIn");
        obj.allowingWorkOwnerToPerformActions = AppUtils.getBoolean(jsonObject, "enableWorkOwnerToPerformActions");
        obj.enableAssignActions = AppUtils.getBoolean(jsonObject, "enableAssignActions");
        // isNull is true both for an absent key and for JSON null, so the parse runs only on a
        // present value; otherwise the time already on the object stays.
        if (!jsonObject.isNull("modifiedTime")) {
            obj.serverModificationTime = DateFormatter.parseDate(jsonObject.getString("modifiedTime"));
        }
        obj.canRejectWork = AppUtils.getBoolean(jsonObject, "canRejectWork");
        obj.visibleOnlyManagerWorks = AppUtils.getBoolean(jsonObject, "visibleOnlyManagerWorks");
        obj.allowingWorkCreatorToPerformActions = AppUtils.getBoolean(jsonObject, "enableWorkCreatorToPerformActions");

        SyncResponseRepository.getInstance(context);
        JSONArray eligibleEmployeeIdsForWorkSyncJsonArray = AppUtils.getJsonArray(jsonObject, "eligibleEmployeeIdsForWorkSync");
        List<Long> eligibleEmployeeIdsForWorkSyncList = new ArrayList<>();
        // When getJsonArray gives null, the list stays empty, just as it does for an empty array.
        if (eligibleEmployeeIdsForWorkSyncJsonArray != null) {
            for (int i = 0; i < eligibleEmployeeIdsForWorkSyncJsonArray.length(); i++) {
                eligibleEmployeeIdsForWorkSyncList.add(eligibleEmployeeIdsForWorkSyncJsonArray.getLong(i));
            }
        }

        // An empty list leaves the field untouched, so a server object with no ids does not clear
        // a stored list; for the array [12, 45], TextUtils.join gives "12,45".
        if (eligibleEmployeeIdsForWorkSyncList.size() > 0) {
            obj.eligibleEmployeeIdsForWorkSync = TextUtils.join(",", eligibleEmployeeIdsForWorkSyncList);
        }
        obj.globalSearch = AppUtils.getBoolean(jsonObject, "globalSearch");

        obj.deleteOnEndTimeComplete = AppUtils.getBoolean(jsonObject, "deleteOnEndTimeComplete");
        obj.cleanOnWorkComplete = AppUtils.getBoolean(jsonObject, "cleanOnWorkComplete");
        obj.cleanUpNotActionableWorks = AppUtils.getBoolean(jsonObject, "cleanUpNotActionableWorks");
        // The null check avoids unboxing an absent flag, and a false or absent flag does not reset
        // showOnlyActionable to false.
        if (obj.cleanUpNotActionableWorks != null && obj.cleanUpNotActionableWorks) {
            obj.showOnlyActionable = true;
        }
        obj.canModifyWork = AppUtils.getBoolean(jsonObject, "canModifyWork");
        obj.restrictHierarchyToPerformActions = AppUtils.getBoolean(jsonObject, "restrictHierarchyToPerformActions");
        return obj;
    }

    /**
     * Writes each persisted field under a column name that often differs from both the field and
     * the JSON key; for example, canModifyWork goes to
     * can_modify_work_when_same_unique_key_exists. It adds to the instance passed in, or to a new
     * one when that is null, and returns it.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putValue(contentValues, "_id", workSpecId);
        AppUtils.putValue(contentValues, "name", name);
        AppUtils.putValue(contentValues, "description", description);
        AppUtils.putValue(contentValues, "company_id", companyId);
        AppUtils.putValue(contentValues, "created_by", createdBy);
        AppUtils.putValue(contentValues, "modified_by", modifiedBy);
        AppUtils.putValue(contentValues, "form_spec_unique_id", formSpecUniqueId);

        AppUtils.putValue(contentValues, "deleted", deleted);
        AppUtils.putValue(contentValues, "visible", visible);
        AppUtils.putValue(contentValues, "layout_template", layoutTemplate);
        AppUtils.putValue(contentValues, "remove_blank_lines", removeBlankLines);
        AppUtils.putValue(contentValues, "capture_rejection_reasons", captureRejectionReasons);
        AppUtils.putValue(contentValues, "rejection_form_spec_unique_id", rejectionFormSpecUniqueId);
        AppUtils.putValue(contentValues, "work_sharing", workSharing);
        AppUtils.putValue(contentValues, "work_checkin_enabled", workCheckInEnabled);
        AppUtils.putValue(contentValues, "allowing_work_owner_to_perform_actions", allowingWorkOwnerToPerformActions);
        AppUtils.putValue(contentValues, "enable_assign_actions", enableAssignActions);
        AppUtils.putValue(contentValues, "server_modification_time", serverModificationTime);
        AppUtils.putValue(contentValues, "can_reject_work", canRejectWork);
        AppUtils.putValue(contentValues, "visible_only_manager_works", visibleOnlyManagerWorks);
        AppUtils.putValue(contentValues, "eligible_employeeids_work_sync", eligibleEmployeeIdsForWorkSync);
        AppUtils.putValue(contentValues, "global_search", globalSearch);
        AppUtils.putValue(contentValues, "allowing_work_creator_to_perform_actions", allowingWorkCreatorToPerformActions);
        AppUtils.putValue(contentValues, "delete_on_end_time_complete", deleteOnEndTimeComplete);
        AppUtils.putValue(contentValues, "clean_on_work_complete", cleanOnWorkComplete);
        AppUtils.putValue(contentValues, "cleanUp_not_actionable_works", cleanUpNotActionableWorks);
        AppUtils.putValue(contentValues, "can_modify_work_when_same_unique_key_exists", canModifyWork);
        AppUtils.putValue(contentValues, "restrict_hierarchy_to_perform_actions", restrictHierarchyToPerformActions);
        // Only a non-null value is put, so when the flag is unset the values carry no
        // show_only_actionable key, and an update built from them leaves that column as it is.
        if (showOnlyActionable != null) {
            AppUtils.putValue(contentValues, "show_only_actionable", showOnlyActionable);
        }
        return contentValues;
    }

    public Long getId() {
        return workSpecId;
    }

    public void setUnSyncedWorksCount(int unSyncedWorksCount) {
        this.unSyncedWorksCount = unSyncedWorksCount;
    }

    /**
     * Reads by fixed index, so the query must select columns in exactly this order: index 3 is
     * companyId, 4 is formSpecUniqueId, 5 is deleted, and 6 and 7 are createdBy and modifiedBy.
     * Flags are stored as text and parsed with Boolean.parseBoolean, so "true" in any letter case
     * gives true and any other text gives false.
     */
    public void loadFromCursor(Cursor cursor) {
        this.workSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.name = cursor.getString(1);
        this.description = cursor.getString(2);
        this.companyId = cursor.getLong(3);
        this.createdBy = cursor.getLong(6);
        this.modifiedBy = cursor.getLong(7);
        this.formSpecUniqueId = cursor.getString(4);
        this.deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        this.visible = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        this.layoutTemplate = cursor.getString(9);
        this.removeBlankLines = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        this.captureRejectionReasons = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        this.rejectionFormSpecUniqueId = cursor.getString(12);
        this.workSharing = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        // Unlike most flags, a null column here, in the next two columns and in column 22 gives
        // false instead of null, so these four flags are never null after loading.
        this.workCheckInEnabled = cursor.isNull(14) ? false : Boolean.parseBoolean(cursor.getString(14));
        this.allowingWorkOwnerToPerformActions = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        this.enableAssignActions = cursor.isNull(16) ? false : Boolean.parseBoolean(cursor.getString(16));
        this.serverModificationTime = cursor.isNull(17) ? null : DateUtils2.parseDate(cursor.getString(17));
        this.canRejectWork = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        this.visibleOnlyManagerWorks = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        this.eligibleEmployeeIdsForWorkSync = cursor.getString(20);
        this.globalSearch = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        this.allowingWorkCreatorToPerformActions = cursor.isNull(22) ? false : Boolean.parseBoolean(cursor.getString(22));
        this.deleteOnEndTimeComplete = cursor.isNull(23) ? null : Boolean.parseBoolean(cursor.getString(23));
        this.cleanOnWorkComplete = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
        // Index 25 is canModifyWork and index 26 is cleanUpNotActionableWorks, the reverse of the
        // order in which toContentValues writes them.
        this.canModifyWork = cursor.isNull(25) ? null : Boolean.parseBoolean(cursor.getString(25));
        this.cleanUpNotActionableWorks = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
        this.restrictHierarchyToPerformActions = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
        this.showOnlyActionable = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
    }

    public String getName() {
        return name;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    /**
     * Returns the raw value, which is null when neither the server nor the row supplied one.
     */
    public Boolean getVisible() {
        return visible;
    }

    public int getUnSyncedWorksCount() {
        return unSyncedWorksCount;
    }

    public String getLayoutTemplate() {
        return layoutTemplate;
    }

    /**
     * Unlike most getters here, maps an unset value to false, so callers never receive null.
     */
    public Boolean getRemoveBlankLines() {
        return removeBlankLines == null ? false : removeBlankLines;
    }

    public String getRejectionFormSpecUniqueId() {
        return rejectionFormSpecUniqueId;
    }

    public Boolean getCaptureRejectionReasons() {
        return captureRejectionReasons;
    }

    public Boolean getWorkCheckInEnabled() {
        return workCheckInEnabled;
    }

    public Boolean getAllowingWorkOwnerToPerformActions() {
        return allowingWorkOwnerToPerformActions;
    }

    public Date getServerModificationTime() {
        return serverModificationTime;
    }

    public Boolean getGlobalSearch() {
        return globalSearch;
    }

    /** True only when the spec allows search (globalSearch true); unset counts as not allowed. */
    public boolean isSearchEnabled() {
        return Boolean.TRUE.equals(globalSearch);
    }

    public Boolean getAllowingWorkCreatorToPerformActions() {
        return allowingWorkCreatorToPerformActions;
    }

    public Boolean getDeleteOnEndTimeComplete() {
        return deleteOnEndTimeComplete;
    }

    public Boolean getCleanOnWorkComplete() {
        return cleanOnWorkComplete;
    }

    public Boolean getCleanUpNotActionableWorks() {
        return cleanUpNotActionableWorks;
    }

    public Boolean getRestrictHierarchyToPerformActions() {
        return restrictHierarchyToPerformActions;
    }

    /**
     * Treats null as false, whereas getRestrictHierarchyToPerformActions returns the raw value,
     * which may be null.
     */
    public boolean isRestrictHierarchyToPerformActions() {
        if(restrictHierarchyToPerformActions == null){
            return false;
        }else {
            return restrictHierarchyToPerformActions;
        }
    }

    /**
     * Null counts as false; the flag becomes true either through fromJson when
     * cleanUpNotActionableWorks is true or from a stored "true" in column 28.
     */
    public boolean isShowOnlyActionable() {
        if (showOnlyActionable == null) {
            return false;
        } else {
            return showOnlyActionable;
        }
    }

    /**
     * Prints workSharing as workSharingEnabled and canModifyWork as
     * canModifyWorkWhenSameUniqueKeyExists, so the log labels do not match the field names.
     */
    @Override
    public String toString() {
        return "WorkSpec{" +
                "id=" + workSpecId +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", companyId=" + companyId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", deleted=" + deleted +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", visible=" + visible +
                ", unSyncedWorksCount=" + unSyncedWorksCount +
                ", layoutTemplate='" + layoutTemplate + '\'' +
                ", removeBlankLines=" + removeBlankLines +
                ", captureRejectionReasons=" + captureRejectionReasons +
                ", rejectionFormSpecUniqueId='" + rejectionFormSpecUniqueId + '\'' +
                ", workSharingEnabled=" + workSharing +
                ", isWorkCheckInEnabled=" + workCheckInEnabled +
                ", allowingWorkOwnerToPerformActions=" + allowingWorkOwnerToPerformActions +
                ", enableAssignActions=" + enableAssignActions +
                ", serverModificationTime=" + serverModificationTime +
                ", canRejectWork=" + canRejectWork +
                ", visibleOnlyManagerWorks=" + visibleOnlyManagerWorks +
                ", eligibleEmployeeIdsForWorkSync='" + eligibleEmployeeIdsForWorkSync + '\'' +
                ", globalSearch=" + globalSearch +
                ", allowingWorkCreatorToPerformActions=" + allowingWorkCreatorToPerformActions +
                ", deleteOnEndTimeComplete=" + deleteOnEndTimeComplete +
                ", cleanOnWorkComplete=" + cleanOnWorkComplete +
                ", cleanUpNotActionableWorks=" + cleanUpNotActionableWorks +
                ", canModifyWorkWhenSameUniqueKeyExists=" + canModifyWork +
                ", restrictHierarchyToPerformActions=" + restrictHierarchyToPerformActions +
                ", showOnlyActionable=" + showOnlyActionable +
                '}';
    }


}
