/*
 * A sticky-header adapter that maps start positions to header items, where each header covers
 * every row from its key up to the next key. getHeaderView and getHeaderId both find a row's
 * section through getCurrentSectionItem, so rows share a header id exactly when they fall under
 * the same section item.
 */
package com.dallador.zlepseme_cesko.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HeaderAdapterList extends AdapterList implements StickyListHeadersAdapter {

    private Map<Integer, Item> mSectionMap = null;

    public HeaderAdapterList() {
        super();
    }

    public HeaderAdapterList(List<? extends Item> items) {
        super(items);
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public Item getCurrentSectionItem(int position) {

        if (mSectionMap == null) {
            return null;
        }

        Item item = null;
        int pos = 0;
        // HashMap order is arbitrary, so the loop keeps the entry with the largest key not above
        // position. With keys 0 and 5, position 7 gets the item at 5, position 3 gets the item at
        // 0, and a position with no key at or below it gets null; negative keys never match
        // because pos starts at 0.
        for (Map.Entry<Integer, Item> entry : mSectionMap.entrySet()) {
            if (pos <= entry.getKey() && entry.getKey() <= position) {
                item = entry.getValue();
                pos = entry.getKey();
            }
        }

        return item;
    }

    public Map<Integer, Item> getSectionMap() {

        if (mSectionMap == null) {
            return null;
        }

        return new HashMap<>(mSectionMap);
    }

    public void setSectionMap(Map<Integer, Item> map) {

        if (mSectionMap == null) {
            mSectionMap = new HashMap<>();
        } else {
            mSectionMap.clear();
        }

        if (map != null) {
            for (Map.Entry<Integer, Item> entry : map.entrySet()) {
                // Null items are skipped, and a null map leaves the sections cleared.
                if (entry.getValue() != null) {
                    mSectionMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void addSection(int pos, Item item) {

        if (item == null) {
            return;
        }

        if (pos < 0) {
            return;
        }

        if (mSectionMap == null) {
            mSectionMap = new HashMap<>();
        }

        mSectionMap.put(pos, item);
    }

    public int getSectionCount() {

        if (mSectionMap == null) {
            return 0;
        }

        return mSectionMap.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        Item item = getCurrentSectionItem(position);
        if (item == null) {
            // Rows before the first section get an empty Space as their header.
            return new Space(parent.getContext());
        }

        return item.getView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {

        Item item = getCurrentSectionItem(position);
        if (item == null) {
            // 0 means no section; otherwise the item's hashCode identifies the section.
            return 0;
        }

        return item.hashCode();
    }
}
