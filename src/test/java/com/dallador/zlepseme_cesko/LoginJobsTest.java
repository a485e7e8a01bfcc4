package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.login.dialog.LoginFinalizeActivity;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.view.EditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Login jobs: a new user signs in by phone or e-mail with the code from the stand-in's log. */
@RunWith(AppRun.class)
public class LoginJobsTest {

    /** What the stand-in server prints (its log), kept to read the login codes it "sends". */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                synchronized (LOG) {
                    LOG.writeBytes((line + "\n").getBytes());
                }
                super.println(line);
            }
        });
    }

    /** The last login code the stand-in wrote to its log for the phone number or e-mail. */
    static String loginCode(String ident) {
        String code = null;
        synchronized (LOG) {
            Matcher m = Pattern.compile("login code for " + Pattern.quote(ident) + ": (\\d{4})").matcher(LOG.toString());
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** The timeline a new user reaches from the launcher, after confirming country and language. */
    static ActivityTimelineDetail startTimeline() {
        SplashActivity.isAppStart = true;
        ActivityTimelineDetail first = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
        first.findViewById(R.id.btn_select).performClick();
        return Robolectric.buildActivity(ActivityTimelineDetail.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /** Builds the screen of the type that the app started next (other screens, as permission requests, pass). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        assertTrue("no " + type.getSimpleName() + " started", AppRun.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }, 10000));
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Hands the finished child's result to the parent, as the system does. */
    static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The menu tab, its "Account settings" row and the login gate it passes a guest to. */
    static LoginDialogActivity openLoginFromMenu(ActivityTimelineDetail timeline) {
        timeline.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(timeline, ActivityHamburgerMenu.class);
        ListView list = menu.findViewById(R.id.list);
        list.performItemClick(null, 1, 1);
        return next(menu, LoginDialogActivity.class);
    }

    /** Types the number on the login screen's keypad, sends it, and types the code from the log. */
    static void loginByPhone(LoginDialogActivity login, String number, String fullNumber) {
        login.findViewById(R.id.phone_btn).performClick();
        PhoneValidationActivity entry = next(login, PhoneValidationActivity.class);
        for (char digit : number.toCharArray()) {
            entry.findViewById(entry.getResources().getIdentifier("phone_key_" + digit, "id", entry.getPackageName())).performClick();
        }
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        PhoneValidationActivity code = next(entry, PhoneValidationActivity.class);
        ((TextView) code.findViewById(R.id.phone_et)).setText(loginCode(fullNumber));
        code.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(code::isFinishing, 10000));
        returnResult(entry, code);
        returnResult(login, entry);
    }

    /** Searches the municipality in the picker and taps its row. */
    static void pickFromList(Activity picker, String search, String name) {
        ((TextView) picker.findViewById(R.id.search_view)).setText(search);
        ListView list = picker.findViewById(R.id.list_view);
        assertTrue(AppRun.idleUntil(() -> texts(picker).contains(name), 10000));
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void guestSignsInByPhoneAndIsAskedForTheirMunicipality() {
        ActivityTimelineDetail timeline = startTimeline();
        LoginDialogActivity login = openLoginFromMenu(timeline);
        loginByPhone(login, "777123456", "+420777123456");

        ActivityCitySelect cities = next(login, ActivityCitySelect.class);
        pickFromList(cities, "Kol", "Kolín");
        returnResult(login, cities);
        LoginFinalizeActivity finalize = next(login, LoginFinalizeActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(finalize).toString().contains("Kolín"), 10000));
        ((EditTextView) finalize.findViewById(R.id.firstName)).getEditText().setText("Jana");
        ((EditTextView) finalize.findViewById(R.id.lastName)).getEditText().setText("Nováková");
        finalize.findViewById(R.id.rFemale).performClick();
        ((GdprSwitchView) finalize.findViewById(R.id.gdpr_layout)).getLabelSwitch().setChecked(true);
        ViewGroup cityConsents = finalize.findViewById(R.id.cities_gdpr_ll);
        ((GdprSwitchView) cityConsents.getChildAt(0)).getLabelSwitch().setChecked(true);
        finalize.findViewById(R.id.navigation_right_text_item).performClick();

        ActivitySettingsCity subscription = next(login, ActivitySettingsCity.class);
        assertTrue(AppRun.idleUntil(() -> texts(subscription).contains("Kolín"), 10000));
        System.out.println("SUBSCRIPTION " + texts(subscription));
        subscription.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(subscription::isFinishing, 10000));
        ActivityTimelineDetail home = next(login, ActivityTimelineDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(home).contains("Kolín"), 10000));
        System.out.println("HOME " + texts(home));
    }
}
