/*
 * A form field that stores one employee's local row id as a decimal string and shows that
 * employee's full name. When form.hasChanges() is true it renders a Button that the form handles;
 * otherwise it renders selectable text that opens the employee screen. onBound starts the employee
 * picker for a result, passing filter extras from an EmployeeCondition. onActivityResult saves the
 * chosen row id, persists the field and rebinds it. Each bind first clears a stored employee who
 * fails that condition, which is judged against another field in the same section instance.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EmployeePickerField extends InputHelper
{
    public EmployeePickerField(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * Loads the stored criteria for this field spec id and returns null when none exist. If the
     * criteria have no value, their value is filled in from the field in the same section instance
     * whose selector equals the criteria's field tag. That mutates the returned object, so later
     * checks of getValue() see the borrowed value.
     */
    public static in.dorsanex.effortplus.model.EmployeeCondition findEmployee(FormHost host, FormItem fieldSpec) {
        in.dorsanex.effortplus.model.EmployeeCondition employee = in.dorsanex.effortplus.dao.FilteringCriteriaStore
                .getInstance(host.getApplicationContext())
                .getFilteringCriteria(fieldSpec.getFieldSpecId());

        if (employee != null && TextUtils.isEmpty(employee.getValue())) {
            String employeeSelector = employee.getFieldTag();
            FormItem other = FormItem.findBySelector(host.getDatabase(), employeeSelector, fieldSpec.getSectionInstanceId());
            if (other != null) {
                employee.setValue(other.getLocalValue());
            }
        }

        return employee;
    }

    /**
     * Reads the field named by the condition's tag in the same section instance. It returns a
     * number only when that field holds a digits-only value: "42" gives 42, while "4a" or no value
     * gives null.
     */
    public static Integer findEmployeeId(FormHost host, FormItem fieldSpec, in.dorsanex.effortplus.model.EmployeeCondition employee) {
        FormItem other = FormItem.findBySelector(host.getDatabase(), employee.getFieldTag(), fieldSpec.getSectionInstanceId());
        if (other != null && other.hasLocalValue() && TextUtils.isDigitsOnly(other.getLocalValue()))
            return Integer.parseInt(other.getLocalValue());

        return null;
    }

    /**
     * Does nothing for an empty field. Otherwise the stored value must parse as a long, and that
     * row id is captured for the click handler.
     */
    private void styleAsEmployeeLink(TextView view)
    {
        final FormItem field = this.field;
        if (!field.hasValue()) {
            return;
        }

        final long employeeId = Long.parseLong(field.getLocalValue());

        view.setTextColor(-16776978);
        // The added underline keeps any existing paint flags, so the text reads as a link.
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        view.setOnTouchListener(form);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the form is submitting, a view that gains focus acts as if clicked, which
                // opens the employee screen.
                if (hasFocus && form.isSubmitting()) {
                    v.performClick();
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppUtils.trackEvent("actionClick","viewEmployee", "From form", getClass().getSimpleName());
                Intent intent = new Intent(context, EmployeeActivity.class);
                // Sends the row id captured when the view was styled, not whatever the field holds
                // at click time.
                intent.putExtra(BaseColumns._ID, employeeId);
                form.getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Returns true when the tag field has no numeric value. Otherwise it maps row id to employee
     * id to territory id and compares that with the tag field's number. Condition 0 requires them
     * equal and condition 1 requires them different; any other condition gives false. For example,
     * territory 7 against value 7 passes under 0 and fails under 1.
     */
    public static boolean isEmployeeAllowed(FormHost host, FormItem fieldSpec, in.dorsanex.effortplus.model.EmployeeCondition employee, long employeeRowId)
    {
        Integer reportingEmpId = findEmployeeId(host, fieldSpec, employee);
        if (reportingEmpId == null) {
            return true;
        }

        Integer employeeId = in.dorsanex.effortplus.dao.TerritoryMappingStore.getInstance(host.getApplicationContext())
                .getTerritoryId(in.dorsanex.effortplus.dao.EmployeeRepository.getInstance(host.getApplicationContext()).getEmpIdForRow(employeeRowId));

        return (employee.getCondition() == 0 && AppUtils.areEqual(employeeId, reportingEmpId)) || (employee.getCondition() == 1 && !AppUtils.areEqual(employeeId, reportingEmpId));
    }

    /**
     * Runs on every bind and removes a stored employee who no longer passes isEmployeeAllowed.
     * Empty fields and fields without criteria are left alone.
     */
    private void clearStaleEmployee()
    {
        if (field.isValueEmpty()) {
            return;
        }

        in.dorsanex.effortplus.model.EmployeeCondition employee = findEmployee(form, field);
        if (employee == null) {
            return;
        }

        long employeeId = Long.parseLong(field.getLocalValue());
        if (!isEmployeeAllowed(form, field, employee, employeeId)) {
            field.clearValues(form.getDatabase());
        }
    }

    @Override
    public View createView() {
        TextView view;

        if (form.hasChanges()) {
            view = new Button(context);
            form.bindTextView(view);

            ((Button) view).setOnClickListener(form);

            bind(view);
        } else {
            view = new TextView(context);
            view.setTextAppearance(context, android.R.style.TextAppearance_Medium);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setTextIsSelectable(true);
            }

            bind(view);

            // Runs after bind, so the link styling sees the value after any stale employee has
            // been cleared.
            styleAsEmployeeLink(view);
        }

        setEditable(view, field.isEditable());
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed pick leaves the current value untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // A missing extra reads as 0 and is treated below as no selection.
        long localEmployeeId = data.getLongExtra("localEmployeeId", 0);

        in.dorsanex.effortplus.dao.EmployeeRepository employeeStore = in.dorsanex.effortplus.dao.EmployeeRepository.getInstance(
                form.getApplicationContext());

        // An id of 0, or a row that no longer exists, clears both values instead of storing a
        // dangling id.
        if (localEmployeeId == 0 || !employeeStore.existsByRowId(localEmployeeId)) {
            field.setLocalValue((String) null);
            field.setDisplayValue(null);
        } else {
            field.setLocalValue("" + localEmployeeId);
            // The local value is set first because getValue() reads it to look up the full name.
            field.setDisplayValue(getValue());
        }

        field.insert(form.getDatabase());
        // Persists the field, then rebinds the view the form holds for it so the new name or the
        // placeholder appears.
        bind(form.getItemView(field));
    }

    @Override
    public void bind(View view)
    {
        super.bind(view);

        if (view == null) {
            return;
        }

        // Runs before the text is read, so a value cleared here shows as the placeholder.
        clearStaleEmployee();

        TextView textView = (TextView) view;
        String content = field.isValueEmpty() ? null: getValue();

        // Both an empty field and an empty name lookup show the prompt text.
        textView.setText(TextUtils.isEmpty(content) ? "Pick an employee" : content);
    }

    @Override
    public String getValue() {
        if (field.isValueEmpty()) {
            return null;
        }

        // The local value holds a row id written as a decimal string, as onActivityResult stores
        // it.
        long value = Long.parseLong(field.getLocalValue());
        return in.dorsanex.effortplus.dao.EmployeeRepository.getInstance(form.getApplicationContext()).getEmployeeFullName(value);
    }

    @Override
    public boolean handleChange(View view) {
        return false;
    }

    @Override
    public void onBound(View view) {
        super.onBound(view);

        Intent intent = new Intent(form.getContext(), EmployeesActivity.class);

        // Calls for employee filter here and passes typeFilter along with activity.
        in.dorsanex.effortplus.model.EmployeeCondition employee = findEmployee(form, field);
        // Filter extras are sent only when the condition has a value, whether stored or borrowed
        // by findEmployee from the tag field.
        if (employee != null && !TextUtils.isEmpty(employee.getValue())) {
            intent.putExtra("typeFilter", employee.getValue());
            intent.putExtra("condition", employee.getCondition());
        }

        // Plain "pick" is used only when the form has no activity id and the field lists no
        // employee groups. Any other case uses the reassignment action and passes the group ids,
        // which may be null.
        if ((form.getActivityId() == null) && field.getPickEmpsFromGroups() == null) {
            intent.setAction("pick");
        } else {
            intent.setAction("pick_work_reassignment");
            intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", field.getPickEmpsFromGroups());
        }
        // The field's view id serves as the request code.
        form.getActivity().startActivityForResult(intent, field.getViewId());
    }
}
