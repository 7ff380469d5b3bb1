// Stand-in for Google Play services' fused location provider. The real one runs in the on-device
// Google services app; this one takes fixes from Android's LocationManager (GPS and network
// providers), starting with the newest last-known fix, so a run that sets a location gets it here;
// as from the real one, each fix comes with the provider "fused".
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    // Live requests by what the caller removes them with (callback, listener or PendingIntent).
    private static final Map<Object, android.location.LocationListener> ACTIVE = new HashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context; }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        start(callback, request, callback, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) { stop(callback); }

    @SuppressLint("MissingPermission")
    synchronized void start(final Object key, LocationRequest request, final LocationCallback callback, Looper looper) {
        stop(key);
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final int[] left = {request.getNumUpdates()};
        final android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (ACTIVE.get(key) != this || left[0] <= 0) return;
                if (--left[0] == 0) stop(key);
                Location fused = new Location(location);
                fused.setProvider("fused");
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fused)));
            }
        };
        ACTIVE.put(key, listener);
        Location newest = null;
        List<String> available = new ArrayList<>(manager.getAllProviders());
        for (String provider : PROVIDERS) {
            if (!available.contains(provider)) continue;
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
        }
        if (newest != null) {
            final Location first = newest;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() { listener.onLocationChanged(first); }
            });
        }
    }

    synchronized void stop(Object key) {
        android.location.LocationListener listener = ACTIVE.remove(key);
        if (listener != null) ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }
}
