/*
 * Form input for choosing a customer, with optional filtering by customer type. Filters come from
 * CustomerFilteringCriteriaDao for the field's spec. An empty filter value is filled from the
 * remote value of a referenced field in the same section instance. bind calls checkFilterState,
 * which clears a stored customer whose type no longer passes the filter, and then shows the
 * customer's name or a placeholder. Clicking the editable button leads to onBound, which starts
 * CustomersActivity with the "pick" action, the check-in-only flag and any type filter.
 * onActivityResult locks the chosen customer, stores it, persists the field and rebinds. In
 * read-only mode the name is styled as a link when the user may view that customer.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.FilterCriteria;

import java.util.ArrayList;

public class CustomerField extends InputHelper {
    public CustomerField(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * May return null when no criteria exist for the spec. The filter object is changed in place:
     * if its value is empty and the referenced field exists, it takes that field's remote value,
     * which may itself be empty.
     */
    public static CustomerFilterCondition loadFilter(FormHost form, FormItem field) {
        CustomerFilterCondition filter = CustomerFilteringCriteriaDao.getInstance(form.getApplicationContext())
                .getCriteriaByFieldSpec(field.getFieldSpecId());
        if (filter != null && TextUtils.isEmpty(filter.getValue())) {
            String reference = filter.getReferenceFieldExpressionId();
            FormItem referenceField = FormItem.findBySelector(form.getDatabase(), reference, field.getSectionInstanceId());
            if (referenceField != null) {
                filter.setValue(referenceField.getRemoteValue());
            }
        }
        return filter;
    }

    /**
     * Returns null when the referenced field is missing or has no remote value. Otherwise it
     * parses that value as an int, and a non-numeric value throws NumberFormatException.
     */
    public static Integer resolveFilterValue(FormHost form, FormItem field, CustomerFilterCondition filter) {
        String reference = filter.getReferenceFieldExpressionId();
        FormItem referenceField = FormItem.findBySelector(form.getDatabase(), reference, field.getSectionInstanceId());
        if (referenceField != null && referenceField.hasRemoteValue()) {
            return Integer.parseInt(referenceField.getRemoteValue());
        }
        return null;
    }

    private void applyLinkStyle(TextView textView) {
        if (field.hasLocalValue()) {
            long customerId = Long.parseLong(field.getLocalValue());
            styleAsLink(form, textView, customerId);
        }
    }

    /**
     * Same link styling as the custom entity picker, with the permission check done by
     * AppUtils.canViewCustomer and clicks opening CustomerActivity with the customer id in "_id".
     */
    public static void styleAsLink(final FormHost formHost, TextView textView, final long customerId) {
        SettingsCache settings = SettingsCache.getInstance(formHost.getApplicationContext());
        CustomerRepository store = CustomerRepository.getInstance(formHost.getApplicationContext());
        if (AppUtils.canViewCustomer(settings, store, customerId)) {
            textView.setTextColor(0xFF0000EE);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            textView.setOnTouchListener(formHost);

            // Treat gaining focus as a click when the host allows it
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && formHost.isSubmitting()) {
                        v.performClick();
                    }
                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.trackEvent("actionClick", "viewCustomer", "From form", getClass().getSimpleName());
                    //view customer
                    Intent customerIntent = new Intent(formHost.getContext(), CustomerActivity.class);
                    customerIntent.putExtra("_id", customerId);
                    formHost.getActivity().startActivity(customerIntent);
                }
            });
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }

    /**
     * The target type is the filter's own value when set, otherwise the referenced field's value.
     * With no target, every customer passes. For example, with target 5 and a customer of type 5,
     * condition 0 returns true and condition 1 returns false. Any other condition value returns
     * false for every customer.
     */
    public static boolean matchesFilter(FormHost form, FormItem field, CustomerFilterCondition filter, long customerId) {
        Integer targetValue = TextUtils.isEmpty(filter.getValue())
                ? resolveFilterValue(form, field, filter) : Integer.valueOf(filter.getValue());
        if (targetValue == null) {
            return true;
        }

        CustomerRepository store = CustomerRepository.getInstance(form.getApplicationContext());
        Integer customerType = store.getCustomerTypeId(customerId);
        // condition 0 requires the same type, condition 1 a different one
        if ((filter.getCondition().intValue() == 0 && AppUtils.areEqual(customerType, targetValue))
                || (filter.getCondition().intValue() == 1 && !AppUtils.areEqual(customerType, targetValue))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A stored customer that fails the filter has its values cleared in the form database. Because
     * bind calls this before reading the value, the placeholder is shown at once.
     */
    private void checkFilterState() {
        if (field.isLocalValueEmpty()) {
            return;
        }

        CustomerFilterCondition filter = loadFilter(form, field);
        if (filter == null) {
            return;
        }

        long customerId = Long.parseLong(field.getLocalValue());
        if (!matchesFilter(form, field, filter, customerId)) {
            field.clearValues(form.getDatabase());
        }
    }

    @Override
    public View createView() {
        TextView textView;
        if (form.hasChanges()) {
            Button button = new Button(context);
            textView = button;
            form.bindTextView(button);
            button.setOnClickListener(form);
            bind(button);
        } else {
            textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
            bind(textView);

            applyLinkStyle(textView);
        }

        applyTextStyleById(textView, field.getFieldFontSpecId());

        return textView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A missing extra defaults to 0; both 0 and an id not found in the repository clear the
        // field instead of storing it.
        long localCustomerId = data.getLongExtra("localCustomerId", 0);

        CustomerRepository store = CustomerRepository.getInstance(form.getApplicationContext());

        if (localCustomerId != 0 && store.existsById(localCustomerId)) {
            // The chosen customer is marked locked in the repository before it is stored in the
            // field.
            store.setLocked(localCustomerId, true);
            field.setLocalValue(localCustomerId + "");
            field.setDisplayValue(getValue());
        } else {
            field.setLocalValue((String) null);
            field.setDisplayValue((String) null);
        }
        field.insert(form.getDatabase());
        View view = form.getItemView(field);
        bind(view);
    }

    @Override
    public void bind(View itemView) {
        super.bind(itemView);

        if (itemView == null) {
            return;
        }

        checkFilterState();

        TextView textView = (TextView) itemView;
        String value = field.isValueEmpty() ? null : getValue();

        textView.setText(TextUtils.isEmpty(value) ? "Pick a customer" : value);
    }

    @Override
    public String getValue() {
        // Unlike the custom entity field, there is no fallback to a remote id: without a local id
        // the label is the placeholder.
        if (field.isLocalValueEmpty()) {
            return null;
        }

        CustomerRepository store = CustomerRepository.getInstance(form.getApplicationContext());
        return store.getCustomerName(Long.parseLong(field.getLocalValue()));
    }

    @Override
    public boolean handleChange(View view) {
        return false;
    }

    @Override
    public void onBound(View view) {
        super.onBound(view);

        Intent intent = new Intent(context, CustomersActivity.class);
        intent.setAction("pick");
        ActivitySpecDao activity_Spec_dao = ActivitySpecDao.getInstance(form.getApplicationContext());
        // The picker is limited to check-in customers only when the form spec has activities and
        // the field spec does not allow picking a different customer.
        intent.putExtra("checkInOnly", activity_Spec_dao.hasActivities(form.getFormSpecId()) && !field.getFieldSpec(form).isPickDifferentCustomer());

        CustomerFilterCondition filter = loadFilter(form, field);
        // Type extras are sent only when the filter ends up with a value, either its own or one
        // copied from the referenced field. The form's options are added only when they are
        // non-null.
        if (filter != null && !TextUtils.isEmpty(filter.getValue())) {
            intent.putExtra("typeFilter", filter.getValue());
            intent.putExtra("condition", filter.getCondition());
            ArrayList<FilterCriteria> filteringCriterias = form.getOptions(field);
            if (filteringCriterias != null) {
                intent.putExtra("filteringCriterias", filteringCriterias);
            }
        }
        // The field's view id is the request code, so the picker's result comes back to this
        // field's onActivityResult.
        form.getActivity().startActivityForResult(intent, field.getViewId());
    }
}
