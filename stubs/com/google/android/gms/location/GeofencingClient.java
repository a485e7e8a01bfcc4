// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (geofencing needs Google Play services on a device).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the geofences it is given and watches the locations of LocationManager's providers: when
 * a location enters a geofence (or is inside it when it is added, with INITIAL_TRIGGER_ENTER), the
 * geofence's PendingIntent is sent with the transition filled in. Expired geofences are dropped.
 */
@SuppressLint("MissingPermission")
public class GeofencingClient {
    private final Context context;
    private final LocationManager manager;
    private final Map<String, Watched> geofences = new HashMap<>();
    private boolean listening;

    private static final class Watched {
        final Geofence geofence;
        final PendingIntent intent;
        Boolean inside;

        Watched(Geofence geofence, PendingIntent intent, boolean initialEnter) {
            this.geofence = geofence;
            this.intent = intent;
            this.inside = initialEnter ? Boolean.FALSE : null;
        }
    }

    private final android.location.LocationListener listener = this::onLocation;

    GeofencingClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // Only the enter bit is read, so an initial exit trigger has no effect here. The library
        // reports a device that is already outside at add time with an exit.
        boolean initialEnter = (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.requestId, new Watched(geofence, intent, initialEnter));
        }
        if (!listening) {
            listening = true;
            for (String provider : FusedLocationProviderClient.PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 10000L, 0f, listener, Looper.getMainLooper());
                }
            }
        }
        Location last = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
        if (last != null) {
            onLocation(last);
        }
        return Tasks.forResult(null);
    }

    private void onLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        for (Watched watched : new ArrayList<>(geofences.values())) {
            Geofence geofence = watched.geofence;
            if (now > geofence.expiresAt) {
                geofences.remove(geofence.requestId);
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            boolean crossed = watched.inside != null && watched.inside != inside;
            watched.inside = inside;
            if (crossed && (geofence.transitionTypes & transition) != 0) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(geofence.requestId);
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids)
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    watched.intent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    Log.w("GeofencingClient", "geofence intent cancelled: " + e);
                    geofences.remove(geofence.requestId);
                }
            }
        }
    }
}
