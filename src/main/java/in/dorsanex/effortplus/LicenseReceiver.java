/*
 * Handles the license status broadcast by showing a toast with the result and storing
 * elmLicenseEnabled in SettingsCache. On success it also notifies the application and sends a
 * local enabled broadcast; otherwise it sends a local failed broadcast. Intents with other actions
 * are ignored.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.SettingsCache;

public class LicenseReceiver extends BroadcastReceiver {
    private String TAG = "LicenseReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("edm.intent.action.license.status")) {
            String status = intent.getStringExtra("edm.intent.extra.license.status");
            SettingsCache settingsCache = SettingsCache.getInstance(context);
            // Any status other than a case-insensitive "success", including a missing one, counts
            // as a failure.
            if (status != null && "success".equalsIgnoreCase(status)) {
                Toast.makeText(context, "License activation: " + status, Toast.LENGTH_SHORT).show();
                settingsCache.setString("elmLicenseEnabled", "true");
                EffortApplication.getInstance().onLicenseActivated();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SplashActivity.ACTION_ELM_LICENSE_ENABLED));
            } else {
                // An error code of 0 in the toast also covers the case where no error code extra
                // was sent.
                int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", 0);
                Toast.makeText(context, "License activation failed: " + errorCode, Toast.LENGTH_SHORT).show();
                settingsCache.setString("elmLicenseEnabled", "false");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SplashActivity.ACTION_ELM_LICENSE_FAILED));
            }
        }
    }
}
