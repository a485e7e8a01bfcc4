// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Locations from the GPS and network providers of LocationManager: the newest known one, and
 * updates until the request's count or expiry is reached or they are removed.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any provider knows; null when there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final long end = request.expirationDuration == Long.MAX_VALUE ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + request.expirationDuration;
        android.location.LocationListener listener = new android.location.LocationListener() {
            int count;

            @Override
            public void onLocationChanged(Location location) {
                // The end is checked only when a fix arrives, so the listener stays registered
                // past expiry until the next fix, which is then dropped. The library stops the
                // request once the expiry passes.
                if (SystemClock.elapsedRealtime() > end || listeners.get(callback) != this) {
                    removeLocationUpdates(callback);
                    return;
                }
                if (++count >= request.numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                // Each provider is asked at the plain interval whatever the request's priority,
                // whereas the library chooses its sources by priority.
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper != null ? looper : Looper.getMainLooper());
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
