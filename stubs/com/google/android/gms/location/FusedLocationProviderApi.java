// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The older location API on a GoogleApiClient. The app only removes requests through it; it
 * registers none there, so there is nothing to remove.
 */
public interface FusedLocationProviderApi {
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
