/*
 * Holds one city subscription of the user: its ids, subscription type, alias flag and consent
 * code, plus the city's display data. Instances come from a JSON object, from a City picked in
 * search, or from the two factories that build the whole-country and my-following pseudo entries.
 * toJSON writes the subscription back in a related but not identical shape. Equality and hashing
 * use cityId alone, so two settings for the same city collapse in sets and maps whatever their
 * other fields. Alias entries can be given a long id above NO_ALIAS_CITY_ID_PREFIX, and the static
 * helpers map such ids back to the whole-country API id.
 */
package com.dallador.zlepseme_cesko.manager.user.UserCity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfig;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, представляющий Id города пользователя
 *
 * "cityId" : 1,
 * "userId" : 1,
 * "subscriptionType" : 1,
 * "externalId" : "string",
 */
public class MRCitySettings {
    /**
     * Id that fakeIdToOriginal returns in place of any fake alias id.
     */
    public static final int CITY_API_WHOLE_COUNTRY = 1;
    /**
     * Local cityId of the whole-country entry. It is also the field default, so name-only
     * instances and the whole-country entry compare equal until setCityId runs.
     */
    public static final int CITY_WHOLE_COUNTRY = -2;
    /**
     * cityId given to the entry built by createMyFollowingCity.
     */
    public static final int CITY_MY_FOLLOWING = -200;
    /**
     * Base that getFakeCityId adds to gdprCode. isFakeIDForAliasCity treats only ids strictly
     * above it as fake, so the prefix plus 5 is fake while the prefix itself is not.
     */
    public static final long NO_ALIAS_CITY_ID_PREFIX = 1_111_111_000_000_000_000L;

    /**
     * These values are the ones stored in subscriptionType and in the JSON. subscriptionTypeString
     * turns them into list positions by subtracting one.
     */
    public enum CitySubscriptionType {
        resident (1),
        subscribed_all(2);

        private final int value;
        CitySubscriptionType(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }

    /**
     * Pairs a city id with a house number under the JSON names id and houseNumber set by the Gson
     * annotations. The fields have no accessors, so Gson reads them by those names.
     */
    public static class MRCitySettingsArrayItem {
        public MRCitySettingsArrayItem (int _cityId, String _houseNumber) {
            id = _cityId;
            houseNumber = _houseNumber;
        }

        @SerializedName("id")
        private int id;
        @SerializedName("houseNumber")
        private String houseNumber;
    }

    /**
     * The default 1 is kept when the JSON has no userId. toJSON leaves the key out only when the
     * value is -1.
     */
    int userId = 1;
    public int subscriptionType = MRCitySettings.CitySubscriptionType.resident.getValue();
    public boolean isAlias = false;
    public int gdprCode = 1;
    public String externalId = null;
    int cityId = MRCitySettings.CITY_WHOLE_COUNTRY;
    public Integer accountId = null;

    String cityName = "";
    String cityLogo = null;
    /**
     * Drawable resource id that the pseudo entries use instead of the logo string. toJSON does not
     * write it.
     */
    Integer cityLogoInt = null;
    boolean modulesQuestions = false;
    public boolean modulesIssueManagement = false;
    public AccountConfig config = null;
    public boolean demoUser = false;

    public String authorizationCode = null;
    public String authorizationId = null;

    /**
     * Builds an entry with only a name and the demo flag. cityId stays CITY_WHOLE_COUNTRY until a
     * caller sets it, as the factories do.
     */
    public MRCitySettings(String name, boolean demoUserString) {
        this.cityName = name;
        this.demoUser = demoUserString;
    }

    /**
     * Each read passes the field's current default as its fallback value.
     */
    public MRCitySettings(JSONObject jsonObject) {
        this.userId = UtilJson.getInt(jsonObject, "userId", userId);
        this.subscriptionType = UtilJson.getInt(jsonObject, "subscriptionType", subscriptionType);
        this.externalId = UtilJson.getString(jsonObject, "externalId", externalId);
        this.cityId = UtilJson.getInt(jsonObject, "cityId", cityId);
        this.accountId = UtilJson.getInteger(jsonObject, "accountId", accountId);
        // org.json getJSONObject throws when city or modules is absent, and the catch then skips
        // the rest of this block. For example, a city object with a name but no modules sets name
        // and logo, leaves both module flags false and config null. isAlias and code below are
        // still read because they come after the try.
        try {
            JSONObject cityObject = jsonObject.getJSONObject("city");
            if (cityObject != null) {
                this.cityName = UtilJson.getString(cityObject, "name", cityName);
                this.cityLogo = UtilJson.getString(cityObject, "logo", cityLogo);
                JSONObject modulesObject = cityObject.getJSONObject("modules");
                this.modulesQuestions = UtilJson.getBoolean(modulesObject, "questions", false);
                this.modulesIssueManagement = UtilJson.getBoolean(modulesObject, "issueManagement", false);
                JSONObject colorSchemeObject = UtilJson.getJSONObject(cityObject, "customColorScheme");
                if (colorSchemeObject != null) {
                    // The color scheme config receives the logo read just above, so the logo must
                    // be parsed first.
                    config = new AccountConfig(colorSchemeObject, this.cityLogo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.isAlias = UtilJson.getBoolean(jsonObject, "isAlias", isAlias);
        // The JSON key code feeds gdprCode, which getFakeCityId uses to build alias ids.
        this.gdprCode = UtilJson.getInt(jsonObject, "code", gdprCode);
    }

    /**
     * The provider id becomes cityId. The flag chooses between the city's name and its search text
     * as the display name.
     */
    public MRCitySettings(City city, boolean addingThroughAutocompete) {
        this.cityId = city.getProviderId();
        this.cityName = addingThroughAutocompete ? city.getName() : city.getSearch();
        this.gdprCode = city.code;
    }

    /**
     * Writes only the subscription fields and the city's name and logo. cityLogoInt, modules,
     * config and demoUser are not written, so a round trip through the JSON constructor loses
     * them.
     */
    public JSONObject toJSON() {
        JSONObject rootItem = new JSONObject();

        UtilJson.put(rootItem, "subscriptionType", this.subscriptionType);
        UtilJson.put(rootItem, "externalId", this.externalId);

        JSONObject city = new JSONObject();
        UtilJson.put(city, "name", this.cityName);
        // A null logo is sent as an empty string.
        UtilJson.put(city, "logo", this.cityLogo != null ? this.cityLogo  : "");
        UtilJson.put(rootItem,"city", city);

        // Here -1 marks an unset id. CITY_WHOLE_COUNTRY (-2) and CITY_MY_FOLLOWING are still
        // written.
        if (this.cityId != -1) UtilJson.put(rootItem,"cityId", this.cityId);
        if (this.userId != -1) UtilJson.put(rootItem,"userId", this.userId);
        UtilJson.put(rootItem, "isAlias", this.isAlias);
        UtilJson.put(rootItem, "code", this.gdprCode);

        if (this.accountId != null) {
            UtilJson.put(rootItem, "accountId", this.accountId);
        }
        if (this.authorizationCode != null) {
            // authorizationCode goes out under privateAccountCode. The JSON constructor does not
            // read that key.
            UtilJson.put(rootItem, "privateAccountCode", this.authorizationCode);
        }
        // Written after externalId under the same key, so a set authorizationId replaces
        // externalId in the output.
        if (this.authorizationId != null) {
            UtilJson.put(rootItem, "externalId", this.authorizationId);
        }

        return rootItem;
    }

    public boolean isResident() {
        return this.subscriptionType == MRCitySettings.CitySubscriptionType.resident.getValue();
    }

    /**
     * Order matters: each list position equals the subscription value minus one.
     */
    public static ArrayList<String> typeStrings(Context context) {
        ArrayList<String> subscriptionTypeArray = new ArrayList<String>();

        subscriptionTypeArray.add(LocaleHelper.getString(R.string.city_subscription_type_resident));
        subscriptionTypeArray.add(LocaleHelper.getString(R.string.city_subscription_type_all_news));

        return subscriptionTypeArray;
    }

    public String subscriptionTypeString(Context context) {

        // Value 1 picks index 0 (resident) and value 2 picks index 1 (all news). Any value outside
        // 1..2 yields an empty string instead of an index error.
        if ((this.subscriptionType > 2) || (this.subscriptionType <= 0)) { return ""; }
        return MRCitySettings.typeStrings(context).get(this.subscriptionType -1);

    }
    public String subscriptionTypeInfoString(Context context) {

        // Same value mapping as subscriptionTypeString, but returning the longer info texts.
        switch (this.subscriptionType) {
            case 1:
                return LocaleHelper.getString(R.string.city_subscription_type_resident_info);
            case 2:
                return LocaleHelper.getString(R.string.city_subscription_type_all_news_info);
            default:
                return "";
        }
    }

    public String getFullCityName(Context context) {
        // Only residents get the resident suffix in parentheses. Both pseudo entries are
        // subscribed_all and show the bare name.
        if (isResident()) {
            return getCityName() + " (" + LocaleHelper.getString(R.string.resident_city) + ")";
        }
        else {
            return getCityName();
        }
    }

    public boolean warningShown() {
        // The flag is stored per cityId in the app's shared preferences, for example under the key
        // warning_shown_for_city_42 for city 42. Settings that share a cityId also share the flag.
        return ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).getBoolean("warning_shown_for_city_" + cityId,false);
    }

    public void setWarningShown() {
        SharedPreferences.Editor prefs = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).edit();
        prefs.putBoolean("warning_shown_for_city_" + cityId, true);
        // commit writes to disk before returning.
        prefs.commit();
    }


    public static boolean isFakeIDForAliasCity(Long id) {
        // The id is unboxed for the subtraction, so it must not be null.
        return (id - NO_ALIAS_CITY_ID_PREFIX) > 0;
    }

    /**
     * Fake alias ids collapse to CITY_API_WHOLE_COUNTRY. Other ids are narrowed to int, which
     * keeps only the low 32 bits of larger values.
     */
    public static int fakeIdToOriginal(Long id) {
        if (isFakeIDForAliasCity(id)) {
            return CITY_API_WHOLE_COUNTRY;
        }
        return (int)(long)id;
    }

    /**
     * Метод возвращает искусственный id для алиаса с кодом, отличным от 1:
     * fakeId = NO_ALIAS_CITY_ID_PREFIX + gdprCode
     * Иначе возвращается обычный id города.
     *
     * @return искусственно сгенерированный id для алиаса или id города
     */
    public long getFakeCityId() {
        // Example: an alias with gdprCode 7 gets the prefix plus 7, which isFakeIDForAliasCity
        // accepts and fakeIdToOriginal turns into 1. An alias with code 1, or any non-alias, keeps
        // its cityId.
        if (isAlias && gdprCode != 1) {
            return NO_ALIAS_CITY_ID_PREFIX + gdprCode;
        } else {
            return getCityId();
        }
    }

    public static MRCitySettings createWholeCountry(boolean isDemo) {
        // The name comes from the country target's whole-country string. The literal -2 below
        // equals CITY_WHOLE_COUNTRY.
        MRCitySettings wholeCountrySettings = new MRCitySettings(LocaleHelper.getString(ApplicationMobileRadio.mCountryTarget.getWholeCountry()), isDemo);
        wholeCountrySettings.setCityId(-2);
        wholeCountrySettings.setCityLogoInt(R.drawable.app_flag_erb);
        wholeCountrySettings.subscriptionType = MRCitySettings.CitySubscriptionType.subscribed_all.getValue();
        return wholeCountrySettings;
    }

    public static MRCitySettings createMyFollowingCity() {
        // Uses the fixed my-following string and is never a demo entry.
        MRCitySettings myFollowingCity = new MRCitySettings(LocaleHelper.getString(R.string.city_select_my_following), false);
        myFollowingCity.setCityId(CITY_MY_FOLLOWING);
        myFollowingCity.setCityLogoInt(R.drawable.ic_my_subscriptions_logo);
        myFollowingCity.subscriptionType = MRCitySettings.CitySubscriptionType.subscribed_all.getValue();
        return myFollowingCity;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCityLogo() {
        return cityLogo;
    }

    public Integer getCityLogoInt() {
        return cityLogoInt;
    }

    public String getCityName() {
        return cityName;
    }

    public int getUserId() {
        return userId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setCityLogo(String cityLogo) {
        this.cityLogo = cityLogo;
    }

    public void setCityLogoInt(int cityLogoInt) {
        this.cityLogoInt = cityLogoInt;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Must stay consistent with equals, which also compares only cityId.
     */
    @Override
    public int hashCode() {
        return cityId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof MRCitySettings) {
            return this.cityId == ((MRCitySettings)obj).cityId;
        }
        // Returns false here, because Object.equals compares identity and obj is not an
        // MRCitySettings.
        return super.equals(obj);
    }

}
