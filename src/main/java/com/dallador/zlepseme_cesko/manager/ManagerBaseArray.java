/*
 * Holds a paged list for subclasses that build one request per page. loadPage gets the call from
 * getPageRequest and chains ValidationCallback around PageCallback, so only 2xx responses reach
 * the page store. The page is stored before the caller's callback runs. Pages live in a sorted map
 * guarded by its own lock, and getArray copies them out in ascending page order, while
 * ApiJsonArrayConverter turns a response body into the ArrayData that the requests return.
 */
package com.dallador.zlepseme_cesko.manager;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Manager of a paged list. Items are kept per page number; getArray joins the pages in page order.
 * Loading the first page again replaces every page held so far.
 */
public abstract class ManagerBaseArray<Item, Adapter> extends ManagerBase<Adapter> {

    /**
     * Maps a page number to the items of that page. A TreeMap keeps values() in ascending page
     * order whatever order the pages arrive in.
     */
    private final TreeMap<Integer, List<Item>> mPageArray = new TreeMap<>();

    public ManagerBaseArray(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Builds the request of one page, or returns null when there is nothing to load.
     */
    protected abstract Call<ApiJsonArrayConverter.ArrayData<Item>> getPageRequest(int page, Map<String, String> query);

    /**
     * Returns the started call, or null when getPageRequest gave none.
     */
    protected Call<ApiJsonArrayConverter.ArrayData<Item>> loadPage(int page, Map<String, String> query,
            Callback<ApiJsonArrayConverter.ArrayData<Item>> callback) {
        Call<ApiJsonArrayConverter.ArrayData<Item>> call = getPageRequest(page, query);
        if (call == null) return null;
        // Validation wraps the page callback, so a failed response leaves the stored pages
        // untouched.
        return loadData(call, new ValidationCallback<>(new PageCallback(page, callback)));
    }

    public List<Item> getArray() {
        List<Item> all = new ArrayList<>();
        synchronized (mPageArray) {
            for (List<Item> items : mPageArray.values()) all.addAll(items);
        }
        return all;
    }

    public int size() {
        // Builds the joined list on every call, so each call copies every item.
        return getArray().size();
    }

    private class PageCallback extends CallbackWrapper<ApiJsonArrayConverter.ArrayData<Item>> {
        private final int mPage;

        PageCallback(int page, Callback<ApiJsonArrayConverter.ArrayData<Item>> callback) {
            super(callback);
            mPage = page;
        }

        @Override
        public void onResponse(Call<ApiJsonArrayConverter.ArrayData<Item>> call, Response<ApiJsonArrayConverter.ArrayData<Item>> response) {
            ApiJsonArrayConverter.ArrayData<Item> data = response.body();
            synchronized (mPageArray) {
                // A page at or below the lowest page held means the list starts over. Example:
                // with pages 1 and 2 held, a new page 1 drops both and only the new page 1 stays,
                // while page 3 would simply be added. isEmpty is tested first because firstKey
                // throws on an empty map.
                if (mPageArray.isEmpty() || mPage <= mPageArray.firstKey()) mPageArray.clear();
                // A null body stores an empty page, so the page number still counts as loaded.
                mPageArray.put(mPage, data != null ? data.getArray() : new ArrayList<>());
            }
            super.onResponse(call, response);
        }
    }

    /**
     * Reads the JSON array held under the given key of the response object (or the whole body
     * when the key is null) and converts each element with convertItem. Elements that fail to
     * convert are logged and left out.
     */
    public static abstract class ApiJsonArrayConverter<T> implements Converter<ResponseBody, ApiJsonArrayConverter.ArrayData<T>> {

        public static class ArrayData<T> {
            private final List<T> mArray;

            public ArrayData(List<T> array) {
                mArray = array;
            }

            public List<T> getArray() {
                return mArray;
            }
        }

        private final String mKey;

        public ApiJsonArrayConverter(String key) {
            mKey = key;
        }

        protected abstract T convertItem(String jsonString) throws Throwable;

        @Override
        public ArrayData<T> convert(ResponseBody value) throws IOException {
            String body = value.string();
            JSONArray array;
            try {
                // optJSONArray gives null for a missing key or a non-array value, which yields an
                // empty list. A body that is not valid JSON becomes an IOException, which reaches
                // onFailure.
                array = mKey == null ? new JSONArray(body) : new JSONObject(body).optJSONArray(mKey);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            List<T> items = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // Each element is passed on as its JSON text; a failing element does not
                        // change the index logged for later ones.
                        items.add(convertItem(array.get(i).toString()));
                    } catch (Throwable e) {
                        Log.w(getClass().getSimpleName(), "Failed to convert item [" + i + "]: " + e);
                    }
                }
            }
            return new ArrayData<>(items);
        }
    }
}
