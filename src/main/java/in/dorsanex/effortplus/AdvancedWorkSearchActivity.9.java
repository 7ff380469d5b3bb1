package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends ThemedActivity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
		View.OnClickListener, View.OnFocusChangeListener {
	private FormDao workflowRepository;
	private WorkSpecDao cacheRepository;
	private SectionFieldDao sectionFieldRepository;
	private ArrayList<ViewField> fieldList;
	private IndexedDatePickerDialog commonHelper;
	private IndexedTimePickerDialog dateTimeHelper;
	Context context2;
	AlertDialog alertDialog;
	WorkFlowStatusDao formRepository;
	LinearLayout.LayoutParams fieldLayoutParams;
	LinearLayout.LayoutParams labelLayoutParams;
	SaveTiming saveTiming;
	boolean captureLocationInUpdate;
	private long localFormId;
	private ViewField pendingField;
	private boolean canEditAfterSave;
	private boolean canEditBeforeSave;
	private boolean dataLoaded;
	boolean busy = false;
	boolean autoSave = true;
	private String[] yesNoOptions = { "Pick Yes or No", "Yes", "No" };
	int currentSectionIndex = 0;
	int currentRowIndex = 0;
	private boolean editMode;
	boolean allowEmptyValues = true;
	// Identifies which sub-view of a field was last used, so focus can be restored after a refresh
	private Integer viewAction = 1;
	private Integer deleteAction = 2;
	private Integer captureAction = 3;
	private Integer pickAction = 4;

	public enum SaveTiming {
		AfterSaveButtonClick,
		BeforeSaveButtonClick
	}

	// Tells populateForm what caused a refresh.
	private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	// Only onTextChanged acts, and only for numeric fields.
	class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Recomputing dependent values is skipped while a camera capture is in progress.
			if (!cameraCaptureInProgress) {
				syncDependentValues(false);
			}
		}
	}

	void addSpinnerField(ViewField field, LinearLayout ll) {
		Spinner spinner = new Spinner(this);
		ll.addView(spinner, labelLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);
		AppUtils.setupField(ll, spinner, context2);
	}

	void updateTextField(ViewField field, int operationInProgress,
			String computedValue) {
		// A null computed flag is treated as not computed.
		boolean isFormulaField = field.isComputedField() != null ? field
				.isComputedField() : false;
		EditText editText = (EditText) field.getView();
		editText.setText(computedValue);
		// The field is read-only when its label view is 0, when operationInProgress is 2, when it
		// is computed, or when its remote field is 1. Otherwise it is explicitly re-enabled, so a
		// disabled state from an earlier update does not persist.
		if ((field.getLabelView() != null && field.getLabelView().intValue() == 0)
				|| operationInProgress == 2 || isFormulaField || (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			editText.setEnabled(false);
		} else {
			editText.setEnabled(true);
		}
		editText.setTextColor(field.getColor());
	}

	void addTextInputField(ViewField field, LinearLayout ll) {

		boolean isFormulaField = field.isComputedField() != null ? field
				.isComputedField() : false;
		final TextInputLayout tilLabel = new TextInputLayout(this);
		final EditText editText = new EditText(this);
		CharSequence hint;
		if (editMode) {
			String fieldHintValue = AppUtils.getFieldHint(field);
			fieldHintValue = TextUtils.isEmpty(fieldHintValue) ? ""
					: "(" + fieldHintValue + ")";
			// The hint, if any, is appended in parentheses inside bold markup. For example, label
			// "Amount" and hint "INR" give "<b>Amount(INR)</b>".
			hint = Html.fromHtml("<b>" + field.getLabel()
					+ (editMode ? (field.getRequired() ? ""
							: "") : "") + fieldHintValue + "</b>");
		} else {
			hint = field.getLabel()
					+ (editMode ? (field.getRequired() ? "" : "") : "");
		}
		editText.setHint(hint);
		// A computed field is never typed into, so its label hint is replaced and the input
		// disabled.
		if (isFormulaField) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
		}
        switch (field.getType()) {
			// Types 2 and 16 accept signed decimals. Only editable ones get the watcher, so typing
			// in them recomputes dependent fields.
			case 2:
			case 16:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				if (!isFormulaField) {
					editText.addTextChangedListener(new SearchTextWatcher());
				}
				break;
			case 28:
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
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
			default:
				break;
		}


		tilLabel.addView(editText, labelLayoutParams);
		ll.addView(tilLabel, labelLayoutParams);
		field.setView(editText);
		// The tag lets the shared focus listener find the field that owns this view.
		editText.setTag(field);
		editText.setOnFocusChangeListener(this);
		tilLabel.setId(R.id.label_for_view);
		AppUtils.setupField(ll, tilLabel, context2);
		AppUtils.configureEditText(editText, getApplicationContext());
		bindEditorAction(editText, field);
	}

	void addLocationPicker(final ViewField field, LinearLayout ll) {
		final EditText editText = new EditText(this);
		editText.setId(R.id.pick_location_edittext);
		final Button button = new Button(this);
		// setAllCaps exists only from API 14.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			button.setAllCaps(true);
		}
		// Resource 0 removes the button background, leaving a flat text button in the primary
		// color.
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		button.setId(R.id.pick_location_button);
		button.setText(R.string.pick_a_location);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Records the pick button as the last-used subview, so focus returns to it after
				// the form refreshes.
				field.setSubViewId(pickAction);
				field.setSubView(button);
				pendingField = field;
				markPendingField(field);
				Intent locationpickerIntent = new Intent(AdvancedWorkSearchActivity.this,
						LocationPickerFromMapActivity.class);
				try {
					// The remote value is read as "latitude,longitude". For example, "12.97,77.59"
					// passes latitude 12.97 and longitude 77.59. Without a comma, the picker opens
					// with no start position.
					if (!TextUtils.isEmpty(field.getRemoteValue())
							&& (field.getRemoteValue().indexOf(",") != -1)) {
						String[] latlongStr = field.getRemoteValue().split(
								",");
						locationpickerIntent.putExtra("latitude", Double
								.parseDouble(latlongStr[0]));
						locationpickerIntent.putExtra("longitude", Double
								.parseDouble(latlongStr[1]));
					}
					startActivityForResult(locationpickerIntent, 7);
				} catch (NumberFormatException nf) {
					// Malformed coordinates: the picker is not opened
				}

			}
		});
		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.addView(editText, labelLayoutParams);
		vertical.addView(button, labelLayoutParams);
		ll.addView(vertical, labelLayoutParams);
		if ((canEditBeforeSave && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (canEditAfterSave && field
						.isVisibilityOfOtherFieldsDependsOnThis())) {
			editText.setOnFocusChangeListener(this);
		}
		// A default subview is set only when none exists, so an earlier button choice survives a
		// rebuild of the views.
		if (field.getSubView() == null) {
			field.setSubViewId(viewAction);
			field.setSubView(editText);
		}
		field.setView(vertical);
		editText.setTag(field);
		editText.setOnFocusChangeListener(this);
		AppUtils.setupField(ll, editText, context2);
	}

	void updateLocationField(ViewField field, int operationInProgress,
                             String computedValue) {
		LinearLayout viewCluster = (LinearLayout) field.getView();
		// The field's view must be the cluster built by addLocationPicker, since the children are
		// found by the ids set there.
		final EditText editText = (EditText) viewCluster
				.findViewById(R.id.pick_location_edittext);
		editText.setHint(field.getRequired().booleanValue() ? "Required" : "Optional");
		editText.setText(computedValue);
		Button button = (Button) viewCluster
				.findViewById(R.id.pick_location_button);
		if ((field.getLabelView() != null && field.getLabelView().intValue() == 0)
				|| operationInProgress == 2 || (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			editText.setEnabled(false);
			button.setEnabled(false);
		} else {
			editText.setEnabled(true);
			button.setEnabled(true);
		}
		colorField(field);

		editText.setTextColor(field.getColor());
		// When the refreshed field is the one last acted on, its subview is re-pointed to the edit
		// text or button in this cluster, chosen by subViewId, and focus is restored there.
		if ((pendingField != null) && field.equals(pendingField)) {
			if ((pendingField.getSubView() != null)
					&& (pendingField.getSubViewId() != null)) {
				// Both sides are Integer objects, so == compares references. It matches here
				// because boxed values from 1 to 4 share Integer's cached instances.
				if (pendingField.getSubViewId() == viewAction) {
					pendingField.setSubView(editText);
					field.setSubView(editText);
				} else if (pendingField.getSubViewId() == pickAction) {
					pendingField.setSubView(button);
					field.setSubView(button);
				}
				focusActiveField();

			}
		}
	}

	void addTimePickerButton(final ViewField field, LinearLayout ll) {
		Button button = new Button(this); // Button
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingField = field;
				markPendingField(field);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentHourMinute());
				// The remote time is expected as "HH:mm", with at least five characters. For
				// example, "09:45" gives hour 9 and minute 45. When there is no value, the picker
				// starts at the current hour and minute.
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					String temp = field.getRemoteValue();
					calendar.setTime(AppUtils.buildTime(Integer
							.parseInt(temp.substring(0, 2)), Integer
							.parseInt(temp.substring(3, 5))));
				}
				dateTimeHelper = new IndexedTimePickerDialog(0,
						AdvancedWorkSearchActivity.this,
						AdvancedWorkSearchActivity.this, calendar);
				dateTimeHelper.show();
			}
		});

		if ((canEditBeforeSave && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (canEditAfterSave && field
						.isVisibilityOfOtherFieldsDependsOnThis())) {
			button.setOnFocusChangeListener(this);
		}

		ll.addView(button, labelLayoutParams);
		field.setView(button);
		AppUtils.setupField(ll, button, context2);

	}

	void updateDateTimeButtons(ViewField field, int operation2,
			String computedValue) {
		LinearLayout viewCluster = (LinearLayout) field.getView();
		Button datePickButton = (Button) viewCluster
				.findViewById(R.id.pick_date_button);
		Button timePickButton = (Button) viewCluster
				.findViewById(R.id.pick_time_buton);
		// An empty value shows the prompt text on both buttons. Otherwise one parsed date-time
		// supplies both the date and the time label.
		if (TextUtils.isEmpty(computedValue)) {
			datePickButton.setText(getString(R.string.pick_date_text));
			timePickButton.setText(getString(R.string.pick_time_text));
		} else {
			Date computedDate = DateUtils2.parseDate(computedValue);
			SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
			SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
			datePickButton.setText(dateFormat.format(computedDate));
			timePickButton.setText(timeFormat.format(computedDate));
		}
	}

	void updateMultiPickButton(ViewField field, int operationInProgress,
			String computedValue) {
		Button button = (Button) field.getView();
		// An empty value shows a prompt built from the label. For example, "Product" gives "Pick
		// Product(s)".
		button.setText(TextUtils.isEmpty(computedValue) ? "Pick "
				+ field.getLabel() + "(s)" : computedValue);
		if ((field.getLabelView() != null && field.getLabelView().intValue() == 0)
				|| operationInProgress == 2 || (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		colorField(field);
	}

	void addDateTimePickerButtons(final ViewField field, LinearLayout ll) {
		Button dateButton = new Button(this); // Button
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dateButton.setAllCaps(true);
		}
		dateButton.setBackgroundResource(0);
		dateButton.setTextColor(getPrimaryColor());
		Button timeButton = new Button(this); // Button
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);
		timeButton.setTextColor(getPrimaryColor());
		dateButton.setId(R.id.pick_date_button);
		timeButton.setId(R.id.pick_time_buton);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingField = field;
				markPendingField(field);
				Calendar calendar = Calendar.getInstance();
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					// If the stored date-time fails with ParseException, the picker opens at the
					// current date.
					try {
						calendar.setTime(DateUtils2.parseDate(field
								.getRemoteValue()));
					} catch (ParseException pe) {
						calendar.setTime(new Date());
					}
				}
				commonHelper = new IndexedDatePickerDialog(
						0,
						AdvancedWorkSearchActivity.this,
						AdvancedWorkSearchActivity.this,
						calendar);
				commonHelper.show();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingField = field;
				markPendingField(field);
				Calendar calendar = Calendar.getInstance();
				// The picker starts at the current hour and minute, and the stored date-time
				// replaces that when present.
				calendar.setTime(currentHourMinute());
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					calendar.setTime(DateUtils2.parseDate(field
							.getRemoteValue()));
				}
				dateTimeHelper = new IndexedTimePickerDialog(0,
						AdvancedWorkSearchActivity.this,
						AdvancedWorkSearchActivity.this, calendar);
				dateTimeHelper.show();
			}
		});
		LinearLayout horizontal = new LinearLayout(this);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.addView(dateButton, createWeightedLayoutParams());
		horizontal.addView(timeButton, createWeightedLayoutParams());
		ll.addView(horizontal, labelLayoutParams);
		// The time button is the default subview for focus restoration.
		if (field.getSubView() == null) {
			field.setSubViewId(viewAction);
			field.setSubView(timeButton);
		}
		field.setView(horizontal);
	}

	void addDatePickerButton(final ViewField field, LinearLayout ll) {
		final Button button = new Button(this); // Button
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingField = field;
				markPendingField(field);
				Calendar calendar = Calendar.getInstance();
				if (!TextUtils.isEmpty(field.getRemoteValue())) {
					calendar.setTime(AppUtils.parseDate(field
							.getRemoteValue()));
				}
				commonHelper = new IndexedDatePickerDialog(
				0, AdvancedWorkSearchActivity.this,
				AdvancedWorkSearchActivity.this, calendar);
				commonHelper.show();

			}
		});

		if ((canEditBeforeSave && field.isFilteringOfOtherFieldsDependsOnThis())
				|| (canEditAfterSave && field
						.isVisibilityOfOtherFieldsDependsOnThis())) {
			button.setOnFocusChangeListener(this);
		}
		ll.addView(button, labelLayoutParams);
		field.setView(button);

		AppUtils.setupField(ll, button, context2);

	}

	// A field counts as active only if every visibility, enablement and criteria check passes and
	// a view exists. A null visible-for-client flag counts as visible. getLabelView and getVisible
	// are unboxed here, so they must be non-null.
	boolean isFieldActive(ViewField field) {
		return field.getSelector() != null
				&& field.getLabelView().intValue() != 0
				&& field.getVisible().intValue() != 0
				&& ((field.getVisibleForClient() == null)
						|| (field.getVisibleForClient() != null) && field
								.getVisibleForClient())
				&& field.isItVisibleByCriteria()
				&& field.isItEnabledByCriteria() && !field.isComputedField()
				&& field.getView() != null;
	}

	void updateYesNoSpinner(ViewField field, int operation2, String computedValue) {
		// Both counters advance on every update; the row counter advances only when operation2 is
		// 1.
		currentSectionIndex++;
		if (operation2 == 1) {
			currentRowIndex++;
		}
		Spinner calculatedSpinner = ((Spinner) field.getView());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, yesNoOptions);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calculatedSpinner.setAdapter(spinnerArrayAdapter);
		// Index 0 is the prompt. Boolean.parseBoolean ignores case, so "TRUE" selects "Yes", and
		// any other non-empty text selects "No".
		if (TextUtils.isEmpty(field.getRemoteValue())) {
			calculatedSpinner.setSelection(0);
		} else {
			calculatedSpinner.setSelection(Boolean.parseBoolean(field
					.getRemoteValue()) ? 1 : 2);
		}
		if ((field.getLabelView() != null && field.getLabelView().intValue() == 0)
				|| operation2 == 2
				|| (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
			calculatedSpinner.setEnabled(false);
		} else {
			calculatedSpinner.setEnabled(true);
		}
	}

	void addChoiceSpinner(ViewField field, LinearLayout ll) {
		Spinner spinner = new Spinner(this);
		ll.addView(spinner, labelLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);
		AppUtils.setupField(ll, spinner, context2);
	}

	void addOptionSpinner(ViewField field, LinearLayout ll) {
		Spinner spinner = new Spinner(this);
		ll.addView(spinner, labelLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);
		AppUtils.setupField(ll, spinner, context2);
	}

	void addDropdownSpinner(ViewField field, LinearLayout ll) {
		Spinner spinner = new Spinner(this);
		ll.addView(spinner, labelLayoutParams);
		field.setView(spinner);
		bindSpinnerSelection(spinner, field);
		AppUtils.setupField(ll, spinner, context2);
	}

	void addImageOrSignatureControls(final ViewField field, LinearLayout ll) {
		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);

		LinearLayout editLayout = new LinearLayout(this);
		editLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button viewButton = new Button(this);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			viewButton.setAllCaps(true);
		}
		viewButton.setBackgroundResource(0);
		viewButton.setText(R.string.view_image_or_signature_form);
		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				field.setSubViewId(viewAction);
				field.setSubView(viewButton);
				pendingField = field;
				focusActiveField();
				markPendingField(field);

				// With no stored path, the view button does nothing.
				MediaAttachment file = field.getFile();
				String filePath = file.getFilePath();
				if (!TextUtils.isEmpty(filePath)) {
					Intent readIntent = new Intent();
					readIntent.setAction(Intent.ACTION_VIEW);
					Uri uri;
					File fileReferenced = new File(filePath);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this,
								"in.dorsanex.effortaeoncredit.fileprovider",
								fileReferenced);
						readIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(fileReferenced);
					}

					readIntent.setDataAndType(uri, file.getMimeType());
					startActivity(readIntent);
				}
			}
		});
		viewButton.setId(R.id.view_button);
		editLayout.addView(viewButton, createWeightedLayoutParams());

		final Button deleteButton = new Button(this);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);
		deleteButton.setText(R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				field.setSubViewId(deleteAction);
				field.setSubView(deleteButton);
				pendingField = field;
				// The path is saved before the attachment's path and media id are cleared and the
				// form is redrawn, so the file on disk can still be deleted afterwards.
				MediaAttachment mediaFile = field.getFile();
				String filePath = mediaFile.getFilePath();
				mediaFile.setFilePath(null);
				mediaFile.setMediaId(null);
				populateForm(true, false, RefreshSource.FromNormal, false);

				if (!TextUtils.isEmpty(filePath)) {
					// Only files under the app's media path are deleted. A file that is still
					// referenced is kept, and the early return then also skips markPendingField
					// below.
					if (filePath.startsWith(AppUtils.getMediaPath())) {
						if (isNameReferenced(filePath)) {
							return;
						}
						// the file is present in the internal files folder
						// of the app
						boolean isFileDeleted = new File(filePath).delete();
						if (isFileDeleted) {
							Toast.makeText(
									AdvancedWorkSearchActivity.this,
									"Deleted "
											+ filePath, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									AdvancedWorkSearchActivity.this,
									"Could not delete " + filePath,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				markPendingField(field);
			}
		});
		deleteButton.setId(R.id.delete_button);
		editLayout.addView(deleteButton, createWeightedLayoutParams());

		editLayout.setId(R.id.edit_controls_layout);

		vertical.addView(editLayout, labelLayoutParams);

		LinearLayout commandLayout = new LinearLayout(this);
		commandLayout.setOrientation(LinearLayout.HORIZONTAL);
		final Button captureButton = new Button(this);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);
		captureButton.setText(R.string.capture_image_or_signature_form);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				field.setSubViewId(captureAction);
				field.setSubView(captureButton);
				pendingField = field;
				markPendingField(field);
				startSignatureCapture(13);
			}
		});
		captureButton.setId(R.id.capture_button);
		commandLayout.addView(captureButton, createWeightedLayoutParams());

		final Button pickButton = new Button(this);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setText(R.string.pick_image_or_signature_form);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				field.setSubViewId(pickAction);
				field.setSubView(pickButton);
				pendingField = field;
				markPendingField(field);
				pickSignatureImage(4);
			}
		});
		pickButton.setId(R.id.pick_button);
		commandLayout.addView(pickButton, createWeightedLayoutParams());
		vertical.addView(commandLayout, labelLayoutParams);

		ll.addView(vertical, labelLayoutParams);
		field.setView(vertical);
		field.setColor(getPrimaryColor());
	}

	// Marks the record with status 3 and a cancellation message. Sync status is reset to 0 and the
	// record is flagged dirty, so the next sync sends it. Then the record is saved, a sync is
	// triggered and the screen closes. A record must exist for localFormId.
	void recordCancellation(String remarks) {
		ApprovalRecord record = formRepository.getByLocalId(Long.valueOf(localFormId));
		record.setStatus(Long.valueOf(3L));
		record.setStatusMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
		record.setSyncStatus(Long.valueOf(0L));
		record.setDirty(Boolean.valueOf(true));
		record.setRemarks(remarks);
		formRepository.save(record, (String) null);
		AppUtils.triggerSync(getApplicationContext());
		finish();
	}
}
