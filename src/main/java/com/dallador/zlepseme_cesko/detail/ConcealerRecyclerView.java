/*
 * The header is not a child of the list. setHeaderView only records it, listens to its layout and
 * turns its height plus the offset into the list's top padding. The scroll listener from init
 * moves the header by each scroll delta, clamped between fully shown and fully hidden. When
 * scrolling stops with auto-hide on, the listener snaps the header through moveHeader.
 * mHeaderHeight is the shared state: updateHeaderSpace refreshes it whenever the header's height
 * changes, and both the clamp and the snap depend on it.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a floating header view lying over its top. The list starts below the header;
 * scrolling down slides the header up out of sight and scrolling up brings it back. With auto-hide
 * the header snaps fully in or out when scrolling stops.
 */
public class ConcealerRecyclerView extends RecyclerView {

    private View mHeaderView = null;
    private int mHeaderOffset = 0;
    private int mHeaderHeight = 0;
    private boolean mHeaderAutoHide = false;
    private int mHeaderPercentageToHide = 50;
    private boolean mHeaderConcealable = true;
    private boolean mHeaderAnimated = true;

    /**
     * Only a change of height re-runs updateHeaderSpace, since the padding depends on nothing else
     * in the header's bounds.
     */
    private final View.OnLayoutChangeListener mHeaderLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (bottom - top != oldBottom - oldTop) {
                updateHeaderSpace();
            }
        }
    };

    public ConcealerRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public ConcealerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConcealerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (mHeaderView == null || !mHeaderConcealable) {
                    return;
                }

                // At the top of the list the header is always fully shown.
                if (!canScrollVertically(-1)) {
                    // Cancelling first stops a running snap animation from overriding the reset to
                    // zero.
                    mHeaderView.animate().cancel();
                    mHeaderView.setTranslationY(0);
                    return;
                }

                // dy is positive when the content moves up, so the header rises by the same
                // pixels. For a 120 px header at -100, dy 40 gives -140, clamped to -120; dy -30
                // from -120 gives -90.
                float translation = mHeaderView.getTranslationY() - dy;
                translation = Math.max(-mHeaderHeight, Math.min(0, translation));
                // A running snap animation is cancelled so it does not fight the position set
                // directly here.
                mHeaderView.animate().cancel();
                mHeaderView.setTranslationY(translation);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The height check also keeps the percentage below from dividing by zero before
                // the header is laid out.
                if (newState != SCROLL_STATE_IDLE || mHeaderView == null || !mHeaderConcealable || !mHeaderAutoHide || mHeaderHeight <= 0) {
                    return;
                }

                // A header hidden by at least the given percentage hides fully, otherwise it comes
                // back. It only hides once the list has scrolled past its height.
                float hiddenPercentage = -mHeaderView.getTranslationY() * 100f / mHeaderHeight;
                // For example, a 100 px header hidden by 60 px has hiddenPercentage 60, which
                // reaches the default 50, so it hides only if the scroll offset exceeds 100;
                // otherwise it slides back to 0.
                boolean hide = hiddenPercentage >= mHeaderPercentageToHide && computeVerticalScrollOffset() > mHeaderHeight;
                moveHeader(hide ? -mHeaderHeight : 0);
            }
        });
    }

    /**
     * Sets the header lying over the list. offset is extra space in pixels between the header and
     * the first item.
     */
    public void setHeaderView(View header, int offset) {
        // The listener comes off the old header so that header's later layout changes no longer
        // reset this list's padding.
        if (mHeaderView != null) {
            mHeaderView.removeOnLayoutChangeListener(mHeaderLayoutListener);
        }

        mHeaderView = header;
        mHeaderOffset = offset;

        if (header != null) {
            header.addOnLayoutChangeListener(mHeaderLayoutListener);
            // A header that was hidden under a previous list starts fully shown.
            header.setTranslationY(0);
        }
        // Before the header's first layout getHeight returns 0, so the padding is only the offset;
        // the layout listener corrects it once the header has a height.
        updateHeaderSpace();
    }

    public void setHeaderAutoHide(boolean autoHide) {
        mHeaderAutoHide = autoHide;
    }

    /**
     * Share of the header, 0 to 100, that must be hidden when scrolling stops for auto-hide to hide
     * the rest.
     */
    public void setHeaderPercentageToHide(int percentage) {
        // Out-of-range values are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        mHeaderPercentageToHide = Math.max(0, Math.min(100, percentage));
    }

    /**
     * A header that is not concealable stays shown and is brought back at once. animated selects
     * whether the header slides or jumps when it snaps.
     */
    public void setHeaderConcealable(boolean concealable, boolean animated) {
        mHeaderConcealable = concealable;
        mHeaderAnimated = animated;

        // onScrolled and the idle snap both return early while not concealable, so the header
        // stays where this call puts it.
        if (!concealable && mHeaderView != null) {
            moveHeader(0);
        }
    }

    /**
     * The caller must have a header set; both callers check it. The slide takes 200 ms.
     */
    private void moveHeader(float translation) {
        if (mHeaderAnimated) {
            mHeaderView.animate().translationY(translation).setDuration(200).start();
        } else {
            mHeaderView.setTranslationY(translation);
        }
    }

    /**
     * The top padding keeps the first item below the header; content scrolls under it.
     */
    private void updateHeaderSpace() {
        mHeaderHeight = mHeaderView != null ? mHeaderView.getHeight() : 0;
        // Turning padding clipping off lets items draw inside the padding, under the header, as
        // they scroll up.
        setClipToPadding(false);
        // Left, right and bottom padding are kept; without a header the top padding becomes 0,
        // dropping any top padding the layout gave.
        setPadding(getPaddingLeft(), mHeaderView != null ? mHeaderHeight + mHeaderOffset : 0, getPaddingRight(), getPaddingBottom());
    }
}
