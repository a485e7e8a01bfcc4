/*
 * Specializes CityImage for city logos, naming each stored file after the lowercase hex MD5 of its
 * URL so that different logo URLs get separate files under city_logo. Each update helper creates
 * an instance and calls load, catching failures. A null city or URL starts nothing.
 */
package com.dallador.zlepseme_cesko.manager.city.image;

import android.content.Context;
import android.util.Log;

import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.view.image.CityLogoImageView;

import java.io.File;
import java.security.MessageDigest;

public class CityLogoImage extends CityImage {
    private static final String IMAGE_MD5_FILE_NAME = "city_logo" + File.separatorChar;
    private static final String IMAGE_FILE_NAME = IMAGE_MD5_FILE_NAME + "logo.img";

    public CityLogoImage(CityDetail city) {
        // city must not be null, because getCityLogo is called on it directly; the city update
        // overload checks for null before reaching this.
        super(city.getCityLogo(), CityLogoImage.logoPathSave(city.getCityLogo()), CityLogoImageView.ACTION_SET_IMAGE);
    }

    public CityLogoImage(String url) {
        super(url, CityLogoImage.logoPathSave(url), CityLogoImageView.ACTION_SET_IMAGE);
    }

    public CityLogoImage(String url, String fileName, String action) {
        super(url, fileName, action);
    }

    /**
     * helper - Logo update
     *
     * @param context Some kind of activity context
     * @param city    For specific city
     */
    public static void update(Context context, CityDetail city) {
        if (city != null) {
            try {
                CityLogoImage loadImage = new CityLogoImage(city);
                loadImage.load(context);
            } catch (Exception e) {
                Log.w("CityLogoImage", "Failed to load city logo: " + e);
            }
        } else {
            Log.e("CityLogoImage", "No city provided!");
        }
    }
    /**
     * Unlike the city overload, this one prints a stack trace on failure and silently ignores a
     * null URL.
     */
    public static void update(Context context, String url) {
        if (url != null) {
            try {
                CityLogoImage loadImage = new CityLogoImage(url);
                loadImage.load(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param logoUrl a url with logo
     * @return string that contain a save file name
     */
    public static String logoPathSave(String logoUrl) {
        String mdPathName = null;
        if (logoUrl != null) {
            mdPathName = md5(logoUrl);
        }

        // A null URL maps to the shared city_logo/logo.img. Any other URL becomes city_logo/
        // followed by its hash and ".img".
        return mdPathName == null ? IMAGE_FILE_NAME : IMAGE_MD5_FILE_NAME + mdPathName + ".img";
    }

    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte becomes two uppercase hex digits, giving 32 characters for the 16-byte
                // digest, which are then lowercased.
                hexString.append(String.format("%02X", messageDigest[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception e) {
        }
        // If hashing fails, the URL itself is returned and becomes part of the file name.
        return s;

    }
}
