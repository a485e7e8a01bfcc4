/*
 * Tests how the app handles push messages delivered the way the host delivers them. The CityInbox
 * test server records a notification and its deliveries. push hands an intent to the app's
 * messaging service, which posts a system notification. A tap on that notification is emulated by
 * building ActivityTimelineDetail from the notification's saved content intent. The static helpers
 * push, notifications and onlyNotification are package-visible.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.open;
import static com.dallador.zlepseme_cesko.NotificationListTest.shown;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dallador.zlepseme_cesko.FCM.MyFirebaseMessagingService;
import com.dallador.zlepseme_cesko.manager.user.MRUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import server.CityInbox;

/** A push message as the host delivers it: a notification whose tap opens its post, or the list when it names none; the delivery is logged. Its helpers serve the other push tests. */
@RunWith(AppRun.class)
public class PushMessageTest {

    /**
     * The inbox server is started once for the whole class, before any test runs.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        CityInbox.start();
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensThePostAndDeliveryIsLogged() {
        MRUser user = signIn();
        // Registers the notification on the server for this user. The returned id is sent back in
        // the push and is used to count deliveries.
        int id = CityInbox.send(user.getId(), "Uzavírka", "Turnovská ulice je uzavřena", "timelineId", 1001);
        // Every extra is a string, as in a push data payload, including the post id and the
        // notification id.
        push(new Intent().putExtra("title", "Uzavírka").putExtra("message", "Turnovská ulice je uzavřena")
                .putExtra("timelineId", "1001").putExtra("notificationId", String.valueOf(id)));

        Notification shown = onlyNotification();
        assertEquals("Uzavírka", shadowOf(shown).getContentTitle().toString());
        // The delivery report for this notification id must reach the server exactly once.
        assertTrue(AppRun.idleUntil(() -> CityInbox.deliveries(id) == 1, 10000));
        // Builds the activity from the intent saved in the notification's pending intent, which is
        // what a tap would launch.
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        ActivityNotification inbox = open(timeline, ActivityNotification.class);
        assertTrue(AppRun.idleUntil(() -> shown(inbox.postDetailDialog).contains("Uzavírka Turnovské ulice"), 10000));

        // a campaign's push naming no post takes the place of the first and opens the list alone
        push(new Intent().putExtra("title", "Zprávy obce").putExtra("message", "Nový zpravodaj")
                .putExtra("custom", "{\"custom data\": {\"campaignId\": 7}}"));
        // onlyNotification still expects exactly one notification, so the campaign push must have
        // replaced the first one instead of adding to it.
        Notification plain = onlyNotification();
        assertEquals("Zprávy obce", shadowOf(plain).getContentTitle().toString());
        ActivityTimelineDetail again = Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(plain.contentIntent).getSavedIntent()).setup().get();
        ActivityNotification list = open(again, ActivityNotification.class);
        AppRun.idleUntil(() -> false, 1000);
        // With no post named, the list opens and no post detail dialog is created.
        assertNull(list.postDetailDialog);
    }

    /** The host hands a push message to the app's messaging service. */
    static void push(Intent message) {
        // The intent gets the Firebase messaging action before it is delivered. The service is
        // then created and given one start command, as the host would do it.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        // Reads every notification that is currently posted, as recorded by the shadow
        // notification manager.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static Notification onlyNotification() {
        // Fails unless exactly one notification is posted, then returns that one.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }
}
