/*
 * Renders and edits one phone-number form item, and createView picks one of two views. When
 * form.hasChanges() is true it builds a LinearLayout holding an EditText, an optional
 * contact-picker button and, if the item needs verification, Verify and Edit buttons. Otherwise it
 * builds a selectable TextView that links phone numbers. Child views are found later only by the
 * tags set in createView, so those tag strings must match the find methods. Clicks reach onBound,
 * which saves the typed number before launching verification, reopens a verified number for
 * editing, or starts the contact picker. Both activities report back to onActivityResult with the
 * field's view id as request code, and that method stores the result with field.insert and
 * reloads.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

public class PhoneField extends InputHelper {

    /**
     * Read from SettingsCache key "pickContactFromPhoneBook", default true, each time createView
     * builds the editable layout.
     */
    private boolean pickContactEnabled;

    public PhoneField(Context context, FormHost form, FormItem field) {
        super(context, form, field);
    }

    /**
     * Shows the Edit button only when the item needs verification and its number is verified; a
     * null button, as when the layout has no verification buttons, is ignored.
     */
    private void setButtonVisibility(Button editButton) {
        if (editButton == null) {
            return;
        }
        boolean visible = field.needsVerification(form) && field.isPhoneNumberVerified();
        editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFieldEnabled(EditText phoneField) {
        // Locks the text when a required verification has passed, or when the item is read-only or
        // not editable.
        if ((field.needsVerification(form) && field.isPhoneNumberVerified()) || field.isReadOnly() || !field.isEditable()) {
            phoneField.setEnabled(false);
        } else {
            // Reached only when isEditable() is true, so this enables the field.
            phoneField.setEnabled(field.isEditable());
        }
    }

    /**
     * Uses the field's view id as request code, the same code verification uses, so both results
     * arrive in onActivityResult.
     */
    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        form.getActivity().startActivityForResult(intent,field.getViewId());
    }

    /**
     * Once the number is verified, the verify button is hidden. Otherwise it is enabled only when
     * the field is editable and the text is non-empty and within the spec's length limits. For
     * example, with min 10 and max 12, "98765" (5 chars) disables it.
     */
    private void applyEnabledState(View view) {
        Button verifyButton = findVerifyButton(view);
        if (verifyButton != null) {
            if (field.isPhoneNumberVerified()) {
                verifyButton.setVisibility(View.GONE);
                return;
            } else {
                verifyButton.setVisibility(View.VISIBLE);
            }
            // Limits are inclusive and null limits are skipped: with min 10 and max 12, a number
            // of 10 or 12 characters keeps the button enabled, while 13 characters disable it.
            boolean enabled = field.isEditable();
            String phone = getPhoneText(view);
            if (!TextUtils.isEmpty(phone)) {
                if (field.getFieldSpec(form).getMinValue() != null && phone.length() < field.getFieldSpec(form).getMinValue()) {
                    enabled = false;
                }
                if (field.getFieldSpec(form).getMaxValue() != null && phone.length() > field.getFieldSpec(form).getMaxValue()) {
                    enabled = false;
                }
            } else {
                // An empty number, or no tagged phone field at all, always disables Verify.
                enabled = false;
            }
            verifyButton.setEnabled(enabled);
        }
    }

    private ImageButton findPickContactsButton(View view){
        if(view != null) {
            return (ImageButton) view.findViewWithTag("pick_phone_contacts_button");
        }
        return null;
    }

    private EditText findPhoneField(View view) {
        if (view != null) {
            return (EditText) view.findViewWithTag("phone_field");
        }
        return null;
    }

    private Button findVerifyButton(View view) {
        if (view != null) {
            return (Button) view.findViewWithTag("verify_button");
        }
        return null;
    }

    private Button findEditButton(View view) {
        if (view != null) {
            return (Button) view.findViewWithTag("edit_button");
        }
        return null;
    }

    /**
     * Returns null when the view or its tagged EditText is absent.
     */
    private String getPhoneText(View view) {
        EditText phoneField = findPhoneField(view);
        if (phoneField != null) {
            return getTextValue(phoneField);
        }
        return null;
    }

    @Override
    public View createView() {
        View view;
        LinearLayout.LayoutParams params;
        // Editable layout path; the else branch builds the read-only text view.
        if (form.hasChanges()) {
            final LinearLayout layout = new LinearLayout(context);
            field.applyTags(layout, "phone_field_layout");
            // While loading, children share one row with zero width and weight 0.5 each, so space
            // is split by weight; otherwise each child spans the full width in a column.
            if (form.isLoading()) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }
            EditText phoneText = new EditText(context);
            form.bindTextView(phoneText);
            // phone number keyboard
            phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
            if(field.getFieldSpec(form).getMaxValue() != null){
                // intValue() truncates the spec maximum to a whole character count for the length
                // filter.
                int maxLength = field.getFieldSpec(form).getMaxValue().intValue();
                phoneText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(maxLength)});
            }


            // The context must implement View.OnFocusChangeListener here, and View.OnClickListener
            // for the buttons below, or these casts throw ClassCastException.
            phoneText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            field.applyTags(phoneText, "phone_field");
            layout.addView(phoneText, params);

            SettingsCache configuration = SettingsCache.getInstance(context);
            pickContactEnabled = configuration.getBoolean("pickContactFromPhoneBook", true);
            if(pickContactEnabled) {
                ImageButton pickContactButton = new ImageButton(context);
                pickContactButton.setImageResource(R.drawable.contacts_icon);
                pickContactButton.setBackgroundColor(Color.TRANSPARENT);
                layout.addView(pickContactButton, params);
                field.applyTags(pickContactButton, "pick_phone_contacts_button");
                // This button reports clicks to the form rather than the context; onBound then
                // acts on its tag.
                pickContactButton.setOnClickListener(form);
                pickContactButton.setVisibility(View.VISIBLE);
            }
            // Field needs verification - add verify and edit buttons
            if(field.needsVerification(form)) {
                Button validateButton = new Button(context);
                form.bindTextView(validateButton);
                validateButton.setText("Verify");
                validateButton.setOnClickListener((View.OnClickListener) context);
                field.applyTags(validateButton, "verify_button");
                layout.addView(validateButton, params);

                Button editButton = new Button(context);
                form.bindTextView(editButton);
                editButton.setText("Edit");
                editButton.setOnClickListener((View.OnClickListener) context);
                // Edit starts hidden unless the number is already verified.
                setButtonVisibility(editButton);
                field.applyTags(editButton, "edit_button");
                layout.addView(editButton, params);

                // when the phone field has changed
                // the verify button state is updated
                phoneText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Re-checks the Verify button against the whole layout on every keystroke,
                        // so length limits are enforced as the user types.
                        applyEnabledState(layout);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // bind fills the text and enabled states first; setEditable runs afterwards, so it has
            // the last word on each child's enabled state.
            bind(layout);
            setEditable(phoneText, field.isEditable());
            view = layout;
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            textView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            // setTextIsSelectable exists only from API 11, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                textView.setTextIsSelectable(true);
            bind(textView);
            setEditable(textView, field.isEditable());
            view = textView;
        }
        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri contactData = intent.getData();

        if(contactData != null) {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(contactData, projection, null, null, null);
            if (cursor != null) {
                // Only the first matching row's NUMBER is used.
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phone = cursor.getString(column);
                // The picked number becomes both display and remote value and is saved before the
                // verification flag below is updated.
                field.setDisplayValue(phone);
                field.setRemoteValue(phone);
                field.insert(form.getDatabase());
                cursor.close();
            }
        }
        // Runs for every successful result, a contact pick included, so the verified flag always
        // takes what PhoneNumberVerificationActivity.isVerified reports for this intent; the item
        // is then saved again and reloaded into the view.
        field.setPhoneNumberVerified(PhoneNumberVerificationActivity.isVerified(intent));
        field.insert(form.getDatabase());
        loadValue();
    }

    @Override
    public void bind(View view) {
        // Base binding runs first; a null view stops here.
        super.bind(view);
        if (view == null) {
            return;
        }
        // EditText and Button extend TextView, so this branch covers the read-only view, while the
        // editable LinearLayout falls through to the last branch.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(field.getDisplayValue());
        } else if (view instanceof ImageView) {
            // nothing to bind for images
        } else {
            setButtonVisibility(findEditButton(view));
            EditText phoneField = findPhoneField(view);
            // Prefers the remote value; for example, remote "" and display "9876543210" shows the
            // display value.
            String value = !TextUtils.isEmpty(field.getRemoteValue()) ? field.getRemoteValue() : field.getDisplayValue();
            phoneField.setText(value);
            setFieldEnabled(phoneField);
            // Runs last so the Verify button reflects the text just set.
            applyEnabledState(view);
        }
    }

    @Override
    protected void setEditable(View view, boolean editable) {
        super.setEditable(view, editable);
        // The phone text stays disabled after verification even when editable; the Edit button is
        // how it is reopened.
        form.setViewEnabled(findVerifyButton(view), editable);
        form.setViewEnabled(findEditButton(view), editable);
        form.setViewEnabled(findPhoneField(view), !field.isPhoneNumberVerified() && editable);
        form.setViewEnabled(findPickContactsButton(view), editable);
    }

    @Override
    public boolean handleChange(View view) {
        super.handleChange(view);
        if (view == null) {
            return false;
        }
        // Read-only items return false without touching stored values.
        if (!field.isReadOnly()) {
            String prevPhone = field.getRemoteValue();
            EditText phoneField = findPhoneField(view);
            // Typed text replaces any local value, becomes both remote and display value, and is
            // saved at once.
            field.setLocalValue(null);
            field.setRemoteValue(getTextValue(phoneField));
            field.setDisplayValue(getTextValue(phoneField));
            field.insert(form.getDatabase());
            // True only when the remote value changed; TextUtils.equals treats two nulls as equal,
            // so retyping "9876543210" over "9876543210" returns false.
            return !TextUtils.equals(prevPhone, field.getRemoteValue());
        }
        return false;
    }

    @Override
    public void onBound(View view) {
        // The clicked view's tag must be a String, and tags are compared ignoring case.
        String tag = (String) view.getTag();
        if ("verify_button".equalsIgnoreCase(tag)) {
            View itemView = form.getItemView(field);
            // Saves the current text before launching, so the verification screen and the stored
            // item see the same number.
            handleChange(itemView);
            Intent intent = PhoneNumberVerificationActivity.createIntent(form, getPhoneText(itemView), form.getFormSpecId(), System.currentTimeMillis(),
                    field);
            form.getActivity().startActivityForResult(intent, field.getViewId());
        } else if ("edit_button".equalsIgnoreCase(tag)) {
            // Clears verification, saves it and rebinds the item, so Edit hides and the phone text
            // is enabled again.
            field.setPhoneNumberVerified(false);
            field.insert(form.getDatabase());
            bind(form.getItemView(field));
        } else if("pick_phone_contacts_button".equalsIgnoreCase(tag)){
            launchContactPicker();
        }
    }
}
