/*
 * Runs a list of Retrofit calls one after another and presents them as a single Call whose result
 * is the list of their bodies in order. The object is its own callback: each finished call appends
 * its body, or the ResponseHandler's result, advances mCallIndex and starts the next non-null call
 * through the CallExecution set by execute or enqueue. When no call is left, the outer callback
 * gets Response.success of the collected list. A failure is recorded and forwarded, and no further
 * call is started. reset cancels, swaps in clones and clears progress so the chain can run again.
 */
package com.dallador.zlepseme_cesko.manager;

import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SerialCall<T> implements Call<List<T>>, Callback<T> {

    /**
     * Results in completion order; it can hold nulls when a body or a handler result is null.
     */
    private final LinkedList<T> mResponseList = new LinkedList<>();
    private List<Call<T>> mCallList = null;
    /**
     * Position of the running call; cancel, request and timeout all act on this entry.
     */
    private int mCallIndex = 0;

    /**
     * Null until execute or enqueue, which is how isExecuted and the single-start rule are
     * decided.
     */
    private ManagerBase.CallExecution mCallExecution = null;
    private Callback<List<T>> mCallback = null;

    private ResponseHandler<T> mResponseHandler = null;

    private boolean mCancelled = false;

    /**
     * Last recorded failure, rethrown by execute.
     */
    private Throwable mFailure = null;



    public SerialCall() {}

    public SerialCall(Collection<Call<T>> pCalls) {
        setCallList(pCalls);
    }

    /**
     * Null entries are dropped here; the Collection overload keeps them, and runNext skips them
     * instead.
     */
    public SerialCall(Call<T>... pCalls) {
        setCallList(pCalls);
    }

    public void setCallList(Collection<Call<T>> pCalls) {
        mCallList = new LinkedList<>(pCalls);
    }

    public void setCallList(Call<T>... pCalls) {
        if (null == pCalls)
            mCallList = null;

        else {
            if (null == mCallList)
                mCallList = new LinkedList<>();
            else
                mCallList.clear();

            for (Call<T> pCall : pCalls) {
                if (null != pCall)
                    mCallList.add(pCall);
            }
        }
    }

    /**
     * Cancels first so the running call stops. Clones are needed because a Retrofit Call can be
     * executed only once.
     */
    public final void reset() {
        cancel();

        mCallList = cloneCallList();
        mResponseList.clear();
        mFailure = null;

        mCallIndex = 0;
        mCallExecution = null;
        mCancelled = false;
    }

    protected final boolean validIndex(int pIndex) {
        return (null != mCallList) && (pIndex >= 0) && (pIndex < mCallList.size());
    }

    private Call<T> getRequest() {
        return getRequest(mCallIndex);
    }

    private Call<T> getRequest(int pIndex) {
        return (validIndex(pIndex)) ? mCallList.get(pIndex) : null;
    }

    /**
     * Skips null entries: with [null, a] at index 0 it moves to 1 and starts a. Returning null
     * means the list is exhausted, which onResponse treats as completion.
     */
    protected final Call<T> runNext(Callback<T> callback) {
        Call<T> data = null;
        while ((null == data) && validIndex(mCallIndex)) {
            data = getRequest();
            if (null == data)
                ++mCallIndex;
        }

        if (null != data) {
            if (null == mCallExecution) {
                Throwable pTrowable = new InternalError("No call execution is provided");
                Log.e(getClass().getSimpleName(), "Missing call execution where expected: " + pTrowable);
                // Without an execution mode, the chain is reported as failed instead of started.
                onFailure(data, pTrowable);
            }

            else {
                mCallExecution.start(data, new ManagerBase.ValidationCallback<>(callback));
            }
        }

        return data;
    }

    protected final Response<List<T>> getResponse() {
        return Response.success(getResponseList());
    }



    @Override
    public void onResponse(Call<T> pCall, Response<T> pResponse) {

        // A throwing handler turns the step into a failure and stops the chain. Without a handler
        // the raw body is used, or null when pResponse is null.
        T pData = null;
        if (null != mResponseHandler) {
            try {
                pData = mResponseHandler.onResponse(pCall, pResponse);
            } catch (Throwable ex) {
                onFailure(pCall, ex);
                return;
            }
        } else if (null != pResponse) {
            pData = pResponse.body();
        }

        // A null result is still stored, but skipped null calls add nothing: [a, null, b] yields
        // two results.
        mResponseList.add(pData);
        ++mCallIndex;

        if (null == runNext(this)) {
            if (null != mCallback)
                mCallback.onResponse(this, getResponse());
        }
    }

    @Override
    public void onFailure(Call<T> pCall, Throwable pThrowable) {
        mFailure = pThrowable;
        if (null != mCallback)
            mCallback.onFailure(this, pThrowable);
    }

    @Override
    public Response<List<T>> execute() throws IOException {
        // Only the first execute or enqueue takes effect. Later calls, or calls after cancel, just
        // return or ignore the results collected so far. A recorded failure is thrown instead.
        if ((null == mCallExecution) && !mCancelled) {
            mCallExecution = ManagerBase.CallExecutionEnum.sync;
            runNext(this);
        }

        // Failures that are not IOException are wrapped, so callers only ever see IOException.
        if (null != mFailure) {
            if (mFailure instanceof IOException)
                throw (IOException) mFailure;
            throw new IOException(mFailure);
        }

        return getResponse();
    }

    /**
     * Only the first enqueue stores its callback; a later one, or one after cancel, is ignored and
     * never called back.
     */
    @Override
    public void enqueue(Callback<List<T>> pCallback) {
        if ((null == mCallExecution) && !mCancelled) {
            mCallExecution = ManagerBase.CallExecutionEnum.async;
            mCallback = pCallback;

            runNext(this);
        }
    }

    /**
     * Cancels only the entry at the current index and leaves the index in place; the flag also
     * blocks any later start.
     */
    @Override
    public void cancel() {
        mCancelled = true;

        final Call<T> data = getRequest();
        if (null != data)
            data.cancel();
    }

    @Override
    public Call<List<T>> clone() {
        // The copy gets clones of the Call objects, but no handler, callback or progress.
        return new SerialCall<>(cloneCallList());
    }

    /**
     * Reflects the current call. Once every call has finished, this is null and timeout falls back
     * to Timeout.NONE.
     */
    @Override
    public Request request() {
        final Call<T> data = getRequest();
        return (null != data) ? data.request() : null;
    }

    @Override
    public okio.Timeout timeout() {
        final Call<T> data = getRequest();
        return (null != data) ? data.timeout() : okio.Timeout.NONE;
    }

    protected List<Call<T>> getCallList() {
        return mCallList;
    }

    /**
     * Clones each call and keeps null entries as null, so positions match the original list.
     */
    private List<Call<T>> cloneCallList() {
        final List<Call<T>> calls = getCallList();
        if (null == calls)
            return null;

        final List<Call<T>> copy = new LinkedList<>();
        for (Call<T> call : calls)
            copy.add((null != call) ? call.clone() : null);
        return copy;
    }

    public ResponseHandler<T> getResponseHandler() {
        return mResponseHandler;
    }

    protected List<T> getResponseList() {
        return mResponseList;
    }

    @Override
    public boolean isCanceled() {
        return mCancelled;
    }

    @Override
    public boolean isExecuted() {
        return (null != mCallExecution);
    }

    public void setResponseHandler(ResponseHandler<T> pResponseHandler) {
        mResponseHandler = pResponseHandler;
    }

    /**
     * Lets a caller convert or reject each response; anything thrown becomes the SerialCall's
     * failure.
     */
    public interface ResponseHandler<T> {

        /**
         * Invoked for a received HTTP response.
         * <p>
         * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
         * Call {@link Response#isSuccessful()} to determine if the response indicates success.
         */
        T onResponse(Call<T> pCall, Response<T> pResponse) throws Throwable;
    }
}
