/*
 * Keeps one in-memory list of notification items, fetched slice by slice from the push-messages
 * endpoint with JSON bodies. loadArray appends the next slice, using the current size as the
 * offset, and reload replaces the list with the newest slice. A main-looper Handler can repeat
 * reload at a fixed interval. Every request goes through loadData with a ValidationCallback, so
 * the ManagerBase listeners hear each result. reset and addCityNotification announce local changes
 * by reporting a success response that carries a copy of the list.
 */
package com.dallador.zlepseme_cesko.manager;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.converter.JsonConverterFactory;
import com.dallador.zlepseme_cesko.notification.NotificationItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The older message list of the user (campaign, city and push messages), newest first. It loads
 * more messages on demand, can reload the newest ones in the background every minute, and reports
 * every change to its listeners.
 */
public class ManagerNotificationArray extends ManagerBase<ManagerNotificationArray.Adapter> {

    public static final String STATUS_UNREAD = "unread";
    public static final String STATUS_READ = "read";

    /**
     * Milliseconds between background reloads while a reload is scheduled.
     */
    private static final long RELOAD_INTERVAL = 60000;
    /**
     * The minimum number of messages reload asks for, so even a short list gets the newest 20.
     */
    private static final int RELOAD_COUNT = 20;

    private static ManagerNotificationArray sInstance = null;

    /**
     * Source of the user hash; when it is null, ManagerUser.getInstance() is used instead.
     */
    private ManagerUser mManagerUser = null;
    private final List<NotificationItem> mArray = new ArrayList<>();
    /**
     * The count asked for by the running loadArray, and zero otherwise; reload does not set it.
     */
    private int mLoadingCount = 0;

    /**
     * Bound to the main looper, so reload and its rescheduling run on the main thread whichever
     * thread calls scheduleReload.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReload = new Runnable() {
        @Override
        public void run() {
            reload();
            // Reposted after every run, even when reload returned null because a load was running,
            // so the cycle continues until unscheduleReload.
            mHandler.postDelayed(this, RELOAD_INTERVAL);
        }
    };

    public static ManagerNotificationArray getInstance() {
        if (sInstance == null) {
            synchronized (ManagerNotificationArray.class) {
                if (sInstance == null) sInstance = new ManagerNotificationArray();
            }
        }
        return sInstance;
    }

    /**
     * The shared instance, loading for the given user from now on.
     */
    public static ManagerNotificationArray getInstance(ManagerUser managerUser) {
        ManagerNotificationArray instance = getInstance();
        // Changes the user for every holder of the shared instance, not only for this caller.
        instance.mManagerUser = managerUser;
        return instance;
    }

    public ManagerNotificationArray() {
        super(ApplicationMobileRadio.BASE_URL_SPOTHILL_API);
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
        @GET("push-messages")
        Call<JSONObject> messages(@QueryMap Map<String, String> query);

        @GET
        Call<ResponseBody> openPush(@Url String url, @Query("pid") String pid, @Query("hash") String hash);
    }

    private String getUserhash() {
        ManagerUser managerUser = mManagerUser != null ? mManagerUser : ManagerUser.getInstance();
        return managerUser.getUserhash();
    }

    /**
     * A null hash, provider id or type leaves its query entry out; offset and count are always
     * sent as decimal text.
     */
    private Call<JSONObject> loadMessages(int offset, int count, String providerId, String type, Callback<JSONObject> callback) {
        Map<String, String> query = new HashMap<>();
        String hash = getUserhash();
        if (hash != null) query.put("hash", hash);
        query.put("offset", "" + offset);
        query.put("count", "" + count);
        if (providerId != null) query.put("providerId", providerId);
        if (type != null) query.put("type", type);
        return loadData(getAdapter().messages(query), new ValidationCallback<>(callback));
    }

    private static List<NotificationItem> parseMessages(JSONObject body) {
        List<NotificationItem> items = new ArrayList<>();
        // A missing body or messages array gives an empty list, and array elements that are not
        // objects are skipped.
        JSONArray messages = body != null ? body.optJSONArray("messages") : null;
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.optJSONObject(i);
                if (item != null) items.add(new NotificationItem(item));
            }
        }
        return items;
    }

    /**
     * Loads count more messages after those held. providerId and type, when given, narrow the
     * list. Returns null while a load is already running.
     */
    public Call<JSONObject> loadArray(int count, String providerId, String type, Callback<JSONObject> callback) {
        // isLoading covers every call of this manager, including a reload or an
        // openPushNotification in flight.
        if (isLoading() || count <= 0) return null;
        // Example: with 30 messages held and a count of 10, the request asks for offset 30, count
        // 10.
        final int offset = mArray.size();
        mLoadingCount = count;
        return loadMessages(offset, count, providerId, type, new CallbackWrapper<JSONObject>(callback) {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                mLoadingCount = 0;
                // Messages are appended only if the list did not change in the meantime.
                if (mArray.size() == offset) mArray.addAll(parseMessages(response.body()));
                super.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Cleared on failure too, so getLoadingCount never stays above zero after the call
                // ends.
                mLoadingCount = 0;
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Loads the newest messages again and puts them in place of the list.
     */
    protected Call<JSONObject> reload() {
        if (isLoading()) return null;
        // Asks for at least RELOAD_COUNT so the held list keeps its length: with 35 held it asks
        // for 35 from offset 0, and with 5 held it asks for 20.
        return loadMessages(0, Math.max(mArray.size(), RELOAD_COUNT), null, null, new CallbackWrapper<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Runs only for a 2xx response, so a failure keeps the old list.
                mArray.clear();
                mArray.addAll(parseMessages(response.body()));
                super.onResponse(call, response);
            }
        });
    }

    public void scheduleReload() {
        // Removing first leaves one pending run, so calling this twice does not double the reload
        // rate; the first reload runs as soon as the main thread is free.
        mHandler.removeCallbacks(mReload);
        mHandler.post(mReload);
    }

    public void unscheduleReload() {
        mHandler.removeCallbacks(mReload);
    }

    /**
     * Cancels loading and empties the list.
     */
    public void reset() {
        // cancel empties the in-flight list at once, so isLoading is already false here and a new
        // load can start right after.
        cancel();
        mLoadingCount = 0;
        mArray.clear();
        // Listeners get a null call and a success response whose body is a copy of the now empty
        // list.
        reportResponse(null, Response.success(getArray()));
    }

    public List<NotificationItem> getArray() {
        // A copy, so callers cannot change the held list through it.
        return new ArrayList<>(mArray);
    }

    /**
     * Number of messages being loaded now.
     */
    public int getLoadingCount() {
        return mLoadingCount;
    }

    public int getUnreadCount() {
        int count = 0;
        for (NotificationItem item : mArray) {
            // The constant is compared first, so a null status is simply not counted.
            if (STATUS_UNREAD.equals(item.getStatus())) count++;
        }
        return count;
    }

    /**
     * Reports the opening of a push message to the server; on success the message counts as read.
     */
    public Call<ResponseBody> openPushNotification(NotificationItem item, Callback<ResponseBody> callback) {
        if (item == null || item.getPid() == null) return null;
        // The full BASE_URL_OPEN_PUSH address replaces the base URL for this request; pid and the
        // user hash go in the query.
        return loadData(getAdapter().openPush(ApplicationMobileRadio.BASE_URL_OPEN_PUSH, item.getPid(), getUserhash()),
                new ValidationCallback<>(new CallbackWrapper<ResponseBody>(callback) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Runs only after a 2xx response and changes the passed item object; if
                        // the list holds that same object, getUnreadCount drops accordingly.
                        item.setStatus(STATUS_READ);
                        super.onResponse(call, response);
                    }
                }));
    }

    /**
     * Puts an unread message about the city the user has entered at the top of the list. Its
     * text is the city name, and tapping it opens the city's info page (cityId).
     */
    public NotificationItem addCityNotification(String cityName, Resources resources, String cityId, Calendar date) {
        NotificationItem item = new NotificationItem();
        item.setType("app");
        item.setMessage(cityName);
        item.setCityId(cityId);
        // A null date means the current time.
        item.setDate(date != null ? date : Calendar.getInstance());
        item.setStatus(STATUS_UNREAD);
        // Inserted at index 0 so it comes first in getArray.
        mArray.add(0, item);
        reportResponse(null, Response.success(getArray()));
        return item;
    }
}
