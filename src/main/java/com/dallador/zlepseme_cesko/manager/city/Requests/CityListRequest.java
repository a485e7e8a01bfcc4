/*
 * Holds the search text, zip code and featured flag for a city list query; the constructor stores
 * the flag as "1" or "0".
 */
package com.dallador.zlepseme_cesko.manager.city.Requests;

public class CityListRequest {

    private String search;
    private String zipCode;

    private String featured = "1";

    public CityListRequest(String search, String zipCode, boolean isFeatured) {
        this.search = search;
        this.zipCode = zipCode;

        this.featured = isFeatured ? "1" : "0";
    }
}
