/*
 * Holds a Retrofit builder preset with the LocalApi client, plus a public ValidateCallback that
 * passes 2xx replies to the wrapped callback and reports every other status through onFailure.
 * prepareManager must run before builder is used, and the caller still adds the base URL and
 * converters.
 */
package com.dallador.zlepseme_cesko.ApiManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class IMApiManager {
    public Retrofit.Builder builder;

    public void prepareManager() {
        builder = new Retrofit.Builder().client(LocalApi.client());
    }

    public class ValidateCallback<T> implements Callback<T> {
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
                mCallback.onResponse(call, response);
            } else {
                // With errorBody true the server's error body text becomes the failure message; if
                // reading it throws, the response's toString is used instead.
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
            mCallback.onFailure(call, t);
        }
    }
}
