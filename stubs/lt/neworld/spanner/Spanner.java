// Stand-in for lt.neworld.spanner (Spanner), written for this project,
// with only the members the app calls.
package lt.neworld.spanner;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A SpannableStringBuilder that appends text together with its spans. A Typeface given as a
 * span (directly or from a custom SpanBuilder) is wrapped in a span that sets that font.
 */
public class Spanner extends SpannableStringBuilder {

    public Spanner(CharSequence text) {
        super(text);
    }

    public Spanner append(CharSequence text, Span... spans) {
        int start = length();
        append(text);
        int end = length();
        for (Span span : spans) {
            setSpan(span.build(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        if (what instanceof Typeface) {
            what = new FontSpan((Typeface) what);
        }
        super.setSpan(what, start, end, flags);
    }

    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            // Keep a bold or italic style set by an earlier span on top of the new font.
            Typeface old = paint.getTypeface();
            int style = old != null ? old.getStyle() : Typeface.NORMAL;
            paint.setTypeface(style == Typeface.NORMAL ? typeface : Typeface.create(typeface, style | typeface.getStyle()));
        }
    }
}
