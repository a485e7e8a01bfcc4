/*
 * Fetches a remote image, keeps it in the app's private "image" directory and announces it through
 * a synchronous local broadcast. load broadcasts at once when the file already exists, and
 * otherwise calls download, which fetches through Glide with both caches off and a 1500 size
 * transformation. SaveBroadcastTarget then writes the bitmap on an AsyncTask and broadcasts on the
 * main thread. If the fetch fails, it deletes the file and broadcasts without a file path.
 * Subclasses choose the URL, file name and action, and they may override writeImage to change the
 * encoding.
 */
package com.dallador.zlepseme_cesko.manager.city.image;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.exception.NoInternetException;
import com.dallador.zlepseme_cesko.util.image.BitmapSizeTransformation;

import java.io.File;

public class CityImage {
    /**
     * Every broadcast carries the URL, but the file path only when the file exists, so a missing
     * path means no stored image.
     */
    public static final String EXTRA_IMAGE_URL = CityImage.class.getName() + ".EXTRA_IMAGE_URL";
    public static final String EXTRA_IMAGE_FILE = CityImage.class.getName() + ".EXTRA_IMAGE_FILE";

    private final String mUrl;
    private final String mFileName;
    private final String mBroadcastAction;

    private AsyncTask<Void, Void, Bitmap> mLoadingTask = null;

    public CityImage(String url, String fileName, String action) {
        this.mUrl = url;
        mFileName = fileName;
        mBroadcastAction = action;
    }

    /**
     * Start downloading resource
     *
     * @param context Some kind of activity context
     * @throws Exception Some kind of exception wrapper
     */
    public void download(Context context) throws Exception {
        if (context == null) {
            throw new InternalError("No context provided");
        }

        // Switching to the application context ties the Glide request and the later broadcast to
        // the app rather than to the caller's lifecycle.
        context = context.getApplicationContext();

        // When the device is offline this throws NoInternetException before any request starts, so
        // no broadcast is sent.
        if (!Util.isConnected(context)) {
            throw new NoInternetException();
        }

        // Memory and disk caches are skipped because the saved file acts as the cache that load
        // checks.
        Glide.with(context).load(getUrl()).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new BitmapSizeTransformation(context, 1500)).into(new SaveBroadcastTarget(context));
    }

    /**
     * Check if image allready downloaded - if not do a download
     *
     * @param context Some kind of activity context
     * @throws Exception Some kind of exception wrapper
     */
    public void load(Context context) throws Exception {
        if (context == null) {
            throw new InternalError("No context provided");
        }

        context = context.getApplicationContext();
        File file = getImageFile(context);

        // An existing file short-circuits to a broadcast, so a changed URL with the same file name
        // is not fetched again until clear deletes the file.
        if (file.exists()) {
            broadcast(context);
        } else {
            download(context);
        }
    }

    /**
     * Clear image - delete from storage
     *
     * @param context Some kind of activity context
     * @return True on success
     */
    public boolean clear(Context context) {
        File file = getImageFile(context);

        // Returns false when context is null, when the file is missing or when deletion fails.
        return file != null && file.delete();
    }

    /**
     * Scales a bitmap down so that it fits within maxSize on both sides, using the factor from
     * Util.fitScale.
     */
    protected Bitmap processImage(Bitmap loadedImage, boolean cleanLoadedImg) {
        if (loadedImage == null) {
            return null;
        }

        if (loadedImage.isRecycled()) {
            // probably not our problem, it could be recycled meanwhile so return our param
            return loadedImage;
        }

        Bitmap bitmapResult;
        // Locking on the class serializes the size calculation and scaling across all instances.
        synchronized (CityImage.class) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // maxSize is the larger screen side capped at 1500, so 1080x1920 gives 1500 and
            // 720x1280 gives 1280.
            int maxSize = Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), 1500);

            float width = loadedImage.getWidth();
            float height = loadedImage.getHeight();
            float scale = Util.fitScale(width, height, maxSize, maxSize);

            if (scale >= 1f) { // image already fits, no scaling needed
                return loadedImage;
            }

            bitmapResult = Bitmap.createScaledBitmap(loadedImage, Math.round(loadedImage.getWidth() * scale), Math.round(loadedImage.getHeight() * scale), true);
        }

        // The source is recycled only when the caller asks and a new bitmap was made; the early
        // returns hand back the input itself, which must stay usable.
        if (cleanLoadedImg && !bitmapResult.equals(loadedImage)) {
            loadedImage.recycle();
        }
        return bitmapResult;
    }

    protected void saveImageAndBroadcast(final Context context, Bitmap image) {
        saveImageAndBroadcast(context, image, true);
    }

    protected void saveImageAndBroadcast(final Context context, final Bitmap targetImg, final boolean postImageProcess) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                File file = getImageFile(context);
                // Writing runs off the main thread, and onPostExecute broadcasts on the main
                // thread only after the write has finished.
                writeImage(targetImg, file);

                long size = file.length();

                Log.d(CityImage.this.getClass().getSimpleName(), "Saved image " + file.getAbsolutePath() + " file size: " + size + "B");

                return targetImg;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                broadcast(context);
            }
        }.execute();
    }

    protected void writeImage(Bitmap image, File file) {
        UtilRes.writeResourceClean(image, file);
    }

    /**
     * @see LocalBroadcastManager
     * @param context Some kind of activity context
     */
    protected void broadcast(Context context) {
        if (context == null) {
            return;
        }

        Intent ic = new Intent(mBroadcastAction).putExtra(CityImage.EXTRA_IMAGE_URL, getUrl());
        File file = getImageFile(context);
        if (file != null && file.exists()) {
            ic.putExtra(CityImage.EXTRA_IMAGE_FILE, file.getAbsolutePath());
        }

        // sendBroadcastSync runs the matching receivers before returning, on the calling thread.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(ic);
    }

    protected File getImageFile(Context context) {
        return getImageFile(context, mFileName);
    }

    protected static File getImageFile(Context context, String fileName) {
        if (context == null) {
            return null;
        }

        // getDir creates the private "image" directory if it is missing, and fileName may contain
        // a subfolder, such as "header_button/button_3".
        File imgDir = context.getDir("image", Context.MODE_PRIVATE);
        return new File(imgDir, fileName);
    }

    public String getBroadcastAction() {
        return mBroadcastAction;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getUrl() {
        return mUrl;
    }

    // CLASSES =====================================================================================

    protected class SaveBroadcastTarget extends SimpleTarget<Bitmap> {
        /**
         * Receives the application context from download, so the save and the broadcast use it.
         */
        private Context mContext;

        public SaveBroadcastTarget(Context context) {
            this.mContext = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            Log.d(CityImage.this.getClass().getSimpleName(), "Loaded resource (" + getUrl() + ")");

            saveImageAndBroadcast(mContext, resource);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            Log.w(CityImage.this.getClass().getSimpleName(), "Failed to load resource (" + getUrl() + "): " + e);

            // Deleting the file makes a later load retry the download instead of broadcasting an
            // old image, and the broadcast that follows carries only the URL.
            File file = getImageFile(mContext);
            file.delete();

            broadcast(mContext);
        }
    }

}
