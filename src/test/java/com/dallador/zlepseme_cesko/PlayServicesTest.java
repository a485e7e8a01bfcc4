/*
 * Tests how the app uses Play services and Firebase under Robolectric. Permission requests go
 * through a queue that starts TedPermissionActivity, granting notifications yields a push token,
 * and a location request asks next for the location permission. The static helpers act as the
 * host: answerPermission answers the permission activity that was started last,
 * runStartedLocationService runs the service the app asked to start, and tap sends a touch to a
 * view.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Play services and Firebase in the host: the permission queue, the push token, location and the map. */
@RunWith(AppRun.class)
public class PlayServicesTest {

    /**
     * The one application instance whose shadow records started activities and services and holds
     * granted permissions.
     */
    private static final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationAnswerRegistersTokenAndQueueServesNextRequest() {
        answerPermission(true, Manifest.permission.POST_NOTIFICATIONS);
        assertNotNull(ManagerUser.getInstance().getGcmToken());

        LocationService.getLocation(app, null, "test");
        // Waits 700 ms, which is long enough for the permission queue to start its next request.
        AppRun.idleUntil(() -> false, 700);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The permissions asked for travel in the "tedpermission.permissions" string-list extra of
        // the started intent.
        assertTrue(ask.getStringArrayListExtra("tedpermission.permissions").contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** The user answers the system's permission dialog that the app's queue opened. */
    static void answerPermission(boolean grant, String... permissions) {
        // Takes the activity the app started last, which must be the permission screen. That
        // screen is then built with that exact intent, so it sees the same extras.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        // Every permission gets the same result, either all granted or all denied.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Permissions are granted on the shadow application before the result is delivered, so
            // any later self-check by the app already sees them.
            shadowOf(app).grantPermissions(permissions);
        }
        dialog.onRequestPermissionsResult(10, permissions, results);
        AppRun.idleUntil(() -> false, 600);
    }

    /** The host starts the service that the app asked for. */
    static void runStartedLocationService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // Runs the service the way the host would, by creating it and delivering a single start
        // command with start id 1.
        Robolectric.buildIntentService(LocationService.class, start).create().startCommand(0, 1);
    }

    static void tap(View view, float x, float y) {
        // A single tap is a DOWN and an UP at the same point, 50 ms apart, with no meta keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
