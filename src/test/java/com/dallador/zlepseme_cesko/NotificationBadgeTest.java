/*
 * Checks the unread count on the bell badge. The server's inbox gets notifications through
 * CityInbox.send. The timeline's badge shows 2, then 3 after a minute of looper time, and a
 * separately built notification list shows one less after a row is opened.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.rowTexts;
import static com.dallador.zlepseme_cesko.NotificationListTest.row;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static com.dallador.zlepseme_cesko.NotificationListTest.timeline;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.manager.user.MRUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;

import server.CityInbox;

/** The unread badge on the bell: the count of the server, reloaded every minute, one less when one is read. */
@RunWith(AppRun.class)
public class NotificationBadgeTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once for the class, so every test here shares one inbox server.
        CityInbox.start();
    }

    @Test
    public void badgeCountsUnreadNotificationsReloadedEveryMinuteAndDropsWhenOneIsRead() {
        MRUser user = signIn();
        CityInbox.send(user.getId(), "Svoz odpadu", "Svoz se posouvá na úterý", "timelineId", 1002);
        ActivityTimelineDetail timeline = timeline();
        TextView badge = timeline.findViewById(R.id.toolbarItem4).findViewById(R.id.count);
        // the welcome of the registration and this one
        assertTrue(AppRun.idleUntil(() -> badge.isShown() && badge.getText().toString().equals("2"), 10000));

        // the city sends one more: the reload of the minute shows it
        CityInbox.send(user.getId(), "Zámecké slavnosti", "Program je venku", "timelineId", 1004);
        // Moves the main looper's clock a minute forward, which runs anything the app scheduled on
        // it for that time, such as the timed reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(AppRun.idleUntil(() -> badge.getText().toString().equals("3"), 10000));

        // reading one leaves one less on the badge of the list
        ActivityNotification inbox = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        TextView inboxBadge = inbox.findViewById(R.id.toolbarItem4).findViewById(R.id.count);
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 0).contains("Program je venku"), 10000));
        // Row 0 is the newest notification, the one sent last; opening it marks it read, and the
        // badge goes from 3 to 2.
        row(inbox, 0).performClick();
        assertTrue(AppRun.idleUntil(() -> inboxBadge.getText().toString().equals("2"), 10000));
    }
}
