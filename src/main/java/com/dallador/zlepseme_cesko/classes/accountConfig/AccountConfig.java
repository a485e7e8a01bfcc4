/*
 * Holds an account's branding colors, splash image link, logo and start-screen flag, and moves it
 * between three forms: hard-coded defaults, a server JSON object and a Gson string for local
 * storage. Fields are package-private, so the manager in this package reads them directly. Any
 * field left null is resolved later by the manager's fallback chain.
 */
package com.dallador.zlepseme_cesko.classes.accountConfig;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

public class AccountConfig {

    String themeColor;
    String splashColor;
    String gridItemColor;
    String cityHeaderElementColor;
    String barButtonItemColor;
    String textColor;
    String navigationItemColor;
    String citySelectBackgroundColor;
    String splashImageLink;
    String citySelectBoardColor;
    String confirmColor;
    String adapterAccessoryColor;
    String segmentSelectedBackgroundColor;
    String segmentUnSelectedTextColor;
    String photoReportTitleTextColor;
    String photoReportCategoryHeaderColor;
    String mapReportTintColor;
    public String logo = null;
    String postImageButtonColor;
    String postAttachmentColor;
    String postAttachmentTextColor;
    boolean startOnGridDetail;


    /**
     * Gson can build instances through this no-argument constructor before filling fields from
     * JSON.
     */
    public AccountConfig() { }

    /**
     * Every color field gets a value here, but splashImageLink is null, so a default config
     * reports isEmpty() as true.
     */
    static AccountConfig defaultConfig() {
        AccountConfig config = new AccountConfig();
        config.themeColor = "#0144AF";
        config.splashImageLink = null;
        config.splashColor = "#0144AF";

        config.cityHeaderElementColor = "#0136A6";
        config.gridItemColor = "#0136A6";
        config.textColor = "#FFFFFF";
        config.navigationItemColor = "#36BEF2";
        config.barButtonItemColor = "#36BEF2";
        config.citySelectBackgroundColor = "#0136A6";
        config.confirmColor = "#28CE82";
        config.mapReportTintColor = "#36BEF2";
        config.citySelectBoardColor = "#20A7DA";
        config.adapterAccessoryColor = "#20A7DA";
        config.segmentSelectedBackgroundColor = "#20A7DA";
        config.segmentUnSelectedTextColor = "#4A4A4A";
        config.photoReportTitleTextColor = "#20A7DA";
        config.photoReportCategoryHeaderColor = "#20A7DA";
        config.postImageButtonColor = "#1BB4EC";
        config.postAttachmentColor = "#E1F6FD";
        config.postAttachmentTextColor = "#36BEF2";
        config.startOnGridDetail = false;


        return config;
    }

    /**
     * Sets only seven fields; every other color stays null and is later resolved through
     * fallbacks.
     */
    public AccountConfig(String themeColor,
                         String splashImageLink,
                         String splashColor,
                         String gridItemColor,
                         String textColor,
                         String confirmColor,
                         boolean isGrid) {
        this.themeColor = themeColor;
        this.splashImageLink = splashImageLink;
        this.splashColor = splashColor;
        this.gridItemColor = gridItemColor;
        this.textColor = textColor;
        this.confirmColor = confirmColor;
        this.startOnGridDetail = isGrid;
    }

    /**
     * appColor feeds both themeColor and confirmColor, buttonColor becomes gridItemColor and
     * buttonTextColor becomes textColor. startOnGridDetail is true when defaultTab reads
     * "menu_items", and an empty string is passed as the default for that key.
     */
    public AccountConfig(JSONObject json, String logo) {
        this(
                UtilJson.getString(json, "appColor", null),
                UtilJson.getString(json, "welcomeImagePath", null),
                UtilJson.getString(json, "welcomeColor", null),
                UtilJson.getString(json, "buttonColor", null),
                UtilJson.getString(json, "buttonTextColor", null),
                UtilJson.getString(json, "appColor", null),
                UtilJson.getString(json, "defaultTab","").equals("menu_items")
        );

        this.logo = logo;
    }

    /**
     * Returns null for null input or malformed JSON; the syntax error is only printed.
     */
    public static AccountConfig fromGsonString(String data) {

        if (data != null) {
            Gson gson = new Gson();
            try {
                return gson.fromJson(data, AccountConfig.class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String toGsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getSplashImageLink() {
        return splashImageLink;
    }

    /**
     * True when any of splashImageLink, splashColor, themeColor or textColor is null, for example
     * a JSON config without welcomeImagePath.
     */
    public boolean isEmpty() {
        return splashImageLink == null || splashColor == null ||
                themeColor == null ||
                textColor == null;
    }
}
