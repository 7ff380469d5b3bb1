/*
 * Renders a date-and-time form field. In change mode it builds a layout with two buttons tagged
 * "date" and "time", placed side by side when the form is loading and stacked otherwise. Without
 * changes it shows the value as selectable text in the localized date-time format. Both buttons
 * read the same stored value through DateUtils2, and onBound opens the matching picker by the
 * clicked view's tag. combineDate and combineTime merge a picked date or time into an existing
 * value, keeping the other part.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.FieldSpec;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeView extends InputHelper {

    public DateTimeView(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * Formats the current moment with the date-only format from AppUtils.getDateFormat for the
     * date button of a "now" field; any other or unevaluated formula gives null.
     */
    public static String formatNowLocalized(Context context, FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaEvaluated() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
            SimpleDateFormat formatter = AppUtils.getDateFormat(context);
            Date now = new Date();
            return formatter.format(now);
        } else {
            return null;
        }
    }

    /**
     * Returns DateUtils2.now() for an evaluated "now" formula, else null.
     */
    public static String formatNow(FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaEvaluated() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
            return DateUtils2.now();
        } else {
            return null;
        }
    }

    /**
     * Keeps the hour and minute of the existing value, or of the current time when it is empty,
     * and replaces the date. Example: a value at 14:30 combined with month 2 and day 9 gives the
     * 9th of the third month at 14:30, with seconds and milliseconds zeroed by clear().
     */
    public static String combineDate(String datetime, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        if (!TextUtils.isEmpty(datetime)) {
            c.setTime(DateUtils2.parseDate(datetime));
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        c.clear();
        c.set(year, month, dayOfMonth, hour, minute);
        Date newDate = c.getTime();
        return DateUtils2.formatDate(newDate);
    }

    /**
     * Mirror of combineDate: keeps the year, month and day of the existing value, or today when it
     * is empty, and sets the given hour and minute with seconds zeroed.
     */
    public static String combineTime(String datetime, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        if (!TextUtils.isEmpty(datetime)) {
            c.setTime(DateUtils2.parseDate(datetime));
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.clear();
        c.set(year, month, day, hour, minute);
        Date newTime = c.getTime();
        return DateUtils2.formatDate(newTime);
    }

    public static String formatNowTimeLocalized(Context context, FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaEvaluated() && "now".equalsIgnoreCase(fieldSpec.getFormula())) {
            SimpleDateFormat formatter = AppUtils.getTimeFormat(context);
            Date now = new Date();
            return formatter.format(now);
        } else {
            return null;
        }
    }

    /**
     * applyTags marks the button with id so bind and onBound can find it; clicks go to the
     * context, which must be a View.OnClickListener.
     */
    private void addButton(LinearLayout layout, LinearLayout.LayoutParams params, String id) {
        Button button = new Button(context);
        form.bindTextView(button);
        field.applyTags(button, id);
        button.setOnClickListener((View.OnClickListener) context);
        applyTextStyleById(button, field.getFieldFontSpecId());
        layout.addView(button, params);
    }

    /**
     * Passes the field's view id so the activity's onDateSet can route the result back to this
     * field.
     */
    private void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialDate", getInitialDate());
        args.putInt("viewId", field.getViewId());
        newFragment.setArguments(args);
        newFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
    }

    private void showTimePicker() {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialTime", getInitialTime());
        args.putInt("viewId", field.getViewId());
        newFragment.setArguments(args);
        newFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "timePicker");
    }

    private Date getInitialDate() {
        // If no remote value, use current date as initial
        if (field.isValueEmpty()) {
            return new Date();
        } else {
            return DateUtils2.parseDate(field.getRemoteValue());
        }
    }

    /**
     * Returns the same Date as getInitialDate; the time picker receives it under the "initialTime"
     * key.
     */
    private Date getInitialTime() {
        // If no remote value, use current time as initial
        if (field.isValueEmpty()) {
            return new Date();
        } else {
            return DateUtils2.parseDate(field.getRemoteValue());
        }
    }

    @Override
    public View createView() {
        if (form.hasChanges()) {
            LinearLayout layout = new LinearLayout(context);
            field.applyTags(layout, "date_time_layout");

            // Horizontal layout puts date and time buttons on one line
            LinearLayout.LayoutParams params;
            // Zero width with weight 0.5 splits the row evenly between the two buttons; otherwise
            // each button fills the width on its own line.
            if (form.isLoading()) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }

            addButton(layout, params, "date");
            addButton(layout, params, "time");
            // bind on the layout finds both buttons by tag and sets their text and enabled state.
            bind(layout);
            return layout;
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
            bind(textView);
            applyTextStyleById(textView, field.getFieldFontSpecId());
            return textView;
        }
    }

    @Override
    public void bind(View view) {
        super.bind(view);
        if (view == null) {
            return;
        }
        // Separates the read-only TextView from the change-mode LinearLayout; the layout is not a
        // TextView, so it takes the button branch.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(getValue());
        } else {
            Button dateButton = (Button) view.findViewWithTag("date");
            updateDateButton(dateButton);
            Button timeButton = (Button) view.findViewWithTag("time");
            updateTimeButton(timeButton);
        }
    }

    public void updateDateButton(Button button) {
        // The button is disabled when a field spec flag affects the field or the field is not
        // editable.
        boolean editable = !field.isAffectedByFieldSpecFlag(form) && field.isEditable();
        form.setViewEnabled(button, editable);
        String value;
        // With a value the button shows its date part; with none it shows today only for a "now"
        // formula, and otherwise the prompt.
        if (field.isValueEmpty() == false) {
            value = getDateText();
        } else {
            value = formatNowLocalized(context.getApplicationContext(), field.getFieldSpec(form));
        }
        button.setText(TextUtils.isEmpty(value) ? "Pick a date" : value);
    }

    @Override
    public String getValue() {
        if (field.isRemoteValueEmpty()) {
            return null;
        }
        DateFormat displayFormat = AppUtils.getDateTimeFormat(context.getApplicationContext());
        return displayFormat.format(DateUtils2.parseDate(field.getRemoteValue()));
    }

    /**
     * Same rules as updateDateButton, showing the time part or the current time for a "now"
     * formula, and "Pick a time" when there is nothing.
     */
    public void updateTimeButton(Button button) {
        boolean editable = !field.isAffectedByFieldSpecFlag(form) && field.isEditable();
        form.setViewEnabled(button, editable);
        String value;
        if (field.isValueEmpty() == false) {
            value = getTimeText();
        } else {
            value = formatNowTimeLocalized(context.getApplicationContext(), field.getFieldSpec(form));
        }
        button.setText(TextUtils.isEmpty(value) ? "Pick a time" : value);
    }

    @Override
    public boolean handleChange(View v) {
        return false;
    }

    public String getDateText() {
        if (field.isRemoteValueEmpty()) {
            return null;
        }
        DateFormat displayFormat = AppUtils.getDateFormat(context.getApplicationContext());
        return displayFormat.format(DateUtils2.parseDate(field.getRemoteValue()));
    }

    @Override
    public void onBound(View v) {
        super.onBound(v);
        // The tag set by addButton decides which picker opens; views with any other tag open
        // nothing.
        if (TextUtils.equals((String) v.getTag(), "date")) {
            showDatePicker();
        } else if (TextUtils.equals((String) v.getTag(), "time")) {
            showTimePicker();
        }
    }

    /**
     * Formats the time part of the stored value with AppUtils.getTimeFormat; returns null when the
     * remote value is empty.
     */
    public String getTimeText() {
        if (field.isRemoteValueEmpty()) {
            return null;
        }
        DateFormat displayFormat = AppUtils.getTimeFormat(context.getApplicationContext());
        return displayFormat.format(DateUtils2.parseDate(field.getRemoteValue()));
    }
}
