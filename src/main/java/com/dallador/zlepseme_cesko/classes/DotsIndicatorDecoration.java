/*
 * Draws a centred row of page dots over a RecyclerView and highlights the dot for the first
 * completely visible item. getItemOffsets reserves indicatorHeight pixels below each item, and
 * onDrawOver paints the dots in the middle of that strip, with the inactive row first and the
 * active dot on top. The dot count is the adapter size minus fixItemCount.
 */
package com.dallador.zlepseme_cesko.classes;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DotsIndicatorDecoration extends RecyclerView.ItemDecoration {
    private final int radius;
    private final Paint inactivePaint = new Paint();
    private final Paint activePaint = new Paint();
    private final int indicatorItemPadding;
    private final int indicatorHeight;
    /**
     * Subtracted from a non-empty adapter count: 5 items with a fix of 1 draw 4 dots, and an empty
     * adapter draws none.
     */
    private final int itemCountFix;

    public DotsIndicatorDecoration(int radius, int padding, int height, int fixItemCount, int colorInactive, int colorActive) {
        // One density-independent pixel in screen pixels, taken from the system display metrics
        // rather than from a context.
        float strokeWidth = Resources.getSystem().getDisplayMetrics().density * 1;

        this.radius = radius;
        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setStrokeWidth(strokeWidth);
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setAntiAlias(true);
        inactivePaint.setColor(colorInactive);

        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(strokeWidth);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setAntiAlias(true);
        activePaint.setColor(colorActive);

        indicatorItemPadding = padding;
        indicatorHeight = height;
        itemCountFix = fixItemCount;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }

        int itemCount = adapter.getItemCount();
        if (itemCount > 0) {
            // If fixItemCount exceeds the item count, the result is negative and the draw loop
            // paints no dots.
            itemCount = itemCount - itemCountFix;
        }

        // center horizontally, calculate width and subtract half from center
        float totalLength = radius * 2 * itemCount;
        // Math.max keeps the gap total at zero for one dot or none. For example, radius 4, padding
        // 8 and 4 dots give 32 + 24 = 56 px, so on a 360 px wide list the row starts at x = 152.
        float paddingBetweenItems = Math.max(0, itemCount - 1) * indicatorItemPadding;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - indicatorHeight / 2F;

        drawInactiveDots(c, indicatorStartX, indicatorPosY, itemCount);

        int activePosition;
        // The active dot follows the first fully visible item; with any other layout manager, only
        // the inactive dots are drawn.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            activePosition = ((LinearLayoutManager) parent.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        } else if (parent.getLayoutManager() instanceof GridLayoutManager) {
            activePosition = ((GridLayoutManager) parent.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        } else {
            return;
        }

        // NO_POSITION occurs when no item is fully visible, such as partway through a swipe, so no
        // dot is highlighted then.
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // skip drawing while the active page has no view laid out
        final View activeChild = parent.getLayoutManager().findViewByPosition(activePosition);
        if (activeChild == null) {
            return;
        }

        // The adapter position is used directly as the dot index, without subtracting
        // itemCountFix.
        drawActiveDot(c, indicatorStartX, indicatorPosY, activePosition);
    }

    private void drawInactiveDots(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        // width of item indicator including padding
        final float itemWidth = radius * 2 + indicatorItemPadding;

        // The first centre sits one radius inside the row start, and each later centre moves by
        // one diameter plus the padding. In the example this gives 156, 172, 188 and 204.
        float start = indicatorStartX + radius;
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(start, indicatorPosY, radius, inactivePaint);
            start += itemWidth;
        }
    }

    private void drawActiveDot(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition) {
        // Uses the same spacing as drawInactiveDots. In the example, position 2 lands at 152 + 4 +
        // 16 × 2 = 188, on top of the third inactive dot.
        float highlightStart = indicatorStartX + radius + ((radius * 2) + indicatorItemPadding) * highlightPosition;
        c.drawCircle(highlightStart, indicatorPosY, radius, activePaint);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Every child gets this bottom inset, which leaves room below the items for onDrawOver to
        // paint into.
        outRect.bottom = indicatorHeight;
    }
}
