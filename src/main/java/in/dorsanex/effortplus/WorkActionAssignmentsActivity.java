/*
 * Shows a dialog-sized screen with one row per visible action of a work: the action's name, a
 * button naming the assigned employee, and an icon when that assignment was rejected. onCreate
 * loads the work's action specs and builds the rows. Tapping an enabled button opens
 * EmployeesActivity; onActivityResult records the pick in selectedEmployees, copies it to actions
 * that inherit their assignee, and rebuilds every row. OK writes each entry of selectedEmployees
 * as a dirty, unsynced assignment and then refreshes the work, while Cancel discards the picks.
 * clickedButton and pendingActionSpecId carry the tapped row from the click handler to the result
 * callback.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.Work;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class WorkActionAssignmentsActivity extends ThemedActivity {

    private WorkActionSpecDao actionSpecManager;

    private WorkActionAssignmentDao workAssignmentManager;

    private EmployeeRepository employeeManager;

    private WorksDao worksDao;

    private WorkActionInvitationDao workActionInvitationDao;

    private SettingsCache preferenceManager;

    private WorkStatusHistoryStore workStatusHistoryStore;

    private Long workSpecId;

    private Long workId;

    private LinearLayout assignmentsLayout;

    private Button okButton;

    private Button cancelButton;

    /**
     * Action specs of the work spec, loaded in onCreate only when both ids are positive; otherwise
     * it stays null and no rows are built.
     */
    private ArrayList<WorkActionSpec> actionSpecs;

    /**
     * Action spec id to employee id chosen in this dialog, including values copied to inheriting
     * actions; insertion order is the order OK saves them in, and only these entries are written.
     */
    private LinkedHashMap<Long, Long>  selectedEmployees;

    /**
     * Set by a row's click handler and read in onActivityResult, so the returned pick lands on the
     * row that started the picker.
     */
    private View clickedButton;
    private Long pendingActionSpecId;
    /**
     * 90% of the screen width, set in onCreate before buildAssignmentViews uses it for label
     * widths.
     */
    private int dialogWidth;
    /**
     * Specs returned by getPreviousEmployeeSpecs; onActivityResult scans them to copy a pick to
     * actions that inherit from another action. May be null.
     */
    private ArrayList<WorkActionSpec> reassignableSpecs;

    @SuppressLint("NewApi")
    private void buildAssignmentViews() {
        // Clears the old rows first so that a rebuild after a pick does not append a second copy
        // of every action.
        assignmentsLayout.removeAllViews();
        // Label and button each take 40% of the dialog width, e.g. a 1080 px screen gives
        // dialogWidth 972 and a width of 388 (388.8 truncated).
        int labelWidth = (int)(dialogWidth * 0.4);
        LinearLayout.LayoutParams workLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        workLayoutParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_left);
        workLayoutParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_right);
        workLayoutParam.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_top);
        workLayoutParam.bottomMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);
        LinearLayout.LayoutParams labelLayoutParam = new LinearLayout.LayoutParams(labelWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        for (WorkActionSpec spec : actionSpecs) {
            // A null visibility flag counts as hidden.
            if(spec.getVisible() != null && spec.getVisible()) {
                LinearLayout actionAssignmentLayout = new LinearLayout(this);
                actionAssignmentLayout.setOrientation(LinearLayout.HORIZONTAL);
                actionAssignmentLayout.setLayoutParams(workLayoutParam);


                TextView actionName = new TextView(this);
                actionName.setLayoutParams(labelLayoutParam);
                actionName.setText(spec.getName());
                actionName.setTextColor(getResources().getColor(R.color.black));
                actionName.setAllCaps(true);
                actionAssignmentLayout.addView(actionName);
                Long remoteWorkId = worksDao.getRemoteIdForLocal(workId);
                // Declared final so the click listener can read the latest assignment, including
                // its rejection state and remote id.
                final Assignee assignee = workAssignmentManager.findLatestAssignmentForWork(spec.getId(), workId, remoteWorkId);

                // An employee picked in this dialog takes precedence over the stored assignment,
                // which is only read when the map holds no entry for this action.
                Long employeeId = selectedEmployees.get(spec.getId());
                if (employeeId != null && employeeId > 0) {
                    selectedEmployees.put(spec.getId(), employeeId);
                }
                if (employeeId == null) {
                    employeeId = workAssignmentManager.findEmployeeId(spec.getId(), workId);
                }
                Button pickEmployee = new Button(this);
                pickEmployee.setLayoutParams(labelLayoutParam);
                pickEmployee.setBackgroundResource(0);
                pickEmployee.setGravity(Gravity.LEFT);
                boolean enabled = false;

                Work work = worksDao.getWork(workId);
                // Comma-separated ids from the employeeUnderId setting; membership of the work's
                // assignee or creator decides which of the two enabling rules applies.
                String[] fallbackEmpImeis = TextUtils.split(preferenceManager.getString("employeeUnderId"), ",");

                // Employees under the work's assignee or creator may pick; others may only reassign their own action
                if (AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getAssignedTo())) != -1 || AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getCreatedBy())) != -1) {
                    // Because && binds tighter than ||, a pickable action is always enabled here;
                    // otherwise the action must be assignable, reassignable or rejected and also
                    // already have a positive employee id. For example, assignable with no
                    // employee gives false, and pickable with no employee gives true.
                    enabled = spec.getPickable()
                            || (spec.getAssignable() || spec.getReassignable() || (assignee != null && assignee.getRejected() != null && assignee.getRejected()))
                            && employeeId != null && employeeId > 0;
                } else  {
                    // Outside that list the button is enabled only when the current employee is
                    // itself in the list, the action is reassignable, and the assignment is not
                    // marked rejected (a null flag counts as not rejected).
                    if( (employeeId != null && employeeId > 0
                            && AppUtils.indexOf(fallbackEmpImeis, String.valueOf(employeeId)) != -1
                            && spec.getReassignable())
                            && (assignee == null || assignee.getRejected() == null ||( assignee.getRejected() != null && !assignee.getRejected()))) {
                        enabled = true;
                    }
                }

                // Once the work has a status history entry for this action, the button is disabled
                // whatever the rules above decided.
                if (workStatusHistoryStore.findLatestByWorkAndAction(workId, spec.getId()) != null) {
                    enabled = false;
                }
                pickEmployee.setEnabled(enabled);
                // Greyed text shows the disabled state, since the background was removed.
                pickEmployee.setTextColor(pickEmployee.isEnabled() ? getPrimaryColor() : getResources().getColor(R.color.grey));
                // setAllCaps needs API 14, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    pickEmployee.setAllCaps(true);
                }
                // For pickable or rejected actions, the row shows the employee's name when it
                // resolves to non-empty text, else "Pick Employee" if the button is enabled, else
                // "No Employee Assigned".
                if (spec.getPickable() || (assignee != null && assignee.getRejected() != null && assignee.getRejected())) {
                    pickEmployee.setText(employeeId != null && employeeId > 0 && !TextUtils.isEmpty(employeeManager.getEmployeeNameById(employeeId)) ? employeeManager.getEmployeeNameById(employeeId) : enabled ? "Pick Employee" : "No Employee Assigned");
                } else {
                    // An inheriting action that has no employee of its own, or has one but cannot
                    // be reassigned, starts as unassigned and then shows the employee found for
                    // its source action, if any.
                    if (spec.getInheritAssignee() != null && spec.getInheritAssignee() && (employeeId == null || (employeeId != null && !spec.getReassignable()))) {
                        pickEmployee.setText("No Employee Assigned");
                        if (spec.getInheritFromActionSpecId() != null && spec.getInheritFromActionSpecId() > 0) {
                            employeeId = selectedEmployees.get(spec.getId());
                            if (employeeId != null && employeeId > 0) {
                                selectedEmployees.put(spec.getId(), employeeId);
                            }
                            if (employeeId == null) {
                                // Falls back to the stored employee of the source action named by
                                // getInheritFromActionSpecId.
                                employeeId = workAssignmentManager.findEmployeeId(spec.getInheritFromActionSpecId(), workId);
                            }
                            if (employeeId != null && employeeId > 0) {
                                pickEmployee.setText(employeeManager.getEmployeeNameById(employeeId));
                            }
                        }
                    } else {
                        // Neither pickable nor inheriting: the row shows the name of the employee
                        // it has, if any.
                        pickEmployee.setText(employeeId != null && employeeId > 0 && !TextUtils.isEmpty(employeeManager.getEmployeeNameById(employeeId)) ? employeeManager.getEmployeeNameById(employeeId) : "No Employee Assigned");
                    }
                }
                pickEmployee.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButton = v;
                        // Remembered so onActivityResult knows which action the returned employee
                        // belongs to.
                        pendingActionSpecId = spec.getId();
                        Intent launchIntent = new Intent(WorkActionAssignmentsActivity.this, EmployeesActivity.class);
                        launchIntent.setAction("pick_work_action_assignment");
                        launchIntent.putExtra("actionSpecIdForAssignment", spec.getId());
                        if (assignee != null && assignee.getEmployeeId() != null) {
                            // Passes the current employee so the picker can mark it as selected.
                            launchIntent.putExtra("selectedEmp", assignee.getEmployeeId());
                        }
                        // Reassignment extras are only added for an assignment that already has a
                        // remote id on a reassignable action.
                        if (assignee != null && assignee.getRemoteId() != null && spec.getReassignable()) {
                            if (AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getCreatedBy())) != -1 || AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getAssignedTo())) != -1) {
                                if (AppUtils.indexOf(fallbackEmpImeis, String.valueOf(assignee.getEmployeeId())) != -1) {
                                    // When the work's creator or assignee and also the current
                                    // employee are in the list, the picker is asked for eligible
                                    // employees as well.
                                    launchIntent.putExtra("includeEligibleEmps", true);
                                    launchIntent.putExtra("isActionReassignment", spec.getReassignable());
                                } else if (AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getCreatedBy())) == -1 && AppUtils.indexOf(fallbackEmpImeis, String.valueOf(work.getAssignedTo())) == -1) {
                                    launchIntent.putExtra("isActionReassignment", spec.getReassignable());
                                }
                            } else {
                                // Neither creator nor assignee is in the list: only the
                                // reassignment flag is sent.
                                launchIntent.putExtra("isActionReassignment", spec.getReassignable());
                            }
                        }
                        // Request code 1 is the only case handled in onActivityResult.
                        startActivityForResult(launchIntent, 1);
                    }
                });
                actionAssignmentLayout.addView(pickEmployee);

                ImageView assignmentStatus = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);
                assignmentStatus.setLayoutParams(layoutParams);
                assignmentStatus.setImageResource(R.drawable.ic_reject_black);
                assignmentStatus.setVisibility(assignee != null && assignee.getRejected() != null && assignee.getRejected() ? View.VISIBLE : View.GONE);
                actionAssignmentLayout.addView(assignmentStatus);
                assignmentsLayout.addView(actionAssignmentLayout);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // A result of 0, the default when the extra is missing, means no employee was
                    // chosen.
                    long employeeId = data.getLongExtra("localEmployeeId", 0);
                    if (employeeId != 0 ) {
                        if (clickedButton instanceof Button) {
                            ((Button)clickedButton).setText(employeeManager.getEmployeeFullName(employeeId));
                            // The map stores the id returned by getEmpIdForRowId for the picked
                            // row, not the row id itself, and is keyed by the action remembered at
                            // click time.
                            selectedEmployees.put(pendingActionSpecId, employeeManager.getEmpIdForRowId(employeeId));
                            if (reassignableSpecs != null && reassignableSpecs.size() > 0) {
                                // Propagate the pick to dependent actions, restarting the scan after every change
                                for (int j=0; j < reassignableSpecs.size(); j++) {
                                    // Both lookups concern the action just picked and do not
                                    // depend on j; they decide whether its pick may flow to
                                    // dependent actions at all.
                                    Long existingEmployeeId = workAssignmentManager.findEmployeeId(pendingActionSpecId, workId);
                                    WorkActionSpec assignedSpec = actionSpecManager.getWorkActionSpec(pendingActionSpecId);
                                    if(reassignableSpecs.get(j).getInheritFromActionSpecId() != null && reassignableSpecs.get(j).getInheritFromActionSpecId() > 0) {
                                        if(existingEmployeeId == null || (existingEmployeeId != null && !assignedSpec.getReassignable())) {
                                            // A dependent is updated when its source is the action
                                            // just picked, or a source already holding a value in
                                            // the map.
                                            if(AppUtils.areEqual(reassignableSpecs.get(j).getInheritFromActionSpecId(), pendingActionSpecId) || selectedEmployees.containsKey(reassignableSpecs.get(j).getInheritFromActionSpecId())) {
                                                if(!AppUtils.areEqual(selectedEmployees.get(reassignableSpecs.get(j).getId()), selectedEmployees.get(reassignableSpecs.get(j).getInheritFromActionSpecId()))) {
                                                    selectedEmployees.put(reassignableSpecs.get(j).getId(), selectedEmployees.get(reassignableSpecs.get(j).getInheritFromActionSpecId()));
                                                    // Setting j to -1 restarts the scan from the first
                                                    // spec, so chains resolve in any list order. With A
                                                    // picked, order [C, B], C inheriting from B and B
                                                    // from A: C is skipped because B has no entry yet, B
                                                    // copies A and restarts, then C copies B, and a
                                                    // final pass finds nothing to change.
                                                    j = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Rebuilds every row so that dependent actions show their new
                            // employee, since their buttons were not touched directly.
                            buildAssignmentViews();
                        }
                    } else {
                        ((Button)clickedButton).setText("Pick Employee");
                    }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is sized to 90% of the screen width so the activity shows as a dialog.
        dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        setContentView(R.layout.activity_work_action_assignments);
        getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionSpecManager = WorkActionSpecDao.getInstance(getApplicationContext());
        workAssignmentManager = WorkActionAssignmentDao.getInstance(getApplicationContext());
        employeeManager = EmployeeRepository.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        workActionInvitationDao = WorkActionInvitationDao.getInstance(getApplicationContext());
        preferenceManager = SettingsCache.getInstance(getApplicationContext());
        workStatusHistoryStore = WorkStatusHistoryStore.getInstance(getApplicationContext());
        // Missing extras default to 0, which skips spec loading below and leaves the screen empty.
        workSpecId = getIntent().getLongExtra("workSpecId", 0L);
        workId = getIntent().getLongExtra("workId", 0L);
        assignmentsLayout = (LinearLayout)findViewById(R.id.actionAssignmentsLayout);
        okButton = (Button)findViewById(R.id.okButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        selectedEmployees = new LinkedHashMap<>();
        okButton.setTextColor(getPrimaryColor());
        cancelButton.setTextColor(getPrimaryColor());
        if (workSpecId != null && workSpecId > 0 && workId != null && workId > 0) {
            actionSpecs = actionSpecManager.getSpecsByWorkSpec(workSpecId);
            reassignableSpecs =actionSpecManager.getPreviousEmployeeSpecs(workSpecId, workId);
        }
        // Rows are built only when specs were loaded; with no rows, OK finishes without saving
        // because the map stays empty.
        if (actionSpecs != null && actionSpecs.size() > 0) {
            buildAssignmentViews();
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected action is saved on its latest assignment for the work, or on a new
                // Assignee when none exists.
                if (selectedEmployees != null && selectedEmployees.size() > 0) {
                    Iterator<Long> iterator = selectedEmployees.keySet().iterator();
                    while (iterator.hasNext()) {
                        Long actionSpecId = iterator.next();
                        Long remoteWorkId = worksDao.getRemoteIdForLocal(workId);
                        Assignee assignee = workAssignmentManager.findLatestAssignmentForWork(actionSpecId, workId, remoteWorkId);
                        if (assignee == null) {
                            assignee = new Assignee();
                        }
                        assignee.setEmployeeId(selectedEmployees.get(actionSpecId));
                        assignee.setWorkId(workId);
                        assignee.setWorkSpecId(workSpecId);
                        assignee.setActionSpecId(actionSpecId);
                        // Marked unsynced and dirty so the change is treated as pending.
                        assignee.setSynced(false);
                        assignee.setDirty(true);
                        // Saving a new employee clears any earlier rejection, including its
                        // reason, author and time.
                        if (assignee != null && assignee.getRejected() != null && assignee.getRejected()) {
                            assignee.setRejected(false);
                            assignee.setRejectionReason(null);
                            assignee.setRejectedBy(null);
                            assignee.setRejectedTime((Date) null);
                        }
                        workAssignmentManager.saveAssignment(assignee, null);
                    }
                    // Actionability and relevance of the work are refreshed only after at least
                    // one assignment was saved.
                    Work work = worksDao.getWork(workId);
                    worksDao.refreshActionability(
                            WorkSpecDao.getInstance(getApplicationContext()),
                            work.getWorkSpecId(),
                            work);
                    worksDao.refreshRelevance(
                            WorkSpecDao.getInstance(getApplicationContext()),
                            work.getWorkSpecId(),
                            work);
                }
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards every pick made in this dialog; nothing was written before OK, so
                // finishing here leaves stored assignments unchanged.
                selectedEmployees.clear();
                finish();
            }
        });
    }
}
