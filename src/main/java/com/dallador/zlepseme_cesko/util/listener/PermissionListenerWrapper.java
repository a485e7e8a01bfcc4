/*
 * Forwards TedPermission grant and deny results to a replaceable inner listener. By default it
 * drops that listener after the first result, so the listener fires at most once per set call.
 * Results that arrive while no listener is held are ignored.
 */
package com.dallador.zlepseme_cesko.util.listener;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;

public class PermissionListenerWrapper implements PermissionListener {
    private PermissionListener mListener = null;
    /**
     * Defaults to true, and the one-argument set also resets it to true, overriding an earlier
     * false.
     */
    private boolean mClearAfterUse = true;

    public PermissionListenerWrapper(PermissionListener listener) {
        set(listener);
    }

    public PermissionListenerWrapper(PermissionListener listener, boolean clearAfterUse) {
        set(listener, clearAfterUse);
    }

    public void set(PermissionListener listener) {
        set(listener, true);
    }

    @Override
    public void onPermissionGranted() {
        if(mListener != null) {
            mListener.onPermissionGranted();
            if(mClearAfterUse)
                mListener = null;
        }
    }

    @Override
    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        if(mListener != null) {
            mListener.onPermissionDenied(deniedPermissions);
            if(mClearAfterUse)
                mListener = null;
        }
    }

    /**
     * Drops the listener without changing the clear-after-use flag.
     */
    public void clear() {
        mListener = null;
    }

    public void set(PermissionListener listener, boolean clearAfterUse) {
        mListener = listener;
        mClearAfterUse = clearAfterUse;
    }
}
