// Stand-in for Google Play services' LocationRequest (play-services-location): how often and how
// many fixes the stand-in fused provider (FusedLocationProviderClient) delivers.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L, fastestInterval = 600000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY, numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }

    public long getInterval() { return interval; }

    public long getFastestInterval() { return fastestInterval; }

    public int getPriority() { return priority; }

    public int getNumUpdates() { return numUpdates; }
}
