/*
 * Same Serializable onResult signature as OnResultListener, but as a separate type, so an
 * implementation of one is not an instance of the other.
 */
package in.dorsanex.effortplus.a;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

import java.io.Serializable;

public interface SerializableResultListener extends Serializable {
    void onResult(final String checkInOutOption, final CheckInOutContinueOptionsDto continueOptionSelected, boolean directoryMode, final boolean locationDeviationFound, CurrentLocationCallback callback);
}
