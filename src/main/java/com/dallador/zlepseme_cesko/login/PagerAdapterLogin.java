package com.dallador.zlepseme_cesko.login;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class PagerAdapterLogin extends FragmentPagerAdapter {
    /**
     * Array of fragments to display
     */
    private List<PageFragment.Factory> mDataArray = null;


    public PagerAdapterLogin(FragmentManager fm) {
        super(fm);
    }


    /**
     * Gets PageFragment at specific position
     *
     * @param position Position
     * @return PageFragment at specific position or null if not found
     */
    @Override
    public PageFragment getItem(int position) {
        // Out-of-range positions return null. This includes every position while no list has been
        // set.
        if(position < 0 || position >= getCount())
            return null;

        // The Factory's get() decides whether a new or an existing fragment is returned.
        return mDataArray.get(position).get();
    }

    @Override
    public int getCount() {
        // A null list means no data has been set yet, and it counts as zero pages.
        return mDataArray != null ? mDataArray.size() : 0;
    }

    /**
     * Set fragments that should be visible with this adapter.<br>
     * Note that previous list managed by this adapter will be cleared.
     *
     * @param dataArray Fragment array.
     */
    public void setDataArray(Collection<PageFragment.Factory> dataArray) {
        // Copies the collection, so later changes to the caller's collection do not change the
        // pages.
        mDataArray = new ArrayList<PageFragment.Factory>(dataArray);
        notifyDataSetChanged();
    }

    /**
     * Add fragment that should be visible with this adapter.
     *
     * @param data New fragment to add
     */
    public void addData(PageFragment.Factory data) {
        if(mDataArray == null)
            mDataArray = new ArrayList<PageFragment.Factory>();

        mDataArray.add(data);
        notifyDataSetChanged();
    }

    /**
     * Remove fragment at specific position.<br>
     * No action will be performed if position is invalid.
     *
     * @param position Index of fragment to delete
     */
    public void removeData(int position) {
        if(position < 0 || position >= getCount())
            return;

        // Later positions shift down by one. For example, removing position 1 from three pages
        // leaves positions 0 and 1.
        mDataArray.remove(position);
        notifyDataSetChanged();
    }
}
