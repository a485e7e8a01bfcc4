/*
 * A form field for a report's free-text description: a ReportBackgroundView header sits behind a
 * card that holds an EditText. prepareView fills the header, text and hint, pushes the card down
 * by the header height, and wires listeners that forward each edit and clear any shown warning.
 * makeVisualWarning later checks the text and, when the check fails, shows the header warning and
 * a card stroke. The reportAlertText flag given to prepareView picks the check: non-blank text, or
 * at least five characters.
 */
package com.dallador.zlepseme_cesko.report.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.report.reportBackgroundView.ReportBackgroundView;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class ReportDescriptionView extends LinearLayout {

    private ReportBackgroundView descriptionBackgroundView;
    private MaterialCardView descriptionCardView;
    private EditText descriptionEditText;

    /**
     * The card's top margin as set in the layout, kept so each prepareView call adds the header
     * height to this base instead of to a margin that was already shifted.
     */
    private int originalMainCardTopMargin = -1;

    public interface ReportDescriptionViewListener {
        void descriptionText(String descriptionText);
    }
    private ReportDescriptionViewListener mListener;

    public ReportDescriptionView(Context context) {
        super(context);

        init(context,null);
    }

    public ReportDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context,attrs);
    }

    public ReportDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        setOrientation(VERTICAL);

        inflate(context, R.layout.item_report_description, this);

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        descriptionCardView = findViewById(R.id.main_card_view);
        descriptionBackgroundView = findViewById(R.id.background_view);
        originalMainCardTopMargin = ((MarginLayoutParams) descriptionCardView.getLayoutParams()).topMargin;
    }

    /**
     * Set by prepareView; picks which check makeVisualWarning runs.
     */
    private boolean mReportAlertText = false;
    /**
     * The title is used as the hint as well.
     */
    public void prepareView(String title, String desriptionText, Rect margins, boolean isRequired, boolean reportAlertText, ReportDescriptionViewListener listener) {
        prepareView(title, desriptionText, title, margins, isRequired, reportAlertText, listener);
    }

    public void prepareView(String title, String desriptionText, String hint, Rect margins, boolean isRequired, boolean reportAlertText, ReportDescriptionViewListener listener){

        // Margins go on the inner main_constraint_layout, not on this view; with null, the
        // layout's own margins stay as they are.
        if (margins != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
            View layout = findViewById(R.id.main_constraint_layout);
            layout.setLayoutParams(layoutParams);
        }

        mReportAlertText = reportAlertText;
        mListener = listener;

        // The warning text matches the check makeVisualWarning will run: an empty-text message in
        // alert mode, a minimum-length message otherwise.
        String warning = reportAlertText ? LocaleHelper.getString(R.string.report_description_empty) : LocaleHelper.getString(R.string.report_comment_description_at_least_characters);
        descriptionBackgroundView.prepareView(title, warning, isRequired);

        // The EditText is looked up here rather than in init, so prepareView must run before
        // makeVisualWarning. On the first call the text is set before the watcher is added, so the
        // listener is not told about the initial value.
        descriptionEditText = findViewById(R.id.description_edit_text);
        descriptionEditText.setHint(hint);
        descriptionEditText.setText(desriptionText);

        MarginLayoutParams mainCardLayoutParams = (MarginLayoutParams) descriptionCardView.getLayoutParams();
        // This must run after the header is filled, because getTopMargin measures the title and
        // warning text set just above.
        mainCardLayoutParams.topMargin = originalMainCardTopMargin + descriptionBackgroundView.getTopMargin();

        descriptionCardView.setLayoutParams(mainCardLayoutParams);

        descriptionEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While the field has focus, keep the parent from intercepting touches, except for scroll events
                if (v.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                // Returning false lets the EditText handle the event itself, so typing, cursor
                // moves and its own scrolling still work.
                return false;
            }
        });

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mListener != null) {
                    // Sends the whole current text on every change, not just the part that
                    // changed.
                    mListener.descriptionText(descriptionEditText.getText().toString());
                }

                // Any edit clears a shown warning and the card stroke; they come back only when a
                // later makeVisualWarning call fails.
                if (descriptionBackgroundView.isWarningVisible()){
                    descriptionBackgroundView.showWarning(false);
                    descriptionCardView.setStrokeWidth(0);
                }
            }
        });
    }



    public boolean makeVisualWarning(){

        boolean warning = false;

        if (mReportAlertText) {
            // In alert mode, text made only of whitespace also warns, because it is trimmed.
            warning = descriptionEditText.getText() == null || descriptionEditText.getText().toString().trim().isEmpty();
        }else{
            String description = descriptionEditText.getText().toString();

            // count code points so that emoji / multibyte characters count as one character
            int charCount = 0;
            for (int offset = 0; offset < description.length(); ) {
                int codepoint = description.codePointAt(offset);
                offset += Character.charCount(codepoint);
                charCount++;
            }

            // Example: "Ahoj😀" has length 6 because the emoji is a surrogate pair, but it counts
            // as 5 code points, so no warning. "ab😀" counts as 3 and warns. Nothing is trimmed
            // here, so five spaces pass.
            warning = charCount < 5;
        }

        if (warning) {
            descriptionBackgroundView.showWarning(true);
            descriptionCardView.setStrokeWidth(3);
        }

        // True means the check failed and the warning is now shown. A passing check leaves any
        // current warning as it is.
        return warning;
    }
}
