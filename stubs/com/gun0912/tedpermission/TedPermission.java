// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), written for this project,
// with only the members the app calls.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks runtime permissions and asks the user for the missing ones through the invisible
 * TedPermissionActivity, then reports the outcome to the PermissionListener.
 */
public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        final Context context;
        PermissionListener listener;
        String[] permissions = new String[0];
        String deniedMessage;
        boolean gotoSettingButton;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions != null ? permissions : new String[0];
            return this;
        }

        /** Shown in a dialog when the user denies; null shows no dialog. */
        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        /** Adds a button that opens the app's system settings to the denied dialog. */
        public Builder setGotoSettingButton(boolean gotoSettingButton) {
            this.gotoSettingButton = gotoSettingButton;
            return this;
        }

        /**
         * Granted at once when nothing is missing; otherwise the missing permissions are requested
         * and the listener is called once the user has answered.
         */
        public void check() {
            ArrayList<String> missing = missingPermissions(context, permissions);
            // A missing listener is skipped and an empty permission list counts as granted in this
            // stub; the real library throws for either.
            if (missing.isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            TedPermissionActivity.start(this, missing);
        }
    }

    static ArrayList<String> missingPermissions(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
