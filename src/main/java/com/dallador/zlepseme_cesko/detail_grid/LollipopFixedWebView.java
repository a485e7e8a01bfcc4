/*
 * WebView whose constructors receive an adjusted context. On API 21 and 22 it is a context built
 * from a fresh default Configuration. On other versions the given context is used after its
 * resources reapply a copy of their current configuration.
 */
package com.dallador.zlepseme_cesko.detail_grid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attributes) {
        super(getFixedContext(context), attributes);
    }

    public LollipopFixedWebView(Context context, AttributeSet attributes, int style) {
        super(getFixedContext(context), attributes, style);
    }

    private static Context getFixedContext(Context context) {
        // createConfigurationContext returns a new context; the caller's context is left unchanged
        // on these two versions.
        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            return context.createConfigurationContext(new Configuration());
        }

        final Resources res = context.getResources();
        res.updateConfiguration(new Configuration(res.getConfiguration()), res.getDisplayMetrics());

        return context;
    }
}
