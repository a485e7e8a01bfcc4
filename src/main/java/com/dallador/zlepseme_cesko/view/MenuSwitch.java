/*
 * Implements a menu row with a left icon, a header, an optional description and a Switch that
 * holds the on/off state itself. Construction inflates the row layout and applies XML attributes:
 * texts, starting state, switch and corner overlay visibility, and an optional gray style.
 * Children are made non-clickable and the row clickable, but no click listener is set here, so
 * callers wire behaviour on the row or through getSwitch().
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallador.zlepseme_cesko.R;

public class MenuSwitch extends LinearLayout {
    private ImageView ivLeft;
    private Switch sw;
    private TextView tvH;
    private TextView tvDescription;

    public MenuSwitch(Context context) {
        super(context);
        this.init(context, (AttributeSet) null);
    }

    public MenuSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public MenuSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.setOrientation(0);
        inflate(context, R.layout.menuswitch, this);
        this.ivLeft = (ImageView) this.findViewById(R.id.imgLeft);
        this.sw = (Switch) this.findViewById(R.id.sw);
        this.tvH = (TextView) this.findViewById(R.id.btnH);
        this.tvDescription = (TextView) this.findViewById(R.id.tvDescription);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.menuswitch);
            this.setHeaderText(ta.getString(5));
            this.setDescription(ta.getString(2));
            // The left icon is cleared first so it shows only when index 7 supplies a drawable.
            this.setLeftImage((Drawable) null);
            this.setChecked(ta.getBoolean(1, false));
            boolean switchHidden = ta.getBoolean(6, false);
            // 4 is INVISIBLE, so a hidden switch still reserves its space in the row.
            this.sw.setVisibility(switchHidden ? 4 : 0);
            Drawable d = ta.getDrawable(7);
            if (d != null) {
                this.setLeftImage(d);
            }

            boolean topCorners = ta.getBoolean(8, false);
            boolean bottomCorners = ta.getBoolean(0, false);
            this.findViewById(R.id.topCornersOverlayView).setVisibility(topCorners ? 4 : 0);
            // Negated because the attribute means hide, while the helper takes true as visible.
            this.changeVisibilityOfBottomCorner(!bottomCorners);
            // Index 3 selects the gray look: both corner overlays get the same flat color and the
            // rounded background the gray drawable.
            if(ta.getBoolean(3,false)){
                this.findViewById(R.id.topCornersOverlayView).setBackgroundColor(Color.parseColor("#F8F8F8"));
                this.findViewById(R.id.bottomCornersOverlayView).setBackgroundColor(Color.parseColor("#F8F8F8"));
                this.findViewById(R.id.roundedBackground).setBackground(ContextCompat.getDrawable(context, R.drawable.edittext_gray));
            }
            ta.recycle();
        }

        for(int i = 0; i < this.getChildCount(); ++i) {
            this.getChildAt(i).setClickable(false);
            this.getChildAt(i).setFocusable(false);
        }

        this.setClickable(true);
        this.setFocusable(true);

    }

    public void setHeaderText(String s) {
        this.tvH.setText(s);
    }

    /**
     * A null or empty description is GONE and the header centred vertically; otherwise the header
     * moves to the bottom above it.
     */
    public void setDescription(String s) {
        this.tvDescription.setText(s);
        this.tvDescription.setVisibility(s != null && s.length() != 0 ? 0 : 8);
        this.tvH.setGravity(s != null && s.length() != 0 ? 80 : 19);
    }

    public void setLeftImage(Drawable drawable) {
        this.ivLeft.setImageDrawable(drawable);
        this.ivLeft.setVisibility(drawable != null ? 0 : 8);

    }

    /**
     * Delegates to the Switch, which notifies any OnCheckedChangeListener set on it when the state
     * changes.
     */
    public void setChecked(boolean checked) {
        this.sw.setChecked(checked);
    }

    public boolean isChecked() {
        return this.sw.isChecked();
    }

    public void changeVisibilityOfBottomCorner(boolean visibility){
        // true makes the bottom overlay VISIBLE, false INVISIBLE, never GONE.
        this.findViewById(R.id.bottomCornersOverlayView).setVisibility(visibility ? 0 : 4);
    }

    public Switch getSwitch() {
        return sw;
    }
}
