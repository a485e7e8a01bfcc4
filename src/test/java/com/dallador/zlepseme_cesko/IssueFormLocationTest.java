/*
 * Checks that the new issue form's map row stops its location updates when the form is destroyed.
 * A last known GPS position is set first, then the user signs in, opens the issue tab, taps add
 * and picks a category and subcategory. The form's rows are scrolled so the row with the current
 * location button is laid out, and tapping that button must register a listener of class
 * MapViewHolder on the shadow LocationManager. After pause, stop and destroy no such listener may
 * remain.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.app;
import static com.dallador.zlepseme_cesko.IssueJobsTest.next;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.report.ActivityReport;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The new issue form's own location (a JVM of its own: the permission queue starts with the app). */
@RunWith(AppRun.class)
public class IssueFormLocationTest {

    @Test
    public void formsLocationUpdatesEndWithIt() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.527);
        here.setLongitude(14.973);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityReportsTab tab = IssueMapTest.reportTab("+420601000118");
        tap(tab, LocaleHelper.getString(R.string.reports_maps_add_new_report));
        // visible() attaches the form to a window, so its views count as shown for the taps that
        // follow.
        ActivityController<ActivityReport> form = Robolectric.buildActivity(ActivityReport.class, next(ActivityReport.class)).setup().visible();
        tap(form.get(), LocaleHelper.getString(R.string.report_category_none_selected));
        tap(form.get(), "Životní prostředí");
        tap(form.get(), "Zeleň");
        RecyclerView rows = form.get().findViewById(R.id.recyclerView);
        // Scrolls to position 3 and lets layout run, so the row holding current_location_iv is
        // bound before its button is tapped.
        rows.scrollToPosition(3);
        AppRun.idleUntil(() -> false, 300);
        tap(form.get().findViewById(R.id.current_location_iv));
        assertTrue(AppRun.idleUntil(() -> shadowOf(locations).getLocationUpdateListeners().stream().anyMatch(IssueFormLocationTest::isMapRow), 3000));

        form.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().stream().noneMatch(IssueFormLocationTest::isMapRow));
    }

    /**
     * Identifies the map row's listener by simple class name only, since that class is not
     * referenced here.
     */
    private static boolean isMapRow(LocationListener listener) {
        return listener.getClass().getSimpleName().equals("MapViewHolder");
    }
}
