package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.JobFormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.PageSpecDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillFieldMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        android.view.View.OnClickListener, android.view.View.OnFocusChangeListener {

    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    FormDao recordRepository;
    boolean captureLocationInUpdate;
    private boolean detailsLoading;
    private boolean dataChanged;
    private boolean cameraCaptureInProgress;
    private ArrayList<ViewField> currentFields;
    private Handler uiHandler;
    private Context context;
    private FormDao workflowRepository;
    private long localFormId;
    private boolean cameFromJobStages;
    private boolean cameFromJobWorks;
    private int jobStateId;
    private long actionSpecId;
    private boolean hasFieldMappings;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean allowMultiPick;
    private ArrayList<JobFormAutoFillFieldMappingSpecDto> checklistChoices = null;
    private JobFormAutoFillSpecDao checklistStore;
    private JobFormAutoFillFieldMappingDao checklistItemStore;
    private FieldSpecStore attributeRepository;
    private FormSpecDao keyRepository;
    private VisibilityCriteriaDao calculator;
    private ListFilterDao assignmentRepository;
    private PageSpecDao attachmentStore;
    private SectionFileDao attachmentStore2;
    private FormAutoFillSpecDao attachmentStateStore;
    private WorkFormAutoFillFieldMappingDao attachmentItemStore;
    private FormFileDao attachmentDeleter;
    private long formId;
    private String formLabel;
    private WorkSpecDao cacheRepository;
    private boolean editMode;
    boolean busy = false;
    private List<FieldSpec> effortItems;
    private SectionFieldDao sectionFieldDao;
    private List<SectionSpec2> effortRows;
    private List<FormTab> formTabs;
    private long formSpecId;
    private ArrayList<ViewField> fieldList;
    private boolean canEditBeforeSave;
    private boolean canEditAfterSave;
    private ArrayList<WorkFormAutoFillFieldMappingSpec> allowedOptions = null;
    boolean autoSave = true;
    private View activeEditView;
    private TabLayout tabLayout;
    private String lastSearchText;
    Context context2;

    LinearLayout.LayoutParams fieldLayoutParams;

    class LoadRecordTask extends AsyncTask<Void, Void, Void> {

        Bundle bundle;

        public LoadRecordTask(Bundle bundle) {
            this.bundle = bundle;
        }


        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {
            // A localFormId of 0 means no local form exists yet. A temporary, dirty, unsubmitted
            // form is saved here, and its generated id replaces 0 for the rest of the load.
            if (localFormId == 0) {
                // No local form yet: create a fresh one for the latest form spec
                editMode = true;
                // The latest spec id is used only when the lookup returns one. Otherwise the
                // formSpecId already set is kept.
                Long id = keyRepository.getLatestFormSpecId(formSpecId);

                if (id != null) {
                    formSpecId = id;
                }

                Form workflow = new Form();
                workflow.setFormSpecId(formSpecId);
                workflow.setDirty(true);
                workflow.setDeleted((Boolean) null);
                workflow.setTemporary(true);
                workflow.setSubmitted(false);
                workflow.setLocalCreationTime(new Date());
                // The id is read from the Form after save, so save must run before localFormId is
                // assigned.
                workflowRepository.save(workflow, false, null);

                localFormId = workflow.getId();
            } else {
                final Form workflow = workflowRepository.getForm(localFormId);

                final String message = formLabel + " cannot be viewed/modified, as it no longer exists locally.";

                if (workflow == null) {
                    // doInBackground runs off the main thread, so the toast is posted to
                    // uiHandler. The Thread object is only used as the Runnable that gets posted.
                    uiHandler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }));

                    finish();
                }
            }

            // These use formSpecId after it may have been replaced by the latest spec id above, so
            // they describe the same spec the new form was saved with.
            canEditAfterSave = calculator.hasCriteria(formSpecId);
            canEditBeforeSave = assignmentRepository.hasFilters(formSpecId);

            effortItems = attributeRepository.getFieldSpecs(formSpecId, false, true);
            effortRows = new ArrayList<SectionSpec2>();

            formTabs = attachmentStore.getPageSpecs(formSpecId);

            // This list is built only when it is still null, so a list that already exists is not
            // rebuilt and keeps its entries.
            if (fieldList == null) {
                fieldList = buildViewFields(effortItems);
            }

            String uniqueSearchFormId = keyRepository.getUniqueId(formSpecId);

            JobFormAutoFillSpecDto checklistSpec= checklistStore.getSpec(uniqueSearchFormId, jobStateId);

            // Checklist mappings apply only when opened from job stages and the spec exists and is
            // enabled. hasFieldMappings is set only for a non-empty mapping list.
            if (cameFromJobStages && checklistSpec != null && checklistSpec.isEnabled()) {
                hasFieldMappingCriteriaEnabled = true;
                checklistChoices= checklistItemStore.getMappings(checklistSpec.getId());
                if (checklistChoices != null && checklistChoices.size() > 0) {
                    hasFieldMappings = true;
                }
            }

            else{
                hasFieldMappingCriteriaEnabled = false;
            }

            if (cameFromJobWorks) {
                WorkFormAutoFillSpec allowedOptionsSpec= attachmentStateStore.getSpec(uniqueSearchFormId, actionSpecId);
                if(allowedOptionsSpec != null && allowedOptionsSpec.isEnabled()){
                    allowedOptions= attachmentItemStore.getMappings(allowedOptionsSpec.getId());
                    // allowMultiPick is true only for an enabled spec with at least one mapping.
                    // Every branch assigns it, so it never carries over from an earlier load.
                    allowMultiPick= allowedOptions != null && allowedOptions.size() > 0;
                } else {
                    allowMultiPick = false;
                }
            } else {
                allowMultiPick = false;
            }

            // This list is built from the same effortItems as fieldList, but as a separate list,
            // and also only when it is still null.
            if (currentFields == null) {
                currentFields = buildViewFields(effortItems);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActionBar actionBar = getSupportActionBar();

            lastSearchText = cacheRepository.getName(formId);

            AppUtils.styleActionBar(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(lastSearchText);

            if (workflowRepository.getSubtitle(localFormId) != null) {
                actionBar.setSubtitle(workflowRepository.getSubtitle(localFormId).toString());
            }

            if (getIntent() != null) {
                // This writes the new id back as "_id", so later reads of the intent see the
                // created form rather than 0.
                getIntent().putExtra("_id", localFormId);

                supportInvalidateOptionsMenu();
            }


            // Tabs are shown only when the form has more than one page. A single-page form hides
            // the tab bar.
            if (formTabs.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);

                for (FormTab tab : formTabs) {
                    final TabLayout.Tab t = tabLayout.newTab();
                    t.setTag(tab);
                    t.setText(tab.getName());
                    tabLayout.addTab(t);
                }

                // The listener is attached after the tabs are added, so selecting the first tab
                // while adding them does not call onTabSelected.
                tabLayout.setOnTabSelectedListener(AdvancedWorkSearchActivity.this);

                Toolbar tb = (Toolbar) findViewById(in.dorsanex.effortaeoncredit.R.id.toolbar);
                AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) tb.getLayoutParams();
                // With SCROLL and ENTER_ALWAYS, the toolbar scrolls away with the tabbed content
                // and comes back on any upward scroll.
                p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                tb.setLayoutParams(p);

                populateForm(false, true, RefreshSource.FromNormal, false);
            } else {
                populateForm(false, true, RefreshSource.FromNormal, false);

                tabLayout.setVisibility(View.GONE);

                Toolbar tb = (Toolbar) findViewById(in.dorsanex.effortaeoncredit.R.id.toolbar);
                AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) tb.getLayoutParams();
                // Without SCROLL the toolbar does not scroll off, so on a single page it stays in
                // place.
                p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                tb.setLayoutParams(p);
            }

            if (!editMode) {
                clear2();
            }

            // The form was saved dirty when it was created. Clearing the flag after populating
            // means that just opening the form does not mark it as changed.
            workflowRepository.updateDirtyFlag(localFormId, false);

            // detailsLoading is cleared before the menu is invalidated, so the menu is rebuilt for
            // the loaded state.
            detailsLoading = false;

            supportInvalidateOptionsMenu();

            dismissConfirmDialog();

            startLoadingTasks();
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Text changes made while a camera capture is in progress do not trigger
            // syncDependentValues.
            if (!cameraCaptureInProgress) {
                syncDependentValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // Refreshes the form every second while file uploads for this form are still pending.
    private class BackgroundSyncThread extends Thread {
        @Override
        public void run() {
            // Each pass refreshes the form, stops once no uploads are pending, and otherwise waits
            // one second. An interrupt ends the loop with one last refresh.
            while (true) {
                // This catches an interrupt that arrived while the thread was not sleeping.
                if (isInterrupted()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            populateForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    break;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        populateForm(false, true, RefreshSource.FromNormal, false);

                    }
                });

                // Connectivity is sampled once per pass and the same value is passed to both
                // pending checks.
                boolean connectedToInternet = AppUtils.isNetworkAvailable(getApplicationContext());

                // The loop ends only when neither attachment store has an upload pending for this
                // form.
                if (!attachmentDeleter.isUploadPending(getApplicationContext(), localFormId,
                        connectedToInternet)
                        && !attachmentStore2.isUploadPending(getApplicationContext(),
                        localFormId, connectedToInternet)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            populateForm(false, true, RefreshSource.FromNormal, false);

                        }
                    });
                    break;
                }

                try {
                    sleep(1000);
                } catch (InterruptedException exception) {
                    // An interrupt during sleep clears the interrupted flag, so this refresh and
                    // break are needed here as well.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            populateForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    break;
                }
            }
        }
    }
}
