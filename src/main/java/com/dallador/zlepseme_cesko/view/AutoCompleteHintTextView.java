/*
 * Shows an inline completion suggestion behind the user's typing. A transparent EditText lies over
 * a TextView that draws the full suggestion in the hint colour, and the typed prefix is drawn on
 * top of it. After each edit, TextUpdateListener passes the text to the AutoCompleteHandler, and
 * the string it returns, or a later call to setAutoCompleteText, updates the suggestion.
 * applyAutoCompleteText copies the suggestion into the input, which can also happen on focus loss.
 * Most text, colour, focus and selection calls are forwarded to the inner EditText, and each
 * forwarder does nothing before the children exist.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;

public class AutoCompleteHintTextView extends RelativeLayout {
    private EditText mEditText = null;
    private TextView mHintView = null;

    private final TextUpdateListener mTextUpdateListener = new TextUpdateListener();
    private final ClickListener mClickListener = new ClickListener();
    private final FocusChangeListener mFocusChangeListener = new FocusChangeListener();

    /**
     * The input's own hint, kept so setHint can restore it whenever the input becomes empty again.
     */
    private CharSequence mHint = null;
    /**
     * The whole suggestion currently shown, including the typed prefix; an empty string means
     * there is none.
     */
    private CharSequence mAutoComplete = "";
    private boolean mAutoCompleteHintOnFocusClear = false;


    // ------ CONSTRUCT ------

    public AutoCompleteHintTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AutoCompleteHintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AutoCompleteHintTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public AutoCompleteHintTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs, defStyle);
    }

    /**
     * The layout's click listener is set through super because the override only stores a listener
     * for ClickListener to forward to. Making the layout unfocusable also goes through super,
     * since the overrides target the EditText, and this leaves focus to the input.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // custom on click listener - show keyboard
        super.setOnClickListener(mClickListener);

        initViews(context, attrs, defStyle);

        super.setFocusable(false);
        super.setFocusableInTouchMode(false);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        // hint view
        mHintView = new TextView(context, attrs, defStyle);
        mHintView.setId(R.id.autoCompleteHint);
        mHintView.setBackgroundColor(Color.TRANSPARENT);
        mHintView.setPadding(0, 0, 0, 0);
        // hint view - non-transparent text color
        mHintView.setTextColor(mHintView.getHintTextColors());
        // hint view - remove hint
        mHintView.setHintTextColor(Color.TRANSPARENT);
        mHintView.setFocusable(false);
        mHintView.setFocusableInTouchMode(false);
        mHintView.setClickable(false);

        // hint view - remove hint
        mHintView.setHint(null);

        {
            // The hint view is added first, so the input added after it is drawn on top. Aligned
            // bottoms and left edges put both texts at the same start.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.autoCompleteInput);
            addView(mHintView, params);
        }


        // input view
        mEditText = new EditText(context, attrs, defStyle);
        mEditText.setId(R.id.autoCompleteInput);
        // remove background and padding
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setPadding(0, 0, 0, 0);
        // handlers
        mEditText.setOnClickListener(mClickListener);
        mEditText.addTextChangedListener(mTextUpdateListener);
        mEditText.setOnFocusChangeListener(mFocusChangeListener);
        // hint view - replace hint
        setHint(mEditText.getHint());

        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.autoCompleteHint);
            addView(mEditText, params);
        }
    }


    // ------ MANUAL METHODS ------

    public final InputMethodManager showSoftInput(int flags) {
        if (mEditText == null) {
            return null;
        }
        final Context context = getContext();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // request focus
        mEditText.requestFocus();
        // The keyboard is shown for the focused view, so focus is requested first.
        imm.showSoftInput(mEditText, flags);
        return imm;
    }

    public final InputMethodManager hideSoftInput(int flags) {
        if (mEditText == null) {
            return null;
        }
        final Context context = getContext();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // clear focus
        final boolean focusable = mEditText.isFocusable();
        final boolean focusableInTouchMode = mEditText.isFocusableInTouchMode();
        mEditText.setFocusable(false);
        mEditText.clearFocus();

        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), flags);
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusableInTouchMode);
        return imm;
    }


    // ------ INPUT METHODS ------

    public void setHint(CharSequence hint) {
        mHint = hint;
        if (mEditText != null) {
            final String value = getText(mEditText);
            if (value == null || value.isEmpty()) {
                mEditText.setHint(hint);
            } else {
                mEditText.setHint(null);
            }
        }
    }

    public void setHint(int resId) {
        setHint(getResources().getString(resId));
    }

    public ColorStateList getTextColors() {
        if (mEditText != null) {
            return mEditText.getTextColors();
        }
        return null;
    }

    public void setTextColor(int color) {
        if (mEditText != null) {
            mEditText.setTextColor(color);
        }
    }

    public void setTextColor(ColorStateList colors) {
        if (mEditText != null) {
            mEditText.setTextColor(colors);
        }
    }

    public ColorStateList getHintTextColors() {
        if (mEditText != null) {
            return mEditText.getHintTextColors();
        }
        return null;
    }

    public void setHintTextColor(int color) {
        if (mEditText != null) {
            mEditText.setHintTextColor(color);
        }
    }

    public void setHintTextColor(ColorStateList colors) {
        if (mEditText != null) {
            mEditText.setHintTextColor(colors);
        }
    }

    public ColorStateList getAutoCompleteHintTextColors() {
        if (mHintView != null) {
            return mHintView.getTextColors();
        }
        return null;
    }

    public void setAutoCompleteHintTextColor(int color) {
        if (mHintView != null) {
            mHintView.setTextColor(color);
        }
    }

    public void setAutoCompleteHintTextColor(ColorStateList colors) {
        if (mHintView != null) {
            mHintView.setTextColor(colors);
        }
    }

    public void setSingleLine(boolean singleLine) {
        if (mEditText != null) {
            mEditText.setSingleLine(singleLine);
        }
        if (mHintView != null) {
            mHintView.setSingleLine(singleLine);
        }
    }

    public void setTextSize(float size) {
        if (mEditText != null) {
            mEditText.setTextSize(size);
        }
        if (mHintView != null) {
            mHintView.setTextSize(size);
        }
    }

    public void setTextSize(int unit, float size) {
        if (mEditText != null) {
            mEditText.setTextSize(unit, size);
        }
        if (mHintView != null) {
            mHintView.setTextSize(unit, size);
        }
    }

    private Editable getTextInternal() {
        if (mEditText != null) {
            return mEditText.getText();
        }
        return null;
    }

    public Editable getText() {
        return getTextInternal();
    }

    public void setText(CharSequence text) {
        if (mEditText != null) {
            mEditText.setText(text);
        }
    }

    public void setText(int resId) {
        if (mEditText != null) {
            mEditText.setText(resId);
        }
    }

    /**
     * Focus setters reach only the input, since the layout itself was made unfocusable in init
     * through super.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (mEditText != null) {
            mEditText.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (mEditText != null) {
            mEditText.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        if (mEditText != null) {
            mEditText.clearFocus();
        }
        if (mHintView != null) {
            mHintView.clearFocus();
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        if (mEditText != null) {
            mEditText.setGravity(gravity);
        }
        if (mHintView != null) {
            mHintView.setGravity(gravity);
        }
    }

    public int getInputType() {
        if (mEditText != null) {
            return mEditText.getInputType();
        }
        return EditorInfo.TYPE_NULL; // default
    }

    public void setInputType(int type) {
        if (mEditText != null) {
            mEditText.setInputType(type);
        }
    }

    public void setRawInputType(int type) {
        if (mEditText != null) {
            mEditText.setRawInputType(type);
        }
    }

    public int getSelectionStart() {
        if (mEditText != null) {
            return mEditText.getSelectionStart();
        }
        return -1;
    }

    public int getSelectionEnd() {
        if (mEditText != null) {
            return mEditText.getSelectionEnd();
        }
        return -1;
    }

    public void setSelection(int start, int stop) {
        if (mEditText != null) {
            mEditText.setSelection(start, stop);
        }
    }

    public void setSelection(int index) {
        if (mEditText != null) {
            mEditText.setSelection(index);
        }
    }

    /**
     * Before the input exists, the listener falls back to the layout itself.
     */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        if (mEditText != null) {
            mEditText.setOnKeyListener(listener);
        } else {
            super.setOnKeyListener(listener);
        }
    }

    public void addTextChangedListener(TextWatcher watcher) {
        if (mEditText != null) {
            mEditText.addTextChangedListener(watcher);
        }
    }

    /**
     * Example: ("Apple", "Ap") is true and ("Apple", "ap") is false, since case matters. ("Apple",
     * "") is false, and a null term matches anything, even a null value.
     */
    public static boolean autoCompleteMatch(String value, String term) {
        if (term == null || ((value != null) && !term.isEmpty() && value.startsWith(term))) {
            return true;
        }
        return false;
    }

    /**
     * Instance hook over the static rule. Both setAutoCompleteText and
     * AutoCompleteHandlerList.autoCompleteMatch call it, so overriding it changes which
     * suggestions show and which items match.
     */
    public boolean autoCompleteTextMatch(String value, String term) {
        return autoCompleteMatch(value, term);
    }

    /**
     * With no handler, the suggestion is cleared, because a null suggestion never matches non-null
     * text. A handler that returns null leaves the current suggestion as it is, which lets it
     * apply a result later through setAutoCompleteText.
     */
    protected void updateHandlerAutoCompleteText(AutoCompleteHandler handler, String text) {
        if (handler == null) {
            // clear
            setAutoCompleteText(null, text);
        } else {
            // custom handler
            final String autoCompleteText = handler.onTextUpdate(this, text);
            if (autoCompleteText != null) {
                setAutoCompleteText(autoCompleteText, text);
            }
        }
    }

    /**
     * Keeps the suggestion only if it starts with the typed text. "Apple" with typed "Ap" is
     * shown. "Apple" with typed "Ba" is dropped: the typed text becomes the hint view's hint and
     * is returned, and mAutoComplete becomes empty. Returns null when the hint view is missing.
     */
    private CharSequence setAutoCompleteText(CharSequence autoCompleteText, CharSequence text) {
        if (mHintView != null) {
            if (autoCompleteTextMatch(string(autoCompleteText), string(text))) {
                mHintView.setText(autoCompleteText);
                mHintView.setHint(null);
                mAutoComplete = autoCompleteText;
            } else {
                mHintView.setText(null);
                mHintView.setHint(text);
                autoCompleteText = text;
                mAutoComplete = "";
            }

            // refresh the input hint
            setHint(mHint);

            return autoCompleteText;
        }
        return null;
    }

    /**
     * Matches against the input's current text, so a result that arrives after the user has typed
     * on is dropped if it no longer fits.
     */
    public CharSequence setAutoCompleteText(CharSequence autoCompleteText) {
        // set auto complete part of the text
        return setAutoCompleteText(autoCompleteText, getText());
    }

    /**
     * Setting the text fires afterTextChanged, so the handler runs again on the completed text.
     * For example, typed "Ap" with suggestion "Apple" becomes "Apple". Returns null and changes
     * nothing when no suggestion is shown.
     */
    public CharSequence applyAutoCompleteText() {
        // get auto complete text
        final CharSequence text = getAutoCompleteText();
        // set new text (as old text + auto complete text)
        if ((text != null) && (text.length() > 0)) {
            setText(text);
            return text;
        }
        return null;
    }


    // ------ EVENTS ------

    private class ClickListener implements View.OnClickListener {
        private View.OnClickListener mListener = null;

        @Override
        public void onClick(View v) {
            // always show keyboard on click
            AutoCompleteHintTextView.this.showSoftInput(0);
            // always place cursor at the end
            AutoCompleteHintTextView.this.setSelection(getText().length());
            // propagate event
            if (mListener != null) {
                mListener.onClick(AutoCompleteHintTextView.this);
            }
        }
    }

    /**
     * Runs the caller's listener first. Then, if setAutoCompleteHintOnFocusClear enabled it, the
     * suggestion is applied when the input loses focus.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener {
        private View.OnFocusChangeListener mListener = null;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // propagate event
            if (mListener != null) {
                mListener.onFocusChange(AutoCompleteHintTextView.this, hasFocus);
            }

            // copy hint to text on focus lost
            if (AutoCompleteHintTextView.this.autoCompleteHintOnFocusClear()) {
                if (!hasFocus) {
                    AutoCompleteHintTextView.this.applyAutoCompleteText();
                }
            }
        }
    }

    /**
     * The only path from typing to the handler; mHandler is set through setAutoCompleteHandler.
     */
    private class TextUpdateListener implements TextWatcher {
        private AutoCompleteHandler mHandler = null;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // get text
            final String text = string(s);
            // update
            updateHandlerAutoCompleteText(mHandler, text);
        }
    }

    public interface AutoCompleteHandler {
        String onTextUpdate(AutoCompleteHintTextView view, String text);
    }

    public static String string(CharSequence str) {
        if (str != null) {
            return str.toString();
        }
        return null;
    }

    /**
     * Null-safe text of any TextView as a String, used by setHint to test for an empty input.
     */
    public static String getText(TextView view) {
        if ((view != null)) {
            return string(view.getText());
        }
        return null;
    }


    // ------ SETTERS/GETTERS ------


    public boolean autoCompleteHintOnFocusClear() {
        return mAutoCompleteHintOnFocusClear;
    }

    public CharSequence getAutoCompleteText() {
        return mAutoComplete;
    }

    public void setAutoCompleteHintOnFocusClear(boolean autoCompleteHintOnFocusClear) {
        mAutoCompleteHintOnFocusClear = autoCompleteHintOnFocusClear;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener.mListener = listener;
    }

    @Override
    public View.OnFocusChangeListener getOnFocusChangeListener() {
        return mFocusChangeListener.mListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        mFocusChangeListener.mListener = listener;
    }

    public AutoCompleteHandler getAutoCompleteHandler() {
        return mTextUpdateListener.mHandler;
    }

    /**
     * Runs the new handler on the current text at once, so the shown suggestion reflects it
     * without waiting for the next edit.
     */
    public void setAutoCompleteHandler(AutoCompleteHandler handler) {
        mTextUpdateListener.mHandler = handler;
        updateHandlerAutoCompleteText(handler, string(getTextInternal()));
    }


}
