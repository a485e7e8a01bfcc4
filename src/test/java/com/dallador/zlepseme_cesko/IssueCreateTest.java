package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.into;
import static com.dallador.zlepseme_cesko.IssueJobsTest.next;
import static com.dallador.zlepseme_cesko.IssueJobsTest.signIn;
import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tabOfTimeline;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tap;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.report.ActivityReport;
import com.dallador.zlepseme_cesko.report.ActivityReportMap;
import com.dallador.zlepseme_cesko.report.ActivityReportTakePhoto;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.reports_map.MyReportsFragment;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/** A new issue with a sample photo, a place tapped on the map and anonymity, sent to the stand-in. */
@RunWith(AppRun.class)
public class IssueCreateTest {

    @Test
    public void issueWithPhotoPlaceAndAnonymityIsSent() {
        signIn("+420601000115", 2886);
        start(tabOfTimeline(R.id.toolbarItem3), ActivityCitySelectReport.class);
        ActivityController<ActivityReportsTab> tabRun = Robolectric.buildActivity(ActivityReportsTab.class, next(ActivityReportsTab.class)).setup().visible();
        ActivityReportsTab tab = tabRun.get();
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("- Osvětlení")), 8000));
        tap(tab, LocaleHelper.getString(R.string.reports_maps_add_new_report));
        Intent form = next(ActivityReport.class);
        tabRun.pause();
        ActivityReport report = start(form, ActivityReport.class);
        tap(report, LocaleHelper.getString(R.string.report_category_none_selected));
        tap(report, "Životní prostředí");
        tap(report, "Zeleň");
        ((EditText) report.findViewById(R.id.description_edit_text)).setText("Rozbitá lavička v parku.");

        // the photo: the camera screen, its gallery button, a sample picture
        RecyclerView rows = report.findViewById(R.id.recyclerView);
        rows.scrollToPosition(2);
        AppRun.idleUntil(() -> false, 300);
        tap(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photo_iv));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityReportTakePhoto camera = start(next(ActivityReportTakePhoto.class), ActivityReportTakePhoto.class);
        tap(camera.findViewById(R.id.buttonLeft));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent samplesAsked = next(ActivityReportDefaultImages.class);
        Activity samples = start(samplesAsked, ActivityReportDefaultImages.class);
        GridView grid = samples.findViewById(R.id.gridView);
        AppRun.idleUntil(() -> grid.getChildCount() > 0, 3000);
        grid.getChildAt(0).performClick();
        shadowOf(camera).receiveResult(samplesAsked, shadowOf(samples).getResultCode(), shadowOf(samples).getResultIntent());
        camera.findViewById(R.id.navigation_right_text_item).performClick();
        shadowOf(report).receiveResult(new Intent(report, ActivityReportTakePhoto.class), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // the place: a tap on the map
        rows.scrollToPosition(3);
        AppRun.idleUntil(() -> false, 300);
        tap(report.findViewById(R.id.click_on_map));
        Intent placeAsked = next(ActivityReportMap.class);
        ActivityReportMap place = start(placeAsked, ActivityReportMap.class);
        AppRun.idleUntil(() -> false, 700);
        View map = place.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        PlayServicesTest.tap(map, map.getWidth() * 0.75f, map.getHeight() / 2f);
        place.findViewById(R.id.navigation_right_text_item).performClick();
        shadowOf(report).receiveResult(placeAsked, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());

        // anonymity on, then send
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        AppRun.idleUntil(() -> false, 300);
        ((Switch) report.findViewById(R.id.allow_switch)).performClick();
        AppRun.idleUntil(() -> false, 2000); // the photo's upload
        tap(report, LocaleHelper.getString(R.string.photo_btn_send));
        assertTrue(AppRun.idleUntil(report::isFinishing, 8000));

        int id = shadowOf(report).getResultIntent().getIntExtra(ActivityReport.NEW_ISSUE_ID, -1);
        Response<Issue.GetIssue>[] sent = new Response[1];
        ReportApiManager.getInstance().getReport(id, into(sent));
        AppRun.idleUntil(() -> sent[0] != null, 8000);
        Issue issue = sent[0].body().data.issue;
        assertEquals(1, issue.getListFile().size());
        assertTrue(issue.gpsLat != null && issue.gpsLng != null);
        assertNull(issue.authorSignature);

        shadowOf(tab).receiveResult(form, Activity.RESULT_OK, shadowOf(report).getResultIntent());
        tabRun.resume();
        AppRun.idleUntil(() -> false, 300);
        List<String> shown = new ArrayList<>();
        AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(LocaleHelper.getString(R.string.report_done_dialog_title)));

        // the "My issues" tab lists it after a pull to refresh (it loads once, then only on a refresh)
        ShadowDialog.getLatestDialog().dismiss();
        tap(tab, LocaleHelper.getString(R.string.reports_my_reports_title));
        View mine = tab.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MyReportsFragment).findFirst().get().getView();
        SwipeRefreshLayout.OnRefreshListener pulled = ReflectionHelpers.getField(mine.findViewById(R.id.swipeRefreshLayout), "mListener");
        pulled.onRefresh();
        assertTrue(texts(tab).toString(), AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("#" + id + " - Zeleň")), 5000));
    }
}
