/*
 * Robolectric tests for the notification inbox rows other than plain posts, and for parcelling a
 * notification detail. The first test sends an HTML notification and an issue notification through
 * the CityInbox test server and saves an offline report in Realm with the network cut. It then
 * opens the inbox and checks the row order and what tapping each row opens. The second test writes
 * an HTML detail into a Parcel and reads it back. The server is started once before any test
 * because the first test sends through it.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.open;
import static com.dallador.zlepseme_cesko.NotificationListTest.rowTexts;
import static com.dallador.zlepseme_cesko.NotificationListTest.row;
import static com.dallador.zlepseme_cesko.NotificationListTest.shown;
import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.notification.NotifDetail;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import server.CityInbox;

/** What the list holds besides posts: reports saved offline first, then an HTML notification opening its text, an issue notification opening the issue. */
@RunWith(AppRun.class)
public class NotificationDetailTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the whole class, so the sends in the first test have somewhere to go.
        CityInbox.start();
    }

    @Test
    public void savedReportComesFirstHtmlNotificationOpensItsTextIssueNotificationTheIssue() {
        MRUser user = signIn();
        CityInbox.send(user.getId(), "Program slavností", "<p>Sobota od <b>10 hodin</b> na zámku.</p>", "html", true);
        CityInbox.send(user.getId(), "Hlášení", "Lampa bude opravena", "issueId", CityInbox.issueId("Nesvítí lampa u školy."));
        // a report the device saved while offline, still offline
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both wifi and mobile leaves the device with no connection
        // when the report is saved.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The report's JSON is an empty object, because the test only checks that a saved-report
        // row appears.
        MRRealmObject.getDefaultRealm().executeTransaction(realm -> realm.createObject(MROfflineReport.class).setOfflineString("{}"));

        ActivityNotification inbox = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        // Waits up to 10000 ms. The test expects the issue notification, sent last, at row 1 below
        // the saved report, and the HTML one at row 2.
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 1).contains("Lampa bude opravena"), 10000));
        assertTrue(rowTexts(inbox, 0).contains(inbox.getString(R.string.notification_saved_report_title)));

        row(inbox, 2).performClick();
        // The shown text is joined and checked without tags, so this passes only if the markup was
        // rendered rather than shown raw.
        assertTrue(AppRun.idleUntil(() -> String.join(" ", shown(inbox.postDetailDialog)).contains("Sobota od 10 hodin na zámku."), 10000));
        // Dismissed so the dialog does not stay over the list before the next click.
        inbox.postDetailDialog.dismiss();

        row(inbox, 1).performClick();
        // Waits until the tap has started an activity, before open() takes it.
        assertTrue(AppRun.idleUntil(() -> shadowOf(inbox).peekNextStartedActivity() != null, 10000));
        ActivityReportDetail issue = open(inbox, ActivityReportDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(issue).contains("Nesvítí lampa u školy."), 10000));
    }

    @Test
    public void htmlDetailKeepsItsNotificationThroughAParcel() throws Exception {
        // The detail object with "html" set to true makes this notification an HTML detail.
        NotifDetail detail = new MRNotification(new JSONObject("{\"id\":7,\"title\":\"Program\",\"text\":\"<p>Sobota</p>\",\"detail\":{\"html\":true}}")).getNotifiDetail();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(detail, 0);
        // Rewinding to position 0 is needed, since reading otherwise starts after the written
        // data.
        parcel.setDataPosition(0);
        NotifDetail back = parcel.readParcelable(NotifDetail.class.getClassLoader());
        assertEquals(NotifDetail.NotifDetailType.HTML_DETAIL, back.type);
        // Checks that the nested notification's text survives the parcel, not just the type.
        assertEquals("<p>Sobota</p>", back.notification.text);
    }
}
