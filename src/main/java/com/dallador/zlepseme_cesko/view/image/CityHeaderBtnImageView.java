/*
 * A rounded header-button image that starts listening only when register is called with a depth.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.Context;
import android.util.AttributeSet;

public class CityHeaderBtnImageView extends BroadcastRoundedImageView {
    public static final String ACTION_SET_IMAGE = CityHeaderBtnImageView.class.getName()+".ACTION_SET_IMAGE";

    public CityHeaderBtnImageView(Context context) {
        super(context);
    }

    public CityHeaderBtnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityHeaderBtnImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void register(int iDepth) {
        // Each call replaces any earlier registration, so the view listens to one depth at a time.
        setReceiverActions(getActionSetImage(iDepth));
    }

    public static String getActionSetImage(int iDepth) {
        // A depth of -1 selects the plain action, and any other depth is appended; for example, 2
        // gives ACTION_SET_IMAGE + "_2", so each depth has its own broadcast.
        return iDepth == -1 ? ACTION_SET_IMAGE : ACTION_SET_IMAGE + "_" + iDepth;
    }
}
