/*
 * An expandable list that measures itself at the full height of its content rather than as a
 * scrolling window: it measures against an at-most bound too large to limit it, then copies the
 * measured height into its own layout params.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class NoScrollExListView extends ExpandableListView {

    public NoScrollExListView(Context context) {
        super(context);
    }

    public NoScrollExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollExListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the size within the bits MeasureSpec reserves for size; the
        // full MAX_VALUE would spill into the mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the height back makes the next layout pass give the list its whole content
        // height.
        params.height = getMeasuredHeight();
    }

}
