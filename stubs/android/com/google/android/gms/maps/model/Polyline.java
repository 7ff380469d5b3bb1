// Stand-in for Google Maps' Polyline: a line the stand-in GoogleMap keeps until cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) { this.options = options; }

    public List<LatLng> getPoints() { return new ArrayList<>(options.getPoints()); }
}
