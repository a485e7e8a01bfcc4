/*
 * Observes lifecycle events and, on both pause and stop, applies the icon held in AppIcon.icon
 * through the application context, then clears it, so the stop after a pause passes null.
 */
package com.dallador.zlepseme_cesko;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.dallador.zlepseme_cesko.classes.AppIcon;

public class AppLivecycleObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppBackgrounded() {
        changeIcon();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppExit() {
        changeIcon();
    }

    private void changeIcon() {
        AppIcon.changeIcon(AppIcon.icon, ApplicationMobileRadio.appContext);

        AppIcon.icon = null;
    }
}
