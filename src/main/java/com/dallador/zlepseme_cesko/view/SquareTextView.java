/*
 * A TextView that measures normally and then stretches its shorter side to match the longer one,
 * so it is always square; for example, a measured 120 by 40 becomes 120 by 120.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        // The larger side is set even if it exceeds what the parent's spec allowed.
        setMeasuredDimension(size, size);
    }
}
