/*
 * A lazily created shared instance builds an adapter for two endpoints. The first is a city search
 * sent as a request body and parsed with Gson; the second is a street list for one city, read by
 * the hand-written STREET_CONVERTER. Each public load method builds headers with
 * buildHeaders(true), passes the call to loadData behind a ValidationCallback, and returns the
 * started call. The overridden buildAdapter places the street converter ahead of Gson, so only
 * responses typed as List of Street skip Gson.
 */
package com.dallador.zlepseme_cesko.manager;

import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.Requests.CityListRequest;
import com.dallador.zlepseme_cesko.manager.city.Street;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * City search and street lists. Both calls go out at once, without waiting for a token, so the
 * returned call is the one later handed to the callback and can be cancelled.
 */
public class ManagerLogin extends ManagerBase<ManagerLogin.Adapter> {
    /**
     * Created by the first getInstance. The public constructors still let callers make separate
     * instances, each with its own call list and listeners.
     */
    private static ManagerLogin sInstance = null;

    public static ManagerLogin getInstance() {
        if (sInstance == null) {
            synchronized (ManagerLogin.class) {
                // The second check inside the lock stops a thread that passed the first check from
                // creating another instance.
                if (sInstance == null) sInstance = new ManagerLogin();
            }
        }
        return sInstance;
    }

    public ManagerLogin() {
        this("https://api.munipolis.com/api/");
    }

    public ManagerLogin(String baseUrl) {
        super(baseUrl);
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // The street list converter must come before Gson, which would take any type.
        builder.addConverterFactory(new Converter.Factory() {
            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                // Matches only the exact parameterized type List<Street>. Returning null lets
                // Retrofit go on to Gson for every other type, including ApiCityList.
                if (type instanceof ParameterizedType
                        && ((ParameterizedType) type).getRawType() == List.class
                        && ((ParameterizedType) type).getActualTypeArguments()[0] == Street.class) {
                    return Adapter.STREET_CONVERTER;
                }
                return null;
            }
        });
        builder.addConverterFactory(GsonConverterFactory.create());
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        @POST("cities/search")
        Call<ApiCityList> cityList(@HeaderMap Map<String, String> headers, @Body CityListRequest request);

        @GET("city/{id}/streets")
        Call<List<Street>> streetList(@HeaderMap Map<String, String> headers, @Path(value = "id", encoded = true) String cityId, @Query("search") String prefix);

        /**
         * Reads {data:[{id, name}]}; elements that are not objects are skipped.
         */
        Converter<ResponseBody, List<Street>> STREET_CONVERTER = new Converter<ResponseBody, List<Street>>() {
            @Override
            public List<Street> convert(ResponseBody value) throws IOException {
                List<Street> streets = new ArrayList<>();
                try {
                    // A body without a data array gives an empty list rather than an error; only
                    // text that is not a JSON object fails.
                    JSONArray data = new JSONObject(value.string()).optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.optJSONObject(i);
                            if (item != null) streets.add(new Street(item));
                        }
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return streets;
            }
        };
    }

    /**
     * Body of the city search answer.
     */
    public static class ApiCityList {
        /**
         * Gson fills these fields by name from the response JSON.
         */
        public String searchQuery;
        public List<City> resultCities;
    }

    /**
     * Searches cities by name and/or zip code. With neither given, the featured cities are asked
     * for.
     */
    public Call<ApiCityList> loadCityArray(String search, String zipCode, Callback<ApiCityList> callback) {
        // Example: a search of "" with a null zipCode gives featured true, while a search of "abc"
        // gives false whatever the zip code.
        boolean featured = (search == null || search.isEmpty()) && (zipCode == null || zipCode.isEmpty());
        CityListRequest request = new CityListRequest(search, zipCode, featured);
        return loadData(getAdapter().cityList(buildHeaders(true), request), new ValidationCallback<>(callback));
    }

    /**
     * Returns null, without calling back, when there is no city.
     */
    public Call<List<Street>> loadStreetArray(City city, Callback<List<Street>> callback) {
        if (city == null) return null;
        // Sends the city's provider id as the path id, turned into text by concatenation, with no
        // prefix filter.
        return loadStreetArray("" + city.getProviderId(), null, callback);
    }

    /**
     * cityId is the city's id; prefix, when given, keeps only streets whose name starts with it.
     */
    public Call<List<Street>> loadStreetArray(String cityId, String prefix, Callback<List<Street>> callback) {
        // A null id returns null without calling back, as for a null city.
        if (cityId == null) return null;
        return loadData(getAdapter().streetList(buildHeaders(true), cityId, prefix), new ValidationCallback<>(callback));
    }
}
