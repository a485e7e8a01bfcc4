/*
 * A RoundedImageView that swaps its bitmap whenever a registered local broadcast delivers a file
 * path and URL as extras. The receiver forwards those extras to updateImage, which starts a Glide
 * bitmap load signed with the URL and remembers the returned target. Each setRequest call
 * re-evaluates isLoading to show or hide the optional progress view. The listener wrapper resets
 * the stored request once a load succeeds or fails. clear, which also runs on detach, unregisters
 * the receiver and cancels the load in flight.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.manager.city.image.CityImage;
import com.dallador.zlepseme_cesko.util.callback.RequestListenerWrapper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BroadcastRoundedImageView extends RoundedImageView {
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sNew = intent.getStringExtra(CityImage.EXTRA_IMAGE_FILE);
            Log.d(BroadcastRoundedImageView.this.getClass().getSimpleName(), "Loading image (" + sNew + ")");
            updateImage(sNew, intent.getStringExtra(CityImage.EXTRA_IMAGE_URL));
        }
    };
    /**
     * This wrapper is created once and reused for every load, and setLoadListener changes only the
     * listener inside it.
     */
    private final LoadListenerWrapper<String, Bitmap> mLoadListener = new LoadListenerWrapper<>(null);
    private View mProgressView = null;
    private Target mRequest = null;

    public BroadcastRoundedImageView(Context context) {
        super(context);
    }

    public BroadcastRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BroadcastRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BroadcastRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Only the three-argument superclass constructor is called; defStyleRes is not forwarded.
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Because the receiver is unregistered here, a re-attached view stays silent until
        // setReceiverActions runs again.
        clear();
        super.onDetachedFromWindow();
    }

    protected void updateImage(String sFile, String sUrl) {
        try {
            BitmapTypeRequest<String> request = Glide.with(getContext())
                    .load(sFile)
                    .asBitmap();
            // The URL signature enters Glide's cache key, so an unchanged file path with a new URL
            // is loaded as a new image.
            Key key = signature(sUrl);
            if (key != null)
                request.signature(key);

            loadOptions(request);
            // The returned view target is what isLoading inspects to tell whether the request is
            // still running.
            setRequest(request.listener(mLoadListener).into(this));
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Failed to start loading image from braodcast: " + sFile);
            setRequest(null);
        }
    }

    protected void loadOptions(BitmapTypeRequest<String> request) {
        // Skipping both caches forces a fresh decode of the file on every broadcast, even when the
        // path repeats.
        request.skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    protected Key signature(String sUrl) {
        return new StringKey(sUrl);
    }

    public void clear() {
        setImageDrawable(null);
        // With no arguments, this call just unregisters the receiver.
        setReceiverActions();
        // Clearing the progress view first means the following setRequest(null) has no view to
        // update, so the old view keeps its visibility.
        mProgressView = null;
        Target request = getRequest();
        if (request != null){
            request.getRequest().clear();
        }
        setRequest(null);
    }

    public void setReceiverActions(String ... actions) {
        // Unregistering before registering means a new call replaces the old actions instead of
        // accumulating them; passing none leaves the view unregistered.
        ActivityBase.unregisterLocalReceiver(getContext(), getReceiver());
        if (actions != null && actions.length > 0)
            ActivityBase.registerLocalReciever(getContext(), getReceiver(), actions);
    }

    protected void showProgress(boolean showProgress) {
        showProgress(getProgressView(), showProgress);
    }

    protected final void showProgress(View vProgress, boolean show) {
        if (vProgress == null)
            return;
        if (show)
            showProgress(vProgress);
        else
            hideProgress(vProgress);
    }

    protected void showProgress(View vProgress) {
        vProgress.setVisibility(View.VISIBLE);
    }

    protected void hideProgress(View vProgress) {
        vProgress.setVisibility(View.INVISIBLE);
    }

    public void setProgressView(View vProgress) {
        mProgressView = vProgress;
        // A view set while a load runs is made visible right away.
        showProgress(vProgress, isLoading());
    }

    public boolean isLoading() {
        Target request = getRequest();
        // Having a target is not enough; a finished or cleared request reports not running.
        return request != null && request.getRequest().isRunning();
    }

    protected void setRequest(Target request) {
        mRequest = request;
        showProgress(isLoading());
    }

    public RequestListener<String, Bitmap> getLoadListener() {
        return mLoadListener.getListener();
    }

    public void setLoadListener(RequestListener<String, Bitmap> listener) {
        mLoadListener.setListener(listener);
    }

    public View getProgressView() {
        return mProgressView;
    }

    protected BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    protected Target getRequest() {
        return mRequest;
    }

    protected class LoadListenerWrapper<T, R> extends RequestListenerWrapper<T, R> {

        public LoadListenerWrapper(RequestListener<T, R> listener) {
            super(listener);
        }

        @Override
        public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache, boolean isFirstResource) {
            Log.d(BroadcastRoundedImageView.this.getClass().getSimpleName(), "Loaded resource from broadcast (" + model + ")");
            // The request is reset before the wrapped listener is called, so progress is already
            // hidden when it runs.
            BroadcastRoundedImageView.this.setRequest(null);
            return super.onResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
        }

        @Override
        public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
            Log.w(BroadcastRoundedImageView.this.getClass().getSimpleName(), "Failed to load resource from broadcast (" + model + "): " + e);
            BroadcastRoundedImageView.this.setRequest(null);
            return super.onException(e, model, target, isFirstResource);
        }
    }

    public static class StringKey implements Key {
        private final String mKey;

        public StringKey(String key) {
            this.mKey = key;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            // A key built from a null URL leaves the digest unchanged.
            if (mKey != null)
                messageDigest.update(mKey.getBytes());
        }

        @Override
        public int hashCode() {
            return mKey != null ? mKey.hashCode() : super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Keys match only when both hold equal non-null strings, so a key made from null
            // matches no key.
            return obj != null && obj instanceof StringKey
                    ? mKey != null && mKey.equals(((StringKey) obj).mKey)
                    : super.equals(obj);
        }
    }
}
