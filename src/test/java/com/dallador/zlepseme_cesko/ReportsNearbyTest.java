/*
 * Drives a guest from the timeline to the reports map. There, nearby reports are listed, a marker
 * tap opens a report detail that can be shared, and a status filter narrows the list. The last
 * known location is seeded before any screen starts. The notification prompt is answered first and
 * the location prompt only after the reports tab asks, both through
 * PlayServicesTest.answerPermission. tapMapAt turns a latitude and longitude into a screen point
 * from the map's camera, so a marker can be hit without finding its view.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.app;
import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tap;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Reports near a guest (a JVM of its own: the permission queue starts with the app). */
@RunWith(AppRun.class)
public class ReportsNearbyTest {

    @Test
    public void guestSeesReportsNearHimOnMapAndList() {
        ManagerUser.getInstance().user = null; // a guest
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.5270);
        here.setLongitude(14.9710);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SplashActivity.isAppStart = false;
        Activity timeline = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().visible().get();
        AppRun.idleUntil(() -> false, 700);
        // The timeline gets 700 ms to raise its notification permission question, which is first
        // in the queue, and it is refused.
        PlayServicesTest.answerPermission(false, Manifest.permission.POST_NOTIFICATIONS);

        // no account to report to: the report tab opens the reports around
        timeline.findViewById(R.id.toolbarItem3).performClick();
        start(null, ActivityCitySelectReport.class);
        ActivityReportsTab tab = start(null, ActivityReportsTab.class);
        AppRun.idleUntil(() -> false, 700);
        // Both location permissions are granted in one answer once the tab has asked. The report
        // #801 near the device must then appear within 8 s.
        PlayServicesTest.answerPermission(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.contains("#801")), 8000));

        // a tap on the report's marker opens its detail
        MapView mapView = tab.findViewById(R.id.map);
        GoogleMap[] map = {null};
        mapView.getMapAsync(m -> map[0] = m);
        // getMapAsync returns the map through a callback, so the one-slot array carries it out of
        // the lambda. The test waits up to 2 s for it.
        AppRun.idleUntil(() -> map[0] != null, 2000);
        // the markers come as their icons load
        assertTrue(AppRun.idleUntil(() -> {
            // The tap is repeated on every poll, since a tap before the marker's icon has loaded
            // hits nothing. The wait ends once some tap has started an activity.
            tapMapAt(mapView, map[0].getCameraPosition(), 49.415, 14.659);
            return shadowOf(app).peekNextStartedActivity() != null;
        }, 5000));
        Activity detail = start(null, ActivityReportDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(detail).contains("Rozbitý asfalt na mostě."), 5000));
        tap(detail, LocaleHelper.getString(R.string.post_button_share));
        // Sharing starts a chooser wrapping a send intent whose text begins with the report's
        // description followed by a newline.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Rozbitý asfalt na mostě.\n"));

        // the filter: solved reports only
        IssueJobsTest.tap(tab.findViewById(R.id.navigation_right_icon_item));
        View filter = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(filter, LocaleHelper.getString(R.string.reports_maps_filter_status_solved));
        tap(filter, LocaleHelper.getString(R.string.dialog_close));
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.contains("#803")), 8000));
        assertTrue(texts(tab).stream().noneMatch(t -> t.contains("#801")));
    }

    /** A tap on the map where it shows the place (Web Mercator, as the map draws). */
    static void tapMapAt(View mapView, CameraPosition camera, double lat, double lng) {
        double scale = 256 * Math.pow(2, camera.zoom) * app.getResources().getDisplayMetrics().density;
        float x = (float) ((lng - camera.target.longitude) / 360d * scale) + mapView.getWidth() / 2f;
        float y = (float) ((mercatorY(lat) - mercatorY(camera.target.latitude)) * scale) + mapView.getHeight() / 2f;
        PlayServicesTest.tap(mapView, x, y);
        AppRun.idleUntil(() -> false, 300);
    }

    /**
     * Normalised Mercator y is 0.5 at the equator and shrinks northward, so a place north of the
     * target gives a negative offset and lands above centre. lat must lie strictly between -90 and
     * 90, or the logarithm's argument becomes zero or infinite.
     */
    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
