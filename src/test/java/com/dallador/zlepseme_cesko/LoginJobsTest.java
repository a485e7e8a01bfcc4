/*
 * Drives a new user's phone sign-up through the app's real screens under Robolectric, then checks
 * the user, the stored tokens and the request header. A static block copies every System.out line
 * into LOG, so loginCode can read the four-digit code the server prints instead of sending it.
 * start records each built screen in SCREENS so leaveAndReturn can stop them all. next and
 * returnResult do the system's part: they start the screen the app asked for and deliver a
 * finished child's result to its parent. signUp chains openLoginFromMenu, type, enterCode and
 * finishSignUp in that order, because each step waits for the screen the previous one started;
 * other tests reuse it.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.login.dialog.LoginFinalizeActivity;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.PhoneEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Login jobs: a new user signs in by phone or e-mail with the code from the stand-in's log. */
@RunWith(AppRun.class)
public class LoginJobsTest {

    /** What the stand-in server prints (its log), kept to read the login codes it "sends". */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // Wraps the current System.out instead of dropping it, so every line still reaches the
        // console while a copy goes to LOG. Only println(String) is overridden, so text written
        // through other print methods is not copied.
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                // Uses the same lock as loginCode, so a reader never sees a half-appended line.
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
            // Scans the whole log and keeps the last match, so after a resend the newest code
            // wins. Pattern.quote keeps the '+' of "+420..." literal. The result is null when
            // nothing was logged for ident.
            Matcher m = Pattern.compile("login code for " + Pattern.quote(ident) + ": (\\d{4})").matcher(LOG.toString());
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** The timeline a new user reaches from the launcher, after confirming country and language. */
    static ActivityTimelineDetail startTimeline() {
        // If the first timeline has no btn_select, it is already the destination and is returned
        // as is. Otherwise the click starts a second timeline, which is built from the intent the
        // first one started.
        SplashActivity.isAppStart = true;
        ActivityTimelineDetail first = start(ActivityTimelineDetail.class, null);
        if (first.findViewById(R.id.btn_select) == null) {
            return first;
        }
        first.findViewById(R.id.btn_select).performClick();
        return start(ActivityTimelineDetail.class, shadowOf(first).getNextStartedActivity());
    }

    /** Builds the screen of the type that the app started next (other screens, as permission requests, pass). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // A one-element array, because the lambda cannot assign a local. Each poll drains started
        // intents until one names type's class. Intents with no component, or for another class,
        // are consumed and dropped, which lets permission screens pass. idleUntil repeats the poll
        // up to its limit of 10000.
        Intent[] found = new Intent[1];
        assertTrue("no " + type.getSimpleName() + " started", AppRun.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }, 10000));
        return start(type, found[0]);
    }

    /** The screens built so far, to send the app to the background. */
    static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the screen through create, start and resume. Registering the controller is
        // what lets leaveAndReturn reach it later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /** The user leaves the app (every shown screen stops) and comes back to the given screen. */
    static void leaveAndReturn(Activity screen) {
        // Each screen moves down only from the state it is in: a resumed screen pauses first, then
        // any screen at least started stops. back stays null unless screen was built through
        // start, so that is a precondition of the last line.
        ActivityController<?> back = null;
        for (ActivityController<?> controller : SCREENS) {
            Lifecycle.State state = ((ComponentActivity) controller.get()).getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            back = controller.get() == screen ? controller : back;
        }
        // Only the given screen comes back, through restart and then resume. The others stay
        // stopped, as when returning to the app.
        back.restart().resume();
    }

    /** Hands the finished child's result to the parent, as the system does. */
    static void returnResult(Activity parent, Activity child) {
        // The child must already have finished. receiveResult uses the child's intent to find the
        // parent's request, then hands over the child's result code and data.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }


    /** The menu tab, its "Account settings" row and the login gate it passes a guest to. */
    static LoginDialogActivity openLoginFromMenu(ActivityTimelineDetail timeline) {
        timeline.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(timeline, ActivityHamburgerMenu.class);
        ListView list = menu.findViewById(R.id.list);
        // Row position 1 is passed as both position and id. The view argument is null, so the
        // click is matched by position alone.
        list.performItemClick(null, 1, 1);
        return next(menu, LoginDialogActivity.class);
    }

    /**
     * Taps the on-screen keypad, finding each key's view id by name. '<' maps to the delete key,
     * so typing "777123456999" and then "<<<" leaves "777123456". A character with no matching id
     * makes getIdentifier return 0, and the click then fails on a null view.
     */
    static void type(Activity screen, String digits) {
        for (char key : digits.toCharArray()) {
            String id = key == '<' ? "phone_key_del" : "phone_key_" + key;
            screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
        }
    }

    /** Enters the code the stand-in logged for the number or e-mail and hands the result back to the login dialog. */
    static void enterCode(LoginDialogActivity login, PhoneValidationActivity entry, String ident) {
        // The code is typed into a second PhoneValidationActivity that the entry screen starts.
        // The result then travels back in two hops, code screen to entry and entry to login, which
        // is why returnResult runs twice in this order.
        PhoneValidationActivity codeScreen = next(entry, PhoneValidationActivity.class);
        ((TextView) codeScreen.findViewById(R.id.phone_et)).setText(loginCode(ident));
        codeScreen.findViewById(R.id.navigation_right_text_item).performClick();
        // returnResult asserts that the child is finishing, so the wait for the server's answer
        // must come first.
        assertTrue(AppRun.idleUntil(codeScreen::isFinishing, 10000));
        returnResult(entry, codeScreen);
        returnResult(login, entry);
    }

    /** After the code: the municipality, the profile with gender and consents, the subscription; returns the new timeline. */
    static ActivityTimelineDetail finishSignUp(LoginDialogActivity login, String search, String municipality) {
        // Every later screen of the flow is started by the login dialog, so next always polls
        // login, never the previous screen.
        ActivityCitySelect cities = next(login, ActivityCitySelect.class);
        pickFromList(cities, search, municipality);
        returnResult(login, cities);
        LoginFinalizeActivity finalize = next(login, LoginFinalizeActivity.class);
        // The consent text names the municipality only once the choice made in the picker has
        // reached the profile screen.
        assertTrue(AppRun.idleUntil(() -> texts(finalize).toString().contains("obcí " + municipality), 10000));
        assertTrue(texts(finalize).toString().contains("Souhlasím se zpracováním osobních údajů obcí " + municipality + " pro"));
        ((EditTextView) finalize.findViewById(R.id.firstName)).getEditText().setText("Jana");
        finalize.findViewById(R.id.rFemale).performClick();
        ((GdprSwitchView) finalize.findViewById(R.id.gdpr_layout)).getLabelSwitch().setChecked(true);
        ((GdprSwitchView) ((ViewGroup) finalize.findViewById(R.id.cities_gdpr_ll)).getChildAt(0)).getLabelSwitch().setChecked(true);
        // Submits only after the name, the female option, the general consent and the first town
        // consent are set.
        finalize.findViewById(R.id.navigation_right_text_item).performClick();

        ActivitySettingsCity subscription = next(login, ActivitySettingsCity.class);
        // saving needs all it loads: the groups are shown last
        assertTrue(AppRun.idleUntil(() -> texts(subscription).containsAll(Arrays.asList(municipality, "All notifications")), 10000));
        subscription.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(subscription::isFinishing, 10000));
        // Saving the subscription finishes that screen, and login then starts the timeline, which
        // must show the chosen municipality.
        ActivityTimelineDetail home = next(login, ActivityTimelineDetail.class);
        assertTrue(AppRun.idleUntil(() -> texts(home).contains(municipality), 10000));
        return home;
    }

    /** A new user signs up by phone from the start; returns the timeline of their municipality. */
    static ActivityTimelineDetail signUp(String number, String search, String municipality) {
        LoginDialogActivity login = openLoginFromMenu(startTimeline());
        login.findViewById(R.id.phone_btn).performClick();
        PhoneValidationActivity entry = next(login, PhoneValidationActivity.class);
        type(entry, number);
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        // The number gets the "+420" prefix here, because loginCode matches the full number as the
        // server logs it.
        enterCode(login, entry, "+420" + number);
        return finishSignUp(login, search, municipality);
    }

    /** Searches the municipality in the picker and taps its row. */
    static void pickFromList(Activity picker, String search, String name) {
        ((TextView) picker.findViewById(R.id.search_view)).setText(search);
        // Waits until the name is shown, then taps every row whose item's String.valueOf equals
        // name. With duplicate names, each matching row is tapped.
        ListView list = picker.findViewById(R.id.list_view);
        assertTrue(AppRun.idleUntil(() -> texts(picker).contains(name), 10000));
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void guestSignsUpByPhoneAfterATooLongNumber() {
        LoginDialogActivity login = openLoginFromMenu(startTimeline());
        // a number of a valid length that the server refuses is reported as not valid
        AtomicReference<Object> got = new AtomicReference<>();
        // Calls the API directly, bypassing the screen's own length check. "+42077712" is 9
        // characters, inside the 5 to 15 allowed, so only the server's refusal produces the error.
        ApiManager.getInstance().loginSendAuthCode("+42077712", TimelineJobsTest.answer(got));
        assertTrue(AppRun.idleUntil(() -> got.get() != null, 10000));
        assertEquals("error_request_invalid_phone", ((Throwable) got.get()).getMessage());

        login.findViewById(R.id.phone_btn).performClick();
        PhoneValidationActivity entry = next(login, PhoneValidationActivity.class);
        // "+420" plus these 12 digits makes 16 characters, over the 15 that validatePhone allows,
        // so the screen rejects it with a toast before any request.
        type(entry, "777123456999");
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        assertEquals("Please enter a valid phone number or e-mail address.", ShadowToast.getTextOfLatestToast());

        // Three deletes leave "777123456", so the code is looked up for "+420777123456".
        type(entry, "<<<");
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        enterCode(login, entry, "+420777123456");
        ActivityTimelineDetail home = finishSignUp(login, "Kol", "Kolín");
        MRUser user = ManagerUser.getInstance().user;
        assertEquals("+420777123456", user.getPhoneNumber());
        // the gender the server keeps
        assertEquals("F", user.getGender());

        // the guest token gave way to the user's: later requests carry it
        SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(home);
        // After sign-up, user_token holds the user's token. It must differ from the stored
        // quest_token, and with tempJwtToken cleared, getTokenHeader builds the header from
        // user_token.
        String userToken = prefs.getString("user_token", null);
        assertNotNull(userToken);
        assertNotEquals(prefs.getString("quest_token", null), userToken);
        assertNull(ApiManager.getInstance().tempJwtToken);
        Map<String, String> header = new HashMap<>();
        ApiManager.getInstance().getTokenHeader(header::putAll);
        assertEquals("Bearer " + userToken, header.get("Authorization"));
    }

    /** A phone number, prefix included, has 5 to 15 characters. */
    @Test
    public void phoneNumberLengthIsChecked() {
        // Length includes the prefix: "+420" has 4 characters and fails, "+4201" has 5 and passes,
        // the 15-character number passes and the 16-character one fails. Null returns false rather
        // than throwing.
        assertFalse(PhoneEditTextView.PhonePrefix.validatePhone("+420"));
        assertTrue(PhoneEditTextView.PhonePrefix.validatePhone("+4201"));
        assertTrue(PhoneEditTextView.PhonePrefix.validatePhone("+42077712345678"));
        assertFalse(PhoneEditTextView.PhonePrefix.validatePhone("+420777123456789"));
        assertFalse(PhoneEditTextView.PhonePrefix.validatePhone(null));
    }
}
