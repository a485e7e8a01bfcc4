// Stand-in for lt.neworld.spanner (Spanner), written for this project,
// with only the members the app calls.
package lt.neworld.spanner;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

/** Factories of the Span kinds the app uses. */
public class Spans {

    public static Span foreground(final int color) {
        return new Span(new SpanBuilder() {
            @Override
            public Object build() {
                return new ForegroundColorSpan(color);
            }
        });
    }

    public static Span bold() {
        return new Span(new SpanBuilder() {
            @Override
            public Object build() {
                return new StyleSpan(Typeface.BOLD);
            }
        });
    }

    public static Span underline() {
        return new Span(new SpanBuilder() {
            @Override
            public Object build() {
                return new UnderlineSpan();
            }
        });
    }

    /**
     * Makes the text tappable (needs a LinkMovementMethod on the TextView). It leaves the look
     * alone: colour and underline come from the other spans given with it.
     */
    public static Span click(final View.OnClickListener listener) {
        return new Span(new SpanBuilder() {
            @Override
            public Object build() {
                return new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }
                };
            }
        });
    }

    /** The builder's object is applied as returned; a Typeface is applied as the font. */
    public static Span custom(SpanBuilder builder) {
        return new Span(builder);
    }
}
