/*
 * Loads strings, plurals and drawables in a chosen language rather than the device's, defaulting
 * to the language code of the app-wide target held in ApplicationMobileRadio. Every lookup goes
 * through getResources, which copies the application context's configuration, swaps in the
 * requested locale and reads from a context built for it.
 */
package com.dallador.zlepseme_cesko.util.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;

import java.util.Locale;

public class LocaleHelper {

    public static String getString(int resId) {
        return getStringByLocal(ApplicationMobileRadio.appContext, resId, ApplicationMobileRadio.mAppTarget.code);
    }

    public static String getString(int resId, String code) {
        return getStringByLocal(ApplicationMobileRadio.appContext, resId, code);
    }

    /**
     * A null target falls back to the app-wide target's code.
     */
    public static String getString(int resId, AppTarget target) {
        if(target != null)
            return getStringByLocal(ApplicationMobileRadio.appContext, resId, target.code);

        return getString(resId);
    }

    public static String getQuantityString(int resId, int quantity) {
        return getQuantityStringByLocal(ApplicationMobileRadio.appContext, resId, quantity, ApplicationMobileRadio.mAppTarget.code);
    }

    public static String getStringByLocal(Context context, int resId, String code) {
        return getResources(context, code).getString(resId);
    }

    public static String getQuantityStringByLocal(Context context, int resId, int quantity, String code) {
        return getResources(context, code).getQuantityString(resId, quantity);
    }

    public static Drawable getDrawable(int resId) {
        return getResources(ApplicationMobileRadio.appContext, ApplicationMobileRadio.mAppTarget.code).getDrawable(resId);
    }

    public static Drawable getDrawable(int resId, AppTarget target) {
        if(target == null)
            return getDrawable(resId);
        return getResources(ApplicationMobileRadio.appContext, target.code).getDrawable(resId);
    }

    /**
     * A new configuration context is built on every call and nothing is cached. The copied
     * configuration keeps every other setting and changes only the locale.
     */
    private static Resources getResources(Context context, String code) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale(code));
        context = context.createConfigurationContext(conf);
        return context.getResources();
    }
}
