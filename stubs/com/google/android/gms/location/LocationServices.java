// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    /** The API a GoogleApiClient is built with to reach the locations. */
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // Both removals do nothing in this stub, unlike the library, which stops the updates
        // registered for the listener or intent.
        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        }
    };

    private static GeofencingClient geofencingClient;

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** One client per process, as the geofences it watches belong to the app. */
    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        if (geofencingClient == null) {
            geofencingClient = new GeofencingClient(context.getApplicationContext());
        }
        return geofencingClient;
    }
}
