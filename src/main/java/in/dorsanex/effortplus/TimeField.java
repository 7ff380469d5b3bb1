/*
 * Form input for a time of day. The remote value is read with AppUtils.parseTime and shown in the
 * format from AppUtils.getTimeFormat. In edit mode the field is a Button whose clicks go to the
 * context. onBound opens TimePickerFragment with the current value, or now, and the field's view
 * id; the picker reports the chosen time to the activity, not to this class.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeField extends InputHelper {

	/**
	 * Uses a fixed 24-hour pattern, so 9:05 becomes 09:05 whatever the user's format setting.
	 */
	public static String formatTime(int hour, int minutes) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(AppUtils.buildTime(hour, minutes));
	}

	/**
	 * Like formatTime, but uses the context's configured time format.
	 */
	public static String formatTimeFor(Context context, int hour, int minutes) {
		SimpleDateFormat sdf = AppUtils.getTimeFormat(context);
		return sdf.format(AppUtils.buildTime(hour, minutes));
	}

	public static String formatNowTimeFor(Context context, FieldSpec fs) {
		// Only a field spec whose formula is evaluated and equals now, ignoring case, gets the
		// current time; any other spec gives null.
		if (!fs.isFormulaEvaluated() || !"now".equalsIgnoreCase(fs.getFormula())) {
			return null;
		} else {
			SimpleDateFormat sdf = AppUtils.getTimeFormat(context);
			return sdf.format(new Date());
		}

	}

	public static String formatNowTime(FieldSpec fs) {
		if (!fs.isFormulaEvaluated() || !"now".equalsIgnoreCase(fs.getFormula())) {
			return null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(new Date());
		}
	}

	public TimeField(Context c, FormHost h, FormItem it) {
		super(c, h, it);
	}

	/**
	 * Start time for the picker: the stored value when there is one, otherwise the current time.
	 */
	private Date currentDate() {
		if (!field.isValueEmpty()) {
			return AppUtils.parseTime(field.getRemoteValue());
		} else {
			return new Date();
		}
	}

	@Override
	public View createView() {
		View inputView;
		// Edit mode uses a Button so a tap opens the picker; the context must implement
		// View.OnClickListener.
		if (form.hasChanges()) {
			TextView tv = new Button(context);
			inputView = tv;
			form.bindTextView(tv);
			Button b = (Button) inputView;
			b.setOnClickListener((View.OnClickListener) context);
		} else {
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tv.setTextIsSelectable(true);
			}
			inputView = tv;
		}
		bind(inputView);
		applyTextStyleById((TextView) inputView, field.getFieldFontSpecId());
		return inputView;
	}

	@Override
	public void bind(View inputView) {
		super.bind(inputView);
		if (inputView == null) {
			return;
		}
		TextView tv = (TextView) inputView;
		String timeValue = null;
			// For an empty field whose spec formula is now, the current time is only displayed,
			// not written to the field. With no value at all, the view reads "Pick a time".
			if (!field.isValueEmpty()) {
				timeValue = getValue();
			} else {
				timeValue = formatNowTimeFor(context.getApplicationContext(), field.getFieldSpec(form));
			}

		tv.setText(TextUtils.isEmpty(timeValue) ? "Pick a time" : timeValue);
	}

	@Override
	public String getValue() {
		// An empty remote value gives null; otherwise the stored time is reformatted for display.
		if (field.isRemoteValueEmpty()) {
			return null;
		}
		SimpleDateFormat sdf = AppUtils.getTimeFormat(context
				.getApplicationContext());
		return sdf.format(AppUtils.parseTime(field.getRemoteValue()));
	}

	@Override
	public boolean handleChange(View v) {
		// No need to do anything for the change in time.
		return false;
	}

	@Override
	public void onBound(View v) {
		super.onBound(v);
		DialogFragment df = new TimePickerFragment();
		final Bundle bundle = new Bundle();
		// The picker reads initialTime as a Date and puts viewId back on the TimePicker, so the
		// activity knows which field was set.
		bundle.putSerializable("initialTime", currentDate());
		bundle.putInt("viewId", field.getViewId());
		df.setArguments(bundle);
		// The context must be an AppCompatActivity to supply the fragment manager.
		df.show(((AppCompatActivity) context).getSupportFragmentManager(), "timePicker");
	}
}
