/*
 * Multi-line free-text form field that saves its text exactly as typed. When the form has changes,
 * createView builds an editable text box; otherwise it builds a selectable read-only label, and
 * bind fills either one from getValue. handleChange stores the text as both remote and display
 * value, saves the field and reports whether the remote value changed. Background colour is
 * re-evaluated when the field has direct colour criteria. setEditable disables the text view
 * whatever flag it is given.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberToWordsField extends InputHelper {

	public NumberToWordsField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	/**
	 * Returns the view when it is a TextView, otherwise its child tagged "number_to_words_field";
	 * null in, null out.
	 */
	private TextView applyEnabledState(View v) {
		if (v == null) {
			return null;
		}

		if (!(v instanceof TextView)) {
			v = v.findViewWithTag("number_to_words_field");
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

			field.applyTags(fieldLayout, "number_to_words_field_layout");

			EditText numberToWordsField = new EditText(context);
			form.bindTextView(numberToWordsField);
			field.applyTags(numberToWordsField, "number_to_words_field");
			numberToWordsField.setOnFocusChangeListener((View.OnFocusChangeListener) context);
			fieldLayout.addView(numberToWordsField, params);

			numberToWordsField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			applyTextStyleById(numberToWordsField, field.getFieldFontSpecId());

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
		// The enabled argument is ignored, so this path always leaves the text disabled.
		tv.setEnabled(false);
	}

	@Override
	public boolean handleChange(View v) {
		super.handleChange(v);

		if (v == null) {
			return false;
		}

		EditText numberToWordsField = (EditText) v.findViewWithTag("number_to_words_field");

		// When the field is affected by its spec flag nothing is saved and false is returned.
		if (!field.isAffectedByFieldSpecFlag(form)) {
			String lastRemoteValue = field.getRemoteValue();
			field.setLocalValue((String) null);

			// Unlike NumberField, the text is stored unchanged in both remote and display value.
			field.setRemoteValue(getTextValue(numberToWordsField));
			field.setDisplayValue(getTextValue(numberToWordsField));

			field.insert(form.getDatabase());

			return !TextUtils.equals(lastRemoteValue, field.getRemoteValue());
		}

		return false;
	}
}
