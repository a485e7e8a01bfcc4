/*
 * Signs the device user in to the campaign server through a Retrofit adapter that reads and writes
 * JSONObject bodies with JsonConverterFactory. getInstance builds one shared instance holding the
 * application context. login posts the user hash and id to the session endpoint and keeps the
 * outcome in mLogged. When the login response arrives, it broadcasts ACTION_SPOTHILL_USER_LOGIN
 * locally, so receivers added with registerUserLoginReceiver hear of it.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * Sign-in to the campaign server. The user counts as logged in only after a login request has
 * succeeded; then ACTION_SPOTHILL_USER_LOGIN is broadcast locally to the receivers waiting for it.
 */
public class SpothillManager extends ManagerBase<SpothillManager.Adapter> {

    /**
     * Prefixed with the class name so the action string cannot clash with other local broadcast
     * actions of the app.
     */
    public static final String ACTION_SPOTHILL_USER_LOGIN = SpothillManager.class.getName() + ".ACTION_USER_LOGIN";

    private static SpothillManager sInstance = null;

    private final Context mContext;
    private boolean mLogged = false;
    private Class<?> mNotificationActivity = null;

    public static SpothillManager getInstance() {
        return getInstance(ApplicationMobileRadio.appContext);
    }

    /**
     * Only the context of the first call is kept; later calls get the same instance, whatever
     * context they pass.
     */
    public static SpothillManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SpothillManager.class) {
                if (sInstance == null) sInstance = new SpothillManager(context);
            }
        }
        return sInstance;
    }

    protected SpothillManager(Context context) {
        super(ApplicationMobileRadio.BASE_URL_SPOTHILL_API);
        // Keeping the application context means the shared instance never holds an activity. With
        // a null context, login skips the broadcast and receivers are registered with a null
        // context.
        mContext = context != null ? context.getApplicationContext() : null;
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // Added before the base builder runs, so the JSONObject body and response of Adapter.login
        // have a converter.
        builder.addConverterFactory(new JsonConverterFactory());
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        @POST("session")
        Call<JSONObject> login(@HeaderMap Map<String, String> headers, @Body JSONObject body);
    }

    public boolean isLogged() {
        return mLogged;
    }

    /**
     * Signs the current user in with the user hash and id. callback may be null.
     */
    public Call<JSONObject> login(Callback<JSONObject> callback) {
        ManagerUser managerUser = ManagerUser.getInstance();
        JSONObject body = new JSONObject();
        UtilJson.put(body, "userHash", managerUser.getUserhash());
        // The id is sent as a string, for example 42 becomes "42". It is an empty string when no
        // user is loaded.
        UtilJson.put(body, "userId", managerUser.user != null ? "" + managerUser.user.getId() : "");
        return loadData(getAdapter().login(buildHeaders(true), body), new ValidationCallback<>(new CallbackWrapper<JSONObject>(callback) {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Set before the wrapped callback runs, so that callback already sees isLogged()
                // true. The broadcast goes out after it.
                mLogged = true;
                super.onResponse(call, response);
                if (mContext != null) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SPOTHILL_USER_LOGIN));
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A failed attempt clears the flag even if an earlier login had succeeded.
                mLogged = false;
                super.onFailure(call, t);
            }
        }));
    }

    /**
     * The receiver gets ACTION_SPOTHILL_USER_LOGIN on the next successful login and unregisters
     * itself.
     */
    public void registerUserLoginReceiver(BroadcastReceiver receiver) {
        ActivityBase.registerLocalReciever(mContext, receiver, ACTION_SPOTHILL_USER_LOGIN);
    }

    /**
     * The activity to open when the user taps a notification of this service.
     */
    public void setNotificationActivity(Class<?> activityClass) {
        mNotificationActivity = activityClass;
    }
}
