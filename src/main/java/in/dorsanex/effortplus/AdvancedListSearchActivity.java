/*
 * Builds an advanced-search form for one entity spec and returns the filled-in values as search
 * criteria. onCreate wires the data stores and reads the spec id and any saved values from the
 * intent. LoadFieldsTask then turns the spec's attributes into ViewField objects off the main
 * thread, and buildForm creates and binds one widget row per field. Picker buttons set
 * currentField before opening a dialog or another screen, and onDateSet, onTimeSet and
 * onActivityResult write the choice back into that field. The search action re-reads every widget,
 * packs non-empty fields into AttachmentValue criteria with a readable summary, and finishes with
 * RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedDatePickerDialog;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.EffortApplication.ValidationResult;
import in.dorsanex.effortplus.dao.CountryStore;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FieldValueSpecStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the date, time and focus listener, so every picker opened here reports
 * back to onDateSet or onTimeSet. Those callbacks act on currentField, not on the dialog that
 * fired.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedListSearchActivity extends ThemedActivity
		implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnFocusChangeListener {

	// Application context taken in onCreate, used for store singletons and the field setup
	// helpers.
	Context appContext;
	// Compared with AfterSaveButtonClick to decide the forSave flag passed to validateField; while
	// it is null that flag is false.
	SaveMode saveMode;
	// Shared full-width params with the edit margins, built once in onCreate and passed to every
	// addView call for a field widget.
	LinearLayout.LayoutParams fieldParams;
	private View focusedView;
	private Handler handler;
	// The activity itself, used as context for the customer filter lookup in getFieldFilter.
	private Context hostContext;
	private String title;
	// Spec whose fields are loaded and searched; it comes from the entity_spec_id extra and is
	// returned in the result bundle.
	private Long entitySpecId;
	private EntitySpecDao specService;
	private EntityFieldSpecStore entityFieldService;
	private EntityFieldStore fieldValueService;
	private EmployeeRepository employeeService;
	private SettingsCache labelService;
	private CustomerTypeDao customerTypeService;
	private EntityStore entityStore;
	private CustomerRepository customerService;
	private FieldValueSpecStore fieldValueSpecStore;
	// dateFormat and timeFormat are the app display formats for button text. hourMinuteFormat
	// produces the stored HH:mm value for time fields with US digits, whatever the device locale.
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat hourMinuteFormat;
	private IndexedDatePickerDialog datePicker;
	private IndexedTimePickerDialog timePicker;
	// Attributes of the spec and two ViewField lists built from them; searchFields is the list
	// that drives the form, the readers and the submitted criteria.
	private List<Attribute> specFields;
	private ArrayList<ViewField> formFields;
	private ArrayList<ViewField> searchFields;
	// Values passed in through the entityFields extra; buildFormFields copies them into matching
	// fields so an earlier search reappears prefilled.
	private ArrayList<AttachmentValue> savedFieldValues;
	// Numeric values rebuilt by refreshComputedValues. The key is the selector, or selector[i] for
	// section instance i, or selector_identifier (plus [i]) for values read from a linked entity;
	// for example qty in instance 2 is stored under qty[2].
	private HashMap<String, Double> computedValues = new HashMap<String, Double>();
	/**
	 * The field currently being edited or picked for.
	 */
	private ViewField currentField;
	// Starts true and is only ever cleared, by validateAllFields when a field validates as
	// Invalid.
	boolean valid = true;
	// Sub-view ids; addDateTimeRow gives the time button primaryKind as its sub-view id.
	private Integer primaryKind = 1;
	private Integer secondaryKind = 2;
	private Integer tertiaryKind = 3;
	private Integer quaternaryKind = 4;
	// Adapter items for boolean spinners: position 0 is the prompt, 1 is Yes and 2 is No.
	// bindBooleanSpinner and readFieldValue depend on these exact positions and texts.
	private String[] booleanOptions = new String[] { "Pick Yes or No", "Yes", "No" };
	// Counters raised by the spinner binders. pickedCount goes up on every bind, boundCount only
	// when the count argument is 1; buildForm passes 0 in each bind call.
	int boundCount = 0;
	int pickedCount = 0;
	/**
	 * When true, focus changes are ignored.
	 */
	private boolean ignoreFocus;

	// Returns ValidWithData for every field whatever the flags, so validateAllFields leaves valid
	// untouched and applyValidationColor picks black.
	private ValidationResult validateField(ViewField field, boolean forModification, boolean forSave) {
		return ValidationResult.ValidWithData;
	}

	/**
	 * Finds a field by the given identifier and optional row index.
	 */
	private ViewField findField(String name, Integer kind) {
		// Walks searchFields in order and returns the first match. A section field is searched
		// only in its instance list for kind. A null kind is replaced by the first key of that
		// section's instance map, and the replaced value then also applies to later sections in
		// the same loop.
		for (ViewField f : searchFields) {
			if (f instanceof SectionViewField) {
				LinkedHashMap<Integer, List<SectionViewField>> items = ((SectionViewField) f).getInstanceFieldsMap();
				if (kind == null && items.size() > 0) {
					kind = (Integer) items.keySet().toArray()[0];
				}
				List<SectionViewField> filter = kind == null ? null : items.get(kind);
				if (filter != null) {
					for (SectionViewField fi : filter) {
						if (TextUtils.equals(name, fi.getSelector())) {
							return fi;
						}
					}
				}
			}
			else if (TextUtils.equals(name, f.getSelector())) {
				return f;
			}
		}
		// No match in any plain field or section instance.
		return null;
	}

	// Copies every saved value whose field id matches into viewField, so if several match, the
	// last one wins. A null or empty saved list leaves the attribute's default value in place.
	private void applyEntityFieldValues(ViewField viewField, ArrayList<AttachmentValue> savedFieldValues) {
		if (savedFieldValues == null || savedFieldValues.size() <= 0)
			return;
		for (AttachmentValue entityField : savedFieldValues) {
			if (entityField != null) {
				if (AppUtils.areEqual(entityField.getFieldId(), viewField.getFieldId())) {
					// Type 19 keeps only a remote value: the saved value goes through
					// DateUtils2.toLocalDateTime and gets a seconds part, so text ending 10:30 is
					// stored ending 10:30:00. submitSearch strips that last part again.
					if (viewField.getType() == 19) {
						String date = DateUtils2.toLocalDateTime(entityField.getValue());
						viewField.setLocalValue((String) null);
						viewField.setRemoteValue(TextUtils.isEmpty(date) ? null : (date + ":00"));
					}
					else {
						viewField.setLocalValue(entityField.getLocalValue());
						viewField.setRemoteValue(entityField.getValue());
					}
				}
			}
		}
	}

	// Copies what the widget shows back into the field's remote value, turning display text into
	// stored form, such as names into ids and Yes/No into true/false. With afterEdit true and a
	// stored value present, that value is first pushed into the widget so the read returns it. The
	// branch is chosen first by widget class, then by field type.
	private void readFieldValue(ViewField field, boolean afterEdit) {
		View cv = field.getView();
		if (cv instanceof EditText) {
			try {
				EditText et = (EditText) cv;
				if (afterEdit && field.getRemoteValue() != null) {
					et.setText(field.getRemoteValue());
				}
				// The text becomes the remote value before any parsing, so if the parse below
				// throws, the raw text is what remains.
				field.setRemoteValue(AppUtils.getText(et));
				Double l = null;
				// Type 16 is normalised to two decimals with US symbols: 1234.5 becomes 1234.50,
				// and 0.5 becomes .50 because the ## integer part has no minimum digit.
				if (field.getType() == 16 && !TextUtils.isEmpty(field.getRemoteValue())) {
					field.setRemoteValue(field.getRemoteValue());
					l = Double.parseDouble(field.getRemoteValue());
					if (l != null) {
						DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
						formatter.applyPattern("##.00");
						field.setRemoteValue(formatter.format(l));
					}
					else {
						field.setRemoteValue((String) null);
					}
				}
			}
			catch (NumberFormatException e) {
				// user entrered some garbage.
			}
		}
		else if (cv instanceof Spinner) {
			Spinner spinner = (Spinner) cv;
			if (afterEdit && field.getRemoteValue() != null) {
				try {
					// Only Yes and No are pushed into the spinner; any other stored value is
					// cleared. Failures while selecting are swallowed.
					if ("Yes".equals(field.getRemoteValue()) || "No".equals(field.getRemoteValue())) {
						spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(field.getRemoteValue()));
					}
					else {
						field.setRemoteValue((String) null);
					}
				}
				catch (Exception e) {
				}
			}
			// String.valueOf turns a missing selection into the text null rather than throwing.
			String selectedValue = String.valueOf(spinner.getSelectedItem());
			// Boolean spinner: Yes becomes true, No becomes false, and the prompt at position 0
			// clears the value.
			if (field.getType() == 4) {
				if ("Yes".equals(selectedValue)) {
					selectedValue = "true";
				}
				else if ("No".equals(selectedValue)) {
					selectedValue = "false";
				}
				else {
					selectedValue = null;
				}
				field.setRemoteValue(selectedValue);
			}
			else if (field.getType() == 5) {
				Number savedValue = null;
				if (!(field instanceof SectionViewField)) {
					savedValue = fieldValueSpecStore.findIdByValue(field.getFieldId(), selectedValue);
				}
				if (savedValue != null) {
					field.setRemoteValue(savedValue + "");
				}
				else {
					field.setRemoteValue((String) null);
				}
			}
			else if (field.getType() == 24) {
				// Customer type spinner: the selected name is mapped to its id, and a name with no
				// id clears the value.
				Number savedValue = customerTypeService.getIdByName(selectedValue);
				if (savedValue != null) {
					field.setRemoteValue(savedValue + "");
				}
				else {
					field.setRemoteValue((String) null);
				}
			}
			else if (field.getType() == 20) {
				// Country spinner stores the country name itself. The prompt added by
				// bindCountrySpinner clears the value; the comparison ignores case.
				if (!selectedValue.equalsIgnoreCase("Pick a country")) {
					field.setRemoteValue(selectedValue);
				}
				else {
					field.setRemoteValue((String) null);
				}
			}
		}
		else if (field.getType() == 6) {
			if (cv instanceof Button) {
				if (afterEdit) {
					String fieldValue = "";
					if (!TextUtils.isEmpty(field.getRemoteValue())) {
						String value = field.getRemoteValue();
						if (!TextUtils.isEmpty(value)) {
							value = value.replace(" ", "");
							if (!TextUtils.isEmpty(value)) {
								String[] items = value.split(",");
								if (items != null) {
									for (int index = 0; index < items.length; index++) {
										items[index] = items[index].trim();
										if (!(field instanceof SectionViewField)) {
											items[index] = fieldValueSpecStore.getValue(Long.parseLong(items[index]));
										}
									}
									fieldValue = TextUtils.join(",", items);
								}
							}
						}
					}
					if (!TextUtils.isEmpty(field.getRemoteValue())) {
						((Button) cv).setText(fieldValue);
					}
				}
				// Names with no id are dropped from the list. Section fields add nothing, so their
				// joined value is empty.
				String selectedValue = ((Button) cv).getText().toString();
				if (!TextUtils.isEmpty(selectedValue)) {
					String[] items = selectedValue.split(",");
					ArrayList<String> fieldValue = new ArrayList<String>();
					for (int index = 0; index < items.length; index++) {
						items[index] = items[index].trim();
						if (!(field instanceof SectionViewField)) {
							Long savedValue = fieldValueSpecStore.findIdByValue(field.getFieldId(), items[index]);
							if (savedValue != null) {
								fieldValue.add(savedValue + "");
							}
						}
					}
					selectedValue = TextUtils.join(",", fieldValue);
				}
				else {
					selectedValue = null;
				}
				if (selectedValue != null) {
					field.setRemoteValue(selectedValue);
				}
				else {
					field.setRemoteValue((String) null);
				}
			}
		}
		else if (field.getType() == 18 && field.getView() != null) {
			// Type 18 keeps its text in pick_location_edittext inside the field's view; any
			// exception here is swallowed.
			try {
				EditText pickLocationEditText = (EditText) field.getView()
						.findViewById(R.id.pick_location_edittext);
				if (afterEdit && field.getRemoteValue() != null) {
					pickLocationEditText.setText(field.getRemoteValue());
				}
				String address = AppUtils.getText(pickLocationEditText);
				{
					if (pickLocationEditText != null) {
						field.setRemoteValue(address);
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Re-reads all field values and rebuilds the numeric values keyed by
	 * field identifier.
	 * 
	 * @param afterEdit
	 *            true to write the stored values back into the views before
	 *            reading them
	 */
	private void refreshComputedValues(boolean afterEdit) {
		// Clearing first means every key present afterwards came from this pass.
		computedValues.clear();
		for (ViewField f : searchFields) {
			if (f instanceof SectionViewField) {
				SectionViewField svf = (SectionViewField) f;
				for (Integer i : svf.getInstanceFieldsMap().keySet()) {
					for (SectionViewField svfi : svf.getInstanceFieldsMap().get(i)) {
						readFieldValue(svfi, afterEdit);
						// Only non-computed types 2 and 16 contribute, and only when visible and
						// non-empty; otherwise their key is removed.
						if ((svfi.getType() == 2 || svfi.getType() == 16)
								&& !svfi.getComputed()) {
							String computedKey = svfi.getSelector() + "[" + i + "]";
							if (!TextUtils.isEmpty(svfi.getRemoteValue()) && svfi.isVisible()) {
								computedValues.put(computedKey, Double.parseDouble(svfi.getRemoteValue()));
							}
							else {
								computedValues.remove(computedKey);
							}
						}

						// A type 14 field holds a local entity row id in its local value. The
						// linked entity's identifier-field value is stored under the field's own
						// key, and every visible field of that entity under
						// selector_identifier[i], so keys can reach into the linked record.
						if (svfi.getType() == 14 && !svfi.getComputed() && svfi.isVisible()
								&& svfi.getLocalValue() != null) {
							EntityRecord lr = entityStore.getEntity(Long.parseLong(svfi.getLocalValue()));
							Attribute defaultEntityField = entityFieldService
									.findIdentifier(lr.getEntitySpecId());
							if (defaultEntityField != null) {
								String computedKey = svfi.getSelector() + "[" + i + "]";
								AttachmentValue value = EntityFieldStore.getInstance(getApplicationContext())
										.loadField(lr.getId(), defaultEntityField.getId());
								// This condition amounts to: value present and not empty.
								if (svfi.isVisible()
										&& (value == null || !TextUtils.isEmpty(value.getValue())) && value != null) {
									computedValues.put(computedKey, Double.parseDouble(value.getValue()));
								}
								else {
									computedValues.remove(computedKey);
								}
							}
							List<Attribute> formEntityFields = entityFieldService
									.listVisibleForEntity((lr.getEntitySpecId()));
							if (formEntityFields != null) {
								for (Attribute linkedField : formEntityFields) {
									String linkedKey = svfi.getSelector() + "_" + linkedField.getIdentifier() + "["
											+ i + "]";
									AttachmentValue linkedValue = EntityFieldStore.getInstance(getApplicationContext())
											.loadField(lr.getId(), linkedField.getId());
									if (svfi.isVisible()
											&& (linkedValue == null || !TextUtils.isEmpty(linkedValue.getValue())) && linkedValue != null) {
										computedValues.put(linkedKey, Double.parseDouble(linkedValue.getValue()));
									}
									else {
										computedValues.remove(linkedKey);
									}
								}
							}
						}
					}
				}
			}
			else {
				readFieldValue(f, afterEdit);
				// A null computed flag counts as not computed.
				boolean computed = f.getComputed() == null ? false : f.getComputed();
				if ((f.getType() == 2 || f.getType() == 16) && !computed) {
					if (!TextUtils.isEmpty(f.getRemoteValue()) && f.isVisible()) {
						// Here, text that is not a number removes the key instead of letting the
						// parse exception escape.
						try {
							computedValues.put(f.getSelector(), Double.parseDouble(f.getRemoteValue()));
						}
						catch (NumberFormatException e) {
							computedValues.remove(f.getSelector());
						}
					}
					else {
						computedValues.remove(f.getSelector());
					}
				}
				// Same linked-entity expansion as for section fields, but the keys have no [i]
				// suffix.
				if (f.getType() == 14 && !computed && f.isVisible()
						&& f.getLocalValue() != null) {
					EntityRecord lr = entityStore.getEntity(
							Long.parseLong(f.getLocalValue()));
					Attribute defaultEntityField = entityFieldService
							.findIdentifier(lr.getEntitySpecId());
					if (defaultEntityField != null) {
						AttachmentValue val = EntityFieldStore.getInstance(getApplicationContext())
								.loadField(lr.getId(), defaultEntityField.getId());
						if (f.isVisible()
								&& (val == null || !TextUtils.isEmpty(val.getValue())) && val != null) {
							computedValues.put(f.getSelector(), Double.parseDouble(val.getValue()));
						}
						else {
							computedValues.remove(f.getSelector());
						}
					}
					List<Attribute> formEntityFields = entityFieldService
							.listVisibleForEntity((lr.getEntitySpecId()));
					if (formEntityFields != null) {
						for (Attribute linkedField : formEntityFields) {
							String linkedKey = f.getSelector() + "_" + linkedField.getIdentifier();
							AttachmentValue linkedValue = EntityFieldStore.getInstance(getApplicationContext())
									.loadField(lr.getId(), linkedField.getId());
							if (f.isVisible()
									&& (linkedValue == null || !TextUtils.isEmpty(linkedValue.getValue())) && linkedValue != null) {
								computedValues.put(linkedKey, Double.parseDouble(linkedValue.getValue()));
							}
							else {
								computedValues.remove(linkedKey);
							}
						}
					}
				}
			}
		}
	}

	// Re-reads every widget, then turns each field with a local or remote value into one
	// AttachmentValue criterion and one Label: text; piece of the summary, for example Status:
	// Open; Priority: High; With no criteria it shows a toast and stays open. Otherwise it returns
	// both through the result intent and finishes.
	private void submitSearch() {
		// Without this refresh, text typed into a field that still has focus would not yet be in
		// its ViewField.
		refreshComputedValues(false);
		ArrayList<AttachmentValue> criteria = new ArrayList<AttachmentValue>();
		String searchCriteria = "";
		for (ViewField viewField : searchFields) {
			if (TextUtils.isEmpty(viewField.getRemoteValue())
					&& TextUtils.isEmpty(viewField.getLocalValue())) {
				continue;
			}
			AttachmentValue criterion = new AttachmentValue();
			int kind = viewField.getType();
			// Each criterion records the entity spec its field belongs to, as reported by the
			// field store.
			long entityId = fieldValueService.getEntitySpecId(viewField.getFieldId());
			criterion.setFieldId(viewField.getFieldId());
			criterion.setEntityId(Long.valueOf(entityId));
			criterion.setLocalValue(viewField.getLocalValue());
			criterion.setValue(viewField.getRemoteValue());
			// Types 7, 14 and 15 hold a local row id picked from another screen. The criterion
			// value is replaced by the matching remote id when one exists, while the summary shows
			// the record's name.
			if (!TextUtils.isEmpty(viewField.getLocalValue())) {
				if (kind == 7) {
					CustomerRepository customerRepository = CustomerRepository.getInstance(appContext);
					Long remoteId = customerRepository
							.getRemoteId(Long.valueOf(Long.parseLong(viewField.getLocalValue())));
					if (remoteId != null) {
						criterion.setValue(remoteId + "");
					}
					String customerName = customerRepository
							.getCustomerName(Long.parseLong(viewField.getLocalValue()));
					searchCriteria += viewField.getLabel() + ": " + customerName
							+ "; ";
				}
				else if (kind == 14) {
					EntityStore entityService = EntityStore.getInstance(appContext);
					Long remoteId = entityService
							.getRemoteId(Long.valueOf(Long.parseLong(viewField.getLocalValue())));
					if (remoteId != null) {
						criterion.setValue(remoteId + "");
					}
					String entityName = entityService
							.getListIdentifier(Long.parseLong(viewField.getLocalValue()));
					searchCriteria += viewField.getLabel() + ": " + entityName + "; ";
				}
				else if (kind == 15) {
					EmployeeRepository employeeRepository = EmployeeRepository.getInstance(appContext);
					Long remoteId = employeeRepository
							.getEmpIdForRowId(Long.parseLong(viewField.getLocalValue()));
					if (remoteId != null) {
						criterion.setValue(remoteId + "");
					}
					String employeeName = employeeRepository
							.getEmployeeFullName(Long.parseLong(viewField.getLocalValue()));
					searchCriteria += viewField.getLabel() + ": " + employeeName
							+ "; ";
				}
			}
			else if (viewField.getType() == 24
					&& !TextUtils.isEmpty(viewField.getRemoteValue())) {
				String customerTypeName = customerTypeService.getNameById(Integer
						.parseInt(viewField.getRemoteValue()));
				searchCriteria += viewField.getLabel() + ": " + customerTypeName
						+ "; ";
			}
			else if (viewField.getType() == 5
					&& !TextUtils.isEmpty(viewField.getRemoteValue())) {
				String listName = fieldValueSpecStore.getValue(Long
						.parseLong(viewField.getRemoteValue()));
				searchCriteria += viewField.getLabel() + ": " + listName + "; ";
			}
			else if (viewField.getType() == 4
					&& !TextUtils.isEmpty(viewField.getRemoteValue())) {
				String booleanText = Boolean
						.parseBoolean(viewField.getRemoteValue()) ? "Yes" : "No";
				searchCriteria += viewField.getLabel() + ": " + booleanText + "; ";
			}
			else if (viewField.getType() == 19 && !TextUtils.isEmpty(viewField.getRemoteValue())) {
				Date date = DateUtils2.parseDate(viewField.getRemoteValue());
				SimpleDateFormat dateFormatter = AppUtils
						.getDateTimeFormat(getApplicationContext());
				String dateText = dateFormatter.format(date);
				searchCriteria += viewField.getLabel() + ": " + dateText
						+ "; ";
				String[] times = viewField.getRemoteValue().split(":");
				String timeFilter = "";
				if (times != null) {
					for (int index = 0; index < times.length; index++) {
						if (index != times.length - 1) {
							timeFilter += (TextUtils.isEmpty(timeFilter) ? ""
									: ":")
									+ times[index];
						}
					}
				}
				criterion.setValue(timeFilter);
			}
			else {
				searchCriteria += viewField.getLabel() + ": " + viewField.getRemoteValue()
						+ "; ";
			}
			criteria.add(criterion);
		}
		// An empty criteria list means nothing was entered in any field.
		if (criteria != null && criteria.size() <= 0) {
			Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
		}
		else {
			// The criteria list and spec id travel in a Bundle under the entityFields extra; the
			// summary is a separate searchCriteria extra.
			Bundle bundle = new Bundle();
			bundle.putSerializable("entityFields", criteria);
			bundle.putLong("entitySpecId", entitySpecId);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("entityFields", bundle);
			resultIntent.putExtra("searchCriteria", searchCriteria);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	// Full-width, wrap-height params with the edit margins from resources; onCreate stores the
	// result in fieldParams.
	private LinearLayout.LayoutParams createFieldParams() {
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		fieldParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
		fieldParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
		fieldParams.topMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
		fieldParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
		return fieldParams;
	}

	// Zero width with weight 50, so two such views in one row split it equally.
	private LinearLayout.LayoutParams createWeightedParams() {
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 50);
		return fieldParams;
	}

	// Looks up the customer filter configured for the field's spec. When the filter has no fixed
	// value, it takes the current remote value of the field it references, from the same section
	// instance for section fields; the returned object carries that filled-in value. Returns null
	// when no filter exists.
	private CustomerFilterCondition getFieldFilter(ViewField viewField) {
		CustomerFilterCondition cfc = CustomerFilteringCriteriaDao.getInstance(hostContext).getCriteriaByFieldSpec(
				viewField.getFieldId());
		if (cfc != null) {
			if (TextUtils.isEmpty(cfc.getValue())) {
				Integer kind = viewField instanceof SectionViewField ? ((SectionViewField) viewField)
						.getSectionInstanceId() : null;
				ViewField discriminatorField = findField(cfc.getReferenceFieldExpressionId(), kind);
				if (discriminatorField != null) {
					cfc.setValue(discriminatorField.getRemoteValue());
				}
			}
		}
		return cfc;
	}

	private void validateAllFields() {
		// forSave is true only in AfterSaveButtonClick mode; every top-level field is validated
		// and recoloured.
		boolean validate = saveMode == SaveMode.AfterSaveButtonClick;
		for (ViewField f : searchFields) {
			ValidationResult result = validateField(f, false, validate);
			if (result == ValidationResult.Invalid) {
				valid = false;
			}
			applyValidationColor(result, f);
		}
	}

	// Re-reads and revalidates every field, not only the one passed in. Pickers call it before
	// opening, so values such as a customer filter's reference field are current.
	private void refreshAndValidate(ViewField viewField) {
		refreshComputedValues(false);
		validateAllFields();
	}

	// Valid results turn the field black and Invalid turns it red; any other result keeps the
	// earlier colour. The widget text is then recoloured to match.
	void applyValidationColor(ValidationResult result, ViewField f2) {
		if (result == ValidationResult.ValidWithData
				|| result == ValidationResult.ValidWithoutData) {
			f2.setColor(getResources().getColor(R.color.black));
		}
		else if (result == ValidationResult.Invalid) {
			f2.setColor(getResources().getColor(R.color.red));
		}
		applyTextColors(f2);
	}

	// Colours by widget class: EditText and the selected spinner item use the field colour, and
	// buttons use the theme's primary colour. Layout widgets go by type: 12 and 13 recolour their
	// view, delete, capture and pick buttons, 18 its location text and button, and 17 its default
	// sub-view. Other layout types are left alone.
	void applyTextColors(ViewField f2) {
		View fv = f2.getView();
		if (fv != null) {
			if (fv instanceof EditText) {
				((EditText) fv).setTextColor(f2.getColor());
			}
			else if (fv instanceof Button) {
				((Button) fv).setTextColor(getPrimaryColor());
			}
			else if (fv instanceof Spinner) {
				Spinner spinner = (Spinner) fv;
				// getSelectedView can be null before the spinner is laid out, so nothing is
				// coloured then.
				if (spinner.getSelectedView() != null) {
					((TextView) spinner.getSelectedView()).setTextColor(f2.getColor());
				}
			}
			else if (fv instanceof LinearLayout) {
				Button b = null;
				if (f2.getType() == 12
						|| f2.getType() == 13) {
					Button view = (Button) f2.getLayout().findViewById(R.id.view_button);
					Button delete = (Button) f2.getLayout()
							.findViewById(R.id.delete_button);
					Button capture = (Button) f2.getLayout()
							.findViewById(R.id.capture_button);
					b = (Button) f2.getLayout().findViewById(R.id.pick_button);
					{
						view.setTextColor(getPrimaryColor());
						delete.setTextColor(getPrimaryColor());
						capture.setTextColor(getPrimaryColor());
					}
				}
				else if (f2.getType() == 18) {
					EditText et = (EditText) f2.getLayout()
							.findViewById(R.id.pick_location_edittext);
					Button pickLocation = (Button) f2.getLayout()
							.findViewById(R.id.pick_location_button);
					{
						et.setTextColor(f2.getColor());
						pickLocation.setTextColor(getPrimaryColor());
					}
					return;
				}
				else if (f2.getType() == 17) {
					View rv = f2.getDefaultSubView();
					if (rv == null) {
						return;
					}
					b = ((Button) rv);
				}
				else {
					return;
				}
				b.setTextColor(getPrimaryColor());
			}
		}
	}

	// Resolves the ViewField stored as a view's tag to the one in searchFields with the same
	// selector and section instance. Untagged views give null. addTextField is where tags are set,
	// so date buttons, for example, resolve to null.
	ViewField fieldForView(View view) {
		ViewField tag = (ViewField) view.getTag();
		if (tag != null) {
			Integer kind;
			kind = tag instanceof SectionViewField ? ((SectionViewField) tag).getSectionInstanceId()
					: null;
			tag = findField(tag.getSelector(), kind);
		}
		return tag;
	}

	@SuppressLint("UseSparseArrays")
	public ArrayList<ViewField> buildFormFields(List<Attribute> lefs) {
		ArrayList<ViewField> formFields = new ArrayList<ViewField>(lefs.size());
		for (Attribute lef : lefs) {
			ViewField vf = new ViewField();
			vf.setFieldId(lef.getId());
			vf.setLabel(lef.getLabel());
			vf.setType(lef.getType());
			vf.setEditable(lef.getEditable());
			vf.setComputed(lef.getComputed());
			vf.setFormula(lef.getFormula());
			vf.setIdentifier(lef.getIdentifier());
			vf.setFormSpecId(lef.getEntitySpecId());
			vf.setRequired(lef.getRequired());
			vf.setRemoteValue(lef.getDefaultValue());
			vf.setDisplayOrder(lef.getDisplayOrder());
			if (lef.getRequired() == null || !lef.getRequired()) {
				vf.setRequired(false);
			}
			applyEntityFieldValues(vf, savedFieldValues);
			vf.setVisible(1);
			vf.setVisibleForClient(true);
			formFields.add(vf);
		}
		return formFields;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void buildForm(boolean transferringFromOldView) {
		boundCount = pickedCount = 0;
		for (ViewField f : searchFields) {
			if (f instanceof SectionViewField) {
				SectionViewField svf = (SectionViewField) f;
				for (Integer i : svf.getInstanceFieldsMap().keySet()) {
					for (SectionViewField svfi : svf.getInstanceFieldsMap().get(i)) {
						svfi.getVisibleForClient().booleanValue();
					}
				}
			}
			else {
				f.getVisibleForClient().booleanValue();
			}
		}
		boolean extract = true;
		LinearLayout formLinearLayout = (LinearLayout) findViewById(R.id.formLinearLayout);
		for (ViewField viewField : searchFields) {
			String fieldValue = null;
			boolean isSection = viewField instanceof SectionViewField;
			if (!isSection) {
				fieldValue = displayValue(viewField);
			}
			// Section fields get no widget here.
			if (isSection) {
				continue;
			}
			boolean prefill = transferringFromOldView;
			LinearLayout fieldLayout;
			if (prefill) {
				fieldLayout = (LinearLayout) viewField.getLayout();
			}
			else {
				fieldLayout = new LinearLayout(this);
				fieldLayout.setOrientation(LinearLayout.VERTICAL);
			}
			viewField.setLayout(fieldLayout);
			viewField.setVisibleForClient(true);
			viewField.setVisible(1);
			fieldLayout.setVisibility(View.VISIBLE);
			// These types get no separate label. Types 1, 2, 8, 9, 10, 16 and 28 fall to
			// addTextField, which shows the label as its hint, and types 14 and 31 get no widget
			// at all.
			if (!prefill && viewField.getType() != 10
					&& viewField.getType() != 9
					&& viewField.getType() != 1
					&& viewField.getType() != 28
					&& viewField.getType() != 2
					&& viewField.getType() != 16
					&& viewField.getType() != 8
					&& viewField.getType() != 31
					&& viewField.getType() != 14) {
				addLabel(this, viewField, fieldLayout, extract);
			}
			switch (viewField.getType()) {
			case 3:
				if (!prefill) {
					addDateButton(viewField, fieldLayout);
				}
				bindDateButton(viewField, 0, fieldValue);
				break;
			case 4:
				if (!prefill) {
					addBooleanSpinner(viewField, fieldLayout);
				}
				bindBooleanSpinner(viewField, 0, fieldValue);
				break;
			case 5:
				if (!prefill) {
					addListSpinner(viewField, fieldLayout);
				}
				bindListSpinner(viewField, 0, fieldValue);
				break;
			case 7:
				if (!prefill) {
					addCustomerButton(viewField, fieldLayout);
				}
				bindCustomerButton(viewField, 0, fieldValue);
				break;
			case 11:
				if (!prefill) {
					addTimeButton(viewField, fieldLayout);
				}
				bindTimeButton(viewField, 0, fieldValue);
				break;
			// Types 14 and 31 add nothing, so their layout is appended empty.
			case 14:
			case 31:
				break;
			case 15:
				if (!prefill) {
					addEmployeeButton(viewField, fieldLayout);
				}
				bindEmployeeButton(viewField, 0, fieldValue);
				break;
			case 19:
				if (!prefill) {
					addDateTimeRow(viewField, fieldLayout);
				}
				bindDateTimeRow(viewField, 0, fieldValue);
				break;
			case 20:
				if (!prefill) {
					addCountrySpinner(viewField, fieldLayout);
				}
				bindCountrySpinner(viewField, 0, fieldValue);
				break;
			case 24:
				if (!prefill) {
					addCustomerTypeSpinner(viewField, fieldLayout);
				}
				bindCustomerTypeSpinner(viewField, 0, fieldValue);
				break;
			default:
				if (!prefill) {
					addTextField(viewField, fieldLayout);
				}
				bindTextField(viewField, 0, fieldValue);
				break;
			}
			// A reused layout is already in the form, so only new ones are attached.
			if (!prefill) {
				formLinearLayout.addView(fieldLayout);
			}
		}
	}

	// Each add method appends its widget with fieldParams, stores it as the field's view and adds
	// a divider; the matching bind method fills it. This spinner stays empty until bindListSpinner
	// sets its adapter.
	void addListSpinner(final ViewField f, LinearLayout layout) {
		Spinner spinner = new Spinner(this);
		layout.addView(spinner, fieldParams);
		f.setView(spinner);
		layout.addView(createDivider());
		AppUtils.setupField(layout, spinner, appContext);
	}

	// Validates one field and recolours it; onActivityResult uses it after a picker returns.
	void revalidateField(ViewField viewField) {
		ValidationResult result = validateField(viewField, false, saveMode == SaveMode.AfterSaveButtonClick);
		applyValidationColor(result, viewField);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void bindListSpinner(ViewField f, int count, String fieldValue) {
		pickedCount++;
		if (count == 1) {
			boundCount++;
		}
		Spinner spinner = (Spinner) f.getView();
		List<String> choices = fieldValueSpecStore
				.listValues(f.getFieldId());
		choices.add(0, "Pick a value");
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				choices);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		if (TextUtils.isEmpty(f.getRemoteValue())) {
			spinner.setSelection(0);
		}
		else {
			spinner.setSelection(AppUtils.indexOf(choices, fieldValue));
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			spinner.setEnabled(false);
		}
		else
			spinner.setEnabled(true);
		if (spinner.getSelectedView() != null) {
			TextView selectedText = (TextView) spinner.getSelectedView();
			selectedText.setTextColor(f.getColor());
		}
	}

	void addCountrySpinner(final ViewField f, LinearLayout layout) {
		Spinner spinner = new Spinner(this);
		layout.addView(spinner, fieldParams);
		f.setView(spinner);
		layout.addView(createDivider());
		AppUtils.setupField(layout, spinner, appContext);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void bindCountrySpinner(ViewField f, int count, String fieldValue) {
		pickedCount++;
		if (count == 1) {
			boundCount++;
		}
		Spinner spinner = (Spinner) f.getView();
		List<String> choices = CountryStore.getInstance(appContext).getCountryNames();
		choices.add(0, "Pick a country");
		ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				choices);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		if (TextUtils.isEmpty(f.getRemoteValue())) {
			spinner.setSelection(0);
		}
		else {
			spinner.setSelection(AppUtils.indexOf(choices, fieldValue));
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			spinner.setEnabled(false);
		}
		else
			spinner.setEnabled(true);
		if (spinner.getSelectedView() != null) {
			TextView selectedText = (TextView) spinner.getSelectedView();
			selectedText.setTextColor(f.getColor());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void bindCustomerTypeSpinner(ViewField f, int count, String fieldValue) {
		pickedCount++;
		if (count == 1) {
			boundCount++;
		}
		Spinner spinner = (Spinner) f.getView();
		List<String> choices = customerTypeService.getNames();
		String text = choices.isEmpty() ? "No customer types"
				: "Pick customer type";
		if (choices.isEmpty()) {
			choices = new ArrayList<String>();
		}
		choices.add(0, text);
		ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (TextUtils.isEmpty(f.getRemoteValue())) {
			spinner.setSelection(0);
		}
		else {
			spinner.setSelection(AppUtils.indexOf(choices, fieldValue));
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			spinner.setEnabled(false);
		}
		else
			spinner.setEnabled(true);
		if (spinner.getSelectedView() != null) {
			TextView selectedText = (TextView) spinner.getSelectedView();
			selectedText.setTextColor(f.getColor());
		}
	}

	void addCustomerTypeSpinner(final ViewField f, LinearLayout layout) {
		Spinner spinner = new Spinner(this);
		layout.addView(spinner, fieldParams);
		f.setView(spinner);
		layout.addView(createDivider());
		AppUtils.setupField(layout, spinner, appContext);
	}

	/**
	 * Returns the text shown for the given field's current value.
	 */
	public String displayValue(ViewField viewField) {
		try {
			if (viewField.getType() == 7
					&& !TextUtils.isEmpty(viewField.getLocalValue())) {
				return customerService.getCustomerName(Long
						.parseLong(viewField.getLocalValue()));
			}
			if (viewField.getType() == 15
					&& !TextUtils.isEmpty(viewField.getLocalValue())) {
				return employeeService.getEmployeeFullName(Long
						.parseLong(viewField.getLocalValue()));
			}
			if (viewField.getType() == 14
					&& !TextUtils.isEmpty(viewField.getLocalValue())) {
				return entityStore.getListIdentifier(Long
						.parseLong(viewField.getLocalValue()));
			}
			// Type 17 holds a comma list of local entity ids in its local value, shown as their
			// list identifiers joined with a comma and space.
			if (viewField.getType() == 17) {
				String displayValue = null;
				String widgetValue = viewField.getLocalValue();
				if (!TextUtils.isEmpty(widgetValue)) {
					String[] items = widgetValue.split(",");
					ArrayList<String> fieldValue = new ArrayList<String>();
					for (int index = 0; index < items.length; index++) {
						items[index] = items[index].trim();
						fieldValue.add(entityStore.getListIdentifier(Long
								.parseLong(items[index])));
					}
					displayValue = TextUtils.join(", ", fieldValue);
				}
				return displayValue;
			}
			if (viewField.getType() == 28) {
				return viewField.getRemoteValue();
			}
			// Types 12 and 13 prefer the local value and fall back to the remote one.
			if (viewField.getType() == 12
					|| viewField.getType() == 13) {
				if (!TextUtils.isEmpty(viewField.getLocalValue())) {
					return viewField.getLocalValue();
				}
				return viewField.getRemoteValue();
			}
			if (!TextUtils.isEmpty(viewField.getRemoteValue())) {
				int kind = viewField.getType();
				// Time values are HH:mm: 09:45 is read as hour 9 from characters 0-1 and minute 45
				// from characters 3-4, then shown in the app time format.
				if (kind == 11) {
					String timeText = viewField.getRemoteValue();
					int hour = Integer.parseInt(timeText.substring(0, 2)), minute = Integer
							.parseInt(timeText.substring(3, 5));
					return AppUtils.getTimeFormat(this).format(
							AppUtils.buildTime(hour, minute));
				}
				if (kind == 24) {
					return customerTypeService.getNameById(Integer.parseInt(viewField.getRemoteValue()));
				}
				if (kind == 3) {
					return AppUtils.getDateFormat((Context) this)
							.format(AppUtils
									.parseDate(viewField.getRemoteValue()));
				}
				if (kind == 4) {
					return Boolean.parseBoolean(viewField.getRemoteValue()) ? "Yes"
							: "No";
				}
				if (kind == 5) {
					return fieldValueSpecStore.getValue(Long
							.parseLong(viewField.getRemoteValue()));
				}
				// The type 6 remote value is a comma list of value ids, shown as their texts
				// joined with a comma and space.
				if (kind == 6) {
					String displayValue = null;
					String widgetValue = viewField.getRemoteValue();
					if (!TextUtils.isEmpty(widgetValue)) {
						String[] items = widgetValue.split(",");
						ArrayList<String> fieldValue = new ArrayList<String>();
						if (viewField instanceof SectionViewField) {
							for (int index = 0; index < items.length; index++) {
								items[index] = items[index].trim();
							}
							displayValue = TextUtils.join(", ", fieldValue);
						}
						else {
							for (int index = 0; index < items.length; index++) {
								items[index] = items[index].trim();
								fieldValue.add(fieldValueSpecStore
										.getValue(Long.parseLong(items[index])));
							}
							displayValue = TextUtils.join(", ", fieldValue);
						}
					}
					return displayValue;
				}
			}
		}
		catch (NumberFormatException e) {
			return "";
		}
		catch (IndexOutOfBoundsException e) {
			return "";
		}
		catch (RuntimeException e) {
			return "";
		}
		return viewField.getRemoteValue();
	}

	// Shows the employee name or a prompt built from the configurable employee label in lower
	// case. With the default label that reads Pick a employee.
	void bindEmployeeButton(ViewField f, int count, String fieldValue) {
		Button button = (Button) f.getView();
		employeeService.getEmployeeUnderIds();
		button.setText(TextUtils.isEmpty(fieldValue) ? "Pick a "
				+ labelService
						.getString("label_employee_singular", "Employee")
						.toLowerCase() : fieldValue);
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			button.setEnabled(false);
		}
		else
			button.setEnabled(true);
		applyTextColors(f);
	}

	// Flat, all-caps button that opens EmployeesActivity with the pick_work_reassignment action
	// under request code 11. onActivityResult writes the chosen employee into currentField.
	void addEmployeeButton(final ViewField f, LinearLayout layout) {
		Button button = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		{
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// currentField must be set before the other screen opens, because the result
					// handler writes into whatever field it points at.
					currentField = f;
					refreshAndValidate(f);
					Intent i = new Intent(
							AdvancedListSearchActivity.this,
							EmployeesActivity.class);
					i.setAction("pick_work_reassignment");
					startActivityForResult(i, 11);
				}
			});
		}
		layout.addView(button, fieldParams);
		f.setView(button);
		layout.addView(createDivider());
		AppUtils.setupField(layout, button, appContext);
	}

	// Works out which customers the field's filter allows, calling the lookup with 0, 0 when there
	// is no filter or no filter value. When exactly one customer remains, it is marked in use and
	// preselected as the local value, and its name replaces fieldValue.
	void bindCustomerButton(ViewField f, int count, String fieldValue) {
		Button button = (Button) f.getView();
		List<Long> ids = null;
		CustomerFilterCondition condition = getFieldFilter(f);
		if (condition != null) {
			if (!TextUtils.isEmpty(condition.getValue())) {
				ids = customerService.getFilteredCustomerIds(Integer.parseInt(condition.getValue()),
						condition.getCondition());
			}
			else {
				ids = customerService.getFilteredCustomerIds(0, 0);
			}
		}
		else {
			ids = customerService.getFilteredCustomerIds(0, 0);
		}
		if (ids != null && ids.size() == 1) {
			customerService.setInUseByIds(ids.get(0) + "", true);
			// we have preselected, because we have one value.
			f.setLocalValue(ids.get(0) + "");
			fieldValue = displayValue(f);
		}
		button.setText(TextUtils.isEmpty(fieldValue) ? "Pick a "
				+ labelService
						.getString("label_customer_singular", "Customer")
						.toLowerCase() : fieldValue);
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			button.setEnabled(false);
		}
		else
			button.setEnabled(true);
		button.setTextColor(getPrimaryColor());
	}

	// Opens CustomersActivity in pick mode under request code 1. The filter is read again at click
	// time, after refreshAndValidate, so a reference field changed since the form was built is
	// honoured. Its value and condition go as the typeFilter and condition extras.
	void addCustomerButton(final ViewField f, LinearLayout layout) {
		Button button = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		{
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentField = f;
					refreshAndValidate(f);
					CustomerFilterCondition condition = getFieldFilter(f);
					Intent i = new Intent(
							AdvancedListSearchActivity.this,
							CustomersActivity.class);
					i.setAction("pick");
					if (condition != null
							&& !TextUtils.isEmpty(condition.getValue())) {
						i.putExtra("typeFilter", condition.getValue());
						i.putExtra("condition", condition.getCondition());
					}
					startActivityForResult(i, 1);
				}
			});
		}
		layout.addView(button, fieldParams);
		f.setView(button);
		layout.addView(createDivider());
		AppUtils.setupField(layout, button, appContext);
	}

	// Adds a small bold label with the label margins and the label_for_view id, placed above the
	// field's widget.
	public TextView addLabel(Context context, ViewField f, LinearLayout layout,
			boolean extract) {
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParams.leftMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_left);
		labelParams.rightMargin = context.getResources()
				.getDimensionPixelSize(R.dimen.label_margin_right);
		labelParams.topMargin = context.getResources().getDimensionPixelSize(
				R.dimen.label_margin_top);
		labelParams.bottomMargin = context.getResources()
				.getDimensionPixelSize(R.dimen.label_margin_bottom);
		TextView label = new TextView(context);
		{
			label.setTextAppearance(context,
					android.R.style.TextAppearance_Small);
			String labelHtml = "<b>" + f.getLabel();
			label.setText(Html.fromHtml(labelHtml));
			label.setId(R.id.label_for_view);
			label.setTextColor(getResources().getColor(R.color.black));
			layout.addView(label, labelParams);
			return label;
		}
	}

	// Opens a date picker seeded with the stored date, or today when empty; onDateSet then writes
	// the picked day into currentField. The activity also gets this button's focus changes.
	void addDateButton(final ViewField f, LinearLayout layout) {
		Button button = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		{
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentField = f;
					refreshAndValidate(f);
					Calendar initialCalendar = Calendar
							.getInstance();
					if (!TextUtils.isEmpty(f.getRemoteValue())) {
						Date savedDate = AppUtils.parseDate(f.getRemoteValue());
						initialCalendar.setTime(savedDate);
					}
					datePicker = new IndexedDatePickerDialog(0,
							AdvancedListSearchActivity.this,
							AdvancedListSearchActivity.this,
							initialCalendar);
					datePicker.show();
				}
			});
		}
		button.setOnFocusChangeListener(this);
		layout.addView(button, fieldParams);
		f.setView(button);
		layout.addView(createDivider());
		AppUtils.setupField(layout, button, appContext);
	}

	// Shows the formatted date from displayValue, or the pick_date prompt when there is none.
	void bindDateButton(ViewField f, int count, String fieldValue) {
		Button button = (Button) f.getView();
		if (TextUtils.isEmpty(fieldValue)) {
			button.setText(R.string.pick_date);
		}
		else {
			button.setText(fieldValue);
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			button.setEnabled(false);
		}
		else
			button.setEnabled(true);
		applyTextColors(f);
	}

	// Builds a horizontal row holding a date button and a time button, with fixed ids so
	// bindDateTimeRow, onDateSet and onTimeSet can find them. The field's view is the row, a
	// LinearLayout, and that is how the picker callbacks tell this case from single buttons. The
	// time button becomes the default sub-view, with primaryKind as id, unless one is already set.
	void addDateTimeRow(final ViewField f, LinearLayout layout) {
		Button dateButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dateButton.setAllCaps(true);
		}
		dateButton.setBackgroundResource(0);
		dateButton.setTextColor(getPrimaryColor());
		Button timeButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			timeButton.setAllCaps(true);
		}
		timeButton.setBackgroundResource(0);
		timeButton.setTextColor(getPrimaryColor());
		{
			dateButton.setId(R.id.pick_date_button);
			timeButton.setId(R.id.pick_time_buton);
		}
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentField = f;
				refreshAndValidate(f);
				// If parsing the stored value throws android.net.ParseException, the picker starts
				// at now.
				Calendar initialCalendar = Calendar.getInstance();
				if (!TextUtils.isEmpty(f.getRemoteValue())) {
					try {
						Date savedDate = DateUtils2.parseDate(f.getRemoteValue());
						initialCalendar.setTime(savedDate);
					}
					catch (ParseException ex) {
						Date date = new Date();
						initialCalendar.setTime(date);
					}
				}
				datePicker = new IndexedDatePickerDialog(0,
						AdvancedListSearchActivity.this,
						AdvancedListSearchActivity.this, initialCalendar);
				datePicker.show();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentField = f;
				refreshAndValidate(f);
				// Starts at the current hour and minute, or at the stored date-time when there is
				// one.
				Calendar initialCalendar = Calendar.getInstance();
				Date date = currentHourMinute();
				initialCalendar.setTime(date);
				if (!TextUtils.isEmpty(f.getRemoteValue())) {
					String timeText = f.getRemoteValue();
					initialCalendar.setTime(DateUtils2.parseDate(timeText));
				}
				timePicker = new IndexedTimePickerDialog(0,
						AdvancedListSearchActivity.this,
						AdvancedListSearchActivity.this, initialCalendar);
				timePicker.show();
			}
		});
		LinearLayout fieldRow = new LinearLayout(this);
		fieldRow.setOrientation(LinearLayout.HORIZONTAL);
		fieldRow.addView(dateButton, createWeightedParams());
		fieldRow.addView(timeButton, createWeightedParams());
		layout.addView(fieldRow, fieldParams);
		boolean barCodeAttached = f.getDefaultSubView() != null;
		if (!barCodeAttached) {
			{
				f.setSubViewId(primaryKind);
				f.setDefaultSubView(timeButton);
			}
		}
		f.setView(fieldRow);
		layout.addView(createDivider());
	}

	// Splits one stored date-time into the two button texts using the app date and time formats,
	// or shows both prompts when the value is empty.
	void bindDateTimeRow(ViewField f, int w, String fieldValue) {
		LinearLayout fieldRow = (LinearLayout) f.getView();
		Button dateButton = (Button) fieldRow.findViewById(R.id.pick_date_button);
		Button timeButton = (Button) fieldRow.findViewById(R.id.pick_time_buton);
		String dateText = null;
		String timeText = null;
		if (TextUtils.isEmpty(fieldValue)) {
			dateText = getString(R.string.pick_date_text);
			timeText = getString(R.string.pick_time_text);
		}
		else {
			Date date = DateUtils2.parseDate(fieldValue);
			SimpleDateFormat dateFormatter = AppUtils
					.getDateFormat(getApplicationContext());
			SimpleDateFormat timeFormatter = AppUtils.getTimeFormat(getApplicationContext());
			dateText = dateFormatter.format(date);
			timeText = timeFormatter.format(date);
		}
		dateButton.setText(dateText);
		timeButton.setText(timeText);
	}

	// Wraps an EditText in a TextInputLayout whose hint is the bold label plus any unit from
	// AppUtils.getFieldHint, for example Weight(kg). Computed fields are disabled with a fixed
	// hint, and types 2 and 16 accept signed decimals. The field tag and focus listener let
	// onFocusChange read the value when the user leaves the box.
	void addTextField(final ViewField f, LinearLayout layout) {
		boolean computed = f.getComputed() == null ? false : f.getComputed();
		TextInputLayout textInputLayout = new TextInputLayout(this);
		EditText editText = new EditText(this);
		String unit = AppUtils.getFieldHint(f);
		if (TextUtils.isEmpty(unit)) {
			unit = "";
		}
		else {
			unit = "(" + unit + ")";
		}
		String suffix = "<b>";
		String hint = f.getLabel() + unit + "</b>";
		{
			editText.setHint(Html.fromHtml(suffix + hint));
			if (computed) {
				editText.setEnabled(false);
				editText.setHint("Computed field");
			}
			int kind = f.getType();
			if (kind == 2 || kind == 16) {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			else if (kind == 28) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			else if (kind == 8) {
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			else if (kind == 9) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			else if (kind == 10) {
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			}
		}
		textInputLayout.addView(editText, fieldParams);
		layout.addView(textInputLayout, fieldParams);
		f.setView(editText);
		editText.setTag(f);
		editText.setOnFocusChangeListener(this);
		layout.addView(createDivider());
		textInputLayout.setId(R.id.label_for_view);
		AppUtils.setupField(layout, textInputLayout, appContext);
		AppUtils.setupEditText(editText, appContext);
	}

	// Puts the display text in the box; it is disabled for non-editable, read-only or computed
	// fields, or for count 2.
	void bindTextField(ViewField f, int count, String fieldValue) {
		boolean computed = f.getComputed() == null ? false : f.getComputed();
		EditText et = (EditText) f.getView();
		et.setText(fieldValue);
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| computed || (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			et.setEnabled(false);
		}
		else {
			et.setEnabled(true);
		}
	}

	void addBooleanSpinner(final ViewField f, LinearLayout layout) {
		Spinner spinner = new Spinner(this);
		layout.addView(spinner, fieldParams);
		f.setView(spinner);
		layout.addView(createDivider());
		AppUtils.setupField(layout, spinner, appContext);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void bindBooleanSpinner(ViewField f, int count, String fieldValue) {
		pickedCount++;
		if (count == 1) {
			boundCount++;
		}
		Spinner spinner = (Spinner) f.getView();
		String[] boolChoices = booleanOptions;
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				boolChoices);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		if (TextUtils.isEmpty(f.getRemoteValue())) {
			spinner.setSelection(0);
		}
		else {
			spinner.setSelection(Boolean.parseBoolean(f.getRemoteValue()) == true ? 1 : 2);
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			spinner.setEnabled(false);
		}
		else
			spinner.setEnabled(true);
	}

	// Shows the formatted time from displayValue, or the pick_time prompt when there is none.
	void bindTimeButton(ViewField f, int count, String fieldValue) {
		Button button = (Button) f.getView();
		if (TextUtils.isEmpty(fieldValue)) {
			button.setText(R.string.pick_time);
		}
		else {
			button.setText(fieldValue);
		}
		if ((f.getEditable() != null && f.getEditable() == 0) || count == 2
				|| (f.getReadOnly() != null && f.getReadOnly() == 1)) {
			button.setEnabled(false);
		}
		else
			button.setEnabled(true);
		applyTextColors(f);
	}

	// The time picker starts at the current hour and minute, or at the stored HH:mm value split at
	// characters 0-1 and 3-4; onTimeSet stores the result.
	void addTimeButton(final ViewField f, LinearLayout layout) {
		Button button = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			button.setAllCaps(true);
		}
		button.setBackgroundResource(0);
		button.setTextColor(getPrimaryColor());
		{
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentField = f;
					refreshAndValidate(f);
					Calendar initialCalendar = Calendar.getInstance();
					Date date = currentHourMinute();
					initialCalendar.setTime(date);
					if (!TextUtils.isEmpty(f.getRemoteValue())) {
						String timeText = f.getRemoteValue();
						initialCalendar.setTime(AppUtils.buildTime(
								Integer.parseInt(timeText.substring(0, 2)),
								Integer.parseInt(timeText.substring(3, 5))));
					}
					timePicker = new IndexedTimePickerDialog(0,
							AdvancedListSearchActivity.this,
							AdvancedListSearchActivity.this,
							initialCalendar);
					timePicker.show();
				}
			});
		}
		layout.addView(button, fieldParams);
		f.setView(button);
		layout.addView(createDivider());
		AppUtils.setupField(layout, button, appContext);
	}

	@SuppressWarnings("deprecation")
	public View createDivider() {
		View clear = new View(getApplicationContext());
		clear.setMinimumHeight(1);
		clear.setBackgroundColor(getResources().getColor(R.color.black));
		return clear;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advanced_entity_search, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_entity_search);
		EffortApplication.setCurrentScreen((String) null);
		appContext = getApplicationContext();
		specService = EntitySpecDao.getInstance(appContext);
		entityFieldService = EntityFieldSpecStore.getInstance(appContext);
		fieldValueService = EntityFieldStore.getInstance(appContext);
		employeeService = EmployeeRepository.getInstance(appContext);
		labelService = SettingsCache.getInstance(appContext);
		customerTypeService = CustomerTypeDao.getInstance(appContext);
		entityStore = EntityStore.getInstance(appContext);
		customerService = CustomerRepository.getInstance(appContext);
		fieldValueSpecStore = FieldValueSpecStore.getInstance(appContext);
		fieldParams = createFieldParams();
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.US);
		hostContext = this;
		appContext = getApplicationContext();
		handler = new Handler();
		if (getIntent().hasExtra("entity_spec_id")) {
			entitySpecId = getIntent().getLongExtra("entity_spec_id", 0);
		}
		if (getIntent().hasExtra("entityFields")) {
			savedFieldValues = (ArrayList<AttachmentValue>) getIntent()
					.getSerializableExtra("entityFields");
		}
		if (entitySpecId != 0) {
			title = specService
					.getTitle(entitySpecId);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setSubtitle("Advanced search");
		}
		try {
			// An exception while starting the task is swallowed.
			new LoadFieldsTask(savedInstanceState).execute();
		}
		catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		EffortApplication.setCurrentScreen((String) null);
		super.onActivityResult(requestCode, resultCode, data);
		// These two settings are written on every return, whatever the request or result code.
		labelService.setString("compressMedias", "false");
		labelService.setString("empTrackTypeId", "2");
		String buttonText = null;
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (data.hasExtra("orientation")) {
					Bundle extras = data.getExtras();
					String orientation = extras.getString("orientation");
				}
			}
			switch (requestCode) {
			case 11:
				long employeeId = data.getLongExtra("localEmployeeId", 0);
				if (employeeId != 0) {
					String fieldValue = employeeId + "";
					currentField.setLocalValue(fieldValue);
					// A non-button view returns before revalidation.
					if (!(currentField.getView() instanceof Button)) {
						return;
					}
					Button button = (Button) currentField.getView();
					buttonText = employeeService.getEmployeeFullName(employeeId);
					button.setText(buttonText);
				}
				else {
					currentField.setLocalValue((String) null);
					currentField.setRemoteValue((String) null);
					if (!(currentField.getView() instanceof Button)) {
						return;
					}
					Button button = (Button) currentField.getView();
					// The cleared prompt uses the fixed word Employee, while bindEmployeeButton
					// reads the configurable label.
					buttonText = "Pick a " + "Employee";
					button.setText(buttonText);
				}
				break;
			case 1:
				buttonText = null;
				long customerId = data.getLongExtra("localCustomerId", 0);
				if (customerId != 0) {
					String fieldValue = customerId + "";
					currentField.setLocalValue(fieldValue);
					if (!(currentField.getView() instanceof Button)) {
						return;
					}
					Button button = (Button) currentField.getView();
					buttonText = customerService.getCustomerName(customerId);
					button.setText(buttonText);
				}
				else {
					currentField.setLocalValue((String) null);
					currentField.setRemoteValue((String) null);
					if (currentField.getView() instanceof Button) {
						Button button = (Button) currentField.getView();
						buttonText = "Pick a "
								+ labelService
										.getString("label_customer_singular", "Customer")
										.toLowerCase();
						button.setText(buttonText);
					}
				}
				break;
			case 2:
				setResult(RESULT_OK, data);
				finish();
				return;
			default:
				return;
			}
		}
		else {
			if (currentField == null) {
				return;
			}
		}
		revalidateField(currentField);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.refresh:
			supportInvalidateOptionsMenu();
			break;
		case R.id.action_search:
			AppUtils.trackEvent("menuActionClick", "advancedFormSearch", "From advanced form search", getClass().getSimpleName());
			submitSearch();
			break;
		case R.id.action_cancel:
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// clear() first drops the current time, so the stored date is at midnight of the picked
		// day.
		cal.clear();
		cal.set(year, monthOfYear, dayOfMonth);
		if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof Button) {
			currentField.setRemoteValue(AppUtils.formatDate(cal.getTime()));
			((Button) currentField.getView()).setText(dateFormat.format(cal.getTime()));
			refreshAndValidate(currentField);
		}
		else if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof LinearLayout) {
			String fieldValue = currentField.getRemoteValue();
			Date currentDateTime = !TextUtils.isEmpty(fieldValue) ? DateUtils2
					.parseDate(fieldValue) : Calendar.getInstance().getTime();
			Calendar currentDateTimeCal = Calendar.getInstance();
			currentDateTimeCal.setTime(currentDateTime);
			currentDateTimeCal.set(Calendar.YEAR, year);
			currentDateTimeCal.set(Calendar.MONTH, monthOfYear);
			currentDateTimeCal.set(Calendar.DATE, dayOfMonth);
			currentField.setRemoteValue(DateUtils2.formatDate((currentDateTimeCal.getTime())));
			LinearLayout fieldRow = (LinearLayout) currentField.getView();
			Button dateButton = (Button) fieldRow
					.findViewById(R.id.pick_date_button);
			Button timeButton = (Button) fieldRow
					.findViewById(R.id.pick_time_buton);
			String dateText = null;
			String timeText = null;
			if (TextUtils.isEmpty(currentField.getRemoteValue())) {
				dateText = getString(R.string.pick_date_text);
				timeText = getString(R.string.pick_time_text);
			}
			else {
				Date date = DateUtils2.parseDate(currentField.getRemoteValue());
				SimpleDateFormat dateFormatter = AppUtils.getDateFormat(getApplicationContext());
				SimpleDateFormat timeFormatter = AppUtils.getTimeFormat(getApplicationContext());
				dateText = dateFormatter.format(date);
				timeText = timeFormatter.format(date);
			}
			dateButton.setText(dateText);
			timeButton.setText(timeText);
		}
	}

	// doInBackground loads the spec's attributes and builds formFields and searchFields from them,
	// each only if still null. onPostExecute, on the main thread, styles the action bar and calls
	// buildForm(false). Both lists come from the same attributes but are separate objects.
	class LoadFieldsTask extends AsyncTask<Void, Void, Void> {
		Bundle savedState;

		public LoadFieldsTask(Bundle savedInstanceState) {
			this.savedState = savedInstanceState;
		}

		@SuppressLint("UseSparseArrays")
		protected Void loadData(Void... params) {
			specFields = entityFieldService.listAllForEntity(entitySpecId);
			if (formFields == null) {
				formFields = buildFormFields(specFields);
			}
			if (searchFields == null) {
				searchFields = buildFormFields(specFields);
			}
			return null;
		}

		protected void applyLoadedData(Void result) {
			super.onPostExecute(result);
			ActionBar actionBar = getSupportActionBar();
			AppUtils.styleActionBar(actionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
			Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) myToolbar
					.getLayoutParams();
			p.setScrollFlags(4);
			myToolbar.setLayoutParams(p);
			buildForm(false);
		}

		@SuppressLint("UseSparseArrays")
		@Override
		protected Void doInBackground(Void... params) {
			return loadData(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			applyLoadedData(result);
		}
	}


	// Selects whether validateField is asked to check for a save (forSave true) or not.
	public enum SaveMode {
		AfterSaveButtonClick, BeforeSaveButtonClick;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		ViewField viewField = fieldForView(v);
		if (viewField == null) {
			return;
		}
		if (ignoreFocus) {
			return;
		}
		if (hasFocus) {
			if (ignoreFocus == false) {
				currentField = viewField;
			}
			focusedView = v;
		}
		if (!hasFocus && v instanceof EditText) {
			readFieldValue(viewField, false);
			refreshAndValidate(viewField);
		}
		if (!hasFocus && focusedView == v) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	// Returns a Date carrying only the current hour and minute. clear() resets the other fields to
	// the calendar defaults, so at 14:07:33 the result is 14:07:00 on the cleared default day.
	private static Date currentHourMinute() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		Date date = cal.getTime();
		return date;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof Button) {
			currentField.setRemoteValue(hourMinuteFormat.format(AppUtils
					.buildTime(hourOfDay, minute)));
			((Button) currentField.getView()).setText(timeFormat.format(AppUtils
					.buildTime(hourOfDay, minute)));
			refreshAndValidate(currentField);
		}
		else if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof LinearLayout) {
			String fieldValue = currentField.getRemoteValue();
			Date currentDateTime = !TextUtils.isEmpty(fieldValue) ? DateUtils2
					.parseDate(fieldValue) : Calendar.getInstance()
					.getTime();
			Calendar currentDateTimeCal = Calendar.getInstance();
			currentDateTimeCal.setTime(currentDateTime);
			currentDateTimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			currentDateTimeCal.set(Calendar.MINUTE, minute);
			currentDateTimeCal.set(Calendar.SECOND, 0);
			currentDateTimeCal.set(Calendar.MILLISECOND, 0);
			currentField.setRemoteValue(DateUtils2
					.formatDate(currentDateTimeCal.getTime()));
			LinearLayout fieldRow = (LinearLayout) currentField.getView();
			Button dateButton = (Button) fieldRow
					.findViewById(R.id.pick_date_button);
			Button timeButton = (Button) fieldRow
					.findViewById(R.id.pick_time_buton);
			String dateText = null;
			String timeText = null;
			if (TextUtils.isEmpty(currentField.getRemoteValue())) {
				dateText = getString(R.string.pick_date_text);
				timeText = getString(R.string.pick_time_text);
			}
			else {
				Date date = DateUtils2.parseDate(currentField
						.getRemoteValue());
				SimpleDateFormat timeFormatter = AppUtils
						.getTimeFormat(getApplicationContext());
				dateText = dateFormat.format(date);
				timeText = timeFormatter.format(date);
			}
			dateButton.setText(dateText);
			timeButton.setText(timeText);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

}
