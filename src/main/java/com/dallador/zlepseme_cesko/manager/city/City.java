/*
 * Holds a city picked from the list: the inherited detail plus a search name and alias code. It is
 * built from a name and provider id, from subscription settings, or by Gson through the private
 * constructor.
 */
package com.dallador.zlepseme_cesko.manager.city;

import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;

/**
 * A municipality as picked from the city list: its detail (provider id, name, ...) plus the plain
 * search name and the alias code. The field names are also the JSON keys of a city in the city
 * list. Serializable, so it travels in intent extras.
 */
public class City extends CityDetail {
    private String search = null;
    /**
     * Alias (gdpr) code; 1 for an ordinary city.
     */
    public int code = 1;
    public boolean isAlias = false;

    /**
     * For Gson, so a city read from JSON keeps the defaults above for absent keys.
     */
    private City() {
    }

    public City(String name, int providerId) {
        this.name = name;
        this.providerId = providerId;
        // The search name starts as the display name. For createAdditionalCity both are null, so
        // getSearch returns null.
        this.search = name;
    }

    /**
     * The city of a subscription: its id, name, logo, alias flag and code.
     */
    public City(MRCitySettings settings) {
        // Chains to the name and id constructor, so the search name becomes the city name before
        // logo, code and alias are copied.
        this(settings.getCityName(), settings.getCityId());
        this.logo = settings.getCityLogo();
        this.code = settings.gdprCode;
        this.isAlias = settings.isAlias;
    }

    /**
     * The extra provider of the device (see ManagerUser.loadAdditionalProvider). It has no name;
     * provider id 0 means none.
     */
    public static City createAdditionalCity(int providerId) {
        // A null name means the header has nothing to show for this city but its id.
        return new City(null, providerId);
    }

    public int getProviderId() {
        return providerId;
    }

    /**
     * Falls back to the display name when the list gave no separate search name.
     */
    public String getSearch() {
        return search != null ? search : name;
    }
}
