/*
 * Checks that a push message carrying a region is held back until the simulated device location
 * falls inside that region, and that the notification it then shows leads to the post's detail.
 * CityInbox is started once for the class. The test signs in, grants fine location and queues two
 * regional pushes through pushForPlace. It then moves the device with moveTo, which advances the
 * main looper before each simulated location. Notifications are read through helpers shared with
 * PushMessageTest and NotificationListTest.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.open;
import static com.dallador.zlepseme_cesko.NotificationListTest.shown;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static com.dallador.zlepseme_cesko.PushMessageTest.notifications;
import static com.dallador.zlepseme_cesko.PushMessageTest.onlyNotification;
import static com.dallador.zlepseme_cesko.PushMessageTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import server.CityInbox;

/** Push messages for places: each held until the device enters its place, then shown, opening its post. */
@RunWith(AppRun.class)
public class PushPlaceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        CityInbox.start();
    }

    @Test
    public void pushForAPlaceIsShownWhenTheDeviceEntersIt() {
        signIn();
        // Fine location is granted before the pushes are sent, so the simulated locations that
        // moveTo delivers later are what decide whether a held message is shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pushForPlace("Objížďka", "Jste u uzavírky Turnovské ulice", "1001", "50.5301", "14.9752");
        // a second place waits too, 3 km north
        pushForPlace("Slavnosti", "Jste u zámku", "1004", "50.5600", "14.9752");
        // Neither push shows a notification when it arrives: both stay held until the device is
        // inside their region.
        assertTrue(notifications().isEmpty());

        // 50.5400 is 0.0099 degrees of latitude north of the first place, about 1.1 km at roughly
        // 111 km per degree, far outside its 200 m range. It is also still about 2.2 km short of
        // the second place.
        moveTo(50.5400, 14.9752); // 1 km north: still outside
        assertTrue(notifications().isEmpty());
        // 50.5305 is 0.0004 degrees, about 44 m, north of the first place and inside its 200 m
        // range, so exactly that message is shown. The second place, about 3.3 km away, stays
        // held.
        moveTo(50.5305, 14.9752);
        Notification shown = onlyNotification();
        assertEquals("Jste u uzavírky Turnovské ulice", shadowOf(shown).getContentText().toString());

        // The notification's content intent is replayed into a new ActivityTimelineDetail, as a
        // tap would start it. The inbox that screen opens must then show the post detail within 10
        // s.
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        ActivityNotification inbox = open(timeline, ActivityNotification.class);
        assertTrue(AppRun.idleUntil(() -> shown(inbox.postDetailDialog).contains("Uzavírka Turnovské ulice"), 10000));
    }

    /**
     * The "region" extra is a JSON object holding the place, a 200 m range and an expiration of
     * one day (86,400,000 ms) from now, formatted in local time, so the region stays valid while
     * the test runs.
     */
    private void pushForPlace(String title, String message, String timelineId, String latitude, String longitude) {
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400_000L));
        push(new Intent().putExtra("title", title).putExtra("message", message).putExtra("timelineId", timelineId)
                .putExtra("region", "{\"gpsLatitude\": " + latitude + ", \"gpsLongitude\": " + longitude + ", \"range\": 200, \"expiration\": \"" + tomorrow + "\"}"));
    }

    /** The device reaches the place 10 s after the last one. */
    private void moveTo(double latitude, double longitude) {
        // The elapsed-realtime stamp below is read after this looper advance, so each new location
        // carries a time 10 s later than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The condition never holds, so this just runs the main looper for 300 ms, letting the app
        // react to the new location before the caller asserts.
        AppRun.idleUntil(() -> false, 300);
    }
}
