/*
 * Keeps one process-wide account config and turns it into resolved Android color ints for the UI.
 * sharedManager() creates the instance lazily, loading any config stored as a Gson string in
 * shared preferences. A null custom config means the built-in defaults apply. setNewConfig
 * replaces the config and saves or removes the stored copy. The color getters pass candidate
 * strings through getColor, which tries a primary, a secondary and a fallback color in that order.
 */
package com.dallador.zlepseme_cesko.classes.accountConfig;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;

public class AccountConfigManager {

    private static AccountConfigManager shared;
    private final String ACCOUNT_CONFIG_KEY = "ACCOUNT_CONFIG_KEY";

    private AccountConfig customConfig = null;
    private final AccountConfig defaultConfig = AccountConfig.defaultConfig();

    public AccountConfigManager() { }

    /**
     * The first call reads storage; later calls return the cached instance without reading storage
     * again.
     */
    public static AccountConfigManager sharedManager() {
        if (shared == null) {
            AccountConfigManager newManager = new AccountConfigManager();
            if (newManager.loadConfig() != null) {
                newManager.customConfig = newManager.loadConfig();
            }

            shared = newManager;
        }

        return shared;
    }

    /**
     * Requires a non-null customConfig; apply() queues the write asynchronously.
     */
    public void saveConfig() {
        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(ACCOUNT_CONFIG_KEY, customConfig.toGsonString());
        edit.apply();
    }

    public void removeConfig() {
        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(ACCOUNT_CONFIG_KEY);
        edit.apply();
    }

    /**
     * A missing key reads as empty and yields null, and malformed stored JSON also yields null
     * through fromGsonString.
     */
    public AccountConfig loadConfig() {
        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
        String json = sharedPreferences.getString(ACCOUNT_CONFIG_KEY, "");
        if (json.isEmpty()) {
            return null;
        }
        return AccountConfig.fromGsonString(json);
    }

    // set new config and will save it or remove it
    public void setNewConfig(AccountConfig config) {
        setNewConfig(config, true);
    }

    /**
     * Set new config and will save it or remove it
     */
    public void setNewConfig(AccountConfig config, boolean withSave) {
        this.customConfig = config;

        if (config == null) {
            removeConfig();
        } else {
            if (withSave) {
                saveConfig();
            }
        }
    }

    /**
     * Falls back to the default's false when no custom config is set.
     */
    public boolean startOnGriDetail(){
        return (isCustomConfig() ? customConfig : defaultConfig).startOnGridDetail;
    }

    private AccountConfig getConfig() {
        return isCustomConfig() ? customConfig : defaultConfig;
    }

    private int getColor(String globalColor, String fallback) {
        return getColor(globalColor,null, fallback);
    }

    // Missing or unparseable colors fall through to the secondary color, then to the fallback
    private int getColor(String globalColor, String globalSecondaryColor, String fallback) {

        Integer newColorFromGlobal = null;
        if (globalColor != null) {
            try {
                newColorFromGlobal = Color.parseColor(globalColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Integer newColorFromSecondary = null;
        if (globalSecondaryColor != null) {
            try {
                newColorFromSecondary = Color.parseColor(globalSecondaryColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Integer newColorFromFallback = null;
        if (fallback != null) {
            try {
                newColorFromFallback = Color.parseColor(fallback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (newColorFromGlobal == null) {
            newColorFromGlobal = newColorFromSecondary != null ? newColorFromSecondary : newColorFromFallback;
        }

        return newColorFromGlobal;
    }

    public int getThemeColor() {
        return getColor(getConfig().themeColor, defaultConfig.themeColor);
    }

    /**
     * For a config built from JSON, gridItemColor is buttonColor; if that is missing, themeColor
     * (appColor) is used before the default grid color.
     */
    public int getGridItemColor() {
        return getColor(getConfig().gridItemColor, getConfig().themeColor, defaultConfig.gridItemColor);
    }

    /**
     * The JSON constructor never sets cityHeaderElementColor, so for such a config the result
     * comes from gridItemColor, or else from the default.
     */
    public int getCityHeaderElementColor() {
        return getColor(getConfig().cityHeaderElementColor, getConfig().gridItemColor, defaultConfig.cityHeaderElementColor);
    }

    public int getSplashColor() {
        return getColor(getConfig().splashColor, defaultConfig.splashColor);
    }

    public int getTextColor() {
        return getColor(getConfig().textColor, defaultConfig.textColor);
    }

    public int getCitySelectBackgroundColor() {
        return getColor(getConfig().citySelectBackgroundColor, getConfig().gridItemColor, defaultConfig.citySelectBackgroundColor);
    }

    public int getBarButtonItemColor() {
        return getColor(getConfig().barButtonItemColor, getConfig().themeColor, defaultConfig.barButtonItemColor);
    }

    /**
     * The primary is barButtonItemColor, then textColor; the default navigationItemColor is used
     * only as the last fallback.
     */
    public int getNavigationItemColor() {
        return getColor(getConfig().barButtonItemColor, getConfig().textColor, defaultConfig.navigationItemColor);
    }

    /**
     * Without a custom config the primary is null, so the default confirmColor #28CE82 is
     * returned; with one, its textColor is used if it parses.
     */
    public int getNavigationRightItemColor() {
        return getColor(isCustomConfig() ? customConfig.textColor : null, defaultConfig.confirmColor);
    }

    public int getNavigationRightItemTextColor() {
        return getColor(isCustomConfig() ? customConfig.themeColor : null, defaultConfig.textColor);
    }

    public int getConfirmColor() {
        return getColor(getConfig().confirmColor, defaultConfig.confirmColor);
    }

    public int getMapReportTintColor() {
        return getColor(getConfig().mapReportTintColor, getConfig().themeColor, defaultConfig.mapReportTintColor);
    }

    /**
     * A custom config without a board color resolves to light gray #E0E0E0. With no custom config
     * the primary is null, and the default #20A7DA is used.
     */
    public int getCitySelectBoardColor() {
        String defaultColor = "#E0E0E0";
        return getColor(isCustomConfig() ? (customConfig.citySelectBoardColor != null ? customConfig.citySelectBoardColor : defaultColor) : null, defaultConfig.citySelectBoardColor);
    }

    public int getAdapterAccessoryColor() {
        return getColor(getConfig().adapterAccessoryColor, getConfig().themeColor, defaultConfig.adapterAccessoryColor);
    }

    public int getSegmentSelectedBackgroundColor() {
        return getColor(getConfig().segmentSelectedBackgroundColor, getConfig().themeColor, defaultConfig.segmentSelectedBackgroundColor);
    }

    public int getSegmentUnSelectedTextColor() {
        return getColor(getConfig().segmentUnSelectedTextColor, getConfig().segmentUnSelectedTextColor, defaultConfig.segmentUnSelectedTextColor);
    }

    public int getPhotoReportTitleTextColor() {
        return getColor(getConfig().photoReportTitleTextColor, getConfig().textColor, defaultConfig.photoReportTitleTextColor);
    }

    public int getPhotoReportHeaderColor() {
        return getColor(getConfig().photoReportCategoryHeaderColor, getConfig().themeColor, defaultConfig.photoReportCategoryHeaderColor);
    }

    /**
     * Links take the custom confirmColor (appColor from JSON); otherwise they take the default
     * theme color, not the default confirm color.
     */
    public int getPostLinksColor() {
        return getColor(isCustomConfig() ? customConfig.confirmColor : null, defaultConfig.themeColor);
    }

    /**
     * The post image button and attachment colors both follow the custom confirmColor when it is
     * set, each with its own default.
     */
    public int getPostImageButtonColor() {
        return getColor(isCustomConfig() ? customConfig.confirmColor : null, null, defaultConfig.postImageButtonColor);
    }

    public int getPostImageButtonTextColor() {
        return getColor(getConfig().textColor, null, defaultConfig.textColor);
    }

    public int getPostAttachmentColor() {
        return getColor(isCustomConfig() ? customConfig.confirmColor : null, null, defaultConfig.postAttachmentColor);
    }

    public int getPostAttachmentTextColor() {
        return getColor(isCustomConfig() ? customConfig.textColor : null, null, defaultConfig.postAttachmentTextColor);
    }

    private boolean isCustomConfig() {
        return customConfig != null;
    }

    /**
     * Returns null while the defaults are in use.
     */
    public AccountConfig getCustomConfig() {
        return customConfig;
    }

    public boolean isDefaultConfig() {
        return customConfig == null;
    }
}
