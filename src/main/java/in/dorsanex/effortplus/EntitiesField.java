/*
 * Shows a multi-entity form field as a list of entity identifiers, with a picker button and
 * per-row remove buttons only when form.hasChanges() is true. The selection is a comma-separated
 * id list in the field's local value, which may be wrapped in brackets and hold spaces, so every
 * reader strips those before splitting. The picker result, a remove tap and the filter pass that
 * bind runs each rewrite that list, set the display value from getValue() and save the field.
 * Clicks return through onBound by tag, and picker results through onActivityResult under the
 * field's view id.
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
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FontSpecStore;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.model.ListFilterCriteria;
import in.dorsanex.effortplus.model.FontSpec;

import java.util.ArrayList;

public class EntitiesField extends InputHelper {

	public EntitiesField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}
	
	/**
	 * Clears and rebuilds all rows from the stored ids on each call. A stored value of "[12, 7]"
	 * becomes "12,7" before splitting; any entry still not numeric makes Long.parseLong throw.
	 */
	private void populateEntities(LinearLayout entitiesLayout) {
		entitiesLayout.removeAllViews();
		EntityStore entityStore = EntityStore.getInstance(this.form.getApplicationContext());
		// stored ids may be wrapped in brackets and contain spaces
		String stringOfEntityIds = this.field.getLocalValue().replaceAll("[\\[\\] ]", "");
		String[] entityIds = AppUtils.splitIds(stringOfEntityIds);
		FontSpec fontSpec = FontSpecStore.getInstance(context.getApplicationContext()).load(field.getFieldFontSpecId());

		for (String entityStr : entityIds) {
			long entityId = Long.parseLong(entityStr);
			String entityString = entityStore.getListIdentifier(entityId);
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (android.os.Build.VERSION.SDK_INT >= 11)
				textView.setTextIsSelectable(true);
			EntityPickField.linkEntityView(form, textView, entityId);
			textView.setText(entityString);
			textView.setPadding(0, 0, 0, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			textView.setLayoutParams(layoutParams);
			applyTextStyle(textView, fontSpec);
			linearLayout.addView(textView);

			// The remove button holds the tag onBound matches and the entity id under
			// tag_local_object_id, which applyEnabledState reads.
			if (form.hasChanges()) {
				ImageButton deleteImageButton = new ImageButton(context);
				deleteImageButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				deleteImageButton.setPadding(0, 0, 0, 0);
				deleteImageButton.setImageDrawable(form.getDefaultIcon());
				deleteImageButton.setBackgroundColor(Color.TRANSPARENT);
				deleteImageButton.setOnClickListener(this.form);
				this.field.applyTags(deleteImageButton, "remove_entity_button");
				deleteImageButton.setTag(R.id.tag_local_object_id, Long.valueOf(entityId));
				linearLayout.addView(deleteImageButton);
			}
			entitiesLayout.addView(linearLayout);
		}
	}

	/**
	 * The field spec's type extra is parsed as a long and sent as _id, so it must hold a numeric
	 * id. Current ids go along cleaned of brackets and spaces, or null when the field is empty;
	 * filtering criteria are added only when they load.
	 */
	private void openEntityPicker() {
		Intent entityPickerIntent = new Intent(context, EntitiesForMultiListActivity.class);
		entityPickerIntent.setAction("pick");
		entityPickerIntent.putExtra("_id", Long.parseLong(this.field.getFieldSpec(form).getTypeExtra()));

		String[] value = this.field.hasLocalValue() ? AppUtils.splitIds(this.field.getLocalValue().replaceAll("[\\[\\] ]", "")) : null;
		entityPickerIntent.putExtra("ids", value);
		ArrayList<ListFilterCriteria> filteringCriterias = EntityPickField.loadFilteringCriterias(this.form, this.field);
		if (filteringCriterias != null) {
			entityPickerIntent.putExtra("filteringCriterias", filteringCriterias);
		}
		form.getActivity().startActivityForResult(entityPickerIntent, field.getViewId());
	}

	/**
	 * Drops stored ids that the field's list filter excludes and saves the result. The where
	 * clause is built once and then checked for each id. Nothing happens when the value is empty
	 * or no criteria load; if every id is excluded the value becomes an empty string.
	 */
	private void filterEntityIds() {
		if (this.field.isLocalValueEmpty()) {
			return;
		}
		ArrayList<ListFilterCriteria> filteringCriterias = EntityPickField.loadFilteringCriterias(this.form, this.field);
		if (filteringCriterias == null) {
			return;
		}
		String stringOfEntityIds = this.field.getLocalValue().replaceAll("[\\[\\] ]", "");
		String[] entityIds = AppUtils.splitIds(stringOfEntityIds);
		ArrayList<String> filteredEntityIds = new ArrayList<String>();
		EntityStore entityStore = EntityStore.getInstance(this.form.getApplicationContext());
		String addWhereClause = entityStore.buildWhereClause(filteringCriterias, null, null);
		for (String idStr : entityIds) {
			long entityId = Long.parseLong(idStr);
			if (entityStore.isFilteredOut(addWhereClause, entityId) == false) {
				filteredEntityIds.add(String.valueOf(entityId));
			}
		}
		this.field.setLocalValue(TextUtils.join(", ", filteredEntityIds));
		this.field.setDisplayValue(getValue());
		this.field.insert(this.form.getDatabase());
	}

	/**
	 * Removes the tapped button's entity id from the selection, every copy of it: "[5, 2, 5]" with
	 * id 5 tapped becomes "2". A view with no id tag, or an empty value, leaves the field as it
	 * is.
	 */
	private void applyEnabledState(View entityLayout) {
		Long entityId = (Long)entityLayout.getTag(R.id.tag_local_object_id);
		if (entityId == null) {
			return;
		}
		if (this.field.isLocalValueEmpty()) {
			return;
		}
		String stringOfEntityIds = this.field.getLocalValue().replaceAll("[\\[\\] ]", "");
		String[] idStrings = AppUtils.splitIds(stringOfEntityIds);
		ArrayList<String> entityIds = new ArrayList<String>();
		for (String idStr : idStrings) {
			long tmpLong = Long.parseLong(idStr);
			if (tmpLong != entityId.longValue()) {
				entityIds.add(String.valueOf(tmpLong));
			}
		}
		this.field.setLocalValue(TextUtils.join(", ", entityIds));
		this.field.setDisplayValue(getValue());
		this.field.insert(this.form.getDatabase());

		// After saving, the form's pages are redrawn rather than only this field.
		form.renderPages();
	}

	/**
	 * Builds the container tagged entities_layout, which bind and setEditable find by that tag.
	 * The pick button reads "Pick " followed by the entity title looked up from the spec's type
	 * extra; bind fills the rows at the end.
	 */
	@Override
	public View createView() {
		LinearLayout outerLayout = new LinearLayout(context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout entitiesLayout = new LinearLayout(context);
		this.field.applyTags(entitiesLayout, "entities_layout");
		entitiesLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.addView(entitiesLayout);
		
		if (this.form.hasChanges()) {
			final Button pickEntitiesButton = new Button(context);
			this.field.applyTags(pickEntitiesButton, "pick_entities_button");
			this.form.bindTextView(pickEntitiesButton);
			pickEntitiesButton.setText("Pick " + FieldSpecStore.getInstance(form.getApplicationContext()).getEntityTitle(this.field.getFieldSpec(form).getTypeExtra()));
			pickEntitiesButton.setOnClickListener(this.form);
			applyTextStyleById(pickEntitiesButton, this.field.getFieldFontSpecId());
			outerLayout.addView(pickEntitiesButton);
		}
		bind(outerLayout);
		return outerLayout;
	}

	/**
	 * A cancelled picker changes nothing. Returned ids are kept only when non-zero and present in
	 * the spec named by the type extra: ["5", "0", "9"] with 9 absent from the spec stores "5". An
	 * OK result with a missing or empty list clears both values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		ArrayList<String> entityIds = returnIntent.getStringArrayListExtra("localEntityIds");
		if (entityIds != null && !entityIds.isEmpty()) {
			ArrayList<String> filteredEntityIds = new ArrayList<String>();
			EntityStore entityStore = EntityStore.getInstance(this.form.getApplicationContext());
			for (String entityId : entityIds) {
				long eId = Long.parseLong(entityId);
				if (eId != 0 && entityStore.existsInSpec(Long.valueOf(Long.parseLong(this.field.getFieldSpec(form).getTypeExtra())), eId)) {
					filteredEntityIds.add(String.valueOf(eId));
				}
			}
			this.field.setLocalValue(TextUtils.join(", ", filteredEntityIds));
			this.field.setDisplayValue(getValue());
		} else {
			this.field.setLocalValue(null);
			this.field.setDisplayValue(null);
		}
		this.field.insert(this.form.getDatabase());
		bind(form.getItemView(field));
	}

	/**
	 * With a view, super.bind runs only after the ids are filtered and the rows drawn; with a null
	 * view it runs alone.
	 */
	@Override
	public void bind(View view) {
		if (view == null) {
			super.bind(view);
			return;
		}
		filterEntityIds();
		LinearLayout entitiesLayout = (LinearLayout)view.findViewWithTag("entities_layout");
		if (this.field.isValueEmpty()) {
			entitiesLayout.setVisibility(View.GONE);
		} else {
			entitiesLayout.setVisibility(View.VISIBLE);
			populateEntities(entitiesLayout);
		}
		super.bind(view);
	}
	
	@Override
	protected void setEditable(View view, boolean editable) {
		// Remove buttons become INVISIBLE, keeping their space, when not editable. Lookups run
		// only when form.hasChanges() is true, because only then were those buttons and the pick
		// button built.
		LinearLayout entitiesLayout = (LinearLayout)view.findViewWithTag("entities_layout");
		for (int i = 0; i < entitiesLayout.getChildCount(); i++) {
			LinearLayout customerLayout = (LinearLayout)entitiesLayout.getChildAt(i);
			if (form.hasChanges()) {
				customerLayout.findViewWithTag("remove_entity_button").setVisibility((editable ? View.VISIBLE : View.INVISIBLE));
			}
		}
		if (form.hasChanges()) {
			form.setViewEnabled(view.findViewWithTag("pick_entities_button"), editable);
		}
	}

	/**
	 * Joins each stored id's list identifier with ", " in stored order after stripping brackets
	 * and spaces; returns null for an empty value.
	 */
	@Override
	public String getValue() {
		if (this.field.isLocalValueEmpty()) {
			return null;
		}
		EntityStore entityStore = EntityStore.getInstance(this.form.getApplicationContext());
		String stringOfEntityIds = this.field.getLocalValue().replaceAll("[\\[\\] ]", "");
		String[] entityIds = AppUtils.splitIds(stringOfEntityIds);
        ArrayList<String> entityStrings = new ArrayList<String>();
        for (String entityId : entityIds) {
        	entityStrings.add(entityStore.getListIdentifier(Long.parseLong(entityId)));
        }
		String ret = TextUtils.join(", ", entityStrings);
		return ret;
	}

	/**
	 * Returns false since changes are saved directly by the picker, remove and filter paths.
	 */
	@Override
	public boolean handleChange(View view) {
		// Do nothing
		return false;
	}

	/**
	 * Clicks reach the form and come back here; the string tag chooses between opening the picker
	 * and removing one entity.
	 */
	@Override
	public void onBound(View view) {
		super.onBound(view);
		String tag = ((String)view.getTag());
		if ("pick_entities_button".equalsIgnoreCase(tag)) {
			openEntityPicker();
		}
		else if ("remove_entity_button".equalsIgnoreCase(tag)) {
			applyEnabledState(view);
		}
	}
}
