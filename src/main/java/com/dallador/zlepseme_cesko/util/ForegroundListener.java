/*
 * Counts started minus stopped activities and keeps a background flag. onActivityResumed clears
 * the flag once and fires onForeground; onActivityStopped sets it again when the count reaches
 * zero outside a configuration change. An instance must be registered with the Application to
 * receive these callbacks.
 */
package com.dallador.zlepseme_cesko.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that report when the app comes to the foreground: onForeground is
 * called with the first activity resumed after no activity of the app was started (app start, or
 * return from the background).
 */
public abstract class ForegroundListener implements Application.ActivityLifecycleCallbacks {

    private int mStartedCount = 0;
    private boolean mInBackground = true;

    public abstract void onForeground(Activity activity);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When activity A opens B, B starts and resumes before A stops. The count goes 1, 2, 1 and
        // never reaches zero, so onForeground does not fire a second time.
        if (mInBackground) {
            mInBackground = false;
            onForeground(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
        // No activity of the app is visible any more and none is being recreated for a
        // configuration change; the next resume comes from the background.
        if (mStartedCount <= 0 && !activity.isChangingConfigurations()) {
            // Clamped so that an unmatched stop cannot leave the count negative and delay the next
            // background detection.
            mStartedCount = 0;
            mInBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
