/*
 * Holds app-wide city state: the selected city detail plus the current city settings and id,
 * shared through a singleton. getInstance(City) replaces the stored detail on that shared
 * instance. A generic JSON GET and a GDPR fetch go through an adapter whose converter turns
 * malformed JSON into an IOException. ManagerCampaignArray checks getCity to decide whether to
 * send provider ids.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.Context;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class ManagerDetail extends ManagerBase<ManagerDetail.Adapter> {
    private static ManagerDetail sInstance = null;

    public static ManagerDetail getInstance() {
        if (sInstance == null) {
            synchronized (ManagerDetail.class) {
                if (sInstance == null) sInstance = new ManagerDetail();
            }
        }
        return sInstance;
    }

    public static final int CITY_EKOCENTRUM_MOST = 9062;
    public static final int CITY_MNICHOVO_HRADISTE = 2886;
    
    public MRCitySettings currentCity = null;
    /**
     * Stays -1 until setCurrentCity or setCurrentCityId sets it.
     */
    public int currentCityId = -1;

    /**
     * currentCity must not be null, because its id is read right away.
     */
    public void setCurrentCity(MRCitySettings currentCity) {
        this.currentCity = currentCity;
        this.currentCityId = currentCity.getCityId();
    }

    /**
     * Changes the shared singleton, so every holder of the instance sees the new city.
     */
    public static ManagerDetail getInstance(City city) {
        ManagerDetail instance = getInstance();
        instance.setCity(city);
        return instance;
    }
    private CityDetail mCity = null;


    public ManagerDetail() {
        this("https://api.munipolis.com/api/");
    }
    public ManagerDetail(String baseUrl) {
        super(baseUrl);
    }
    /**
     * Creates a separate instance, independent of the one getInstance returns.
     */
    public ManagerDetail(City city) {
        this();
        setCity(city);

    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        JsonConverterFactory factory = new JsonConverterFactory();
        factory.setResponseConverter(Adapter.RESPONSE_CONVERTER);
        builder.addConverterFactory(factory);

        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        /**
         * Wraps a JSON parse error in an IOException, so Retrofit reports it through onFailure.
         */
        Converter<ResponseBody, JSONObject> RESPONSE_CONVERTER = new Converter<ResponseBody, JSONObject>() {
            @Override
            public JSONObject convert(ResponseBody value) throws IOException {
                try {
                    return new JSONObject(value.string());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        };
        /**
         * Because encoded is true, slashes in path stay as path separators.
         */
        @GET("{path}") Call<JSONObject> getJSONObject(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> options);
        @GET("gdpr") Call<JSONObject> userGDPR(@HeaderMap Map<String, String> settings);
    }

    public final Call<JSONObject> loadUserGDPR(Callback<JSONObject> callback) {
        // Passes the temporary token from ApiManager explicitly. The callback is not wrapped in a
        // ValidationCallback and gets the response as loadData delivers it. Always returns null.
        getTokenHeader((settings) -> loadData(getAdapter().userGDPR(buildHeaders(true, false, settings)), callback), 0, ApiManager.getInstance().getTempTokenOrTempJwtToken());
        return null;
    }


    public void clear(Context aContext) {
        cancel();
        // Leaves mCity as a CityDetail built from null rather than null itself.
        setCity((City) null);
    }

    public void setCity(City city) {
        mCity = new CityDetail(city);
    }
    public CityDetail getCity() {
        return mCity;
    }

    public void setCity(CityDetail city) {
        mCity = city;
    }

    /**
     * Changes only the id, so it can differ from currentCity afterwards.
     */
    public void setCurrentCityId(int currentCityId) {
        this.currentCityId = currentCityId;
    }
}
