/*
 * A background image that listens for its own set-image broadcast and shows a bundled picture when
 * the broadcast carries no file. Broadcasts that carry a file load through Glide with animation
 * and disk caching turned off.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.R;

public class CityBackgroundImageView extends BroadcastImageView {
    public static final String ACTION_SET_IMAGE = CityBackgroundImageView.class.getName()+".ACTION_SET_IMAGE";

    public CityBackgroundImageView(Context context) {
        super(context);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    public CityBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    public CityBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    public CityBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This constructor does not register the receiver, so the instance ignores broadcasts
        // until setReceiverActions is called.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateImage(String sFile, String sUrl) {
        // A null or empty path shows the bundled image and skips Glide entirely.
        if (sFile == null || sFile.isEmpty())
            setImageResource(R.mipmap.image_login_background);
        else
            super.updateImage(sFile, sUrl);
    }

    protected void loadOptions(BitmapTypeRequest<String> request) {
        // This replaces the base options instead of extending them, so the memory cache is not
        // skipped here.
        request.dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE);
    }
}
