package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and binds the advanced customer search form controls. The activity itself receives the
 * date and time picker results and the tab, permission, loader, click and focus callbacks.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnFocusChangeListener {

    LinearLayout.LayoutParams layoutParams;
    LinearLayout.LayoutParams blockParams;
    SaveTiming saveTiming;
    AlertDialog alertDialog;

    private SimpleDateFormat dateFormat;
    private IndexedDatePickerDialog commonHelper;
    private ViewField focusedField;
    private DataSourceResponseMappingDao responseMappingDao;
    private ArrayList<ViewField> formFields;
    private CustomerFieldConfigDao2 contactDbHelper;
    private CustomerTypeDao customFieldStore;

    int selectedIndex = -1;

    /**
     * The order matters: bindBooleanSpinner selects index 0 for no value, 1 for true and 2 for
     * false.
     */
    private String[] booleanOptions = {"Pick Yes or No", "Yes", "No"};

    private Context activityContext;

    Context context;
    private boolean filterOnFocusLoss;
    private boolean filterOnFocusGain;

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    /**
     * These values are stored with setSubViewId to record which image control was used last: view
     * 1, delete 2, capture 3, pick 4.
     */
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;

    private HashMap<String, Double> doubleValues = new HashMap<String, Double>();

    // Set when an image capture is started from the image controls
    private boolean capturePending;
    int spinnerBindCount = 0;
    int spinnerBindCountInModeOne = 0;

    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    /**
     * Shows the stored date text or a prompt, then sets whether the button can be used and applies
     * the field's text color.
     */
    void bindDateField(ViewField field, int mode, String value) {
        Button pickDateButton = (Button) field.getView();

        // An empty value shows the pick-date prompt instead of blank text.
        if (TextUtils.isEmpty(value)) {
            pickDateButton.setText(R.string.pick_date);
        } else {
            pickDateButton.setText(value);
        }
        // && binds tighter than ||, so this reads as (label view is 0) or mode 2 or (remote field
        // is 1). Any one of them disables the button.
        if (field.getLabelView() != null && field.getLabelView() == 0 || mode == 2 ||
                (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            pickDateButton.setEnabled(false);
        } else {
            pickDateButton.setEnabled(true);
        }
        applyTextColor(field);
    }

    /**
     * Adds the button to capture/select image and  the UI controls
     * to display the selected image.
     */
    void addImageControls(final ViewField field, LinearLayout layout) {
        LinearLayout wrapperLayout = new LinearLayout(this);
        wrapperLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button viewButton = new Button(this);
        viewButton.setCompoundDrawablesWithIntrinsicBounds(activityContext.getResources().getDrawable(R.drawable.ic_action_full_screen), null, null, null);
        viewButton.setText(R.string.view_image_or_signature_form);

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setSubViewId(viewAction);
                field.setSubView(viewButton);
                focusedField = field;
                // Only the view action moves focus to the field before it is cleared and the file
                // is opened.
                focusCurrentField();

                onFieldCleared(field);

                MediaAttachment mediaAttachment = field.getFile();
                // Nothing opens when the attachment has no file path.
                if (!TextUtils.isEmpty(mediaAttachment.getFilePath())) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(mediaAttachment.getFilePath());
                    Uri fileUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(AdvancedCustomerSearchActivity.this,
                                "in.dorsanex.effortaeoncredit.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }

                    intent.setDataAndType(fileUri,
                            mediaAttachment.getMimeType());
                    startActivity(intent);
                }
            }
        });
        viewButton.setId(R.id.view_button);
        editLayout.addView(viewButton, createWeightParams());

        final Button deleteButton = new Button(this);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(activityContext.getResources().getDrawable(R.drawable.ic_action_discard), null, null, null);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                field.setSubViewId(deleteAction);
                field.setSubView(deleteButton);
                focusedField = field;
                MediaAttachment mediaAttachment = field.getFile();
                // The path is read before the attachment is cleared, because it is still needed
                // for the file deletion below. The form is refreshed before the file is touched.
                String path = mediaAttachment.getFilePath();
                mediaAttachment.setFilePath(null);
                mediaAttachment.setFileId(null);
                showData(true, false, RefreshSource.FromNormal, false);
                // Only files under the app's image directory are deleted from disk. Attachments
                // picked from elsewhere are just unlinked from the field.
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getImageDirectory())) {
                    // When isDuplicateKey reports the path, the file is kept. This return also
                    // skips onFieldCleared at the end of the handler.
                    if (isDuplicateKey(path)) return;
                    boolean result = new File(path).delete();
                    if (result) {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Deleted " + path, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Could not delete " + path, Toast.LENGTH_LONG).show();
                    }
                }
                onFieldCleared(field);
            }
        });

        deleteButton.setId(R.id.delete_button);
        editLayout.addView(deleteButton, createWeightParams());

        // Add both the edit view and delete buttons
        editLayout.setId(R.id.edit_controls_layout);
        wrapperLayout.addView(editLayout, blockParams);

        // Add capture/pick button
        LinearLayout captureImageLayout = new LinearLayout(this);
        captureImageLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(this);
        // Removing the background leaves a flat text button in the primary color.
        captureButton.setBackgroundResource(0);
        captureButton.setTextColor(getPrimaryColor());

        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the capture button of these image controls sets this flag. The signature
                // variant's capture button does not.
                capturePending = true;
                field.setSubViewId(captureAction);
                field.setSubView(captureButton);
                focusedField = field;
                onFieldCleared(field);
                captureImage(12);
            }
        });

        captureButton.setId(R.id.capture_button);
        captureImageLayout.addView(captureButton, createWeightParams());

        final Button pickButton = new Button(this);
        pickButton.setBackgroundResource(0);
        pickButton.setTextColor(getPrimaryColor());
        pickButton.setText(R.string.pick_image_or_signature_form);
        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                field.setSubViewId(pickAction);
                field.setSubView(pickButton);
                focusedField = field;
                onFieldCleared(field);
                pickImage(3);
            }

        });
        captureImageLayout.addView(pickButton, createWeightParams());
        wrapperLayout.addView(captureImageLayout, blockParams);

        pickButton.setId(R.id.pick_button);
        layout.addView(wrapperLayout, blockParams);
        // The field's view is the wrapper, not a single button. Every image field reuses the same
        // child ids, so lookups by id must be made within this wrapper.
        field.setView(wrapperLayout);

        field.setColor(getPrimaryColor());
    }

    /**
     * Returns the field that follows the given one and can take focus, stepping into
     * section instances and into the sections that follow.
     */
    ViewField findNextField(ViewField field) {
        // Non-section fields are matched by selector against the top-level list only. A match with
        // nothing after it falls through to null, so null means the end of the form was reached.
        if (!(field instanceof SectionViewField)) {
            for (int i = 0; i < formFields.size(); i++) {
                ViewField viewField2 = formFields.get(i);
                if (viewField2.getSelector() != null && viewField2.getSelector().
                        equals(field.getSelector())) {
                    if ((i + 1) < formFields.size()) {
                        if (formFields.get(i + 1) instanceof SectionViewField) {
                            SectionViewField sectionViewField = (SectionViewField) formFields.get(i + 1);
                            if (sectionViewField.getInstanceFieldsMap().size() > 0) {
                                // Only the first key the instance map yields is used, and only the
                                // first field of that instance is considered. A section with no
                                // instances is skipped by recursing from the section itself.
                                Iterator<Integer> iterator = sectionViewField.getInstanceFieldsMap().keySet().iterator();
                                if (iterator.hasNext()) {
                                    int instanceId = iterator.next();
                                    // Inactive candidates are never returned. The search continues
                                    // from them recursively until an active field or the end of
                                    // the list is found.
                                    if (isFieldActive((ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0))) {
                                        return (ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0);
                                    } else {
                                        return findNextField((ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0));
                                    }
                                }
                            } else {
                                return findNextField(formFields.get(i + 1));
                            }
                        } else {
                            if (isFieldActive(formFields.get(i + 1))) {
                                return formFields.get(i + 1);
                            } else {
                                return findNextField(formFields.get(i + 1));
                            }
                        }
                    }
                }
            }
        } else if (field.getSelector() != null) {
            // A section field with a selector is located through its section spec. The first
            // top-level section with an equal spec id supplies the instance map and the position
            // to continue from.
            SectionViewField section = (SectionViewField) field;
            SectionViewField sectionSpecSection = null;
            int currentSectionPosition = 0;
            for (int i = 0; i < formFields.size(); i++) {
                if (formFields.get(i) instanceof SectionViewField) {
                    SectionViewField candidateSection = (SectionViewField) formFields.get(i);
                    if (candidateSection.getSectionSpecId() != null && candidateSection.getSectionSpecId().equals(section.getSectionSpecId())) {
                        sectionSpecSection = candidateSection;
                        currentSectionPosition = i;
                        break;
                    }
                }
            }
            // The instance list is looked up on the top-level section that shares this field's
            // section spec id, using the field's section instance id as the key.
            List<SectionViewField> instanceFields = (List) sectionSpecSection.getInstanceFieldsMap().get(section.getSectionInstanceId());

            if (instanceFields != null && instanceFields.size() > 0) {
                for (int i = 0; i < instanceFields.size(); i++) {
                    ViewField viewField1 = instanceFields.get(i);
                    if (viewField1.getSelector() != null && viewField1.getSelector().
                            equals(field.getSelector())) {
                        if ((i + 1) < instanceFields.size()) {
                            if (instanceFields.get(i + 1) instanceof SectionViewField) {
                                if (isFieldActive(instanceFields.get(i + 1))) {
                                    return instanceFields.get(i + 1);
                                } else {
                                    return findNextField(instanceFields.get(i + 1));
                                }
                            }
                        } else {
                            // This is the last field of the current instance. The loop takes the
                            // key that follows the current instance in the map's iteration order
                            // as the next instance, and tracks the largest instance id seen.
                            boolean found = false;
                            int maxSectionId = 0;
                            int nextInstanceid = -1;
                            for (Integer sectionInstanceId : sectionSpecSection.getInstanceFieldsMap().keySet()) {

                                if (found) {
                                    nextInstanceid = sectionInstanceId;
                                    found = false;
                                }
                                // the key after the current instance is the next instance
                                if (AppUtils.areEqual(section.getSectionInstanceId(), sectionInstanceId)) {
                                    found = true;
                                }
                                if (sectionInstanceId > maxSectionId) {
                                    maxSectionId = sectionInstanceId;
                                }

                            }
                            // If a higher instance id exists, focus moves to the first field of
                            // the following instance. Otherwise it leaves the section for the
                            // top-level field after it.
                            if (section.getSectionInstanceId() < maxSectionId) {
                                List<SectionViewField> nextInstanceFields = (List) sectionSpecSection.getInstanceFieldsMap().get(nextInstanceid);
                                if (nextInstanceFields != null && nextInstanceFields.size() > 0) {
                                    if (isFieldActive(nextInstanceFields.get(0))) {
                                        return nextInstanceFields.get(0);
                                    } else {
                                        return findNextField(nextInstanceFields.get(0));
                                    }
                                }
                            } else if ((currentSectionPosition + 1) < formFields.size()) {
                                if (formFields.get(currentSectionPosition + 1) instanceof SectionViewField) {
                                    SectionViewField sectionViewField = (SectionViewField) formFields.get(currentSectionPosition + 1);
                                    if (sectionViewField.getInstanceFieldsMap().size() > 0) {
                                        Iterator<Integer> iterator = sectionViewField.getInstanceFieldsMap().keySet().iterator();
                                        if (iterator.hasNext()) {
                                            int instanceId = iterator.next();
                                            if (isFieldActive((ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0))) {
                                                return (ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0);
                                            } else {
                                                return findNextField((ViewField) ((List) sectionViewField.getInstanceFieldsMap().get(instanceId)).get(0));
                                            }
                                        }
                                    } else {
                                        return findNextField(formFields.get(currentSectionPosition + 1));
                                    }
                                } else {
                                    if (isFieldActive(formFields.get(currentSectionPosition + 1))) {
                                        return formFields.get(currentSectionPosition + 1);
                                    } else {
                                        return findNextField(formFields.get(currentSectionPosition + 1));
                                    }
                                }
                            }
                        }

                    }
                }
            }
            return null;
        } else {
            // A section field without a selector is found in the top-level list by equals, and the
            // walk continues with the next top-level field.
            for (int i = 0; i < formFields.size(); i++) {
                ViewField viewField2 = formFields.get(i);
                if (viewField2.equals(field)) {
                    if ((i + 1) < formFields.size()) {
                        if (isFieldActive(formFields.get(i + 1))) {
                            return formFields.get(i + 1);
                        } else {
                            return findNextField(formFields.get(i + 1));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirrors bindDateField for time values, with the same rules for disabling the button.
     */
    void bindTimeField(ViewField field, int mode, String value) {
        Button pickTimeButton = (Button) field.getView();
        if (TextUtils.isEmpty(value)) {
            pickTimeButton.setText(R.string.pick_time);
        } else {
            pickTimeButton.setText(value);
        }
        if ((field.getLabelView() != null && field.getLabelView() == 0)
                || mode == 2 ||
                (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            pickTimeButton.setEnabled(false);
        } else {
            pickTimeButton.setEnabled(true);
        }
        applyTextColor(field);
    }

    /**
     * Same layout and handlers as addImageControls, but with flat all-caps text buttons and no
     * icons. Capture and pick go to captureSignature and pickSignatureImage, and capturePending is
     * left unchanged.
     */
    void addImageControlsCompat(final ViewField field, LinearLayout layout) {
        LinearLayout wrapperLayout = new LinearLayout(this);
        wrapperLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button viewButton = new Button(this);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setText(R.string.view_image_or_signature_form);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setSubViewId(viewAction);
                field.setSubView(viewButton);
                focusedField = field;
                focusCurrentField();
                onFieldCleared(field);
                MediaAttachment mediaAttachment = field.getFile();
                if (!TextUtils.isEmpty(mediaAttachment.getFilePath())) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(mediaAttachment.getFilePath());
                    Uri fileUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(AdvancedCustomerSearchActivity.this,
                                "in.dorsanex.effortaeoncredit.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(fileUri,
                            mediaAttachment.getMimeType());
                    startActivity(intent);
                }
            }
        });
        viewButton.setId(R.id.view_button);
        editLayout.addView(viewButton, createWeightParams());

        final Button deleteButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                field.setSubViewId(deleteAction);
                field.setSubView(deleteButton);
                focusedField = field;


                MediaAttachment mediaAttachment = field.getFile();
                String path = mediaAttachment.getFilePath();
                mediaAttachment.setFilePath(null);
                mediaAttachment.setFileId(null);
                showData(true, false, RefreshSource.FromNormal, false);
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getImageDirectory())) {
                    if (isDuplicateKey(path)) return;
                    boolean result = new File(path).delete();
                    if (result) {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Deleted " + path, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedCustomerSearchActivity.this, "Could not delete " + path, Toast.LENGTH_LONG).show();
                    }
                }
                onFieldCleared(field);
            }
        });

        deleteButton.setId(R.id.delete_button);
        editLayout.addView(deleteButton, createWeightParams());

        // Add both the edit view and delete buttons
        editLayout.setId(R.id.edit_controls_layout);
        wrapperLayout.addView(editLayout, blockParams);

        // Add capture/pick button
        LinearLayout captureImageLayout = new LinearLayout(this);
        captureImageLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setSubViewId(captureAction);
                field.setSubView(captureButton);
                focusedField = field;
                onFieldCleared(field);
                captureSignature(13);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureImageLayout.addView(captureButton, createWeightParams());

        final Button pickButton = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_image_or_signature_form);
        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                field.setSubViewId(pickAction);
                field.setSubView(pickButton);
                focusedField = field;
                onFieldCleared(field);
                pickSignatureImage(4);
            }

        });
        pickButton.setId(R.id.pick_button);
        captureImageLayout.addView(pickButton, createWeightParams());
        wrapperLayout.addView(captureImageLayout, blockParams);
        layout.addView(wrapperLayout, blockParams);
        field.setView(wrapperLayout);
        field.setColor(getPrimaryColor());
    }

    /**
     * The field's view is a layout holding separate date and time buttons. One stored value is
     * parsed once and shown through the app's date formatter and time formatter.
     */
    void bindDateTimeField(ViewField field, int mode, String value) {
        LinearLayout ll = (LinearLayout) field.getView();
        Button pickDateButton = (Button) ll.findViewById(R.id.pick_date_button);
        Button pickTimeButton = (Button) ll.findViewById(R.id.pick_time_buton);
        Date dateTime;
        // With no value, both buttons show their pick prompts.
        if (TextUtils.isEmpty(value)) {
            pickDateButton.setText(getString(R.string.pick_date_text));
            pickTimeButton.setText(getString(R.string.pick_time_text));
        } else {
            dateTime = DateUtils2.parseDate(value);
            SimpleDateFormat formatter = AppUtils.getDateFormat(getApplicationContext());
            SimpleDateFormat timeFormatter = AppUtils.getTimeFormat(getApplicationContext());
            pickDateButton.setText(formatter.format(dateTime));
            pickTimeButton.setText(timeFormatter.format(dateTime));
        }
    }

    /**
     * Creates the date button for a field and makes it the field's view. Tapping it clears the
     * field and opens a date picker.
     */
    void addDatePickerButton(final ViewField field, LinearLayout editorView) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                focusedField = field;

                onFieldCleared(field);

                Calendar calendar = Calendar.getInstance();
                // The picker opens on the field's remote value when there is one. Otherwise it
                // opens on the current date and time.
                if (!TextUtils.isEmpty(field.getRemoteValue()))
                    calendar.setTime(AppUtils.parseDate(field.getRemoteValue()));
                // The activity is both the context and the OnDateSetListener, so the chosen date
                // comes back through onDateSet. The dialog is kept in commonHelper.
                commonHelper = new IndexedDatePickerDialog(0, AdvancedCustomerSearchActivity.this, AdvancedCustomerSearchActivity.this, calendar);
                commonHelper.show();
            }
        });
        // The focus listener is attached only when a matching mode is on and the field drives
        // other fields. Focus loss applies to fields that filter others, and focus gain to fields
        // that control others' visibility.
        if ((filterOnFocusLoss && field.isFilteringOfOtherFieldsDependsOnThis()) ||
                (filterOnFocusGain && field.isVisibilityOfOtherFieldsDependsOnThis()))
            button.setOnFocusChangeListener(this);
        editorView.addView(button, blockParams);
        field.setView(button);
        AppUtils.applyButtonStyle(editorView, button, context);
    }

    /**
     * A field can take focus only when all of these hold: it has a selector, its label view is not
     * 0, visible is not 0, and visible-for-client is unset or true. It must also pass the
     * visibility and enable criteria, not be disabled, and already have a view.
     */
    boolean isFieldActive(ViewField field) {
        return field.getSelector() != null && field.getLabelView() != 0 && field.getVisible() != 0 && (field.getVisibleForClient() == null
                || (field.getVisibleForClient() != null && field.getVisibleForClient()))
                && field.isItVisibleByCriteria() && field.isItEnabledByCriteria() && !field.isDisabled() && field.getView() != null;
    }

    /**
     * Each call counts the bind. Calls in mode 1 are also counted separately.
     */
    void bindBooleanSpinner(ViewField field, int mode, String value) {
        spinnerBindCount++;
        if (mode == 1) {
            spinnerBindCountInModeOne++;
        }
        Spinner booleanValueSpinner = (Spinner) field.getView();
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, booleanOptions);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        booleanValueSpinner.setAdapter(dataAdapter);

        // The selection comes from the field's remote value. Empty selects the placeholder at
        // index 0.
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            booleanValueSpinner.setSelection(0);
        } else {
            boolean remoteValue = Boolean.parseBoolean(field.getRemoteValue());
            // Boolean.parseBoolean is true only for "true", ignoring case. Any other non-empty
            // value, such as "yes" or "1", selects "No" at index 2.
            booleanValueSpinner.setSelection(remoteValue ? 1 : 2);
        }
        // The spinner is read-only when the label view is 0, in mode 2, or for a remote field with
        // value 1. These are the same rules used for the date and time buttons.
        if ((field.getLabelView() != null && field.getLabelView() == 0) ||
                mode == 2 ||
                (field.getRemoteField() != null && field.getRemoteField() == 1)) {
            booleanValueSpinner.setEnabled(false);
        } else {
            booleanValueSpinner.setEnabled(true);
        }
    }

}
