/*
 * Form input for choosing a custom entity. When the form's hasChanges() is true, createView builds
 * a Button whose clicks go to the form; onBound then starts CustomEntitiesActivity with the "pick"
 * action, using the field's view id as the request code. onActivityResult gets the chosen local id
 * back, stores it or clears it, persists the field and rebinds the view. Otherwise it renders
 * selectable text, styled as a link when the user may view the stored entity. getValue turns the
 * stored local id, or the remote id if there is no local one, into a title through
 * CustomEntityDao.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.SettingsCache;

public class CustomEntityField extends InputHelper {
    public CustomEntityField(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * Fields with no local value keep the plain text style and get no link listeners.
     */
    private void applyLinkStyle(TextView textView) {
        if (field.hasLocalValue()) {
            long customEntityId = Long.parseLong(field.getLocalValue());
            styleAsLink(form, textView, customEntityId);
        }
    }

    /**
     * When AppUtils.canViewCustomEntity allows it, the text is drawn opaque blue and underlined,
     * touches go to the form host, and a click opens CustomEntityActivity with the id in "_id".
     * Otherwise the text turns black and no listeners are attached.
     */
    public static void styleAsLink(final FormHost formHost, TextView textView, final long customEntityId) {
        SettingsCache settings = SettingsCache.getInstance(formHost.getApplicationContext());
        CustomEntityDao store = CustomEntityDao.getInstance(formHost.getApplicationContext());
        if (AppUtils.canViewCustomEntity(settings, store, customEntityId)) {
            textView.setTextColor(0xFF0000EE);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            textView.setOnTouchListener(formHost);

            // Treat gaining focus as a click when the host allows it
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && formHost.isSubmitting()) {
                        v.performClick();
                    }
                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.trackEvent("actionClick", "viewCustomEntity", "From form", getClass().getSimpleName());

                    Intent customEntityIntent = new Intent(formHost.getContext(), CustomEntityActivity.class);
                    customEntityIntent.putExtra("_id", customEntityId);
                    formHost.getActivity().startActivity(customEntityIntent);
                }
            });
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }

    private void checkPickerState(){
        if(field.isLocalValueEmpty()){
            return;
        }
    }

    @Override
    public View createView() {
        TextView textView;
        if (form.hasChanges()) {
            Button button = new Button(context);
            textView = button;
            // The button is handed to the form before bind, and its click goes to the form, which
            // leads to onBound launching the picker.
            form.bindTextView(button);
            button.setOnClickListener(form);
            bind(button);
        } else {
            textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
            bind(textView);

            applyLinkStyle(textView);
        }

        // The field's font spec applies to both the button and the read-only text.
        applyTextStyleById(textView, field.getFieldFontSpecId());

        return textView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A missing extra defaults to 0, which is handled like an id not found in the store: both
        // the local and the display value are cleared.
        long customEntityId = data.getLongExtra("localCustomEntityId", 0);

        CustomEntityDao store = CustomEntityDao.getInstance(form.getApplicationContext());

        if (customEntityId != 0 && store.existsById(customEntityId)) {
            field.setLocalValue(customEntityId + "");
            field.setDisplayValue(getValue());
        } else {
            field.setLocalValue((String) null);
            field.setDisplayValue((String) null);
        }
        // The field is saved whether a value was set or cleared, then its view is fetched again
        // and rebound so the label matches.
        field.insert(form.getDatabase());
        View view = form.getItemView(field);
        bind(view);
    }

    @Override
    public void bind(View itemView) {
        super.bind(itemView);

        // super.bind runs even for a null view; the early return only protects the TextView cast
        // below.
        if (itemView == null) {
            return;
        }

        checkPickerState();

        TextView textView = (TextView) itemView;
        String value = field.isValueEmpty() ? null : getValue();

        // The placeholder appears both when the field is empty and when the title lookup returns
        // null or empty.
        textView.setText(TextUtils.isEmpty(value) ? "Pick a custom entity" : value);
    }

    @Override
    public String getValue() {
        // Returns null only when both ids are empty; a local id takes priority over a remote one.
        if (field.isLocalValueEmpty() && field.isRemoteValueEmpty()) {
            return null;
        }

        int mode;
        Long resourceId;
        CustomEntityDao store = CustomEntityDao.getInstance(form.getApplicationContext());

        // mode 1 looks the title up by local id, mode 2 by remote id
        if (!field.isLocalValueEmpty()) {
            resourceId = Long.parseLong(field.getLocalValue());
            mode = 1;
        } else {
            resourceId = Long.parseLong(field.getRemoteValue());
            mode = 2;
        }

        return store.getFieldTitle(resourceId, mode);
    }

    @Override
    public boolean handleChange(View view) {
        return false;
    }

    @Override
    public void onBound(View view) {
        super.onBound(view);

        Intent intent = new Intent(context, CustomEntitiesActivity.class);
        intent.setAction("pick");
        ActivitySpecDao.getInstance(form.getApplicationContext()).hasActivities(form.getFormId());
        // The custom entity type extra is parsed as a long and passed as the spec id for the
        // picker. The field's view id is the request code, so the result is routed back to this
        // field.
        intent.putExtra("customEntitySpecId", Long.parseLong(field.getFieldSpec(form).getCustomEntityTypeExtra()));
        form.getActivity().startActivityForResult(intent, field.getViewId());
    }
}
