// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (geofencing needs Google Play services on a device).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The geofences to add, and whether being inside one already counts as entering it. */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("no geofence added");
            }
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
