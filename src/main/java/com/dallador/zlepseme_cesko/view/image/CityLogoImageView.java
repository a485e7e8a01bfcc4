/*
 * A rounded city logo that registers for its own set-image broadcast in each constructor and loads
 * through the base class.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.BitmapTypeRequest;

public class CityLogoImageView extends BroadcastRoundedImageView {
    public static final String ACTION_SET_IMAGE = CityLogoImageView.class.getName()+".ACTION_SET_IMAGE";

    public CityLogoImageView(Context context) {
        super(context);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    public CityLogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    public CityLogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setReceiverActions(ACTION_SET_IMAGE);
    }

    protected void loadOptions(BitmapTypeRequest<String> request) {
        // The base class's cache bypass is kept and only dontAnimate is added, so a new logo
        // appears without a transition.
        super.loadOptions(request);
        request.dontAnimate();
    }
}
