/*
 * Exercises the issue API and models through direct calls rather than screens. It covers list
 * filters by state, category and author, an issue link opened for a guest, and a photo upload that
 * must finish before the issue is sent. It also covers the category tree through a Parcel and the
 * detail screen without an issue. Each test but the last first waits for the guest token. Each
 * answer is caught through IssueJobsTest.into into a one-slot array that the test polls.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.HelperIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.CreateIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.report.ReportManager;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import retrofit2.Response;

/** The rules the issue jobs rest on: the list filters, the upload before sending, the answers read. */
@RunWith(AppRun.class)
public class IssueRulesTest {

    private static final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listFiltersPickStatesCategoriesAndAuthor() {
        guestToken();
        // solved takes the delegated ones too; two categories go as one "in" filter
        assertEquals(new TreeSet<>(Arrays.asList("Propadlý kanál na Nádražní.", "Spadlá větev v parku.")),
                descriptions(accountIssues(2886, true, false, Arrays.asList("31", "33"))));

        // Reported and not solved in category 32 leaves only the lamp, whose parsed fields are
        // checked one by one.
        List<Issue> reported = accountIssues(2886, false, true, Collections.singletonList("32"));
        assertEquals(1, reported.size());
        Issue lamp = reported.get(0);
        assertEquals("Nesvítí lampa u školy.", lamp.getDescription());
        assertEquals(IssueStatus.IN_PROGRESS, lamp.getStatus());
        assertEquals("Osvětlení", lamp.issueCategory.getTitle());
        assertEquals(50.5281, lamp.getGpsLat(), 1e-6);
        assertNotNull(lamp.getCreatedAtDate());
        assertTrue(lamp.getListFile().get(0).getImageLocation().endsWith("/img/issue-lamp.png"));

        // A generic array cannot be created directly, so the raw array holds the single answer.
        Response<Issue.IssueList>[] mine = new Response[1];
        ReportApiManager.getInstance().getAuthorReports(2886, 900002, true, false, new ArrayList<>(), 1, into(mine));
        AppRun.idleUntil(() -> mine[0] != null, 10000);
        // Narrowed to one author in the same account, only one issue of the first query remains.
        assertEquals(Collections.singleton("Propadlý kanál na Nádražní."), descriptions(mine[0].body().data.accountIssues.issues));
    }

    @Test
    public void issueLinkOfAGuestEndsItsProgress() {
        guestToken();
        SplashActivity.isAppStart = false;
        Activity timeline = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get(); // a guest's demo user
        // The lamp's id is looked up through the same filter as above instead of being written
        // into the test.
        int lamp = accountIssues(2886, false, true, Collections.singletonList("32")).get(0).id;
        // as the notification list opens an issue: the guest follows no account and did not write it
        ProgressHUD.show(timeline);
        ActivityNotification.showIssueDetail(lamp, timeline);
        // Passes once the progress HUD is hidden within 8 s.
        assertTrue(AppRun.idleUntil(() -> !ProgressHUD.isShowing(), 8000));
    }

    @Test
    public void photoUploadsBeforeSendingThenTheIssueCarriesIt() {
        guestToken();
        // The upload begins in addPhoto. allFilesUploaded turns true once it finishes, and the
        // file then carries the relativePath the issue is sent with.
        CreateIssue issue = new CreateIssue(app);
        issue.addPhoto(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), null);
        // while the photo uploads the issue waits
        assertFalse(issue.allFilesUploaded(app));
        assertTrue(AppRun.idleUntil(() -> issue.allFilesUploaded(app), 10000));
        IssueCreateFile photo = (IssueCreateFile) issue.getListFile().get(0);
        assertNotNull(photo.relativePath);

        Response<JsonObject>[] sent = new Response[1];
        // The description holds straight quotes and a line break, so the read-back below shows how
        // both were sent.
        ReportApiManager.getInstance().sendReport("Koš \"U lípy\"\npřetéká", "Jana", 2886, 500001, true, 50.52, 14.97, 33,
                new ArrayList<>(Collections.singletonList(photo)), into(sent), () -> { });
        AppRun.idleUntil(() -> sent[0] != null, 10000);
        int id = sent[0].body().getAsJsonObject("data").getAsJsonObject("createIssue").get("id").getAsInt();

        Response<Issue.GetIssue>[] read = new Response[1];
        ReportApiManager.getInstance().getReport(id, into(read));
        AppRun.idleUntil(() -> read[0] != null, 10000);
        Issue back = read[0].body().data.issue;
        // quotes are sent as typographic ones, the line break in a block string
        assertEquals("Koš \u201dU lípy\u201d\npřetéká", back.getDescription());
        assertEquals("Zeleň", back.issueCategory.getTitle());
        assertEquals(1, back.getListFile().size());
        // The stored image ends with the uploaded relative path, so the sent file is the one that
        // was uploaded.
        assertTrue(back.getListFile().get(0).getImageLocation().endsWith(photo.relativePath));
    }

    @Test
    public void categoryTreeKeepsItsGroupsAndItemsThroughAParcel() {
        guestToken();
        // loadCategory fills the shared category list asynchronously, and more than one entry
        // means the tree has arrived.
        ReportManager.getInstance().loadCategory(app, null, 2886);
        assertTrue(AppRun.idleUntil(() -> ReportManager.getInstance().category.size() > 1, 10000));
        // The tree is written and read back from position 0 with the model's class loader, so
        // groups and items are rebuilt from the parcel alone.
        Parcel parcel = Parcel.obtain();
        parcel.writeList(ReportManager.getInstance().category);
        parcel.setDataPosition(0);
        List<BaseIssueCategory> tree = new ArrayList<>();
        parcel.readList(tree, BaseIssueCategory.class.getClassLoader());
        List<BaseIssueCategory> items = HelperIssueCategory.getCategoryItems(tree);
        // The flattened item count must match the original tree, and the first item must keep its
        // location requirement.
        assertEquals(HelperIssueCategory.getCategoryItems(ReportManager.getInstance().category).size(), items.size());
        assertTrue(((IssueCategoryItem) items.get(0)).locationRequirement.isRequired());
    }

    @Test
    public void reportDetailWithNoReportCloses() {
        // Built with no intent, the detail screen finishes itself at once.
        ActivityReportDetail detail = Robolectric.buildActivity(ActivityReportDetail.class).setup().get();
        assertTrue(detail.isFinishing());
    }

    /** The guest token the start asks for is in. */
    private static void guestToken() {
        // The callback fires once a token header is available, and the array lets the lambda flag
        // it.
        boolean[] in = {false};
        ApiManager.getInstance().getTokenHeader(header -> in[0] = true);
        assertTrue(AppRun.idleUntil(() -> in[0], 10000));
    }

    /**
     * Fetches an account's issues with the given solved, reported and category filters and returns
     * the list from the answer's data.
     */
    private static List<Issue> accountIssues(int account, boolean solved, boolean reported, List<String> categories) {
        Response<Issue.IssueList>[] found = new Response[1];
        ReportApiManager.getInstance().getAccountReports(account, solved, reported, categories, 1, into(found));
        AppRun.idleUntil(() -> found[0] != null, 10000);
        return found[0].body().data.accountIssues.issues;
    }

    /**
     * A sorted set compares results regardless of order and collapses repeated descriptions.
     */
    private static TreeSet<String> descriptions(List<Issue> issues) {
        TreeSet<String> out = new TreeSet<>();
        for (Issue issue : issues) {
            out.add(issue.getDescription());
        }
        return out;
    }
}
