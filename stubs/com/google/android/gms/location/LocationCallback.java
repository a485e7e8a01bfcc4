// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
