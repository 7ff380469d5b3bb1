/*
 * Shows one workflow entry's title, stage and submitter, plus a button that opens its form in view
 * mode with the workflow actions the current employee may take. onCreateView works out approve,
 * reject, cancel and resubmit flags from the stored approval record, the employee's id and rank
 * from settings, and read-only mode. The button's click listener turns these flags into FieldFlags
 * for the form activity. refresh does nothing.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.Form;

public class WorkFlowDetailsFragment extends Fragment implements Refreshable {

    private WorkFlowDetailsActivity activity;
    private Context context;
    private EmployeeRepository employeeRepository;
    private TextView titleView;
    private TextView submittedByView;
    private TextView stageView;
    /**
     * Stays null when settings hold no "employeeId", and is then passed as null to the rank lookup
     * and the resubmit check.
     */
    Long employeeId = null;
    private SettingsCache preferences;
    private WorkFlowStatusDao workFlowRecordDao;
    private FormDao formRecordDao;
    /**
     * These package-private flags are read later by the click listener. canApprove and canReject
     * keep their previous value, false by default, unless the approval flag is 0 or 1. canCancel
     * and canResubmit are always overwritten below.
     */
    boolean canApprove;
    boolean canReject;
    boolean canCancel;
    boolean canResubmit;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (WorkFlowDetailsActivity) getActivity();
        // The application context feeds the settings and DAO singletons.
        context = activity.getApplicationContext();
        canCancel = true;
        canResubmit = true;
        preferences = SettingsCache.getInstance(context);
        employeeRepository = EmployeeRepository.getInstance(context);
        formRecordDao = FormDao.getInstance(context);
        workFlowRecordDao = WorkFlowStatusDao.getInstance(context);
        View fragmentView = inflater.inflate(R.layout.fragment_work_flow_detail, container, false);
        titleView = (TextView) fragmentView.findViewById(R.id.workflowTitleTextView);
        submittedByView = (TextView) fragmentView.findViewById(R.id.workflowSubmittedByTextView);
        stageView = (TextView) fragmentView.findViewById(R.id.stageTextView);
        titleView.setText(activity.getWorkflowTitle());
        stageView.setText(activity.getStageName());

        TextView historyTitle = (TextView) fragmentView.findViewById(R.id.workflowHistoryTitleTextView);
        ((ThemedActivity) getActivity()).setCustomTheme(historyTitle);

        TextView workflowSectionTitle = (TextView) fragmentView.findViewById(R.id.sectionWorkFlow);
        ((ThemedActivity) getActivity()).setCustomTheme(workflowSectionTitle);

        String empId = preferences.getString("employeeId");
        // A stored value that is not numeric makes Long.parseLong throw.
        if (empId != null) employeeId = Long.parseLong(empId);

        Long employeeRank = employeeRepository.getRankByEmpId(employeeId);

        ApprovalRecord workFormRecord = workFlowRecordDao.getByLocalFormId(activity.getLocalFormId());
        if (workFormRecord != null) submittedByView.setText(workFormRecord.getSubmittedByName());

        boolean resubmitButtonExists = workFormRecord != null && AppUtils.isResubmitAllowed(workFormRecord.getStageId(), employeeRank,
                workFormRecord.getApproverType(), workFormRecord.getApproverRank(), workFormRecord.getApproverId(),
                workFormRecord.getStatus(), employeeId, context, workFormRecord.getCreatedBy());


        // Approval flag 1 allows both approve and reject, and 0 allows neither.
        if (workFormRecord != null && (workFormRecord.getApprovalFlag()) == 1) {
            canApprove = true;
            canReject = true;
        } else if (workFormRecord != null && (workFormRecord.getApprovalFlag()) == 0) {
            canApprove = false;
            canReject = false;
        }
        // Resubmit needs a record whose status is non-null and not 3, plus approval from
        // AppUtils.isResubmitAllowed. Cancel further needs the record's creator to equal the
        // stored employee id. In every other case both are false.
        if ((workFormRecord != null) && (workFormRecord.getStatus() == null || workFormRecord.getStatus() != 3)
                && resubmitButtonExists && resubmitButtonExists
                && workFormRecord.getStatus() != null && workFormRecord.getStatus() != 3) {
            canResubmit = true;
            canCancel = AppUtils.areEqual(workFormRecord.getCreatedBy(), preferences.getLongOrNull("employeeId"));
        } else {
            canResubmit = false;
            canCancel = false;
        }
        // Read-only mode overrides all four flags regardless of the record.
        if(AppUtils.isReadOnly(context)) {
            canResubmit = false;
            canCancel = false;
            canReject = false;
            canApprove = false;
        }

        Button viewFormButton = (Button) fragmentView.findViewById(R.id.viewFormButton);
        ((ThemedActivity) getActivity()).applyButtonTextColor(viewFormButton);
        Button resubmitFormButton = (Button) fragmentView.findViewById(R.id.reSubmitButton);
        ((ThemedActivity) getActivity()).applyButtonTextColor(resubmitFormButton);
        Button cancelFormButton = (Button) fragmentView.findViewById(R.id.cancelButton);
        ((ThemedActivity) getActivity()).applyTextColor(cancelFormButton);


        ((ThemedActivity) getActivity()).applyButtonTextColor(viewFormButton);
        viewFormButton.setEnabled(true);
        // A form named "Expense Claim" gives the label "View expense claim".
        viewFormButton.setText("View " + activity.getFormName().toLowerCase());

        viewFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent("actionClick", "viewform", "From work flow details", this.getClass().getSimpleName());
                // The record is read again at click time, so isActionPerformed reflects the
                // current state. The can flags are still those computed in onCreateView.
                ApprovalRecord workFlowStatus = workFlowRecordDao.getByLocalFormId(activity.getLocalFormId());
                Form formRecord = formRecordDao.getFormForLocalId(activity.getLocalFormId());
                if (formRecord != null) {
                    // Flags stay null with no record or once an action has been performed, so
                    // no workflow actions are offered. The mapping is allowCreate=approve,
                    // allowView=reject, allowDelete=cancel, allowEdit=resubmit.
                    FormHost.FieldFlags flags = null;
                    // When an action was already taken, or there is no record, flags stay null and
                    // the form opens without workflow actions.
                    if (workFlowStatus != null && !workFlowStatus.isActionPerformed()) {
                        flags = new FormHost.FieldFlags();
                        flags.allowCreate = canApprove;
                        flags.allowView = canReject;
                        flags.allowDelete = canCancel;
                        flags.allowEdit = canResubmit;
                    }
                    Intent intent = AdvancedFormActivity.createWorkflowApprovalIntent(activity,
                            activity.getLocalFormId(), flags,
                            FormHost.FormMode.VIEW);
                    // The form activity is started with request code 45.
                    startActivityForResult(intent, 45);
                }
            }
        });
        return fragmentView;
    }

    

    /**
     * Refreshing has no effect. The labels and flags keep the values set when the view was
     * created.
     */
    @Override
    public void refresh() {

    }
}
