// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Unlike the real factory, this one needs no initialization first.
        return new BitmapDescriptor(image);
    }
}
