/*
 * Broadcast receiver bound at construction to one ImageView, which it keeps in a field for as long
 * as the receiver instance lives.
 */
package com.dallador.zlepseme_cesko.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

public class ImageCityBackgroundReceiver extends BroadcastReceiver {

    private ImageView mImageView;

    public ImageCityBackgroundReceiver(ImageView imageView) {
        this.mImageView = imageView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
