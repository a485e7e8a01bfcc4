/*
 * A one-method callback, so it can be written as a lambda; the whole CityDetailData arrives in a
 * single call.
 */
package com.dallador.zlepseme_cesko.listeners;

import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;

/**
 * Called once the city detail (menu grid, colour scheme, logo) of the current city has loaded.
 */
public interface CityDetailLoadedListener {
    void onLoaded(CityDetailData cityDetailData);
}
