/*
 * Glide request listener that forwards both callbacks to an optional, replaceable delegate, so the
 * listener can be swapped after the request is built.
 */
package com.dallador.zlepseme_cesko.util.callback;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class RequestListenerWrapper<T, R> implements RequestListener<T, R>
{
    private RequestListener<T, R> mListener = null;

    public RequestListenerWrapper()
    {}

    public RequestListenerWrapper(RequestListener<T, R> listener)
    {
        mListener = listener;
    }


    @Override
    public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache, boolean isFirstResource)
    {
        if(mListener != null)
            return mListener.onResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
        // With no delegate it returns false, which lets Glide carry on with its default handling
        // and set the resource or the error on the target.
        return false;
    }

    @Override
    public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource)
    {
        if(mListener != null)
            return mListener.onException(e, model, target, isFirstResource);
        return false;
    }

    public RequestListener<T, R> getListener()
    {
        return mListener;
    }

    public void setListener(RequestListener<T, R> listener)
    {
        mListener = listener;
    }
}
