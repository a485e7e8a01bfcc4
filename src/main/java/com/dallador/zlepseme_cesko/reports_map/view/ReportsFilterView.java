/*
 * Filter header row that inflates its layout and tags the category and state buttons with
 * CATEGORY_TAG and STATE_TAG, so one shared click listener can tell them apart. Each constructor
 * runs init. prepareTexts has to be called again to refresh the counts shown from
 * ReportListManager.
 */
package com.dallador.zlepseme_cesko.reports_map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class ReportsFilterView extends LinearLayout {

    /**
     * These tags are set on the button views in init and read back by click handlers as Integer.
     */
    public static int CATEGORY_TAG = 100;
    public static int STATE_TAG = 200;

    public LinearLayout categoryButton;
    public TextView category;
    public LinearLayout stateButton;
    public TextView state;


    public ReportsFilterView(Context context) {
        super(context);
        this.init(context, null);
    }

    public ReportsFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public ReportsFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        inflate(context, R.layout.view_reports_filter, this);

        this.categoryButton = (LinearLayout) findViewById(R.id.category_ll);
        this.categoryButton.setTag(CATEGORY_TAG);
        this.category = (TextView) findViewById(R.id.category_tv);

        this.stateButton = (LinearLayout) findViewById(R.id.state_ll);
        this.stateButton.setTag(STATE_TAG);
        this.state = (TextView) findViewById(R.id.state_tv);
    }

    public void prepareTexts() {
        // The category label shows the size of the manager's filter; the state label counts how
        // many of the solved and reported flags are on, 0 to 2, e.g. both on gives "(2)".
        int count = ReportListManager.getInstance().filter.size();
        this.category.setText(String.format("%s (%d)", LocaleHelper.getString(R.string.reports_filter_category), count));
        int cs = (ReportListManager.getInstance().filterTypeSolved ? 1 : 0) + (ReportListManager.getInstance().filterTypeReported ? 1 : 0);
        this.state.setText(String.format("%s (%d)", LocaleHelper.getString(R.string.reports_filter_state), cs));
    }
}
