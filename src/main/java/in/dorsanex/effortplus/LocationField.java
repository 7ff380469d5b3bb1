/*
 * Edits a location kept as "lat,lng" text in the field's remote value. When form.hasChanges() is
 * true it shows a text box, found by the tag phone_field, and a button that opens a map picker;
 * otherwise it shows a selectable read-only TextView. The pick path first saves the typed text
 * through handleChange and sends its coordinates to the map, and onActivityResult stores the
 * returned pair and clears the local value. The context must implement View.OnClickListener and
 * View.OnFocusChangeListener, since it is cast to both.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;

public class LocationField extends InputHelper {

	public LocationField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	private EditText getLatitudeField(View layout) {
		if (layout != null)
			return (EditText)layout.findViewWithTag("phone_field");
		return null;
	}

	private Button getButton(View layout) {
		if (layout != null)
			return (Button)layout.findViewWithTag("pick_button");
		return null;
	}
	
	@Override
	public View createView() {
		View view = null;
		if (form.hasChanges()) {
			// Linear layout
			final LinearLayout layout = new LinearLayout(context);
			field.applyTags(layout, "location_field_layout");

			LinearLayout.LayoutParams layoutParams = null;
			// While form.isLoading() is true the box and button share one row at half width each;
			// otherwise they stack at full width. Both views are added with the same params
			// object.
			if (form.isLoading()) {
				layoutParams = new LinearLayout.LayoutParams(
							0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
					layout.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setOrientation(LinearLayout.VERTICAL);
			}

			final EditText latitude = 
					new EditText(context);
			form.bindTextView(latitude);
			latitude.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// A max value in the field spec becomes the text's maximum length.
			if (field.getFieldSpec(form).getMaxValue() != null) {
				int maxLength = field.getFieldSpec(form).getMaxValue().intValue();
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(maxLength);
				latitude
						.setFilters(FilterArray);
			}
			applyTextStyleById(latitude, field.getFieldFontSpecId());
			latitude.setOnFocusChangeListener((View.OnFocusChangeListener)context);
			field.applyTags(latitude, "phone_field");
			layout.addView(latitude, layoutParams);
			
			final Button button = new Button(context);
			form.bindTextView(button);
			button.setText(R.string.pick_a_location);
			button.setOnClickListener((View.OnClickListener)context);
			field.applyTags(button, "pick_button");
			layout.addView(button, layoutParams);

			bind(layout);
			applyTextStyleById(button, field.getFieldFontSpecId());
			view = layout;			
		}
		else {
			final TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				textView.setTextIsSelectable(true);
			bind(textView);
			applyTextStyleById(textView, field.getFieldFontSpecId());
			view = textView;
		}
		return view;
	}

	/**
	 * Stores the pair as "latitude,longitude", e.g. "12.97,77.59", in the remote value, mirrors it
	 * to the display value and clears the local value before saving.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String latitude = returnIntent.getStringExtra("latitude");
		String longitude = returnIntent.getStringExtra("longitude");
		this.field.setRemoteValue(latitude + "," + longitude);
		this.field.setDisplayValue(this.field.getRemoteValue());
		this.field.setLocalValue(null);
		this.field.insert(form.getDatabase());
		loadValue();
	}

	@Override
	public void bind(View layout) {
		super.bind(layout);
		if (layout == null) {
			return;
		}
		if (form.hasChanges()) {
			EditText latLng = getLatitudeField(layout);
			latLng.setText(field.getRemoteValue());
		}
		else {
			((TextView)layout).setText(field.getRemoteValue());
		}
	}
	
	/**
	 * The pick button follows editable; the text box is enabled only when the spec disables
	 * location picking and the field is editable.
	 */
	@Override
	protected void setEditable(View item, boolean editable) {
		super.setEditable(item, editable);
		Button b = getButton(item);
		form.setViewEnabled(b, editable);
		EditText n = getLatitudeField(item);
		form.setViewEnabled(n, field.getFieldSpec(form).isLocationPickDisabled() && editable);
	}

	/**
	 * Applies only when isAffectedByFieldSpecFlag is false: copies the box text into the remote
	 * and display values, clears the local value, saves, and returns true only when the remote
	 * value differs from before. Otherwise returns false without saving.
	 */
	@Override
	public boolean handleChange(View view) {
		super.handleChange(view);
		if (view == null) {
			return false;
		}
		if (!field.isAffectedByFieldSpecFlag(form)) {
			String originalPhoneNo = field.getRemoteValue();
			EditText latitudeField = getLatitudeField(view);
			field.setLocalValue(null);
			field.setRemoteValue(getTextValue(latitudeField));
			field.setDisplayValue(getTextValue(latitudeField));
			field.insert(form.getDatabase());
			return !TextUtils.equals(originalPhoneNo, field.getRemoteValue());
		}
		return false;
	}

	@Override
	public void onBound(View view) {
		// Typed text is saved first so the map opens at it. "12.5,77.1" sends 12.5 and 77.1; a
		// part that fails to parse shows a toast, and the picker still starts with any extra put
		// before the failure.
		if ("pick_button".equalsIgnoreCase((String)view.getTag())) {
			handleChange(form.getItemView(field));
			Intent locationPickerIntent = new Intent(context, LocationPickerFromMapActivity.class);
			if (TextUtils.isEmpty(field.getRemoteValue()) == false) {
				if (field.getRemoteValue().indexOf(",") != -1) {
					String[] point = field.getRemoteValue().split(",", -1);
					try {
					locationPickerIntent.putExtra("latitude", Double.parseDouble(point[0]));
					locationPickerIntent.putExtra("longitude", Double.parseDouble(point[1]));
					} catch (NumberFormatException e) {
						Toast.makeText(context, "Could not parse location.", Toast.LENGTH_LONG).show();
					}
				}
			}
			form.getActivity().startActivityForResult(locationPickerIntent, field.getViewId());
		}
	}


}
