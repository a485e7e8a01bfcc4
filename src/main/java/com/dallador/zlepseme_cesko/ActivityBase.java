/*
 * Base activity that configures each screen and links its activities together. onCreate fixes
 * phone orientation, colours the status bar, swaps the process-wide default typefaces by
 * reflection and registers a receiver through which startBottomTabActivity finishes every other
 * instance except detail screens. It keeps a list of views whose click listener it owns, routes
 * their clicks to onClick(View, int) and clears them in onDestroy, and it ends an open ActionMode
 * on pause. Static helpers register local receivers, check connectivity with an optional warning
 * dialog, and open URLs by scheme: mail, phone calls after a permission request, in-app tabs with
 * an auth token for survey pages, or an external browser.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityBase extends SplashActivity implements View.OnClickListener
{
    public static final String CLOSE_ALL_ACTIVITY_BROADCAST = "Mobilni_Rozhlas.base.close";

    /**
     * Set to this in onCreate; the close receiver checks its class to decide whether to finish.
     */
    protected ActivityBase mInstance;
    /**
     * Views whose listener was set to this activity; onDestroy detaches them all to drop the
     * references.
     */
    private final List<View> mRegisteredOnClickViewArray = new ArrayList<>();
    /**
     * Non-null only between onActionModeStarted and onActionModeFinished.
     */
    private ActionMode mActionMode = null;
    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mCloseAllActivityReceiver = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // nastav nastaveni orientace obrazovky pro aktualni zarizeni
        applyRequestedOrientation();

        // Called before setContentView, so the theme colour from the account configuration applies
        // from the first frame on API 21 and newer.
        prepareStatusBarView();

        // Each call replaces a static Typeface field, so the change is process-wide and is
        // repeated by every activity that extends this one; a missing asset throws and is only
        // printed.
        try {
            setDefaultFont(this, "DEFAULT", "sf-san-francisco-ui-display-regular-5970697a4f1f5.otf");
            setDefaultFont(this, "MONOSPACE", "sf-san-francisco-ui-display-regular-5970697a4f1f5.otf");
            setDefaultFont(this, "SERIF", "sf-san-francisco-ui-display-regular-5970697a4f1f5.otf");
            setDefaultFont(this, "SANS_SERIF", "sf-san-francisco-ui-display-regular-5970697a4f1f5.otf");
        } catch(Exception e) {
            e.printStackTrace();
        }

        mInstance = this;

        mCloseAllActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Simple class name of the activity being opened by startBottomTabActivity.
                String classname = intent.getStringExtra("class");
                if(mInstance instanceof ActivityTimelineDetail) {//Activita detailu se nezavre
                    return;
                }
                // Compares simple names only, so the target activity and any activity class
                // sharing its simple name survive, while every other instance finishes.
                if(!mInstance.getClass().getSimpleName().equals(classname)) {//Pokud tagova class nesedi, zavre se activita
                    Log.e("Close", ""+mInstance);
                    finish();
                }
            }
        };

        // From API 33 registerReceiver requires an explicit export flag; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCloseAllActivityReceiver, new IntentFilter(CLOSE_ALL_ACTIVITY_BROADCAST), Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(mCloseAllActivityReceiver, new IntentFilter(CLOSE_ALL_ACTIVITY_BROADCAST));
        }

    }

    protected void prepareStatusBarView()
    {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(AccountConfigManager.sharedManager().getThemeColor());
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Runs prepareTexts after the layout is inflated so subclass overrides can find their
        // views.
        super.setContentView(layoutResID);

        prepareTexts();
    }

    protected void prepareTexts()
    {
        // vlastni nastaveni textu na view
    }

    protected void setTextToView(int id, int textId)
    {
        Window window = getWindow();
        // Looks up the view by id from the root of the window's decor view.
        UtilText.setTextToView(window.getDecorView().getRootView(), id, textId);
    }

    protected void setTextToView(String id, int textId)
    {
        Window window = getWindow();
        UtilText.setTextToView(window.getDecorView().getRootView(), id, textId);
    }

    private static void setDefaultFont(Context ctx, String keyText, String assetPath) {
        Typeface regular = Typeface.createFromAsset(ctx.getAssets(), assetPath);
        replaceFont(keyText, regular);
    }

    private static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            // Looks up a static Typeface field by name such as DEFAULT; an unknown name or denied
            // access is printed and the default stays unchanged.
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches click listeners before super.onDestroy, while the views still exist.
        clearRegisteredOnClickViewArray();

        if (mCloseAllActivityReceiver != null)
        {
            unregisterReceiver(mCloseAllActivityReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // Dismisses any visible progress HUD whenever this activity finishes.
        ProgressHUD.dismiss();
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // je-li otevrene ActionMode, uzavri ho
        // (resp. schovej z aktivity vyskakovaci menu s moznostmi napr. jako Kopirovat ci smazat vybrana data)
        endActionMode();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        this.mActionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        this.mActionMode = null;
    }

    /**
     * Finishing the mode triggers onActionModeFinished, which clears the field.
     */
    private void endActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected void applyRequestedOrientation() {
        // Tablets keep the default orientation; on phones the screen is locked to portrait in
        // either direction.
        if (!UtilRes.isTablet(getResources())) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) { // API 26 == Android 8.0
                // na Android 8.0 se orientace nenastavuje
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    public boolean registerLocalReciever(BroadcastReceiver rec, String... actions) {
        return ActivityBase.registerLocalReciever(this, rec, actions);
    }

    public boolean unregisterLocalReceiver(BroadcastReceiver rec) {
        return ActivityBase.unregisterLocalReceiver(this, rec);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver rec) {
        // Exceptions, for example from unregistering a receiver that was never registered, are
        // logged instead of thrown, so onDestroy can call this unconditionally.
        try {
            super.unregisterReceiver(rec);
        } catch (Throwable t) {
            Log.w(getClass().getSimpleName(), "Failed to unregister receiver (" + rec + ")" + t);
        }
    }

    protected void registerViewClick(View v) {
        if (v != null) {
            // No duplicate check: a view registered twice appears twice and is removed once per
            // clear iteration.
            mRegisteredOnClickViewArray.add(v);
            v.setOnClickListener(this);
        }
    }

    protected void unregisterViewClick(View v) {
        // Removes only the first matching entry.
        mRegisteredOnClickViewArray.remove(v);
        if (v != null) {
            v.setOnClickListener(null);
        }
    }

    protected final void clearRegisteredOnClickViewArray() {
        // Terminates because each pass removes the element at index 0, which is the first match
        // for remove.
        while (!mRegisteredOnClickViewArray.isEmpty()) {
            View v = mRegisteredOnClickViewArray.get(0); // vzdy prvni prvek seznamu
            unregisterViewClick(v);
        }
    }

    protected void onClick(View v, int id) {
        // default -> nothing to do
    }

    @Override
    public void onClick(View v) {
        // A null view is passed on with id 0.
        onClick(v, v != null ? v.getId() : 0);
    }

    public static boolean registerLocalReciever(Context activity, BroadcastReceiver rec, String... actions)
    {
        // Returns false without registering when any argument is null; an empty actions array
        // registers a filter that matches nothing.
        if (activity != null && rec != null && actions != null) {
            // registrace local receiveru
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }

            LocalBroadcastManager.getInstance(activity).registerReceiver(rec, filter);

            return true;
        }
        return false;
    }

    public static boolean unregisterLocalReceiver(Context ctx, BroadcastReceiver rec) {
        if (ctx != null && rec != null) {
            try {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(rec);
                return true;
            } catch (Throwable t) {
                Log.w("ActivityBase", ctx + "failed to unregister reciever " + rec);
            }
        }
        return false;
    }

    public boolean checkConnection()
    {
        return checkConnection(true);
    }
    public boolean checkConnection(boolean showWarning)
    {
        // Returns true at once when connected; otherwise it shows the warning dialog only if
        // showWarning is set.
        if (UtilNet.isConnected(this))
        {
            return true;
        }
        if (showWarning)
        {
            new WarningDialog()
                    .setTitle(LocaleHelper.getString(R.string.no_internet_connection))
                    .setPositiveButton("OK")
                    .show(getSupportFragmentManager());
        }

        return false;
    }

    public static boolean openDeviceBrowserFor(Context ctx, String url) {
        return openDeviceBrowserFor(ctx, url, false);
    }

    public static boolean openDeviceBrowserFor(Context ctx, String url, boolean alwaysInternalBrowser) {
        // A null or empty URL returns false without opening anything.
        if (url == null || url.isEmpty()) {
            return false;
        }

        // Returns true even when no app can handle the mail link; that exception is only printed.
        if (url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                ctx.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
            return true;
        } else if (url.startsWith("tel:")) {
            // vyzadej opravneni pro volani
            final String tel = url;
            // The call starts asynchronously once CALL_PHONE is granted; this returns true before
            // the outcome, and a denial does nothing.
            Util.requestPermissions(ctx, null, new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                    ctx.startActivity(i);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> arrayList) {

                }
            }, "android.permission.CALL_PHONE");
            return true;
        } else {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            if (alwaysInternalBrowser) {
                // This offers page, with or without a trailing slash, opens the in-app detail
                // screen and preselects the marketplace tab instead of a browser, and returns
                // false.
                if (url.equals("https://club.civic-hub.example/nabidky") || url.equals("https://club.civic-hub.example/nabidky/")) {
                    ActivityDetailBase.startDetail(ctx, new City("Civic Hub klub", 34358));
                    DetailGridAdapter.sharedInstance().selectOnceAsRoot = "marketplace";
                    return false;
                } else {
                    String finalUrl = url;
                    // For survey pages the token is fetched asynchronously; true is returned
                    // before the callback opens the tab.
                    if(isSurveyUrl(url, "civic-hub.example", "/app/anketa/") ||
                       isSurveyUrl(url, "civic-hub-sk.example", "/app/anketa/") ||
                       isSurveyUrl(url, "civic-hub-de.example", "/app/umfrage/") ||
                       isSurveyUrl(url, "civic-hub-hu.example", "/app/felmeres/")) {
                        // k URL ankety se pripoji autorizacni token
                        ApiManager.getInstance().getTokenHeader(header -> {
                            // Forces https so the token is appended only to an encrypted URL.
                            String urlWithAuth = finalUrl.replaceFirst("(?i)^http://", "https://");
                            for (Map.Entry<String, String> entry : header.entrySet()) {
                                if ("Authorization".equals(entry.getKey())) {
                                    // Strips the "Bearer " prefix and appends the bare token, for
                                    // example "…/app/anketa/5?x=1" becomes
                                    // "…/app/anketa/5?x=1&auth=TOKEN".
                                    String authToken = entry.getValue().replace("Bearer ", "");
                                    if (urlWithAuth.contains("?")) {
                                        urlWithAuth += "&auth=" + authToken;
                                    } else {
                                        urlWithAuth += "?auth=" + authToken;
                                    }
                                }
                            }
                            try {
                                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                                customTabsIntent.launchUrl(ctx, Uri.parse(urlWithAuth));
                            } catch (Throwable tx) {
                                tx.printStackTrace();
                                // The fallback opens finalUrl, which has neither the token nor the
                                // https upgrade.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                try {
                                    ctx.startActivity(intent);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                        return true;
                    } else {
                        try {
                            // If the custom tab cannot launch, control falls through to the
                            // external ACTION_VIEW below.
                            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                            customTabsIntent.launchUrl(ctx, Uri.parse(url));
                            return true;
                        } catch (Throwable tx) {
                            tx.printStackTrace();
                        }
                    }
                }
            }
            // Reached when alwaysInternalBrowser is false or the custom tab failed; returns true
            // even if no browser handles the intent.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ctx.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        }
    }

    private static boolean isSurveyUrl(String url, String domain, String pathPrefix) {
        // The host is lowercased and must equal the domain or end with "." plus the domain, so a
        // subdomain like "app.d.example" matches "d.example" but "xd.example" does not; the path
        // prefix check is case-sensitive.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        boolean hostMatches = host.equals(domain) || host.endsWith("." + domain);
        return hostMatches && path.startsWith(pathPrefix);
    }

    public void startBottomTabActivity(Class<?> activityClass)
    {
        // Broadcasts first so every other ActivityBase whose simple name differs from the target
        // finishes; the new instance is started afterwards and also survives because its name
        // matches.
        Intent intent = new Intent(CLOSE_ALL_ACTIVITY_BROADCAST);
        intent.putExtra("class", activityClass.getSimpleName());
        sendBroadcast(intent);

        Intent intent1 = new Intent(this, activityClass);
        startActivity(intent1);
    }



}
