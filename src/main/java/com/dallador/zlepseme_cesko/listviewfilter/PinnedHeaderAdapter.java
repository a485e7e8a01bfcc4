/*
 * The adapter serves two row types, sections and items, inflated from two layouts and told apart
 * by isSection; both show their text in row_title. PinnedHeaderListView's configureHeaderView,
 * which onScroll triggers with the first visible position, calls getCurrentSectionPosition,
 * getNextSectionPosition and configurePinnedHeader. Both lookups walk mListSectionPos from the
 * start and stop early, so they give correct answers only while the positions are in ascending
 * order.
 */
package com.dallador.zlepseme_cesko.listviewfilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.listviewfilter.ui.PinnedHeaderListView;

import java.util.ArrayList;

/**
 * Adapter of a sectioned text list. mListItems holds section headers and items together;
 * mListSectionPos holds the positions of the header rows, in ascending order. As scroll listener of
 * a PinnedHeaderListView it keeps the pinned header on the current section.
 */
public class PinnedHeaderAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * ListView uses these values as indexes into its recycler, so they must stay below
     * getViewTypeCount, which is 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    protected final LayoutInflater mInflater;
    protected ArrayList<String> mListItems;
    protected ArrayList<Integer> mListSectionPos;

    public PinnedHeaderAdapter(Context context, ArrayList<String> listItems, ArrayList<Integer> listSectionPos) {
        mInflater = LayoutInflater.from(context);
        // Null lists become empty ones; given lists are kept by reference, so the caller's later
        // changes show once the list is told the data changed.
        mListItems = listItems != null ? listItems : new ArrayList<String>();
        mListSectionPos = listSectionPos != null ? listSectionPos : new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so a row's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    /**
     * Header rows cannot be clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    public boolean isSection(int position) {
        // contains scans the whole list, so each check costs one comparison per section.
        return mListSectionPos.contains(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // ListView hands back only a view of the same type, so a section layout is never refilled
        // as an item row.
        if (view == null) {
            view = mInflater.inflate(isSection(position) ? R.layout.list_view_filter_section_row_view : R.layout.list_view_filter_row_view, parent, false);
        }

        TextView title = view.findViewById(R.id.row_title);
        if (title != null) {
            title.setText(mListItems.get(position));
        }
        return view;
    }

    /**
     * Position of the header of the section holding the given position, or -1 before the first
     * header.
     */
    public int getCurrentSectionPosition(int position) {
        // With sections at [0, 5, 9], position 7 first takes 0, then 5, and stops at 9, giving 5;
        // position 9 gives 9. With sections at [3], position 1 gives -1.
        int sectionPosition = -1;
        for (Integer i : mListSectionPos) {
            if (i > position) {
                break;
            }
            sectionPosition = i;
        }
        return sectionPosition;
    }

    /**
     * Position of the first header after the given section header, or -1 for the last section.
     */
    public int getNextSectionPosition(int currentSectionPosition) {
        // With sections at [0, 5, 9], current 5 gives 9 and current 9 gives -1.
        for (Integer i : mListSectionPos) {
            if (i > currentSectionPosition) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the title of the section header at sectionPosition in the pinned header view.
     */
    public void configurePinnedHeader(View header, int sectionPosition) {
        TextView title = header.findViewById(R.id.row_title);
        // The pinned header may itself be the text view rather than contain one.
        if (title == null && header instanceof TextView) {
            title = (TextView) header;
        }
        // An out-of-range position leaves the header's previous text.
        if (title != null && sectionPosition >= 0 && sectionPosition < mListItems.size()) {
            title.setText(mListItems.get(sectionPosition));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This does something only when the adapter is set as the list's scroll listener and the
        // list is a PinnedHeaderListView.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }
}
