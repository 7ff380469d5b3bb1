/*
 * One-shot broadcast receiver that moves from the splash screen to the home screen. On receipt it
 * finishes the splash activity and starts HomeActivity with the defaultAppScreen setting as the
 * navigationScreen extra. It then unregisters itself from LocalBroadcastManager.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.SettingsCache;

public class SplashRedirectReceiver extends BroadcastReceiver {
	public static final String TAG = "ca";
	private SplashActivity splashActivity;

	public SplashRedirectReceiver(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		splashActivity.finish();
		String homeScreen = SettingsCache.getInstance(context.getApplicationContext())
				.getString("defaultAppScreen");
		Intent home = new Intent(context, HomeActivity.class);
		home.putExtra("navigationScreen", homeScreen);
		// SINGLE_TOP is used on API 24 to 27, which is above M and below P; every other version
		// gets NEW_TASK.
		home.setFlags(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P ?
				Intent.FLAG_ACTIVITY_SINGLE_TOP :
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(home);
		try {
			// Unregistering a receiver that is already gone throws IllegalArgumentException, which
			// is ignored here.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			/* Already unregistered */
		}
	}
}
