/*
 * Restyles MenuCheckBox as a notification option: after the base layout is built, its texts get
 * fixed colors, sizes and typefaces. The checked state is drawn as a tinted left icon, one of two
 * checked icons chosen by isCheckmark, instead of on the right.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class NotificationsCheckBox extends MenuCheckBox {
    /**
     * The base constructor runs init, and through it any XML-driven setChecked, before this
     * initializer runs, so during construction the flag still reads false.
     */
    private boolean isCheckmark = true;
    public NotificationsCheckBox(Context context) {
        super(context);
    }

    public NotificationsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationsCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        if(tvBoldTitle != null) {
            tvBoldTitle.setTextColor(Color.parseColor("#4A4A4A"));
            tvBoldTitle.setTextSize(14);
            tvBoldTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if(tvH != null) {
            tvH.setTextColor(Color.parseColor("#4A4A4A"));
            tvH.setTextSize(14);
            tvH.setTypeface(Typeface.DEFAULT);
        }
        if(tvDescription != null) {
            tvDescription.setTextColor(Color.parseColor("#888888"));
            tvDescription.setTextSize(11);
            tvH.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Both states are tinted with AccountConfigManager's accessory color, and the right icon
        // is left as the base init set it.
        isChecked = checked;
        int color = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        if (isChecked) {
            setLeftImage(UtilRes.setTint(getResources().getDrawable(isCheckmark ? R.drawable.ic_checked_selected : R.drawable.ic_checked_radio) , color));
        } else {
            setLeftImage(UtilRes.setTint(getResources().getDrawable(R.drawable.ic_empty_radio) , color));
        }
    }

    public void setCheckmark(boolean checkmark) {
        isCheckmark = checkmark;
        // Redraws the current state so the new icon style shows at once.
        setChecked(isChecked);
    }
}
