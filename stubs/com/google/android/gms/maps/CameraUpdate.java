// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, worked out from where it is and the map's size in dp. */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, float widthDp, float heightDp);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
