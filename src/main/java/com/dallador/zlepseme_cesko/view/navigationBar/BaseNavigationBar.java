/*
 * Provides the common base for the navigation bars: every constructor calls init, which inflates
 * the shared background layout into this view and paints it with the account theme color, and
 * subclasses override init, call super first, then inflate their own layout.
 */
package com.dallador.zlepseme_cesko.view.navigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;

public class BaseNavigationBar extends RelativeLayout {

    public BaseNavigationBar(Context context) {
        super(context);
        this.init(context, null);
    }

    public BaseNavigationBar(Context context, AttributeSet attrs){
        super(context, attrs);
        this.init(context, attrs);
    }
    public BaseNavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    /**
     * Runs inside the superclass constructor, so an override executes before any subclass field
     * initializer or constructor body.
     */
    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.base_navigation_bar, this);

        this.findViewById(R.id.background_view).setBackgroundColor(AccountConfigManager.sharedManager().getThemeColor());
    }
}
