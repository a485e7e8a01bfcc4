// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (geofencing needs Google Play services on a device).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** What GeofencingClient puts into the app's PendingIntent when the device crosses a geofence. */
public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "geofencing.transition";
    static final String EXTRA_REQUEST_IDS = "geofencing.request_ids";
    static final String EXTRA_LOCATION = "geofencing.location";
    static final String EXTRA_ERROR = "geofencing.error";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /** The event an intent carries, or null when it carries none. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public List<String> getTriggeringGeofenceIds() {
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        return ids != null ? ids : new ArrayList<String>();
    }
}
