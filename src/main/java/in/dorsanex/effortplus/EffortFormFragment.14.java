package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Form screen fragment that also receives date and time picker results, permission results and
 * focus changes. It handles what the picker, camera, recorder and chooser activities return.
 */
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

    /**
     * In onActivityResult this holds the work-sharing employee id list returned by the employee
     * picker (request 11).
     */
    private ArrayList<String> errorMessages;
    /**
     * Used with the field's refreshesOnLocation flag to decide whether a picked location triggers
     * a refresh.
     */
    private boolean autoRefreshOnLocation;
    /**
     * Used with the field's refreshesAllOnLocation flag; either pair being true is enough to
     * refresh after a location pick.
     */
    private boolean autoRefreshOnLocationAll;
    /**
     * Set true after a multi-entity pick (request 9) and false after audio or video recordings
     * (requests 22, 27, 33).
     */
    private boolean dirty;

    private Context context;

    private EmployeeRepository calculationRepository;
    private EntityStore choiceResolver;
    CustomEntitySpecDao accountStore;
    private CustomerRepository customerStore;
    private FormDao effortStore;
    private CustomEntityDao accountRepository;

    Context appContext;
    private SettingsCache appSettings;

    /**
     * Target file for camera captures, recordings and compressed image copies. Request 27 may
     * overwrite it with the path of the returned video.
     */
    private String capturePath;
    /**
     * Last phone number taken from a contact pick (request 20).
     */
    private String pickedValue;
    private ViewField activeField;
    /**
     * Comma-joined work-sharing employee ids, e.g. ids ["3", "5"] give "3,5".
     */
    private String currentKey;
    /**
     * Suffix appended to an employee button's text when the field has a mapped column. It keeps
     * its last value when a later pick carries no work-sharing extra.
     */
    private String emptyText = "";

    /**
     * Tags where a refresh request came from, so refreshLater and renderForm can tell the triggers
     * apart.
     */
    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Dispatches on the request code of whichever picker or capture activity returned. Only
     * RESULT_OK results are applied; any other result skips the switch but still refocuses the
     * active field. The early returns inside the switch skip that final refocus.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The log tag is cleared before any result handling runs.
        EffortApplication.setCurrentScreen(null);
        super.onActivityResult(requestCode, resultCode, intent);
        // Read once per result. It decides whether picked or captured images are copied to
        // capturePath and compressed in the background, or used in place.
        final boolean compressMedia = appSettings.getBoolean("compressMedias", false);
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 0 is the default when the extra is missing and is treated as "nothing
                    // picked".
                    long customerId = intent.getLongExtra("localCustomerId", 0);
                    // The id must still exist locally. Otherwise the field is cleared and the
                    // button falls back to the "Pick a …" prompt.
                    if (customerId != 0 && customerStore.existsById(customerId)) {
                        activeField.setValue(String.valueOf(customerId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(customerStore.getCustomerNameById(customerId));
                            refreshLater(RefreshSource.FromOnActivityResult);
                            // Only a field bound to the customer column fills the rest of the form
                            // from the chosen record.
                            if(activeField.getMappedColumn() != null && activeField.getMappedColumn().equals(EffortProvider.ColumnNames.CUSTOMER)) {
                                fillFormFromRecord();
                            }
                        }
                    } else {
                        activeField.setValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + appSettings.getPlainText("label_customer_singular", "Customer").toLowerCase());
                        }
                    }
                    // Runs on both branches, so listeners also see a cleared pick, with id 0 or an
                    // id that no longer exists.
                    onCustomerPicked(activeField, customerId);
                    resetState();
                    break;
                // Image chosen from a gallery or file source. Only content: and file: URIs are
                // accepted; anything else shows the "pick from other source" toast.
                case 3:
                    if (intent != null && intent.getData() != null) {
                        MediaAttachment attachment = activeField.getMediaAttachment();
                        // The attachment is marked modified before the pick is validated, so it
                        // stays marked even when a later check returns early.
                        attachment.setModified(true);

                        Cursor cursor1 = null;
                        Uri selectedImageUri = intent.getData();

                        if (selectedImageUri != null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                // The DATA column supplies a filesystem path and MIME_TYPE the
                                // type. A provider with no path for this URI leads to the empty
                                // check below.
                                cursor1 = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                cursor1.moveToFirst();
                                // A content URI without a backing file path cannot be used as a
                                // local path, so the user is asked to pick from another source.
                                if (TextUtils.isEmpty(cursor1.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    cursor1.close();
                                    return;
                                }
                                // With compression on, the picked image is copied into capturePath
                                // and always labelled image/jpeg, whatever the source type. The
                                // copy is then scanned so the media store sees it.
                                if (compressMedia) {
                                    AppUtils.copyImage(context, cursor1.getString(0), capturePath);
                                    attachment.setLocalPath(capturePath);
                                    attachment.setMimeType("image/jpeg");
                                    AppUtils.scanFile(capturePath, context);
                                } else {
                                    attachment.setLocalPath(cursor1.getString(0));
                                    attachment.setMimeType(cursor1.getString(1));
                                }
                                cursor1.close();
                            } catch (Exception e) {
                                // Any failure while querying or copying ends in the same toast and
                                // leaves the field unrendered.
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (selectedImageUri != null && "file".equals(selectedImageUri.getScheme())) {
                            if (compressMedia) {
                                AppUtils.copyImage(context, selectedImageUri.getPath(), capturePath);
                                attachment.setLocalPath(capturePath);
                                attachment.setMimeType("image/jpeg");
                                AppUtils.scanFile(capturePath, context);
                            } else {
                                // For file: URIs the type comes from the intent, not from a query,
                                // and may be null. A null type is rejected by the image/ check
                                // below.
                                attachment.setMimeType(intent.getType());
                                attachment.setLocalPath(selectedImageUri.getPath());
                            }
                        } else {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only image/ types are accepted here. Any other type, including a null
                        // type, is rejected with the toast.
                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("image/")) {
                            // With compression on, CompressTask takes over size bookkeeping and
                            // re-rendering, so nothing more happens here.
                            if (compressMedia) {
                                // asynctask for compression
                                new CompressTask(capturePath, activeField).execute();
                            } else {
                                File outputFile = new File(attachment.getLocalPath());
                                // An empty or missing file clears the local path and marks the
                                // attachment unavailable instead of storing a size of 0.
                                if (outputFile.length() != 0 && outputFile.exists()) {
                                    attachment.setFileSize(outputFile.length());
                                } else {
                                    attachment.setLocalPath(null);
                                    attachment.setAvailable(false);
                                }
                                // A fresh local file replaces any media id from an earlier upload.
                                attachment.setMediaId(null);
                                // A field with no view and no container view is rendered with
                                // (false, true); otherwise with (true, false). Every media case
                                // below repeats this choice.
                                if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                    renderForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    renderForm(true, false, RefreshSource.FromNormal);
                                }
                            }
                        } else {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                // Same image pick flow as request 3, but without the compression option: the
                // picked file is always used in place.
                case 4:
                    if (intent != null && intent.getData() != null) {
                        MediaAttachment attachment = activeField.getMediaAttachment();
                        // Marked modified before validation, as in request 3.
                        attachment.setModified(true);

                        Cursor cursor1 = null;
                        Uri selectedImageUri = intent.getData();

                        if (selectedImageUri != null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                cursor1 = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                cursor1.moveToFirst();
                                if (TextUtils.isEmpty(cursor1.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    cursor1.close();
                                    return;
                                }
                                attachment.setLocalPath(cursor1.getString(0));
                                attachment.setMimeType(cursor1.getString(1));
                                cursor1.close();
                            } catch (Exception e) {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (selectedImageUri != null && "file".equals(selectedImageUri.getScheme())) {
                            attachment.setMimeType(intent.getType());
                            attachment.setLocalPath(selectedImageUri.getPath());
                        } else {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only image/ types are accepted; a null type falls through to the toast.
                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("image/")) {
                            File outputFile = new File(attachment.getLocalPath());
                            if (outputFile.length() != 0 && outputFile.exists()) {
                                attachment.setFileSize(outputFile.length());
                            } else {
                                attachment.setLocalPath(null);
                                attachment.setAvailable(false);
                            }
                            attachment.setMediaId(null);
                            if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                renderForm(false, true, RefreshSource.FromNormal);
                            } else {
                                renderForm(true, false, RefreshSource.FromNormal);
                            }
                        } else {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                // Entity picker result. The returned id must belong to the field's entity spec,
                // not just exist.
                case 5:
                    long employeeId = intent.getLongExtra("localEntityId", 0);
                    // getEntitySpecId must be a numeric string, or parseLong throws before the
                    // existence check runs.
                    if (employeeId != 0 && choiceResolver.existsInSpec(Long.parseLong(activeField.getEntitySpecId()), employeeId)) {
                        activeField.setValue(String.valueOf(employeeId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(choiceResolver.getListIdentifier(employeeId));
                            // A refresh is queued only when the field is shown as a button.
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick " + activeField.getLabel());
                        }
                    }
                    resetState();
                    break;
                // Barcode scan result. Only an EditText view receives the text; no refresh and no
                // resetState follow.
                case 6:
                    String bar_result = intent.getStringExtra("SCAN_RESULT");
                    if(activeField.getView() != null && activeField.getView() instanceof EditText) {
                        ((EditText) activeField.getView()).setText(bar_result);
                    }
                    break;
                // Location pick, stored as "latitude,longitude"; e.g. "12.9" and "77.6" give
                // "12.9,77.6". If either extra is absent, string concatenation writes "null" in
                // its place.
                case 7:
                    String latitude = intent.getStringExtra("latitude");
                    String longitude = intent.getStringExtra("longitude");
                    activeField.setDisplayValue(latitude + "," + longitude);
                    // The location view is expected to be a LinearLayout whose first child is a
                    // TextInputLayout. Any other layout keeps only the display value and never
                    // refreshes.
                    if(activeField.getView() instanceof LinearLayout) {
                        if(((LinearLayout)activeField.getView()).getChildAt(0) instanceof TextInputLayout) {
                            ((EditText) ((TextInputLayout) ((LinearLayout) activeField.getView()).getChildAt(0)).getEditText())
                                    .setText(latitude + "," + longitude);
                            // A refresh happens when either the global flag and the field flag for
                            // "all", or the global flag and the field flag for this field, are
                            // both true.
                            if((autoRefreshOnLocationAll && activeField.refreshesAllOnLocation()) ||
                                    autoRefreshOnLocation && activeField.refreshesOnLocation()) {
                                refreshLater(RefreshSource.FromOnActivityResult);
                            }
                        }
                    }
                    break;
                // Multi-select entity pick. The returned ids are stored as one ", "-separated
                // string; e.g. ["4", "9"] gives "4, 9".
                case 9:
                    dirty = true;
                    ArrayList<String> customerIdArrayList = intent.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> customerNameList = new ArrayList<String>();
                    // A null or empty list clears the value. That branch refreshes
                    // unconditionally, while a non-empty pick refreshes only for a LinearLayout
                    // view.
                    if (customerIdArrayList != null && customerIdArrayList.size() > 0) {
                        for (int i = 0; i < customerIdArrayList.size(); i++) {
                            customerNameList.add((String) customerIdArrayList.get(i));
                        }
                        String list = TextUtils.join(", ", customerNameList);
                        activeField.setValue(list);
                        if(activeField.getView() instanceof LinearLayout) {
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setValue(null);
                        refreshLater(RefreshSource.FromOnActivityResult);
                    }
                    resetState();
                    break;
                case 11:
                    // after returning from employee picker activity
                    // populate the form field
                    long calculationId = intent.getLongExtra("localEmployeeId", 0);
                    // Optional work-sharing extra. Its ids become currentKey and their first names
                    // become the button suffix.
                    if(intent.hasExtra("in.dorsanex.effortplus.workSharingEmpIds")) {
                        errorMessages = intent.getStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds");
                        currentKey = TextUtils.join(",", errorMessages);
                        emptyText = calculationRepository.getFirstNames(currentKey);
                    }
                    // The employee must exist by local row id, or the field is cleared and the
                    // button shows the default prompt.
                    if (calculationId != 0
                            && calculationRepository.existsByRowId(calculationId)) {
                        activeField.setValue(String.valueOf(calculationId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(
                                    calculationRepository.getFullNameByRowId(calculationId)+(activeField.getMappedColumn() == null ? "":emptyText));
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a Employee");
                        }
                    }
                    resetState();
                    break;
                // Camera capture into capturePath. processCapturedFile runs before either branch,
                // so both the direct and the compressed path see the processed file.
                case 12:
                    // A null capturePath means no capture target was set, so the result is
                    // ignored.
                    if (capturePath != null) {
                        AppUtils.processCapturedFile(capturePath, context);
                        // Without compression the attachment is filled in right away as
                        // image/jpeg; with compression ImageSaveTask does the bookkeeping and
                        // re-render.
                        if (!compressMedia) {
                            final MediaAttachment attachment = activeField.getMediaAttachment();
                            attachment.setModified(true);
                            attachment.setMimeType("image/jpeg");
                            attachment.setLocalPath(capturePath);
                            attachment.setMediaId(null);
                            File file1 = new File(capturePath);
                            if(file1.length() != 0 && file1.exists()) {
                                attachment.setFileSize(file1.length());
                            } else {
                                attachment.setLocalPath(null);
                                attachment.setAvailable(false);
                            }
                            if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                renderForm(false, true, RefreshSource.FromNormal);
                            } else {
                                renderForm(true, false, RefreshSource.FromNormal);
                            }
                        } else {
                            AppUtils.scanFile(capturePath, context);
                            // asynctask for compression
                            new ImageSaveTask(capturePath, activeField).execute();
                        }
                    }
                    break;
                // Capture saved as PNG. The file is scanned into the media store only when
                // compression is on, and it is never compressed.
                case 13:
                    if (capturePath != null) {
                        if (compressMedia) {
                            AppUtils.scanFile(capturePath, context);
                        }
                        final MediaAttachment attachment = activeField.getMediaAttachment();
                        attachment.setModified(true);
                        attachment.setMimeType("image/png");
                        attachment.setLocalPath(capturePath);
                        attachment.setMediaId(null);
                        File file2 = new File(capturePath);
                        if(file2.length() != 0 && file2.exists()) {
                            attachment.setFileSize(file2.length());
                        } else {
                            attachment.setLocalPath(null);
                            attachment.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Audio chosen from a picker. recorded is false because the clip was not made in
                // the app.
                case 16:
                    if (intent != null && intent.getData() != null) {
                        try {
                            MediaAttachment attachment = activeField.getMediaAttachment();
                            attachment.setModified(true);
                            attachment.setRecorded(false);

                            Cursor cursor = null;
                            Uri selectedAudioUri = intent.getData();

                            // The audio URI is queried with image column constants. They resolve
                            // to the same DATA and MIME_TYPE column names as other media tables.
                            if (selectedAudioUri != null && "content".equals(selectedAudioUri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        selectedAudioUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                cursor.moveToFirst();
                                if (TextUtils.isEmpty(cursor.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                attachment.setLocalPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (selectedAudioUri != null && "file".equals(selectedAudioUri.getScheme())) {
                                attachment.setMimeType(intent.getType());
                                // When the intent carries no type, the type is guessed from the
                                // file path.
                                if (TextUtils.isEmpty(intent.getType())) {
                                    attachment.setMimeType(AppUtils.guessMimeType(selectedAudioUri.getPath()));
                                }
                                attachment.setLocalPath(selectedAudioUri.getPath());
                            } else {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Only audio/ types are accepted; the attachment is marked available
                            // before the file check, which may still clear it.
                            if(attachment.getMimeType() != null && attachment.getMimeType().startsWith("audio/")) {
                                attachment.setAvailable(true);
                                File file = new File(attachment.getLocalPath());
                                if(file.length() != 0 && file.exists()) {
                                    attachment.setFileSize(file.length());
                                } else {
                                    attachment.setLocalPath(null);
                                    attachment.setAvailable(false);
                                }
                                attachment.setMediaId(null);
                                if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                    renderForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    renderForm(true, false, RefreshSource.FromNormal);
                                }
                            } else {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                // Video chosen from a picker. Same flow as audio request 16, but only video/ types
                // are accepted.
                case 17:
                    if (intent != null && intent.getData() != null) {
                        try {
                            MediaAttachment attachment = activeField.getMediaAttachment();
                            attachment.setModified(true);
                            attachment.setRecorded(false);

                            Cursor cursor = null;
                            Uri selectedVideoUri = intent.getData();

                            if (selectedVideoUri != null && "content".equals(selectedVideoUri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        selectedVideoUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                cursor.moveToFirst();
                                if (TextUtils.isEmpty(cursor.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                attachment.setLocalPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (selectedVideoUri != null && "file".equals(selectedVideoUri.getScheme())) {
                                attachment.setMimeType(intent.getType());
                                if (TextUtils.isEmpty(intent.getType())) {
                                    attachment.setMimeType(AppUtils.guessMimeType(selectedVideoUri.getPath()));
                                }
                                attachment.setLocalPath(selectedVideoUri.getPath());
                            } else {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // A null or non-video type is rejected with the toast.
                            if(attachment.getMimeType() != null && attachment.getMimeType().startsWith("video/")) {
                                attachment.setAvailable(true);
                                File file = new File(attachment.getLocalPath());
                                if(file.length() != 0 && file.exists()) {
                                    attachment.setFileSize(file.length());
                                } else {
                                    attachment.setLocalPath(null);
                                    attachment.setAvailable(false);
                                }
                                attachment.setMediaId(null);
                                if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                    renderForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    renderForm(true, false, RefreshSource.FromNormal);
                                }
                            } else {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                // Contact pick. Only the phone number column is read, and only an EditText view
                // receives it.
                case 20:
                    Uri contact = intent.getData();
                    String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
                    Cursor cursor = context.getContentResolver().query(contact,
                            projection, null, null, null);
                    cursor.moveToFirst();

                    // getColumnIndex returns -1 when the projection lacks the column. Here the
                    // projection holds only that column.
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    pickedValue = cursor.getString(column);
                    if(activeField.getView() != null && activeField.getView() instanceof EditText) {
                        ((EditText) activeField.getView()).setText(pickedValue);
                    }
                    break;
                // Generic file pick with a size limit. Both content: and file: URIs are accepted;
                // the cursor is always closed by the finally block, including on the early
                // returns.
                case 21:
                    if (intent != null && intent.getData() != null) {
                        Cursor cursor1 = null;
                        Uri selectedImageUri;
                        String path = "";
                        String p;
                        long size;
                        try {
                            selectedImageUri = intent.getData();
                            if (selectedImageUri == null || !("content".equals(selectedImageUri.getScheme()) ||
                                    "file".equals(selectedImageUri.getScheme()))) {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if ("content".equals(selectedImageUri.getScheme())) {
                                cursor1 = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                                MediaStore.Images.ImageColumns.SIZE},
                                        null, null, null);

                                cursor1.moveToFirst();
                                // When DATA is empty, the path falls back to the display name
                                // resolved from the URI.
                                path = cursor1.getString(0) != null && !cursor1.getString(0).isEmpty() ? cursor1.getString(0)
                                        : AppUtils.resolveDisplayName(context, selectedImageUri);
                                p = cursor1.getString(1);
                                // The SIZE column is read as a string. A null or non-numeric size
                                // throws NumberFormatException and ends in the catch toast.
                                size = Long.parseLong(cursor1.getString(2));
                            } else if ("file".equals(selectedImageUri.getScheme())) {
                                path = AppUtils.resolveDisplayName(context, selectedImageUri);
                                File file = new File(selectedImageUri.getPath());
                                size = file.length();
                                p = AppUtils.guessMimeType(Uri.fromFile(file).toString());
                            } else {
                                return;
                            }

                            MediaAttachment attachment = activeField.getMediaAttachment();
                            attachment.setModified(true);
                            attachment.setRecorded(false);

                            // An empty path is rejected, but the attachment is already marked
                            // modified by this point.
                            if(TextUtils.isEmpty(path)) {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }

                            boolean customSize = activeField.hasCustomSizeLimit();
                            // The limit is in bytes: a custom limit in KB times 1024, e.g. 500 KB
                            // gives 512000 bytes. Without a custom limit it is 10485760 bytes (10
                            // × 1024 × 1024).
                            long fileSizeByte = customSize ? activeField.getSizeLimitKb()*1024 : 10485760L;
                            // Files exactly at the limit are allowed; only larger ones are
                            // rejected.
                            if (size > fileSizeByte) {
                                Toast.makeText(context,
                                        "File size is more than acceptable size limit.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            attachment.setLocalPath(path);
                            attachment.setMimeType(p);
                            attachment.setAvailable(true);
                            File file = new File(attachment.getLocalPath());
                            if (file.length() != 0 && file.exists()) {
                                attachment.setFileSize(file.length());
                            } else {
                                attachment.setLocalPath(null);
                                attachment.setAvailable(false);
                            }
                            attachment.setMediaId(null);
                            if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                                renderForm(false, true, RefreshSource.FromNormal);
                            } else {
                                renderForm(true, false, RefreshSource.FromNormal);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            if (cursor1 != null) {
                                cursor1.close();
                            }
                        }
                    }
                    break;
                // Audio recorded in the app into capturePath, always labelled audio/3gpp.
                case 22:
                    dirty = false;
                    // A null capturePath means nothing was recorded, so the attachment is left
                    // untouched.
                    if (capturePath != null) {
                        final MediaAttachment attachment = activeField.getMediaAttachment();
                        attachment.setModified(true);
                        attachment.setAvailable(true);
                        attachment.setRecorded(true);
                        attachment.setLocalPath(capturePath);
                        attachment.setMediaId(null);
                        attachment.setMimeType("audio/3gpp");
                        File file = new File(capturePath);
                        if(file.length() != 0 && file.exists()) {
                            attachment.setFileSize(file.length());
                        } else {
                            attachment.setLocalPath(null);
                            attachment.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Video recorded in the app. The attachment is marked modified, available and
                // recorded before the returned data is read.
                case 27:
                    dirty = false;
                    final MediaAttachment attachment = activeField.getMediaAttachment();
                    attachment.setModified(true);
                    attachment.setAvailable(true);
                    attachment.setRecorded(true);
                    // When the recorder returns a URI, its resolved path replaces capturePath.
                    // Without a URI, the capturePath set before recording is used.
                    if (intent != null && intent.getData() != null) {
                        try {
                            Uri selectedVideoUri = intent.getData();
                            Cursor cursor1 = null;
                            if (selectedVideoUri != null && "content".equals(selectedVideoUri.getScheme())) {
                                cursor1 = context.getContentResolver().query(
                                        selectedVideoUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                cursor1.moveToFirst();
                                attachment.setLocalPath(cursor1.getString(0));
                                capturePath = cursor1.getString(0);
                                attachment.setMimeType(cursor1.getString(1));
                                cursor1.close();
                            } else if (selectedVideoUri != null && "file".equals(selectedVideoUri.getScheme())) {
                                attachment.setMimeType(intent.getType());
                                if(TextUtils.isEmpty(intent.getType())) {
                                    attachment.setMimeType(AppUtils.guessMimeType(selectedVideoUri.getPath()));
                                }
                                attachment.setLocalPath(selectedVideoUri.getPath());
                                capturePath = selectedVideoUri.getPath();
                            }
                            attachment.setAvailable(true);
                            // A null MIME type throws here and ends in the catch toast, like a
                            // non-video type.
                            if (!attachment.getMimeType().startsWith("video/")) {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The final path is checked for a non-empty file; an empty or missing file
                    // leaves the attachment unavailable.
                    if (capturePath != null) {
                        attachment.setLocalPath(capturePath);
                        attachment.setMediaId(null);
                        File file = new File(capturePath);
                        if(file.length() != 0 && file.exists()) {
                            attachment.setFileSize(file.length());
                        } else {
                            attachment.setLocalPath(null);
                            attachment.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Form picker result. Any non-zero id is accepted without an existence check.
                case 31:
                    long formId = intent.getLongExtra("localFormId", 0);
                    if (formId != 0) {
                        activeField.setValue(String.valueOf(formId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(effortStore.getFormDisplayName(formId));
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + appSettings.getPlainText("label_form_singular", "Form").toLowerCase());
                        }
                    }
                    break;
                // Second audio recording path, handled the same way as request 22 and labelled
                // audio/3gpp.
                case 33:
                    dirty = false;
                    if (capturePath != null) {
                        Log.i("FormFragment", "PickerviewField: " + activeField);
                        final MediaAttachment attachment2 = activeField.getMediaAttachment();
                        attachment2.setModified(true);
                        attachment2.setAvailable(true);
                        attachment2.setRecorded(true);
                        attachment2.setLocalPath(capturePath);
                        attachment2.setMediaId(null);
                        attachment2.setMimeType("audio/3gpp");
                        File file = new File(capturePath);
                        if(file.length() != 0 && file.exists()) {
                            attachment2.setFileSize(file.length());
                        } else {
                            attachment2.setLocalPath(null);
                            attachment2.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getContainerView() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Multi-select custom entity pick, joined with ", " the same way as request 9.
                // This case does not touch dirty.
                case 34:
                    ArrayList<String> customEntityIdArrayList = intent.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> customEntityNameList = new ArrayList<String>();
                    if (customEntityIdArrayList != null && customEntityIdArrayList.size() > 0) {
                        for (int i = 0; i < customEntityIdArrayList.size(); i++) {
                            customEntityNameList.add((String) customEntityIdArrayList.get(i));
                        }
                        String list = TextUtils.join(", ", customEntityNameList);
                        activeField.setValue(list);
                        if(activeField.getView() instanceof LinearLayout) {
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setValue(null);
                        refreshLater(RefreshSource.FromOnActivityResult);
                    }
                    resetState();
                    break;
                // Single custom entity pick. A valid pick only updates the button text; no refresh
                // is queued.
                case 35:
                    long entityId = intent.getLongExtra("localCustomEntityId", 0);
                    if (entityId != 0 && accountRepository.existsById(entityId)) {
                        activeField.setValue(String.valueOf(entityId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(accountRepository.getTitle(entityId));
                        }
                    } else {
                        // The spec is looked up only to label the prompt. getCustomEntitySpecId
                        // must be numeric, or parseLong throws.
                        CustomEntitySpec customEntitySpec = accountStore.getSpecById(Long.parseLong(activeField.getCustomEntitySpecId()));
                        activeField.setValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + customEntitySpec.getName());
                        }
                    }
                    resetState();
                    break;
            }
        }
        // Runs for every result code, including cancelled results, but not after the early returns
        // above.
        focusActiveField();
    }
}
