/*
 * Handles the outcome of sending a location update by SMS. Once SMS permissions are confirmed, a
 * successful send marks the attached CheckInLocation as clean, purges finalized clean locations
 * and stamps both last-SMS-upload times. Any other result code clears that location's
 * SMS-processing state.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Which permission set is required depends on whether the new provider is enabled; without
        // it, the broadcast is ignored.
        boolean hasPermission = AppUtils.hasPermissions(
                AppUtils.isNewProviderEnabled() ? EffortProvider.SMS_PERMISSIONS_EXTENDED : EffortProvider.SMS_PERMISSIONS,
                context);
        if(!hasPermission) return;

        if (intent == null) {
            return;
        }

        SettingsCache prefs = SettingsCache.getInstance(context.getApplicationContext());
        Bundle extras = intent.getExtras();
        CheckInLocation locationDto = (CheckInLocation) extras.getSerializable(
                "locationDto");
        LocationsDao dao = LocationsDao.getInstance(context.getApplicationContext());
        // getResultCode holds the code the SMS sender set for the pending intent; RESULT_OK means
        // the message was sent.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // Locations that are already synced are left untouched, but both timestamps are
                // still updated.
                if (locationDto != null && !locationDto.isSynced()) {
                    dao.setDirtyById(locationDto.getId(), false);
                    dao.deleteFinalizedNonDirtyLocations();
                }
                prefs.setString("lastUpdateToCloudViaSms", DateUtils2.now());
                prefs.setString("lastUpdateAtSmsSent", DateUtils2.now());
                break;
            default:
                dao.setSmsProcessState(locationDto.getId(), false);
        }
    }
}
