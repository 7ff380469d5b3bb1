/*
 * Adjusts the view built by BarcodeTextField for email text: editable views get email-address
 * input, and read-only text views get medium text, linked emails and selection. Both then get the
 * field's font style.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class TextField extends BarcodeTextField {
    public TextField(Context context, FormHost parent, FormItem item) {
        super(context, parent, item);
    }

    @Override
    public View createView() {
        View view = super.createView();
        TextView textView;
        // EditText is itself a TextView, so it has to be tested first or it would fall into the
        // read-only branch.
        if (view instanceof EditText) {
            textView = (EditText) view;
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (view instanceof TextView) {
            textView = (TextView) view;
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextIsSelectable(true);
            }
        } else {
            // Any other view type is returned unchanged.
            return view;
        }

        applyTextStyleById(textView, field.getFieldFontSpecId());

        return view;
    }
}
