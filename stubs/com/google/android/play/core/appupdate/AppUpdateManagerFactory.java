/*
 * Stand-in for the Play Store's in-app update service, written for this project: the Play Store
 * is a host that is not here. It takes the place of the library's factory and hands out the served
 * library's own FakeAppUpdateManager, one per process, which answers "no update" until a caller
 * says an update is there (setUpdateAvailable).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public final class AppUpdateManagerFactory {

    private static FakeAppUpdateManager sManager;

    public static synchronized AppUpdateManager create(Context context) {
        if (sManager == null) {
            sManager = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return sManager;
    }
}
