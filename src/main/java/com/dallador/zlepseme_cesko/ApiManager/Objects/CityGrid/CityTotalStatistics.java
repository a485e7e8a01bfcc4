/*
 * Fetches total statistics through ApiManager and caches the municipality count both in a static
 * field and in SharedPreferences. checkStatistics fills the static cache from preferences on first
 * use and then always requests fresh data. A successful response overwrites the cache and saves
 * the count with a timestamp. getMunicipalityCount, used by the CityGrid header title, reads the
 * cache and falls back to 1800.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid;

import android.content.SharedPreferences;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CityTotalStatistics {
    public CityTotalStatisticsResponse data;
    public CityTotalStatistics(CityTotalStatisticsResponse data) {
        this.data = data;
    }

    public class CityTotalStatisticsResponse {
        public Integer registeredCount, municipalityCount;

        public CityTotalStatisticsResponse(Integer registeredCount, Integer municipalityCount) {
            this.registeredCount = registeredCount;
            this.municipalityCount = municipalityCount;
        }
    }

    /**
     * This static cache is shared across the process and stays null until checkStatistics runs.
     */
    private static Integer _municipalityCount;
    /**
     * The timestamp is stored in epoch milliseconds.
     */
    private static Long _lastUpdatedTime;
    private static final String LAST_UPDATED_TIME = "lastUpdatedTime";
    private static final String MUNICIPALITY_COUNT_KEY = "municipalityCount";
    public static void checkStatistics() {
        SharedPreferences sharedPreferences = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
        SharedPreferences.Editor edit = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).edit();

        // The cache is seeded from preferences only while a field is still null, with defaults of
        // 1800 and 0.
        if (_municipalityCount == null || _lastUpdatedTime == null) {
            _municipalityCount = sharedPreferences.getInt(MUNICIPALITY_COUNT_KEY, 1800);
            _lastUpdatedTime = sharedPreferences.getLong(LAST_UPDATED_TIME, 0);
        }

        // The request is sent on every call, whatever the stored timestamp. The in-memory count is
        // updated before the asynchronous apply() write.
        ApiManager.getInstance().totalStatistics(new Callback<CityTotalStatistics>() {
            @Override
            public void onResponse(Call<CityTotalStatistics> call, Response<CityTotalStatistics> response) {
                // When the body is null, the cached count and preferences stay unchanged.
                if (response.body() != null) {
                    _municipalityCount = response.body().data.municipalityCount;
                    edit.putInt(MUNICIPALITY_COUNT_KEY, _municipalityCount);
                    edit.putLong(LAST_UPDATED_TIME, new Date().getTime());
                    edit.apply();
                }
            }

            @Override
            public void onFailure(Call<CityTotalStatistics> call, Throwable t) {
                // On failure the error is only printed, and the previous count stays in use.
                t.printStackTrace();
            }
        });
    }
    /**
     * Before checkStatistics has seeded the cache, this returns 1800 even if preferences hold a
     * different saved count.
     */
    public static int getMunicipalityCount() {
        return _municipalityCount == null ? 1800 : _municipalityCount;
    }
}
