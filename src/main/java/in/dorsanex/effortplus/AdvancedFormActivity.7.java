package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFilterDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellDao;
import in.dorsanex.effortplus.dao.SectionFieldSpecStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StockFilterRepository;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CompanyInfo;
import in.dorsanex.effortplus.model.FieldDefinition;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {

    public static StringBuilder logBuilder;
    public static int pendingCount;
    public static int activeRequestCode;
    public static String autoPopulatedDateForReport;
    private FormHost.FormSource actionMode;
    private LinearLayout formContainer;
    private boolean inputControlVertical;
    private String formKey;
    private Button refreshButton;
    private Button nextTabButton;
    private Button previousTabButton;
    private DownloadReceiver downloadReceiver;
    private SettingsCache preferences;
    private FormSpecDao formSpecStore;
    private FormDao formStore;
    private FieldsDao fieldValueStore;
    private StockFilterRepository stockFilterRepository;
    private WorkActionSpecDao actionSpecHelper;
    private String formName;
    private String jobLabel;
    private String workLabel;
    private boolean markedAsFavorite;
    private CompanyInfo companyInfo;
    private Work currentWorkflow;
    private long followUpWorkStatusId;
    private boolean isFromViewActivity;
    private FormHost.FieldFlags approvalOptions;
    private Long assignedRouteId;
    private Long activityId;
    private Integer jobStateId;
    private Job stageJob;
    private Long reuseLocalFormId;
    private boolean isTempWork;
    private boolean isForced;
    private boolean requiresOnline;
    private boolean hasStockFilters;
    private boolean formLoaded;
    private ConcurrentHashMap<String, Object> cachedValues;
    Menu optionsMenu;
    OnResultListener callbacks;
    private long formSpecId;
    private String formSpecUniqueId;
    private SQLiteDatabase database;
    private DatabaseConnection formController;
    private Long localFormId;
    private Long localWorkId;
    private Long localCustomerId;
    private Long localCustomEntityId;
    private Context appContext;
    private Long workSpecId;
    private Long actionSpecId;
    private boolean allowEdit;
    private boolean isWorkComplete;
    private FormHost.FormMode formMode;
    private boolean hasPendingEdit = false;
    private boolean existingForm = false;
    public boolean changed = false;
    List<Double> amounts = new ArrayList<>();
    private boolean actionSpecFlag = false;
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();

    public class DownloadProgressReceiver extends BroadcastReceiver {
        public final String tag;

        public DownloadProgressReceiver() {
            tag = "DownloadProgReceiver";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_progress" broadcasts that carry a percentage are forwarded. The field
            // spec id defaults to 0 when absent.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                updateDownloadProgress(Long.valueOf(intent.getExtras().getLong("fieldSpecId")),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    @Override
    public View buildItemView(FieldSpec spec) {
        return formContainer.findViewById(spec.getViewId());
    }

    @Override
    public void saveForm() {
        // In edit mode clearAll runs first. The form state is updated in every mode.
        if (hasChanges()) {
            clearAll();
        }
        updateFormState();
    }

    void recordCancellation(String remarks) {
        WorkFlowStatusDao statusRepository = WorkFlowStatusDao.getInstance(getApplicationContext());
        ApprovalRecord record = statusRepository.getByLocalFormId(localFormId);
        // The record is marked with type 3 and sync status 0 and flagged as processed, and the
        // remarks are kept. The sync status is refreshed before the screen closes.
        record.setRecordType(Long.valueOf(3L));
        record.setMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        record.setSyncStatus(Long.valueOf(0L));
        record.setProcessed(Boolean.valueOf(true));
        record.setRemarks(remarks);
        statusRepository.save(record, (String) null);
        AppUtils.refreshSyncState(getApplicationContext());
        finish();
    }

    @Override
    public View getItemView(FieldSpec spec) {
        // The field's top view is found by its view id, and the input control inside it carries
        // the tag "input". This returns null when the field's view is not in the container.
        View top = formContainer.findViewById(spec.getViewId());
        if (top != null) {
            return top.findViewWithTag("input");
        }
        return null;
    }

    @Override
    public boolean hasChanges() {
        return formMode == FormHost.FormMode.EDIT;
    }

    @Override
    public ArrayList<FilterCriteria> getOptions(FieldSpec criteria) {
        FormFilterDao formFilterRepository = FormFilterDao.getInstance(getApplicationContext());
        // Type 1 asks for filters of a top-level field (no selector), and type 2 asks for filters
        // of a field that has a selector.
        int fieldType = criteria.getSelector() == null ? 1 : 2;
        ArrayList<FilterCriteria> filters = formFilterRepository.getFilterCriteria(formSpecId, criteria.getFieldSpecId().longValue(), fieldType);
        if (filters != null) {
            for (FilterCriteria filterCriteria : filters) {
                // Criteria with an empty selector keep whatever value they already had. A
                // criterion whose selector matches no field spec gets a null value.
                if (!TextUtils.isEmpty(filterCriteria.getSelector())) {
                    FieldSpec localFieldSpecOfSelector = FieldSpec.findBySelector(database, filterCriteria.getSelector(), criteria.getSelector());
                    String valueOfSelector = null;
                    if (localFieldSpecOfSelector != null) {
                        switch (localFieldSpecOfSelector.getType()) {
                            // These types already hold the remote value, so it is used as is.
                            case 3:
                            case 4:
                            case 11:
                            case 19:
                                valueOfSelector = localFieldSpecOfSelector.getRemoteValue();
                                break;
                            // Customer, employee and entity fields store a local row id as text.
                            // That id is mapped to the matching remote id before filtering. An
                            // empty local value leaves the filter value null.
                            case 7:
                                if (!TextUtils.isEmpty(localFieldSpecOfSelector.getLocalValue())) {
                                    CustomerRepository customerStore = CustomerRepository.getInstance(getApplicationContext());
                                    valueOfSelector = "" + customerStore.getRemoteId(Long.valueOf(Long.parseLong(localFieldSpecOfSelector.getLocalValue())));
                                }
                                break;
                            case 14:
                                if (!TextUtils.isEmpty(localFieldSpecOfSelector.getLocalValue())) {
                                    EmployeeRepository employeeStore = EmployeeRepository.getInstance(getApplicationContext());
                                    valueOfSelector = "" + employeeStore.getEmpIdOfRowId(Long.valueOf(Long.parseLong(localFieldSpecOfSelector.getLocalValue())));
                                }
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(localFieldSpecOfSelector.getLocalValue())) {
                                    EntityStore entityStore = EntityStore.getInstance(getApplicationContext());
                                    valueOfSelector = "" + entityStore.getRemoteId(Long.parseLong(localFieldSpecOfSelector.getLocalValue()));
                                }
                                break;
                            case 25:
                                FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(getApplicationContext());
                                FieldDefinition lookupSpec = fieldSpecStore.loadSpec(filterCriteria.getBaseSpecId());
                                FieldDefinition currentSpec = fieldSpecStore.getSpec(filterCriteria.getFieldSpecId());
                                SectionFieldSpec currentSFieldSpec = SectionFieldSpecStore.getInstance(getApplicationContext()).getById(filterCriteria.getFieldSpecId());
                                // A remote form id is used only when the lookup spec is type 25
                                // and the current field is type 25, either as a plain field or a
                                // section field. Otherwise the case drops into the default branch.
                                if (!TextUtils.isEmpty(localFieldSpecOfSelector.getLocalValue()) && lookupSpec.getType().intValue() == 25 && (currentSpec != null && currentSpec.getType().intValue() == 25 || (currentSFieldSpec != null && currentSFieldSpec.getFieldType().intValue() == 25))) {
                                    FormDao formDao = FormDao.getInstance(getApplicationContext());
                                    valueOfSelector = "" + formDao.getRemoteIdForLocal(Long.valueOf(Long.parseLong(localFieldSpecOfSelector.getLocalValue())));
                                    break;
                                }
                                // an unresolved lookup falls back to the display value
                            default:
                                valueOfSelector = localFieldSpecOfSelector.getDisplayValue();
                                break;
                        }
                    }
                    filterCriteria.setValue(valueOfSelector);
                }
            }
        }
        return filters;
    }

    @Override
    public boolean isInputControlVertical() {
        return inputControlVertical;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void refreshItem(FieldSpec fieldSpec) {
        VisibilityCriteriaDao repo = VisibilityCriteriaDao.getInstance(getApplicationContext());
        List<FieldRule> dependencyRules = (fieldSpec.getItemType() == 2) ? repo.findCriterias(formSpecId, fieldSpec.getSectionSpecId().longValue(), fieldSpec.getKindCode())
                : repo.findCriterias(formSpecId, fieldSpec.getFieldSpecId().longValue(), fieldSpec.getKindCode());
        boolean result;
        // The first rule's combinator sets the starting value. With 0 the rules are OR-ed, so the
        // result starts false and any match makes it true. Otherwise they are AND-ed, so it starts
        // true and any miss makes it false. The list is expected to hold at least one rule.
        if (dependencyRules.get(0).getCombinator().intValue() == 0) {
            result = false;
        } else {
            result = true;
        }
        for (FieldRule rule : dependencyRules) {
            String targetSelector = rule.getTargetSelector();
            FieldSpec dependedFieldSpec;
            // Selectors starting with "F" are looked up without the current field's selector as
            // context. All others are resolved relative to it.
            if (targetSelector.startsWith("F")) {
                dependedFieldSpec = FieldSpec.findBySelector(database, targetSelector, null);
            } else {
                dependedFieldSpec = FieldSpec.findBySelector(database, targetSelector, fieldSpec.getSelector());
            }

            // rules on optional fields count only while that field is visible
            if (dependedFieldSpec != null) {
                if (!rule.isOptional() || dependedFieldSpec.isVisibleFor(this)) {
                    boolean isMatch = matchesCondition(dependedFieldSpec, rule, null);
                    if (rule.getCombinator().intValue() == 0) {
                        result = result || isMatch;
                    } else {
                        result = result && isMatch;
                    }
                }
            }
        }
        // Visibility and editability take the inverse of the combined result, while the mandatory
        // flag takes it directly. The updated spec is then written back to the database.
        if (AppUtils.areEqual(fieldSpec.getDependencyType(), 2)) {
            fieldSpec.setEditableThroughDependency(!result);
        }
        if (AppUtils.areEqual(fieldSpec.getDependencyType(), 1)) {
            fieldSpec.setVisibleThroughDependency(!result);
        }
        if (AppUtils.areEqual(fieldSpec.getDependencyType(), 3)) {
            fieldSpec.setMandatoryThroughDependency(result);
        }
        fieldSpec.insert(database);
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public String getFormKey() {
        return formKey;
    }

    public void relaunchForEdit(Intent intent) {
        // The relaunch always opens in edit mode against the latest version of the form spec. The
        // current activity finishes before the new one starts.
        intent.putExtra("mode", FormHost.FormMode.EDIT);
        Long formId = intent.getLongExtra("formSpecId", 0L);
        if (formId != null) {
            intent.putExtra("formSpecId", formSpecStore.findLatestVersionId(formId));
        }
        intent.putExtra("action_mode", FormHost.FormSource.EDIT_FORM);
        finish();
        startActivity(intent);
    }

    @Override
    public Long getLocalFormId() {
        return localFormId;
    }

    @Override
    public Long getReuseLocalFormId() {
        return reuseLocalFormId;
    }

    @Override
    public long getFormSpecId() {
        return formSpecId;
    }

    @Override
    public Long getLocalWorkId() {
        return localWorkId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The cancel check comes first, so every branch below sees a non-cancelled result. Only
        // request 1 has a transaction to close on cancel; every other cancelled request just
        // returns.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1) {
                formController.endTransaction();
            }
            return;
        }
        if (resultCode == RESULT_OK && requestCode == 5001 && data != null) {
            if (localFormId != null) {
                reloadFromIntent();
                return;
            }
        } else if (resultCode == RESULT_OK && requestCode == 1202 && data != null) {
            CheckInLocation location = LocationCaptureActivity.getLocation(data);
            ArrayList<NeighboringCellInfo2> neighbours = LocationCaptureActivity.getNeighboringCells(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
            if (localFormId != null) {
                Intent callingIntent = getIntent();
                FormUtils.checkInWithLocation(localCustomerId.longValue(), null, callbacks, this, forceCheckIn, location, neighbours, false, localFormId, false, null, true, callingIntent);
                return;
            }
        } else if (resultCode == RESULT_OK && requestCode == 2200 && data != null) {
            CheckInLocation location = LocationCaptureActivity.getLocation(data);
            ArrayList<NeighboringCellInfo2> neighbours = LocationCaptureActivity.getNeighboringCells(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);

            FormUtils.checkInWithLocationCode(localCustomerId.longValue(), null, callbacks, this, forceCheckIn, location, neighbours, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 4200 && data != null) {
            CheckInLocation location = LocationCaptureActivity.getLocation(data);
            ArrayList<NeighboringCellInfo2> neighbours = LocationCaptureActivity.getNeighboringCells(data);
            boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);

            FormUtils.checkOutWithLocationCode(localCustomerId.longValue(), null, callbacks, this, forceCheckIn, location, neighbours, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 5004 && data != null) {
            Long localCustomerId = SettingsCache.getInstance(getApplicationContext()).getLongOrNull("checkInCustomer");
            Long localWorkId = data.getLongExtra(LocationCaptureActivity.localCustomerIdKey, 0L);
            Intent intent = forcedFormIntent(this, localWorkId.longValue(), FormHost.FormSource.FILL_CUSTOMER_FORM, localCustomerId, null, false);

            startActivity(intent);
        } else if (requestCode == 1) {
            CheckInLocation location = LocationCaptureActivity.getLocation(data);
            if (location == null)
                return;
            // The captured location is tagged with purpose 4 and tied to this form before it is
            // stored through the form's connection.
            location.setPurpose(Integer.valueOf(4));
            location.setFormId(localFormId);
            LocationsDao locationRepository = LocationsDao.getInstance(getApplicationContext());
            locationRepository.upsertLocation(formController, location);
            // The local id is read after the upsert, so the neighbouring cells below link to the
            // row just written. When it is null, the cells are inserted without a location link.
            Long locationId = location.getLocalId();
            ArrayList<NeighboringCellInfo2> neighbours = LocationCaptureActivity.getNeighboringCells(data);
            if (neighbours != null) {
                NeighboringCellDao neighbouringCellRepository = NeighboringCellDao.getInstance(getApplicationContext());
                for (NeighboringCellInfo2 neighboringCell : neighbours) {
                    if (locationId != null) {
                        neighboringCell.setLocationId(locationId);
                    }
                    neighbouringCellRepository.insertWithDatabase(formController, neighboringCell);
                }
            }
            saveWithLocation(false, location);
        } else if (requestCode == 16) {
            resetLoadingState();
        } else if (requestCode == 15) {
            // The follow-up work and its status id are stored whether or not a form was created. A
            // created form is populated from the result; otherwise the save completes directly.
            boolean created = data.getBooleanExtra("created", false);
            currentWorkflow = (Work) data.getSerializableExtra("followUpWork");
            followUpWorkStatusId = data.getLongExtra("followUpWorkStatusId", 0L);
            if (created) {
                Form form = (Form) data.getSerializableExtra("form");
                boolean isFollowUpWorkFlowSupported = data.getBooleanExtra("canFormWorkFlowStatus", false);
                populateFormData(form, isFollowUpWorkFlowSupported, false, true, false, formController);
            } else {
                completeSave(formController);
            }
        } else if (requestCode > 201) {
            FieldHandler iHandler = FieldSpecManager.create(this, this, formContainer, FieldSpec.findByViewId(database, requestCode));
            iHandler.onActivityResult(requestCode, resultCode, data);
            // The field handler takes the result first. Its section, the views and the form state
            // are then refreshed in that order.
            refreshSection(FieldSpec.findByViewId(database, requestCode));
            BooleanFlags booleanFlags = new BooleanFlags();
            booleanFlags.setFlagOne(false);
            booleanFlags.setFlagTwo(true);
            iHandler.canHandle(booleanFlags);
            refreshViews();
            updateFormState();
        }
    }

    public void onApproveWorkflowButtonClick(View view) {
        updateWorkflowStatus(1L, false);
    }

    @Override
    public void onBackPressed() {
        if (optionsMenu != null && optionsMenu.findItem(in.dorsanex.effortaeoncredit.R.id.saveForm) != null) {
            optionsMenu.findItem(in.dorsanex.effortaeoncredit.R.id.saveForm).setEnabled(true);
        }
        // In edit mode leaving needs an explicit choice. The dialog cannot be dismissed by
        // touching outside it.
        if (formMode == FormHost.FormMode.EDIT) {
            AlertDialog saveSubmitDialog = new AlertDialog.Builder(this)
                    .setTitle("Confirmation")
                    .setMessage("Do you want to save your changes? ")
                    .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving leads to the save options with a cancelled result. Sync is
                            // not re-enabled on this path.
                            AppUtils.trackEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
                            showSaveOptionsDialog();
                            setResult(RESULT_CANCELED);
                        }
                    })
                    .setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding re-enables sync before the activity closes.
                            dialog.cancel();
                            setResult(RESULT_CANCELED);
                            SyncService.syncEnabled = true;
                            finish();
                        }
                    })
                    .create();
            saveSubmitDialog.setCanceledOnTouchOutside(false);
            saveSubmitDialog.show();
        } else {
            // Outside edit mode sync is re-enabled and the normal back behaviour runs.
            SyncService.syncEnabled = true;
            super.onBackPressed();
        }
    }

    public void onCancelWorkflowButtonClick(View view) {
        updateWorkflowStatus(3L, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Only radio groups tagged with a field view id are handled. Untagged groups are ignored.
        Integer viewId = (Integer) radioGroup.getTag(in.dorsanex.effortaeoncredit.R.id.tag_view_id);
        if (viewId != null) {
            FieldSpec itemSpec = FieldSpec.findByViewId(database, viewId.intValue());
            RadioFieldManager.create(this, this, itemSpec).handleChange(radioGroup);
            // The section is refreshed after the change so dependent fields pick up the new value.
            refreshSection(itemSpec);
        }
    }

    @Override
    public void onClick(View view) {
        // In edit mode the focused field's pending value is handled first, so the action below
        // sees the latest input.
        if (hasChanges()) {
            handleFocusedFieldChange();
        }

        if (refreshButton == view) {
            saveForm();
        } else if (nextTabButton == view) {
            selectNextTab(view);
        } else if (previousTabButton == view) {
            onPreviousTab(view);
        } else {
            int viewId = (Integer) view.getTag(in.dorsanex.effortaeoncredit.R.id.tag_view_id);
            FieldSpec itemSpec = FieldSpec.findByViewId(database, viewId);
            FieldHandler handler = FieldSpecManager.create(this, this, formContainer, itemSpec);
            // a download field shows a progress bar in place of its button while the file downloads
            if (itemSpec.getType() != null && itemSpec.getType().intValue() == 33 && view instanceof Button) {
                if (((String) view.getTag()).equalsIgnoreCase("download_button")) {
                    Button downloadButton = (Button) view;
                    // A button labelled "VIEW" means the file is already available, so no progress
                    // bar is set up. The handler still receives the click below.
                    if (!downloadButton.getText().toString().equalsIgnoreCase("VIEW")) {
                        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                            LinearLayout parent = (LinearLayout) view.getParent();
                            LinearLayout gParent = (LinearLayout) parent.getParent();
                            ProgressBar progressBar = (ProgressBar) gParent.findViewWithTag(itemSpec.getFieldSpecId());
                            // The bar is created only once per field. It is found again through
                            // its tag, the field spec id, so repeated clicks while downloading add
                            // nothing. Its id is the field's view id plus the type, e.g. view 300
                            // and type 33 give 333.
                            if (progressBar == null) {
                                progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                                progressBar.setId(itemSpec.getViewId() + itemSpec.getType().intValue());
                                progressBar.setTag(itemSpec.getFieldSpecId());
                                int width_height = getResources().getDimensionPixelSize(in.dorsanex.effortaeoncredit.R.dimen.login_layout_image_icon_bottom_margin);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width_height, width_height);
                                params.gravity = Gravity.CENTER;
                                progressBar.setMax(100);
                                progressBar.setProgress(0);
                                progressBar.setIndeterminate(false);
                                Drawable drawable = getResources().getDrawable(in.dorsanex.effortaeoncredit.R.drawable.download_progressbar);
                                progressBar.setProgressDrawable(drawable);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setMinimumHeight(width_height);
                                progressBar.setMinimumWidth(width_height);
                                parent.addView(progressBar, params);

                                // The bar is kept under the field spec id so that download
                                // progress broadcasts can find it later.
                                progressBars.put(itemSpec.getFieldSpecId(), progressBar);
                                // Sibling views are hidden only in edit mode. The button itself is
                                // always hidden once the bar is shown.
                                if (hasChanges()) {
                                    int count = parent.getChildCount();
                                    for (int i = 0; i < count; i++) {
                                        View addedChild = parent.getChildAt(i);
                                        if (addedChild.getTag() != itemSpec.getFieldSpecId()) {
                                            addedChild.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                view.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(appContext, "Please check your Internet Connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            handler.onViewAdded(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(in.dorsanex.effortaeoncredit.R.layout.activity_form);
        System.currentTimeMillis();
        // Stores must exist before anything else here, because preferences and the spec stores are
        // read on the following lines.
        initStores();
        formLoaded = false;
        appContext = this;
        callbacks = this;
        // These statics are shared by every instance and are reset on each launch.
        pendingCount = 0;
        activeRequestCode = 0;
        logBuilder = new StringBuilder();
        formName = preferences.getString("label_form_singular", "Form");
        jobLabel = preferences.getString("label_job_singular", "Job");
        workLabel = preferences.getString("label_work_singular", "Work");
        formSpecId = getIntent().getLongExtra("formSpecId", 0L);
        formSpecUniqueId = formSpecStore.getUniqueId(Long.valueOf(formSpecId));
        requiresOnline = formSpecStore.isOnlineOnly(Long.valueOf(formSpecId));
        hasStockFilters = stockFilterRepository.hasFilters(formSpecUniqueId);
        // An online-only form cannot open without a network. finish() only schedules the close, so
        // setup below still runs.
        if (requiresOnline && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            FormUtils.showNoNetworkMessage(this);
            finish();
        }
        prepareForm();
        // Sync stays off while the form is open. The back-press paths turn it back on.
        SyncService.syncEnabled = false;
        localFormId = IntentExtras.getLongExtraOrNull(getIntent(), "localFormId", 0L);
        localCustomerId = IntentExtras.getLongExtraOrNull(getIntent(), "localCustomerId", 0L);
        assignedRouteId = IntentExtras.getLongExtraOrNull(getIntent(), "local_assigned_route_id", 0L);
        activityId = IntentExtras.getLongExtraOrNull(getIntent(), "activity_id", 0L);
        jobStateId = IntentExtras.getIntExtraOrNull(getIntent(), "job_state_id", 0);
        stageJob = (Job) getIntent().getSerializableExtra("stage_job");
        isTempWork = getIntent().getBooleanExtra("is_temporary_job", false);
        isForced = getIntent().getBooleanExtra("is_forced", false);
        reuseLocalFormId = IntentExtras.getLongExtraOrNull(getIntent(), "reuse_local_form_id", 0L);
        localCustomEntityId = IntentExtras.getLongExtraOrNull(getIntent(), "localCustomEntityId", 0L);
        companyInfo = new CompanyInfo();
        if (getIntent().hasExtra("autoPopulatedDateForReport")) {
            autoPopulatedDateForReport = getIntent().getStringExtra("autoPopulatedDateForReport");
        }
        Form form = null;
        if (localFormId != null) {
            form = formStore.getForm(localFormId);
            existingForm = true;
        }
        // On recreation the favourite flag comes from the saved state; for a stored form it comes
        // from the form record.
        if (savedInstanceState != null) {
            stageJob = (Job) getIntent().getSerializableExtra("stageJob");
            markedAsFavorite = savedInstanceState.getBoolean("marked_as_favorite", false);
        } else if (localFormId != null) {
            markedAsFavorite = form.isFavorite();
        }
        localWorkId = IntentExtras.getLongExtraOrNull(getIntent(), "localWorkId", 0L);
        if (localWorkId != null) {
            workSpecId = WorksDao.getInstance(getApplicationContext()).getWorkSpecId(localWorkId);
        }
        actionSpecId = IntentExtras.getLongExtraOrNull(getIntent(), "action_spec_id", 0L);
        allowEdit = getIntent().getBooleanExtra("allowEdit", true);
        isWorkComplete = getIntent().getBooleanExtra("isWorkComplete", false);
        formMode = (FormHost.FormMode) getIntent().getSerializableExtra("mode");
        // An action spec id of 0 is treated like no action spec.
        if (actionSpecId != null && actionSpecId.longValue() != 0L) {
            actionSpecFlag = actionSpecHelper.getActionSpec(actionSpecId).isFlagSet();
        }
        // A form with a pending edit always opens in edit mode, whatever the "mode" extra said.
        // This must therefore come after that extra is read.
        if (form != null && form.isEditPending()) {
            hasPendingEdit = true;
            formMode = FormHost.FormMode.EDIT;
        }
        actionMode = (FormHost.FormSource) getIntent().getSerializableExtra("action_mode");
        isFromViewActivity = getIntent().getBooleanExtra("is_from_view_activities", false)
                || getIntent().getBooleanExtra("is_from_route_plan_activities", false);
        // Approval options are read only for workflow forms and stay null otherwise.
        if (actionMode == FormHost.FormSource.OPEN_WORKFLOW_FORM) {
            approvalOptions = (FormHost.FieldFlags) getIntent().getSerializableExtra("approval_options");
        }
        formContainer = (LinearLayout) findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout);
        refreshButton = (Button) findViewById(in.dorsanex.effortaeoncredit.R.id.refreshButton);
        nextTabButton = (Button) findViewById(in.dorsanex.effortaeoncredit.R.id.nextTabButton);
        previousTabButton = (Button) findViewById(in.dorsanex.effortaeoncredit.R.id.previousTabButton);
        // The refresh button is shown and wired only in edit mode.
        if (formMode == FormHost.FormMode.EDIT) {
            tintButtonIcon((TextView) refreshButton);
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(this);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
        findViewById(in.dorsanex.effortaeoncredit.R.id.workflowLayout).setVisibility(View.GONE);
        formContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        formContainer.setDividerDrawable(getDividerDrawable());
        inputControlVertical = preferences.getBoolean("inputControlVertical", false);
        initLayout();
        // The details task is started before the saved state is restored and the listeners are set
        // up.
        new FormDetailsTask(savedInstanceState).execute(new String[0]);
        restoreSavedState(savedInstanceState);
        setupListeners();
        downloadReceiver = new DownloadReceiver();
    }
}
