package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.CustomEntityActivitySpec;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFollowUpSpec;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.Work;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedFormActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {

    public static StringBuilder logBuilder;

    public static int pendingCount;
    public class DownloadProgressReceiver extends BroadcastReceiver {

        public final String tag = "DownloadProgReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            // Only "download_progress" broadcasts that carry a percentage update the progress.
            if (mAction.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    // If fieldSpecId is absent, Bundle.getLong returns 0.
                    updateDownloadProgress(Long.valueOf(intent.getExtras().getLong("fieldSpecId")), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    // Opens a saved form in a workflow-approval style view.
    public static Intent createWorkflowApprovalIntent(Context context, long localFormId,
                                                      FieldFlags approvalType, FormMode mode) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        Context appContext = context.getApplicationContext();
        FormDao formStore = FormDao.getInstance(appContext);
        // The saved form's own spec id is the starting point.
        long formSpecId = formStore.getFormSpecIdForLocal(Long.valueOf(localFormId));
        // In EDIT mode the latest spec version replaces the saved one, so edits use the newest
        // field layout, while viewing keeps the layout the form was filled with.
        if (mode == FormMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(appContext).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        // The mode extra is always VIEW here; the mode argument only decides which spec version is
        // passed.
        intent.putExtra("mode", FormMode.VIEW);
        intent.putExtra("action_mode", FormSource.OPEN_WORKFLOW_FORM);
        intent.putExtra("approval_options", approvalType);
        return intent;
    }

    public static Intent createFormIntent(Context context, long localFormId, FormMode mode) {
        return createEditableFormIntent(context, localFormId, mode, FormSource.OPEN_FORM, true);
    }

    public static Intent createStageJobFormIntent(Context context, long formSpecId,
                                                  FormMode mode, FormSource actionMode, int jobStateId,
                                                  Job job, Long customerLocalId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        // New job forms always open against the latest version of the spec.
        formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobStateId);
        intent.putExtra("localCustomerId", customerLocalId);
        intent.putExtra("stage_job", job);
        return intent;
    }

    public static Intent createTemporaryJobFormIntent(Context context, long formSpecId,
                                                      FormMode mode, FormSource actionMode, int jobStateId,
                                                      Job job, boolean isFollowUpJob, Long customerLocalId, boolean isForced,
                                                      Long assignedRouteId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobStateId);
        intent.putExtra("stage_job", job);
        intent.putExtra("is_temporary_job", isFollowUpJob);
        intent.putExtra("localCustomerId", customerLocalId);
        intent.putExtra("is_forced", isForced);
        intent.putExtra("localFormId", assignedRouteId);
        return intent;
    }

    public static Intent createFormIntentWithCustomer(Context context, long formSpecId,
                                                      FormMode mode, FormSource actionMode, long customerLocalId, boolean allowEdit) {
        return createViewActivitiesFormIntent(context, formSpecId, mode, actionMode, true, customerLocalId, allowEdit);
    }

    public static Intent createEditableFormIntent(Context context, long localFormId,
                                                  FormMode mode, FormSource actionMode, boolean allowEdit) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormDao.getInstance(context.getApplicationContext()).getFormSpecIdForLocal(Long.valueOf(localFormId));
        if (mode == FormMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);
        return intent;
    }

    public static Intent createViewActivitiesFormIntent(Context context, long localFormId,
                                                        FormMode mode, FormSource actionMode, boolean allowEdit, long customerLocalId, boolean isFromViewActivities) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormDao.getInstance(context.getApplicationContext()).getFormSpecIdForLocal(Long.valueOf(localFormId));
        if (mode == FormMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("localCustomerId", customerLocalId);
        intent.putExtra("is_from_view_activities", isFromViewActivities);
        return intent;
    }

    public static Intent createFormIntentForMode(Context context, long localFormId,
                                                 FormMode mode, boolean hasEditPermission) {
        return createEditableFormIntent(context, localFormId, mode, FormSource.OPEN_FORM, hasEditPermission);
    }

    public static Intent createRoutePlanFormIntent(Context context, long formSpecId,
                                                   Long assignedRouteId, Long activityId, Long customerLocalId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long localFormId = FormDao.getInstance(context.getApplicationContext()).getFormSpecIdForLocal(Long.valueOf(formSpecId));
        intent.putExtra("localFormId", formSpecId);
        intent.putExtra("formSpecId", localFormId);
        intent.putExtra("mode", FormMode.VIEW);
        intent.putExtra("action_mode", FormSource.OPEN_FORM);
        intent.putExtra("local_assigned_route_id", assignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", customerLocalId);
        intent.putExtra("is_from_route_plan_activities", true);
        return intent;
    }

    public static Intent createNewReportFormIntent(Context context, long formSpecId,
                                                   String autoPopulatedDate) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        // A new report is always created in EDIT mode against the latest spec version.
        formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).findLatestVersionId(Long.valueOf(formSpecId)).longValue();
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormSource.NEW_FORM);
        intent.putExtra("autoPopulatedDateForReport", autoPopulatedDate);
        return intent;
    }

    public static Long getLocalFormId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "localFormId", 0L);
    }

    private DatabaseWrapper formController;
    private FormHost.FormSource actionMode;
    private SettingsCache preferences;
    private SQLiteDatabase database;

    private String formKey;
    private boolean hasBaseline = false;
    private String formName;

    private long formSpecId;

    private Work currentWorkflow;
    private long lastSyncTime;

    private Long localFormId;
    private boolean flagged;
    private boolean hasWorkflowAccess;
    private boolean hasEditPermission;
    private Long localWorkId;
    private Long actionSpecId;
    private Long actionSpecId2;
    private boolean isForced;
    private boolean fromListActivity;
    private Long customerLocalId;
    private boolean createFollowUpWork;
    private Long assignedRouteId;
    private Long activityId;
    private Integer jobStateId;

    private FieldsDao fieldValueStore;
    private LinearLayout formContainer;
    private FormDao formStore;
    private SectionFieldDao formDataStore;
    private ConcurrentHashMap<Long, SectionSpec2> dataSourceCache;
    private ActivitySpecDao actionStore;
    private FormSpecDao formSpecStore;
    private CustomEntityActivitySpecDao customEntityCheckInStore;
    private AdvancedFormActivity.DownloadReceiver downloadReceiver;
    List<Double> numericValues = new ArrayList<>();

    private void setUpForm(Bundle state) {
        // An in-memory SQLite database exists only for this connection, so every FormItem row is
        // scratch state that disappears when it is closed. It must be open before the two
        // table-creation calls below write into it.
        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);

        copyGroupTables();
        FormItem.createTable(database);

        // State is restored only after the tables exist, because restoring fills those tables.
        restoreState(state);
    }

    private void selectNextTab(View view) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int selectedTabPos = tabLayout.getSelectedTabPosition();
        // The selection stays put on the last tab. With 3 tabs, position 0 moves to 1 and position
        // 2 stays at 2.
        int nextTabPos = selectedTabPos < tabCount - 1 ? selectedTabPos + 1 : selectedTabPos;
        if (nextTabPos != selectedTabPos) {
            tabLayout.getTabAt(nextTabPos).select();
        }
        // The buttons are refreshed even when the tab did not change, so they reflect reaching the
        // last tab.
        updateTabButtons();
    }

    private void addFieldViews(FormItem groupHeaderItem, LinearLayout sectionContainer) {

            // Items without a view are created and added; items that already have one are
            // refreshed in place.
            List<FormItem> items = FormItem.findByPage(database, Integer.valueOf(groupHeaderItem.getPageId()));
            for (FormItem item : items) {
                ItemHelper helper = ItemHelperFactory.create(this, this, sectionContainer, item);
                if (!helper.hasView()) {
                    helper.addToContainer();
                    if (!(Build.VERSION.SDK_INT < 11)) {
                        continue;
                    }
                    sectionContainer.addView(getRootView());
                    continue;
                }
                helper.refresh();
            }
        }

    private void removeStaleFieldViews(FormItem header, List<Long> uniqueIds) {

            List<FormItem> items = FormItem.findBySectionSpecSorted(database, header.getSectionSpecId().longValue(), true);

            for (FormItem item : items) {
                // An item whose local value is not in uniqueIds loses its scratch row first and
                // then its view. The cast expects the view's parent to be a LinearLayout.
                if (!uniqueIds.contains(Long.valueOf(item.getLocalValue()))) {
                    FormItem.deleteByInstanceViewId(database, item.getViewId());
                    View fieldView = formContainer.findViewById(
                            item.getViewId());
                    LinearLayout viewGroup = (LinearLayout) fieldView.getParent();
                    viewGroup.removeView(fieldView);
                }
            }
        }

    private void fetchRemoteDataAsync(FormSpecDataSource remoteFieldSpec, Integer sectionInstance) {

            String url = buildFormUrl(remoteFieldSpec, sectionInstance);
            // Without a URL, or when the body parameters cannot be filled, no request is sent and
            // the fields keep their current values.
            if (url == null) {
                return;
            }
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(url);
            if (!fillBodyParams(remoteFieldSpec, sectionInstance, requestBuilder)) {
                return;
            }

            new RemoteFieldsTask(remoteFieldSpec, sectionInstance, requestBuilder.build()).execute(new Void[0]);
        }

    private void applyRemoteData(FormSpecDataSource remoteFieldSpec,
                                 Integer sectionInstance, JSONObject response) {

            List<DataSourceResponseMapping> mappings =
                    DataSourceResponseMappingDao.getInstance(getApplicationContext()).getResponseMappings(remoteFieldSpec.getId());
            // A null mapping list means there is nothing to apply.
            if (mappings == null) {
                return;
            }

            for (DataSourceResponseMapping mapping : mappings) {
                FormItem item = FormItem.findByFieldUniqueId(database,
                        mapping.getFieldSpecUniqueId(), sectionInstance);
                if (item == null) {
                    return;
                }

                // A missing key or a JSON error leaves jsonValue null, which clears the item's
                // remote and display values. After the error toast, the loop still continues.
                String jsonValue = null;
                String jsonKey = mapping.getValuePath();
                try {
                    if (response.has(jsonKey)) {
                        jsonValue = response.getString(jsonKey);
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Error reading " + jsonKey + " from remote data source " +
                            "response.", Toast.LENGTH_LONG).show();
                }

                item.setRemoteValue(jsonValue);
                item.setDisplayValue(jsonValue);
                // The item is written back before its field is refreshed, so the refresh sees the
                // new value.
                item.insert(database);
                InputHelperFactory.create(this, this, item).refreshField();
            }
        }

    private void openFollowUpJob(Form form, boolean canFormWorkFlowStatus) {
        FormFollowUpSpec followUpSpec = FormFollowUpSpecDao.getInstance(getApplicationContext())
                .findBySpecUniqueId(formKey);
        // No follow-up spec for this formKey means no follow-up screen opens.
        if (followUpSpec != null) {
            Intent intent = new Intent(this, FollowUpJobActivity.class);
            intent.putExtra("jobType", followUpSpec.getJobType());

            FormItem customFormItem = FormItem.findByFieldUniqueId(database,
                    followUpSpec.getCustomerFieldUniqueId(), null);
            // The customer is passed as a parsed long taken from the local value, while date,
            // title and description use remote values. A field is passed only when its item exists
            // and has a value.
            if (customFormItem != null && customFormItem.hasLocalValue()) {
                intent.putExtra("customer", Long.parseLong(customFormItem.getLocalValue()));
            }

            FormItem dateFormItem = FormItem.findByFieldUniqueId(database,
                    followUpSpec.getDateFieldUniqueId(), null);
            if (dateFormItem != null && dateFormItem.hasRemoteValue()) {
                intent.putExtra("date", dateFormItem.getRemoteValue());
            }

            FormItem titleFormItem = FormItem.findByFieldUniqueId(database,
                    followUpSpec.getTitleFieldUniqueId(), null);
            if (titleFormItem != null && titleFormItem.hasRemoteValue()) {
                intent.putExtra("title", titleFormItem.getRemoteValue());
            }

            FormItem descriptionFormItem = FormItem.findByFieldUniqueId(database,
                    followUpSpec.getDescriptionFieldUniqueId(), null);
            if (descriptionFormItem != null && descriptionFormItem.hasRemoteValue()) {
                intent.putExtra("description", descriptionFormItem.getRemoteValue());
            }

            intent.putExtra("canFormWorkFlowStatus", canFormWorkFlowStatus);
            intent.putExtra("form", form);

            // Request code 14 identifies this result when it returns.
            startActivityForResult(intent, 14);
        }
    }

    private void populateFormData(Form form, boolean showToastNotification,
                                  boolean withinTransaction, boolean shouldCloseOnSave, boolean stopDraft, DatabaseWrapper controller) {
        form.setModificationTime(form.getCreationTime());
        form.setTemporary(Boolean.valueOf(false));

        // Filler id and name are filled only when missing, so the original filler is kept. The
        // modifier is always overwritten with the current employee.
        if (form.getFilledById() == null) {
            form.setFilledById(preferences.getLongOrNull(controller, "employeeId"));
        }

        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(preferences.getString(controller, "employeeName"));
        }

        form.setModifiedById(preferences.getLongOrNull(controller, "employeeId"));
        form.setModifiedByName(preferences.getString(controller, "employeeName"));
        form.setCancelled(Boolean.valueOf(false));
        formStore.saveFormToDatabase(controller, form, false, null);

        // Before closing, the workflow, its form and the work status are all marked non-temporary,
        // so none of them is left temporary after closing.
        if (shouldCloseOnSave) {
            currentWorkflow.setTemporary(Boolean.valueOf(false));
            WorksDao.getInstance(getApplicationContext()).saveWork(controller, currentWorkflow, null, false);
            formStore.setTemporary(currentWorkflow.getLocalFormId().longValue(), false);

            WorkStatusDao.getInstance(getApplicationContext()).setTemporary(lastSyncTime, false);
            saveAndClose();
        }
    }

    /**
     * Any open transaction is committed before the toast and before another activity starts, so
     * the saved rows are already persisted by then.
     */
    private void onFormSaved(Boolean piggyback) {
        if (formController.inTransaction()) {
            formController.setTransactionSuccessful();
            formController.endTransaction();
        }
        Toast.makeText(this, formName + " saved successfully.", Toast.LENGTH_LONG).show();
        if (hasWorkflowAccess) {
            SyncService.syncEnabled = true;
            AppUtils.refreshSyncState(getApplicationContext());
            ArrayList<String> documentUUIDs = new ArrayList<>();
            // Only type 25 items that hold a local value and whose field type matches 1 contribute
            // their local value as a document id.
            List<FormItem> imageFields = FormItem.findSectionItemsByType(database, 25);

            for (FormItem image : imageFields) {
                if (image.hasLocalValue()) {
                    Object mFieldSpec = image.getFieldSpec(this);
                    if (AppUtils.areEqual(Integer.valueOf(1), ((FieldSpec) mFieldSpec).getFieldType())) {
                        documentUUIDs.add(image.getLocalValue());
                    }
                }
            }
            String fileList = null;
            // fileList stays null when nothing matched. Otherwise it is comma-joined, e.g. ids "a"
            // and "b" give "a,b".
            if (documentUUIDs.size() > 0) {
                fileList = TextUtils.join(",", documentUUIDs);
            }
            Intent toSubmitIntent = OnlineFormCommitActivity.createIntent(this, localFormId.longValue(), fileList);
            // Request code 16 identifies the result of the online commit. Without workflow access,
            // the post-save step runs directly instead.
            startActivityForResult(toSubmitIntent, 16);
        } else {
            onAfterSave(piggyback);
        }
    }

    /**
     * A section is written only if at least one of its selectors appears as "<selector>" in the
     * template. The break keeps a section from being written twice when several of its selectors
     * match.
     */
    private void appendTemplateFields(String templateString, ByteArrayOutputStream result) throws IOException {
        List<FormItem> groupHeaders = FormItem.findGroupHeaders(database);

        for (FormItem header : groupHeaders) {
            // Check if the given header's section is referenced by the template.
            List<String> selectors =
                    FormItem.findSelectorsBySection(database, header.getSectionSpecId().longValue());
            for (String selector : selectors) {
                if (templateString.contains("<" + selector + ">")) {
                    writeFieldValues(templateString, result, header.getSectionSpecId().longValue());
                    break;
                }
            }
        }
    }

    private void writeFieldValues(String templateString, ByteArrayOutputStream result, long sectionSpecId) throws IOException {
            List<FormItem> formItems = FormItem.findBySectionSpecSorted(database, sectionSpecId, true);

            // Each pass starts again from the full template and fills it with the values of this
            // item's section instance.
            for (FormItem item : formItems) {
                // Replace all field selectors referenced in the print pattern with their corresponding values.
                String patternSection = templateString;
                List<FormItem> sectionFields = FormItem.findBySectionSpecAndInstance(database,
                        sectionSpecId, item.getSectionInstanceId().intValue());
                for (FormItem toPrint : sectionFields) {
                    String fieldSelector = toPrint.getSelector();
                    if (!TextUtils.isEmpty(fieldSelector)) {
                        String value = toPrint.getDisplayValue();
                        // A null display value becomes empty, so its placeholder is still removed
                        // from the output.
                        if (value == null) {
                            value = "";
                        } else if (toPrint.getType().intValue() == 2 || toPrint.getType().intValue() == 16) {
                            // Types 2 and 16 are prefixed. For example, "Qty: <qty>" with value 5
                            // becomes "Qty: {number},5".
                            value = "{number}," + value;
                        }
                        patternSection = patternSection.replace("<" + fieldSelector + ">", value);
                    }
                }
                // The pattern is emitted only when at least one placeholder was replaced. A
                // template that references none of these fields prints nothing for the section.
                if (patternSection != null && !patternSection.equals(templateString)) {
                    BufferedReader br = new BufferedReader(new StringReader(patternSection));
                    // The result is sent to the printer one line at a time.
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        writePrinterLine(line, result);
                    }
                }
            }
        }

    /**
     * The caller must already have begun a transaction on formController. The empty-headers path
     * ends it here, and every other path commits it in onFormSaved.
     */
    private void saveForm(boolean stopDraft, CheckInLocation checkInLocation) {
        SettingsCache preferences = SettingsCache.getInstance(getApplicationContext());
        CustomerRepository.getInstance(getApplicationContext());

        Date currentTime = new Date();

        // A null page selects the group headers. With none, no fields were loaded, so the save is
        // abandoned before any row is written.
        List<FormItem> groupHeaders = FormItem.findByPage(database, null);
        if (groupHeaders.isEmpty()) {
            formController.endTransaction();
            Toast.makeText(this, formName + " fields data missing, please " +
                    "try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Form form;
        boolean formProcessed;

        // A new form starts as temporary and not deleted, with the current employee as filler and
        // creator. An existing form keeps its processed flag through the rewrite below.
        if (localFormId == null) {
            form = new Form();
            form.setTemporary(Boolean.valueOf(true));
            form.setDeleted(Boolean.valueOf(false));
            form.setFilledById(preferences.getEmployeeId());
            form.setFilledByName(preferences.getEmployeeName());
            form.setCreationTime(currentTime);
            formProcessed = false;
        } else {
            form = formStore.getFormForLocalId(localFormId);
            formProcessed = form.isFormProcessed();
        }
        form.setFavorite(Boolean.valueOf(flagged));
        form.setFormSpecId(Long.valueOf(formSpecId));
        form.setDirty(Boolean.valueOf(true));
        form.setTreeDirty(Boolean.valueOf(true));
        form.setModifiedById(preferences.getEmployeeId());
        form.setModifiedByName(preferences.getEmployeeName());
        form.setModificationTime(currentTime);

        // The first save assigns localFormId, which the field rows need. The old field rows are
        // then deleted and rebuilt from the headers, so saving the same form twice never
        // duplicates them.
        formStore.saveFormToDatabase(formController, form, false, null);
        localFormId = form.getLocalId();
        fieldValueStore.deleteFieldsForFormWith(formController, localFormId.longValue());
        formDataStore.deleteFormFields(formController, localFormId.longValue());

        for (FormItem sectionHeader : groupHeaders) {
            ItemHelper helper = ItemHelperFactory.create(this, this, formContainer, sectionHeader);
            helper.bindValue(formController, localFormId.longValue(), null);
        }

        // These flags are set after the fields are bound and are persisted by the second save
        // further down, together with any check-in ids.
        form.setTemporary(Boolean.valueOf(false));
        form.setDraft(Boolean.valueOf(stopDraft));
        form.setForcePerformActivity(Boolean.valueOf(isForced));
        form.setCancelled(Boolean.valueOf(false));
        form.setFormProcessed(Boolean.valueOf(formProcessed));
        if (hasEditPermission) {
            form.setStockStatus(Integer.valueOf(0));
        }

        Long checkInCustomer = preferences.getLongOrNull(formController, "checkInCustomer");
        List<ActivitySpec> actionSpecs =
                actionStore.findByFormSpecUniqueId(formSpecStore.getUniqueIdById(Long.valueOf(getFormId())));
        // The customer check-in is linked only when all of these hold: a check-in is active, the
        // spec has activity specs, and a type 7 item's local value equals the checked-in customer
        // id.
        if (checkInCustomer != null && actionSpecs != null && actionSpecs.size() > 0) {
            List<FormItem> customerFormItem = FormItem.findByTypeAndLocalValue(database, 7,
                    String.valueOf(checkInCustomer));

            if (customerFormItem.size() > 0) {
                CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(getApplicationContext());
                form.setCheckinId(checkInLocationStore.findLocalCheckInId(formController, checkInCustomer));

            }

        }

        Long checkInCustomEntity = preferences.getLongOrNull(formController, "checkInCustomEntity");
        List<CustomEntityActivitySpec> customEntityActionSpecs =
                customEntityCheckInStore.findByFormSpecId(formSpecStore.getUniqueIdById(Long.valueOf(getFormId())));
        // The custom-entity check-in follows the same rule, using type 32 items.
        if (checkInCustomEntity != null && customEntityActionSpecs != null && customEntityActionSpecs.size() > 0) {
            List<FormItem> mCustomEntityFormItem = FormItem.findByTypeAndLocalValue(database, 32,
                    String.valueOf(checkInCustomEntity));

            if (mCustomEntityFormItem.size() > 0) {
                CheckInOutLocationDao location = CheckInOutLocationDao.getInstance(getApplicationContext());
                form.setCustomEntityCheckInId(location.findIdByLocalCustomerId(formController, checkInCustomEntity));

            }

        }

        formStore.saveFormToDatabase(formController, form, false, null);

        //save check-in location reference
        LocationsDao locationsDao = LocationsDao.getInstance(getApplicationContext());
        // A location that already points at a form is left unchanged. Only an unlinked one is
        // attached to this form.
        if (checkInLocation != null && checkInLocation.getLocalFormId() == null) {
            checkInLocation.setLocalFormId(localFormId);
            locationsDao.upsertLocation(formController, checkInLocation);
        }
        AppUtils.prepareFormSubmission(getApplicationContext(), formController, form, getIntent(), Long.valueOf(formSpecId));
        AppUtils.finalizeFormSubmission(getApplicationContext(), formController, form, getIntent(), Long.valueOf(formSpecId));

        // When the preference is absent, it counts as "Yes", so the preview is shown.
        Boolean showForm = "Yes".equals(preferences.getString("form_preview", "Yes"));
        // The saved form reopens in view mode only for new, edit and fill flows that are neither
        // drafts nor follow-up work. It reuses the launching intent, so the original extras
        // survive unless overwritten here.
        if (!createFollowUpWork && showForm &&
                (actionMode == FormSource.NEW_FORM || actionMode == FormSource.EDIT_FORM || actionMode == FormSource.FILL_CUSTOMER_FORM
                        || actionMode == FormSource.FILL_CUSTOM_ENTITY_FORM) && !stopDraft) {
            Intent checkInIntent = getIntent();
            checkInIntent.setAction("android.intent.action.VIEW");
            checkInIntent.putExtra("mode", FormMode.VIEW);
            checkInIntent.putExtra("action_mode", FormSource.OPEN_FORM);
            checkInIntent.putExtra("localFormId", localFormId);
            checkInIntent.putExtra("formSpecId", formSpecId);
            if (actionMode == FormSource.FILL_CUSTOMER_FORM || fromListActivity) {
                checkInIntent.putExtra("is_from_route_plan_activities", true);
            } else {
                checkInIntent.putExtra("is_from_route_plan_activities", false);
            }

            finish();
            startActivity(checkInIntent);
        } else if (!createFollowUpWork) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("localFormId", localFormId);
            resultIntent.putExtra("action_mode", actionMode);
            if (localWorkId != null) {
                resultIntent.putExtra("localWorkId", localWorkId);
            }
            if (actionSpecId2 != null) {
                resultIntent.putExtra("action_spec_id", actionSpecId2);
            }
            if (assignedRouteId != null) {
                resultIntent.putExtra("local_assigned_route_id", assignedRouteId);
            }
            if (activityId != null) {
                resultIntent.putExtra("activity_id", activityId);
            }
            if (jobStateId != null) {
                resultIntent.putExtra("job_state_id", jobStateId);
            }
            if (checkInLocation != null) {
                resultIntent.putExtra("location_details", checkInLocation);
            }
            resultIntent.putExtra("has_edited_existing_form", hasBaseline);
            setResult(RESULT_OK, resultIntent);
        }

        // This is always reached after a successful bind, and it commits the transaction begun by
        // the caller.
        onFormSaved(Boolean.valueOf(stopDraft));
    }
}
