/*
 * Turns raw key events into a single onEnter callback that fires only when the Enter key is
 * released; every other key event is reported as unhandled.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.view.KeyEvent;
import android.view.View;

public abstract class EnterKeyListener implements View.OnKeyListener {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            return onEnter(v, keyCode, event);
        }
        return false;
    }

    public abstract boolean onEnter(View v, int keyCode, KeyEvent event);
}
