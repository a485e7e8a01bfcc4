// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, w, h) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target, GoogleMap.clampZoom(zoom)));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, GoogleMap.clampZoom(current.zoom + 1)));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, GoogleMap.clampZoom(zoom)));
    }

    /** Centres the bounds, at the largest zoom at which they fit a width x height area less padding (px). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, w, h) -> {
            float density = GoogleMap.density();
            return GoogleMap.fit(bounds, (width - 2 * padding) / density, (height - 2 * padding) / density);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // If the map is not yet laid out, this still gives a camera, zoomed out to the minimum of
        // 2. The library throws when the map's size is zero.
        return new CameraUpdate((current, w, h) -> {
            float pad = padding / GoogleMap.density();
            return GoogleMap.fit(bounds, w - 2 * pad, h - 2 * pad);
        });
    }
}
