/*
 * Numeric form field whose value is stored as text rounded to a resolved number of decimal places.
 * When the form has changes, createView builds an editable text box plus an optional number-picker
 * button; otherwise it builds a selectable read-only label. handleChange rounds the typed text
 * through formatNumber, saves it and reports whether the remote value changed. The picker button
 * starts NumberPickerActivity with the field's view id as request code, and onActivityResult
 * stores the picked number. Background colour is re-evaluated when the field has direct colour
 * criteria.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import in.dorsanex.effortaeoncredit.R;

public class NumberField extends InputHelper {

	public NumberField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	// Number of decimal places: the spec's precision, or a default by field type
	private int resolveInputType() {
		Integer precision = field.getFieldSpec(form).getDecimalValueLimit();
		// A null or -1 precision counts as unset; then type 16 gets 2 places and every other type
		// 0.
		return (precision == null || precision == -1) ? ((field.getType() == 16) ? 2 : 0)
				: precision;
	}

	/**
	 * Returns the view itself when it is already a TextView (the read-only label, or the text
	 * box), otherwise its child tagged "number_field"; null in, null out.
	 */
	private TextView applyEnabledState(View v) {
		if (v == null) {
			return null;
		}

		if (!(v instanceof TextView)) {
			v = v.findViewWithTag("number_field");
		}

		return (TextView) v;
	}

	/**
	 * Colour is re-resolved and saved only after an evaluation change, but the current colour is
	 * applied every time.
	 */
	private void refreshField(View v) {
		if (field.hasChangedFromEvaluation()) {
			field.resolveBackgroundColor(form);
			field.insert(form.getDatabase());
		}

		applyBackground(v, field.getBackgroundColor(), field.getSectionInstanceId());
	}

	@Override
	public View createView() {
		if (form.hasChanges()) {
			LinearLayout fieldLayout = new LinearLayout(context);
			fieldLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			field.applyTags(fieldLayout, "number_field_layout");

			EditText numberField = new EditText(context);
			form.bindTextView(numberField);
			field.applyTags(numberField, "number_field");
			numberField.setOnFocusChangeListener((View.OnFocusChangeListener) context);
			fieldLayout.addView(numberField, params);

			// The decimal flag is added only when at least one decimal place is allowed; the
			// signed flag is always set.
			numberField.setInputType((resolveInputType() > 0) ? (InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
					: (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

			applyTextStyleById(numberField, field.getFieldFontSpecId());

			LinearLayout.LayoutParams paramsWrapContent = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageButton buttonNumberPicker = new ImageButton(context);
			buttonNumberPicker.setImageResource(R.drawable.ic_iso_black_24dp);
			buttonNumberPicker.setBackgroundColor(Color.TRANSPARENT);
			fieldLayout.addView(buttonNumberPicker, paramsWrapContent);
			field.applyTags(buttonNumberPicker, "number_picker_button");
			buttonNumberPicker.setOnClickListener(form);

			// The picker button is shown only when the spinner condition equals 1.
			if (AppUtils.areEqual(1, field.getFieldSpec(form).getEnableSpinnerCondition())) {
				buttonNumberPicker.setVisibility(View.VISIBLE);
			} else {
				buttonNumberPicker.setVisibility(View.GONE);
			}

			bind(fieldLayout);

			return fieldLayout;
		} else {
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tv.setTextIsSelectable(true);
			}

			bind(tv);

			applyTextStyleById(tv, field.getFieldFontSpecId());

			return tv;
		}
	}

	public String formatNumber(String s) {
		// Null or empty text gives null, so an empty field displays no text rather than "0".
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		Double value = null;

		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {

		}

		if (value == null) {
			return null;
		} else {
			// Rounds to the resolved number of places with a point as the decimal separator, e.g. "3.5" becomes
			// "3.50" with 2 places and "4" with 0. Text that is not a number returns null.
			return String.format(Locale.US, "%." + resolveInputType() + "f", value);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The remote value keeps the picked string as given; only the display value is rounded.
		String number = data.getStringExtra("PickedNumber");

		field.setRemoteValue(number);
		field.setDisplayValue(formatNumber(number));
		field.insert(form.getDatabase());

		loadValue();
	}

	@Override
	public void bind(View v) {
		super.bind(v);

		TextView tv = applyEnabledState(v);

		if (tv == null) {
			return;
		}

		tv.setText(getValue());

		if (field.hasDirectBackgroundColorCriteria()) {
			refreshField(v);
		}
	}

	@Override
	protected void setEditable(View v, boolean enabled) {
		TextView tv = applyEnabledState(v);

		if (tv != null) {
			tv.setEnabled(enabled);
		}
	}

	@Override
	public String getValue() {
		return formatNumber(field.getRemoteValue());
	}

	@Override
	public boolean handleChange(View v) {
		super.handleChange(v);

		if (v == null) {
			return false;
		}

		EditText numberField = (EditText) v.findViewWithTag("number_field");
		// Captured first so the return value can tell whether this call changed anything.
		String lastRemoteValue = field.getRemoteValue();

		// When the field is affected by its spec flag the typed text is not saved, though the
		// colour refresh below still runs.
		if (!field.isAffectedByFieldSpecFlag(form)) {
			field.setLocalValue((String) null);

			// Remote and display values both hold the rounded text, e.g. "2.456" with 2 places
			// becomes "2.46"; text that does not parse is stored as null.
			String remoteValue = formatNumber(getTextValue(numberField));
			field.setRemoteValue(remoteValue);
			field.setDisplayValue(remoteValue);

			field.insert(form.getDatabase());

			// The box is rewritten only when rounding changed what was typed.
			if (!TextUtils.equals(getTextValue(numberField), remoteValue)) {
				numberField.setText(remoteValue);
			}
		}

		if (field.hasDirectBackgroundColorCriteria()) {
			refreshField(v);
		}

		return !TextUtils.equals(lastRemoteValue, field.getRemoteValue());
	}

	@Override
	public void onBound(View v) {
		String tag = (String) v.getTag();

		if ("number_picker_button".equalsIgnoreCase(tag)) {
			// Runs before the remote value is read, which becomes the picker's starting value.
			saveValue();

			Intent intent = NumberPickerActivity.createIntent(context, field.getRemoteValue(), field.getFieldSpec(form)
					.getLabel());

			// The field's view id is the request code, which links the result back to this field.
			form.getActivity().startActivityForResult(intent, field.getViewId());
		}
	}
}
