/*
 * Implements a tappable menu row that acts as a checkbox, with a left icon, a header, an optional
 * bold title and description, and a right icon that shows the state. Construction inflates the row
 * layout, reads two styleables from XML, and puts a click listener on the row itself that flips
 * the state through the overridable getChecked and setChecked. The state lives in isChecked, and
 * the fields are protected so subclasses can restyle the children and draw the state elsewhere.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class MenuCheckBox extends LinearLayout {

    protected ImageView ivLeft;
    protected ImageView btnRigth;
    protected TextView tvH;
    protected TextView tvBoldTitle;
    protected TextView tvDescription;
    /**
     * Without XML attributes init never calls setChecked, so the icon stays as the layout defines
     * it until the first call.
     */
    protected boolean isChecked = false;

    /**
     * Read from XML; when present, setChecked shows it instead of the tinted check icon.
     */
    protected Drawable rightImage;
    protected Drawable leftImage;
    protected Drawable altImage;

    public MenuCheckBox(Context context) {
        super(context);
        this.init(context, (AttributeSet)null);
    }

    public MenuCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public MenuCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        this.setOrientation(0);
        inflate(context, R.layout.menucheckbox, this);
        this.ivLeft = (ImageView)this.findViewById(R.id.imgLeft);
        this.btnRigth = (ImageView)this.findViewById(R.id.imgRight);
        this.tvBoldTitle = (TextView)this.findViewById(R.id.tvBoldTitle);
        this.tvH = (TextView)this.findViewById(R.id.btnH);
        this.tvDescription = (TextView)this.findViewById(R.id.tvDescription);
        if (attrs != null) {
            // rightImage must be read before setChecked below, because setChecked uses it to pick
            // the checked icon.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.menucheckbox);
            this.rightImage = ta.getDrawable(1);
            this.altImage = ta.getDrawable(0);
            ta.recycle();
            ta = context.obtainStyledAttributes(attrs, R.styleable.menuswitch);
            this.setLeftImage((Drawable)null);
            this.setRightImage((Drawable)null);
            this.setChecked(ta.getBoolean(1, false));
            // When the row starts unchecked, setChecked has just put the unchecked icon here;
            // re-applying rightImage makes the XML image show in either starting state, though
            // later toggles still swap in the unchecked icon.
            if (this.rightImage != null) {
                this.setRightImage(this.rightImage);
            }

            this.setHeaderText(ta.getString(5));
            // Defaults to the color the layout already gave the header, so a missing attribute
            // keeps it.
            int defColor = this.getHeaderColor();
            this.setHeaderColor(ta.getColor(4, defColor));
            this.setDescription(ta.getString(2));
            this.leftImage = ta.getDrawable(7);
            if (this.leftImage != null) {
                this.setLeftImage(this.leftImage);
            }

            boolean topCorners = ta.getBoolean(8, false);
            boolean bottomCorners = ta.getBoolean(0, false);
            // 4 is INVISIBLE and 0 VISIBLE, so setting a corner flag hides that overlay while
            // keeping its space.
            this.findViewById(R.id.topCornersOverlayView).setVisibility(topCorners ? 4 : 0);
            this.findViewById(R.id.bottomCornersOverlayView).setVisibility(bottomCorners ? 4 : 0);
            ta.recycle();
        }

        // Direct children lose clickability and focus so taps and focus reach the row and its
        // toggle listener.
        for(int i = 0; i < this.getChildCount(); ++i) {
            this.getChildAt(i).setClickable(false);
            this.getChildAt(i).setFocusable(false);
        }

        this.setClickable(true);
        this.setFocusable(true);
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MenuCheckBox.this.setChecked(!MenuCheckBox.this.getChecked());
            }
        });
    }

    public void setBoldTitleText(String s) {
        this.tvBoldTitle.setText(s);
        // Only null hides the title (8 is GONE); an empty string keeps it visible, unlike
        // setDescription.
        this.tvBoldTitle.setVisibility(s == null ? 8 : 0);
    }

    public void setHeaderText(String s) {
        this.tvH.setText(s);
    }

    public String getHeaderText() {
        return this.tvH.getText().toString();
    }

    public void setHeaderColor(int color) {
        this.tvH.setTextColor(color);
    }

    public int getHeaderColor() {
        return this.tvH.getCurrentTextColor();
    }

    public void setDescription(String s) {
        this.tvDescription.setText(s);
        // A null or empty description is GONE and the header is centred vertically at the left
        // (gravity 19); otherwise the header sits at the bottom (gravity 80) above the
        // description.
        this.tvDescription.setVisibility(s != null && s.length() != 0 ? 0 : 8);
        this.tvH.setGravity(s != null && s.length() != 0 ? 80 : 19);
    }

    public void setLeftImage(Drawable drawable) {
        this.ivLeft.setImageDrawable(drawable);
        this.ivLeft.setVisibility(drawable != null ? 0 : 8);
    }

    public void setRightImage(Drawable drawable) {
        this.btnRigth.setImageDrawable(drawable);
        this.btnRigth.setVisibility(drawable != null ? 0 : 8);
    }

    /**
     * Checked shows rightImage when XML gave one, else the check icon tinted with
     * AccountConfigManager's accessory color; unchecked shows the untinted unchecked icon.
     */
    public void setChecked(boolean checked) {
        this.isChecked = checked;
        if (checked) {
            if(rightImage == null)
                setRightImage(UtilRes.setTint(getResources().getDrawable(R.drawable.ic_check2), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
            else
                setRightImage(rightImage);
        } else {
            this.setRightImage(getResources().getDrawable(R.drawable.ic_unchecked2));
        }

    }

    public ImageView getBtnRigth() {
        return btnRigth;
    }

    public boolean getChecked() {
        return this.isChecked;
    }

    public ImageView getIvLeft() {
        return this.ivLeft;
    }
}
