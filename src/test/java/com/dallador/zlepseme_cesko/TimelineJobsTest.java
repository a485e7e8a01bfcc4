/*
 * Holds one unit check of TimelineResponse paging plus static helpers that the other timeline
 * tests import. timeline starts the app as a new guest. signedInTimeline signs in by calling the
 * API directly and then restarts the timeline. The view helpers find, scroll to and click rendered
 * texts. started is shared state: timeline appends its two controllers, and signedInTimeline
 * destroys them and replaces them with its own single screen, so the list carries over between
 * calls in one JVM. answer and an AtomicReference let asynchronous Retrofit calls be awaited with
 * AppRun.idleUntil.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The rules the timeline jobs rest on, and the steps the job tests share: the start as a new user,
 * signing in with the code the stand-in "sends", finding, scrolling to and clicking shown texts.
 */
@RunWith(AppRun.class)
public class TimelineJobsTest {

    @Test
    public void nextPageIsAskedOnlyAfterAFullPage() throws Exception {
        // A page of 10 posts counts as full, so a next page is expected. A page of 4 posts, or an
        // empty one, ends paging.
        assertTrue(response(10).hasNextPage());
        assertFalse(response(4).hasNextPage());
        assertFalse(response(0).hasNextPage());
    }

    private static TimelineResponse response(int posts) throws Exception {
        JSONArray data = new JSONArray();
        // Each post is given only an id and an empty files.data array, which is enough for
        // TimelineResponse to build it here.
        for (int i = 0; i < posts; i++) data.put(new JSONObject().put("id", i + 1).put("files", new JSONObject().put("data", new JSONArray())));
        return new TimelineResponse(new JSONObject().put("data", data));
    }

    /** The screens the start opened, closed as the login's new task closes them. */
    static final List<ActivityController<ActivityTimelineDetail>> started = new ArrayList<>();

    /**
     * The splash flag makes the first screen run as an app start. Both controllers are kept in
     * started so signedInTimeline can tear them down later. The wait ends only when the first
     * post's title is shown and the splash has been dismissed, within 15 s.
     */
    static ActivityTimelineDetail timeline() {
        SplashActivity.isAppStart = true;
        ActivityController<ActivityTimelineDetail> first = Robolectric.buildActivity(ActivityTimelineDetail.class).setup();
        // Clicking btn_select only records the next intent, because Robolectric does not start
        // activities itself. The second screen is therefore built from the recorded intent.
        first.get().findViewById(R.id.btn_select).performClick();
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        ActivityController<ActivityTimelineDetail> second = Robolectric.buildActivity(ActivityTimelineDetail.class, next).setup();
        started.add(first);
        started.add(second);
        ActivityTimelineDetail timeline = second.get();
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Uzavírka Turnovské ulice") && SplashActivity.isSplashDismissed, 15000));
        return timeline;
    }

    /**
     * A user signs in with the code the stand-in "sends" (its log), follows one city and starts the
     * timeline again, as the app's login does when it ends.
     */
    static ActivityTimelineDetail signedInTimeline(String phone) {
        timeline();
        // System.out is redirected because the login code is read from what gets printed. The
        // original stream is restored right after the wait, before the pattern is matched.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        AtomicReference<Object> got = new AtomicReference<>();
        ApiManager.getInstance().loginSendAuthCode(phone, answer(got));
        AppRun.idleUntil(() -> got.get() != null, 10000);
        System.setOut(out);
        // Expects a printed line such as "login code for <phone>: 1234" and takes exactly four
        // digits. The assertion fails if no such line was printed within 10 s.
        Matcher code = Pattern.compile("login code for \\S+: (\\d{4})").matcher(log.toString());
        assertTrue(code.find());
        ApiManager.getInstance().loginVerifyAuthCode(phone, code.group(1), answer(got));
        AppRun.idleUntil(() -> got.get() instanceof JsonObject, 10000);
        // The token from the verify answer's data object serves as tempToken only for the
        // registration call. It is cleared once the user's own JWT has been saved.
        ApiManager.getInstance().tempToken = ((JsonObject) got.get()).getAsJsonObject("data").get("token").getAsString();
        ManagerUser.getInstance().registerUser(ManagerUser.getInstance().userFromPhone(phone, false), answer(got));
        // If registration fails, got holds a status code or a Throwable instead of an MRUser, and
        // the cast below then throws.
        AppRun.idleUntil(() -> got.get() instanceof MRUser, 10000);
        MRUser user = (MRUser) got.get();
        ApiManager.getInstance().tempToken = null;
        ApiManager.getInstance().saveUserToken(user.jwtToken);
        ManagerUser.getInstance().user = user;
        // Following one city answers with the user's city list. That list is set on the user
        // before the default filters are derived from it.
        ManagerUser.getInstance().createCitySettings(user, new MRCitySettings(new City("Mnichovo Hradiště", 2886), true), answer(got));
        AppRun.idleUntil(() -> got.get() instanceof ArrayList, 10000);
        user.setCities((ArrayList<MRCitySettings>) got.get());
        LoginDialogActivity.setDefaultFilters(user, RuntimeEnvironment.getApplication());
        // Every screen opened by timeline() is paused, stopped and destroyed, and the static reset
        // is prepared, before a fresh timeline is built. started then holds only that new screen.
        for (ActivityController<ActivityTimelineDetail> screen : started) screen.pause().stop().destroy();
        ActivityTimelineDetail.prepareForResetActivity();
        started.clear();
        started.add(Robolectric.buildActivity(ActivityTimelineDetail.class).setup());
        ActivityTimelineDetail timeline = started.get(0).get();
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Uzavírka Turnovské ulice"), 15000));
        return timeline;
    }

    /**
     * got is cleared first so a wait never sees the previous call's value. A response stores its
     * body, or its HTTP status code as an Integer when the body is null; a failure stores the
     * Throwable. Waiters tell these apart by type, e.g. instanceof JsonObject.
     */
    static <T> Callback<T> answer(AtomicReference<Object> got) {
        got.set(null);
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                got.set(response.body() != null ? response.body() : response.code());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                got.set(t);
            }
        };
    }

    /** Counts the timeline requests the app starts. */
    static AtomicInteger timelineCalls() {
        AtomicInteger calls = new AtomicInteger();
        // The listener stays registered after this returns, so the counter only grows with every
        // later onStart.
        ManagerTimeline.getInstance().addListener(new ManagerBase.Listener() {
            @Override
            public void onStart(Call call) {
                calls.incrementAndGet();
            }
        });
        return calls;
    }

    /** The card of the list that shows the post title. */
    static View card(RecyclerView list, String title) {
        // scrollTo runs first because only attached rows are searched, and the tvNadpis text must
        // equal the title exactly. If no attached row matches, an AssertionError carrying the
        // title is thrown.
        assertTrue(scrollTo(list, title));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.tvNadpis);
            if (shown != null && title.equals(shown.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    /** The texts of the shown bottom sheet (post menu), after clicking one of them when given. */
    static List<String> menu(AppCompatActivity activity, String clicked) {
        // The 300 ms idle lets the bottom sheet appear. The first visible fragment with a view is
        // taken, and its texts are read before any click, so they describe the menu as it was
        // shown.
        AppRun.idleUntil(() -> false, 300);
        for (Fragment sheet : activity.getSupportFragmentManager().getFragments()) {
            if (sheet.getView() != null && sheet.isVisible()) {
                List<String> shown = texts(sheet.getView());
                if (clicked != null) assertTrue(click(sheet.getView(), clicked));
                return shown;
            }
        }
        throw new AssertionError("no menu shown");
    }

    static TimelineDetailAdapter adapter(RecyclerView list) {
        return (TimelineDetailAdapter) list.getAdapter();
    }

    /** The post detail shown, or null. */
    static PostDetailDialog postDetail() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out any listed dialog that has since been closed, so only an open
            // detail is returned.
            if (dialog instanceof PostDetailDialog && dialog.isShowing()) return (PostDetailDialog) dialog;
        }
        return null;
    }

    /** Scrolls the list row by row until the text shows. */
    static boolean scrollTo(RecyclerView list, String text) {
        // getItemCount is read on every pass, so posts appended by paging while scrolling are
        // reached too; this is how a page-2 post is found. Each position gets 60 ms to lay out
        // before the texts are checked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idleUntil(() -> false, 60);
            if (texts(list).contains(text)) return true;
        }
        return false;
    }

    /** The shown view with the text, or its nearest parent, that takes clicks. */
    static View clickable(View view, String text) {
        // A match needs the exact full text on a shown TextView. The walk up to the first ancestor
        // with a click listener returns that view. If none has a listener, the search falls
        // through and a TextView yields null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first matching view in layout order
            // wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void edits(View view, List<EditText> out) {
        // Only shown EditTexts are collected, appended to out in depth-first layout order.
        if (view instanceof EditText && view.isShown()) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static boolean click(View view, String text) {
        View target = clickable(view, text);
        // Returns false both when no clickable view matches and when performClick reports that no
        // listener handled the click.
        return target != null && target.performClick();
    }


}
