/*
 * Serializable callback given a check-in/out option, the chosen continue option, directory mode, a
 * location-deviation flag and a location callback.
 */
package in.dorsanex.effortplus.a;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

import java.io.Serializable;

public interface OnResultListener extends Serializable {
    void onResult(final String checkInOutOption, final CheckInOutContinueOptionsDto continueOptionSelected, boolean directoryMode, final boolean locationDeviationFound, CurrentLocationCallback callback);
}
