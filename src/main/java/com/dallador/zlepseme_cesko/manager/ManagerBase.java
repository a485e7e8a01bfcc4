/*
 * Runs Retrofit calls for subclasses that each name an adapter interface. getAdapter builds that
 * adapter lazily from the current base URL through buildAdapter, which subclasses override to add
 * converter factories before calling the base version. loadData records each call in a shared
 * in-flight list, tells listeners onStart, and enqueues the call. When the call ends, it is
 * removed from the list and the caller's callback hears the result before the listeners do.
 * isLoading and cancel read that same list under its lock, while ValidationCallback and
 * CallbackWrapper are chained by callers to filter and intercept results.
 */
package com.dallador.zlepseme_cesko.manager;


import com.dallador.zlepseme_cesko.ApiManager.BaseApiManager;
import com.dallador.zlepseme_cesko.ApiManager.LocalApi;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Base of the Retrofit managers. It keeps the base URL and the adapter built for it, runs calls
 * while tracking which of them are in flight, and reports their start and end to the registered
 * listeners. Headers and the token come from BaseApiManager.
 */
public abstract class ManagerBase<Adapter> extends BaseApiManager {

    /**
     * Parsed in the constructor; HttpUrl.parse returns null for a string it cannot read, so a
     * malformed base URL leaves this null.
     */
    private HttpUrl mUrl = null;
    /**
     * Built on the first getAdapter and cached; onUrlUpdate sets it back to null so that the next
     * getAdapter rebuilds it.
     */
    private Adapter mAdapter = null;
    /**
     * Calls started by loadData that have not finished or been cancelled. Every read and write
     * locks on the list itself, and isLoading is true while the list is not empty.
     */
    private final List<Call<?>> mCallArray = new ArrayList<>();
    /**
     * Registered listeners, with no null and no duplicates; events iterate only over the copy made
     * by getListenerArray.
     */
    private final List<Listener> mListenerArray = new ArrayList<>();

    public ManagerBase(String baseUrl) {
        mUrl = HttpUrl.parse(baseUrl);
    }

    public HttpUrl getUrl() {
        return mUrl;
    }

    /**
     * Hook for a change of the base URL: drops the adapter, so the next getAdapter builds one for
     * the new URL.
     */
    protected void onUrlUpdate(HttpUrl url) {
        mUrl = url;
        mAdapter = null;
    }

    public abstract Class<Adapter> getAdapterClass();

    /**
     * Subclasses add their converters to the builder and then call this.
     */
    protected <T> T buildAdapter(Retrofit.Builder builder, HttpUrl baseUrl, Class<T> klass) {
        // Every adapter shares the client from LocalApi.client(). Converters already on the
        // builder keep the order they were added in, and Retrofit asks them in that order.
        return builder.baseUrl(baseUrl)
                .client(LocalApi.client())
                .build()
                .create(klass);
    }

    /**
     * A null list adds no factories. Going through the three-argument buildAdapter means a
     * subclass override still adds its own converters, placed after these.
     */
    protected <T> T buildAdapter(Class<T> klass, HttpUrl baseUrl, List<Converter.Factory> factories) {
        Retrofit.Builder builder = new Retrofit.Builder();
        if (factories != null) {
            for (Converter.Factory factory : factories) {
                builder.addConverterFactory(factory);
            }
        }
        return buildAdapter(builder, baseUrl, klass);
    }

    protected Adapter getAdapter() {
        if (mAdapter == null) {
            // A fresh builder is passed, so the converters come only from the subclass's
            // buildAdapter override.
            mAdapter = buildAdapter(new Retrofit.Builder(), getUrl(), getAdapterClass());
        }
        return mAdapter;
    }

    /**
     * Asks for the short pagination form of list responses.
     */
    protected Map<String, String> getSimplePaginationHeader(Map<String, String> headers) {
        // Writes into the map it is given, so the caller's own map gains or overwrites the entry;
        // null gets a new HashMap.
        Map<String, String> header = headers != null ? headers : new HashMap<>();
        header.put("X-Pagination", "simple");
        return header;
    }

    /**
     * Enqueues the call. The callback hears the result first, then the listeners. Returns the
     * call, or null for a null call.
     */
    protected <T> Call<T> loadData(Call<T> call, Callback<T> callback) {
        if (call == null) {
            return null;
        }
        // Recorded before the listeners and the enqueue, so isLoading is already true when onStart
        // runs, and the removal in a callback can never come before the addition.
        synchronized (mCallArray) {
            mCallArray.add(call);
        }
        for (Listener listener : getListenerArray()) {
            listener.onStart(call);
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> pCall, Response<T> response) {
                // Removed before the callback runs, so a callback that starts the next load sees
                // isLoading false.
                removeCall(call);
                if (callback != null) {
                    callback.onResponse(pCall, response);
                }
                // Listeners get the raw response, also for non-2xx codes, because a
                // ValidationCallback passed in only filters what the callback sees.
                reportResponse(pCall, response);
            }

            @Override
            public void onFailure(Call<T> pCall, Throwable t) {
                removeCall(call);
                if (callback != null) {
                    callback.onFailure(pCall, t);
                }
                for (Listener listener : getListenerArray()) {
                    listener.onFailure(pCall, t);
                }
            }
        });
        return call;
    }

    private void removeCall(Call<?> call) {
        synchronized (mCallArray) {
            mCallArray.remove(call);
        }
    }

    /**
     * Subclasses also call this with a null call to announce local changes to their data.
     */
    protected void reportResponse(Call call, Response response) {
        for (Listener listener : getListenerArray()) {
            listener.onResponse(call, response);
        }
    }

    public boolean isLoading() {
        synchronized (mCallArray) {
            return !mCallArray.isEmpty();
        }
    }

    /**
     * Cancels every call in flight; each one then ends in onFailure.
     */
    public void cancel() {
        List<Call<?>> calls;
        synchronized (mCallArray) {
            // Copied and cleared under the lock and then cancelled outside it. isLoading turns
            // false at once, before the cancelled calls report onFailure.
            calls = new ArrayList<>(mCallArray);
            mCallArray.clear();
        }
        for (Call<?> call : calls) {
            call.cancel();
        }
    }

    public void addListener(Listener listener) {
        synchronized (mListenerArray) {
            // Adding the same listener twice keeps one entry, so it is called once per event.
            if (listener != null && !mListenerArray.contains(listener)) {
                mListenerArray.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListenerArray) {
            mListenerArray.remove(listener);
        }
    }

    /**
     * A copy, so listeners may remove themselves while being called.
     */
    protected List<Listener> getListenerArray() {
        synchronized (mListenerArray) {
            return new ArrayList<>(mListenerArray);
        }
    }

    /**
     * Hears the start and the end of every call a manager runs through loadData.
     */
    public static class Listener {
        /**
         * The methods are empty so that a subclass overrides only the events it needs. onStart
         * runs on the thread that called loadData.
         */
        public void onStart(Call call) {
        }

        public void onResponse(Call call, Response response) {
        }

        public void onFailure(Call call, Throwable t) {
        }
    }

    /**
     * Passes 2xx responses on and turns any other response into onFailure with a
     * ResponseException that holds the response and its error body text.
     */
    public static class ValidationCallback<T> implements Callback<T> {
        private final Callback<T> mCallback;

        public ValidationCallback(Callback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful()) {
                if (mCallback != null) {
                    mCallback.onResponse(call, response);
                }
                return;
            }
            // Stays empty when there is no error body or reading it fails, so the exception still
            // carries the status line.
            String error = "";
            try {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    // string() reads the whole body, which can be consumed only once.
                    error = errorBody.string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Example: a 404 with the reason Not Found gives the message "404 Not Found". It goes
            // through this class's own onFailure, so a null wrapped callback drops it silently.
            onFailure(call, new ResponseException(response.code() + " " + response.message(), response, error));
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (mCallback != null) {
                mCallback.onFailure(call, t);
            }
        }
    }

    /**
     * Forwards to the wrapped callback, if any. Subclasses step in before passing results on.
     */
    public static class CallbackWrapper<T> implements Callback<T> {
        /**
         * May stay null; every forward then does nothing, which suits subclasses that only act on
         * the result.
         */
        private Callback<T> mCallback = null;

        public CallbackWrapper() {
        }

        public CallbackWrapper(Callback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (mCallback != null) {
                mCallback.onResponse(call, response);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (mCallback != null) {
                mCallback.onFailure(call, t);
            }
        }
    }

    /**
     * Receives a call once it has been started.
     */
    public interface CallClosure {
        <T> void onExec(Call<T> call);
    }

    /**
     * Lets a caller choose how a call is started without knowing whether that blocks.
     */
    public interface CallExecution {
        <T> void start(Call<T> call, Callback<T> callback);
    }

    /**
     * sync runs the call on the calling thread and calls back before returning; async enqueues it.
     */
    public enum CallExecutionEnum implements CallExecution {
        sync {
            @Override
            public <T> void start(Call<T> call, Callback<T> callback) {
                Response<T> response;
                try {
                    // execute blocks. Any Throwable it throws, including a runtime exception from
                    // conversion, goes to onFailure instead of leaving start.
                    response = call.execute();
                } catch (Throwable t) {
                    callback.onFailure(call, t);
                    return;
                }
                // Called outside the try, so an exception thrown by the callback itself reaches
                // the caller instead of being reported as onFailure.
                callback.onResponse(call, response);
            }
        },
        async {
            @Override
            public <T> void start(Call<T> call, Callback<T> callback) {
                call.enqueue(callback);
            }
        }
    }

    /**
     * Converts every response body with the one converter given.
     */
    public static class DefaultFactory<T> extends Converter.Factory {
        private final Converter<ResponseBody, T> mConverter;

        public DefaultFactory(Converter<ResponseBody, T> converter) {
            mConverter = converter;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Ignores the type and annotations, so when this factory comes first it takes every
            // response body; Retrofit stops at the first factory that returns non-null.
            return mConverter;
        }
    }
}
