package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.EmployeeGroupStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore;
import in.dorsanex.effortplus.dao.FilteringCriteriaStore;
import in.dorsanex.effortplus.dao.FieldValidationDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaEvaluator;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.formula.VariableCollector;
import in.dorsanex.effortplus.model.AnswerRecord;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.ChoiceItem;
import in.dorsanex.effortplus.model.ListFilterCriteria;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeCondition;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldOption;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFieldValue;
import in.dorsanex.effortplus.model.LookupEntry;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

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
                    MediaAttachment dbAttachment = formFileDao.getFormFileById(localFileId.longValue());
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
    private long localFormId;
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
    private IndexedDatePickerDialog datePickerDialog;
    private IndexedTimePickerDialog timePickerDialog;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private ViewField lastField;
    private ViewField activeField;
    private String capturePath;
    private FormFileDao formFileDao;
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
    private Long visitCustomerId = 0L;
    private Long currentFormId = 0L;
	private long formId;
	CustomEntitySpecDao entityTypeSpecDao;
	private EntityFieldStore filterEntityFieldStore;
	private EmployeeRepository employeeStore;
	private FieldsDao formFieldsDao;
	private SectionFileDao sectionFileStore;
	private FieldSpecStore formFieldSpecStore;
	private FieldValueSpecStore2 choiceValueStore;
	private FieldValueSpecStore3 sectionValueSpecStore;
	private FieldSpecStore2 sectionFieldSpecStore;
	private WorksDao linkedWorksDao;
	private FormSpecDao formIdMapper;
	private ListFilterDao listFilterStore;
	private ArrayList<String> errorMessages;
	private SharingMappingDao sharingMappingStore ;
	private TextView pendingWorkField;
	private TextView pendingSyncView;
	private boolean stateFlag;

    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    public static Long currentTabId = -1L;
    private SectionFieldDao sectionFieldStore;
    private CustomerTypeDao customerTypeStore;
    private TerritoryDao territoryParser;
    private NoteDao noteStore;
    HashMap<String, LookupEntry> lookupEntries;
    CustomEntitySpecDao customEntitySpecStore;
    ArrayList<WorkToSubTaskAutoFillConfiguration> subTaskAutoFillConfigs;
    ArrayList<FollowUpWorkFormFieldMappingDto> followUpFieldMappings;
    LinearLayout.LayoutParams defaultLayoutParams;
    private Integer displayMode = 2;
    int alarmOffset = 0;
    int alarmIndex = 0;

	private EntityStore choiceResolver;
	private CustomEntityDao customEntityStore;
	private CustomerTypeDao customerTypeLookup;
	private TerritoryDao territoryStore;
	private FormDao formDao;
	private WorkFieldUniqueConfigurationDao uniqueConfigStore;
	int counter = 0;
	private boolean editable;
	private long linkCustomerId;
	private Work work;
	private String currentAction;
	private EmployeeGroupStore groupStore;
	private FieldsDao formFieldValueStore;

	private CustomEntitySpecDao customEntityTypeStore;
	private CustomerFieldConfigDao2 columnConfigurationStore;
	private boolean hasCustomEntityConfig;
	private boolean hasListFilters;
	private boolean hasColumnConfigurations;
	private FieldValidationDao validationDao;
	private FieldValueSpecStore2 fieldValueSpecStore;
	private TerritoryMappingStore conditionChecker;
	private boolean hasFormFilters;
	private boolean resetPendingState;
	private boolean hasUniqueFields;
	private WorkFieldUniqueConfigurationDao uniqueConfigurationDao;
	private CustomerTypeConfigRepository visibilityConfigRepository;

	FormFieldColorDependencyDao colorDependencyDao;
	ArrayList<WorkToSubTaskAutoFillConfiguration> autoFillConfigurations;
	ArrayList<FieldMapping> fieldMappings;

	private boolean groupVisibilityEnabled;
	private long formSpecId;
	private long groupId;

	private boolean effortModeActive = false;
	int columnIndex = 0;

	private Long defaultCustomerId = 0L;
	private Long parentFormId = 0L;

    /**
     * The sentinel -1 marks the absence of a local id.
     */
    public static Long NO_LOCAL_ID = -1L;
    private EmployeeGroupStore employeeGroupMappings;

    private boolean refreshInProgress;

    boolean silentSave;

    private boolean autoRefreshOnLocationAll;

    LinearLayout.LayoutParams fullWeightLayoutParams;
    LinearLayout.LayoutParams halfWeightLayoutParams;

    private Work restoredWork;
    private CustomerFieldConfigDao effortValidator;
    private boolean approved;
    private Button refreshButton;
    SettingsCache settingsDao;
    private boolean fromCustomEntity;
    private Long fromLocalId;
    private Integer currentPage = 1;
    /**
     * Passed as -1 to the pick-list, tag and customer-picker controls.
     */
    private int dependentFieldId = -1;

	private long linkedId;

	private ActivitySpecDao activitySpecStore;

	private Long pendingId = 0L;

    private static final String TAG = "FormFragment";

    /**
     * Request codes must stay distinct so onActivityResult can tell which picker returned.
     */
    private static final int REQUEST_FILE_PICK = 3;
    private static final int FORMS_ACTIVITY = 31;

    private static final int REQUEST_IMAGE_CAPTURE = 12;

    private static final String PICK_MULTI_CUSTOMERS = "pick_multi_customers";
    private static final int PICK_MULTI_CUSTOMERS_ACTIVITY = 34;
    EmployeeRepository empStore;
    private boolean isPickingLocation;
    private long entityId;

	private CustomerRepository customerRepository;

	HashMap<String, FilterResult> filterResults;
    private EntityFieldSpecStore choiceRepo;
    private boolean saving = false;
    private VisibilityCriteriaDao visibilityCriteriaStore;
    private NoteDao configRepository;
    private FormFilterDao formFilterStore;
    private WorkStatusDao formSpecRepository;
    private FormSpecFollowUpDao attachmentRepository;
    private FollowUpMappingStore followUpMappingDao;
    private AutoFillConfigDao autoFillConfigStore;
    private LocationsDao locationStore;
    private FieldValidationDao effortRepository;
    private SimpleDateFormat dateFormatter;
    private List<FieldSpec> fieldRows;
    private ProgressDialog progressDialog;
    int startIndex = 0;
    int endIndex = 0;

    /**
     * Despite the name, this returns whatever saveForm returns for the shared cache's alternate
     * store and the two flags.
     */
    private long getEntityCount(boolean useHidden, boolean useFilter) {
        return saveForm(CacheManager.getInstance(appContext).getCacheAlternate(), useHidden, useFilter);
    }

    // Checks the field's value against its type and rules; shows a toast on failure when asked to.
    private EffortApplication.ValidationResult validateField(ViewField field, boolean shouldShowError, boolean shouldEnforceRequiredValidation) {

        // A field that is flagged to skip, or whose isVisibleForClient() is false, passes without any
        // check.
        if ((field.getComputed() != null && field.getComputed()) || !field.isVisibleForClient()) {
            return EffortApplication.ValidationResult.ValidWithData;
        }

        // A visibility that is null or 0 counts as not shown. Hidden fields never
        // block validation.
        if (field.getVisible() == null || field.getVisible() == 0) {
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
            String errorMessage = AppUtils.checkNumberRange(field.getRemoteValue(), field.getRequired() && shouldEnforceRequiredValidation, field.getMinValue(), field.getMaxValue());
            if (errorMessage != null) {
                if (shouldShowError)
                    Toast.makeText(context, field.getLabel() + errorMessage, Toast.LENGTH_LONG).show();
                return EffortApplication.ValidationResult.Invalid;
            }
        }
        // Runs when either the start or the end field is validated, so the pair is checked
        // whichever one changed. Both fields must exist in this form and both must return true
        // from isVisibleForClient().
        if (field.getType() == 19 && (AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), EffortProvider.WorkSpecs.startSpecId) || (AppUtils.areEqual(field.getSkeletonFormFieldSpecId(), EffortProvider.WorkSpecs.endSpecId)))) {
            ViewField endTimeField = findFieldById(EffortProvider.WorkSpecs.endSpecId);
            ViewField startTimeField = findFieldById(EffortProvider.WorkSpecs.startSpecId);
            if (startTimeField != null && endTimeField != null) {
                if (endTimeField.isVisibleForClient() && startTimeField.isVisibleForClient()) {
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
                    if (AppUtils.canViewCustomer(appSettings, store, customerId)) {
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
                            // With either form engine setting the form opens in view mode.
                            if (appSettings.usesNewFormEngine())
                                intent = AdvancedFormActivity.createFormIntent(context, formId, FormHost.FormMode.VIEW);
                            else
                                intent = AdvancedFormActivity.createFormIntent(context, formId, FormHost.FormMode.VIEW);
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
                    if (AppUtils.canViewCustomer(SettingsCache.getInstance(context.getApplicationContext()),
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



    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

	/**
	 * Scans every instance of a section. Type 7 children hold a customer id and type 25 children
	 * hold a form local id in their local value. If that record still needs upload, the sync
	 * status view is replaced by the pending-work message. Null local values are skipped, and
	 * non-numeric ones throw NumberFormatException.
	 */
	private void showPendingStatus(SectionViewField sectionField) {
		SectionViewField child;
		int key;
		for (Integer instanceKey : sectionField.getInstanceFieldsMap().keySet()) {
			key = instanceKey;
			for (int i = 0; i < sectionField.getInstanceFieldsMap().get(key).size(); ++i) {
				if ((child = (SectionViewField)sectionField.getInstanceFieldsMap().get(key).get(i)).getType() == 7) {
					if (child.getLocalValue() == null) continue;
					Long customerId = Long.parseLong(child.getLocalValue());
					Long customerFormId = this.customerStore.getCustomer(customerId).getCustomerFormId();
					this.pendingWorkField = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkField);
					this.pendingSyncView = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkSync);
					// The swap happens only while the sync view is visible. Once it is set to
					// GONE, later pending dependencies skip, so the first one found supplies the
					// message.
					if (customerId == null || !this.effortStore.needsUpload(customerFormId) || this.pendingSyncView.getVisibility() != View.VISIBLE) continue;
					this.pendingSyncView.setVisibility(View.GONE);
					this.pendingWorkField.setVisibility(View.VISIBLE);
					this.pendingWorkField.setText("");
					this.pendingWorkField.setText((CharSequence)". Form cannot be synced as form belonged to customer is not yet synced ");
					continue;
				}
				if (child.getType() != 25) continue;
				if (child.getLocalValue() == null) continue;
				Long dependentFormId = Long.parseLong(child.getLocalValue());
				this.pendingWorkField = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkField);
				this.pendingSyncView = (TextView)((Activity)this.context).findViewById(R.id.pendingWorkSync);
				if (dependentFormId == null || !this.effortStore.needsUpload(dependentFormId) || this.pendingSyncView.getVisibility() != View.VISIBLE) continue;
				this.pendingSyncView.setVisibility(View.GONE);
				this.pendingWorkField.setVisibility(View.VISIBLE);
				this.pendingWorkField.setText("");
				this.pendingWorkField.setText((CharSequence)". Dependant form has not yet synced");
			}
		}
	}

	/**
	 * Re-filters every type 17 field listed for this field's form spec and selector against a new
	 * parent value. A parentValue of 0 clears their selection. If the filter returns no spec ids,
	 * nothing changes.
	 */
	private void refreshDependentFields(ViewField viewField, long parentValue) {
		this.listFilterStore = ListFilterDao.getInstance(this.context);
		List<Long> specIds = this.listFilterStore.getFieldSpecIds(String.valueOf(viewField.getFormSpecId()), viewField.getSelector());
		if (specIds != null) {
			Iterator<Long> iterator = specIds.iterator();
			while (iterator.hasNext()) {
				Long specId = iterator.next();
				int n = 0;
				for (ViewField f : this.fields) {
					if (f.getFieldSpecId().equals(specId) && f.getType() == 17) {
						if (parentValue == 0L) {
							this.fields.get(n).setLocalValue((String)null);
							this.populateTagList(f, 1, null, 1, this.dependencyMode);
						}
						Long listSpecId = this.listFilterStore.getListFieldSpecId(f.getFieldSpecId(), f.getFormSpecId());
						// When parentValue is 0 the value was just cleared above, so this block is
						// skipped and the list is repopulated only once.
						if (f.getLocalValue() != null) {
							ArrayList<String> kept = new ArrayList<String>();
							// Keeps only the comma-separated values that still exist under the new
							// parent. For example, "4,9,12" with only 9 under the parent becomes
							// "9", and if none survive the value becomes null.
							for (String value : TextUtils.split(this.fields.get(n).getLocalValue(), ",")) {
								if (!this.filterEntityFieldStore.hasEntityWithValue(value, listSpecId.longValue(), parentValue)) continue;
								kept.add(value);
							}
							if (kept.size() > 0) {
								this.fields.get(n).setLocalValue(TextUtils.join(",", kept));
							} else {
								this.fields.get(n).setLocalValue((String)null);
							}
							this.populateTagList(f, 1, null, 1, this.dependencyMode);
						}
					}
					// n must advance for every field, matching or not, so that fields.get(n) stays
					// the same element as f.
					++n;
				}
			}
		} else return;
	}

	/**
	 * Copies a value into viewField, converting by the source and target field types. fieldValue
	 * is used when present, otherwise choiceItem. When both are null nothing happens.
	 */
	private void copyDependentValue(ViewField viewField, FieldValue fieldValue, ChoiceItem choiceItem) {
		if (fieldValue != null) {
			FieldSpec fieldSpec = this.formFieldSpecStore.getSpec(fieldValue.getFieldSpecId());
			FieldSpec targetSpec = this.formFieldSpecStore.getSpec(viewField.getFieldSpecId());
			// If the target is not found in formFieldSpecStore, it is looked up as a section field spec
			// below, and the same type rules apply.
			if (targetSpec != null) {
				if (fieldSpec.getType() == 5 && targetSpec.getType() == 5) {
					if (TextUtils.isEmpty((CharSequence)fieldValue.getLocalValue())) return;
					Long valueId = Long.parseLong(fieldValue.getLocalValue());
					String sourceText = this.choiceValueStore.getValueById(valueId);
					List<String> stringList = this.choiceValueStore.loadValuesForSpec(targetSpec.getFieldSpecId());
					if (sourceText == null) return;
					if (stringList == null) return;
					if (stringList.size() <= 0) return;
					// Options are matched by text, ignoring case, and the matched option's id is
					// stored. If several options match, the last one wins. If the source text or
					// the options are missing, nothing is copied.
					for (String option : stringList) {
						if (!sourceText.equalsIgnoreCase(option)) continue;
						Long matchedId = this.choiceValueStore.findId(targetSpec.getFieldSpecId(), option);
						viewField.setRemoteValue(matchedId == null ? null : matchedId + "");
					}
					return;
				}
				if (fieldSpec.getType() == 17 && targetSpec.getType() == 17) {
					// List fields copy only when both specs carry the same typeExtra.
					if (!fieldSpec.getTypeExtra().equals(targetSpec.getTypeExtra())) return;
					// In every branch the source's local value becomes the view's remote value,
					// and the source's remote value becomes the view's local value.
					viewField.setLocalValue(fieldValue.getRemoteValue());
					viewField.setRemoteValue(fieldValue.getLocalValue());
					return;
				}
				// Types 22, 12, 27, 13 and 33 are excluded here because their value lives in a
				// file row, which is copied further down.
				if (targetSpec.getType() == fieldSpec.getType() && targetSpec.getType() != 22 && targetSpec.getType() != 12 && targetSpec.getType() != 27 && targetSpec.getType() != 13 && targetSpec.getType() != 33) {
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				// Types 2 and 16 accept each other's values. Type 9 accepts only type 2.
				if (targetSpec.getType() == 2 || targetSpec.getType() == 16) {
					if (fieldSpec.getType() != 2 && fieldSpec.getType() != 16) return;
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				if (targetSpec.getType() == 9) {
					if (fieldSpec.getType() != 2) return;
					viewField.setRemoteValue(fieldValue.getLocalValue());
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				if (targetSpec.getType() != 1) {
					// Only a file-type source can fill a file-type target. Any other pairing
					// copies nothing.
					if (targetSpec.getType() != 22 && targetSpec.getType() != 12 && targetSpec.getType() != 27 && targetSpec.getType() != 13 && targetSpec.getType() != 33 || fieldSpec.getType() != 22 && fieldSpec.getType() != 12 && fieldSpec.getType() != 27 && fieldSpec.getType() != 13 && fieldSpec.getType() != 33) return;
					MediaAttachment mediaAttachment = new MediaAttachment();
					MediaAttachment sourceAttachment = this.formFileDao.getFormFileByFieldSpec(fieldValue.getFieldSpecId(), fieldValue.getLocalFormId());
					if (sourceAttachment == null) return;
					mediaAttachment.setMediaId(sourceAttachment.getMediaId());
					mediaAttachment.setPath(sourceAttachment.getPath());
					mediaAttachment.setFieldSpecId(viewField.getFieldSpecId());
					mediaAttachment.setFormId(viewField.getLocalFormId());
					mediaAttachment.setRecordId(sourceAttachment.getRecordId());
					mediaAttachment.setRemoteId(sourceAttachment.getRemoteId());
					mediaAttachment.setUploadStatus(sourceAttachment.getUploadStatus());
					mediaAttachment.setFieldSpecUniqueId(viewField.getFieldSpecUniqueId());
					mediaAttachment.setFormId(viewField.getLocalFormId());
					mediaAttachment.setMediaId(sourceAttachment.getMediaId());
					mediaAttachment.setMediaId(sourceAttachment.getMediaId());
					mediaAttachment.setRecordId(sourceAttachment.getAnswerRecordId());
					mediaAttachment.setPath(sourceAttachment.getLocalPath());
					this.formFileDao.saveFormFile(mediaAttachment);
					return;
				}
				// Reached only when the target type is 1. A type 19 source is parsed and shown in
				// the app date format. Other sources are rendered through formatFieldValue, using
				// a temporary field that carries the source type.
				if (fieldValue.getLocalValue() != null && fieldSpec.getType() == 19) {
					Date date = DateUtils2.parseDate(fieldValue.getLocalValue());
					viewField.setRemoteValue(AppUtils.getDateFormat(this.context).format(date));
					viewField.setLocalValue(fieldValue.getRemoteValue());
					return;
				}
				ViewField formattingField = new ViewField();
				formattingField.setRemoteValue(fieldValue.getLocalValue());
				formattingField.setLocalValue(fieldValue.getRemoteValue());
				formattingField.setType(fieldSpec.getType());
				formattingField.setFieldSpecId(fieldSpec.getFieldSpecId());
				String formatted = this.formatFieldValue(formattingField);
				viewField.setRemoteValue(formatted);
				return;
			}
			SectionFieldSpec sectionFieldSpec = this.sectionFieldSpecStore.getById(viewField.getFieldSpecId());
			if (sectionFieldSpec == null) return;
			if (fieldSpec.getType() == 5 && sectionFieldSpec.getType() == 5) {
				if (TextUtils.isEmpty((CharSequence)fieldValue.getLocalValue())) return;
				Long valueId = Long.parseLong(fieldValue.getLocalValue());
				String value = this.choiceValueStore.getValueById(valueId);
				List<String> stringList = this.sectionValueSpecStore.getValues(sectionFieldSpec.getFieldSpecId());
				if (value == null) return;
				if (stringList == null) return;
				if (stringList.size() <= 0) return;
				for (String option : stringList) {
					if (!value.equalsIgnoreCase(option)) continue;
					Long matchedId = this.sectionValueSpecStore.findIdByFieldAndValue(sectionFieldSpec.getFieldSpecId(), option);
					viewField.setRemoteValue(matchedId == null ? null : matchedId + "");
				}
				return;
			}
			if (sectionFieldSpec.getType() == fieldSpec.getType() && sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33) {
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() == 2 || sectionFieldSpec.getType() == 16) {
				if (fieldSpec.getType() != 2 && fieldSpec.getType() != 16) return;
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() == 9) {
				if (fieldSpec.getType() != 2) return;
				viewField.setRemoteValue(fieldValue.getLocalValue());
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			if (sectionFieldSpec.getType() != 1) {
				if (sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33 || fieldSpec.getType() != 22 && fieldSpec.getType() != 12 && fieldSpec.getType() != 27 && fieldSpec.getType() != 13 && fieldSpec.getType() != 33) return;
				SectionViewField sectionViewField = (SectionViewField)viewField;
				AnswerRecord answerRecord = new AnswerRecord();
				MediaAttachment mediaAttachment = this.formFileDao.getFormFileByFieldSpec(fieldValue.getFieldSpecId(), fieldValue.getLocalFormId());
				if (mediaAttachment == null) return;
				answerRecord.setMediaId(mediaAttachment.getMediaId());
				answerRecord.setLocalMediaPath(mediaAttachment.getLocalMediaPath());
				answerRecord.setFieldSpecId(sectionViewField.getFieldSpecId());
				answerRecord.setFormId(sectionViewField.getLocalFormId());
				answerRecord.setRecordId(mediaAttachment.getRecordId());
				answerRecord.setRemoteId(mediaAttachment.getRemoteId());
				answerRecord.setUploadStatus(mediaAttachment.getUploadStatus());
				answerRecord.setFieldSpecUniqueId(sectionViewField.getFieldSpecUniqueId());
				answerRecord.setFormId(sectionViewField.getLocalFormId());
				answerRecord.setMediaId(mediaAttachment.getMediaId());
				answerRecord.setMediaId(mediaAttachment.getMediaId());
				answerRecord.setRecordId(mediaAttachment.getAnswerRecordId());
				answerRecord.setLocalPath(mediaAttachment.getLocalPath());
				answerRecord.setSectionInstance(sectionViewField.getSectionInstanceId());
				this.sectionFileStore.save(answerRecord);
				return;
			}
			if (fieldValue.getLocalValue() != null && fieldSpec.getType() == 19) {
				Date date = DateUtils2.parseDate(fieldValue.getLocalValue());
				viewField.setRemoteValue(AppUtils.getDateFormat(this.context).format(date));
				viewField.setLocalValue(fieldValue.getRemoteValue());
				return;
			}
			ViewField formattingField = new ViewField();
			formattingField.setRemoteValue(fieldValue.getLocalValue());
			formattingField.setLocalValue(fieldValue.getRemoteValue());
			formattingField.setType(fieldSpec.getType());
			formattingField.setFieldSpecId(fieldSpec.getFieldSpecId());
			String formatted = this.formatFieldValue(formattingField);
			viewField.setRemoteValue(formatted);
			return;
		} else {
			// With no fieldValue, a choice item supplies the value. Its value goes to the remote
			// side and its label to the local side.
			if (choiceItem == null) {
				return;
			}
			SectionFieldSpec sectionFieldSpec = this.sectionFieldSpecStore.getById(choiceItem.getFieldSpecId());
			SectionFieldSpec targetSectionSpec = this.sectionFieldSpecStore.getById(viewField.getFieldSpecId());
			if (targetSectionSpec.getType() == sectionFieldSpec.getType() && sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33) {
				viewField.setRemoteValue(choiceItem.getValue());
				viewField.setLocalValue(choiceItem.getLabel());
				return;
			}
			if (sectionFieldSpec.getType() == 2 || sectionFieldSpec.getType() == 16) {
				if (targetSectionSpec.getType() != 2 && targetSectionSpec.getType() != 16) return;
				viewField.setRemoteValue(choiceItem.getValue());
				viewField.setLocalValue(choiceItem.getLabel());
				return;
			}
			// A type 1 source is formatted using the target's type and spec id.
			if (sectionFieldSpec.getType() == 1) {
				ViewField formattingField = new ViewField();
				formattingField.setRemoteValue(choiceItem.getValue());
				formattingField.setLocalValue(choiceItem.getLabel());
				formattingField.setType(targetSectionSpec.getType());
				formattingField.setFieldSpecId(targetSectionSpec.getFieldSpecId());
				String formatted = this.formatFieldValue(formattingField);
				viewField.setRemoteValue(formatted);
				return;
			}
			if (sectionFieldSpec.getType() != 22 && sectionFieldSpec.getType() != 12 && sectionFieldSpec.getType() != 27 && sectionFieldSpec.getType() != 13 && sectionFieldSpec.getType() != 33 || targetSectionSpec.getType() != 22 && targetSectionSpec.getType() != 12 && targetSectionSpec.getType() != 27 && targetSectionSpec.getType() != 13 && targetSectionSpec.getType() != 33) return;
			SectionViewField sectionViewField = (SectionViewField)viewField;
			AnswerRecord answerRecord = new AnswerRecord();
			MediaAttachment mediaAttachment = this.formFileDao.getFormFileByFieldSpec(choiceItem.getRecordId(), choiceItem.getFormId());
			if (mediaAttachment == null) return;
			answerRecord.setMediaId(mediaAttachment.getMediaId());
			answerRecord.setLocalMediaPath(mediaAttachment.getLocalMediaPath());
			answerRecord.setFieldSpecId(sectionViewField.getFieldSpecId());
			answerRecord.setFormId(sectionViewField.getLocalFormId());
			answerRecord.setRecordId(mediaAttachment.getRecordId());
			answerRecord.setRemoteId(mediaAttachment.getRemoteId());
			answerRecord.setUploadStatus(mediaAttachment.getUploadStatus());
			answerRecord.setFieldSpecUniqueId(sectionViewField.getFieldSpecUniqueId());
			answerRecord.setFormId(sectionViewField.getLocalFormId());
			answerRecord.setMediaId(mediaAttachment.getMediaId());
			answerRecord.setMediaId(mediaAttachment.getMediaId());
			answerRecord.setRecordId(mediaAttachment.getAnswerRecordId());
			answerRecord.setLocalPath(mediaAttachment.getLocalPath());
			answerRecord.setSectionInstance(sectionViewField.getSectionInstanceId());
			this.sectionFileStore.save(answerRecord);
			return;
		}
	}

	/**
	 * Wraps the converted message in a minimal HTML page and shows it in a dialog without a title.
	 * Decline only dismisses.
	 */
	private void showHtmlDialog(String message, final Integer action) {
		String htmlStr = "<html><body>" + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(message) + "</body></html>";
		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		((Button) dialog.findViewById(R.id.buttonAccept)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				// Only captureAction (3) captures a signature. Any other action picks an image.
				if (action == EffortFormFragment.this.captureAction) {
					EffortFormFragment.this.captureSignature(13);
				} else {
					EffortFormFragment.this.pickSignatureImage(4);
				}
			}
		});
		((Button) dialog.findViewById(R.id.buttonDecline)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		WebView webView = (WebView)dialog.findViewById(R.id.wb_webview);
		webView.setScrollbarFadingEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("AndroidWebView");
		webView.clearCache(true);
		webView.loadData(htmlStr, "text/html", "UTF-8");
		dialog.show();
	}

	/**
	 * Non-cancelable dialog whose positive button opens a market search for the ZXing barcode
	 * scanner package. Cancel only dismisses.
	 */
	private void showMarketDownloadDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle((CharSequence)title);
		builder.setMessage((CharSequence)message).setCancelable(false).setPositiveButton((CharSequence)"Download Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
				EffortFormFragment.this.startActivity(intent);
			}
		}).setNegativeButton((CharSequence)"Cancel", new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Reports whether a field differs from its earlier copy. Types 7, 32, 15, 14, 17 and 30
	 * compare local values. Types 12 and 13 compare attached files. All others compare remote
	 * values. TextUtils.equals treats two nulls as equal.
	 */
	private boolean hasFieldChanged(ViewField original, ViewField current) {
		boolean changed = true;
		if (current.getType() != 7 && current.getType() != 32 && current.getType() != 15 && current.getType() != 14 && current.getType() != 17 && current.getType() != 30) {
			if (current.getType() != 12 && current.getType() != 13) {
				if (TextUtils.equals((CharSequence)current.getRemoteValue(), (CharSequence)original.getRemoteValue())) return false;
				return changed;
			}
			// Both fields must carry a file for types 12 and 13.
			MediaAttachment originalFile = original.getFile();
			MediaAttachment currentFile = current.getFile();
			// A path on either side decides the result. Only when both paths are empty are media
			// ids compared.
			if (!TextUtils.isEmpty((CharSequence)originalFile.getPath()) || !TextUtils.isEmpty((CharSequence)currentFile.getPath())) {
				if (!TextUtils.equals((CharSequence)originalFile.getPath(), (CharSequence)currentFile.getPath())) return changed;
				return false;
			}
			if (AppUtils.areEqual(originalFile.getMediaId(), currentFile.getMediaId())) return false;
			return changed;
		}
		if (TextUtils.equals((CharSequence)current.getLocalValue(), (CharSequence)original.getLocalValue())) return false;
		return changed;
	}

	/**
	 * True when any entry is numerically at least value. For example, ["3", "10"] with 5 gives
	 * true, because 5 <= 10. A null or empty list or a null value gives false, and a non-numeric
	 * entry throws NumberFormatException.
	 */
	public static boolean hasValueAtLeast(List<String> list, Long value) {
		if (list == null) return false;
		if (list.size() <= 0) return false;
		if (value == null) {
			return false;
		}
		int size = list.size();
		int i = 0;
		while (i < size) {
			if (value.longValue() <= Long.parseLong(list.get(i))) return true;
			++i;
		}
		return false;
	}

	/**
	 * Validates unless skipValidation is set, then saves the form row and rewrites all of its
	 * field values and files. Returns the form's local id, or -1 when validation fails or the
	 * edited form no longer exists locally.
	 */
	private long saveForm(DatabaseWrapper databaseWrapper, boolean temporary, boolean skipValidation) {
		this.resetState();
		if (!skipValidation) {
			for (ViewField viewField : this.fields) {
				// The first Invalid field aborts with -1 before anything is written.
				if (this.validateField(viewField, true, true) != EffortApplication.ValidationResult.Invalid) continue;
				return -1L;
			}
		}
		Form form = this.localFormId != 0L ? this.effortStore.getFormForLocalId(this.localFormId) : new Form();
		if (form == null) {
			Toast.makeText(this.context, (CharSequence)(this.effortName + " cannot be saved, as it no longer exists locally."), Toast.LENGTH_LONG).show();
			return -1L;
		}
		form.setFormSpecId(this.recordId);
		form.setDirty(false);
		form.setCached(false);
		form.setDraft(false);
		// A form already flagged temporary keeps its creation time as its modification time. Any
		// other form gets the current time.
		form.setModificationTime(form != null && form.getTemporary() != null && form.getTemporary() != false ? form.getCreationTime() : new Date());
		this.effortStore.saveForm(form, false, null);
		// The first save assigns the local id that every field value and file below is keyed to.
		this.localFormId = form.getLocalId();
		// All stored values for the form are deleted before the rewrite below. A field that is
		// hidden by criteria, and so not saved again, is dropped from the form.
		this.formFieldsDao.deleteFieldsForFormWith(databaseWrapper, this.localFormId);
		for (ViewField viewField : this.fields) {
			FieldValue fieldValue;
			MediaAttachment attachment;
			fieldValue = new FieldValue();
			fieldValue.setFieldSpecId(viewField.getFieldSpecId());
			fieldValue.setFormSpecId(viewField.getFormSpecId());
			fieldValue.setLocalFormId(this.localFormId);
			fieldValue.setLocalValue(viewField.getLocalValue());
			fieldValue.setRemoteValue(viewField.getRemoteValue());
			// Saving a customer field marks that customer as in use.
			if (viewField.getType() == 7 && !TextUtils.isEmpty((CharSequence)viewField.getLocalValue())) {
				Long customerId = Long.parseLong(viewField.getLocalValue());
				this.customerStore.setInUseById(databaseWrapper,customerId,true);
			}
			if (viewField.getType() == 12 || viewField.getType() == 22 || viewField.getType() == 27 || viewField.getType() == 13 || viewField.getType() == 33) {
				attachment = viewField.getFile();
				// A file is kept only if it has a path or a media id and the field is visible.
				// Otherwise any stored file for the field is deleted.
				if (attachment != null && (!TextUtils.isEmpty((CharSequence)attachment.getPath()) || attachment.getMediaId() != null) && viewField.isItVisibleByCriteria()) {
					viewField.getFile().setFormId(this.localFormId);
					this.formFileDao.saveFormFile(databaseWrapper, viewField.getFile());
				} else {
					this.formFileDao.deleteFormFileByFieldAndMedia(databaseWrapper, viewField.getFieldSpecId(), viewField.getLocalFormId(), false);
				}
			}
			if (!viewField.isItVisibleByCriteria()) continue;
			this.formFieldsDao.saveFieldValue(databaseWrapper, fieldValue);
		}
		// The form is saved twice more: once through the wrapper with dirty, assignee and
		// temporary set, then again with a fresh modification time.
		form.setDirty(true);
		form.setAssignedToId(this.formFieldsDao.findLinkedIdForFormDefault(this.localFormId));
		form.setTemporary(temporary);
		this.effortStore.saveForm(databaseWrapper, form, false, null);
		form.setModificationTime(new Date());
		this.effortStore.saveForm(form, false, null);
		this.saveForm(form);
		return this.localFormId;
	}

	/**
	 * Returns the first field whose selector equals the given one, or null. A null selector
	 * matches a field with a null selector.
	 */
	private ViewField findFieldByTag(String selector) {
		Iterator<ViewField> iterator = this.fields.iterator();
		while (iterator.hasNext()) {
			ViewField viewField = iterator.next();
			if (!TextUtils.equals((CharSequence)selector, (CharSequence)viewField.getSelector())) continue;
			return viewField;
		}
		return null;
	}

	/**
	 * A currentFormLocalId of 0 leaves currentEffortId as it was. A null specId skips all loading.
	 */
	private void loadForm(Long specId, Long localId, boolean edit, boolean loaded, boolean editable, long currentFormLocalId, Long dependentId) {
        this.editMode = edit;
        this.dataLoaded = loaded;
        this.allowEditing = editable;
        this.dependentId = dependentId;

        this.formId = currentFormLocalId;
        if(currentFormLocalId != 0){
            this.currentEffortId = this.effortStore.getFormSpecIdForLocal(this.formId);
        }
		if (specId != null) {
            this.recordId = specId;
            this.localFormId = localId;
			if (this.localFormId != 0L) {
				// Outside edit mode, a saved form's own spec id replaces the given one unless it
				// is 0.
				if (!this.editMode) {
					long specIdForLocal = this.effortStore.getFormSpecIdForLocal(this.localFormId);
					this.recordId = specIdForLocal != 0 ? specIdForLocal : this.recordId;
				}
			}
			// Edit mode switches to the latest version of the spec when one exists.
			if (this.editMode) {
				Long latestVersionId;
				if ((latestVersionId = this.formIdMapper.findLatestVersionId(this.recordId)) != null) {
                    this.recordId = latestVersionId;
				}
			}
			this.hasDependencies = this.linkedWorksDao.isSharedWork(dependentId);
			if (this.hasDependencies) {
				String sharingEmpIds = this.linkedWorksDao.getSharingEmpIds(dependentId);
				// When no sharing ids are stored, they are fetched from sharingMappingStore and written
				// back, but only if the fetch is non-empty.
				if (TextUtils.isEmpty((CharSequence)sharingEmpIds) && !TextUtils.isEmpty((CharSequence)(sharingEmpIds = this.sharingMappingStore.getRemoteEmployeeIds(dependentId)))) {
					this.linkedWorksDao.setWorkSharingEmpIds(dependentId, sharingEmpIds);
				}
				if (!TextUtils.isEmpty((CharSequence)sharingEmpIds)) {
					String[] ids = sharingEmpIds.split(",");
					if (ids != null) {
						// Each shared employee id becomes its own entry, and emptyText receives
						// their first names.
						this.errorMessages = new ArrayList<String>();
						String[] idsCopy = ids;
						int count = idsCopy.length;
						int i = 0;
						while (i < count) {
							String id = idsCopy[i];
							this.errorMessages.add(id);
							++i;
						}
					}
					this.emptyText = this.employeeStore.getFirstNames(sharingEmpIds);
				}
			}
			this.showDialog(this.context.getString(R.string.loading));
			try {
				// get() waits for the task to finish. Interruption and task failure are ignored,
				// so loading just ends with whatever state the task reached.
				new LoadDataTask().execute(new Void[0]).get();
			}
			catch (InterruptedException interruptedException) {}
			catch (ExecutionException executionException) {}
		}
	}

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
        if (!noteStore.hasUnuploadedMedia(key) && !formFileDao.hasFileForMediaPath(key)) {
            return false;
        }

        return true;
    }

    private void captureImage(int id) {
        // Without the permission (and unless the request may be skipped), this only asks for it
        // with request code 12 and returns. Nothing is captured in this call.
        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context) && !AppUtils.permissionsNotRequired()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, REQUEST_IMAGE_CAPTURE);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        // The target path is kept in capturePath. It holds a timestamp, so each capture gets a new
        // file name.
        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File imageFile = new File(capturePath);
        Uri imageUri;
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest, and the path must
            // lie under one of its configured roots.
            imageUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", imageFile);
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
        if (!AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context) && !AppUtils.permissionsNotRequired()) {
            requestPermissions(EffortProvider.AUDIO_PERMISSIONS, 22);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        capturePath = Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppFolderName() + "/aud-" + AppUtils.getTimestamp() + ".amr";

        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }

        Intent audioCaptureIntent = new Intent(context, AudioCaptureActivity.class);

        Uri audioFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audioFileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", imageFile);
            audioCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            audioFileUri = Uri.fromFile(imageFile);
        }
        audioCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioFileUri);
        startActivityForResult(audioCaptureIntent, id);
    }

    private void captureVideo(int id) {
        if (!AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context) && !AppUtils.permissionsNotRequired()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 27);
            return;
        }

        if (!AppUtils.isStorageMounted(context, true)) {
            return;
        }
        AppUtils.allowFileUriExposure(context.getApplicationContext());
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
        AppUtils.allowFileUriExposure(context.getApplicationContext());

        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/sign-" + AppUtils.getTimestamp() + ".png";
        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }
        Intent captureImageIntent = new Intent(context, SignatureCaptureActivity.class);

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", imageFile);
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

        AppUtils.allowFileUriExposure(context.getApplicationContext());
        // A target path and folder are prepared even though the picker returns its own content.
        capturePath = Environment.getExternalStorageDirectory() + "/" + context.getString((R.string.app_name)) + "/img-" + AppUtils.getTimestamp() + ".jpg";
        File imageFile = new File(capturePath);
        File samplePath = new File(imageFile.getParent());
        if (!samplePath.exists()) {
            samplePath.mkdirs();
        }

        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick image from"), id);
    }

    private boolean checkUniqueKey(String tagValue) {
        ArrayList<Long> idWorkIds = linkedWorksDao.getWorkIdsByUniqueConfiguration(currentId, tagValue);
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
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        Intent getImageFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFileIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick signature image from"), id);
    }

    private void fillFromFieldMapping(ViewField formField) {
        FollowUpWorkFormFieldMappingDto mapping = null;
        for (FollowUpWorkFormFieldMappingDto followUpWorkFormFieldMappingDto : followUpFieldMappings) {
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
            Long reference_id = formFieldSpecStore.findIdByUniqueIdAndForm(mapping.getFieldSpecUniqueId(), currentEffortId);
            // The id is first resolved as a field of the form spec currentEffortId. If that fails,
            // it is tried as a contact field.
            if (reference_id != null) {
                long lDependentId = formId;
                // A formId of 0 means there is no source form, so nothing is copied.
                if (lDependentId != 0 && reference_id != null) {
                    FieldValue matchingFieldValue = formFieldsDao.getFieldForFormBySpecDefault(lDependentId, reference_id);
                    if (matchingFieldValue != null) {
                        copyDependentValue(formField, matchingFieldValue, null);
                    }
                }
            } else {
                // not a form field; fall back to the contact field with the same unique id
                reference_id = sectionFieldSpecStore.findIdByUniqueId(mapping.getFieldSpecUniqueId());
                long lDependentId = formId;
                if (lDependentId != 0 && reference_id != null) {
                    ChoiceItem matchingContactFieldValue = sectionFieldStore.findFieldBySpec(lDependentId, reference_id);
                    if (matchingContactFieldValue != null) {
                        copyDependentValue(formField, null, matchingContactFieldValue);
                    }
                }
            }
        }
    }

    private void fillFromPropertyMapping(ViewField field) {
        WorkToSubTaskAutoFillConfiguration configuration = null;
        for (WorkToSubTaskAutoFillConfiguration autoFillConfiguration : subTaskAutoFillConfigs) {
            if (field.getFieldSpecUniqueId() != null && field.getFieldSpecUniqueId()
                    .equalsIgnoreCase(autoFillConfiguration.getCopyToWorkFormFieldSpecUniqueId())) {
                configuration = autoFillConfiguration;
                break;
            }
        }
        if (configuration != null) {
            // The source form is minId. The spec lookup uses the form spec id that local form maps
            // to.
            Long reference_id = formFieldSpecStore.findIdByUniqueIdAndForm(configuration.getCopyFromWorkFormFieldSpecUniqueId(), Long.valueOf(effortStore.getFormSpecIdForLocal(minId)));
            if (reference_id != null) {
                long lDependentId = minId;
                if (lDependentId != 0 && reference_id != null) {
                    FieldValue matchingFieldValue = formFieldsDao.getFieldForFormBySpecDefault(lDependentId, reference_id);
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
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        Intent getImageFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageFileIntent.setType("video/*");
        startActivityForResult(Intent.createChooser(getImageFileIntent, "Pick video from"), id);
    }

    private void pickAudio(int id) {
        AppUtils.allowFileUriExposure(context.getApplicationContext());
        Intent getAudioFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getAudioFileIntent.setType("audio/*");
        startActivityForResult(Intent.createChooser(getAudioFileIntent, "Pick audio from"), id);
    }

    private void pickDocument(int id) {
        AppUtils.allowFileUriExposure(context.getApplicationContext());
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
                Number choiceId = choiceValueStore.findId(formField.getFieldSpecId(), fieldValue);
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
                    Number choiceId = choiceValueStore.findId(formField.getFieldSpecId(), selectedChoices[i]);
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
	

	// Shows a pending-sync message when the linked customer form or dependent form is not yet synced.
	private void updatePendingStatus(ViewField f) {
		if(f instanceof SectionViewField) {
			showPendingStatus((SectionViewField) f);
		}else {
			// The selected id must be numeric; the customer's entity id decides whether its form
			// is still unsynced.
			if (f.getType() == 7 && f.getLocalValue() != null) {
				Long id = Long.parseLong(f.getLocalValue());
				Long entityid = customerStore.getCustomer(id).getEntityId();
				pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
				pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
				
				if(entityid != null && formDao.needsUpload(entityid)) {

					// The sync message is swapped for this one only while the sync view is
					// showing.
					if (pendingSyncView != null && (pendingSyncView.getVisibility() == View.VISIBLE)) {
						pendingSyncView.setVisibility(View.GONE);
						pendingWorkField.setVisibility(View.VISIBLE);
						pendingWorkField.setText("");
						pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
					}
				}
			}else if(f.getType() == 25 && f.getLocalValue() != null) {
				Long depformid = Long.parseLong(f.getLocalValue());
				pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
				pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
				if(depformid != null && formDao.needsUpload(depformid) && pendingSyncView.getVisibility() == View.VISIBLE) {
					pendingSyncView.setVisibility(View.GONE);
					pendingWorkField.setVisibility(View.VISIBLE);
					pendingWorkField.setText("");
					pendingWorkField.setText(". Dependant form has not yet synced");
				}
			}
		}
	}

	/**
	 * Full width, content height, margins in pixels from dimension resources.
	 */
	private LinearLayout.LayoutParams buildEditParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
		lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
		lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
		lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
		return lp;
	}
	/**
	 * When the criteria has no fixed value it takes the current value of the field with the
	 * criteria's tag. The returned object is changed in place; null when no criteria exists for
	 * the spec id.
	 */
	private CustomerFilterCondition getLinkedTemplate(ViewField viewField) {
		CustomerFilterCondition templateCriteria = CustomerFilteringCriteriaDao.getInstance(context).getCriteriaByFieldSpec(viewField.getFieldSpecId());
		if (templateCriteria != null && TextUtils.isEmpty(templateCriteria.getValue())) {
			ViewField criteriaViewField = findFieldByTag(templateCriteria.getReferenceFieldExpressionId());
			if (criteriaViewField != null) {
				templateCriteria.setValue(criteriaViewField.getRemoteValue());
			}
		}
		return templateCriteria;
	}

	/**
	 * Zero width with weight 50 lets the weight set the width, so two such views split the row
	 * evenly.
	 */
	private LinearLayout.LayoutParams buildHalfWidthParams() {
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
	}

	/**
	 * Same rule as the template criteria: an empty criteria value is filled from the field with
	 * the matching tag.
	 */
	private EmployeeCondition getLinkedContact(ViewField viewField) {
		EmployeeCondition contactCriteria = FilteringCriteriaStore.getInstance(context).getFilteringCriteria(viewField.getFieldSpecId().longValue());
		if (contactCriteria != null && TextUtils.isEmpty(contactCriteria.getValue())) {
			ViewField criteriaViewField = findFieldByTag(contactCriteria.getFieldTag());
			if (criteriaViewField != null) {
				contactCriteria.setValue(criteriaViewField.getRemoteValue());
			}
		}
		return contactCriteria;
	}


	private void resetState() {
		// The map is rebuilt from scratch, so an entry survives only if this pass puts it back.
		pendingValues.clear();
		for (ViewField field : fields) {
			if (field instanceof SectionViewField)
				 continue;
			normalizeValue(field);
			// This runs before the active check, so these formula fields are computed even when
			// inactive.
			if (field.getFormula() != null && field.getFormula().contains("E1009") && ((field.getComputed() != null && field.getComputed()) || (field.getDefaultField() != null && field.getDefaultField())))
				FormEvaluator.computeFormulaValues(fields, field, -1, pendingValues, context);
			if (field.getVisibleForClient() != null && !field.getVisibleForClient())
				continue;
			boolean calculated = field.getComputed() == null ? false : field.getComputed();
			// Editable fields that are not calculated go in as text only while visible and
			// non-empty.
			if (isEditableType(field) && !calculated) {
				if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isVisible()) {

						pendingValues.put(field.getSelector(), field.getRemoteValue());

				} else {
					pendingValues.remove(field.getSelector());
				}
			}
			if (field.getType() == 11 && !calculated && field.isVisible()) {
				if (TextUtils.isEmpty(field.getRemoteValue()) || !field.isVisible()) {
					pendingValues.remove(field.getSelector());
				} else {
					// Stored as a double rather than text so formulas see a number.
					double decimalValue = AppUtils.parseDecimal(field.getRemoteValue());
					pendingValues.put(field.getSelector(), decimalValue);
				}
			} else if (field.getType() == 14 && !calculated && field.isVisible()) {

				FormEvaluator.propagateLinkedValues(-1, field, pendingValues, context, false);
			} else if (field.getType() == 17 && !calculated && field.isVisible()) {
				FormEvaluator.putFieldValue(-1, field, pendingValues, context);
			} else if (field.getType() == 30 && !calculated && field.isVisible()) {
				FormEvaluator.putRawValue(-1, field, pendingValues, context);
			} else if (field.getType() == 24 && !calculated && field.isVisible()) {

				FormEvaluator.putSecondaryValue(-1, field, pendingValues, context);
			} else if (field.getType() == 31 && !calculated && field.isVisible()) {
				FormEvaluator.putAlternateValue(-1, field, pendingValues, context);
			} else if (field.getType() == 7 && !calculated && field.isVisible()) {
				FormEvaluator.loadCalculatedValues(field, -1, pendingValues, context);
			} else if (field.getType() == 15 && !calculated && field.isVisible()) {
				FormEvaluator.loadLinkedValues(field, -1, pendingValues, context);
			} else if (field.getType() == 13 || field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 5 || field.getType() == 6 || field.getType() == 25) {

			} else {
				// Any other type stores its raw text, and only while visible and non-empty.
				if (!TextUtils.isEmpty(field.getRemoteValue() ) && field.isVisible()) {
					pendingValues.put(field.getSelector(), field.getRemoteValue() );
				} else {
					pendingValues.remove(field.getSelector());
				}
			}
		}
		// Views are refreshed only after the map holds every field's value, so formulas see the
		// whole form.
		refreshFieldViews();
	}
	/**
	 * Evaluates the formula of each editable field that is computed, or default-computed with data
	 * found, and writes the result into the field and its view. The evaluator reads the same map
	 * that fillMappedValue updates during this loop.
	 */
	private void refreshFieldViews() {
		FormulaEvaluator formulaEvaluator = new FormulaEvaluator(pendingValues, 0);
		for (ViewField field : fields) {
			if (field instanceof SectionViewField)
				continue;
			boolean calculated = field.getComputed() == null ? false : field.getComputed().booleanValue();
			fillMappedValue(field, pendingValues);
			if (isEditableType(field)) {
				if (calculated) {
				} else if(field.getDefaultField()) {
					boolean foundData = updateFormulaValues(field);
					if(!foundData)
						continue;
				} else {
					continue;
				}

				StringReader codeReader = new StringReader(field.getFormula());

				// Formulas containing this marker are not parsed as written. With more than one
				// referenced name the field reads the variable named by its tag plus "_X";
				// otherwise it reads its tag plus the part after the first underscore, so tag "F1"
				// with formula "E1009_A" reads "F1_A". In the single-name case the formula must
				// contain an underscore, or the split throws.
				if (field.getFormula() != null && field.getFormula().contains("E1009")) {
					if (FormEvaluator.getReferencedNames(field.getFormula()).size() > 1)
						codeReader = new StringReader(field.getSelector() + "_X");
					else
						codeReader = new StringReader(field.getSelector() + "_" + field.getFormula().split("_")[1]);
				}

				ANTLRInputStream inputStream = null;
				try {
					// A field whose formula cannot be read is reported and skipped; the rest still
					// compute.
					inputStream = new ANTLRInputStream(codeReader);
				} catch (IOException e) {
					Toast.makeText(context, "Could not compute " + field.getLabel(), Toast.LENGTH_LONG).show();
					continue;
				}
				ExprLexer lexer = new ExprLexer(inputStream);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				FormulaParser.ExpressionContext expressionResult = new FormulaParser(tokens).expression();
				Object value = null;

				// Any evaluation error is swallowed and value stays null, which clears the field
				// below instead of keeping its old value.
				try {
					value = formulaEvaluator.visit(expressionResult);
				} catch (Exception e) {
				}

				String stringValue = null;
				// A null result is stored as an empty string.
				if (field.getType() == 26) {
					stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
					if (TextUtils.isEmpty(stringValue))
						stringValue = "";
					field.setRemoteValue(stringValue);
				} else if (field.getType() == 2 || field.getType() == 16) {
					stringValue = "";
					if (field.getType() == 2) {
						if(value != null) {
							// The result is truncated to a whole number when no format type is
							// set, so 12.7 becomes "12".
							long miliSeconds = (long) Double.parseDouble(value.toString());
							if (value == null) {
								stringValue = "";
							} else if (field.getDecimalValueLimit() <= 0) {
								stringValue = "" + miliSeconds;
							} else {
								stringValue = AppUtils.formatNumber(field, field.getDecimalValueLimit(), value.toString());
							}
						}
					} else {
						if (value == null) {
							stringValue = "";
						} else if (field.getDecimalValueLimit() <= 0) {
							stringValue = value.toString();
						} else {
							stringValue = AppUtils.formatNumber(field, field.getDecimalValueLimit(), value.toString());
						}
					}
					field.setRemoteValue(stringValue);
				} else if (field.getType() == 14 || field.getType() == 7 || field.getType() == 32 || field.getType() == 15 || field.getType() == 17 || field.getType() == 30) {
					field.setLocalValue(value == null ? "" : value.toString());
				} else if (field.getType() == 3 || field.getType() == 11 || field.getType() == 19) {
					// "now" and "today" formulas leave the stored value untouched.
					if ("now".equals(field.getFormula()) || "today".equals(field.getFormula())) {
					} else {
						if(field.getType() == 11) {
							stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
							if (TextUtils.isEmpty(stringValue)) stringValue = "";
						} else {
							stringValue = value == null ? "" : value.toString();
						}

						field.setRemoteValue(stringValue);
					}
				} else {
					stringValue = value == null ? "" : value.toString();
					field.setRemoteValue(stringValue);
				}

				View view = field.getView();
				if (view instanceof EditText) {
					EditText v = (EditText) field.getView();
					if (v != null) {
						String text = v.getText().toString();
						if (field.getType() == 26 || field.getType() == 11) {
							stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
							// The text is set only when it differs, because setText moves the
							// cursor and fires text watchers.
							if (stringValue != null && !stringValue.equals(text)) {
								v.setText(stringValue);
							} else if (stringValue == null) {
								v.setText((String) null);
							}
						} else if (field.getType() == 2 || field.getType() == 16) {
							stringValue = "";
							if (field.getType() == 2) {
								if(value != null) {
									long miliSeconds = (long) Double.parseDouble(value.toString());
									if (value == null) {
										stringValue = "";
									} else if (field.getDecimalValueLimit() <= 0) {
										stringValue = "" + miliSeconds;
									} else {
										stringValue = AppUtils.formatNumber(field, field.getDecimalValueLimit(), value.toString());
									}
								}
							} else {
								int formatType = field.getDecimalValueLimit();
								if (value == null) {
									stringValue = "";
								} else {
									stringValue = AppUtils.formatNumber(field, formatType, value.toString());
								}
							}
							if (stringValue != null && !stringValue.equals(text)) {
								v.setText(stringValue);
							} else if (stringValue == null) {
								v.setText((String) null);
							}
						} else {
							if (value != null && !value.toString().equals(text)) {
								stringValue = value.toString();
								v.setText(stringValue);
							} else if (value == null) {
								v.setText((String) null);
							}
						}

						v.bringToFront();
					} else {
						field.setFormulaFieldValues((HashMap) null);
					}
				} else if (view instanceof Button) {
					if (field.getType() == 15) {
						String alias = null;
						// Only the employee button shows a hint when empty; the other buttons keep
						// their previous text.
						if (TextUtils.isEmpty(field.getLocalValue())) {
							alias = employeeHint();
						} else {
							alias = employeeStore.getFullNameByRowId(Long.valueOf(Long.parseLong(field.getLocalValue())));
						}
						((Button) view).setText(alias);
					} else if (field.getType() == 14) {
						String choiceName = "";
						if (TextUtils.isEmpty(field.getLocalValue())) {
							continue;
						} else {
							choiceName = choiceResolver.getListIdentifier(Long.parseLong(field.getLocalValue()));
						}
						((Button) view).setText(choiceName);
					} else if (field.getType() == 7) {
						String name = "";
						if (TextUtils.isEmpty(field.getLocalValue())) {
							continue;
						} else {
							name = customerStore.getCustomerName(Long.parseLong(field.getLocalValue()));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 32) {
						String name = "";
						if (TextUtils.isEmpty(field.getLocalValue())) {
							continue;
						} else {
							name = customEntityStore.getTitle(Long.valueOf(Long.parseLong(field.getLocalValue())));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 24) {
						String name = "";
						if (TextUtils.isEmpty(field.getRemoteValue())) {
							continue;
						} else {
							// Customer type ids are parsed as int, territory ids below as long; a
							// non-numeric value throws.
							name = customerTypeLookup.getNameById(Integer.parseInt(field.getRemoteValue()));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 31) {
						String name = "";
						if (TextUtils.isEmpty(field.getRemoteValue())) {
							continue;
						} else {
							name = territoryStore.getNameById(Long.valueOf(Long.parseLong(field.getRemoteValue())));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 3 || field.getType() == 11) {
						String text = null;
						if (TextUtils.isEmpty(field.getRemoteValue())) {
							continue;
						} else {
							text = field.getRemoteValue();
						}
						((Button) view).setText(text);
					}
				} else if (view instanceof LinearLayout) {
					// Composite views are rebuilt from the formatted value at the field's
					// position.
					if (field.getType() == 19) {
						String str = formatFieldValue(field);
						bindDateTimeButtons(field, field.getFieldVisibility(), str);
					} else if (field.getType() == 17) {
						String str = formatFieldValue(field);
						populateTagList(field, field.getFieldVisibility(), str, 1, dependencyMode);
					} else if (field.getType() == 30) {
						String str = formatFieldValue(field);
						refreshEntityList(field, field.getFieldVisibility(), str, 1, dependencyMode);
					} else if (field.getType() == 18) {

						updateLocationField(field, field.getFieldVisibility(), field.getRemoteValue(), true);

					}
				} else if (view instanceof Spinner) {
					if (field.getType() == 24) {
						String str = formatFieldValue(field);
						updateCustomerTypeSpinner(field, field.getFieldVisibility(), str, 1, true);
					} else if (field.getType() == 31) {
						String str = formatFieldValue(field);
						updateTerritorySpinner(field, field.getFieldVisibility(), str, 1, true);
					} else if (field.getType() == 20) {
						String str = formatFieldValue(field);
						updateCountrySpinner(field, field.getFieldVisibility(), str, 1, true);
					} else if (field.getType() == 4) {
						String str = formatFieldValue(field);
						updateYesNoSpinner(field, field.getFieldVisibility(), str, true);
					}
				}
			}
		}
	}


	/**
	 * Returns the current hour and minute on the epoch date in the default time zone, with seconds
	 * and milliseconds zero. At 14:35 it gives 1 Jan 1970 14:35.
	 */
	private static Date currentTime() {
		Calendar now = Calendar.getInstance();
		int hours = now.get(Calendar.HOUR_OF_DAY);
		int minutes = now.get(Calendar.MINUTE);
		now.clear();
		now.set(Calendar.HOUR_OF_DAY, hours);
		now.set(Calendar.MINUTE, minutes);
		return now.getTime();
	}


	/**
	 * Exceptions from dismiss are ignored, and the reference is cleared so repeated calls do
	 * nothing.
	 */
	private void updateViews() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The package is set so only that scanner app can answer; when it is not installed the user is
	 * asked to get it. The result comes back with request code 6.
	 */
	private void launchBarcodeScanner() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		if (context.getPackageManager().resolveActivity(intent, 0) != null) {
			startActivityForResult(intent, 6);
		} else {
			showMarketDownloadDialog("Need to Install Barcode Scanner", "To use the barcode scanner on " + context.getResources().getString(R.string.app_name) + " " + "App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
		}
	}

	/**
	 * Limited to phone entries by the MIME type; the result comes back with request code 20.
	 */
	private void launchContactPicker() {

		Intent i = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
		i.setType("vnd.android.cursor.dir/phone_v2");
		startActivityForResult(i, 20);
	}

	/**
	 * Builds a key from the configured unique fields in configuration order, stripping all
	 * whitespace and skipping empty values. Tags A and B with values "12 3" and "x" give
	 * "A-123-B-x"; no values give "".
	 */
	private String buildFormValueKey() {
		StringBuilder uniqueString = new StringBuilder();
		ArrayList<WorkFieldsUniqueConfiguration> uniqueConfigs = uniqueConfigStore.getEnabledConfigurations(currentId);
		int higlightedCount = 0;
		for (int i = 0; i < uniqueConfigs.size(); i++) {
			WorkFieldsUniqueConfiguration uniqueConfig = uniqueConfigs.get(i);
			String valueString;
			valueString = displayValue(effortByLocalId.get(uniqueConfig.getFormFieldUniqueId()));
			if (!TextUtils.isEmpty(valueString)) {
				valueString = valueString.replaceAll("\\s", "");
				if (!TextUtils.isEmpty(valueString)) {
					if (higlightedCount > 0) {
						uniqueString.append("-");
					}
					uniqueString.append(uniqueConfig.getFormFieldUniqueId());
					uniqueString.append("-");
					uniqueString.append(valueString);
					higlightedCount++;
				}
			}
		}

		return uniqueString.toString();
	}
	/**
	 * Weight 1 lets the view take the remaining space in both directions.
	 */
	private LinearLayout.LayoutParams buildFullWeightParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		return lp;
	}

	/**
	 * Adds a label to parent and registers it on the field. The asterisk shows only when highlight
	 * is set and the field is required and not calculated. In edit mode the label is parsed as
	 * HTML and uses the field's colour.
	 */
	public TextView createLabelView(Context context, ViewField field, LinearLayout parent, boolean highlight) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
		params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
		params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
		params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

		TextView label = new TextView(context);
		label.setTextAppearance(context, android.R.style.TextAppearance_Small);
		boolean calculated = field.getComputed() == null ? false : field.getComputed();



			int color = 0;
			field.setLabelView(label);
			if (editMode) {
				label.setText(Html.fromHtml("<b>" + field.getLabel() + (highlight && field.getRequired() && !calculated ? "*" : "") + "</b>"));

				color = field.getColor();
			} else {
				label.setText(field.getLabel() + (highlight && field.getRequired() && !calculated ? "*" : ""));
				color = context.getResources().getColor(R.color.form_view_label_color);
			}
			label.setTextColor(color);
			// Every label gets this same id.
			label.setId(R.id.label_for_view);
			parent.addView(label, params);

		return label;
	}

	/**
	 * The tag may hold a different instance, so the field is re-resolved by tag from the fields
	 * list.
	 */
	ViewField getFieldForView(View view) {
		ViewField field = (ViewField) view.getTag();
		if(field != null) {
			field = findFieldByTag(field.getSelector());
		}
		return field;
	}

	/**
	 * startSession loads without alternate values; startSessionWithFlags passes the flag through.
	 */
	@Override
	public Long startSession(DatabaseWrapper instance, boolean isLoadFilters) {
		return  getEntityCount(isLoadFilters,false);
	}

	@Override
	public Long startSessionWithFlags(DatabaseWrapper instance, boolean isLoadFilters, boolean isLoadWithAlternateValue) {
		return getEntityCount(isLoadFilters,isLoadWithAlternateValue);
	}

	/**
	 * Turns a field's stored value into display text. Lookup-backed types parse the local value as
	 * a row id, and multi-select types turn a comma list into names joined with ", ". Any
	 * NumberFormatException, IndexOutOfBoundsException or other RuntimeException yields "". Types
	 * handled nowhere below return the plain value.
	 */
	public String formatFieldValue(ViewField column) {
		try {
			if (column.getType().intValue() == 7) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return customerStore.getCustomerNameById(Long.parseLong(column.getLocalValue()));
				}
			} else if (column.getType().intValue() == 32) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return customEntityStore.getTitle(Long.valueOf(Long.parseLong(column.getLocalValue())));
				}
			} else if (column.getType().intValue() == 15) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return employeeRepository.getFullNameByRowId(Long.parseLong(column.getLocalValue()));
				}
			} else if (column.getType().intValue() == 25) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return effortStore.getFormDisplayName(Long.parseLong(column.getLocalValue()));
				}
			} else if (column.getType().intValue() == 14) {
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return choiceResolver.getListIdentifier(Long.parseLong(column.getLocalValue()));
				}
			} else if (column.getType().intValue() == 17) {
				String delimitedIds = column.getLocalValue();
				String criteria = null;
				if (!TextUtils.isEmpty(delimitedIds)) {
					// Each id is trimmed before parsing, so "3, 8" and "3,8" give the same result.
					String[] choices = delimitedIds.split(",");
					ArrayList<String> criteriaFound = new ArrayList<>();
					for (int i = 0; i < choices.length; i++) {
						String trim = choices[i].trim();
						choices[i] = trim;
						String id = choiceResolver.getListIdentifier(Long.parseLong(trim));
						criteriaFound.add(id);
					}
					criteria = TextUtils.join(", ", criteriaFound);
				}

				return criteria;
			} else if (column.getType().intValue() == 28) {
				return column.getRemoteValue();
			} else if (column.getType().intValue() == 12 || column.getType().intValue() == 13) {
				// Types 12 and 13 prefer the local value and fall back to the plain value when it
				// is empty.
				if (!TextUtils.isEmpty(column.getLocalValue())) {
					return column.getLocalValue();
				} else {
					return column.getRemoteValue();
				}
			} else if (!TextUtils.isEmpty(column.getRemoteValue())) {

				if (column.getType().intValue() == 11) {
					// value is stored as HH:mm
					String time = column.getRemoteValue();
					// Parsing is by position: "09:45" gives hour 9 and minute 45. A value shorter
					// than five characters throws StringIndexOutOfBoundsException, which the catch
					// below turns into "".
					int hour = Integer.parseInt(time.substring(0, 2));
					int minute = Integer.parseInt(time.substring(3, 5));
					return AppUtils.getTimeFormat(context).format(
						AppUtils.buildTime(hour, minute));
				} else if (column.getType().intValue() == 24) {
					int id = Integer.parseInt(column.getRemoteValue());
					return customerTypeLookup.getNameById(id);
				}
				switch (column.getType()) {
					case 3: {
						return AppUtils.getDateFormat(context).format(AppUtils.parseDate(column.getRemoteValue()));
					}
					case 4: {
						if (Boolean.parseBoolean(column.getRemoteValue())) {
							return "Yes";
						}
						return "No";
					}
					case 5:
						return fieldValueSpecStore.getValueById(Long.valueOf(Long.parseLong(column.getRemoteValue())));
					case 6: {

						String delimitedIds = column.getRemoteValue();
						String criteria = null;
						if (!TextUtils.isEmpty(delimitedIds)) {
							String[] choices = delimitedIds.split(",");
							ArrayList<String> criteriaFound = new ArrayList<>();
							for (int i = 0; i < choices.length; i++) {
								String trim = choices[i].trim();
								choices[i] = trim;
								String id = fieldValueSpecStore.getValueById(Long.valueOf(Long.parseLong(trim)));
								criteriaFound.add(id);
							}
							criteria = TextUtils.join(", ", criteriaFound);
						}

						return criteria;
					}
					case 31: {
						return territoryDao.getNameById(Long.valueOf(Long.parseLong(column.getRemoteValue())));
					}
				case 30: {
					// Unlike case 6, this reads the local value, yet it is reached only when the
					// plain value is also non-empty, because of the check at 240.
					String delimitedIds = column.getLocalValue();
					String criteria = null;
					if (!TextUtils.isEmpty(delimitedIds)) {
						String[] choices = delimitedIds.split(",");
						ArrayList<String> criteriaFound = new ArrayList<>();
						for (int i = 0; i < choices.length; i++) {
							String trim = choices[i].trim();
							choices[i] = trim;
							String id = customerStore.getCustomerNameById(Long.parseLong(trim));
							criteriaFound.add(id);
						}
						criteria = TextUtils.join(", ", criteriaFound);
					}

					return criteria;
				}
				}

			}

		} catch (NumberFormatException e) {
			return "";
		} catch (IndexOutOfBoundsException e) {
			return "";
		} catch (RuntimeException e) {
			return "";
		}
		return column.getRemoteValue();
	}

	/**
	 * Fills each filter criterion for the given field with the current value of its source field,
	 * read from this form. Sources that are not found, or that have an empty local value, leave
	 * the value null. Returns null when the DAO has no criteria.
	 */
	protected ArrayList<FilterCriteria> resolveFilterCriteria(ViewField column, int dataId,
																						 Integer childEntityDataId) {
		resetState();

		ArrayList<FilterCriteria> effortFieldCriterias =
			formFilterDao.getFilterCriteria(formSpecId,
				column.getFieldSpecId().longValue(),
				dataId);
		if (effortFieldCriterias != null) {
			for (FilterCriteria effortFieldCriteria : effortFieldCriterias) {

				if (!TextUtils.isEmpty(effortFieldCriteria.getSourceField())) {

					ViewField effortColumn = findFieldByTag(effortFieldCriteria.getSourceField());

					String criteria = null;

					if (effortColumn != null) {
						switch (effortColumn.getType()) {
							case 3:
							case 11:
							case 4:
								criteria = effortColumn.getRemoteValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customerStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 14:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = choiceResolver.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 15:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = employeeRepository.getEmpIdOfRowId(
										Long.parseLong(effortColumn.getLocalValue())) + "";
								}
								break;
							case 32:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customEntityStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;
							case 25: {
								// form references pick the remote id, anything else the display value
								FieldSpec effortField = formFieldSpecStore.getSpec(
									effortFieldCriteria.getTargetFieldUniqueId());
								// The source spec is looked up in both FieldSpecStore and
								// FieldSpecStore2. A match of type 25 in either one is enough.
								FieldSpec activityField =
									FieldSpecStore.getInstance(context).getSpec(effortFieldCriteria.getSourceFieldUniqueId());
								SectionFieldSpec sectionField =
									FieldSpecStore2.getInstance(context).getById(effortFieldCriteria.getSourceFieldUniqueId());
								if (!TextUtils.isEmpty(effortColumn.getLocalValue()) &&
									effortField.getType().intValue() == 25 &&
									((activityField != null
										&&
										activityField.getType().intValue() == 25) || (sectionField != null &&
										sectionField.getType().intValue() == 25))) {
									criteria = effortStore.getRemoteIdForLocal(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
									break;
								}
							}
							// Case 25 has no break after its block, so a form field that fails the
							// checks above falls through to here and is sent as formatted display
							// text.
							default:
								criteria = formatFieldValue(effortColumn);
								break;
						}
					}
					effortFieldCriteria.setValue(criteria);
				}
			}
		}
		return effortFieldCriterias;
	}

	@SuppressLint("UseSparseArrays")
	public ArrayList<ViewField> buildEffortList(List<FieldSpec> columns, boolean isLogged) {
		ArrayList<ViewField> efforts = new ArrayList<ViewField>(columns.size());

		for (FieldSpec column : columns) {
			ViewField effort = new ViewField();

			effort.setFieldSpecUniqueId(column.getUniqueId());

			effort.setFieldSpecId(column.getFieldSpecId());

			effort.setLocalFormId(Long.valueOf(formId != 0 ? formId : localFormId));

			effort.setType(column.getType());
			effort.setLabel(column.getLabel());
			effort.setRequired(column.getRequired());
			effort.setMinValue(column.getMinValue());
			effort.setMaxValue(column.getMaxValue());
			effort.setFormSpecId(column.getFormSpecId());
			effort.setEditable(column.getEditable());
			effort.setDisplayOrder(column.getDisplayOrder());
			effort.setValidationExpr(column.getValidationExpr());
			effort.setValidationErrorMsg(column.getValidationErrorMsg());
			effort.setComputed(column.getComputed());

			effort.setColor(context.getResources().getColor(in.dorsanex.effortaeoncredit.R.color.black));

			effort.setFormula(column.getFormula());

			effort.setEnabledBarcode(column.getBarcodeField());

			effort.setIdentifier(column.getIdentifier());
			effort.setTypeExtra(column.getTypeExtra());
			effort.setCustomEntityTypeExtra(column.getCustomEntityTypeExtra());
			effort.setSelector(column.getSelector());
			effort.setPageId(column.getPageId());
			effort.setDefaultField(column.getDefaultField());
			effort.setTypeExtraForm(column.getFieldTypeExtraForm());
			effort.setSearchableField(column.getSearchableField());
			effort.setRemoteField(column.getRemoteField());
			effort.setVisibleForClient(column.getVisibleForClient());
			effort.setSkeletonFormFieldSpecId(column.getSkeletonFormFieldSpecId());
			effort.setMediaPickFromGallery(column.getMediaPickFromGallery());
			effort.setLocationPickCondition(column.getLocationPickCondition());
			effort.setImageSizeEnabled(column.getImageSizeEnabled());
			effort.setImageSize(column.getImageSize());
			effort.setVisibleForCreation(column.getVisibleForCreation());
			effort.setIsGroupFieldSpec(column.getGroupFieldSpec());
			effort.setFormFieldGroupSpecId(column.getFormFieldGroupSpecId());
			effort.setGroupExpression(column.getGroupExpression());
			effort.setRadioButtonCondition(column.getRadioButtonCondition());
			effort.setRadioButtonDefaultValue(column.getRadioButtonDefaultValue());
			effort.setEnableSpinnerCondition(column.getEnableSpinnerCondition());
			effort.setTextFieldMultiLineValue(column.getTextFieldMultiLineValue());
			effort.setDecimalValueLimit(column.getDecimalValueLimit());
			effort.setRestrictToCaps(column.getRestrictToCaps());
			effort.setReadOnly(column.isReadOnly() ? 1 : 0);
			effort.setVisible(column.getVisible());

			FieldValue storedValue = formFieldsDao.getFieldForFormBySpecDefault(formId != 0 ? formId : localFormId, column.getFieldSpecId());
			if (storedValue != null) {

				effort.setLocalValue(storedValue.getLocalValue());
				effort.setRemoteValue(storedValue.getRemoteValue());

			} else {

				if (effort.getType().intValue() == 7
					&& "fillforcustomers".equals(((Activity) context).getIntent().getAction())
					&& ((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
					Long id = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
					if (id != null) {
						effort.setLocalValue(id.toString());
					}
				}

				if (effort.getType().intValue() == 15 && AppUtils.areEqual(effort.getMappedColumn(), EffortProvider.ColumnNames.EMPLOYEE)) {
					effort.setLocalValue("" + employeeRepository.getRowIdByEmpId(appSettings.getLongOrNull("employeeId")));
					// A non-zero currentEmployeeId replaces the row id of the employee stored in
					// settings.
					if (currentEmployeeId != 0L) {
						effort.setLocalValue(String.valueOf(currentEmployeeId));
					}
				}

				// Field mappings run before property mappings and defaults, so later steps can
				// overwrite what they set.
				if (followUpFieldMappings != null && matchEmployee(effort) && editable) {
					fillFromFieldMapping(effort);
				}

				if (subTaskAutoFillConfigs != null && editable) {
					fillFromPropertyMapping(effort);
				}

				// plain defaults without expression variables are taken as the value
				if (!TextUtils.isEmpty(effort.getFormula())
					&& (effort.getDefaultField() != null && effort.getDefaultField()
						|| effort.getDefaultField() != null && effort.getDefaultField())
					&& parseExpressionVariables(effort.getFormula()) == null) {
					effort.setRemoteValue(effort.getFormula());
				}

			}

			if (column.getType().intValue() == 12
				|| column.getType().intValue() == 22
				|| column.getType().intValue() == 27
				|| column.getType().intValue() == 13
				|| column.getType().intValue() == 33) {

				MediaAttachment attachment = formFileDao.getFormFileByFieldSpec(effort.getFieldSpecId().longValue(), effort.getLocalFormId().longValue());

				if (attachment == null) {
					// Every media-type field always gets an attachment object. When none is
					// stored, an unsaved one is made carrying only the form and field ids.
					attachment = new MediaAttachment();
					attachment.setFormId(Long.valueOf(formId));
					attachment.setFieldSpecId(column.getFieldSpecId());
				}

				if (!TextUtils.isEmpty(attachment.getFilePath())) {
					File photoFile = new File(attachment.getFilePath());
					// The message is built before the existence check so that the posted runnable
					// can capture it as a final local.
					final String message = "File is missing at path " + attachment.getFilePath() + " for "
						+ effort.getLabel();
					if (!photoFile.exists()) {
						uiHandler.post(new Thread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(EffortFormFragment.this.context, message, Toast.LENGTH_LONG).show();

							}
						}));
						// Clearing the path makes the attachment look empty rather than pointing
						// at a file that is gone. The toast is posted to uiHandler, not shown
						// directly.
						attachment.setFilePath((String) null);
					}
				}

				effort.setFile(attachment);
			}

			if (editable && effort.getType().intValue() == 3
				&& (effort.getDefaultField() && "today".equals(effort.getFormula())
					|| effort.getDefaultField() && "today".equals(effort.getFormula()))) {
				effort.setRemoteValue(AppUtils.formatDate(new Date()));

			} else if (editable && effort.getType().intValue() == 11
				&& (effort.getDefaultField() && "now".equals(effort.getFormula())
					|| effort.getDefaultField() && "now".equals(effort.getFormula()))) {

				Date dt = new Date();
				// This writes the 24-hour "HH:mm" form that formatFieldValue reads back by
				// character position, e.g. 14:05 becomes "14:05".
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String currTime = sdf.format(dt);
				effort.setRemoteValue(currTime);

			} else if (editable && effort.getType().intValue() == 19
				&& (effort.getDefaultField() && "now".equalsIgnoreCase(effort.getFormula())
					|| effort.getDefaultField() && "now".equalsIgnoreCase(effort.getFormula()))
				&& effort.getRemoteValue() == null) {
				effort.setRemoteValue(DateUtils2.now());

			}

			if (autoRefreshOnLocation) {
				effort.setVisibilityDependsOnOtherFields(visibilityCriteriaStore.existsForField(effort, 1));
				if (effort.isVisibilityDependsOnOtherFields()) {
					effort.setVisibilityCriterias(visibilityCriteriaStore.findForField(effort, 1));
				}
				effort.setVisibilityOfOtherFieldsDependsOnThis(visibilityCriteriaStore.existsForTarget(formSpecId, effort.getSelector()));
			}

			if (autoRefreshOnLocationAll) {
				effort.setFilteringDependsOnOtherFields(listFilterStore.hasCriteriaOfType(effort, 1));
				effort.setFilteringOfOtherFieldsDependsOnThis(listFilterStore.hasCriteriaForField(formSpecId, effort.getSelector()));
			}
			if (focusOnPhotoFields) {
				effort.setFormFilteringDependsOnOtherFields(formFilterDao.hasFilterCriteriaForField(effort, 1));
				effort.setFormFilteringOfOtherFieldsDependsOnThis(formFilterDao.hasFilterCriteriaForReference(formSpecId, effort.getFieldSpecUniqueId()));
			}

			effort.setFieldValidationCriterias(validationDao.listCriteriasForField(effort, false));
			effort.setItEnabledByCriteria(true);
			effort.setItVisibleByCriteria(true);

			if (editable && hasParentLink
				&& (column.getType().intValue() == 1
					|| column.getType().intValue() == 3
					|| column.getType().intValue() == 14)
				&& uniqueConfigurationDao.hasUniqueCheckForField(column.getUniqueId())) {
				// Only fields of types 1, 3 and 14 that have a unique configuration are tracked. A
				// second field with the same unique id replaces the first in the map.
				effortByLocalId.put(column.getUniqueId(), effort);
			}

			efforts.add(effort);
		}
		return efforts;
	}

	/**
	 * Same as resolveFilterCriteria, but for list filters. Choice sources are sent as remote ids
	 * when the target attribute is type 14; otherwise they go as display text.
	 */
	protected ArrayList<ListFilterCriteria> resolveListFilterCriteria(ViewField column, int dataId) {
		resetState();
		ArrayList<ListFilterCriteria> effortFieldCriterias = (ArrayList<ListFilterCriteria>)
			listFilterStore.getCriterias(formSpecId, column.getFieldSpecId().longValue(),
				dataId);
		if (effortFieldCriterias != null) {
			for (ListFilterCriteria effortFieldCriteria : effortFieldCriterias) {

				if (!TextUtils.isEmpty(effortFieldCriteria.getReferenceFieldExpressionId())) {

					ViewField effortColumn = findFieldByTag(effortFieldCriteria.getReferenceFieldExpressionId());

					String criteria = null;

					if (effortColumn != null) {
						switch (effortColumn.getType()) {

							case 3:
							case 4:
							case 11:
								criteria = effortColumn.getRemoteValue();
								break;
							case 7:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customerStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;

							case 14:
							case 17: {

								Attribute attributeSpec =
									EntityFieldSpecStore.getInstance(appContext).getSpec(effortFieldCriteria.getListFieldSpecId());
								FieldSpec activityField =
									FieldSpecStore.getInstance(appContext).getSpec(effortColumn.getFieldSpecId());
								SectionFieldSpec sectionField =
									FieldSpecStore2.getInstance(appContext).getById(effortColumn.getFieldSpecId());

								// a single choice target keeps the remote choice id
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())
									&& attributeSpec.getType().intValue() == 14
									&&
									((activityField != null
										&&
										activityField.getType().intValue() == 14) || (sectionField != null &&
										sectionField.getType().intValue() == 14))) {
									criteria = choiceResolver.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
									break;
								}

								if (!TextUtils.isEmpty(effortColumn.getLocalValue())
									&& attributeSpec.getType().intValue() == 14
									&&
									((activityField != null
										&&
										activityField.getType().intValue() == 17) || (sectionField != null &&
										sectionField.getType().intValue() == 17))) {

									// A multi-select source is sent as remote ids joined with ","
									// and no spaces. For example, local "4, 9" with remote ids 104
									// and 109 gives "104,109".
									String[] choiceIds = effortColumn.getLocalValue().split(",");
									List<String> remoteids = new ArrayList<>();
									for (int i = 0; i < choiceIds.length; i++) {
										remoteids.add("" + choiceResolver.getRemoteId(
											Long.valueOf(Long.parseLong(choiceIds[i].trim()))));
									}

									StringBuilder idsdelimited = new StringBuilder();
									for (int i = 0; i < remoteids.size(); i++) {
										idsdelimited.append(remoteids.get(i));
										if (i != remoteids.size() - 1) {
											idsdelimited.append(",");
										}
									}

									criteria = idsdelimited.toString();
									break;
								}

								criteria = formatFieldValue(effortColumn);
								break;

							}

							case 15:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = employeeRepository.getEmpIdOfRowId(
										Long.parseLong(effortColumn.getLocalValue())) + "";
								}
								break;

							case 30:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = AppUtils.toParameterValue(appContext, 30, effortColumn.getLocalValue());
								}
								break;

							case 32:
								if (!TextUtils.isEmpty(effortColumn.getLocalValue())) {
									criteria = customEntityStore.getRemoteId(
										Long.valueOf(Long.parseLong(effortColumn.getLocalValue()))) + "";
								}
								break;

							default:
								criteria = formatFieldValue(effortColumn);
								break;
						}
					} else if (!TextUtils.isEmpty(effortFieldCriteria.getReferenceFieldExpressionId())
						&& effortFieldCriteria.getReferenceFieldExpressionId().equalsIgnoreCase("-15")) {
						criteria = appSettings.getString("employeeId");
					}
					effortFieldCriteria.setValue(criteria);
				}

			}
		}
		return effortFieldCriterias;
	}

	/**
	 * Parses the text as a formula and returns the variables it refers to. buildEffortList treats
	 * a null result as plain text that contains no expression.
	 */
	Set<String> parseExpressionVariables(String value) {
		ANTLRInputStream antlrInputStream = new ANTLRInputStream(value);
		ExprLexer expressionLexer = new ExprLexer(antlrInputStream);
		CommonTokenStream commonTokenStream = new CommonTokenStream(expressionLexer);
		FormulaParser.ExpressionContext tree = new FormulaParser(commonTokenStream).expression();
		return (Set) new VariableCollector().visit(tree);
	}

    public void clearMissingFiles() {
        if (allEfforts == null)
            return;
        for (ViewField field : allEfforts) {
            // Only fields of type 12 or 13 carry a file to check.
            if (field.getType() != 12 && field.getType() != 13)
                continue;

            MediaAttachment file = field.getFile();
            // A local attachment record is removed only when its path is set, the file is gone
            // from disk, and it has no media id (null or -1).
            if (file != null && !TextUtils.isEmpty(file.getPath()) && !new File(file.getPath()).exists()
                    && (file.getMediaId() == null || file.getMediaId() == -1)) {
                formFileDao.deleteFormFileByField(field.getFieldSpecId(), field.getLocalFormId(), false);
            }
        }
    }

    /** Collects the labels of invalid warning-only fields; stops silently if any other field is invalid. */
    public void onActionRequested(int action) {
        // Only work forms are validated and acted on here. With any other context the request is
        // ignored.
        if (context instanceof WorkActivity || context instanceof FollowupWorkActivity) {
            resetState();
            StringBuilder warnings = new StringBuilder();
            // The count starts at 1, so count > 1 means at least one warning line was collected.
            int count = 1;
            for (ViewField field : fields) {
                if (validateField(field, true, true) == EffortApplication.ValidationResult.Invalid) {
                    // Invalid fields with mandatory type 2 only warn. Those without a display name
                    // add no line but still do not block the action.
                    if (field.getErrorType() != null && field.getErrorType().intValue() == 2) {
                        if (!TextUtils.isEmpty(field.getLabel())) {
                            warnings.append(" * " + field.getLabel() + "\n");
                            count++;
                        }
                        continue;
                    }
                    // Any other invalid field ends the request without a dialog and without
                    // performing the action.
                    return;
                }
            }
            if (count > 1) {
                showWarning(warnings, action, 1, false);
                return;
            }
            confirmSave(action);
        }
    }

    void onFieldFocused(View view, ViewField field) {
        // Focus moves to the field after the given one, which is kept as both the active and the
        // last field. At the end of the list nothing is focused.
        activeField = findNextField(field);
        lastField = activeField;
        if (activeField != null) {

            // The soft keyboard is hidden when the next field is not a text box, so it does not
            // cover a spinner or button.
            if ((activeField.getView() != null) && !(activeField.getView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            focusActiveField();
        }
    }

    /** Adds action listeners to move the focus to the next field on keyboard Next press */
    public void bindEditorAction(EditText view, final ViewField field) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //enter next field on Next press
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    footerView = view;
                    onFieldFocused(v, field);
                    // Returning true consumes the Next action, so the default focus move does not
                    // run as well.
                    return true;
                }

                return false;
            }
        });

    }

    /** Loads the form fields and adds a view for each one. */
    public void renderFields(LinearLayout container) {

        loadFormFields();
        // Views are added in the order of changedFields, each starting from its formatted value.
        for (ViewField field : changedFields) {
            addFieldView(field, container, null, formatFieldValue(field));
        }

    }

    //region spinners
    void bindSpinnerListener(Spinner spinner, final ViewField field) {

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                {
                    resetState();

                    // A type 24 selection rechecks every filter condition that has an empty value.
                    // A linked field whose customer no longer exists with the picked customer type
                    // is cleared. The remote value must parse as an int, and the linked local
                    // value as a long.
                    if (field.getType() == 24) {

                        List<CustomerFilterCondition> filterConditions = CustomerFilteringCriteriaDao.getInstance(context).getCriteriasByFormAndExpression(field.getSelector(), field.getFormSpecId());

                        if(filterConditions != null) {
                            for (CustomerFilterCondition filterCondition : filterConditions) {
                                if (TextUtils.isEmpty(filterCondition.getValue())) {
                                    Long fieldSpecId = filterCondition.getFieldSpecId();
                                    ViewField otherField = findFieldById(fieldSpecId);
                                    if (otherField != null) {
                                        if (otherField.getLocalValue() != null) {
                                            if (!TextUtils.isEmpty(field.getRemoteValue())) {

                                                Integer anInt = Integer.parseInt(field.getRemoteValue());

                                                if (!customerStore.existsWithCustomerType(Long.parseLong(otherField.getLocalValue()), anInt)) {
                                                    otherField.setLocalValue((String) null);

                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (field.getType() == 31) {

                        List<EmployeeCondition> criteriaList = FilteringCriteriaStore.getInstance(context).getCriteriaByFormAndReference(field.getSelector(), field.getFormSpecId());

                        if (criteriaList != null) {
                            for (EmployeeCondition condition : criteriaList) {
                                if (TextUtils.isEmpty(condition.getValue())) {
                                    Long fieldSpecId = condition.getFieldSpecId();
                                    ViewField otherField = findFieldById(fieldSpecId);

                                    if (otherField != null) {
                                        if (otherField.getLocalValue() != null) {
                                            if (!TextUtils.isEmpty(field.getRemoteValue())) {
                                                boolean exitsInMap = !TextUtils.isEmpty(employeeGroupMappings.getEmployeeIdsInGroup(
                                                        Integer.parseInt(field.getRemoteValue()),
                                                        "" + employeeRepository.getEmpIdOfRowId(Long.parseLong(otherField.getLocalValue()))));
                                                // Condition 0 clears the linked employee when their
                                                // employee type is not mapped to the picked group.
                                                // Any other condition clears it when the type is
                                                // mapped.
                                                if (condition.getCondition() == 0) {
                                                    //If not in map
                                                    if (!exitsInMap)
                                                        otherField.setLocalValue((String) null);
                                                } else {
                                                    //If in map
                                                    if (exitsInMap)
                                                        otherField.setLocalValue((String) null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rowIndex = rowIndex + 1;

                    // The first selection events come from the update methods calling setSelection
                    // during setup, and they are absorbed here. Only once rowIndex exceeds
                    // spinnerCount is a selection treated as a user change that starts a refresh.
                    if (rowIndex > spinnerCount) {
                        AppUtils.hideKeyboard(view, context);
                        // Posting defers the refresh until the current selection callback has
                        // returned, so the views are not rebuilt while the spinner is still
                        // dispatching.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Both counters go back to zero before the refresh, because the
                                // refresh rebuilds the spinners and their setup selections have to
                                // be absorbed again from a clean count.
                                spinnerCount = 0;
                                rowIndex = 0;
                                activeField = field;
                                refreshLater(RefreshSource.FromNormal);
                                // Selecting a field whose skeleton spec id equals RELOAD_SPEC_ID
                                // also refills the form from the record, after the refresh has
                                // been scheduled.
                                if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnNames.RELOAD_SPEC_ID)) {
                                    fillFormFromRecord();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // nothing to do
            }
        });
    }
    //endregion

    void refreshLater(RefreshSource source) {
        // Once the fragment has no context, no refresh is scheduled.
        if (context != null) {
            showProgressDialog(context.getString(in.dorsanex.effortaeoncredit.R.string.loading));
            // The Thread is used only as a Runnable. Its run() executes on the handler's thread
            // after 250 ms, not on a new thread, which leaves time for the progress dialog to
            // appear first.
            uiHandler.postDelayed(new Thread(new Runnable() {
                @Override
                public void run() {
                    renderForm(true, false, source);
                    hideProgressDialog();
                    refreshInProgress = false;
                }
            }), 250L);
        }
    }

    void saveForm(Form form) {
        // The creator is filled in only when missing, so re-saving keeps the original creator. The
        // modifier and modified time are overwritten on every save.
        if (form.getFilledById() == null) {
            form.setFilledById(appSettings.getLongOrNull("employeeId"));
        }
        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(appSettings.getString("employeeName"));
        }
        form.setModifiedById(appSettings.getLongOrNull("employeeId"));
        form.setModifiedByName(appSettings.getString("employeeName"));
        form.setLocalModificationTime(new Date());
        formDao.saveForm(form, false, null);
        // Change notification goes out only for records that already have a remote id and are not
        // being saved silently. A sync is requested on every save.
        if (form.getRemoteId() != null && !silentSave) {
            AppUtils.notifyRecordChanged(appContext);
        }
        AppUtils.triggerSync(appContext);
    }

    void updateEmployeeButton(ViewField field, int mode, String value) {
        Button button = (Button) field.getView();
        List ids = employeeRepository.getDistinctEmpIds();
        EmployeeCondition linkedCriteria = getLinkedContact(field);
        boolean readOnly;
        if (field.isReadOnly() == null) {
            readOnly = false;
        } else {
            readOnly = field.isReadOnly();
        }
        boolean noDefault = field.getNoDefaultValue() == null ? false : field.getNoDefaultValue().booleanValue();
        // a single available employee is picked automatically
        if (!readOnly && !noDefault && ids != null && ids.size() == 1 && TextUtils.isEmpty(value)) {
            field.setLocalValue("" + employeeRepository.getRowIdByEmpId((Long) ids.get(0)));
        }
        // The shown text is derived from the field's value, unless a linked criterion exists whose
        // value is empty.
        if (linkedCriteria == null || !TextUtils.isEmpty(linkedCriteria.getValue())) {
            value = formatFieldValue(field);
        }
        if (TextUtils.isEmpty(value)) {
            value = employeeHint();
        } else if (hasDependencies && field.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(emptyText)) {
            value = emptyText;
        }
        button.setText(value);
        // The button is enabled only when the field is not read-only, editable is not 0, it is not
        // locked, mode is not 2, and edit permission is not 0. A null flag counts as allowing the
        // edit.
        if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && !isLockedColumn(field) && mode != 2
                && (field.getEditable() == null || field.getEditable().intValue() != 0)) {
            button.setEnabled(true);
            return;
        }
        button.setEnabled(false);
    }

    void updateValueSpinner(ViewField field, int mode, String value, int sourceType) {
        // Every spinner set up here raises the number of selection events that must pass before a
        // refresh runs. In mode 1, rowIndex rises as well, so this spinner's own setup selection
        // is treated as already counted.
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        Spinner spinner = (Spinner) field.getView();
        List values = null;
        // For source type 1, index 0 holds the placeholder, so the stored values start at index 1.
        // For any other source type, values stays null.
        if (sourceType == 1) {
            values = choiceValueStore.loadValuesForSpec(field.getFieldSpecId().longValue());
            values.add(0, "Pick a value");
        }
        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An empty remote value selects the placeholder at index 0.
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(values, value));
        }
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2 || isLockedColumn(field)
                || field.getEditable() != null && field.getEditable().intValue() == 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
        }
    }

    void updateEntityButton(ViewField field, int mode, String value, int filterType, int variant) {
        Button button = (Button) field.getView();
        if (field.isFilteringDependsOnOtherFields()) {
            List<String> ids = new ArrayList<>();
            if (filterType == 1) {
                String query = entityStore.buildFilterQuery((ArrayList) resolveListFilterCriteria(field, 1), "", Long.parseLong(field.getTypeExtra()));
                FilterResult result = cachedFilteringResults.get(field.getSelector());
                // A cached result is dropped when the field's current value is not among its ids.
                // It is rebuilt when the query text differs, ignoring case.
                if (!TextUtils.isEmpty(field.getLocalValue()) && result != null
                        && !containsId(result.getEntityIds(), Long.valueOf(Long.parseLong(field.getLocalValue())))) {
                    result = null;
                }
                if (result == null || result != null && query != null && !query.equalsIgnoreCase(result.getQuery())) {
                    result = entityStore.getListIdentifiers(query, Long.valueOf(Long.parseLong(field.getTypeExtra())));
                }
                result.setSelector(field.getSelector());
                // Results are cached per field selector, so later refreshes can reuse the filtered
                // ids.
                cachedFilteringResults.put(field.getSelector(), result);
                ids = result.getEntityIds();
            }
            // With exactly one id, an unlocked field takes it automatically. With no ids, the
            // current value is left unchanged.
            if (ids != null && ids.size() <= 1) {
                if (ids != null && ids.size() == 1 && !isLockedColumn(field)) {
                    field.setLocalValue(ids.get(0));
                    value = formatFieldValue(field);
                }
            } else if (AppUtils.indexOf(ids, field.getLocalValue()) == -1) {
                value = "";
                field.setLocalValue((String) null);
                field.setRemoteValue((String) null);
            }
        } else if (!field.isItVisibleByCriteria()) {
            value = "";
            field.setLocalValue((String) null);
            field.setRemoteValue((String) null);
        }
        button.setText(TextUtils.isEmpty(value) ? "Pick " + field.getLabel() : value);
        if ((field.isReadOnly() == null ? true : !field.isReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                && !isLockedColumn(field) && mode != 2 && (field.getEditable() == null || field.getEditable().intValue() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(field.getColor());
    }

    void updateCustomerTypeSpinner(ViewField field, int mode, String value, int sourceType, boolean refreshOnly) {
        List types = customerTypeLookup.getNames();
        String hint;
        if (!types.isEmpty()) {
            hint = "Pick customer type";
        } else {
            types = new ArrayList<>();
            hint = "No customer types";
        }
        // Index 0 is always the hint, so type names start at index 1. An empty type list still
        // yields a one-entry adapter.
        types.add(0, hint);
        Spinner spinner = (Spinner) field.getView();
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        // With refreshOnly set, the existing adapter and enabled state are kept, and only the
        // selection is reapplied.
        if (!refreshOnly) {
            ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, types);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        if (TextUtils.isEmpty(field.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(types, value));
        }
        if (!refreshOnly) {
            // Here the lock is read directly from getLocked() == 1, not through isFieldLocked.
            if ((field.isReadOnly() == null ? true : !field.isReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                    && mode != 2 && (field.getReadOnly() == null || field.getReadOnly().intValue() != 1)
                    && (field.getEditable() == null || field.getEditable().intValue() != 0)) {
                spinner.setEnabled(true);
            } else {
                spinner.setEnabled(false);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(field.getColor());
            }
        }
    }

    void updateYesNoSpinner(ViewField field, int mode, String value, boolean refreshOnly) {
        Spinner spinner = (Spinner) field.getView();
        String[] options = this.yesNoOptions;
        spinnerCount++;
        if (mode == 1) {
            rowIndex++;
        }
        if (!refreshOnly) {
            ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        // Index 1 is Yes and index 2 is No. An empty remote value uses defaultYesNoIndex. Any
        // remote value other than "true" (ignoring case) selects No.
        spinner.setSelection(TextUtils.isEmpty(field.getRemoteValue()) ? defaultYesNoIndex : Boolean.parseBoolean(field.getRemoteValue()) ? 1 : 2);
        if (!refreshOnly) {
            if ((field.isReadOnly() == null ? true : !field.isReadOnly().booleanValue()) && (field.getEditable() == null || field.getEditable().intValue() != 0)
                    && mode != 2 && !isLockedColumn(field) && (field.getEditable() == null || field.getEditable().intValue() != 0)) {
                spinner.setEnabled(true);
                return;
            }
            spinner.setEnabled(false);
        }
    }

    //region buttons
    void addEmployeePickButton(final ViewField field, LinearLayout container) {
        Button button = new Button(context);

        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activeField = field;

                Intent intent = new Intent(context, EmployeesActivity.class);
                EmployeeCondition linkedCriteria = getLinkedContact(field);
                // The type filter and condition are sent only when the linked criterion has a
                // value.
                if (linkedCriteria != null && !TextUtils.isEmpty(linkedCriteria.getValue())) {
                    intent.putExtra("typeFilter", linkedCriteria.getValue());
                    intent.putExtra("condition", linkedCriteria.getCondition());
                }
                intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", field.getEmpGroupIdsForWorkFields());
                intent.putExtra("in.dorsanex.effortplus.workFieldType", (activeField.getSkeletonFormFieldSpecId() != null));
                intent.setAction("pick_work_reassignment");
                // Work-sharing pickers also receive the list held in errorMessages under the
                // picked-ids key, when that list is set.
                if (hasDependencies && activeField.getSkeletonFormFieldSpecId() != null) {
                    intent.putExtra("in.dorsanex.effortplus.workSharing",true);
                    if (errorMessages != null)
                        intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", errorMessages);
                }
                // Request code 11 marks an employee pick in the result handler.
                startActivityForResult(intent, 11);
            }

        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.setupField(container, button, appContext);

    }

    void addMultiChoiceButton(final ViewField field, LinearLayout container, int sourceType) {
        Button button = new Button(context);

        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }

        button.setBackgroundResource(0);

        final boolean[] checked;
        List<String> keyValues = new ArrayList<>();

        if (sourceType == 1) {
            field.getRequired().booleanValue();
            keyValues = choiceValueStore.loadValuesForSpec(field.getFieldSpecId());
        }

        int valuesCount = keyValues.size();
        final String items[] = keyValues.toArray(new String[keyValues.size()]);
        // The same checked array backs every opening of the dialog, so ticks made before OK carry
        // over to the next opening.
        checked = new boolean[valuesCount];

        if (!TextUtils.isEmpty(field.getRemoteValue())) {

            String selected = field.getRemoteValue();
            if(!TextUtils.isEmpty(selected)) {
                // All spaces are removed, not only trimmed, before the stored value is split on
                // commas.
                selected = selected.replace(" ", "");
                if (!TextUtils.isEmpty(selected)) {
                    String[] selections = selected.split(",");
                    if (selections != null) {
                        for (int i = 0; i < selections.length; i++) {
                            selections[i] = selections[i].trim();
                            // For source type 1, each stored piece is an id that is mapped back to
                            // its value text. Pieces not found in the list stay unticked.
                            if (sourceType == 1) {
                                selections[i] = choiceValueStore.getValueById((Long.parseLong(selections[i])));
                            }
                            if (keyValues.contains(selections[i])) {
                                checked[keyValues.indexOf(selections[i])] = true;
                            }
                        }
                    }
                }
            }
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AppUtils.hideKeyboard(view, context);

                activeField = field;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(in.dorsanex.effortaeoncredit.R.string.pick_values);
                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        checked[which] = isChecked;
                    }
                });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        ArrayList<String> selections = new ArrayList<String>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selections.add(items[i]);
                            }
                        }
                        // The selection is shown joined with ", ". An empty selection shows the
                        // "Pick label(s)" prompt again.
                        String selected = TextUtils.join(", ", selections);
                        if(TextUtils.isEmpty(selected)){
                            button.setText("Pick " + field.getLabel() + "(s)");
                        }
                        else{
                            button.setText(selected);
                        }

                        normalizeValue(field);
                        // A refresh runs only when the field takes part in auto-refresh or in form
                        // filtering, in either direction.
                        if ((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis()) || (autoRefreshOnLocation && field.isFormFilteringDependsOnOtherFields())
                                || (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())){
                            refreshLater(RefreshSource.FromNormal);
                        }

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog can only be closed with OK, so every change goes through the handler
                // above.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.setupField(container, button, appContext);

    }

    void addEntityPickButton(final ViewField field, LinearLayout container, int fieldType, int dataSourceType) {
        Button button = new Button(context);

        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }

        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();

                activeField = field;
                List filteringList = new ArrayList<>();
                // Filtering criteria are resolved only for field type 1. Other types send an empty
                // list.
                List criteria = fieldType == 1 ? resolveListFilterCriteria(field, 1) : filteringList;

                Intent intent = new Intent(context, EntitiesActivity.class);
                intent.setAction("pick");
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                intent.putExtra("filteringCriterias", (ArrayList) criteria);

                // Request code 5 marks an entity pick. The field's typeExtra must parse as a long
                // entity spec id.
                startActivityForResult(intent, 5);


            }
        });

        container.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.setupField(container, button, appContext);

    }

    /**
     * Appends the view or views for one field to parent, chosen by field type, then finishes the
     * layout via completeFieldLayout. The attachment is dereferenced without a check for types 12,
     * 13, 33, 27 and 22, so it must be non-null for them. It is not read for other types. The
     * value is shown for types 15, 28 and the default case. List and account types read the
     * field's local value instead.
     */
    public void addFieldView(ViewField viewField, final LinearLayout parent, final MediaAttachment attachment, String value) {
        TextView label = null;

        ViewField pendingViewField = viewField;

        // Section headers (type 29) have no separate label
        if(pendingViewField.getType() != 29) {
            label = createLabelView(context, pendingViewField, parent, false);
        }

        switch (pendingViewField.getType()) {
            case 15:
                TextView dateView = new TextView(context);
                dateView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                dateView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String dateBackgroundColor = pendingViewField.getBackgroundColor();
                pendingViewField.setViewMode (dateView);
                View dateViewMode = pendingViewField.getViewMode ();
                if (dateBackgroundColor != null) {
                    // Background colours are stored without the leading '#', so "FF8800" becomes
                    // "#FF8800". Color.parseColor throws IllegalArgumentException on any string it
                    // cannot parse, and that aborts rendering of the whole field.
                    dateView.setBackgroundColor (Color.parseColor ("#" + dateBackgroundColor));
                    dateViewMode.setBackgroundColor (Color.parseColor ("#" + dateBackgroundColor));
                }
                boolean isDateFiltered = false;
                // The value is replaced by emptyText only when all three hold: dependencies exist,
                // the field has a skeleton spec id, and emptyText holds text. In that case no link
                // is bound to the date view.
                if(hasDependencies && pendingViewField.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(emptyText)) {
                    value = emptyText;
                    isDateFiltered = true;
                }
                if(!isDateFiltered) {
                    bindFieldLink(context, pendingViewField, label, dateView);
                }
                dateView.setText(value);
                parent.addView(dateView, fullWeightLayoutParams);
                break;

            case 17:
                String localValue = pendingViewField.getLocalValue();
                LinearLayout rowsLayout = new LinearLayout(context);
                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                if (!TextUtils.isEmpty(localValue)) {
                    // The local value is a comma separated list of ids, e.g. "12, 7" gives the ids
                    // 12 and 7, each shown as its own row. An empty piece, as in "12,,7", or any
                    // non-numeric piece makes Long.parseLong throw NumberFormatException.
                    String[] itemIds = localValue.split(",");
                    String[] itemLabels = new String[itemIds.length];
                    for(int ii = 0; ii < itemIds.length; ++ii) {
                        // Values are comma separated ids; drop the surrounding spaces
                        itemIds[ii] = itemIds[ii].trim();
                        itemLabels[ii] = choiceResolver.getListIdentifier(Long.parseLong(itemIds[ii]));
                        TextView phoneNoView = new TextView(context);
                        phoneNoView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        phoneNoView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                        phoneNoView.setText(itemLabels[ii]);
                        // The tag keeps the raw id, while the visible text is the resolved
                        // identifier.
                        phoneNoView.setTag(itemIds[ii]);
                        String phoneBackgroundColor = pendingViewField.getBackgroundColor ();
                        // View mode is reassigned for each item here, but it is replaced by the
                        // whole container after the loop.
                        pendingViewField.setViewMode (phoneNoView);
                        View phoneViewMode = pendingViewField.getViewMode ();
                        if (phoneBackgroundColor != null) {
                            phoneNoView.setBackgroundColor(Color.parseColor("#" + phoneBackgroundColor));
                            phoneViewMode.setBackgroundColor(Color.parseColor("#" + phoneBackgroundColor));
                        }
                        bindFieldLink(context, pendingViewField, label, phoneNoView);
                        // setTextIsSelectable exists only from API 11, so older devices get plain
                        // text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            phoneNoView.setTextIsSelectable(true);
                        }
                        rowsLayout.addView(phoneNoView, fullWeightLayoutParams);

                    }
                    parent.addView(rowsLayout, fullWeightLayoutParams);
                    // After the loop, the field's view mode is the container holding every row,
                    // not any single row.
                    pendingViewField.setViewMode(rowsLayout);
                } else {
                    // An empty value adds a "No Data" placeholder, and the field's view mode is
                    // left as it was.
                    TextView noDataView = new TextView(context);
                    noDataView.setText("No Data");
                    noDataView.setTextSize(16);
                    parent.addView(noDataView, fullWeightLayoutParams);
                }
                break;

            case 12:
            case 13:
                // The thumbnail is added only when a local path is set. Unlike types 33, 27 and
                // 22, this case does not check whether the file exists before building it.
                if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                    Bitmap thumbnailBitmap = AppUtils.loadThumbnail(attachment.getLocalPath(), context);
                    imageView.setImageBitmap (thumbnailBitmap);
                    imageView.setOnClickListener (new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewImage", "From form fragment", getClass().getSimpleName());
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            File file = new File (attachment.getLocalPath());
                            Uri imageUri;
                            if (android.os.Build.VERSION.SDK_INT >= 24) {
                                // The authority must match a provider declared in the manifest,
                                // and the file must lie under one of that provider's configured
                                // paths. Otherwise getUriForFile throws IllegalArgumentException.
                                imageUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                // Without these grants, the receiving viewer cannot open the
                                // content URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                imageUri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(imageUri, attachment.getMimeType());
                            EffortFormFragment.this.startActivity(intent);
                        }
                    });
                    parent.addView (imageView, fullWeightLayoutParams);
                }
                String buttonText = attachment.getActionText (context);
                // The retry button appears only when the action text is not "Tap to view" and the
                // attachment carries an error. Both conditions must hold.
                if (!"Tap to view".equals (buttonText)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        // Removing the default background drawable makes the button render as flat
                        // text.
                        button.setBackgroundResource (0);
                        button.setText (buttonText);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                // Rechecked on click because the error may already have been
                                // cleared by an earlier tap.
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    // This flips the request flag, treating null as false: null
                                    // gives true, false gives true, and true gives false.
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    // The cleared error and new flag are persisted before the
                                    // transfer starts, so the transfer sees the updated
                                    // attachment.
                                    formFileDao.saveFormFile (attachment);
                                    startFileTransfer();
                                    // Among the media cases, only this one records the retried
                                    // attachment by id. If an entry already exists for the id, it
                                    // is kept and not replaced.
                                    if (!attachmentsById.containsKey (attachment.getId ())) {
                                        attachmentsById.put (attachment.getId (), attachment);
                                    }
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 33:
                // The view button is added only when the path is set and the file is present on
                // disk. The retry button below is decided separately, so both, one or neither may
                // appear.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.fileExists(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.view));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The path is checked again at click time because the attachment can
                            // change after the button was built.
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File (attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView(button, fullWeightLayoutParams);
                }
                String linkLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (linkLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (linkLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    formFileDao.saveFormFile (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 27:
                // Same pattern as type 33, but with a play video label and a tracked click.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.fileExists(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.play_video_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "videoPlay", "From form fragment", getClass().getSimpleName());
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView (button, fullWeightLayoutParams);
                }
                String videoLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (videoLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (videoLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    formFileDao.saveFormFile (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 22:
                // Same pattern as type 33, but with a play audio label and a tracked click.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.fileExists(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.play_audio_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "audioPlay", "From form fragment", getClass().getSimpleName());
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView (button, fullWeightLayoutParams);
                }
                String audioLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (audioLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (audioLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    formFileDao.saveFormFile (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 28:
                // Type 28 shows the value in the label colour. It binds no link and sets no view
                // mode.
                TextView labelView = new TextView(context);
                labelView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                labelView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                labelView.setText(value);
                parent.addView(labelView, fullWeightLayoutParams);
                break;

            case 29:
                TextView headerView = new TextView(context);
                headerView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                headerView.setTextColor(Color.BLACK);
                headerView.setTypeface(Typeface.DEFAULT_BOLD);
                // This cast requires the hosting context to be a ThemedActivity. Any other context
                // throws ClassCastException.
                headerView.setBackgroundColor(((ThemedActivity) context).getPrimaryColor ());
                headerView.setText(pendingViewField.getLabel());
                // Section headers use their own layout params instead of fullWeightLayoutParams.
                parent.addView(headerView, buildWeightedParams());
                break;

            case 30:
                String accountLocalValue = pendingViewField.getLocalValue();
                if (!TextUtils.isEmpty(accountLocalValue)) {
                    // Same id list format as type 17, here resolved to customer names. The same
                    // NumberFormatException rule applies to empty or non-numeric pieces.
                    String[] accountValues = accountLocalValue.split(",");
                    String[] tempAccountValues = new String[accountValues.length];
                    for(int iii = 0; iii < accountValues.length; iii++) {
                        // Values are comma separated ids; drop the surrounding spaces
                        accountValues[iii] = accountValues[iii].trim();
                        tempAccountValues[iii] = customerStore.getCustomerNameById (Long.parseLong (accountValues[iii]));
                        TextView accountsValueView = new TextView(context);
                        accountsValueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        accountsValueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                        accountsValueView.setText(tempAccountValues[iii]);
                        accountsValueView.setTag(accountValues[iii]);
                        String mapFieldBackgroundColor = pendingViewField.getBackgroundColor ();
                        // View mode is reassigned for every account, so it ends up pointing at the
                        // last account's view.
                        pendingViewField.setViewMode (accountsValueView);
                        View mapFieldViewMode = pendingViewField.getViewMode ();
                        if (mapFieldBackgroundColor != null) {
                            accountsValueView.setBackgroundColor(Color.parseColor("#" + mapFieldBackgroundColor));
                            mapFieldViewMode.setBackgroundColor(Color.parseColor("#" + mapFieldBackgroundColor));
                        }
                        bindFieldLink(context, pendingViewField, label, accountsValueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            accountsValueView.setTextIsSelectable(true);
                        }
                        // Accounts are added directly to parent, one row each, with no wrapping
                        // container as in type 17.
                        parent.addView(accountsValueView, fullWeightLayoutParams);
                    }
                } else {
                    TextView noDataView = new TextView(context);
                    noDataView.setText("No Data");
                    noDataView.setTextSize(16);
                    parent.addView(noDataView, fullWeightLayoutParams);
                }
                break;

            default:
                TextView valueView = new TextView(context);
                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String backgroundColor = pendingViewField.getBackgroundColor ();
                pendingViewField.setViewMode (valueView);
                View valueViewMode = pendingViewField.getViewMode ();
                if (backgroundColor != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    valueViewMode.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                bindFieldLink(context, pendingViewField, label, valueView);
                // For type 19, a non-empty value is parsed by DateUtils2 and reformatted with the
                // app's date-time format before display.
                if (pendingViewField.getType() == 19) {
                    if (!TextUtils.isEmpty(value)) {
                        Date date = DateUtils2.parseDate(value);
                        value = (AppUtils.getDateTimeFormat(context.getApplicationContext())).format(date);
                        valueView.setText(value);
                    } else {
                        // Empty values in the default case show a grey "No Data" in 16sp instead
                        // of an empty row.
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    }
                } else {
                    if (!TextUtils.isEmpty(value)) {
                        valueView.setText(value);
                    } else {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    }
                }
                // The background is applied again after the text and colour changes above, so the
                // field colour is what remains.
                if (backgroundColor != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    valueViewMode.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                parent.addView(valueView, fullWeightLayoutParams);
                break;
        }
        // Runs for every type, including the "No Data" and no-attachment paths.
        AppUtils.addFieldExtras(context, pendingViewField, parent);
    }


    /**
     * Sets the field's label from the config. It queues the field in pendingFields only when it
     * has a non-zero visibility order for the current employee. The returned Long is unboxed, so
     * it must not be null.
     */
    public void addOrdered(ViewField viewField, CustomerFieldConfig2 formField) {
        Long startTime = visibilityConfigRepository.getVisibilityOrderByField(formField.getCustomerFieldId(), currentEmployeeId);
        viewField.setLabel (formField.getFieldLabel());
        // A zero order keeps the field out of pendingFields. Any other value becomes its sort
        // timestamp.
        if(startTime != 0) {
            viewField.setValueTimestamp (startTime);
            pendingFields.add (viewField);
            // The list is re-sorted after every insert, so it stays in ascending order. For
            // example, adding orders 5 then 2 gives [2, 5]. Collections.sort is stable, so equal
            // orders keep their insertion order.
            Collections.sort (pendingFields, new EffortStartComparator());
        }
        // This check is separate from the order check above. When the employee has no visible
        // configs, the field goes into changedFields whether or not it was also queued in
        // pendingFields.
        if (!visibilityConfigRepository.hasVisibleConfigs (currentEmployeeId)) {
            changedFields.add (viewField);
        }

    }

    /**
     * For type 15 fields the formula has the form "<key>_<selector>". For example, "A_B" reads the
     * employee row id stored under "A" and the column with selector "B" on that employee's form.
     * The formula must contain an underscore, or index 1 of the split is out of range.
     */
    public void fillMappedValue(ViewField field, HashMap<String, Object> customEntityHashMap) {
        if (field.getType() == 15
                && !customEntityHashMap.containsKey(field.getFormula())&&!TextUtils.isEmpty(field.getFormula())) {
            Long empId;
            Object referenceField = customEntityHashMap.get(field.getFormula().split("_")[0]);
            // The referenced map value must be the decimal text of an employee row id. Other text
            // throws NumberFormatException.
            if (customEntityHashMap.containsKey(field.getFormula().split("_")[0]) && referenceField != null) {
                Employee refEmp = employeeStore.getEmployeeByRowId(Long.parseLong(referenceField.toString()));
                String empIdGids = EmployeeGroupStore
                        .getInstance(context).getEmployeeIds(field.getEmpGroupIdsForWorkFields());
                Long entityId = refEmp.getLocalFormId();
                // A null or 0 local form id means the employee has no linked form, and nothing is
                // mapped.
                if (entityId != null && entityId != 0L) {
                    Long formSpecId= effortStore.getFormSpecIdForLocal(entityId);
                    if(formSpecId!=null) {
                        String columnKey = field.getFormula().split("_")[1];
                        FieldSpec col = formFieldSpecStore
                                .findEditableBySelector(formSpecId, columnKey);
                        if (col != null) {
                            FieldValue value = formFieldsDao
                                    .getFieldForFormBySpecDefault(entityId, col.getFieldSpecId());
                            if (value != null && value.getValue() != null) {
                                empId = Long.parseLong(value.getValue());
                                Employee employee = employeeStore
                                        .getEmployeeByRowId(empId);
                                // The value is stored under the full formula only when the
                                // employee's id text occurs in the group's employee-id string.
                                // Otherwise the map is left unchanged.
                                if (empIdGids.contains(employee.getEmpId().toString()))
                                    customEntityHashMap.put(field.getFormula(), value.getValue());
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Called when the form is opened from a custom entity. dataLoaded and fromCustomEntity are set
     * before any id check, so they stay set even when id is null and nothing is loaded.
     */
    @Override
    public void recordLocation(Long id, Long localId,boolean editMode,Long fromLocalId) {
        this.editMode = editMode;
        this.fromLocalId=fromLocalId;
        this.fromCustomEntity=true;
        dataLoaded=true;
        if (id != null) {
            this.recordId = id;
            this.localFormId = localId;
            // Outside edit mode with a parent record, the parent's form spec id replaces the id. A
            // result of 0 keeps the caller's id.
            if (this.localFormId != 0L && !this.editMode) {
                long parentLocalId = effortStore.getFormSpecIdForLocal(this.localFormId);
                this.recordId = parentLocalId == 0 ? id : parentLocalId;
            }
            if (this.editMode) {
                Long effortId = formIdMapper.findLatestVersionId(this.recordId);
                if (effortId != null)
                    this.recordId = effortId;
            }
            showDialog(this.context.getString(R.string.loading));
            LoadDataTask loadDataTask = new LoadDataTask();
            try {
                // get() blocks the calling thread until the load finishes. Interruption and task
                // failure are both swallowed, so the caller cannot tell a failed load from a good
                // one.
                loadDataTask.execute().get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
        }
    }

    /**
     * Arguments reach recordStatus by position: specId becomes the record id, edit
     * becomes editMode, editable sets dataLoaded and editable, and approved is passed on.
     * The last argument is always false.
     */
    @Override
    public void recordDetails(Long specId, Long localId, boolean editable,boolean approved,final Long customerLocalId, final Long visitForLocalId, boolean edit) {
        this.currentEmployeeId=customerLocalId;
        this.visitCustomerId=visitForLocalId;
        recordStatus(specId,localId,edit,editable,approved,false);
    }

    /**
     * Forwards with createNew always false.
     */
    @Override
    public void recordFlags(Long specId, Long localId, boolean edit, boolean editable, boolean approved) {
        recordStatus(specId, localId, edit, editable,approved,false);
    }

    @Override
    public void recordTimed(Long specId, Long localId, boolean edit, boolean loaded, boolean editable, long currentFormLocalId, Long dependentId) {
        loadForm(specId, localId, edit, loaded, editable, currentFormLocalId, dependentId);
    }

    /**
     * The check-in id is stored before loading so it is available while the form loads.
     */
    @Override
    public void recordTimedRange(Long specId, Long localId, boolean edit, boolean loaded, boolean editable, long currentFormLocalId, Long dependentId, long customerCheckInId) {
        this.currentStart=customerCheckInId;
        loadForm(specId, localId, edit, loaded, editable, currentFormLocalId, dependentId);
    }

    /**
     * editable drives both dataLoaded and editable. approved is stored for later rendering
     * decisions.
     */
    @Override
    public void recordStatus(Long specId, Long localId, boolean edit, boolean editable, boolean approved, boolean createNew) {
        this.editMode = edit;
        this.approved = approved;
        this.dataLoaded = editable;
        this.editable = editable;
        if (specId != null) {
            this.recordId = specId;
            this.localFormId = localId;
            // parentId is taken from the caller's id before recordId is redirected to the parent's
            // form spec, so it tracks the latest version of the original record.
            this.parentId = formIdMapper.findLatestVersionId(this.recordId);
            if (this.localFormId != 0L && !this.editMode) {
                long parentLocalId = effortStore.getFormSpecIdForLocal(this.localFormId);
                this.recordId = parentLocalId == 0 ? this.recordId : parentLocalId;
            }
            Long effortId = formIdMapper.findLatestVersionId(this.recordId);
            // Here the latest version replaces the record id only when it is positive. The
            // custom-entity path above accepts any non-null id.
            if (effortId != null && effortId > 0L)
                this.recordId = effortId;
            showDialog(this.context.getString(R.string.loading));
            LoadDataTask loadDataTask = new LoadDataTask(createNew);
            try {
                loadDataTask.execute().get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
        }
    }

    /**
     * The loading indicator is hidden first so the warning is not covered by it. Continue with
     * param 1 confirms the save with result. Param 3 saves through CustomEntityActivity, so the
     * context must be that activity. Any other param only dismisses.
     */
    public void showWarning(StringBuilder missingFields, final int result, final int param,boolean isSaveWarning) {
        hideProgressDialog();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Warning !")
                .setMessage(missingFields)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (param == 1)
                            confirmSave(result);
                        else if (param == 3)
                            ((CustomEntityActivity) context).save();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Touching outside the dialog cannot dismiss it, so the user must choose Continue or
        // cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Copies the background colour of each dependent field's target field onto the dependent
     * field. allFields selects the edit views (getView), and false selects the read-only views
     * (getViewMode). Because the target view carries over between iterations, a field whose target
     * is not found takes the colour of the previous target found.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void syncBackgroundColors(boolean allFields) {
        // keeps the last found parent view when a field's parent is missing
        View value = null;
        for (ViewField field : fields) {
            if (field.isFormFieldsColorDependsOnOtherFields()) {

                ViewField parentField = findFieldByTag(colorDependencyDao.getTargetFieldExpression(field.getFieldSpecId()));
                View viewItem;

                if (allFields) {
                    viewItem = field.getView();
                    value = parentField == null ? value : parentField.getView();
                } else {
                    viewItem = field.getViewMode();
                    value = parentField == null ? value : parentField.getViewMode();
                }

                if (value != null) {
                    Drawable background = value.getBackground();
                    // Only ColorDrawable backgrounds have a readable colour, and getColor needs
                    // API 11, which is why the method carries TargetApi HONEYCOMB.
                    if (background instanceof ColorDrawable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        int color = ((ColorDrawable) background).getColor();
                        if (viewItem != null)
                            viewItem.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * Builds or refreshes the field views in formLinearLayout. recheckRequired reuses each field's
     * existing layout and only rebinds values. ruleChanged clears the layout and, in edit mode,
     * recomputes formula values first. dirty stays true for the whole pass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderForm(boolean recheckRequired, boolean ruleChanged,RefreshSource source) {
        dirty=true;
        spinnerCount=0;
        rowIndex=0;
        // Both lists are rebuilt on every pass, so entries from an earlier render never carry
        // over.
        pendingFields.clear();
        changedFields.clear();
        if(editMode) {
            if(ruleChanged) {
                for (ViewField field : fields) {
                    if (field.getVisibleForCreation())
                        updateFormulaValues(field);
                }
            }
            resetState();
            if (editMode) {
                if(allowEditing||editable||fromCustomEntity)
                    refreshButton.setVisibility(View.VISIBLE);
            } else {
                refreshButton.setVisibility(View.GONE);
            }
        }
        LinearLayout parentLayout = (LinearLayout) rootView
                .findViewById(R.id.formLinearLayout);
        if(ruleChanged)
            parentLayout.removeAllViews();
        // Fields are laid out directly only when visitCustomerId is set and either no employee id is
        // given or that id has no visible configs.
        if(visitCustomerId!=0&&(currentEmployeeId==0||(currentEmployeeId!=0&&!visibilityConfigRepository.hasVisibleConfigs(currentEmployeeId))))
            renderFields(parentLayout);
        for (final ViewField field : fields) {
           if(field.isVisible()) {
               // An editable flag of 0 forces the field enabled. A null or non-zero visible flag
               // lets the field render.
               if (field.getEditable()!=null&&field.getEditable() == 0)
                   field.setItEnabledByCriteria(true);
               if (field.getVisible() == null || field.getVisible() != 0) {
                   String fieldValue = null;
                   boolean sectionField = false;
                   if (field instanceof SectionViewField) {
                       sectionField = true;
                   } else {
                       fieldValue = formatFieldValue(field);
                   }
                   if (editMode) {
                       // In edit mode, fields hidden at creation are skipped while the form is a
                       // draft or temporary, or either flag is null. They are still marked visible
                       // by criteria.
                       if(!field.getVisibleForCreation()){
                           Form form=effortStore.getFormForLocalId(localFormId);
                           if(form.getDraft()==null||(form.getDraft()||form.getTemporary()==null||form.getTemporary())){
                               field.setItVisibleByCriteria(true);
                               continue;
                           }
                       }
                       if (!sectionField) {
                           // The first criterion that yields a colour wins. If none matches, the
                           // background is cleared to 0 (transparent). Codes come without the
                           // leading '#', so "FF0000" is parsed as "#FF0000".
                           if (field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getRemoteValue())) {
                               String color = null;
                               for (FieldOption myCriteria : field.getFormFieldsColorDependencyCriterias()){
                                   color = AppUtils.resolveColorCode(field, myCriteria, fields, true, appContext);
                                   View view = field.getView();
                                   if (view != null && color != null) {
                                       view.setBackgroundColor(Color.parseColor('#' + color));
                                   } else if (view != null && color == null) {
                                       view.setBackgroundColor(0);
                                   }
                                   if (color != null)
                                       break;
                               }
                               field.setBackgroundColor(color);
                           }

                           List<FieldRule> rules;
                           if (field.isVisibilityDependsOnOtherFields()) {
                               rules = field.getVisibilityCriterias();
                           } else {
                               rules = null;
                           }

                           LinearLayout layoutView;
                           // A recheck reuses the layout already attached to the parent. A first
                           // build makes a fresh vertical layout.
                           if (recheckRequired) {
                               layoutView = (LinearLayout) field.getLayout();
                           } else {
                               layoutView = new LinearLayout(context);
                               layoutView.setOrientation(LinearLayout.VERTICAL);
                           }
                           field.setLayout(layoutView);

                           // On a first build (recheckRequired false) every visible field is
                           // processed. On a recheck only fields whose state can change are
                           // revisited: those with a required override, visibility or form-filter
                           // dependencies, remote field 1, type 14 with filtering, and types 12,
                           // 22, 27, 25, 13, 33 or 17 when they are the active field. Types 7, 15,
                           // 30 and 32 are revisited on every pass.
                           if (!recheckRequired || (((field.getComputed()==null?false:field.getComputed())) || field.isVisibilityDependsOnOtherFields() || field.isFormFilteringDependsOnOtherFields() || field.getRemoteField() != null && field.getRemoteField() == 1 || field.getType() == 14 && field.isFilteringDependsOnOtherFields() || ((field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 25 || field.getType() == 13 || field.getType() == 33 || field.getType() == 17) && activeField != null && activeField.equals(field))) || (field.getType() == 7 || field.getType() == 15 || field.getType() == 30 || field.getType() == 32)) {
                               int fieldStatus;
                               if (field.isVisibilityDependsOnOtherFields()&&rules != null && !rules.isEmpty()) {
                                   // OR rules start from false, AND rules from true
                                   boolean labelStatus;
                                   if (rules.get(0).getOperator() == 0) {
                                       labelStatus = false;
                                   } else {
                                       labelStatus = true;
                                   }

                                   for (FieldRule rule : rules) {
                                       ViewField parentField = findFieldByTag(rule.getTargetIdentifier());
                                       String boundKey = null;
                                       // This target identifier takes its value from the customer
                                       // type id of the hosting CustomerActivity, so the context
                                       // must be that activity whenever such a rule exists.
                                       if(rule.getTargetIdentifier().equals("SDCF23")){
                                           Customer customerObj = ((CustomerActivity) context).getCurrentCustomer();
                                           if (customerObj != null) {
                                               Long customerId = customerObj.getTypeId();
                                               if (customerId != null) {
                                                   boundKey = String.valueOf(customerId.intValue());
                                               }
                                           }
                                       }
                                       // A rule is skipped when its target field is absent and no
                                       // bound key was found, or when it is a required rule whose
                                       // target is hidden by criteria. Only a rule of type 21 with
                                       // no bound key forces the result to false instead of being
                                       // skipped.
                                       if ((parentField == null && (TextUtils.isEmpty(boundKey)))||(rule.isRequiredRule()&&!parentField.isItVisibleByCriteria())) {
                                           if (!TextUtils.isEmpty(boundKey) || rule.getRuleType() != 21)
                                               continue;
                                           labelStatus = false;
                                           continue;
                                       }
                                       boolean matched=AppUtils.evaluateRule(parentField,rule,boundKey);
                                       if (rule.getOperator() == 0) {
                                           if (labelStatus || matched) {
                                               labelStatus = true;
                                           } else {
                                               labelStatus = false;
                                           }
                                       } else {
                                           if ((labelStatus) && (matched)) {
                                               labelStatus = true;
                                           } else {
                                               labelStatus = false;
                                           }
                                       }
                                   }

                                   // A true result applies the first rule's action type, and a
                                   // false result leaves status 0 (visible and enabled). Status 1
                                   // clears and hides the field, status 2 disables it, and action
                                   // type 3 makes required follow the result.
                                   if (labelStatus) {
                                       fieldStatus = rules.get(0).getActionType();
                                   } else {
                                       fieldStatus = 0;
                                   }
                                   int checkType = 0;
                                   if (rules != null && rules.size() > 0 && rules.get(0).getActionType() != null)
                                       checkType = rules.get(0).getActionType();
                                   if (fieldStatus == 1) {
                                       // Both values and all attachment metadata are cleared, so a
                                       // field hidden by a rule keeps no value or file.
                                       field.setRemoteValue((String) null);
                                       field.setLocalValue((String) null);
                                       MediaAttachment attachment = field.getFile();
                                       if (attachment != null) {
                                           attachment.setFilePath((String) null);
                                           attachment.setMimeType((String) null);
                                           attachment.setMediaId((Long) null);
                                           attachment.setDescription(null);
                                       }
                                       // An empty value makes the bind call below show nothing for
                                       // the hidden field.
                                       fieldValue = "";
                                       field.setLocalValue((String) null);
                                       field.setRemoteValue((String) null);
                                       layoutView.setVisibility(View.GONE);
                                       field.setItVisibleByCriteria(false);
                                   } else {
                                       layoutView.setVisibility(View.VISIBLE);
                                       field.setItVisibleByCriteria(true);
                                   }
                                   if (fieldStatus == 2) {
                                       field.setItEnabledByCriteria(false);
                                   } else {
                                       field.setItEnabledByCriteria(true);
                                   }
                                   if (checkType == 3)
                                       field.setRequired(labelStatus);

                               } else {
                                   // Without rules, the field is always visible and enabled with
                                   // status 0.
                                   field.setItVisibleByCriteria(true);
                                   field.setItEnabledByCriteria(true);
                                   layoutView.setVisibility(View.VISIBLE);
                                   fieldStatus = 0;
                               }
                               field.setFieldVisibility(fieldStatus);

                               if (!recheckRequired) {
                                   if (field.getType() != 10
                                           && field.getType() != 9 && field.getType() != 1 && field.getType() != 2 && field.getType() != 16 && field.getType() != 8 && field.getType() != 18 && field.getType() != 28 && field.getType() != 29) {
                                       createLabelView(context, field, layoutView, true);
                                   }
                               } else {
                                   // On a recheck only the label text is refreshed. An asterisk
                                   // marks required fields without an override. For example, a
                                   // required "Name" becomes "<b>Name*</b>".
                                   if (field.getLabelView() != null && field.getType() != 29) {
                                       boolean requiredOverride=false;
                                       if(field.getComputed()!=null)
                                           requiredOverride = field.getComputed();
                                       if (field.getLabelView() instanceof TextView)
                                           ((TextView) field.getLabelView()).setText(Html.fromHtml("<b>"+field.getLabel() + (field.getRequired() && !requiredOverride ? "*" : "")+"</b>"));
                                       else if (field.getLabelView() instanceof TextInputLayout)
                                           ((TextInputLayout) field.getLabelView()).setHint(Html.fromHtml("<b>"+field.getLabel() + (field.getRequired() && !requiredOverride ? "*" : "")+"</b>"));
                                   }
                               }
                               // Controls are created only on the first build. The bind call runs
                               // on every pass, so values and enabled state follow the current
                               // status.
                               switch (field.getType()) {
                                   case 3:
                                       if (!recheckRequired)
                                           addDatePickerButton(field, layoutView);
                                       updateDatePickButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 4:
                                       if (!recheckRequired)
                                           addYesNoSpinner(field, layoutView);
                                       updateYesNoSpinner(field, fieldStatus, fieldValue, false);
                                       break;
                                   case 5:
                                       if (!recheckRequired)
                                           addValueSpinner(field, layoutView);
                                       updateValueSpinner(field, fieldStatus, fieldValue, 1);
                                       break;
                                   case 6:
                                       if (!recheckRequired)
                                           addMultiChoiceButton(field, layoutView, 1);
                                       bindPickListButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 7:
                                       if (!recheckRequired)
                                           addCustomerPickButton(field, layoutView);
                                       updateCustomerButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 11:
                                       if (!recheckRequired)
                                           addTimePickerButton(field, layoutView);
                                       bindPickerButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 12:
                                       if (!recheckRequired)
                                           addImageControls(field, layoutView);
                                       updateImageControls(field, fieldStatus);
                                       break;
                                   case 13:
                                       if (!recheckRequired)
                                           addSignatureControls(field, layoutView);
                                       updateSignatureControls(field, fieldStatus);
                                       break;
                                   case 14:
                                       if (!recheckRequired)
                                           addEntityPickButton(field, layoutView, 1, dependentFieldId);
                                       updateEntityButton(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 15:
                                       if (!recheckRequired)
                                           addEmployeePickButton(field, layoutView);
                                       updateEmployeeButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 17:
                                       if (!recheckRequired)
                                           addPickerButton(field, layoutView, 1, dependentFieldId);
                                       populateTagList(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 18:
                                       if (!recheckRequired)
                                           addLocationPicker(field, layoutView);
                                       updateLocationField(field, fieldStatus, fieldValue, false);
                                       break;
                                   case 19:
                                       if (!recheckRequired)
                                           addDateTimeButtons(field, layoutView);
                                       bindDateTimeButtons(field, fieldStatus, fieldValue);
                                       break;
                                   case 20:
                                       if (!recheckRequired)
                                           addCountrySpinner(field, layoutView);
                                       updateCountrySpinner(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 22:
                                       if (!recheckRequired)
                                           addAudioControls(field, layoutView);
                                       updateAudioControls(field, fieldStatus);
                                       break;
                                   case 24:
                                       if (!recheckRequired)
                                           addCustomerTypeSpinner(field, layoutView);
                                       updateCustomerTypeSpinner(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 25:
                                       if (!recheckRequired)
                                           addFormPickButton(field, layoutView);
                                       updatePickFormButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 27:
                                       if (!recheckRequired)
                                           addVideoControls(field, layoutView);
                                       updateVideoControls(field, fieldStatus);
                                       break;
                                   case 28:
                                       // Type 28 is never required and gets no controls, but its
                                       // empty layout is still attached below.
                                       field.setRequired(Boolean.valueOf(false));
                                       break;
                                   case 29:
                                       if (!recheckRequired)
                                           addLabel(field, layoutView);
                                       break;
                                   case 30:
                                       if (!recheckRequired)
                                           addCustomerPicker(field, layoutView, 1, dependentFieldId);
                                       refreshEntityList(field, fieldStatus, fieldValue, 1, dependentFieldId);
                                       break;
                                   case 31:
                                       if (!recheckRequired)
                                           addTerritorySpinner(field, layoutView);
                                       updateTerritorySpinner(field, fieldStatus, fieldValue, 1, false);
                                       break;
                                   case 32:
                                       if (!recheckRequired)
                                           addCustomEntityButton(field, layoutView);
                                       updatePickButton(field, fieldStatus, fieldValue);
                                       break;
                                   case 33:
                                       if (!recheckRequired)
                                           addDocumentControls(field, layoutView);
                                       bindEditControls(field, fieldStatus);
                                       break;
                                   default:
                                       if (!recheckRequired)
                                           addFieldView(field, layoutView);
                                       bindTextField(field, fieldStatus, fieldValue);
                                       break;
                               }
                               // Decoration and attaching happen once. A recheck works on the
                               // layout already in the parent.
                               if (!recheckRequired)
                                   AppUtils.addFieldExtras(context.getApplicationContext(), field, layoutView);
                               if (!recheckRequired)
                                   parentLayout.addView(layoutView);
                               // The colour is applied again after the controls are built, so it
                               // lands on the views created in this pass.
                               if (!recheckRequired && field.isFormFieldsColorDependsOnOwnFields() && !TextUtils.isEmpty(field.getRemoteValue())) {
                                   String color = null;
                                   for (FieldOption myCriteria : field.getFormFieldsColorDependencyCriterias()){
                                       color = AppUtils.resolveColorCode(field, myCriteria, fields, true, appContext);
                                       View view = field.getView();
                                       if (view != null && color != null) {
                                           view.setBackgroundColor(Color.parseColor('#' + color));
                                       } else if (view != null && color == null) {
                                           view.setBackgroundColor(0);
                                       }
                                       if (color != null)
                                           break;
                                   }
                                   field.setBackgroundColor(color);
                               }
                           }
                       }
                   } else {
                       // Read-only mode. Media fields are skipped when there is no stored file
                       // name and the media id is null or -1. Other fields are skipped when their
                       // value is empty, except type 29.
                       MediaAttachment attachment = null;
                       updatePendingStatus(field);
                       if (!sectionField) {
                           if (field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 13 || field.getType() == 33) {
                               attachment = formFileDao.getFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());
                               if (attachment == null || (TextUtils.isEmpty(attachment.getFileName()) && (attachment.getMediaId() == null || attachment.getMediaId() == -1)))
                                   continue;
                           } else if (TextUtils.isEmpty(fieldValue) && field.getType() != 29) {
                               continue;
                           }
                           // When the employee id has visible configs, fields are queued instead
                           // of added, and the loop below adds them after loadFormFields.
                           if(currentEmployeeId!=0&&visibilityConfigRepository.hasVisibleConfigs(currentEmployeeId)){
                               addToSortedList(field);
                           }else{
                               addFieldView(field,parentLayout,attachment, fieldValue);
                           }
                       }
                   }
                   // This continue bypasses the call below, so setItVisibleByCriteria(true) at the
                   // bottom of the loop runs only for invisible fields and for fields whose error
                   // view is 0.
                   continue;
               }
           }
           field.setItVisibleByCriteria(true);
        }
        // The attachment is reset after each queued field, so a media file is never passed on to
        // the next non-media field.
        MediaAttachment attachment=null;
        if(currentEmployeeId!=0){
            loadFormFields();
            for(ViewField field:pendingFields){
                String fieldValue=null;
                if (!(field instanceof SectionViewField))
                    fieldValue = formatFieldValue(field);
                if (field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 13 || field.getType() == 33) {
                    attachment = formFileDao.getFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());
                    if (attachment == null || (TextUtils.isEmpty(attachment.getFileName()) && (attachment.getMediaId() == null || attachment.getMediaId() == -1))) {
                    } else {
                        addFieldView(field, parentLayout, attachment, fieldValue);
                    }
                } else
                    addFieldView(field, parentLayout, attachment, fieldValue);
                attachment=null;
            }
        }
        // Cleared only after every view is bound. Code that checks dirty sees true while the form
        // is mid-render.
        dirty=false;
        if(editMode) {
            resetState();
            // The footer handler reruns for the last field only when it is not yet ready to
            // submit.
            if(footerView!=null&&lastField!=null&&lastField.getSelector()!=null) {
                if(!isReadyToSubmit(lastField))
                onFieldFocused(footerView, lastField);
            }
        }
        pendingWorkField = (TextView) ((Activity)context)
                .findViewById(R.id.pendingWorkField);
        pendingSyncView = (TextView) ((Activity)context)
                .findViewById(R.id.pendingWorkSync);
        // In read-only mode, for a dirty record with the sync banner showing, the banner is
        // replaced by a waiting message when there is no location of purpose 4 or that location is
        // not finalized.
        if(pendingSyncView!=null&&pendingSyncView.getVisibility()==View.VISIBLE&&!editMode&&(effortStore.isDirty(localFormId))){
            in.dorsanex.effortplus.model.CheckInLocation location=locationsDao.getLatestLocationForPurpose(4,localFormId);
            if(location==null||(location!=null&&location.isFinalized()!=null&&!location.isFinalized())){
                if(pendingSyncView.getVisibility()==View.VISIBLE){
                    pendingSyncView.setVisibility(View.GONE);
                    pendingWorkField.setVisibility(View.VISIBLE);
                    pendingWorkField.setText("");
                    pendingWorkField.setText(".Waiting for the location to be captured");}
            }
        }
        // Read-only views are synced only outside edit mode. The edit views are always synced.
        if(!editMode)
            syncBackgroundColors(false);
        syncBackgroundColors(true);
    }

	public void confirmSave(int requestCode)
	{
		// The key check runs only in edit mode, for parent-linked forms, and only when
		// effortByLocalId holds entries.
		if (editMode && hasParentLink && !effortByLocalId.isEmpty())
		{
			// Linked forms must still carry a valid key before saving
			String newKey = buildFormValueKey();
			// An invalid key aborts the save entirely; no overlap check or save follows.
			if (!checkUniqueKey(newKey))
			{
				return;
			}
			else
			{
				if (context instanceof WorkActivity)
				{
					WorkActivity roActvity = (WorkActivity)context;
					if (roActvity != null)
					{
						roActvity.setUniqueKey(newKey);
					}
				}
			}

		}

		ViewField fieldStart = findFieldById(EffortProvider.WorksColumns.START_FIELD_ID);
		ViewField fieldEnd = findFieldById(EffortProvider.WorksColumns.END_FIELD_ID);
		ViewField effortType = findFieldById(EffortProvider.WorksColumns.TYPE_FIELD_ID);

		if (((fieldStart != null && fieldStart.isVisible()) ||
				(fieldEnd != null && fieldEnd.isVisible())) && effortType != null && effortType.getRemoteValue() != null)
		{

			// The type value must be numeric; Long.parseLong throws NumberFormatException
			// otherwise.
			Long effortTypeId = Long.parseLong(effortType.getRemoteValue());
			Long employeeId = employeeStore.getEmpIdOfRowId(effortTypeId);

			int overLapCount = 0;

			if (fieldStart != null && fieldEnd != null)
			{
				// If only one of start or end is visible, its value stands in for both ends, so
				// the overlap query checks a single instant rather than a range.
				String fieldStartStr = fieldStart.isVisible() ? fieldStart.getRemoteValue() : fieldEnd.getRemoteValue();
				String fieldEndStr = fieldEnd.isVisible() ? fieldEnd.getRemoteValue() : fieldStart.getRemoteValue();
				overLapCount = linkedWorksDao.countOverlappingWorks(fieldStartStr, fieldEndStr, employeeId, dependentId);
			}

			String desFrom, desTo;
			Date fromDate = DateUtils2.parseDate(fieldStart != null && fieldStart.isVisible() ? fieldStart.getRemoteValue()
					: fieldEnd.getRemoteValue());
			// An end that is hidden, missing or empty falls back to the start value (the end's own
			// with no start field), so toDate equals fromDate in that case.
			Date toDate = DateUtils2.parseDate(fieldEnd != null && fieldEnd.isVisible() && !TextUtils.isEmpty(fieldEnd.getRemoteValue()) ? fieldEnd.getRemoteValue()
					: fieldStart != null ? fieldStart.getRemoteValue() : fieldEnd.getRemoteValue());

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			desFrom = fromDate != null ? format.format(fromDate)
					: null;
			desTo = toDate != null ? format.format(toDate) : null;
			if (context instanceof WorkActivity)
			{
				final WorkActivity workActivity = (WorkActivity) context;
				if (overLapCount > 0)
				{
					// With one end unformatted, the message names a single time; with both present
					// it names a range.
					String lastPart = TextUtils.isEmpty(desFrom) ? " at " + desTo
							: (TextUtils.isEmpty(desTo) ? " at " + desFrom
							: " between " + desFrom + " and " + desTo);
					// Saving is deferred to the Continue button; Modify only dismisses and leaves
					// the form open for editing.
					AlertDialog dialog = new AlertDialog.Builder(context)
							.setTitle("Warning !")
							.setMessage(
									"You have " + overLapCount
											+ " overlapping works " + lastPart
											+ ".")
							.setPositiveButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (workActivity != null)
											{
												workActivity.save(requestCode, currentKey);
											}
										}
									})
							.setNegativeButton("Modify",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create();
					// Touching outside cannot close the warning, so the user must pick Continue or
					// Modify.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				else
				{

					workActivity.save(requestCode, currentKey);

				}
			}
			// Every context other than FollowupWorkActivity stops here, after any WorkActivity
			// save or warning above.
			if (!(context instanceof FollowupWorkActivity)) {
				return;
			}
			final FollowupWorkActivity activity = (FollowupWorkActivity) context;
			if (overLapCount > 0) {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle("Warning !")
						.setMessage(
								"You have " + overLapCount
										+ " Scheduled works between " + desFrom + " to " + desTo+ " .")
						.setPositiveButton("Continue",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (activity != null) {
											activity.save();
										}
									}
								})
						.setNegativeButton("Modify",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}
			activity.save();

		}
		else
		{
			if (context instanceof WorkActivity)
			{

				WorkActivity workActivity = (WorkActivity) context;
				if (workActivity != null)
				{
					workActivity.save(requestCode, currentKey);
				}
			}
			if(context instanceof FollowupWorkActivity){

					FollowupWorkActivity activity = (FollowupWorkActivity) context;
					if (activity != null) {
						activity.save();
					} else {
						return;
					}
			}

		}


	}

	void updateImageControls(ViewField field, int formMode)
	{

		LinearLayout linearLayout = (LinearLayout) field.getView();
		MediaAttachment attachment = field.getFile();

		LinearLayout editLayout = (LinearLayout) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.edit_controls_layout);
		Button viewButton = (Button) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.view_button);
		Button deleteButton = (Button) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.delete_button);
		Button captureButton = (Button) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.capture_button);
		Button pickButton = (Button) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.pick_button);
		viewButton.setEnabled(true);

		// An attachment counts as present when it has either a local file path or a server media
		// id.
		if (attachment != null && (!TextUtils.isEmpty(attachment.getLocalPath()) || attachment.getMediaId() != null)) {
			editLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(attachment.getLocalPath()))
			{
				// A recorded path whose file no longer exists is cleared, and the button switches
				// to offering a download.
				if (!(new File(attachment.getLocalPath()).exists()))
				{
					attachment.setLocalPath((String) null);
					viewButton.setText(context.getResources().getString(in.dorsanex.effortaeoncredit.R.string.download_image));
				}
				else
					viewButton.setText(context.getResources().getString(in.dorsanex.effortaeoncredit.R.string.view_image_or_signature_form));
			}
			else if (TextUtils.isEmpty(attachment.getLocalPath()) && attachment.getMediaId()!= null)
			{
				viewButton.setText(context.getResources().getString(in.dorsanex.effortaeoncredit.R.string.download_image));
				if (attachment.getDownloading()!= null && attachment.getDownloading())
				{
					viewButton.setText(context.getResources().getString(in.dorsanex.effortaeoncredit.R.string.downloading_image));
				}
			}
			// Deleting is blocked when the field is not editable, its column is locked, or
			// formMode is 2.
			if ((field.getEditable()!= null && field.getEditable().intValue() == 0) || isLockedColumn(field) || formMode == 2)
				deleteButton.setEnabled(false);
			else
				deleteButton.setEnabled(true);
			editLayout.setVisibility(View.VISIBLE);

		}
		else
		{
			editLayout.setVisibility(View.GONE);
		}
		if ((field.getEditable()!= null && field.getEditable().intValue() == 0) || isLockedColumn(field) || formMode == 2)
		{
			captureButton.setEnabled(false);
			pickButton.setEnabled(false);

		}
		else
		{
			captureButton.setEnabled(true);
			pickButton.setEnabled(true);
			// && binds tighter than ||, so an explicit pickFromGallery of 1 always shows the
			// gallery button, an explicit 0 always hides it, and null or any other value defers to
			// the "pickFromGallary" setting, which defaults to true.
			if (((field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery().intValue() == 1) || (field.getMediaPickFromGallery() == null || field.getMediaPickFromGallery().intValue() != 0) && appSettings.getBoolean( "pickFromGallary", true))) {
				pickButton.setEnabled(true);
				pickButton.setVisibility(View.VISIBLE);
			} else {
				pickButton.setEnabled(false);
				pickButton.setVisibility(View.GONE);
			}
		}
		viewButton.setTextColor(field.getColor());
		deleteButton.setTextColor(field.getColor());
		captureButton.setTextColor(field.getColor());
		pickButton.setTextColor(field.getColor());
	}

	void updateCustomerButton(ViewField field, int formMode, String value)
	{

		Button pickButton = (Button) field.getView();
		CustomerFilterCondition linkTemplate = getLinkedTemplate(field);
		List<Long> customerList;
		if (linkTemplate != null && !TextUtils.isEmpty(linkTemplate.getValue()))
		{
			customerList = customerStore.getFilteredCustomerIds(Integer.parseInt(linkTemplate.getValue()), linkTemplate.getCondition().intValue());
		}
		else
		{
			customerList = customerStore.getFilteredCustomerIds(0, 0);
		}
		// Exactly one available customer is locked and selected automatically, unless the field's
		// column is locked.
		if (customerList!= null && customerList.size() == 1 && !isLockedColumn(field))
		{
			// Only one customer available: select it automatically
			customerStore.setLocked(customerList.get(0), true);
			field.setRemoteValue(customerList.get(0) + "");
			value = formatFieldValue(field);
		}

		List<String> filteredCustomerList = new ArrayList<String>();
		ArrayList<FilterCriteria> criteriasList = resolveFilterCriteria(field, 1, null);
		String query = effortStore.buildFieldQuery( criteriasList, null);
		filteredCustomerList = effortStore.queryStrings(query);

		if (criteriasList != null)
		{
			// The two size bounds together mean exactly one criteria match.
			if (filteredCustomerList!= null &&  filteredCustomerList.size() <= 1 && filteredCustomerList.size() >= 1)
			{
				if (filteredCustomerList != null && filteredCustomerList.size() == 1 && !TextUtils.isEmpty(filteredCustomerList.get(0)))
				{
					Long customerId = Long.parseLong(filteredCustomerList.get(0));
					// A matched id of 0 clears the field instead of selecting a customer.
					if (customerId == 0)
					{
						field.setRemoteValue(null);
						value = "";
					}
					else
					{
						Long localCustomerId = customerStore.getLocalIdByFormId(customerId);
						if (localCustomerId!= null && localCustomerId!= 0)
						{
							field.setRemoteValue(localCustomerId + "");
							value = formatFieldValue(field);
						}
					}
				}
			}
			else
			{
				// With no display value or no criteria matches, a stored customer that is absent
				// from the filtered list is cleared.
				if ((TextUtils.isEmpty(value) || filteredCustomerList.size() == 0) && !TextUtils.isEmpty(field.getRemoteValue()))
				{
					// The stored value must parse as a long; a non-numeric value throws.
					Long formCustomerId = Long.parseLong(field.getRemoteValue());
					Long localCustomerId = customerStore.getLocalFormId(formCustomerId);
					if (localCustomerId != null && localCustomerId > 0)
					{
						int postion = AppUtils.indexOf(filteredCustomerList, String.valueOf(localCustomerId));
						if (postion == -1)
						{
							value = "";
							field.setRemoteValue(null);
							field.setRemoteValue(null);
							pickButton.bringToFront();
						}
					}
				}
			}
		}

		pickButton.setText(TextUtils.isEmpty(value) ? "Pick a " + appSettings.getPlainText("label_customer_singular", "Customer").toLowerCase() : value);

		// The button is enabled only when the field is not disabled, editable, unlocked and
		// modifiable, and formMode is not 2.
		if (!(field.isReadOnly() != null ? field.isReadOnly() : false)
				&& !(field.getEditable() != null && field.getEditable() == 0)
				&& !isLockedColumn(field)
				&& formMode != 2
				&& !(field.getEditable() != null && field.getEditable() == 0))
		{
			pickButton.setEnabled(true);

		}
		else
		{
			pickButton.setEnabled(false);
		}
	}

	void populateTagList(ViewField field, int formMode, String value, int titleId, int viewId)
	{
		LinearLayout linearLayout = (LinearLayout) field.getView();
		// Clearing first lets repeated refreshes rebuild the tags without duplicating them.
		if (linearLayout != null)
			linearLayout.removeAllViews();
		String newArray = field.getRemoteValue();
		if (!TextUtils.isEmpty(newArray))
		{
			// The value is a bracketed, comma-separated id list; "[3, 7]" yields the ids "3" and
			// "7", each parsed with Long.parseLong.
			String str = newArray.replace("[", "").replace("]", "");
			str = str.trim();
			String[] valueArray = str.split(",");
			if (valueArray!= null && valueArray.length > 0)
			{
				for (int i = 0; i < valueArray.length; i++)
				{
					valueArray[i] = valueArray[i].trim();
					LinearLayout nestedLayout = new LinearLayout(context);
					nestedLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams tagLabelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					tagLabelParams.leftMargin = 0;
					tagLabelParams.rightMargin = 0;
					tagLabelParams.topMargin = 0;
					tagLabelParams.bottomMargin = 0;

					TextView tagName = new TextView(context);
					tagName.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					tagName.setPadding(0, 10, 0, 5);

					tagName.setText(choiceResolver.getListIdentifier(Long.parseLong(valueArray[i])));

					LinearLayout.LayoutParams tagCloseParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tagCloseParams.leftMargin = 6;
					tagCloseParams.rightMargin = 0;
					tagCloseParams.topMargin = 0;
					tagCloseParams.bottomMargin = 0;

					TextView tagClose = new TextView(context);
					tagClose.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					tagClose.setPadding(0, 10, 0, 5);

					tagClose.setText(" X ");
					// The tag id rides on the view itself, so the shared listener knows which item
					// was tapped.
					tagClose.setTag(in.dorsanex.effortaeoncredit.R.id.delete_list_item, valueArray[i]);
					tagClose.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v)
						{
							String tagId = (String)v.getTag(in.dorsanex.effortaeoncredit.R.id.delete_list_item);
							String currentValue = field.getRemoteValue();
							if (!TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(tagId))
							{
								String[] currentArray = currentValue.split(",");
								String newValue = AppUtils.removeItem(currentArray, tagId );
								field.setRemoteValue(newValue);
							}
							// Setting activeField before the refresh tells the refresh which field
							// changed.
							activeField = field;
							refreshLater(RefreshSource.FromNormal);
						}
					});
					if (
							(field.getEditable() != null && field.getEditable() == 0) ||
									(field.getReadOnly() != null && field.getReadOnly() == 1) ||
									formMode == 2)
					{
						tagName.setEnabled(false);
						tagClose.setEnabled(false);
					}
					else
					{
						tagName.setEnabled(true);
						tagClose.setEnabled(true);
					}

					nestedLayout.addView(tagName, tagLabelParams);
					nestedLayout.addView(tagClose, tagCloseParams);
					linearLayout.addView(nestedLayout, itemLayoutParams);
					AppUtils.refreshLayout(context, linearLayout);
				}

				linearLayout.setBackgroundColor(context.getResources().getColor(in.dorsanex.effortaeoncredit.R.color.light_grey));

			}

		}
		boolean disabled = (field.isReadOnly() != null ? field.isReadOnly() : false);

		Button pickButton = (Button) field.getDefaultSubView();
		// Unlike the other pick buttons, this one checks the read-only flag rather than column
		// locking.
		if (!disabled && !(
				(field.getEditable() != null && field.getEditable() == 0)) && formMode != 2
				&& !(field.getReadOnly() != null && field.getReadOnly() == 1))
		{
			pickButton.setEnabled(true);
		}
		else
		{
			pickButton.setEnabled(false);
		}
		pickButton.setTextColor(field.getColor());

	}

	void updateTerritorySpinner(ViewField field, int formMode, String value, int titleId, boolean isNew)
	{

		List<String> categoryList = territoryStore.getMappedTerritoryNames();
		if (categoryList != null)
		{
			// The prompt occupies index 0, so position 0 means nothing is selected. List positions
			// then line up with spinner positions because indexOf searches the same list.
			categoryList.add(0, "Pick territory type");
		}
		else
		{
			categoryList = new ArrayList<String>();
			// A null list becomes a single placeholder entry.
			categoryList.add("No territory types");
		}
		Spinner typeSpinner = (Spinner) field.getView();

		// spinnerCount grows on every call; rowIndex only when formMode is 1.
		spinnerCount++;
		if (formMode == 1)
			rowIndex++;

		// For new fields the adapter and enabled state are left untouched; only the selection is
		// updated.
		if(!isNew)
		{
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, categoryList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(dataAdapter);
		}
		if (TextUtils.isEmpty(field.getRemoteValue()))
			typeSpinner.setSelection(0);
		else
		{
			int postion = AppUtils.indexOf(categoryList, value);
			typeSpinner.setSelection(postion);
		}
		if(!isNew)
		{
			if (!(field.isReadOnly() != null ? field.isReadOnly() : false)
					&& !(field.getEditable() != null && field.getEditable() == 0)
					&& formMode != 2
					&& !(field.getReadOnly() != null && field.getReadOnly() == 1)
					&& !(field.getEditable() != null && field.getEditable() == 0))
			{
				typeSpinner.setEnabled(true);
			}
			else
			{
				typeSpinner.setEnabled(false);
			}

			if (typeSpinner.getSelectedView() != null)
				((TextView) typeSpinner.getSelectedView()).setTextColor(field.getColor());
		}
	}

	void updateLocationField(ViewField field, int formMode, String value, boolean isNew)
	{
		String addressLabel;


		LinearLayout linearLayout = (LinearLayout) field.getView();
		EditText locationField = (EditText) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.pick_location_edittext);
		locationField.setText(value);

		// For new fields only the text is set; hint, enabled state and colours are left as they
		// are.
		if(!isNew) {
			TextInputLayout fieldHint = (TextInputLayout) field.getLabelView();
			boolean disabled = (field.isReadOnly() == null ? false : field.isReadOnly());
			CharSequence hint;
			if (editMode) {
				String fieldValue = AppUtils.getFieldHint(field);
				if (!TextUtils.isEmpty(fieldValue)) {
					addressLabel = "(" + fieldValue + ")";
				}
				// In edit mode the label is bold and gains "*" when the field is required and not
				// disabled.
				hint = Html.fromHtml("<b>" + field.getLabel() + ((editMode && field.getRequired() && !disabled) ? "*" : "") + "</b>");
			} else {
				hint = field.getLabel() + ((editMode && field.getRequired() && !disabled) ? "*" : "");
			}
			fieldHint.setHint(hint);
			Button pickButton = (Button) linearLayout.findViewById(in.dorsanex.effortaeoncredit.R.id.pick_location_button);

			if (!disabled
					&& !(field.getEditable() != null && field.getEditable() == 0)
					&& formMode != 2
					&& !isLockedColumn(field)
					&& !(field.getEditable() != null && field.getEditable() == 0)) {
				locationField.setEnabled(true);
				pickButton.setEnabled(true);
			} else {
				locationField.setEnabled(false);
				pickButton.setEnabled(false);
			}
			pickButton.setTextColor(field.getColor());
			locationField.setTextColor(field.getColor());
			// Location text is read-only when the field is configured so
			if (field.getLocationPickCondition() == 1)
				locationField.setEnabled(false);
		}


	}

	void addCustomerPickButton(final ViewField field, LinearLayout linearLayout)
	{
		Button pickButton = new Button(context);
		// setAllCaps exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		// Resource 0 removes the default button background before AppUtils.setupField applies its
		// own.
		pickButton.setBackgroundResource(0);


		pickButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picked result is applied to activeField, so it must be set before the picker
				// starts.
				activeField = field;

				Intent i = new Intent(context, CustomersActivity.class);
				i.setAction("pick");
				CustomerFilterCondition linkTemplate = getLinkedTemplate(field);
				ArrayList<FilterCriteria> criteriasList = resolveFilterCriteria(field, 1, null);
				i.putExtra("checkInOnly", activitySpecStore.hasActivities(Long.valueOf(recordId)));
				// The type filter, condition and criteria are passed only when the linked template
				// names a type filter; otherwise the picker is unfiltered.
				if (linkTemplate != null && !TextUtils.isEmpty(linkTemplate.getValue()))
				{
					i.putExtra("typeFilter", linkTemplate.getValue());
					i.putExtra("condition", linkTemplate.getCondition());
					if (criteriasList != null)
						i.putExtra("filteringCriterias", (ArrayList) criteriasList);
				}

				// Request code 1 identifies a customer pick when the result returns.
				startActivityForResult(i, 1);
			}
		});
		linearLayout.addView(pickButton, fieldLayoutParams);
		// updateCustomerButton casts field.getView() to Button, so the field's view must be this
		// button.
		field.setView(pickButton);
		AppUtils.setupField(linearLayout, pickButton, appContext);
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
        String value = ef.getRemoteValue();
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
                            String currentValue = ef.getRemoteValue();
                            if (!TextUtils.isEmpty(currentValue)
                                    && !TextUtils.isEmpty(value)) {
                                String[] ids = currentValue.split(",");
                                // Removes only the tagged id from the current value. The field is
                                // then redrawn through a deferred refresh rather than edited in
                                // place.
                                ef.setRemoteValue(AppUtils.removeItem(ids, value));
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
                if (!TextUtils.isEmpty(ef.getRemoteValue())) {
                    String customerString = ef.getRemoteValue();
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
                                            .getRemoteId(Long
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
                    criteriasList = resolveListFilterCriteria(ef, 1);
                }
                Intent intent = new Intent(context,
                        EntitiesForMultiListActivity.class);
                intent.setAction("pick");
                intent.putExtra("ids", ids);
                intent.putExtra("filteringCriterias", (ArrayList) criteriasList);
                intent.putExtra("_id", Long.parseLong(ef.getTypeExtra()));
                // Request code 9 tells this result apart from other pickers started here, such as
                // the custom entity picker with 35.
                startActivityForResult(intent, 9);
            }
        });
        // The entry list is added before the button, so picked items appear above it.
        parentView.addView(localGrandParentView, fieldLayoutParams);
        parentView.addView(button, fieldLayoutParams);
        ef.setView(localGrandParentView);
        ef.setDefaultSubView(button);
        button.setText("Click to pick " + ef.getLabel());
    }

    /**
     * A localFormId of 0 means a new form. Otherwise the stored form is loaded, and one that has
     * vanished locally is reported and not saved.
     */
    public void saveForm(DatabaseWrapper dbwrapper, boolean temporary) {
        Form form = null;
        if (localFormId != 0) {
            form = effortStore.getFormForLocalId(localFormId);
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
        // as its localFormId.
        effortStore.saveForm(form, remoteSave, null);
        localFormId = form.getLocalId();
        // Existing values are deleted and rewritten. Any field not written below loses its stored
        // value.
        formFieldsDao.deleteFieldsForFormWith(dbwrapper, localFormId);
        for (int i = 0; i < fields.size(); i++) {

                FieldValue f = new FieldValue();
                ViewField ef = (ViewField) fields.get(i);
                f.setFieldSpecId(ef.getFieldSpecId());
                f.setFormSpecId(ef.getFormSpecId());
                f.setLocalFormId(localFormId);
                // A type 7 value is one customer id; that customer is marked in use. A non-numeric
                // value here throws.
                if (ef.getType() == 7) {
                    if (TextUtils.isEmpty(ef.getRemoteValue())) {
                    } else {
                        Long customerId = Long.parseLong(ef.getRemoteValue());
                        this.customerStore.setInUseById(dbwrapper, customerId, true);
                    }
                }
                if (ef.getType() == 12
                        || ef.getType() == 22
                        || ef.getType() == 27
                        || ef.getType() == 13
                        || ef.getType() == 33) {
                    MediaAttachment attachment = ef.getFile();
                    // An attachment with neither path nor media id, or on a field hidden by
                    // criteria, is deleted rather than saved.
                    if (attachment == null || (TextUtils.isEmpty(attachment.getPath()) && attachment.getMediaId() == null) || !ef.isItVisibleByCriteria()) {
                        formFileDao.deleteFormFileByFieldAndMedia(dbwrapper, ef.getFieldSpecId(), ef.getLocalFormId(), false);
                    } else {
                        ef.getFile().setFormId(localFormId);
                        formFileDao.saveFormFile(dbwrapper, ef.getFile());
                    }
                }
                f.setValue(ef.getRemoteValue());
                f.setRemoteValue(ef.getRemoteValue());
                // Only fields visible by criteria get a stored value. Combined with the delete
                // above, hidden fields end up with none.
                if (ef.isItVisibleByCriteria()) {
                    formFieldsDao.saveFieldValue(dbwrapper, f);
                }
        }
        // After the values are written, the form is marked dirty and saved to the database. It is
        // then saved once more with a fresh modification time.
        form.setDirty(true);
        form.setAssignedToId(formFieldsDao.findLinkedIdForFormDefault(localFormId));
        form.setTemporary(temporary);
        effortStore.saveForm(dbwrapper, form, false, null);
        form.setModificationTime(new Date());
        effortStore.saveForm(form, remoteSave, null);
        saveForm(form);
        ((CustomerActivity)getActivity()).saveCustomer(localFormId);

    }

    /**
     * Starts an upload only when location permission, network and pending media for this form are
     * all present. Returns true only then.
     */
    public boolean startFileTransfer () {
        boolean online = AppUtils.isNetworkAvailable(appContext);

        if (AppUtils.hasLocationPermission(appContext)
                && AppUtils.isNetworkAvailable(appContext, false)
                && formFileDao.hasPendingMedia(appContext, localFormId, online)) {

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
     * True when a follow-up mapping names the field's unique id, ignoring case. A null id, a null
     * lookup or no match returns false.
     */
    boolean matchEmployee(ViewField field) {
        boolean found = false;
        String personName = field.getFieldSpecUniqueId();
        if (this.followUpFieldMappings != null) {

            Iterator<FollowUpWorkFormFieldMappingDto> iter = followUpFieldMappings
                    .iterator();
            while (iter.hasNext()) {
                FollowUpWorkFormFieldMappingDto mapping = iter.next();
                if (personName != null && personName.equalsIgnoreCase(mapping.getWorkFieldSpecUniqueId())) {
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
        MediaAttachment media = ef.getFile();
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
            if (ef.getMediaPickFromGallery() != null && ef.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        viewButton.setTextColor(ef.getColor());
        deleteButton.setTextColor(ef.getColor());
        captureButton.setTextColor(ef.getColor());
        pickButton.setTextColor(ef.getColor());
    }

    /**
     * Labels the custom entity pick button with the spec title when no text is given. Example:
     * title "Site" gives "Pick a Site".
     */
    void updatePickButton(final ViewField ef, int mode, String text) {
        Button button = (Button) ef.getView();

        CustomEntitySpec customEntitySpec = entityTypeSpecDao.getSpecById(Long
                .parseLong(ef.getCustomEntityTypeExtra()));
        if (TextUtils.isEmpty(text)) {
            button.setText("Pick a " + customEntitySpec.getTitle());
        } else {
            button.setText(text);
        }

        // Any one restriction disables the button: read-only, editable 0, a locked column, mode 2
        // or modifiable 0. Null flags restrict nothing.
        boolean isDisabled = false;
        if (ef.isReadOnly() == null ? false : ef.isReadOnly()) {
            isDisabled = true;
        }
        if (ef.getEditable() == null ? false
                : ef.getEditable() == 0) {
            isDisabled = true;
        }

        if (isDisabled || isLockedColumn(ef) || mode == 2) {
            isDisabled = true;
        }

        if (ef.getEditable() != null
                && ef.getEditable() == 0) {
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
        String value = ef.getRemoteValue();
        LinearLayout.LayoutParams params = null;
        boolean negate = false;
        if (ef.isReadOnly() == null ? negate : ef.isReadOnly()) {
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
                            String currentValue = ef.getRemoteValue();
                            if (!TextUtils.isEmpty(currentValue)
                                    && !TextUtils.isEmpty(value)) {
                                String[] ids = currentValue.split(",");
                                ef.setRemoteValue(AppUtils.removeItem(ids, value));
                            }
                            activeField = ef;
                            refreshLater(RefreshSource.FromNormal);
                        }
                    });
                    // Rows are disabled for read-only, type 2, editable 0, locked 1 or modifiable
                    // 0. A null flag never disables.
                    if (negate || type == 2
                            || (ef.getEditable() == null ? false : ef.getEditable() == 0)
                            || (ef.getReadOnly() == null ? false : ef.getReadOnly() == 1)
                            || (ef.getEditable() == null ? false : ef.getEditable() == 0)) {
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
        Button button = (Button)ef.getDefaultSubView();
        // The picker button checks the same flags as the rows except modifiable.
        if (negate || type == 2
                || (ef.getEditable() == null ? false : ef.getEditable() == 0)
                || (ef.getReadOnly() == null ? false : ef.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(ef.getColor());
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
        if (ef.isReadOnly() == null ? negate : ef.isReadOnly()) {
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
                    || (ef.getEditable() == null ? false : ef.getEditable() == 0)) {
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
                selectedText.setTextColor(ef.getColor());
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

                intent.putExtra("customEntitySpecId", Long.parseLong(activeField.getCustomEntityTypeExtra()));
                // Request code 35 marks the result as a custom entity pick.
                startActivityForResult(intent, 35);
            }
        });
        parentView.addView(button, fieldLayoutParams);
        ef.setView(button);

        AppUtils.setupField(parentView, button, appContext);
    }

    /**
     * Shows each selected customer with an "X" to remove it, above a button that opens
     * CustomersActivity. The local value looks like "[12, 34]". The brackets are stripped and it
     * is split and trimmed to "12" and "34", and each entry must parse as a long or Long.parseLong
     * throws.
     */
    void addCustomerPicker(final ViewField viewField, LinearLayout mainContainer, final int multiple, int entityArrayPos) {

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        final Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        String localValuesStr = viewField.getLocalValue();

        if(!TextUtils.isEmpty(localValuesStr)){
            localValuesStr = localValuesStr.replace("[","");
            localValuesStr = localValuesStr.replace("]","");
            localValuesStr = localValuesStr.trim();
            String[] localValues = localValuesStr.split(",");

            if(localValues != null && localValues.length > 0 ){

                for(int i = 0; i< localValues.length;i++){
                    localValues[i] = localValues[i].trim();

                    //---- holder view
                    final LinearLayout  holderView = new LinearLayout(context);
                    holderView.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;

                    TextView  valueView = new TextView(context);
                    valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    valueView.setPadding(0,10,0,5);
                    valueView.setText(customerStore.getCustomerName(Long.parseLong(localValues[i])));
                    holderView.addView(valueView, layoutParams);

                    LinearLayout.LayoutParams deleteItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    deleteItemParams.leftMargin = 6;
                    deleteItemParams.rightMargin = 0;
                    deleteItemParams.topMargin = 0;
                    deleteItemParams.bottomMargin = 0;
                    TextView deleteItem = new TextView(context);
                    deleteItem.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    deleteItem.setPadding(0,10,0,5);
                    deleteItem.setText(" X ");
                    deleteItem.setTag(R.id.delete_list_item,localValues[i]);
                    deleteItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The id comes from the view's tag, not from the loop variable, so
                            // each "X" removes its own customer.
                            String tagId = (String) view.getTag(R.id.delete_list_item);
                            String currentValue = viewField.getLocalValue();
                            if (!TextUtils.isEmpty(currentValue)) {
                                if (!TextUtils.isEmpty(tagId)) {
                                    String[] updatedValues = currentValue.split(",");
                                    viewField.setLocalValue(AppUtils.removeItem(updatedValues, tagId));
                                }
                            }
                            // Marking the field active lets focus return to it after the deferred
                            // refresh rebuilds the list.
                            activeField = viewField;
                            refreshLater(RefreshSource.FromNormal);

                        }
                    });
                    holderView.addView(deleteItem,deleteItemParams);

                    container.addView(holderView, itemLayoutParams);
                    AppUtils.refreshLayout(context,container);

                }
                // The grey background is applied only when at least one customer is listed.
                container.setBackgroundColor(context.getResources().getColor(R.color.light_grey));

            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                String[] idsArray = null;
                // Local ids take priority. Remote ids are used only when no local value exists.
                if(!TextUtils.isEmpty(viewField.getLocalValue())){
                    String localIds = viewField.getLocalValue();
                    if(!TextUtils.isEmpty(localIds)){
                        localIds = localIds.replaceAll(" ","");
                        idsArray = localIds.split(",");
                    }
                }else if(!TextUtils.isEmpty(viewField.getRemoteValue())){
                    String remoteIds = viewField.getRemoteValue();
                    if(!TextUtils.isEmpty(remoteIds)){
                        remoteIds.replace(" ","");
                        idsArray = remoteIds.split(",");
                        for(int i=0;i<idsArray.length;i++){
                            idsArray[i] = idsArray[i].trim();
                            // Each remote id is replaced by its local id when the customer is
                            // known locally, and unknown ids are passed through unchanged.
                            Long localId = customerStore.getLocalIdByRemoteId(Long.valueOf(Long.parseLong(idsArray[i])));
                            if(localId != null){
                                idsArray[i] = ""+localId;
                            }
                        }
                    }
                }

                ArrayList<ListFilterCriteria> filteringCriterias = new ArrayList<ListFilterCriteria>();
                // Filter criteria are sent only for multiple == 1; otherwise the picker gets an
                // empty list.
                if (multiple == 1) {
                    filteringCriterias = resolveListFilterCriteria(viewField, 1);
                }
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.putExtra("ids", idsArray);
                intent.putExtra("filteringCriterias", filteringCriterias);

                // The action puts CustomersActivity in multi-pick mode, and the result arrives
                // under PICK_MULTI_CUSTOMERS_ACTIVITY.
                intent.setAction(PICK_MULTI_CUSTOMERS);
                startActivityForResult(intent, PICK_MULTI_CUSTOMERS_ACTIVITY);

            }
        });
        // The container is added before the button, so the selected list sits above it. The field
        // keeps the container as its view and the button as its default sub-view.
        mainContainer.addView(container, fieldLayoutParams);
        mainContainer.addView(button, fieldLayoutParams);
        viewField.setView(container);
        viewField.setDefaultSubView(button);

        String label = viewField.getLabel();
        button.setText("Click to pick " + label);
    }

    /**
     * Collects the current value of every variable in this field's formula and reports whether the
     * formula needs recomputing. With no variables the computed value is the remote value, or ""
     * when that is empty, and the result is always true.
     */
    boolean updateFormulaValues(final ViewField viewField) {
        String formula = viewField.getFormula();

        HashMap<String, String> values = new HashMap<>();
        String valueStr = "";
        Set<String> dependantFields = TextUtils.isEmpty(formula) ? null : parseExpressionVariables(formula);
        if (dependantFields != null) {
            for (String valueKey : dependantFields) {
                // Only the part before the first underscore names the source field, while the map
                // keeps the full variable name. For example, "price_x" reads the field tagged
                // "price" and is stored under "price_x".
                String[] splittedValues = TextUtils.split(valueKey, "_");
                String key = splittedValues[0];
                ViewField fieldA = findFieldByTag(key);
                if (fieldA != null) {
                    // Types 14, 7, 32, 15, 17 and 30 always read the local value. Other editable
                    // types read the remote value. Non-editable fields of other types get no entry
                    // in the map at all.
                    if (isEditableType(fieldA)){
                        if (fieldA.getType().intValue() == 14 || fieldA.getType().intValue() == 7
                                || fieldA.getType().intValue() == 32 || fieldA.getType().intValue() == 15
                                || fieldA.getType().intValue() == 17 || fieldA.getType().intValue() == 30) {
                            valueStr = fieldA.getLocalValue();

                        } else {
                            valueStr = fieldA.getRemoteValue();

                        }
                    }
                    else{
                        if (fieldA.getType().intValue() == 14 || fieldA.getType().intValue() == 7
                                || fieldA.getType().intValue() == 32 || fieldA.getType().intValue() == 15
                                || fieldA.getType().intValue() == 17 || fieldA.getType().intValue() == 30) {
                            valueStr = fieldA.getLocalValue();
                        }else{
                            continue;
                        }
                    }

                    values.put(valueKey, valueStr);

                }
            }
        } else {
            viewField.setRemoteValue(!TextUtils.isEmpty(viewField.getRemoteValue())? viewField.getRemoteValue(): "");
            return  true;

        }

        // Returns false only when the variable values match the last calculation and the field
        // already holds a local or remote value; any change stores the new values and returns
        // true, so the caller recomputes.
        if (AppUtils.areEqual(viewField.getFormulaFieldValues(), values)) {
            // previously calculated once and no change in its variables since then
            if (viewField.getRemoteValue() != null || viewField.getLocalValue() != null) {
                return false;
            }
        } else {
            viewField.setFormulaFieldValues(values);
            return true;
        }
        return  true;
    }

    /**
     * Returns the first field after this one that is ready to submit, recursing past fields that
     * are not. It gives null at the end of the list, at a section, or when called on a section.
     * Fields are matched by unique id, not by reference.
     */
    ViewField findNextField(ViewField viewField){
        if (!(viewField instanceof SectionViewField)) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getFieldSpecUniqueId().equals(viewField.getFieldSpecUniqueId())){
                    if((i+1) < fields.size() && !(fields.get(i+1) instanceof SectionViewField)){
                        if(isReadyToSubmit(fields.get(i+1))){
                            return fields.get(i+1);
                        }else{
                            return findNextField(fields.get(i+1));
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Long getSessionId() {
        return getEntityCount(false,false);
    }

    /**
     * Edit controls stay hidden while the attachment has neither a local path nor a media id.
     * Delete is disabled when the field is not editable, the column is locked, in mode 2, or not
     * updatable. Capture and pick are disabled when it is not editable, in mode 2, or read-only.
     */
    void updateAudioControls(ViewField viewField, int viewByIdInSequence) {
        LinearLayout parentView = (LinearLayout) viewField.getView();
        MediaAttachment mediaAttachment = viewField.getFile();

        LinearLayout editControlsLayout = (LinearLayout) parentView.findViewById(R.id.edit_controls_layout);
        Button playButton = (Button) parentView.findViewById(R.id.play_button);
        Button deleteButton = (Button) parentView.findViewById(R.id.delete_button);
        final Button captureButton = (Button) parentView.findViewById(R.id.capture_button);
        final Button pickButton = (Button) parentView.findViewById(R.id.pick_button);

        if (mediaAttachment == null || (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() == null)) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(mediaAttachment.getLocalPath())){
                if (!new File(mediaAttachment.getLocalPath()).exists()) {
                    // A local path whose file is gone is cleared on the attachment itself, so
                    // later checks treat it as remote-only and offer a download.
                    mediaAttachment.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }  else {
                    playButton.setText(context.getResources().getString(R.string.play_audio_form));
                }
            }else if(TextUtils.isEmpty(mediaAttachment.getLocalPath())&& mediaAttachment.getMediaId()!=null){
                playButton.setText(context.getResources().getString(R.string.download));
                if(mediaAttachment.getDownloadRequested()!=null && mediaAttachment.getDownloadRequested()){
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || isLockedColumn(viewField) || viewByIdInSequence == 2
                    ||(viewField.getEditable()!=null && viewField.getEditable().intValue()==0) ) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }
        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() == 1) ) {

            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A field value of 1 forces gallery pick on and 0 forces it off. Null falls back to
            // the "pickFromGallary" setting, which defaults to true.
            if ((viewField.getMediaPickFromGallery() != null && viewField.getMediaPickFromGallery().intValue() == 1) || ((viewField.getMediaPickFromGallery() == null || viewField.getMediaPickFromGallery().intValue() != 0) && appSettings.getBoolean("pickFromGallary", true))) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        playButton.setTextColor(viewField.getColor());
        deleteButton.setTextColor(viewField.getColor());
        captureButton.setTextColor(viewField.getColor());
        pickButton.setTextColor(viewField.getColor());

        // Views are rebuilt on refresh, so the active field's sub-view is pointed at the new
        // button matching its focus action before focus is restored.
        if (activeField != null
                && viewField.equals(activeField)
                && activeField.getSubView() != null
                && activeField.getSubViewId() != null) {

            if (activeField.getSubViewId() == playAction) {
                activeField.setSubView(playButton);
                viewField.setSubView(playButton);
            } else if (activeField.getSubViewId() == deleteAction) {
                activeField.setSubView(deleteButton);
                viewField.setSubView(deleteButton);
            } else if (activeField.getSubViewId() == captureAction) {
                activeField.setSubView(captureButton);
                viewField.setSubView(captureButton);
            } else if (activeField.getSubViewId() == pickAction) {
                activeField.setSubView(pickButton);
                viewField.setSubView(pickButton);
            }
            focusActiveField();
        }
    }

    /**
     * Refreshes a form-pick button and drops a stale selection that no longer satisfies the
     * field's filter criteria. The button is disabled when the field is not editable, in mode 2,
     * read-only or not updatable.
     */
    void updatePickFormButton(final ViewField viewField, int viewByIdInSequence, String text) {

        Button button = (Button) viewField.getView();
        ArrayList<FilterCriteria> filteringCriterias = new ArrayList<FilterCriteria>();

        filteringCriterias = resolveFilterCriteria(viewField, 1,null);

        String selectionClause = effortStore.buildFieldQuery(filteringCriterias, null);
        List<String> formShortIds = effortStore.queryStrings(selectionClause);

        if(filteringCriterias != null){
            // Whether one or several short ids match, the picked value survives only when it
            // appears among the ids the current criteria allow. Otherwise both local and remote
            // values are cleared and the placeholder text is shown.
            if(formShortIds != null && formShortIds.size() <=1 && formShortIds.size()>=1){
                if(formShortIds == null || formShortIds.size() != 1 || (AppUtils.indexOf(formShortIds, viewField.getLocalValue()) != -1)){

                }else{
                    text = "";
                    viewField.setLocalValue(null);
                    viewField.setRemoteValue(null);
                }
            }else{
                if((AppUtils.indexOf(formShortIds, viewField.getLocalValue()) != -1)){
                }else{
                    text = "";
                    viewField.setLocalValue(null);
                    viewField.setRemoteValue(null);
                }
            }
        }

        if (TextUtils.isEmpty(text)) {
            // The placeholder uses the configured singular form label in lower case, defaulting to
            // "Form".
            button.setText("Pick a " + appSettings.getPlainText("label_form_singular",
                    "Form").toLowerCase());
        }else{
            button.setText(text);
        }

        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() ==1)||(viewField.getEditable()!=null && viewField.getEditable().intValue()==0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Filter criteria and the form spec's local id are resolved at click time, so the picker
     * reflects the form's values at that moment. The result returns under FORMS_ACTIVITY.
     */
    void addFormPickButton(final ViewField viewField, LinearLayout mainContainer) {

        final Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                Long schemaId = formIdMapper.findLatestIdByUniqueId(viewField.getTypeExtraForm());
                ArrayList<FilterCriteria> filteringCriterias = resolveFilterCriteria(viewField, 1, null);
                Intent intent = FormsActivity.createIntent(context,
                        schemaId, FormsActivity.FormsMode.PICK, localFormId, null, null, filteringCriterias);
                startActivityForResult(intent, FORMS_ACTIVITY);
            }
        });
        mainContainer.addView(button, fieldLayoutParams);

        viewField.setView(button);
        AppUtils.setupField(mainContainer,button,appContext);
    }

    @Override
    public void end() {
        pause();
    }

    /**
     * Same flow as the audio controls, except delete is disabled for read-only fields rather than
     * for locked columns or non-updatable fields.
     */
    void updateVideoControls(ViewField viewField, int viewByIdInSequence) {
        LinearLayout parentView = (LinearLayout) viewField.getView();
        MediaAttachment mediaAttachment = viewField.getFile();
        LinearLayout editControlsLayout = (LinearLayout) parentView.findViewById(R.id.edit_controls_layout);
        Button playButton = (Button) parentView.findViewById(R.id.play_button);
        Button deleteButton = (Button) parentView.findViewById(R.id.delete_button);
        final Button captureButton = (Button) parentView.findViewById(R.id.capture_button);
        final Button pickButton = (Button) parentView.findViewById(R.id.pick_button);

        if (mediaAttachment == null || (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() == null)) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(mediaAttachment.getLocalPath())){
                if (!new File(mediaAttachment.getLocalPath()).exists()) {
                    mediaAttachment.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }  else {
                    playButton.setText(context.getResources().getString(R.string.play_video_form));
                }
            }else if(TextUtils.isEmpty(mediaAttachment.getLocalPath())&& mediaAttachment.getMediaId()!=null){
                playButton.setText(context.getResources().getString(R.string.download));
                if(mediaAttachment.getDownloadRequested()!=null && mediaAttachment.getDownloadRequested()){
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2
                    ||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }
        if ((viewField.getEditable() != null && viewField.getEditable().intValue() == 0) || viewByIdInSequence == 2
                ||(viewField.getReadOnly() != null && viewField.getReadOnly().intValue() ==1) ) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            if ((viewField.getMediaPickFromGallery() != null && viewField.getMediaPickFromGallery().intValue() == 1) || ((viewField.getMediaPickFromGallery() == null || viewField.getMediaPickFromGallery().intValue() != 0) && appSettings.getBoolean("pickFromGallary", true))) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        playButton.setTextColor(viewField.getColor());
        deleteButton.setTextColor(viewField.getColor());
        captureButton.setTextColor(viewField.getColor());
        pickButton.setTextColor(viewField.getColor());

        if (activeField != null
                && viewField.equals(activeField)
                && activeField.getSubView() != null
                && activeField.getSubViewId() != null) {
            if (activeField.getSubViewId() == playAction) {
                activeField.setSubView(playButton);
                viewField.setSubView(playButton);
            } else if (activeField.getSubViewId() == deleteAction) {
                activeField.setSubView(deleteButton);
                viewField.setSubView(deleteButton);
            } else if (activeField.getSubViewId() == captureAction) {
                activeField.setSubView(captureButton);
                viewField.setSubView(captureButton);
            } else if (activeField.getSubViewId() == pickAction) {
                activeField.setSubView(pickButton);
                viewField.setSubView(pickButton);
            }
            focusActiveField();
        }
    }

    /**
     * The button is enabled only when the field is not disabled, is editable, is not a locked
     * column, is not in mode 2 and is updatable. A null flag counts as allowed.
     */
    void updateDatePickButton(ViewField viewField, int viewByIdInSequence, String text) {
        Button button = (Button) viewField.getView();
        if (TextUtils.isEmpty(text)) {
            button.setText(R.string.pick_date);
        } else{
            button.setText(text);
        }

        if ((viewField.isReadOnly() == null ? true: !viewField.isReadOnly()) && (viewField.getEditable() == null || viewField.getEditable().intValue() != 0) && !isLockedColumn(viewField)
                && viewByIdInSequence != 2 && (viewField.getEditable()==null || viewField.getEditable().intValue()!= 0) ) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(viewField.getColor());
    }

    /**
     * Builds a view/delete row and a capture/pick row. The ids set here let the update methods
     * find these buttons with findViewById, and the capture button is the default focus target.
     */
    void addImageControls(final ViewField viewField, LinearLayout mainContainer) {

        LinearLayout imageOuterContainer = new LinearLayout(context);
        imageOuterContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout imageControlslayout = new LinearLayout(context);
        imageControlslayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button viewButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setEnabled(true);
        viewField.getFile();
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewField.setSubViewId(playAction);
                viewField.setSubView(viewButton);
                activeField = viewField;
                focusActiveField();
                MediaAttachment mediaAttachment = viewField.getFile();
                if (!TextUtils.isEmpty(mediaAttachment.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(mediaAttachment.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mediaAttachment.getMimeType());
                    // Checking for a handler first avoids ActivityNotFoundException when no app
                    // can view this MIME type.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                    }
                } else {
                    if (TextUtils.isEmpty(mediaAttachment.getLocalPath()) && mediaAttachment.getMediaId() != null) {
                        AppUtils.prepareMediaDirectory(appContext);
                        AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                        if (mediaAttachment.getMediaId() != null) {
                            mediaAttachment.setLocalPath(null);
                            // Each tap toggles the download request, and a null flag counts as not
                            // yet requested, so the first tap sets it to true. The button text
                            // follows the new flag.
                            mediaAttachment.setDownloadRequested((mediaAttachment.getDownloadRequested() == null) ? Boolean.valueOf(true) : !mediaAttachment.getDownloadRequested());
                            viewButton.setText((mediaAttachment.getDownloadRequested() != null && mediaAttachment.getDownloadRequested()) ?
                                    context.getResources().getString(R.string.downloading_image) : context.getResources().getString(R.string.download_image));
                            formFileDao.saveFormFile(mediaAttachment);
                            // The attachment is registered only once per id, so repeated taps keep
                            // the first instance in the map.
                            if (!attachmentsById.containsKey(mediaAttachment.getId())) {
                                attachmentsById.put(mediaAttachment.getId(), mediaAttachment);
                            }
                            startFileTransfer();
                        }
                    }
                }
            }
        });
        viewButton.setId(R.id.view_button);
        imageControlslayout.addView(viewButton, buildHalfWidthParams());

        Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                MediaAttachment mediaAttachment = viewField.getFile();
                String path = mediaAttachment.getLocalPath();
                // Both the path and the media id are cleared before re-rendering, so the rebuilt
                // controls treat the field as empty and hide view and delete. The file itself is
                // removed afterwards, and only when it lies inside the media directory.
                mediaAttachment.setLocalPath(null);
                mediaAttachment.setMediaId(null);
                renderForm(true, false, RefreshSource.FromNormal);
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectory())) {
                    // keep the file while another field still uses it
                    if (isKeyInUse(path))
                        return;
                    File file = new File(path);
                    Toast toast =
                            file.delete() ?
                                    Toast.makeText(context, "Deleted " + path, Toast.LENGTH_SHORT) :
                                    Toast.makeText(context, "Could not delete " + path, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        imageControlslayout.addView(deleteButton, buildHalfWidthParams());
        imageControlslayout.setId(R.id.edit_controls_layout);

        imageOuterContainer.addView(imageControlslayout, fieldLayoutParams);

        LinearLayout newMediaControlsLayout = new LinearLayout(context);
        newMediaControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                captureImage(REQUEST_IMAGE_CAPTURE);
            }
        });
        captureButton.setId(R.id.capture_button);
        newMediaControlsLayout.addView(captureButton, buildHalfWidthParams());
        final Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_image);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeField = viewField;
                pickImage(REQUEST_FILE_PICK);
            }
        });
        newMediaControlsLayout.addView(pickButton, buildHalfWidthParams());

        imageOuterContainer.addView(newMediaControlsLayout, fieldLayoutParams);
        pickButton.setId(R.id.pick_button);

        mainContainer.addView(imageOuterContainer, fieldLayoutParams);
        viewField.setView(imageOuterContainer);
        viewField.setDefaultSubView(captureButton);
    }

    /**
     * True only when a value is stored and the field is visible, editable, included, validated,
     * confirmed and not read-only.
     */
    boolean isReadyToSubmit(ViewField ef) {

        if (ef.getRemoteValue() == null){
            return  false;
        }else{
            if (ef.getVisible() == 0 || ef.getEditable() == 0 || !ef.isVisibleForClient() || !ef.isItEnabledByCriteria() || !ef.isItVisibleByCriteria() || ef.isReadOnly()){
                return false;
            }
        }
        return true;
    }

    /**
     * Fields whose visibility order is 0 are never queued. Re-sorting after each add keeps
     * pendingFields ascending by visibility order, and Collections.sort is stable, so equal orders
     * keep insertion order.
     */
    public void addToSortedList(ViewField ef) {
        Long visibilityOrder = visibilityConfigRepository.getVisibilityOrderByFormField(ef.getFieldSpecUniqueId(),currentEmployeeId);
        if (visibilityOrder != 0){
            ef.setValueTimestamp(visibilityOrder);
            pendingFields.add(ef);
            Collections.sort(pendingFields,new EffortStartComparator());
        }
    }

	void bindEditControls(ViewField ef, int editable) {

		LinearLayout row = (LinearLayout) ef.getView();
		MediaAttachment mi = formFileDao.getFormFileByFieldSpec(ef.getFieldSpecId(),
				ef.getLocalFormId());
		final ViewField field = ef;

		/*
		 * Edit controls row
		 */
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.edit_controls_layout);

		Button viewButton = (Button) row.findViewById(R.id.view_button);
		Button deleteButton = (Button) row.findViewById(R.id.delete_button);
		Button pickButton = (Button) row.findViewById(R.id.pick_button);


		// Edit controls are shown only when the attachment has a local path or a remote URL.
		if (mi != null && (!TextUtils.isEmpty(mi.getFilePath()) || mi.getRemoteUrl() != null)) {

			layout.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(mi.getFilePath())) {
					/*
					 * Check if file exists
					 */
					if (new File(mi.getFilePath()).exists()) {
						viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
					} else {
						// A recorded path whose file no longer exists is cleared in memory, so the
						// button offers a download instead. The cleared path is not saved here.
						mi.setFilePath(null);
						viewButton.setText(context.getResources().getString(R.string.download));

					}
				} else if (TextUtils.isEmpty(mi.getFilePath()) && mi.getRemoteUrl() != null) {
					viewButton.setText(context.getResources().getString(R.string.download));

					if (mi.isDownloading() != null && mi.isDownloading()) {
						// A progress of 40 shows "40% downloaded..". A null progress means the
						// download is still queued, and delete is hidden while downloading.
						String progress = mi.getDownloadProgress() != null ? mi.getDownloadProgress() + "% downloaded.." :
								context.getResources().getString(R.string.download_in_queue);
						viewButton.setText(progress);
						deleteButton.setVisibility(View.GONE);
					}
				}

			viewButton.setEnabled(true);
			// Delete is disabled when the field is hidden, in a locked column, editable is 2, or
			// updatable is 0.
			if ((field.getVisible() != null && field.getVisible() == 0)
					|| isLockedColumn(field) || editable == 2 ||(field.getEditable() != null && field.getEditable() == 0)) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(true);
			}

			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}

		// The pick button follows the field's own locked flag rather than isLockedColumn.
		if ((field.getVisible() != null && field.getVisible() == 0)
				|| editable == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
			pickButton.setEnabled(false);
		} else {
			pickButton.setEnabled(true);

			// Visibility is changed only when the field is pickable. Otherwise the button keeps
			// its current visibility.
			if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery() == 1) {
				pickButton.setEnabled(true);
				pickButton.setVisibility(View.VISIBLE);
			}
		}

		viewButton.setTextColor(field.getColor());
		deleteButton.setTextColor(field.getColor());
		pickButton.setTextColor(field.getColor());


		// Re-points the active field's focused sub-view at this row's button for the stored
		// action, so focusActiveField targets the freshly bound view.
		if (this.activeField != null && field.equals(this.activeField)
				&& this.activeField.getSubView() != null && this.activeField.getSubViewId() != null) {
			if (this.activeField.getSubViewId() == playAction) {
				this.activeField.setSubView(viewButton);
				field.setSubView(viewButton);
			} else if (this.activeField.getSubViewId() == deleteAction) {
				this.activeField.setSubView(deleteButton);
				field.setSubView(deleteButton);
			} else if (this.activeField.getSubViewId() == pickAction) {
				this.activeField.setSubView(pickButton);
				field.setSubView(pickButton);
			}
			focusActiveField();
		}

	}

            void bindPickerButton(ViewField ef, int editable, String value) {
                final ViewField field = ef;
                Button b = (Button) ef.getView();

                if (TextUtils.isEmpty(value)) {
                    value = context.getString(R.string.pick_time);
                    b.setText(value);
                } else {
                    b.setText(value);
                }

                // A null read-only flag counts as editable.
                boolean readonly = ef.isReadOnly() == null ? false : ef.isReadOnly();
                if (readonly || (ef.getVisible() != null && ef.getVisible() == 0) || editable == 2 || isLockedColumn(field) || (field.getEditable() != null && field.getEditable() == 0)) {
                    b.setEnabled(false);
                } else {
                    b.setEnabled(true);
                }

                b.setTextColor(field.getColor());
	}

	void bindPickListButton(ViewField fi, int editable, String value) {
		Button b = (Button) fi.getView();

		if (TextUtils.isEmpty(value)) {

			// A label "Color" with no value shows "Pick Color(s)".
			b.setText("Pick " + fi.getLabel() + "(s)");
		} else {
			b.setText(value);
		}

		boolean readonly = fi.isReadOnly() == null ? false : fi.isReadOnly();

		if (readonly || (fi.getVisible() != null && fi.getVisible() == 0) || editable == 2 || isLockedColumn(fi) || (fi.getEditable() != null &&
                fi.getEditable() == 0)) {
			b.setEnabled(false);

		} else {
			b.setEnabled(true);

		}

	}

	void addDatePickerButton(final ViewField field, LinearLayout viewGroup) {
		Button dateButton = new Button(context);
		// setAllCaps exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dateButton.setAllCaps(true);
		}
		// Removes the default button background, and decorateFieldButton styles the button after
		// it is added.
		dateButton.setBackgroundResource(0);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				Calendar calendar = Calendar.getInstance();
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					calendar.setTime(AppUtils.parseDate(field.getRemoteValue()));
				}
				// Only one date or time dialog is kept open: both are dismissed before a new one
				// is shown.
				if (timePickerDialog != null) {
					timePickerDialog.dismiss();
				}
				if (datePickerDialog != null) {
					datePickerDialog.dismiss();
				}
				datePickerDialog = new IndexedDatePickerDialog(0, context, EffortFormFragment.this, calendar);
				datePickerDialog.show();
			}
		});

		// The focus listener is attached only when an enabled auto-refresh mode applies and other
		// fields depend on this one in that way.
		if ((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())
				|| (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())) {
			dateButton.setOnFocusChangeListener(this);
		}
		viewGroup.addView(dateButton, fieldLayoutParams);
		field.setView(dateButton);
		AppUtils.setupField(viewGroup, dateButton, appContext);
	}

	void addTimePickerButton(final ViewField field, LinearLayout viewGroup) {
		Button timeButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);

		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				Calendar calendar = Calendar.getInstance();
				// With no stored value the dialog opens at the current time.
				calendar.setTime(currentTime());
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					// value is stored as HH:mm
					String time = field.getRemoteValue();
					// A stored value "09:45" gives hour 9 and minute 45. The substrings assume
					// two-digit hour and minute fields separated by one character.
					calendar.setTime(AppUtils.buildTime(Integer.parseInt(time.substring(0, 2)),
							Integer.parseInt(time.substring(3, 5))));
				}
				if (timePickerDialog != null) {
					timePickerDialog.dismiss();
				}
				if (datePickerDialog != null) {
					datePickerDialog.dismiss();
				}
				timePickerDialog = new IndexedTimePickerDialog(0, context, EffortFormFragment.this, calendar);
				timePickerDialog.show();
			}
		});

		if ((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())
				|| (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())) {
			timeButton.setOnFocusChangeListener(this);
		}
		viewGroup.addView(timeButton, fieldLayoutParams);
		field.setView(timeButton);
		AppUtils.setupField(viewGroup, timeButton, appContext);
	}

	/**
	 * True as soon as hasFieldChanged finds a change between the entries at the same index in
	 * allEfforts and fields. allEfforts must hold at least as many entries as fields.
	 */
	@Override
	public boolean isActive() {
		int index = 0;
		int size = this.fields.size();
		while (index < size) {
			ViewField mine = fields.get(index);
			if (hasFieldChanged(allEfforts.get(index), mine)) {
				return true;
			}
			index++;
		}

		return false;
	}

	/**
	 * Treated as paused when there is no parent id, the form is not found, or its draft flag is
	 * null. Otherwise the draft flag decides.
	 */
	@Override
	public boolean isPaused() {
		if (this.localFormId <= 0) {
			return true;
		}
		Form effort = effortStore.getFormForLocalId(localFormId);
		if (effort == null) {
			return true;
		}
		if (effort.isDraft() != null) {
			return effort.isDraft();
		} else {
			return true;
		}
	}

	/**
	 * Saves only when hosted by CustomEntityActivity. A field that is invalid with validation type
	 * 2 adds a numbered warning, and any other invalid result returns without saving or warning.
	 */
	@Override
	public void pause() {
		if (context instanceof CustomEntityActivity) {

            resetState();
            StringBuilder warning = new StringBuilder();
			// Starts at 1 so warnings are numbered from "1.". Any value above 1 means at least one
			// warning, which blocks the save.
			int errorCount = 1;
			for (ViewField vf : fields) {
                EffortApplication.ValidationResult validationResult = validateField(vf, true,true);
				if (validationResult == EffortApplication.ValidationResult.Invalid) {
                    if (vf.getErrorType() != null && vf.getErrorType() == 2) {
                            if (!TextUtils.isEmpty(vf.getValidationErrorMsg())) {
                                // A message "Value required" becomes the line "1.Value required".
                                warning.append(errorCount + "." + vf.getValidationErrorMsg() + "\n");
                                errorCount++;

                            }
                    }else{
                        return;
                    }
				}
			}
			if(errorCount>1){
                this.showWarning(warning, 0, 3, false);
                return;
            }
			CustomEntityActivity effortActivity = ((CustomEntityActivity)context);
			effortActivity.save();
		}
	}

	void addSignatureControls(final ViewField field,
			LinearLayout viewGroup) {

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		//	Layout for play/view button and delete button
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}
		viewButton.setBackgroundResource(0);

		viewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				MediaAttachment mi = field.getFile();
				if (!TextUtils.isEmpty(mi.getFilePath())) {

					Intent myintent = new Intent();
					myintent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(mi.getFilePath());
					Uri uri = null;
					if ( Build.VERSION.SDK_INT >= 24)
					{
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider", file);
						myintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else
						uri = Uri.fromFile(file);

					myintent.setDataAndType(uri, mi.getMimeType());
					startActivity(myintent);

				} else if (TextUtils.isEmpty(mi.getFilePath()) && mi.getRemoteUrl() != null) {

					AppUtils.prepareMediaDirectory(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (mi.getRemoteUrl() != null) {
						mi.setFilePath(null);
						// A null downloading flag counts as not downloading, so the first tap
						// queues the download and a second tap toggles it back.
						mi.setDownloading(mi.isDownloading() == null ? true : !mi.isDownloading());

						viewButton.setText(mi.isDownloading() ? context.getResources().getString(R.string.download_in_queue) :
								context.getResources().getString(R.string.download));

						formFileDao.saveFormFile(mi);

						// Registering the attachment lets DownloadReceiver find it by local id
						// when the download broadcast arrives.
						if (!attachmentsById.containsKey(mi.getId())) {
							attachmentsById.put(mi.getId(), mi);
						}

						startFileTransfer();
					}

				}
			}
		});

		viewButton.setId(R.id.view_button);
		layout.addView(viewButton, buildHalfWidthParams());

		Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);

		deleteButton.setText(R.string.delete_signature);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				MediaAttachment mi = field.getFile();
				// The path and remote id are cleared and the form re-rendered before any disk
				// work. The file is then deleted only if it lies under the media directory and
				// isKeyInUse reports no other user of it.
				String key = mi.getFilePath();
				mi.setFilePath(null);
				mi.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(key) && key.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(key)) {
						return;
					}

					File toDelete = new File(key);
						Toast t = null;
					t = toDelete.delete() ? Toast.makeText(context, "Deleted " + key, Toast.LENGTH_SHORT) :
                            Toast.makeText(context, "Could not delete " + key, Toast.LENGTH_LONG);
					t.show();

				}

			}
		});
		deleteButton.setId(R.id.delete_button);
		layout.addView(deleteButton, buildHalfWidthParams());
		layout.setId(R.id.edit_controls_layout);
		ll.addView(layout, fieldLayoutParams);

		//	Then add capture, pick buttons
		LinearLayout captureButtonsLayout = new LinearLayout(context);
		captureButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button captureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);

		captureButton.setText(R.string.capture_signature);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				String csv = field.getFormula();

				boolean hasFormula = !TextUtils.isEmpty(csv );
				if (hasFormula) {
					// A formula replaces direct capture with the HTML dialog, tagged with the
					// capture action.
					showHtmlDialog(csv, captureAction);
				}else {
					captureSignature(13);
				}
			}
		});

		captureButton.setId(R.id.capture_button);
		captureButtonsLayout.addView(captureButton, buildHalfWidthParams());

		Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);

		pickButton.setText(R.string.pick_signature);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				activeField = field;
                String csv = field.getFormula();

				/*
				 * If this signature view has a formula, override.
				 */
				boolean hasFormula = !TextUtils.isEmpty(csv );
				if (hasFormula) {
					// A formula likewise replaces picking, tagged with the pick action.
					showHtmlDialog(csv, pickAction);
				} else {
					pickSignatureImage(4);
				}

			}
		});

		pickButton.setId(R.id.pick_button);

        captureButtonsLayout.addView(pickButton, buildHalfWidthParams());
        ll.addView(captureButtonsLayout, fieldLayoutParams);
        viewGroup.addView(ll, fieldLayoutParams);
        field.setView(ll);
        // focusActiveField uses the capture button when no focused sub-view is set.
        field.setDefaultSubView(captureButton);

	}

	/**
	 * For the listed types, focus goes to the focused sub-view, or else to the default sub-view. A
	 * focused Button is then made not focusable in touch mode, so a later tap clicks it instead of
	 * only taking focus.
	 */
	void focusActiveField() {
		if (this.activeField != null && this.activeField.getView() != null) {
			// these field types take focus on one of their sub views
			if (this.activeField.getType().intValue() == 12
                    || this.activeField.getType().intValue() == 13
                    || this.activeField.getType().intValue() == 27
                    || this.activeField.getType().intValue() == 22
                    || this.activeField.getType().intValue() == 18
                    || this.activeField.getType().intValue() == 19) {
				if (this.activeField.getSubView() != null) {
					this.activeField.getSubView().setFocusable(true);
					this.activeField.getSubView().setFocusableInTouchMode(true);
					if (!this.activeField.getSubView().hasFocus()) {
						this.activeField.getSubView().requestFocus();
						this.activeField.getSubView().requestFocusFromTouch();
					}
					if (this.activeField.getSubView() instanceof Button) {
						this.activeField.getSubView().setFocusableInTouchMode(false);
					}
				} else if ((this.activeField.getDefaultSubView() != null)) {
					this.activeField.getDefaultSubView().setFocusable(true);
					this.activeField.getDefaultSubView().setFocusableInTouchMode(true);
					if (!this.activeField.getDefaultSubView().hasFocus()) {
						this.activeField.getDefaultSubView().requestFocus();
						this.activeField.getDefaultSubView().requestFocusFromTouch();
					}
					if (this.activeField.getDefaultSubView() instanceof Button) {
						this.activeField.getDefaultSubView().setFocusableInTouchMode(false);
					}
				}
			} else {
				this.activeField.getView().setFocusable(true);
				this.activeField.getView().setFocusableInTouchMode(true);
				if (!this.activeField.getView().hasFocus()) {
					this.activeField.getView().requestFocus();
					this.activeField.getView().requestFocusFromTouch();
				}
				if (this.activeField.getView() instanceof Button) {
					this.activeField.getView().setFocusableInTouchMode(false);
				}

			}
		}


	}

	void bindTextField(ViewField ef, int editable, String value) {
		boolean readonly = ef.isReadOnly() == null ? false : ef.isReadOnly();

		TextInputLayout til = (TextInputLayout) ef.getLabelView();
		// The field description appears only in edit mode, in parentheses. For example, "Amount",
		// mandatory and editable, with description "numeric" gives "Amount*(numeric)".
		String fieldLabel = editMode ? AppUtils.getFieldHint(ef) : "";

		fieldLabel = TextUtils.isEmpty(fieldLabel) ? "" : "(" + fieldLabel + ")";

		String label = ef.getLabel() + ((editMode && ef.getRequired() && !readonly) ? "*" : "") + fieldLabel;
		// Outside edit mode the hint is the bare label.
		if (!editMode) {
			label = ef.getLabel() + ((editMode && ef.getRequired() && !readonly) ? "*" : "");
		}

		til.setHint(label);
		EditText et = (EditText) ef.getView();
		et.setText(value);

		if ((ef.getVisible() != null && ef.getVisible() == 0)
                || isLockedColumn(ef) || editable == 2 || readonly || (ef.getEditable() != null && ef.getEditable() == 0)) {
			et.setEnabled(false);
			// A focused sub-view follows the text field's enabled state.
			if (ef.getSubView() != null) {
				ef.getSubView().setEnabled(false);
			}
		} else {
			et.setEnabled(true);
			if (ef.getSubView() != null) {
				ef.getSubView().setEnabled(true);
			}
		}
		et.setTextColor(ef.getColor());

	}

	void bindDateTimeButtons(ViewField ef, int editable, String value) {
		LinearLayout ll = (LinearLayout) ef.getView();
		final ViewField field = ef;
		final Button lastSet = (Button) ll.findViewById(R.id.pick_date_button);
		Button t = (Button) ll.findViewById(R.id.pick_time_buton);

		if (TextUtils.isEmpty(value)) {
			lastSet.setText(context.getString(R.string.pick_date_text));
			t.setText(context.getString(R.string.pick_time_text));
		} else {
			// The stored value is parsed once and shown in the app's date format on one button and
			// its time format on the other.
			Date d = DateUtils2.parseDate(value);
			SimpleDateFormat date = AppUtils.getDateTimeFormat(appContext);
			SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);

			lastSet.setText(date.format(d));
			t.setText(timeFormat.format(d));
		}


		boolean readOlnly = field.isReadOnly() == null ? false : field.isReadOnly();
		if (readOlnly || (field.getVisible() != null && field.getVisible() == 0) || isLockedColumn(field) ||
                editable == 2 || (field.getEditable() != null && field.getEditable() == 0)) {
			t.setEnabled(false);
			lastSet.setEnabled(false);
		} else {
			t.setEnabled(true);
			lastSet.setEnabled(true);
		}
		t.setTextColor(field.getColor());

	}

    /**
     * Creates a spinner and attaches it to the field, so later code reads the selection through
     * the field rather than the view.
     */
    void addTerritorySpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.setupField(mainContainer, spinner, appContext);
    }

    void addValueSpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.setupField(mainContainer, spinner, appContext);
    }

    void addCountrySpinner(final ViewField field, LinearLayout mainContainer) {
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.setupField(mainContainer, spinner, appContext);
    }

    /**
     * Builds a text box with a "pick a location" button under it. The field's value is kept as
     * "latitude,longitude".
     */
    void addLocationPicker(final ViewField field, LinearLayout mainContainer) {

        // Temp location defaults to enabled when the field leaves it unset.
        boolean enableTempLocation = true;
        if (field.getTempLocationEnabled() != null)
            enableTempLocation = field.getTempLocationEnabled().booleanValue();

        TextInputLayout tiLayoutTemp = new TextInputLayout(context);
        EditText location = new EditText(context);
        location.setId(R.id.pick_location_edittext);
        Button pickButton = new Button(context);
        // setAllCaps exists only from API 14, so older devices keep the default casing.
        if (Build.VERSION.SDK_INT >= 14)
            pickButton.setAllCaps(true);

        // Resource 0 clears the button's background.
        pickButton.setBackgroundResource(0);
        location.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pickButton.setId(R.id.pick_location_button);
        pickButton.setText(R.string.pick_a_location);
        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records which field opened the picker, so the result for request code 7 is
                // written back to this field.
                activeField = field;
                Intent intent = new Intent(context, LocationPickerFromMapActivity.class);
                try {
                    // The current value seeds the map. For example, "12.97,77.59" gives latitude
                    // 12.97 and longitude 77.59. A value without a comma opens the map unseeded.
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.getRemoteValue().indexOf(",") != -1) {
                        String[] latlong = field.getRemoteValue().split(",");
                        intent.putExtra("latitude", Double.parseDouble(latlong[0]));
                        intent.putExtra("longitude", Double.parseDouble(latlong[1]));
                    }
                    // This call is inside the try, so a value with non-numeric parts stops the
                    // picker from opening at all.
                    startActivityForResult(intent, 7);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
        });
        LinearLayout locationLinearLayout = new LinearLayout(context);
        locationLinearLayout.setOrientation(LinearLayout.VERTICAL);
        tiLayoutTemp.addView(location, fieldLayoutParams);
        locationLinearLayout.addView(tiLayoutTemp, fieldLayoutParams);
        locationLinearLayout.addView(pickButton, fieldLayoutParams);
        mainContainer.addView(locationLinearLayout, fieldLayoutParams);
        if((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis()) ||
                (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis()) ||
                (focusOnPhotoFields && field.isFormFilteringOfOtherFieldsDependsOnThis())){
            location.setOnFocusChangeListener(this);
        }
        // The container is the field's view, but the text box is its default sub-view and the
        // input layout is its label view.
        field.setView(locationLinearLayout);
        field.setDefaultSubView(location);
        field.setLabelView(tiLayoutTemp);

        // The tag lets the shared focus listener map the text box back to its field.
        location.setTag(field);

        location.setOnFocusChangeListener(this);

        tiLayoutTemp.setId(R.id.label_for_view);

        AppUtils.setupField(mainContainer, tiLayoutTemp, appContext);
        bindEditorAction(location, field);
        AppUtils.setupEditText(location, appContext);

    }
    /**
     * Builds a side-by-side date button and time button for one field, both editing the same
     * remote value.
     */
    void addDateTimeButtons(final ViewField field, LinearLayout mainContainer) {
        final Button mDateButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14)
            mDateButton.setAllCaps(true);
        mDateButton.setBackgroundResource(0);
        final Button mTimeButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14)
            mTimeButton.setAllCaps(true);
        mTimeButton.setBackgroundResource(0);
        mDateButton.setId(R.id.pick_date_button);
        mTimeButton.setId(R.id.pick_time_buton);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared onDateSet callback writes to whichever field is active, so this must
                // be set before the dialog opens.
                activeField = field;
                Calendar currentTime = Calendar.getInstance();
                // An empty value opens the picker at the current time. Otherwise the stored
                // date-time is parsed and shown.
                if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    currentTime.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                }
                // Any open date or time picker is dismissed first, so only one picker is ever
                // showing and activeField cannot be swapped under an open dialog.
                if(timePickerDialog!=null){
                    timePickerDialog.dismiss();
                }
                if(datePickerDialog!=null){
                    datePickerDialog.dismiss();
                }
                datePickerDialog = new IndexedDatePickerDialog(0, context,
                        EffortFormFragment.this, currentTime);
                datePickerDialog.show();
            }
        });
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeField = field;
                Calendar currentTime = Calendar.getInstance();
                // The start comes from currentTime() rather than the device clock, unless a stored
                // value overrides it.
                currentTime.setTime(currentTime());
                if (!TextUtils.isEmpty(field.getRemoteValue()))
                    currentTime.setTime(DateUtils2.parseDate(field.getRemoteValue()));
                if(timePickerDialog!=null){
                    timePickerDialog.dismiss();
                }
                if(datePickerDialog!=null){
                    datePickerDialog.dismiss();
                }
                timePickerDialog = new IndexedTimePickerDialog(0,
                        context, EffortFormFragment.this, currentTime);
                timePickerDialog.show();
            }
        });
        if((autoRefreshOnLocationAll && field.isFilteringOfOtherFieldsDependsOnThis()) || (autoRefreshOnLocation && field.isVisibilityOfOtherFieldsDependsOnThis())){
            mTimeButton.setOnFocusChangeListener(this);
            mDateButton.setOnFocusChangeListener(this);
        }
        LinearLayout controlButtons = new LinearLayout(context);
        controlButtons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons use weighted params and split the row between them.
        controlButtons.addView(mDateButton, buildHalfWidthParams());
        controlButtons.addView(mTimeButton, buildHalfWidthParams());
        mainContainer.addView(controlButtons, fieldLayoutParams);
        field.setView(controlButtons);
        // The date button is the default sub-view, and the row is the field's view.
        field.setDefaultSubView(mDateButton);

        AppUtils.setupField(mainContainer, mTimeButton, appContext);
    }

    void addYesNoSpinner(final ViewField field, LinearLayout mainContainer) {
        // Remembers the most recently built yes/no spinner field.
        currentSpinnerField = field;
        Spinner spinner = new Spinner(context);
        mainContainer.addView(spinner, fieldLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.setupField(mainContainer, spinner, appContext);
    }

    /**
     * Validates every field and then saves. Any hard error stops the save silently. Warnings alone
     * show a confirm dialog.
     */
    @Override
    public void reset() {

        // The database handle is taken before the state reset and is captured by the dialog
        // callback, which may run later.
        final DatabaseWrapper db = CacheManager.getInstance(appContext).getCacheAlternate();
        resetState();
        StringBuilder messageBuilder = new StringBuilder();
        // warningCount starts at 1, so "warningCount > 1" means at least one warning message was
        // collected. For example, two warnings leave it at 3.
        int errorCount = 0,warningCount = 1;
        for (ViewField field : fields) {

            EffortApplication.ValidationResult validationResult = validateField(field, true, true);
            if (validationResult == EffortApplication.ValidationResult.Invalid) {
                // error type 2 is a warning: collected and shown, but does not block saving
                if (field.getErrorType() != null && field.getErrorType().intValue() == 2) {
                    // A warning with an empty message is not counted, so it never triggers the
                    // dialog.
                    if (!TextUtils.isEmpty(field.getErrorMsg())) {
                        messageBuilder.append(" * " + field.getErrorMsg() + "\n");
                        warningCount++;
                    }

                } else {
                    errorCount++;
                    continue;
                }
            }

        }
        if (errorCount == 0 && warningCount > 1) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(context).setTitle("Warning !")
                    .setMessage(messageBuilder)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveForm(db, false);
                        }
                    }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog cannot be dismissed by back or an outside touch. The user must choose
            // Continue, which saves, or cancel, which doesn't.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else if (errorCount > 0) {
            return;
        } else {
            saveForm(db, false);
        }


    }

    void addCustomerTypeSpinner(ViewField field, LinearLayout mainContainer) {
        Spinner dropDown = new Spinner(context);
        mainContainer.addView(dropDown, fieldLayoutParams);
        field.setView(dropDown);
        bindSpinnerListener(dropDown, field);
        AppUtils.setupField(mainContainer, dropDown, appContext);
    }

    /**
     * Fills read-only summary fields from the customer with id visitCustomerId.
     */
    public void loadFormFields() {

        CustomerFieldConfigDao2 customerDao = CustomerFieldConfigDao2.getInstance(getContext());
        Customer visitCustomer = customerStore.getCustomer(visitCustomerId);
        List<CustomerFieldConfig2> lookups = new ArrayList<>();
        // Fields configured for the current type are used only when that id is non-zero and has
        // visible configs. Otherwise the generic summary fields are used.
        if (currentEmployeeId != 0L && visibilityConfigRepository.hasVisibleConfigs(currentEmployeeId)) {
            lookups = customerDao.getFieldsByCustomerType(currentEmployeeId);
        } else {
            lookups = customerDao.getSummaryFields();
        }
        for (CustomerFieldConfig2 config : lookups) {

            ViewField viewField = new ViewField();
            // Every summary field gets type 100 and its value set as a remote value.
            viewField.setType(100);

            String customerDetails = null;
            int customerFieldId = config.getCustomerFieldId();
            switch (customerFieldId) {
                case 1:
                    customerDetails = visitCustomer.getName();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 2:
                    customerDetails = visitCustomer.getCode();
                    viewField.setRemoteValue(customerDetails);
                    break;
                // Ids 23, 26 and 24 store references that are resolved to names. A missing
                // reference leaves the value null.
                case 23:
                    if (visitCustomer.getTypeId() != null) {
                        customerDetails = customerTypeLookup.getNameById(visitCustomer.getTypeId().intValue());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 26:
                    if (visitCustomer.getParentId() != null) {
                        customerDetails = customerStore.getCustomerNameByRemoteId(visitCustomer.getParentId().longValue());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 3:
                    customerDetails = visitCustomer.getAddress();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 4:
                    // Both coordinates are needed. For example, 12.9 and 77.5 give "Latitude: 12.9
                    // Longitude: 77.5". If either is missing, the value stays null.
                    if (visitCustomer.getLatitude() != null && visitCustomer.getLongitude() != null) {
                        customerDetails = "Latitude: " + visitCustomer.getLatitude() + "  Longitude: " + visitCustomer.getLongitude();
                        viewField.setRemoteValue(customerDetails);
                    } else {
                        viewField.setRemoteValue(customerDetails);
                    }
                    break;
                case 5:
                    customerDetails = visitCustomer.getArea();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 6:
                    customerDetails = visitCustomer.getCity();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 7:
                    customerDetails = visitCustomer.getDistrict();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 9:
                    customerDetails = visitCustomer.getState();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 10:
                    customerDetails = visitCustomer.getCountry();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 11:
                    customerDetails = visitCustomer.getPostalCode();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 8:
                    customerDetails = visitCustomer.getPhone1();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 12:
                    customerDetails = visitCustomer.getPhone2();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 13:
                    customerDetails = visitCustomer.getFax();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 14:
                    customerDetails = visitCustomer.getMobile();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 16:
                    customerDetails = visitCustomer.getWebsite();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 15:
                    customerDetails = visitCustomer.getEmail();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 17:
                    customerDetails = visitCustomer.getPan();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 18:
                    customerDetails = visitCustomer.getTan();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 19:
                    customerDetails = visitCustomer.getStTin();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 21:
                    customerDetails = visitCustomer.getCst();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 20:
                    customerDetails = visitCustomer.getVat();
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 24:
                    if (visitCustomer.getTerritoryId() != null) {
                        customerDetails = territoryStore.getNameById(visitCustomer.getTerritoryId());
                    }
                    viewField.setRemoteValue(customerDetails);
                    break;
                case 22:
                    customerDetails = visitCustomer.getProductCatalog();
                    viewField.setRemoteValue(customerDetails);
                    break;
                // Such a field is skipped before addOrdered, so it never appears in the form.
                default:
                    // unknown field ids are not shown
                    continue;
            }
            addOrdered(viewField, config);
        }

    }

    /**
     * When the suggested-hint field holds "true" and a parent is chosen, the parent customer's
     * details are copied into the form fields. Each field's remote value and its on-screen view
     * are both set.
     */
    void fillFormFromRecord() {
        ViewField suggestedHintField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_SUGGESTED_HINNT);
        // The field is acted on only if its spec id matches that column, not just because a field
        // was found.
        if (suggestedHintField != null && suggestedHintField.getSkeletonFormFieldSpecId() != null && suggestedHintField.getSkeletonFormFieldSpecId().equals(EffortProvider.CustomerColumns.COL_CUST_NEW_SUGGESTED_HINNT)) {
            if ("true".equals(suggestedHintField.getRemoteValue())) {
                ViewField parentFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PARENT);
                if (parentFeild != null && !TextUtils.isEmpty(parentFeild.getLocalValue()) && !parentFeild.getLocalValue().equals("")) {
                    // The parent field's local value holds a numeric customer id.
                    Long remoteParentId = Long.parseLong(parentFeild.getLocalValue());
                    Customer customer = customerStore.getCustomer(remoteParentId);
                    // Nothing is copied when no customer has that id.
                    if (customer != null) {
                        ViewField addressLineField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_ADDRESS_LINE);
                        if (addressLineField != null) {
                            addressLineField.setRemoteValue(customer.getArea());
                            // The field may not have a view yet. Its remote value is still set, so
                            // it is applied when the view is built.
                            if (addressLineField.getView() != null)
                                ((EditText) addressLineField.getView()).setText(customer.getArea());
                        }
                        ViewField stateFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_STATE);
                        if (stateFeild != null) {
                            stateFeild.setRemoteValue(customer.getCity());
                            if (stateFeild.getView() != null)
                                ((EditText) stateFeild.getView()).setText(customer.getCity());
                        }
                        ViewField zoneFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_DISTRICT);
                        if (zoneFeild != null) {
                            zoneFeild.setRemoteValue(customer.getAddress());
                            if (zoneFeild.getView() != null)
                                ((EditText) zoneFeild.getView()).setText(customer.getAddress());
                        }
                        ViewField divisionField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PHONE1);
                        if (divisionField != null) {
                            divisionField.setRemoteValue(customer.getPhone1());
                            if (divisionField.getView() != null)
                                ((EditText) divisionField.getView()).setText(customer.getPhone1());
                        }
                        ViewField regionField = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_CITY);
                        if (regionField != null) {
                            regionField.setRemoteValue(customer.getDistrict());
                            if (regionField.getView() != null)
                                ((EditText) regionField.getView()).setText(customer.getDistrict());
                        }
                        ViewField saleUnitFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_MOBILE);
                        if (saleUnitFeild != null) {
                            saleUnitFeild.setRemoteValue(customer.getCountry());
                            // This field is a spinner, not a text box, so it is refilled rather
                            // than set with setText.
                            Spinner spinner = (Spinner) saleUnitFeild.getView();
                            List<String> values = new ArrayList<String>();
                            // The parent's country is placed first, ahead of the full country
                            // list, and position 0 is selected, so the parent's country shows. It
                            // may also appear again in the list.
                            if (customer.getCountry() != null && spinner != null) {
                                values.add(customer.getCountry());
                                values.addAll(CountryStore.getInstance(appContext).getCountryNames());
                                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
                                // Specify the layout to use when the list of choices appears
                                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Apply the adapter to the spinner
                                spinner.setAdapter(spinnerAdapter);
                                spinner.setSelection(0);
                            }
                        }
                        ViewField customerPincodeFeild = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_POSTAL_CODE);
                        if (customerPincodeFeild != null) {
                            customerPincodeFeild.setRemoteValue(customer.getState());
                            if (customerPincodeFeild.getView() != null)
                                ((EditText) customerPincodeFeild.getView()).setText(customer.getState());
                        }
                        ViewField email1Field = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_PHONE2);
                        if (email1Field != null) {
                            email1Field.setRemoteValue(customer.getPostalCode());
                            if (email1Field.getView() != null)
                                ((EditText) email1Field.getView()).setText(customer.getPostalCode());
                        }
                        ViewField email2Field = findFieldById(EffortProvider.CustomerColumns.COL_CUST_NEW_ADDRESS_LOCATION);
                        // A location is copied only when both coordinates exist. It uses the
                        // "latitude,longitude" form that the location picker parses.
                        if (email2Field != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                            email2Field.setRemoteValue(customer.getLatitude() + "," + customer.getLongitude());
                            // The view is the picker's container, so the text box is found by its
                            // id.
                            if (email2Field.getView() != null)
                                ((EditText) ((LinearLayout) email2Field.getView()).findViewById(R.id.pick_location_edittext)).setText(customer.getLatitude() + "," + customer.getLongitude());
                        }

                    }
                }
            }
        }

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
                        activeField.setRemoteValue(String.valueOf(customerId));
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
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + appSettings.getPlainText("label_customer_singular", "Customer").toLowerCase());
                        }
                    }
                    // Runs on both branches, so listeners also see a cleared pick, with id 0 or an
                    // id that no longer exists.
                    refreshDependentFields(activeField, customerId);
                    resetState();
                    break;
                // Image chosen from a gallery or file source. Only content: and file: URIs are
                // accepted; anything else shows the "pick from other source" toast.
                case REQUEST_FILE_PICK:
                    if (intent != null && intent.getData() != null) {
                        MediaAttachment attachment = activeField.getFile();
                        // The attachment is marked modified before the pick is validated, so it
                        // stays marked even when a later check returns early.
                        attachment.setModified(true);

                        Cursor mediaCursor = null;
                        Uri selectedImageUri = intent.getData();

                        if (selectedImageUri != null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                // The DATA column supplies a filesystem path and MIME_TYPE the
                                // type. A provider with no path for this URI leads to the empty
                                // check below.
                                mediaCursor = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                mediaCursor.moveToFirst();
                                // A content URI without a backing file path cannot be used as a
                                // local path, so the user is asked to pick from another source.
                                if (TextUtils.isEmpty(mediaCursor.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    mediaCursor.close();
                                    return;
                                }
                                // With compression on, the picked image is copied into capturePath
                                // and always labelled image/jpeg, whatever the source type. The
                                // copy is then scanned so the media store sees it.
                                if (compressMedia) {
                                    AppUtils.copyFile(context, mediaCursor.getString(0), capturePath);
                                    attachment.setLocalPath(capturePath);
                                    attachment.setMimeType("image/jpeg");
                                    AppUtils.scanMedia(capturePath, context);
                                } else {
                                    attachment.setLocalPath(mediaCursor.getString(0));
                                    attachment.setMimeType(mediaCursor.getString(1));
                                }
                                mediaCursor.close();
                            } catch (Exception e) {
                                // Any failure while querying or copying ends in the same toast and
                                // leaves the field unrendered.
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (selectedImageUri != null && "file".equals(selectedImageUri.getScheme())) {
                            if (compressMedia) {
                                AppUtils.copyFile(context, selectedImageUri.getPath(), capturePath);
                                attachment.setLocalPath(capturePath);
                                attachment.setMimeType("image/jpeg");
                                AppUtils.scanMedia(capturePath, context);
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
                                if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                        MediaAttachment attachment = activeField.getFile();
                        // Marked modified before validation, as in request 3.
                        attachment.setModified(true);

                        Cursor mediaCursor = null;
                        Uri selectedImageUri = intent.getData();

                        if (selectedImageUri != null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                mediaCursor = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                mediaCursor.moveToFirst();
                                if (TextUtils.isEmpty(mediaCursor.getString(0))) {
                                    Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    mediaCursor.close();
                                    return;
                                }
                                attachment.setLocalPath(mediaCursor.getString(0));
                                attachment.setMimeType(mediaCursor.getString(1));
                                mediaCursor.close();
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
                            if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                    if (employeeId != 0 && choiceResolver.existsInSpec(Long.parseLong(activeField.getTypeExtra()), employeeId)) {
                        activeField.setRemoteValue(String.valueOf(employeeId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(choiceResolver.getListIdentifier(employeeId));
                            // A refresh is queued only when the field is shown as a button.
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setRemoteValue(null);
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
                    activeField.setRemoteValue(latitude + "," + longitude);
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
                            if((autoRefreshOnLocationAll && activeField.isFilteringOfOtherFieldsDependsOnThis()) ||
                                    autoRefreshOnLocation && activeField.isVisibilityOfOtherFieldsDependsOnThis()) {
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
                        activeField.setRemoteValue(list);
                        if(activeField.getView() instanceof LinearLayout) {
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setRemoteValue(null);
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
                        emptyText = employeeStore.getFirstNames(currentKey);
                    }
                    // The employee must exist by local row id, or the field is cleared and the
                    // button shows the default prompt.
                    if (calculationId != 0
                            && employeeStore.existsByRowId(calculationId)) {
                        activeField.setRemoteValue(String.valueOf(calculationId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(
                                    employeeStore.getFullNameByRowId(calculationId)+(activeField.getMappedColumn() == null ? "":emptyText));
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a Employee");
                        }
                    }
                    resetState();
                    break;
                // Camera capture into capturePath. processCapturedFile runs before either branch,
                // so both the direct and the compressed path see the processed file.
                case REQUEST_IMAGE_CAPTURE:
                    // A null capturePath means no capture target was set, so the result is
                    // ignored.
                    if (capturePath != null) {
                        AppUtils.normalizeImage(capturePath, context);
                        // Without compression the attachment is filled in right away as
                        // image/jpeg; with compression ImageSaveTask does the bookkeeping and
                        // re-render.
                        if (!compressMedia) {
                            final MediaAttachment attachment = activeField.getFile();
                            attachment.setModified(true);
                            attachment.setMimeType("image/jpeg");
                            attachment.setLocalPath(capturePath);
                            attachment.setMediaId(null);
                            File file = new File(capturePath);
                            if(file.length() != 0 && file.exists()) {
                                attachment.setFileSize(file.length());
                            } else {
                                attachment.setLocalPath(null);
                                attachment.setAvailable(false);
                            }
                            if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
                                renderForm(false, true, RefreshSource.FromNormal);
                            } else {
                                renderForm(true, false, RefreshSource.FromNormal);
                            }
                        } else {
                            AppUtils.scanMedia(capturePath, context);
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
                            AppUtils.scanMedia(capturePath, context);
                        }
                        final MediaAttachment attachment = activeField.getFile();
                        attachment.setModified(true);
                        attachment.setMimeType("image/png");
                        attachment.setLocalPath(capturePath);
                        attachment.setMediaId(null);
                        File file = new File(capturePath);
                        if(file.length() != 0 && file.exists()) {
                            attachment.setFileSize(file.length());
                        } else {
                            attachment.setLocalPath(null);
                            attachment.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                            MediaAttachment attachment = activeField.getFile();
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
                                    attachment.setMimeType(AppUtils.getMimeType(selectedAudioUri.getPath()));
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
                                if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                            MediaAttachment attachment = activeField.getFile();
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
                                    attachment.setMimeType(AppUtils.getMimeType(selectedVideoUri.getPath()));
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
                                if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                        Cursor mediaCursor = null;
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
                                mediaCursor = context.getContentResolver().query(
                                        selectedImageUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                                MediaStore.Images.ImageColumns.SIZE},
                                        null, null, null);

                                mediaCursor.moveToFirst();
                                // When DATA is empty, the path falls back to the display name
                                // resolved from the URI.
                                path = mediaCursor.getString(0) != null && !mediaCursor.getString(0).isEmpty() ? mediaCursor.getString(0)
                                        : AppUtils.resolveDisplayName(context, selectedImageUri);
                                p = mediaCursor.getString(1);
                                // The SIZE column is read as a string. A null or non-numeric size
                                // throws NumberFormatException and ends in the catch toast.
                                size = Long.parseLong(mediaCursor.getString(2));
                            } else if ("file".equals(selectedImageUri.getScheme())) {
                                path = AppUtils.resolveDisplayName(context, selectedImageUri);
                                File file = new File(selectedImageUri.getPath());
                                size = file.length();
                                p = AppUtils.getMimeType(Uri.fromFile(file).toString());
                            } else {
                                return;
                            }

                            MediaAttachment attachment = activeField.getFile();
                            attachment.setModified(true);
                            attachment.setRecorded(false);

                            // An empty path is rejected, but the attachment is already marked
                            // modified by this point.
                            if(TextUtils.isEmpty(path)) {
                                Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }

                            boolean customSize = activeField.getImageSizeEnabled();
                            // The limit is in bytes: a custom limit in KB times 1024, e.g. 500 KB
                            // gives 512000 bytes. Without a custom limit it is 10485760 bytes (10
                            // × 1024 × 1024).
                            long fileSizeByte = customSize ? activeField.getImageSize()*1024 : 10485760L;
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
                            if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
                                renderForm(false, true, RefreshSource.FromNormal);
                            } else {
                                renderForm(true, false, RefreshSource.FromNormal);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(in.dorsanex.effortaeoncredit.R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            if (mediaCursor != null) {
                                mediaCursor.close();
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
                        final MediaAttachment attachment = activeField.getFile();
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
                        if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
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
                    final MediaAttachment attachment = activeField.getFile();
                    attachment.setModified(true);
                    attachment.setAvailable(true);
                    attachment.setRecorded(true);
                    // When the recorder returns a URI, its resolved path replaces capturePath.
                    // Without a URI, the capturePath set before recording is used.
                    if (intent != null && intent.getData() != null) {
                        try {
                            Uri selectedVideoUri = intent.getData();
                            Cursor mediaCursor = null;
                            if (selectedVideoUri != null && "content".equals(selectedVideoUri.getScheme())) {
                                mediaCursor = context.getContentResolver().query(
                                        selectedVideoUri,
                                        new String[]{MediaStore.Images.ImageColumns.DATA,
                                                MediaStore.Images.ImageColumns.MIME_TYPE},
                                        null, null, null);
                                mediaCursor.moveToFirst();
                                attachment.setLocalPath(mediaCursor.getString(0));
                                capturePath = mediaCursor.getString(0);
                                attachment.setMimeType(mediaCursor.getString(1));
                                mediaCursor.close();
                            } else if (selectedVideoUri != null && "file".equals(selectedVideoUri.getScheme())) {
                                attachment.setMimeType(intent.getType());
                                if(TextUtils.isEmpty(intent.getType())) {
                                    attachment.setMimeType(AppUtils.getMimeType(selectedVideoUri.getPath()));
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
                        if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Form picker result. Any non-zero id is accepted without an existence check.
                case FORMS_ACTIVITY:
                    long formId = intent.getLongExtra("localFormId", 0);
                    if (formId != 0) {
                        activeField.setRemoteValue(String.valueOf(formId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(effortStore.getFormDisplayName(formId));
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setRemoteValue(null);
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
                        final MediaAttachment audioAttachment = activeField.getFile();
                        audioAttachment.setModified(true);
                        audioAttachment.setAvailable(true);
                        audioAttachment.setRecorded(true);
                        audioAttachment.setLocalPath(capturePath);
                        audioAttachment.setMediaId(null);
                        audioAttachment.setMimeType("audio/3gpp");
                        File file = new File(capturePath);
                        if(file.length() != 0 && file.exists()) {
                            audioAttachment.setFileSize(file.length());
                        } else {
                            audioAttachment.setLocalPath(null);
                            audioAttachment.setAvailable(false);
                        }
                        if(activeField != null && activeField.getView() == null && activeField.getViewMode() == null) {
                            renderForm(false, true, RefreshSource.FromNormal);
                        } else {
                            renderForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                // Multi-select custom entity pick, joined with ", " the same way as request 9.
                // This case does not touch dirty.
                case PICK_MULTI_CUSTOMERS_ACTIVITY:
                    ArrayList<String> customEntityIdArrayList = intent.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> customEntityNameList = new ArrayList<String>();
                    if (customEntityIdArrayList != null && customEntityIdArrayList.size() > 0) {
                        for (int i = 0; i < customEntityIdArrayList.size(); i++) {
                            customEntityNameList.add((String) customEntityIdArrayList.get(i));
                        }
                        String list = TextUtils.join(", ", customEntityNameList);
                        activeField.setRemoteValue(list);
                        if(activeField.getView() instanceof LinearLayout) {
                            refreshLater(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        activeField.setRemoteValue(null);
                        refreshLater(RefreshSource.FromOnActivityResult);
                    }
                    resetState();
                    break;
                // Single custom entity pick. A valid pick only updates the button text; no refresh
                // is queued.
                case 35:
                    long entityId = intent.getLongExtra("localCustomEntityId", 0);
                    if (entityId != 0 && customEntityStore.existsById(entityId)) {
                        activeField.setRemoteValue(String.valueOf(entityId));
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(customEntityStore.getTitle(entityId));
                        }
                    } else {
                        // The spec is looked up only to label the prompt. getCustomEntitySpecId
                        // must be numeric, or parseLong throws.
                        CustomEntitySpec customEntitySpec = entityTypeSpecDao.getSpecById(Long.parseLong(activeField.getCustomEntityTypeExtra()));
                        activeField.setRemoteValue(null);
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
        fullWeightLayoutParams = buildFullWeightParams();

        listFilterStore = ListFilterDao.getInstance(appContext);
        appSettings = SettingsCache.getInstance(appContext);
        customerTypeLookup = CustomerTypeDao.getInstance(appContext);
        territoryStore = TerritoryDao.getInstance(appContext);
        effortValidator = CustomerFieldConfigDao.getInstance(appContext);
        customerStore = CustomerRepository.getInstance(appContext);
        customEntityStore = CustomEntityDao.getInstance(appContext);
        entityTypeSpecDao = CustomEntitySpecDao.getInstance(appContext);
        conditionChecker = TerritoryMappingStore.getInstance(appContext);
        visibilityConfigRepository = CustomerTypeConfigRepository.getInstance(getContext());
        employeeStore = EmployeeRepository.getInstance(appContext);
        effortRepository = FieldValidationDao.getInstance(appContext);
        visibilityCriteriaStore = VisibilityCriteriaDao.getInstance(appContext);
        colorDependencyDao = FormFieldColorDependencyDao.getInstance(appContext);
        effortStore = FormDao.getInstance(appContext);
        formFieldsDao = FieldsDao.getInstance(appContext);
        sectionFieldStore = SectionFieldDao.getInstance(appContext);
        sectionFieldSpecStore = FieldSpecStore2.getInstance(appContext);
        formIdMapper = FormSpecDao.getInstance(appContext);
        locationStore = LocationsDao.getInstance(appContext);
        formFieldSpecStore = FieldSpecStore.getInstance(appContext);
        choiceValueStore = FieldValueSpecStore2.getInstance(appContext);
        formFileDao = FormFileDao.getInstance(appContext);
        sectionFileStore = SectionFileDao.getInstance(appContext);
        choiceResolver = EntityStore.getInstance(appContext);
        choiceRepo = EntityFieldSpecStore.getInstance(appContext);
        filterEntityFieldStore = EntityFieldStore.getInstance(appContext);
        configRepository = NoteDao.getInstance(appContext);
        attachmentRepository = FormSpecFollowUpDao.getInstance(appContext);
        autoFillConfigStore = AutoFillConfigDao.getInstance(appContext);
        followUpMappingDao = FollowUpMappingStore.getInstance(appContext);
        sectionValueSpecStore = FieldValueSpecStore3.getInstance(appContext);
        formFilterStore = FormFilterDao.getInstance(appContext);
        uniqueConfigStore = WorkFieldUniqueConfigurationDao.getInstance(appContext);
        dateFormatter = AppUtils.getDateFormat(appContext);
        linkedWorksDao = WorksDao.getInstance(appContext);
        formSpecRepository = WorkStatusDao.getInstance(appContext);
        activitySpecStore = ActivitySpecDao.getInstance(appContext);
        sharingMappingStore = SharingMappingDao.getInstance(appContext);
        employeeRepository = EmployeeRepository.getInstance(appContext);
        entityStore = EntityStore.getInstance(appContext);
        formFilterDao = FormFilterDao.getInstance(appContext);
        locationsDao = LocationsDao.getInstance(appContext);
        territoryDao = TerritoryDao.getInstance(appContext);
        visibilityCriteriaDao = VisibilityCriteriaDao.getInstance(appContext);
        customerTypeStore = CustomerTypeDao.getInstance(appContext);
        territoryParser = TerritoryDao.getInstance(appContext);
        noteStore = NoteDao.getInstance(appContext);
        fieldValueSpecStore = FieldValueSpecStore2.getInstance(appContext);
        uniqueConfigurationDao = WorkFieldUniqueConfigurationDao.getInstance(appContext);
        validationDao = FieldValidationDao.getInstance(appContext);
        employeeGroupMappings = EmployeeGroupStore.getInstance(appContext);
        formDao = FormDao.getInstance(appContext);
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
            localFormId = savedInstanceState.getLong("localFormId");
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
            restoredWork = (Work) savedInstanceState.getSerializable("currentWork");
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
            if (AppUtils.allPermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                captureAudio(requestCode);
            } else {
                Toast toast = Toast.makeText(context, "App needs the requested permissions to continue.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (AppUtils.allPermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                captureImage(requestCode);
            } else {
                Toast toast = Toast.makeText(context, "App needs the requested permissions to continue.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        if (requestCode == 27) {
            if (AppUtils.allPermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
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
        outState.putLong("localFormId", localFormId);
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

                String timeText;
                // As in onDateSet, the buttons follow the stored value, and an empty value brings
                // back the placeholders.
                if (TextUtils.isEmpty(activeField.getRemoteValue())) {
                    pickDate.setText(context.getString(R.string.pick_date_text));
                    timeText = context.getString(R.string.pick_time_text);
                } else {
                    Date updatedDate = DateUtils2.parseDate(activeField.getRemoteValue());
                    SimpleDateFormat pickerTimeFormat = AppUtils.getTimeFormat(appContext);
                    pickDate.setText(dateFormatter.format(updatedDate));
                    timeText = pickerTimeFormat.format(updatedDate);
                }

                pickTime.setText(timeText);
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
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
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
        AppUtils.setupField(parent, textInputLayout, appContext);
        AppUtils.setupEditText(editText, appContext);
        bindEditorAction(editText, field);
    }

	/**
	 * Builds audio controls for one field: a row with view or download and delete, and a row with
	 * capture and pick. The outer layout becomes the field's view and the capture button its
	 * default sub-view.
	 */
	void addAudioControls(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		// setAllCaps exists only from API 14, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		// A background resource of 0 removes the button background, so it draws as flat text.
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				// activeField must be assigned before focusActiveField runs.
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaDirectory(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						// A null queued flag counts as not queued, so the first tap queues the
						// download. Any later tap flips the flag, so a second tap un-queues it and
						// the label goes back to download. startFileTransfer still runs either
						// way.
						media.setQueued(media.isQueued() == null ? true : !media.isQueued());
						viewButton.setText(media.isQueued() ? context.getResources().getString(R.string.download_in_queue) : context.getResources().getString(R.string.download));

						// Persisted before the transfer starts, so the stored queued flag matches
						// the one shown on the button.
						formFileDao.saveFormFile(media);

						// Registered by id so DownloadReceiver can find this instance and fill in
						// its path when the file arrives.
						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.play_button);

		lvOverlay.addView(viewButton, buildHalfWidthParams());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				// The path is read before it is cleared, because the file is deleted only after
				// the form has been re-rendered without it.
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true,false,RefreshSource.FromNormal);
				// Only files under the app media directory are removed from disk, so a file picked
				// from elsewhere on the device is left alone.
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					// When isKeyInUse reports the path, the file stays on disk even though this
					// field has already let go of it.
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildHalfWidthParams());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		final LinearLayout lvAudio = new LinearLayout(context);
		lvAudio.setOrientation(LinearLayout.HORIZONTAL);

		final Button audioCaptureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			audioCaptureButton.setAllCaps(true);
		}

		audioCaptureButton.setBackgroundResource(0);
		audioCaptureButton.setText(R.string.capture_audio_form);
		audioCaptureButton.setBackgroundResource(0);

		audioCaptureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Capturing marks the form as changed, while the pick handlers do not set this
				// flag.
				dirty = true;
				effort.setSubViewId(captureAction);
				effort.setSubView(audioCaptureButton);
				activeField = effort;
				captureAudio(22);
			}
		});
		//set id
		audioCaptureButton.setId(R.id.capture_button);
		lvAudio.addView(audioCaptureButton,buildHalfWidthParams());


		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_audio_form);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickAudio(16);
			}
		});

		lvAudio.addView(pickButton,buildHalfWidthParams());
		lvAV.addView(lvAudio,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(audioCaptureButton);
	}

	/**
	 * Same layout as the audio controls, with video capture and pick. The capture button is the
	 * default sub-view.
	 */
	void addVideoControls(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		viewButton.setBackgroundResource(0);
		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {

					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaDirectory(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						media.setQueued(media.isQueued() == null ? true : !media.isQueued());
						viewButton.setText(media.isQueued() ? context.getResources().getString(R.string.download_in_queue) : context.getResources().getString(R.string.download));

						formFileDao.saveFormFile(media);

						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.play_button);

		lvOverlay.addView(viewButton, buildHalfWidthParams());

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildHalfWidthParams());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		// video feature
		final LinearLayout lvVideo = new LinearLayout(context);
		lvVideo.setOrientation(LinearLayout.HORIZONTAL);

		final Button videoCaptureButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			videoCaptureButton.setAllCaps(true);
		}
		videoCaptureButton.setText(R.string.capture_video_form);
		videoCaptureButton.setBackgroundResource(0);
		videoCaptureButton.setBackgroundResource(0);

		videoCaptureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dirty = true;
				effort.setSubViewId(captureAction);
				effort.setSubView(videoCaptureButton);
				activeField = effort;
				captureVideo(27);
			}
		});
		//set id
		videoCaptureButton.setId(R.id.capture_button);
		lvVideo.addView(videoCaptureButton,buildHalfWidthParams());


		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setText(R.string.pick_video_form);
		pickButton.setBackgroundResource(0);
		pickButton.setBackgroundResource(0);

		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickVideo(17);
			}
		});

		lvVideo.addView(pickButton,buildHalfWidthParams());
		lvAV.addView(lvVideo,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(videoCaptureButton);
	}

	/**
	 * Document controls have no capture row, so the pick button is the default sub-view.
	 * deleteButton is created first because the view handler hides it while a download is queued.
	 */
	void addDocumentControls(final ViewField effort, LinearLayout vf) {

		final LinearLayout lvAV = new LinearLayout(context);
		lvAV.setOrientation(LinearLayout.VERTICAL);

		// edit overlay
		final LinearLayout lvOverlay = new LinearLayout(context);
		lvOverlay.setOrientation(LinearLayout.HORIZONTAL);

		final Button deleteButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteButton.setAllCaps(true);
		}

		final Button viewButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewButton.setAllCaps(true);
		}

		viewButton.setBackgroundResource(0);
		viewButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(playAction);
				effort.setSubView(viewButton);
				activeField = effort;
				focusActiveField();

				MediaAttachment media = effort.getFile();
				if (!TextUtils.isEmpty(media.getPath())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(media.getPath());
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context,"in.dorsanex.effortaeoncredit.fileprovider",file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					else{
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, media.getMimeType());
					startActivity(intent);
				} else if (TextUtils.isEmpty(media.getPath()) && media.getUrl() != null) {

					AppUtils.prepareMediaDirectory(appContext);
					AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());

					if (media.getUrl() != null) {
						media.setPath(null);
						// a download already queued stays queued
						if (media.isQueued() == null) {
							media.setQueued(true);
						} else if (media.isQueued() != null && !media.isQueued()) {
							media.setQueued(!media.isQueued());
						}
						// While queued, the label shows the stored progress when there is one (a
						// progress of 40 reads "40% downloaded..") and the delete button is
						// hidden. Unlike the audio and video handlers, a queued document is never
						// un-queued here.
						if (media.isQueued()) {
							viewButton.setText(media.getProgress() != null ? media.getProgress() + "% downloaded.." : context.getResources().getString(R.string.download_in_queue));
							deleteButton.setVisibility(View.GONE);
						} else {
							viewButton.setText(context.getResources().getString(R.string.download));
						}

						formFileDao.saveFormFile(media);

						if (!attachmentsById.containsKey(media.getId())) {
							attachmentsById.put(media.getId(), media);
						}

						startFileTransfer();
					}
				}

			}
		});

		//set id
		viewButton.setId(R.id.view_button);
		// In edit mode with no download thread, the view button starts labelled as a download.
		if (editMode && downloadThread == null) {
			viewButton.setText(context.getResources().getString(R.string.download));
		}

		lvOverlay.addView(viewButton, buildHalfWidthParams());

		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(deleteAction);
				effort.setSubView(deleteButton);
				activeField = effort;
				MediaAttachment media = effort.getFile();
				String lastPath = media.getPath();
				media.setPath(null);
				media.setRemoteId(null);
				renderForm(true, false, RefreshSource.FromNormal);
				if (!TextUtils.isEmpty(lastPath) && lastPath.startsWith(AppUtils.getMediaDirectory())) {
					if (isKeyInUse(lastPath)) {
						return;
					}
					File file = new File(lastPath);
					if (file.delete()) {
						Toast.makeText(context, "Deleted " + lastPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Could not delete " + lastPath, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		//set id
		deleteButton.setId(R.id.delete_button);
		lvOverlay.addView(deleteButton, buildHalfWidthParams());
		lvOverlay.setId(R.id.edit_controls_layout);

		lvAV.addView(lvOverlay, fieldLayoutParams);

		final LinearLayout lvPick = new LinearLayout(context);
		lvPick.setOrientation(LinearLayout.HORIZONTAL);

		final Button pickButton = new Button(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}

		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_audio_form);
		pickButton.setBackgroundResource(0);
		pickButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effort.setSubViewId(pickAction);
				effort.setSubView(pickButton);
				activeField = effort;
				pickDocument(21);
			}
		});

		lvPick.addView(pickButton,buildHalfWidthParams());
		lvAV.addView(lvPick,fieldLayoutParams);
		//set id
		pickButton.setId(R.id.pick_button);

		vf.addView(lvAV, fieldLayoutParams);
		effort.setView(lvAV);
		effort.setDefaultSubView(pickButton);
	}

	/**
	 * Preallocates the saved file to the size limit off the main thread, then on the main thread
	 * marks the attachment as a JPEG image at that path and re-renders.
	 */
	private class ImageSaveTask extends AsyncTask<Void, Void, Void> {

		String path;
		ViewField effort;
		Integer sizeLimit;

		ImageSaveTask(String path, ViewField effort) {
			this.path = path;
			this.effort = effort;
			// sizeLimit is set only when the size flag is true and the size is positive. Otherwise
			// it stays null and no preallocation happens.
			if (effort.getImageSizeEnabled() != null && effort.getImageSizeEnabled()
					&& effort.getImageSize() != null && effort.getImageSize().intValue() > 0) {
				// The limit is configured in KB and stored in bytes, so 200 becomes 204800. A
				// product above Integer.MAX_VALUE wraps negative, and doInBackground then skips
				// preallocation.
				this.sizeLimit = effort.getImageSize() * 1024;
			}
		}

		protected Void doInBackground(Void... voids) {
			if (sizeLimit != null && sizeLimit > 0) {
				AppUtils.limitImageSize(context, path, sizeLimit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			MediaAttachment media = effort.getFile();
			media.setImage(true);
			media.setMimeType("image/jpeg");
			media.setPath(path);
			media.setRemoteId(null);
			// The size is taken after doInBackground, so it reflects the file as left by
			// preallocateFile.
			media.setSize(new File(path).length());

			// A field with neither a view nor a layout is rendered with renderForm(false, true).
			// One already on screen is rendered with renderForm(true, false).
			if (effort != null && effort.getView() == null && effort.getLayout() == null) {
				renderForm(false, true, RefreshSource.FromNormal);
			} else {
				renderForm(true, false, RefreshSource.FromNormal);
			}
		}

	}

	/**
	 * Like ImageSaveTask, but it keeps the attachment's existing path and type.
	 */
	private class CompressTask extends AsyncTask<Void, Void, Void> {

		String path;
		ViewField effort;
		Integer sizeLimit;

		CompressTask(String path, ViewField effort) {
			this.path = path;
			this.effort = effort;
			if (effort.getImageSizeEnabled() != null && effort.getImageSizeEnabled()
					&& effort.getImageSize() != null && effort.getImageSize().intValue() > 0) {
				this.sizeLimit = effort.getImageSize() * 1024;
			}
		}

		protected Void doInBackground(Void... voids) {
			if (sizeLimit != null && sizeLimit > 0) {
				AppUtils.limitImageSize(context, path, sizeLimit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			MediaAttachment media = effort.getFile();
			// The path and MIME type are kept as they were. The size is read again after
			// preallocation, and the remote id is cleared so the attachment no longer points at a
			// server copy.
			media.setSize(new File(media.getPath()).length());
			media.setRemoteId(null);
			if (effort != null && effort.getView() == null && effort.getLayout() == null) {
				renderForm(false, true, RefreshSource.FromNormal);
			} else {
				renderForm(true, false, RefreshSource.FromNormal);
			}
		}

	}


	void addLabel(ViewField ef, LinearLayout vf) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setText(ef.getLabel());
		LinearLayout v = new LinearLayout(context);
		v.setOrientation(LinearLayout.HORIZONTAL);
		v.addView(tv, buildWeightedParams());
		// The hosting context must be a ThemedActivity, or this cast throws. The row background
		// and the field colour both use its primary colour.
		v.setBackgroundColor(((ThemedActivity) context).getPrimaryColor());
		vf.addView(v, buildFullWeightParams());
		ef.setView(v);
		ef.setColor(((ThemedActivity) context).getPrimaryColor());
	}

    /**
     * Loads form spec data in the background, then renders on the UI thread in onPostExecute.
     */
    class LoadDataTask extends AsyncTask<Void,Void,Void>
    {
        Boolean forceReload = false;
        LoadDataTask() {

        }

        /**
         * With force true, both field lists are rebuilt even when already built.
         */
        LoadDataTask(boolean force) {
            forceReload = force;
        }

        @SuppressLint("UseSparseArrays")

        @Override
        protected Void doInBackground(Void... params) {
            // A localFormId of 0 means there is no local form yet.
            if (localFormId == 0) {
                // No form yet: create a temporary one for the latest spec version
                editMode = true;
                // A null result keeps the given recordId as the spec id.
                Long maxVersion =  formIdMapper.findLatestVersionId(recordId);

                if (maxVersion != null) {
                    recordId = maxVersion;
                }
                final Form effort = new Form();
                effort.setFormSpecId(recordId);
                effort.setTemporary(true);
                effort.setDraft((Boolean) null);
                effort.setDirty(true);
                Date now = new Date();
                effort.setCreationTime(now);
                effort.setModificationTime(now);
                effort.setLocalCreationTime(now);
                effort.setLocalModificationTime(now);
                effortStore.saveForm(effort, false, null);
                // Later steps such as setCached and the pending media check use this local id, so
                // it must be set before the task finishes.
                localFormId = effort.getLocalId();
            } else {
                
                final Form effort = effortStore.getFormForLocalId(localFormId);
                final String message = effortName + " cannot be viewed/modified, as it no longer exists locally.";
                if (effort == null) {
                    // The toast must be shown on the UI thread. The Thread object is only used as
                    // a Runnable here and is never started.
                    uiHandler.post(new Thread(new Runnable() {
                        
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }));
                }
            }
            // A formId of 0, or an empty spec unique id, skips loading the follow-up mappings and
            // leaves followUpFieldMappings unchanged.
            if (formId != 0) {
                String uuid = effortStore.getFormSpecUniqueId(formId);
                if (!TextUtils.isEmpty(uuid)) {
                    followUpFieldMappings = followUpMappingDao.getMappings(uuid);
                }
            }


            // defaultCustomerId defaults to 0, which skips the auto-fill configs entirely.
            if (defaultCustomerId != 0)
            {
                minId = linkedWorksDao.getFormId(defaultCustomerId);
                maxId = linkedWorksDao.getWorkSpecIdOf(defaultCustomerId);
                currentId = linkedWorksDao.getWorkSpecIdOf(currentWorkId);
                String uuid = effortStore.getFormSpecUniqueId(minId);
                if (!TextUtils.isEmpty(uuid)) {
                    subTaskAutoFillConfigs = autoFillConfigStore.getAutoFillConfigs(maxId, currentId);
                }


            }


            // A null or non-positive dependentId leaves hasParentLink and currentId unchanged.
            if (dependentId != null && dependentId > 0) {
                currentId = linkedWorksDao.getWorkSpecIdOf(dependentId);
                hasParentLink = uniqueConfigStore.hasUniqueCheckForWorkSpec(currentId);
            }
            // These lookups use recordId, which may have been swapped for the latest version
            // above, so they must run after that step.
            autoRefreshOnLocation = visibilityCriteriaStore.existsForForm(recordId);
            autoRefreshOnLocationAll = listFilterStore.hasCriteriaForForm(recordId);
            hasFlag = colorDependencyDao.hasCriteriaForForm(recordId);
            focusOnPhotoFields = formFilterStore.hasFilterCriteriaForForm(recordId);
            fieldRows = formFieldSpecStore.getFilteredFormSpecs(recordId, false, false);
            // The lists are kept across runs unless forceReload is set. allEfforts is built with
            // true and fields with false.
            if (allEfforts == null || forceReload) {
                allEfforts = buildEffortList(fieldRows, true);
            }

            if (fields == null || forceReload) {
                fields = buildEffortList(fieldRows, false);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            renderForm(false, true, RefreshSource.FromNormal);

            // Only an existing form starts a file transfer. The new-form branch above always sets
            // editMode to true.
            if (editMode == false)
            {
                startFileTransfer();
            }

            effortStore.setCached(localFormId, false);
            updateViews();
        }
    }

    // Re-renders the form every second while media of this form is still pending.
    private class RefreshThread extends Thread {
    	public void run()
    	{
    		// Each pass renders, then checks for pending media. If none is left, it renders once
    		// more and exits.
    		while (!isInterrupted())
    		{
    			// Rendering is skipped while context is null. A non-null context must be an
    			// Activity.
    			if (context != null)
    				((Activity)context).runOnUiThread(new Runnable()
    			{

					public void run() {
						renderForm(false, true, RefreshSource.FromNormal);						
					}
    				
    			});
        		// Cellular permission is read on every pass, so a setting change applies on the
        		// next tick.
        		boolean enableForCellular = AppUtils.isCellularDataAllowed(appContext);
        		boolean hasFiles = formFileDao.hasPendingMedia(appContext, localFormId, enableForCellular);
        		if (!hasFiles)
        		{
        			if(context != null)
        			((Activity)context).runOnUiThread(new Runnable()
        	        {

    					public void run() {
    						renderForm(false, true, RefreshSource.FromNormal);
    						
    					}
        				
        	        });
        			return;
        		}
    			try
    			{
    				sleep(1000);
    			}
    			catch (InterruptedException ex)
    			{
    				// An interrupt during the sleep still gets a final render before the thread
    				// exits.
    				if(context != null)
    	    			((Activity)context).runOnUiThread(new Runnable()
    	    	        {

    						public void run() {
    							renderForm(false, true, RefreshSource.FromNormal);
    							
    						}
    	    				
    	    	        });
    				return;
    			}
    		}
    		// Reached only when the interrupt flag is seen at the top of the loop.
    		if (context != null)
				((Activity)context).runOnUiThread(new Runnable()
			{

				public void run() {
					renderForm(false, true, RefreshSource.FromNormal);						
				}
				
			});
    	}
    }

    @Override
    public void setMode(int mode) {
        displayMode = mode;
    }

    private boolean containsId(List<String> ids, Long id) {
        return ids != null && id != null && ids.contains(String.valueOf(id));
    }

    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
