/*
 * Builds a general navigation bar whose title, left item, right text item and right icon are each
 * switched on by an XML flag. init inflates its layout over the base background and applies the
 * flags and the account colors; setRightIconItem later swaps the icon and tints it, by default
 * with the navigation item color. Only the icon view is public; the other views are set up only in
 * init.
 */
package com.dallador.zlepseme_cesko.view.navigationBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class NavigationBarTitleWithItemsView extends BaseNavigationBar {
    private TextView leftItem;
    private TextView title;
    private TextView rightTextItem;
    /**
     * Public, unlike the other items, so code outside this class can reach the icon view directly.
     */
    public ImageView rightIconItem;

    public NavigationBarTitleWithItemsView(Context context) {
        super(context);
    }

    public NavigationBarTitleWithItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBarTitleWithItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.navigation_bar_title, this);
        this.leftItem = (TextView) findViewById(R.id.navigation_left_item);
        this.rightTextItem = (TextView) findViewById(R.id.navigation_right_text_item);
        this.rightIconItem = (ImageView) findViewById(R.id.navigation_right_icon_item);
        this.title = (TextView) findViewById(R.id.navigation_title);

        // Each flag defaults to false, so when XML attributes are present every item, the title
        // included, starts hidden unless flagged; a bar made in code skips this block.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.navigationBar);
            // Only the left item uses INVISIBLE and keeps its width; the right items and the title
            // use GONE and give up their space.
            leftItem.setVisibility(a.getBoolean(R.styleable.navigationBar_haveLeftItem, false)?View.VISIBLE:View.INVISIBLE);
            rightTextItem.setVisibility(a.getBoolean(R.styleable.navigationBar_haveRightTxtItem, false)?View.VISIBLE:View.GONE);
            rightIconItem.setVisibility(a.getBoolean(R.styleable.navigationBar_haveRightIconItem, false)?View.VISIBLE:View.GONE);
            title.setVisibility(a.getBoolean(R.styleable.navigationBar_haveTitle, false)?View.VISIBLE:View.GONE);
            a.recycle();
        }
        int themeColor = AccountConfigManager.sharedManager().getNavigationItemColor();
        title.setTextColor(AccountConfigManager.sharedManager().getTextColor());
        leftItem.setTextColor(themeColor);
        UtilRes.setStroke(leftItem.getBackground(), 1.0f, themeColor);
        rightTextItem.setTextColor(AccountConfigManager.sharedManager().getNavigationRightItemTextColor());
        UtilRes.setBackgroundDrawableTint(rightTextItem, AccountConfigManager.sharedManager().getNavigationRightItemColor());
    }

    /**
     * Falls back to the navigation item color, the same one init uses for the left item.
     */
    public void setRightIconItem(Drawable drawable) {
        this.setRightIconItem(drawable, AccountConfigManager.sharedManager().getNavigationItemColor());
    }

    /**
     * The drawable is set before the tint so the tint applies to the new image.
     */
    public void setRightIconItem(Drawable drawable, int color) {
        this.rightIconItem.setImageDrawable(drawable);
        UtilRes.setImageTint(rightIconItem, color);
    }
}
