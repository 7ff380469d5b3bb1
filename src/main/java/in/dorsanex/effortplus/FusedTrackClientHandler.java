package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * Holds the Play services client of background tracking. Once connected it asks for one fused
 * fix, delivered to FusedTrackReceiver.
 */
public class FusedTrackClientHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static GoogleApiClient googleApiClient;
    private static FusedTrackClientHandler instance;
    private final Context context;

    private FusedTrackClientHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FusedTrackClientHandler getInstance(Context context) {
        if (instance == null) {
            instance = new FusedTrackClientHandler(context);
        }
        return instance;
    }

    private static PendingIntent receiverIntent(Context context) {
        return PendingIntent.getBroadcast(context, 3, new Intent(context, FusedTrackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Asks for one fix when the client is connected; otherwise onConnected asks. */
    public static void requestFix(Context context) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        int priority = AppUtils.isFusedHighAccuracyProviderSelected(SettingsCache.getInstance(context))
                ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        LocationRequest request = LocationRequest.create().setPriority(priority).setInterval(5000).setNumUpdates(1);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, receiverIntent(context));
        } catch (SecurityException e) {
            EffortApplication.logError("FusedTrackClientHandler", "No location permission: " + e);
        }
    }

    public static void stop(Context context) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, receiverIntent(context));
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestFix(context);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        EffortApplication.logError("FusedTrackClientHandler", "Connection failed: " + result.getErrorCode());
    }
}
