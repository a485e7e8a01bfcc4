/*
 * Lets one callback serve several EditText fields by attaching a separate TextWatcher to each
 * registered field, which forwards every event together with the field it came from. The callback
 * is read when an event fires, not when a field is registered, so setCallback may come before or
 * after registerEditText, but it must be set before any registered field's text changes.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MultiTextWatcher {

    public interface TextWatcherWithInstance {
        void beforeTextChanged(EditText instance, CharSequence s, int start, int count, int after);
        void onTextChanged(EditText instance, CharSequence s, int start, int before, int count);
        void afterTextChanged(EditText instance, Editable s);
    }

    private TextWatcherWithInstance callback;

    /**
     * Each call adds a new watcher, so registering the same field twice makes it report every
     * event twice; returns this for chaining.
     */
    public MultiTextWatcher registerEditText(final EditText editText){
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                callback.beforeTextChanged(editText, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.onTextChanged(editText, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.afterTextChanged(editText, s);
            }
        });

        return this;
    }

    public MultiTextWatcher setCallback(TextWatcherWithInstance callback) {
        this.callback = callback;
        return this;
    }

}
