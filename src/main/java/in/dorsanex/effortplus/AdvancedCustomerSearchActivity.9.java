package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.NoteDao;
import in.dorsanex.effortplus.dao.PageSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SectionSpecDao2;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Screen for an advanced customer search, built on the customer edit layout. It receives date,
 * time, tab, permission, loader, click and focus callbacks itself; every listener method below
 * works on the fields of this one activity.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		TabLayout.OnTabSelectedListener,
		ActivityCompat.OnRequestPermissionsResultCallback,
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnFocusChangeListener {
	private Toolbar toolbar;
	private FormDao formDao;
	private CountryStore countryStore;
	private CustomerFieldConfigDao2 fieldConfigDao;
	private CustomerTypeDao customerTypeDao;
	private SettingsCache settingsCache;
	private FieldsDao fieldsDao;
	private NoteDao noteDao;
	private FormSpecDao formSpecDao;
	private WorkSpecDao workSpecDao;
	private CustomerRepository customerRepository;
	private FieldSpecStore fieldSpecStore;
	private FieldValueSpecStore2 fieldValueSpecStore;
	private FormFileDao formFileDao;
	private SectionFieldDao sectionFieldDao;
	private SectionSpecDao2 sectionSpecDao;
	private FieldSpecStore2 dependencyDao;
	private FieldValueSpecStore3 choiceLookup;
	private SectionFileDao sectionFileDao;
	private PageSpecDao pageSpecDao;
	private EntityStore entityStore;
	private EntityFieldSpecStore entityPermissions;
	private EmployeeRepository employeeRepository;
	private DataSourceFormSpecDao dataSourceFormSpecDao;
	private DataSourceHeaderDao dataSourceHeaderDao;
	private DataSourceRequestParamsDao requestParamsDao;
	private DataSourceResponseMappingDao responseMappingDao;
	private VisibilityCriteriaDao visibilityCriteriaDao;
	private ListFilterDao listFilterDao;
	private ProgressBar progressBar;
	private Customer loadedCustomer;
	private Customer customer;
	private Spinner typeSpinner;
	private Spinner countrySpinner;
	private List<CustomerType> categories;
	private TabLayout tabLayout;
	private View nameLayout;
	private View typeLayout;
	private View phoneLayout;
	private View addressLayout;
	private View primaryContactLayout;
	private View secondaryContactLayout;
	private View streetLayout;
	private View areaLayout;
	private View landmarkLayout;
	private View cityLayout;
	private View stateLayout;
	private View districtLayout;
	private View pinCodeLayout;
	private View countryLayout;
	private View pcFirstNameLayout;
	private View pcLastNameLayout;
	private View pcTitleLayout;
	private View pcPhoneLayout;
	private View pcEmailLayout;
	private View scFirstNameLayout;
	private View scLastNameLayout;
	private View scTitleLayout;
	private View scPhoneLayout;
	private View scEmailLayout;
	private EditText nameInput;
	private EditText phoneInput;
	private EditText streetInput;
	private EditText areaInput;
	private EditText landmarkInput;
	private EditText cityInput;
	private EditText stateInput;
	private EditText districtInput;
	private EditText pinCodeInput;
	private EditText pcFirstNameInput;
	private EditText pcLastNameInput;
	private EditText pcTitleInput;
	private EditText pcPhoneInput;
	private EditText pcEmailInput;
	private EditText scFirstNameInput;
	private EditText scLastNameInput;
	private EditText scTitleInput;
	private EditText scPhoneInput;
	private EditText scEmailInput;
	private AdvancedCustomerSearchFragment searchFragment;
	private String customerLabel;
	private List<String> countryNames;
	private boolean editMode;
	private long localCustomerId;
	private long formSpecId;
	private long remoteFormId;
	private long localFormId;
	boolean loggingEnabled = true;
	private boolean visibilityCriteriaEnabled;
	private boolean filteringCriteriaEnabled;
	private ArrayList<FieldValue> fieldDefinitions;
	private int customerTypeCount;
	long lastFetchTime = 0;
	private Button rejectButton;
	private boolean isDraft;
	private boolean refreshPosted;
	private boolean hasFieldMappingCriteriaEnabled;
	private ViewField focusedField;
	Context context;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private boolean capturePending;
	private String intentAction;
	private String currentValue;
	private View containerView;
	private SimpleDateFormat timeFormat2;
	boolean hasErrors = false;
	AlertDialog alertDialog;
	private boolean hasFieldMappings;
	private Context activityContext;

	/**
	 * Fresh starts begin with BeforeSaveButtonClick. The value is saved and restored under the key
	 * "validationMode".
	 */
	public enum SaveTiming {
		AfterSaveButtonClick, BeforeSaveButtonClick
	};

	/**
	 * Tells refreshFields what triggered a refresh. Only FromNormal is passed by the callbacks
	 * here.
	 */
	private enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll,
	}

	/**
	 * Cached filtering results, keyed by string. A fresh start gets an empty map, and a restore
	 * reads it back from "cachedFilteringResults".
	 */
	HashMap<String, FilterResult> filterCache;
	LinearLayout.LayoutParams layoutParams;
	LinearLayout.LayoutParams blockParams;

	SaveTiming saveTiming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_search);
		// The application context outlives this activity. activityContext holds the activity
		// itself for anything that needs a window.
		context = getApplicationContext();
		activityContext = this;
		// Clears any selection left in the application before this screen builds its state.
		EffortApplication.setCurrentScreen((String) null);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		Intent intent = getIntent();
		intentAction = intent.getAction();
		customerTypeDao = CustomerTypeDao.getInstance(getApplicationContext());
		customerRepository = CustomerRepository.getInstance(getApplicationContext());
		settingsCache = SettingsCache.getInstance(getApplicationContext());
		countryStore = CountryStore.getInstance(getApplicationContext());
		fieldConfigDao = CustomerFieldConfigDao2.getInstance(getApplicationContext());
		// Label used in the title and messages. It defaults to "Customer" when no setting exists.
		customerLabel = settingsCache.getPlainText("label_customer_singular", "Customer");
		layoutParams = createFieldParams();
		blockParams = createEditParams();
		visibilityCriteriaDao = VisibilityCriteriaDao
				.getInstance(getApplicationContext());
		listFilterDao = ListFilterDao
				.getInstance(getApplicationContext());
		formDao = FormDao
				.getInstance(getApplicationContext());
		fieldsDao = FieldsDao.getInstance(getApplicationContext());
		noteDao = NoteDao.getInstance(getApplicationContext());
		formSpecDao = FormSpecDao
				.getInstance(getApplicationContext());
		workSpecDao = WorkSpecDao.getInstance(getApplicationContext());
		fieldSpecStore = FieldSpecStore.getInstance(getApplicationContext());
		fieldValueSpecStore = FieldValueSpecStore2.getInstance(getApplicationContext());
		formFileDao = FormFileDao
				.getInstance(getApplicationContext());
		sectionFieldDao = SectionFieldDao
				.getInstance(getApplicationContext());
		sectionSpecDao = SectionSpecDao2
				.getInstance(getApplicationContext());
		dependencyDao = FieldSpecStore2.getInstance(getApplicationContext());
		choiceLookup = FieldValueSpecStore3
				.getInstance(getApplicationContext());
		sectionFileDao = SectionFileDao
				.getInstance(getApplicationContext());
		pageSpecDao = PageSpecDao
				.getInstance(getApplicationContext());
		entityStore = EntityStore
				.getInstance(getApplicationContext());
		entityPermissions = EntityFieldSpecStore
				.getInstance(getApplicationContext());
		employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
		dataSourceFormSpecDao = DataSourceFormSpecDao
				.getInstance(getApplicationContext());
		dataSourceHeaderDao = DataSourceHeaderDao
				.getInstance(getApplicationContext());
		requestParamsDao = DataSourceRequestParamsDao
				.getInstance(getApplicationContext());
		responseMappingDao = DataSourceResponseMappingDao
				.getInstance(getApplicationContext());
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		// Fixed 24-hour pattern in the US locale, so this value does not follow the user's date
		// and time settings.
		timeFormat2 = new SimpleDateFormat("HH:mm", Locale.US);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// A null bundle means a fresh start, so everything is read from the intent. On recreation
		// only the values in the else branch are read back, and their keys must match the ones
		// written when state is saved.
		if (savedInstanceState == null) {
			saveTiming = SaveTiming.BeforeSaveButtonClick;
			// Returns 0 when the extra is absent. A customer id of 0 later forces edit mode.
			localCustomerId = intent.getLongExtra("_id", 0);
			editMode = intent.getBooleanExtra("editMode", false);
			localFormId = intent.getLongExtra("_id", 0);
			remoteFormId = intent.getLongExtra("remote_id", 0);
			filterCache = new HashMap<String, FilterResult>();
			Form form = null;
			// Local id wins over remote id. With neither id, a new empty Form is used, and the
			// null check below covers lookups that find nothing.
			if (localFormId != 0) {
				form = formDao.getFormByLocalId(localFormId);
			} else if (remoteFormId != 0) {
				form = formDao.getFormById(remoteFormId);
			} else {
				form = new Form();
			}
			// a draft form is always opened for editing
			if (form != null && form.getDraft() != null
					&& form.getDraft()) {
				editMode = true;
				isDraft = true;
			}

			// The spec id comes from the stored form only when viewing. Editing, including drafts,
			// takes it from the "form_spec_id" extra instead.
			if (localFormId != 0 && !editMode) {
				formSpecId = formDao.getFormSpecIdForLocal(localFormId);
			} else if (remoteFormId != 0 && !editMode) {
				formSpecId = formDao.getFormSpecIdByRemoteId(remoteFormId);
			} else {
				formSpecId = intent.getLongExtra("form_spec_id", 0);
			}
			// Editing always moves to the newest version of the spec. A null result keeps the id
			// found above.
			if (editMode && formSpecId != 0) {
				Long latestVersion = formSpecDao
						.findLatestVersionId(formSpecId);
				if (latestVersion != null) {
					formSpecId = latestVersion;
				}
			}

			// Unchecked cast. The result is null when the intent carries no "fields" extra.
			fieldDefinitions = (ArrayList<FieldValue>) intent
					.getSerializableExtra("fields");
		} else {
			hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean(
					"hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
			hasFieldMappings = savedInstanceState.getBoolean(
					"hasFieldMappings", hasFieldMappings);
			saveTiming = (SaveTiming) savedInstanceState
					.getSerializable("validationMode");
			filterCache = (HashMap<String, FilterResult>) savedInstanceState
					.getSerializable("cachedFilteringResults");
			localCustomerId = savedInstanceState.getLong("localCustomerId");
			editMode = savedInstanceState.getBoolean("editMode");
			loadedCustomer = (Customer) savedInstanceState
					.getSerializable("originalCustomer");
			customer = (Customer) savedInstanceState
					.getSerializable("currentCustomer");
		}
		// A null list counts as zero customer types.
		categories = customerTypeDao.getCustomerTypes();
		if (categories == null) {
			customerTypeCount = 0;
		} else {
			customerTypeCount = categories.size();
		}
		// An id of 0 means a new customer, so edit mode is forced even over a restored value.
		if (localCustomerId == 0) {
			editMode = true;
		} else {
			// see if customer still exists
			if (!customerRepository.existsById(localCustomerId)) {
				Toast.makeText(this,
						"The selected " + customerLabel.toLowerCase()
								+ " no longer exists on the device.",
						Toast.LENGTH_LONG).show();
				// finish() does not return from onCreate, so the setup below still runs for a
				// missing customer.
				finish();
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// With the default label this reads "Advanced customer search".
		actionBar.setTitle("Advanced "+customerLabel.toLowerCase()+" search");
		AppUtils.styleActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		categories = customerTypeDao.getCustomerTypes();
		countryNames = countryStore.getCountryNames();
		// The hint takes index 0, so real countries start at spinner position 1.
		countryNames.add(0, getString(R.string.countrySpinnerHint));
		addressLayout = (View) findViewById(R.id.addressEditLayout);
		setCustomTheme(addressLayout);
		primaryContactLayout = (View) findViewById(R.id.pcEditLayout);
		setCustomTheme(primaryContactLayout);
		secondaryContactLayout = (View) findViewById(R.id.scEditLayout);
		setCustomTheme(secondaryContactLayout);
		TextView textView = (TextView) findViewById(R.id.editCompanySectionTextView);
		setCustomTheme(textView);
		textView.setText(customerLabel);
		rejectButton = (Button) findViewById(R.id.rejectButton2);
		nameLayout = (View) findViewById(R.id.nameEditLayout);
		nameInput = (EditText) findViewById(R.id.nameEditText);
		AppUtils.setupField(nameLayout, nameInput, context);
		AppUtils.setupEditText(nameInput, context);
		typeLayout = (View) findViewById(R.id.typeEditLayout);
		typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		AppUtils.setupField(typeLayout, typeSpinner, context);
		phoneLayout = (View) findViewById(R.id.phoneEditLayout);
		phoneInput = (EditText) findViewById(R.id.phoneEditText);
		AppUtils.setupField(phoneLayout, phoneInput, context);
		streetLayout = (View) findViewById(R.id.streetEditLayout);
		streetInput = (EditText) findViewById(R.id.streetEditText);
		AppUtils.setupField(streetLayout, streetInput, context);
		AppUtils.setupEditText(streetInput, context);
		areaLayout = (View) findViewById(R.id.areaEditLayout);
		areaInput = (EditText) findViewById(R.id.areaEditText);
		AppUtils.setupField(areaLayout, areaInput, context);
		AppUtils.setupEditText(areaInput, context);
		landmarkLayout = (View) findViewById(R.id.landmarkEditLayout);
		landmarkInput = (EditText) findViewById(R.id.landmarkEditText);
		AppUtils.setupField(landmarkLayout, landmarkInput, context);
		AppUtils.setupEditText(landmarkInput, context);
		cityLayout = (View) findViewById(R.id.cityEditLayout);
		cityInput = (EditText) findViewById(R.id.cityEditText);
		AppUtils.setupField(cityLayout, cityInput, context);
		AppUtils.setupEditText(cityInput, context);
		stateLayout = (View) findViewById(R.id.stateEditLayout);
		stateInput = (EditText) findViewById(R.id.stateEditText);
		AppUtils.setupField(stateLayout, stateInput, context);
		AppUtils.setupEditText(stateInput, context);
		districtLayout = (View) findViewById(R.id.districtEditLayout);
		districtInput = (EditText) findViewById(R.id.districtEditText);
		AppUtils.setupField(districtLayout, districtInput, context);
		AppUtils.setupEditText(districtInput, context);
		pinCodeLayout = (View) findViewById(R.id.pinCodeEditLayout);
		pinCodeInput = (EditText) findViewById(R.id.pinCodeEditText);
		AppUtils.setupField(pinCodeLayout, pinCodeInput, context);
		countryLayout = (View) findViewById(R.id.countryEditLayout);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		AppUtils.setupField(countryLayout, countrySpinner, context);
		pcFirstNameLayout = (View) findViewById(R.id.pcFirstNameEditLayout);
		pcFirstNameInput = (EditText) findViewById(R.id.pcFirstNameEditText);
		AppUtils.setupField(pcFirstNameLayout, pcFirstNameInput, context);
		AppUtils.setupEditText(pcFirstNameInput, context);
		pcLastNameLayout = (View) findViewById(R.id.pcLastNameEditLayout);
		pcLastNameInput = (EditText) findViewById(R.id.pcLastNameEditText);
		AppUtils.setupField(pcLastNameLayout, pcLastNameInput, context);
		AppUtils.setupEditText(pcLastNameInput, context);
		pcTitleLayout = (View) findViewById(R.id.pcTitleEditLayout);
		pcTitleInput = (EditText) findViewById(R.id.pcTitleEditText);
		AppUtils.setupField(pcTitleLayout, pcTitleInput, context);
		AppUtils.setupEditText(pcTitleInput, context);
		pcPhoneLayout = (View) findViewById(R.id.pcPhoneEditLayout);
		pcPhoneInput = (EditText) findViewById(R.id.pcPhoneEditText);
		AppUtils.setupField(pcPhoneLayout, pcPhoneInput, context);
		pcEmailLayout = (View) findViewById(R.id.pcEmailEditLayout);
		pcEmailInput = (EditText) findViewById(R.id.pcEmailEditText);
		AppUtils.setupField(pcEmailLayout, pcEmailInput, context);
		AppUtils.setupEditText(pcEmailInput, context);
		scFirstNameLayout = (View) findViewById(R.id.scFirstNameEditLayout);
		scFirstNameInput = (EditText) findViewById(R.id.scFirstNameEditText);
		AppUtils.setupField(scFirstNameLayout, scFirstNameInput, context);
		AppUtils.setupEditText(scFirstNameInput, context);
		scLastNameLayout = (View) findViewById(R.id.scLastNameEditLayout);
		scLastNameInput = (EditText) findViewById(R.id.scLastNameEditText);
		AppUtils.setupField(scLastNameLayout, scLastNameInput, context);
		AppUtils.setupEditText(scLastNameInput, context);
		scTitleLayout = (View) findViewById(R.id.scTitleEditLayout);
		scTitleInput = (EditText) findViewById(R.id.scTitleEditText);
		AppUtils.setupField(scTitleLayout, scTitleInput, context);
		AppUtils.setupEditText(scTitleInput, context);
		scPhoneLayout = (View) findViewById(R.id.scPhoneEditLayout);
		scPhoneInput = (EditText) findViewById(R.id.scPhoneEditText);
		AppUtils.setupField(scPhoneLayout, scPhoneInput, context);
		scEmailLayout = (View) findViewById(R.id.scEmailEditLayout);
		scEmailInput = (EditText) findViewById(R.id.scEmailEditText);
		AppUtils.setupField(scEmailLayout, scEmailInput, context);
		AppUtils.setupEditText(scEmailInput, context);
		// The fragment is declared in the layout, so it exists once setContentView has run.
		searchFragment = (AdvancedCustomerSearchFragment) getSupportFragmentManager()
				.findFragmentById(R.id.advancedCustomerFragment);
		showFormFragment();
		// The type adapter is set only when types exist. The type row is hidden on the next lines
		// either way.
		if (categories != null && categories.size() > 0) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, buildCategoryList());
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(arrayAdapter);
		}
		typeLayout.setVisibility(View.GONE);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countryNames);
		countryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		// onCreateLoader reads localCustomerId, so the loader must start only after that id is
		// settled above.
		getSupportLoaderManager().initLoader(0,null,this);
		// savedInstanceState is null on a fresh start. Only exceptions raised while starting the
		// task reach this catch.
		try {
			new InitTask(savedInstanceState).execute();
		} catch (Exception exception) {
		}
	}


	/**
	 * Loads the single customer row by appending the local id to the content URI, for example id
	 * 42 gives ".../42". The loader id and bundle are not used.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		Uri uri = Uri.withAppendedPath(EffortProvider.Customers.CONTENT_URI, ""
				+ localCustomerId);
		return new CursorLoader(getApplicationContext(), uri,
				EffortProvider.Customers.PROJECTION, null, null, null);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customers_search, menu);
		return true;
	}

	/**
	 * Two kinds of date field exist. A Button holds a date only, and a LinearLayout holds a date
	 * button plus a time button.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, so a date-only value is midnight with no leftover time or
		// milliseconds from "now".
		calendar.clear();
		// monthOfYear is zero-based as delivered by DatePicker, so 0 is January.
		calendar.set(year, monthOfYear,dayOfMonth);
		if (focusedField != null && focusedField.getView() != null
				&& focusedField.getView() instanceof Button) {
			focusedField.setRemoteValue(AppUtils.formatDate(calendar
					.getTime()));
			((Button) focusedField.getView()).setText(dateFormat
					.format(calendar.getTime()));
			onFieldValueChanged(focusedField);
			// && binds tighter than ||, so this reads (filtering enabled and others filter on this
			// field) or (visibility enabled and others' visibility depends on it). A refresh runs
			// only then.
			if (filteringCriteriaEnabled
					&& focusedField.isFilteringOfOtherFieldsDependsOnThis()
					|| visibilityCriteriaEnabled
					&& focusedField
							.isVisibilityOfOtherFieldsDependsOnThis()) {
				refreshFields(RefreshSource.FromNormal);
			}
		} else if (focusedField != null && focusedField.getView() != null
				&& focusedField.getView() instanceof LinearLayout) {
			// date-time field: keep the stored time and replace only the date
			String remotevalue = focusedField.getRemoteValue();
			// With no stored value, the current date and time form the base, so the time part
			// defaults to now.
			Date date;
			if (!TextUtils.isEmpty(remotevalue)) {
				date = DateUtils2.parseDate(remotevalue);
			} else {
				date = Calendar.getInstance().getTime();
			}
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(date);
			cal2.set(Calendar.YEAR, year);
			cal2.set(Calendar.MONTH, monthOfYear);
			cal2.set(Calendar.DATE, dayOfMonth);
			// The stored value always carries both date and time, even when only the date was
			// picked.
			focusedField.setRemoteValue(DateUtils2.formatDate(cal2.getTime()));
			LinearLayout layout = (LinearLayout) focusedField.getView();
			Button dateButton = (Button) layout
					.findViewById(R.id.pick_date_button);
			Button timeButton = (Button) layout
					.findViewById(R.id.pick_time_buton);
			String datetext, timetext;
			if (TextUtils.isEmpty(focusedField.getRemoteValue())) {
				datetext = getString(R.string.pick_date_text);
				timetext = getString(R.string.pick_time_text);
				dateButton.setText(datetext);
			} else {
				Date date2 = DateUtils2.parseDate(focusedField.getRemoteValue());
				SimpleDateFormat localDateFormat = AppUtils.getDateFormat(getApplicationContext());
				SimpleDateFormat localTimeFormat = AppUtils.getTimeFormat(getApplicationContext());
				datetext = localDateFormat.format(date2);
				timetext = localTimeFormat.format(date2);
				dateButton.setText(datetext);
			}
			// The time button is updated in both branches, so it keeps showing the preserved time.
			timeButton.setText(timetext);
		}

		// Gives focus back to the field that opened the dialog.
		focusCurrentField();
	}
	/**
	 * Reacts to focus moving between dynamic fields. Views without a field tag are ignored.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		final ViewField field = getFieldFromTag(v);
		if (field == null) {
			return;
		}
		// While a capture is pending, focus changes are ignored entirely, so focusedField keeps
		// the field that started the capture.
		if (capturePending) {
			return;
		}
		
		// Losing focus triggers an attachment load for the field.
		if (!hasFocus) {
			loadAttachments(field);
		}
		if (hasFocus) {
			if (!capturePending) {
				focusedField = field;
			}
			// Remembers the view that last gained focus. Only that view's later focus loss can
			// post a refresh.
			containerView = v;
		}
		// Text fields commit their value only when focus leaves them, not on each keystroke.
		if (!hasFocus && v instanceof EditText) {
			readFieldValue(field, false);
			onFieldValueChanged(field);
		}
		// Only one refresh is posted while this flag is set. This method never clears it.
		if (refreshPosted) {
			return;
		}
		if (!hasFocus && containerView == v) {
			refreshPosted = true;
			// Posting defers the refresh until the focus change has finished, rather than
			// rebuilding fields inside the callback.
			AppUtils.mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Same precedence as in onDateSet: either criteria kind must be enabled and
					// depend on this field before any refresh runs.
					if (filteringCriteriaEnabled
							&& field.isFilteringOfOtherFieldsDependsOnThis()
							|| visibilityCriteriaEnabled
							&& field
									.isVisibilityOfOtherFieldsDependsOnThis()) {
						if (loggingEnabled) {
							Log.v("observe", "showdata from onfocus change ");
						}
						refreshFields(RefreshSource.FromNormal);
					}
				}
			});
		}
	}

}
