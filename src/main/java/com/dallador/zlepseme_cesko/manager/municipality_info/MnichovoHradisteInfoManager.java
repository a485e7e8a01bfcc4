/*
 * Fetches municipal data through a Retrofit adapter with its own converter factory. Response types
 * annotated with Simple XML's @Root are read from XML by one shared Persister. A list of
 * MunicipalityOrganizationUnit is built from a JSON array by ORGANIZATION_CONVERTER. Each getter
 * hands one adapter call to loadData; only the calendar is wrapped in ValidationCallback.
 */
package com.dallador.zlepseme_cesko.manager.municipality_info;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarResponse;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponse;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MunicipalityOrganizationUnit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Municipal data of city 2886: the official desk (RSS XML), the organisation structure (JSON) and
 * the event calendar (XML).
 */
public class MnichovoHradisteInfoManager extends ManagerBase<MnichovoHradisteInfoManager.Adapter> {

    private static MnichovoHradisteInfoManager sInstance = null;

    public static MnichovoHradisteInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (MnichovoHradisteInfoManager.class) {
                if (sInstance == null) sInstance = new MnichovoHradisteInfoManager();
            }
        }
        return sInstance;
    }

    public MnichovoHradisteInfoManager() {
        super(ApiManager.MNICHOVO_HRADISTE_API_URL);
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // The factory is added before the base builder runs, so Retrofit consults it for the
        // adapter's response types.
        builder.addConverterFactory(new Converter.Factory() {
            // One Persister per adapter, reused for every XML response.
            private final Persister mPersister = new Persister();

            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                // Classes annotated with @Root are read from XML.
                if (type instanceof Class && ((Class<?>) type).isAnnotationPresent(Root.class)) {
                    Class<?> klass = (Class<?>) type;
                    return (Converter<ResponseBody, Object>) value -> {
                        try {
                            // Strict mode off lets the XML carry elements and attributes the
                            // classes do not map without failing the read.
                            return mPersister.read(klass, value.charStream(), false);
                        } catch (Exception e) {
                            // Any parse error becomes an IOException, so the call fails through
                            // its callback.
                            throw new IOException(e);
                        } finally {
                            // The body is closed whether the read succeeded or not.
                            value.close();
                        }
                    };
                }
                // Matches any parameterized type whose first argument is the unit class, as in
                // List<MunicipalityOrganizationUnit> of organizationStructure.
                if (type instanceof ParameterizedType
                        && ((ParameterizedType) type).getActualTypeArguments()[0] == MunicipalityOrganizationUnit.class) {
                    return Adapter.ORGANIZATION_CONVERTER;
                }
                // Other types are left to the converter Retrofit tries next.
                return null;
            }
        });
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        @GET("info")
        Call<MunicipalityInfoResponse> info();

        @GET("organization-structure")
        Call<List<MunicipalityOrganizationUnit>> organizationStructure();

        @GET("calendar")
        Call<MunicipalityCalendarResponse> calendar();

        /**
         * Reads a JSON array of units; elements that are not objects are skipped.
         */
        Converter<ResponseBody, List<MunicipalityOrganizationUnit>> ORGANIZATION_CONVERTER = new Converter<ResponseBody, List<MunicipalityOrganizationUnit>>() {
            @Override
            public List<MunicipalityOrganizationUnit> convert(ResponseBody value) throws IOException {
                List<MunicipalityOrganizationUnit> units = new ArrayList<>();
                try {
                    // Text that is not a JSON array fails the call with an IOException; an empty
                    // array gives an empty list.
                    JSONArray array = new JSONArray(value.string());
                    for (int i = 0; i < array.length(); i++) {
                        // optJSONObject gives null for elements that are not objects. For example,
                        // [{...}, 5, null] yields one unit.
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) units.add(new MunicipalityOrganizationUnit(item));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return units;
            }
        };
    }

    public Call<MunicipalityInfoResponse> getInfo(Callback<MunicipalityInfoResponse> callback) {
        return loadData(getAdapter().info(), callback);
    }

    public Call<List<MunicipalityOrganizationUnit>> getOrganizationStructure(Callback<List<MunicipalityOrganizationUnit>> callback) {
        return loadData(getAdapter().organizationStructure(), callback);
    }

    public Call<MunicipalityCalendarResponse> getCalendarList(Callback<MunicipalityCalendarResponse> callback) {
        // Unlike info and organization structure, the calendar response passes through
        // ValidationCallback before the caller hears of it.
        return loadData(getAdapter().calendar(), new ValidationCallback<>(callback));
    }

    /**
     * Loads the official desk again; callback, when given, hears the result.
     */
    public Call<MunicipalityInfoResponse> checkNewData(Callback<MunicipalityInfoResponse> callback) {
        // Nothing is cached here, so this sends the same info request again.
        return getInfo(callback);
    }
}
