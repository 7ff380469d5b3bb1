package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

public class DecimalField extends BarcodeTextField {

	public DecimalField(Context c, FormHost h, FormItem it) {
		super(c, h, it);
	}

	@Override
	public String getValue() {
		if (field.hasRemoteValue()) {
			return field.getRemoteValue();
		} else {
			return null;
		}
	}

	/**
	 * Stores the value as is when it contains a colon, otherwise formatted as a decimal.
	 *
	 * @param inputValue
	 */
	@Override
	protected void setValue(String inputValue) {
		// Empty input clears the stored value.
		if (TextUtils.isEmpty(inputValue)) {
			field.setRemoteValue((String) null);
		} else {
			if (inputValue.contains(":")) {// values containing a colon are stored without decimal formatting
				field.setRemoteValue(String.valueOf(inputValue));
			} else {
				// Non-numeric text without a colon clears the stored value. An empty
				// formatted result is stored as "".
				Double doubleValue = null;
				if (inputValue != null) {
					try {
						doubleValue = Double.parseDouble(inputValue);
					} catch (NumberFormatException e) {
						field.setRemoteValue((String) null);
						return;
					}
				}
				String formatted = AppUtils.formatDecimal(doubleValue);
				field.setRemoteValue(TextUtils.isEmpty(formatted) ? "" : formatted);
			}
		}
	}
}
