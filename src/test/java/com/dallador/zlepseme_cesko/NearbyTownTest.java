/*
 * A shadowed Geocoder places every location in Kolín. The test signs a user in and clears the
 * startup screens, answering permission requests as granted. It then grants location, simulates a
 * GPS fix and pauses and resumes the first screen, as if the user came back. After running the
 * location service the app started, it checks that the timeline offers the town's posts and shows
 * one after the tap on "Show".
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Away from home, the timeline offers the posts of the town the user is in. */
@RunWith(AppRun.class)
@Config(shadows = NearbyTownTest.TownGeocoder.class)
public class NearbyTownTest {

    /** The device's geocoder: every place is in Kolín. */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same single address is returned whatever the coordinates or maxResults, so any
            // fix resolves to this locality and postal code.
            Address kolin = new Address(Locale.getDefault());
            kolin.setLocality("Kolín");
            kolin.setPostalCode("280 02");
            return Collections.singletonList(kolin);
        }
    }

    @Test
    public void townFoundByGpsIsOfferedAndItsPostsShown() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000020");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        Application app = RuntimeEnvironment.getApplication();
        // the start's question for notifications answered
        for (Intent asked; (asked = shadowOf(app).peekNextStartedActivity()) != null; ) {
            if (!asked.hasExtra("tedpermission.permissions")) shadowOf(app).getNextStartedActivity();
            else PlayServicesTest.answerPermission(true, asked.getStringArrayListExtra("tedpermission.permissions").toArray(new String[0]));
        }
        // the user, away in Kolín with location on, comes back to the app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The coordinates are only fed to the simulated fix; TownGeocoder ignores them when
        // resolving the town.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0281);
        here.setLongitude(15.2006);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Pausing and resuming the first started screen is how the app is made to see that the
        // user came back with location on.
        started.get(0).pause().resume();
        // Waits for any service to start without asserting it; runStartedLocationService then runs
        // whatever was started.
        AppRun.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 3000);
        PlayServicesTest.runStartedLocationService();

        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Show"), 10000));
        assertTrue(texts(list).contains("Tip: Show posts from the town you are in as well?"));
        // click returns whether a matching item was found and tapped, so a missing button fails
        // here.
        assertTrue(click(list, "Show"));
        assertTrue(AppRun.idleUntil(() -> scrollTo(list, "Koncert na Karlově náměstí"), 10000));
    }
}
