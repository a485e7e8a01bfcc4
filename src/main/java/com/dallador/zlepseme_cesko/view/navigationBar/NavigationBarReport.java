/*
 * Builds the navigation bar for the report screen, with a title, a description line, a left item
 * and a right text item, all public so the screen can set their text and listeners. It reads no
 * XML flags; init only inflates the layout over the base background and applies colors from the
 * account config.
 */
package com.dallador.zlepseme_cesko.view.navigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class NavigationBarReport extends BaseNavigationBar {

    public TextView title;
    public TextView description;
    public TextView leftItem;
    public TextView rightItem;

    public NavigationBarReport(Context context) {
        super(context);
    }

    public NavigationBarReport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBarReport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.navigation_bar_report, this);
        this.title = (TextView) findViewById(R.id.navigation_title);
        this.description = (TextView) findViewById(R.id.navigation_description);
        this.leftItem = (TextView) findViewById(R.id.navigation_left_item);
        this.rightItem = (TextView) findViewById(R.id.navigation_right_text_item);

        int themeColor = AccountConfigManager.sharedManager().getNavigationItemColor();

        // The title uses its own photo-report color, while the description and the right item
        // share the general text color.
        title.setTextColor(AccountConfigManager.sharedManager().getPhotoReportTitleTextColor());
        description.setTextColor(AccountConfigManager.sharedManager().getTextColor());
        leftItem.setTextColor(themeColor);
        // The left item gets a 1.0 stroke in the theme color on its background drawable; the right
        // item's background is tinted with the confirm color instead.
        UtilRes.setStroke(leftItem.getBackground(), 1.0f, themeColor);
        rightItem.setTextColor(AccountConfigManager.sharedManager().getTextColor());
        UtilRes.setBackgroundDrawableTint(rightItem, AccountConfigManager.sharedManager().getConfirmColor());


    }
}
