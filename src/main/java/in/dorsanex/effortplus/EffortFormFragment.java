package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AutoFillConfigDao;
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
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpWorkFormFieldMappingDto;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows a form's fields, validates them and links their values to other screens. It
 * handles date and time picker results, permission results and focus changes itself.
 */
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnFocusChangeListener, CheckInSession {

    /**
     * Keeps attachments shown in edit mode in step with downloads that finish in the background.
     * Broadcasts without a "localId" extra, or sent outside edit mode, are ignored.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        public final String logTag;

        public DownloadReceiver() {
            logTag = "DownloadReceiverInEditMode";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download")) {
                if (editMode && intent.hasExtra("localId")) {
                    Long localFileId = intent.getLongExtra("localId", 0L);
                    // Only attachments this form has registered in attachmentsById are refreshed.
                    // A download for any other file id returns without re-rendering.
                    Object attachmentObj = attachmentsById.get(localFileId);
                    if (attachmentObj == null) {
                        return;
                    }
                    MediaAttachment attachment = (MediaAttachment) attachmentObj;
                    MediaAttachment dbAttachment = mediaStore.getFormFileById(localFileId.longValue());
                    // Copies the stored path and status onto the in-memory attachment that the
                    // rendered field holds, so the re-render below shows the downloaded file.
                    attachment.setPath(dbAttachment.getPath());
                    attachment.setStatus(dbAttachment.getStatus());
                    renderForm(true, false, RefreshSource.FromNormal);
                }
            }
        }
    }

    /**
     * Sentinel id meaning no record.
     */
    public static Long NO_ID = -1L;
    private long recordId;
    private boolean editMode;
    private boolean allowEditing;
    private boolean isEnabled;
    private boolean autoRefresh;
    private long parentId;
    private long parentId2;
    private ActivitySpecDao activitySpecDao;
    private Work workStore;
    private AutoFillConfigDao autoFillConfigDao;
    private CustomEntityDao customEntityDao;
    private CustomEntitySpecDao customEntitySpecDao;
    private String effortName;
    private ArrayList<ViewField> allEfforts;
    private ArrayList<ViewField> fields;
    private Context context;
    private SettingsCache appSettings;
    private CustomerFieldConfigDao customerFieldConfigDao;
    private CustomerRepository customerStore;
    private CustomerTypeConfigRepository customerTypeConfigRepository;
    private FormDao effortStore;
    private CustomerTypeDao customerTypeDao;
    private EmployeeRepository employeeRepository;
    private EntityFieldSpecStore entityFieldSpecStore;
    private EntityFieldStore entityFieldStore;
    private EntityStore entityStore;
    Context appContext;
    private FieldSpecStore fieldSpecStore;
    private FieldSpecStore2 fieldSpecStore2;
    private boolean autoRefreshOnLocation;
    private boolean hasDependencies;
    private boolean focusOnPhotoFields;
    private Handler uiHandler;
    private FieldValidationDao fieldValidationDao;
    private FieldValueSpecStore2 fieldValueSpecStore2;
    private FieldValueSpecStore3 fieldValueSpecStore3;
    private FieldsDao fieldsDao;
    private FollowUpMappingStore followUpMappingStore;
    private FormFieldColorDependencyDao formFieldColorDependencyDao;
    private FormFilterDao formFilterDao;
    private FormSpecDao formSpecDao;
    private Button actionButton;
    private DownloadReceiver downloadReceiver;
    private Long dependentId;
    private boolean hasFlag;
    private TextView labelView;
    private boolean dirty;
    private String pickedValue;
    private ArrayList<String> selectedItems;
    private FormSpecFollowUpDao formSpecFollowUpDao;
    private ListFilterDao listFilterDao;
    private LocationsDao locationsDao;
    private NoteDao noteDao;
    private SectionFieldDao sectionFieldDao;
    private SectionFileDao sectionFileDao;
    private SharingMappingDao sharingMappingDao;
    private IndexedDatePickerDialog commonCache;
    private IndexedTimePickerDialog commonSettings;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private ViewField lastField;
    private ViewField activeField;
    private String capturePath;
    private FormFileDao mediaStore;
    private TerritoryDao territoryDao;
    private TerritoryMappingStore territoryMappingStore;
    private RefreshThread downloadThread;
    private List<FieldSpec> fieldSpecs;
    private String currentKey;
    private TextView valueView;
    private VisibilityCriteriaDao visibilityCriteriaDao;
    private boolean dataLoaded;
    private Long currentId;
    private boolean hasParentLink;
    private Long minId;
    private Long maxId;
    private Long selectedId;
    private boolean loaded;
    private WorkFieldUniqueConfigurationDao workFieldUniqueConfigurationDao;
    private WorkStatusDao workStatusDao;
    HashMap<String, FilterResult> cachedFilteringResults;
    WorksDao worksDao;
    ArrayList<WorkToSubTaskAutoFillConfiguration> workToSubTaskAutoFillConfiguration;
    ArrayList<FollowUpWorkFormFieldMappingDto> followUpWorkFormFieldMappingDtos;
    AlertDialog dialog;
    LinearLayout.LayoutParams itemLayoutParams;
    LinearLayout.LayoutParams fieldLayoutParams;
    boolean captureLocationOnUpdate;
    View rootView;
    private boolean persistingScreen;
    private View headerView;
    private View footerView;
    private boolean gonePresent;
    private boolean awaitingResult;
    private long currentEffortId;
    private long currentStart;
    private long localId;
    private boolean customerSummaryEnabled = false;
    /**
     * Action codes 1 to 4. They must stay distinct from each other.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private ViewField currentSpinnerField = null;
    private int dependencyMode = -1;
    /**
     * Index 0 is the prompt, not a value, so real answers start at index 1.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    private HashMap<String, Object> pendingValues = new HashMap<>();
    int spinnerCount = 0;
    int rowIndex = 0;
    /**
     * Keyed by local file id. DownloadReceiver looks attachments up here, so an attachment missing
     * from this map is never refreshed after its download.
     */
    private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();
    /**
     * Index 2 of yesNoOptions, which is "No".
     */
    private int defaultYesNoIndex = 2;
    private String emptyText = "";
    private Long currentWorkId = 0L;
    private Long currentEmployeeId = 0L;
    private HashMap<String, ViewField> effortByLocalId = new HashMap<>();
    private ArrayList<ViewField> changedFields = new ArrayList<>();
    private ArrayList<ViewField> pendingFields = new ArrayList<>();
    private Long defaultIdB = 0L;
    private Long currentFormId = 0L;

    /**
     * Despite the name, this returns whatever saveForm returns for the shared cache's alternate
     * store and the two flags.
     */
    private long getEntityCount(boolean useHidden, boolean useFilter) {
        return saveForm(CacheManager.getInstance(appContext).getCacheAlternate(), useHidden, useFilter);
    }

    // Checks the field's value against its type and rules; shows a toast on failure when asked to.
    private EffortApplication.ValidationResult validateField(ViewField field, boolean shouldShowError, boolean shouldEnforceRequiredValidation) {

        // A field that is flagged to skip, or whose getErrorView() is false, passes without any
        // check.
        if ((field.isSkipValidation() != null && field.isSkipValidation()) || !field.getErrorView()) {
            return EffortApplication.ValidationResult.ValidWithData;
        }

        // A label view or visibility that is null or 0 counts as not shown. Hidden fields never
        // block validation.
        if (field.getLabelView() == null || field.getLabelView() == 0 || field.getVisible() == null || field.getVisible() == 0) {
            return EffortApplication.ValidationResult.ValidWithData;
        }

        // Fields that visibility or enablement criteria switch off also pass. Without this, values
        // the user cannot see or edit could block a save.
        if (!field.isItVisibleByCriteria() || !field.isItEnabledByCriteria()) {
            return EffortApplication.ValidationResult.ValidWithData;
        }

        // Stays the result if no later check replaces it. Every check below overwrites it, so the
        // method returns the result of the last check that ran.
        EffortApplication.ValidationResult result = EffortApplication.ValidationResult.ValidWithoutData;

        // These types keep their selection in the local value, so the required check reads the
        // local value rather than the remote one.
        if (field.getType() == 7 || field.getType() == 32 || field.getType() == 15 || field.getType() == 25 || field.getType() == 14 || field.getType() == 17 || field.getType() == 30) {
            result = AppUtils.checkRequired(field.getLocalValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
        } else if (field.getType() == 12 || field.getType() == 13 || field.getType() == 22 || field.getType() == 27 || field.getType() == 33) {

            // These types are attachment fields. Being required means the attached file must have
            // a path.
            result = AppUtils.checkRequired(field.getFile().getPath(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }

        } else {
            // All other types are checked on the remote value. The type-specific checks below run
            // after this one and may still reject a value that passed.
            result = AppUtils.checkRequired(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // Format is checked only after the required check. An empty optional field is then left to
        // checkEmail's own handling of non-required input.
        if (field.getType() == 8) {
            result = AppUtils.checkEmail(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not a valid email address.", Toast.LENGTH_LONG).show();
                }
                return result;
            }
        }
        // Parsing comes first, so the range check below only sees a value that checkNumber
        // accepted.
        if (field.getType() == 2 || field.getType() == 16) {

            result = AppUtils.checkNumber(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);

            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not number.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
            // A non-null message means out of range. It is appended straight to the label, so it
            // must carry its own leading space or wording.
            String errorMessage = AppUtils.checkNumberRange(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation, field.getMinValue(), field.getMaxValue());
            if (errorMessage != null) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + errorMessage, Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // The error message is stored on the field before any toast. Callers that pass
        // shouldShowError as false can still read why the field failed.
        if (field.getType() == 3) {
            result = AppUtils.checkDate(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                field.setErrorMsg(field.getLabel() + " is not valid date.");
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not valid date.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
            // validateRulesWithMessage returns true when a rule fails, not when it passes. The
            // field's error message is shown as is.
            boolean status = validateRulesWithMessage(field);
            if (status) {
                if (shouldShowError)
                    Toast.makeText(context, "" + field.getErrorMsg(), Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }

        // Same order as dates: format first, then the configured rules. The rules only ever see a
        // value that parses.
        if (field.getType() == 11) {
            result = AppUtils.checkTime(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                field.setErrorMsg(field.getLabel() + " is not valid time.");
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not valid time.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
            // true here means a rule failed.
            boolean status = validateRulesWithMessage(field);
            if (status) {
                if (shouldShowError)
                    Toast.makeText(context, "" + field.getErrorMsg(), Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }

        // Same order as dates and times: format first, then the rules. The start/end comparison
        // further down only runs for values that got this far.
        if (field.getType() == 19) {
            result = AppUtils.checkDateTime(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                field.setErrorMsg(field.getLabel() + " is not valid DateTime.");
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not valid DateTime.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
            boolean status = validateRulesWithMessage(field);
            if (status) {
                if (shouldShowError)
                    Toast.makeText(context, "" + field.getErrorMsg(), Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }


        // The remote value must pass checkLocation. bindFieldLink later splits it on a comma into
        // latitude and longitude.
        if (field.getType() == 18) {
            result = AppUtils.checkLocation(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            if (result == EffortApplication.ValidationResult.Invalid) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getLabel() + " is not a valid location.", Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
        }

        // The result of checkRequired is kept for the final return. Only the decimal range message
        // can fail the field here.
        if (field.getType() == 1 || field.getType() == 9) {
            result = AppUtils.checkRequired(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation);
            String errorMessage = AppUtils.checkDecimalRange(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation, field.getMinValue(), field.getMaxValue());
            if (errorMessage != null) {
                if (shouldShowError)
                    Toast.makeText(context, field.getLabel() + errorMessage, Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // Runs when either the start or the end field is validated, so the pair is checked
        // whichever one changed. Both fields must exist in this form and both must return true
        // from getErrorView().
        if (field.getType() == 19 && (AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), EffortProvider.WorkSpecs.startSpecId) || (AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), EffortProvider.WorkSpecs.endSpecId)))) {
            ViewField endTimeField = findFieldById(EffortProvider.WorkSpecs.endSpecId);
            ViewField startTimeField = findFieldById(EffortProvider.WorkSpecs.startSpecId);
            if (startTimeField != null && endTimeField != null) {
                if (endTimeField.getErrorView() && startTimeField.getErrorView()) {
                    String startDateTime = startTimeField.getRemoteValue();
                    Date startDate = null;
                    Date endDate = null;
                    // An empty start or end leaves its date null, and the comparison below is then
                    // skipped.
                    if (!TextUtils.isEmpty(startDateTime)) {
                        startDate = DateUtils2.parseDate(startDateTime);
                    }
                    String endDateTime = endTimeField.getRemoteValue();
                    if (!TextUtils.isEmpty(endDateTime)) {
                        endDate = DateUtils2.parseDate(endDateTime);
                    }
                    // Uses a strict after(), so equal start and end times pass. Only a start later
                    // than the end fails.
                    if (startDate != null && endDate != null && startDate.after(endDate)) {
                        result = EffortApplication.ValidationResult.Invalid;
                    }

                    if (result == EffortApplication.ValidationResult.Invalid) {
                        if (shouldShowError)
                            Toast.makeText(context, startTimeField.getLabel() + " should be less than " + endTimeField.getLabel(), Toast.LENGTH_LONG).show();
                        return EffortApplication.ValidationResult.Invalid;
                    } else {
                        if ("starts".equals(startDate)) {
                            Toast.makeText(context, startTimeField.getLabel() + " equal " + endTimeField.getLabel(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        // Runs after the required and range checks for type 1. A value can pass both and still
        // fail the configured pattern. The message comes from the field's own validation settings.
        if (field.getType() == 1) {
            result = AppUtils.checkPattern(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation, field.getValidationExpr());
            if (result == EffortApplication.ValidationResult.Invalid) {
                field.setErrorMsg("" + field.getValidationErrorMsg());
                if (shouldShowError)
                    Toast.makeText(context, "" + field.getValidationErrorMsg(), Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // validateRules returns true on failure. The toast joins the error message and error type
        // with no separator.
        if (field.getType() == 2 || field.getType() == 16) {
            boolean status = validateRules(field);
            if (status) {
                if (shouldShowError) {
                    Toast.makeText(context, field.getErrorMsg() + field.getErrorType(), Toast.LENGTH_LONG).show();
                }
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // May still be ValidWithoutData if no check ran for this type.
        return result;
    }

    /**
     * Linear scan that returns the first field with this spec id, or null. Fields without a spec
     * id are skipped, and the boxed id is compared by value after unboxing.
     */
    private ViewField findFieldById(long fieldSpecId) {
        for (ViewField field : fields) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId() == fieldSpecId) {
                return field;
            }
        }
        return null;
    }

    // Turns linked values into clickable text that opens the matching screen.
    public static void bindFieldLink(final Context context, ViewField formField, TextView lblText, TextView valView) {
        // Moving focus onto the value triggers its click. Keyboard or d-pad navigation then opens
        // the link just as a tap does, but only once a click listener has been set below.
        valView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });

        View.OnClickListener viewClickListener;

        // Every case returns except 7 and 30 when the customer is not visible to the user. Those
        // break out to the code after the switch.
        switch (formField.getType()) {
            case 7:
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    // The local value must be a decimal id, or Long.parseLong throws
                    // NumberFormatException. An empty value returns with the view left unchanged.
                    final long customerId = Long.parseLong(formField.getLocalValue());
                    SettingsCache appSettings = SettingsCache.getInstance(context.getApplicationContext());
                    CustomerRepository store = CustomerRepository.getInstance(context.getApplicationContext());
                    // A customer the user may not open gets no listener and no link styling.
                    if (AppUtils.isCustomerVisible(appSettings, store, customerId)) {
                        // Link styling: colored and underlined text, applied to the value view
                        // only.
                        valView.setTextColor(0xFF0000EE);
                        valView.setPaintFlags(valView.getPaintFlags()
                                | Paint.UNDERLINE_TEXT_FLAG);
                        viewClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.trackEvent("actionClick", "viewCustomer", "From form fragment", getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);
                            }
                        };
                        valView.setOnClickListener(viewClickListener);
                        // The label opens the same screen as the value, so a tap on either works.
                        lblText.setOnClickListener(viewClickListener);
                        return;
                    }
                    break;
                }
                return;
            case 8:
                // The auto-link mask applies to text set after this call. The value text must be
                // set after this method runs for the link to appear.
                valView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                return;
            case 9:
                valView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                return;
            case 10:
                valView.setAutoLinkMask(Linkify.WEB_URLS);
                return;
            case 14:
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    final long entityId = Long.parseLong(formField.getLocalValue());
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    viewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "entityView", "From form fragment", getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);
                        }
                    };
                    valView.setOnClickListener(viewClickListener);
                    lblText.setOnClickListener(viewClickListener);
                }
                return;
            case 15:
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    final long employeeID = Long.parseLong(formField.getLocalValue());
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    viewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewEmployee", "From form fragment", getClass().getSimpleName());
                            Intent intent = new Intent(context, EmployeeActivity.class);
                            intent.putExtra("_id", employeeID);
                            context.startActivity(intent);
                        }
                    };
                    valView.setOnClickListener(viewClickListener);
                    lblText.setOnClickListener(viewClickListener);
                }
                return;
            case 17:
                // Reads the id from the view's tag, not the field's value. The tag must be set and
                // hold a decimal id. Only the value view gets a listener here.
                if (!TextUtils.isEmpty(valView.getTag().toString())) {
                    final long entityId = Long.parseLong(valView.getTag().toString());
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    valView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "entityView", "From form fragment", getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);
                        }
                    });
                }
                return;
            case 18:
                if (!TextUtils.isEmpty(formField.getRemoteValue())) {
                    // The remote value must be "latitude,longitude" with at least two parts. Fewer
                    // parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
                    // NumberFormatException. For example, "12.9,77.6" yields 12.9 and 77.6.
                    String[] outArray = TextUtils.split(formField.getRemoteValue(), ",");
                    Double latitude = Double.parseDouble(outArray[0]);
                    Double longitude = Double.parseDouble(outArray[1]);
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    viewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent returnIntent = new Intent(context, MapActivity.class);
                            if (latitude != null && longitude != null) {
                                returnIntent.putExtra("latitude", latitude);
                                returnIntent.putExtra("longitude", longitude);
                            }
                            context.startActivity(returnIntent);
                        }
                    };
                    valView.setOnClickListener(viewClickListener);
                    lblText.setOnClickListener(viewClickListener);
                }
                return;
            case 25:
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    final long formId = Long.parseLong(formField.getLocalValue());
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    viewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewform", "From form fragment", getClass().getSimpleName());
                            FormDao formDao = FormDao.getInstance(context);
                            SettingsCache appSettings = SettingsCache.getInstance(context);
                            // Looked up only on click, so the form spec id reflects the stored
                            // form at that moment.
                            long fileId = formDao.getFormSpecIdForLocal(formId);
                            Intent intent;
                            // With the new form engine the form opens in view mode. Otherwise
                            // FormActivity needs both the form id and its spec id.
                            if (appSettings.usesNewFormEngine())
                                intent = AdvancedFormActivity.createFormIntent(context, formId, FormHost.ViewMode.VIEW);
                            else {
                                intent = new Intent(context, FormActivity.class);
                                intent.putExtra("_id", formId);
                                intent.putExtra("form_spec_id", fileId);
                            }
                            context.startActivity(intent);
                        }
                    };
                    valView.setOnClickListener(viewClickListener);
                    lblText.setOnClickListener(viewClickListener);
                }
                return;
            case 30:
                // Like case 17, the customer id comes from the view's tag. Unlike the other cases,
                // lblText may be null here.
                if (!TextUtils.isEmpty(valView.getTag().toString())) {
                    final long customerId = Long.parseLong(valView.getTag().toString());
                    if (AppUtils.isCustomerVisible(SettingsCache.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), customerId)) {
                        valView.setTextColor(0xFF0000EE);
                        valView.setPaintFlags(valView.getPaintFlags()
                                | Paint.UNDERLINE_TEXT_FLAG);
                        viewClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.trackEvent("actionClick", "viewCustomer", "From form", getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);
                            }
                        };
                        valView.setOnClickListener(viewClickListener);
                        if (lblText != null)
                            lblText.setOnClickListener(viewClickListener);
                        return;
                    }
                    break;
                }
                return;
            case 32:
                if (!TextUtils.isEmpty(formField.getLocalValue())) {
                    final long customEntityId = Long.parseLong(formField.getLocalValue());
                    // The custom entity type extra must also be a decimal id. Both ids travel
                    // under the CustomEntityActivity keys below.
                    final long customEntityTypeSpecId = Long.parseLong(formField.getCustomEntityTypeExtra());
                    valView.setTextColor(0xFF0000EE);
                    valView.setPaintFlags(valView.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                    viewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewCustomEntity", "From work", getClass().getSimpleName());
                            Intent intent = new Intent(context, CustomEntityActivity.class);
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId", customEntityId);
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.CustomEntitySpecId", customEntityTypeSpecId);
                            context.startActivity(intent);
                        }
                    };
                    valView.setOnClickListener(viewClickListener);
                    lblText.setOnClickListener(viewClickListener);
                }
                return;
            default:
                return;
        }
        // Customer links the user may not open are shown as plain text.
        valView.setTextColor(Color.BLACK);
    }
}
