/*
 * A compound view made of a label, a switch and a collapsible info panel, inflated from
 * gdpr_layout. At init, styled attributes supply the info text, the panel's initial visibility,
 * and the label's size and style. prepareTexts builds the label from localized parts, and its
 * middle part is a clickable link that toggles the info panel. set() changes the optional extra
 * text, the required marker and the city suffix, then rebuilds the label. Owners read the switch
 * through getLabelSwitch() and fill the panel with setInfoText.
 */
package com.dallador.zlepseme_cesko.login.gdpr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import lt.neworld.spanner.SpanBuilder;
import me.wcy.htmltext.HtmlText;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

public class GdprSwitchView extends LinearLayout {
    private TextView label;
    private Switch labelSwitch;
    private TextView infoLabel;

    /**
     * These three fields are read only by prepareTexts, so changing them requires set() to rebuild
     * the label.
     */
    private String additionalInfo = null;
    private boolean showRequired = false;
    private boolean isCityGDPR = false;


    public GdprSwitchView(Context context) {
        super(context);
        init(context, null);
    }

    public GdprSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GdprSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflation must come before the findViewById calls. The styled attributes are read by index 0
     * to 3 and recycled afterwards.
     */
    private void init(Context context, AttributeSet set) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.gdpr_layout, this);

        label = (TextView) findViewById(R.id.label);
        labelSwitch = (Switch) findViewById(R.id.sw);
        infoLabel = (TextView) findViewById(R.id.infoLabel);

        if (set != null) {
            TypedArray typedArray = context.obtainStyledAttributes(set,R.styleable.gdprswitchview);
            String info = typedArray.getString(0);
            infoLabel.setText(info);
            boolean info_visible = typedArray.getBoolean(1,false);
            changeInfoVisibility(info_visible);
            // The default passed to getFloat never takes effect, because setTextSize runs only
            // when the attribute is present; setTextSize interprets the value as sp.
            float custom_text_size = typedArray.getFloat(2,label.getTextSize());
            if (typedArray.hasValue(2)) {
                label.setTextSize(custom_text_size);
            }
            // The style int, NORMAL by default, is applied on top of the label's current typeface.
            int tf_type = typedArray.getInt(3, Typeface.NORMAL);
            label.setTypeface(label.getTypeface(), tf_type);
            typedArray.recycle();
        }

        prepareTexts(context);
    }

    public void changeInfoVisibility(boolean is_visible){
        findViewById(R.id.infoView).setVisibility(is_visible ? View.VISIBLE : View.GONE);
    }
    public void setInfoText(Integer resStringId){
        infoLabel.setText(resStringId);
    }
    /**
     * The string is rendered as HTML into the info panel.
     */
    public void setInfoText(String info_text){
        HtmlText.from(info_text).into(infoLabel);
    }

    public void set(String info, boolean showRequired, boolean city_GDPR, Context context){
        this.additionalInfo = info;
        this.showRequired = showRequired;
        this.isCityGDPR = city_GDPR;
        prepareTexts(context);
    }
    private void prepareTexts(Context context){


        // The label is rebuilt from scratch each time, in this order: part 1, the part 2 link, the
        // optional extra text, the optional red required note, and part 3 for a city.
        Spanner spannableBuilder = new Spanner("");
        spannableBuilder.append(LocaleHelper.getString(R.string.GDPR_part1), Spans.custom(new SpanBuilder() {
            @Override
            public Object build() {
                return label.getTypeface();
            }
        }), Spans.foreground(Color.BLACK));

        spannableBuilder.append(LocaleHelper.getString(R.string.GDPR_part2), Spans.custom(new SpanBuilder() {
            @Override
            public Object build() {
                return label.getTypeface();
            }
        }), Spans.click(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the link flips the panel between VISIBLE and GONE.
                changeInfoVisibility(findViewById(R.id.infoView).getVisibility() == View.VISIBLE ? false : true);
            }
        }), Spans.foreground(Color.parseColor("#20A7DA")));

        // The extra text is prefixed with a space, so additionalInfo "X" appends " X".
        if (additionalInfo != null){
            spannableBuilder.append(" " + additionalInfo, Spans.custom(new SpanBuilder() {
                @Override
                public Object build() {
                    return label.getTypeface();
                }
            }), Spans.foreground(Color.BLACK));
        }

        if (showRequired) {
            spannableBuilder.append(" " + LocaleHelper.getString(R.string.GDPR_info_required), Spans.custom(new SpanBuilder() {
                @Override
                public Object build() {
                    return label.getTypeface();
                }
            }), Spans.foreground(Color.RED));
        }

        if (isCityGDPR) {
            spannableBuilder.append(LocaleHelper.getString(R.string.GDPR_part3), Spans.custom(new SpanBuilder() {
                @Override
                public Object build() {
                    return label.getTypeface();
                }
            }), Spans.foreground(Color.BLACK));
        }

        label.setText(spannableBuilder);
        // Without LinkMovementMethod the click span would not receive taps.
        label.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public Switch getLabelSwitch() {
        return labelSwitch;
    }

}
