/*
 * Builds a compound field of a label and an input laid out horizontally, inflated from a layout
 * resource into this LinearLayout. Text given in XML through the styleable attributes fills the
 * label and the input at construction. After that, the setters and getText act on the inflated
 * children. disable makes the input read-only and greys out both texts and the background.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallador.zlepseme_cesko.R;

public class EditTextView extends LinearLayout {
    private TextView tv;
    private EditText et;

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextView(Context context) {
        super(context);
        init(context, null);

    }

    private void init(Context context, AttributeSet attrs) {

        setOrientation(HORIZONTAL);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children directly to this layout, so the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.edittextview, this, true);

        tv = (TextView) findViewById(R.id.textView);
        et = (EditText) findViewById(R.id.editText);

        if(attrs != null) {
            // Index 1 of the styleable array fills the label and index 0 fills the input. A
            // missing attribute gives null and leaves the layout's own text. recycle returns the
            // array and must come after the reads.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.edittextview);
            String text = a.getString(1);
            String edit_text = a.getString(0);

            if(text != null) {
                setLeftText(text);
            }
            if(edit_text != null) {
                setEditText(edit_text);
            }
            a.recycle();
        }
    }

    public void setLeftText(String text) {
        tv.setText(text);
    }

    public void setEditText(String text) {
        et.setText(text);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        et.addTextChangedListener(textWatcher);
    }

    public void setText(String txt) {
        et.setText(txt);
    }


    public String getText() {
        return et.getText().toString();
    }

    /**
     * Clearing the key listener, disabling and unfocusing together stop the input from taking key
     * input. The context is needed only to load the grey background drawable.
     */
    public void disable(Context context) {
        et.setFocusable(false);
        et.setEnabled(false);
        et.setCursorVisible(false);
        et.setKeyListener(null);
        tv.setTextColor(Color.parseColor("#888888"));
        et.setTextColor(Color.parseColor("#999999"));
        findViewById(R.id.contentLL).setBackground(ContextCompat.getDrawable(context, R.drawable.edittext_gray));
    }

    public EditText getEditText() {
        return et;
    }


}
