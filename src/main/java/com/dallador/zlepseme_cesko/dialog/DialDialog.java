/*
 * Shows a warning dialog that, when its positive button is pressed, asks for the phone-call
 * permission and then places a call to a stored number. The number is kept in the fragment
 * arguments under one key, either as text or as a string resource id that is resolved when read.
 * The listener makes the call if permission is granted and only logs a warning if it is denied.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.util.Util;

import java.util.ArrayList;

public class DialDialog extends WarningDialog {

    /*
     * Overrides
     */

    @Override
    protected void onClickPositive(final DialogInterface dialog) {
        // the dialog is gone when the permission's answer comes, so its activity is kept for the call
        final Context context = getActivity();
        // Read at click time, while the fragment is still attached, because resolving a resource
        // id needs the fragment's context, which the later callback may no longer have.
        final String phoneNumber = getPhoneNumber();
        // check permission(s)
        Util.requestPermissions(getActivity(), null, new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Util.makeCall(context, phoneNumber);
                }
        
                @Override
                public void onPermissionDenied(final ArrayList<String> list) {
                    Log.w(DialDialog.this.getClass().getSimpleName(), "Call permission is denied");
                }

            }, Manifest.permission.CALL_PHONE
        );
    }

    /*
     * Getters and setters
     */

    public String getPhoneNumber() {
        // Returns null when no number was set or when a stored resource id cannot be resolved.
        return getText("phoneNumber", null);
    }

    /**
     * The String overload stores the number itself, and both overloads write the same key, so the
     * last call wins.
     */
    public DialDialog setPhoneNumber(final String value) {
        put("phoneNumber", value); return this;
    }

    /**
     * Stores a string resource id rather than digits, and getText turns it into the text when the
     * number is read.
     */
    public DialDialog setPhoneNumber(final int value) {
        put("phoneNumber", value); return this;
    }
}
