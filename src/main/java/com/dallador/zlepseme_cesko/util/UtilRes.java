/*
 * Gathers stateless Android helpers for screen metrics, unit conversion, resource lookup, bitmap
 * scaling and rotation, bitmap file output and drawable tinting. Drawable and color lookups catch
 * every exception and return null or transparent instead, logging a warning. Bitmap writing is
 * layered: the File overloads prepare the file and open a stream, the OutputStream overload picks
 * a format and compresses, and writeResourceClean turns any failure into false. Some bitmap
 * methods recycle their input, so a caller must stop using a bitmap once it has been passed in and
 * replaced.
 */
package com.dallador.zlepseme_cesko.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class UtilRes {

    private UtilRes() {}

    /**
     * Uses the smallest screen width in dp, which does not change with rotation; 600 or more
     * counts as a tablet, so a 411 dp phone gives false and an 800 dp tablet gives true. A null
     * res falls back to the system resources.
     */
    static public boolean isTablet(Resources res) {
        final Configuration r = (res != null) ? res.getConfiguration() : Resources.getSystem().getConfiguration();
        int sw=r.smallestScreenWidthDp;
        final int maxT = 600;
        if (sw>=maxT) {
            return true;
        }

        return false;
    }

    /**
     * Measures the view off screen with the display width as an upper bound and no height limit,
     * then returns the measured height. For a 1080 px display and rightPadding 40, text wraps
     * within at most 1040 px. The view's own layout width and parent are not taken into account.
     */
    public static int getTextViewHeight(TextView textView, @Nullable Integer rightPadding) {
        WindowManager wm = (WindowManager) textView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (null != rightPadding) {
            width -= rightPadding;
        }

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();

    }

    /**
     * A null dm uses the system display density; with density 2.625, 16 dp gives 42.0 px.
     */
    static public float dpToPx(float dp, DisplayMetrics dm) {
        float scale = (null != dm) ? dm.density : Resources.getSystem().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Rounds to the nearest integer rather than truncating: 10 dp at density 2.625 is 26.25 and
     * gives 26.
     */
    static public int dpToPxInt(float dp, DisplayMetrics dm) {
        return Math.round(dpToPx(dp, dm));
    }

    static public float pxToDp(float px, DisplayMetrics dm) {
        float scale = (null != dm) ? dm.density : Resources.getSystem().getDisplayMetrics().density;
        return px / scale;
    }
    /**
     * Runs the value through applyDimension as a dip unit with the system metrics and truncates
     * the result toward zero.
     */
    static public int pxToDpInt(float px) {
        return  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px,Resources.getSystem().getDisplayMetrics());


    }

    /**
     * Applies the system font scale as well as the density, then truncates toward zero.
     */
    static public int spToPx(float sp)
    {
        return (int)  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,

                Resources.getSystem().getDisplayMetrics()
        );
    }

    /**
     * Does nothing unless the view's layout params carry margins. Each value passes through
     * pxToDpInt before setMargins, and requestLayout makes the new margins take effect.
     */
    public static void setMarginsWithPx(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            p.setMargins(UtilRes.pxToDpInt(left), UtilRes.pxToDpInt(top), UtilRes.pxToDpInt(right), UtilRes.pxToDpInt(bottom));
            view.requestLayout();
        }
    }

    /**
     * Uses the themed overload from API 21 on; any failure, such as an unknown id, is logged and
     * gives null.
     */
    @Nullable
    static public Drawable getDrawable(Resources res, int drawableId, @Nullable Resources.Theme theme) {
        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = res.getDrawable(drawableId, theme);
            } else {
                drawable = res.getDrawable(drawableId);
            }

        } catch(Exception ex) {
            //didn't find drawable, we expect this can be happened
            Log.w("UtilRes", "Did not find drawable with id " + drawableId + ", returning null");
        }
        return drawable;
    }

    /**
     * Resolves the name through getResourceId first; an unknown name yields id 0, whose lookup
     * then fails inside the try, so the result is null.
     */
    @Nullable
    static public Drawable getDrawable(Context context, String drawableName, @Nullable Resources.Theme theme) {
        Drawable retDrawable = null;
        int drawableId = getResourceId(context, drawableName);
        try {

            Resources res = context.getResources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                retDrawable = res.getDrawable(drawableId, theme);
            } else {
                retDrawable = res.getDrawable(drawableId);
            }
        } catch(Exception ex) {
            //didn't find drawable, we expect this can be happened
            Log.w("UtilRes", "Did not find drawable with id " + drawableId + ", returning null");
        }
        return retDrawable;
    }

    /**
     * Returns Color.TRANSPARENT when the id cannot be resolved; the theme is only applied from API
     * 23 on.
     */
    static public int getColor(Resources res, int colorId, @Nullable Resources.Theme theme) {
        int color = Color.TRANSPARENT;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = res.getColor(colorId, theme);
            } else {
                color = res.getColor(colorId);
            }

        } catch(Exception ex) {
            //didn't find color, we expect this can be happened
            Log.w("UtilRes", "Did not find color with id " + colorId + ", returning transparent");
        }
        return color;
    }

    /**
     * Maps the display's Surface rotation constant to degrees; a value outside the four constants
     * leaves 0.
     */
    static public float getRotation(WindowManager windowManager) {
        float rotation = 0;
        final Display defaultDisplay = windowManager.getDefaultDisplay();

        switch (defaultDisplay.getRotation()) {
            case Surface.ROTATION_0: {
                rotation = 0.0f;
                break;
            }
            case Surface.ROTATION_90: {
                rotation = 90.0f;
                break;
            }
            case Surface.ROTATION_180: {
                rotation = 180.0f;
                break;
            }
            case Surface.ROTATION_270: {
                rotation = 270.0f;
                break;
            }
        }

        return rotation;
    }

    /**
     * Scales down by the smaller of the two ratios so both sides fit while keeping the aspect
     * ratio; bitmaps already within bounds come back unchanged and are never enlarged. For
     * 4000x3000 into 1000x1000 the ratios are 0.25 and 0.333, so 0.25 is used and the result is
     * 1000x750, with sizes truncated to int.
     */
    static public Bitmap getResizedBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        if ((null != bm) && ((bm.getWidth() > maxWidth) || (bm.getHeight() > maxHeight))) {
            float maxScaleWidth = (float) maxWidth / bm.getWidth();
            float maxScaleHeight = (float) maxHeight / bm.getHeight();

            float resizedWidth;
            float resizedHeight;
            if (maxScaleWidth > maxScaleHeight) {
                // try set bitmap by height - check if will fit to max width
                float scale = maxScaleHeight;
                resizedWidth = bm.getWidth() * scale;
                resizedHeight = bm.getHeight() * scale;
            } else {
                // try set bitmap by width - check if will fit to max height
                float scale = maxScaleWidth;
                resizedWidth = bm.getWidth() * scale;
                resizedHeight = bm.getHeight() * scale;
            }

            // The input is recycled once the scaled copy exists, so after a resize the caller must
            // use only the returned bitmap.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int)resizedWidth, (int)resizedHeight, false);
            // recycle bm to save memory
            bm.recycle();

            bm = resizedBitmap;
        }

        return bm;
    }

    /**
     * A zero angle or a null bitmap returns the same instance; otherwise a new filtered bitmap is
     * created and the input stays valid.
     */
    static public Bitmap rotateBitmap(Bitmap bm, float rotationAngleDegree) {
        if ((null != bm) && (0 != rotationAngleDegree)) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setRotate(rotationAngleDegree);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return bm;
    }

    /**
     * Recycles the input only when the rotation produced a different bitmap, so an angle of 0
     * never recycles the bitmap being returned.
     */
    static public Bitmap rotateBitmap(Bitmap bm, float rotationAngleDegree, boolean recycleOld) {
        Bitmap newBm = rotateBitmap(bm, rotationAngleDegree);
        if (recycleOld && (null != bm) && (!bm.equals(newBm))) {
            bm.recycle();
        }
        return newBm;
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image header into outWidth and
     * outHeight without allocating pixels. Returns null for a null or empty path or when decoding
     * throws.
     */
    static public Point decodeDrawableSize(String filePath) {
        Point size = null;
        if ((null != filePath) && (!filePath.isEmpty())) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(filePath, options);
            } catch (Exception ex) {
                Log.w("UtilRes", "Failed to decode resource size: " + ex);
                return size;
            }

            size = new Point(options.outWidth, options.outHeight);
        }
        return size;
    }

    /**
     * getIdentifier is called with no default type, so the name must carry its type, as in
     * drawable/icon. An unknown name gives 0, which is also the result for null arguments or a
     * thrown error.
     */
    static public int getResourceId(@NonNull Context context, @NonNull String resourceName) {
        int resId = 0;
        if ((null != context) && (null != resourceName)) {
            try {
                // get image resource by its name
                resId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            } catch (Throwable e) {
                Log.w("UtilRes", "Failed to get \"" + resourceName + "\" resource identifier: " + e);
            }
        }
        return resId;
    }

    /**
     * Same header-only decode as the file overload; null resources give null.
     */
    static public Point decodeDrawableSize(Resources resources, int resourceId) {
        Point size = null;
        if (null != resources) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeResource(resources, resourceId, options);
            } catch (Exception ex) {
                Log.w("UtilRes", "Failed to decode resource size: " + ex);
                return size;
            }

            size = new Point(options.outWidth, options.outHeight);
        }
        return size;
    }

    /**
     * Draws the view at its current layout into a new ARGB_8888 bitmap of the given size, clipping
     * anything beyond width and height. A zero or negative size makes createBitmap throw.
     */
    @Nullable
    static public Bitmap loadBitmapFromView(@NonNull View view, int width, int height) {
        if (null == view) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(width , height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }

    /**
     * Returns whatever decodeFile gives, which is null when the file cannot be decoded.
     */
    @Nullable
    static public Bitmap readResource(@NonNull File file) {
        if (null == file) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Runs writeResource and turns any exception into a logged warning and a false result.
     */
    static public boolean writeResourceClean(@NonNull Bitmap bitmap, @NonNull File file, @Nullable Bitmap.CompressFormat format, int quality) {
        try {
            UtilRes.writeResource(bitmap, file, format, quality);
            return true;
        } catch(Exception ex) {
            // print warning
            Log.w("UtilRes", "Failed to write resource (" + bitmap + "): " + ex);
            return false;
        }
    }

    /**
     * A null format lets the stream overload choose PNG or JPEG from the bitmap's alpha, at
     * quality 100.
     */
    static public boolean writeResourceClean(@NonNull Bitmap bitmap, @NonNull File file) {
        return UtilRes.writeResourceClean(bitmap, file, null, 100);
    }

    /**
     * A missing parent directory is created; otherwise an existing file is deleted first, so
     * createNewFile always starts from a fresh file. The delete branch is an else because a file
     * cannot exist inside a directory that had to be created. If compression fails the new file is
     * removed before throwing, and once the stream is open the finally block closes it on every
     * path.
     */
    static public void writeResource(@NonNull Bitmap bitmap, @NonNull File file, @Nullable Bitmap.CompressFormat format, int quality) throws Exception {
        if (null == file) {
            throw new IOException("File provided is null");
        }

        OutputStream out = null;

        try {
            final File parentDir = file.getParentFile();
            if ((null != parentDir) && !parentDir.exists()) {
                Log.d("UtilRes", "Creating directory (" + parentDir.getAbsolutePath() + ")");
                if (!parentDir.mkdirs()) {
                    throw new IOException("Failed to create parent directory");
                }
            } else if (file.exists()) {
                Log.d("UtilRes", "Deleting existing file (" + file.getAbsolutePath() + ")");
                if (!file.delete()) {
                    // file already exists and cannot be deleted, throw exception
                    throw new IOException("Failed to delete previous file");
                }
            }
            Log.d("UtilRes", "Creating file (" + file.getAbsolutePath() + ")");
            if (!file.createNewFile()) {
                throw new IOException("Failed to create new file for resource");
            }

            out = new FileOutputStream(file);
            Log.d("UtilRes", "Writing resource (" + file.getAbsolutePath() + ") ...");
            if (!UtilRes.writeResource(bitmap, out, format, quality)) {
                // writing failed, delete created file and throw exception
                if (!file.delete()) {
                    // unable to delete file after unsuccessfull write, just print warning
                    Log.w("UtilRes", "Failed to delete file after unsuccessful write (" + file.getAbsolutePath() + ")");
                }
                throw new IOException("Failed to write resource (" + file.getAbsolutePath() + ")");
            }
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * Writes at quality 100 with the format chosen from the bitmap's alpha.
     */
    static public void writeResource(@NonNull Bitmap bitmap, @NonNull File file) throws Exception {
        UtilRes.writeResource(bitmap, file, null, 100);
    }

    /**
     * Returns false for null arguments or when compression fails. Without a format, PNG is used for bitmaps with alpha
     * and JPEG otherwise, since JPEG drops transparency. PNG ignores quality.
     */
    static public boolean writeResource(@NonNull Bitmap bitmap, @NonNull OutputStream out, @Nullable Bitmap.CompressFormat format, int quality) {
        if ((null == bitmap) || (null == out)) {
            return false;
        }
        if (null == format) {
            if (bitmap.hasAlpha()) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }
        }
        return bitmap.compress(format, quality, out);
    }

    /**
     * Writes at quality 100 with the format chosen from the bitmap's alpha.
     */
    static public boolean writeResource(@NonNull Bitmap bitmap, @NonNull OutputStream out) {
        return UtilRes.writeResource(bitmap, out, null, 100);
    }

    /**
     * Does nothing when the view has no background; otherwise the tinted wrapper replaces the
     * background.
     */
    static public void setBackgroundDrawableTint(@NonNull View v, int color) {
        if ((null == v) || (null == v.getBackground())) {
            return;
        }
        Drawable tint = setTint(v.getBackground(), color);
        v.setBackground(tint);
    }

    /**
     * Does nothing when the image view has no drawable; otherwise the tinted wrapper replaces the
     * image.
     */
    static public void setImageTint(@NonNull ImageView v, int color) {
        if ((null == v) || (null == v.getDrawable())) {
            return;
        }

        Drawable tint = setTint(v.getDrawable(), color);
        v.setImageDrawable(tint);
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource; DrawableCompat.wrap lets tinting work on older API levels.
     */
    static public Drawable setTint(@NonNull Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Casts to GradientDrawable, so any other drawable type throws ClassCastException. The width
     * goes through dpToPxInt with the system density, so 1.5 at density 2.0 gives a 3 px stroke.
     */
    static public void setStroke(@NonNull Drawable drawable, float strokePixels, int color) {
        if (null != drawable) {
            GradientDrawable grad = (GradientDrawable) drawable.mutate();
            grad.setStroke(UtilRes.dpToPxInt(strokePixels, null), color);
        }
    }

    /**
     * Only the three rotation tags map to angles; normal, undefined and flipped orientations give
     * 0. For example ORIENTATION_ROTATE_90 gives 90, which can then be passed to rotateBitmap.
     */
    static public int exifToDegrees(int exifOrientation) {
        int rotationAngle = 0;

        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationAngle = 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationAngle = 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationAngle = 270;
        }
        return rotationAngle;
    }

}
