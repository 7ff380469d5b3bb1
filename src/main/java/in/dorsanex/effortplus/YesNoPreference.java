/*
 * Adapts the select-input helper to a yes/no field: the user picks one of two display options,
 * which are stored as the strings true and false, and the remote value is read back as Yes or No.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class YesNoPreference extends SelectInputHelper {

    public YesNoPreference(Context context, FormHost listener, FormItem formItem) {
        super(context, listener, formItem);
    }

    @Override
    protected String toStoredValue(String displayValue) {
        // Matching ignores case; null or any other text maps to null.
        if (displayValue == null) {
            return null;
        }
        if ("Yes".equalsIgnoreCase(displayValue)) {
            return "true";
        } else if ("No".equalsIgnoreCase(displayValue)) {
            return "false";
        }
        return null;
    }

    @Override
    public String getValue() {
        if (field.hasRemoteValue()) {
            // Any remote value other than true (ignoring case), including null, shows as No; with
            // no remote value at all the result is null.
            if(Boolean.parseBoolean(field.getRemoteValue())){
                return "Yes";
            } else return "No";
        }
        return null;
    }

    @Override
    protected List<String> loadOptions() {
        List<String> options = new ArrayList<>();
        options.add("Yes");
        options.add("No");
        return options;
    }
}
