/*
 * Tracks a view's on-screen visible rectangle across layout passes and reports each change to a
 * subclass. The constructor takes a first snapshot, registers for global layout callbacks, then
 * calls onCreate, even for a null view, which gets an empty rectangle. Each later layout pass
 * measures again, and only a changed rectangle reaches onRectUpdate before becoming the new
 * baseline.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class GlobalVisibleRectListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Rect mGlobalVisibleRect = new Rect();
    private View mView = null;

    public GlobalVisibleRectListener(View view) {
        mView = view;
        if(view != null) {
            view.getGlobalVisibleRect(mGlobalVisibleRect);
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        onCreate(view, mGlobalVisibleRect);
    }

    @Override
    public void onGlobalLayout() {
        if(mView != null) {
            Rect rect = new Rect();
            mView.getGlobalVisibleRect(rect);
            updateGlobalVisibleRect(rect);
        }
    }

    protected final void updateGlobalVisibleRect(Rect rect) {
        if(rect == null || rect.equals(mGlobalVisibleRect)) {
            return;
        }
        // Per-edge delta: moving from (0,100,200,300) to (0,80,200,280) gives (0,-20,0,-20).
        Rect rectDiff = new Rect(
                rect.left - mGlobalVisibleRect.left,
                rect.top - mGlobalVisibleRect.top,
                rect.right - mGlobalVisibleRect.right,
                rect.bottom - mGlobalVisibleRect.bottom
        );
        onRectUpdate(mView, rect, rectDiff);
        mGlobalVisibleRect.set(rect);
    }

    protected void onCreate(View view, Rect rect) {}
    protected abstract void onRectUpdate(View view, Rect newRect, Rect differenceRect);
}
