/*
 * Shows a multi-customer form field as a list of customer names. A picker button and per-row
 * remove buttons appear only when form.hasChanges() is true. The selection is kept in the field's
 * local value as a comma-separated id list. The picker result, a remove tap and the filter pass
 * that bind runs each rewrite that string, set the display value from getValue() and save the
 * field with insert; the picker and remove paths then rebind. Clicks go to the form and come back
 * through onBound, which dispatches on the view's tag, and picker results return through
 * onActivityResult under the field's view id.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FontSpecStore;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FontSpec;

import java.util.ArrayList;

public class CustomersField extends InputHelper {

	public CustomersField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}
	
	/**
	 * Rebuilds every row from the stored id list on each call, so removeAllViews must come first
	 * or rows would pile up on each bind. Each id goes through Long.parseLong, which throws on any
	 * non-numeric entry.
	 */
	private void populateCustomers(LinearLayout customersLayout) {
		customersLayout.removeAllViews();
		CustomerRepository customerRepo = CustomerRepository.getInstance(this.form.getApplicationContext());
		String[] customerIds = AppUtils.splitIds(this.field.getLocalValue());
		FontSpec fontSpec = FontSpecStore.getInstance(context.getApplicationContext()).load(field.getFieldFontSpecId());
		for (String customerIdStr : customerIds) {
			long customerId = Long.parseLong(customerIdStr);
			String customerName = customerRepo.getCustomerName(customerId);
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Zero width with weight 1 makes the name take all the width the remove button leaves.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f);

			TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (android.os.Build.VERSION.SDK_INT >= 11)
				textView.setTextIsSelectable(true);
			CustomerField.styleAsLink(form, textView, customerId);
			textView.setText(customerName);
			textView.setPadding(0, 0, 0, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textView.setLayoutParams(layoutParams);
			applyTextStyle(textView, fontSpec);
			linearLayout.addView(textView);

			// The remove button carries the tag that onBound matches, and the customer id under
			// tag_local_object_id, which applyEnabledState reads to know which id to drop.
			if (form.hasChanges()) {
				ImageButton deleteImageButton = new ImageButton(context);
				deleteImageButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				deleteImageButton.setPadding(0, 0, 0, 0);
				deleteImageButton.setImageDrawable(form.getDefaultIcon());
				deleteImageButton.setBackgroundColor(Color.TRANSPARENT);
				deleteImageButton.setOnClickListener(this.form);
				this.field.applyTags(deleteImageButton, "remove_customer_button");
				deleteImageButton.setTag(R.id.tag_local_object_id, Long.valueOf(customerId));
				linearLayout.addView(deleteImageButton);
			}
			customersLayout.addView(linearLayout);
		}
	}

	/**
	 * Current ids are sent so the picker can start with them selected. The type filter extras, and
	 * the form's filtering criteria, are added only when a filter with a non-empty value loads.
	 * The field's view id is the request code, which routes the result back to this field.
	 */
	private void openCustomerPicker() {
		Intent customerPickerIntent = new Intent(context, CustomersActivity.class);
		customerPickerIntent.setAction("pick_multi_customers");
		if (this.field.hasLocalValue()) {
			customerPickerIntent.putExtra("ids", AppUtils.splitIds(this.field.getLocalValue()));
		}
		CustomerFilterCondition typeFilter = CustomerField.loadFilter(this.form, this.field);
		if (typeFilter != null && !TextUtils.isEmpty(typeFilter.getValue())) {
			customerPickerIntent.putExtra("typeFilter", typeFilter.getValue());
			customerPickerIntent.putExtra("condition", typeFilter.getCondition());
			ArrayList<FilterCriteria> filteringCriterias = form.getOptions(field);
			if (filteringCriterias != null) {
				customerPickerIntent.putExtra("filteringCriterias", filteringCriterias);
			}
		}
		form.getActivity().startActivityForResult(customerPickerIntent, field.getViewId());
	}

	/**
	 * Runs on each bind and drops every stored id that no longer matches the field's filter, then
	 * saves. With no value or no filter nothing changes; if no id matches, the value becomes an
	 * empty string rather than null.
	 */
	private void filterCustomerIds() {
		if (this.field.isLocalValueEmpty()) {
			return;
		}
		CustomerFilterCondition filter = CustomerField.loadFilter(this.form, this.field);
		if (filter == null) {
			return;
		}
		String[] customerIds = AppUtils.splitIds(this.field.getLocalValue());
		ArrayList<String> filteredCustomerIds = new ArrayList<String>();
		for (String idStr : customerIds) {
			long customerId = Long.parseLong(idStr);
			if (CustomerField.matchesFilter(this.form, this.field, filter, customerId)) {
				filteredCustomerIds.add(String.valueOf(customerId));
			}
		}
		this.field.setLocalValue(TextUtils.join(", ", filteredCustomerIds));
		this.field.setDisplayValue(getValue());
		this.field.insert(this.form.getDatabase());
	}

	/**
	 * Removes the tapped button's customer id from the selection, every copy of it: a value of "3,
	 * 8, 3" with id 3 tapped becomes "8". A view with no id tag, or an empty value, leaves the
	 * field as it is.
	 */
	private void applyEnabledState(View customerLayout) {
		Long customerId = (Long)customerLayout.getTag(R.id.tag_local_object_id);
		if (customerId == null) {
			return;
		}
		if (this.field.isLocalValueEmpty()) {
			return;
		}
		String[] customerIds = AppUtils.splitIds(this.field.getLocalValue());
		ArrayList<String> finalCustomerIds = new ArrayList<String>();
		for (String customerIdStr : customerIds) {
			long tmpLong = Long.parseLong(customerIdStr);
			if (tmpLong != customerId.longValue()) {
				finalCustomerIds.add(String.valueOf(tmpLong));
			}
		}
		this.field.setLocalValue(TextUtils.join(", ", finalCustomerIds));
		this.field.setDisplayValue(getValue());
		this.field.insert(this.form.getDatabase());
		// Rebinding redraws the rows so the removed customer disappears.
		bind(form.getItemView(field));
	}

	/**
	 * Builds the container tagged customers_layout, which bind and setEditable find by that tag,
	 * plus the pick button when the form has changes; bind then fills the rows.
	 */
	@Override
	public View createView() {
		LinearLayout outerLayout = new LinearLayout(context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout customersLayout = new LinearLayout(context);
		this.field.applyTags(customersLayout, "customers_layout");
		customersLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.addView(customersLayout);
		
		if (this.form.hasChanges()) {
			final Button pickCustomersButton = new Button(context);
			this.field.applyTags(pickCustomersButton, "pick_customers_button");
			this.form.bindTextView(pickCustomersButton);
			pickCustomersButton.setText("Pick customers");
			pickCustomersButton.setOnClickListener(this.form);
			applyTextStyleById(pickCustomersButton, this.field.getFieldFontSpecId());
			outerLayout.addView(pickCustomersButton);
		}
		bind(outerLayout);
		return outerLayout;
	}

	/**
	 * A cancelled picker leaves the value untouched. Each returned customer is locked in the
	 * repository before the ids are stored; a result of ["4", "9"] becomes "4, 9". An OK result
	 * with a missing or empty list clears both the local and display values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		ArrayList<String> customerIds = returnIntent.getStringArrayListExtra("localCustomerIds");
		if (customerIds != null && !customerIds.isEmpty()) {
			CustomerRepository customerRepo = CustomerRepository.getInstance(this.form.getApplicationContext());
			for (String customerId : customerIds) {
				customerRepo.setLocked(Long.parseLong(customerId), true);
			}
			this.field.setLocalValue(TextUtils.join(", ", customerIds));
			this.field.setDisplayValue(getValue());
		} else {
			this.field.setLocalValue(null);
			this.field.setDisplayValue(null);
		}
		this.field.insert(this.form.getDatabase());
		bind(form.getItemView(field));
	}

	@Override
	public void bind(View view) {
		super.bind(view);
		if (view == null) {
			return;
		}
		// Filtering runs before the rows are drawn, so ids dropped by the filter are never shown.
		filterCustomerIds();
		LinearLayout customersLayout = (LinearLayout)view.findViewWithTag("customers_layout");
		if (this.field.isValueEmpty()) {
			customersLayout.setVisibility(View.GONE);
		} else {
			customersLayout.setVisibility(View.VISIBLE);
			populateCustomers(customersLayout);
		}
	}
	
	@Override
	protected void setEditable(View view, boolean editable) {
		LinearLayout customersLayout = (LinearLayout)view.findViewWithTag("customers_layout");
		// Remove buttons become INVISIBLE rather than GONE, so rows keep their layout. The buttons
		// exist only when form.hasChanges() is true, hence the same check before each lookup.
		for (int i = 0; i < customersLayout.getChildCount(); i++) {
			LinearLayout customerLayout = (LinearLayout)customersLayout.getChildAt(i);
			if (form.hasChanges()) {
				customerLayout.findViewWithTag("remove_customer_button").setVisibility((editable ? View.VISIBLE : View.INVISIBLE));
			}
		}
		if (form.hasChanges()) {
			form.setViewEnabled(view.findViewWithTag("pick_customers_button"), editable);
		}
	}

	/**
	 * Maps each stored id to its customer name in stored order and joins them with ", "; returns
	 * null when the value is empty.
	 */
	@Override
	public String getValue() {
		if (this.field.isLocalValueEmpty()) {
			return null;
		}
		CustomerRepository customerRepository = CustomerRepository.getInstance(this.form.getApplicationContext());
		String[] customerIds = AppUtils.splitIds(this.field.getLocalValue());
        ArrayList<String> customerNames = new ArrayList<String>();
        for (String customerId : customerIds) {
            customerNames.add(customerRepository.getCustomerName(Long.parseLong(customerId)));
        }
		String ret = TextUtils.join(", ", customerNames);
		return ret;
	}

	/**
	 * Returns false because this field saves its own changes in the picker, remove and filter
	 * paths.
	 */
	@Override
	public boolean handleChange(View view) {
		// Do nothing
		return false;
	}

	/**
	 * Clicks set on the form arrive here; the view's string tag decides between opening the picker
	 * and removing one customer.
	 */
	@Override
	public void onBound(View view) {
		super.onBound(view);
		String tag = ((String)view.getTag());
		if ("pick_customers_button".equalsIgnoreCase(tag)) {
			openCustomerPicker();
		}
		else if ("remove_customer_button".equalsIgnoreCase(tag)) {
			applyEnabledState(view);
		}
	}
}
