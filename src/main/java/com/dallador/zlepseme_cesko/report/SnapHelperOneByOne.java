/*
 * Chooses where a fling snaps, from the items currently visible and the horizontal velocity, and
 * reports the chosen position to an optional listener before returning it.
 */
package com.dallador.zlepseme_cesko.report;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

class SnapHelperOneByOne extends LinearSnapHelper {

    public SnapHelperOneByOneListener mListener;

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // This check needs only ScrollVectorProvider, but the cast below also needs a
        // LinearLayoutManager.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);

        if( currentView == null ){
            return RecyclerView.NO_POSITION;
        }

        final LinearLayoutManager myLayoutManager = (LinearLayoutManager) layoutManager;
        final int firstVisibleChild = myLayoutManager.findFirstVisibleItemPosition();
        final int lastVisibleItemPosition = myLayoutManager.findLastVisibleItemPosition();
        final int currentPosition = layoutManager.getPosition(currentView);

        // Velocity above 400 picks the last visible item, exactly 400 picks the current snap view,
        // and anything lower, including every leftward fling, picks the first visible item. With
        // items 4–6 visible, 1200 gives 6 and −900 gives 4.
        int targetPos = firstVisibleChild;
        if ( velocityX > 400 ){
            targetPos = lastVisibleItemPosition;
        }else if ( velocityX >= 400){
            targetPos = currentPosition;
        }

        // The first or last visible position is NO_POSITION when nothing is laid out; the listener
        // is then not called.
        if(targetPos == RecyclerView.NO_POSITION){
            return RecyclerView.NO_POSITION;
        }
        if(mListener != null) {
            mListener.onFindTargetSnapPosition(targetPos);
        }
        return targetPos;
    }
    public interface SnapHelperOneByOneListener {
        void onFindTargetSnapPosition(int position);
    }
}
