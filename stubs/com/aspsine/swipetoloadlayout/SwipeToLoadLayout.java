// Stand-in for com.aspsine.swipetoloadlayout (SwipeToLoadLayout), written for this project,
// with only the members the app calls. It hands the pull-to-refresh work on to AndroidX
// SwipeRefreshLayout; its scrolling target is its child view (id swipe_target in the app).
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Unlike the library's class, which extends ViewGroup and lays out its own header and footer
 * views, this stub extends SwipeRefreshLayout.
 */
public class SwipeToLoadLayout extends SwipeRefreshLayout {

    private int refreshCompleteDelayDuration = 0;

    private final Runnable completeRefresh = new Runnable() {
        @Override
        public void run() {
            SwipeToLoadLayout.super.setRefreshing(false);
        }
    };

    public SwipeToLoadLayout(Context context) {
        super(context);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final com.aspsine.swipetoloadlayout.OnRefreshListener listener) {
        // (qualified: the bare name would be the inherited SwipeRefreshLayout.OnRefreshListener)
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    /** How long (ms) the refresh indicator stays after setRefreshing(false). */
    public void setRefreshCompleteDelayDuration(int duration) {
        this.refreshCompleteDelayDuration = duration;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        removeCallbacks(completeRefresh);
        if (!refreshing && refreshCompleteDelayDuration > 0) {
            postDelayed(completeRefresh, refreshCompleteDelayDuration);
        } else {
            super.setRefreshing(refreshing);
        }
    }
}
