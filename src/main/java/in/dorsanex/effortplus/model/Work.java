/*
 * Keeps one work item's record in step between server JSON (fromJson, toJson), database rows
 * (toContentValues, populateFromCursor) and the permission checks that decide whether the
 * signed-in employee may see, open or act on a work. Rows and JSON store both client-side (local)
 * and server (remote) ids, and the DAO singletons translate between them as records move in either
 * direction. The permission methods read `this` for its localId and workSpecId, and run most DAO
 * lookups on a `work` argument. They write their intermediate results into the instance fields
 * enableWorkOwnerToPerformActions, allowingWorkCreatorToPerformActions and
 * employeeCanPerformActions, so those fields hold whatever the last check left behind.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.NextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.NextActionSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every non-transient field, including the permission flags set by the access
 * checks, travels with a serialized instance.
 */
public class Work implements Serializable {

    /**
     * Client-side row id, written as `_id`. Each permission check returns false while it is null,
     * so a work must be stored locally before it can be seen or acted on.
     */
    private Long localId;
    /**
     * Server id; toJson sends it as workId when set, otherwise it sends localId as clientWorkId.
     */
    private Long remoteId;
    private Long workSpecId;
    private Long localFormId;
    /**
     * Not written by toContentValues; populateFromCursor works it out again from localFormId
     * through FormDao.
     */
    private Long remoteFormId;
    private Long parentLocalWorkId;
    /**
     * Like remoteFormId, not persisted; populateFromCursor derives it from parentLocalWorkId
     * through WorksDao.
     */
    private Long parentRemoteWorkId;
    private Long parentActionSpecId;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreationTime;
    private Date localModifiedTime;
    /**
     * Set to false by fromJson, because a record from the server is no longer a local-only draft.
     */
    private Boolean temporary;
    /**
     * Cleared by fromJson, since the server copy has just been taken in.
     */
    private Boolean dirty;
    private Boolean treeDirty;
    private Boolean read;
    /**
     * fromJson resets it to false only when called with updating=true; otherwise the loaded row's
     * value is kept.
     */
    private Boolean cached;
    /**
     * Primitive and in memory only: no row, cursor or JSON mapping touches it.
     */
    private boolean formRendered;
    private Boolean favorite;
    private Boolean rejected;
    private Date rejectedTime;
    private Long recurringParentId;
    private Long assignedTo;
    private Boolean isInvitation;
    private Integer invitationState;
    private Integer invitationAccepted;
    private Long previousActionSpecId;
    private String nextActionSpecIds;
    private Long androidEventId;
    private Date invitationEventTime;
    private Boolean deleted;
    private Long rejectedBy;
    /**
     * Holds a local form id; fromJson converts the server's rejectionFormId to it, and toJson
     * converts it back.
     */
    private Long rejectedFormId;
    private Boolean workSharingEnabled;
    /**
     * Reset to false for each action spec in the permission loops, then copied from the WorkSpec
     * only when no invitation exists for that work and spec.
     */
    private Boolean enableWorkOwnerToPerformActions;
    private Boolean smartAllocationForWorkAction;
    private String workSharingEmpIds;
    private Boolean canRejectInvitation;
    private Boolean isSubTaskWork;
    private Long subTaskParentWorkId;
    private Long subTaskParentWorkLocalId;
    private Long workProcessSubTaskSpecId;
    private String workFieldsUniqueConfigurationId;
    /**
     * Same per-spec reset and invitation rule as enableWorkOwnerToPerformActions; gates the
     * creator check in canBeActedOnBy and canActOnWork.
     */
    private Boolean allowingWorkCreatorToPerformActions;
    /**
     * Overwritten by resolveAssigneeId and by the loops of canBeActedOnBy and canActOnWork; when
     * true, the employee's own id is used instead of employeeUnderId.
     */
    private Boolean employeeCanPerformActions;
    /**
     * Written to the is_actionable column as a boxed Boolean; no mapping here reads it back.
     */
    private boolean actionable;

    /**
     * Merges a server record into the matching local Work so that local-only fields survive.
     * Lookup order: by server workId, then by clientWorkId, and only then a fresh instance. Fields
     * the JSON does not carry (localId, read, favorite, treeDirty, androidEventId, local times)
     * keep the loaded values, or null on a new instance. Returns null for a null json; the result
     * is not saved here.
     */
    public static Work fromJson(JSONObject json, Context context, boolean updating) {
        if (json == null) {
            return null;
        }
        long remoteId;
        // workId is mandatory; a missing or non-numeric value raises JSONException, which
        // sneakyThrow rethrows without a throws clause on this method.
        try {
            remoteId = json.getLong("workId");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        WorksDao workDao = WorksDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        Work work = workDao.getWork(remoteId);
        Long localId = AppUtils.getLong(json, "clientWorkId");
        // clientWorkId matches a work created on this device whose server id was not yet stored,
        // so the row gets its remote id instead of a duplicate row.
        if ((work == null) && (localId != null)) {
            work = workDao.loadWork(localId);
        }
        if (work == null) {
            work = new Work();
        }
        work.remoteId = remoteId;
        work.temporary = false;
        work.dirty = false;
        // With updating=false the cached flag of an existing row is left as it was.
        if (updating) {
            work.cached = false;
        }
        work.workSpecId = AppUtils.getLong(json, "workSpecId");
        work.localFormId = AppUtils.getLong(json, "clientFormId");
        work.parentLocalWorkId = AppUtils.getLong(json, "clientParentWorkId");
        work.parentActionSpecId = AppUtils.getLong(json, "parentWorkActionSpecId");
        work.parentRemoteWorkId = AppUtils.getLong(json, "parentWorkId");
        work.remoteFormId = AppUtils.getLong(json, "formId");
        work.createdBy = AppUtils.getLong(json, "createdBy");
        work.modifiedBy = AppUtils.getLong(json, "modifiedBy");
        work.createdTime = AppUtils.getDate(json, "createdTime");
        work.modifiedTime = AppUtils.getDate(json, "modifiedTime");
        work.rejected = AppUtils.getBoolean(json, "rejected");
        work.recurringParentId = AppUtils.getLong(json, "recurringParentId");
        work.rejectedTime = AppUtils.getDate(json, "rejectedOn");
        work.assignedTo = AppUtils.getLong(json, "assignTo");
        work.isInvitation = AppUtils.getBoolean(json, "invitation");
        work.invitationState = AppUtils.getInteger(json, "invitationState");
        work.invitationAccepted = AppUtils.getInteger(json, "invitationAccept");
        work.previousActionSpecId = AppUtils.getLong(json, "lastAction");
        work.nextActionSpecIds = AppUtils.getString(json, "nextAction");
        work.invitationEventTime = AppUtils.getDate(json, "invitationEventTime");
        // An absent deleted key falls back to false rather than null, so a server record never
        // leaves the flag unset.
        if (AppUtils.getBoolean(json, "deleted") == null) {
            work.deleted = false;
        } else {
            work.deleted = AppUtils.getBoolean(json, "deleted");
        }
        work.rejectedBy = AppUtils.getLong(json, "rejectedBy");
        // Only a present, non-null rejectionFormId replaces the field; otherwise a reused row
        // keeps its previous rejected form.
        if (!json.isNull("rejectionFormId")) {
            work.rejectedFormId = formDao.getLocalIdFromRemoteId(AppUtils.getLong(json, "rejectionFormId"));
        }
        work.workSharingEnabled = AppUtils.getBoolean(json, "workSharing");
        work.workSharingEmpIds = AppUtils.getString(json, "workSharingEmpIds");
        work.canRejectInvitation = AppUtils.getBoolean(json, "canRejectWorkInvitation");
        work.isSubTaskWork = AppUtils.getBoolean(json, "subTaskWork");
        work.subTaskParentWorkId = AppUtils.getLong(json, "subTaskParentWorkId");
        work.subTaskParentWorkLocalId = AppUtils.getLong(json, "subTaskParentClientSideWorkId");
        work.workProcessSubTaskSpecId = AppUtils.getLong(json, "workProcessSubTaskSpecId");
        work.workFieldsUniqueConfigurationId = AppUtils.getString(json, "workFieldsUniqueKey");
        return work;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    /**
     * Treats null as not deleted.
     */
    public boolean isDeleted() {
        return deleted == null ? false : deleted;
    }

    public Long getRejectedFormId() {
        return rejectedFormId;
    }

    public Long getRejectedBy() {
        return rejectedBy;
    }

    public Boolean getWorkSharingEnabled() {
        return workSharingEnabled;
    }

    public String getWorkSharingEmpIds() {
        return workSharingEmpIds;
    }

    public Boolean getCanRejectInvitation() {
        return canRejectInvitation;
    }

    public Boolean getSubTaskWork() {
        return isSubTaskWork;
    }

    public Long getSubTaskParentWorkId() {
        return subTaskParentWorkId;
    }

    public Long getSubTaskParentWorkLocalId() {
        return subTaskParentWorkLocalId;
    }

    /**
     * Reads the work's stored status through the alternate cache database and answers whether it
     * is marked completed.
     */
    public boolean isActionableByCurrentUser() {
        return isFavoriteFor(CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCacheAlternate());
    }


    /**
     * Fills the given ContentValues, or a new one when null, and returns it. remoteFormId,
     * parentRemoteWorkId, formRendered, smartAllocationForWorkAction and the permission flags get
     * no column.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putValue(values, "_id", localId);
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "work_spec_id", workSpecId);
        AppUtils.putValue(values, "local_form_id", localFormId);
        AppUtils.putValue(values, "parent_local_work_id", parentLocalWorkId);
        AppUtils.putValue(values, "parent_action_id", parentActionSpecId);
        AppUtils.putValue(values, "created_by", createdBy);
        AppUtils.putValue(values, "modified_by", modifiedBy);
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "local_modified_time", localModifiedTime);
        AppUtils.putValue(values, "local_created_time", localCreationTime);
        AppUtils.putValue(values, "temporary", temporary);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "read", read);
        AppUtils.putValue(values, "cached", cached);
        AppUtils.putValue(values, "tree_dirty", treeDirty);
        AppUtils.putValue(values, "favorite", favorite);
        AppUtils.putValue(values, "rejected", rejected);
        AppUtils.putValue(values, "recurring_parent_id", recurringParentId);
        AppUtils.putValue(values, "rejected_time", rejectedTime);
        AppUtils.putValue(values, "assigned_to", assignedTo);
        AppUtils.putValue(values, "is_invitation", isInvitation);
        AppUtils.putValue(values, "invitation_state", invitationState);
        AppUtils.putValue(values, "accepted", invitationAccepted);
        AppUtils.putValue(values, "previous_action_spec_id", previousActionSpecId);
        AppUtils.putValue(values, "next_action_spec_ids", nextActionSpecIds);
        AppUtils.putValue(values, "android_event_id", androidEventId);
        AppUtils.putValue(values, "invitation_event_time", invitationEventTime);
        AppUtils.putValue(values, "deleted", deleted);
        AppUtils.putValue(values, "rejected_by", rejectedBy);
        AppUtils.putValue(values, "rejected_form_id", rejectedFormId);
        AppUtils.putValue(values, "work_sharing", workSharingEnabled);
        AppUtils.putValue(values, "work_sharing_emp_ids", workSharingEmpIds);
        AppUtils.putValue(values, "can_reject_invitation", canRejectInvitation);
        AppUtils.putValue(values, "is_sub_task_work", isSubTaskWork);
        AppUtils.putValue(values, "sub_task_parent_work_id", subTaskParentWorkId);
        AppUtils.putValue(values, "sub_task_parent_work_local_id", subTaskParentWorkLocalId);
        AppUtils.putValue(values, "work_process_sub_task_spec_id", workProcessSubTaskSpecId);
        AppUtils.putValue(values, "work_fields_unique_configuration_id", workFieldsUniqueConfigurationId);
        // The primitive is boxed so it goes through the same putValue overload as the other
        // Boolean columns.
        AppUtils.putValue(values, "is_actionable", Boolean.valueOf(actionable));
        return values;

    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Chooses whose id the permission checks match against. With cacheOnly or
     * isSearchFormCurrentUsage the hierarchy rule is skipped and employeeUnderId is used.
     * Otherwise the WorkSpec's restrict-hierarchy setting decides: true gives the employee's own
     * id as text, false or null gives employeeUnderId. The choice is also left in
     * employeeCanPerformActions.
     */
    public String resolveAssigneeId(Context applicationContext, DatabaseWrapper db, boolean cacheOnly, boolean isSearchFormCurrentUsage) {
        final SettingsCache settingsCache = SettingsCache.getInstance(applicationContext);
        String assigneeId;
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(applicationContext);
        Long employeeId = settingsCache.getLongOrNull(db, "employeeId");
        String employeeUnderId = settingsCache.getString(db, "employeeUnderId");
        WorkSpec workSpec = workSpecDao.getCachedOrLoad(db, workSpecId, cacheOnly);
        // The WorkSpec is loaded even when its setting is not used, because the lookup comes
        // before this test.
        employeeCanPerformActions = (isSearchFormCurrentUsage || cacheOnly) ? false : workSpec.getRestrictHierarchyToPerformActions();
        if ((employeeCanPerformActions != null) && employeeCanPerformActions) {
            assigneeId = employeeId + "";
        } else {
            assigneeId = employeeUnderId;
        }
        return assigneeId;
    }

    // Completed flag of this work's stored status; null without a status row
    public Boolean getCompleted() {
        // Looks up by local work id with no database handle, unlike isFavoriteFor, which queries
        // through the db it is given.
        WorkStatusDto workStatus = localId == null ? null : WorkStatusDao.getInstance(EffortApplication.getInstance().getApplicationContext()).getByLocalWorkId(localId);
        return workStatus == null ? null : workStatus.getCompleted();
    }

    // True when the stored status of this work is marked completed
    public boolean isFavoriteFor(DatabaseWrapper db) {
        if (this.localId == null) {
            return false;
        }
        // Three-way guard: a missing status row, a null completed flag or false all give false.
        WorkStatusDto workStatus = WorkStatusDao.getInstance(EffortApplication.getInstance().getApplicationContext()).getWorkStatus(db, this.localId);
        return workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted();
    }

    /**
     * Decides whether the current employee may see `work`. Assignable specs are checked against
     * this.workSpecId, and the action spec list against work.getWorkSpecId(). The first test
     * short-cuts when employeeUnderId appears in the work's status history. After that, the first
     * action spec that grants access by assignment, creator, sharing or action assignment returns
     * true. With no action specs the answer is false.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isVisibleTo(DatabaseWrapper db, Work work, boolean cacheOnly, boolean isSearchFormCurrentUsage) {
        WorkStatusHistoryStore statusHistoryStore = WorkStatusHistoryStore.getInstance(EffortApplication.getInstance().getApplicationContext());

        Context applicationContext = EffortApplication.getInstance().getApplicationContext();
        if (this.localId == null) {
            return false;
        }
        SharingMappingDao sharingMappingDao = SharingMappingDao.getInstance(applicationContext);
        final SettingsCache settingsCache = SettingsCache.getInstance(applicationContext);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(applicationContext);
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(applicationContext);
        WorksDao workDao = WorksDao.getInstance(applicationContext);
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(applicationContext);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(applicationContext);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(applicationContext);
        String currentEmpId;
        String employeeUnderId = settingsCache.getString(db, "employeeUnderId");
        Long employeeId = settingsCache.getLongOrNull(db, "employeeId");

        // Passes only if the work spec has assignable action specs and the status history shows a
        // change by employeeUnderId.
        if (workActionSpecDao.hasAssignableSpecs(db, this.workSpecId, false) && statusHistoryStore.hasWorkModifiedBy(work.getLocalIdAlias(), employeeUnderId)) {
            return true;
        }

        WorkActionInvitationDao actionInvitationDao = WorkActionInvitationDao.getInstance(applicationContext);
        List<WorkActionSpec> actionSpecList = workActionSpecDao.getSpecsByWorkSpec(work.getWorkSpecId());
        // An empty spec list means no per-spec rule can grant visibility, so the checks below are
        // skipped.
        if (actionSpecList.isEmpty()) {
            return false;
        }
        WorkSpec workSpec = workSpecDao.getCachedOrLoad(db, this.workSpecId, cacheOnly);
        // This call also sets employeeCanPerformActions as a side effect.
        currentEmpId = resolveAssigneeId(applicationContext, db, cacheOnly, isSearchFormCurrentUsage);

        for (WorkActionSpec actionSpec : actionSpecList) {
            enableWorkOwnerToPerformActions = false;
            allowingWorkCreatorToPerformActions = false;
            // An invitation already sent for this work and spec keeps both owner and creator flags
            // false for this pass.
            final boolean invitationSend = actionInvitationDao.existsForWorkAndSpec(work.getLocalIdAlias(), actionSpec.getId());
            if (!invitationSend) {
                enableWorkOwnerToPerformActions = workSpec.getAllowingWorkOwnerToPerformActions();
                allowingWorkCreatorToPerformActions = workSpec.getAllowingWorkCreatorToPerformActions();
            }
            // An owner-restricted spec counts assignment only when the spec allows owners to act;
            // an unrestricted spec counts it always.
            if (((enableWorkOwnerToPerformActions || !actionSpec.isOwnerRestricted())) && workDao.isAssignedToOneOf(work.getLocalIdAlias(), currentEmpId)) {
                return true;
            }
            // Unlike canActOnWork, creation by employeeUnderId grants visibility whatever
            // allowingWorkCreatorToPerformActions says.
            if (workDao.isCreatedByOneOf(work.getLocalIdAlias(), employeeUnderId)) {
                return true;
            }
            if (sharingMappingDao.hasMatchingEmployee(work, currentEmpId)) {
                return true;
            }
            // Employee ids are expanded into joined row ids before matching the action assignment.
            if (workDao.isActionAssignedTo(db, actionSpec.getId(), work, employeeRepository.getRowIdsJoined(currentEmpId))) {
                return true;
            }
            if (workActionAssignmentDao.hasAssignmentForSpec(work.getLocalIdAlias(), actionSpec, currentEmpId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Widens isVisibleTo through the subtask relation. A work is accessible if it is visible
     * itself; if it is a subtask whose parent is visible and synced; if its form is shared with
     * the assignee; or if it has a subtask parent and the related check passed. workActionSpecId
     * is accepted but not read here.
     */
    public boolean canAccessWork(DatabaseWrapper db, Long workActionSpecId, Work work, boolean cacheOnly, boolean isSearchFormCurrentUsage) {
        if (this.localId == null) {
            return false;
        }
        Context applicationContext = EffortApplication.getInstance().getApplicationContext();
        WorksDao workDao = WorksDao.getInstance(applicationContext);
        // Direct visibility wins at once, so the subtask lookups below run only for works the
        // employee cannot see directly.
        boolean canAccessParent = isVisibleTo(db, work, cacheOnly, isSearchFormCurrentUsage);
        if (canAccessParent) {
            return true;
        }
        List<Work> subTaskList;
        boolean canAccessSubTask = false;
        if (workDao.hasSubTaskParentRemote(work.remoteId)) {
            // From here on `work` refers to the parent; the checks after this block read the
            // parent's fields, not the subtask's.
            work = workDao.getWorkByRemoteOrLocal(work.subTaskParentWorkId, work.subTaskParentWorkLocalId);
            // A parent that cannot be found locally ends the check with false rather than falling
            // through to the sharing test.
            if (work == null) {
                return false;
            }
            canAccessSubTask = isVisibleTo(db, work, cacheOnly, isSearchFormCurrentUsage);
        } else {
            // For a possible parent, one visible subtask is enough; the loop stops at the first
            // that passes. A null list leaves canAccessSubTask false.
            subTaskList = workDao.getSubTasksByRemoteId(work.remoteId);
            if (subTaskList != null) {
                for (Work workIterator : subTaskList) {
                    canAccessSubTask = isVisibleTo(db, workIterator, cacheOnly, isSearchFormCurrentUsage);
                    if (canAccessSubTask) {
                        break;
                    }
                }
            }
        }
        Long subTaskParentWorkId = work.getSubTaskParentWorkId();
        // The parent counts as synced only when WorksDao finds a remote id for it. For a work with
        // no subtask parent this stays false.
        boolean subTaskParentWorkIsSynced = subTaskParentWorkId != null && workDao.hasRemoteId(subTaskParentWorkId);
        if (subTaskParentWorkIsSynced && canAccessSubTask) {
            return true;
        }
        String assigneeId = resolveAssigneeId(applicationContext, db, cacheOnly, isSearchFormCurrentUsage);
        // Sharing is checked by the work's local form id against the id chosen by
        // resolveAssigneeId.
        boolean isSharedWithCurrentEmp = workDao.isSharedWithEmp(work.getLocalFormId(), assigneeId);
        if (isSharedWithCurrentEmp) {
            return true;
        }
        // Second chance for subtask access when the parent relation is known by remote or local id
        // rather than through the synced parent check.
        if (workDao.hasSubTaskParent(work.getRemoteId(), work.getLocalId()) && canAccessSubTask) {
            return true;
        }
        return false;
    }

    /**
     * Runs canAccessWork on the main cache database with cacheOnly and search-form usage both
     * false.
     */
    public boolean canAccessWorkCurrent(Long workActionSpecId, Work work) {
        return canAccessWork(CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCache(), workActionSpecId, work, false, false);
    }

    /**
     * Same as canAccessWorkCurrent, but passes the caller's search-form flag, which forces the
     * employeeUnderId path in resolveAssigneeId.
     */
    public boolean canAccessWorkCurrentWithForm(Long workActionSpecId, Work work, boolean isSearchFormCurrentUsage) {
        return canAccessWork(CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCache(), workActionSpecId, work, false, isSearchFormCurrentUsage);
    }

    /**
     * Keeps the action specs whose next-action conditions hold for the field values of the work's
     * current form. Conditions are loaded only when the status names both a current action spec
     * and a local form; a spec with no conditions is always kept. The input order is kept.
     */
    public List<WorkActionSpec> filterByAccess(Context applicationContext, FormDao formDao, FieldsDao fieldsDao, WorkStatusDto workStatus, List<WorkActionSpec> actionSpecList) {
        List<WorkActionSpec> actionSpecs = new ArrayList<>();
        for (WorkActionSpec workActionSpec : actionSpecList) {
            NextActionSpecConditionDao conditionsDao = NextActionSpecConditionDao.getInstance(applicationContext);
            ArrayList<WorkNextActionSpecConditions> conditions = new ArrayList<>();
            if (workStatus != null && workStatus.getActionSpecId() != null && workStatus.getLocalFormId() != null) {
                conditions = conditionsDao.getConditions(workStatus.getActionSpecId(), workActionSpec.getId());
            }
            // Reads the form spec id from the status's local form even when no conditions were
            // loaded.
            long formSpecId = formDao.getFormSpecIdForLocal(workStatus.getLocalFormId());
            if (conditions != null && conditions.size() > 0) {
                // The seed depends on the first condition's conjunction: 0 (OR) starts from false,
                // anything else (AND) starts from true. Example: conjunctions 0,0 with flags
                // false,true give false, then true, so the spec is kept. Conjunctions 1,1 with
                // flags true,false give true, then false, so it is dropped.
                boolean result = conditions.get(0).getFieldConjunction() == 0 ? false : true;
                for (int i = 0; i < conditions.size(); i++) {
                    WorkNextActionSpecConditions condition = conditions.get(i);
                    // Only conditions of field type 1 are evaluated; any other type leaves the
                    // result as it is.
                    if (condition.getFieldType() == 1) {
                        // The field is found by the condition's selector inside the form spec;
                        // when nothing is found there is no value to compare.
                        FieldSpec fieldSpec = FieldSpecStore.getInstance(applicationContext).getBySelector(formSpecId, condition.getTargetFieldExpression());
                        FieldValue fieldValue = null;
                        if (fieldSpec != null) {
                            fieldValue = fieldsDao.getFieldForFormBySpecDefault(workStatus.getLocalFormId(), fieldSpec.getFieldSpecId());
                        }
                        if (fieldValue != null) {
                            boolean flag = AppUtils.evaluateCondition(fieldValue.getValue(), fieldValue.getDisplayValue(), fieldSpec.getType(), condition);
                            // Conjunction 0 folds the outcome in with OR; any other value folds it
                            // in with AND.
                            if (condition.getFieldConjunction() == 0) {
                                result = result || flag;
                            } else {
                                result = result && flag;
                            }
                        } else {
                            // A missing field value leaves the result unchanged unless the
                            // conjunction is exactly 1, in which case it forces the result to
                            // false.
                            if (condition.getFieldConjunction() != 1) {
                                result = result || false;
                            } else {
                                result = result && false;
                            }
                        }
                    }
                }
                // A spec whose combined result is false is left out of the returned list.
                if (!result) {
                    continue;
                }
            }
            actionSpecs.add(workActionSpec);
        }
        return actionSpecs;
    }

    /**
     * Keeps, in order, the specs WorksDao reports as visible for localWork.
     */
    public List<WorkActionSpec> filterVisibleTo(Work localWork, WorksDao workDao, List<WorkActionSpec> actionSpecs) {
        List<WorkActionSpec> currentEmpActionSpecs = new ArrayList<>();
        for (WorkActionSpec spec : actionSpecs) {
            if (workDao.isVisibleTo(spec, localWork)) {
                currentEmpActionSpecs.add(spec);
            }
        }
        return currentEmpActionSpecs;
    }

    /**
     * Checks whether the current employee can perform any startable action spec of this work's
     * spec on localWork. Unlike canActOnWork it ignores status, rejection and completion, applies
     * no condition or visibility filter and has no sharing rule. It always uses the main cache
     * database.
     */
    public boolean canBeActedOnBy(Work localWork, boolean cacheOnly, boolean isSearchFormCurrentUsage) {
        if (this.localId == null) {
            return false;
        }

        DatabaseWrapper db = CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCache();
        Context applicationContext = EffortApplication.getInstance().getApplicationContext();

        final SettingsCache settingsCache = SettingsCache.getInstance(applicationContext);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(applicationContext);
        WorksDao workDao = WorksDao.getInstance(applicationContext);
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(applicationContext);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(applicationContext);
        String currentEmpId;
        String employeeUnderId = settingsCache.getString(db, "employeeUnderId");
        Long employeeId = settingsCache.getLongOrNull(db, "employeeId");
        WorkActionInvitationDao actionInvitationDao = WorkActionInvitationDao.getInstance(applicationContext);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(applicationContext);
        // Only startable specs are considered, so the answer reflects the first action of the
        // workflow.
        List<WorkActionSpec> actionSpecList = workActionSpecDao.getStartableSpecs(db, this.workSpecId);
        if (actionSpecList.isEmpty()) {
            return false;
        }
        WorkSpec workSpec = workSpecDao.getCachedOrLoad(db, this.workSpecId, cacheOnly);
        for (WorkActionSpec actionSpec : actionSpecList) {
            enableWorkOwnerToPerformActions = false;
            allowingWorkCreatorToPerformActions = false;
            final boolean isInvitationSend = actionInvitationDao.existsForWorkAndSpec(localWork.getLocalIdAlias(), actionSpec.getId());
            if (!isInvitationSend) {
                enableWorkOwnerToPerformActions = workSpec.getAllowingWorkOwnerToPerformActions();
                allowingWorkCreatorToPerformActions = workSpec.getAllowingWorkCreatorToPerformActions();
            }
            // cacheOnly or search-form usage switches off the hierarchy rule, so the check matches
            // employeeUnderId.
            if (cacheOnly || isSearchFormCurrentUsage) {
                employeeCanPerformActions = false;
            } else {
                employeeCanPerformActions = workSpec.getRestrictHierarchyToPerformActions();
            }
            if ((employeeCanPerformActions != null) && employeeCanPerformActions) {
                currentEmpId = employeeId + "";
            } else {
                currentEmpId = employeeUnderId;
            }

            if (((enableWorkOwnerToPerformActions || !actionSpec.isOwnerRestricted())) && workDao.isAssignedToOneOf(localWork.getLocalIdAlias(), currentEmpId)) {
                return true;
            }
            // Creator rights apply only when the spec allows it and no invitation was sent for
            // this spec.
            if (allowingWorkCreatorToPerformActions && workDao.isCreatedByOneOf(localWork.getLocalIdAlias(), currentEmpId)) {
                return true;
            }
            if (workDao.isActionAssignedTo(db, actionSpec.getId(), localWork, employeeRepository.getRowIdsJoined(currentEmpId))) {
                return true;
            }
            if (workActionAssignmentDao.hasAssignmentForSpec(localWork.getLocalIdAlias(), actionSpec, currentEmpId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut with cacheOnly and search-form usage both false.
     */
    public boolean canActOnWorkFor(DatabaseWrapper db, Long workActionSpecId, Work localWork) {
        return canActOnWork(db, workActionSpecId, localWork, false, false);
    }

    /**
     * Uses the main cache database and the caller's search-form flag.
     */
    public boolean canActOnWorkCurrentWithForm(Long workActionSpecId, Work localWork, boolean isSearchFormCurrentUsage) {
        return canActOnWork(CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCache(), workActionSpecId, localWork, false, isSearchFormCurrentUsage);
    }

    public boolean canActOnWorkCurrent(Long workActionSpecId, Work localWork) {
        return canActOnWork(CacheManager.getInstance(EffortApplication.getInstance().getApplicationContext()).getCache(), workActionSpecId, localWork, false, false);
    }

    /**
     * Decides whether the current employee may take an action on `work` now. The status of `this`
     * must exist and be neither rejected nor completed. The candidate specs are the startable ones
     * when no action has run yet, otherwise the next specs after the current action. A given
     * workActionSpecId then replaces them; without one they are filtered by conditions and
     * visibility. The first spec passing any assignment, creator, sharing or action-assignment
     * rule returns true.
     */
    public boolean canActOnWork(DatabaseWrapper db, Long workActionSpecId, Work work, boolean cacheOnly, boolean isSearchFormCurrentUsage) {
        if (this.localId == null) {
            return false;
        }
        Context applicationContext = EffortApplication.getInstance().getApplicationContext();
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(applicationContext);
        WorkStatusDto workStatus = workStatusDao.getWorkStatus(db, localId);
        // Without a status row there is no current action to continue from, so nothing can be
        // performed.
        if (workStatus == null) {
            return false;
        }
        // The rejection test reads this instance's field, while completion is read from the stored
        // status.
        if (rejected != null && rejected) {
            return false;
        }
        if (workStatus.getCompleted() != null && workStatus.getCompleted()) {
            return false;
        }
        SharingMappingDao sharingMappingDao = SharingMappingDao.getInstance(applicationContext);
        final SettingsCache settingsCache = SettingsCache.getInstance(applicationContext);
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(applicationContext);
        WorksDao workDao = WorksDao.getInstance(applicationContext);
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(applicationContext);

        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(applicationContext);
        NextActionSpecDao nextActionSpecDao = NextActionSpecDao.getInstance(applicationContext);
        FormDao formDao = FormDao.getInstance(applicationContext);
        FieldsDao fieldsDao = FieldsDao.getInstance(applicationContext);
        String currentEmpId;
        String employeeUnderId = settingsCache.getString(db, "employeeUnderId");
        Long employeeId = settingsCache.getLongOrNull(db, "employeeId");
        WorkActionInvitationDao actionInvitationDao = WorkActionInvitationDao.getInstance(applicationContext);
        WorkActionSpecVisibilityConditionsDao visibilityConditionDao = WorkActionSpecVisibilityConditionsDao.getInstance(applicationContext);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(applicationContext);
        List<WorkActionSpec> actionSpecList;
        // A null current action spec means the work has not started, so the startable specs are
        // the candidates.
        if (workStatus.getActionSpecId() == null) {
            actionSpecList = workActionSpecDao.getStartableSpecs(db, this.workSpecId);
        } else {
            actionSpecList = nextActionSpecDao.getNextActionSpecs(workStatus.getActionSpecId());
        }
        // This emptiness test runs before any explicit workActionSpecId is applied, so an empty
        // candidate list returns false even when a spec id is given.
        if (actionSpecList.isEmpty()) {
            return false;
        }
        //is workActionSpecId  is present that only
        if (workActionSpecId != null) {
            // An explicit spec id skips the condition and visibility filters entirely.
            actionSpecList = workActionSpecDao.getWorkActionSpecList(workActionSpecId);
        } else {
            actionSpecList = filterByAccess(applicationContext, formDao, fieldsDao, workStatus, actionSpecList);
            // Condition filtering runs first, then visibility, so the visibility check only sees
            // specs whose conditions passed.
            actionSpecList = filterVisibleTo(work, workDao, actionSpecList);
        }

        WorkSpec workSpec = workSpecDao.getCachedOrLoad(db, this.workSpecId, cacheOnly);
        for (WorkActionSpec actionSpec : actionSpecList) {
            enableWorkOwnerToPerformActions = false;
            allowingWorkCreatorToPerformActions = false;
            // Per spec, an existing invitation leaves owner and creator rights off, so only
            // assignment-style rules can grant the action.
            final boolean isInvitationSend = actionInvitationDao.existsForWorkAndSpec(work.getLocalIdAlias(), actionSpec.getId());
            if (!isInvitationSend) {
                enableWorkOwnerToPerformActions = workSpec.getAllowingWorkOwnerToPerformActions();
                allowingWorkCreatorToPerformActions = workSpec.getAllowingWorkCreatorToPerformActions();
            }
            // The assignee id is recomputed for each spec, though only the WorkSpec and the two
            // flags feed it.
            if (cacheOnly || isSearchFormCurrentUsage) {
                employeeCanPerformActions = false;
            } else {
                employeeCanPerformActions = workSpec.getRestrictHierarchyToPerformActions();
            }
            if ((employeeCanPerformActions != null) && employeeCanPerformActions) {
                currentEmpId = employeeId + "";
            } else {
                currentEmpId = employeeUnderId;
            }
            if (((enableWorkOwnerToPerformActions || !actionSpec.isOwnerRestricted())) && workDao.isAssignedToOneOf(work.getLocalIdAlias(), currentEmpId)) {
                return true;
            }
            if (allowingWorkCreatorToPerformActions && workDao.isCreatedByOneOf(work.getLocalIdAlias(), currentEmpId)) {
                return true;
            }
            // Unlike canBeActedOnBy, sharing with the current employee also grants the right to
            // act.
            if (sharingMappingDao.hasMatchingEmployee(work, currentEmpId)) {
                return true;
            }
            if (workDao.isActionAssignedTo(db, actionSpec.getId(), work, employeeRepository.getRowIdsJoined(currentEmpId))) {
                return true;
            }
            if (workActionAssignmentDao.hasAssignmentForSpec(work.getLocalIdAlias(), actionSpec, currentEmpId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same value as getLocalId.
     */
    public Long getLocalIdAlias() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setInvitationState(Integer invitationState) {
        this.invitationState = invitationState;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setNextActionSpecIds(String nextActionSpecIds) {
        this.nextActionSpecIds = nextActionSpecIds;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setWorkSharingEmpIds(String workSharingEmpIds) {
        this.workSharingEmpIds = workSharingEmpIds;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setWorkFieldsUniqueConfigurationId(String workFieldsUniqueConfigurationId) {
        this.workFieldsUniqueConfigurationId = workFieldsUniqueConfigurationId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setParentLocalWorkId(Long parentLocalWorkId) {
        this.parentLocalWorkId = parentLocalWorkId;
    }

    public Long getParentLocalWorkId() {
        return parentLocalWorkId;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    public void setParentActionSpecId(Long parentActionSpecId) {
        this.parentActionSpecId = parentActionSpecId;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public void setInvitationEventTime(Date invitationEventTime) {
        this.invitationEventTime = invitationEventTime;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setAssignedTo(Long assignedTo) {
        this.assignedTo = assignedTo;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setWorkSharingEnabled(Boolean workSharingEnabled) {
        this.workSharingEnabled = workSharingEnabled;
    }

    public void setPreviousActionSpecId(Long previousActionSpecId) {
        this.previousActionSpecId = previousActionSpecId;
    }

    public Boolean getTemporary() {
        return temporary;
    }

    public void setSubTaskWork(Boolean subTaskWork) {
        isSubTaskWork = subTaskWork;
    }

    public void setAndroidEventId(Long androidEventId) {
        this.androidEventId = androidEventId;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setRejectedFormId(Long rejectedFormId) {
        this.rejectedFormId = rejectedFormId;
    }

    public Boolean getCached() {
        return cached;
    }

    public void setRejectedBy(Long rejectedBy) {
        this.rejectedBy = rejectedBy;
    }

    public boolean isFormRendered() {
        return formRendered;
    }

    public void setFormRendered(boolean formRendered) {
        this.formRendered = formRendered;
    }

    public void setSubTaskParentWorkId(Long subTaskParentWorkId) {
        this.subTaskParentWorkId = subTaskParentWorkId;
    }

    public void setInvitationAccepted(Integer invitationAccepted) {
        this.invitationAccepted = invitationAccepted;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setSubTaskParentWorkLocalId(Long subTaskParentWorkLocalId) {
        this.subTaskParentWorkLocalId = subTaskParentWorkLocalId;
    }

    public void setWorkProcessSubTaskSpecId(Long workProcessSubTaskSpecId) {
        this.workProcessSubTaskSpecId = workProcessSubTaskSpecId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Long getParentRemoteWorkId() {
        return parentRemoteWorkId;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public Boolean getRejected() {
        return rejected;
    }

    /**
     * Null counts as not rejected.
     */
    public boolean isRejected() {
        return rejected == null ? false : rejected;
    }

    public Date getRejectedTime() {
        return rejectedTime;
    }

    @Override
    public String toString() {
        // Also prints enableWorkOwnerToPerformActions and smartAllocationForWorkAction, which are
        // not persisted, so the text can differ from the stored row.
        return "Work{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workSpecId=" + workSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", parentLocalWorkId=" + parentLocalWorkId +
                ", parentRemoteWorkId=" + parentRemoteWorkId +
                ", parentActionSpecId=" + parentActionSpecId +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", localCreationTime=" + localCreationTime +
                ", localModifiedTime=" + localModifiedTime +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", treeDirty=" + treeDirty +
                ", read=" + read +
                ", cached=" + cached +
                ", formRendered=" + formRendered +
                ", favorite=" + favorite +
                ", rejected=" + rejected +
                ", rejectedTime=" + rejectedTime +
                ", recurringParentId=" + recurringParentId +
                ", assignedTo=" + assignedTo +
                ", isInvitation=" + isInvitation +
                ", invitationState=" + invitationState +
                ", invitationAccepted=" + invitationAccepted +
                ", previousActionSpecId=" + previousActionSpecId +
                ", nextActionSpecIds='" + nextActionSpecIds + '\'' +
                ", androidEventId=" + androidEventId +
                ", invitationEventTime=" + invitationEventTime +
                ", deleted=" + deleted +
                ", rejectedBy=" + rejectedBy +
                ", rejectedFormId=" + rejectedFormId +
                ", workSharingEnabled=" + workSharingEnabled +
                ", enableWorkOwnerToPerformActions=" + enableWorkOwnerToPerformActions +
                ", smartAllocationForWorkAction=" + smartAllocationForWorkAction +
                ", workSharingEmpIds='" + workSharingEmpIds + '\'' +
                ", canRejectInvitation=" + canRejectInvitation +
                ", isSubTaskWork=" + isSubTaskWork +
                ", subTaskParentWorkId=" + subTaskParentWorkId +
                ", workProcessSubTaskSpecId=" + workProcessSubTaskSpecId +
                ", workFieldsUniqueConfigurationId=" + workFieldsUniqueConfigurationId +
                ", isActionable=" + actionable +
                '}';
    }

    public Long getRecurringParentId() {
        return recurringParentId;
    }

    public Long getAssignedTo() {
        return assignedTo;
    }

    public Integer getInvitationAccepted() {
        return invitationAccepted;
    }

    /**
     * Boxed return type, but null is mapped to false, so callers get a non-null value.
     */
    public Boolean isInvitation() {
        return isInvitation == null ? false : isInvitation;
    }

    public Integer getInvitationState() {
        return invitationState;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    /**
     * Reads a row by fixed column positions, so the query's projection must list the columns in
     * this order; column 17 is not read. When db is given, the remote form and parent ids are
     * looked up through it, otherwise through the DAOs' own lookups. A null local id leaves the
     * matching remote id as it was.
     */
    public void populateFromCursor(Cursor c, Context applicationContext, DatabaseWrapper db) {
        localId = c.isNull(0) ? null : c.getLong(0);
        remoteId = c.isNull(1) ? null : c.getLong(1);
        workSpecId = c.isNull(2) ? null : c.getLong(2);
        localFormId = c.isNull(3) ? null : c.getLong(3);
        FormDao formDao = FormDao.getInstance(applicationContext);
        if (db != null && localFormId != null) {
            this.remoteFormId = formDao.getRemoteIdWithQuery(this.localFormId, db);
        } else if (db == null && localFormId != null) {
            this.remoteFormId = formDao.getRemoteIdForLocal(this.localFormId);
        }
        parentLocalWorkId = c.isNull(4) ? null : c.getLong(4);
        WorksDao workDao = WorksDao.getInstance(applicationContext);
        if (db != null && parentLocalWorkId != null) {
            this.parentRemoteWorkId = workDao.getRemoteId(db, parentLocalWorkId);
        } else if (parentLocalWorkId != null) {
            this.parentRemoteWorkId = workDao.getRemoteIdForLocal(parentLocalWorkId);
        }
        parentActionSpecId = c.isNull(5) ? null : c.getLong(5);
        this.createdBy = c.isNull(6) ? null : c.getLong(6);
        this.modifiedBy = c.isNull(7) ? null : c.getLong(7);
        this.createdTime = c.isNull(8) ? null : DateUtils2.parseDate(c.getString(8));
        this.modifiedTime = c.isNull(9) ? null : DateUtils2.parseDate(c.getString(9));
        // Column 11 holds the local modified time and column 10 the local creation time, the
        // reverse of the field order above.
        this.localModifiedTime = c.isNull(11) ? null : DateUtils2.parseDate(c.getString(11));
        this.localCreationTime = c.isNull(10) ? null : DateUtils2.parseDate(c.getString(10));
        // Booleans are stored as text; Boolean.parseBoolean yields true only for "true" in any
        // letter case, so any other text reads as false.
        this.temporary = c.isNull(12) ? null : Boolean.parseBoolean(c.getString(12));
        this.dirty = c.isNull(13) ? null : Boolean.parseBoolean(c.getString(13));
        this.treeDirty = c.isNull(14) ? null : Boolean.parseBoolean(c.getString(14));
        this.read = c.isNull(15) ? null : Boolean.parseBoolean(c.getString(15));
        this.cached = c.isNull(16) ? null : Boolean.parseBoolean(c.getString(16));
        // Null favorite, rejected and isInvitation columns become false, while the other Boolean
        // columns stay null.
        this.favorite = c.isNull(18) ? false : Boolean.parseBoolean(c.getString(18));
        this.rejected = c.isNull(20) ? false : Boolean.parseBoolean(c.getString(20));
        this.rejectedTime = c.isNull(21) ? null : DateUtils2.parseDate(c.getString(21));
        this.recurringParentId = c.isNull(19) ? null : c.getLong(19);
        this.assignedTo = c.isNull(22) ? null : c.getLong(22);
        this.isInvitation = c.isNull(23) ? false : Boolean.parseBoolean(c.getString(23));
        this.invitationState = c.isNull(24) ? null : c.getInt(24);
        this.invitationAccepted = c.isNull(25) ? null : c.getInt(25);
        this.previousActionSpecId = c.isNull(26) ? null : c.getLong(26);
        this.nextActionSpecIds = c.getString(27);
        this.androidEventId = c.isNull(28) ? null : c.getLong(28);
        this.invitationEventTime = c.isNull(29) ? null : DateUtils2.parseDate(c.getString(29));
        this.deleted = c.isNull(30) ? null : Boolean.parseBoolean(c.getString(30));
        this.rejectedBy = c.isNull(31) ? null : c.getLong(31);
        this.rejectedFormId = c.isNull(32) ? null : c.getLong(32);
        this.workSharingEnabled = c.isNull(33) ? null : Boolean.parseBoolean(c.getString(33));
        this.workSharingEmpIds = c.isNull(34) ? null : c.getString(34);
        this.canRejectInvitation = c.isNull(35) ? null : Boolean.parseBoolean(c.getString(35));
        this.isSubTaskWork = c.isNull(36) ? null : Boolean.parseBoolean(c.getString(36));
        this.subTaskParentWorkId = c.isNull(37) ? null : c.getLong(37);
        this.subTaskParentWorkLocalId = c.isNull(38) ? null : c.getLong(38);
        this.workProcessSubTaskSpecId = c.isNull(39) ? null : c.getLong(39);
        this.workFieldsUniqueConfigurationId = c.getString(40);
    }

    /**
     * Builds the upload payload and prefers server ids, falling back to client-side ids for work,
     * form and parent. Returns null for a work that has a local subtask parent but is not itself
     * reported as a subtask, and also when a JSON put fails.
     */
    public JSONObject toJson(Context applicationContext) {
        JSONObject json = new JSONObject();
        FormDao formDao = FormDao.getInstance(applicationContext);
        try {
            // Exactly one of workId or clientWorkId is sent; the server id is used once known.
            if (remoteId == null) {
                json.put("clientWorkId", localId);
            } else {
                json.put("workId", remoteId);
            }
            WorksDao workDao = WorksDao.getInstance(applicationContext);
            // The payload fields are added only when the work has no local subtask parent or
            // WorksDao reports it as a subtask; otherwise the method returns null.
            if (!workDao.hasSubTaskParentLocal(this.localId) || workDao.isSubTask(this.localId)) {
                if (remoteFormId != null) {
                    json.put("formId", remoteFormId);
                } else {
                    AppUtils.putValue(json, "clientFormId", localFormId);
                }
                AppUtils.putValue(json, "workSpecId", workSpecId);
                if (parentRemoteWorkId != null) {
                    json.put("parentWorkId", parentRemoteWorkId);
                } else {
                    AppUtils.putValue(json, "clientParentWorkId", parentLocalWorkId);
                }
                json.put("parentWorkActionSpecId", parentActionSpecId);
                // The device-side creation and modification times are sent under the server's
                // createdTime and modifiedTime keys.
                AppUtils.putValue(json, "createdTime", localCreationTime);
                AppUtils.putValue(json, "modifiedTime", localModifiedTime);
                AppUtils.putValue(json, "rejected", rejected);
                AppUtils.putValue(json, "rejectedOn", rejectedTime);
                AppUtils.putValue(json, "assignTo", assignedTo);
                AppUtils.putValue(json, "invitation", isInvitation);
                AppUtils.putValue(json, "invitationState", invitationState);
                AppUtils.putValue(json, "invitationAccept", invitationAccepted);
                AppUtils.putValue(json, "invitationEventTime", invitationEventTime);
                AppUtils.putValue(json, "rejectedBy", rejectedBy);
                // Only a positive local form id is mapped back to the server id for
                // rejectionFormId.
                if (rejectedFormId != null && rejectedFormId > 0) {
                    AppUtils.putValue(json, "rejectionFormId", formDao.getRemoteIdForLocal(rejectedFormId));
                }
                AppUtils.putValue(json, "workSharing", workSharingEnabled);
                AppUtils.putValue(json, "workSharingEmpIds", workSharingEmpIds);
                AppUtils.putValue(json, "subTaskWork", isSubTaskWork);
                AppUtils.putValue(json, "subTaskParentWorkId", subTaskParentWorkId);
                AppUtils.putValue(json, "subTaskParentClientSideWorkId", subTaskParentWorkLocalId);
                AppUtils.putValue(json, "workProcessSubTaskSpecId", workProcessSubTaskSpecId);
                AppUtils.putValue(json, "workFieldsUniqueKey", workFieldsUniqueConfigurationId);

                return json;
            }
            return null;
        } catch (JSONException e) {
            // A JSONException is swallowed and reported as a null payload, the same result as a
            // skipped subtask.
            return null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause; the cast is erased at runtime, and the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e), so
        // the compiler sees that branch end.
        throw (T) thrown;
    }

}
