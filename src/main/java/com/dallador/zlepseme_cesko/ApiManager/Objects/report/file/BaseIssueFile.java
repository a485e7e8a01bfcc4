/*
 * Represents an image attached to a report and loads it as a Bitmap through Glide into a callback.
 * The image is held either as a remote URL from JSON or as a local file. The bitmap constructor
 * picks a file name inside a given directory and writes the image there. getImage tries the URL
 * first, then the file, and reports an error when neither is usable. The object can be parceled,
 * and BitmapCallback turns Glide's target events into Callback calls that carry this instance.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.io.File;
import java.net.UnknownHostException;

public class BaseIssueFile implements Parcelable {
    /**
     * Despite the name, holds the path of the image file itself.
     */
    protected File mFileDirectory;
    @SerializedName("url")
    protected String imageLocation;

    /**
     * Returns the part after the last slash, so "a/b/c.jpg" gives "c.jpg"; a string with no slash
     * is returned whole.
     */
    public String getFileName(String defaultName) {
        String s = getImageLocation();
        if (s == null) {
            return defaultName;
        }
        String[] splits = s.split("/");
        return splits.length > 0 ? splits[splits.length - 1] : defaultName;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public BaseIssueFile(String location) {
        this.imageLocation = location;
    }

    public BaseIssueFile(File file) {
        this.mFileDirectory = file;
    }

    /**
     * The file name uses this object's hashCode: prefix "img" and suffix "jpg" give img_ followed
     * by the hash and .jpg. Save failures are only printed, so the object keeps the path even if
     * no file was written.
     */
    public BaseIssueFile(Bitmap bitmap, File directory, String prefix, String sufix) {
        this.setFileDirectory(new File(directory, prefix + "_" + hashCode() + "." + sufix));
        try {
            saveImage(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context does nothing, and the callback is never called. Both loads skip the memory
     * cache, keep the source on disk and center-crop; the size override applies only when width
     * and height are both given.
     */
    public void getImage(Context context, Integer width, Integer height, Callback<Bitmap> simpleTarget) {
        if (context != null) {
            if (imageLocation != null && Patterns.WEB_URL.matcher(imageLocation).matches()) {
                BitmapRequestBuilder<String, Bitmap> requestBuilder = Glide.with(context)
                        .load(imageLocation)
                        .asBitmap()
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);

                if (width != null && height != null) {
                    requestBuilder.override(width, height);
                }

                requestBuilder.into(new BitmapCallback(simpleTarget));
            } else if (mFileDirectory != null) {
                BitmapRequestBuilder<File, Bitmap> requestBuilder = Glide.with(context)
                        .load(mFileDirectory)
                        .asBitmap()
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
                if (width != null && height != null) {
                    requestBuilder.override(width, height);
                }

                requestBuilder.into(new BitmapCallback(simpleTarget));
            } else {
                simpleTarget.onError(null, new UnknownHostException());
            }
        }
    }

    /**
     * With null, deletes the current file and clears the field only if there was none or deletion
     * succeeds. An equal path changes nothing. Otherwise the existing file is renamed, and the new
     * path is adopted only if there was no file or the rename succeeds.
     */
    private void setFileDirectory(File fileDirectory) {
        if (fileDirectory == null) {
            if (mFileDirectory == null || mFileDirectory.delete()) {
                //file is deleted
                mFileDirectory = null;
            }
            return;
        }

        if (fileDirectory.equals(mFileDirectory)) {
            return;
        }

        if (mFileDirectory == null || mFileDirectory.renameTo(fileDirectory)) {
            mFileDirectory = fileDirectory;
        }
    }

    private void saveImage(Bitmap image) throws Exception {
        UtilRes.writeResource(image, this.mFileDirectory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeSerializable(this.mFileDirectory);
        dest.writeString(this.imageLocation);
    }

    protected BaseIssueFile(Parcel in) {
        this.mFileDirectory = (File) in.readSerializable();
        this.imageLocation = in.readString();
    }

    public static final Creator<BaseIssueFile> CREATOR = new Creator<BaseIssueFile>() {
        @Override
        public BaseIssueFile createFromParcel(Parcel source) {
            return new BaseIssueFile(source);
        }

        @Override
        public BaseIssueFile[] newArray(int size) {
            return new BaseIssueFile[size];
        }
    };

    public interface Callback<DATA> extends com.dallador.zlepseme_cesko.util.callback.Callback<BaseIssueFile, DATA, Void> {
        Void onCall(BaseIssueFile baseIssue, DATA data);

        void onError(BaseIssueFile baseIssue, Throwable error);
    }

    /**
     * Null callbacks are ignored; each event passes the enclosing BaseIssueFile.
     */
    protected class BitmapCallback extends SimpleTarget<Bitmap> {
        Callback<Bitmap> mCallback;

        public BitmapCallback(Callback<Bitmap> callback) {
            this.mCallback = callback;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
            if (mCallback != null) {
                mCallback.onCall(BaseIssueFile.this, resource);
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            if (mCallback != null) {
                mCallback.onError(BaseIssueFile.this, e);
            }
        }
    }
}
