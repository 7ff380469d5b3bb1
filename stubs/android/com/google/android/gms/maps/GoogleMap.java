// Stand-in for Google Maps' GoogleMap (no support-library-era maps build is served). It draws no
// tiles: it keeps the markers, polylines, camera and listeners it is given, and its my-location
// layer follows the stand-in fused provider.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextMarkerId;
    private CameraUpdate camera;
    private boolean trafficEnabled, buildingsEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationCallback myLocationUpdates;
    private Location myLocation;

    GoogleMap(Context context) { this.context = context; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Only stores the update; unlike Google Maps, a bounds update with zero width and height is
     * accepted before the map is laid out.
     */
    public void moveCamera(CameraUpdate update) { camera = update; }

    // No tiles to fetch: the map counts as loaded on the main looper's next turn, after its view is laid out.
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { callback.onMapLoaded(); }
        });
    }

    /**
     * Jumps straight to the update with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) { camera = update; }

    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }

    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    /**
     * The adapter and click listener are only stored: nothing in this class ever calls either,
     * unlike Google Maps, which uses them for drawn and tapped markers.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationChangeListener = listener; }

    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == (myLocationUpdates != null)) return;
        if (!enabled) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(myLocationUpdates);
            myLocationUpdates = null;
            myLocation = null;
            return;
        }
        myLocationUpdates = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                myLocation = result.getLastLocation();
                if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(myLocation);
            }
        };
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000L),
                myLocationUpdates, Looper.getMainLooper());
    }

    public Location getMyLocation() { return myLocation; }
}
