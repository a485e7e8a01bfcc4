/*
 * Keeps the app's current user in memory and in SharedPreferences, and issues the account HTTP
 * calls through a Retrofit adapter built by ManagerBase. Each call goes through request, which
 * waits for authorization settings from getTokenHeader, builds headers and enqueues the call.
 * Calls are usually wrapped in ResponseCallback, so a non-2xx response reaches the caller as
 * onFailure with a ResponseException. JsonConverters lets the adapter send org.json objects and
 * arrays, and parse responses into JSONObject, MRUser or lists of city settings, groups and
 * streets. The draft fields are empty after construction until preferenceLoad fills them, and they
 * reach storage only through preferenceSave.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.manager.user.UserGroup.MRUserGroup;
import com.dallador.zlepseme_cesko.manager.user.UserStreet.MRUserStreet;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The current user (a demo user until login), kept in the shared preferences, and the user's
 * account calls: registration, profile, consents, city subscriptions with their streets and
 * groups, and phone validation. It also keeps the registration draft of the older login flow
 * (city, street, phone, the device hash and an additional provider city).
 */
public class ManagerUser extends ManagerBase<ManagerUser.Adapter> {
    /**
     * Set on the first getInstance call and then reused by every later caller.
     */
    private static ManagerUser sInstance = null;

    /**
     * Lazy singleton with a double check inside the class lock.
     */
    public static ManagerUser getInstance() {
        if (sInstance == null) {
            synchronized (ManagerUser.class) {
                // This second check inside the lock stops two threads that both saw null outside
                // it from each creating an instance.
                if (sInstance == null) sInstance = new ManagerUser();
            }
        }
        return sInstance;
    }

    /**
     * Storage keys. PREF_USER holds the user's Gson string, and PREF_CITY and PREF_ADDITIONAL_CITY
     * hold Gson JSON of a City. PREF_STREET holds Street.toString, read back by Street.fromString,
     * and PREF_USERHASH holds the installation id.
     */
    private static final String PREF_USER = "MR_user";
    private static final String PREF_PHONE = "MR_user_phone";
    private static final String PREF_CITY = "MR_user_city";
    private static final String PREF_STREET = "MR_user_street";
    private static final String PREF_ADDITIONAL_CITY = "MR_user_additional_city";
    private static final String PREF_USERHASH = "MR_user_hash";

    /**
     * The current user. Null until loadUser finds a stored one or a demo user is created.
     */
    public MRUser user = null;

    /**
     * Draft state of the older flow. mGcmToken is held only in memory and is never written by
     * preferenceSave.
     */
    private String mPhone = null;
    private City mCity = null;
    private Street mStreet = null;
    private City mAdditionalCity = null;
    private String mGcmToken = null;
    private String mUserhash = null;

    /**
     * Uses the API's standard base URL; ManagerBase builds the adapter against whichever URL it is
     * given.
     */
    public ManagerUser() {
        this(ApiManager.REQUEST_API_URL);
    }

    public ManagerUser(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Retrofit asks converter factories in the order they were added, so JsonConverters handles
     * its types unless a factory added earlier to this builder claims them. For any type it does
     * not handle, it returns null and lets later factories try.
     */
    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        builder.addConverterFactory(new JsonConverters());
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    /**
     * Paths are relative to the base URL. Every method takes the header map from buildHeaders, and
     * JSONObject and JSONArray bodies are written by JsonConverters. User-level paths take the id
     * as a String, while city paths under a user take it as an int.
     */
    public interface Adapter {
        @POST("users")
        Call<MRUser> registerUser(@HeaderMap Map<String, String> headers, @Body JSONObject user);

        @GET("users/{id}")
        Call<MRUser> userById(@HeaderMap Map<String, String> headers, @Path("id") String userId);

        @PUT("users/{id}")
        Call<MRUser> updateUser(@HeaderMap Map<String, String> headers, @Path("id") String userId, @Body JSONObject user);

        @DELETE("users/{id}")
        Call<Void> deleteUser(@HeaderMap Map<String, String> headers, @Path("id") String userId);

        @POST("users/{id}/gdpr")
        Call<Void> createUserGDPR(@HeaderMap Map<String, String> headers, @Path("id") String userId, @Body JSONObject body);

        @DELETE("users/{id}/gdpr")
        Call<Void> deleteUserGDPR(@HeaderMap Map<String, String> headers, @Path("id") String userId);

        @POST("users/{id}/gdpr/cities")
        Call<Void> createCityGDPR(@HeaderMap Map<String, String> headers, @Path("id") String userId, @Body JSONObject city);

        /**
         * A DELETE here carries no body, so the city's code and alias flag travel as query
         * parameters.
         */
        @DELETE("users/{id}/gdpr/cities/{cityId}")
        Call<Void> deleteCityGDPR(@HeaderMap Map<String, String> headers, @Path("id") String userId, @Path("cityId") int cityId,
                                  @Query("code") int code, @Query("isAlias") boolean isAlias);

        /**
         * The response list is parsed by JsonConverters.listConverter, from either a bare array or
         * {"data": [...]}.
         */
        @GET("users/{id}/cities")
        Call<List<MRCitySettings>> citySettings(@HeaderMap Map<String, String> headers, @Path("id") int userId);

        @POST("users/{id}/cities")
        Call<List<MRCitySettings>> createCitySettings(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Body JSONObject settings);

        @PUT("users/{id}/cities/{cityId}")
        Call<List<MRCitySettings>> updateCitySettings(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId,
                                                      @Body JSONObject settings);

        @DELETE("users/{id}/cities/{cityId}")
        Call<List<MRCitySettings>> deleteCitySettings(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId,
                                                      @Query("code") int code);

        @GET("users/{id}/cities/{cityId}/streets")
        Call<List<MRUserStreet>> userStreets(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId);

        /**
         * The append flag is sent as the query parameter append=true or append=false.
         */
        @PUT("users/{id}/cities/{cityId}/streets")
        Call<List<MRUserStreet>> saveUserStreets(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId,
                                                 @Query("append") boolean append, @Body JSONArray streets);

        @GET("users/{id}/cities/{cityId}/groups")
        Call<List<MRUserGroup>> userGroups(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId);

        @PUT("users/{id}/cities/{cityId}/groups")
        Call<List<MRUserGroup>> saveUserGroups(@HeaderMap Map<String, String> headers, @Path("id") int userId, @Path("cityId") int cityId,
                                               @Query("append") boolean append, @Body JSONArray groupIds);

        @GET("cities/{cityId}/groups")
        Call<List<MRUserGroup>> cityGroups(@HeaderMap Map<String, String> headers, @Path("cityId") int cityId);

        @POST("phone-validation")
        Call<Void> requestPhoneValidation(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("phone-validation/verify")
        Call<Void> verifyPhoneValidation(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("users/{id}/reports")
        Call<Void> addReport(@HeaderMap Map<String, String> headers, @Path("id") String userId, @Body JSONObject body);

        /**
         * Only the keys that getCityId put into the map are sent, so a null part of the address
         * adds no parameter.
         */
        @GET("cities/lookup")
        Call<JSONObject> cityLookup(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> query);

        // Older registration flow, the device is identified by its hash.

        @POST("user/register/")
        Call<JSONObject> register(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        /**
         * The older endpoints answer with raw JSONObjects, and callers read fields such as
         * "status" from them.
         */
        @POST("user/phoneCode/")
        Call<JSONObject> phoneCode(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("user/validatePhoneCode/")
        Call<JSONObject> validatePhoneCode(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("user/setPhone/")
        Call<JSONObject> setPhone(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("user/setStreet/")
        Call<JSONObject> setStreet(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        /**
         * The device is identified only by the hash query parameter, with no user id.
         */
        @GET("user/additionalProvider/")
        Call<JSONObject> additionalProvider(@HeaderMap Map<String, String> headers, @Query("hash") String hash);
    }

    // ============================================================================ Stored state

    /**
     * Loads the registration draft, the additional city, the device hash and the stored user.
     */
    public void preferenceLoad(Context context) {
        // A null result leaves every in-memory field as it was.
        SharedPreferences preferences = preferences(context);
        if (preferences == null) return;

        mPhone = preferences.getString(PREF_PHONE, null);
        // A stored value that cannot be read becomes null instead of failing the load.
        // cityFromJson logs and drops malformed JSON, and streetFromJson drops text that
        // Street.fromString rejects.
        mCity = cityFromJson(preferences.getString(PREF_CITY, null));
        mStreet = streetFromJson(preferences.getString(PREF_STREET, null));
        mAdditionalCity = cityFromJson(preferences.getString(PREF_ADDITIONAL_CITY, null));
        // The default is the hash already in memory, so a generated hash survives even when the
        // key is missing from storage.
        mUserhash = preferences.getString(PREF_USERHASH, mUserhash);

        // loadUser reads storage only when no user is held, so a user already current in memory
        // wins over the stored one.
        loadUser(context);
    }

    /**
     * Writes what preferenceLoad reads; the user only when there is one.
     */
    public void preferenceSave(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences == null) return;

        // putOrRemove deletes the key of every null field, so a draft field set to null and then
        // saved also disappears from storage. commit writes synchronously.
        SharedPreferences.Editor editor = preferences.edit();
        putOrRemove(editor, PREF_PHONE, mPhone);
        putOrRemove(editor, PREF_CITY, mCity != null ? new Gson().toJson(mCity) : null);
        putOrRemove(editor, PREF_STREET, mStreet != null ? mStreet.toString() : null);
        putOrRemove(editor, PREF_ADDITIONAL_CITY, mAdditionalCity != null ? new Gson().toJson(mAdditionalCity) : null);
        putOrRemove(editor, PREF_USERHASH, mUserhash);
        // With no user, PREF_USER is left untouched, not removed. clear and clearUser remove it
        // explicitly.
        if (user != null) {
            editor.putString(PREF_USER, user.toGsonString());
        }
        editor.commit();
    }

    /**
     * Returns the current user, reading the stored one when none is held yet. Null when no user
     * was ever stored (the caller then creates the demo user).
     */
    public MRUser loadUser(Context context) {
        // MRUser.fromGsonString is given null when nothing is stored. Its result becomes current,
        // and a null result means the next call reads storage again.
        if (user == null) {
            SharedPreferences preferences = preferences(context);
            if (preferences != null) {
                user = MRUser.fromGsonString(preferences.getString(PREF_USER, null));
            }
        }
        return user;
    }

    /**
     * Makes the user current and stores it as it is, cities included.
     */
    public void storeUser(MRUser user, Context context) {
        // The field changes before storage is checked, so the in-memory user is replaced even when
        // no preferences are available. A null user removes the key through putOrRemove.
        this.user = user;
        SharedPreferences preferences = preferences(context);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        putOrRemove(editor, PREF_USER, user != null ? user.toGsonString() : null);
        editor.commit();
    }

    /**
     * Stores a user read from the server. Such a user has no cities, so the current user's cities
     * and push token are kept. A copy becomes current: a screen editing the user it passed (the
     * account settings) compares its edits with the current one.
     */
    public void updateStoredUser(MRUser user, Context context) {
        updateStoredUser(user, null, context);
    }

    /**
     * As above, with the user's cities replaced by the given list.
     */
    public void updateStoredUser(MRUser user, List<MRCitySettings> cities, Context context) {
        if (user == null) return;

        // When no user is held yet, this reads the stored one, so the comparison below is against
        // what was last stored.
        MRUser current = loadUser(context);
        if (cities != null) {
            // The list is copied unless it is already the user's own list object, so later edits
            // to the caller's list do not reach the stored user. For example, passing
            // u.getCities() for u keeps that list as it is.
            if (cities != user.getCities()) {
                user.setCities(new ArrayList<>(cities));
            }
        } else if (current != null && current != user && (user.getCities() == null || user.getCities().isEmpty())) {
            user.setCities(current.getCities());
        }
        if (current != null && current != user) {
            user.checkPushToken(current);
        }
        // The Gson round trip makes a separate copy, which becomes current and is stored. After
        // this the caller's object and the current user are different instances.
        storeUser(MRUser.fromGsonString(user.toGsonString()), context);
    }

    /**
     * Drops the registration draft, here and in the preferences. With a context (logout) the user
     * goes too; the welcome screen clears with none while it still registers its user. The device
     * hash and the additional city stay.
     */
    public void clear(Context context) {
        // Without a context the current user stays in memory.
        if (context != null) {
            user = null;
        }
        mPhone = null;
        mCity = null;
        mStreet = null;

        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            // The removal is committed first. preferenceSave then writes PREF_USER again only if a
            // user is still held, which happens only with a null context. In that case storage
            // ends up holding the in-memory user again.
            preferences.edit().remove(PREF_USER).commit();
        }
        preferenceSave(context);
    }

    /**
     * Drops only the user.
     */
    public void clearUser(Context context) {
        storeUser(null, context);
    }

    /**
     * A user who signed in; the demo user does not count.
     */
    public boolean isRegistered() {
        // The demo user is a non-null user with demoUser set, so it makes this false just as a
        // missing user does.
        return user != null && !user.demoUser;
    }

    /**
     * Builds a user from a validated phone number, made current unless setCurrent is false.
     */
    public MRUser userFromPhone(String phone) {
        return userFromPhone(phone, true);
    }

    public MRUser userFromPhone(String phone, boolean setCurrent) {
        // The phone is passed to MRUser unchanged.
        MRUser phoneUser = new MRUser(phone);
        if (setCurrent) {
            user = phoneUser;
        }
        return phoneUser;
    }

    // ============================================================================ Draft state

    /**
     * The phone being registered, else the signed-in user's phone. A bare default prefix counts
     * as no phone.
     */
    public String getPhone() {
        // Any draft phone wins, including one equal to the default prefix. The prefix check below
        // applies only to the signed-in user's number. For example, with no draft and a user phone
        // equal to mPhoneDefaultValue, the result is null.
        if (mPhone != null) {
            return mPhone;
        }
        if (isRegistered()) {
            String phone = user.getPhoneNumber();
            if (phone != null && !phone.isEmpty() && !phone.equals(ApplicationMobileRadio.mPhoneDefaultValue)) {
                return phone;
            }
        }
        return null;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public City getCity() {
        return mCity;
    }

    /**
     * Returns whether the city changed (another provider id or code). A street chosen for the
     * previous city is dropped then.
     */
    public boolean setCity(City city) {
        // If either city is null, the change is decided by reference. Two nulls count as
        // unchanged, and null against a city counts as changed.
        boolean changed;
        if (mCity == null || city == null) {
            changed = mCity != city;
        } else {
            // Two non-null cities are compared only by provider id and code. A city with the same
            // pair counts as unchanged, yet it still replaces mCity below and the street is kept.
            changed = mCity.getProviderId() != city.getProviderId() || mCity.code != city.code;
        }
        mCity = city;
        if (changed) {
            // Example: a city with provider 7 and code 1 replaced by one with provider 7 and code
            // 2 is a change, so the street is dropped.
            mStreet = null;
        }
        return changed;
    }

    public Street getStreet() {
        return mStreet;
    }

    public void setStreet(Street street) {
        mStreet = street;
    }

    public City getAdditionalCity() {
        return mAdditionalCity;
    }

    public void setAdditionalCity(City city) {
        mAdditionalCity = city;
    }

    /**
     * The registration city, else the additional city.
     */
    public City getActiveCity() {
        return mCity != null ? mCity : mAdditionalCity;
    }

    /**
     * Provider ids of the registration city and of the additional city (when it has one).
     */
    public Collection<Integer> getProviderIds() {
        // The LinkedHashSet keeps insertion order and drops duplicates. The registration city
        // comes first, and if both cities have provider 5 the result is just [5].
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        if (mCity != null) {
            // The registration city's id is added whatever its value, while the additional city's
            // id is added only when it is above zero.
            ids.add(mCity.getProviderId());
        }
        if (mAdditionalCity != null && mAdditionalCity.getProviderId() > 0) {
            ids.add(mAdditionalCity.getProviderId());
        }
        return ids;
    }

    /**
     * A random id of this installation, made once and kept in the preferences.
     */
    public String getUserhash() {
        if (mUserhash == null) {
            // A null context falls back to the application context.
            SharedPreferences preferences = preferences(null);
            if (preferences != null) {
                mUserhash = preferences.getString(PREF_USERHASH, null);
            }
            if (mUserhash == null) {
                // A UUID without its dashes is 32 hex characters. It is committed at once, so the
                // same id is returned after a restart even if preferenceSave never runs.
                mUserhash = UUID.randomUUID().toString().replace("-", "");
                if (preferences != null) {
                    preferences.edit().putString(PREF_USERHASH, mUserhash).commit();
                }
            }
        }
        return mUserhash;
    }

    /**
     * Keeps the FCM token and hands it to MRUser.pushToken, which stores it and, for a signed-in
     * user, sends it to the server.
     */
    public void setGcmToken(String token, Context context) {
        mGcmToken = token;
        // A stored user is made current before MRUser.pushToken is called.
        loadUser(context);
        MRUser.pushToken(token, context);
    }

    public String getGcmToken() {
        // The fallback is read fresh on every call and is not kept in mGcmToken. It also needs
        // appContext to be set.
        if (mGcmToken == null && ApplicationMobileRadio.appContext != null) {
            return MRUser.getPushToken(ApplicationMobileRadio.appContext);
        }
        return mGcmToken;
    }

    // ============================================================================ User calls

    public void registerUser(MRUser user, Callback<MRUser> callback) {
        // The body is built now, from the user as passed, before any token is awaited.
        final JSONObject body = user.getRegistrationJSON();
        ApiManager api = ApiManager.getInstance();
        if (api.getUserToken() == null && api.getTempTokenOrTempJwtToken() == null && isRegistered()) {
            // The welcome screen's user, whose phone this device has validated, has no token yet:
            // it registers as the device (set aside, so the request takes the guest token) and
            // becomes the signed-in user with the token it gets.
            this.user = null;
            request(settings -> loadData(getAdapter().registerUser(buildHeaders(true, false, settings), body), new ResponseCallback<>(new Callback<MRUser>() {
                @Override
                public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                    // A response with no body or no jwtToken leaves the current user null and
                    // stores nothing.
                    MRUser registered = response.body();
                    if (registered != null && registered.jwtToken != null) {
                        // The token is saved before the user is stored, and the user is stored
                        // with the application context.
                        api.saveUserToken(registered.jwtToken);
                        storeUser(registered, ApplicationMobileRadio.appContext);
                    }
                    callback.onResponse(call, response);
                }

                @Override
                public void onFailure(Call<MRUser> call, Throwable t) {
                    // ResponseCallback turns non-2xx responses into failures, so this also
                    // restores the set-aside user for server errors, not only for network errors.
                    ManagerUser.this.user = user;
                    callback.onFailure(call, t);
                }
            })));
            return;
        }
        // Every other case sends the request under the header the current token state gives, and
        // stores nothing here.
        request(settings -> loadData(getAdapter().registerUser(buildHeaders(true, false, settings), body), new ResponseCallback<>(callback)));
    }

    public void userById(String userId, Callback<MRUser> callback) {
        request(settings -> loadData(getAdapter().userById(buildHeaders(true, false, settings), userId), new ResponseCallback<>(callback)));
    }

    public void updateUser(MRUser user, Callback<MRUser> callback) {
        final JSONObject body = user.getSaveJSON();
        // The int id becomes the String path segment; for example, id 42 gives users/42.
        final String userId = "" + user.getId();
        request(settings -> loadData(getAdapter().updateUser(buildHeaders(true, false, settings), userId, body), new ResponseCallback<>(callback)));
    }

    public void deleteUser(String userId, Callback<Void> callback) {
        request(settings -> loadData(getAdapter().deleteUser(buildHeaders(true, false, settings), userId), new ResponseCallback<>(callback)));
    }

    public void createUserGDPR(String userId, Callback<Void> callback) {
        // The body is an empty JSON object, sent as {}.
        request(settings -> loadData(getAdapter().createUserGDPR(buildHeaders(true, false, settings), userId, new JSONObject()), new ResponseCallback<>(callback)));
    }

    public void deleteUserGDPR(String userId, Callback<Void> callback) {
        request(settings -> loadData(getAdapter().deleteUserGDPR(buildHeaders(true, false, settings), userId), new ResponseCallback<>(callback)));
    }

    /**
     * Consent for one city; an alias city is identified by its code.
     */
    public void createCityGDPR(String userId, MRCitySettings city, Callback<Void> callback) {
        final JSONObject body = new JSONObject();
        // The body carries the city id, the GDPR code and the alias flag. deleteCityGDPR sends the
        // same three values as path and query parameters.
        UtilJson.put(body, "cityId", city.getCityId());
        UtilJson.put(body, "code", city.gdprCode);
        UtilJson.put(body, "isAlias", city.isAlias);
        request(settings -> loadData(getAdapter().createCityGDPR(buildHeaders(true, false, settings), userId, body), new ResponseCallback<>(callback)));
    }

    public void deleteCityGDPR(String userId, MRCitySettings city, Callback<Void> callback) {
        request(settings -> loadData(getAdapter().deleteCityGDPR(buildHeaders(true, false, settings), userId, city.getCityId(), city.gdprCode, city.isAlias),
                new ResponseCallback<>(callback)));
    }

    public void addReportToUser(String userId, String reportId, Callback<Void> callback) {
        final JSONObject body = new JSONObject();
        UtilJson.put(body, "reportId", reportId);
        request(settings -> loadData(getAdapter().addReport(buildHeaders(true, false, settings), userId, body), new ResponseCallback<>(callback)));
    }

    /**
     * Sends a code to the phone number, to confirm a changed number of a signed-in user. A
     * rejected number fails with the message "error_request_invalid_phone".
     */
    public void requestPhoneValidation(String phone, Callback<Void> callback) {
        final JSONObject body = new JSONObject();
        // The number goes through Util.replacePhoneZeroPrefix here and in the verify call, so both
        // requests send it in the same form.
        UtilJson.put(body, "phoneNumber", Util.replacePhoneZeroPrefix(phone));
        // A 400 response fails with this fixed message and its error body is not read. Every other
        // non-2xx status fails with the body text.
        request(settings -> loadData(getAdapter().requestPhoneValidation(buildHeaders(true, false, settings), body),
                new ResponseCallback<>(callback, 400, "error_request_invalid_phone")));
    }

    /**
     * Checks the code sent by the call above. A wrong code fails with the message
     * "phone_code_validation_error".
     */
    public void requestPhoneValidation(String phone, String code, Callback<Void> callback) {
        final JSONObject body = new JSONObject();
        UtilJson.put(body, "phoneNumber", Util.replacePhoneZeroPrefix(phone));
        UtilJson.put(body, "code", code);
        // The fixed message applies to status 403 only. Any other failure status carries the
        // server's error body.
        request(settings -> loadData(getAdapter().verifyPhoneValidation(buildHeaders(true, false, settings), body),
                new ResponseCallback<>(callback, 403, "phone_code_validation_error")));
    }

    // ============================================================================ City settings

    public void allUserCitySettings(MRUser user, Callback<List<MRCitySettings>> callback) {
        // The id is read now, when the method is called, not later when the token arrives.
        final int userId = user.getId();
        request(settings -> loadData(getAdapter().citySettings(buildHeaders(true, false, settings), userId), new ResponseCallback<>(callback)));
    }

    /**
     * Subscribes the user to the city; the response holds the created settings.
     */
    public void createCitySettings(MRUser user, MRCitySettings city, Callback<List<MRCitySettings>> callback) {
        final int userId = user.getId();
        final JSONObject body = city.toJSON();
        // userId is added to the city's JSON, so it appears both in the body and in the path.
        UtilJson.put(body, "userId", userId);
        request(settings -> loadData(getAdapter().createCitySettings(buildHeaders(true, false, settings), userId, body), new ResponseCallback<>(callback)));
    }

    public void updateSettings(MRUser user, MRCitySettings city, Callback<List<MRCitySettings>> callback) {
        final int userId = user.getId();
        // The city is addressed in the path by getCityId, and its full JSON goes in the body.
        final int cityId = city.getCityId();
        final JSONObject body = city.toJSON();
        UtilJson.put(body, "userId", userId);
        request(settings -> loadData(getAdapter().updateCitySettings(buildHeaders(true, false, settings), userId, cityId, body), new ResponseCallback<>(callback)));
    }

    /**
     * The response holds the user's remaining settings.
     */
    public void deleteCitySettings(MRUser user, MRCitySettings city, Callback<List<MRCitySettings>> callback) {
        final int userId = user.getId();
        // The city's gdprCode is sent as the code query parameter.
        request(settings -> loadData(getAdapter().deleteCitySettings(buildHeaders(true, false, settings), userId, city.getCityId(), city.gdprCode),
                new ResponseCallback<>(callback)));
    }

    public void userCityStreetsList(MRUser user, MRCitySettings city, Callback<List<MRUserStreet>> callback) {
        final int userId = user.getId();
        request(settings -> loadData(getAdapter().userStreets(buildHeaders(true, false, settings), userId, city.getCityId()), new ResponseCallback<>(callback)));
    }

    /**
     * streets: [{id, houseNumber}, {id}, ...], the first is the resident street. Without append
     * the list replaces the user's streets of the city.
     */
    public void saveUserCityStreetsList(MRUser user, MRCitySettings city, JSONArray streets, boolean append, Callback<List<MRUserStreet>> callback) {
        final int userId = user.getId();
        request(settings -> loadData(getAdapter().saveUserStreets(buildHeaders(true, false, settings), userId, city.getCityId(), append, streets),
                new ResponseCallback<>(callback)));
    }

    public void userGroupsList(MRUser user, MRCitySettings city, Callback<List<MRUserGroup>> callback) {
        final int userId = user.getId();
        request(settings -> loadData(getAdapter().userGroups(buildHeaders(true, false, settings), userId, city.getCityId()), new ResponseCallback<>(callback)));
    }

    /**
     * groupIds: [id, ...]. Without append the list replaces the user's groups of the city.
     */
    public void saveUserCityGroupsList(MRUser user, MRCitySettings city, JSONArray groupIds, boolean append, Callback<List<MRUserGroup>> callback) {
        final int userId = user.getId();
        request(settings -> loadData(getAdapter().saveUserGroups(buildHeaders(true, false, settings), userId, city.getCityId(), append, groupIds),
                new ResponseCallback<>(callback)));
    }

    /**
     * All notification groups of the city.
     */
    public void cityGroupsList(MRCitySettings city, Callback<List<MRUserGroup>> callback) {
        request(settings -> loadData(getAdapter().cityGroups(buildHeaders(true, false, settings), city.getCityId()), new ResponseCallback<>(callback)));
    }

    /**
     * Looks up the provider id of the city of an address. The callback gets the plain response
     * (200 with {"providerId"}, 404 when the server knows no such city).
     */
    public void getCityId(String city, String district, String locality, String zipCode, Callback<JSONObject> callback) {
        // Null parts are left out of the map, so an address with only a name and zip code sends
        // just name and zipCode.
        final Map<String, String> query = new HashMap<>();
        if (city != null) query.put("name", city);
        if (district != null) query.put("district", district);
        if (locality != null) query.put("locality", locality);
        if (zipCode != null) query.put("zipCode", zipCode);
        // This call skips loadData and ResponseCallback and enqueues directly. A 404 therefore
        // reaches onResponse and not onFailure, so the callback must check response.code() itself.
        request(settings -> getAdapter().cityLookup(buildHeaders(true, false, settings), query).enqueue(callback));
    }

    // ============================================================================ Older flow

    /**
     * Registers the draft: the device with its city and additional provider, then its phone and
     * street when set, one call after another. The registered user is stored with its token.
     */
    public void registerUser(Callback<List<JSONObject>> callback) {
        // hashBody(false) adds no userId, because the device registers under its hash alone.
        final JSONObject body = hashBody(false);
        // The (Object) cast lets the conditional mix an Integer with JSONObject.NULL. A missing
        // city still writes the key, with a JSON null value.
        UtilJson.put(body, "providerId", mCity != null ? (Object) mCity.getProviderId() : JSONObject.NULL);
        UtilJson.put(body, "additionalProviderId", mAdditionalCity != null && mAdditionalCity.getProviderId() > 0
                ? (Object) mAdditionalCity.getProviderId() : JSONObject.NULL);
        // Only the "device" section is taken from the registration JSON of a throwaway MRUser
        // built from the draft phone. When that section is absent, the body has no device key.
        JSONObject device = UtilJson.getJSONObject(new MRUser(mPhone).getRegistrationJSON(), "device");
        if (device != null) {
            UtilJson.put(body, "device", device);
        }
        // Both bodies are built before the register call. Their userId is added only if a
        // registered user is current at this moment, so a first-time device sends them without a
        // userId.
        final JSONObject phoneBody = mPhone != null ? phoneBody() : null;
        final JSONObject streetBody = mStreet != null ? streetBody() : null;

        request(settings -> {
            // One header map is built and shared by all the calls in the chain.
            Map<String, String> headers = buildHeaders(true, false, settings);
            final Call<JSONObject> registerCall = getAdapter().register(headers, body);
            List<Call<JSONObject>> calls = new ArrayList<>();
            calls.add(registerCall);
            if (phoneBody != null) calls.add(getAdapter().setPhone(headers, phoneBody));
            if (streetBody != null) calls.add(getAdapter().setStreet(headers, streetBody));

            SerialCall<JSONObject> serialCall = new SerialCall<>(calls);
            // The responses do not pass through ResponseCallback, so failure statuses reach this
            // handler. Only a successful register response with a body creates and stores a user,
            // and that user is stored even without a jwtToken. Each response's body is returned,
            // failed or not.
            serialCall.setResponseHandler((call, response) -> {
                JSONObject data = response.body();
                if (call == registerCall && response.isSuccessful() && data != null) {
                    MRUser registered = new MRUser(data);
                    if (registered.jwtToken != null) {
                        ApiManager.getInstance().saveUserToken(registered.jwtToken);
                    }
                    storeUser(registered, ApplicationMobileRadio.appContext);
                }
                return data;
            });
            serialCall.enqueue(callback);
        });
    }

    /**
     * Sends a code to the phone; the callback gets {"status"}.
     */
    public void getPhoneCode(String phone, Callback<JSONObject> callback) {
        // The number is sent as given, without the Util.replacePhoneZeroPrefix step that the newer
        // validation calls apply.
        final JSONObject body = hashBody(false);
        UtilJson.put(body, "phoneNumber", phone);
        request(settings -> loadData(getAdapter().phoneCode(buildHeaders(true, false, settings), body), new ResponseCallback<>(callback)));
    }

    /**
     * The callback gets {"status": true} when the code matches.
     */
    public void validatePhoneCode(String phone, String code, Callback<JSONObject> callback) {
        final JSONObject body = hashBody(false);
        UtilJson.put(body, "phoneNumber", phone);
        UtilJson.put(body, "code", code);
        request(settings -> loadData(getAdapter().validatePhoneCode(buildHeaders(true, false, settings), body), new ResponseCallback<>(callback)));
    }

    /**
     * Sets the phone of setPhone on the account; a signed-in user gets it at once.
     */
    public void registerPhone(Callback<JSONObject> callback) {
        final JSONObject body = phoneBody();
        // The phone is captured now, so a setPhone call made before the response arrives does not
        // change what gets stored.
        final String phone = mPhone;
        request(settings -> loadData(getAdapter().setPhone(buildHeaders(true, false, settings), body), new ResponseCallback<>(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Only a 2xx response gets here, and the user is updated only if a registered user
                // is current at that time.
                if (isRegistered()) {
                    user.setPhoneNumber(phone);
                    storeUser(user, ApplicationMobileRadio.appContext);
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.onFailure(call, t);
            }
        })));
    }

    /**
     * Sets the street of setStreet as the resident street in the registration city.
     */
    public void registerStreet(Callback<JSONObject> callback) {
        // Without a chosen street, the body sends streetId 0 and no usable name.
        final JSONObject body = streetBody();
        request(settings -> loadData(getAdapter().setStreet(buildHeaders(true, false, settings), body), new ResponseCallback<>(callback)));
    }

    /**
     * The callback gets {"providerId"} of the device's additional provider.
     */
    public void loadAdditionalProvider(Callback<JSONObject> callback) {
        // Reading the hash here may generate and commit it before the request is queued.
        final String hash = getUserhash();
        request(settings -> loadData(getAdapter().additionalProvider(buildHeaders(true, false, settings), hash), new ResponseCallback<>(callback)));
    }

    // ============================================================================ Helpers

    /**
     * Waits for the Authorization header. While a login is in progress the login's temporary
     * token is used for the guest/demo user.
     */
    private void request(TokenHandler handler) {
        // The handler is given to ManagerBase.getTokenHeader together with the temporary token.
        // The settings it receives go to buildHeaders(true, false, settings) in every caller.
        getTokenHeader(handler, 0, ApiManager.getInstance().getTempTokenOrTempJwtToken());
    }

    private JSONObject hashBody(boolean withUserId) {
        JSONObject body = new JSONObject();
        UtilJson.put(body, "hash", getUserhash());
        // The id is added only for a registered user. The demo user and a missing user send the
        // hash alone.
        if (withUserId && isRegistered()) {
            UtilJson.put(body, "userId", user.getId());
        }
        return body;
    }

    private JSONObject phoneBody() {
        JSONObject body = hashBody(true);
        UtilJson.put(body, "phoneNumber", mPhone);
        return body;
    }

    private JSONObject streetBody() {
        JSONObject body = hashBody(true);
        UtilJson.put(body, "providerId", mCity != null ? (Object) mCity.getProviderId() : JSONObject.NULL);
        UtilJson.put(body, "streetId", mStreet != null ? mStreet.getId() : 0);
        UtilJson.put(body, "streetName", mStreet != null ? mStreet.getName() : null);
        return body;
    }

    private static SharedPreferences preferences(Context context) {
        // A null context always falls back to the application context, so the callers' null checks
        // concern only the result of getSharedPreferences.
        return ApplicationMobileRadio.getSharedPreferences(context != null ? context : ApplicationMobileRadio.appContext);
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        // A null value means remove, so a key is never stored as an empty placeholder.
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }

    private static City cityFromJson(String json) {
        if (json == null) return null;
        try {
            // Only JsonSyntaxException is caught; it turns malformed stored JSON into a logged
            // null.
            return new Gson().fromJson(json, City.class);
        } catch (JsonSyntaxException e) {
            Log.w("ManagerUser", "Failed to read stored city: " + e);
            return null;
        }
    }

    private static Street streetFromJson(String json) {
        if (json == null) return null;
        Street street = new Street();
        // Street.fromString reports success as a boolean, and a partly filled Street is discarded
        // when it fails.
        return street.fromString(json) ? street : null;
    }

    /**
     * Forwards 2xx responses. Any other status fails with a ResponseException whose message (and
     * completeError) is the error body, e.g. {"error":{"code":"CM-EMAIL-TAKEN"}}, or the response
     * line when the body is empty. An optional status is reported with a fixed message instead.
     */
    private static class ResponseCallback<T> implements Callback<T> {
        /**
         * A status of 0 with a null message means no status is given special handling.
         */
        private final Callback<T> mCallback;
        private final int mStatus;
        private final String mStatusMessage;

        ResponseCallback(Callback<T> callback) {
            this(callback, 0, null);
        }

        ResponseCallback(Callback<T> callback, int status, String statusMessage) {
            mCallback = callback;
            mStatus = status;
            mStatusMessage = statusMessage;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful()) {
                // A null wrapped callback makes successes and failures be ignored silently.
                if (mCallback != null) mCallback.onResponse(call, response);
                return;
            }
            if (mStatusMessage != null && response.code() == mStatus) {
                // Example: requestPhoneValidation answered with 400 fails here with
                // "error_request_invalid_phone". The two-argument ResponseException carries no
                // complete error.
                onFailure(call, new ResponseException(mStatusMessage, response));
                return;
            }
            String errorBody = null;
            try {
                if (response.errorBody() != null) {
                    // string() reads and consumes the error body, so it can be read only once. An
                    // IOException is printed and the message falls back to the response line.
                    errorBody = response.errorBody().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Example: an empty error body gives response.toString() as the message, while
            // {"error":{...}} is passed on verbatim.
            String message = (errorBody != null && !errorBody.isEmpty()) ? errorBody : response.toString();
            onFailure(call, new ResponseException(message, response, message));
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // onResponse also ends up here for every non-2xx response, so callers see server
            // errors and network errors on the same path.
            if (mCallback != null) mCallback.onFailure(call, t);
        }
    }

    /**
     * Each list item type supplies a constructor that takes one JSONObject, so MRCitySettings::new
     * and the others fit here.
     */
    private interface ItemParser<T> {
        T parse(JSONObject json);
    }

    /**
     * org.json bodies: JSONObject and JSONArray requests; JSONObject, MRUser ({"data": user}) and
     * lists of MRCitySettings, MRUserGroup and MRUserStreet ({"data": [...]}) as responses.
     */
    private static class JsonConverters extends Converter.Factory {
        /**
         * The media type is set on every request body these converters create.
         */
        private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            // value.toString() gives compact JSON text. Any other body type returns null so that
            // Retrofit tries the next factory.
            if (type == JSONObject.class || type == JSONArray.class) {
                return (Converter<Object, RequestBody>) value -> RequestBody.create(MEDIA_TYPE_JSON, value.toString());
            }
            return null;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == JSONObject.class) {
                // An empty or blank body becomes an empty JSONObject, so callers reading fields
                // get nothing instead of a parse error.
                return (Converter<ResponseBody, JSONObject>) JsonConverters::readObject;
            }
            if (type == MRUser.class) {
                return (Converter<ResponseBody, MRUser>) value -> {
                    JSONObject json = readObject(value);
                    // Without a top-level "data" key the converted body is null, and
                    // registerUser's null check then skips storing.
                    return json.has("data") ? new MRUser(json) : null;
                };
            }
            // Only List types whose item is one of the three known classes are converted. Other
            // lists fall through to later factories.
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (item == MRCitySettings.class) return listConverter(MRCitySettings::new);
                if (item == MRUserGroup.class) return listConverter(MRUserGroup::new);
                if (item == MRUserStreet.class) return listConverter(MRUserStreet::new);
            }
            return null;
        }

        private static <T> Converter<ResponseBody, List<T>> listConverter(ItemParser<T> parser) {
            return value -> {
                // string() consumes the body. It is trimmed so that a leading space or newline
                // does not hide an opening bracket.
                String text = value.string().trim();
                try {
                    // A top-level array is read as is, and otherwise the array is taken from
                    // "data". Empty text gives an empty object, which gives an empty list.
                    JSONArray array = text.startsWith("[") ? new JSONArray(text)
                            : UtilJson.getJSONArray(text.isEmpty() ? new JSONObject() : new JSONObject(text), "data");
                    ArrayList<T> list = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            // Items that are not objects are skipped. For example, [{"id":1}, 5]
                            // yields a single parsed item.
                            if (json != null) list.add(parser.parse(json));
                        }
                    }
                    return list;
                } catch (JSONException e) {
                    // The JSONException is wrapped in an IOException, which Retrofit reports to
                    // the callback's onFailure.
                    throw new IOException(e);
                }
            };
        }

        private static JSONObject readObject(ResponseBody value) throws IOException {
            String text = value.string();
            try {
                // Only the check uses the trimmed text, and the original text is what gets parsed.
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
