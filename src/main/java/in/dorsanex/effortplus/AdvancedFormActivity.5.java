package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StockFilterRepository;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.AccessRule;
import in.dorsanex.effortplus.model.ActivityRecord;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends ThemedActivity implements
        TabLayout.OnTabSelectedListener, OnResultListener, FormHost {

    public static StringBuilder sharedBuilder;
    public static int sharedCount;
    public static String sharedText;
    private long formSpecId;
    private String formKey;
    private SQLiteDatabase database;
    private Button nextTabButton;
    private Button cancelButton;
    private LinearLayout formContainer;
    private Work currentWorkflow;
    private FormSource actionMode;
    private FieldFlags approvalOptions;
    private boolean hasWorkflowAccess;
    private SettingsCache preferences;
    private boolean isInitialized = false;
    private boolean isCompleted = false;
    private boolean isSubmitted = false;
    private boolean createFollowUpJob;
    private boolean createFollowUpWork;
    private Long localFormId;
    private boolean hasEditPermission;
    private AlertDialog confirmDialog;
    Menu optionsMenu;
    private FieldSpecStore2 fieldSpecIds;
    private StockFilterRepository stockFilterStore;
    private Long localWorkId;
    private Long actionSpecId;
    private Long actionSpecId2;
    private boolean hasPendingEdit = false;
    private Long customerLocalId;
    private FormDao formStore;
    private ArrayList<AutoFillSignOutFromSignInForm> lineItems = null;
    private boolean hasLoadedDetails = false;
    private SectionFieldDao formDataStore;
    private boolean hasBaseline = false;
    private boolean valuesChanged = false;
    private long lastSyncTime;
    private ConcurrentHashMap<String, Object> cachedValues;
    private ConcurrentHashMap<Long, ActivityRecord> activityCache;
    public boolean changed = false;
    List<Double> amounts = new ArrayList<Double>();
    private ConcurrentHashMap<Long, SectionSpec2> dataSourceCache;

    public class DownloadProgressReceiver extends BroadcastReceiver {
        public final String tag;

        public DownloadProgressReceiver() {
            tag = "DownloadProgReceiver";
        }

        /**
         * Only "download_progress" broadcasts that carry a percentage are handled, with the action
         * matched ignoring case. A missing fieldSpecId arrives as 0.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.updateDownloadProgress(Long.valueOf(intent.getExtras().getLong("fieldSpecId")),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    private void showDeleteConfirmation() {
        // The save item is re-enabled first, so it is usable again whether or not the delete goes
        // ahead.
        if (optionsMenu != null) {
            MenuItem saveButton = optionsMenu.findItem(R.id.saveForm);
            saveButton.setEnabled(true);
        }
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Are you sure you want to delete? ")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        AppUtils.trackEvent("menuActionClick", "discard", "From form", getClass().getSimpleName());
                        // With an edit pending, the choice is handed on to the delete options
                        // dialog instead of closing.
                        if(hasPendingEdit){
                            dialog.cancel();
                            showDeleteOptionsDialog();
                        } else {
                            // The stored form is deleted only when follow-up work was requested
                            // and the row exists. Otherwise discarding just closes the screen with
                            // RESULT_CANCELED.
                            if(createFollowUpWork && formStore.formExists(localFormId)) {
                                formStore.deleteForm(localFormId, "deleting discarded form");
                            }
                            AdvancedFormActivity.this.finish();
                            AdvancedFormActivity.this.setResult(RESULT_CANCELED);
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.cancel();
                    }
                })
                .create();

        // Only the buttons close this dialog; a tap outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Every field is checked even after a failure, so each handler gets its validation pass.
     * Business rules run only when all fields pass and edit permission is set.
     */
    private boolean validateFields() {
        final List<FieldSpec> items = FieldSpec.findByPage(database, (Integer) null);
        boolean isValid = true;
        for (FieldSpec item : items) {
            final FieldHandler handler = EmployeeDao.create(this, this, formContainer, item);
            final BooleanFlags flags = new BooleanFlags();
            flags.setFlagTwo(true);
            flags.setFlagOne(false);
            if (!handler.canHandle(flags)) {
                isValid = false;
            }
        }
        if (isValid && hasEditPermission) {
            return checkBusinessRules();
        }
        return isValid;
    }

    /**
     * Only the first stock filter of this form is applied. A null filter list, an empty one or a
     * null first entry passes the check.
     */
    private boolean checkBusinessRules() {
        List<StockFilterDto> stockFilters = stockFilterStore.findByFormId(formKey);
        if (stockFilters != null) {
            if (stockFilters.size() == 0) {
                return true;
            }
            StockFilterDto stockFilter = stockFilters.get(0);
            if (stockFilter == null) {
                return true;
            }

            Double totalStockLimit = 0d;
            Double stockQuantity = 0d;
            HashMap<String, Double> selectedQuantites = null;
            Long sectionInstanceId = -1L;
            Context context = null;

            // For a stock field inside a section, target quantities are summed per selected stock
            // value across section instances. Instances contributing 3 and 4 for the value "7"
            // give {"7": 7.0}. An instance with no selected stock value adds nothing.
            if (stockFilter.isStockFieldInSection()) {
                selectedQuantites = new HashMap<String, Double>();
                Long sectionSpecId = fieldSpecIds.findSectionIdByUniqueId(stockFilter.getStockFieldUniqueId());
                List<FieldSpec> sectionItems = FieldSpec.findBySectionSpecSorted(database, sectionSpecId, false);
                for (FieldSpec field : sectionItems) {
                    FieldSpec baseItem = FieldSpec.findByFieldUniqueId(database, stockFilter.getStockFieldUniqueId(), field.getSectionInstanceId());
                    Double quantity = 0d;
                    FieldSpec totalItem = FieldSpec.findByFieldUniqueId(database, stockFilter.getTargetFieldUniqueId(), field.getSectionInstanceId());
                    if (baseItem != null && baseItem.hasLocalValue()) {
                        if (totalItem.getRemoteValue() != null) {
                            quantity = Double.parseDouble(totalItem.getRemoteValue());
                        }
                        Double sumSoFar = selectedQuantites.get(baseItem.getLocalValue());
                        if (sumSoFar != null) {
                            quantity += sumSoFar;
                        }
                        selectedQuantites.put(baseItem.getLocalValue(), quantity);
                    }
                }
                // per-item quantities are checked through the map instead
                stockQuantity = -1d;
                totalStockLimit = -1d;
                sectionInstanceId = -1L;
                context = getApplicationContext();
            } else {
                // Outside a section, the stock field holds the selected stock list id as a number,
                // and having nothing selected passes. Available quantity and limit both stay 0
                // when their values are absent. The parsed id is also what gets passed on as the
                // section instance id.
                Long stockListFieldSpecId;
                FieldSpec targetItem = FieldSpec.findByFieldUniqueId(database, stockFilter.getTargetFieldUniqueId(), null);
                String stockFieldUniqueId = stockFilter.getStockFieldUniqueId();
                FieldSpec stockListItem = FieldSpec.findByFieldUniqueId(database, stockFieldUniqueId, null);
                String stockList = stockListItem.getLocalValue();
                if (stockList == null) {
                    return true;
                }
                stockListFieldSpecId = Long.parseLong(stockList);
                AttachmentValue averageValue = EntityFieldStore.getInstance(getApplicationContext()).
                        loadField(stockListFieldSpecId, stockFilter.getSourceStockListFieldSpecId());
                if (averageValue != null && averageValue.getValue() != null) {
                    stockQuantity = Double.parseDouble(averageValue.getValue());
                }
                if (targetItem != null) {
                    if (targetItem.getRemoteValue() != null) {
                        totalStockLimit = Double.parseDouble(targetItem.getRemoteValue());
                    }
                }
                context = getApplicationContext();
                sectionInstanceId = stockListFieldSpecId;
            }
            return FormUtils.checkStockLevel(stockQuantity, totalStockLimit, sectionInstanceId, stockFilter, selectedQuantites, context);
        }
        return true;
    }

    private void handleFocusedFieldChange() {
        final View view = formContainer.findFocus();
        if (view == null) {
            return;
        }
        // Focused views without a tag_view_id are not treated as fields and are ignored.
        final Integer viewId = (Integer) view.getTag(R.id.tag_view_id);
        if (viewId == null) {
            return;
        }
        final FieldSpec currentField = FieldSpec.findByViewId(database, viewId);
        if (currentField == null) {
            return;
        }
        final FieldHandler handler = EmployeeDao.create(this, this, formContainer, currentField);
        // The copy is taken before setup() so the comparison can see whether the handler changed
        // the value. The section is refreshed only on a real change.
        final FieldSpec oldField = currentField.copyValues();
        handler.setup();
        if (FieldSpec.hasSameValue(oldField, currentField)) {
            return;
        }
        refreshSection(currentField);
    }

    /**
     * Next is enabled on every tab but the last, and cancelButton on every tab but the first. With
     * 3 tabs and position 2 selected, next is disabled; at position 0, cancelButton is disabled.
     */
    private void updateTabButtons() {
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int selectedTab = tabLayout.getSelectedTabPosition();
        nextTabButton.setEnabled(selectedTab < tabCount - 1);
        cancelButton.setEnabled(selectedTab > 0);
    }

    /**
     * A draft is possible only without workflow access and without edit permission, and only when
     * the "allowUserToSaveFormAsDraft" setting (default true) permits it. A stored form must also
     * still be temporary or a draft.
     */
    private boolean canSaveAsDraft() {
        if (actionMode == FormSource.FILL_SIGN_IN_FORM
                || actionMode == FormSource.FILL_SIGN_OUT_FORM
                || actionMode == FormSource.FILL_WORK_REJECTION_FORM) {
            return false;
        }
        if (actionMode == FormSource.FILL_WORK_ACTION_REJECTION_FORM) {
            return false;
        }
        if (!hasWorkflowAccess) {
            if (hasEditPermission) {
                return false;
            } else {
                boolean allowDraft = preferences.getBoolean("allowUserToSaveFormAsDraft", true);
                if (!allowDraft) {
                    return false;
                }
                if (localFormId != null) {
                    Form form1 = formStore.getFormForLocalId(localFormId);
                    if (form1 != null && !form1.isTemporary() && !form1.isDraft()) {
                        return false;
                    }
                }
                return allowDraft;
            }
        }
        return false;
    }

    /**
     * Plain submit is refused in every special fill mode and whenever workflow completion applies,
     * so the two never show together. Each call to canCompleteForm reads several tables.
     */
    private boolean canSubmitForm() {
        if (hasBaseline) {
            return false;
        }
        if (actionMode == FormSource.FILL_SIGN_IN_FORM
                || actionMode == FormSource.FILL_SIGN_OUT_FORM
                || actionMode == FormSource.FILL_WORK_REJECTION_FORM
                || actionMode == FormSource.FILL_WORK_ACTION_REJECTION_FORM
                || actionMode == FormSource.FILL_WORK_ATTACHMENT_FORM
                || actionMode == FormSource.FILL_ACTION_FORM
                || actionMode == FormSource.FILL_ACTIVITY_FORM) {
            return false;
        }
        if (actionMode == FormSource.FILL_CUSTOMER_FORM) {
            return false;
        }
        if (canCompleteForm()) {
            return false;
        }
        if (isFormSubmitted()) {
            return false;
        }
        if (hasLinkedRecord()) {
            return false;
        }
        return true;
    }

    /**
     * Workflow completion needs an enabled mapping for this form spec and an access rule. A rank
     * of 0 is refused when the rule is restricted. An action spec must have workflow applicable to
     * it.
     */
    private boolean canCompleteForm() {
        WorkFlowFormSpecMapping workFlowFormSpecMapping =
                WorkFlowEntityMappingDao.getInstance(getApplicationContext()).getMappingByEntityId(formKey);
        if (workFlowFormSpecMapping == null) {
            return false;
        }
        if (workFlowFormSpecMapping != null) {
            if (!workFlowFormSpecMapping.isEnabled()) {
                return false;
            }
        }
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        Long rankId = employeeRepository.getRankByEmpId(preferences.getEmployeeId());
        WorkFlowSpecDao workFlowSpecStore = WorkFlowSpecDao.getInstance(getApplicationContext());
        AccessRule accessRule = workFlowSpecStore.getByEntityId(formKey);
        if (accessRule == null) {
            return false;
        } else {
            if (AppUtils.areEqual(rankId, 0L) && accessRule.isRestricted()) {
                // rank validation failed
                return false;
            }
        }
        if (actionSpecId2 != null) {
            WorkActionSpecDao workActionSpecStore =
                    WorkActionSpecDao.getInstance(getApplicationContext());
            if (!workActionSpecStore.isWorkFlowApplicable(actionSpecId2)) {
                return false;
            }
        }
        // For a stored form, a missing row refuses and a temporary or draft form allows. An action
        // form allows only while its status record has remote id -1. A form with no local id
        // passes once the checks above do.
        if (localFormId != null) {
            FormDao formStore = FormDao.getInstance(getApplicationContext());
            Form form = formStore.getFormForLocalId(localFormId);
            if (form == null) {
                return false;
            }
            if (form.isTemporary()) {
                return true;
            }
            if (form.isDraft()) {
                return true;
            }
            if (actionSpecId2 != null) {
                WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
                ApprovalRecord status = workFlowStatusDao.getByLocalFormId(localFormId);
                return status != null && status.getRemoteId() == -1L;
            }
        }
        return true;
    }

    /**
     * Shows the workflow layout with the button group that matches the
     * current approval options, or hides it when no options apply.
     */
    private void updateWorkflowButtons() {
        if (actionMode != FormSource.OPEN_WORKFLOW_FORM) {
            return;
        }
        // Nothing is touched while hasChanges() is true, so the layout keeps its current
        // visibility.
        if (hasChanges()) {
            return;
        }
        View workflowLayout = findViewById(R.id.workflowLayout);
        if (approvalOptions == null || FormUtils.isWorkflowBlocked(getApplicationContext())) {
            workflowLayout.setVisibility(View.GONE);
        } else {
            workflowLayout.setVisibility(View.VISIBLE);
            View acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
            View rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
            View resubmitCancelLayout = findViewById(R.id.workflowResubmitCancelLayout);
            Button rejectButton = (Button) findViewById(R.id.rejectButton);
            Button approveButton = (Button) findViewById(R.id.approveButton);
            Button resubmitButton = (Button) findViewById(R.id.resubmitButton);
            Button cancelButton = (Button) findViewById(R.id.cancelButton);
            Button rejectButton2 = (Button) findViewById(R.id.rejectButton2);
            Button resubmitButton2 = (Button) findViewById(R.id.resubmitButton2);

            bindTextView((TextView) rejectButton);
            bindTextView((TextView) approveButton);
            bindTextView((TextView) resubmitButton);
            bindTextView((TextView) cancelButton);
            bindTextView((TextView) rejectButton2);
            bindTextView((TextView) resubmitButton2);

            // The first allowed option wins. Delete shows resubmit/cancel, otherwise create shows
            // accept/reject, otherwise edit shows reject/resubmit. With none of them, every group
            // stays hidden.
            if (approvalOptions.allowDelete) {
                resubmitCancelLayout.setVisibility(View.VISIBLE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.GONE);
            } else if (approvalOptions.allowCreate) {
                resubmitCancelLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.VISIBLE);
            } else if (approvalOptions.allowEdit) {
                resubmitCancelLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.VISIBLE);
                acceptRejectLayout.setVisibility(View.GONE);
            } else {
                resubmitCancelLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries the latest version of the form spec, not the id passed in.
     */
    public static Intent createActionFormIntent(Context context, long formSpecId, long actionSpecId, long workCaptureEntryId) {
        final Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecStore = FormSpecDao.getInstance(context.getApplicationContext());
        long latestFormSpecId = formSpecStore.findLatestVersionId(formSpecId);

        intent.putExtra("formSpecId", latestFormSpecId);
        intent.putExtra("localWorkId", workCaptureEntryId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormSource.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * The parent form spec id is stored under "activity_id" and the action spec id under
     * "localCustomerId", so readers must use those keys. The form spec id is looked up from the
     * stored form.
     */
    public static Intent createActivityFormIntent(Context context, long localFormId, Long localActivityId,
                                                  Long parentFormSpecId, Long actionSpecId) {
        final Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormDao formStore = FormDao.getInstance(context.getApplicationContext());
        final long formSpecId = formStore.getFormSpecIdForLocal(localFormId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormSource.FILL_ACTIVITY_FORM);
        intent.putExtra("local_assigned_route_id", localActivityId);
        intent.putExtra("activity_id", parentFormSpecId);
        intent.putExtra("localCustomerId", actionSpecId);
        return intent;
    }

    public static Long getLocalWorkId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "localWorkId", 0L);
    }

    /**
     * Returns null when appendQueryParams rejects the data source, so callers must check for it.
     */
    private String buildFormUrl(FormSpecDataSource dataSource, Integer recordId) {
        final Uri url = Uri.parse(dataSource.getUrl());
        final Uri.Builder builder = url.buildUpon();
        if (!appendQueryParams(dataSource, recordId, builder)) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Stored values are loaded on a fresh start or when hasChanges() is false. Only otherwise is
     * field state taken from the saved bundle.
     */
    private void restoreState(Bundle savedInstanceState) {
        if ((savedInstanceState == null) || !hasChanges()) {
            loadAllItems();
        } else {
            FieldSpec.restoreFromBundle(getApplicationContext(), database, savedInstanceState);
        }
    }

    /**
     * Position 0 has no previous tab. The buttons are refreshed either way.
     */
    private void onPreviousTab(View v) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        int selectedTab = tabLayout.getSelectedTabPosition();
        if (selectedTab > 0) {
            tabLayout.getTabAt(selectedTab - 1).select();
        }
        updateTabButtons();
    }

    private void setupButton(Button button) {
        button.setVisibility(View.VISIBLE);
        bindTextView((TextView) button);
        button.setOnClickListener(this);
    }

    /**
     * Opens only when this form spec has both a follow-up and a work spec id. The result comes
     * back with request code 15.
     */
    private void openFollowupWork(Form form, boolean canChangeStatus) {
        FormSpecFollowUpDao followUpDao = FormSpecFollowUpDao.getInstance(getApplicationContext());
        WorkSpecFormSpecFollowUp followUp = followUpDao.getByFormSpecId(formKey);
        Long followUpSpecId = followUpDao.getWorkSpecIdByFormSpecId(formKey);
        if (followUp != null && followUpSpecId != null) {
            Intent intent = new Intent(this, FollowupWorkActivity.class);
            intent.putExtra("canFormWorkFlowStatus", canChangeStatus);
            intent.putExtra("editMode", true);
            intent.putExtra("workSpecId", followUpSpecId);
            intent.putExtra("form", form);
            intent.putExtra("parentActionSpecId", actionSpecId2);
            intent.putExtra("parentLocalWorkId", localWorkId);
            startActivityForResult(intent, 15);
        }
    }

    /**
     * saved is unboxed, so it must not be null. The steps run in this order: amounts, new form,
     * workflow save, follow-ups, print, then closing.
     */
    private void onAfterSave(final Boolean saved) {
        if (!saved) {
            updateItemAmounts();
        }
        if (isSubmitted) {
            startActivity(newFormIntent(this, formSpecId));
        }
        if (isCompleted) {
            saveToWorkflow();
        }
        if (createFollowUpJob) {
            Form form = formStore.getFormForLocalId(localFormId);
            boolean canFormWorkFlowStatus = canCompleteForm();
            openFollowUpJob(form, canFormWorkFlowStatus);
        }
        if (createFollowUpWork) {
            Form form = formStore.getFormForLocalId(localFormId);
            boolean canFormWorkFlowStatus = canCompleteForm();
            openFollowupWork(form, canFormWorkFlowStatus);
        }
        if (isInitialized) {
            printForm();
        }
        // With follow-up work requested, the activity stays open and no sync is requested here.
        // Action forms never request a sync from here either.
        if (!createFollowUpWork) {
            finish();
        }
        if (!createFollowUpWork && actionMode != FormSource.FILL_ACTION_FORM) {
            SyncService.syncEnabled = true;
            AppUtils.triggerSync(getApplicationContext());
        }
    }

    /**
     * Writes one receipt line. Text with a "|" is split into a label and a value. The label column
     * is 19 wide for Evolute printers, 10 for Maesteros and 13 for any other model. A line without
     * "|" is written exactly as given, untrimmed.
     */
    private void writePrinterLine(String input, ByteArrayOutputStream output) throws IOException {
        int size;
        String printerModel = preferences.getString("printerModel");
        if ("Evolute".equalsIgnoreCase(printerModel)) {
            size = 19;
        } else {
            if ("Maesteros".equalsIgnoreCase(printerModel)) {
                size = 10;
            } else {
                size = 13;
            }
        }
        String[] values = input.split("\\|");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        byte[] bytes = null;
        if (values.length == 1) {
            bytes = input.getBytes();
        } else {
            // A label longer than the column goes on a line of its own. The value line then starts
            // with a blank column, so the colons still line up.
            if (values[0].trim().length() > size) {
                output.write(values[0].getBytes());
                output.write("\n".getBytes());
                bytes = String.format(Locale.US, "%-" + size + "s", "").getBytes();
            } else {
                bytes = String.format(Locale.US, "%-" + size + "s", values[0]).getBytes();
            }
            output.write(bytes);
            output.write(" : ".getBytes());
            // A value of the form "{number},<n>" is right-aligned with two decimals in a column of
            // the same width. With width 13, "Total|{number},12.5" prints "Total" padded to 13,
            // then " : ", then eight spaces and "12.50". If the text after the comma does not
            // parse, it is printed as it is.
            if (values[1].contains("{number},")) {
                bytes = null;
                String temp = values[1].split(",")[1];
                Double value = null;
                try {
                    value = Double.parseDouble(temp);
                } catch (NumberFormatException e) {
                    //ignore
                }
                if (value == null) {
                    bytes = temp.getBytes();
                } else {
                    temp = String.format(Locale.US, "%" + size + ".2f", value);
                    bytes = temp.getBytes();
                }
            } else {
                bytes = values[1].getBytes();
            }
        }
        output.write(bytes);
        output.write("\n".getBytes());
    }

    private void finishForm(boolean isDraft) {
        saveForm(isDraft, null);
    }

    public static Long getActionSpecId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "action_spec_id", 0L);
    }

    public static Long getAssignedRouteId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "local_assigned_route_id", 0L);
    }

    /**
     * Returns [group id, group name] pairs from the table "groups_<section id>", distinct and
     * ordered by name ignoring case. Column names and the id are concatenated into the SQL text,
     * so they must be valid identifiers.
     */
    private List<String[]> queryGroupOptions(SectionSpec2 section) {
        List<String[]> groups = new ArrayList<String[]>();
        String groupIdColumn = section.getGroupIdColumn();
        String groupNameColumn = section.getGroupNameColumn();
        Cursor cursor = database.rawQuery("SELECT DISTINCT " + groupIdColumn + " AS group_ids, " + groupNameColumn + " AS group_names"
                + " FROM " + "groups_" + section.getId() + " ORDER BY UPPER(group_names)", null);
        while (cursor.moveToNext()) {
            String[] group = new String[2];
            group[0] = cursor.getString(0);
            group[1] = cursor.getString(1);
            groups.add(group);
        }
        cursor.close();
        return groups;
    }

    public static Long getActivityId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "activity_id", 0L);
    }

    /**
     * A section without automatic instances gets blank instances. It gets its minimum count when
     * hasChanges() is true and there is neither a local form nor a customer; otherwise it gets one
     * per stored instance.
     */
    private void createDependentRecords(SectionSpec2 section) {
        long recordKey;
        long recordId;
        if (!section.isAutoCreateSectionInstance()) {
            int numberOfItems;
            if (hasChanges() && localFormId == null && customerLocalId == null) {
                numberOfItems = section.getMinEntries();
            } else {
                numberOfItems = getRelatedRecordIds(section).size();
            }
            for (int i = 1; i <= numberOfItems; i++) {
                FieldSpec.addFormItem(this, section.getId(), null, null, null, null, null);
            }
            return;
        }
        recordId = getRecordId(section);
        recordKey = getRecordKey(section);
        if (section.hasGroupByCategories()) {
            if (hasChanges()) {
                // Automatic grouping creates one instance per ordinal value and pairs groupValues
                // with it by index, so both lists must have the same length and order.
                if (!section.isManualSelection()) {
                    List<String> ordinalValues = FieldSpec.getGroupOrdinalValues(this, section);
                    List<String> groupValues = FieldSpec.getGroupValues(this, section);
                    for (int i = 0; i < ordinalValues.size(); i++) {
                        FieldSpec.createSectionGroupItem(this, section, groupValues.get(i), ordinalValues.get(i), recordKey, recordId);
                    }
                    return;
                }
                // Manual grouping on a form without a local id creates nothing.
                if (!section.isManualSelection() || localFormId == null) {
                    return;
                }
            }
            createGroupRecords(section);
            return;
        }
        // Ungrouped sections get one instance per record id. The ids come from work records when
        // hasChanges() is true and from the stored field values otherwise; a null list creates
        // nothing.
        List<Long> ids;
        if (hasChanges()) {
            ids = getWorkRecordIds(section);
        } else {
            ids = getRelatedRecordIdList(section);
        }
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            FieldSpec.addFormItem(this, section.getId(), recordKey, id, null, null, recordId);
        }
    }

    /**
     * Only groups whose id appears in getGroupIds are created, in the name order of
     * queryGroupOptions.
     */
    private void createGroupRecords(SectionSpec2 section) {
        List<String[]> groupValues;
        long recordKey = getRecordKey(section);
        long recordId = getRecordId(section);
        List<String> ordinalValues = getGroupIds(section);
        groupValues = queryGroupOptions(section);
        for (String group[] : groupValues) {
            if (ordinalValues.contains(group[0])) {
                FieldSpec.createSectionGroupItem(this, section, group[1], group[0], recordKey, recordId);
            }
        }
    }

    /**
     * The progress dialog is dismissed first. Any exception while showing the dialog is swallowed,
     * so such a failure leaves no dialog on screen.
     */
    private void showErrorDialog(String errorMessage) {
        try {
            dismissProgressDialog();
            confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setMessage(errorMessage);
            confirmDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * A null intent counts as false.
     */
    public static boolean hasEditedExistingForm(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("has_edited_existing_form", false);
    }

    public static Integer getJobStateId(Intent intent) {
        return IntentExtras.getIntExtraOrNull(intent, "job_state_id", 0);
    }

    /**
     * The local form id wins. The customer id is used only when there is no local form and
     * hasChanges() is true; otherwise the list is empty.
     */
    private List<Integer> getRelatedRecordIds(SectionSpec2 sectionSpec) {
        SectionFieldDao formLineDao = SectionFieldDao.getInstance(getApplicationContext());
        if (localFormId != null) {
            return formLineDao.getInstanceIds(localFormId, sectionSpec.getId().longValue());
        } else {
            if (hasChanges() && customerLocalId != null) {
                return formLineDao.getInstanceIds(customerLocalId, sectionSpec.getId().longValue());
            }
        }
        return new ArrayList<Integer>();
    }

    /**
     * Each stored value is parsed as a long, so a non-numeric value throws NumberFormatException.
     * Without a local form the list is empty.
     */
    private List<Long> getRelatedRecordIdList(SectionSpec2 sectionSpec) {
        SectionFieldDao formLineDao = SectionFieldDao.getInstance(getApplicationContext());
        List<Long> ids = new ArrayList<>();
        List<ChoiceItem> fields;
        if (localFormId != null) {
            fields = formLineDao.getFieldsBySpec(localFormId, getRecordId(sectionSpec));
            for (ChoiceItem choiceItem : fields) {
                ids.add(Long.parseLong(choiceItem.getValue()));
            }
        }
        return ids;
    }

    public static boolean isFormDeleted(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("form_deleted", false);
    }

    /**
     * This FieldSpec is built only to carry the section and record id into the query.
     */
    private List<Long> getWorkRecordIds(SectionSpec2 section) {
        FieldSpec fieldSpec = new FieldSpec();
        fieldSpec.setSectionSpecId(section.getId());
        fieldSpec.setType(Integer.valueOf(14));
        fieldSpec.setFieldSpecId(getRecordId(section));

        return EntityPickField.queryEntityIds(this, fieldSpec);
    }

    private void updateRelatedForms(FieldSpec currentField) {
        final List<FieldSpec> items = FieldSpec.findFieldItems(database);
        for (final FieldSpec item : items) {
            if (!item.hasFieldSpecFlag(this) &&
                    !item.isFieldSpecFlagged(this)) {
                continue;
            }
            Set<String> formulaFields = item.getFormulaFields(this);
            if (formulaFields == null) {
                return;
            }
            // A reference of the form "name_suffix" is matched on the part before the first
            // underscore, so "qty_2" matches a field whose selector is "qty". Each flagged field
            // that uses the changed field is cleared and reloaded.
            for (String item2 : formulaFields) {
                if(item2.contains("_")) {
                    String[] fieldNames = item2.split("_");
                    item2 = fieldNames[0];
                }
                final String field = item2;
                if (field.equals(currentField.getSelector())) {
                    item.clearValuesAndSave(database);
                    final FieldSpecManager manager = FieldSpecManager.create(this, this, item);
                    manager.loadValue();
                }
            }
        }
    }

    /**
     * True only for FILL_WORK_REJECTION_FORM; the action rejection mode does not count.
     */
    public static boolean isRejectionForm(Intent intent) {
        if (intent == null) {
            return false;
        }
        FormSource mode = (FormSource) intent.getSerializableExtra("action_mode");
        if( mode == null ) {
            return false;
        }
        return (mode == FormSource.FILL_WORK_REJECTION_FORM);
    }
}
