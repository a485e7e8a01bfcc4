/*
 * Overrides measuring only. With a positive ratio and a bounded width, the height follows from the
 * width; otherwise AppCompatImageView measures as usual. setFixedRatio asks for a new layout only
 * when the value changes.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that can be locked to an aspect ratio (width / height): it takes the width its parent
 * gives and sets its height from the ratio. A 1200x800 image gives 1.5, so a 300 px wide view is
 * 200 px high. A ratio of 0 or less measures as a plain ImageView.
 */
public class OrientedImageView extends AppCompatImageView {

    private float mFixedRatio = 0;

    public OrientedImageView(Context context) {
        super(context);
    }

    public OrientedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFixedRatio(float ratio) {
        if (ratio != mFixedRatio) {
            mFixedRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width carries no usable size, so the ratio is not applied. The height
        // spec is ignored, so a parent's height limit does not cap the result.
        if (mFixedRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Rounded to the nearest pixel: a width of 301 at ratio 1.5 gives 200.67, so 201.
            int height = Math.round(width / mFixedRatio);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
