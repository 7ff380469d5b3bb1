/*
 * Form input for a text value that can also be filled by scanning a barcode with an external
 * scanner app. createView builds an editable row of an EditText and a scanner button while the
 * form has changes, or a selectable read-only TextView otherwise. bind and setEditable reach the
 * text view in either layout through findTextView. onBound, given the scanner button, starts the
 * scanner for a result with the field's view id as request code, and onActivityResult stores the
 * scanned text. handleChange copies typed text into the field and saves it to the form's database.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

public class BarcodeTextField extends InputHelper {

    public BarcodeTextField(Context c, FormHost h, FormItem it) {
        super(c, h, it);
    }

    /**
     * Shows an AlertDialog for download the Qr code download app from Google play store
     *
     * @param title, message on the dialog
     */
    private void showDownloadDialog(String title,
                                    String message) {
        // The dialog cannot be dismissed by the back key; its positive button opens a Play Store
        // search for the scanner package.
        final AlertDialog.Builder aliter = new AlertDialog.Builder(context);
        final AlertDialog alert;
        aliter.setTitle(title);
        aliter.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Download Now",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Finds barcode scanner
                                Intent market = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                                context.startActivity(market);

                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alert = aliter.create();
        alert.show();
    }

    /**
     * Returns the view itself when it is a TextView (read-only mode), or its child tagged
     * text_field (editable row); null input gives null.
     */
    private TextView findTextView(View v) {

        if (v == null) {
            return null;
        }
        TextView tv;
        if (v instanceof TextView) {
            tv = (TextView) v;
        } else {
            tv = (TextView) v.findViewWithTag("text_field");
        }
        return tv;
    }

    @Override
    public View createView() {
        View inputView;
        // form.hasChanges() selects the editable row; otherwise a read-only TextView is built.
        if (form.hasChanges()) {
            LinearLayout lLayout = new LinearLayout(context);
            // set orientation to linear layout
            lLayout.setOrientation(LinearLayout.HORIZONTAL);


            // Width 0 with weight 1 gives the EditText all spare width, while the button keeps its
            // natural size.
            LinearLayout.LayoutParams linParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            field.applyTags(lLayout, "text_field_layout");
            // EditText
            EditText editText = new EditText(context);
            form.bindTextView(editText);
            field.applyTags(editText, "text_field");
            // Multi-line text input. A positive multi-line value from the field spec sets the
            // minimum visible lines, so 3 shows at least three lines, while null or 0 keeps the
            // default.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            Integer multiLine = field.getFieldSpec(form).getTextFieldMultiLineValue();
            if (multiLine != null && multiLine > 0) {
                editText.setMinLines(multiLine);
            }
            // The context must implement View.OnFocusChangeListener, or this cast throws
            // ClassCastException.
            editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            // Every typed character passes the multi-language filter, and fields marked caps-only
            // are also upper-cased by AllCaps.
            AppUtils.addInputFilter(editText, new MultiLanguageInputFilter(context));
            if(field.getFieldSpec(form).isRestrictToCaps()){
                AppUtils.addInputFilter(editText,new InputFilter.AllCaps());
            }
            lLayout.addView(editText, linParams);

            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Button
            ImageButton pickerButton = new ImageButton(context);
            pickerButton.setImageResource(R.drawable.barcode);
            pickerButton.setBackgroundColor(Color.TRANSPARENT);
            lLayout.addView(pickerButton, buttonParams);
            // Apply the tags
            field.applyTags(pickerButton, "barcode_scanner_button");
            // Clicks go to the form host. The button is hidden unless the field spec marks the
            // field as a barcode field.
            pickerButton.setOnClickListener(form);
            pickerButton.setVisibility(field.getFieldSpec(form).getBarcodeField() ? View.VISIBLE : View.GONE);
            inputView = lLayout;
            // bind runs after the views are added, so findTextView can reach the EditText inside
            // the row.
            bind(inputView);
            // Set the TextView fonts
            applyTextStyleById(editText, field.getFieldFontSpecId());
        } else {
            inputView = new TextView(context);
            TextView tv = (TextView) inputView;
            tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // Text selection exists only from Honeycomb, so older versions show plain read-only
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tv.setTextIsSelectable(true);
            }
            bind(inputView);
            applyTextStyleById(tv, field.getFieldFontSpecId());
        }
        return inputView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result whose request code equals this field's view id is taken, so
        // results for other fields are ignored. The scanner's SCAN_RESULT extra becomes the remote
        // value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == field.getViewId()) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                field.setRemoteValue(contents);
            }
        }
    }

    @Override
    public void bind(View inputView) {
        super.bind(inputView);
        TextView tv = findTextView(inputView);
        if (tv == null) {
            return;
        }
        // Whatever getValue returns, including null, replaces the shown text.
        tv.setText(getValue());
    }

    @Override
    protected void setEditable(View v, boolean isEditable) {
        TextView tv = findTextView(v);
        tv.setEnabled(isEditable);
    }

    @Override
    public boolean handleChange(View v) {
        // super.handleChange runs before the null check, so it also sees null views.
        super.handleChange(v);
        if (v == null) {
            return false;
        }
        EditText et = (EditText) v.findViewWithTag("text_field");

        // When a field-spec flag affects this field, the input is not saved and no change is
        // reported.
        if (field.isAffectedByFieldSpecFlag(form)) {
            return false;
        }

        // Saves the typed text as both remote and display value, clears the local value and writes
        // the field to the form's database. The result is true only when the remote value changed:
        // old ABC and typed ABD gives true, the same text gives false, and two nulls count as
        // equal.
        String oldValue = field.getRemoteValue();
        field.setLocalValue((String) null);
        field.setRemoteValue(getTextValue(et));
        field.setDisplayValue(getTextValue(et));
        field.insert(form.getDatabase());
        return !TextUtils.equals(oldValue, field.getRemoteValue());
    }

    @Override
    public void onBound(View v) {
        // Only the scanner button's tag starts a scan; other tags are ignored.
        String tag = (String) v.getTag();

        if ("barcode_scanner_button".equalsIgnoreCase(tag)) {

            Intent qrIntent = new Intent(
                    "com.google.zxing.client.android.SCAN");

            // Finds barcode scanner
            qrIntent.setPackage("com.google.zxing.client.android");

            // Checking if any application exists
            PackageManager pm = context.getPackageManager();
            // resolveActivity returns null when no installed app handles the scan intent limited
            // to the scanner package, which leads to the download dialog instead.
            ResolveInfo ri = pm.resolveActivity(qrIntent, 0);
            if (ri != null) {
                // Using the field's view id as request code is what lets onActivityResult match
                // the result back to this field.
                form.getActivity().startActivityForResult(qrIntent, field.getViewId());
            } else {
                // Show download dialog
                showDownloadDialog("Need to Install Barcode Scanner",
                        "To use the barcode scanner on " + context.getResources().getString(R.string.app_name) + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
            }
        }
    }
}
