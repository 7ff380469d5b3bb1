package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AutoFillConfigDao;
import in.dorsanex.effortplus.dao.ConditionChecker;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeConfigRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValidationDao;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpMappingStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormFilterDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.TerritoryMappingStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkFieldUniqueConfigurationDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener
        , TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, EntityListFragment.EntitySelectionListener {

    public static Long NO_ID = -1l;
    private Work formStore;
    Context appContext;
    private CustomerFieldConfigDao effortValidator;
    private VisibilityCriteriaDao customEntityStore;
    private EntityStore choiceResolver;
    private EntityFieldSpecStore choiceRepo;
    private EntityFieldStore answerFilter;
    private CustomEntityDao accountRepository;
    CustomEntitySpecDao accountStore;
    private NoteDao configRepository;
    private WorkFieldUniqueConfigurationDao linkStore;
    private FormFieldColorDependencyDao fieldRepo;
    private FormFilterDao attachmentStore2;
    private WorkStatusDao formSpecRepository;
    private FormSpecFollowUpDao attachmentRepository;
    private FollowUpMappingStore imageRepository;
    private FormDao effortStore;
    private WorksDao effortDao;
    private SectionFileDao dropdownRepository;
    private SharingMappingDao choiceStore;
    private FieldValueSpecStore3 attachmentFileStore;
    private TerritoryDao decimalParser;
    private FieldSpecStore2 contactStore;
    private FormSpecDao formIdMapper;
    private FieldValueSpecStore2 blobStore;
    private FieldSpecStore columnRepo;
    private FormFileDao mediaStore;
    private AutoFillConfigDao formDataFileStore;
    private FieldsDao activityStore;
    private SectionFieldDao attachmentStore;
    private CustomerTypeDao customerTypeLookup;
    private TerritoryMappingStore conditionChecker;
    private CustomerRepository customerStore;
    private LocationsDao locationStore;
    private ListFilterDao dataStore;
    private SettingsCache appSettings;
    private CustomerTypeConfigRepository groupRepo;
    private EmployeeRepository calculationRepository;
    private boolean fromCustomEntity;
    private ActivitySpecDao checkInPolicy;
    private FieldValidationDao effortRepository;

    HashMap<String, FilterResult> cachedFilteringResults;
    private long parentId2;
    private long formId;
    private String capturePath;
    private Long defaultCustomerId = 0l;
    private long recordId;
    private long currentEffortId;
    private boolean editMode;
    private boolean allowEditing;
    private boolean editable;

    LinearLayout.LayoutParams itemLayoutParams;
    LinearLayout.LayoutParams fieldLayoutParams;
    // UI
    View rootView;
    private Button refreshButton;
    private ArrayList<ViewField> allEfforts;
    boolean captureLocationOnUpdate;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    int counter = 0;
    private Long currentWorkId = 0l;
    private boolean customerSummaryEnabled = false;
    private String effortName;
    private Handler uiHandler;
    private ViewField activeField;
    private boolean dirty;
    private Context context;
    private boolean autoRefresh;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat dateFormat;
    private DownloadReceiver downloadReceiver;
    private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();
    AlertDialog dialog;
    private View headerView;
    private boolean awaitingResult;
    private boolean autoRefreshOnLocationAll;
    private boolean autoRefreshOnLocation;
    private boolean focusOnPhotoFields;
    private boolean hasFlag;
    private ArrayList<ViewField> fields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment's lifecycle state is rebuilt here on every view creation: settings, DAO
        // singletons, formats and, when present, the saved instance state.
        context = EffortFormFragment.this.getActivity();
        appContext = context.getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_form, container, false);
        refreshButton = (Button) rootView.findViewById(R.id.refreshButton);
        if (getArguments() != null) {
            // Bundle.getLong returns 0 when a key is absent, so a missing "parentLocalId" or
            // "currentWorkId" leaves 0, the same value these fields start with.
            defaultCustomerId = getArguments().getLong("parentLocalId");
            currentWorkId = getArguments().getLong("currentWorkId");
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLater(RefreshSource.FromNormal);
            }
        });

        uiHandler = new Handler();

        itemLayoutParams = buildMarginParams();

        LinearLayout.LayoutParams editParams;
        editParams = buildEditParams();
        fieldLayoutParams = editParams;

        dataStore = ListFilterDao.getInstance(appContext);
        appSettings = SettingsCache.getInstance(appContext);
        customerTypeLookup = CustomerTypeDao.getInstance(appContext);
        decimalParser = TerritoryDao.getInstance(appContext);
        effortValidator = CustomerFieldConfigDao.getInstance(appContext);
        customerStore = CustomerRepository.getInstance(appContext);
        accountRepository = CustomEntityDao.getInstance(appContext);
        accountStore = CustomEntitySpecDao.getInstance(appContext);
        conditionChecker = TerritoryMappingStore.getInstance(appContext);
        groupRepo = CustomerTypeConfigRepository.getInstance(getContext());
        calculationRepository = EmployeeRepository.getInstance(appContext);
        effortRepository = FieldValidationDao.getInstance(appContext);
        customEntityStore = VisibilityCriteriaDao.getInstance(appContext);
        fieldRepo = FormFieldColorDependencyDao.getInstance(appContext);
        effortStore = FormDao.getInstance(appContext);
        activityStore = FieldsDao.getInstance(appContext);
        attachmentStore = SectionFieldDao.getInstance(appContext);
        contactStore = FieldSpecStore2.getInstance(appContext);
        formIdMapper = FormSpecDao.getInstance(appContext);
        locationStore = LocationsDao.getInstance(appContext);
        columnRepo = FieldSpecStore.getInstance(appContext);
        blobStore = FieldValueSpecStore2.getInstance(appContext);
        mediaStore = FormFileDao.getInstance(appContext);
        dropdownRepository = SectionFileDao.getInstance(appContext);
        choiceResolver = EntityStore.getInstance(appContext);
        choiceRepo = EntityFieldSpecStore.getInstance(appContext);
        answerFilter = EntityFieldStore.getInstance(appContext);
        configRepository = NoteDao.getInstance(appContext);
        attachmentRepository = FormSpecFollowUpDao.getInstance(appContext);
        formDataFileStore = AutoFillConfigDao.getInstance(appContext);
        imageRepository = FollowUpMappingStore.getInstance(appContext);
        attachmentFileStore = FieldValueSpecStore3.getInstance(appContext);
        attachmentStore2 = FormFilterDao.getInstance(appContext);
        linkStore = WorkFieldUniqueConfigurationDao.getInstance(appContext);
        dateFormatter = AppUtils.getDateFormat(appContext);
        effortDao = WorksDao.getInstance(appContext);
        formSpecRepository = WorkStatusDao.getInstance(appContext);
        checkInPolicy = ActivitySpecDao.getInstance(appContext);
        choiceStore = SharingMappingDao.getInstance(appContext);
        timeFormat = AppUtils.getTimeFormat(appContext);
        // This fixed 24-hour "HH:mm" pattern, with no locale, is used for the stored time value.
        // What the user sees uses the app's time format instead, so 14:05 is stored as "14:05"
        // whatever the display shows.
        dateFormat = new SimpleDateFormat("HH:mm");

        effortName = appSettings.getPlainText("label_form_singular", "Form");
        captureLocationOnUpdate = appSettings.getBoolean("captureLocationInFormUpdate", false);

        // A fresh start gets an empty filtering cache. On recreation, every value is read back
        // under the keys that onSaveInstanceState writes, so a key renamed on one side must be
        // renamed on the other.
        if (savedInstanceState == null) {
            cachedFilteringResults = new HashMap<String, FilterResult>();
        } else {

            @SuppressWarnings("unchecked")
            HashMap<String, FilterResult> cachedFilteringResults2 = (HashMap<String, FilterResult>) savedInstanceState.getSerializable("cachedFilteringResults");
            cachedFilteringResults = cachedFilteringResults2;
            parentId2 = savedInstanceState.getLong("localFormId");
            formId = savedInstanceState.getLong("sourceLocalFormIdForCopy");
            currentEffortId = savedInstanceState.getLong("sourceFormSpecIdForCopy");
            recordId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            allowEditing = savedInstanceState.getBoolean("fromWork");
            editable = savedInstanceState.getBoolean("fromCustomer");
            fromCustomEntity = savedInstanceState.getBoolean("isFromCustomEntity");
            allEfforts = (ArrayList<ViewField>) savedInstanceState.getSerializable("originalFields");
            fields = (ArrayList<ViewField>) savedInstanceState.getSerializable("currentFields");
            capturePath = savedInstanceState.getString("mediaPath");
            ViewField item = (ViewField) savedInstanceState.getSerializable("pickerViewField");
            formStore = (Work) savedInstanceState.getSerializable("currentWork");
            // The restored picker field is not used as it stands. It is matched by its field spec
            // id against this fragment's own fields, and it stays null when no picker field was
            // saved.
            if (item != null) {
                activeField = findFieldById(item.getFieldSpecId());
            }
        }
        // This receiver is unregistered in onDestroy.
        downloadReceiver = new DownloadReceiver();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(downloadReceiver, intentFilter);

        customerSummaryEnabled = appSettings.getBoolean("customerSummaryViewEnabled", false);

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        // A date can arrive after the picking field is gone, for example after a rotation that
        // saved no picker field. It is then dropped.
        if (activeField == null) {
            return;
        }

        // date or date-and-time field
        if (((activeField.getType() == 3) || (activeField.getType() == 19))) {

            // clear() zeroes every field, including hour, minute and milliseconds, so a date-only
            // value carries no leftover time of day. DatePicker months are zero-based like
            // Calendar's, so they pass through unchanged.
            final Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, day);

            // A plain date field is shown as a single Button. A date-and-time field is a
            // LinearLayout holding separate date and time buttons, handled in the next branch.
            if ((activeField != null) && (activeField.getView() != null) && (activeField.getView() instanceof Button)) {
                // When validation fails, neither the stored value nor the button text changes, so
                // the field keeps its previous date.
                if (AppUtils.isValidDate(DateUtils2.formatDate(cal.getTime()), true)) {
                    activeField.setRemoteValue(AppUtils.formatDate(cal.getTime()));
                    ((Button) activeField.getView()).setText(dateFormatter.format(cal.getTime()));
                }
                // A refresh is queued only when another field's filtering, visibility or form
                // filtering depends on this one, and the matching setting is on.
                if ((autoRefreshOnLocationAll && activeField.isFilteringOfOtherFieldsDependsOnThis())
                        || (autoRefreshOnLocation && activeField.isVisibilityOfOtherFieldsDependsOnThis())
                        || (focusOnPhotoFields && activeField.isFormFilteringOfOtherFieldsDependsOnThis())) {
                    refreshLater(RefreshSource.FromNormal);
                }
            } else if ((activeField != null) && (activeField.getView() != null) && (activeField.getView() instanceof LinearLayout)) {
                // Only the date part is replaced. The time comes from the stored value, or from
                // the current time when nothing is stored yet. Example: a stored value at 14:30,
                // with 5 March picked, becomes 5 March at 14:30.
                String dateText = activeField.getRemoteValue();
                Date date;
                if (!TextUtils.isEmpty(dateText)) {
                    date = DateUtils2.parseDate(dateText);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    date = calendar.getTime();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);

                if (AppUtils.isValidDate(DateUtils2.formatDate(calendar.getTime()), true)) {
                    activeField.setRemoteValue(DateUtils2.formatDate(calendar.getTime()));
                }
                LinearLayout pickerLayout = (LinearLayout) activeField.getView();
                Button pickDate = (Button) pickerLayout.findViewById(R.id.pick_date_button);
                Button pickTime = (Button) pickerLayout.findViewById(R.id.pick_time_buton);
                String time;
                // The buttons are redrawn from the stored value, not from the picked date. An
                // empty value brings back the placeholder texts, and a rejected pick leaves the
                // earlier date showing.
                if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                    pickDate.setText(context.getString(R.string.pick_date_text));
                    time = context.getString(R.string.pick_time_text);
                } else {
                    Date updatedDate = DateUtils2.parseDate(activeField.getRemoteValue());
                    SimpleDateFormat pickerDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat pickerTimeFormat = AppUtils.getTimeFormat(appContext);
                    pickDate.setText(pickerDateFormat.format(updatedDate));
                    time = pickerTimeFormat.format(updatedDate);
                }
                pickTime.setText(time);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreateView. The null check covers a fragment
        // destroyed before its view was ever created.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onFocusChange(View view, final boolean b) {
        // Views with no field attached are ignored. While dirty is set, focus changes neither move
        // the active field nor queue refreshes.
        final ViewField field = getFieldForView(view);
        if (field == null) return;
        if (dirty) {
            return;
        }

        // Gaining focus records both the field and its view. The view is compared later to detect
        // when that same view loses focus.
        if (b) {
            if (!dirty) {
                activeField = field;
            }
            headerView = view;
        }

        if ((!b) && (view instanceof EditText)) {
            resetState();
        }

        awaitingResult = true;
        // The refresh is posted rather than run at once, so it happens after the focus change has
        // finished. Unlike the picker callbacks, focusOnPhotoFields or hasFlag alone is enough to
        // trigger it.
        if ((!b) && (headerView == view)) {
            awaitingResult = true;
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis())
                            || hasFlag
                            || (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis()))
                            || (focusOnPhotoFields)) {
                        refreshLater(RefreshSource.FromNormal);
                    }
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs for every request code before the per-code handling below.
        AppUtils.handlePermissionsResult(context, permissions, grantResults);

        // Each request code maps to one capture action: 22 to audio, 12 to image and 27 to video.
        // The same code is passed on to that action. Any denied permission shows a toast and
        // starts no capture.
        if (requestCode == 22) {
            if (AppUtils.allGranted(grantResults, permissions, true, context.getApplicationContext())) {
                captureAudio(requestCode);
            } else {
                Toast toast = Toast.makeText(context, "App needs the requested permissions to continue.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        if (requestCode == 12) {
            if (AppUtils.allGranted(grantResults, permissions, true, context.getApplicationContext())) {
                captureImage(requestCode);
            } else {
                Toast toast = Toast.makeText(context, "App needs the requested permissions to continue.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        if (requestCode == 27) {
            if (AppUtils.allGranted(grantResults, permissions, true, context.getApplicationContext())) {
                captureVideo(requestCode);
            } else {
                Toast toast = Toast.makeText(context, "App needs the requested permissions to continue.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("localFormId", parentId2);
        outState.putLong("formSpecId", recordId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromWork", allowEditing);
        outState.putBoolean("fromCustomer", editable);
        outState.putBoolean("isFromCustomEntity", fromCustomEntity);
        outState.putLong("sourceLocalFormIdForCopy", formId);
        outState.putSerializable("originalFields", allEfforts);
        // In edit mode, resetState runs before "currentFields" is written, so the saved current
        // fields reflect its effect, while "originalFields" was written just above, before it.
        if (editMode) {
            resetState();
        }
        outState.putSerializable("currentFields", fields);
        outState.putString("mediaPath", capturePath);
        // A null picker field is saved as null, and onCreateView then skips the lookup.
        outState.putSerializable("pickerViewField", activeField);
        outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        updateViews();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // A time can arrive after the picking field is gone. It is then dropped.
        if (activeField == null) {
            return;
        }
        // time or date-and-time field
        if ((activeField.getType() == 11) || (activeField.getType() == 19)) {
            if ((activeField != null) && (activeField.getView() != null) && (activeField.getView() instanceof Button)) {

                // The same built time is used twice: once in "HH:mm" form as the stored value, and
                // once in the app's time format as the button text.
                if (AppUtils.validateTime(dateFormat.format(AppUtils.buildTime(hourOfDay, minute)), true)) {
                    activeField.setRemoteValue(dateFormat.format(AppUtils.buildTime(hourOfDay, minute)));
                    ((Button) activeField.getView()).setText(timeFormat.format(AppUtils.buildTime(hourOfDay, minute)));
                }

                if ((autoRefreshOnLocationAll && activeField.isFilteringOfOtherFieldsDependsOnThis())
                        || (autoRefreshOnLocation && activeField.isVisibilityOfOtherFieldsDependsOnThis())
                        || (focusOnPhotoFields && activeField.isFormFilteringOfOtherFieldsDependsOnThis())) {
                    refreshLater(RefreshSource.FromNormal);
                }

            } else if ((activeField != null) && (activeField.getView() != null) && (activeField.getView() instanceof LinearLayout)) {
                // Only the time part is replaced. The date comes from the stored value, or from
                // today when nothing is stored.
                String dateText = activeField.getRemoteValue();
                Date date;
                if (!TextUtils.isEmpty(dateText)) {
                    date = DateUtils2.parseDate(dateText);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    date = calendar.getTime();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so the value holds exactly the picked hour
                // and minute. Example: 09:07 picked at 10:15:42 is stored as 09:07:00.000 on the
                // kept date.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (AppUtils.isValidDate(DateUtils2.formatDate(calendar.getTime()), true)) {
                    activeField.setRemoteValue(DateUtils2.formatDate(calendar.getTime()));
                }
                LinearLayout pickerLayout = (LinearLayout) activeField.getView();
                Button pickDate = (Button) pickerLayout.findViewById(R.id.pick_date_button);
                Button pickTime = (Button) pickerLayout.findViewById(R.id.pick_time_buton);

                String date2;
                // As in onDateSet, the buttons follow the stored value, and an empty value brings
                // back the placeholders.
                if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                    pickDate.setText(context.getString(R.string.pick_date_text));
                    date2 = context.getString(R.string.pick_time_text);
                } else {
                    Date updatedDate = DateUtils2.parseDate(activeField.getRemoteValue());
                    SimpleDateFormat pickerTimeFormat = AppUtils.getTimeFormat(appContext);
                    pickDate.setText(dateFormatter.format(updatedDate));
                    date2 = pickerTimeFormat.format(updatedDate);
                }

                pickTime.setText(date2);
            }
        }

    }

    /**
     * This builds a one-line input row for one field: a labelled EditText with optional barcode
     * and contacts buttons. It then links the field to its views and installs this fragment as the
     * focus listener.
     */
    void addFieldView(final ViewField field, final LinearLayout parent) {
        // A null computed flag counts as not computed. A computed field is shown disabled, so it
        // cannot be typed into.
        final boolean computed = field.getComputed() == null ? false : field.getComputed();
        final EditText editText = new EditText(context);
        TextInputLayout textInputLayout = new TextInputLayout(context);
        if (computed) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }
        switch (field.getType()) {
            case 1:
                // This is unboxed in the comparison below, so a text field must have a non-null
                // value here.
                Integer restrictCaps = field.getRestrictToCaps();
                editText.addTextChangedListener(new EmptyTextWatcher());
                if (restrictCaps > 0) {
                    AppUtils.makeMultiline(editText);
                }
                editText.setGravity(Gravity.TOP);

                Integer maxLines = field.getTextFieldMultiLineValue();
                // A null or non-positive value keeps the default single-line input.
                if (maxLines != null && maxLines > 0) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMinLines(maxLines);
                    editText.setSelection(0);
                }
                break;
            case 2:
            case 16:
                // Types 2 and 16 accept signed decimal numbers.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                if (!computed) {
                    editText.addTextChangedListener(new EmptyTextWatcher());
                }
                break;
            case 8:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
        }
        // A null barcode flag counts as off.
        boolean showBarcode = field.getEnabledBarcode() == null ? false : field.getEnabledBarcode();
        ImageButton imageButton = new ImageButton(context);
        LinearLayout inputLineLayout = new LinearLayout(context);
        inputLineLayout.setOrientation(LinearLayout.HORIZONTAL);
        textInputLayout.addView(editText, fieldLayoutParams);
        inputLineLayout.addView(textInputLayout, buildWeightedParams());

        // The scan button appears only for editable, non-computed fields while in edit mode.
        if (!computed && (showBarcode && editMode)) {
            inputLineLayout.addView(imageButton);
            field.setSubView(imageButton);
            imageButton.setImageResource(R.drawable.barcode);
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            imageButton.setPadding(0, 0, context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            imageButton.setLayoutParams(lp);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This field is marked active before the scanner starts, so the result is tied
                    // to it.
                    activeField = field;
                    launchBarcodeScanner();
                }
            });
        }

        // phone fields may offer picking from the phone book
        if (field.getType() == 9) {
            // The phone-book button is on unless the setting turns it off. When a phone field also
            // has a scan button, setSubView is called twice, with the contacts button last.
            autoRefresh = appSettings.getBoolean("pickContactFromPhoneBook", true);
            if (autoRefresh) {
                ImageButton contactsButton = new ImageButton(context);
                inputLineLayout.addView(contactsButton);
                field.setSubView(contactsButton);
                contactsButton.setImageResource(R.drawable.contacts_icon);
                contactsButton.setBackgroundColor(Color.TRANSPARENT);
                contactsButton.setPadding(0, 0, 6, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                contactsButton.setLayoutParams(lp);
                contactsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This field is marked active before the picker opens, as with the barcode
                        // button.
                        activeField = field;
                        launchContactPicker();
                    }
                });
            }
        }

        parent.addView(inputLineLayout, buildWeightedParams());
        field.setView(editText);
        field.setLabelView(textInputLayout);
        editText.setTag(field);
        // Focus changes on this EditText drive onFocusChange, which is what queues dependency
        // refreshes for typed values.
        editText.setOnFocusChangeListener(this);
        textInputLayout.setId(R.id.label_for_view);
        AppUtils.addLabelView(parent, textInputLayout, appContext);
        AppUtils.styleEditText(editText, appContext);
        bindEditorAction(editText, field);
    }

    /**
     * This enum records what triggered a refresh or re-render.
     */
    private enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    /**
     * This receiver applies finished downloads to attachments already on screen. It acts only in
     * edit mode.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        public final String logTag = "DownloadReceiverInEditMode";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download")) {
                if (editMode) {
                    if (intent.hasExtra("localId")) {
                        // A missing extra yields 0 rather than null. Ids with no attachment in
                        // attachmentsById are ignored.
                        Long localId = intent.getLongExtra("localId", 0);
                        Object mediaObject = attachmentsById.get(localId);
                        if (mediaObject == null) {
                            return;
                        } else {
                            MediaAttachment media = (MediaAttachment) mediaObject;
                            // The attachment object already held in attachmentsById is updated in
                            // place with the new path and media id, and the form is then
                            // re-rendered so it shows them.
                            MediaAttachment freshMedia = mediaStore.getFormFileById(localId);
                            media.setMediaPath(freshMedia.getMediaPath());
                            media.setMediaId(freshMedia.getMediaId());
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                }
            }

        }
    }

    /**
     * This comparator orders fields by value timestamp, earliest first.
     */
    class EffortStartComparator implements Comparator {
        /**
         * Orders fields by their value timestamp, earliest first.
         */
        public int compareByTime(ViewField ef1, ViewField ef2) {
            long v1 = ef1.getValueTimestamp();
            long v2 = ef2.getValueTimestamp();

            // Explicit comparisons are used instead of subtracting the timestamps, because
            // subtracting two longs can overflow and flip the sign.
            if (v1 > v2) {
                return 1;
            } else if (v1 < v2) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            ViewField ef1 = (ViewField) obj1;
            ViewField ef2 = (ViewField) obj2;

            int compareByTime = compareByTime(ef1, ef2);

            return compareByTime;

        }
    }

    /**
     * A watcher that does nothing on every callback. Non-computed text and number fields get one.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1,
                                  int i2) {

        }
    }

}
