/*
 * Drives the city menu as a guest under Robolectric. The app's first start picks a country and
 * language, the header's city search chooses a town, and the grid tab's items are tapped, each
 * checked by the screen it starts. Nothing launches on its own here: every helper pops the next
 * started intent from the shadow of the activity or of the application and builds that activity
 * itself, so each step must follow the one that started its screen. The city info and web page
 * tests import these statics, and answer and started share the asked list of pending permission
 * requests.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.city_info.questions.ActivityCityQuestionsList;
import com.dallador.zlepseme_cesko.detail.header.ActivityCitySelectedDropdown;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The city menu and grid job from the launcher's timeline against the server stand-in, and the
 * steps the other city menu jobs (*JobTest, each in a JVM of its own) share.
 */
@RunWith(AppRun.class)
public class CityMenuJobsTest {

    /**
     * Each tap is followed by next, which pops the intent that tap started, so every assertion
     * reads the screen of its own tap and not one left over from an earlier tap.
     */
    @Test
    public void gridRoutesItemsByTypeAndMenuListsItsRows() {
        ActivityTimelineDetail timeline = timeline();
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Dotazy"), 5000));

        tap(grid, "Dotazy");
        assertEquals(ActivityCityQuestionsList.class.getName(), next(grid).getComponent().getClassName());
        tap(grid, "Kontakty");
        // Kontakty starts the info screen with a scroll extra naming its institutions section
        // instead of opening a screen of its own.
        assertEquals("institutions", next(grid).getStringExtra("scroll"));
        tap(grid, "Calendar of events");
        assertTrue(next(grid).getComponent().getClassName().endsWith("MunicipalityCalendarActivity"));
        // issue management asks a guest to sign in
        tap(grid, "Hlášení závad");
        assertTrue(next(grid).getComponent().getClassName().endsWith("LoginDialogActivity"));

        // The menu is opened from the grid's bottom bar, not from the timeline's, so the grid must
        // still be the current screen here.
        Activity menu = tab(grid, R.id.toolbarItem5);
        assertTrue(texts(menu).containsAll(List.of("Account settings", "My cities", "Emergency numbers", "About the app")));
    }

    // ---------------------------------------------------------------------------------------------

    /** A new user's timeline after the country and language choice. */
    static ActivityTimelineDetail timeline() {
        // With isAppStart set, the first timeline shows the country and language choice, and its
        // select button starts the timeline that is built from that intent.
        SplashActivity.isAppStart = true;
        ActivityTimelineDetail first = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
        first.findViewById(R.id.btn_select).performClick();
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, next(first)).setup().get();
        // The new user's feed has arrived once this post title is shown, waiting up to 15 s.
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Uzavírka Turnovské ulice"), 15000));
        return timeline;
    }

    /** Picks a city through the header's city list and its search, as a guest browses one. */
    static void browse(ActivityTimelineDetail timeline, String query) {
        // The header title starts the city dropdown, and that dropdown's search row starts the
        // search picker.
        timeline.findViewById(R.id.collapse_title_Rl).performClick();
        ActivityController<?> dropdown = Robolectric.buildActivity(ActivityCitySelectedDropdown.class, next(timeline)).setup();
        dropdown.get().findViewById(R.id.search_Ll).performClick();
        // finished, the host destroys it
        dropdown.pause().stop().destroy();
        // The picker's intent is kept because receiveResult below must be given the same intent
        // that started it.
        Intent pick = next(timeline);
        Activity picker = open(pick);
        ((EditText) picker.findViewById(R.id.search_view)).setText(query);
        ListView list = picker.findViewById(R.id.list_view);
        // The adapter is only set once results come, and the last row is the one clicked. Its text
        // is the name the timeline header must show afterwards.
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000));
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        // The picker's result code and intent are delivered to the timeline through its shadow, as
        // onActivityResult would receive them.
        shadowOf(timeline).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String city = list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString();
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains(city), 5000));
    }

    /** Signs a phone number in with the code the stand-in writes to its log. */
    static MRUser signIn(String phone) {
        // Standard output is captured only during the send call, because the login code is read
        // from that printed text. It is restored before parsing, so a timeout ends in a failed
        // find rather than in lost output.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        AtomicReference<Object> got = new AtomicReference<>();
        ApiManager.getInstance().loginSendAuthCode(phone, callback(got));
        AppRun.idleUntil(() -> got.get() != null, 10000);
        System.setOut(out);
        // Takes the four digits after the phone, e.g. the line "login code for 777500001: 1234"
        // gives 1234.
        Matcher code = Pattern.compile("login code for \\S+: (\\d{4})").matcher(log.toString());
        assertTrue(code.find());
        // got is cleared between calls so that each wait sees only the answer of the call that
        // follows.
        got.set(null);
        ApiManager.getInstance().loginVerifyAuthCode(phone, code.group(1), callback(got));
        AppRun.idleUntil(() -> got.get() != null, 10000);
        // The verify answer's data.token becomes a temporary token for the register call. It is
        // then replaced by the registered user's JWT.
        ApiManager.getInstance().tempToken = ((JsonObject) got.get()).getAsJsonObject("data").get("token").getAsString();
        got.set(null);
        ManagerUser.getInstance().registerUser(ManagerUser.getInstance().userFromPhone(phone, false), callback(got));
        AppRun.idleUntil(() -> got.get() != null, 10000);
        // A failed register leaves a Throwable in got, so this cast throws instead of returning a
        // user.
        MRUser user = (MRUser) got.get();
        ApiManager.getInstance().tempToken = null;
        ApiManager.getInstance().saveUserToken(user.jwtToken);
        ManagerUser.getInstance().user = user;
        return user;
    }

    /**
     * Maps a Retrofit answer into the shared reference: the body, the string done when the body is
     * null, or the Throwable on failure. A non-null value therefore always means the call has
     * ended.
     */
    private static <T> Callback<T> callback(AtomicReference<Object> got) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                got.set(response.body() != null ? response.body() : "done");
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                got.set(t);
            }
        };
    }

    /** Taps a tab of the bottom bar and opens the screen it starts. */
    static Activity tab(Activity from, int id) {
        // The click starts the tab's screen, which is popped from the queue and built.
        from.findViewById(id).performClick();
        return open(next(from));
    }

    /** The next screen the activity or the app started, past permission requests. */
    static Intent next(Activity from) {
        // Fails the test with a message rather than returning null as started does.
        Intent intent = started(from);
        assertNotNull("no screen started", intent);
        return intent;
    }

    /**
     * Each pass takes one intent, from the activity's queue first and from the application's when
     * that queue is empty. TedPermission screens are stored in asked for answer, system permission
     * requests are dropped, and the first other intent is returned. Null once both queues are
     * empty.
     */
    static Intent started(Activity from) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null
                || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (String.valueOf(i.getComponent()).contains("tedpermission")) {
                asked.add(i);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** The permission requests of the app's queue that the host has shown, not yet answered. */
    private static final List<Intent> asked = new ArrayList<>();

    /** The user answers the permission request of the app's queue that asks for these permissions. */
    static void answer(boolean grant, String... permissions) {
        // Moves the TedPermission intents at the head of the application's queue into asked. It
        // stops at the first other intent, which stays queued for next.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && String.valueOf(i.getComponent()).contains("tedpermission"); ) {
            asked.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // A request is matched by its first permission only. The first match in asked is taken and
        // removed, so a duplicate request needs another answer.
        Intent ask = asked.stream().filter(i -> i.getStringArrayListExtra("tedpermission.permissions").contains(permissions[0])).findFirst().orElse(null);
        assertNotNull("not asked for " + permissions[0], ask);
        asked.remove(ask);
        // The permission screen is built from the stored request and handed the results as the
        // system would deliver them.
        Activity dialog = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also marks the permissions granted on the application, so the app's own
            // permission checks see them afterwards.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        dialog.onRequestPermissionsResult(10, permissions, results);
        // The condition never holds, so the full 600 ms pass and the app can react to the answer.
        AppRun.idleUntil(() -> false, 600);
    }

    /**
     * Builds and sets up the class named by the intent's component. A name that is not a known
     * class fails the test.
     */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the shown text: its clickable view, or its row in a list. */
    static void tap(Activity activity, String text) {
        // Climbs from the text view to the nearest ancestor with a click listener. Inside an
        // AdapterView the row's item click is performed instead, and a direct child of a
        // RecyclerView is clicked even without a listener.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof RecyclerView)) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search for a shown TextView whose trimmed text equals the given text. Hidden
     * subtrees are skipped whole, and the first match in child order wins.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Unlike the text search, this one also descends into hidden views. It returns the first view
     * of the type in depth-first order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

}
