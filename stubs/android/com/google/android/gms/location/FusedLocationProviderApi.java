// Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi);
// fixes come from Android's LocationManager through FusedLocationProviderClient.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Each method returns nothing here, where Google Play services returns a PendingResult<Status>.
 */
public interface FusedLocationProviderApi {
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
