/*
 * Chooses the InputHelper subclass for a form item from its integer type code, so each field type
 * gets its own widget logic. Some codes share a helper: 1 and 28 give BarcodeTextField, and 2 and
 * 16 give NumberField. Code 29 gets EmptyInputHelper, which creates no view. Any code not listed
 * throws a RuntimeException that names the type.
 */
package in.dorsanex.effortplus;

import android.content.Context;

public class InputHelperFactory {
    /**
     * Builds a new helper on every call, tied to the given context, form host and item; nothing is
     * cached.
     */
    public static InputHelper create(Context context, FormHost form, FormItem field) {
        switch (field.getType()) {
            case 1:
            case 28:
                return new BarcodeTextField(context, form, field);
            case 2:
            case 16:
                return new NumberField(context, form, field);
            case 20:
                return new ListLoader(context, form, field);
            case 14:
                return new EntityPickField(context, form, field);
            case 8:
                return new TextField(context, form, field);
            case 24:
                return new OptionFieldView(context, form, field);
            case 3:
                return new DatePickerView(context, form, field);
            case 13:
                return new SignatureFieldView(context, form, field);
            case 22:
                return new AudioFieldFragment(context, form, field);
            case 12:
                return new ImageField(context, form, field);
            case 18:
                return new LocationField(context, form, field);
            case 6:
                return new MultiChoiceField(context, form, field);
            case 5:
                return new DatabaseSource(context, form, field);
            case 25:
                return new FormPickField(context, form, field);
            case 15:
                return new EmployeePickerField(context, form, field);
            case 10:
                return new SelectableTextField(context, form, field);
            case 4:
                return new YesNoPreference(context, form, field);
            case 11:
                return new TimeField(context, form, field);
            case 9:
                return new PhoneField(context, form, field);
            case 19:
                return new DateTimeView(context, form, field);
            case 23:
                return new NumberToWordsField(context, form, field);
            case 17:
                return new EntitiesField(context, form, field);
            case 30:
                return new CustomersField(context, form, field);
            case 26:
                return new DecimalField(context, form, field);
            case 27:
                return new VideoField(context, form, field);
            case 29:
                return new EmptyInputHelper(context, form, field);
            case 7:
                return new CustomerField(context, form, field);
            case 31:
                return new TerritoryTypeField(context, form, field);
            case 32:
                return new CustomEntityField(context, form, field);
            case 33:
                return new DocumentField(context, form, field);
            // Unknown codes are not skipped: the exception reaches the caller, which then gets no
            // helper for that field.
            default:
                throw new RuntimeException("Input helper for type "
                        + field.getType() + " is not available.");
        }
    }
}
