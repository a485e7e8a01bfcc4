/*
 * A header strip that sits behind a report card and shows a title, a required marker and a warning
 * line. It also reports how tall that header is, so the owning view can push its card down by that
 * amount. The report views call prepareView first, then getTopMargin to offset their card, and
 * later switch the warning with showWarning and read it with isWarningVisible.
 */
package com.dallador.zlepseme_cesko.report.reportBackgroundView;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class ReportBackgroundView extends ConstraintLayout {

    private LinearLayout mainLl;
    private TextView titleTv;
    private TextView requiredTv;
    private TextView warningTv;

    public ReportBackgroundView(Context context) {
        super(context);

        init(context,null);
    }

    public ReportBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context,attrs);
    }

    public ReportBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.item_report_background_view, this);


        mainLl = findViewById(R.id.main_linear_layout);
        titleTv = findViewById(R.id.report_title_tv);
        requiredTv = findViewById(R.id.report_required_tv);
        warningTv = findViewById(R.id.report_warning_tv);
        // The warning starts INVISIBLE rather than GONE, so it keeps its layout space and showing
        // it later does not move the other header items.
        warningTv.setVisibility(INVISIBLE);
    }

    public void prepareView(String title, String warning, boolean isRequired){
        titleTv.setText(title);
        warningTv.setText(warning);
        requiredTv.setVisibility(isRequired ? View.VISIBLE : View.INVISIBLE);
    }

    public int getTopMargin(){
        int headHeight = 0;

        // With warning text, the height is measured for the warning line laid out at the title
        // text's width plus UtilRes.dpToPxInt(40). Without it, the title's own height is used. A
        // null warning passed to prepareView leaves the text empty, so it takes the else branch.
        if (!warningTv.getText().toString().isEmpty()) {
            Rect bounds = new Rect();
            Paint textPaint = titleTv.getPaint();
            textPaint.getTextBounds(titleTv.getText().toString(), 0,titleTv.getText().length(),bounds);
            int width = bounds.width() + UtilRes.dpToPxInt(40, null);

            headHeight = UtilRes.getTextViewHeight(warningTv, width);
        }
        else {
            headHeight = UtilRes.getTextViewHeight(titleTv, null);
        }

        // Adding the inner layout's top padding gives the full offset the card needs below the
        // header.
        return headHeight + mainLl.getPaddingTop();
    }

    public void showWarning(boolean status){
        warningTv.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isWarningVisible(){
        return warningTv.getVisibility() == VISIBLE;
    }
}
