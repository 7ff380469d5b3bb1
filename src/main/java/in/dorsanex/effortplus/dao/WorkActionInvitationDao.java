/*
 * Stores and queries work action invitations in the local cache database. Rows are keyed by local
 * work id and work action spec id, and the flags active, accepted, rejected and dirty are held as
 * the strings 'true' and 'false'. Writes use the alternate cache connection from CacheManager and
 * are synchronized on the one shared instance, while reads use the regular cache.
 * getActionableInvitations starts from getPendingForWork and uses status and spec lookups from
 * other DAOs to keep the invitations whose action can be taken now. Several queries join
 * work_action_specs to split pending invitations by the spec's
 * send_invitation_only_when_actionable flag.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkActionInvitationDao {

    /**
     * Single instance, created lazily; getInstance is synchronized so only one is ever built.
     */
    private static WorkActionInvitationDao instance = null;
    /**
     * Kept for the life of the instance and used to reach CacheManager and the other DAO
     * singletons.
     */
    private Context context;

    /**
     * Once the instance exists, the context passed on later calls is ignored and the first
     * caller's context stays in use.
     */
    public static synchronized WorkActionInvitationDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionInvitationDao(context);
        }
        return instance;
    }

    private WorkActionInvitationDao(Context context) {
        super();
        this.context = context;
    }

    // inserts the invitation; if it already exists, updates it (only when older than the given modified time, if any)
    public synchronized int saveInvitation(ActionInvitation invitation, String modifiedTimeFilter) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String modifiedTimeCondition = "";
        if (!TextUtils.isEmpty(modifiedTimeFilter)){
            // Optional guard added to the UPDATE so that a row is changed only if its stored
            // modified_time string sorts before the filter; otherwise the update touches 0 rows.
            modifiedTimeCondition = " AND modified_time < '" + modifiedTimeFilter + "'";
        }
        // With CONFLICT_IGNORE, an insert that clashes with an existing key returns -1 instead of
        // throwing.
        long id = db.insertWithConflict("work_action_invitations", null,
                invitation.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // Falls back to an update when the insert was ignored, or when the invitation already
        // carries an id that differs from the new row id. Example: an invitation with id 7
        // clashes, so id is -1; existsById(7) is true, so row 7 is updated and the count of
        // changed rows (0 or 1) is returned.
        if (id == -1 || invitation.getId() != null && !AppUtils.areEqual(invitation.getId(), id)){
            if (invitation.getId() != null && existsById(invitation.getId())) {
                // The new time goes into the values written, while the optional filter still
                // compares against the time already stored in the row.
                invitation.setModifiedTime(new Date());
                return db.update("work_action_invitations", invitation.toContentValues(null),
                        "_id = " + invitation.getId() + modifiedTimeCondition, null);
            }
            // Nothing was inserted and no row has the invitation's id, so nothing was saved.
            return 0;
        }
        // On a fresh insert the generated row id is written back into the invitation.
        invitation.setId(id);
        return 1;
    }

    /**
     * Returns the first row with this remote_id, or null if there is none.
     */
    public ActionInvitation findByRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ActionInvitation action = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                action = new ActionInvitation();
                action.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
              cursor.close();
            }
        }
        return action;
    }

    /**
     * Each local_work_id in the table appears once in the result, whatever the flags on its rows.
     */
    public List<Long> getDistinctLocalWorkIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> localWorkIds = new ArrayList<Long>();
        try {
            String Query = "SELECT DISTINCT local_work_id FROM work_action_invitations";
            cursor = db.rawQuery(Query, null);
            while(cursor.moveToNext()){
                Long localWorkId = cursor.getLong(0);
                localWorkIds.add(localWorkId);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return localWorkIds;
    }

    /**
     * distinctWorkActionSpecIds is pasted verbatim inside IN ( ... ), so it must be a
     * comma-separated id list such as "3,5". Only pending invitations whose spec has
     * send_invitation_only_when_actionable 'true' are returned.
     */
    public List<ActionInvitation> findPendingBySpecIds(long localWorkId, String distinctWorkActionSpecIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<ActionInvitation> actionInvitations = new ArrayList<ActionInvitation>();
        try {
            String Query = "SELECT * FROM work_action_invitations"
                    + " JOIN work_action_specs"
                    + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                    + " WHERE local_work_id = "
                    + localWorkId + " AND work_action_spec_id IN ( " + distinctWorkActionSpecIds
                    + " ) AND accepted = 'false' AND active = 'true' AND rejected = 'false'"
                    + " AND send_invitation_only_when_actionable = 'true'";
            cursor = db.rawQuery(Query, null);
            while(cursor.moveToNext()){
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                actionInvitations.add(invitation);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return actionInvitations;
    }

    // this method gets invitations only for those actions, which are actionable and visible to the user at the moment
    public List<ActionInvitation> getActionableInvitations(Work work) {
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(context);
        WorkActionSpecDao actionSpecDao = WorkActionSpecDao.getInstance(context);
        NextActionSpecDao nextActionSpecDao = NextActionSpecDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        WorksDao worksDao = WorksDao.getInstance(context);

        // Pending invitations come first, ordered by created_time; when there are none, the status
        // and spec lookups are skipped.
        List<ActionInvitation> invitations = getPendingForWork(work.getLocalIdAlias());
        if (invitations.isEmpty()) {
            return invitations;
        }

        WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(work.getLocalIdAlias());
        // A missing status, a completed status or a rejected work gives an empty list, even if
        // invitations are pending.
        if (workStatus == null || workStatus.isCompleted() || work.isRejected()) {
            return new ArrayList<ActionInvitation>();
        }
        List<ActionInvitation> invitationsToShow = new ArrayList<ActionInvitation>();
        Long currentAction = workStatus.getActionSpecId();
        List<WorkActionSpec> actionableSpecs;
        // With no current action spec id, the candidates are the work spec's startable specs;
        // otherwise they are the specs that follow the current action.
        if (currentAction == null) {
            actionableSpecs = actionSpecDao.getStartableSpecs(work.getWorkSpecId());
        } else {
            actionableSpecs = nextActionSpecDao.getNextActionSpecs(currentAction);
        }
        // Candidates are narrowed first by access checks that use forms, fields and the status,
        // then by visibility for this work.
        actionableSpecs = work.filterByAccess(context, formDao, fieldsDao, workStatus, actionableSpecs);
        actionableSpecs = work.filterVisibleTo(work, worksDao, actionableSpecs);

        // An invitation whose spec is flagged send-only-when-actionable is kept only if its spec
        // id is among the remaining candidates; other invitations are always kept. Example: with
        // candidates {4, 9} and invitations for flagged specs 4 and 6 and unflagged spec 8, the
        // result keeps 4 and 8.
        for (ActionInvitation invitation : invitations) {
            if (actionSpecDao.isSendInvitationOnlyWhenActionable(invitation.getWorkActionSpecId())) {
                for (WorkActionSpec actionableSpec : actionableSpecs) {
                    if (AppUtils.areEqual(actionableSpec.getId(), invitation.getWorkActionSpecId())) {
                        invitationsToShow.add(invitation);
                    }
                }
            } else {
                invitationsToShow.add(invitation);
            }
        }
        return invitationsToShow;
    }

    /**
     * Returns dirty rows whose modified_time string is at or before the given one. When no row
     * matches it returns null, not an empty list.
     */
    public List<ActionInvitation> getDirtyInvitationsModifiedBefore(String modifiedTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<ActionInvitation> invitations = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "modified_time<='" + modifiedTime + "'" +
                            " AND dirty = 'true'", null, null, null, null);
            // The list is only created when rows exist; with zero rows the loop body never runs,
            // so null is returned.
            if (cursor.getCount() > 0) {
                invitations = new ArrayList<ActionInvitation>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                invitations.add(invitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invitations;
    }

    /**
     * Sets is_actionable_to_show_work_invitation on the works row to 'true' for a non-empty list
     * and to 'false' for an empty one; the list is used only for its emptiness.
     */
    public synchronized void updateActionableFlag(List<ActionInvitation> invitations, Long localWorkId) {
        CacheManager cm = CacheManager.getInstance(context);
        // A boolean concatenated with "" gives "true" or "false", which matches the string flags
        // used in the tables.
        String isActionableToShowInvitation =  !invitations.isEmpty() + "";
        String query = "UPDATE works SET is_actionable_to_show_work_invitation"
                + " = '" + isActionableToShowInvitation +"' WHERE _id = " + localWorkId;
        DatabaseWrapper db = cm.getCacheAlternate();
        db.execSql(query);
    }

    public boolean existsById(long invitationId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_action_invitations"
                    + " WHERE _id = " + invitationId;
            cursor = db.rawQuery(query, null);

            // COUNT always yields exactly one row, so the result of moveToNext is not checked.
            cursor.moveToNext();
            long invitationsCount = cursor.getLong(0);
            if (invitationsCount > 0) return true; else return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // checks for a pending invitation of a spec that sends invitations only when the action is actionable
    public boolean hasPendingInvitation(long localWorkId, long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // The filter is the same as in findPendingBySpecIds but for a single spec, and the
            // rows are counted instead of loaded.
            String query = "SELECT COUNT ( work_action_invitations . _id ) "
                    + "FROM work_action_invitations"
                    + " JOIN work_action_specs"
                    + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                    + " WHERE local_work_id = " + localWorkId
                    + " AND work_action_spec_id = " + workActionSpecId
                    + " AND accepted = 'false'"
                    + " AND  active = 'true' "
                    + " AND rejected = 'false'"
                    + " AND send_invitation_only_when_actionable = 'true'";

            cursor = db.rawQuery(query, null);

            cursor.moveToNext();
            long invitationsCount = cursor.getLong(0);
            if (invitationsCount > 0) return true;
            else return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * True when a row for this work and spec exists, whatever its flags; a row with a non-positive
     * _id is treated as absent.
     */
    public boolean existsForWorkAndSpec(Long localWorkId, Long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", new String[] {"_id"},
                    "local_work_id = " + localWorkId + " AND " +
                            "work_action_spec_id = " + specId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (id > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Primary-key lookup that returns null when no row matches.
     */
    public ActionInvitation findById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ActionInvitation invitation = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return invitation;
    }

    /**
     * Pending means active, not accepted and not rejected, ordered by created_time ascending;
     * getActionableInvitations keeps this order.
     */
    public List<ActionInvitation> getPendingForWork(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<ActionInvitation> actionInvitations = new ArrayList<ActionInvitation>();
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "local_work_id = " + localWorkId
                            + " AND active = 'true'"
                            + " AND accepted = 'false'"
                            + " AND rejected = 'false'",
                    null, null, null, "created_time");
            while (cursor.moveToNext()) {
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                actionInvitations.add(invitation);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return actionInvitations;
    }

    /**
     * Only the first matching accepted row is read. The method returns a one-element list when
     * that invitation's spec has no assignment for the work, null when an assignment exists, and
     * an empty list when no row matches, so callers must handle all three.
     */
    public List<ActionInvitation> getAcceptedForWork(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        WorkActionAssignmentDao assignmentDao = null;
        assignmentDao = WorkActionAssignmentDao.getInstance(context);
        List<ActionInvitation> actionInvitations = new ArrayList<ActionInvitation>();
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "local_work_id = " + localWorkId
                            + " AND active = 'true'"
                            + " AND accepted = 'true'"
                            + " AND rejected = 'false'",
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                if (assignmentDao.findLatestAssignmentForWork(invitation.getWorkActionSpecId(), localWorkId, null) == null) {
                    actionInvitations.add(invitation);
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return actionInvitations;
    }

    /**
     * Removes this work's rows marked dirty 'false' and leaves dirty rows in place.
     */
    public synchronized void deleteCleanForWork(Long localWorkId) {
        CacheManager cm = CacheManager.getInstance(context);
        String query = "DELETE FROM work_action_invitations" +
                " WHERE local_work_id = " + localWorkId +
                " AND dirty = 'false'";
        DatabaseWrapper db = cm.getCacheAlternate();
        db.execSql(query);
    }

    /**
     * Only the first matching rejected row is loaded, so the list holds at most one invitation.
     */
    public List<ActionInvitation> getRejectedForWork(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<ActionInvitation> actionInvitations = new ArrayList<ActionInvitation>();
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "local_work_id = " + localWorkId
                            + " AND active = 'true'"
                            + " AND accepted = 'false'"
                            + " AND rejected = 'true'",
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                actionInvitations.add(invitation);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return actionInvitations;
    }

    /**
     * Uses the same pending filter as getPendingForWork, but returns only whether at least one row
     * matched.
     */
    public boolean hasUnresolvedInvitations(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", EffortProvider.WorkActionInvitationTableHelper.PROJECTION,
                    "local_work_id = " + localWorkId
                            + " AND active = 'true'"
                            + " AND rejected = 'false'"
                            + " AND accepted = 'false'",
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Only active rows count, so an inactive dirty row does not make this true.
     */
    public boolean hasDirtyInvitations(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_invitations", new String[] {"_id"},
                    "local_work_id = " + localWorkId
                            + " AND active = 'true'"
                            + " AND dirty = 'true'",
                    null, null, null, null);
            if (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (id > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // NOTE: this method gives all pending invitations which may not be actionable by users at the moment
    public List<ActionInvitation> getPendingNotActionable(long localWorkId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<ActionInvitation> actionInvitations = new ArrayList<ActionInvitation>();
        try {
            // Counterpart of findPendingBySpecIds: it covers every spec of the work but keeps only
            // pending invitations whose spec has send_invitation_only_when_actionable 'false'.
            String Query = "SELECT * FROM work_action_invitations"
                    + " JOIN work_action_specs"
                    + " ON work_action_invitations.work_action_spec_id = work_action_specs._id"
                    + " WHERE local_work_id = "
                    + localWorkId + " "
                    + "AND accepted = 'false' "
                    + "AND active = 'true' "
                    + "AND rejected = 'false' "
                    + "AND send_invitation_only_when_actionable = 'false'";
            cursor = db.rawQuery(Query, null);
            while(cursor.moveToNext()){
                ActionInvitation invitation = new ActionInvitation();
                invitation.loadFromCursor(cursor);
                actionInvitations.add(invitation);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return actionInvitations;
    }

}
