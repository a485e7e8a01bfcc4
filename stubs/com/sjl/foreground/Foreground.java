// Stand-in for com.sjl.foreground (Foreground), written for this project,
// with only the members the app calls.
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app as a whole comes to the foreground (its first activity starts)
 * and goes to the background (its last started activity stops). An activity recreated for a
 * configuration change does not count as leaving.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;
    private boolean changingConfiguration = false;

    /** Registers the tracker with the application once and returns it. */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && !changingConfiguration) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
        changingConfiguration = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (activity.isChangingConfigurations()) {
            changingConfiguration = true;
        } else if (startedActivities == 0) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
