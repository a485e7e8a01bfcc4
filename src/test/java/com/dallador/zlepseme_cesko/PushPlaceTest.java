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

/** A push message for a place: held until the device enters the place, then shown, opening its post. */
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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400_000L));
        push(new Intent().putExtra("title", "Objížďka").putExtra("message", "Jste u uzavírky Turnovské ulice").putExtra("timelineId", "1001")
                .putExtra("region", "{\"gpsLatitude\": 50.5301, \"gpsLongitude\": 14.9752, \"range\": 200, \"expiration\": \"" + tomorrow + "\"}"));
        assertTrue(notifications().isEmpty());

        moveTo(50.5400, 14.9752); // 1 km north: still outside
        assertTrue(notifications().isEmpty());
        moveTo(50.5305, 14.9752);
        Notification shown = onlyNotification();
        assertEquals("Jste u uzavírky Turnovské ulice", shadowOf(shown).getContentText().toString());

        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        ActivityNotification inbox = open(timeline, ActivityNotification.class);
        assertTrue(AppRun.idleUntil(() -> shown(inbox.postDetailDialog).contains("Uzavírka Turnovské ulice"), 10000));
    }

    /** The device reaches the place 10 s after the last one. */
    private void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppRun.idleUntil(() -> false, 300);
    }
}
