// Stand-in for Google Maps' Marker: a marker the stand-in GoogleMap keeps until removed or cleared.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Collection<Marker> owner;

    /** Made by GoogleMap.addMarker, which passes the map's marker list. */
    public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
        this.id = id;
        this.options = options;
        this.owner = owner;
    }

    public String getId() { return id; }

    public String getTitle() { return options.getTitle(); }

    public String getSnippet() { return options.getSnippet(); }

    public LatLng getPosition() { return options.getPosition(); }

    public void remove() { owner.remove(this); }
}
