/*
 * An on-screen numeric keypad inflated from a layout, which forwards key taps to a single public
 * listener field. The ten digit keys share one click handler that maps each view id to its digit,
 * and the delete key has its own handler. Taps are ignored while the listener is null, so the
 * listener can be set at any time after construction.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dallador.zlepseme_cesko.R;

public class PhoneKeyboardView extends LinearLayout {

    /**
     * Read on every tap rather than captured at setup, so swapping or clearing it takes effect on
     * the next key press.
     */
    public PhoneKeyboardViewListener listener;

    public PhoneKeyboardView(Context context) {
        super(context);
        init(context, null);
    }

    public PhoneKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PhoneKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The key ids must exist in the inflated layout, otherwise findViewById returns null and
     * setting the listener fails.
     */
    private void init(Context c, AttributeSet attrs) {
        inflate(c, R.layout.phone_keyboard_layout, this);

        // setup clicks
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneKeyboardView.this.listener != null) {
                    // Starts at 0, so a view id that matches no case is reported as the digit 0.
                    int number = 0;
                    switch (v.getId()) {
                        case R.id.phone_key_1:
                            number = 1;
                            break;
                        case R.id.phone_key_2:
                            number = 2;
                            break;
                        case R.id.phone_key_3:
                            number = 3;
                            break;
                        case R.id.phone_key_4:
                            number = 4;
                            break;
                        case R.id.phone_key_5:
                            number = 5;
                            break;
                        case R.id.phone_key_6:
                            number = 6;
                            break;
                        case R.id.phone_key_7:
                            number = 7;
                            break;
                        case R.id.phone_key_8:
                            number = 8;
                            break;
                        case R.id.phone_key_9:
                            number = 9;
                            break;
                        case R.id.phone_key_0:
                            number = 0;
                            break;
                    }
                    // Reports the digit as an int, so the receiver builds the text itself, for
                    // example appending 4 after "12" to get "124".
                    PhoneKeyboardView.this.listener.numberClicked(number);
                }
            }
        };
        findViewById(R.id.phone_key_0).setOnClickListener(listener);
        findViewById(R.id.phone_key_1).setOnClickListener(listener);
        findViewById(R.id.phone_key_2).setOnClickListener(listener);
        findViewById(R.id.phone_key_3).setOnClickListener(listener);
        findViewById(R.id.phone_key_4).setOnClickListener(listener);
        findViewById(R.id.phone_key_5).setOnClickListener(listener);
        findViewById(R.id.phone_key_6).setOnClickListener(listener);
        findViewById(R.id.phone_key_7).setOnClickListener(listener);
        findViewById(R.id.phone_key_8).setOnClickListener(listener);
        findViewById(R.id.phone_key_9).setOnClickListener(listener);

        // Delete needs no digit mapping, so it gets a separate handler that only forwards the
        // event.
        findViewById(R.id.phone_key_del).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneKeyboardView.this.listener != null) {
                    PhoneKeyboardView.this.listener.deleteClicked();
                }
            }
        });
    }

    /**
     * Implementers receive digit presses and delete presses from this view.
     */
    public interface PhoneKeyboardViewListener {
        void numberClicked(int n);
        void deleteClicked();
        void plusClicked();
    }
}
