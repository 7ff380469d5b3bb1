package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpMappingStore;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.JobFormMappingDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.PageSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionSpecDao2;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Search screen for works built on a form layout: the caller passes a work spec in "work_spec_id"
 * and gets the outcome back through setResult. The activity itself listens for date and time
 * picks, tab changes, permission results, clicks and focus changes.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {

    // BeforeSaveButtonClick is used on a fresh launch. After recreation the value comes back from
    // the "validationMode" key, not a key named after this enum.
    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    // Tells refresh and populate calls what triggered them.
    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    HashMap<String, FilterResult> cachedFilteringResults;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;
    Context context2;
    FormDao formRepository;
    // Defaults for the whole activity life. Neither is restored from saved state.
    boolean busy = false;
    boolean autoSave = true;
    public boolean isSaveInProgress = false;
    SaveTiming saveTiming;
    boolean captureLocationInUpdate;

    private Button refreshButton;
    private Button previousButton;
    private Button clearButton;
    private LinearLayout headerLayout;
    private LinearLayout approveButton;
    private LinearLayout cancelButton;
    private LinearLayout buttonLayout;
    private ArrayList<FieldValue> fields;
    private long localFormId;
    private long workLocalFormId;
    private long remoteFormId;
    private long formId;
    private long formSpecId;
    private Job stageJob;
    private int jobStateId;
    private long actionSpecId;
    private boolean editMode;
    private boolean isLoading;
    private boolean isFilterApplied;
    private boolean dataChanged;
    private boolean isImageSource;
    private boolean captureLocationInMedia;
    private boolean isValidated;
    private String formLabel;
    private String lastSearchText;
    private String action;
    private Job followUpJob;
    private Work followUpWork;
    private long followUpWorkStatusId;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat2;
    private SettingsCache preferenceStore;
    private CustomerRepository customerRepository;
    private CustomerTypeDao customerTypeStore;
    private FormDao workflowRepository;
    private FieldsDao entityDb;
    private FormSpecDao keyRepository;
    private WorkSpecDao cacheRepository;
    private FieldSpecStore attributeRepository;
    private FieldValueSpecStore2 fieldTypeStore;
    private SectionFieldDao sectionFieldDao;
    private SectionSpecDao2 dropdownStore;
    private FieldSpecStore2 codeRepository;
    private FieldValueSpecStore3 fieldFormatter;
    private SectionFileDao attachmentStore2;
    private PageSpecDao attachmentStore;
    private EntityStore entityRepository;
    private EntityFieldSpecStore answerLinkStore;
    private JobFormMappingDao calendarDb;
    private NoteDao entityFactory;
    private JobsDao jobStore;
    private WorksDao fieldValidator;
    private WorkStatusDao fieldRegistry;
    private JobHistoryDao draftDeleter;
    private LocationsDao draftStore;
    private JobFormAutoFillSpecDao checklistStore;
    private JobFormAutoFillFieldMappingDao checklistItemStore;
    private FormAutoFillSpecDao attachmentStateStore;
    private WorkFormAutoFillFieldMappingDao attachmentItemStore;
    private FollowUpMappingStore fieldValueCache;
    private FormSpecFollowUpDao fieldAdapter;
    private WorkFlowSpecDao contextStore;
    private VisibilityCriteriaDao calculator;
    private ListFilterDao assignmentRepository;
    private FormFileDao attachmentDeleter;
    private boolean processingOnlineForm;
    private DataSourceHeaderDao fieldValueStore;
    private DataSourceFormSpecDao appSettings;
    private DataSourceRequestParamsDao fieldIdRepository;
    private DataSourceResponseMappingDao contactCache;
    private WorkAttachmentFormMappingDao employeeStore;
    private TextView progressText;

    private boolean cameraCaptureInProgress;
    private TabLayout tabLayout;
    private boolean hasFieldMappings;
    private boolean hasFieldMappingCriteriaEnabled;

    private boolean cameFromJobStages;
    private boolean cameFromJobWorks;

    private View currentView;
    private ViewField pendingField;

    private boolean focusRefreshPending;
    private boolean canEditBeforeSave;
    private boolean canEditAfterSave;
    private List<FieldSpec> effortItems;
    private EmployeeRepository departmentLookup;
    private String capturedImagePath;
    private ArrayList<ViewField> fieldList;
    private ArrayList<ViewField> currentFields;
    private Context context;
    private boolean globalSearch;
    private Handler uiHandler;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_work_search);
        EffortApplication.setCurrentScreen((String) null);
        context = this;
        // Application context, used so the follow-up stores below hold no reference to this
        // activity.
        context2 = getApplicationContext();
        isValidated = false;

        uiHandler = new Handler();
        refreshButton = (Button) findViewById(R.id.refreshButton);
        applyButtonTheme(refreshButton);

        previousButton = (Button) findViewById(R.id.previousTabButton);
        applyButtonTheme(previousButton);

        clearButton = (Button) findViewById(R.id.nextTabButton);
        applyButtonTheme(clearButton);

        headerLayout = (LinearLayout) findViewById(R.id.workflowLayout);
        approveButton = (LinearLayout) findViewById(R.id.workflowAcceptRejectLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.workflowRejectResubmitLayout);
        cancelButton = (LinearLayout) findViewById(R.id.workflowResubmitCancelLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Buttons that are not kept in fields are themed here only and are not given this activity
        // as a click listener.
        applyButtonTheme((Button) findViewById(R.id.rejectButton2));
        applyButtonTheme((Button) findViewById(R.id.refreshButton));
        applyButtonTheme((Button) findViewById(R.id.approveButton));
        applyButtonTheme((Button) findViewById(R.id.resubmitButton2));
        applyButtonTheme((Button) findViewById(R.id.rejectButton));
        applyButtonTheme((Button) findViewById(R.id.refreshButton));

        refreshButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        fieldLayoutParams = this.createViewLayoutParams();
        labelLayoutParams = this.createEditLayoutParams();

        this.assignmentRepository = ListFilterDao.getInstance(getApplicationContext());
        this.preferenceStore = SettingsCache.getInstance(getApplicationContext());
        this.customerRepository = CustomerRepository.getInstance(getApplicationContext());
        this.departmentLookup = EmployeeRepository.getInstance(getApplicationContext());
        this.calculator = VisibilityCriteriaDao.getInstance(getApplicationContext());
        this.workflowRepository = FormDao.getInstance(getApplicationContext());
        this.entityDb = FieldsDao.getInstance(getApplicationContext());
        this.keyRepository= FormSpecDao.getInstance(getApplicationContext());
        this.cacheRepository = WorkSpecDao.getInstance(getApplicationContext());
        this.attributeRepository = FieldSpecStore.getInstance(getApplicationContext());
        this.fieldTypeStore = FieldValueSpecStore2.getInstance(getApplicationContext());
        this.attachmentDeleter = FormFileDao.getInstance(getApplicationContext());
        this.sectionFieldDao = SectionFieldDao.getInstance(getApplicationContext());
        this.dropdownStore = SectionSpecDao2.getInstance(getApplicationContext());
        this.codeRepository = FieldSpecStore2.getInstance(getApplicationContext());
        this.fieldFormatter = FieldValueSpecStore3.getInstance(getApplicationContext());
        this.attachmentStore2 = SectionFileDao.getInstance(getApplicationContext());
        this.attachmentStore = PageSpecDao.getInstance(getApplicationContext());
        this.entityRepository = EntityStore.getInstance(getApplicationContext());
        this.answerLinkStore = EntityFieldSpecStore.getInstance(getApplicationContext());
        this.calendarDb = JobFormMappingDao.getInstance(getApplicationContext());
        this.entityFactory = NoteDao.getInstance(getApplicationContext());
        this.jobStore = JobsDao.getInstance(getApplicationContext());
        this.fieldValidator = WorksDao.getInstance(getApplicationContext());
        this.fieldRegistry = WorkStatusDao.getInstance(getApplicationContext());
        this.customerTypeStore = CustomerTypeDao.getInstance(getApplicationContext());
        this.draftDeleter = JobHistoryDao.getInstance(getApplicationContext());
        this.checklistStore = JobFormAutoFillSpecDao.getInstance(getApplicationContext());
        this.checklistItemStore = JobFormAutoFillFieldMappingDao.getInstance(getApplicationContext());
        this.attachmentStateStore = FormAutoFillSpecDao.getInstance(getApplicationContext());
        this.attachmentItemStore = WorkFormAutoFillFieldMappingDao.getInstance(getApplicationContext());
        this.fieldAdapter = FormSpecFollowUpDao.getInstance(this.context2);
        this.fieldValueCache = FollowUpMappingStore.getInstance(this.context2);
        this.employeeStore = WorkAttachmentFormMappingDao.getInstance(getApplicationContext());

        this.appSettings = DataSourceFormSpecDao.getInstance(getApplicationContext());
        this.fieldValueStore = DataSourceHeaderDao.getInstance(getApplicationContext());
        this.fieldIdRepository = DataSourceRequestParamsDao.getInstance(getApplicationContext());
        this.contactCache = DataSourceResponseMappingDao.getInstance(getApplicationContext());

        this.dateFormat = AppUtils.getDateFormat(getApplicationContext());
        this.timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        // Fixed 24-hour pattern with a US locale, so the text does not change with the device
        // locale. dateFormat and timeFormat follow the app settings instead.
        this.dateFormat2 = new SimpleDateFormat("HH:mm", Locale.US);
        this.contextStore = WorkFlowSpecDao.getInstance(getApplicationContext());
        this.formRepository = FormDao.getInstance(getApplicationContext());
        this.draftStore = LocationsDao.getInstance(getApplicationContext());

        formLabel = preferenceStore.getString("label_form_singular", "Form");
        captureLocationInMedia = preferenceStore.getBoolean("captureLocationInFormMedia", true);
        captureLocationInUpdate = preferenceStore.getBoolean("captureLocationInFormUpdate", false);
        // These three fields take the proof-capture preferences, each true when unset, whatever
        // the field names suggest.
        this.isFilterApplied = preferenceStore.getBoolean("employeenameoncapturedproof", true);
        this.dataChanged = preferenceStore.getBoolean("timestamponcapturedproof", true);
        this.isImageSource = preferenceStore.getBoolean("locationoncapturedproof", true);

        action = getIntent().getAction();
        // A null bundle means a fresh launch, so state comes from the intent. Otherwise it comes
        // from what was saved before recreation.
        if (savedInstanceState == null) {
            saveTiming = SaveTiming.BeforeSaveButtonClick;
            cachedFilteringResults = new HashMap<>();

            // Intent extras default to 0, which this code treats as "not given".
            localFormId = getIntent().getLongExtra("_id", 0);
            workLocalFormId = getIntent().getLongExtra("workLocalFormId", 0);
            remoteFormId = getIntent().getLongExtra("remote_id", 0);
            formId = getIntent().getLongExtra("work_spec_id", 0);
            editMode = getIntent().getBooleanExtra("editMode", false);
            cameFromJobStages = getIntent().getBooleanExtra("cameFromJobStages", false);
            cameFromJobWorks = getIntent().getBooleanExtra("cameFromJobWorks", false);
            // A local id wins over a remote id. With neither, a blank Form is used, so workflow is
            // never null on that path, but the lookups can still return null.
            Form workflow = null;
            if (localFormId != 0)
                workflow = workflowRepository.getFormForLocalId(localFormId);
            else if (remoteFormId != 0) {
                workflow = workflowRepository.getFormById(remoteFormId);
            } else {
                workflow = new Form();
            }
            // A draft form always opens in edit mode
            if (workflow != null && workflow.getDraft() != null) {
                if (workflow.getDraft()) {
                    editMode = true;
                    isLoading = true;
                }
            }
            // Outside edit mode the spec id comes from the stored form, local id first. In edit
            // mode, or with no stored form, it comes from the "form_spec_id" extra. For example,
            // localFormId 5 and editMode false reads the spec of local form 5, and editMode true
            // ignores it.
            formSpecId = localFormId != 0 && !editMode
                    ? workflowRepository.getFormSpecIdForLocal(localFormId) : (remoteFormId != 0 && !editMode) ? workflowRepository.getFormSpecIdByRemoteId(remoteFormId)
                    : getIntent().getLongExtra("form_spec_id", 0);

            // Edit mode always moves to the newest version of the spec when one exists. A stored
            // form keeps the version it was created with unless it is a draft, which forced edit
            // mode above.
            if (editMode && formSpecId != 0) {
                Long versionId = keyRepository.findLatestVersionId(formSpecId);
                if (versionId != null) {
                    formSpecId = versionId;
                }
            }
            jobStateId = getIntent().getIntExtra("job_state_id", 0);
            stageJob = (Job) getIntent().getSerializableExtra("stageJob");
            actionSpecId = getIntent().getLongExtra("action_spec_id", 0);

            fields = (ArrayList<FieldValue>) getIntent()
                    .getSerializableExtra("fields");
        } else {
            // The progress text is only shown if progressText is already bound at this point.
            // Otherwise the saved text is dropped.
            if (savedInstanceState.getBoolean("showProgress")) {
                this.showProgressDialog();
                String text = savedInstanceState.getString("showProgressText");
                if (this.progressText != null) {
                    this.progressText.setText(text);
                }
            }
            // On recreation only the follow-up state is restored. The intent extras read in the
            // other branch are not read again here.
            followUpJob = (Job) savedInstanceState.getSerializable("followUpJob");
            followUpWork = (Work) savedInstanceState.getSerializable("followUpWork");
            followUpWorkStatusId = savedInstanceState.getLong("followUpWorkStatusId");

            saveTiming = (SaveTiming) savedInstanceState
                    .getSerializable("validationMode");

            cachedFilteringResults = (HashMap<String, FilterResult>) savedInstanceState
                    .getSerializable("cachedFilteringResults");

            localFormId = savedInstanceState.getLong("localFormId");
            workLocalFormId = savedInstanceState.getLong("workLocalFormId");
            // remoteFormId keeps 0 as "absent" when the key is missing, matching the intent path.
            remoteFormId = savedInstanceState.getLong("remoteFormId", 0);
            formSpecId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            processingOnlineForm = savedInstanceState.getBoolean("processingOnlineForm");
            cameFromJobStages = savedInstanceState.getBoolean("cameFromJobStages", false);
            cameFromJobWorks = savedInstanceState.getBoolean("cameFromJobWorks", false);

            fieldList = (ArrayList<ViewField>) savedInstanceState.getSerializable("originalFields");
            currentFields = (ArrayList<ViewField>) savedInstanceState.getSerializable("currentFields");

            capturedImagePath = savedInstanceState.getString("mediaPath");
            ViewField pendingField = (ViewField) savedInstanceState.getSerializable("pickerViewField");
            if (pendingField != null) {
                // Resolve the saved field to the instance in the rebuilt field list
                if (pendingField instanceof SectionViewField) {
                    SectionViewField sectionField = (SectionViewField) pendingField;
                    pendingField = findFieldByIdInSection(sectionField.getFieldSpecId(), sectionField.getSectionSpecId(), sectionField.getSectionInstanceId());
                } else {
                    pendingField = findFieldById(pendingField.getFieldSpecId());
                }
                this.pendingField = pendingField;
            }
            jobStateId = savedInstanceState.getInt("job_state_id");
            actionSpecId = savedInstanceState.getLong("action_spec_id");
            stageJob = (Job) savedInstanceState.getSerializable("stageJob");
            // When the key is missing, each flag keeps its current value, false for a new
            // instance.
            hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
            hasFieldMappings = savedInstanceState.getBoolean("hasFieldMappings", hasFieldMappings);
        }
        // The toolbar is only set up when a work spec id arrived from the intent. formId is not
        // written on the recreation path, so there it keeps 0.
        if (formId != 0) {
            lastSearchText = this.cacheRepository.getName(formId);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(lastSearchText);
            getSupportActionBar().setSubtitle("Advanced search");
        }
        applyWorkflowButtonVisibility();
        try {
            // Form loading runs in the background. The saved bundle is passed on so the task can
            // tell a fresh start from a restore.
            new FormDetailsTask(savedInstanceState).execute(new String[0]);
        } catch (Exception e) {

        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.advanced_work_search, menu);

        // A spec that does not allow search hides the whole search option group.
        if(!cacheRepository.getById(formId).isSearchEnabled()){
            menu.setGroupVisible(R.id.search_options, false);
        }

        // The global or regular choice is stored per work spec under "workGlobalSearch-<formId>"
        // and is false when unset. Exactly one of the two items is shown checked.
        globalSearch = preferenceStore.getBoolean("workGlobalSearch-" + formId, false);
        if(globalSearch){
            menu.findItem(R.id.regularSearch).setChecked(false);
            menu.findItem(R.id.globalSearch).setChecked(true);
        }else{
            menu.findItem(R.id.globalSearch).setChecked(false);
            menu.findItem(R.id.regularSearch).setChecked(true);
        }

        return true;
    }



    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Date date1;
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so a date-only value is midnight of the chosen day and
        // not the current time of day.
        c.clear();
        c.set(year, monthOfYear, dayOfMonth);

        // A Button view means a date-only field. A LinearLayout view holds separate date and time
        // buttons for a date-time field.
        if (pendingField != null && pendingField.getView() != null
                && pendingField.getView() instanceof Button) {
            pendingField.setRemoteValue(AppUtils.formatDate(c.getTime()));
            ((Button) pendingField.getView()).setText(dateFormat.format(c
                    .getTime()));
            markPendingField(pendingField);
            // A refresh runs only if other fields filter on this one while editing before save, or
            // depend on it for visibility while editing after save.
            if(canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis()
                    || canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis()) {
                refreshAfterDelay(RefreshSource.FromNormal);
            }
        } else if (pendingField != null && pendingField.getView() != null
                && pendingField.getView() instanceof LinearLayout) {
            // Date-time field: keep the existing time, replace only the date
            Calendar newDate = null;
            date1 = null;
            // With no previous value the time part is the current time. Otherwise the stored time
            // is kept and only year, month and day change.
            if (TextUtils.isEmpty(pendingField.getRemoteValue()) == false) {
                date1 = DateUtils2.parseDate(pendingField.getRemoteValue());
                newDate = Calendar.getInstance();
                newDate.setTime(date1);
            } else {
                newDate = Calendar.getInstance();
            }
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, monthOfYear);
            newDate.set(Calendar.DATE, dayOfMonth);

            pendingField.setRemoteValue(DateUtils2.formatDate(newDate.getTime()));
            LinearLayout linearLayout = (LinearLayout) pendingField.getView();
            Button dateButton = (Button) linearLayout
                    .findViewById(R.id.pick_date_button);
            Button timeButton = (Button) linearLayout
                    .findViewById(R.id.pick_time_buton);
            String timeText = null;
            // Both buttons are re-rendered from the stored value, so what is shown matches what is
            // saved.
            if (TextUtils.isEmpty(pendingField.getRemoteValue())) {
                String buttonText = getString(R.string.pick_date_text);
                dateButton.setText(buttonText);
                timeText = getString(R.string.pick_time_text);

            } else {
                date1 = DateUtils2.parseDate(pendingField.getRemoteValue());
                SimpleDateFormat fmt1 = AppUtils.getDateFormat(getApplicationContext());
                SimpleDateFormat fmt2 = AppUtils.getTimeFormat(getApplicationContext());
                String dateStr = fmt1.format(date1);
                timeText = fmt2.format(date1);
                dateButton.setText(dateStr);
            }
            timeButton.setText(timeText);
        }
        // Runs after both kinds of field, and also when no field was pending.
        this.focusActiveField();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        final ViewField viewF = getFieldFromView(view);
        if(viewF != null) {
            // Focus events that arrive while the camera is in use are ignored, so the field picked
            // for the photo stays pending.
            if (cameraCaptureInProgress) {
                return;
            }
            // Attachments are reloaded on every loss of focus, before the field's text is synced
            // below.
            if (hasFocus == false) {
                this.loadAttachments(viewF);
            }
            if (hasFocus) {
                if (!cameraCaptureInProgress)
                {
                    pendingField = viewF;
                }
                currentView = view;
            }
            // Only text inputs are copied back into their field on blur. Pickers write their value
            // in their own callbacks.
            if (hasFocus == false && view instanceof EditText) {
                this.syncFieldWithView(viewF, false);
                this.markPendingField(viewF);
            }

            // Once a refresh has been queued, later focus changes return here before queuing
            // another.
            if (focusRefreshPending) {
                return;
            }
            // Only the view that last gained focus can queue a refresh. The post lets the focus
            // change finish before dependent fields are rebuilt.
            if (!hasFocus && currentView == view) {
                focusRefreshPending = true;
                // Refresh dependent fields once the focus change has been handled
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canEditBeforeSave && viewF.isFilteringOfOtherFieldsDependsOnThis() || canEditAfterSave
                                && viewF.isVisibilityOfOtherFieldsDependsOnThis()) {
                            boolean tempAutoSave = autoSave;
                            refreshAfterDelay(RefreshSource.FromNormal);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection clears the save-in-progress flag, including items that do not save.
        isSaveInProgress = false;
        switch (item.getItemId()) {
            case R.id.action_advanced_search:
            case R.id.action_search:
                AppUtils.trackEvent("menuActionClick", "advancedFormSearch", "From advanced form search", this.getClass().getSimpleName());
                finishWithSearchCriteria();
                break;
            // Cancel returns RESULT_CANCELED with an explicit null "searchCriteria" extra and
            // returns at once, skipping the superclass handler.
            case R.id.action_cancel:
                Intent intent = new Intent();
                intent.putExtra("searchCriteria", (Serializable) null);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                return true;
            case android.R.id.home:
                onBackPressed();
                break;
            // The screen closes right after the workflow details are opened.
            case R.id.viewWorkflowStatus:
                AppUtils.trackEvent("menuActionClick", "viewWorkFlow", "From advanced form search", this.getClass().getSimpleName());
                openWorkflowDetails();
                finish();
                break;
            case R.id.editForm:
                AppUtils.trackEvent("menuActionClick", "editForm", "From advanced form search", this.getClass().getSimpleName());
                Long versionId = keyRepository.findLatestVersionId(formSpecId);
                // If a newer spec version exists, this screen restarts in edit mode with the same
                // local id so onCreate can switch to the latest version. Otherwise edit mode is
                // turned on in place.
                if (formSpecId != versionId) {
                    finish();
                    Intent intentEditForm = new Intent(AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.class);
                    intentEditForm.putExtra("_id", localFormId);
                    intentEditForm.putExtra("form_spec_id", getIntent().getLongExtra("form_spec_id", 0));
                    intentEditForm.putExtra("editMode", true);
                    startActivity(intentEditForm);
                } else {
                    editMode = true;
                    // Both lists are rebuilt as separate instances from the same specs, so edits
                    // to the current list do not change the list kept for comparison.
                    fieldList = this.buildEffortList(effortItems);
                    currentFields = buildEffortList(effortItems);
                    // The menu is rebuilt so its items reflect edit mode before the form is drawn
                    // again.
                    supportInvalidateOptionsMenu();
                    populateForm(false, true, RefreshSource.FromNormal, false);
                }
                break;
            case R.id.discardForm:
                AppUtils.trackEvent("menuActionClick", "discard", "From advanced form search", this.getClass().getSimpleName());
                confirmDiscardOrFinish();
                break;
            case R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From advanced form search", this.getClass().getSimpleName());
                Form form = workflowRepository.getFormForLocalId(localFormId);
                Boolean isFav = form.getFavorite();

                // A null flag counts as not favorite: null becomes true, true becomes false, false
                // becomes true.
                form.setFavorite(!(isFav != null && isFav));

                // The change is saved with a new modification time, and the menu is rebuilt to
                // show the new state.
                form.setModificationTime(new Date());
                workflowRepository.saveForm(form, false, null);
                this.supportInvalidateOptionsMenu();
                return true;
            case R.id.refresh:
                this.supportInvalidateOptionsMenu();
                break;
            // The item's check mark flips, but the stored choice is always "false" here and "true"
            // under globalSearch. The value is stored as a string under the same key that
            // onCreateOptionsMenu reads as a boolean.
            case R.id.regularSearch:
                if (item.isChecked()){
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                preferenceStore.setString("workGlobalSearch-" + formId, "false");
                globalSearch = false;
                break;

            case R.id.globalSearch:
                if (item.isChecked()){
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                preferenceStore.setString("workGlobalSearch-" + formId, "true");
                globalSearch = true;
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);
        // On request code 12, image capture is retried with the same code once the permissions are
        // granted. Any other code only gets the shared permission handling above.
        if (requestCode == 12) {
            if (AppUtils.allPermissionsGranted(grantResults, permissions, true, this.getApplicationContext())) {
                captureImage(12);
            } else {
                Toast.makeText(this, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Reject and resubmit open the same remarks dialog and differ only in the value passed to it.
    public void onRejectWorkflowButtonClick(View view) {
        showRemarksDialog(-1L);
    }

    public void onResubmitWorkflowButtonClick(View view) {
        showRemarksDialog(2L);
    }
}
