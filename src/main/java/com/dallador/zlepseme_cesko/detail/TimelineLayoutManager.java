/*
 * A LinearLayoutManager that passes its constructor arguments straight through and differs only in
 * turning off predictive item animations.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class TimelineLayoutManager extends LinearLayoutManager {

    public TimelineLayoutManager(Context context) {
        super(context);
    }

    public TimelineLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public TimelineLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass used for predictive add and
     * remove animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
