/*
 * Lets the user pick one entity and stores that entity's local id as the field's string value. In
 * edit mode (`form.hasChanges()`) it shows a pick button and an optional barcode button, and the
 * form is their click listener. `onBound`, given the clicked view, starts either a barcode scanner
 * or `EntitiesActivity` in pick mode with criteria from `loadFilteringCriterias`. The chosen id
 * comes back through `onActivityResult`, which checks it, saves it and rebinds. In read mode a
 * selectable text view links to the entity's detail screen, and `bind` re-checks the saved pick
 * against the filters and auto-fills a lone candidate.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.ListFilterCriteria;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;

import java.util.ArrayList;
import java.util.List;

public class EntityPickField extends InputHelper {

	public EntityPickField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	/**
	 * Loads this field's criteria from `ListFilterDao` and fills each criterion's value in place.
	 * If the reference id names a field in the same section instance, that field's display text is
	 * used. Otherwise an id containing "_" is split, and the id "-15" takes the `employeeId`
	 * setting. Returns null when the DAO does. The cast requires the DAO's list to be an
	 * `ArrayList`.
	 */
	public static ArrayList<ListFilterCriteria> loadFilteringCriterias(FormHost form, FormItem field) {
		ListFilterDao listFilterDao = ListFilterDao.getInstance(form.getApplicationContext());
		List<ListFilterCriteria> filteringCriterias = listFilterDao.getCriterias(form.getFormSpecId(), field.getFieldSpecId(), field.getKindCode());
		if (filteringCriterias != null) {
			for (ListFilterCriteria filteringCriteria : filteringCriterias) {
				// Criteria with no reference id keep whatever value they were loaded with.
				if (TextUtils.isEmpty(filteringCriteria.getReferenceFieldExpressionId()))
					continue;
				FormItem otherField = FormItem.findBySelector(form.getDatabase(), filteringCriteria.getReferenceFieldExpressionId(), field.getSectionInstanceId());
				String value = null;
				if (otherField != null) {
					value = FormItem.buildDisplayText(form, field, otherField, null, filteringCriteria.getListFieldSpecId());
				} else {
					// Example: id "A_B" sets value "B" and a default read through selector "A".
					// For "A_B_C" the value is still "B", because only index 1 is read.
					if (filteringCriteria.getReferenceFieldExpressionId().contains("_")) {
						value = filteringCriteria.getReferenceFieldExpressionId().split("_")[1];
						filteringCriteria.setDefaultValue(FormItem.getLocalValueBySelector(form, filteringCriteria.getReferenceFieldExpressionId().split("_")[0]));
					} else if (!TextUtils.isEmpty(filteringCriteria.getReferenceFieldExpressionId()) && filteringCriteria.getReferenceFieldExpressionId().equalsIgnoreCase(String.valueOf(-15))) {
						value = SettingsCache.getInstance(form.getApplicationContext()).getString("employeeId");
					}
				}
				// Runs for every criterion that has a reference id, so an unresolved source
				// overwrites the value with null.
				filteringCriteria.setValue(value);
			}
		}
		return (ArrayList<ListFilterCriteria>) filteringCriterias;
	}

	/**
	 * The local value must parse as a long, or `parseLong` throws.
	 */
	private void linkIfSaved(TextView textView) {
		if (field.hasLocalValue()) {
			long entityId = Long.parseLong(field.getLocalValue());
			linkEntityView(form, textView, entityId);
		}
	}

	/**
	 * Styles the text as a blue underlined link. Clicking it opens `EntityActivity` for
	 * `entityId`, and `CLEAR_TOP` removes any activities above an existing `EntityActivity` in the
	 * task. If the view gains focus while the form is submitting, the focus listener fires a
	 * click. Static, so any text view can be linked this way.
	 */
	public static void linkEntityView(final FormHost form, TextView textView, final long entityId) {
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
			public void onClick(View arg0) {
				AppUtils.trackEvent("actionClick", "entityView", "From form", getClass().getSimpleName());
				Intent intent = new Intent(form.getContext(), EntityActivity.class);
				intent.putExtra("_id", entityId);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				form.getActivity().startActivity(intent);
			}

		});
	}

	/**
	 * The dialog is not cancelable, so the user must tap either "Download Now", which opens a
	 * market search for the scanner package, or Cancel.
	 */
	private void showDownloadScannerDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
						context.startActivity(intent);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Lists candidate entity ids for the field's entity spec, whose id is the spec's `typeExtra`.
	 * With criteria, the store's filter clause is extended with a spec condition. In edit mode
	 * deleted ids are removed afterwards. Without criteria, non-deleted ids of the spec are read
	 * directly.
	 */
	public static List<Long> queryEntityIds(FormHost form, FormItem field) {
		EntityStore store = EntityStore.getInstance(form.getApplicationContext());
		ArrayList<ListFilterCriteria> filteringCriterias = loadFilteringCriterias(form, field);
		List<Long> entityIds;
		if (filteringCriterias != null) {
			String filterQuery = store.buildWhereClause(filteringCriterias, null, null);
			// The checks run on upper-cased text with surrounding spaces, so " where " matches but
			// a clause starting with "WHERE" does not. Example: "… WHERE x" becomes "… WHERE x AND
			// e0.entity_spec_id = 12".
			String whereClause = filterQuery.toUpperCase().contains(" WHERE ") ? filterQuery + " AND " : filterQuery + " WHERE ";
			// When the clause joins tables, the column is qualified with the e0 alias.
			whereClause += (whereClause.toUpperCase().contains(" JOIN ") ? "e0.entity_spec_id = " : "entity_spec_id = ") + field.getFieldSpec(form).getTypeExtra();
			entityIds = store.queryIds(whereClause);
			if (form.hasChanges()) {
				entityIds = store.filterNotDeleted(entityIds);
			}
		} else {
			entityIds = store.getNotDeletedIdsBySpec(Long.parseLong(field.getFieldSpec(form).getTypeExtra()));
		}
		return entityIds;
	}

	/**
	 * Clears the saved pick when the store reports that its id falls outside the current filter
	 * clause. Because criteria values come from other fields, a pick can become invalid after
	 * those fields change. With no criteria the pick is kept.
	 */
	private void validateSelection() {
		if (field.hasLocalValue()) {
			ArrayList<ListFilterCriteria> filteringCriterias = loadFilteringCriterias(form, field);
			if (filteringCriterias == null)
				return;
			EntityStore store = EntityStore.getInstance(form.getApplicationContext());
			String queryFieldValue = store.buildWhereClause(filteringCriterias, null, null);
			boolean clear = store.isFilteredOut(queryFieldValue, Long.parseLong(field.getLocalValue()));
			if (clear) {
				field.clearValues(form.getDatabase());
			}
		}
	}

	/**
	 * Fills the field only when it is empty and exactly one candidate exists. Zero or several
	 * candidates leave it empty.
	 */
	private void autoSelectSingle() {
		if (field.hasLocalValue())
			return;
		List<Long> entityIds = queryEntityIds(form, field);
		if (entityIds != null && entityIds.size() == 1) {
			field.setLocalValue(String.valueOf(entityIds.get(0)));
			field.insert(form.getDatabase());
		}
	}

	/**
	 * Returns the root itself if it is a `TextView`, otherwise the descendant tagged "text_field".
	 * Returns null for a null root or when no such descendant exists.
	 */
	private TextView applyEnabledState(View root) {
		if (root == null) {
			return null;
		}

		TextView textView;
		if (root instanceof TextView) {
			textView = (TextView) root;
		} else {
			textView = (TextView) root.findViewWithTag("text_field");
		}
		return textView;
	}

	@Override
	public View createView() {
		View view;
		if (form.hasChanges()) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Zero width with weight 1 lets the button take all width left after the barcode
			// button.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			field.applyTags(linearLayout, "text_field_layout");

			SectionSpec2 sectionSpec = field.getSectionSpec(form);
			Button button = new Button(context);
			form.bindTextView(button);
			field.applyTags(button, "text_field");
			// When the section auto-creates instances from this same entity type, the button is
			// disabled and gets no click listener, so the pick cannot be changed.
			if (sectionSpec != null && sectionSpec.isAutoCreateSectionInstance() && TextUtils.equals(sectionSpec.getAutoCreateFieldTypeExtra(), field.getFieldSpec(form).getTypeExtra())) {
				form.setViewEnabled(button, false);
			} else {
				form.setViewEnabled(button, true);
				button.setOnClickListener(form);
			}
			linearLayout.addView(button, layoutParams);

			LinearLayout.LayoutParams barcodeLayoutParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			ImageButton barcodeButton = new ImageButton(context);
			barcodeButton.setImageResource(R.drawable.barcode);
			barcodeButton.setBackgroundColor(0);
			linearLayout.addView(barcodeButton, barcodeLayoutParam);

			field.applyTags(barcodeButton, "barcode_scanner_button");
			barcodeButton.setOnClickListener(form);
			// The barcode button is always added, but only shown when the field spec enables
			// barcodes.
			if (field.getFieldSpec(form).getBarcodeField()) {
				barcodeButton.setVisibility(View.VISIBLE);
			} else {
				barcodeButton.setVisibility(View.GONE);
			}
			view = linearLayout;
			bind(view);
			applyTextStyleById(button, field.getFieldFontSpecId());
		} else {
			TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			// `setTextIsSelectable` exists only from API 11.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				textView.setTextIsSelectable(true);
			}
			view = textView;
			bind(view);
			linkIfSaved(textView);
			applyTextStyleById(textView, field.getFieldFontSpecId());
		}
		return view;
	}

	/**
	 * Two results arrive here, and `requestCode` is not checked. A scanner result carrying
	 * `SCAN_RESULT` starts a second pick, passing the scanned text as identifiers. Any other OK
	 * result is read as the picker's `localEntityId`. Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data.getStringExtra("SCAN_RESULT") != null) {
			String scanResult = data.getStringExtra("SCAN_RESULT");
			ArrayList<ListFilterCriteria> filteringCriterias = loadFilteringCriterias(form, field);
			Intent scannedResult = new Intent(context, EntitiesActivity.class);
			scannedResult.setAction("pick");
			scannedResult.putExtra("isBarcodeEnabled", true);
			scannedResult.putExtra("identifiers", scanResult);
			scannedResult.putExtra("_id", Long.parseLong(field.getFieldSpec(form).getTypeExtra()));
			if (filteringCriterias != null) {
				scannedResult.putExtra("filteringCriterias", filteringCriterias);
			}
			form.getActivity().startActivityForResult(scannedResult, field.getViewId());
		} else {
			// 0 means no id was returned. That, or an entity outside the field's spec, clears the
			// field.
			long entityId = data.getLongExtra("localEntityId", 0);
			EntityStore store = EntityStore.getInstance(form.getApplicationContext());
			if (entityId == 0 || !store.existsInSpec(Long.parseLong(field.getFieldSpec(form).getTypeExtra()), entityId)) {
				field.clearValues(form.getDatabase());
			} else {

				// With a `SectionFieldSpec` whose values filter is `FLAG_TRUE`, an entity may be
				// held by only one section instance. Example: if instance 1 holds entity 42,
				// picking 42 in instance 2 shows a toast and clears the field.
				if (field.getFieldSpec(form) instanceof SectionFieldSpec && AppUtils.areEqual(SectionFieldSpec.FLAG_TRUE, ((SectionFieldSpec) field.getFieldSpec(form)).getValuesFilter())) {
					List<FormItem> items = FormItem.findSectionItemsByField(form.getDatabase(), field.getFieldSpecUniqueId());
					for (FormItem item : items) {
						if (!AppUtils.areEqual(item.getSectionInstanceId(), field.getSectionInstanceId()) && TextUtils.equals(item.getLocalValue(), String.valueOf(entityId))) {
							String fieldName = field.getFieldSpec(form).getLabel().toLowerCase();
							Toast.makeText(context, "The " + fieldName + " has already been picked. Please pick another " + fieldName, Toast.LENGTH_LONG).show();
							field.clearValues(form.getDatabase());
							return;
						}
					}
				}

				// The local value is set first because `getValue` reads it to build the display
				// text.
				field.setLocalValue(entityId + "");
				field.setDisplayValue(getValue());
				field.insert(form.getDatabase());
			}
		}
		// Rebinding re-runs validation and auto-selection, then redraws the current view.
		bind(form.getItemView(field));
	}

	/**
	 * In edit mode, validation runs before auto-selection so a cleared pick can be replaced by the
	 * only remaining candidate before the text is drawn. An empty value shows "Pick <label>".
	 */
	@Override
	public void bind(View view) {
		super.bind(view);
		if (view == null) {
			return;
		}
		if (form.hasChanges()) {
			validateSelection();
			autoSelectSingle();
		}
		TextView textView = applyEnabledState(view);
		String value = field.isValueEmpty() ? null : getValue();
		textView.setText(TextUtils.isEmpty(value) ? "Pick " + field.getFieldSpec(form).getLabel() : value);
	}

	/**
	 * The view must contain the text view, since a null result from `applyEnabledState` throws
	 * here.
	 */
	@Override
	protected void setEditable(View view, boolean editable) {
		applyEnabledState(view).setEnabled(editable);
	}

	/**
	 * Returns null for an empty field; otherwise the store's list identifier for the saved id.
	 */
	@Override
	public String getValue() {
		if (field.isLocalValueEmpty()) {
			return null;
		}
		EntityStore store = EntityStore.getInstance(form.getApplicationContext());
		long entityId = Long.parseLong(field.getLocalValue());
		String value = store.getListIdentifier(entityId);
		return value;
	}

	@Override
	public boolean handleChange(View view) {
		return false;
	}

	/**
	 * `view` is the clicked view. A view tagged "barcode_scanner_button" launches the scanner; any
	 * other view, including an untagged one, opens the entity list. Both use the field's view id
	 * as request code.
	 */
	@Override
	public void onBound(View view) {
		super.onBound(view);
		form.clearAll();
		Context context = this.context;
		ArrayList<ListFilterCriteria> filteringCriterias;
		Intent entities;
		if ("barcode_scanner_button".equalsIgnoreCase((String) view.getTag())) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			PackageManager packageManager = context.getPackageManager();
			// A null result means no installed activity handles the scan intent, so the install
			// dialog is shown instead.
			ResolveInfo resov = packageManager.resolveActivity(intent, 0);
			if (resov != null) {
				form.getActivity().startActivityForResult(intent, field.getViewId());
			} else {
				showDownloadScannerDialog("Need to Install Barcode Scanner", "To use the barcode scanner on "
						+ context.getResources().getString(R.string.app_name)
						+ " App a barcode scanner app has to be installed on your device, " +
						"please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
			}
		} else {
			filteringCriterias = loadFilteringCriterias(form, field);
			entities = new Intent(context, EntitiesActivity.class);
			entities.setAction("pick");
			entities.putExtra("isBarcodeEnabled", field.getFieldSpec(form).getBarcodeField());
			entities.putExtra("_id", Long.parseLong(field.getFieldSpec(form).getTypeExtra()));
			if (filteringCriterias != null) {
				entities.putExtra("filteringCriterias", filteringCriterias);
			}
			form.getActivity().startActivityForResult(entities, field.getViewId());
		}

	}

}
