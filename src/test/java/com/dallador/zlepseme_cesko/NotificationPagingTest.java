/*
 * Checks paging of the notification list against the CityInbox server. 24 messages are posted for
 * a freshly signed-in user, and the list first shows 20 rows. Asking for the last row's texts
 * pulls in the remaining 5: the 24 plus the welcome message make 25. A message sent afterwards
 * stays hidden until onRefresh, which replaces the list with a new first page of 20.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.rowTexts;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dallador.zlepseme_cesko.manager.user.MRUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;

import server.CityInbox;

/** The list loads the next page near its end; pulling it down loads the first page again. */
@RunWith(AppRun.class)
public class NotificationPagingTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the whole class, before any test signs in or sends, because both signIn
        // and send talk to this server.
        CityInbox.start();
    }

    @Test
    public void nextPageLoadsNearTheEndAndPullToRefreshReloadsTheFirst() {
        MRUser user = signIn();
        for (int i = 1; i <= 24; i++) {
            CityInbox.send(user.getId(), "Zpráva " + i, "Text " + i, "timelineId", 1001);
        }
        ActivityNotification inbox = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        ListView list = inbox.findViewById(R.id.swipe_target);
        // Exactly 20 rows, the first page's size, even though 25 messages already exist.
        assertTrue(AppRun.idleUntil(() -> list.getCount() == 20, 10000));

        // the second page (5 more) comes when the list is scrolled to its end; the welcome is the oldest
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, list.getCount() - 1).contains("Vítejte"), 10000));
        // The 24 sent messages plus the welcome one.
        assertEquals(25, list.getCount());

        // back at the top the user pulls the list down
        CityInbox.send(user.getId(), "Nová zpráva", "Text 25", "timelineId", 1001);
        // Before the refresh the top row is still the newest of the 24, so the new message must
        // not show yet.
        assertTrue(rowTexts(inbox, 0).contains("Zpráva 24"));
        inbox.onRefresh();
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 0).contains("Nová zpráva"), 10000));
        // The refresh keeps only the first page, so the count falls from 25 back to 20 although 26
        // messages now exist.
        assertEquals(20, list.getCount());
    }
}
