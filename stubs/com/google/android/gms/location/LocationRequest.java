// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

/** How often and how precisely to ask for locations, and how many updates to give. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000;
    /**
     * Stored but never read in this stub; the library lets updates arrive as often as this
     * interval.
     */
    long fastestInterval = -1;
    int numUpdates = Integer.MAX_VALUE;
    long expirationDuration = Long.MAX_VALUE;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int count) {
        numUpdates = count;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
