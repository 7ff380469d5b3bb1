// Stand-in for Google Play services' LocationServices: the fused API and settings check, answered
// from Android's LocationManager instead of the on-device Google services app.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            // Fixes go to the calling thread's looper, or to the main looper when it has none,
            // whereas Google Play services requires this call from a thread with a prepared
            // looper.
            connected(client).start(listener, request, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) { listener.onLocationChanged(result.getLastLocation()); }
            }, null);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
            final FusedLocationProviderClient fused = connected(client);
            final Context context = client.getContext();
            fused.start(callbackIntent, request, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    try {
                        callbackIntent.send(context, 0, new Intent().putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, result.getLastLocation()));
                    } catch (PendingIntent.CanceledException e) {
                        fused.stop(callbackIntent);
                    }
                }
            }, Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            new FusedLocationProviderClient(client.getContext()).stop(listener);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            new FusedLocationProviderClient(client.getContext()).stop(callbackIntent);
        }
    };

    /** Settings are satisfied when a provider the requests need is on: GPS for high accuracy, else GPS or network. */
    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            Context context = client.getContext();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean ok = gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            for (LocationRequest r : request.requests) {
                if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) ok &= gps;
            }
            // When settings fall short, the resolution opens the system location settings screen,
            // where Google Play services instead shows its own dialog for turning location on.
            Status status = ok ? new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS", null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED",
                    PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    };

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    private static FusedLocationProviderClient connected(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return new FusedLocationProviderClient(client.getContext());
    }
}
