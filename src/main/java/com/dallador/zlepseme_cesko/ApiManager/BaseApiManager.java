/*
 * Supplies ApiManager's header logic: building header maps and producing an Authorization header
 * from either a logged-in user's stored token or a guest token cached in shared preferences. A
 * caller hands getTokenHeader a TokenHandler; when no token is ready the handler is queued in
 * headerCallbacks, one guest request runs through ApiManager.getQuestToken, and its reply reruns
 * getTokenHeader to release every queued handler at once. headerRequest marks a guest request in
 * flight so that concurrent callers do not start another.
 */
package com.dallador.zlepseme_cesko.ApiManager;

import android.content.SharedPreferences;

import com.dallador.zlepseme_cesko.ApiManager.Objects.token.GuestOrUserToken;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseApiManager {

    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Receives the header map once a token is resolved; the map is empty after repeated guest
     * failures.
     */
    public interface TokenHandler {
        void header(HashMap<String, String> header);
    }

    public String tempToken = null;
    public String tempJwtToken = null;
    private Call<GuestOrUserToken> headerRequest = null;
    private ArrayList<TokenHandler> headerCallbacks = new ArrayList<>();

    protected Map<String, String> buildHeaders(boolean acceptLanguage) {
        return buildHeaders(acceptLanguage, false, null);
    }

    protected Map<String, String> buildHeaders(boolean acceptLanguage, HashMap<String, String> customHeaders) {
        return buildHeaders(acceptLanguage, false, customHeaders);
    }

    protected Map<String, String> buildHeaders(boolean acceptLanguage, boolean xHttpMethodOverride, HashMap<String, String> customHeaders) {
        return buildHeaders(acceptLanguage, xHttpMethodOverride, true, true, customHeaders);
    }

    /**
     * Custom headers go in first, so a later key of the same name, such as Accept-Language,
     * replaces the caller's value. The shorter overloads all end here with the API key and User-Id
     * switched on.
     */
    protected Map<String, String> buildHeaders(boolean acceptLanguage, boolean xHttpMethodOverride, boolean apiKey, boolean userId, HashMap<String, String> customHeaders) {
        HashMap<String, String> header = new HashMap<>();

        if (customHeaders != null) {
            header.putAll(customHeaders);
        }
        if (apiKey) {
            header.put("X-Api-Key", API_KEY);
        }
        if (acceptLanguage) {
            header.put("Accept-Language", ApplicationMobileRadio.mCountryTarget.getApiHeaderLang());
        }
        if (xHttpMethodOverride) {
            header.put("X-HTTP-Method-Override", "GET");
        }
        // User-Id is present whenever requested, as an empty string when there is no user or only
        // a demo user.
        if (userId) {
            String userIdString = "";
            if (ManagerUser.getInstance().user != null && !ManagerUser.getInstance().user.demoUser) {
                userIdString = "" + ManagerUser.getInstance().user.getId();

            }
            header.put("User-Id", userIdString);
        }
        return header;
    }

    /**
     * Setting a user token, or clearing it with null, also drops the whole guest state: token,
     * expiry and PKCE verifier.
     */
    public void saveUserToken(String token) {
        SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).edit();
        if (token != null) {
            editor.putString("user_token", token);
        } else {
            editor.remove("user_token");
        }
        editor.remove("quest_token");
        editor.remove("quest_token_code_verifier");
        editor.remove("quest_token_expires");
        editor.commit();
    }

    public String getUserToken() {
        return ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).getString("user_token", null);
    }

    public void getTokenHeader(TokenHandler tokenHandler) {
        getTokenHeader(tokenHandler, 0, null);
    }

    /**
     * Example of the retry bound: a call with tryNum 0 and no usable guest token fetches one, and
     * each reply or failure calls back with tryNum + 1, so at most three guest requests run (tries
     * 0, 1 and 2) before try 3 releases everyone with empty headers.
     */
    public void getTokenHeader(TokenHandler tokenHandler, int tryNum, String tempJwtToken) {
        // after repeated failures release all waiting callers with empty headers
        if (tryNum > 2) {
            while (!headerCallbacks.isEmpty()) {
                // Handlers are taken from the end of the list, so the most recently queued caller
                // runs first.
                headerCallbacks.remove(headerCallbacks.size() - 1).header(new HashMap<>());
            }
            return;
        }

        if (ManagerUser.getInstance().user != null && !ManagerUser.getInstance().user.demoUser) {

            String userToken = getUserToken();
            if (userToken != null) {
                HashMap<String, String> header = new HashMap<>();
                header.put("Authorization", "Bearer " + userToken);
                // Every queued handler, and then this one, gets the same header map object.
                while (!headerCallbacks.isEmpty()) {
                    headerCallbacks.remove(headerCallbacks.size() - 1).header(header);
                }
                if (tokenHandler != null)
                    tokenHandler.header(header);
                return;
            } else {
                // A logged-in user without a stored token only waits in the queue; no guest token
                // is requested here, so the handler runs when a later getTokenHeader call empties
                // the queue.
                if (tokenHandler != null)
                    headerCallbacks.add(tokenHandler);
                return;
            }
        } else {
            // Queued before the token check, so on success the loop below releases this handler
            // together with the others.
            if (tokenHandler != null)
                headerCallbacks.add(tokenHandler);

            SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
            long time = prefs.getLong("quest_token_expires", 0);
            String storedToken = prefs.getString("quest_token", null);

            // A passed-in temporary token is used even when nothing is stored or the stored token
            // has expired; otherwise the stored guest token needs an expiry time still in the
            // future.
            if ((storedToken != null && time > 0) || tempJwtToken != null) {
                if (time > new Date().getTime() || tempJwtToken != null) {
                    HashMap<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + (tempJwtToken == null ? storedToken : tempJwtToken));
                    while (!headerCallbacks.isEmpty()) {
                        headerCallbacks.remove(headerCallbacks.size() - 1).header(header);
                    }
                    return;
                }
            }
        }

        // A guest request is already running; this handler stays queued and is released by that
        // request's retry.
        if (headerRequest != null) {
            return;
        }

        headerRequest = ApiManager.getInstance().getQuestToken(new Callback<GuestOrUserToken>() {
            @Override
            public void onResponse(Call<GuestOrUserToken> call, Response<GuestOrUserToken> response) {

                headerRequest = null;

                if (response.body() != null) {
                    if (response.body().data != null) {
                        if (response.body().data.token != null) {
                            SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext).edit();
                            // The guest token is stored with an expiry 23 hours after receipt,
                            // which the check above compares with the current time before reuse.
                            long expires = Util.addComponnetToDate(new Date(), Calendar.HOUR, 23).getTime();
                            editor.putLong("quest_token_expires", expires);
                            editor.putString("quest_token", response.body().data.token);
                            editor.commit();
                        }
                    }
                }

                // Retries even when no token came back, with a null handler because the original
                // caller is already queued.
                getTokenHeader(null, tryNum + 1, tempJwtToken);
            }

            @Override
            public void onFailure(Call<GuestOrUserToken> call, Throwable t) {
                failed();
            }

            private void failed() {
                headerRequest = null;
                getTokenHeader(null, tryNum + 1, tempJwtToken);
            }
        });
    }

    /**
     * tempJwtToken wins over tempToken; null when neither is set.
     */
    public String getTempTokenOrTempJwtToken() {
        if (tempJwtToken != null) {
            return tempJwtToken;
        }
        if (tempToken != null) {
            return tempToken;
        }
        return null;
    }

}
