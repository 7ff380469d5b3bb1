/*
 * Shows and edits a multi-select form field whose remote value holds a comma-separated list of
 * option ids. bind draws one row per stored id, with the label looked up in one of two stores
 * chosen by whether the field is sectionless. In an editable form each row gets a remove button
 * and the field gets a pick button. The form is their click listener, and onBound dispatches on
 * the clicked view's tag to the picker dialog or to removal. Each edit rewrites the remote value,
 * rebuilds the display text through getValue, saves the field to the form's database and rebinds
 * the field's item view.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;
import in.dorsanex.effortplus.dao.FontSpecStore;
import in.dorsanex.effortplus.model.FontSpec;

import java.util.ArrayList;

public class MultiChoiceField extends InputHelper {

	/**
	 * Option store used when the field is sectionless.
	 */
	private FieldValueSpecStore2 localStore;
	/**
	 * Option store used when the field belongs to a section.
	 */
	private FieldValueSpecStore3 fieldValueSpecStore3;

	public MultiChoiceField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
		localStore = FieldValueSpecStore2.getInstance(form.getApplicationContext());
		fieldValueSpecStore3 = FieldValueSpecStore3.getInstance(form.getApplicationContext());
	}

	/**
	 * Maps an option label back to its id in the store that matches the field; a null result makes
	 * the picker skip that label.
	 */
	private Long findItemId(String value) {
		if (field.isSectionless()) {
			return localStore.findId(field.getFieldSpecId(), value);
		} else {
			return fieldValueSpecStore3.findIdByFieldAndValue(field.getFieldSpecId(), value);
		}
	}

	/**
	 * Inverse of findItemId: same store choice, from id to label.
	 */
	private String getItemLabel(long id) {
		if (field.isSectionless()) {
			return localStore.getValueById(id);
		} else {
			return fieldValueSpecStore3.getValue(id);
		}
	}

	private void populateItems(LinearLayout layout) {
		layout.removeAllViews();

		// Each piece is parsed with Long.parseLong below, so a non-numeric entry throws instead of
		// being skipped.
		String[] ids = AppUtils.splitIds(field.getRemoteValue());

		FontSpec fontSpec = FontSpecStore.getInstance(context.getApplicationContext()).load(
				field.getFieldFontSpecId());

		for (String idStr : ids) {
			long id = Long.parseLong(idStr);
			String itemName = getItemLabel(id);

			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Zero width with weight 1 lets the label take the remaining row width and keeps the
			// remove button at the end.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

			TextView textView = new TextView(context);
			textView.setText(itemName);
			textView.setPadding(0, 0, 0, 0);
			textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			textView.setLayoutParams(params);
			applyTextStyle(textView, fontSpec);
			itemLayout.addView(textView);

			if (form.isEditable()) {
				ImageButton imageButton = new ImageButton(context);
				imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				imageButton.setPadding(0, 0, 0, 0);
				imageButton.setImageDrawable(form.getDefaultIcon());
				imageButton.setBackgroundColor(Color.TRANSPARENT);
				imageButton.setOnClickListener(form);
				field.applyTags(imageButton, "remove_item_button");
				// The option id travels on the button so that removal knows which id to drop.
				imageButton.setTag(R.id.tag_local_object_id, id);
				itemLayout.addView(imageButton);
			}

			layout.addView(itemLayout);
		}
	}

	private void showPickerDialog() {
		// Options come from the same store that getItemLabel reads, so the labels compared below
		// match.
		final ArrayList<String> values = (ArrayList<String>) (field.isSectionless()
				? localStore.loadValuesForSpec(field.getFieldSpecId())
				: fieldValueSpecStore3.getValues(field.getFieldSpecId()));
		final int optionsCount = values.size();

		final String[] items = AppUtils.toStringArray(values);
		final boolean[] selected = new boolean[optionsCount];

		// Ticks the options whose labels match the stored ids; stored ids whose label is not in
		// the option list are ignored.
		if (field.hasRemoteValue()) {
			String[] tmp = AppUtils.splitIds(field.getRemoteValue());

			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = getItemLabel(Long.parseLong(tmp[i]));

				if (values.contains(tmp[i])) {
					// With duplicate labels indexOf returns the first match, so only that entry is
					// ticked.
					selected[values.indexOf(tmp[i])] = true;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.pick_values);

		builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog and the OK handler share this array, so it always holds the current
				// ticks.
				selected[which] = isChecked;
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();

				ArrayList<String> tmp = new ArrayList<String>();

				// Ids are rebuilt in option order, not in the earlier stored order: options A, B,
				// C with C then A ticked give A's id then C's id.
				for (int i = 0; i < selected.length; i++) {
					if (selected[i]) {
						Long id = findItemId(items[i]);

						if (id != null) {
							tmp.add(String.valueOf(id));
						}
					}
				}

				String ids = TextUtils.join(", ", tmp);
				field.setRemoteValue(ids);
				// getValue reads the remote value just set, so the display text lists the new
				// labels.
				field.setDisplayValue(getValue());
				field.insert(form.getDatabase());
				bind(form.getItemView(field));
			}
		});

		AlertDialog itemChoicesDialog = builder.create();
		// The dialog cannot be cancelled, so it closes only through OK, which always rewrites the
		// value.
		itemChoicesDialog.setCancelable(false);
		itemChoicesDialog.setCanceledOnTouchOutside(false);
		itemChoicesDialog.show();
	}

	/**
	 * Despite its name, this removes the id carried by a clicked remove button from the remote
	 * value; every occurrence of that id is dropped and the rest keep their order.
	 */
	private void applyEnabledState(View v) {
		Long selectedItemId = (Long) v.getTag(R.id.tag_local_object_id);

		if (selectedItemId != null) {
			// Nothing is stored, so there is nothing to remove.
			if (field.isRemoteValueEmpty()) {
				return;
			}

			String[] ids = AppUtils.splitIds(field.getRemoteValue());

			ArrayList<String> tmp = new ArrayList<String>();

			for (String idStr : ids) {
				long id = Long.parseLong(idStr);

				// The Long tag is unboxed, so ids are compared by number rather than by reference.
				if (id != selectedItemId) {
					tmp.add(String.valueOf(id));
				}
			}

			// Removing the last id leaves an empty string, not null.
			String value = TextUtils.join(", ", tmp);
			field.setRemoteValue(value);
			field.setDisplayValue(getValue());
			field.insert(form.getDatabase());
			bind(form.getItemView(field));
		}
	}

	@Override
	public View createView() {
		// Items are found later by the "items_layout" tag, so bind and setEditable also work on
		// this view when it is handed back by the form.
		LinearLayout fieldLayout = new LinearLayout(context);
		fieldLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout itemsLayout = new LinearLayout(context);
		field.applyTags(itemsLayout, "items_layout");
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		fieldLayout.addView(itemsLayout);

		if (form.isEditable()) {
			Button pickButton = new Button(context);
			field.applyTags(pickButton, "pick_items_button");
			form.bindTextView(pickButton);
			pickButton.setText(R.string.pick_values);
			pickButton.setOnClickListener(form);

			applyTextStyleById(pickButton, field.getFieldFontSpecId());

			fieldLayout.addView(pickButton);
		}

		// Fills the items list now that both children exist.
		bind(fieldLayout);
		return fieldLayout;
	}

	@Override
	public void bind(View v) {
		// A null view skips the item rendering and is handed only to the base class.
		if (v == null) {
			super.bind(v);
			return;
		}

		LinearLayout itemsLayout = (LinearLayout) v.findViewWithTag("items_layout");

		// With no value the list is hidden rather than left empty, so it takes no space.
		if (field.isValueEmpty()) {
			itemsLayout.setVisibility(View.GONE);
		} else {
			itemsLayout.setVisibility(View.VISIBLE);
			populateItems(itemsLayout);
		}

		super.bind(v);
	}

	@Override
	protected void setEditable(View v, boolean enabled) {
		LinearLayout itemsLayout = (LinearLayout) v.findViewWithTag("items_layout");

		// Rows only have a remove button in an editable form; INVISIBLE rather than GONE keeps
		// each row's layout unchanged when editing is turned off.
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			LinearLayout itemLayout = (LinearLayout) itemsLayout.getChildAt(i);
			itemLayout.findViewWithTag("remove_item_button").setVisibility(
					enabled ? View.VISIBLE : View.INVISIBLE);
		}

		form.setViewEnabled(v.findViewWithTag("pick_items_button"), enabled);
	}

	@Override
	public String getValue() {
		// Returns null when nothing is stored, otherwise the labels joined by ", ", e.g. ids "3,
		// 7" become "label of 3, label of 7".
		if (field.isRemoteValueEmpty()) {
			return null;
		} else {
			String[] remote = AppUtils.splitIds(field.getRemoteValue());
			ArrayList<String> tmp = new ArrayList<String>();

			for (String s : remote) {
				tmp.add(getItemLabel(Long.parseLong(s)));
			}

			return TextUtils.join(", ", tmp);
		}
	}

	@Override
	public boolean handleChange(View v) {
		// Edits are saved directly by the dialog and remove handlers, so there is never a pending
		// change to report here.
		return false;
	}

	@Override
	public void onBound(View v) {
		super.onBound(v);

		// Tag matching ignores case.
		String tag = (String) v.getTag();

		if ("pick_items_button".equalsIgnoreCase(tag)) {
			showPickerDialog();
		} else if ("remove_item_button".equalsIgnoreCase(tag)) {
			applyEnabledState(v);
		}
	}
}
