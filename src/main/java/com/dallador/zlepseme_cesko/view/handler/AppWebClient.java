/*
 * Intercepts WebView links that start with the "app:" scheme and turns them into in-app
 * navigation, while every other URL falls through to the progress-tracking base client.
 * shouldOverrideUrlLoading strips the prefix and hands the remaining action name to onAppAction.
 * If the context is an ActivityCity, that activity opens the screen itself; otherwise the matching
 * activity is started from the view's context.
 */
package com.dallador.zlepseme_cesko.view.handler;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ActivityEmergency;
import com.dallador.zlepseme_cesko.ActivityPhotoReport;
import com.dallador.zlepseme_cesko.util.web.ProgressWebClient;

public class AppWebClient extends ProgressWebClient {
    /**
     * A link must begin with exactly this text to be handled in the app; for example,
     * "app:fotoreport" yields the action "fotoreport".
     */
    public static final String URL_APP_PREFIX = "app:";

    public AppWebClient() {
        super();
    }

    public AppWebClient(View vProgress) {
        super(vProgress);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wbView, String sUrl) {
        if (sUrl.startsWith(URL_APP_PREFIX)) {
            onAppAction(wbView.getContext(), sUrl.replaceFirst(URL_APP_PREFIX, ""));
            // Returning true stops the WebView from loading the link, even when the action name
            // matches no case below.
            return true;
        }

        return super.shouldOverrideUrlLoading(wbView, sUrl);
    }

    protected void onAppAction(Context context, String sAction)
    {
        if (context == null)
            return;

        switch (sAction)
        {
            case "fotoreport":
                if (context instanceof ActivityCity)
                    ((ActivityCity) context).openPhotoReport();
                else
                    ActivityPhotoReport.startPhotoReport(context, null);
                break;

            case "helplines":
                if (context instanceof ActivityCity)
                    ((ActivityCity) context).openEmergency();
                else {
                    Intent intent = new Intent(context, ActivityEmergency.class);
                    context.startActivity(intent);
                }
                break;
        }
    }
}
