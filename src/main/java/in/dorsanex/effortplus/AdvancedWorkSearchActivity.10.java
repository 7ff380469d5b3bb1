package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        TabLayout.OnTabSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        View.OnFocusChangeListener {

    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private EmployeeRepository departmentLookup;
    private EntityStore entityRepository;
    private CustomerRepository customerRepository;
    private FormDao workflowRepository;
    private SettingsCache preferenceStore;
    private EntityFieldSpecStore answerLinkStore;
    Context application;
    private TabLayout tabLayout;

    private long localFormId;
    private ViewField pendingField;

    private String capturedImagePath;

    private boolean canEditBeforeSave;
    private boolean canEditAfterSave;
    private boolean isImageSource;
    private boolean dataChanged;
    private boolean isFilterApplied;
    private boolean isValidated;
    private boolean cameraCaptureInProgress;

    private ProgressDialog progressDialog;
    boolean busy = false;
    boolean autoSave = true;
    WorkFlowStatusDao formRepository;
    LinearLayout.LayoutParams labelLayoutParams;

    // Tags what triggered a refresh; passed to refreshAfterDelay and populateForm.
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, cancelled or not, before the request code is looked at.
        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, data);
        // A missing compressMedias setting means picked images keep their original file and type.
        boolean preferenceCompressMedias = preferenceStore.getBoolean("compressMedias", false);
        // Defaults to 2, so unless the setting is 3 captured images are not marked uploadable.
        int empTrackTypeId = preferenceStore.getInt("empTrackTypeId", 2);
        String orientation;

        // A cancelled pick redraws the field with its old value and never clears it; no request
        // case runs.
        if (resultCode != RESULT_OK) {
            if (pendingField != null) {
                refreshFieldView(pendingField);
            }
            focusActiveField();
            return;
        }

        // Every case that completes ends with focusActiveField below; the early returns inside the
        // cases skip it.
        switch (requestCode) {
            case 1: { //customer
                long localCustomerId = data.getLongExtra("localCustomerId", 0);

                // Zero, the default for a missing extra, means no customer came back, so the field
                // is cleared and shows the prompt built from the customer label setting.
                if (localCustomerId != 0) {
                    pendingField.setLocalValue(localCustomerId + "");
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText(customerRepository.getCustomerNameById(localCustomerId));
                        refreshFieldView(pendingField);

                        // Dependent fields are refreshed only when this field drives filtering
                        // while editing before save, or drives visibility after save. This runs
                        // after refreshFieldView so the new value is already shown.
                        if ((canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis()) ||
                                (canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshAfterDelay(RefreshSource.FromOnActivityResult);
                        }
                    }
                } else {
                    pendingField.setLocalValue(null);
                    pendingField.setRemoteValue(null);
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText("Pick a " + (preferenceStore.getPlainText("label_customer_singular", "Customer")).toLowerCase());
                    }
                    refreshFieldView(pendingField);
                }
            }
            break;
            // The child's result is passed unchanged to this activity's caller, and the activity
            // closes.
            case 2:
                setResult(RESULT_OK, data);
                finish();
                break;
            // With compression on, the picked image is copied to capturedImagePath and the copy is
            // always tagged image/jpeg. Otherwise the source path and its own MIME type are kept.
            case 3: { //image source
                if (data != null && data.getData() != null) {
                    MediaAttachment mediaAttachment = pendingField.getFile();
                    mediaAttachment.setNew(true);
                    mediaAttachment.setCompressed(false);
                    // Portrait is used when the result carries no orientation extra.
                    mediaAttachment.setOrientation((data != null && data.hasExtra("orientation"))
                            ? data.getExtras().getString("orientation") : "portrait");
                    Uri uri = data.getData();
                    if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        Cursor cursor = this.getContentResolver().query(uri, new String[]{
                                android.provider.MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.Media.MIME_TYPE
                        }, null, null, null);

                        // A content URI is resolved to a file path through the DATA column; an
                        // empty path stops here with a toast.
                        cursor.moveToFirst();
                        String imageFilePath = cursor.getString(0);
                        if (TextUtils.isEmpty(imageFilePath)) {
                            Toast.makeText(this, "Could not get the local media path. Please pick another image, or use another image source.", Toast.LENGTH_LONG).show();
                            cursor.close();
                            return;
                        } else {
                            if (preferenceCompressMedias) {
                                AppUtils.copyMediaFile(this, imageFilePath, capturedImagePath);
                                mediaAttachment.setPath(capturedImagePath);
                                mediaAttachment.setMimeType("image/jpeg");
                                AppUtils.notifyMediaScanner(capturedImagePath, this);
                            } else {
                                mediaAttachment.setPath(imageFilePath);
                                mediaAttachment.setMimeType(cursor.getString(1));
                            }
                            cursor.close();
                        }
                    } else if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        if (preferenceCompressMedias) {
                            AppUtils.copyMediaFile(this, uri.getPath(), capturedImagePath);
                            mediaAttachment.setPath(capturedImagePath);
                            mediaAttachment.setMimeType("image/jpeg");
                            AppUtils.notifyMediaScanner(capturedImagePath, this);
                        } else {
                            mediaAttachment.setMimeType(data.getType());
                            mediaAttachment.setPath(uri.getPath());
                        }
                    } else {
                        Toast.makeText(this, "The item you picked is not a valid image. Please pick another image.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The type check runs after the path is chosen, so a copied file always passes
                    // as image/jpeg.
                    if (!mediaAttachment.getMimeType().startsWith("image/")) {
                        Toast.makeText(this, "The item you picked is not an image. Please pick an image.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mediaAttachment.setUploadable(true);
                    // Size is read from the final path, which is the copy when compression is on.
                    mediaAttachment.setSize(new File(mediaAttachment.getPath()).length());

                    // No earlier remote id stays with the newly picked file.
                    mediaAttachment.setRemoteId(null);
                    refreshFieldView(pendingField);
                    // a field without a view or layout is populated the other way round
                    if (pendingField != null && pendingField.getView() == null && pendingField.getLayout() == null) {
                        populateForm(false, true, RefreshSource.FromNormal, false);
                    } else {
                        populateForm(true, false, RefreshSource.FromNormal, false);
                    }
                }
            }
            break;
            // Same as request 3, but the source file and its MIME type are always used and nothing
            // is copied.
            case 4: { //image source without compression
                if (data != null && data.getData() != null) {
                    MediaAttachment mediaAttachment = pendingField.getFile();
                    mediaAttachment.setNew(true);
                    mediaAttachment.setCompressed(false);
                    mediaAttachment.setOrientation((data != null && data.hasExtra("orientation"))
                            ? data.getExtras().getString("orientation") : "portrait");
                    Uri uri = data.getData();
                    if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        Cursor cursor = this.getContentResolver().query(uri, new String[]{
                                android.provider.MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.Media.MIME_TYPE
                        }, null, null, null);
                        cursor.moveToFirst();
                        String imageFilePath = cursor.getString(0);
                        if (TextUtils.isEmpty(imageFilePath)) {
                            Toast.makeText(this, "Could not get the local media path. Please pick another image, or use another image source.", Toast.LENGTH_LONG).show();
                            cursor.close();
                            return;
                        } else {
                            mediaAttachment.setPath(imageFilePath);
                            mediaAttachment.setMimeType(cursor.getString(1));
                            cursor.close();
                        }
                    } else if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        mediaAttachment.setMimeType(data.getType());
                        mediaAttachment.setPath(uri.getPath());
                    } else {
                        Toast.makeText(this, "The item you picked is not a valid image. Please pick another image.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!mediaAttachment.getMimeType().startsWith("image/")) {
                        Toast.makeText(this, "The item you picked is not an image. Please pick an image.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mediaAttachment.setUploadable(true);
                    mediaAttachment.setSize(new File(mediaAttachment.getPath()).length());

                    mediaAttachment.setRemoteId(null);
                    refreshFieldView(pendingField);
                    if (pendingField != null && pendingField.getView() == null && pendingField.getLayout() == null) {
                        populateForm(false, true, RefreshSource.FromNormal, false);
                    } else {
                        populateForm(true, false, RefreshSource.FromNormal, false);
                    }
                }
            }
            break;
            case 5: { //entity lookup
                long localEntityId = data.getLongExtra("localEntityId", 0);

                // Zero means no entity came back; the prompt then uses the field's own label.
                if (localEntityId != 0) {
                    pendingField.setLocalValue(localEntityId + "");
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText(entityRepository.getListIdentifier(localEntityId));
                        refreshFieldView(pendingField);
                        EntityRecord existingEntity = entityRepository.getEntity(localEntityId);
                        // The child-field check uses the id of the stored entity. Dependents are
                        // refreshed when it has visible child fields, even if no filtering or
                        // visibility rule points at this field.
                        final boolean hasChildFields = answerLinkStore.hasVisibleFields(existingEntity.getId());
                        if ((canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis())
                                || (canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis())
                                || hasChildFields) {
                            refreshAfterDelay(RefreshSource.FromOnActivityResult);
                        }
                    }
                    // Attachments are reloaded for any picked entity, whatever the view type.
                    loadAttachments(pendingField);
                } else {
                    pendingField.setLocalValue(null);
                    pendingField.setRemoteValue(null);
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText("Pick " + pendingField.getLabel());
                    }
                    refreshFieldView(pendingField);
                }
            }
            break;
            // The scanned text goes only into the EditText; no value is set on the field here.
            case 6: //barcode scan
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if (pendingField.getView() instanceof EditText) {
                        ((EditText) pendingField.getView()).setText(contents);
                    }
                    refreshFieldView(pendingField);
                }
                break;
            case 7: { //geo location
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                // Stored as "latitude,longitude", e.g. "12.97,77.59". It is set before the view
                // checks, so it is kept even when the view has another shape.
                pendingField.setRemoteValue(latitude + "," + longitude);

                if (pendingField.getView() instanceof LinearLayout) {
                    if (((LinearLayout) pendingField.getView()).getChildAt(0) instanceof EditText) {
                        ((EditText) ((LinearLayout) pendingField.getView()).getChildAt(0))
                                .setText(latitude + "," + longitude);
                        refreshFieldView(pendingField);
                        if ((canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis()) ||
                                (canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshAfterDelay(RefreshSource.FromOnActivityResult);
                        }
                    }
                }
            }
            break;
            // The returned ids are joined with ", ", e.g. ids 4 and 9 give "4, 9".
            case 9: { //multiple entities
                ArrayList<String> localEntityIds = data.getStringArrayListExtra("localEntityIds");
                ArrayList<String> displayNames = new ArrayList<>();

                if (localEntityIds != null && localEntityIds.size() > 0) {
                    for (int i = 0; i < localEntityIds.size(); i++) {
                        displayNames.add(localEntityIds.get(i));
                    }

                    String result = TextUtils.join(", ", displayNames);

                    pendingField.setLocalValue(result);
                    if (pendingField.getView() instanceof LinearLayout) {
                        refreshFieldView(pendingField);
                        // Unlike the single pickers, dependents are refreshed on every pick and
                        // every clear, with no dependency check.
                        refreshAfterDelay(RefreshSource.FromOnActivityResult);
                    }
                    loadAttachments(pendingField);
                } else {
                    pendingField.setLocalValue(null);
                    pendingField.setRemoteValue(null);
                    refreshFieldView(pendingField);
                    refreshAfterDelay(RefreshSource.FromOnActivityResult);
                }
            }
            break;
            case 11: { //employee lookup
                long localEmployeeId = data.getLongExtra("localEmployeeId", 0);

                // Zero means no employee came back; the button is reset and redrawn only when the
                // view is a Button.
                if (localEmployeeId != 0) {
                    pendingField.setLocalValue(localEmployeeId + "");
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText(departmentLookup.getFullNameByRowId(localEmployeeId));
                        refreshFieldView(pendingField);

                        if ((canEditBeforeSave && pendingField.isFilteringOfOtherFieldsDependsOnThis()) ||
                                (canEditAfterSave && pendingField.isVisibilityOfOtherFieldsDependsOnThis())) {
                            refreshAfterDelay(RefreshSource.FromOnActivityResult);
                        }
                    }
                } else {
                    pendingField.setLocalValue(null);
                    pendingField.setRemoteValue(null);
                    if (pendingField.getView() instanceof Button) {
                        ((Button) pendingField.getView()).setText("Pick a Employee");
                        refreshFieldView(pendingField);
                    }
                }
            }
            break;
            case 12: //image capture
            {
                // Reset first, so it is cleared even when no capture path is set.
                cameraCaptureInProgress = false;

                if (capturedImagePath != null) {
                    AppUtils.removeFromGallery(capturedImagePath, this);
                    if (preferenceCompressMedias) {
                        AppUtils.notifyMediaScanner(capturedImagePath, this);
                    }
                    // The image is decoded and saved again only when one of these flags is set. A
                    // failed decode returns before the attachment is touched, so the field keeps
                    // its previous file.
                    if (isFilterApplied || isImageSource || dataChanged) {
                        Bitmap bitmap = AppUtils.decodeBitmap(capturedImagePath, getApplicationContext());

                        if (bitmap == null) {
                            Toast.makeText(this, "Bitmap is null: " + capturedImagePath, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            orientation = (data != null && data.hasExtra("orientation"))
                                    ? data.getExtras().getString("orientation") : "portrait";
                            AppUtils.saveWatermarkedBitmap(bitmap, getApplicationContext(), capturedImagePath, false, null, 1, orientation);
                        }
                    }

                    MediaAttachment mediaAttachment = pendingField.getFile();
                    mediaAttachment.setNew(true);
                    // Uploadable only when empTrackTypeId is 3.
                    mediaAttachment.setUploadable(empTrackTypeId == 3);
                    mediaAttachment.setOrientation((data != null && data.hasExtra("orientation"))
                            ? data.getExtras().getString("orientation") : "portrait");
                    mediaAttachment.setCompressed(true);
                    mediaAttachment.setMimeType("image/jpeg");
                    mediaAttachment.setPath(capturedImagePath);
                    mediaAttachment.setRemoteId(null);
                    mediaAttachment.setSize(new File(capturedImagePath).length());

                    refreshFieldView(pendingField);
                    if (pendingField != null && pendingField.getView() == null && pendingField.getLayout() == null) {
                        populateForm(false, true, RefreshSource.FromNormal, false);
                    } else {
                        populateForm(true, false, RefreshSource.FromNormal, false);
                    }
                }
            }
            break;
            // Same as request 12, but saved as PNG. It does not reset cameraCaptureInProgress or
            // remove the file from the gallery.
            case 13: //image capture saved as png
            {
                if (capturedImagePath != null) {
                    if (preferenceCompressMedias) {
                        AppUtils.notifyMediaScanner(capturedImagePath, this);
                    }
                    if (isFilterApplied || isImageSource || dataChanged) {
                        Bitmap bitmap = AppUtils.decodeBitmap(capturedImagePath, getApplicationContext());

                        if (bitmap == null) {
                            Toast.makeText(this, "Bitmap is null: " + capturedImagePath, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            orientation = (data != null && data.hasExtra("orientation"))
                                    ? data.getExtras().getString("orientation") : "portrait";
                            AppUtils.saveWatermarkedBitmap(bitmap, getApplicationContext(), capturedImagePath, false, null, 4, orientation);
                        }
                    }

                    MediaAttachment mediaAttachment = pendingField.getFile();
                    mediaAttachment.setNew(true);
                    mediaAttachment.setUploadable(empTrackTypeId == 3);
                    mediaAttachment.setCompressed(true);
                    mediaAttachment.setOrientation((data != null && data.hasExtra("orientation"))
                            ? data.getExtras().getString("orientation") : "portrait");
                    mediaAttachment.setMimeType("image/png");
                    mediaAttachment.setPath(capturedImagePath);
                    mediaAttachment.setRemoteId(null);
                    mediaAttachment.setSize(new File(capturedImagePath).length());

                    refreshFieldView(pendingField);
                    if (pendingField != null && pendingField.getView() == null && pendingField.getLayout() == null) {
                        populateForm(false, true, RefreshSource.FromNormal, false);
                    } else {
                        populateForm(true, false, RefreshSource.FromNormal, false);
                    }
                }
            }
            break;
            case 31: { //form result
                // Only the form id is passed back, and it is 0 when the result has none.
                long formId = data.getLongExtra("localFormId", 0);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("localFormId", formId);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            break;
        }

        // Focus returns to the active field after every case that runs to the end.
        focusActiveField();
    }

    // Approve and cancel open the same remarks dialog and differ only in the code passed.
    public void onApproveWorkflowButtonClick(View view) {
        showRemarksDialog(1L);
    }

    @Override
    public void onBackPressed() {
        // Runs before the default handling closes the activity.
        deleteMissingAttachments();
        super.onBackPressed();
    }

    // Any exception is swallowed, so cancelling never throws.
    public void onCancelButtonClick(View view) {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
            }

            // A zero id means no form is stored; an unvalidated form is left as it is.
            if (isValidated && localFormId != 0) {
                Form form = workflowRepository.getFormForLocalId(localFormId);
                if (form != null) {
                    form.setStart(true);
                    form.setModificationTime(new Date());
                    workflowRepository.saveForm(form, false, null);
                }
            }
        } catch (Exception e) {

        }
    }

    public void onCancelWorkflowButtonClick(View view) {
        showRemarksDialog(3L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refreshButton:
                // Dependents are refreshed before the fields are validated.
                refreshAfterDelay(RefreshSource.FromNormal);
                validateFields();
                break;
            case R.id.nextTabButton:
                // At the last tab this does nothing; with 3 tabs, next is ignored at position 2.
                if (tabLayout.getSelectedTabPosition() >= tabLayout.getTabCount() - 1) {
                    return;
                } else {
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1).select();
                }
                break;
            case R.id.previousTabButton:
                // At the first tab, previous does nothing.
                if (tabLayout.getSelectedTabPosition() <= 0) {
                    return;
                } else {
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition() - 1).select();
                }
                break;
        }
    }


}
