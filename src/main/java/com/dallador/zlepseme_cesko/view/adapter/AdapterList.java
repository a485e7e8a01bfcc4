/*
 * A BaseAdapter over a list of Item objects, each of which builds its own row view, so the adapter
 * only forwards getView by position. ItemBase caches the view it created and tags it with itself
 * under itemTagKey; that tag is how it later tells whether a recycled view is still its own. Each
 * mutating method changes the internal list and then calls notifyDataSetChanged, and a null list
 * counts as zero items.
 */
package com.dallador.zlepseme_cesko.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dallador.zlepseme_cesko.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AdapterList extends BaseAdapter {

    public static interface Item {
        public View getView(int pos, View convertView, ViewGroup parent);
    }

    public static abstract class ItemBase<T extends View> implements Item {
        private T mView = null;
        /**
         * This is true only while getView(pos, ...) runs, so a view that is not yet attached to a
         * parent is kept by getView() during the create and update callbacks.
         */
        private boolean mViewUpdating = false;

        public abstract T createView(int pos, View convertView, ViewGroup parent);

        protected void onCreateView(int pos, T view, ViewGroup parent) {

        }

        protected void onUpdateView(int pos, T view, ViewGroup parent) {

        }

        protected final ItemBase<? extends View> getItem(View view) {
            if (view == null) {
                return null;
            }

            Object o = view.getTag(KEY_TAG);
            return ((o != null) && (o instanceof ItemBase) ? (ItemBase<? extends View>) o : null);
        }

        public T getView() {

            // The cache is dropped when the cached view's tag no longer points at this item, as
            // happens after recycling for another row, or when the view is detached outside an
            // update. A null mView gives a null tag lookup, so it is dropped without being
            // dereferenced.
            if (!equals(getItem(mView)) || mView.getParent() == null && !mViewUpdating) {
                mView = null;
            }

            return mView;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T getView(int pos, View convertView, ViewGroup parent) {

            T view = getView();

            // mark the view as being updated
            mViewUpdating = true;

            // Only the exact cached view is reused as is. Any other convertView goes to
            // createView, which may reuse or replace it, and the result is tagged before
            // onCreateView runs; onUpdateView runs on every call.
            if ((convertView == null || !convertView.equals(view))) {

                view = createView(pos, convertView, parent);

                mView = view;
                if (view != null) {
                    view.setTag(KEY_TAG, this);
                }

                onCreateView(pos, view, parent);
            }

            onUpdateView(pos, view, parent);

            // update finished
            mViewUpdating = false;

            return view;
        }

        private static final int KEY_TAG = R.id.itemTagKey;
    }

    private List<Item> mItemArray = null;

    public AdapterList() {
        super();
    }

    public AdapterList(List<? extends Item> items) {
        super();
        setItemArray(items);
    }

    @Override
    public int getCount() {

        if (mItemArray == null) {
            return 0;
        }

        return mItemArray.size();
    }

    @Override
    public Item getItem(int position) {

        if (!validIndex(position)) {
            return null;
        }

        return mItemArray.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item = getItem(position);
        if (item == null) {
            // Out-of-range positions have no item, so null is returned as the row view.
            return null;
        }

        return item.getView(position, convertView, parent);
    }

    protected final boolean validIndex(int pos) {

        return pos >= 0 && pos < getCount();
    }

    public List<Item> getItemArray() {

        if (mItemArray == null) {
            return null;
        }

        return Collections.unmodifiableList(mItemArray);
    }

    public void setItemArray(List<? extends Item> items) {
        if (items != null) {
            // The list is copied, so later changes to the caller's list do not reach the adapter.
            mItemArray = new ArrayList<>(items);
        } else {
            mItemArray = null;
        }
        notifyDataSetChanged();
    }

    public boolean add(Item item) {

        if (item == null) {
            return false;
        }

        if (mItemArray == null) {
            mItemArray = new ArrayList<>();
        }

        if (mItemArray.add(item)) {

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public boolean add(int index, Item item) {

        if (item == null) {
            return false;
        }


        // validIndex requires the index to be below getCount, so an index equal to the size, or
        // any index on an empty adapter, returns false instead of appending.
        if (validIndex(index)) {

            mItemArray.add(index, item);

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public boolean addAll(Collection<? extends Item> items) {

        if (items == null) {
            return false;
        }

        if (mItemArray == null) {
            mItemArray = new ArrayList<>();
        }

        if (mItemArray.addAll(items)) {

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public boolean addAll(int index, Collection<Item> items) {

        // Same range rule as add(int, Item): items can only be inserted before an existing item.
        if (items == null || !validIndex(index)) {
            return false;
        }

        if (mItemArray == null) {
            mItemArray = new ArrayList<>();
        }

        if (mItemArray.addAll(index, items)) {

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public boolean remove(Item item) {

        if (mItemArray == null) {
            return false;
        }

        // List.remove matches by equals and drops only the first match.
        if (mItemArray.remove(item)) {

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public boolean remove(int index) {

        if (validIndex(index)) {

            mItemArray.remove(index);

            notifyDataSetChanged();

            return true;
        }

        return false;
    }


}
