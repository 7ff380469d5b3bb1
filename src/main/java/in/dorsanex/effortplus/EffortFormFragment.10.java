package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpWorkFormFieldMappingDto;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnFocusChangeListener,
        CheckInSession {

    /**
     * Sentinel id meaning "no record"; -1 cannot collide with real local ids, which are positive.
     */
    public static Long NO_ID = -1L;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams itemLayoutParams;
    int spinnerCount = 0;
    AlertDialog dialog;

    CustomEntitySpecDao accountStore;
    private LocationsDao locationsDao;
    int rowIndex = 0;
    HashMap<String, FilterResult> cachedFilteringResults;

    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete,
        FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    private String effortName;
    private long formId;
    private long parentId;
    private long recordId;
    Context appContext;

    private boolean editMode;
    private Work formStore;
    private FormDao effortStore;
    private FieldsDao activityStore;
    private FormFileDao mediaStore;
    private EntityStore choiceResolver;
    private SettingsCache appSettings;
    private CustomerRepository customerStore;
    private String capturePath;
    private boolean dirty;
    private long parentId2;

    private ArrayList<ViewField> fields;
    ArrayList<FollowUpWorkFormFieldMappingDto> employeeLookup;
    private ViewField activeField;
    private RefreshThread downloadThread;
    private Context context;
    private IndexedTimePickerDialog commonSettings;

    /**
     * Orders fields by start time, earliest first.
     */
    class EffortStartComparator implements Comparator {
        /**
         * Compares with explicit branches rather than subtracting the two longs, so very large or
         * negative times cannot overflow the int result.
         */
        public int compareByTime(ViewField ef1, ViewField ef2) {
            long time1 = ef1.getStartTime();
            long time2 = ef2.getStartTime();
            if (time1 > time2) {
                return 1;
            } else if (time1 < time2) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            ViewField ef1 = (ViewField) obj1;
            ViewField ef2 = (ViewField) obj2;

            return this.compareByTime(ef1, ef2);
        }
    }

    /**
     * No-op base for text watchers, so a subclass overrides only the callback it needs.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    /**
     * Shows the field's picked entries as removable rows, with a button under them that opens the
     * multi-pick list.
     */
    void addPickerButton(final ViewField ef, LinearLayout parentView, int operation, int mode) {
        LinearLayout localGrandParentView = new LinearLayout(this.context);
        localGrandParentView.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        String value = ef.getValue();
        if (!TextUtils.isEmpty(value)) {
            value = value.replace("[", "").replace("]", "").trim();
            String[] ids = value.split(",");
            if (ids != null && ids.length > 0) {
                TextView tv = null;
                for (int i = 0; i < ids.length; i++) {
                    // Literal "null" entries are skipped so Long.parseLong below is not given
                    // them.
                    if (ids[i].equals("null")){
                        continue;
                    }
                    ids[i] = ids[i].trim();
                    LinearLayout parentLayout = new LinearLayout(this.context);
                    parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params1.leftMargin = 0;
                    params1.rightMargin = 0;
                    params1.topMargin = 0;
                    params1.bottomMargin = 0;
                    tv = new TextView(this.context);
                    tv.setTextAppearance(this.context,
                            android.R.style.TextAppearance_Medium);
                    tv.setPadding(0, 10, 0, 5);
                    String entityName = choiceResolver.getListIdentifier(Long
                            .parseLong(ids[i]));
                    tv.setText(entityName);
                    parentLayout.addView(tv, params1);

					/* X Button */
                    params1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.leftMargin = 6;
                    params1.rightMargin = 0;
                    params1.topMargin = 0;
                    params1.bottomMargin = 0;
                    TextView xTv = new TextView(this.context);
                    xTv.setTextAppearance(this.context,
                            android.R.style.TextAppearance_Medium);
                    xTv.setPadding(0, 10, 0, 5);
                    xTv.setText(" X ");
                    // The row's id travels on the X view itself, so the shared click listener
                    // knows which entry to drop.
                    xTv.setTag(R.id.delete_list_item, ids[i]);
                    xTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String value = (String) v
                                    .getTag(R.id.delete_list_item);
                            String currentValue = ef.getValue();
                            if (!TextUtils.isEmpty(currentValue)
                                    && !TextUtils.isEmpty(value)) {
                                String[] ids = currentValue.split(",");
                                // Removes only the tagged id from the current value. The field is
                                // then redrawn through a deferred refresh rather than edited in
                                // place.
                                ef.setValue(AppUtils.removeItem(ids, value));
                            }
                            activeField = ef;
                            refreshLater(RefreshSource.FromNormal);

                        }
                    });
                    parentLayout.addView(xTv, params1);

                    localGrandParentView.addView(parentLayout, this.itemLayoutParams);
                    AppUtils.refreshLayout(this.context, localGrandParentView);
                }
                localGrandParentView.setBackgroundColor(this.context.getResources().getColor(R.color.light_grey));
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activeField = ef;
                String[] ids = null;

                // Local value ids are used as they are. Remote ids are used only when there is no
                // local value.
                if (!TextUtils.isEmpty(ef.getValue())) {
                    String customerString = ef.getValue();
                    if (!TextUtils.isEmpty(customerString)) {
                        customerString = customerString.replaceAll(" ", "");
                        ids = customerString.split(",");
                    }

                } else {
                    if (TextUtils.isEmpty(ef.getRemoteValue())) {
                    } else {
                        String idString = ef.getRemoteValue();
                        if (!TextUtils.isEmpty(idString)) {
                            idString.replace(" ", "");
                            ids = idString.split(",");
                            // Each remote id is trimmed and mapped to its local id where a mapping
                            // exists; ids without one are passed on unchanged.
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = ids[i].trim();
                                {
                                    Long androidId = choiceResolver
                                            .findRemoteId(Long
                                                    .parseLong(ids[i]));
                                    if (androidId != null) {
                                        ids[i] = "" + androidId;
                                    }
                                }
                            }
                        }
                    }
                }

                List criteriasList = new ArrayList<>();
                // Filtering criteria are built only for operation 1; otherwise an empty list is
                // sent.
                if (operation == 1) {
                    criteriasList = resolveCuValues(ef, 1);
                }
                Intent intent = new Intent(context,
                        EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", ids);
                intent.putExtra("filteringCriterias", (ArrayList) criteriasList);
                intent.putExtra("_id", Long.parseLong(ef.getListId()));
                // Request code 9 tells this result apart from other pickers started here, such as
                // the custom entity picker with 35.
                startActivityForResult(intent, 9);
            }
        });
        // The entry list is added before the button, so picked items appear above it.
        parentView.addView(localGrandParentView, fieldLayoutParams);
        parentView.addView(button, fieldLayoutParams);
        ef.setView(localGrandParentView);
        ef.setPickerButton(button);
        button.setText("Click to pick " + ef.getLabel());
    }

    /**
     * A parentId2 of 0 means a new form. Otherwise the stored form is loaded, and one that has
     * vanished locally is reported and not saved.
     */
    public void saveForm(DatabaseWrapper dbwrapper, boolean temporary) {
        Form form = null;
        if (parentId2 != 0) {
            form = effortStore.getFormForLocalId(parentId2);
        } else {
            form = new Form();
        }
        if (form == null) {
            Toast.makeText(this.context, this.effortName + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            return;
        }
        form.setFormSpecId(recordId);
        form.setCached(false);
        form.setDirty(false);
        form.setDraft(false);
        boolean remoteSave = false;
        // Temporary forms keep their creation time as modification time. All others are stamped
        // now.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        } else {
            form.setModificationTime(new Date());
        }

        // The form is saved first so it has a local id. Every field value row below needs that id
        // as its formId.
        effortStore.saveForm(form, remoteSave, null);
        parentId2 = form.getLocalId();
        // Existing values are deleted and rewritten. Any field not written below loses its stored
        // value.
        activityStore.deleteFieldsForFormWith(dbwrapper, parentId2);
        for (int i = 0; i < fields.size(); i++) {

                FieldValue f = new FieldValue();
                ViewField ef = (ViewField) fields.get(i);
                f.setFieldSpecId(ef.getFieldSpecId());
                f.setFormSpecId(ef.getFormSpecId());
                f.setFormId(parentId2);
                // A type 7 value is one customer id; that customer is marked in use. A non-numeric
                // value here throws.
                if (ef.getType() == 7) {
                    if (TextUtils.isEmpty(ef.getValue())) {
                    } else {
                        Long customerId = Long.parseLong(ef.getValue());
                        this.customerStore.setInUseById(dbwrapper, customerId, true);
                    }
                }
                if (ef.getType() == 12
                        || ef.getType() == 22
                        || ef.getType() == 27
                        || ef.getType() == 13
                        || ef.getType() == 33) {
                    MediaAttachment attachment = ef.getMediaAttachment();
                    // An attachment with neither path nor media id, or on a field hidden by
                    // criteria, is deleted rather than saved.
                    if (attachment == null || (TextUtils.isEmpty(attachment.getPath()) && attachment.getMediaId() == null) || !ef.isItVisibleByCriteria()) {
                        mediaStore.deleteFormFileByFieldAndMedia(dbwrapper, ef.getFieldSpecId(), ef.getMediaId(), false);
                    } else {
                        ef.getMediaAttachment().setFormId(parentId2);
                        mediaStore.saveFormFile(dbwrapper, ef.getMediaAttachment());
                    }
                }
                f.setValue(ef.getValue());
                f.setRemoteValue(ef.getRemoteValue());
                // Only fields visible by criteria get a stored value. Combined with the delete
                // above, hidden fields end up with none.
                if (ef.isItVisibleByCriteria()) {
                    activityStore.saveFieldValue(dbwrapper, f);
                }
        }
        // After the values are written, the form is marked dirty and saved to the database. It is
        // then saved once more with a fresh modification time.
        form.setDirty(true);
        form.setAssignedToId(activityStore.findLinkedIdForFormDefault(parentId2));
        form.setTemporary(temporary);
        effortStore.saveFormToDatabase(dbwrapper, form, false, null);
        form.setModificationTime(new Date());
        effortStore.saveForm(form, remoteSave, null);
        applyEmployeeDefaults(form);
        ((CustomerActivity)getActivity()).saveCustomer(parentId2);

    }

    /**
     * Starts an upload only when location permission, network and pending media for this form are
     * all present. Returns true only then.
     */
    public boolean startFileTransfer () {
        boolean online = AppUtils.isNetworkAvailable(appContext);

        if (AppUtils.hasLocationPermission(appContext)
                && AppUtils.isNetworkAvailable(appContext, false)
                && mediaStore.hasPendingMedia(appContext, parentId2, online)) {

            // Any earlier refresh thread is interrupted before a new one starts, so the form
            // normally drives one at a time.
            if (downloadThread != null) {
                try {
                    downloadThread.interrupt();
                } catch (SecurityException e) {
                    EffortApplication.log("FormFragment", downloadThread.getId() + " security exception");
                } catch (Exception e) {
                    EffortApplication.log("FormFragment", downloadThread.getId() + " exception");
                }
            }

            downloadThread = new RefreshThread();
            downloadThread.start();
            // The background service is enqueued only if it is not already running, so repeated
            // calls do not stack requests.
            if (!AppUtils.isServiceRunning(appContext, "BackgroundFileTransferService") ) {
                Intent i = new Intent(appContext, BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(appContext, i);
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up the field's employee name without regard to case. The first match sets the employee
     * id and returns true. A null name, a null lookup or no match returns false.
     */
    boolean matchEmployee(ViewField field) {
        boolean found = false;
        String personName = field.getEmployeeName();
        if (this.employeeLookup != null) {

            Iterator<FollowUpWorkFormFieldMappingDto> iter = employeeLookup
                    .iterator();
            while (iter.hasNext()) {
                FollowUpWorkFormFieldMappingDto mapping = iter.next();
                if (personName != null && personName.equalsIgnoreCase(mapping.getName())) {
                    field.setEmployeeId(mapping.getId());
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * With no configured label this yields "Pick a employee", because the default "Employee" is
     * lowercased.
     */
    String employeeHint() {
        String hint = "Pick a "
                + appSettings.getPlainText("label_employee_singular", "Employee")
                .toLowerCase();
        return hint;
    }

    /**
     * Sets the signature field's buttons from its attachment. The view/delete group shows only
     * when there is a local path or a media id.
     */
    void updateSignatureControls(ViewField ef, int mode) {
        LinearLayout fieldHolder = (LinearLayout) ef.getView();
        MediaAttachment media = ef.getMediaAttachment();
        LinearLayout editControls = (LinearLayout)fieldHolder.findViewById(R.id.edit_controls_layout);
        Button viewButton = (Button)fieldHolder.findViewById(R.id.view_button);
        Button deleteButton = (Button)fieldHolder.findViewById(R.id.delete_button);
        Button captureButton = (Button)fieldHolder.findViewById(R.id.capture_button);
        Button pickButton = (Button)fieldHolder.findViewById(R.id.pick_button);

        boolean showModifyControls = false;
        if (!TextUtils.isEmpty(media.getPath()) || media.getMediaId() != null) {
            showModifyControls = true;
            viewButton.setEnabled(true);
            // A path whose file no longer exists is cleared, so the view button offers a download
            // instead.
            if (!TextUtils.isEmpty(media.getPath())) {
                File file = new File(media.getPath());
                if (!file.exists()) {
                    media.setPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_signature));
                } else {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                }
            } else if (TextUtils.isEmpty(media.getPath()) && media.getMediaId() != null) {
                viewButton.setText(context.getResources().getString(R.string.download_signature));
                // A queued download overrides the download label, telling the user the fetch is
                // already pending.
                if (media.isDownloadQueued() != null && media.isDownloadQueued()) {
                    viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            // A null editable flag counts as editable. Only an explicit 0, mode 2 or a locked
            // column disables delete.
            if ((ef.getEditable() == null ? false : ef.getEditable() == 0) || mode == 2 || isLockedColumn(ef)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
        }
        if (showModifyControls) {
            editControls.setVisibility(View.VISIBLE);
        } else {
            editControls.setVisibility(View.GONE);
        }
        if ( (ef.getEditable() == null ? false : ef.getEditable() == 0) || isLockedColumn(ef) || mode == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // Among editable fields, the pick button is shown only when allowPick is exactly 1.
            // Otherwise it is hidden as well as disabled.
            if (ef.getAllowPick() != null && ef.getAllowPick() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        viewButton.setTextColor(ef.getTextColor());
        deleteButton.setTextColor(ef.getTextColor());
        captureButton.setTextColor(ef.getTextColor());
        pickButton.setTextColor(ef.getTextColor());
    }

    /**
     * Labels the custom entity pick button with the spec title when no text is given. Example:
     * title "Site" gives "Pick a Site".
     */
    void updatePickButton(final ViewField ef, int mode, String text) {
        Button button = (Button) ef.getView();

        CustomEntitySpec customEntitySpec = accountStore.getSpecById(Long
                .parseLong(ef.getCustomEntitySpecId()));
        if (TextUtils.isEmpty(text)) {
            button.setText("Pick a " + customEntitySpec.getTitle());
        } else {
            button.setText(text);
        }

        // Any one restriction disables the button: read-only, editable 0, a locked column, mode 2
        // or modifiable 0. Null flags restrict nothing.
        boolean isDisabled = false;
        if (ef.getReadOnly() == null ? false : ef.getReadOnly()) {
            isDisabled = true;
        }
        if (ef.getEditable() == null ? false
                : ef.getEditable() == 0) {
            isDisabled = true;
        }

        if (isDisabled || isLockedColumn(ef) || mode == 2) {
            isDisabled = true;
        }

        if (ef.getModifiable() != null
                && ef.getModifiable() == 0) {
            isDisabled = true;
        }

        if (isDisabled) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Rebuilds the picked-customer rows from scratch, so earlier rows are never left behind. Ids
     * are customer ids, read as in addPickerButton.
     */
    void refreshEntityList(final ViewField ef, int type, String valueCaption, int operation, int mode) {
        LinearLayout parentView = (LinearLayout) ef.getView();
        if (parentView != null) {
            parentView.removeAllViews();
        }
        String value = ef.getValue();
        LinearLayout.LayoutParams params = null;
        boolean negate = false;
        if (ef.getReadOnly() == null ? negate : ef.getReadOnly()) {
            negate = true;
        }
        if (TextUtils.isEmpty(value)) {
        } else {
            value = value.replace("[", "").replace("]", "").trim();
            String[] ids = value.split(",");
            if (ids != null && ids.length > 0) {
                TextView tv = null;
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout parentLayout = new LinearLayout(this.context);
                    parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                    tv = new TextView(this.context);
                    tv.setTextAppearance(this.context,
                            android.R.style.TextAppearance_Medium);
                    tv.setPadding(0, 10, 0, 5);
                    Long customerId = Long.parseLong(ids[i]);
                    String customerName = customerStore.getCustomerNameById(customerId);
                    tv.setText(customerName);
                    parentLayout.addView(tv, params);

                /* X Button */
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = 6;
                    params.rightMargin = 0;
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                    TextView xTv = new TextView(this.context);
                    xTv.setTextAppearance(this.context,
                            android.R.style.TextAppearance_Medium);
                    xTv.setPadding(0, 10, 0, 5);
                    xTv.setText(" X ");
                    xTv.setTag(R.id.delete_list_item, ids[i]);

                    xTv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String value = (String) v
                                    .getTag(R.id.delete_list_item);
                            String currentValue = ef.getValue();
                            if (!TextUtils.isEmpty(currentValue)
                                    && !TextUtils.isEmpty(value)) {
                                String[] ids = currentValue.split(",");
                                ef.setValue(AppUtils.removeItem(ids, value));
                            }
                            activeField = ef;
                            refreshLater(RefreshSource.FromNormal);
                        }
                    });
                    // Rows are disabled for read-only, type 2, editable 0, locked 1 or modifiable
                    // 0. A null flag never disables.
                    if (negate || type == 2
                            || (ef.getEditable() == null ? false : ef.getEditable() == 0)
                            || (ef.getLocked() == null ? false : ef.getLocked() == 1)
                            || (ef.getModifiable() == null ? false : ef.getModifiable() == 0)) {
                        tv.setEnabled(false);
                        xTv.setEnabled(false);
                    } else {
                        tv.setEnabled(true);
                        xTv.setEnabled(true);
                    }
                    parentLayout.addView(xTv, params);

                    parentView.addView(parentLayout, this.itemLayoutParams);
                    AppUtils.refreshLayout(this.context, parentView);

                }
                parentView.setBackgroundColor(this.context.getResources().getColor(R.color.light_grey));
            }
        }
        Button button = (Button)ef.getPickerButton();
        // The picker button checks the same flags as the rows except modifiable.
        if (negate || type == 2
                || (ef.getEditable() == null ? false : ef.getEditable() == 0)
                || (ef.getLocked() == null ? false : ef.getLocked() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(ef.getTextColor());
    }

    /**
     * Fills the country spinner. With countOnly nothing is built or counted, including
     * spinnerCount and rowIndex.
     */
    void updateCountrySpinner(ViewField ef, int type, String valueCaption, int listMode, boolean countOnly) {
        boolean isEnabled;
        Spinner spinner = (Spinner) ef.getView();
        CountryStore countries = CountryStore.getInstance(appContext);
        List<String> countryList = countries.getCountryNames();
        boolean negate = false;
        if (ef.getReadOnly() == null ? negate : ef.getReadOnly()) {
            negate = true;
        }

        // In list mode 1 a placeholder goes at index 0, so an empty remote value selects it.
        if (listMode == 1)
        {
            countryList.add(0, "Pick a country");
        } else {
            countryList = null;
        }
        if (!countOnly) {
            spinnerCount++;
            // Type 1 fields also advance the row index. Type 2 fields are shown disabled below.
            if (type == 1) {
                rowIndex++;
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    this.context, android.R.layout.simple_spinner_item,
                    countryList);
            dataAdapter
                    .setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            if (TextUtils.isEmpty(ef.getRemoteValue())) {
                spinner.setSelection(0);
            } else {
                // The saved caption is matched against the names to choose the selected row.
                spinner.setSelection(AppUtils.indexOf(countryList,
                        valueCaption));
            }
        }
        if (!countOnly) {
            isEnabled = true;
            if ((ef.getEditable() == null ? false : ef.getEditable() == 0)
                    || isLockedColumn(ef)
                    || type == 2 || negate
                    || (ef.getModifiable() == null ? false : ef.getModifiable() == 0)) {
                isEnabled = false;
            }
            if (isEnabled) {
                spinner.setEnabled(true);
            } else {
                spinner.setEnabled(false);
            }
            // The selected view exists only once the spinner has laid out a row. Before that, its
            // colour is left as it is.
            if (spinner.getSelectedView() != null) {
                TextView selectedText = (TextView) spinner.getSelectedView();
                selectedText.setTextColor(ef.getTextColor());
            }
        }
    }

    void addCustomEntityButton(final ViewField ef, LinearLayout parentView) {
        Button button = new Button(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // activeField is set before the intent is built, so the spec id read from it is
                // this button's field.
                activeField = ef;
                Intent intent = new Intent(context, CustomEntitiesActivity.class);
                intent.setAction("pick");

                intent.putExtra("customEntitySpecId", Long.parseLong(activeField.getCustomEntitySpecId()));
                // Request code 35 marks the result as a custom entity pick.
                startActivityForResult(intent, 35);
            }
        });
        parentView.addView(button, fieldLayoutParams);
        ef.setView(button);

        AppUtils.configureButton(parentView, button, appContext);
    }

}
