/*
 * Adds a look-ahead trigger to AdapterList: when a requested row is near the end, it reports how
 * many more items would be needed to the onMoreNeeded hook and an optional AddListener. The class
 * adds nothing itself, since onMoreNeeded is empty and getLoadingCount returns 0 unless a subclass
 * overrides them.
 */
package com.dallador.zlepseme_cesko.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ExtendableAdapterList extends AdapterList {

    public static interface AddListener {
        public void onAdd(ExtendableAdapterList adapter, int currCount, int addCount);
    }

    private int mMinEndCount = 0;
    private AddListener mAddListener = null;

    public ExtendableAdapterList() {
        super();
    }

    public ExtendableAdapterList(List<AdapterList.Item> items) {
        super(items);
    }

    public ExtendableAdapterList(int minEndCount) {
        this.mMinEndCount = minEndCount;
    }

    public ExtendableAdapterList(List<AdapterList.Item> items, int minEndCount) {
        super(items);
        this.mMinEndCount = minEndCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row minEndCount places past the requested one must exist. With minEndCount 5, 20
        // items and nothing loading, position 16 gives index 21 and addCount 21 + 1 - 20 = 2,
        // while position 14 gives 0 and no call. The check repeats on every getView until items
        // arrive.
        int index = getMinEndCount() + position;

        int currCount = getTotalCount();
        int addCount = index + 1 - currCount;
        if (addCount > 0) {
            onMoreNeeded(currCount, addCount);
            if (mAddListener != null) {
                mAddListener.onAdd(this, currCount, addCount);
            }
        }

        return super.getView(position, convertView, parent);
    }

    protected void onMoreNeeded(int currentCount, int addCount) {

    }

    protected int getTotalCount() {

        return getCount() + getLoadingCount();
    }

    /**
     * A subclass can count pending items here, so that getTotalCount includes them and they are
     * not requested again.
     */
    public int getLoadingCount() {
        return 0;
    }

    public AddListener getAddListener() {
        return mAddListener;
    }

    public int getMinEndCount() {
        return mMinEndCount;
    }

    public void setAddListener(AddListener listener) {
        mAddListener = listener;
    }

    public void setMinEndCount(int count) {
        mMinEndCount = count;
    }
}
