package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FilteringCriteriaStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StockFilterRepository;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.a.OnResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.EmployeeCondition;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends ThemedActivity implements TabLayout.OnTabSelectedListener, OnResultListener, FormHost {
    /**
     * Static state outlives a single screen and is shared by every instance.
     */
    public static StringBuilder logBuilder;
    public static int pendingCount;
    public static int activeRequestCode;
    public static String sharedText;

    private SettingsCache preferences;
    private FormSpecDao formSpecStore;
    private FormDao formStore;
    private StockFilterRepository stockFilterRepository;

    private FormHost.FormAction actionMode;
    private String formKey;
    private String formTitle;
    private boolean isForced;
    private long formSpecId;
    private boolean hasWorkflowAccess;
    private boolean viewOnly;
    private boolean formLoaded;
    private boolean inputControlVertical;

    private Work currentWorkflow;
    private Long localFormId;
    private Long actionSpecId;

    private SQLiteDatabase database;
    OnResultListener resultListener;

    public boolean changed = false;
    private LinearLayout formContainer;
    private Button saveButton;
    private Button nextTabButton;
    private Button cancelButton;
    private ArrayList<Dialog> openDialogs;

    /**
     * The caches are created on first put, so their getters return null until then.
     */
    private ConcurrentHashMap<Long, FieldSpec> activityCache;
    private ConcurrentHashMap<Long, SectionFieldSpec> entitiesById;
    private ConcurrentHashMap<Long, SectionSpec2> dataSourceCache;
    private ConcurrentHashMap<String, Object> cachedValues;

    private AdvancedFormActivity.DownloadReceiver downloadReceiver;

    List<Double> amounts = new ArrayList<>();

    HashMap<Long,  ProgressBar> progressBars = new HashMap<>();

    @Override
    public Drawable getUncheckedIcon() {
        return getResources().getDrawable(R.drawable.summary1);
    }

    @Override
    public Drawable getCheckedIcon() {
        return getResources().getDrawable(R.drawable.horizontal);
    }

    /**
     * For every group-header section that auto-creates instances, brings its instances in line
     * with the entity ids the referenced field now yields. Stale views are removed, and one
     * instance is added per entity that has none. With group-by categories, one header per
     * distinct group id from groups_<section spec id> is kept too. With manual selection nothing
     * is added; stale views are still removed.
     */
    public void syncSectionGroups() {
        List<FormItem> sectionIds = FormItem.findGroupHeaders(database);

        for (FormItem groupSection : sectionIds) {
            SectionSpec2 sectionSpec = groupSection.getSectionSpec(this);

            if (!sectionSpec.isAutoCreateSectionInstance()) continue;

            FormItem groupIdAttribute = new FormItem();
            groupIdAttribute.setSectionSpecId(groupSection.getSectionSpecId());

            long referencedFormSpecId = getRecordKey(sectionSpec);
            long referencedFieldSpecId = getRecordId(sectionSpec);

            groupIdAttribute.setFieldSpecId(referencedFieldSpecId);
            groupIdAttribute.setType(14);
            List<Long> entityIds = EntityPickField.queryEntityIds(this, groupIdAttribute);

            if (!sectionSpec.hasGroupByCategories()) {
                removeStaleFieldViews(groupSection, entityIds);

                if (!sectionSpec.isManualSelection()) {
                    for (int groupIndex = 0; groupIndex < entityIds.size(); groupIndex++) {
                        long entityId = entityIds.get(groupIndex);
                        // Without categories an instance has no group and no parent view, so both
                        // are passed as null.
                        boolean sectionInstanceExists = FormItem.hasSectionLocalValue(database, groupSection.getSectionSpecId(), entityId);

                        if (!sectionInstanceExists) {
                            FormItem.addFormItem(this, groupSection.getSectionSpecId(), getRecordKey(sectionSpec), entityId, null, null, referencedFieldSpecId);
                        }
                    }
                }

                continue;
            }

            String groupIdColumn = sectionSpec.getGroupIdColumn();
            String groupNameColumn = sectionSpec.getGroupNameColumn();

            // Builds the query by concatenation: the column names come from the section spec, and
            // the ids are longs joined with commas, e.g. [5, 9] gives "_id IN (5,9)". An empty
            // list gives "IN ()", which SQLite accepts and which returns no rows.
            String entityQuery = "SELECT DISTINCT " + groupIdColumn + " AS group_ids, " + groupNameColumn + " AS group_names FROM groups_" + sectionSpec.getId()
                    + " WHERE _id IN (" + TextUtils.join(",", entityIds) + ")"
                    + " ORDER BY UPPER(group_names)";

            Cursor newEntityCursor = database.rawQuery(entityQuery, null);
            List<String> groupIds = new ArrayList<>();
            List<String> groupNames = new ArrayList<>();

            while (newEntityCursor.moveToNext()) {
                groupIds.add(newEntityCursor.getString(0));
                groupNames.add(newEntityCursor.getString(1));
            }

            newEntityCursor.close();

            List<FormItem> existingGroups = FormItem.findSectionHeadersBySpec(database, groupSection.getSectionSpecId());

            // Group headers whose group id is no longer among the current entities' groups are
            // deleted from the database, and their views are removed from the layout.
            for (FormItem existingGroup : existingGroups) {
                if (!groupIds.contains(existingGroup.getSectionGroupIds())) {
                    FormItem.deleteBySectionGroupViewId(database, existingGroup.getViewId());
                    View groupView = formContainer.findViewById(existingGroup.getViewId());
                    ((LinearLayout) groupView.getParent()).removeView(groupView);
                }
            }

            if (!sectionSpec.isManualSelection()) {
                // Re-read after the deletions so that only surviving headers count as existing.
                List<FormItem> remainingGroups = FormItem.findSectionHeadersBySpec(database, groupSection.getSectionSpecId());

                for (int groupIndex = 0; groupIndex < groupIds.size(); groupIndex++) {
                    boolean groupExists = false;

                    for (FormItem group : remainingGroups) {
                        if (TextUtils.equals(group.getSectionGroupIds(), groupIds.get(groupIndex))) {
                            groupExists = true;
                            break;
                        }
                    }

                    if (!groupExists) {
                        FormItem.createSectionGroupItem(this, sectionSpec, groupNames.get(groupIndex), groupIds.get(groupIndex), referencedFormSpecId, referencedFieldSpecId);
                    }
                }
            }
            // Instances are added only after the group headers exist, because each new instance
            // looks up its parent header's view id by section and group id.
            removeStaleFieldViews(groupSection, entityIds);

            if (!sectionSpec.isManualSelection()) {
                for (int groupIndex = 0; groupIndex < entityIds.size(); groupIndex++) {
                    long entityId = entityIds.get(groupIndex);

                    boolean sectionInstanceExists = FormItem.hasSectionLocalValue(database, groupSection.getSectionSpecId(), entityId);

                    if (!sectionInstanceExists) {
                        String groupId = groupIds.get(groupIndex);
                        int associatedParentViewId = FormItem.findViewIdBySectionAndGroupIds(database, groupSection.getSectionSpecId(), groupId);
                        FormItem.addFormItem(this, groupSection.getSectionSpecId(), getRecordKey(sectionSpec), entityId, groupId, associatedParentViewId, referencedFieldSpecId);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the network is up, sync is allowed and this form or its sections
     * still have pending media. In that case it also makes sure BackgroundFileTransferService
     * runs, enqueuing it when it isn't running. Both branches return true.
     */
    @Override
    public boolean isEditable() {
        FormFileDao formFileDao = FormFileDao.getInstance(getApplicationContext());
        SectionFileDao sectionFileDao = SectionFileDao.getInstance(getApplicationContext());

        boolean mediaSyncEnabled = AppUtils.isAutoSyncEnabled(getApplicationContext());

        boolean isFormEditable = AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.isAutoSyncEnabled(getApplicationContext(), false)
                && (formFileDao.hasPendingMedia(getApplicationContext(), localFormId, mediaSyncEnabled) || sectionFileDao.hasPending(getApplicationContext(), localFormId, mediaSyncEnabled));

        if (isFormEditable) {
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return true;
            } else {
                Intent backgroundFileTransferIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(getApplicationContext(), backgroundFileTransferIntent);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return hasWorkflowAccess;
    }

    @Override
    public boolean isSubmitting() {
        return formLoaded;
    }

    /**
     * After clearing, findRecord returns null until applyRecord fills the cache again.
     */
    @Override
    public void submit() {
        if (dataSourceCache != null) {
            dataSourceCache.clear();
        }
    }

    /**
     * These fields are static and shared by all instances. logBuilder must be set before this
     * call.
     */
    public void resetLog() {
        logBuilder.delete(0, logBuilder.length());
        pendingCount = 0;
        activeRequestCode = 0;
    }

    /**
     * An existing link between work and form is saved unchanged. A new one is created as a
     * follow-up and marked dirty. Without a current work item the screen just closes.
     */
    void saveAndClose() {
        if (currentWorkflow != null) {
            WorkAttachmentFormMappingDao workAttachmentFormMappingStore = WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
            WorkAttachmentsFormMappingDto workFormMapping = workAttachmentFormMappingStore.findByWorkAndForm(currentWorkflow.getLocalIdAlias(), localFormId);

            if (workFormMapping == null) {
                workFormMapping = new WorkAttachmentsFormMappingDto();
                workFormMapping.setLocalFormId(localFormId);
                workFormMapping.setLocalWorkId(currentWorkflow.getLocalIdAlias());
                workFormMapping.setFollowUpWork(true);
                workFormMapping.setDirty(true);
            }

            workAttachmentFormMappingStore.save(workFormMapping);
        }
        finish();
    }

    /**
     * Refreshes every item that has a dependency, whichever item changed. Type 2 items are
     * re-rendered as sections; all others reload their value.
     */
    private void renderControls(FormItem modifiedItem) {
        List<FormItem> dependentItems = FormItem.findItemsWithDependency(database);

        for (FormItem item : dependentItems) {
            if (item.getItemType() == 2) {
                SectionRenderer sectionRenderer = new SectionRenderer(this, this, formContainer, item);
                sectionRenderer.refresh();
            } else {
                InputHelper inputHelper = InputHelperFactory.create(this, this, item);
                inputHelper.loadValue();
            }
        }
    }

    /**
     * A missing intent or a missing action extra counts as not rejecting.
     */
    public static boolean isRejectionMode(Intent intent) {
        if (intent == null) {
            return false;
        }

        FormHost.FormAction action = (FormHost.FormAction) intent.getSerializableExtra("action_mode");

        if (action == null) {
            return false;
        }

        return action == FormHost.FormAction.FILL_WORK_ACTION_REJECTION_FORM;
    }

    /**
     * Only type 24 items trigger this. Every field named by customer filter criteria keyed on the
     * item's selector reloads its value.
     */
    private void renderLinkedGroups(FormItem referenceItem) {
        if (referenceItem.getType().intValue() != 24) {
            return;
        }

        CustomerFilteringCriteriaDao conditionStore = CustomerFilteringCriteriaDao.getInstance(getApplicationContext());
        List<CustomerFilterCondition> linkedGroupFilters = conditionStore.getCriteriasByFormAndExpression(referenceItem.getSelector(), formSpecId);

        for (CustomerFilterCondition linkedGroupFilter : linkedGroupFilters) {
            List<FormItem> linkedItems = FormItem.findFieldItemsBySpec(database, linkedGroupFilter.getFieldSpecId());

            for (FormItem linkedItem : linkedItems) {
                InputHelperFactory.create(this, this, linkedItem).loadValue();
            }
        }
    }

    /**
     * Only type 31 items trigger this. Every field named by employee conditions keyed on the
     * item's selector reloads its value.
     */
    private void renderDependentSections(FormItem referenceItem) {
        if (referenceItem.getType().intValue() != 31) {
            return;
        }

        FilteringCriteriaStore conditionStore = FilteringCriteriaStore.getInstance(getApplicationContext());
        List<EmployeeCondition> linkedSectionFilters = conditionStore.getCriteriaByFormAndReference(referenceItem.getSelector(), formSpecId);

        for (EmployeeCondition linkedSectionFilter : linkedSectionFilters) {
            List<FormItem> linkedItems = FormItem.findFieldItemsBySpec(database, linkedSectionFilter.getFieldSpecId());

            for (FormItem linkedItem : linkedItems) {
                InputHelperFactory.create(this, this, linkedItem).loadValue();
            }
        }
    }

    /**
     * Reloads every item that uses this item's selector as a background-colour selector or target.
     */
    private void renderChildren(FormItem dependentItem) {
        if (!dependentItem.hasDirectBackgroundColorCriteria()) {
            return;
        }
        List<FormItem> relatedItems = FormItem.findByBackgroundSelectorOrTarget(database, dependentItem.getSelector());

        for (FormItem relatedItem : relatedItems) {
            InputHelperFactory.create(this, this, relatedItem).loadValue();
        }
    }

    /**
     * localFormId 0 means a new form. localFormId is unboxed for the comparison, so it must not be
     * null here.
     */
    void saveAsDraft(DatabaseWrapper db) {
        Form currentForm = null;

        if (localFormId != 0) {
            currentForm = formStore.getFormForLocalId(localFormId);
        } else {
            currentForm = new Form();
        }

        currentForm.setDraft(true);
        currentForm.setCancelled(false);
        // The modification time is set to the creation time, not to the current time.
        currentForm.setModificationTime(currentForm.getCreationTime());
        currentForm.setForcePerformActivity(isForced);

        formStore.saveFormToDatabase(db, currentForm, false, null);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        saveForm();
        updateTabButtons();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // The keyboard is hidden from the focused view before switching, so it doesn't stay open
        // over the next tab.
        final View view = findViewById(R.id.formLinearLayout).findFocus();

        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        saveForm();
        updateTabButtons();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        saveForm();
        updateTabButtons();
    }

    @Override
    public void onResult(String selectedDate, CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean locationAvailable, boolean bufferTime, CurrentLocationCallback currentLocationCallback) {
    }

    @Override
    public void setViewEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
    }

    @Override
    public void bindTextView(TextView textView) {
        if (textView instanceof Button) {
            applyTextColorStates(textView);
            textView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            applyDisabledTextColorStates(textView);
        }
    }

    @Override
    public void addItem(FormItem item) {
        // A value of 1 always enables gallery picking. Any other value, or null, goes to the
        // branch below.
        Integer pickFromGallery = item.getFieldSpec(this).getMediaPickFromGallery();
        if (pickFromGallery != null && pickFromGallery == 1) {
            item.setCanPickFromGallery(true);
        } else {
            // An explicit 0 disables gallery picking; otherwise the stored preference decides
            boolean pickWithGallery = (pickFromGallery == null || pickFromGallery != 0) && preferences.getBoolean("pickFromGallary", true);
            item.setCanPickFromGallery(pickWithGallery);
        }
    }

    @Override
    public void bindEntry(FieldSpec fieldSpec, FormItem item, FormHost host) {
        if (host.hasChanges() && fieldSpec.getType().intValue() == 14
                && actionMode == FormHost.FormAction.FILL_FORM_FOR_ENTITIES
                && Long.valueOf(fieldSpec.getTypeExtra()) == getIntent().getLongExtra("entity_spec_id_for_form_fill_from_entities", 0)) {

            item.setLocalValue(String.valueOf(getIntent().getLongExtra("entity_id_for_form_fill_from_entities", 0)));
        }
    }

    /**
     * A fieldSpecId that was never registered is ignored. A registered bar gets the progress, and
     * the download and delete buttons next to it are hidden. When the key maps to null, only a
     * type 33 item hides the first such buttons found anywhere in the form.
     */
    public void updateDownloadProgress(Long fieldSpecId, int progress) {
        ProgressBar progressBar = progressBars.get(fieldSpecId);

        if (progressBars.containsKey(fieldSpecId)) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
                LinearLayout parentLayout = (LinearLayout) progressBar.getParent();

                if (parentLayout == null) {
                    return;
                }

                View downloadButton = parentLayout.findViewWithTag("download_button");
                if (downloadButton != null) {
                    downloadButton.setVisibility(View.GONE);
                }

                View deleteButton = parentLayout.findViewWithTag("delete_button");
                if (deleteButton == null) {
                    return;
                }
                deleteButton.setVisibility(View.GONE);
            } else {
                FormItem formItem = FormItem.findByFieldSpecId(fieldSpecId, database);
                if (formItem.getType() == null || formItem.getType().intValue() != 33) {
                    return;
                }

                View downloadButton = formContainer.findViewWithTag("download_button");
                if (downloadButton != null && downloadButton.getTag() != null && downloadButton.getTag().toString().equalsIgnoreCase("download_button")) {
                    downloadButton.setVisibility(View.GONE);
                }

                View deleteButton = formContainer.findViewWithTag("delete_button");
                if (deleteButton == null) {
                    return;
                }
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        public final String tag;

        public DownloadProgressReceiver() {
            tag = "DownloadProgReceiver";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_progress" broadcasts carrying "percentage" are handled. A missing
            // fieldSpecId reads as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Each call returns a new full-width separator whose height is field_separator_height.
     */
    @Override
    public View getRootView() {
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        View separator = new View(this);

        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.field_separator_height);
        separator.setBackgroundResource(R.color.separatorBackground);
        layoutParam.height = separatorHeight;
        separator.setLayoutParams(layoutParam);

        return separator;
    }

    @Override
    public FieldSpec loadEntry(long fieldId) {
        if (activityCache == null) return null;
        return activityCache.get(fieldId);
    }

    @Override
    public long getRecordId(SectionSpec2 sectionSpec) {
        FieldSpecStore2 fieldSpecStore = FieldSpecStore2.getInstance(getApplicationContext());
        long formSpecId = sectionSpec.getId();
        String extra = sectionSpec.getAutoCreateFieldTypeExtra();

        return fieldSpecStore.findIdByTypeAndExtra(formSpecId, 14, extra);
    }

    /**
     * The auto-create field type extra must be a decimal number, e.g. "42" gives 42. Null or other
     * text throws NumberFormatException.
     */
    @Override
    public long getRecordKey(SectionSpec2 sectionSpec) {
        String extra = sectionSpec.getAutoCreateFieldTypeExtra();

        return Long.parseLong(extra);
    }

    @Override
    public SectionSpec2 findRecord(long formSpecId) {
        if (dataSourceCache == null) return null;
        return dataSourceCache.get(formSpecId);
    }

    /**
     * Makes sure each page item has a vertical layout whose id is the page's view id. A later call
     * finds that layout and reuses it instead of adding another one.
     */
    @Override
    public void clear2() {
        List<FormItem> pageItems = FormItem.findPageItems(database);

        for (FormItem pageItem : pageItems) {
            LinearLayout layout = (LinearLayout) formContainer.findViewById(pageItem.getViewId());

            if (layout == null) {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setId(pageItem.getViewId());
                pageItem.applyTags(layout, "page");

                // setShowDividers and setDividerDrawable exist only from API 11 (Honeycomb), so
                // older devices get no dividers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    layout.setDividerDrawable(getErrorIcon());
                }

                formContainer.addView(layout);
            }

            addFieldViews(pageItem, layout);

            // With several pages, only the page matching the selected tab's position stays
            // visible; a single page is left as it is. This needs a selected tab whose tag is a
            // FormTab.
            if (pageItems.size() > 1) {
                TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                TabLayout.Tab selectedTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                FormTab tabInfo = (FormTab) selectedTab.getTag();
                layout.setVisibility(pageItem.getPageId() == tabInfo.getPosition() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void setEntryValue(long fieldId, FieldSpec value) {
        if (activityCache == null) {
            activityCache = new ConcurrentHashMap<Long, FieldSpec>();
        }
        activityCache.put(fieldId, value);
    }

    @Override
    public SectionFieldSpec loadOption(long formSpecId) {
        if (entitiesById == null) return null;
        return this.entitiesById.get(formSpecId);
    }

    @Override
    public void applyOption(long formSpecId, SectionFieldSpec option) {
        if (entitiesById == null) {
            entitiesById = new ConcurrentHashMap<Long, SectionFieldSpec>();
        }
        entitiesById.put(formSpecId, option);
    }

    @Override
    public void applyRecord(long formSpecId, SectionSpec2 sectionSpec) {
        if (dataSourceCache == null) {
            dataSourceCache = new ConcurrentHashMap<Long, SectionSpec2>();
        }

        dataSourceCache.put(formSpecId, sectionSpec);
    }

    @Override
    public void putValue(long formSpecId, String dataSource, Object value) {
        if (cachedValues == null) {
            cachedValues = new ConcurrentHashMap<String, Object>();
        }

        // put and get build the key the same way, so they match, e.g. 12 and "rates" give
        // "12_rates". A null value makes ConcurrentHashMap throw NullPointerException.
        String key = String.format("%d_%s", formSpecId, dataSource);
        cachedValues.put(key, value);
    }

    @Override
    public Object getFieldValue(long formSpecId, String dataSource) {
        if (cachedValues == null) return null;
        String key = String.format("%d_%s", formSpecId, dataSource);
        return cachedValues.get(key);
    }

    /**
     * Returns the distinct group ids of the entities chosen in this form's saved section
     * instances. The list is empty when there is no local form id or no instance has a value.
     */
    public List<String> getGroupIds(SectionSpec2 sectionSpec) {
        List<String> groupIds = new ArrayList<>();

        if (localFormId == null) return groupIds;

        String groupIdColumn = sectionSpec.getGroupIdColumn();
        long formSpecId = sectionSpec.getId();

        FieldSpecStore2 fieldSpecStore = FieldSpecStore2.getInstance(getApplicationContext());
        String extra = sectionSpec.getAutoCreateFieldTypeExtra();
        long autoPopulateFormSpecId = fieldSpecStore.findIdByTypeAndExtra(formSpecId, 14, extra);

        SectionFieldDao sectionFieldStore = SectionFieldDao.getInstance(getApplicationContext());
        List<Integer> instanceIds = sectionFieldStore.getInstanceIds(localFormId, formSpecId);
        List<String> entityIds = new ArrayList<>();

        for (int instanceId : instanceIds) {
            ChoiceItem item = sectionFieldStore.findFieldInstance(localFormId, autoPopulateFormSpecId, instanceId);

            if (item != null && !TextUtils.isEmpty(item.getValue())) {
                entityIds.add(item.getValue());
            }
        }

        if (entityIds.size() > 0) {
            // One "?" per id, e.g. three ids give "?,?,?", so the ids are bound as arguments. The
            // query is skipped when no instance holds a value.
            String placeholders = TextUtils.join(",", Collections.nCopies(entityIds.size(), "?"));
            String query = "SELECT DISTINCT " + groupIdColumn + " AS group_ids" + " FROM " + "groups_" + sectionSpec.getId() + " WHERE _id IN (" + placeholders + ")";

            Cursor cursor = database.rawQuery(query, entityIds.toArray(new String[0]));

            while (cursor.moveToNext()) {
                groupIds.add(cursor.getString(0));
            }

            cursor.close();
        }

        return groupIds;
    }

    /**
     * Runs each field's change handling, skipping fields without a view. When a field's handling
     * reports a visibility change, the full refresh cascade follows for that field.
     */
    @Override
    public void clearAll() {
        List<FormItem> allItems = FormItem.findFieldItems(database);

        for (FormItem item : allItems) {
            InputHelper helper = InputHelperFactory.create(this, this, item);
            View view = getItemView(item);

            if (view == null) continue;
            boolean controlVisibilityChanged = helper.handleChange(view);

            if (controlVisibilityChanged) {
                refreshSection(item);
            }
        }
    }

    @Override
    public boolean validate(String dataSource) {
        return false;
    }

    @Override
    public void showDialog(Dialog dialog) {
        if (openDialogs == null) {
            openDialogs = new ArrayList<>();
        }

        openDialogs.add(dialog);
    }

    @Override
    public void dismissDialog(Dialog dialog) {
        if (openDialogs == null) return;
        openDialogs.remove(dialog);
    }

    /**
     * For a field that feeds remote data, refetches every active source whose headers or params
     * name it. A source with no section spec id (<= 0) is fetched once; otherwise it is fetched
     * once per instance of that section.
     */
    @Override
    public void hideItem(FormItem item) {
        if (!item.affectsRemoteFields()) return;

        List<FormSpecDataSource> specs = DataSourceFormSpecDao.getInstance(getApplicationContext()).getActiveFormSpecs(formKey);
        FieldSpec spec = item.getFieldSpec(this);
        String uniqueId = spec.getUniqueId();

        for (FormSpecDataSource reference : specs) {
            List<DataSourceRequestHeader> headers = DataSourceHeaderDao.getInstance(getApplicationContext())
                    .findHeaders(reference.getId(), uniqueId);

            List<DataSourceRequestParam> params = DataSourceRequestParamsDao.getInstance(getApplicationContext())
                    .getRequestParams(reference.getId(), uniqueId);

            if (headers.isEmpty() && params.isEmpty()) {
                continue;
            }

            if (reference.getSectionSpecId() <= 0) {
                fetchRemoteDataAsync(reference, null);
            } else {
                List<FormItem> sections = FormItem.findBySectionSpecSorted(database, reference.getSectionSpecId(), false);

                for (FormItem s : sections) {
                    fetchRemoteDataAsync(reference, s.getSectionInstanceId());
                }
            }
        }
    }

    /**
     * Sets whether this field feeds a remote data source. It becomes true as soon as any active
     * source of this form has a header or request param naming the field's unique id. It becomes
     * false when the form spec isn't referenced or the active list is null. If no source matches,
     * the flag keeps its previous value.
     */
    @Override
    public void removeItem(FormItem item) {
        if (formSpecStore.isReferenced(formSpecId)) {
            DataSourceFormSpecDao formSpecDao = DataSourceFormSpecDao.getInstance(getApplicationContext());
            List<FormSpecDataSource> activeReferences = formSpecDao.getActiveFormSpecs(formKey);

            if (activeReferences == null) {
                item.setAffectsRemoteFields(false);
                return;
            }

            FieldSpec spec = item.getFieldSpec(this);
            String uniqueId = spec.getUniqueId();

            DataSourceHeaderDao headerDao = DataSourceHeaderDao.getInstance(getApplicationContext());
            DataSourceRequestParamsDao paramsDao = DataSourceRequestParamsDao.getInstance(getApplicationContext());

            for (FormSpecDataSource reference : activeReferences) {
                List<DataSourceRequestHeader> headers = headerDao.findHeaders(reference.getId(), uniqueId);

                if (headers.size() > 0) {
                    item.setAffectsRemoteFields(true);
                    return;
                }

                List<DataSourceRequestParam> parameters = paramsDao.getRequestParams(reference.getId(), uniqueId);

                if (parameters.size() > 0) {
                    item.setAffectsRemoteFields(true);
                    return;
                }
            }
        } else {
            item.setAffectsRemoteFields(false);
        }
    }

    @Override
    public void showMessage(String message) {
        formTitle = message;
    }

    /**
     * The record for this form must already exist, because a null record throws. Sync state 0 and
     * the dirty flag are set before requesting sync, then the screen closes.
     */
    void submitRejection(String remarks) {
        WorkFlowStatusDao workflowLevelTracker = WorkFlowStatusDao.getInstance(getApplicationContext());
        ApprovalRecord record = workflowLevelTracker.getByLocalFormId(localFormId);

        record.setStatus(Long.valueOf(-1L));
        record.setMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        record.setSyncState(Long.valueOf(0L));
        record.setDirty(true);
        record.setRemarks(remarks);
        workflowLevelTracker.save(record, null);

        AppUtils.triggerSync(getApplicationContext());

        finish();
    }

    public void reloadFromIntent() {
        Intent intent = getIntent();
        relaunchForEdit(intent);
    }

    /**
     * Order of the cascade after a field changes: related forms, dependent controls, linked
     * groups, dependent sections, background-colour targets, and remote data last.
     */
    public void refreshSection(FormItem item) {
        updateRelatedForms(item);
        renderControls(item);
        renderLinkedGroups(item);
        renderDependentSections(item);
        renderChildren(item);
        hideItem(item);
    }

    /**
     * Status 1 approves, -1 rejects, 2 resubmits and 3 escalates; any other status does nothing.
     * Touches outside don't close the dialog; only the buttons do.
     */
    void showRemarksDialog(final long status, final boolean fromWorkflowCreation) {
        final EditText remarksInput = new EditText(this);
        AppUtils.applyEditTextStyle(remarksInput, getApplicationContext());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Remarks")
                .setMessage(R.string.workflow_remarks_label)
                .setView(remarksInput)
                .setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String remarks = remarksInput.getText().toString();

                        if (status == 1L) {
                            submitApproval(remarks);
                        } else if (status == -1L) {
                            submitRejection(remarks);
                        } else if (status == 2L) {
                            submitResubmission(remarks, fromWorkflowCreation);
                        } else if (status == 3L) {
                            submitEscalation(remarks);
                        }
                    }
                }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    void submitResubmission(String remarks, boolean fromWorkflowCreation) {
        WorkFlowStatusDao workflowLevelTracker = WorkFlowStatusDao.getInstance(getApplicationContext());
        ApprovalRecord record = workflowLevelTracker.getByLocalFormId(localFormId);

        record.setStatus(Long.valueOf(2L));
        record.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        record.setSyncState(Long.valueOf(0L));
        record.setDirty(true);
        record.setRemarks(remarks);
        workflowLevelTracker.save(record, null);

        AppUtils.triggerSync(getApplicationContext());

        // When coming from workflow creation, the screen is relaunched with the same intent so it
        // reloads with the new status.
        if (fromWorkflowCreation) {
            // Restart this screen with the same intent
            Intent i = getIntent();
            finish();
            startActivity(i);
        } else {
            finish();
        }
    }

    void submitApproval(String remarks) {
        WorkFlowStatusDao workflowLevelTracker = WorkFlowStatusDao.getInstance(getApplicationContext());
        ApprovalRecord record = workflowLevelTracker.getByLocalFormId(localFormId);

        record.setStatus(Long.valueOf(1L));
        record.setMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        record.setSyncState(Long.valueOf(0L));
        record.setDirty(true);
        record.setRemarks(remarks);
        workflowLevelTracker.save(record, null);

        AppUtils.triggerSync(getApplicationContext());

        finish();
    }
}
