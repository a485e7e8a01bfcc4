/*
 * Sends tel: and mailto: links out of the WebView to the dialer and a mail app, and lets every
 * other URL load in place. It also mirrors page loading into an optional progress view.
 * onPageStarted sets the loading flag and shows the view, while onPageFinished and onReceivedError
 * clear the flag and hide it. The flag is kept even with no view attached, so setProgressView can
 * give a view attached mid-load the right visibility.
 */
package com.dallador.zlepseme_cesko.util.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProgressWebClient extends WebViewClient {
    private View mProgressView = null;
    private boolean mLoading = false;

    public ProgressWebClient() {
    }

    public ProgressWebClient(View progressView) {
        setProgressView(progressView);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
        // Check if the link with a special scheme is not to be handled in the web view
        if (webUrl.startsWith("tel:")) {
            try {
                // Tel link
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(webUrl));
                final Context context = webView.getContext();
                context.startActivity(intent);
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Failed to make call from web link: " + e);
            }
            return true;

        } else if (webUrl.startsWith("mailto:")) {
            try {
                // Email link
                final MailTo mailTo = MailTo.parse(webUrl);
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                final Context context = webView.getContext();
                context.startActivity(intent);
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Failed to send email from web link: " + e);
            }
            return true;
        }
        // Load the link normally
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        setLoading(true);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        setLoading(false);
        super.onPageFinished(view, url);
    }



    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        setLoading(false);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Uses the stored view; showProgress(View, boolean) turns a null view into a no-op, so callers
     * need no check.
     */
    protected void showProgress(boolean show) {
        final View progressView = getProgressView();
        showProgress(progressView, show);
    }

    protected final void showProgress(View progressView, boolean show) {
        if (progressView == null) {
            return;
        }
        if (show) {
            showProgress(progressView);
        } else {
            hideProgress(progressView);
        }
    }

    /**
     * Overridable pair. INVISIBLE keeps the view's layout space, so nearby views do not shift when
     * loading ends.
     */
    protected void showProgress(View progressView) {
        progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgress(View progressView) {
        progressView.setVisibility(View.INVISIBLE);
    }

    protected void setLoading(boolean loading) {
        mLoading = loading;
        showProgress(loading);
    }

    /**
     * The previously set view is not touched, so it keeps whatever visibility it had.
     */
    public void setProgressView(View progressView) {
        mProgressView = progressView;
        boolean updateProgress = isLoading(); // new progress view is visible only while loading
        showProgress(progressView, updateProgress);
    }

    public View getProgressView() {
        return mProgressView;
    }

    public boolean isLoading() {
        return mLoading;
    }
}
