// Stand-in for me.wcy.htmltext (HtmlText), written for this project,
// with only the members the app calls.
package me.wcy.htmltext;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders an HTML string into a TextView with android.text.Html. Links and images become
 * clickable spans that report to the OnTagClickListener; the After hook may rewrite the
 * rendered text before it is shown.
 */
public class HtmlText {

    public interface After {
        CharSequence after(SpannableStringBuilder ssb);
    }

    private final String source;
    private OnTagClickListener onTagClickListener;
    private After after;

    private HtmlText(String source) {
        this.source = source;
    }

    public static HtmlText from(String source) {
        return new HtmlText(source);
    }

    public HtmlText setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
        return this;
    }

    public HtmlText after(After after) {
        this.after = after;
        return this;
    }

    public void into(TextView textView) {
        String html = source != null ? source : "";
        Spanned spanned;
        // No ImageGetter is passed to Html.fromHtml, so each img tag shows Android's placeholder
        // drawable and no picture is ever loaded, unlike the HtmlText library, which fetches
        // images through the image loader set on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);

        if (onTagClickListener != null) {
            final OnTagClickListener listener = onTagClickListener;
            for (URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
                final String url = urlSpan.getURL();
                int start = text.getSpanStart(urlSpan);
                int end = text.getSpanEnd(urlSpan);
                int flags = text.getSpanFlags(urlSpan);
                text.removeSpan(urlSpan);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onLinkClick(widget.getContext(), url);
                    }
                }, start, end, flags);
            }

            ImageSpan[] imageSpans = text.getSpans(0, text.length(), ImageSpan.class);
            final List<String> imageUrls = new ArrayList<>();
            for (ImageSpan imageSpan : imageSpans) {
                imageUrls.add(imageSpan.getSource());
            }
            for (int i = 0; i < imageSpans.length; i++) {
                final int position = i;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onImageClick(widget.getContext(), imageUrls, position);
                    }
                }, text.getSpanStart(imageSpans[i]), text.getSpanEnd(imageSpans[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        CharSequence result = after != null ? after.after(text) : text;
        textView.setText(result);
    }
}
