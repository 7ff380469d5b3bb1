package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedCustomerSearchActivity extends ThemedActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnFocusChangeListener {

    private Customer customer;
    private CustomerFieldConfigDao2 contactDbHelper;
    private View firstNameRow;
    private EditText firstNameField;
    private View emailRow;
    private EditText descriptionInput;
    Context context;
    private View phoneRow;
    private EditText notesInput;
    private View addressRow;
    private EditText addressField;
    private View cityRow;
    private EditText cityField;
    private View row21Container;
    private EditText gstInput;
    private View row20Container;
    private EditText row20Input;
    private AdvancedCustomerSearchFragment searchFragment;
    private List<CustomerType> categories;
    private List<String> countryList;
    private String customerLabel;
    private View addressLayout;
    private View primaryContactLayout;
    private View secondaryContactLayout;
    private FormFileDao formFileDao;
    private View fieldRowA;
    private EditText fieldTextA;
    private View areaLayout;
    private EditText areaInput;
    private View fieldRowC;
    private EditText emailInput;
    private View cityLayout;
    private EditText cityInput;
    private View currentView;
    private EditText fieldTextE;
    private View districtLayout;
    private EditText codeInput;
    private View contentView;
    private Spinner countrySpinner;
    private View fieldRowH;
    private EditText fieldTextH;
    private View fieldRowI;
    private EditText cityInput2;
    private View fieldRowJ;
    private EditText fieldTextJ;
    private View fieldRowK;
    private EditText fieldTextK;
    private View fieldRowL;
    private EditText countryInput;
    private View fieldRowM;
    private EditText contactInput;
    private ArrayList<ViewField> formFields;
    private EntityStore addressDao;
    private EntityFieldSpecStore entityPermissions;
    private DataSourceFormSpecDao attachmentRepository;
    private DataSourceRequestParamsDao attachmentIdStore;
    private NoteDao noteDao;
    LinearLayout.LayoutParams layoutParams;
    SaveTiming saveTiming;
    AlertDialog alertDialog;
    private Context activityContext;
    private boolean isFromSection;
    private boolean editMode;
    private String fieldKey = null;
    int selectedIndex = -1;
    boolean allFieldsValid = true;
    private HashMap<String, Double> doubleValues = new HashMap<>();
    boolean fetching = false;
    int countB = 0;
    boolean autoSave = true;
    long lastFetchTime = 0;

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Rebuilds doubleValues from scratch. Only fields inside section instances get entries; plain
     * fields are only re-read. Keys take the form selector[instance], so selector "amt" in
     * instance 2 becomes "amt[2]". Every stored value must parse as a double, or
     * Double.parseDouble throws.
     */
    private void fillValueMap(boolean refresh) {
        doubleValues.clear();
        for (ViewField field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField section = (SectionViewField) field;

                for (Integer key1 : section.getInstanceFieldsMap().keySet()) {
                    for (SectionViewField field1 : (List<SectionViewField>) (List) section.getInstanceFieldsMap().get(key1)) {
                        readFieldValue(field1, refresh);
                        // decimal (2) and percentage (16) fields
                        if (field1.getType().intValue() == 2 || field1.getType().intValue() == 16) {
                            if (!field1.isDisabled()) {
                                String key = field1.getSelector() + "[" + key1 + "]";
                                if (!TextUtils.isEmpty(field1.getRemoteValue()) && field1.isItVisibleByCriteria()) {
                                    doubleValues.put(key, Double.parseDouble(field1.getRemoteValue()));
                                } else {
                                    doubleValues.remove(key);
                                }
                            }
                        }
                        // linked entity fields (14)
                        if (field1.getType().intValue() == 14) {
                            if (!field1.isDisabled() && field1.isItVisibleByCriteria()) {
                                if (field1.getLocalValue() != null) {
                                    // The local value of a linked entity field holds the entity id
                                    // and must parse as a long.
                                    long entityId = Long.parseLong(field1.getLocalValue());
                                    EntityRecord entity = addressDao.getEntity(entityId);
                                    // The identifier attribute's value goes under the field's own
                                    // key, e.g. "cust[2]". Each visible attribute goes under
                                    // selector_attribute[instance], e.g. "cust_rate[2]".
                                    Attribute identifier = entityPermissions.findIdentifier(entity.getSpecId().longValue());
                                    if (identifier != null) {
                                        String key = field1.getSelector() + "[" + key1 + "]";
                                        AttachmentValue rec = EntityFieldStore.getInstance(getApplicationContext())
                                                .loadField(entity.getId().longValue(), identifier.getId().longValue());
                                        // Blank or missing values drop the key instead of storing
                                        // zero, so such a value counts as absent rather than 0.
                                        if (field1.isItVisibleByCriteria() && rec != null && !TextUtils.isEmpty(rec.getValue())) {
                                            doubleValues.put(key, Double.parseDouble(rec.getValue()));
                                        } else {
                                            doubleValues.remove(key);
                                        }
                                    }
                                    List<Attribute> attributes = entityPermissions.listVisibleForEntity(entity.getSpecId());
                                    if (attributes != null) {
                                        for (Attribute attribute : attributes) {
                                            String key = field1.getSelector() + "_" + attribute.getSelector() + "[" + key1 + "]";
                                            AttachmentValue rec = EntityFieldStore.getInstance(getApplicationContext())
                                                    .loadField(entity.getId().longValue(), attribute.getId().longValue());
                                            if (field1.isItVisibleByCriteria() && rec != null && !TextUtils.isEmpty(rec.getValue())) {
                                                doubleValues.put(key, Double.parseDouble(rec.getValue()));
                                            } else {
                                                doubleValues.remove(key);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                readFieldValue(field, refresh);
            }
        }
    }

    /**
     * True if any entry is at least threshold. For example, ["3", "10"] with threshold 5 gives
     * true. A null or empty list, or a null threshold, gives false. Every entry must parse as a
     * long, or Long.parseLong throws.
     */
    public static boolean hasValueAtOrAbove(List<String> args, Long threshold) {
        if (args == null || args.size() <= 0) {
            return false;
        }
        if (threshold == null) {
            return false;
        }
        int len = args.size();
        for (int i = 0; i < len; i++) {
            Long val = Long.parseLong(args.get(i));
            if (threshold <= val) {
                return true;
            }
        }
        return false;
    }

    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Overwrites fieldKey with a new timestamped path and creates its parent directory. Any
        // earlier value in fieldKey is lost.
        fieldKey = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File capturedFile = new File(fieldKey);
        File path = new File(capturedFile.getParent());
        if (!path.exists()) {
            path.mkdirs();
        }

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick image from"), requestCode);
    }

    private void selectCountry(String str) {
        if (!TextUtils.isEmpty(str)) {
            int position = AppUtils.indexOf(countryList, str);
            if (position != -1) {
                countrySpinner.setSelection(position);
                return;
            }
            Toast.makeText(this, "Sorry! " + str + " does not exist in the app's country list. " +
                    "Picking the first country.", Toast.LENGTH_LONG).show();
        }
        // Reached for an empty name and for a name not in countryList. Both leave the spinner at
        // position 0, which collectFormData saves as no country.
        countrySpinner.setSelection(0);
    }

    /**
     * Type codes: 8 email, 3 date, 11 time, 19 date-time, 2 decimal, 16 percentage. Any other type
     * is accepted as is. The field's required flag is passed to the email and decimal checks.
     */
    private boolean isValidValue(ViewField field, String str) {
        switch (field.getType()) {
            case 8:
                return AppUtils.checkEmail(str, field.getRequired().booleanValue()) != EffortApplication.ValidationResult.Invalid;
            case 3:
                try {
                    AppUtils.getDateFormat((Context) this).format(AppUtils.parseDate(str));
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            case 11:
                try {
                    // Expects "HH:mm" with the hour at positions 0-1 and the minute at 3-4. For
                    // example, "09:30" gives h = 9 and m = 30.
                    int h = Integer.parseInt(str.substring(0, 2));
                    int m = Integer.parseInt(str.substring(3, 5));
                    AppUtils.getTimeFormat(this).format(AppUtils.buildTime(h, m));
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            case 19:
                try {
                    AppUtils.getDateTimeFormat(this).format(DateUtils2.parseDate(str));
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            case 2:
            case 16:
                return AppUtils.checkDecimal(str, field.getRequired().booleanValue()) != EffortApplication.ValidationResult.Invalid;
        }
        return true;
    }

    private void pickSignatureImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), requestCode);
    }

    /**
     * Dismisses any previous dialog first so alertDialog holds at most one. The dialog cannot be
     * cancelled by back or an outside touch, so it stays until dismissErrorDialog is called. Any
     * failure while building or showing it is ignored.
     */
    private void showErrorDialog(final String message) {
        try {
            dismissErrorDialog();
            alertDialog = new AlertDialog.Builder(activityContext).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    private void captureSignature(int requestCode) {
        if (!AppUtils.isStorageMounted(this, true)) {
            return;
        }
        // The path is recorded in fieldKey before the capture starts.
        fieldKey = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/sign-" + AppUtils.getTimestamp() + ".png";
        File capturedFile = new File(fieldKey);
        File path = new File(capturedFile.getParent());
        if (!path.exists()) {
            path.mkdirs();
        }
        Intent intent = new Intent(this, SignatureCaptureActivity.class);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "in.dorsanex.effortaeoncredit.fileprovider", capturedFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(capturedFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A path counts as in use if an image (12) or signature (13) field of this form points at it,
     * or if form files or notes reference it. TextUtils.equals treats two nulls as equal.
     */
    private boolean isMediaPathInUse(String path) {
        // image (12) and signature (13) fields of the form
        for (ViewField field : formFields) {
            if (field.getType() != null && (field.getType().intValue() == 12 || field.getType().intValue() == 13)
                    && field.getFileUpload() != null && TextUtils.equals(path, field.getFileUpload().getLocalPath())) {
                return true;
            }
        }
        return formFileDao.containsPath(path) || noteDao.containsPath(path);
    }

    private void capturePhoto(int requestCode) {
        // When permissions are missing, this only requests them (request code 12) and returns. The
        // capture itself needs a later call after they are granted.
        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, activityContext) && !AppUtils.permissionsGrantedByDefault()) {
            ActivityCompat.requestPermissions(this, EffortProvider.CAMERA_PERMISSIONS, 12);
            return;
        }
        if (!AppUtils.isStorageMounted(this, true)) {
            return;
        }
        fieldKey = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File capturedFile = new File(fieldKey);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "in.dorsanex.effortaeoncredit.fileprovider", capturedFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(capturedFile);
        }
        // The directory must exist before the camera app writes to the output URI.
        File path = new File(capturedFile.getParent());
        if (!path.exists()) {
            path.mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The transaction is committed only in edit mode; otherwise it is discarded and nothing
     * changes.
     */
    private void showSearchFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (editMode) {
            transaction.show(searchFragment);
            transaction.commit();
        }
    }

    /**
     * Does nothing when no customer is loaded. Otherwise it copies every input into the customer,
     * overwriting earlier values with whatever text the inputs hold.
     */
    private void collectFormData() {
        if (customer == null) {
            return;
        }

        customer.setFirstName(AppUtils.getText(firstNameField));
        customer.setDescription(AppUtils.getText(descriptionInput));
        customer.setName(AppUtils.getText(fieldTextA));
        customer.setArea(AppUtils.getText(areaInput));
        customer.setEmail(AppUtils.getText(emailInput));
        // Spinner position 0 means no country chosen and is stored as an empty string.
        // selectCountry falls back to it.
        customer.setCountry(countrySpinner.getSelectedItemPosition() != 0 ? (String) countrySpinner.getSelectedItem() : "");
        customer.setAddress(AppUtils.getText(fieldTextE));
        customer.setCode(AppUtils.getText(codeInput));
        customer.setCity(AppUtils.getText(cityInput));
        customer.setPhone(AppUtils.getText(fieldTextH));
        customer.setDistrict(AppUtils.getText(cityInput2));
        customer.setState(AppUtils.getText(fieldTextJ));
        customer.setPostalCode(AppUtils.getText(fieldTextK));
        customer.setPinCode(AppUtils.getText(countryInput));
        customer.setContactNumber(AppUtils.getText(contactInput));
        customer.setNotes(AppUtils.getText(notesInput));
        customer.setRemarks(AppUtils.getText(addressField));
        customer.setWebsite(AppUtils.getText(cityField));
        customer.setGst(AppUtils.getText(gstInput));
        customer.setPrimaryEmail(AppUtils.getText(row20Input));
    }

    /**
     * A criterion is only filled in when its value is empty. The value is copied from the
     * referenced field's remote value, looked up within the same section instance. Non-section
     * fields look it up with a null instance id. The returned rule object itself is modified.
     */
    private CustomerFilterCondition resolveFilterCondition(ViewField field) {
        CustomerFilterCondition rule = CustomerFilteringCriteriaDao.getInstance(activityContext).getCriteriaByFieldSpec(field.getFieldSpecId());
        if (rule != null && TextUtils.isEmpty(rule.getValue())) {
            boolean isSection = field instanceof SectionViewField;

            Integer sectionId = null;

            if (isSection) {
                SectionViewField csvt = (SectionViewField) field;
                sectionId = csvt.getSectionInstanceId();
            }
            ViewField ref = findFieldByLabel(rule.getReferenceFieldExpressionId(), sectionId);
            if (ref != null) {
                rule.setValue(ref.getRemoteValue());
            }
        }
        return rule;
    }

    private void validateForm() {
        collectFormData();

        String errorMessage = null;

        if (errorMessage == null && TextUtils.isEmpty(customer.getName())) {
            errorMessage = customerLabel + " name must be specified.";
        }
        if (errorMessage == null && !AppUtils.isValidEmail(customer.getPrimaryEmail(), false)) {
            errorMessage = "Primary contact's email is invalid.";
        }
        if (errorMessage == null && !AppUtils.isValidEmail(customer.getSecondaryEmail(), false)) {
            errorMessage = "Secondary contact's email is invalid.";
        }
        String pin = customer.getPinCode();

        // The pin rule applies only when the country is India and a pin was entered. For example,
        // "560001" passes, while "56001" or "56OO01" is rejected.
        if (errorMessage == null && "India".equals(customer.getCountry()) && !TextUtils.isEmpty(pin)
                && !(TextUtils.isDigitsOnly(pin) && pin.length() == 6)) {
            errorMessage = "Pin code must be a 6-digit number.";
        }

        // The first failing check wins. On failure the customer's active, dirty, pending and
        // linked flags are left untouched.
        if (null != errorMessage) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }


        // active, non-dirty and non-pending
        customer.setActive(Boolean.valueOf(true));
        customer.setDirty(Boolean.valueOf(false));
        customer.setPending(Boolean.valueOf(false));

        // a customer without a remote id is not linked yet
        if (customer.getRemoteId() == null) {
            customer.setLinked(Boolean.valueOf(false));
        }
    }

    /**
     * The session of the "formEdit" fragment is ended only when the customer is editable and that
     * fragment is an EffortFormFragment. The activity finishes in every case.
     */
    private void finishEditing() {
        if (customer != null && customer.isEditable()) {
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof EffortFormFragment) {
                CheckInSession effortFormFragment = (CheckInSession) getSupportFragmentManager().findFragmentByTag("formEdit");

                if(effortFormFragment != null){
                    effortFormFragment.end();
                }
            }
        }
        finish();
    }

    /**
     * Starts one FetchCustomerTask for each non-zero data source id that has a form spec. Section
     * fields pass their instance id; other fields pass -1.
     */
    private void loadAttachments(ViewField field) {
        if (field.getUniqueKey() != null) {
            List<Long> entityIds = attachmentIdStore.getDataSourceIdsByFieldId(field.getUniqueKey());
            if (entityIds != null && entityIds.size() > 0) {
                for (int i = 0; i < entityIds.size(); i++) {
                    long id = entityIds.get(i);
                    if (id != 0) {
                        FormSpecDataSource formSpec = attachmentRepository.getFormSpec(id);
                        if (formSpec != null) {
                            FetchCustomerTask entityList=null;
                            if (field instanceof SectionViewField) {
                                SectionViewField svt = (SectionViewField) field;
                                 entityList = new FetchCustomerTask(formSpec, svt.getSectionInstanceId(), false);
                            }else{
                                entityList = new FetchCustomerTask(formSpec, -1, false);

                            }
                            entityList.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when categories is null. "Uncategorized" takes position 0,
     * so category i appears at position i + 1.
     */
    private List<String> buildCategoryList() {
        if (categories == null) {
            return null;
        }

        final List<String> values = new ArrayList<>();
        values.add("Uncategorized");
        for (CustomerType type : categories) {
            values.add(type.getCustomerTypeName());
        }

        return values;
    }

    /**
     * Only hides rows, never shows them. Customer field ids that are not mapped here (such as 2
     * and 4) are ignored. The group containers are recomputed only when the config list is
     * non-empty.
     */
    private void hideUnusedFields() {
        List<CustomerFieldConfig2> map = contactDbHelper.getAllFields();
        if (map != null && map.size() > 0) {
            View fieldView = null;
            for (CustomerFieldConfig2 field : map) {
                // a visibility of 0 hides the field
                if (AppUtils.areEqual(field.getVisibilityCheck(), Integer.valueOf(0))) {
                    fieldView = null;
                    if (AppUtils.areEqual(Integer.valueOf(1), field.getCustomerFieldId())) {
                        fieldView = editMode ? firstNameRow : firstNameRow;
                    } else if (AppUtils.areEqual(Integer.valueOf(3), field.getCustomerFieldId())) {
                        fieldView = editMode ? emailRow : emailRow;
                    } else if (AppUtils.areEqual(Integer.valueOf(5), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowA : fieldRowA;
                    } else if (AppUtils.areEqual(Integer.valueOf(6), field.getCustomerFieldId())) {
                        fieldView = editMode ? areaLayout : areaLayout;
                    } else if (AppUtils.areEqual(Integer.valueOf(7), field.getCustomerFieldId())) {
                        fieldView = editMode ? cityLayout : cityLayout;
                    } else if (AppUtils.areEqual(Integer.valueOf(8), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowC : fieldRowC;
                    } else if (AppUtils.areEqual(Integer.valueOf(9), field.getCustomerFieldId())) {
                        fieldView = editMode ? currentView : currentView;
                    } else if (AppUtils.areEqual(Integer.valueOf(10), field.getCustomerFieldId())) {
                        fieldView = editMode ? contentView : contentView;
                    } else if (AppUtils.areEqual(Integer.valueOf(11), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowH : fieldRowH;
                    } else if (AppUtils.areEqual(Integer.valueOf(12), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowI : fieldRowI;
                    } else if (AppUtils.areEqual(Integer.valueOf(13), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowJ : fieldRowJ;
                    } else if (AppUtils.areEqual(Integer.valueOf(14), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowK : fieldRowK;
                    } else if (AppUtils.areEqual(Integer.valueOf(15), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowM : fieldRowM;
                    } else if (AppUtils.areEqual(Integer.valueOf(16), field.getCustomerFieldId())) {
                        fieldView = editMode ? fieldRowL : fieldRowL;
                    } else if (AppUtils.areEqual(Integer.valueOf(17), field.getCustomerFieldId())) {
                        fieldView = editMode ? phoneRow : phoneRow;
                    } else if (AppUtils.areEqual(Integer.valueOf(18), field.getCustomerFieldId())) {
                        fieldView = editMode ? addressRow : addressRow;
                    } else if (AppUtils.areEqual(Integer.valueOf(19), field.getCustomerFieldId())) {
                        fieldView = editMode ? cityRow : cityRow;
                    } else if (AppUtils.areEqual(Integer.valueOf(20), field.getCustomerFieldId())) {
                        fieldView = editMode ? row20Container : row20Container;
                    } else if (AppUtils.areEqual(Integer.valueOf(21), field.getCustomerFieldId())) {
                        fieldView = editMode ? row21Container : row21Container;
                    } else if (AppUtils.areEqual(Integer.valueOf(22), field.getCustomerFieldId())) {
                        fieldView = editMode ? districtLayout : districtLayout;
                    }

                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                }
            }
            // Each group is hidden when none of its rows is still visible, so no empty header is
            // left on screen.
            addressLayout.setVisibility(AppUtils.anyVisible(fieldRowA, areaLayout, fieldRowC, cityLayout, currentView, fieldRowH, contentView, districtLayout) ? View.VISIBLE : View.GONE);
            primaryContactLayout.setVisibility(AppUtils.anyVisible(fieldRowI, fieldRowJ, fieldRowK, fieldRowL, fieldRowM) ? View.VISIBLE : View.GONE);
            secondaryContactLayout.setVisibility(AppUtils.anyVisible(phoneRow, addressRow, cityRow, row21Container, row20Container) ? View.VISIBLE : View.GONE);
        }
    }

    private LinearLayout.LayoutParams createFieldParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return params;
    }

    private LinearLayout.LayoutParams createEditParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    /**
     * Zero width with weight 50: two such views in one row split it equally.
     */
    private LinearLayout.LayoutParams createWeightParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 50);
    }

    /**
     * Clearing the reference makes repeated calls no-ops.
     */
    private void dismissErrorDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only ever sets allFieldsValid to false, so the caller must reset it to true before each
     * pass. Every field, valid or not, gets its colour re-applied. Errors are highlighted only
     * when saving happens after the save button click.
     */
    private void validateAllFields() {
        boolean highlight = saveTiming == SaveTiming.AfterSaveButtonClick;
        for (ViewField field : formFields) {
            if (field instanceof SectionViewField) {
                SectionViewField svt = (SectionViewField) field;
                for (Integer key : svt.getInstanceFieldsMap().keySet()) {
                    for (SectionViewField field1 : (List<SectionViewField>) (List) svt.getInstanceFieldsMap().get(key)) {
                        EffortApplication.ValidationResult result = validateField(field1, false, highlight);
                        if (result == EffortApplication.ValidationResult.Invalid) {
                            allFieldsValid = false;
                        }
                        applyValidationColor(result, field1);
                    }
                }
            } else {
                EffortApplication.ValidationResult result = validateField(field, false, highlight);
                if (result == EffortApplication.ValidationResult.Invalid) {
                    allFieldsValid = false;
                }
                applyValidationColor(result, field);
            }
        }
    }
}
