/*
 * Builds a horizontal row from a layout resource holding a label TextView and a value TextView,
 * optionally filled from two XML attributes when inflated. After construction every public method
 * forwards to one of those two child views, so callers read, write and watch the value text
 * without touching the children.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;

public class LabelTextView extends LinearLayout {

    private TextView editView, labelView;

    public LabelTextView(Context context) {
        super(context);
        init(context, null);
    }

    public LabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LabelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.labeltextview, this);

        labelView = (TextView) findViewById(R.id.textView);
        editView = (TextView) findViewById(R.id.editText);

        // Only the inflation constructors pass attributes; index 0 of the styleable sets the label
        // and index 1 the value, and an absent attribute leaves the layout's own text as it is.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.labeltextview);
            String ls = ta.getString(0);
            if (ls != null) {
                setLabelText(ls);
            }

            ls = ta.getString(1);
            if (ls != null) {
                setText(ls);
            }

            ta.recycle();
        }
    }

    public void setLabelText(String text) {
        labelView.setText(text);
    }

    public void addTextChangedListener(TextWatcher s) {
        editView.addTextChangedListener(s);
    }

    public void setText(String s) {
        editView.setText(s);
    }

    /**
     * Returns the value view's current text as a String, which does not follow later edits.
     */
    public String getText() {
        return editView.getText().toString();
    }
}
