/*
 * Requests a full collection each time any activity is destroyed. The other callbacks are empty,
 * and nothing happens unless an instance is registered with the Application.
 */
package com.dallador.zlepseme_cesko.util.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that ask for a garbage collection whenever an activity is
 * destroyed, so its views and bitmaps are freed early.
 */
public class AppGcCleaner implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // System.gc is only a request: the VM may collect later or not at all, and nothing here
        // waits for memory to be freed.
        System.gc();
    }
}
