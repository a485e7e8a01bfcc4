/*
 * Holds one process-wide cache of a single street list and the handle of its pending request. Each
 * loadStreets call clears the cached list, cancels the previous call and starts a new one through
 * ManagerLogin, wrapped in CallbackInternal. CallbackInternal records the result on the shared
 * instance before passing it to the caller's callback. The isLoaded, isLoading and isEmpty checks
 * read only these two fields.
 */
package com.dallador.zlepseme_cesko.login;

import android.util.Log;

import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.Street;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StreetCacheManager {
    /**
     * Created lazily by getInstance and set back to null by recycle.
     */
    private static StreetCacheManager sInstance;


    public static StreetCacheManager getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists.
        if (sInstance == null)
            synchronized (StreetCacheManager.class) {
                if(sInstance == null)
                    sInstance = new StreetCacheManager();
            }

        return sInstance;
    }

    public static void recycle() {
        if (sInstance != null) {
            sInstance.cancel();
            sInstance = null;
        }
    }


    /**
     * null means nothing is loaded or the list was cleared; otherwise it is the last response
     * body, which may be empty.
     */
    private List<Street> mStreetArray = null;
    /**
     * The pending call, set to null on cancel or when that call completes.
     */
    private Call<List<Street>> mRequest = null;



    public Call<List<Street>> loadStreets(ManagerLogin manager, City city, Callback<List<Street>> callback) {
        // The cache is cleared even when manager is null, so isLoaded stays false until a new
        // response arrives.
        mStreetArray = null;
        if(manager != null) {
            // With a null manager nothing new is started, and the call pending from before, if
            // any, is returned.
            cancel();
            mRequest = manager.loadStreetArray(city, new CallbackInternal(callback));
        }

        return mRequest;
    }

    public Call<List<Street>> loadStreets(ManagerLogin manager, String cityName, String prefix, Callback<List<Street>> callback) {
        mStreetArray = null;
        if(manager != null) {
            cancel();
            mRequest = manager.loadStreetArray(cityName, prefix, new CallbackInternal(callback));
        }

        return mRequest;
    }

    public void cancel() {
        if(mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }


    /**
     * A loaded empty list also counts as empty: after a response with body [], isLoaded is true
     * and isEmpty is true.
     */
    public boolean isEmpty() {
        return mStreetArray == null || mStreetArray.isEmpty();
    }

    public List<Street> getStreetArray() {
        if(mStreetArray == null)
            return null;

        return Collections.unmodifiableList(mStreetArray);
    }


    public boolean isLoaded() {
        return mStreetArray != null;
    }

    public boolean isLoading() {
        return mRequest != null;
    }




    /**
     * An inner class, so it updates the enclosing cache's fields before handing the result to the
     * wrapped callback.
     */
    protected class CallbackInternal extends ManagerBase.CallbackWrapper<List<Street>> {
        public CallbackInternal() { }

        public CallbackInternal(Callback<List<Street>> base) {
            super(base);
        }

        @Override
        public void onResponse(Call<List<Street>> call, Response<List<Street>> response) {
            // A null body, as for an unsuccessful response, leaves the cache unloaded.
            mStreetArray = response.body();

            // Only the current request is cleared, so a late reply from an older call does not
            // mark a newer pending load as finished.
            if(call != null && call.equals(mRequest))
                mRequest = null;

            super.onResponse(call, response);
        }

        @Override
        public void onFailure(Call<List<Street>> call, Throwable t) {
            Log.w(getClass().getSimpleName(), "Failed to load street list: " + t);

            if(call != null && call.equals(mRequest))
                mRequest = null;

            super.onFailure(call, t);
        }
    }
}
