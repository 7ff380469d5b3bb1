package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Search form that renders a form spec's searchable fields, either as editable controls or as
 * read-only values.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnFocusChangeListener {
    int selectedIndex = -1;
    AlertDialog alertDialog;
    boolean fetching = false;
    int countA = 0;
    int countB = 0;
    /**
     * In this code it only gates timing logs and the lastFetchTime updates.
     */
    boolean autoSave = true;

    long lastFetchTime = 0L;
    private DataSourceFormSpecDao attachmentRepository;
    SaveTiming saveTiming;
    private long formSpecId;
    private long customerId;
    private EntityStore addressDao;
    private FormFileDao customerSyncChecker;
    private SectionFileDao sectionFileDao;
    private DataSourceResponseMappingDao responseMappingDao;
    private CountryStore actionDbHelper;
    private CustomerFieldConfigDao2 contactDbHelper;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat2;
    private String customerLabel;
    private EditText areaInput;
    private EditText descriptionInput;
    private View fieldRowC;
    private View emailRow;
    private View firstNameRow;
    private Context activityContext;
    private RefreshPollingThread backgroundThread;
    private boolean editMode;
    private CustomerRepository customerRepository;
    private SettingsCache employeeDbHelper;
    private TabLayout tabLayout;
    private boolean capturePending;
    LinearLayout.LayoutParams layoutParams;
    /**
     * Sub view ids 1 to 4 select the view, delete, capture and pick buttons when focus is
     * restored.
     */
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private ViewField focusedField;
    /**
     * -1 is passed to entity pickers as the field index.
     */
    private int lastFieldIndex = -1;
    private ArrayList<ViewField> formFields;
    private String searchText;
    Context context;
    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick;
    }

    /**
     * Builds or updates the form. A full pass creates a layout per field. A decorate-only pass
     * reuses existing layouts and re-binds only fields whose state can change. In view mode it
     * adds read-only views for fields that have a value.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showData(boolean decorateFieldsOnly, boolean refeshEntityPickers, RefreshSource refreshSource, boolean searchRemote) {
        // Stays true while the form is being rebuilt and is reset after the loop, before values
        // are recalculated.
        capturePending = true;
        this.countA = 0;
        this.countB = 0;

        if(autoSave){
            Log.v("delay" , "showdata begining ");
            lastFetchTime = System.currentTimeMillis();
        }

        if (editMode) {
            if (refeshEntityPickers) {
                // Default fields are refreshed before values are filled, including default fields
                // inside each section instance. The instance map is keyed by instance index.
                for (ViewField fieldToScan : formFields) {
                    if (fieldToScan instanceof SectionViewField) {
                        SectionViewField field = (SectionViewField) fieldToScan;
                        for (int i : field.getInstanceFieldsMap().keySet()) {

                            for (SectionViewField instanceField1 : (List<SectionViewField>) (List) field.getInstanceFieldsMap().get(i)) {

                                if (instanceField1.getDefaultField())
                                    refreshFieldMap(instanceField1);

                            }

                        }
                    } else if (fieldToScan.getDefaultField()) {
                        refreshFieldMap(fieldToScan);

                    }
                }
            }

            // This runs before the loop, so the display values read below are current.
            fillValueMap(searchRemote);
        }



        LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLinearLayout);
        // Old views are cleared only when entity pickers are refreshed; new layouts are added only
        // when decorateFieldsOnly is false.
        if (refeshEntityPickers) {
            formLayout.removeAllViews();
        }


        for (ViewField field : formFields) {
            // Start time for this field's timing log.
            long mills = System.currentTimeMillis();

            if (field.getLabelView() != null && field.getLabelView() == 0) {
                field.setItEnabledByCriteria(true);
            }

            // Fields whose visible flag is 0 get no view at all, but they are still marked visible
            // by criteria.
            if (field.getVisible() != null && field.getVisible() == 0) {
                field.setItVisibleByCriteria(true);
                continue;
            }

            // Only searchable fields are rendered; all others are marked visible by criteria and
            // get no view.
            if (field.getSearchableField() != null && field.getSearchableField()) {

                // When tabs are shown, only fields on the selected tab's page are rendered; fields
                // on other pages are skipped without changing their flags.
                if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
                    TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                    FormTab tabSection = (FormTab) tab.getTag();
                    if(!AppUtils.areEqual(field.getPageId(),tabSection.getPageId()))
                        continue;
                }

                boolean isSection = field instanceof SectionViewField;
                String value = null;

                if (!isSection) {
                    value = getDisplayValue(field);
                }

                // Sections are skipped in both modes; only their default instance fields are
                // refreshed above.
                if (editMode) {
                    if (isSection) {
                        continue;
                    }
                    List<FieldRule> criterias = null;

                    if (field.isVisibilityDependsOnOtherFields()) {
                        criterias = field.getVisibilityCriterias();
                    }

                    LinearLayout fieldLayout;

                    if (decorateFieldsOnly) {
                        // View has already been constructed, so start with it.
                        fieldLayout = (LinearLayout) field.getLayout();
                    } else {
                        // View has to be freshly created.
                        fieldLayout = new LinearLayout(this);
                        fieldLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    field.setLayout(fieldLayout);

                    if (decorateFieldsOnly) {
                        // On a decorate-only pass, most fields keep their existing view untouched.
                        // A field is re-bound only if it is hidden, depends on other fields for
                        // visibility, or is type 7. Type 14 is re-bound when its filtering depends
                        // on other fields, and types 12, 13 and 17 when they are the focused
                        // field.
                        if ((field.isHidden() == null ? true : !field.isHidden()) && !field.isVisibilityDependsOnOtherFields()
                                && (field.getType() != 14 || !field.isFilteringDependsOnOtherFields())
                                && (field.getType() != 12 && field.getType() != 13 && field.getType() != 17
                                || focusedField == null || !focusedField.equals(field))
                                && field.getType() != 7) {
                            if(autoSave){
                                Log.v("delay","keeping this field as it is..");
                            }
                            continue;
                        }
                        else{
                            if(autoSave){
                                Log.v("delay","fields has  dependency ");
                            }
                        }
                    }

                    int action = 0;

                    if (field.isVisibilityDependsOnOtherFields() && criterias != null && !criterias.isEmpty()) {

                        // Match type 0 combines the criteria with OR, any other match type with AND.
                        boolean match1 = criterias.get(0).getMatchType().intValue() != 0;

                        for (FieldRule cri : criterias) {
                            ViewField tarField = findFieldByLabel(cri.getTargetName(), null);
                            // A rule is skipped when its target label finds no field, or when the
                            // rule is optional and the target field does not drive filtering of
                            // other fields. If every rule is skipped, the start value stands
                            // alone.
                            if (tarField != null && !(cri.isOptional() && !tarField.isFilteringOfOtherFieldsDependsOnThis())) {
                                boolean match2 = AppUtils.matchesCriteria(tarField, cri);
                                if (cri.getMatchType().intValue() == 0) {
                                    // Any type criteria check
                                    match1 = match1 ? true : match2;
                                } else {
                                    match1 = match1 ? match2 : false;
                                }

                            }
                        }

                        // The action is taken only from the first rule and applies only when the
                        // combined result matches. 1 hides the field, 2 disables it, and anything
                        // else leaves it visible and enabled.
                        action = match1 ? criterias.get(0).getAction() : 0;
                        if (action == 1) {
                            // Hiding also drops the field's data: both values, plus the attached
                            // file's path, URL, media id and thumbnail. The binder below then
                            // renders an empty value, so a hidden field never keeps a stale entry.
                            field.setRemoteValue(null);
                            field.setLocalValue(null);
                            MediaAttachment file = field.getFile();
                            if (file != null) {
                                file.setFilePath(null);
                                file.setRemoteUrl(null);
                                file.setMediaId(null);
                                file.setThumbnailPath(null);
                            }
                            // Binders below receive an empty value rather than the cleared one.
                            value = "";
                            field.setLocalValue(null);
                            field.setRemoteValue(null);

                            fieldLayout.setVisibility(LinearLayout.GONE);
                            field.setItVisibleByCriteria(false);
                        } else {
                            fieldLayout.setVisibility(LinearLayout.VISIBLE);
                            field.setItVisibleByCriteria(true);
                        }

                        if (action == 2) {
                            field.setItEnabledByCriteria(false);
                        } else {
                            field.setItEnabledByCriteria(true);
                        }
                    } else {
                        field.setItVisibleByCriteria(true);
                        field.setItEnabledByCriteria(true);
                        fieldLayout.setVisibility(LinearLayout.VISIBLE);
                    }

                    // These types get no separate label view in edit mode.
                    if (!decorateFieldsOnly && field.getType() != 10 &&
                            field.getType() != 9 &&
                            field.getType() != 1 &&
                            field.getType() != 28 &&
                            field.getType() != 2 &&
                            field.getType() != 16 &&
                            field.getType() != 8) {

                        addLabelView(this, field, fieldLayout, true);
                    }
                    // Each control is built only on a full pass, but it is bound on every pass, so
                    // each binder must work on an already built view.
                    switch (field.getType()) {
                        case 3: {
                            if (!decorateFieldsOnly) {
                                addLocationField(field, fieldLayout);
                            }
                            updateLocationField(field, action, value);
                        }
                        break;
                        case 4: {
                            if (!decorateFieldsOnly) {
                                addTimeButton(field, fieldLayout);
                            }
                            bindTimeField(field, action, value);
                        }
                        break;
                        case 5: {
                            if (!decorateFieldsOnly) {
                                addSpinnerChoice(field, fieldLayout);
                            }
                            bindSpinnerList(field, action, value, 1);
                        }
                        break;
                        case 6: {
                            if (!decorateFieldsOnly) {
                                addMultiPickButton(field, fieldLayout, 1);
                            }
                            updatePickerButton(field, action, value);
                        }
                        break;
                        case 7: {
                            if (!decorateFieldsOnly) {
                                addSpinnerField(field, fieldLayout);
                            }
                            bindBooleanSpinner(field, action, value);
                        }
                        break;
                        case 11: {
                            if (!decorateFieldsOnly) {
                                addDateAndTimeButtons(field, fieldLayout);
                            }
                            bindDateTimeField(field, action, value);
                        }
                        break;
                        case 12: {
                            if (!decorateFieldsOnly) {
                                addImageField(field, fieldLayout);
                            }
                            updateImageField(field, action);
                        }
                        break;
                        case 13: {
                            if (!decorateFieldsOnly) {
                                addMediaField(field, fieldLayout);
                            }
                            updateButtonStates(field, action);
                        }
                        break;
                        case 14: {
                            if (!decorateFieldsOnly) {
                                addEntityPickButton(field, fieldLayout, 1, lastFieldIndex);
                            }
                            updateEntityPicker(field, action, value, 1, lastFieldIndex);
                        }
                        break;
                        case 15: {
                            if (!decorateFieldsOnly) {
                                addPickButton(field, fieldLayout);
                            }
                            updatePickerText(field, action, value);
                        }
                        break;
                        case 17: {
                            if (!decorateFieldsOnly) {
                                addDownloadAssetField(field, fieldLayout);
                            }
                            updateDownloadAssetField(field, action, value);
                        }
                        break;
                        case 18: {
                            if (!decorateFieldsOnly) {
                                addCustomerPickButton(field, fieldLayout);
                            }
                            bindCustomerPicker(field, action, value);
                        }
                        break;
                        case 19: {
                            if (!decorateFieldsOnly) {
                                addDatePickerButton(field, fieldLayout);
                            }
                            bindDateField(field, action, value);
                        }
                        break;
                        case 20: {
                            if (!decorateFieldsOnly) {
                                addSpinnerSelection(field, fieldLayout);
                            }
                            populateSpinner(field, action, value, 1);
                        }
                        break;
                        case 24: {
                            if (!decorateFieldsOnly) {
                                addSpinnerOptions(field, fieldLayout);
                            }
                            bindCountrySpinner(field, action, value, 1);
                        }
                        break;
                        case 25: {
                            if (!decorateFieldsOnly) {
                                addFormPickButton(field, fieldLayout);
                            }
                            bindFormButton(field, action, value);
                        }
                        break;
                        default: { // Free text field and other defaults
                            if (!decorateFieldsOnly) {
                                addTextField(field, fieldLayout);
                            }
                            updateTextField(field, action, value);
                        } // end default
                    } // End field type switch

                    // Decoration is applied once, when the view is first built, and is never
                    // applied to these media, picker and form types.
                    if (!decorateFieldsOnly && field.getType() != 25 &&
                            field.getType() != 17 && field.getType() != 12
                            && field.getType() != 13 && field.getType() != 6
                            && field.getType() != 18) {
                        AppUtils.decorateField(this, field, fieldLayout);
                    }

                    if (!decorateFieldsOnly) {
                        formLayout.addView(fieldLayout);
                    }
                } else {
                    // View Mode
                    MediaAttachment capturedFile = null;

                    if (isSection) {
                        continue;
                    }

                    // In view mode, non-media fields with an empty display value are left out
                    // entirely.
                    if (field.getType() != 12 && field.getType() != 13) {
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                    } else {
                        // Media fields have no display value, so they are shown only when a stored
                        // file exists with either a local path or a media id other than -1.
                        capturedFile = customerSyncChecker.getFormFileByFieldSpec(field.getFieldSpecId().longValue(), field.getLocalFormId().longValue());
                        if (capturedFile == null
                                || (TextUtils.isEmpty(capturedFile.getFilePath())
                                && (capturedFile.getMediaId() == null || capturedFile.getMediaId().longValue() == -1L))) {
                            continue;
                        }
                    }
                    TextView labelView = addLabelView(this, field, formLayout, false);
                    switch (field.getType()) {
                        case 28: {
                            TextView valueView = new TextView(this);

                            valueView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(getResources().getColor(R.color.form_view_label_color));
                            valueView.setText(value);
                            formLayout.addView(valueView, layoutParams);
                        }
                        break;
                        case 12:
                        case 13: {
                            final MediaAttachment attachment = capturedFile;
                            // The checks above guarantee the attachment is non-null here, though
                            // the path may still be empty when only a media id exists.
                            if (!TextUtils.isEmpty(attachment.getFilePath())) {
                                ImageView imageView = new ImageView(this);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                imageView.setAdjustViewBounds(true);

                                Bitmap bitmap = AppUtils.decodeBitmap(attachment.getFilePath(), this);
                                imageView.setImageBitmap(bitmap);

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppUtils.trackEvent("actionClick", "viewImage", "From advanced form search", getClass().getSimpleName());
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        File file = new File(attachment.getFilePath());
                                        Uri data;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                            data = android.support.v4.content.FileProvider.getUriForFile(AdvancedCustomerSearchActivity.this,
                                                    "in.dorsanex.effortaeoncredit.fileprovider", file);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } else {
                                            data = Uri.fromFile(file);
                                        }
                                        intent.setDataAndType(data, attachment.getMimeType());
                                        startActivity(intent);
                                    }
                                });
                                formLayout.addView(imageView, layoutParams);
                            }
                            String mediaLabel = attachment.getDisplayLabel(this);
                            // The toggle button appears only when the label differs from the
                            // literal "Tap to view" and a media id exists, so purely local files
                            // get no button.
                            if (!"Tap to view".equals(mediaLabel) && attachment.getMediaId() != null) {
                                Button button = new Button(this);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    button.setAllCaps(true);
                                }
                                button.setText(mediaLabel);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppUtils.trackEvent("actionClick", "viewMedia", "From advanced form search", getClass().getSimpleName());
                                        if (attachment.getMediaId() != null) {
                                            attachment.setRemoteUrl(null);
                                            // A null toggle state counts as false, so the first
                                            // tap sets it to true. The change is saved before the
                                            // transfer is started.
                                            attachment.setToggled(attachment.getToggled() == null ? true : !attachment.getToggled());
                                            // Save the captured file now that the toggled is changed.
                                            customerSyncChecker.saveMediaAttachment(attachment);
                                            clear2();// Transfer the media along with the next file transfer
                                        }
                                    }
                                });
                                formLayout.addView(button, layoutParams);
                            }
                        }
                        break;
                        // A Java case label's position does not matter, so type 17 still reaches
                        // its own case below rather than this default.
                        default: {
                            TextView valueView = new TextView(this);

                            valueView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                            bindLinkField(this, field, labelView, valueView);
                            if (field.getType() == 19) {
                                // Type 19 values are stored in the form DateUtils2 parses and are
                                // shown in the device's date format.
                                Date date = DateUtils2.parseDate(value);
                                valueView.setText(AppUtils.getDateFormat(this.getApplicationContext()).format(date));
                            } else {
                                valueView.setText(value);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                valueView.setTextIsSelectable(true);
                            }

                            formLayout.addView(valueView, layoutParams);
                        }
                        break;
                        case 17:
                        {
                            String stringArray = field.getLocalValue();
                            if (TextUtils.isEmpty(stringArray)) {
                                break;
                            }
                            // The local value is a comma-separated list of numeric ids. Each entry
                            // is trimmed and must parse as a long, or parseLong throws. For
                            // example, "12, 40" gives two views tagged "12" and "40", showing
                            // their list identifiers.
                            String[] values = stringArray.split(",");
                            String[] idFile = new String[values.length];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = values[i].trim();
                                idFile[i] = addressDao.getListIdentifier(Long.parseLong(values[i]));

                                TextView downloadedView = new TextView(this);

                                downloadedView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                final String file = idFile[i];
                                downloadedView.setText(file);
                                downloadedView.setTag(values[i]);
                                bindLinkField(this, field, labelView, downloadedView);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    downloadedView.setTextIsSelectable(true);
                                }

                                formLayout.addView(downloadedView, layoutParams);
                            }
                        }
                        break;
                    }

                    AppUtils.decorateField(this, field, formLayout);

                }
                if (autoSave) {
                    Log.d("delay", "each field time " + field.getSelector() + " " + (System.currentTimeMillis() - mills));
                }

            }
            else{
                field.setItVisibleByCriteria(true);
            }

        } // end for each field
        if (autoSave) {
            Log.d("delay", "showdata ending time " + (System.currentTimeMillis() - lastFetchTime));
            lastFetchTime = System.currentTimeMillis();
        }
        capturePending = false;
        if (editMode) {
            // Recalculate the values and restore the focus.
            fillValueMap(searchRemote);
            focusCurrentField();
        }

    }

    /**
     * Returns true only when the network is available, auto sync is on, and the customer has
     * pending media or section files. In that case it restarts the polling thread and starts the
     * transfer service if it is not already running. Otherwise nothing is started.
     */
    public boolean clear2() {
        boolean capturePresent = false;
        boolean isWifi = AppUtils.isWifiConnected(getApplicationContext());
        if (AppUtils.isNetworkAvailable(getApplicationContext())
                && AppUtils.isAutoSyncEnabled(getApplicationContext(), false)) {
            if (customerSyncChecker.hasPendingMedia(getApplicationContext(), Long.valueOf(customerId), isWifi)
                    || sectionFileDao.hasPending(getApplicationContext(), Long.valueOf(customerId), isWifi)) {
                capturePresent = true;
            }
        }

        if (capturePresent) {
            // Make sure the thread is interrupted.
            if (backgroundThread != null) {
                try {
                    // The old polling thread is interrupted before a new one replaces it, so only
                    // one is referenced at a time.
                    backgroundThread.interrupt();
                } catch (SecurityException e) {
                    EffortApplication.log("AdvCustomerSearch", backgroundThread.getId() + " security exception");
                } catch (Exception e) {
                    EffortApplication.log("AdvCustomerSearch", backgroundThread.getId() + " exception");
                }
            }
            backgroundThread = new RefreshPollingThread();
            backgroundThread.start();
            // The service is enqueued only when it is not already running; either way the method
            // reports that media is pending.
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return true;
            }
            Intent serviceIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
            BackgroundFileTransferService.enqueue(getApplicationContext(), serviceIntent);
            return true;

        }
        return false;
    }

    /**
     * Runs only for an existing customer (non-zero id) in edit mode. It starts one
     * FetchCustomerTask for each data source of this form spec that has an id.
     */
    public void uploadPendingAttachments() {
        if (customerId != 0 && editMode) {

            List<FormSpecDataSource> dss = attachmentRepository.getFormSpecsByKey(Long.valueOf(formSpecId));

            if (dss != null && dss.size() > 0) {


                for (FormSpecDataSource fds : dss) {
                    if (fds.getId() != null)
                        new FetchCustomerTask(fds, -1, true).execute();
                }

            }
        }
    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Hides the soft keyboard if any view inside the form has focus when this tab callback
        // fires.
        View view1 = findViewById(R.id.formLinearLayout);
        View currentFocus = view1.findFocus();
        if (currentFocus != null) {
            InputMethodManager input = (InputMethodManager) getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    0);
        }

    }

    /**
     * Expects the field to have a file and its view to contain the edit controls and the view,
     * delete, capture and pick buttons.
     */
    void updateButtonStates(ViewField field, int action) {
        LinearLayout fieldLayout = (LinearLayout) field.getView();
        MediaAttachment capturedFile = field.getFile();
        LinearLayout editControlsLayout = (LinearLayout)
                fieldLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton = (Button)
                fieldLayout.findViewById(R.id.view_button);
        Button deleteButton = (Button)
                fieldLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button)
                fieldLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button)
                fieldLayout.findViewById(R.id.pick_button);
        // Without a local path or media id there is nothing to view or delete, so the edit
        // controls are hidden.
        if (TextUtils.isEmpty(capturedFile.getFilePath()) && capturedFile.getMediaId() == null) {
            editControlsLayout.setVisibility(View.GONE);
        } else {

            // Viewing needs a local file; a file known only by media id cannot be opened here.
            viewButton.setEnabled(!TextUtils.isEmpty(capturedFile.getFilePath()));
            if ((field.getLabelView() != null && field.getLabelView() == 0)
                    || action == 2
                    || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }
        // Capture and pick are disabled when the label view flag is 0, when criteria disable the
        // field (action 2), or when the remote field flag is 1. The same rule applies to delete
        // above.
        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || action == 2 || (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
        }
        // The gallery setting defaults to true and can only disable pick, never enable it.
        if (!employeeDbHelper.getBoolean("pickFromGallary", true)) {
            pickButton.setEnabled(false);
        }
        viewButton.setTextColor(field.getColor());
        deleteButton.setTextColor(field.getColor());
        captureButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());
        // The buttons may be new views after a rebind, so the focused field's stored sub view is
        // pointed at the current button matching its sub view id before focus is restored.
        if (focusedField != null) {
            if (field.equals(focusedField)) {
                if (focusedField.getSubView() != null && focusedField.getSubViewId() != null) {
                    if (focusedField.getSubViewId() == viewAction) {
                        focusedField.setSubView(viewButton);
                        field.setSubView(viewButton);
                    } else if (focusedField.getSubViewId() == deleteAction) {
                        focusedField.setSubView(deleteButton);
                        field.setSubView(deleteButton);
                    } else if (focusedField.getSubViewId() == captureAction) {
                        focusedField.setSubView(captureButton);
                        field.setSubView(captureButton);
                    } else if (focusedField.getSubViewId() == pickAction) {
                        focusedField.setSubView(pickButton);
                        field.setSubView(pickButton);
                    }
                    focusCurrentField();
                }
            }
        }
    }


}
