/*
 * Callback through which a changed option's new string value and changed flag are reported.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;

public interface FieldChangeListener {
	public void onFieldChanged(CheckInOutContinueOptionsDto option,
			String stringValue, boolean changed);
}
