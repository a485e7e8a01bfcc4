/*
 * Signs in through IssueJobsTest, links report 802 to the user with ManagerUser.addReportToUser,
 * then builds a timeline carrying the app:myIssues tab link as a push would. It checks that the
 * screen this opens, ActivityMyReports, lists the report.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.app;
import static com.dallador.zlepseme_cesko.IssueJobsTest.into;
import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static com.dallador.zlepseme_cesko.IssueJobsTest.signIn;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.my_reports.ActivityMyReports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import retrofit2.Response;

/** My reports, from the app:myIssues link (a JVM of its own: the screens before leave the app's singletons set). */
@RunWith(AppRun.class)
public class MyReportsLinkTest {

    @Test
    public void myIssuesLinkListsTheUsersReports() {
        MRUser user = signIn("+420601000115");
        // the end of a sent photo report links it to its author
        Response<?>[] linked = {null};
        ManagerUser.getInstance().addReportToUser(String.valueOf(user.getId()), "802", into(linked));
        // The link result is not asserted: the wait ends when any response arrives or when the
        // limit of 10000 runs out.
        AppRun.idleUntil(() -> linked[0] != null, 10000);

        SplashActivity.isAppStart = false;
        Intent push = new Intent(app, ActivityTimelineDetail.class).putExtra(ActivityTimelineDetail.EXTRA_APP_TAB_LINK, "app:myIssues");
        // The timeline is built only to act on the tab link. The test keeps no reference to it and
        // reads the screen it started instead.
        Robolectric.buildActivity(ActivityTimelineDetail.class, push).setup();
        Activity mine = start(null, ActivityMyReports.class);
        // A row only has to contain "#802", so extra text around the number does not matter.
        assertTrue(AppRun.idleUntil(() -> texts(mine).stream().anyMatch(t -> t.contains("#802")), 8000));
    }
}
