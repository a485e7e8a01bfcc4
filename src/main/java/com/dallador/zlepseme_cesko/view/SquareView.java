/*
 * A plain View that is forced square after normal measuring, choosing the side from its layout
 * params.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SquareView extends View {

    public SquareView(Context context) {
        super(context);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params the normal measurement is kept.
        if (params != null) {
            // When either dimension is MATCH_PARENT the smaller side is used, so 300 by 200
            // becomes 200 by 200. Otherwise the larger side is used, so 48 by 32 becomes 48 by 48.
            boolean match = params.width == ViewGroup.LayoutParams.MATCH_PARENT || params.height == ViewGroup.LayoutParams.MATCH_PARENT;
            int size = match ? Math.min(getMeasuredWidth(), getMeasuredHeight()) : Math.max(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }
    }
}
