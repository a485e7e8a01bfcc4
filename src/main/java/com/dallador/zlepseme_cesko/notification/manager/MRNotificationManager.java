/*
 * Talks to the notification endpoints of the request API with JSON bodies. Each public method
 * first obtains the token header through getTokenHeader and only then builds and sends its
 * request. Paging state is kept across calls in allNotifications, allResponse and mLoadingPage.
 * Marking notifications read chains into getUnreadCount, so unreadCount follows the server. One
 * shared instance is built by getInstance.
 */
package com.dallador.zlepseme_cesko.notification.manager;

import android.content.Context;
import android.util.Log;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotificationResponse;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The user's notification inbox: pages of notifications, the unread count, and the read and
 * delivered marks. Every request waits for the token header.
 */
public class MRNotificationManager extends ManagerBase<MRNotificationManager.Adapter> {

    /**
     * Sent as perPage with every page request.
     */
    private static final int PER_PAGE = 20;

    private static MRNotificationManager sInstance = null;

    /**
     * Every notification of the pages loaded so far, in page order.
     */
    public final List<MRNotification> allNotifications = new ArrayList<>();
    /**
     * The last page loaded, or null before the first one.
     */
    public MRNotificationResponse allResponse = null;
    /**
     * The unread count from the last getUnreadCount.
     */
    public int unreadCount = 0;

    /**
     * Page being requested now, 0 when none.
     */
    private int mLoadingPage = 0;

    /**
     * Start and finish hooks let a caller show and hide a loading state. onFinishCall always comes
     * before onResponse or onFailure.
     */
    public interface NotificationCallback {
        void onStartCall();

        void onFinishCall();

        void onResponse(MRNotificationResponse response);

        void onFailure(Call call, Throwable t);
    }

    public static MRNotificationManager getInstance() {
        if (sInstance == null) {
            synchronized (MRNotificationManager.class) {
                if (sInstance == null) sInstance = new MRNotificationManager();
            }
        }
        return sInstance;
    }

    public MRNotificationManager() {
        super(ApiManager.REQUEST_API_URL);
    }

    @Override
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        builder.addConverterFactory(new JsonConverterFactory());
        return super.buildAdapter(builder, baseUrl, klass);
    }

    @Override
    public Class<Adapter> getAdapterClass() {
        return Adapter.class;
    }

    public interface Adapter {
        @GET("notifications")
        Call<JSONObject> notifications(@HeaderMap Map<String, String> headers, @Query("page") int page, @Query("perPage") int perPage);

        @GET("notifications/unread-count")
        Call<JSONObject> unreadCount(@HeaderMap Map<String, String> headers);

        @POST("notifications/read")
        Call<JSONObject> read(@HeaderMap Map<String, String> headers, @Body JSONObject body);

        @POST("notifications/{id}/delivered")
        Call<JSONObject> delivered(@HeaderMap Map<String, String> headers, @Path("id") String notificationId, @Body JSONObject body);
    }

    /**
     * Loads one page of the inbox of the signed-in user (the request names the user by its
     * token). Page 1 replaces the notifications held; a later page is appended once. With
     * fromNetwork false, a page already held is handed back without a request. onStartCall is
     * called only when notifyStart is set. A request for the page already being loaded is dropped.
     */
    public void loadData(boolean notifyStart, Context context, MRUser user, boolean fromNetwork, final int page, final NotificationCallback callback) {
        // A page counts as held if it is not past the last page loaded. For example, with page 3
        // held, a request for page 2 gets the held page-3 response, not page 2. onStartCall is
        // skipped on this path.
        if (!fromNetwork && allResponse != null && page <= allResponse.page) {
            callback.onFinishCall();
            callback.onResponse(allResponse);
            return;
        }
        // The dropped request's callback hears nothing. Since 0 marks no page loading, a request
        // for page 0 is always dropped here.
        if (page == mLoadingPage) return;
        // Only one page is tracked. Asking for another page while one is loading replaces the
        // mark, and whichever response comes first resets it to 0.
        mLoadingPage = page;

        if (notifyStart) callback.onStartCall();

        getTokenHeader(header -> loadData(getAdapter().notifications(buildHeaders(true, header), page, PER_PAGE), new ValidationCallback<>(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Clearing the mark lets the same page be requested again.
                mLoadingPage = 0;
                // A null body is read as an empty object, so a page result is always built.
                MRNotificationResponse result = new MRNotificationResponse(response.body() != null ? response.body() : new JSONObject());
                if (page <= 1) {
                    allNotifications.clear();
                }
                // A page is appended only if it is past the held last page, so reloading it adds
                // no duplicates. For example, with page 2 held, a network reload of page 2 leaves
                // the list and allResponse unchanged, but the callback still gets the new result.
                if (page <= 1 || allResponse == null || page > allResponse.page) {
                    allNotifications.addAll(result.items);
                    allResponse = result;
                }
                callback.onFinishCall();
                callback.onResponse(result);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // On failure the held notifications and allResponse stay as they were.
                mLoadingPage = 0;
                callback.onFinishCall();
                callback.onFailure(call, t);
            }
        })));
    }

    /**
     * Asks for the number of unread notifications and keeps it in unreadCount.
     */
    public void getUnreadCount(Context context, MRUser user) {
        getTokenHeader(header -> loadData(getAdapter().unreadCount(buildHeaders(true, header)), new ValidationCallback<>(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // The current count is passed as the default, for when the reply has no count
                // under data.
                unreadCount = UtilJson.getInt(UtilJson.getJSONObject(response.body(), "data"), "count", unreadCount);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A failure leaves unreadCount at its last value.
                Log.w("MRNotificationManager", "Failed to load unread count: " + t);
            }
        })));
    }

    /**
     * Marks the notification read on the server. Failures are only logged.
     */
    public void quietlyChangeNotificationStatusAfterShown(MRNotification notification, MRUser user, Context context) {
        if (notification == null) return;
        List<MRNotification> list = new ArrayList<>();
        list.add(notification);
        quietlyChangeNotificationStatusesAfterShown(list, user, context);
    }

    /**
     * Marks the unread ones of the notifications read on the server, then asks for the unread
     * count again. The notifications keep their read flag here. Failures are only logged.
     */
    public void quietlyChangeNotificationStatusesAfterShown(List<MRNotification> notifications, MRUser user, Context context) {
        if (notifications == null) return;
        JSONArray ids = new JSONArray();
        for (MRNotification notification : notifications) {
            // Only non-null unread notifications are sent. For example, of three notifications
            // with one already read, two ids go out.
            if (notification != null && !notification.read) ids.put(notification.id);
        }
        // With nothing unread, no request is sent and the unread count is not refreshed.
        if (ids.length() == 0) return;
        JSONObject body = new JSONObject();
        UtilJson.put(body, "ids", ids);
        getTokenHeader(header -> loadData(getAdapter().read(buildHeaders(true, header), body), new ValidationCallback<>(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // The count is asked for only after the server has accepted the read marks.
                getUnreadCount(context, user);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                Log.w("MRNotificationManager", "Failed to mark notifications read: " + t);
            }
        })));
    }

    /**
     * Tells the server that the push notification with this id has arrived. Failures are only
     * logged.
     */
    public void logNotificationDelivered(String notificationId, Context context) {
        if (notificationId == null) return;
        // The endpoint is sent an empty JSON object as its body; the id travels in the path.
        getTokenHeader(header -> loadData(getAdapter().delivered(buildHeaders(true, header), notificationId, new JSONObject()), new ValidationCallback<>(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Log.d("MRNotificationManager", "Notification " + notificationId + " delivered");
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                Log.w("MRNotificationManager", "Failed to log notification delivery: " + t);
            }
        })));
    }
}
