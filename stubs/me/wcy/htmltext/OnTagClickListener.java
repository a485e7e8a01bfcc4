// Stand-in for me.wcy.htmltext (HtmlText), written for this project,
// with only the members the app calls.
package me.wcy.htmltext;

import android.content.Context;

import java.util.List;

/** Taps on the links and images of a text rendered by HtmlText. */
public interface OnTagClickListener {

    /** imageUrls holds every image source of the text in order; position is the tapped one. */
    void onImageClick(Context context, List<String> imageUrls, int position);

    void onLinkClick(Context context, String url);
}
