// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom, null, 0, 0, 0); }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return newLatLngBounds(bounds, 0, 0, padding); }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // The target is the plain midpoint and the zoom is NaN, with no fitting to the view as in
        // Google Maps; corners (10, 20) and (12, 24) give target (11, 22).
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraUpdate(center, Float.NaN, bounds, width, height, padding);
    }
}
