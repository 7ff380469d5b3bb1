/*
 * Base for single-choice fields whose option texts come from a subclass's loadOptions. When
 * form.hasChanges() is true, the widget is a RadioGroup if the spec's radio condition is on,
 * otherwise a Spinner; both list the options after a "Pick a value" prompt. When it is false, the
 * widget is a selectable TextView showing the display value. bind selects the stored value in the
 * widget. handleChange reads the selection back, treats the prompt entries as no value, stores the
 * rest through toStoredValue and saves the item.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectInputHelper extends InputHelper {

    public SelectInputHelper(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * May return null; getOptions inserts the prompt at index 0 of the returned list, so the list
     * must be modifiable.
     */
    protected abstract List<String> loadOptions();

    /**
     * Text of the first checked button, or null when none is checked.
     */
    private String getCheckedText(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            final View view = radioGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                final RadioButton radioButton = (RadioButton) view;
                if (radioButton.isChecked()) {
                    return radioButton.getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * Checks every button whose text equals the value exactly; with no match the group keeps its
     * current check.
     */
    private void checkByText(RadioGroup radioGroup, String findWhat) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            final View view = radioGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                final RadioButton radioButton = (RadioButton) view;
                if (TextUtils.equals(findWhat, radioButton.getText())) {
                    radioButton.setChecked(true);
                }
            }
        }
    }

    private void setGroupEnabled(RadioGroup radioGroup, boolean enabled) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            final View view = radioGroup.getChildAt(i);
            view.setEnabled(enabled);
        }
    }

    /**
     * Does a case-insensitive lookup in a freshly loaded option list that includes the prompt, so
     * real options start at 1. The last match wins, and no match gives 0, the prompt. Example:
     * options A and B with value "b" give the list prompt, A, B and index 2.
     */
    private int indexOfOption(String value) {
        int index = 0;
        final List<String> optionList = getOptions();
        if (optionList != null && optionList != null && optionList.size() > 0) {
            for (String next : optionList) {
                if (value.equalsIgnoreCase(next)) {
                    index = optionList.indexOf(next);
                }
            }
        }
        return index >= 0 ? index : 0;
    }

    /**
     * A null option list yields a single "No territory types" entry; handleChange treats both this
     * text and "Pick a value" as no value.
     */
    private List<String> getOptions() {
        final List<String> list = loadOptions();
        String promptText = "Pick a value";
        if (list != null) {
            list.add(0, promptText);
        } else {
            promptText = "No territory types";
            List<String> def = new ArrayList<>();
            def.add(0, promptText);
            return def;
        }
        return list;
    }

    @Override
    public View createView() {
        View widget;
        // In edit mode, spinner is created. In view mode, it's a text.
        if (form.hasChanges()) {
            if (field.getFieldSpec(form).isRadioButtonConditionOn()) {
                RadioGroup radioGroup = new RadioGroup(context);
                for (String string : getOptions()) {
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(string);
                    applyTextStyleById(radioButton, field.getFieldFontSpecId());
                    radioGroup.addView(radioButton);
                }
                widget = radioGroup;
                // bind runs before the listener is attached, so checking the stored value does not
                // notify the form.
                bind(widget);
                radioGroup.setOnCheckedChangeListener(form);
            } else {
                final Spinner spinner = new Spinner(context);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, getOptions());
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(form);
                spinner.setOnTouchListener(form);
                widget = spinner;
                bind(widget);
            }
        } else {
            final TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
            widget = textView;
            bind(widget);
            // The font style is applied after bind has set the text.
            applyTextStyleById(textView, field.getFieldFontSpecId());
        }
        return widget;
    }

    /**
     * Maps a chosen option text to the stored remote value, while the display value keeps the
     * text; the default stores it unchanged.
     */
    protected String toStoredValue(String optionText) {
        return optionText;
    }

    @Override
    public void bind(View widget) {
        super.bind(widget);
        if (widget == null) {
            return;
        }

        // A Spinner selects the stored value's index, or the prompt when the value is empty; a
        // RadioGroup with no value checks the prompt button.
        if (form.hasChanges()) {
            if (widget instanceof Spinner) {
                ((Spinner) widget).setSelection(!field.isValueEmpty() ? indexOfOption(getValue()) : 0);
            } else { //must be a radiogroup
                String valueText;
                if (!field.isValueEmpty()) {
                    valueText = getValue();
                } else {
                    valueText = "Pick a value";
                }
                checkByText((RadioGroup) widget, valueText);
            }
        } else {
            final TextView textView = (TextView) widget;
            textView.setText(field.getDisplayValue());
        }
    }

    @Override
    protected void setEditable(View view, boolean enabled) {
        // Any widget that is not a Spinner is treated as a RadioGroup, whose children are enabled
        // one by one.
        if (view instanceof Spinner) {
            view.setEnabled(enabled);
        } else {
            setGroupEnabled((RadioGroup) view, enabled);
        }
    }

    @Override
    public boolean handleChange(View widget) {
        // Runs the base recalculation and enabled-state pass before the selection is read.
        super.handleChange(widget);
        if (widget == null) {
            return false;
        }
        String oldValue = field.getRemoteValue();
        String optionString = "";
        if (widget instanceof Spinner) {
            final Spinner spinner = (Spinner) widget;
            optionString = (String) spinner.getSelectedItem();
            // The spinner's first child is the view showing the selection, and the field font is
            // reapplied to it.
            View view = spinner.getChildAt(0);
            if (view != null && view instanceof TextView) {
                TextView textView = (TextView) view;
                applyTextStyleById(textView, field.getFieldFontSpecId());
            }
        } else {
            // With no button checked this is null, which is passed on to toStoredValue as null.
            optionString = getCheckedText((RadioGroup) widget);
        }
        // Prompt texts are matched case-insensitively and clear both the display and the remote
        // value.
        if ("Pick a value".equalsIgnoreCase(optionString) || "No territory types".equalsIgnoreCase(optionString)) {
            field.setDisplayValue((String) null);
            field.setRemoteValue((String) null);
        } else {
            field.setDisplayValue(optionString);
            field.setRemoteValue(toStoredValue(optionString));
        }
        field.insert(form.getDatabase());
        // True only when the remote value differs from before, e.g. "A" to "B" or "A" to null;
        // null to null counts as no change.
        return !TextUtils.equals(oldValue, field.getRemoteValue());
    }
}
