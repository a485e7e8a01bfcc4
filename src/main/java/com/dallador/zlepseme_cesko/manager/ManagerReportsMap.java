/*
 * Fetches saved reports from a city-portal API, either as a filtered list around a location or as
 * one user's reports. Each request is made inside the getTokenHeader callback, so the public
 * methods return null rather than a Call, and results reach the caller only through its callback.
 * Response bodies are parsed by Adapter.CONVERTER into SavedReportsResponse.
 */
package com.dallador.zlepseme_cesko.manager;

import android.location.Location;

import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReportsResponse;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.IOException;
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
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ManagerReportsMap extends ManagerBase<ManagerReportsMap.Adapter> {

    private static ManagerReportsMap sInstance;

    public ManagerReportsMap() {
        super("https://api.city-portal.example/api/");
    }

    public static ManagerReportsMap getInstance() {
        if (sInstance == null) {
            synchronized (ManagerReportsMap.class) {
                if (sInstance == null) {
                    sInstance = new ManagerReportsMap();
                }
            }
        }
        return sInstance;
    }


    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> type) {
        JsonConverterFactory converterFactory = new JsonConverterFactory();
        // Sets a custom response converter so the Adapter's calls produce SavedReportsResponse
        // objects instead of raw JSON.
        converterFactory.setResponseConverter(Adapter.CONVERTER);
        builder.addConverterFactory(converterFactory);
        return super.buildAdapter(builder, baseUrl, type);
    }

    @Override
    public Class<ManagerReportsMap.Adapter> getAdapterClass() {
        return ManagerReportsMap.Adapter.class;
    }

    public interface Adapter {
        @POST("zmapujto")
        Call<SavedReportsResponse> reportsForLocation(@HeaderMap Map<String, String> header, @Body JSONObject jObj);

        @GET("user/{user}/zmapujto")
        Call<SavedReportsResponse> userReports(@HeaderMap Map<String, String> header, @Path(value = "user", encoded = true) String user);

        /**
         * Reads the whole body as a string. If it is not valid JSON, the error is logged and null
         * is returned rather than thrown, so callers can receive a null body.
         */
        Converter<ResponseBody, SavedReportsResponse> CONVERTER = new Converter<ResponseBody, SavedReportsResponse>() {
            @Override
            public SavedReportsResponse convert(ResponseBody value) throws IOException {
                String data = value.string();
                SavedReportsResponse response = null;
                try {
                    JSONObject jObj = new JSONObject(data);
                    response = new SavedReportsResponse(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return response;
            }
        };
    }

    /**
     * Adds paging and the user id to the given request object in place. The user id falls back to
     * 1 when no user is logged in.
     */
    private Call<SavedReportsResponse> reportsList(int page, int perPage, JSONObject request, Callback<SavedReportsResponse> callback) {
        UtilJson.put(request, "page", page);
        UtilJson.put(request, "perPage", perPage);
        UtilJson.put(request, "userId", ManagerUser.getInstance().user != null ? ManagerUser.getInstance().user.getId() : 1);
        getTokenHeader(header -> loadData(getAdapter().reportsForLocation(buildHeaders(true, true, header), request), new ValidationCallback(callback)));
        return null;
    }

    /**
     * Builds {"filter": {...}}. Location and city id are optional, but categories must not be null
     * because it is iterated. For example, onlySolved=false gives status
     * ["announced","process","open"], and true gives ["solved"].
     */
    public Call<SavedReportsResponse> reportsForLocation(Location location, Integer citiId, List<String> categories, boolean onlySolved, Callback<SavedReportsResponse> callback) {
        JSONObject filter = new JSONObject();
        if (location != null) {
            UtilJson.put(filter, "gpsLatitude", location.getLatitude());
            UtilJson.put(filter, "gpsLongitude", location.getLongitude());
        }
        JSONArray statusFilter = new JSONArray();
        if (onlySolved) {
            statusFilter.put("solved");
        } else {
            statusFilter.put("announced");
            statusFilter.put("process");
            statusFilter.put("open");
        }
        UtilJson.put(filter, "status", statusFilter);
        JSONArray categoryFilter = new JSONArray();
        for (String category : categories) {
            categoryFilter.put(category);
        }
        UtilJson.put(filter, "category", categoryFilter);
        if (citiId != null) {
            UtilJson.put(filter, "cityId", citiId);
        }
        JSONObject jBody = new JSONObject();
        UtilJson.put(jBody, "filter", filter);
        // Requests page 1 with a page size of 99999999, so all matches come back in one page.
        return reportsList(1, 99999999, jBody, new ValidationCallback(callback));
    }

    /**
     * Sends the user id as the encoded path segment, falling back to 1 with no logged-in user.
     */
    public Call<SavedReportsResponse> userReportsList(int page, int perPage, Callback<SavedReportsResponse> callback) {
        int userId = ManagerUser.getInstance().user != null ? ManagerUser.getInstance().user.getId() : 1;
        getTokenHeader(header -> loadData(getAdapter().userReports(buildHeaders(true, header), String.valueOf(userId)), new ValidationCallback(callback)));
        return null;
    }
}
