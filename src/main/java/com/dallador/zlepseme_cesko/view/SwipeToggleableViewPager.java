/*
 * Gates ViewPager's touch handling behind a flag. While the flag is off, the pager neither
 * intercepts nor handles touches, so child views receive them and only code can change the page.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging by swipe can be switched off; pages then change only through
 * setCurrentItem.
 */
public class SwipeToggleableViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public SwipeToggleableViewPager(Context context) {
        super(context);
    }

    public SwipeToggleableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits: when off, super is never called, so ViewPager sees no touch events and
        // cannot start a drag.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
