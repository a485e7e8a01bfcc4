/*
 * Glide bitmap transformation that shrinks images, never enlarges them, to a fixed maximum size or
 * to the size Glide requests. transform records the source dimensions through onSize, asks Util
 * for a scale, and resizes only when that scale lies strictly between 0 and 1. getId includes the
 * configured maximums, so different limits are cached separately.
 */
package com.dallador.zlepseme_cesko.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.dallador.zlepseme_cesko.util.Util;

public class BitmapSizeTransformation extends BitmapTransformation
{
    private int mWidth = 0;
    private int mHeight = 0;
    private int mMaxWidth;
    private int mMaxHeight;
    public BitmapSizeTransformation(Context context)
    {
        super(context);
    }

    public BitmapSizeTransformation(Context context, int size)
    {
        this(context, size, size);
    }

    public BitmapSizeTransformation(Context context, int width, int height)
    {
        this(context);
        mMaxWidth = width;
        mMaxHeight = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        // Positive maximums set in the constructor override the size Glide requests. Zero, as left
        // by the single-Context constructor, keeps Glide's values.
        if(mMaxWidth > 0)
            outWidth = mMaxWidth;
        if(mMaxHeight > 0)
            outHeight = mMaxHeight;
        if(toTransform != null)
        {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            onSize(width, height);
            float scale = outWidth > 0 && outHeight > 0 ? Util.fitScale(width, height, outWidth, outHeight) : Util.cropScale(width, height, outWidth, outHeight);
            if(0 < scale && scale < 1)
            {
                // Dimensions are rounded and clamped to at least 1. For example, a 2000x1000
                // source with scale 0.25 becomes 500x250.
                int scaleWidth = Math.max(Math.abs(Math.round(width * scale)), 1);
                int scaleHeight = Math.max(Math.abs(Math.round(height * scale)), 1);
                if(pool != null)
                    toTransform = TransformationUtils.fitCenter(toTransform, pool, scaleWidth, scaleHeight);
                else
                {
                    // Without a pool, the scaled copy is drawn by hand with an anti-aliased matrix
                    // scale and keeps the source's config.
                    Bitmap bitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, toTransform.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    canvas.drawBitmap(toTransform, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                    toTransform = bitmap;
                }
            }
        }
        return toTransform;
    }

    @Override
    public String getId()
    {
        return getClass().getName() + "." + mMaxWidth + "x" + mMaxHeight;
    }

    /**
     * Called before scaling with the source size, so getWidth and getHeight report the original
     * dimensions. Subclasses can override it to react to that size.
     */
    protected void onSize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    public final int getHeight()
    {
        return mHeight;
    }

    public final int getWidth()
    {
        return mWidth;
    }
}
