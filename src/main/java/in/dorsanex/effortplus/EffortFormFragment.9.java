package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.IndexedTimePickerDialog;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Form fragment that lays out and refreshes the fields of a work form and checks for
// overlapping works before saving.
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

	public static Long NO_ID = -1L;

	private long formId;

	private boolean editMode;

	private long parentId;

	private long linkedId;

	private WorksDao effortDao;

	private Context context;

	private SettingsCache appSettings;

	private CustomEntitySpecDao accountStore;

	private CustomerRepository customerStore;

	private FormDao effortStore;

	Context appContext;

	private TerritoryDao decimalParser;

	private Long dependentId;

	private String currentKey;

	private EntityStore choiceResolver;

	private ActivitySpecDao checkInPolicy;

	private IndexedTimePickerDialog commonSettings;

	private ViewField activeField;

	private EmployeeRepository calculationRepository;

	private boolean hasParentLink;

	HashMap<String, FilterResult> cachedFilteringResults;

	LocationsDao locationsDao;

	LinearLayout.LayoutParams itemLayoutParams;

	LinearLayout.LayoutParams fieldLayoutParams;

	private View headerView;

	private boolean dirty;

	private long recordId;

	private Integer captureAction = 3;

	int spinnerCount = 0;

	int rowIndex = 0;

	private HashMap<String, ViewField> effortByLocalId = new HashMap<>();

	private Long pendingId = 0L;

	/**
	 * Orders fields ascending by sort key. Comparing explicitly avoids the overflow that
	 * subtracting two longs and casting to int could cause.
	 */
	class EffortStartComparator implements Comparator {
		public int compareFields(ViewField first, ViewField second) {
			long firstKey = first.getSortKey();
			long secondKey = second.getSortKey();
			if (firstKey > secondKey) {
				return 1;
			}
			if (firstKey < secondKey) {
				return -1;
			}
			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			// The raw Comparator casts blindly, so sorting a list holding anything but ViewField
			// throws ClassCastException.
			return compareFields((ViewField) o1, (ViewField) o2);
		}
	}

	/**
	 * A no-op base so callers can override only the callback they need.
	 */
	class EmptyTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
	}

	private enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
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
				(fieldEnd != null && fieldEnd.isVisible())) && effortType.getValue() != null)
		{

			// The type value must be numeric; Long.parseLong throws NumberFormatException
			// otherwise.
			Long effortTypeId = Long.parseLong(effortType.getValue());
			Long employeeId = calculationRepository.getEmployeeId(effortTypeId);

			int overLapCount = 0;

			if (fieldStart != null && fieldEnd != null)
			{
				// If only one of start or end is visible, its value stands in for both ends, so
				// the overlap query checks a single instant rather than a range.
				String fieldStartStr = fieldStart.isVisible() ? fieldStart.getDisplayValue() : fieldEnd.getDisplayValue();
				String fieldEndStr = fieldEnd.isVisible() ? fieldEnd.getDisplayValue() : fieldStart.getDisplayValue();
				overLapCount = effortDao.countOverlappingWorks(fieldStartStr, fieldEndStr, employeeId, dependentId);
			}

			String desFrom, desTo;
			Date fromDate = DateUtils2.parseDate(fieldStart.isVisible() ? fieldStart.getDisplayValue()
					: fieldEnd.getDisplayValue());
			// An end that is hidden or empty falls back to the start value, so toDate equals
			// fromDate in that case.
			Date toDate = DateUtils2.parseDate(fieldEnd.isVisible() && !TextUtils.isEmpty(fieldEnd.getDisplayValue()) ? fieldEnd.getDisplayValue()
					: fieldStart.getDisplayValue());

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
		MediaAttachment attachment = field.getAttachment();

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
			if (((field.getPickFromGallery() != null && field.getPickFromGallery().intValue() == 1) || (field.getPickFromGallery() == null || field.getPickFromGallery().intValue() != 0) && appSettings.getBoolean( "pickFromGallary", true))) {
				pickButton.setEnabled(true);
				pickButton.setVisibility(View.VISIBLE);
			} else {
				pickButton.setEnabled(false);
				pickButton.setVisibility(View.GONE);
			}
		}
		viewButton.setTextColor(field.getTextColor());
		deleteButton.setTextColor(field.getTextColor());
		captureButton.setTextColor(field.getTextColor());
		pickButton.setTextColor(field.getTextColor());
	}

	void updateCustomerButton(ViewField field, int formMode, String value)
	{

		Button pickButton = (Button) field.getView();
		CustomerFilterCondition linkTemplate = getLinkedTemplate(field);
		List<Long> customerList;
		if (linkTemplate != null && !TextUtils.isEmpty(linkTemplate.getTypeFilter()))
		{
			customerList = customerStore.getFilteredCustomerIds(Integer.parseInt(linkTemplate.getTypeFilter()), linkTemplate.getCondition().intValue());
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
			field.setValue(customerList.get(0) + "");
			value = formatFieldValue(field);
		}

		List<String> filteredCustomerList = new ArrayList<String>();
		ArrayList<FilterCriteria> criteriasList = resolveFilteringCriterias(field, 1, null);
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
						field.setValue(null);
						value = "";
					}
					else
					{
						Long localCustomerId = customerStore.getLocalIdByFormId(customerId);
						if (localCustomerId!= null && localCustomerId!= 0)
						{
							field.setValue(localCustomerId + "");
							value = formatFieldValue(field);
						}
					}
				}
			}
			else
			{
				// With no display value or no criteria matches, a stored customer that is absent
				// from the filtered list is cleared.
				if ((TextUtils.isEmpty(value) || filteredCustomerList.size() == 0) && !TextUtils.isEmpty(field.getValue()))
				{
					// The stored value must parse as a long; a non-numeric value throws.
					Long formCustomerId = Long.parseLong(field.getValue());
					Long localCustomerId = customerStore.getLocalFormId(formCustomerId);
					if (localCustomerId != null && localCustomerId > 0)
					{
						int postion = AppUtils.indexOf(filteredCustomerList, String.valueOf(localCustomerId), context);
						if (postion == -1)
						{
							value = "";
							field.setValue(null);
							field.setDisplayValue(null);
							pickButton.bringToFront();
						}
					}
				}
			}
		}

		pickButton.setText(TextUtils.isEmpty(value) ? "Pick a " + appSettings.getPlainText("label_customer_singular", "Customer").toLowerCase() : value);

		// The button is enabled only when the field is not disabled, editable, unlocked and
		// modifiable, and formMode is not 2.
		if (!(field.getDisabled() != null ? field.getDisabled() : false)
				&& !(field.getEditable() != null && field.getEditable() == 0)
				&& !isLockedColumn(field)
				&& formMode != 2
				&& !(field.getModifiable() != null && field.getModifiable() == 0))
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
		String newArray = field.getValue();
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

					tagName.setText(choiceResolver.getTagName(Long.parseLong(valueArray[i])));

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
							String currentValue = field.getValue();
							if (!TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(tagId))
							{
								String[] currentArray = currentValue.split(",");
								String newValue = AppUtils.removeItem(currentArray, tagId );
								field.setValue(newValue);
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
					AppUtils.applyListStyle(context, linearLayout);
				}

				linearLayout.setBackgroundColor(context.getResources().getColor(in.dorsanex.effortaeoncredit.R.color.light_grey));

			}

		}
		boolean disabled = (field.getDisabled() != null ? field.getDisabled() : false);

		Button pickButton = (Button) field.getPickButton();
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
		pickButton.setTextColor(field.getTextColor());

	}

	void updateTerritorySpinner(ViewField field, int formMode, String value, int titleId, boolean isNew)
	{

		List<String> categoryList = decimalParser.getMappedTerritoryNames();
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
		if (TextUtils.isEmpty(field.getDisplayValue()))
			typeSpinner.setSelection(0);
		else
		{
			int postion = AppUtils.indexOf(categoryList, value);
			typeSpinner.setSelection(postion);
		}
		if(!isNew)
		{
			if (!(field.getDisabled() != null ? field.getDisabled() : false)
					&& !(field.getEditable() != null && field.getEditable() == 0)
					&& formMode != 2
					&& !(field.getReadOnly() != null && field.getReadOnly() == 1)
					&& !(field.getModifiable() != null && field.getModifiable() == 0))
			{
				typeSpinner.setEnabled(true);
			}
			else
			{
				typeSpinner.setEnabled(false);
			}

			if (typeSpinner.getSelectedView() != null)
				((TextView) typeSpinner.getSelectedView()).setTextColor(field.getTextColor());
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
			TextInputLayout fieldHint = (TextInputLayout) field.getInputLayout();
			boolean disabled = (field.getDisabled() == null ? false : field.getDisabled());
			CharSequence hint;
			if (editMode) {
				String fieldValue = AppUtils.getFieldSummary(field);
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
					&& !(field.getModifiable() != null && field.getModifiable() == 0)) {
				locationField.setEnabled(true);
				pickButton.setEnabled(true);
			} else {
				locationField.setEnabled(false);
				pickButton.setEnabled(false);
			}
			pickButton.setTextColor(field.getTextColor());
			locationField.setTextColor(field.getTextColor());
			// Location text is read-only when the field is configured so
			if (field.getLocationReadOnly() == 1)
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
		// Resource 0 removes the default button background before AppUtils.styleButton applies its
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
				ArrayList<FilterCriteria> criteriasList = resolveFilteringCriterias(field, 1, null);
				i.putExtra("checkInOnly", checkInPolicy.hasActivities(Long.valueOf(recordId)));
				// The type filter, condition and criteria are passed only when the linked template
				// names a type filter; otherwise the picker is unfiltered.
				if (linkTemplate != null && !TextUtils.isEmpty(linkTemplate.getTypeFilter()))
				{
					i.putExtra("typeFilter", linkTemplate.getTypeFilter());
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
		AppUtils.styleButton(linearLayout, pickButton, appContext);
	}

}
