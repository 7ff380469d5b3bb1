package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobFormMappingDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {

    Context context2;
    private EntityStore entityRepository;
    private FieldValueSpecStore3 fieldFormatter;
    private SectionFileDao attachmentStore2;
    private SectionFieldDao sectionFieldDao;
    private FormDao formRepository;
    private WorkSpecDao cacheRepository;
    private FormSpecDao keyRepository;
    private CustomerRepository customerRepository;
    WorkFlowStatusDao workFlowStatusRepository;
    private SettingsCache preferenceStore;
    private WorkAttachmentFormMappingDao employeeStore;
    private FormFileDao attachmentDeleter;
    private JobFormMappingDao jobFormMappingDao;
    private BackgroundSyncThread backgroundTask;
    private long localFormId;
    private long formId;
    private boolean editMode;
    private Button previousButton;
    private Button refreshButton;
    private Button clearButton;
    AlertDialog alertDialog;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams labelLayoutParams;

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    boolean busy = false;
    boolean autoSave = true;
    long lastRefreshTime = 0L;
    private ArrayList<ViewField> currentFields;
    private View activeEditView;
    private ViewField pendingField;
    private TabLayout tabLayout;
    private List<FormTab> formTabs;

    private IndexedDatePickerDialog commonHelper;

    private boolean processingOnlineForm;

    private int activeSectionId = -1;

    // Recomputes dependent values on every keystroke, except while populateForm is filling views.
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!cameraCaptureInProgress) {
                syncDependentValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    int currentSectionIndex = 0;
    int currentRowIndex = 0;
    private SimpleDateFormat dateFormat2;

    // Ids stored as a field's sub-view id to remember which attachment button held focus.
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private boolean cameraCaptureInProgress;

    SaveTiming saveTiming;
    boolean captureLocationInUpdate;

    // Builds the search form into formLinearLayout, or refreshes it in place. With alertCardView
    // true each field's existing layout is reused and only the bind/update calls run. No controls
    // are created and nothing is re-added, so the views must already exist. With clearFields true
    // the container is emptied first and default fields are recomputed. In editMode editable
    // controls are built; otherwise only fields that have a value are shown, read-only.
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void populateForm(boolean alertCardView, boolean clearFields, RefreshSource refreshSource, boolean updateHiddenFiedlsValue) {
        // Stays true while views are being filled so SearchTextWatcher does not run
        // syncDependentValues for every programmatic setText. It is cleared just before the final
        // sync below.
        cameraCaptureInProgress = true;
        currentSectionIndex = 0;
        currentRowIndex = 0;
        if (autoSave) {
            lastRefreshTime = System.currentTimeMillis();
        }
        if (editMode) {
            if (clearFields) {
                // Default values are recomputed for top-level fields and for every field in every
                // instance row of a section, before any view is built.
                for (ViewField viewField : currentFields) {
                    if (viewField instanceof SectionViewField) {

                        SectionViewField syncField = (SectionViewField) viewField;
                        for (int i : syncField.getInstanceFieldsMap().keySet()) {
                            List<SectionViewField> fields = syncField.getInstanceFieldsMap().get(i);
                            for (SectionViewField sectionViewField : fields) {
                                if (sectionViewField.getDefaultField()) {
                                    refreshDependentValues(sectionViewField);
                                }
                            }
                        }

                    } else {
                        if (viewField.getDefaultField()) {
                            refreshDependentValues(viewField);
                        }
                    }
                }
            }
            syncDependentValues(updateHiddenFiedlsValue);
            refreshButton.setVisibility(View.GONE);
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.formLinearLayout);
        if (clearFields) {
            linearLayout.removeAllViews();
        }

        for (ViewField viewField : currentFields) {
            long start = System.currentTimeMillis();
            if (viewField.getLabelView() != null && viewField.getLabelView().
                    intValue() == 0) {
                viewField.setItEnabledByCriteria(true);
            }
            // A field with getVisible() == 0 gets no view but still counts as visible, so optional
            // rules that depend on it are still evaluated.
            if (viewField.getVisible() != null && viewField.getVisible().intValue() == 0) {
                viewField.setItVisibleByCriteria(true);
            } else {
                if (viewField.getSearchableField() != null && viewField.getSearchableField()) {
                    // With tabs showing, fields that are not on the selected tab are skipped.
                    // Their visible-by-criteria state keeps whatever it was before. The tab's tag
                    // must be a FormTab.
                    if (tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
                        FormTab formTab = (FormTab) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
                        if (!AppUtils.isPageOnTab(viewField.getPageId(), formTab.getTitle())) {
                            continue;
                        }
                    }
                    MediaAttachment attachment = null;
                    String searchValue = null;
                    // Section fields have no single formatted value, and both branches below skip
                    // them.
                    if (!(viewField instanceof SectionViewField)) {
                        searchValue = formatFieldValue(viewField);
                    }
                    if (editMode) {
                        if (viewField instanceof SectionViewField) {
                            continue;
                        }
                        List<FieldRule> visibilityCriterias = null;
                        if (viewField.isVisibilityDependsOnOtherFields()) {
                            visibilityCriterias = viewField.getVisibilityCriterias();
                        }
                        LinearLayout layout;
                        // On a refresh the field's current layout is reused; otherwise a fresh
                        // vertical layout is created and later added to the container.
                        if (alertCardView) {
                            layout = (LinearLayout) viewField.getLayout();
                        } else {
                            layout = new LinearLayout(this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                        }
                        viewField.setLayout(layout);

                        // When refreshing existing views, only fields whose state may change are updated
                        if (alertCardView && (viewField.getVisibleForCreation() != null ? !viewField.getVisibleForCreation() : true)
                                && !viewField.isVisibilityDependsOnOtherFields()
                                && !(viewField.getType() == 14 && viewField.isFilteringDependsOnOtherFields())
                                && !((viewField.getType() == 12 || viewField.getType() == 13
                                        || viewField.getType() == 17) && pendingField != null && pendingField.equals(viewField))
                                && viewField.getType() != 7) {
                            continue;
                        }

                        int action;
                        if (viewField.isVisibilityDependsOnOtherFields() && visibilityCriterias != null && !visibilityCriterias.isEmpty()) {
                            // Operator 0 combines the rules with OR, any other operator with AND
                            boolean criteriaMet = visibilityCriterias.get(0).getOperator().intValue() != 0;
                            // A rule is skipped when its parent field cannot be found, or when it
                            // is optional and its parent is hidden. A skipped rule leaves
                            // criteriaMet at its seed, so if every rule is skipped an AND chain
                            // still applies the action and an OR chain does not. Mixed operators
                            // fold left to right with no precedence. For example, with the seed
                            // true, (true AND) then (false OR) gives true.
                            for (FieldRule fieldRule : visibilityCriterias) {
                                ViewField parentField = findFieldByLabel(fieldRule.getFieldLabel(), null);
                                if (parentField != null && (!fieldRule.isOptional() || parentField.isItVisibleByCriteria())) {
                                    boolean result = AppUtils.isRuleSatisfied(parentField, fieldRule);
                                    if (fieldRule.getOperator().intValue() == 0) {
                                        criteriaMet = criteriaMet || result;
                                    } else {
                                        criteriaMet = criteriaMet && result;
                                    }
                                }
                            }
                            // The action always comes from the first rule. When the criteria fail,
                            // action 0 means shown and enabled.
                            if (criteriaMet) {
                                action = visibilityCriterias.get(0).getAction();
                            } else {
                                action = 0;
                            }
                            // Action 1 hides the field and wipes its value and any attachment
                            // metadata. searchValue is set to empty so the bind call below shows
                            // nothing.
                            if (action == 1) {
                                viewField.setRemoteValue(null);
                                viewField.setLocalValue(null);
                                MediaAttachment mediaAttachment = viewField.getFile();
                                if (mediaAttachment != null) {
                                    mediaAttachment.setLabel(null);
                                    mediaAttachment.setUrl(null);
                                    mediaAttachment.setMediaId(null);
                                    mediaAttachment.setFilePath(null);
                                }
                                searchValue = "";
                                viewField.setLocalValue(null);
                                viewField.setRemoteValue(null);
                                layout.setVisibility(View.GONE);
                                viewField.setItVisibleByCriteria(false);
                            } else {
                                layout.setVisibility(View.VISIBLE);
                                viewField.setItVisibleByCriteria(true);
                            }
                            // Action 2 disables the field; every other action, including 1, leaves
                            // it enabled.
                            if (action == 2) {
                                viewField.setItEnabledByCriteria(false);
                            } else {
                                viewField.setItEnabledByCriteria(true);
                            }

                        } else {
                            // Fields without visibility rules are always shown and enabled.
                            viewField.setItVisibleByCriteria(true);
                            viewField.setItEnabledByCriteria(true);
                            layout.setVisibility(View.VISIBLE);
                            action = 0;
                        }

                        // The listed types get no separate label here. Labels are added only on a
                        // first build, never on a refresh.
                        if (!alertCardView && viewField.getType() != 10 && viewField.getType() != 9
                                && viewField.getType() != 1 && viewField.getType() != 28
                                && viewField.getType() != 2 && viewField.getType() != 16
                                && viewField.getType() != 8) {
                            addLabelView(this, viewField, layout, true);
                        }
                        // add* calls create controls only on a first build. The bind/update call
                        // runs on every pass so the current action and value reach reused views
                        // too.
                        switch (viewField.getType()) {
                            case 3:
                                if (!alertCardView) {
                                    addDatePickerButton(viewField, layout);
                                }
                                setPickDateButton(viewField, action, searchValue);
                                break;
                            case 4:
                                if (!alertCardView) {
                                    addTimePickerButton(viewField, layout);
                                }
                                setPickTimeButton(viewField, action, searchValue);
                                break;
                            case 5:
                                if (!alertCardView) {
                                    addOptionSpinner(viewField, layout);
                                }
                                bindSpinnerField(viewField, action, searchValue, 1);
                                break;
                            case 6:
                                if (!alertCardView) {
                                    addMultiSelectButton(viewField, layout, 1);
                                }
                                updatePickButton2(viewField, action, searchValue);
                                break;
                            case 7:
                                if (!alertCardView) {
                                    addCustomerPicker(viewField, layout);
                                }
                                bindCustomerButton(viewField, action, searchValue);
                                break;
                            case 11:
                                if (!alertCardView) {
                                    addEmployeePicker(viewField, layout);
                                }
                                bindButton2(viewField, action, searchValue);
                                break;
                            case 12:
                                if (!alertCardView) {
                                    addImageControls(viewField, layout);
                                }
                                updateButtonStates(viewField, action);
                                break;
                            case 13:
                                if (!alertCardView) {
                                    addImageOrSignatureControls(viewField, layout);
                                }
                                updateButtonStates2(viewField, action);
                                break;
                            case 14:
                                if (!alertCardView) {
                                    addEntityPickButton(viewField, layout, 1, activeSectionId);
                                }
                                bindButton(viewField, action, searchValue, 1, activeSectionId);
                                break;
                            case 15:
                                if (!alertCardView) {
                                    addReassignButton(viewField, layout);
                                }
                                updatePickButton(viewField, action, searchValue);
                                break;
                            case 17:
                                if (!alertCardView) {
                                    addMultiListPicker(viewField, layout);
                                }
                                bindSelectedItemsList(viewField, action, searchValue);
                                break;
                            case 18:
                                if (!alertCardView) {
                                    addLocationPicker(viewField, layout);
                                }
                                updateLocationField(viewField, action, searchValue);
                                break;
                            case 19:
                                if (!alertCardView) {
                                    addDateTimePickerButtons(viewField, layout);
                                }
                                updateDateTimeButtons(viewField, action, searchValue);
                                break;
                            case 20:
                                if (!alertCardView) {
                                    addDropdownSpinner(viewField, layout);
                                }
                                bindCountrySpinner(viewField, action, searchValue, 1);
                                break;
                            case 24:
                                if (!alertCardView) {
                                    addChoiceSpinner(viewField, layout);
                                }
                                bindSpinner(viewField, action, searchValue, 1);
                                break;
                            case 25:
                                if (!alertCardView) {
                                    addFormPicker(viewField, layout);
                                }
                                bindFormButton(viewField, action, searchValue);
                                break;
                            default:
                                if (!alertCardView) {
                                    addTextInputField(viewField, layout);
                                }
                                updateTextField(viewField, action, searchValue);
                                break;
                        }
                        // Field extras are attached only on a first build, and never for the
                        // listed types.
                        if (!alertCardView && viewField.getType() != 25 && viewField.getType() != 17
                                && viewField.getType() != 12 && viewField.getType() != 13 &&
                                viewField.getType() != 6 && viewField.getType() != 18) {
                            AppUtils.addFieldExtras(this, viewField, layout);
                        }
                        if (!alertCardView) {
                            linearLayout.addView(layout);
                        }
                    } else {
                        // Read-only mode: a field with no value is left out entirely, label
                        // included.
                        if (viewField instanceof SectionViewField) {
                            continue;
                        }
                        if ((viewField.getType() == 12 || viewField.getType() == 13)) {
                            // An attachment counts as present only if it has a local file path or
                            // a media id other than null and -1.
                            attachment = attachmentDeleter.getFormFileByFieldSpec(viewField.getFieldSpecId().longValue(),
                                    viewField.getLocalFormId().longValue());
                            if (attachment == null || (TextUtils.isEmpty(attachment.getFilePath()) &&
                                    (attachment.getMediaId() == null || attachment.getMediaId() == -1))) {
                                continue;
                            }
                        } else if (TextUtils.isEmpty(searchValue)) {
                            continue;
                        }

                        TextView label = addLabelView(this, viewField, linearLayout, false);

                        switch (viewField.getType()) {
                            case 17:
                                // The value is a comma-separated list of numeric ids. Each is
                                // trimmed and must parse as a long; "12, 7" becomes ids 12 and 7.
                                // Each id gets its own selectable TextView tagged with the id
                                // string.
                                String value = viewField.getLocalValue();
                                if (!TextUtils.isEmpty(value)) {
                                    String[] temp = value.split(",");
                                    String[] texts = new String[temp.length];
                                    for (int i = 0; i < temp.length; i++) {
                                        temp[i] = temp[i].trim();
                                        texts[i] = entityRepository.getListIdentifier(Long.parseLong(temp[i]));
                                        TextView textView = new TextView(this);
                                        textView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                        textView.setText(texts[i]);
                                        textView.setTag(temp[i]);
                                        setupLinkClick(this, viewField, label, textView);
                                        // setTextIsSelectable exists only from API 11.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            textView.setTextIsSelectable(true);
                                        }
                                        linearLayout.addView(textView, fieldLayoutParams);
                                    }
                                }
                                break;
                            case 12:
                            case 13:
                                // The preview image appears only when a local copy exists;
                                // otherwise only the download button can show.
                                if (!TextUtils.isEmpty(attachment.getFilePath())) {
                                    ImageView imageView = new ImageView(this);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    imageView.setAdjustViewBounds(true);
                                    imageView.setImageBitmap(AppUtils.decodeBitmap(attachment.getFilePath(), this));
                                    final MediaAttachment attachment3 = attachment;
                                    imageView.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.trackEvent("actionClick", "viewImage", "From advanced form search", getClass().getSimpleName());
                                            Intent intent = new Intent();
                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                            Uri uri;
                                            File file = new File(attachment3.getFilePath());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this,
                                                        "in.dorsanex.effortaeoncredit.fileprovider", file);
                                                intent.addFlags(
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            } else {
                                                uri = Uri.fromFile(file);
                                            }
                                            intent.setDataAndType(uri, attachment3.getMimeType());
                                            AdvancedWorkSearchActivity.this.startActivity(intent);
                                        }
                                    });
                                    linearLayout.addView(imageView, fieldLayoutParams);
                                }
                                String fileName = attachment.getLabel(this);
                                // No button is shown when the label is "Tap to view" or no media
                                // id exists.
                                if (!"Tap to view".equals(fileName) && attachment.getMediaId() != null) {
                                    Button downloadButton = new Button(this);
                                    // setAllCaps exists only from API 14.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        downloadButton.setAllCaps(true);
                                    }
                                    downloadButton.setText(fileName);
                                    final MediaAttachment attachment1 = attachment;
                                    downloadButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppUtils.trackEvent("actionClick", "viewMedia", "From advanced form search", getClass().getSimpleName());
                                            if (attachment1.getMediaId() != null) {
                                                attachment1.setUrl(null);
                                                // A null download flag counts as false, so the first
                                                // tap sets it to true. The change is persisted
                                                // before clear2 is asked to start a transfer.
                                                attachment1.setDownloadFlag(attachment1.getDownloadFlag() == null ? true : !attachment1.getDownloadFlag());
                                                attachmentDeleter.updateMediaInfo(attachment1);
                                                clear2();
                                            }
                                        }
                                    });
                                    linearLayout.addView(downloadButton, fieldLayoutParams);
                                }
                                break;
                            case 28:
                                TextView valueField = new TextView(this);
                                valueField.setTextAppearance(this,
                                        android.R.style
                                                .TextAppearance_Medium);
                                valueField.setTextColor(getResources().getColor(R.color.form_view_label_color));
                                valueField.setText(searchValue);
                                linearLayout.addView(valueField, fieldLayoutParams);
                                break;
                            default:
                                valueField = new TextView(this);
                                valueField.setTextAppearance(this, android.R.style.TextAppearance_Small);

                                setupLinkClick(this, viewField, label, valueField);

                                // Values of this type are re-parsed and shown in the app's date
                                // format.
                                if (viewField.getType() == 19) {
                                    Date date = DateUtils2.parseDate(searchValue);
                                    searchValue = AppUtils.getDateFormat(getApplicationContext()).format(date);
                                }
                                valueField.setText(searchValue);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    valueField.setTextIsSelectable(true);
                                }
                                linearLayout.addView(valueField, fieldLayoutParams);
                                break;
                        }
                        // In read-only mode extras go straight into the shared container after the
                        // value.
                        AppUtils.addFieldExtras(this, viewField, linearLayout);
                    }
                } else {
                    viewField.setItVisibleByCriteria(true);
                }
            }
        }
        if (autoSave) {
            lastRefreshTime = System.currentTimeMillis();
        }
        // Re-enable text-change syncing only after every field is bound, then sync once over the
        // fresh views and restore focus.
        cameraCaptureInProgress = false;
        if (editMode) {
            syncDependentValues(updateHiddenFiedlsValue);
            focusActiveField();
        }
        // Navigation shows only when there is more than one tab. On the first tab previous is
        // disabled; on the last tab clear is disabled and the method returns early. Any other tab
        // enables both.
        if (tabLayout.getTabCount() > 1) {
            FormTab formTab = (FormTab) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
            if (formTabs != null && formTabs.size() > 1) {
                previousButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            }
            if (formTabs != null && formTab != null) {
                if (formTab.getPosition() == 0 && formTabs.size() > 1) {
                    previousButton.setEnabled(false);
                } else if (formTab.getPosition() == (formTabs.size() - 1) && formTabs.size() > 1) {
                    previousButton.setEnabled(true);
                    clearButton.setEnabled(false);
                    return;
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    previousButton.setEnabled(true);
                }
                clearButton.setEnabled(true);
            }
        } else {
            previousButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    // Returns true only when a sync is due and media or section files are pending. In that case
    // any running sync thread is interrupted and replaced, and the transfer service is enqueued if
    // it is not already running.
    public boolean clear2() {
        boolean networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
        boolean startFileTransfer = false;
        if (AppUtils.isSyncRequired(getApplicationContext()) && AppUtils.isAutoSyncEnabled(getApplicationContext(), false)) {
            // Short-circuits: section files are checked only when no form media is pending.
            startFileTransfer = attachmentDeleter.hasPendingMedia(getApplicationContext(), localFormId, networkAvailable)
                    || attachmentStore2.hasPending(getApplicationContext(), localFormId, networkAvailable);
        }
        if (startFileTransfer) {
            // Failures while interrupting the old thread are only logged, so a new thread is
            // always started afterward.
            try {
                backgroundTask.interrupt();
            } catch (SecurityException e) {
                EffortApplication.logError("AdvWorkSrchActivity", backgroundTask.getId() + " security exception");
            } catch (Exception e) {
                EffortApplication.logError("AdvWorkSrchActivity", backgroundTask.getId() + " exception");
            }
            backgroundTask = new BackgroundSyncThread();
            backgroundTask.start();
            String className = "BackgroundFileTransferService";
            // The running-service check is by class name, so the string must stay in step with the
            // service class name.
            boolean isServiceRunning = AppUtils.isServiceRunning(getApplicationContext(), className);
            if (!isServiceRunning) {
                Intent intent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(getApplicationContext(), intent);
            }
            return true;
        }

        return false;
    }

    // Parses the query with the formula grammar and returns the variable names that
    // VariableCollector finds. A new lexer and parser are built on each call, so no state is
    // shared between calls.
    Set<String> parseSearchQuery(String query) {

        ANTLRInputStream in2 = new ANTLRInputStream(query);
        ExprLexer lexer2 = new ExprLexer(in2);
        CommonTokenStream tokens2 = new CommonTokenStream(lexer2);
        FormulaParser parser = new FormulaParser(tokens2);

        FormulaParser.ExpressionContext exprContext = parser.expression();

        Set<String> result = (Set<String>) new VariableCollector().visit(exprContext);
        return result;
    }

    // Does nothing when there is no pending field or it has no view. If the target already has
    // focus, focus is not requested again.
    void focusActiveField() {
        if (pendingField != null && pendingField.getView() != null) {
            // For these types focus goes to the remembered button inside the controls, not the
            // container. Without a sub-view nothing is focused.
            if (pendingField.getType() == 12 || pendingField.getType() == 13 || pendingField.getType() == 18) {
                if (pendingField.getSubView() != null) {
                    pendingField.getSubView().setFocusable(true);
                    if (!pendingField.getSubView().hasFocus()) {
                        pendingField.getSubView().requestFocus();
                        // requestFocusFromTouch also takes focus when the device is in touch mode,
                        // where requestFocus alone may not.
                        pendingField.getSubView().requestFocusFromTouch();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                pendingField.getView().setFocusable(true);
                if (!pendingField.getView().hasFocus()) {
                    pendingField.getView().requestFocus();
                    pendingField.getView().requestFocusFromTouch();
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Hides the soft keyboard when a view inside the form holds focus.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.formLinearLayout);

        View v = linearLayout.findFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // Sets the attachment buttons from the field's file state and the current action. The field
    // must have a non-null file.
    void updateButtonStates2(ViewField viewField, int action) {
        LinearLayout editControlsLayout = (LinearLayout) viewField.getView();
        MediaAttachment tempFile = viewField.getFile();
        LinearLayout editButtonView = (LinearLayout) editControlsLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton = (Button) editControlsLayout.findViewById(R.id.view_button);
        Button removeButton = (Button) editControlsLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button) editControlsLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) editControlsLayout.findViewById(R.id.pick_button);

        // The edit controls stay hidden until there is a local file or a media id. View needs a
        // local file path.
        if (TextUtils.isEmpty(tempFile.getFilePath()) && tempFile.getMediaId() == null) {
            editButtonView.setVisibility(View.GONE);
        } else {
            viewButton.setEnabled(!TextUtils.isEmpty(tempFile.getFilePath()));
            if ((viewField.getLabelView() != null && viewField.getLabelView().intValue() == 0)
                    || action == 2 || (viewField.getRemoteField() != null &&
                    viewField.getRemoteField().intValue() == 1)) {
                removeButton.setEnabled(false);
            } else {
                removeButton.setEnabled(true);
            }
            editButtonView.setVisibility(View.VISIBLE);
        }
        // Capture and pick are locked when labelView is 0, the action is 2, or remoteField is 1.
        // The same test locks remove above.
        if ((viewField.getLabelView() != null && viewField.getLabelView().intValue() == 0) ||
                action == 2 || (viewField.getRemoteField() != null &&
                viewField.getRemoteField().intValue() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
        }
        // The "pickFromGallary" setting, true by default, overrides the state above and only ever
        // disables pick.
        if (!preferenceStore.getBoolean("pickFromGallary", true)) {
            pickButton.setEnabled(false);
        }
        viewButton.setTextColor(viewField.getColor());
        removeButton.setTextColor(viewField.getColor());
        captureButton.setTextColor(viewField.getColor());
        pickButton.setTextColor(viewField.getColor());

        // Rebinding may produce new button instances. The pending field's sub-view is pointed at
        // whichever button matches its stored id, so focusActiveField targets a live view.
        if (pendingField != null && viewField.equals(pendingField)) {
            if (pendingField.getSubView() != null && pendingField.getSubViewId() != null) {
                if (pendingField.getSubViewId() == viewAction) {
                    pendingField.setSubView(viewButton);
                    viewField.setSubView(viewButton);
                } else if (pendingField.getSubViewId() == deleteAction) {
                    pendingField.setSubView(removeButton);
                    viewField.setSubView(removeButton);
                } else if (pendingField.getSubViewId() == captureAction) {
                    pendingField.setSubView(captureButton);
                    viewField.setSubView(captureButton);
                } else if (pendingField.getSubViewId() == pickAction) {
                    pendingField.setSubView(pickButton);
                    viewField.setSubView(pickButton);
                }
                focusActiveField();
            }
        }
    }
}
