/*
 * Runs the issue screens as a user would, under Robolectric. signIn logs in through the real API
 * managers and follows city accounts. tabOfTimeline builds the launcher timeline and clicks a tab.
 * next and start take started intents off the application shadow and build the activities those
 * intents name. tap finds a shown TextView by its trimmed text, clicks its nearest clickable
 * ancestor, then idles 300 ms. Results between screens are handed back by hand with receiveResult.
 * into turns a retrofit callback into a one-slot array that tests poll with AppRun.idleUntil.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.detail.ImageDetailActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.report.ActivityImageBrowser;
import com.dallador.zlepseme_cesko.report.ActivityReport;
import com.dallador.zlepseme_cesko.report.ActivityReportMap;
import com.dallador.zlepseme_cesko.report.ActivityReportTakePhoto;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.reports_map.MyReportsFragment;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The issue management jobs, each from where the app starts it, against the server stand-in. */
@RunWith(AppRun.class)
public class IssueJobsTest {

    /**
     * The Robolectric application, used by next and signIn and imported by IssueMapTest. Its
     * shadow holds the queue of started activity intents.
     */
    static final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportTabListsFollowedAccountsAndTapOpensTheirIssues() {
        // This user follows two accounts, 2886 and 5002. The report tab therefore shows a list of
        // accounts to pick from, and Tábor is tapped in it.
        signIn("+420601000111", 2886, 5002);
        Activity select = start(tabOfTimeline(R.id.toolbarItem3), ActivityCitySelectReport.class);
        assertTrue(AppRun.idleUntil(() -> texts(select).contains("Tábor"), 5000));

        tap(select, "Tábor");
        Intent reports = next(ActivityReportsTab.class);
        // The account id travels in the CITY_ACCOUNT_ID extra. The default of -1 makes a missing
        // extra fail the check.
        assertEquals(5002, reports.getIntExtra(ActivityReportsTab.CITY_ACCOUNT_ID, -1));
        Activity tab = start(reports, ActivityReportsTab.class);
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.contains("Komunikace")), 8000));
    }

    @Test
    public void accountIssuesListThenStateFilterShowsSolved() {
        signIn("+420601000112", 2886);
        // one followed account: the report tab opens its issues at once, the unsolved ones first
        start(tabOfTimeline(R.id.toolbarItem3), ActivityCitySelectReport.class);
        // A null intent makes start take the next started ActivityReportsTab intent from the
        // queue.
        Activity tab = start(null, ActivityReportsTab.class);
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("- Osvětlení")), 8000));

        // The filter button's label carries the number of active state filters, 1 here. In the
        // dialog, solved and reported are each tapped once before it is closed.
        tap(tab, LocaleHelper.getString(R.string.reports_filter_state) + " (1)");
        Dialog filter = ShadowDialog.getLatestDialog();
        tap(filter.getWindow().getDecorView(), LocaleHelper.getString(R.string.reports_maps_filter_status_solved));
        tap(filter.getWindow().getDecorView(), LocaleHelper.getString(R.string.reports_maps_filter_status_reported));
        tap(filter.getWindow().getDecorView(), LocaleHelper.getString(R.string.dialog_close));
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("- Komunikace")), 8000));
        assertTrue(texts(tab).stream().noneMatch(t -> t.endsWith("- Osvětlení")));
    }

    @Test
    public void issueDetailShowsCommentsAndSendsOne() {
        signIn("+420601000113", 2886);
        start(tabOfTimeline(R.id.toolbarItem3), ActivityCitySelectReport.class);
        Activity tab = start(null, ActivityReportsTab.class);
        assertTrue(AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("- Osvětlení")), 8000));
        // Taps the first row ending in the lamp's category. The row's text is read back from the
        // screen, so its issue-number prefix need not be known.
        tap(tab, texts(tab).stream().filter(t -> t.endsWith("- Osvětlení")).findFirst().get());
        Activity detail = start(null, ActivityReportDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(detail).contains("Nesvítí lampa u školy."), 5000));
        // a tap on its photo shows it whole
        tap(detail.findViewById(R.id.ivImage));
        // next only asserts that the image viewer was started; the viewer is never built.
        next(ImageDetailActivity.class);
        // and on a comment's photo, the photos to browse
        tap(firstClickable(detail.findViewById(R.id.photo_report_collection_image)));
        next(ActivityImageBrowser.class);

        tap(detail, LocaleHelper.getString(R.string.post_button_comment));
        ((EditText) detail.findViewById(R.id.description_edit_text)).setText("Stále nesvítí.");
        tap(detail, LocaleHelper.getString(R.string.report_commnet_send_commnet));
        assertTrue(AppRun.idleUntil(() -> texts(detail).contains("Stále nesvítí."), 8000));
    }

    @Test
    public void issueWithPhotoPlaceAndAnonymityIsSent() {
        signIn("+420601000115", 2886);
        start(tabOfTimeline(R.id.toolbarItem3), ActivityCitySelectReport.class);
        // The tab is built through a controller rather than start. This lets it be paused while
        // the form runs and resumed later, after it has received the form's result.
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
        // with a blank description nothing is sent and the form says why
        ((EditText) report.findViewById(R.id.description_edit_text)).setText("  ");
        // A description of only spaces counts as empty: the send tap shows the empty-description
        // message and the form stays open.
        tap(report, LocaleHelper.getString(R.string.photo_btn_send));
        assertTrue(texts(report).contains(LocaleHelper.getString(R.string.report_description_empty)));
        assertFalse(report.isFinishing());
        ((EditText) report.findViewById(R.id.description_edit_text)).setText("Rozbitá lavička v parku.");

        // the photo: the camera screen, its gallery button, a sample picture
        RecyclerView rows = report.findViewById(R.id.recyclerView);
        // The form's rows live in a RecyclerView: position 2 is the photo row, 3 the map row, and
        // the switch is in the last row. Each row is scrolled to and given 300 ms to lay out
        // before its view holder or views are used.
        rows.scrollToPosition(2);
        AppRun.idleUntil(() -> false, 300);
        tap(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photo_iv));
        // Item 0 of the photo source dialog leads to the camera screen. Item 1 of the camera's own
        // dialog leads to the sample pictures.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityReportTakePhoto camera = start(next(ActivityReportTakePhoto.class), ActivityReportTakePhoto.class);
        tap(camera.findViewById(R.id.buttonLeft));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent samplesAsked = next(ActivityReportDefaultImages.class);
        Activity samples = start(samplesAsked, ActivityReportDefaultImages.class);
        GridView grid = samples.findViewById(R.id.gridView);
        AppRun.idleUntil(() -> grid.getChildCount() > 0, 3000);
        grid.getChildAt(0).performClick();
        // Robolectric does not pass results between activities, so each result is handed back by
        // hand: first the sample screen's result to the camera, then the camera's result to the
        // form.
        shadowOf(camera).receiveResult(samplesAsked, shadowOf(samples).getResultCode(), shadowOf(samples).getResultIntent());
        camera.findViewById(R.id.navigation_right_text_item).performClick();
        // A fresh intent naming the camera class matches the one the form started, because
        // receiveResult finds the request code by intent equality.
        shadowOf(report).receiveResult(new Intent(report, ActivityReportTakePhoto.class), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // the place: a tap on the map
        rows.scrollToPosition(3);
        AppRun.idleUntil(() -> false, 300);
        tap(report.findViewById(R.id.click_on_map));
        Intent placeAsked = next(ActivityReportMap.class);
        ActivityReportMap place = start(placeAsked, ActivityReportMap.class);
        AppRun.idleUntil(() -> false, 700);
        View map = place.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The tap at 75% of the map's width and half its height sets the place. The map screen's
        // confirm button then returns it as its result.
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

        // The new issue's id comes back under NEW_ISSUE_ID. The issue is read back from the server
        // to check what was stored: one file, both coordinates, and no author signature, since
        // anonymity was switched on.
        int id = shadowOf(report).getResultIntent().getIntExtra(ActivityReport.NEW_ISSUE_ID, -1);
        Response<Issue.GetIssue>[] sent = new Response[1];
        ReportApiManager.getInstance().getReport(id, into(sent));
        AppRun.idleUntil(() -> sent[0] != null, 8000);
        Issue issue = sent[0].body().data.issue;
        assertEquals(1, issue.getListFile().size());
        assertTrue(issue.gpsLat != null && issue.gpsLng != null);
        assertNull(issue.authorSignature);

        // The tab receives the form's result under the form intent it started, then resumes. The
        // done dialog it shows is checked by the texts visible in its window.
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
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would call it.
        SwipeRefreshLayout.OnRefreshListener pulled = ReflectionHelpers.getField(mine.findViewById(R.id.swipeRefreshLayout), "mListener");
        pulled.onRefresh();
        // The new row is matched by its "#<id> - Zeleň" suffix. On failure, the message lists
        // every text shown.
        assertTrue(texts(tab).toString(), AppRun.idleUntil(() -> texts(tab).stream().anyMatch(t -> t.endsWith("#" + id + " - Zeleň")), 5000));
    }

    // ---------------------------------------------------------------------------------------------

    /** The launcher's timeline with its tab bar; a tap on the tab, the intent it starts. */
    static Intent tabOfTimeline(int tabId) {
        // isAppStart is static and outlives a single test in the JVM, so it is set before the
        // timeline is built.
        SplashActivity.isAppStart = false;
        Activity timeline = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().visible().get();
        // the accounts the timeline asked for at its start are in
        Response<?>[] accounts = {null};
        // Only the arrival of a response is awaited, for up to 10 s; its content is not checked.
        ActivityCitySelectReport.loadCityAccounts(timeline, into(accounts));
        AppRun.idleUntil(() -> accounts[0] != null, 10000);
        timeline.findViewById(tabId).performClick();
        // Always returns null. Callers pass this to start, which then takes the tab's intent from
        // the started-activity queue through next.
        return null;
    }

    /** The next started activity of that class (the permission queue's dialogs are passed over). */
    static Intent next(Class<?> klass) {
        // Drains the queue up to the first match. Every earlier intent, of any class, is consumed
        // and lost, and so is the match. If nothing matches, the queue ends empty and the test
        // fails.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(klass.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + klass.getSimpleName());
    }

    static <T extends Activity> T start(Intent intent, Class<T> klass) {
        // A null intent means the next started intent of that class, taken through next.
        return Robolectric.buildActivity(klass, intent != null ? intent : next(klass)).setup().visible().get();
    }

    /** A user's tap on a shown text: the first clickable view under the finger takes it. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        tap(view);
    }

    static void tap(View view) {
        // Climbs parents until it reaches a clickable view, as a touch on a plain text would be
        // handled by its clickable row or button.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The fixed 300 ms idle lets work posted by the click, such as dialogs or started
        // activities, settle before the next step.
        AppRun.idleUntil(() -> false, 300);
    }

    /**
     * Depth-first in pre-order: first the view itself, then each child in order. Returns null when
     * nothing below is clickable.
     */
    private static View firstClickable(View view) {
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstClickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // Hidden views and their whole subtrees are skipped, so text in a dismissed dialog or an
        // off-screen part cannot be tapped.
        if (!view.isShown()) {
            return null;
        }
        // Matches the whole trimmed text exactly. For example, " 155 " matches "155", but "155
        // Ambulance" does not. Buttons and EditTexts count, since they are TextViews.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    /**
     * Logs in as the login screens do (code from the stand-in's log, registration with its token)
     * and follows the cities.
     */
    static MRUser signIn(String phone, int... cityIds) {
        // ManagerUser is a singleton that lives across tests in the JVM, so its in-memory user is
        // cleared first.
        ManagerUser.getInstance().user = null; // a test before may have signed in
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while the code is requested, because the code is read
        // back from the printed line "login code for <phone>: dddd". The old stream is restored as
        // soon as the answer is in.
        System.setOut(new PrintStream(log, true));
        Response<?>[] sent = {null};
        ApiManager.getInstance().loginSendAuthCode(phone, into(sent));
        AppRun.idleUntil(() -> sent[0] != null, 10000);
        System.setOut(out);
        // Exactly four digits after the phone. When no match is found, the assert message prints
        // the whole captured log.
        Matcher code = Pattern.compile("login code for \\S+: (\\d{4})").matcher(log.toString());
        assertTrue(log.toString(), code.find());
        Response<JsonObject>[] verified = new Response[1];
        ApiManager.getInstance().loginVerifyAuthCode(phone, code.group(1), into(verified));
        AppRun.idleUntil(() -> verified[0] != null, 10000);
        // The verify answer's data.token is set as tempToken for the registration call. It is
        // cleared once registration returns, and the user's own JWT is then saved.
        ApiManager.getInstance().tempToken = verified[0].body().getAsJsonObject("data").get("token").getAsString();
        Response<MRUser>[] registered = new Response[1];
        ManagerUser.getInstance().registerUser(new MRUser(phone), into(registered));
        AppRun.idleUntil(() -> registered[0] != null, 10000);
        MRUser user = registered[0].body();
        ApiManager.getInstance().tempToken = null;
        ApiManager.getInstance().saveUserToken(user.jwtToken);
        ManagerUser.getInstance().storeUser(user, app);
        ManagerUser.getInstance().user = user;
        for (int cityId : cityIds) {
            Response<List<MRCitySettings>>[] added = new Response[1];
            // Each city is followed through a settings object built from {cityId: id}, and every
            // call must succeed.
            ManagerUser.getInstance().createCitySettings(user, new MRCitySettings(new JSONObject(java.util.Map.of("cityId", cityId))), into(added));
            AppRun.idleUntil(() -> added[0] != null, 10000);
            assertTrue(added[0].isSuccessful());
        }
        return user;
    }

    /**
     * The callback stores any HTTP response in box[0] for polling, error codes included. A
     * transport failure throws AssertionError from the callback instead.
     */
    static <T> Callback<T> into(Response<?>[] box) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                box[0] = response;
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                throw new AssertionError(t);
            }
        };
    }
}
