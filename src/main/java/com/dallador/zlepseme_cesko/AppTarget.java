/*
 * Maps each supported app target to its language code, API header language, country code, flag
 * drawable and picker label, and persists the chosen targets in shared preferences. Language and
 * country are kept as two separate selections under two different preference keys, each stored as
 * the target's code. Strings go out through getCountryLangString and come back through
 * targetForCountryLang, so a label from getCountryList or getLanguageList resolves back to its
 * target when the same location flag is used. Stored codes come back through fromString. The store
 * methods also update static fields on ApplicationMobileRadio before writing.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Enum data type for managing various app targets
 */
public enum AppTarget{

    /**
     * The trailing numbers are the ordinal positions; the string argument becomes code, which
     * differs from the constant name for cz ("cs") and ua ("uk").
     */
    cz("cs"), // 0
    sk("sk"), // 1
    de("de"), // 2
    en("en"), // 3
    ua("uk"), // 4
    hu("hu"), // 5
    es("es"), // 6
    ru("ru"), // 7
    pl("pl") // 8
    ;

    /**
     * Value written to preferences and matched by fromString, so fromString("uk", def) returns ua
     * while fromString("ua", def) returns def.
     */
    public final String code;

    private AppTarget(String code){
        this.code = code;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is only chosen for an AppTarget
     * argument; the nine codes are distinct, so it matches only the same constant.
     */
    public boolean equals(AppTarget target){
        return code.equals(target.code);
    }

    /**
     * Checks the targets in a fixed order and returns the literal tag; cz is not tested and gets
     * the final "cs" fallback.
     */
    public String getApiHeaderLang(){
        if (equals(sk))
            return "sk";
        if (equals(en))
            return "en_US";
        if (equals(de))
            return "de_DE";
        if (equals(ua))
            return "uk_UA";
        if (equals(hu))
            return "hu_HU";
        if (equals(es))
            return "es-ES";
        if (equals(ru))
            return "ru";
        if (equals(pl))
            return "pl_PL";
        return "cs";
    }

    /**
     * Two-letter upper-case region per target; en maps to "US" and cz is the fallback "CZ".
     */
    public String getCountryCode(){
        if (equals(sk))
            return "SK";
        if (equals(en))
            return "US";
        if (equals(de))
            return "DE";
        if (equals(ua))
            return "UA";
        if (equals(hu))
            return "HU";
        if (equals(es))
            return "ES";
        if (equals(ru))
            return "RU";
        if (equals(pl))
            return "PL";
        return "CZ";
    }

    public int getFlag(){
        return getFlag(true);
    }

    /**
     * Each target except en has one flag whatever the flag argument; for en, location true gives
     * ic_uk_flag and false gives ic_en_flag.
     */
    public int getFlag(boolean location){
        if (equals(cz))
            return R.drawable.ic_cs_flag;
        if (equals(sk))
            return R.drawable.ic_sk_flag;
        if (equals(de))
            return R.drawable.ic_de_flag;
        if (equals(ua))
            return R.drawable.ic_ua_flag;
        if (equals(hu))
            return R.drawable.ic_hu_flag;
        if (equals(es))
            return R.drawable.ic_es_flag;
        if (equals(ru))
            return R.drawable.ic_ru_flag;
        if (equals(pl))
            return R.drawable.ic_pl_flag;
        if (location)
            return R.drawable.ic_uk_flag;
        return R.drawable.ic_en_flag;
    }

    /**
     * location true selects the location_picker string and false the language_picker string; ru
     * returns language_picker_ru for both values, and en is the fallback.
     */
    public int getCountryLang(boolean location){
        if (equals(cz))
            return location?(R.string.location_picker_cs):(R.string.language_picker_cs);
        if (equals(sk))
            return location?(R.string.location_picker_sk):(R.string.language_picker_sk);
        if (equals(de))
            return location?(R.string.location_picker_de):(R.string.language_picker_de);
        if (equals(ua))
            return location?(R.string.location_picker_ua):(R.string.language_picker_ua);
        if (equals(hu))
            return location?(R.string.location_picker_hu):(R.string.language_picker_hu);
        if (equals(es))
            return location?(R.string.location_picker_es):(R.string.language_picker_es);
        if (equals(ru))
            return R.string.language_picker_ru;
        if (equals(pl))
            return location?(R.string.location_picker_pl):(R.string.language_picker_pl);
        return location?(R.string.location_picker_en):(R.string.language_picker_en);
    }

    /**
     * Resolves the label through LocaleHelper, so the result follows the current app language.
     */
    public String getCountryLangString(boolean location){
        return LocaleHelper.getString(getCountryLang(location));
    }

    /**
     * Reverse of getCountryLangString: each target's label is resolved again and compared exactly
     * in the order cz, sk, de, en, ua, hu, es, ru, pl, so the first equal label wins; null input
     * or no match returns null.
     */
    public static AppTarget targetForCountryLang(String str, boolean location){
        if (null != str){
            if (str.equals(cz.getCountryLangString(location)))
                return cz;
            if (str.equals(sk.getCountryLangString(location)))
                return sk;
            if (str.equals(de.getCountryLangString(location)))
                return de;
            if (str.equals(en.getCountryLangString(location)))
                return en;
            if (str.equals(ua.getCountryLangString(location)))
                return ua;
            if (str.equals(hu.getCountryLangString(location)))
                return hu;
            if (str.equals(es.getCountryLangString(location)))
                return es;
            if (str.equals(ru.getCountryLangString(location)))
                return ru;
            if (str.equals(pl.getCountryLangString(location)))
                return pl;
        }
        return null;
    }

    /**
     * ua, ru and en all fall through to the en resource.
     */
    public int getWholeCountry(){
        if (equals(cz))
            return R.string.city_select_country_cs;
        if (equals(sk))
            return R.string.city_select_country_sk;
        if (equals(de))
            return R.string.city_select_country_de;
        if (equals(es))
            return R.string.city_select_country_es;
        if (equals(hu))
            return R.string.city_select_country_hu;
        if (equals(pl))
            return R.string.city_select_country_pl;
        return R.string.city_select_country_en;
    }

    /**
     * Same resource for every target; the text varies only with the current locale.
     */
    public String menuFooterLink(){
        return LocaleHelper.getString(R.string.menu_item_info_part_3_link);
    }

    /**
     * Only spaces are stripped for the emptiness test, so a value like "   " becomes null while
     * the original untrimmed text is returned otherwise.
     */
    public String menuAccessibilityFooterLink(){
        String menu_item_info_accessibility_link = LocaleHelper.getString(R.string.menu_item_info_accessibility_link);
        if (menu_item_info_accessibility_link.replace(" ", "").isEmpty())
            menu_item_info_accessibility_link=null;
        return menu_item_info_accessibility_link;
    }

    /**
     * ua, es, ru and en share the default link.
     */
    public String processingOfPersonalDataLink(){
        switch (this){
            case cz: return "https://www.townportal-cz.example/informace-o-zpracovani-osobnich-udaju";
            case sk: return "https://www.townportal-sk.example/informacie-o-spracovani-osobnych-udajov";
            case de: return "https://www.townportal-de.example/informationen-zur-verarbeitung-personenbezogener-daten";
            case hu: return "https://www.townportal-hu.example/informacio-a-szemelyes-adatok-feldolgozasrol";
            case pl: return "https://info.townportal-pl.example";
            default: return "https://www.townportal.example/personal-data-processing";
        }
    }

    /**
     * Exact, case-sensitive comparison against each code; for example "CS" or null returns def.
     */
    public static AppTarget fromString(String str, AppTarget def){
        if (null != str){
            if (str.equals(cz.code))
                return cz;
            if (str.equals(sk.code))
                return sk;
            if (str.equals(de.code))
                return de;
            if (str.equals(en.code))
                return en;
            if (str.equals(ua.code))
                return ua;
            if (str.equals(hu.code))
                return hu;
            if (str.equals(es.code))
                return es;
            if (str.equals(ru.code))
                return ru;
            if (str.equals(pl.code))
                return pl;
        }
        return def;
    }

    /**
     * Holds six location labels (no ua, es or ru), sorted, so an index does not match enum order;
     * map a chosen label back with targetForCountryLang(label, true).
     */
    public static List<String> getCountryList(){
        List<String> countryList = Arrays.asList(
                cz.getCountryLangString(true),
                sk.getCountryLangString(true),
                de.getCountryLangString(true),
                en.getCountryLangString(true),
                hu.getCountryLangString(true),
                pl.getCountryLangString(true)
        );
        return UtilText.sortTextsByAlphabetic(countryList);
    }

    /**
     * All nine language labels, sorted; map back with targetForCountryLang(label, false).
     */
    public static List<String> getLanguageList(){
        List<String> languageList = Arrays.asList(
                cz.getCountryLangString(false),
                sk.getCountryLangString(false),
                de.getCountryLangString(false),
                en.getCountryLangString(false),
                ua.getCountryLangString(false),
                hu.getCountryLangString(false),
                es.getCountryLangString(false),
                ru.getCountryLangString(false),
                pl.getCountryLangString(false)
        );
        return UtilText.sortTextsByAlphabetic(languageList);
    }

    /**
     * Country selection key, kept apart from the "selected_app_target" key that holds the language
     * selection.
     */
    private static final String COUNTRY_KEY = "country_app_key";

    /**
     * The static field is set before the write, so it changes even if the commit fails; commit()
     * writes synchronously and its boolean result is ignored.
     */
    public static void storeTargetToPreferences(Context context, AppTarget mAppTarget){
        ApplicationMobileRadio.mAppTarget=mAppTarget;
        SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(context);
        sp.edit().putString("selected_app_target", mAppTarget.code).commit();
    }

    /**
     * Reads only; unlike the store method it does not update ApplicationMobileRadio.mAppTarget.
     */
    public static AppTarget targetFromPreferences(Context context, AppTarget def){
        SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(context);
        String stringValue = sp.getString("selected_app_target", null);
        return fromString(stringValue, def);
    }

    public static AppTarget countryTargetFromPreferences(Context context, AppTarget def){
        SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(context);
        String stringValue = sp.getString(COUNTRY_KEY, null);
        return fromString(stringValue, def);
    }

    /**
     * Besides the code, recomputes the default phone prefix from app_phone_prefix resolved for the
     * new country target.
     */
    public static void storeCountryTargetToPreferences(Context context, AppTarget mCountryTarget){
        ApplicationMobileRadio.mCountryTarget=mCountryTarget;
        ApplicationMobileRadio.mPhoneDefaultValue = LocaleHelper.getString(R.string.app_phone_prefix, mCountryTarget);
        SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(context);
        sp.edit().putString(COUNTRY_KEY, mCountryTarget.code).commit();
    }
}
