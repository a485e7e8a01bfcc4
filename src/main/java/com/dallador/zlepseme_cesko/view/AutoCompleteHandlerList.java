/*
 * Suggests completions for an AutoCompleteHintTextView from a list of items, matching each item's
 * string against the typed text with the view's own match rule. On each text change, onTextUpdate
 * either searches and applies the result at once, returning the suggestion text, or starts a
 * SearchTask. That task searches off the UI thread and applies the result later from
 * onPostExecute. Applying a result goes through setAutoCompleteItem, which records the item, calls
 * the subclass hook, updates the view's hint and notifies the listener, in that order.
 */
package com.dallador.zlepseme_cesko.view;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AutoCompleteHandlerList<T> implements AutoCompleteHintTextView.AutoCompleteHandler {
    private List<T> mDataList = null;
    private T mSelectedItem = null;
    private OnAutoCompleteListener<T> mAutoCompleteListener = null;
    /**
     * Read on each text change. When false, onTextUpdate returns null, so the view keeps its
     * current hint until the background search finishes.
     */
    public boolean runSynchronously = false;

    public AutoCompleteHandlerList() {
    }

    public AutoCompleteHandlerList(List<T> dataList) {
        mDataList = dataList;
    }

    public AutoCompleteHandlerList(List<T> dataList, boolean runSynchronously) {
        mDataList = dataList;
        this.runSynchronously = runSynchronously;
    }

    @Override
    public String onTextUpdate(AutoCompleteHintTextView view, String text) {
        // Set text immediately or run in background
        if (runSynchronously) {
            return setAutoCompleteItem(findAutoCompleteHint(view, mDataList, text), view);
        } else {
            // The task captures the current list reference, so a later setDataList does not affect
            // a search already running.
            new SearchTask(mDataList, view, text).execute();
            return null;
        }
    }

    /**
     * Example: items Apple, Banana and Apricot with text "Ap" give matches [Apple, Apricot], and
     * the default selection returns Apple. Empty text matches nothing, because the view's rule
     * rejects an empty term, so the result is null and the hint is cleared.
     */
    public final T findAutoCompleteHint(AutoCompleteHintTextView view, Collection<T> items, String text) {
        if (view == null || items == null) {
            return null;
        }
        final List<T> matches = new ArrayList<T>();
        for (T item : items) {
            final T match = autoCompleteMatch(view, item, text);
            if (match != null) {
                matches.add(match);
            }
        }
        return selectAutoCompleteHint(matches);
    }

    /**
     * In background mode this runs off the UI thread, as does itemToString, so overrides must not
     * touch views.
     */
    public T autoCompleteMatch(AutoCompleteHintTextView view, T item, String prefix) {
        if (view == null) {
            return null;
        }
        final String itemText = itemToString(item);
        if (view.autoCompleteTextMatch(itemText, prefix)) {
            return item;
        }
        return null;
    }

    /**
     * Overridable choice among the matches; the default keeps list order and takes the first.
     */
    public T selectAutoCompleteHint(List<T> matches) {
        if (matches == null || matches.isEmpty()) {
            return null;
        }
        return matches.get(0);
    }

    public String itemToString(T item) {
        if (item == null) {
            return null;
        }
        return item.toString();
    }

    protected final String setAutoCompleteItem(T item, AutoCompleteHintTextView view) {
        mSelectedItem = item;
        final String text = itemToString(item);
        onSetAutoCompleteItem(item, text);
        if (view != null) {
            view.setAutoCompleteText(text);
        }
        if (mAutoCompleteListener != null) {
            mAutoCompleteListener.onAutoComplete(item, text);
        }
        return text;
    }

    /**
     * Returns a read-only wrapper. setDataList stores a copy, while the constructors keep the
     * caller's list itself.
     */
    public List<T> getDataList() {
        if (mDataList != null) {
            return Collections.unmodifiableList(mDataList);
        }
        return null;
    }

    public void setDataList(List<T> dataList) {
        if (dataList != null) {
            mDataList = new ArrayList<T>(dataList);
        } else {
            mDataList = null;
        }
    }

    public final T getAutoCompleteItem() {
        return mSelectedItem;
    }

    public OnAutoCompleteListener<T> getAutoCompleteListener() {
        return mAutoCompleteListener;
    }

    public boolean isRunSynchronously() {
        return runSynchronously;
    }

    protected void onSetAutoCompleteItem(T item, String text) {
    }

    public void setAutoCompleteListener(OnAutoCompleteListener<T> listener) {
        mAutoCompleteListener = listener;
    }

    public void setRunSynchronously(boolean runSynchronously) {
        this.runSynchronously = runSynchronously;
    }

    public interface OnAutoCompleteListener<T> {
        void onAutoComplete(T item, String text);
    }

    protected final class SearchTask extends AsyncTask<Void, Void, T> {
        private Collection<T> mItems = null;
        private AutoCompleteHintTextView mAutoCompleteHintTextView = null;
        private String mText = null;

        public SearchTask(Collection<T> items, AutoCompleteHintTextView view, String text) {
            mItems = items;
            mAutoCompleteHintTextView = view;
            mText = text;
        }

        @Override
        protected final T doInBackground(Void... unused) {
            return findAutoCompleteHint(mAutoCompleteHintTextView, mItems, mText);
        }

        @Override
        protected final void onPostExecute(T item) {
            super.onPostExecute(item);
            setAutoCompleteItem(item, mAutoCompleteHintTextView);
        }
    }
}
