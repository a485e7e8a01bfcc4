// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker's image; null stands for the default pin. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Public in this stub; the real descriptor has no such getter.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
