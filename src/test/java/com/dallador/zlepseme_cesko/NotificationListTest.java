/*
 * Checks that the bell opens the notification list and that a notification opens its post in the
 * list's detail dialog, and provides the helpers the other notification tests import. signIn
 * registers a device user with a fixed city on the CityInbox server. open takes the next activity
 * a screen started, skipping permission screens. row scrolls the ListView and returns the laid-out
 * child; rowTexts and shown return empty lists when nothing is there yet, so callers can keep
 * polling with idleUntil.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.MRUser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import server.CityInbox;

/** The notification list from the bell: a notification opens its post. Its helpers serve the other notification tests. */
@RunWith(AppRun.class)
public class NotificationListTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once per class before any test, so the server is up when signIn registers.
        CityInbox.start();
    }

    @Test
    public void bellOpensInboxAndNotificationOpensItsPost() {
        MRUser user = signIn();
        CityInbox.send(user.getId(), "Uzavírka", "Turnovská ulice je uzavřena", "timelineId", 1001);
        ActivityTimelineDetail timeline = timeline();

        timeline.findViewById(R.id.toolbarItem4).performClick();
        ActivityNotification inbox = open(timeline, ActivityNotification.class);
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 0).contains("Turnovská ulice je uzavřena"), 10000));
        // the bar's texts stand on the theme colour, which lies under the whole bar
        assertEquals(inbox.findViewById(R.id.navigation_bar).getHeight(), inbox.findViewById(R.id.background_view).getHeight());

        row(inbox, 0).performClick();
        // The post detail dialog is a field of the list screen; shown returns nothing until it is
        // showing, so the poll retries.
        assertTrue(AppRun.idleUntil(() -> shown(inbox.postDetailDialog).contains("Uzavírka Turnovské ulice"), 10000));
    }

    /** A user registered by the app (device registration with the city), signed in with the server's token, past the splash. */
    static MRUser signIn() {
        // The city is set before registerUser so registration happens with it. done receives
        // either the response or the failure, so the wait ends on both; which one arrived is not
        // checked.
        SplashActivity.isAppStart = false;
        List<Object> done = new ArrayList<>();
        ManagerUser.getInstance().setCity(new City("Mnichovo Hradiště", 2886));
        ManagerUser.getInstance().registerUser(new Callback<List<JSONObject>>() {
            @Override
            public void onResponse(Call<List<JSONObject>> call, Response<List<JSONObject>> response) {
                done.add(response);
            }

            @Override
            public void onFailure(Call<List<JSONObject>> call, Throwable t) {
                done.add(t);
            }
        });
        assertTrue(AppRun.idleUntil(() -> !done.isEmpty(), 10000));
        return ManagerUser.getInstance().user;
    }

    static ActivityTimelineDetail timeline() {
        // Built without an intent and run through setup, so it is the timeline as opened with no
        // extras.
        return Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
    }

    /** The screen the activity started, created and shown. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        // a permission dialog that the app's queue opens meanwhile is passed over
        assertTrue(AppRun.idleUntil(() -> {
            // Drains started intents, skipping TedPermissionActivity, until another appears. Each
            // intent is expected to name a component. The assertion after the wait fails if the
            // first other screen is not of the requested class.
            for (Intent started; next[0] == null && (started = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (!started.getComponent().getClassName().equals(com.gun0912.tedpermission.TedPermissionActivity.class.getName())) {
                    next[0] = started;
                }
            }
            return next[0] != null;
        }, 10000));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** The row of the list, scrolled into view as a user would. */
    static View row(ActivityNotification inbox, int position) {
        ListView list = inbox.findViewById(R.id.swipe_target);
        // setSelection scrolls the row into view, and the looper idles so the list lays it out.
        // The child index is relative to the first visible row: position 2 with first visible 1
        // gives child 1. The result is null if that row is not laid out.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> rowTexts(ActivityNotification inbox, int position) {
        View row = row(inbox, position);
        // Returns an empty list when the row does not exist yet, so a contains check simply fails
        // and idleUntil polls again.
        return row != null ? texts(row) : new ArrayList<>();
    }

    static List<String> shown(Dialog dialog) {
        // Texts come from the dialog's decor view only while it is showing; a null or hidden
        // dialog gives an empty list.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }


}
