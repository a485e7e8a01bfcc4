/*
 * Builds the navigation bar for the questions screen: on top of the base background it inflates a
 * layout with a left item, a title and a segmented control, and exposes all three as public fields
 * so the screen can wire them up. init colors the left item's text and background stroke and the
 * segmented control with the navigation item color, and the title with the account text color.
 */
package com.dallador.zlepseme_cesko.view.navigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

import info.hoang8f.android.segmented.SegmentedGroup;

public class NavigationBarQuestionsActivity extends BaseNavigationBar {

    public TextView leftItem;
    public TextView title;
    public SegmentedGroup segmentedGroup;


    public NavigationBarQuestionsActivity(Context context) {
        super(context);
    }

    public NavigationBarQuestionsActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBarQuestionsActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.navigation_bar_activity_questions, this);
        this.leftItem = (TextView) findViewById(R.id.navigation_left_item);
        this.title = (TextView) findViewById(R.id.navigation_title);
        this.segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented);

        // The color is read only here, at construction, so a later change in the account config
        // does not recolor an existing bar.
        int themeColor = AccountConfigManager.sharedManager().getNavigationItemColor();

        leftItem.setTextColor(themeColor);
        UtilRes.setStroke(leftItem.getBackground(), 1.0f, themeColor);

        title.setTextColor(AccountConfigManager.sharedManager().getTextColor());
        segmentedGroup.setTintColor(themeColor);
    }
}
