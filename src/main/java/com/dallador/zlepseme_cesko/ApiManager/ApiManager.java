/*
 * Wraps the backend's REST endpoints for guest and user sign-in, city and menu data, statistics,
 * push token upkeep and nearby accounts behind one lazily built Retrofit singleton. Most public
 * methods first ask the inherited getTokenHeader for an Authorization header, merge it through
 * buildHeaders with the API key, language, method override and user id headers, then enqueue the
 * call. Apart from the two login calls, replies pass through ValidateCallback, which hands only
 * 2xx responses to the caller's onResponse and turns the rest into onFailure. The guest token flow
 * saves a PKCE code verifier that loginSendAuthCode later reads back from shared preferences.
 */
package com.dallador.zlepseme_cesko.ApiManager;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.google.gson.JsonObject;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityTotalStatistics;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.nearestAccounts.NearestAccountsResponse;
import com.dallador.zlepseme_cesko.ApiManager.Objects.token.GuestOrUserToken;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class ApiManager extends BaseApiManager {

    public static final String MNICHOVO_HRADISTE_API_URL = "https://citizen.town.example/api/v1/";

    public static final String REQUEST_API_URL = "https://api.service.example/api/";

    private static ApiManager mInstance;
    private Retrofit mRetrofit;
    private MRApiService mService;

    /**
     * Builds the instance on first use: Retrofit with REQUEST_API_URL as base, the client from
     * LocalApi.client() and Gson conversion, then the MRApiService proxy; every later call returns
     * that same object.
     */
    public static ApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new ApiManager();
            Retrofit.Builder builder = new Retrofit.Builder();
            mInstance.mRetrofit = builder.baseUrl(REQUEST_API_URL).client(LocalApi.client())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            mInstance.mService = mInstance.mRetrofit.create(MRApiService.class);
        }
        return mInstance;
    }

    /**
     * Asks auth/token for a token tied to the stored push token. buildHeaders(false) still adds
     * X-Api-Key and User-Id and leaves out only Accept-Language. With no push token stored, the
     * callback's onFailure runs at once with "fcmToken.empty" and the returned call is never
     * enqueued.
     */
    protected Call<GuestOrUserToken> getLoggedUserToken(Callback<GuestOrUserToken> cb) {

        String fcmToken = MRUser.getPushToken(ApplicationMobileRadio.appContext);

        HashMap<String, Object> body = new HashMap<>();
        body.put("fcmToken", fcmToken != null ? fcmToken : "");

        Call<GuestOrUserToken> call = mService.getLoggedUserToken(buildHeaders(false), body);
        if(fcmToken == null){
            cb.onFailure(call,new Throwable("fcmToken.empty"));
            return call;
        }

        call.enqueue(new ValidateCallback<>(new Callback<GuestOrUserToken>() {
            @Override
            public void onResponse(Call<GuestOrUserToken> call, Response<GuestOrUserToken> response) {
                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<GuestOrUserToken> call, Throwable t) {
                cb.onFailure(call, t);
            }
        }));

        return call;
    }

    /**
     * Starts a guest session: each call makes a fresh PKCE pair, sends only its challenge with the
     * device brand, model and OS release, and attaches no headers.
     */
    protected Call<GuestOrUserToken> getQuestToken(Callback<GuestOrUserToken> cb) {

        PKCE pkce = new PKCE();

        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("brand", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("osVersion", Build.VERSION.RELEASE);

        HashMap<String, Object> body = new HashMap<>();
        body.put("codeChallenge", pkce.codeChallenge);
        body.put("device", deviceInfo);

        Call<GuestOrUserToken> call = mService.guestToken(body);

        call.enqueue(new ValidateCallback<>(new Callback<GuestOrUserToken>() {
            @Override
            public void onResponse(Call<GuestOrUserToken> call, Response<GuestOrUserToken> response) {
                // Reached only for 2xx replies because of ValidateCallback; the matching verifier
                // is saved so loginSendAuthCode can send it back, and commit writes it
                // synchronously before the caller is told of the response.
                SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).edit();
                editor.putString("quest_token_code_verifier", pkce.codeVerifier).commit();
                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<GuestOrUserToken> call, Throwable t) {
                cb.onFailure(call, t);
            }
        }));

        return call;
    }

    public void loginSendAuthCode(String number, retrofit2.Callback<Void> cb) {
        loginSendAuthCode(number, null, cb);
    }

    /**
     * Requests a login code by phone or email. The phone number wins when both are given; with
     * neither, the body holds only the code verifier.
     */
    public void loginSendAuthCode(String number, String email, retrofit2.Callback<Void> cb) {
        getTokenHeader(headers -> {

            // The map from getTokenHeader is the same object handed to every caller released in
            // the same batch, so this put reaches them too.
            headers.put("Accept-Language", ApplicationMobileRadio.mCountryTarget.getApiHeaderLang());

            // Empty string when no guest token has been fetched yet, or after saveUserToken has
            // cleared the guest state.
            String codeVerifier = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).getString("quest_token_code_verifier", "");

            Map<String, Object> body = new HashMap<>();
            body.put("codeVerifier", codeVerifier);
            if (number != null && !number.isEmpty()) {
                body.put("phoneNumber", Util.replacePhoneZeroPrefix(number));
            } else if (email != null && !email.isEmpty()) {
                body.put("email", email);
            }

            Call<Void> call = mService.loginSendAuthCode(headers, body);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // No ValidateCallback here: any code below 400 counts as success, 400 becomes
                    // "error_request_invalid_phone", and every other error code a Throwable with
                    // no message.
                    if (response.code() >= 400) {
                        if (response.code() == 400) {
                            cb.onFailure(call, new Throwable("error_request_invalid_phone"));
                        } else {
                            cb.onFailure(call, new Throwable());
                        }
                    } else {
                        cb.onResponse(call, response);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    cb.onFailure(call, t);
                }


            });
        });
    }

    public void loginVerifyAuthCode(String number, String code, retrofit2.Callback<JsonObject> cb) {
        loginVerifyAuthCode(number, null, code, cb);
    }

    /**
     * Checks the received code with a GET on auth/login-verify, so the code and the phone or email
     * travel as query parameters rather than as a body.
     */
    public void loginVerifyAuthCode(String number, String email, String code, retrofit2.Callback<JsonObject> cb) {
        getTokenHeader(headers -> {

            headers.put("Accept-Language", ApplicationMobileRadio.mCountryTarget.getApiHeaderLang());

            Map<String, String> temp = new HashMap<>();
            temp.put("code", code);
            if (number != null && !number.isEmpty()) {
                temp.put("phoneNumber", Util.replacePhoneZeroPrefix(number));
            } else if (email != null && !email.isEmpty()) {
                temp.put("email", email);
            }
            HashMap<String, String> body = new HashMap<>(temp);

            Call<JsonObject> call = mService.loginVerifyAuthCode(headers, body);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.code() >= 400) {
                        // On 403 the message key depends on which identifier was sent, decided by
                        // whether email ended up in the query map.
                        if (response.code() == 403) {
                            if (body.get("email") != null) {
                                cb.onFailure(call, new Throwable("email_code_validation_error"));
                            } else {
                                cb.onFailure(call, new Throwable("phone_code_validation_error"));

                            }
                        } else {
                            cb.onFailure(call, new Throwable());
                        }
                    } else {
                        cb.onResponse(call, response);

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    cb.onFailure(call, t);

                }
            });
        });
    }

    protected void _detailGridItemList(int cityId, retrofit2.Callback<CityGrid> callback) {
        getTokenHeader(headers -> {
            // buildHeaders(true, true, headers) keeps the Authorization header and adds X-Api-Key,
            // Accept-Language, X-HTTP-Method-Override: GET and User-Id; the other calls built the
            // same way below get the same set.
            Call<CityGrid> call = mService.detailGridItemList(buildHeaders(true, true, headers), cityId);
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    protected void _detailCountryGridItemList(retrofit2.Callback<CityGrid> callback) {
        getTokenHeader(headers -> {
            Call<CityGrid> call = mService.detailCountryGridItemList(buildHeaders(true, true, headers));
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    /**
     * A null city id selects the country-wide tree from menu-items/tree instead of one city's
     * tree.
     */
    public void detailGridItemList(Integer cityId, retrofit2.Callback<CityGrid> callback) {
        if (cityId == null) {
            _detailCountryGridItemList(callback);
        } else {
            _detailGridItemList(cityId, callback);
        }
    }

    public void totalStatistics(retrofit2.Callback<CityTotalStatistics> callback) {
        getTokenHeader(headers -> {
            Call<CityTotalStatistics> call = mService.totalStatistics(buildHeaders(true, true, headers));
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    public void cityDetail(int mCityPosition, Integer mCitiesTotal, retrofit2.Callback<CityDetailData> callback) {
        cityDetail(mCityPosition, mCitiesTotal, false, callback);
    }

    public void cityDetail(int mCityPosition, Integer mCitiesTotal, boolean useNewEndpoint, retrofit2.Callback<CityDetailData> callback) {
        Map<String, Object> body = new HashMap<>();
        if (mCitiesTotal != null) {
            body.put("code", mCitiesTotal);
        }

        // ask the server to include the account features in the response
        if (useNewEndpoint) {
            List<String> includes = new ArrayList<>();
            includes.add("accountFeatures");
            body.put("include", includes);
        }

        // Passes tryNum 0 and the temporary token, so for a guest or demo user a set tempJwtToken
        // or tempToken becomes the Bearer value with no stored or fetched guest token needed; for
        // a logged-in user it has no effect.
        getTokenHeader(headers -> {
            Call<CityDetailData> call = mService.cityDetail(buildHeaders(true, true, headers), mCityPosition + "", body);
            call.enqueue(new ValidateCallback<>(callback));
        }, 0, getInstance().getTempTokenOrTempJwtToken());
    }

    /**
     * A null push token still sends the request, just with an empty body.
     */
    public void pingCurrentPushToken(String fcmToken, retrofit2.Callback<JsonObject> callback) {
        Map<String, String> body = new HashMap<>();
        if (fcmToken != null) {
            body.put("token", fcmToken);
        }
        getTokenHeader(headers -> {
            Call<JsonObject> call = mService.pingCurrentPushToken(buildHeaders(true, true, headers), body);
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    public void changedCurrentPushToken(String oldToken, String newToken, retrofit2.Callback<JsonObject> callback) {
        Map<String, String> body = new HashMap<>();
        // Both tokens must be present for either to be sent; otherwise the swap request goes out
        // with an empty body.
        if (oldToken != null && newToken != null) {
            body.put("oldToken", oldToken);
            body.put("newToken", newToken);
        }
        getTokenHeader(headers -> {
            Call<JsonObject> call = mService.changedCurrentPushToken(buildHeaders(true, true, headers), body);
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    public void nearestAccounts(Location location, String query, int page, Callback<NearestAccountsResponse> callback) {
        getTokenHeader(headers -> {
            Map<String, Object> body = new HashMap<>();
            // Without a location the body stays empty, so the search query is dropped as well;
            // coordinates are sent as decimal strings.
            if (location != null) {
                if (query != null) {
                    body.put("search", query);
                }
                body.put("page", 1);
                body.put("limit", page);
                body.put("gpsLongitude", "" + location.getLongitude());
                body.put("gpsLatitude", "" + location.getLatitude());
            }
            Call<NearestAccountsResponse> call = mService.nearestAccounts(buildHeaders(true, true, headers), body);
            call.enqueue(new ValidateCallback<>(callback));
        });
    }

    // interface

    public interface MRApiService {
        // auth

        @POST("auth/token")
        Call<GuestOrUserToken> getLoggedUserToken(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);


        /**
         * Sent with no headers at all; getTokenHeader reaches it through getQuestToken while other
         * callers wait for a token.
         */
        @POST("auth/guest")
        Call<GuestOrUserToken> guestToken(@Body Map<String, Object> body);

        @POST("auth/login")
        Call<Void> loginSendAuthCode(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

        /**
         * GET with a query map, so every entry of the map becomes a query parameter.
         */
        @GET("auth/login-verify")
        Call<JsonObject> loginVerifyAuthCode(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> queries);

        @POST("city/{id}")
        Call<CityDetailData> cityDetail(@HeaderMap Map<String, String> headers, @Path(encoded = true, value = "id") String cvcId, @Body Map<String, Object> body);

        /**
         * Most data endpoints here are POST, and the X-HTTP-Method-Override: GET header from
         * buildHeaders travels with them.
         */
        @POST("stats/total")
        Call<CityTotalStatistics> totalStatistics(@HeaderMap Map<String, String> headers);

        @POST("city/{cityId}/menu-items/tree")
        Call<CityGrid> detailGridItemList(@HeaderMap Map<String, String> headers, @Path("cityId") Integer gridItemId);

        @POST("menu-items/tree")
        Call<CityGrid> detailCountryGridItemList(@HeaderMap Map<String, String> headers);

        @POST("token/swap")
        Call<JsonObject> changedCurrentPushToken(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

        @POST("token/ping")
        Call<JsonObject> pingCurrentPushToken(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

        @POST("nearest-accounts")
        Call<NearestAccountsResponse> nearestAccounts(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    }

    /**
     * Adapts a caller's callback: 2xx replies are forwarded, any other status becomes onFailure
     * with a Throwable carrying the response's toString, or the raw error body when errorBody is
     * true and it can be read. A null callback turns every outcome into a no-op.
     */
    private class ValidateCallback<T> implements Callback<T> {
        private Callback<T> mCallback;
        private boolean mErrorBody;

        public ValidateCallback(Callback<T> cb) {
            this(cb, false);
        }

        public ValidateCallback(Callback<T> cb, boolean errorBody) {
            mCallback = cb;
            mErrorBody = errorBody;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful()) {
                if (mCallback != null) {
                    mCallback.onResponse(call, response);
                }
            } else {
                // If reading the error body throws, the IOException is only printed and the code
                // falls through to the response-text message.
                if (mErrorBody && response.errorBody() != null) {
                    try {
                        onFailure(call, new Throwable(response.errorBody().string()));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                onFailure(call, new Throwable(response.toString()));
            }

        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (mCallback != null) {
                mCallback.onFailure(call, t);
            }
        }
    }

}
