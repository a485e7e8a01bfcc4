package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import server.CityInbox;

/** The notification list from the bell, what each notification opens, the unread badge. */
@RunWith(AppRun.class)
public class NotificationJobsTest {

    @BeforeClass
    public static void startServer() throws IOException {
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

        row(inbox, 0).performClick();
        assertTrue(AppRun.idleUntil(() -> shown(inbox.postDetailDialog).contains("Uzavírka Turnovské ulice"), 10000));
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

    @Test
    public void badgeCountsUnreadNotificationsReloadedEveryMinuteAndDropsWhenOneIsRead() {
        MRUser user = signIn();
        CityInbox.send(user.getId(), "Svoz odpadu", "Svoz se posouvá na úterý", "timelineId", 1002);
        ActivityTimelineDetail timeline = timeline();
        TextView badge = timeline.findViewById(R.id.toolbarItem4).findViewById(R.id.count);
        assertTrue(AppRun.idleUntil(() -> badge.isShown() && !badge.getText().toString().isEmpty(), 10000));
        int unread = Integer.parseInt(badge.getText().toString());

        // the city sends one more: the reload of the minute shows it
        CityInbox.send(user.getId(), "Zámecké slavnosti", "Program je venku", "timelineId", 1004);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(AppRun.idleUntil(() -> badge.getText().toString().equals(String.valueOf(unread + 1)), 10000));

        // reading one leaves one less on the badge of the list
        ActivityNotification inbox = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        TextView inboxBadge = inbox.findViewById(R.id.toolbarItem4).findViewById(R.id.count);
        assertTrue(AppRun.idleUntil(() -> rowTexts(inbox, 0).contains("Program je venku"), 10000));
        row(inbox, 0).performClick();
        assertTrue(AppRun.idleUntil(() -> inboxBadge.getText().toString().equals(String.valueOf(unread)), 10000));
    }

    /** A user registered by the app (device registration with the city), signed in with the server's token, past the splash. */
    static MRUser signIn() {
        SplashActivity.isAppStart = false;
        List<Object> done = new ArrayList<>();
        MRUser earlier = ManagerUser.getInstance().user;
        if (earlier != null) {
            // the session of an earlier test of this class, still in memory: its token goes back where the app keeps it
            ApiManager.getInstance().saveUserToken(earlier.jwtToken);
        }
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
        return Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
    }

    /** The screen the activity started, created and shown. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The row of the list, scrolled into view as a user would. */
    static View row(ActivityNotification inbox, int position) {
        ListView list = inbox.findViewById(R.id.swipe_target);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> rowTexts(ActivityNotification inbox, int position) {
        View row = row(inbox, position);
        return row != null ? texts(row) : new ArrayList<>();
    }

    static List<String> shown(Dialog dialog) {
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(view, texts);
        return texts;
    }
}
