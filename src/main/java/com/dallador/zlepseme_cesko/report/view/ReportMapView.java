/*
 * A report section that inflates the address map layout. Its only behaviour is marking the address
 * card with a 3-pixel stroke as a warning and removing that mark by setting the stroke back to 0.
 */
package com.dallador.zlepseme_cesko.report.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;
import com.dallador.zlepseme_cesko.R;

public class ReportMapView extends ConstraintLayout {
    public ReportMapView(Context context) {
        super(context);
        init(context,null);
    }

    public ReportMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ReportMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.item_report_map, this);
    }

    public void showWarningBoard(){
        // The card is looked up on each call instead of being kept in a field.
        MaterialCardView addressMc = findViewById(R.id.address_card_view);
        addressMc.setStrokeWidth(3);
    }

    public void hideWarningBoard(){
        MaterialCardView addressMc = findViewById(R.id.address_card_view);
        addressMc.setStrokeWidth(0);
    }
}
