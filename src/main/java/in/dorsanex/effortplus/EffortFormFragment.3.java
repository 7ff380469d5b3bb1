package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.callback.FormCallback;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.TerritorySpecStore;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FollowUpWorkFormFieldMappingDto;
import in.dorsanex.effortplus.model.LookupEntry;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnFocusChangeListener, FormCallback {

    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    public static Long currentTabId = -1L;
    private long currentEffortId;
    private boolean dataLoaded;
    private long formId;
    private WorksDao effortDao;
    private ArrayList<ViewField> fields;
    private Context context;
    private FormDao effortStore;
    private FieldsDao activityStore;
    private SectionFieldDao attachmentStore;
    private FieldSpecStore2 contactStore;
    private FieldSpecStore columnRepo;
    Context appContext;
    private CustomerTypeDao customerTypeStore;
    private TerritoryDao territoryParser;
    private Long dependentId;
    private TerritorySpecStore choiceStore;
    private EntityStore entityStore;
    private String capturePath;
    private FormFileDao mediaStore;
    private NoteDao noteStore;
    private Long minId;
    private Long currentId;
    HashMap<String, LookupEntry> lookupEntries;
    CustomEntitySpecDao customEntitySpecStore;
    ArrayList<WorkToSubTaskAutoFillConfiguration> fieldPages;
    ArrayList<FollowUpWorkFormFieldMappingDto> employeeLookup;
    AlertDialog dialog;
    LinearLayout.LayoutParams defaultLayoutParams;
    private Integer displayMode = 2;
    int alarmOffset = 0;
    int alarmIndex = 0;

    // Returns true when a media field of this form or a stored note/file already uses the given path
    private boolean isKeyInUse(String key) {
        // Fields in memory are checked before the note and file stores. Fields with a null type,
        // or with no attached file, are passed over.
        for (ViewField field : fields) {
            if (field.getType() != null) {
                if (field.getType() == 12
                        || field.getType() == 22
                        || field.getType() == 27
                        || field.getType() == 13
                        || field.getType() == 33) {
                    if (field.getFile() != null && TextUtils.equals(key, field.getFile().getMediaPath())) {
                        return true;
                    }
                }
            }
        }

        // The path also counts as in use when a note still has it as unuploaded media or a stored
        // form file refers to it.
        if (!noteStore.hasUnuploadedMedia(key) && !mediaStore.hasFileForMediaPath(key)) {
            return false;
        }

        return true;
    }

    private void captureImage(int id) {
        // Without the permission (and unless the request may be skipped), this only asks for it
        // with request code 12 and returns. Nothing is captured in this call.
        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context) && !AppUtils.canSkipPermissionRequest()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 12);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        // The target path is kept in capturePath. It holds a timestamp, so each capture gets a new
        // file name.
        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/img-" + AppUtils.getFileNameTimestamp() + ".jpg";
        File imageFile = new File(capturePath);
        Uri imageUri;
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest, and the path must
            // lie under one of its configured roots.
            imageUri = FileProvider.getUriForFile(context, "com.example.formsapp.fileprovider", imageFile);
            captureImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        // The folder is created before launch so the capture app has somewhere to write the file.
        File samplePath  = new File(imageFile.getParent());
        if(!samplePath.exists()) {
            samplePath.mkdirs();
        }
        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureImageIntent, id);
    }

    private void captureAudio(int id) {
        if (!AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context) && !AppUtils.canSkipPermissionRequest()) {
            requestPermissions(EffortProvider.AUDIO_PERMISSIONS, 22);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        capturePath = Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppDirectoryName() + "/aud-" + AppUtils.getFileNameTimestamp() + ".amr";

        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }

        Intent audioCaptureIntent = new Intent(context, AudioCaptureActivity.class);

        Uri audioFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audioFileUri = FileProvider.getUriForFile(context, "com.example.formsapp.fileprovider", imageFile);
            audioCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            audioFileUri = Uri.fromFile(imageFile);
        }
        audioCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioFileUri);
        startActivityForResult(audioCaptureIntent, id);
    }

    private void captureVideo(int id) {
        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context) && !AppUtils.canSkipPermissionRequest()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 27);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        // No EXTRA_OUTPUT is set here, so the capture app chooses where the video goes and
        // capturePath is left unchanged.
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(videoCaptureIntent, id);
    }

    private void captureSignature(int id) {
        // Unlike the other captures, a signature needs no runtime permission; only storage
        // availability is checked.
        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.prepareForExternalActivity(context.getApplicationContext());

        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/sign-" + AppUtils.getFileNameTimestamp() + ".png";
        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }
        Intent captureImageIntent = new Intent(context, SignatureCaptureActivity.class);

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, "com.example.formsapp.fileprovider", imageFile);
            captureImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }

        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureImageIntent, id);
    }

    private void showDialog(String error) {
        try {
            // Views are refreshed before the message appears. The dialog has no buttons and cannot
            // be cancelled, so it stays until dismissed through the dialog field. Any failure
            // while building or showing it is ignored.
            updateViews();
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(error);

            dialog.show();
        } catch (Exception ignore) {
        }
    }

    private void pickImage(int id) {
        Intent getImageFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFileIntent.setType("image/*");

        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        // A target path and folder are prepared even though the picker returns its own content.
        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/img-" + AppUtils.getFileNameTimestamp() + ".jpg";
        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }

        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick image from"), id);
    }

    private boolean checkUniqueKey(String tagValue) {
        ArrayList<Long> idWorkIds = effortDao.getWorkIdsByUniqueConfig(currentId, tagValue);
        // Two or more works already sharing the key is always a rejection, whatever dependentId
        // is.
        if (idWorkIds.size() > 1) {
            Toast.makeText(appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
            return false;
        } else if (idWorkIds.size() == 1) {
            // A single match is accepted only when it is the work identified by dependentId and
            // the spec allows modifying it. A null dependentId never matches.
            if (idWorkIds.get(0).equals(dependentId)) {
                boolean isCanModify = WorkSpecDao.getInstance(appContext).canModifyWhenSameKeyExists(currentId);
                if (isCanModify) {
                    return true;
                }
                Toast.makeText(appContext, "You don't have permission to modify this work", Toast.LENGTH_LONG).show();
                return false;
            } else {
                Toast.makeText(appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // No existing work uses the key.
        return true;

    }

    private void pickSignatureImage(int id) {
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        Intent getImageFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFileIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick signature image from"), id);
    }

    private void fillFromFieldMapping(ViewField formField) {
        FollowUpWorkFormFieldMappingDto mapping = null;
        for (FollowUpWorkFormFieldMappingDto followUpWorkFormFieldMappingDto : employeeLookup) {
            // The first mapping whose work-field unique id matches, ignoring case, wins. A field
            // with no unique id never matches.
            if (formField.getFieldSpecUniqueId() != null &&
                    formField.getFieldSpecUniqueId()
                            .equalsIgnoreCase(followUpWorkFormFieldMappingDto.getWorkFieldSpecUniqueId())) {
                mapping = followUpWorkFormFieldMappingDto;
                break;
            }
        }
        if (mapping != null) {
            Long reference_id = columnRepo.findIdByUniqueIdAndForm(mapping.getFieldSpecUniqueId(), currentEffortId);
            // The id is first resolved as a field of the form spec currentEffortId. If that fails,
            // it is tried as a contact field.
            if (reference_id != null) {
                long lDependentId = formId;
                // A formId of 0 means there is no source form, so nothing is copied.
                if (lDependentId != 0 && reference_id != null) {
                    FieldValue matchingFieldValue = activityStore.getFieldForFormBySpecDefault(lDependentId, reference_id);
                    if (matchingFieldValue != null) {
                        copyDependentValue(formField, matchingFieldValue, null);
                    }
                }
            } else {
                // not a form field; fall back to the contact field with the same unique id
                reference_id = contactStore.findIdByUniqueId(mapping.getFieldSpecUniqueId());
                long lDependentId = formId;
                if (lDependentId != 0 && reference_id != null) {
                    ChoiceItem matchingContactFieldValue = attachmentStore.findFieldBySpec(lDependentId, reference_id);
                    if (matchingContactFieldValue != null) {
                        copyDependentValue(formField, null, matchingContactFieldValue);
                    }
                }
            }
        }
    }

    private void fillFromPropertyMapping(ViewField field) {
        WorkToSubTaskAutoFillConfiguration configuration = null;
        for (WorkToSubTaskAutoFillConfiguration autoFillConfiguration : fieldPages) {
            if (field.getFieldSpecUniqueId() != null && field.getFieldSpecUniqueId()
                    .equalsIgnoreCase(autoFillConfiguration.getCopyToWorkFormFieldSpecUniqueId())) {
                configuration = autoFillConfiguration;
                break;
            }
        }
        if (configuration != null) {
            // The source form is minId. The spec lookup uses the form spec id that local form maps
            // to.
            Long reference_id = columnRepo.findIdByUniqueIdAndForm(configuration.getCopyFromWorkFormFieldSpecUniqueId(), Long.valueOf(effortStore.getFormSpecIdForLocal(minId)));
            if (reference_id != null) {
                long lDependentId = minId;
                if (lDependentId != 0 && reference_id != null) {
                    FieldValue matchingFieldValue = activityStore.getFieldForFormBySpecDefault(lDependentId, reference_id);
                    if (matchingFieldValue != null) {
                        copyDependentValue(field, matchingFieldValue, null);
                    }
                }
            }
        }
    }

    // File, signature, choice and decimal types are not edited as plain text
    private boolean isEditableType(ViewField formField) {
        // getType is an Integer compared with int, so it must not be null here.
        return formField.getType() != 13
                && formField.getType() != 12
                && formField.getType() != 22
                && formField.getType() != 27
                && formField.getType() != 6
                && formField.getType() != 5
                && formField.getType() != 25
                && formField.getType() != 30;
    }

    private void pickVideo(int id) {
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        Intent getImageFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFileIntent.setType("video/*");
        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick video from"), id);
    }

    private void pickAudio(int id) {
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        Intent getAudioFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getAudioFileIntent.setType("audio/*");
        startActivityForResult(Intent.createChooser(getAudioFileIntent, "Pick audio from"), id);
    }

    private void pickDocument(int id) {
        AppUtils.prepareForExternalActivity(context.getApplicationContext());
        String[] mimeTypes = {"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/plain", ".ppa", ".pps",
                "application/pdf", "application/vnd.oasis.opendocument.spreadsheet",
                "application/vnd.oasis.opendocument.presentation"};
        Intent getDocumentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getDocumentIntent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            if (mimeTypes.length > 0) {
                getDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            // older platforms take the types joined with '|'
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr = mimeTypesStr + mimeType + "|";
            }
            // Example: {"a", "b"} builds "a|b|" and becomes "a|b". The list is fixed and
            // non-empty, so there is always a trailing '|' to drop.
            getDocumentIntent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        startActivityForResult(Intent.createChooser(getDocumentIntent, "Pick document from"), id);
    }

    private boolean validateRules(ViewField formField) {
        List<FieldValidationCriteria> fieldValidationCriterias = formField.getFieldValidationCriterias();
        boolean defaultResult = false;
        if (fieldValidationCriterias.size() > 0) {
            // The first criterion's conjunction sets the starting value: false when it is 0 (or),
            // true otherwise (and). Either way the first rule's result passes through unchanged
            // (false || r = r, true && r = r). An empty criteria list returns false.
            defaultResult = (fieldValidationCriterias.get(0).getConjunction() != 0);
            // Only the first criterion supplies the error message and type, with "Validation
            // failed" when its message is empty. They are set even when validation then passes.
            formField.setErrorMsg((TextUtils.isEmpty(fieldValidationCriterias.get(0).getValidationMessage())
                    ? "Validation failed" : fieldValidationCriterias.get(0).getValidationMessage()));
            formField.setErrorType((fieldValidationCriterias.get(0).getValidationType()));
            boolean validationResult = defaultResult;

            // Criteria are folded strictly left to right with no precedence. Each one's own
            // conjunction joins it to the running result, so A, B(and), C(or) gives (A && B) || C.
            for (FieldValidationCriteria fieldValidationCriteria : fieldValidationCriterias) {
                String criteriaValue = null;
                if (fieldValidationCriteria.getValue() != null)
                    criteriaValue = fieldValidationCriteria.getValue();
                else {
                    ViewField tmpField = findFieldByTag(fieldValidationCriteria.getReferenceFieldExpressionId());
                    // A criterion whose reference field is not on this form is skipped entirely
                    // and does not count toward the result.
                    if (tmpField == null)
                        continue;
                    // Only fields of type 16 or 2 give their value. A referenced field of any
                    // other type is still evaluated, with a null criteria value.
                    if (tmpField.getType() == 16
                            || tmpField.getType() == 2) {
                        criteriaValue = tmpField.getRemoteValue();
                    }
                }

                boolean ruleResult = AppUtils.evaluateCriteria(criteriaValue, formField, fieldValidationCriteria);
                if (fieldValidationCriteria.getConjunction() == 0) {
                    validationResult = (validationResult || ruleResult);
                } else {
                    validationResult = (validationResult && ruleResult);
                }
            }
            return validationResult;
        }
        return defaultResult;
    }

    private boolean validateRulesWithMessage(ViewField formField) {
        List<FieldValidationCriteria> fieldValidationCriterias = formField.getFieldValidationCriterias();
        boolean defaultResult = false;
        if (fieldValidationCriterias.size() > 0) {
            // Same left-to-right folding as validateRules, but each criterion compares two
            // operands. The first comes from getValue or the first reference; the second comes
            // from getValue2 or the second reference.
            defaultResult = (fieldValidationCriterias.get(0).getConjunction() != 0);
            formField.setErrorMsg((TextUtils.isEmpty(fieldValidationCriterias.get(0).getValidationMessage())
                    ? "Validation failed" : fieldValidationCriterias.get(0).getValidationMessage()));
            formField.setErrorType(fieldValidationCriterias.get(0).getValidationType());
            boolean validationResult = defaultResult;

            for (FieldValidationCriteria fieldValidationCriteria : fieldValidationCriterias) {
                String criteriaValue = null;
                boolean isDatePickerField = false;
                if (fieldValidationCriteria.getValue2() != null)
                    criteriaValue = fieldValidationCriteria.getValue2();
                else {
                    ViewField tmpField = findFieldByTag(fieldValidationCriteria.getReferenceFieldExpressionId2());
                    // A missing or differently typed second reference leaves criteriaValue null.
                    // The criterion is still evaluated; only a missing first reference skips it.
                    if (tmpField != null && (tmpField.getType() == 3
                            || tmpField.getType() == 11
                            || tmpField.getType() == 19)) {
                        criteriaValue = tmpField.getRemoteValue();
                    }
                }

                String remoteValue;
                if (fieldValidationCriteria.getValue() != null) {
                    remoteValue = fieldValidationCriteria.getValue();
                    // The flag is true only when the first operand is a literal value rather than
                    // another field's value.
                    isDatePickerField = true;
                } else {
                    ViewField tmpField = findFieldByTag(fieldValidationCriteria.getReferenceFieldExpressionId());
                    if (tmpField == null)
                        continue;
                    if (tmpField.getType() == 3
                            || tmpField.getType() == 11
                            || tmpField.getType() == 19) {
                        remoteValue = tmpField.getRemoteValue();
                    } else {
                        remoteValue = null;
                    }
                    isDatePickerField = false;
                }

                boolean ruleResult = AppUtils.evaluateDateCriteria(remoteValue, criteriaValue, formField, fieldValidationCriteria, isDatePickerField, context);
                if (fieldValidationCriteria.getConjunction() == 0) {
                    validationResult = (validationResult || ruleResult);
                } else {
                    validationResult = (validationResult && ruleResult);
                }
            }
            return validationResult;
        }
        return defaultResult;
    }

    private boolean isLockedColumn(ViewField field) {
        // Columns are locked only once data is loaded. A null field is never locked.
        return dataLoaded && field != null
                && (AppUtils.areEqual(EffortProvider.ColumnNames.FIRST_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.SECOND_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.THIRD_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.FOURTH_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.FIFTH_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.SIXTH_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId())
                || AppUtils.areEqual(EffortProvider.ColumnNames.SEVENTH_LOCKED_SPEC_ID, field.getSkeletonFormFieldSpecId()));
    }

    private LinearLayout.LayoutParams buildMarginParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        return layoutParams;
    }

    private LinearLayout.LayoutParams buildWeightedParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);

        return layoutParams;
    }

    private String displayValue(ViewField formField) {
        if (formField == null) {
            return null;
        }
        // For type 14 the local value is a numeric local id, and Long.parseLong throws if it is
        // not. The external id is preferred, then the list identifier, then the raw id.
        if (formField.getType().equals(14)) {
            if (TextUtils.isEmpty(formField.getLocalValue()))
                return null;
            String originalId = entityStore.getExternalId(Long.parseLong(formField.getLocalValue()));
            if (!TextUtils.isEmpty(originalId)) {
                return originalId;
            } else {
                String listIdentifier = entityStore.getListIdentifier(Long.parseLong(formField.getLocalValue()));
                if (!TextUtils.isEmpty(listIdentifier)) {
                    return listIdentifier;
                } else {
                    return formField.getLocalValue();
                }
            }
        }
        return formField.getRemoteValue();
    }

    // Reads the value shown in the field's view and stores it as the field's remote value
    private void normalizeValue(ViewField formField) {
        View fieldView = formField.getView();
        if (fieldView instanceof EditText) {
            try {
                EditText editText = (EditText) fieldView;
                // The raw text is stored first. If rounding throws NumberFormatException, the
                // unrounded text is what remains.
                formField.setRemoteValue(AppUtils.getText(editText));
                if ((formField.getType() == 16 || formField.getType() == 2)
                        && !TextUtils.isEmpty(formField.getRemoteValue())) {
                    if (formField.getRemoteValue() != null && !TextUtils.isEmpty(formField.getRemoteValue())) {
                        // Values of types 16 and 2 are rounded to the field's decimal limit and
                        // written back so the view shows the stored value.
                        String roundedOffDecimal = AppUtils.roundOffDecimal(formField, formField.getDecimalValueLimit(), formField.getRemoteValue());
                        formField.setRemoteValue(roundedOffDecimal);
                        editText.setText(roundedOffDecimal);
                    } else {
                        formField.setRemoteValue(null);
                    }
                }
            } catch (NumberFormatException exception) {
            }
        } else if (fieldView instanceof Spinner) {
            // With no selection, String.valueOf gives the text "null", which no mapping below
            // accepts as a real choice.
            String fieldValue = String.valueOf(((Spinner) fieldView).getSelectedItem());
            if (formField.getType() == 4) {
                // Only "Yes" and "No" map to "true" and "false"; any other selection stores null.
                if ("Yes".equals(fieldValue)) {
                    fieldValue = "true";
                } else if ("No".equals(fieldValue)) {
                    fieldValue = "false";
                } else {
                    fieldValue = null;
                }
            } else if (formField.getType() == 24) {
                // Types 24, 31 and 5 store the id found for the shown name. An unknown name stores
                // null.
                Number customerTypeId = customerTypeStore.getIdByName(fieldValue);
                if (customerTypeId != null) {
                    fieldValue = customerTypeId + "";
                } else {
                    fieldValue = null;
                }
            } else if (formField.getType() == 31) {
                Number countryId = territoryParser.getIdByName(fieldValue);
                if (countryId != null) {
                    fieldValue = countryId + "";
                } else {
                    fieldValue = null;
                }
            } else if (formField.getType() == 5) {
                Number choiceId = choiceStore.findId(formField.getFieldSpecId(), fieldValue);
                if (choiceId != null) {
                    fieldValue = choiceId + "";
                } else {
                    fieldValue = null;
                }
            }  else if (formField.getType() == 20) {
                // The "Pick a country" placeholder, ignoring case, means nothing was chosen.
                if("Pick a country".equalsIgnoreCase(fieldValue))
                {
                    fieldValue = null;
                }
            } else {
                // Spinners of any other type leave the remote value as it was.
                return;
            }
            formField.setRemoteValue(fieldValue);
        } else if (formField.getType() == 6
                || formField.getType() == 30) {
            if (!(fieldView instanceof Button)) {
                return;
            }
            String value = ((Button) fieldView).getText().toString();
            if (!TextUtils.isEmpty(value)) {
                // Each comma-separated name is trimmed and mapped to its choice id, and unknown
                // names are dropped. Example: "Red, Blue" with only Red known (id 3) gives "3".
                // Empty text stores null; if no name is known, an empty string is stored.
                String[] selectedChoices = value.split(",");
                ArrayList<String> tmpList = new ArrayList<>();
                for (int i = 0; i < selectedChoices.length; i++) {
                    selectedChoices[i] = selectedChoices[i].trim();
                    Number choiceId = choiceStore.findId(formField.getFieldSpecId(), selectedChoices[i]);
                    if (choiceId != null) {
                        tmpList.add(choiceId + "");
                    }
                }
                value = TextUtils.join(",", tmpList);
            } else {
                value = null;
            }
            formField.setRemoteValue(value);
        } else if (formField.getType() == 18) {
            if (formField.getView() != null) {
                try {
                    // Type 18 reads the inner location text box of its view. Any failure there
                    // leaves the value unchanged.
                    EditText editText = (EditText) formField.getView().findViewById(R.id.pick_location_edittext);
                    if (editText != null) {
                        formField.setRemoteValue(AppUtils.getText(editText));
                    }
                } catch (Exception e) {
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
        FromExpandCollapseAll
    }

    class EffortStartComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator. Elements must be ViewField or the cast throws ClassCastException.
            // Orders by value timestamp, oldest first.
            return compareByTime((ViewField) o1, (ViewField) o2);
        }

        public int compareByTime(ViewField formField1, ViewField formField2) {
            long ts1 = formField1.getValueTimestamp();
            long ts2 = formField2.getValueTimestamp();

            // Explicit comparison rather than subtracting, since the difference of two longs can
            // overflow or lose sign when narrowed to int.
            if (ts1 > ts2) {
                return 1;
            } else if (ts1 < ts2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * A TextWatcher whose callbacks all do nothing. Subclasses override only the ones they need.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
