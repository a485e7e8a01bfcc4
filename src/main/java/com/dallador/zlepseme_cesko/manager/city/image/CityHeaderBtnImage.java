/*
 * Stores header button images in one header_button folder, one file per button id, and broadcasts
 * on an action that CityHeaderBtnImageView builds from the same id. clearAll empties that folder
 * and logs each file it cannot delete.
 */
package com.dallador.zlepseme_cesko.manager.city.image;

import android.content.Context;
import android.util.Log;

import com.dallador.zlepseme_cesko.view.image.CityHeaderBtnImageView;

import java.io.File;

public class CityHeaderBtnImage extends CityImage {
    private static final String IMAGE_FILE_DIR = "header_button";

    public CityHeaderBtnImage(String url, int id) {
        super(url, IMAGE_FILE_DIR + File.separatorChar + getImageFileName(id), CityHeaderBtnImageView.getActionSetImage(id));
    }

    public CityHeaderBtnImage(String url, String fileName, String action) {
        super(url, fileName, action);
    }

    protected static String getImageFileName(int id) {
        // Id -1 maps to the plain name "button"; any other id is appended, so id 3 gives
        // "button_3".
        if (id == -1) {
            return "button";
        }

        return "button_" + id;
    }

    /**
     * Remove all images
     *
     * @param context Some kind of activity context
     */
    public static void clearAll(Context context) {
        File dir = getImageFile(context, IMAGE_FILE_DIR);

        if (dir == null) {
            return;
        }

        // listFiles returns null when the folder is missing or cannot be read, and then there is
        // nothing to delete.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.delete()) {
                Log.w("CityHeaderBtnImage", "Failed to delete header button image: " + file.getAbsolutePath());
            }
        }
    }
}
