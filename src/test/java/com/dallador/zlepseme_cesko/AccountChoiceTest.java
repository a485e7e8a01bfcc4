/*
 * Drives the app from a fresh start to the account-choice screen and checks its list of nearest
 * accounts. A location is planted, the user signs up by phone in one town, and opens that town's
 * issue reports from the grid. The user is then offered other accounts by distance, and a tap
 * opens one that handles issues. Each wait runs the main looper through AppRun.idleUntil and fails
 * on timeout; shared steps come from LoginJobsTest, IssueJobsTest and PlayServicesTest, so the
 * test follows their order of screens.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tap;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static com.dallador.zlepseme_cesko.PlayServicesTest.answerPermission;
import static com.dallador.zlepseme_cesko.PlayServicesTest.runStartedLocationService;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import android.app.Activity;

import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.report.ActivityAccountPhotoreport;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.gun0912.tedpermission.TedPermissionActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A town without issue management sends its user to choose another account, the nearest listed (a JVM of its own). */
@RunWith(AppRun.class)
public class AccountChoiceTest {

    @Test
    public void townWithoutIssuesOpensTheAccountChoice() {
        // the questions that the app asked at its start are answered, so its permission queue moves on
        answerPermission(false, Manifest.permission.POST_NOTIFICATIONS);
        // Planted as the last known GPS location before the timeline starts. It is stamped with
        // the current time, so its age is zero when the app reads it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0281);
        here.setLongitude(15.2006);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityTimelineDetail guest = LoginJobsTest.startTimeline();
        // its splash gone, the timeline asks for the location
        assertTrue(AppRun.idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(TedPermissionActivity.class.getName())) {
                return true;
            }
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return false;
        }, 10000));
        // Grants both location permissions to the request that is waiting.
        answerPermission(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginDialogActivity login = LoginJobsTest.openLoginFromMenu(guest);
        login.findViewById(R.id.phone_btn).performClick();
        PhoneValidationActivity entry = LoginJobsTest.next(login, PhoneValidationActivity.class);
        LoginJobsTest.type(entry, "777500011");
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        LoginJobsTest.enterCode(login, entry, "+420777500011");
        ActivityTimelineDetail home = LoginJobsTest.finishSignUp(login, "Kol", "Kolín");
        home.findViewById(R.id.toolbarItem2).performClick();
        Activity grid = start(null, ActivityDetailGrid.class);
        // The grid entry is shown only after up to 8 seconds of looper time, so the tap waits for
        // it.
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Hlášení závad"), 8000));
        tap(grid, "Hlášení závad");
        // Looked up through LocaleHelper so the button text matches the app's current language
        // rather than a fixed string.
        String find = LocaleHelper.getString(R.string.issue_management_dont_have_button);
        assertTrue(AppRun.idleUntil(() -> texts(home).contains(find), 5000));
        tap(home, find);

        Activity choose = start(null, ActivityAccountPhotoreport.class);
        assertTrue(texts(choose).contains(LocaleHelper.getString(R.string.report_select_account_title)));
        // the host runs the location service that the screen asked for: the nearest accounts follow
        AppRun.idleUntil(() -> false, 700);
        runStartedLocationService();
        RecyclerView rows = choose.findViewById(R.id.recyclerView);
        // More than 3 rows must arrive before position 3 can be scrolled to.
        assertTrue(AppRun.idleUntil(() -> rows.getAdapter().getItemCount() > 3, 5000));
        // texts sees only laid-out, shown rows, so the list is scrolled before each check, and the
        // short idle after lets the RecyclerView lay out the rows.
        rows.scrollToPosition(3);
        AppRun.idleUntil(() -> false, 300);
        // The collected texts are the failure message, so a mismatch shows what was on screen. The
        // closest label, the signed-up town and a 0m distance must all appear.
        assertTrue(texts(choose).toString(), texts(choose).containsAll(Arrays.asList(LocaleHelper.getString(R.string.report_select_account_closest), "Kolín", "0m")));
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        AppRun.idleUntil(() -> false, 300);
        assertTrue(texts(choose).toString(), texts(choose).containsAll(Arrays.asList("Mnichovo Hradiště", "58km", "Tábor", "79km")));
        // Tábor handles its issues in the app: its row says nothing more, and a tap opens its issues
        assertFalse(texts(choose).contains(LocaleHelper.getString(R.string.report_select_account_has_own_issue_management)));
        tap(choose, "Tábor");
        Activity issues = start(null, ActivityReportsTab.class);
        assertTrue(AppRun.idleUntil(() -> texts(issues).stream().anyMatch(t -> t.contains("Komunikace")), 8000));
    }
}
