/*
 * onCreate prepares the WebView before loading the URL from the intent: JavaScript and DOM storage
 * are switched on, and AppWebClient receives the progress view. The static helpers build the URLs
 * and intents that lead here. campaignInfoUrl and cityInfoUrl assemble URLs from the base URLs in
 * ApplicationMobileRadio with Uri.Builder. startWebInfo packs a URL into the extra that onCreate
 * reads. StartCampaignInfoReceiver chains campaignInfoUrl and startWebInfo when its broadcast
 * arrives.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.view.handler.AppWebClient;

/**
 * City screen showing one web page (city info, a campaign, ...) in a WebView. The page comes from
 * the EXTRA_WEB_INFO_URL extra or from loadUrl. "app:" links in the page open app screens through
 * AppWebClient.
 */
public class ActivityWebInfo extends ActivityCity {

    public static final String EXTRA_WEB_INFO_URL = ActivityWebInfo.class.getName() + ".EXTRA_WEB_INFO_URL";

    /**
     * Both stay null until onCreate succeeds; loadUrl's null check covers calls made before that
     * or with a layout lacking the views.
     */
    private WebView mWebView = null;
    private View mProgress = null;

    @Override
    public boolean setContentView() {
        if (!super.setContentView()) {
            return false;
        }

        setContentView(R.layout.activity_web_info);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean success) {
        super.onCreate(savedInstanceState, success);

        if (!success) {
            return;
        }

        mWebView = findViewById(R.id.webView);
        // AppWebClient receives the progress view so it can show and hide it around page loads.
        mProgress = findViewById(R.id.progressWebInfo);

        // The city title is tappable; subclasses decide what a tap does.
        registerViewClick(getTextCity());

        if (mWebView != null) {
            WebSettings settings = mWebView.getSettings();
            // The settings are applied before the load below, so the first page already runs with
            // them.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            mWebView.setWebViewClient(new AppWebClient(mProgress));
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives null, which loadUrl ignores, leaving an empty web view.
            loadUrl(intent.getStringExtra(EXTRA_WEB_INFO_URL));
        }
    }

    /**
     * A null URL, or a layout without a web view, loads nothing.
     */
    public void loadUrl(String url) {
        if (mWebView != null && url != null) {
            mWebView.loadUrl(url);
        }
    }

    public static void startWebInfo(Context context, String url) {
        // This overload omits FLAG_ACTIVITY_NEW_TASK, so it needs an activity context; from a
        // receiver or service, Android refuses to start the activity.
        startWebInfo(context, url, false);
    }

    /**
     * Opens the page in a new ActivityWebInfo. A null URL opens nothing.
     *
     * @param newTask true when the context may not be an activity (the page then starts a task)
     */
    public static void startWebInfo(Context context, String url, boolean newTask) {
        if (context == null || url == null) {
            return;
        }

        Intent intent = new Intent(context, ActivityWebInfo.class).putExtra(EXTRA_WEB_INFO_URL, url);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Page of a campaign, e.g. BASE_URL_CAMPAIGN_INFO + "42?pid=7". The pid parameter is added only
     * when given. A null campaign id gives null.
     */
    public static String campaignInfoUrl(String campaignId, String pid) {
        if (campaignId == null) {
            return null;
        }

        // The id is appended to the base URL as it stands, so the base must end where an id
        // belongs. For example, campaignInfoUrl("42", null) gives the base plus "42" with no
        // query. appendQueryParameter percent-encodes pid.
        Uri.Builder builder = Uri.parse(ApplicationMobileRadio.BASE_URL_CAMPAIGN_INFO + campaignId).buildUpon();
        if (pid != null) {
            builder.appendQueryParameter("pid", pid);
        }
        return builder.build().toString();
    }

    /**
     * Info page of a city, e.g. BASE_URL_CITY_INFO + "?id=42". A null city id gives null.
     */
    public static String cityInfoUrl(String cityId) {
        if (cityId == null) {
            return null;
        }

        // appendQueryParameter encodes the id and adds it after any query the base URL already
        // has, joined with an ampersand.
        return Uri.parse(ApplicationMobileRadio.BASE_URL_CITY_INFO).buildUpon()
                .appendQueryParameter("id", cityId)
                .build().toString();
    }

    public static String cityInfoUrl(CityDetail city) {
        // The id becomes text through String.valueOf, e.g. 42 gives "42", and then takes the
        // string path above.
        return city != null ? cityInfoUrl(String.valueOf(city.getId())) : null;
    }

    /**
     * Opens a campaign page once the Spothill user has logged in. It is registered as a local
     * receiver for the login action, acts once and then unregisters itself.
     */
    public static class StartCampaignInfoReceiver extends BroadcastReceiver {
        /**
         * Both values are fixed when the receiver is created, because onReceive reads nothing from
         * the broadcast intent itself.
         */
        private final String mCampaignId;
        private final String mPid;

        public StartCampaignInfoReceiver(String campaignId, String pid) {
            mCampaignId = campaignId;
            mPid = pid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityBase.unregisterLocalReceiver(context, this);

            // A receiver's context need not be an activity, so the page starts in a new task; a
            // null campaign id yields a null URL, which startWebInfo ignores.
            startWebInfo(context, campaignInfoUrl(mCampaignId, mPid), true);
        }

        public String getCampaignId() {
            return mCampaignId;
        }

        public String getPid() {
            return mPid;
        }
    }
}
