/*
 * None of the three views is added as a child. The list measures and lays them out itself in
 * onMeasure and onLayout, and dispatchDraw paints them after the rows, so they appear on top.
 * configureHeaderView runs after layout and from the adapter's onScroll: it asks the adapter for
 * the current and next section and stores the header's y offset. IndexBarView drives showPreview
 * and hidePreview. Touches that begin inside the index bar are intercepted and forwarded to the
 * bar, shifted into its coordinates, until the finger lifts.
 */
package com.dallador.zlepseme_cesko.listviewfilter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.listviewfilter.PinnedHeaderAdapter;

/**
 * ListView for a PinnedHeaderAdapter. It draws three views of its own over the list: the header of
 * the current section pinned at the top (pushed up by the next header), an index bar of the
 * sections along the right edge, and a preview of the section picked on the index bar.
 */
public class PinnedHeaderListView extends ListView {

    private PinnedHeaderAdapter mAdapter = null;

    private View mHeaderView = null;
    private boolean mHeaderVisible = false;
    private int mHeaderY = 0;

    private IndexBarView mIndexBarView = null;
    private boolean mIndexBarVisible = true;
    private boolean mIndexBarTouched = false;

    private View mPreviewView = null;
    private boolean mPreviewVisible = false;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter leaves mAdapter null, so configureHeaderView does nothing and no
        // pinned header shows, while the bar and preview are still drawn.
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public void setPinnedHeaderView(View headerView) {
        mHeaderView = headerView;
        // The pinned header replaces the top fading edge.
        if (headerView != null) {
            // With no fading edge, rows passing under the pinned header are not faded.
            setFadingEdgeLength(0);
        }
        // A new layout pass lets onMeasure and onLayout size and place the new view.
        requestLayout();
    }

    public void setIndexBarView(IndexBarView indexBarView) {
        mIndexBarView = indexBarView;
        requestLayout();
    }

    public void setPreviewView(View previewView) {
        mPreviewView = previewView;
        requestLayout();
    }

    public void setIndexBarVisibility(boolean visible) {
        mIndexBarVisible = visible;
        // Visibility affects only drawing and touch hits, not bounds, so a redraw is enough.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (mHeaderView != null) {
            measureHeader(width);
        }
        if (mIndexBarView != null) {
            // AT_MOST lets the bar take its own default width, while EXACTLY makes it span the
            // list's full height.
            mIndexBarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (mPreviewView != null) {
            measurePreview();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mHeaderView != null) {
            // The header is always placed at the top-left; its vertical shift is applied only
            // while drawing, through mHeaderY.
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            // After layout the rows have their final positions, so the pinned header is rechecked
            // against them.
            configureHeaderView(getFirstVisiblePosition());
        }
        if (mIndexBarView != null) {
            int barWidth = mIndexBarView.getMeasuredWidth();
            // The bar sits along the right edge over the full height of the list.
            mIndexBarView.layout(getMeasuredWidth() - barWidth, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        if (mPreviewView != null) {
            layoutPreview();
        }
    }

    private void measureHeader(int width) {
        // An unspecified height lets the header take its natural height at the list's width.
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void measurePreview() {
        mPreviewView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    private void layoutPreview() {
        int w = mPreviewView.getMeasuredWidth();
        int h = mPreviewView.getMeasuredHeight();
        // Centres the preview; for example, a 1080 by 1920 list with a 300 by 300 preview gives
        // left 390 and top 810.
        int left = (getMeasuredWidth() - w) / 2;
        int top = (getMeasuredHeight() - h) / 2;
        mPreviewView.layout(left, top, left + w, top + h);
    }

    /**
     * Puts the header of the section shown at the top into the pinned header. When the next
     * section's header reaches the pinned header, it pushes it up.
     */
    public void configureHeaderView(int firstVisiblePosition) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }

        int sectionPosition = mAdapter.getCurrentSectionPosition(firstVisiblePosition);
        // Before the first header, or while the list shows no rows, the pinned header is hidden
        // rather than left with stale text.
        if (sectionPosition < 0 || getChildCount() == 0) {
            mHeaderVisible = false;
            invalidate();
            return;
        }

        mAdapter.configurePinnedHeader(mHeaderView, sectionPosition);
        // The header is not attached, so a changed text is measured and laid out here.
        measureHeader(getWidth() > 0 ? getWidth() : getMeasuredWidth());
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());

        int headerHeight = mHeaderView.getMeasuredHeight();
        int y = 0;
        int nextSection = mAdapter.getNextSectionPosition(sectionPosition);
        // The push-up happens only when the next header is the second visible row. With a 60 px
        // header and a first row ending at 40, y becomes -20, so the header's bottom meets the
        // next header's top.
        if (nextSection == firstVisiblePosition + 1) {
            View firstChild = getChildAt(0);
            // A first row ending at or below the header's height leaves y at 0, so the header
            // stays in place.
            if (firstChild != null && firstChild.getBottom() < headerHeight) {
                y = firstChild.getBottom() - headerHeight;
            }
        }

        mHeaderY = y;
        mHeaderVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // These draw after super.dispatchDraw, so they cover the rows. draw() paints in each
        // view's own coordinates, so the canvas is first moved to where the view belongs.
        if (mHeaderVisible && mHeaderView != null) {
            canvas.save();
            canvas.translate(0, mHeaderY);
            mHeaderView.draw(canvas);
            canvas.restore();
        }
        if (mIndexBarVisible && mIndexBarView != null) {
            canvas.save();
            canvas.translate(mIndexBarView.getLeft(), mIndexBarView.getTop());
            mIndexBarView.draw(canvas);
            canvas.restore();
        }
        if (mPreviewVisible && mPreviewView != null) {
            canvas.save();
            canvas.translate(mPreviewView.getLeft(), mPreviewView.getTop());
            mPreviewView.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isInIndexBar(float x, float y) {
        return mIndexBarVisible && mIndexBarView != null
                && x >= mIndexBarView.getLeft() && x <= mIndexBarView.getRight()
                && y >= mIndexBarView.getTop() && y <= mIndexBarView.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the down event inside the bar keeps rows from claiming the touch, so onTouchEvent
        // gets the whole gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isInIndexBar(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Whether the gesture belongs to the bar is decided once, at the down event; later
            // events follow wherever the finger moves.
            mIndexBarTouched = isInIndexBar(ev.getX(), ev.getY());
        }

        if (mIndexBarTouched) {
            MotionEvent barEvent = MotionEvent.obtain(ev);
            // The bar computes slots from y relative to its own top, so the copy is shifted by the
            // bar's position.
            barEvent.offsetLocation(-mIndexBarView.getLeft(), -mIndexBarView.getTop());
            mIndexBarView.onTouchEvent(barEvent);
            // Only the copy is recycled; the original event still belongs to the caller.
            barEvent.recycle();

            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIndexBarTouched = false;
            }
            // Consuming every bar event keeps the list from scrolling while the bar is in use.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Shows the preview with the given section title, while the index bar is touched.
     */
    public void showPreview(String text) {
        if (mPreviewView == null) {
            return;
        }
        // A preview that is not a TextView is shown without any change to its content.
        if (mPreviewView instanceof TextView) {
            ((TextView) mPreviewView).setText(text);
        }
        // New text can change the preview's size, and an unattached view gets no layout pass of
        // its own, so it is measured and placed here.
        measurePreview();
        layoutPreview();
        mPreviewVisible = true;
        invalidate();
    }

    public void hidePreview() {
        mPreviewVisible = false;
        invalidate();
    }
}
