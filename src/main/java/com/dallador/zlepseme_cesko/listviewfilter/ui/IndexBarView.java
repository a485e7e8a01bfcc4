/*
 * setData supplies the data. The bar draws one title per section header, splitting its padded
 * height into equal slots; a touch's y maps back to a slot by the same division. The bar is not
 * attached as a child: PinnedHeaderListView measures, lays out and draws it, and forwards touches
 * shifted into the bar's coordinates. While a finger is down, each move calls setSelection and
 * showPreview on the list; lifting or cancelling hides the preview.
 */
package com.dallador.zlepseme_cesko.listviewfilter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Vertical bar of section titles drawn by a PinnedHeaderListView along its right edge. Touching or
 * dragging over a title scrolls the list to that section and shows the section in the list's
 * preview.
 */
public class IndexBarView extends View {

    private PinnedHeaderListView mListView = null;
    private ArrayList<String> mListItems = new ArrayList<>();
    private ArrayList<Integer> mListSectionPos = new ArrayList<>();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The slot height is recomputed in both onDraw and selectSection, because the bar's height may
     * change between draws. mIndexing is true from a down event until an up or cancel.
     */
    private float mSectionHeight = 0;
    private boolean mIndexing = false;

    public IndexBarView(Context context) {
        super(context);
        init();
    }

    public IndexBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 12sp is converted to pixels with the display's scaled density.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /**
     * listItems holds headers and items together; listSectionPos the positions of the headers.
     */
    public void setData(PinnedHeaderListView listView, ArrayList<String> listItems, ArrayList<Integer> listSectionPos) {
        mListView = listView;
        mListItems = listItems != null ? listItems : new ArrayList<String>();
        mListSectionPos = listSectionPos != null ? listSectionPos : new ArrayList<Integer>();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default width is 24dp plus horizontal padding; resolveSize lets an exact spec
        // override it. The list passes its own height as an exact height.
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics())
                + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = mListSectionPos.size();
        if (count == 0) {
            return;
        }

        // For example, 480 px of inner height and 24 sections give 20 px slots.
        mSectionHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
        // Titles shrink when the sections do not fit at the normal size.
        float normalSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The size is capped at 80 % of a slot: with 20 px slots and a scaled density of 3, 12sp
        // is 36 px, so titles are drawn at 16 px.
        mPaint.setTextSize(Math.min(normalSize, mSectionHeight * 0.8f));

        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < count; i++) {
            String title = sectionTitle(i);
            float centerY = getPaddingTop() + mSectionHeight * i + mSectionHeight / 2f;
            // Ascent is negative and descent positive, so subtracting their half-sum puts the
            // middle of the glyph box on centerY.
            float baseline = centerY - (mPaint.descent() + mPaint.ascent()) / 2f;
            canvas.drawText(title, x, baseline, mPaint);
        }
    }

    private String sectionTitle(int sectionIndex) {
        int position = mListSectionPos.get(sectionIndex);
        // A section position outside the item list draws an empty title instead of throwing.
        return position >= 0 && position < mListItems.size() ? mListItems.get(position) : "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIndexing = true;
                selectSection(event.getY());
                // Returning true on down claims the gesture, so the move and up events reach this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing) {
                    selectSection(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIndexing = false;
                if (mListView != null) {
                    mListView.hidePreview();
                }
                return true;
        }
        // Other actions, such as a second pointer, fall through to View's default handling.
        return super.onTouchEvent(event);
    }

    private void selectSection(float y) {
        int count = mListSectionPos.size();
        if (count == 0 || mListView == null) {
            return;
        }

        mSectionHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
        if (mSectionHeight <= 0) {
            return;
        }

        // With 20 px slots and top padding 10, y 75 gives 65 / 20 = 3.25, so section 3. A touch
        // above or below the bar gives an index outside the range, which the clamp moves to the
        // first or last section.
        int index = (int) ((y - getPaddingTop()) / mSectionHeight);
        index = Math.max(0, Math.min(count - 1, index));

        // setSelection jumps the list to the header row of the chosen section.
        mListView.setSelection(mListSectionPos.get(index));
        mListView.showPreview(sectionTitle(index));
    }
}
