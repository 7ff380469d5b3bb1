/*
 * A form field that reuses BarcodeTextField's view and adapts it. Editable fields get URI-style
 * text input, and read-only text becomes selectable, with web URLs turned into clickable links.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class SelectableTextField extends BarcodeTextField {
    public SelectableTextField(Context context, FormHost host, FormItem model) {
        super(context, host, model);
    }

    @Override
    public View createView() {
        View view = super.createView();
        TextView textView;
        // EditText is checked first because it is itself a TextView; swapping the two checks would
        // send editable fields down the read-only branch.
        if(view instanceof EditText) {
            EditText editText = (EditText) view;
            textView = editText;
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else if(view instanceof TextView) {
            textView = (TextView) view;
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            // Text selection is enabled only on Honeycomb (API 11) or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
        } else {
            // Views that are not text views are returned without the field's font style.
            return view;
        }
        applyTextStyleById(textView, field.getFieldFontSpecId());
        return view;
    }
}
