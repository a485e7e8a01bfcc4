/*
 * Shows one image full screen in a zoomable view and closes on a button tap. showForImage stores
 * the URL in a static field and then starts the activity, and onCreate reads that field to load
 * the image with Glide into the ImageViewTouch. finish() clears the image and resets the field.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDetailActivity extends AppCompatActivity {
    // Set by showForImage, cleared again in finish()
    private static String url;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.image_detail_activity);
        // With no URL stored, only the layout and close button appear.
        if (url != null) {
            ((ImageViewTouch) findViewById(R.id.image))
                    .setDoubleTapEnabled(true);
            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(
                    ((ImageViewTouch) findViewById(R.id.image))
            );
        }
        View tmpClose = findViewById(R.id.closeBtn);
        tmpClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void finish() {
        ((ImageViewTouch) findViewById(R.id.image)).setImageDrawable(null);
        super.finish();
        // Resetting after finishing means a later launch not made through showForImage shows no
        // image.
        url = null;
    }

    public static void showForImage(String url, Context context) {
        // Must be set before startActivity, because the new activity's onCreate reads it.
        ImageDetailActivity.url = url;
        context.startActivity(new Intent(context, ImageDetailActivity.class));
    }

}
