/*
 * Checks login by e-mail. The login dialog is opened from the menu and e-mail is chosen. A
 * mistyped address is refused, and a valid one leads to a code screen where a wrong code is
 * refused and the screen stays open. The right code finishes it; each result is then handed back
 * by hand up the chain, and sign-up ends with the user's e-mail set. signUpByEmail runs the same
 * path without the errors.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Login job by e-mail: a mistyped address and a wrong code are refused, the right one signs the new user up. */
@RunWith(AppRun.class)
public class EmailLoginTest {

    /** A new user signs up by e-mail from the start; returns the timeline of their municipality. */
    static ActivityTimelineDetail signUpByEmail(String email) {
        // The same path as the test, without the mistakes; enterCode and finishSignUp complete it
        // with a fixed municipality.
        LoginDialogActivity login = LoginJobsTest.openLoginFromMenu(LoginJobsTest.startTimeline());
        login.findViewById(R.id.email_btn).performClick();
        PhoneValidationActivity entry = LoginJobsTest.next(login, PhoneValidationActivity.class);
        ((TextView) entry.findViewById(R.id.emailEt)).setText(email);
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        LoginJobsTest.enterCode(login, entry, email);
        return LoginJobsTest.finishSignUp(login, "Táb", "Tábor");
    }

    @Test
    public void guestSignsUpByEmailAfterAWrongCode() {
        LoginDialogActivity login = LoginJobsTest.openLoginFromMenu(LoginJobsTest.startTimeline());
        login.findViewById(R.id.email_btn).performClick();
        PhoneValidationActivity entry = LoginJobsTest.next(login, PhoneValidationActivity.class);
        // a mistyped address is refused with a text that fits it
        ((TextView) entry.findViewById(R.id.emailEt)).setText("jana@example");
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        // The refusal uses the same toast as for a phone number.
        assertEquals("Please enter a valid phone number or e-mail address.", ShadowToast.getTextOfLatestToast());
        ((TextView) entry.findViewById(R.id.emailEt)).setText("jana@example.cz");
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        // A valid address starts a second PhoneValidationActivity, the one for the code.
        PhoneValidationActivity codeScreen = LoginJobsTest.next(entry, PhoneValidationActivity.class);
        // loginCode yields the code sent for this address.
        String code = LoginJobsTest.loginCode("jana@example.cz");
        ((TextView) codeScreen.findViewById(R.id.phone_et)).setText(code.equals("1111") ? "2222" : "1111");
        codeScreen.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(() -> "The code from the e-mail is not correct.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The code screen stays open after a wrong code.
        assertFalse(codeScreen.isFinishing());

        ((TextView) codeScreen.findViewById(R.id.phone_et)).setText(code);
        codeScreen.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(codeScreen::isFinishing, 10000));
        // Results are passed back by hand, innermost first: from the code screen to the entry
        // screen, then from the entry screen to the login dialog.
        LoginJobsTest.returnResult(entry, codeScreen);
        LoginJobsTest.returnResult(login, entry);
        LoginJobsTest.finishSignUp(login, "Táb", "Tábor");
        // The sign-up must store the address on the user.
        assertEquals("jana@example.cz", ManagerUser.getInstance().user.getEmail());
    }
}
