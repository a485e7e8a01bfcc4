/*
 * An ImageView that reloads its picture when a matching local broadcast arrives with a file path
 * and a URL as extras. The receiver passes both values to updateImage, which builds a Glide bitmap
 * request keyed by the URL and stores the resulting target. setRequest keeps the optional progress
 * view in step with whether that request is still running. The listener wrapper drops the stored
 * request when loading ends. clear, which also runs on detach, unregisters the receiver and
 * cancels any pending load.
 */
package com.dallador.zlepseme_cesko.view.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.manager.city.image.CityImage;
import com.dallador.zlepseme_cesko.util.callback.RequestListenerWrapper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BroadcastImageView extends ImageView {
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sNew = intent.getStringExtra(CityImage.EXTRA_IMAGE_FILE);
            Log.d(BroadcastImageView.this.getClass().getSimpleName(), "Loading image (" + sNew + ")");
            updateImage(sNew, intent.getStringExtra(CityImage.EXTRA_IMAGE_URL));
        }
    };
    /**
     * The same wrapper instance goes to every load, and setLoadListener only swaps the listener it
     * holds, so a listener set between broadcasts applies to later loads.
     */
    private final LoadListenerWrapper<String, Bitmap> mLoadListener = new LoadListenerWrapper<>(null);
    private View mProgressView = null;
    private Target mRequest = null;

    public BroadcastImageView(Context context) {
        super(context);
    }

    public BroadcastImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BroadcastImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BroadcastImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is not passed on; only the three-argument superclass constructor is called.
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this, the view no longer reacts to broadcasts until setReceiverActions is called
        // again.
        clear();
        super.onDetachedFromWindow();
    }

    protected void updateImage(String sFile, String sUrl) {
        try {
            BitmapTypeRequest<String> request = Glide.with(getContext())
                    .load(sFile)
                    .asBitmap();
            // The URL becomes part of Glide's cache key, so the same file path sent with a
            // different URL counts as a different image.
            Key key = signature(sUrl);
            if (key != null)
                request.signature(key);

            loadOptions(request);
            // into(this) returns the view target, and isLoading later checks whether that target's
            // request is running to decide if progress shows.
            setRequest(request.listener(mLoadListener).into(this));
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Failed to start loading image from braodcast: " + sFile);
            setRequest(null);
        }
    }

    protected void loadOptions(BitmapTypeRequest<String> request) {
        // Both caches are bypassed, so each broadcast decodes the file again instead of reusing a
        // cached bitmap for that path.
        request.skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    protected Key signature(String sUrl) {
        return new StringKey(sUrl);
    }

    public void clear() {
        setImageDrawable(null);
        // Called with no actions, this only unregisters the receiver.
        setReceiverActions();
        // The progress view is dropped before setRequest(null), so that call finds no view and
        // leaves the old view's visibility unchanged.
        mProgressView = null;
        Target request = getRequest();
        if (request != null){
            request.getRequest().clear();
        }
        setRequest(null);
    }

    public void setReceiverActions(String ... actions) {
        // Unregistering first makes each call replace the previous action set rather than add to
        // it; null or empty actions leave the receiver unregistered.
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
        // The new view is synced at once, so it shows immediately if a load is already running.
        showProgress(vProgress, isLoading());
    }

    public boolean isLoading() {
        Target request = getRequest();
        // A stored target is not enough: a finished or cleared request counts as not loading.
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
            Log.d(BroadcastImageView.this.getClass().getSimpleName(), "Loaded resource from broadcast (" + model + ")");
            // The stored request is cleared before forwarding, so progress is hidden before the
            // wrapped listener runs.
            BroadcastImageView.this.setRequest(null);
            return super.onResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
        }

        @Override
        public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
            Log.w(BroadcastImageView.this.getClass().getSimpleName(), "Failed to load resource from broadcast (" + model + "): " + e);
            BroadcastImageView.this.setRequest(null);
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
            // A null URL adds nothing to the digest.
            if (mKey != null)
                messageDigest.update(mKey.getBytes());
        }

        @Override
        public int hashCode() {
            return mKey != null ? mKey.hashCode() : super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys are equal only when both hold the same non-null string; for example,
            // StringKey("u") equals another StringKey("u"), but a key built from null equals no
            // key.
            return obj != null && obj instanceof StringKey
                    ? mKey != null && mKey.equals(((StringKey) obj).mKey)
                    : super.equals(obj);
        }
    }
}
