/*
 * Checks that a device location set on the LocationManager shadow reaches a new photo report
 * through the place screen, and that tapping the map moves that place. Notifications are refused
 * and location granted. PlayServicesTest.runStartedLocationService then runs the service the
 * screen started, which Robolectric does not run by itself. Once the map fragment has a map and a
 * marker, a tap to the right of centre must raise the longitude and keep the latitude near the
 * camera target.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.PlayServicesTest.answerPermission;
import static com.dallador.zlepseme_cesko.PlayServicesTest.runStartedLocationService;
import static com.dallador.zlepseme_cesko.PlayServicesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.photo.PhotoReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A location set in the host reaches the report's place screen, and a tap on its map moves the place. */
@RunWith(AppRun.class)
public class PhotoLocationMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void locationReachesPhotoLocationAndTapOnMapSetsPlace() {
        // Notifications are refused, so only location is granted in this test.
        answerPermission(false, Manifest.permission.POST_NOTIFICATIONS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.5876);
        here.setLongitude(15.1563);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SplashActivity.isAppStart = false; // the report's screens come after the start
        // The report must exist before the place screen is built, because the location is written
        // into it.
        PhotoReport report = ManagerPhotoReport.getInstance().createPhotoReport(app);
        ActivityPhotoLocation screen = Robolectric.buildActivity(ActivityPhotoLocation.class).setup().visible().get();
        // Idles so that the screen has asked for location before the request is answered.
        AppRun.idleUntil(() -> false, 700);
        answerPermission(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        runStartedLocationService();
        assertTrue(AppRun.idleUntil(() -> report.getLocation() != null, 5000));
        // The latitude must arrive within 1e-6 of the device fix.
        assertEquals(50.5876, report.getLocation().getLatitude(), 1e-6);

        LocationMapFragment map = screen.getMapFragment();
        assertTrue(AppRun.idleUntil(() -> map.getMapCurrent() != null && !map.getMarkerArray().isEmpty(), 5000));
        // a tap right of the map's centre moves the report's place east
        View view = map.getView();
        // At 0.75 of the width and half the height, the point lies east of the centre. Its
        // longitude therefore exceeds the original 15.1563, while its latitude stays near the
        // target.
        tap(view, view.getWidth() * 0.75f, view.getHeight() / 2f);
        assertTrue(report.getLocation().getLongitude() > 15.1563 + 1e-6);
        // A 1e-3 tolerance, since a mid-height tap lands close to the target latitude but not
        // exactly on it.
        assertEquals(map.getMapCurrent().getCameraPosition().target.latitude, report.getLocation().getLatitude(), 1e-3);
    }

}
