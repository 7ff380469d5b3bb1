/*
 * Renders a date form field either as a button that opens a date picker or, when the form reports
 * no changes, as read-only selectable text. Stored values are parsed with AppUtils.parseDate and
 * shown in the locale format from AppUtils.getDateFormat. The static helpers format a picked year,
 * month and day, or today's date for a "today" formula. createView builds the widget, bind fills
 * its text, and onBound opens DatePickerFragment, whose result goes to the hosting activity.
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
import android.widget.TextView;

import in.dorsanex.effortplus.model.FieldSpec;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerView extends InputHelper {

    public DatePickerView(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * Month is zero-based as in Calendar, so month 0 comes out as "01" in the "yyyy-MM-dd" text.
     */
    public static String formatDate(int year, int month, int day) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(toDate(year, month, day));
    }

    public static String formatDateLocalized(Context context, int year, int month, int day) {
        SimpleDateFormat formatter = AppUtils.getDateFormat(context);
        return formatter.format(toDate(year, month, day));
    }

    /**
     * Returns today's date only when the field spec's formula is "today" (in any case) and marked
     * evaluated; otherwise it returns null, which bind turns into the "Pick a date" prompt.
     */
    public static String formatTodayLocalized(Context context, FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaEvaluated() && "today".equalsIgnoreCase(fieldSpec.getFormula())) {
            SimpleDateFormat formatter = AppUtils.getDateFormat(context);
            Date today = new Date();
            return formatter.format(today);
        } else {
            return null;
        }
    }

    public static String formatToday(FieldSpec fieldSpec) {
        if (fieldSpec.isFormulaEvaluated() && "today".equalsIgnoreCase(fieldSpec.getFormula())) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date today = new Date();
            return formatter.format(today);
        } else {
            return null;
        }
    }

    /**
     * clear() drops the current time of day and any leftover fields first, so the result is
     * midnight of the given day in the default time zone.
     */
    public static Date toDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    private Date getInitialDate() {
        // If no remote value, use current date
        if (field.isValueEmpty()) {
            return new Date();
        } else {
            return AppUtils.parseDate(field.getRemoteValue());
        }
    }

    @Override
    public View createView() {
        TextView textView;
        // In change mode the button's clicks go to the context, which must be a
        // View.OnClickListener; otherwise plain text is shown and made selectable on API 11 and
        // later.
        if (form.hasChanges()) {
            Button button = new Button(context);
            textView = button;
            form.bindTextView(textView);
            button.setOnClickListener((View.OnClickListener) context);
        } else {
            textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
        }
        bind(textView);
        applyTextStyleById(textView, field.getFieldFontSpecId());
        return textView;
    }

    @Override
    public void bind(View view) {
        super.bind(view);
        if (view == null) {
            return;
        }
        TextView button = (TextView) view;
        String value;
        // An empty field shows today only for a "today" formula; a field with a value shows it in
        // the localized format.
        if (field.isValueEmpty()) {
            value = formatTodayLocalized(context.getApplicationContext(), field.getFieldSpec(form));
        } else {
            value = getValue();
        }
        button.setText(TextUtils.isEmpty(value) ? "Pick a date" : value);
    }

    @Override
    public String getValue() {
        // Checks the remote value, not the general value that bind checks, and returns null when
        // it is empty.
        if (field.isRemoteValueEmpty()) {
            return null;
        }
        DateFormat displayFormat = AppUtils.getDateFormat(context.getApplicationContext());
        return displayFormat.format(AppUtils.parseDate(field.getRemoteValue()));
    }

    @Override
    public boolean handleChange(View v) {
        // Always false, since the value changes through the picker result that reaches the
        // activity, not through this view.
        return false;
    }

    /**
     * Each call opens a new picker dialog tagged "datePicker", seeded with the field value or
     * today; the context must be an AppCompatActivity.
     */
    @Override
    public void onBound(View v) {
        super.onBound(v);
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialDate", getInitialDate());
        args.putInt("viewId", field.getViewId());
        newFragment.setArguments(args);
        newFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
    }
}
