/*
 * Walks an older sign-in flow end to end under Robolectric. The user logs out from the menu,
 * declines to skip login, types a phone number key by key and enters the login code read from
 * captured console output. The user then picks a city and accepts consent, ending on the timeline
 * with the phone stored. Robolectric does not open started screens by itself, so next and
 * nextIntent build each screen from its parent's started intent. returnResult feeds a finished
 * child's result back to its parent. The static block replaces System.out so that loginCode can
 * search every printed line.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.gdpr.ActivityNewCityGDPR;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The welcome screen of an older version, reached by a logout, and its sign-in. */
@RunWith(AppRun.class)
public class OlderScreensTest {

    /** What the stand-in server prints (its log), kept to read the login codes it "sends". */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // Installed once when the class loads. Each println(String) is copied into LOG and then
        // printed as before, so output still appears while loginCode can scan it. Other print
        // methods are not copied.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // Takes the same lock as loginCode, so a line is never read while it is half
                // written.
                synchronized (LOG) {
                    LOG.writeBytes((line + "\n").getBytes());
                }
                super.println(line);
            }
        });
    }

    @Test
    public void loggedOutUserSignsInAgainOnWelcomeAndReachesTimeline() {
        ActivityTimelineDetail timeline = launcherTimeline();
        timeline.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(timeline, ActivityHamburgerMenu.class);
        ListView rows = menu.findViewById(R.id.list);
        // The logout row is found by its text rather than its position, and every matching row is
        // clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            if (menu.getString(R.string.menu_item_logout).equals(rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
            }
        }
        // The dialog fragment appears only after pending work runs, so the test idles up to 2
        // seconds before looking it up by its tag.
        AppRun.idleUntil(() -> menu.getSupportFragmentManager().findFragmentByTag("logoutDialog") != null, 2000);
        DialogFragment logout = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("logoutDialog");
        ((AlertDialog) logout.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The controller is kept, unlike with next, because the welcome screen has to be paused
        // and resumed by hand around its child screens.
        ActivityController<ActivityWelcome> controller = Robolectric.buildActivity(ActivityWelcome.class, nextIntent(menu, ActivityWelcome.class)).setup();
        ActivityWelcome welcome = controller.get();
        welcome.findViewById(R.id.buttonSkipCity).performClick();
        // Skipping the city asks for confirmation. The negative button declines, which leaves the
        // user on the welcome screen.
        AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.skip_login_alert_title), shadowOf(skip).getMessage().toString());
        skip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        welcome.findViewById(R.id.buttonLogin).performClick();
        // The pause makes the later resume act as a return from the phone screens.
        controller.pause();
        PhoneValidationActivity entry = next(welcome, PhoneValidationActivity.class);
        for (char digit : "777123456".toCharArray()) {
            // Each digit maps to a keypad button whose id name is phone_key_ plus the digit,
            // looked up at run time. For example, 7 finds phone_key_7.
            entry.findViewById(entry.getResources().getIdentifier("phone_key_" + digit, "id", entry.getPackageName())).performClick();
        }
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        // The code entry is a second PhoneValidationActivity, started by the number entry screen.
        PhoneValidationActivity code = next(entry, PhoneValidationActivity.class);
        ((TextView) code.findViewById(R.id.phone_et)).setText(loginCode("+420777123456"));
        code.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(code::isFinishing, 10000));
        // Results go back innermost first: the code screen's to the number screen, then the number
        // screen's to welcome, each under the given request code.
        returnResult(entry, code, PhoneValidationActivity.PHONE_VALIDATION_RESULT_CODE);
        returnResult(welcome, entry, PhoneValidationActivity.PHONE_VALIDATION_RESULT_PHONE);
        // Resuming after the results lets the welcome screen act on the validated phone and start
        // the city picker.
        controller.resume();

        ActivityCitySelect cities = next(welcome, ActivityCitySelect.class);
        ((TextView) cities.findViewById(R.id.search_view)).setText("Kol");
        ListView cityRows = cities.findViewById(R.id.list_view);
        assertTrue(AppRun.idleUntil(() -> texts(cities).contains("Kolín"), 10000));
        for (int i = 0; i < cityRows.getCount(); i++) {
            if ("Kolín".equals(String.valueOf(cityRows.getItemAtPosition(i)))) {
                cityRows.performItemClick(null, i, i);
            }
        }
        // The picker's result goes back under request code 100. The pause and resume that follow
        // let welcome react and start the consent screen.
        returnResult(welcome, cities, 100);
        controller.pause().resume();
        ActivityNewCityGDPR consent = next(welcome, ActivityNewCityGDPR.class);
        consent.findViewById(R.id.navigation_right_text_item).performClick();
        returnResult(welcome, consent, ActivityNewCityGDPR.ACTIVTIY_GDPR_REQUEST);

        ActivityTimelineDetail again = next(welcome, ActivityTimelineDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(again).contains("Koncert na Karlově náměstí"), 15000));
        assertEquals("+420777123456", com.dallador.zlepseme_cesko.manager.ManagerUser.getInstance().user.getPhoneNumber());
    }

    /** The launcher's timeline of a new user who confirmed country and language. */
    static ActivityTimelineDetail launcherTimeline() {
        // Set before building, so the first ActivityTimelineDetail behaves as an app start. The
        // one started after btn_select is the timeline that must show its post within 15 seconds.
        SplashActivity.isAppStart = true;
        ActivityTimelineDetail first = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
        first.findViewById(R.id.btn_select).performClick();
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(first).getNextStartedActivity()).setup().get();
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Uzavírka Turnovské ulice"), 15000));
        return timeline;
    }

    /** The last login code the stand-in wrote to its log for the phone number. */
    static String loginCode(String ident) {
        // Scans the whole log and keeps the last match, so after several requests for one number
        // the newest four-digit code wins. Returns null when no code was printed. Pattern.quote
        // makes the plus sign match literally.
        String code = null;
        synchronized (LOG) {
            Matcher m = Pattern.compile("login code for " + Pattern.quote(ident) + ": (\\d{4})").matcher(LOG.toString());
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    /** The intent of the screen of that type the app started next (others, as permission requests, pass). */
    static Intent nextIntent(Activity from, Class<?> type) {
        // A one-element array lets the lambda keep its result. Each pass drains started intents
        // until one names the wanted class. Intents passed over, such as permission requests, are
        // gone for good, so a later call cannot see them.
        Intent[] found = new Intent[1];
        assertTrue("no " + type.getSimpleName() + " started", AppRun.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** Hands the finished child's result to the parent under the request code it was started with. */
    static void returnResult(Activity parent, Activity child, int requestCode) {
        // Waiting until the child finishes makes its result code and intent final before
        // callOnActivityResult hands them over.
        assertTrue(AppRun.idleUntil(child::isFinishing, 10000));
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

}
