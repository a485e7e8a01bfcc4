// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.Collections;
import java.util.List;

/** The locations of one update, oldest first. */
public final class LocationResult {
    static final String EXTRA_LOCATIONS = "location_result.locations";

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The result an update intent carries in its extras, or null. */
    public static LocationResult extractResult(Intent intent) {
        List<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations != null ? new LocationResult(locations) : null;
    }

    public List<Location> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
