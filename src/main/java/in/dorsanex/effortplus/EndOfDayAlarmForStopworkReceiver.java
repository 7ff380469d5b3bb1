/*
 * On any broadcast it receives, ends the day's work through AppUtils.stopWorkForEndOfDay, passing
 * no handler.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class EndOfDayAlarmForStopworkReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.stopWorkForEndOfDay(context, (Handler) null);

	}
}
