/*
 * Lets the user pick another saved form and stores that form's local id as this field's string
 * value. In edit mode a button with the form as click listener is shown. `onBound` resolves the
 * target form spec and criteria from `getFormCandidates` and starts `FormsActivity` in pick mode,
 * using the field's view id as request code. `onActivityResult` applies the
 * one-pick-per-section-instance rule and, for a read-only host, a synced-only rule, then saves and
 * rebinds. In read mode the value is a link that opens the picked form for viewing.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFilterDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.SectionFieldSpec;

import java.util.ArrayList;
import java.util.List;

public class FormPickField extends InputHelper {

	public FormPickField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	/**
	 * Does nothing for an empty field. Otherwise the stored id must parse as a long. A click opens
	 * that form in VIEW mode, and gaining focus while submitting triggers the click.
	 */
	private void linkFormView(TextView textView) {
		if (field.isLocalValueEmpty()) return;
		final long formId = Long.parseLong(field.getLocalValue());
		textView.setTextColor(0xff0000ee); // Blue :P
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textView.setOnTouchListener(form);
		textView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && form.isSubmitting()) {
					v.performClick();
				}
			}

		});
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.trackEvent("actionClick", "entityView", "From form", getClass().getSimpleName());
				Intent intent = AdvancedFormActivity.createFormIntent(form.getContext(), formId, FormHost.FormMode.VIEW);
				form.getActivity().startActivity(intent);
			}

		});
	}

	/**
	 * Clears the pick when `FormDao` reports its id absent from the query built from the current
	 * criteria. With no criteria the pick is kept.
	 */
	private void validateSelection() {
		if (field.hasLocalValue()) {
			ArrayList<FilterCriteria> filteringCriterias = getFormCandidates();
			if (filteringCriterias == null)
				return;
			FormDao store = FormDao.getInstance(form.getApplicationContext());
			String queryFieldValue = store.buildFieldQuery(filteringCriterias, null);
			boolean clear = store.isAbsentFromQuery(queryFieldValue, Long.parseLong(field.getLocalValue()));
			if (clear) {
				field.clearValues(form.getDatabase());
			}
		}
	}

	@Override
	public View createView() {
		View view;
		TextView textView;
		if (form.hasChanges()) {
			field.getSectionSpec(form);
			Button button = new Button(context);
			textView = button;
			form.bindTextView(button);
			view = textView;
			button.setOnClickListener(this.form);
			bind(view);
		} else {
			textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				textView.setTextIsSelectable(true);
			}
			view = textView;
			bind(view);
			linkFormView(textView);
		}
		// Styling runs after `bind` in both modes, so it applies to the final text.
		applyTextStyleById(textView, this.field.getFieldFontSpecId());
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// 0 means no form id was returned, and the field is cleared.
		long formId = data.getLongExtra("localFormId", 0);
		if (formId == 0) {
			field.clearValues(form.getDatabase());
		} else {
			// Example: if section instance 1 already holds form 7, picking 7 in instance 2 shows a
			// toast and clears the field.
			if (field.getFieldSpec(form) instanceof SectionFieldSpec && AppUtils.areEqual(SectionFieldSpec.FLAG_TRUE, ((SectionFieldSpec) field.getFieldSpec(form)).getValuesFilter())) {
				List<FormItem> items = FormItem.findSectionItemsByField(form.getDatabase(), field.getFieldSpecUniqueId());
				for (FormItem item : items) {
					if (!AppUtils.areEqual(item.getSectionInstanceId(), field.getSectionInstanceId()) && TextUtils.equals(item.getLocalValue(), String.valueOf(formId))) {
						String fieldName = field.getFieldSpec(form).getLabel().toLowerCase();
						Toast.makeText(context, "The " + fieldName + " has already been picked. Please pick another " + fieldName, Toast.LENGTH_LONG).show();
						field.clearValues(form.getDatabase());
						return;
					}
				}
			}
			// When `form.isReadOnly()` is true, a picked form with no remote id is rejected with a
			// toast and the field is cleared.
			if (form.isReadOnly() && FormDao.getInstance(form.getApplicationContext()).getRemoteIdForLocal(formId) == null) {
				String fieldName = field.getFieldSpec(form).getLabel().toLowerCase();
				Toast.makeText(context, "Since an online form is being filled, only synced forms can be picked. Please pick another " + fieldName + " or sync before picking it.", Toast.LENGTH_LONG).show();
				field.clearValues(form.getDatabase());
				return;
			}
			// The local value must be set before `getValue` builds the display text from it.
			field.setLocalValue(formId + "");
			field.setDisplayValue(getValue());
			field.insert(form.getDatabase());
		}

		bind(form.getItemView(field));
	}

	/**
	 * Casting to `TextView` works for both modes, since `createView` returns a `Button` or a
	 * `TextView`. Unlike entity picks, nothing is auto-selected here.
	 */
	@Override
	public void bind(View view) {
		super.bind(view);
		if (view == null) {
			return;
		}
		if (form.hasChanges()) {
			validateSelection();
		}
		TextView textView = (TextView) view;
		String value = field.isValueEmpty() ? null : getValue();
		textView.setText(TextUtils.isEmpty(value) ? "Pick " + field.getFieldSpec(form).getLabel() : value);
	}

	/**
	 * Falls back when the form's summary is empty: to its remote id, else its local id. Example:
	 * local form 7 with server id 1203 shows "1203"; unsynced, it shows "7".
	 */
	@Override
	public String getValue() {
		if (field.isLocalValueEmpty()) {
			return null;
		}
		FormDao formDao = FormDao.getInstance(form.getApplicationContext());
		long formId = Long.parseLong(field.getLocalValue());
		String value = formDao.getFormFieldSummary(formId);
		if (TextUtils.isEmpty(value)) {
			Long serverId = formDao.getRemoteIdForLocal(formId);
			if (serverId != null) {
				return String.valueOf(serverId);
			}
			return String.valueOf(formId);
		}
		return value;
	}

	@Override
	public boolean handleChange(View view) {
		return false;
	}

	/**
	 * Returns the DAO's criteria, or null, after setting each one's resolved value in place. A
	 * criterion naming a field in this section instance takes that field's display text, built
	 * with the criterion's default value. Id "-15" takes the `employeeId` setting. Any other
	 * unresolved id sets the value to null, while criteria without an id are left unchanged.
	 */
	protected ArrayList<FilterCriteria> getFormCandidates() {
		ArrayList<FilterCriteria> filterCriterias = FormFilterDao.getInstance(form.getApplicationContext()).getFilterCriteria(form.getFormSpecId(), field.getFieldSpecId(), field.getKindCode());
		if (filterCriterias != null) {
			for (FilterCriteria filterCriteria : filterCriterias) {
				if (!TextUtils.isEmpty(filterCriteria.getFieldUniqueId())) {
					FormItem otherField = FormItem.findBySelector(form.getDatabase(), filterCriteria.getFieldUniqueId(), field.getSectionInstanceId());
					String value = null;
					if (otherField != null) {
						value = FormItem.buildDisplayText(form, field, otherField, filterCriteria.getDefaultValue(), null);
					} else if (!TextUtils.isEmpty(filterCriteria.getFieldUniqueId()) && filterCriteria.getFieldUniqueId().equalsIgnoreCase(String.valueOf(-15))) {
						value = SettingsCache.getInstance(form.getApplicationContext()).getString("employeeId");
					}
					filterCriteria.setResolvedValue(value);
				}
			}
		}
		return filterCriterias;
	}

	@Override
	public void onBound(View view) {
		super.onBound(view);
		form.clearAll();
		// The form spec id is looked up by the unique id in the field spec and may be null when no
		// active spec matches.
		Long formSpecId = FormSpecDao.getInstance(form.getApplicationContext()).findActiveIdByUniqueId(field.getFieldSpec(form).getFieldTypeExtraForm());
		ArrayList<FilterCriteria> filterCriterias = getFormCandidates();
		// The host activity's extras and customer id are passed along with the criteria.
		Intent intent = FormsActivity.createIntent(context, formSpecId, FormsActivity.FormsMode.PICK, form.getCustomerId(), null, form.getActivity().getIntent().getExtras(), filterCriterias);
		form.getActivity().startActivityForResult(intent, field.getViewId());
	}
}
