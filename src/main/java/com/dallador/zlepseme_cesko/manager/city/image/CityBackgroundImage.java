/*
 * Specializes CityImage for a city's tablet background. The URL comes from the CityDetail, the
 * file is a fixed path under city_background, and saved images are written as JPEG at quality 80.
 * The static update helper starts the stored-or-download load and only logs failures.
 */
package com.dallador.zlepseme_cesko.manager.city.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.view.image.CityBackgroundImageView;

import java.io.File;

public class CityBackgroundImage extends CityImage {
    private static final String IMAGE_FILE_NAME = "city_background" + File.separatorChar + "bgr.img";

    public CityBackgroundImage(CityDetail city) {
        // A null city gives a null URL, and every city maps to the same stored file name.
        super(city != null ? city.getBgUrlTablet() : null, IMAGE_FILE_NAME, CityBackgroundImageView.ACTION_SET_IMAGE);
    }

    public CityBackgroundImage(String url, String fileName, String action) {
        super(url, fileName, action);
    }

    @Override
    protected void writeImage(Bitmap image, File file) {
        UtilRes.writeResourceClean(image, file, Bitmap.CompressFormat.JPEG, 80);
    }

    /**
     * helper - CityBackgroundImage update
     *
     * @param context Some kind of activity context
     * @param city    Download image for specific city
     */
    public static void update(Context context, CityDetail city) {
        try {
            CityBackgroundImage loadImage = new CityBackgroundImage(city);
            loadImage.load(context);
        } catch (Exception e) {
            Log.w("CityBackgroundImage", "Failed to load city image: " + e);
        }
    }
}
