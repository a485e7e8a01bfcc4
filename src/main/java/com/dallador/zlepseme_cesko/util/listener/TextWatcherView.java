/*
 * Holds a view of type T alongside a TextWatcher whose three callbacks do nothing, so subclasses
 * override only the events they need and reach the view through getView.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class TextWatcherView<T extends View> implements TextWatcher {
    private T mView;

    public TextWatcherView(T view) {
        mView = view;
    }

    /**
     * Returns null for a null view instead of building a watcher with no view.
     */
    public static <T extends  View> TextWatcherView<T> add(T view) {
        if(view != null)
            return new TextWatcherView<>(view);
        
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public T getView() {
        return mView;
    }
}
