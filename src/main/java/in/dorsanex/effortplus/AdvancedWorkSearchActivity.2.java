package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, View.OnFocusChangeListener {


    private String capturedImagePath;

    private ProgressDialog progressDialog;

    private TextView progressText;

    private FormDao workflowRepository;

    private FormSpecDao keyRepository;

    boolean busy = false;

    private NoteDao entityFactory;

    private EntityFieldSpecStore answerLinkStore;

    private EntityStore entityRepository;

    private ArrayList<ViewField> currentFields;

    private FormFileDao attachmentDeleter;

    private CustomerTypeDao customerTypeStore;

    private DataSourceFormSpecDao appSettings;

    private DataSourceRequestParamsDao fieldIdRepository;

    private FieldValueSpecStore3 fieldFormatter;

    WorkFlowStatusDao formRepository;

    private long localFormId;

    private FieldValueSpecStore2 fieldTypeStore;

    private Context context;

    Context activityContext;

    boolean autoSave = true;

    // Numeric field values keyed by selector, rebuilt by syncDependentValues.
    private HashMap<String, Double> computedValues = new HashMap<>();

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick,
    }

    AlertDialog alertDialog;

    LinearLayout.LayoutParams fieldLayoutParams;


    // Copies between a field and its view. With setDataFromModelToView the model value is pushed
    // into the view first; in every case the view is then read back into the model.
    private void syncFieldWithView(ViewField field, boolean setDataFromModelToView) {
        View view = field.getView();
        // Inside this block, break means the view holds nothing usable and falls through to
        // clearing the model value at the end; return keeps whatever was just stored.
        do {
            if (view instanceof EditText) {
                try {
                    EditText param = (EditText) view;
                    if (setDataFromModelToView && field.getRemoteValue() != null) {
                        param.setText(field.getRemoteValue());
                    }
                    // Reading back after writing means the model ends up holding the view's text.
                    field.setRemoteValue(AppUtils.getText(param));

                    // Type 16 values are rewritten to two decimals with the US locale, so the
                    // separator is always a dot: "3.14159" becomes "3.14", "5" becomes "5.00", and
                    // "0.5" becomes ".50" because the pattern has no required integer digit.
                    if (field.getType() == 16) {
                        if (!TextUtils.isEmpty(field.getRemoteValue())) {
                            field.setRemoteValue(field.getRemoteValue());
                            Double d = Double.parseDouble(field.getRemoteValue());
                            if (d != null) {
                                DecimalFormat dFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                                dFormat.applyPattern("##.00");
                                field.setRemoteValue(dFormat.format(d));
                            } else {
                                field.setRemoteValue(null);
                            }
                            return;
                        }
                    }
                } catch (NumberFormatException ex) {
                    // the unformatted value is kept
                }
                return;
            }
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                String selectedValue;

                // Only "Yes" or "No" are pushed into the spinner. Any other model value is cleared
                // in the model while the spinner keeps its current selection, and the read-back
                // below decides the final value.
                if (setDataFromModelToView && field.getRemoteValue() != null) {
                    try {
                        if ("Yes".equals(field.getRemoteValue()) || "No".equals(field.getRemoteValue())) {
                            SpinnerAdapter spinnerAdapter = spinner.getAdapter();
                            int Pos = ((ArrayAdapter) spinnerAdapter).getPosition(field.getRemoteValue());
                            spinner.setSelection(Pos);

                        } else {
                            field.setRemoteValue(null);
                        }
                    } catch (Exception e) {
                    }
                }
                // With nothing selected this yields the string "null", which matches none of the
                // cases below.
                selectedValue = String.valueOf(spinner.getSelectedItem());

                // Boolean spinners store "true" or "false"; any other selection clears the value.
                if (field.getType() == 4) {
                    if ("Yes".equals(selectedValue)) {
                        selectedValue = "true";
                    } else if ("No".equals(selectedValue)) {
                        selectedValue = "false";
                    } else {
                        break;
                    }

                    field.setRemoteValue(selectedValue);
                    return;
                } else if (field.getType() == 5) {
                    Long id;
                    if (field instanceof SectionViewField) {
                        // Section fields resolve names through their own value store. An unknown
                        // name clears the value; "Red" with id 42 is stored as "42".
                        id = fieldFormatter.getValueId(field.getFieldSpecId(), selectedValue);
                    } else {
                        id = fieldTypeStore.getValueId(field.getFieldSpecId(), selectedValue);
                    }
                    if (id != null) {
                        selectedValue = "" + id;
                        field.setRemoteValue(selectedValue);
                        return;
                    }
                } else if (field.getType() == 24) {
                    Long id = customerTypeStore.getCustomerTypeId(selectedValue);
                    if (id != null) {
                        selectedValue = "" + id;
                        field.setRemoteValue(selectedValue);
                        return;
                    }
                } else if (field.getType() == 20) {
                    // The placeholder entry counts as no selection and clears the value.
                    if (!selectedValue.equalsIgnoreCase("Pick a country")) {
                        field.setRemoteValue(selectedValue);
                        return;
                    }
                } else
                    return; // Not supported
                break;
            } else if (field.getType() == 6) {
                if (!(view instanceof Button)) {
                    return;
                }
                if (setDataFromModelToView) {
                    String textValue = "";
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {

                        String value = field.getRemoteValue();

                        if (!TextUtils.isEmpty(value)) {
                            // Stored ids are comma separated and spaces are removed first, so "12,
                            // 15" yields "12" and "15"; each token goes through Long.parseLong, so
                            // a non-numeric token throws out of this method.
                            String newtext = value.replace(" ", "");
                            if (!TextUtils.isEmpty(newtext)) {

                                String selectedValues[] = newtext.split(",");
                                if (selectedValues != null) {
                                    for (int i = 0; i < selectedValues.length; i++) {
                                        selectedValues[i] = selectedValues[i].trim();
                                        if (field instanceof SectionViewField) {
                                            selectedValues[i] = fieldFormatter.getValueName(Long.parseLong(selectedValues[i]));
                                        } else {
                                            selectedValues[i] = fieldTypeStore.getValueName(Long.valueOf(Long.parseLong(selectedValues[i])));
                                        }
                                    }
                                    textValue = TextUtils.join(",", selectedValues);
                                }
                            }
                        }
                    }
                    // The button text is replaced only when the model has a value, so an empty
                    // model leaves the current text, which is then read back below.
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {

                        Button button = (Button) view;
                        button.setText(textValue);
                    }
                }
                Button multiSpinner = (Button) view;
                String selectedValue = multiSpinner.getText().toString();
                String result = null;

                if (!TextUtils.isEmpty(selectedValue)) {
                    String[] names = selectedValue.split(",");
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < names.length; i++) {
                        names[i] = names[i].trim();
                        Long id;
                        if (field instanceof SectionViewField) {
                            id = fieldFormatter.getValueId(field.getFieldSpecId(), names[i]);
                            if (id != null) {
                                ids.add(id + "");
                            }
                        } else {
                            id = fieldTypeStore.getValueId(field.getFieldSpecId(), names[i]);
                            if (id != null) {
                                ids.add(id + "");
                            }
                        }
                    }
                    // Names with no matching id are dropped: "Red, Blue" with only Red known (id
                    // 42) stores "42"; if none match, the empty string is stored rather than null.
                    result = TextUtils.join(",", ids);
                }

                // Result stays null only when the button text is empty, and that clears the model
                // value.
                if (result == null) {
                    break;
                } else {
                    field.setRemoteValue(result);
                    return;
                }
            } else if ( field.getType() == 18){
                try {
                    if (field.getView() != null) {
                        // The location view is a container; its text lives in the child EditText
                        // with this id.
                        EditText edTxtLocation = (EditText) field.getView().findViewById(R.id.pick_location_edittext);
                        if (setDataFromModelToView && field.getRemoteValue() != null) {
                            edTxtLocation.setText(field.getRemoteValue());
                        }

                        String value = AppUtils.getText(edTxtLocation);
                        if (edTxtLocation != null) {
                            field.setRemoteValue(value);
                        }
                        return;
                    }
                } catch (Exception ex) {
                }
                // Any failure above leaves the model value as it was.
                return;

            }
            else {
                return;
            }
        } while (false);
        // Reached only through break.
        field.setRemoteValue(null);
    }

    // Rebuilds computedValues from the current views. Top-level numeric fields use their selector
    // as key, and section fields add the instance, as "price[2]". Each attribute of a linked
    // entity adds "_" and its unique name, as "cust_limit" or "cust_limit[2]".
    private void syncDependentValues(boolean setDataFromModelToView) {
        // Cleared first so fields removed or hidden since the last pass leave no stale entries.
        computedValues.clear();
        for (ViewField field : currentFields) {
            if (field instanceof SectionViewField) {
                List<SectionViewField> sectionFields;
                SectionViewField sectionViewField = (SectionViewField) field;
                for (Integer integer : sectionViewField.getInstanceFieldsMap().keySet()) {
                    int sectionInstance = integer;
                    // The instance map's lists are read as SectionViewField lists through a raw
                    // cast.
                    sectionFields = (List<SectionViewField>) (List) sectionViewField.getInstanceFieldsMap().get(sectionInstance);
                    for (SectionViewField sectionField : sectionFields) {
                        // The view is synced before its value is read, so the map reflects what is
                        // on screen.
                        syncFieldWithView(sectionField, setDataFromModelToView);
                        String key;
                        if ((sectionField.getType() == 2 || sectionField.getType() == 16) && !sectionField.isIgnored()) {
                            key = sectionField.getSelector() + "[" + sectionInstance + "]";

                            if (!TextUtils.isEmpty(sectionField.getRemoteValue()) && sectionField.isItVisibleByCriteria()) {
                                computedValues.put(key, parseDoubleOrNull(sectionField.getRemoteValue()));
                            } else {
                                computedValues.remove(key);
                            }
                        }

                        if (sectionField.getType() == 14 && !sectionField.isIgnored() && sectionField.isItVisibleByCriteria()) {
                            if (sectionField.getLocalValue() != null) {
                                // For type 14 the local value holds the linked entity's id as a
                                // decimal string.
                                EntityRecord answerToRecord = entityRepository.getEntity(Long.valueOf(sectionField.getLocalValue()));
                                // The entity's key attribute is published under the bare key;
                                // every attribute is also published below under the key plus "_"
                                // and its unique name.
                                Attribute answerAttr = answerLinkStore.getKeyAttribute(answerToRecord.getEntitySpecId());
                                if (answerAttr != null) {
                                    EntityFieldStore fieldStore = EntityFieldStore.getInstance(getApplicationContext());
                                    key = sectionField.getSelector() + "[" + sectionInstance + "]";
                                    AttachmentValue fieldValue = fieldStore.getFieldValue(answerToRecord.getId(), answerAttr.getId());

                                    if (sectionField.isItVisibleByCriteria() && fieldValue != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                        computedValues.put(key, parseDoubleOrNull(fieldValue.getValue()));
                                    } else {
                                        computedValues.remove(key);
                                    }
                                }

                                List<Attribute> integerList = answerLinkStore.getAttributes(answerToRecord.getEntitySpecId());
                                if (integerList != null) {
                                    for (Attribute item : integerList) {
                                        EntityFieldStore fieldStore = EntityFieldStore.getInstance(getApplicationContext());
                                        key = sectionField.getSelector() + "_" + item.getUniqueName() + "[" + sectionInstance + "]";
                                        AttachmentValue fieldValue = fieldStore.getFieldValue(answerToRecord.getId(), item.getId());

                                        if (sectionField.isItVisibleByCriteria() && fieldValue != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                            computedValues.put(key, parseDoubleOrNull(fieldValue.getValue()));
                                        } else {
                                            computedValues.remove(key);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                String key;
                syncFieldWithView(field, setDataFromModelToView);
                boolean ignored;
                // A null ignored flag counts as not ignored.
                if (field.isIgnored() == null) {
                    ignored = false;
                } else {
                    ignored = field.isIgnored();
                }
                if ((field.getType() == 2 || field.getType() == 16) && !ignored) {
                    key = field.getSelector();

                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isItVisibleByCriteria()) {
                        computedValues.put(key, parseDoubleOrNull(field.getRemoteValue()));
                    } else {
                        computedValues.remove(key);
                    }
                }
                if (field.getType() == 14 && !ignored && field.isItVisibleByCriteria()) {
                    if (field.getLocalValue() != null) {
                        EntityRecord answerToRecord = entityRepository.getEntity(Long.valueOf(field.getLocalValue()));
                        Attribute answerAttr = answerLinkStore.getKeyAttribute(answerToRecord.getEntitySpecId());
                        if (answerAttr != null) {
                            EntityFieldStore fieldStore = EntityFieldStore.getInstance(getApplicationContext());
                            key = field.getSelector();
                            AttachmentValue fieldValue = fieldStore.getFieldValue(answerToRecord.getId(), answerAttr.getId());

                            if (field.isItVisibleByCriteria() && fieldValue != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                computedValues.put(key, parseDoubleOrNull(fieldValue.getValue()));
                            } else {
                                computedValues.remove(key);
                            }
                        }

                        List<Attribute> integerList = answerLinkStore.getAttributes(answerToRecord.getEntitySpecId());
                        if (integerList != null) {
                            for (Attribute item : integerList) {
                                EntityFieldStore fieldStore = EntityFieldStore.getInstance(getApplicationContext());
                                key = field.getSelector() + "_" + item.getUniqueName();
                                AttachmentValue fieldValue = fieldStore.getFieldValue(answerToRecord.getId(), item.getId());

                                if (field.isItVisibleByCriteria() && fieldValue != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                    computedValues.put(key, parseDoubleOrNull(fieldValue.getValue()));
                                } else {
                                    computedValues.remove(key);
                                }
                            }
                        }

                    }
                }
            }
        }

        // Dependents run only after the whole map is rebuilt, so every key is current when they
        // read it.
        refreshDependents();
    }

    // True when some entry is at least value. With entries "5" and "10", a value of 7 gives true
    // and 11 gives false; null or empty input gives false. Entries are parsed with Long.parseLong,
    // so a non-numeric entry reached before a match throws.
    public static boolean containsValueAtLeast(List<String> validationTypes, Long value) {

        if (validationTypes == null || validationTypes.size() <= 0)
            return false;
        if (value == null) {
            return false;
        }
        int numTypes = validationTypes.size();
        for (int index = 0; index < numTypes; ++index) {
            if (value <= Long.parseLong(validationTypes.get(index))) {
                return true;
            }
        }
        return false;
    }


    // Searches top-level fields only, not section instances, and returns the first match or null.
    private ViewField findFieldById(long fieldId) {
        for (ViewField field : currentFields) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId() == fieldId) {
                return field;
            }
        }
        return null;
    }

    // Prepares sign-<timestamp>.png under the app-named folder in external storage and asks the
    // capture activity to write there. Nothing starts if the storage check fails, and the path
    // stays in capturedImagePath.
    private void startSignatureCapture(int requestCode) {
        if (!AppUtils.isStorageMounted(this, true)) {
            return;
        }
        capturedImagePath = Environment.getExternalStorageDirectory()
                + "/" + getString(R.string.app_name) + "/sign-" + AppUtils.buildTimestamp() + ".png";

        File file = new File(capturedImagePath);
        File directory = new File(file.getParent());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        Intent captureIntent = new Intent(this, SignatureCaptureActivity.class);
        Uri uri = null;
        // From Android N on, the file goes out as a FileProvider content URI with read and write
        // grants; the authority must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    "in.dorsanex.effortaeoncredit.fileprovider", file);
            captureIntent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } else {
            uri = Uri.fromFile(file);
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(captureIntent, requestCode);
    }

    // Checks text against the field type: 3 is a date, 11 a time, 19 a date and time, 2 and 16 are
    // numbers, and 8 goes through validateValue. Any other type is accepted.
    private boolean isValidInput(ViewField field, String value) {
        switch (field.getType()) {
            case 3: {
                // Only android.net.ParseException, the type imported here, turns into false; other
                // exceptions from parsing propagate.
                try {
                    AppUtils.getDateFormat((Context) this).format(AppUtils.parseDate(value));
                    return true;
                } catch (ParseException ex) {
                    return false;
                }
            }
            case 11: {
                try {
                    // Time text must have two-digit hours and minutes at fixed positions: "09:30"
                    // gives 9 and 30, while shorter text or non-digits throw out of this method.
                    int hours = Integer.parseInt(value.substring(0, 2));
                    int minutes = Integer.parseInt(value.substring(3, 5));
                    AppUtils.getTimeFormat(this).format(AppUtils.buildTime(hours, minutes));
                    return true;
                } catch (ParseException ex) {
                    return false;
                }
            }
            case 19: {
                try {
                    AppUtils.getDateTimeFormat(this).format(DateUtils2.parseDate(value));
                    return true;
                } catch (ParseException ex) {
                    return false;
                }
            }
            case 16:
            case 2: {
                return AppUtils.validateNumber(value, field.getRequired()) != EffortApplication.ValidationResult.Invalid;
            }
            case 8: {
                return AppUtils.validateValue(value, field.getRequired()) != EffortApplication.ValidationResult.Invalid;
            }
        }
        return true;
    }

    // Records an img-<timestamp>.jpg path and creates its folder before the chooser opens; the
    // picked image itself arrives through the activity result.
    private void pickImage(int activityRequestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        capturedImagePath = Environment.getExternalStorageDirectory()
                + "/" + getString(R.string.app_name) + "/img-" + AppUtils.buildTimestamp() + ".jpg";

        File file = new File(capturedImagePath);
        File directory = new File(file.getParent());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        startActivityForResult(Intent.createChooser(intent, "Pick image from"), activityRequestCode);
    }

    // Unlike pickImage, no target path is prepared here.
    private void pickSignatureImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), requestCode);
    }

    // The dialog is shown with empty texts, then its content is swapped for the progress_bar
    // layout. progressText keeps a handle for later updates, and back presses or outside touches
    // cannot cancel it.
    private void showProgressDialog() {
        try {
            progressDialog = ProgressDialog.show(context, "", "", true);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // A null parent is passed because setContentView supplies the parent; this inflate is
            // what the InflateParams suppression on the class covers.
            View contentView = layoutInflater.inflate(R.layout.progress_bar, null, false);
            progressText = (TextView) contentView.findViewById(R.id.progressText);
            progressDialog.setContentView(contentView);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private LinearLayout.LayoutParams createViewLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return layoutParams;
    }

    // True when a type 12 or 13 field's file, a note or a form file already uses this unique id;
    // fields with no type are skipped.
    private boolean isNameReferenced(String uniqueName) {
        for (ViewField field : currentFields) {
            if (field.getType() == null) {
                continue;
            }
            if (field.getType() == 12 || field.getType() == 13) {
                if (field.getFile() != null && TextUtils.equals(uniqueName, field.getFile().getUniqueId())) {
                    return true;
                }
            }
        }
        if (entityFactory.hasUniqueId(uniqueName) || attachmentDeleter.hasUniqueId(uniqueName)) {
            return true;
        }
        return false;
    }


    private LinearLayout.LayoutParams createEditLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // Starts one AttachmentLoadTask per data source linked to this field's spec. Ids of 0 and
    // missing specs are skipped, and top-level fields pass -1 as the section instance.
    private void loadAttachments(ViewField field) {
        if (field.getFieldSpecUniqueId() != null) {
            List<Long> dataSources = fieldIdRepository.getDataSourceIds(field.getFieldSpecUniqueId());
            if (dataSources != null && dataSources.size() > 0) {
                for (int i = 0; i < dataSources.size(); i++) {
                    long dataSourceId = dataSources.get(i);

                    if (dataSourceId != 0) {
                        FormSpecDataSource dataSource = appSettings.getFormSpec(dataSourceId);
                        if (dataSource != null) {
                            int sectionInstanceId = -1;
                            if (field instanceof SectionViewField) {
                                sectionInstanceId = ((SectionViewField) field).getSectionInstanceId();
                            }

                            new AttachmentLoadTask(dataSource, sectionInstanceId, false).execute();
                        }
                    }
                }
            }
        }
    }

    // Any confirm dialog is dismissed first so only one dialog is up. This alert has no buttons
    // and cannot be cancelled, so only code can close it.
    private void showAlertMessage(String message) {

        try {
            dismissConfirmDialog();
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception e) {

        }

    }

    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        // Width 0 with weight 50 splits the row by weight, so two such views each take half.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
        return layoutParams;
    }

    // A criterion with no fixed value takes the current value of its reference field, looked up in
    // the same section instance for section fields. The returned condition is changed in place.
    private CustomerFilterCondition findLinkedRecord(ViewField field) {
        CustomerFilterCondition condition = CustomerFilteringCriteriaDao.getInstance(context).getCriteriaByFieldSpec(field.getFieldSpecId());
        if (condition != null && TextUtils.isEmpty(condition.getValue())) {
            ViewField refViewField = findFieldByLabel(condition.getReferenceFieldExpressionId(), field instanceof SectionViewField ? ((SectionViewField) field).getSectionInstanceId() : null);
            if (refViewField != null) {
                condition.setValue(refViewField.getRemoteValue());
            }

        }
        return condition;
    }
    // Opens workflow details only when the form has an approval record; the stage is sent as
    // "Name(Status)", for example "Review(Pending)".
    private void openWorkflowDetails() {

        Intent intent = new Intent(AdvancedWorkSearchActivity.this, WorkFlowDetailsActivity.class);
        ApprovalRecord stage = formRepository.getApprovalRecord(localFormId);

        if (stage != null) {
            workflowRepository.getFormSpecId(localFormId);
            keyRepository.getWorkflowName(workflowRepository.getFormSpecId(localFormId));

        } else {
            return;
        }

        intent.putExtra("localFormId", localFormId);
        intent.putExtra("workflowName", keyRepository.getWorkflowName(workflowRepository.getFormSpecId(localFormId)));
        intent.putExtra("formIdentifier", "");
        intent.putExtra("stageName", stage.getName() + "(" + stage.getStatus() + ")");

        startActivity(intent);
    }


    private void refreshDependents(){

    }
}
