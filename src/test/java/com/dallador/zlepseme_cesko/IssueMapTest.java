/*
 * Checks that the marker of an account's issue on the report tab's map opens that issue's detail.
 * reportTab signs a phone in for account 2886 and starts the timeline. It declines the
 * notification request, opens the third bottom tab and passes the city select screen, then grants
 * location on the report tab. The form location test reuses it.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.app;
import static com.dallador.zlepseme_cesko.IssueJobsTest.signIn;
import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** An account's issues on the map tab (a JVM of its own: the permission queue starts with the app). */
@RunWith(AppRun.class)
public class IssueMapTest {

    @Test
    public void accountIssueMarkerOpensItsDetail() {
        ActivityReportsTab tab = reportTab("+420601000117");

        MapView mapView = tab.findViewById(R.id.map);
        GoogleMap[] map = {null};
        // A one-slot array lets the async callback store the map, which is polled for up to 2 s.
        mapView.getMapAsync(m -> map[0] = m);
        AppRun.idleUntil(() -> map[0] != null, 2000);
        // the lamp's marker, once its icon is in
        assertTrue(AppRun.idleUntil(() -> {
            // Each try converts the lamp's latitude and longitude to a point through the current
            // camera position and taps there. Any activity queued on the application counts as
            // success.
            ReportsNearbyTest.tapMapAt(mapView, map[0].getCameraPosition(), 50.5281, 14.9722);
            return shadowOf(app).peekNextStartedActivity() != null;
        }, 5000));
        Activity detail = start(null, ActivityReportDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(detail).contains("Nesvítí lampa u školy."), 5000));
    }

    /** The user signs in and opens the report tab from the timeline, allowing location; returns the tab with 2886's issues in. */
    static ActivityReportsTab reportTab(String phone) {
        signIn(phone, 2886);
        // Unlike the guest start of the city tests, isAppStart is false here, so no choice screen
        // is expected before the timeline.
        SplashActivity.isAppStart = false;
        Activity timeline = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().visible().get();
        // Lets the app run so its notification request is queued before it is answered.
        AppRun.idleUntil(() -> false, 1500);
        PlayServicesTest.answerPermission(false, Manifest.permission.POST_NOTIFICATIONS);
        timeline.findViewById(R.id.toolbarItem3).performClick();
        start(null, ActivityCitySelectReport.class);
        ActivityReportsTab tab = start(null, ActivityReportsTab.class);
        // Lets the report tab queue its location request before both location permissions are
        // granted.
        AppRun.idleUntil(() -> false, 700);
        PlayServicesTest.answerPermission(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The tab's issues are in once a row ends with the lighting category name.
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("- Osvětlení")), 8000));
        return tab;
    }
}
