// Stand-in for play-services-location, written for this project: the members the app calls,
// handed on to Android's LocationManager (the fused provider needs Google Play services on a device).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
