/*
 * Both setters store a value and rebuild the whole background, so the order of calls doesn't
 * matter and each call replaces the drawable. Until setBaseColor runs, the colour is 0, which is
 * fully transparent.
 */
package com.dallador.zlepseme_cesko.view.progressHUD;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

/**
 * Box of the progress HUD: a LinearLayout on a rounded rectangle of one colour.
 */
public class ProgressContentLayout extends LinearLayout {

    private int mBaseColor = 0;
    private float mCornerRadius = 0;

    public ProgressContentLayout(Context context) {
        super(context);
    }

    public ProgressContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBaseColor(int color) {
        mBaseColor = color;
        updateBackground();
    }

    /**
     * Radius of the corners in dp.
     */
    public void setCornerRadius(float radius) {
        // Stored in pixels, which is what GradientDrawable expects: 8 dp at density 2.0 gives 16
        // px.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
        updateBackground();
    }

    private void updateBackground() {
        // A fresh drawable is built each time, so no earlier background is changed in place.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBaseColor);
        drawable.setCornerRadius(mCornerRadius);
        setBackground(drawable);
    }
}
