package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.open;
import static com.dallador.zlepseme_cesko.NotificationListTest.rowTexts;
import static com.dallador.zlepseme_cesko.NotificationListTest.row;
import static com.dallador.zlepseme_cesko.NotificationListTest.shown;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static com.dallador.zlepseme_cesko.NotificationListTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;

import server.CityInbox;

/** What a notification opens besides a post: an HTML notification its text, an issue notification the issue. */
@RunWith(AppRun.class)
public class NotificationDetailTest {

    @BeforeClass
    public static void startServer() throws IOException {
        CityInbox.start();
    }

    @Test
    public void htmlNotificationOpensItsTextAndIssueNotificationOpensTheIssue() {
        MRUser user = signIn();
        CityInbox.send(user.getId(), "Program slavností", "<p>Sobota od <b>10 hodin</b> na zámku.</p>", "html", true);
        CityInbox.send(user.getId(), "Hlášení", "Lampa bude opravena", "issueId", CityInbox.issueId("Nesvítí lampa u školy."));
        ActivityNotification inbox = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 0).contains("Lampa bude opravena"), 10000));

        row(inbox, 1).performClick();
        assertTrue(AppRun.idleUntil(() -> String.join(" ", shown(inbox.postDetailDialog)).contains("Sobota od 10 hodin na zámku."), 10000));
        inbox.postDetailDialog.dismiss();

        row(inbox, 0).performClick();
        assertTrue(AppRun.idleUntil(() -> shadowOf(inbox).peekNextStartedActivity() != null, 10000));
        ActivityReportDetail issue = open(inbox, ActivityReportDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(issue).contains("Nesvítí lampa u školy."), 10000));
    }
}
