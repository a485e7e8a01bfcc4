/*
 * Signs a user up, edits the profile on the account settings screen, and confirms the changed
 * phone number through two phone validation screens. It then reopens settings to see the saved
 * values. openAccountSettings is called before and after the edit, so both visits take the same
 * path through the hamburger menu.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static com.dallador.zlepseme_cesko.LoginJobsTest.returnResult;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.view.EditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Account settings: the profile from sign-up is shown, edited with a new, verified phone number, and kept by the server. */
@RunWith(AppRun.class)
public class AccountJobsTest {

    /**
     * Works from any ActivityCity: it taps the fifth toolbar item and the menu row at position 1.
     * It then waits up to 10 seconds for a name from sign-up, which shows that the profile has
     * loaded.
     */
    static ActivityAccSettings openAccountSettings(ActivityCity from) {
        from.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(from, ActivityHamburgerMenu.class);
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 1, 1);
        ActivityAccSettings account = next(menu, ActivityAccSettings.class);
        assertTrue(AppRun.idleUntil(() -> texts(account).contains("Jana"), 10000));
        return account;
    }

    @Test
    public void userEditsProfileAndVerifiesNewPhone() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777300001", "Táb", "Tábor");
        ActivityAccSettings account = openAccountSettings(home);
        // The form must show the female option from the loaded profile before it is edited.
        assertTrue(((RadioButton) account.findViewById(R.id.rFemale)).isChecked());

        ((EditTextView) account.findViewById(R.id.lastName)).getEditText().setText("Nováková");
        ((EditTextView) account.findViewById(R.id.email)).getEditText().setText("jana.novakova@example.cz");
        account.findViewById(R.id.rOther).performClick();
        ((TextView) account.findViewById(R.id.phone).findViewById(R.id.phone_et)).setText("777300002");
        // Saving with a changed phone number opens phone validation instead of saving at once.
        account.findViewById(R.id.navigation_right_text_item).performClick();
        PhoneValidationActivity entry = next(account, PhoneValidationActivity.class);
        entry.findViewById(R.id.navigation_right_text_item).performClick();
        PhoneValidationActivity codeScreen = next(entry, PhoneValidationActivity.class);
        ((TextView) codeScreen.findViewById(R.id.phone_et)).setText(LoginJobsTest.loginCode("+420777300002"));
        codeScreen.findViewById(R.id.navigation_right_text_item).performClick();
        // The code screen finishes once the code is accepted; only then are results passed back.
        assertTrue(AppRun.idleUntil(codeScreen::isFinishing, 10000));
        // Results go back in reverse order of the screens, from the code screen to entry and then
        // from entry to settings, which then saves.
        returnResult(entry, codeScreen);
        returnResult(account, entry);
        assertTrue(AppRun.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 10000));

        ActivityAccSettings reopened = openAccountSettings(home);
        // A fresh screen loads the profile again, so these values show what was saved, not what
        // was typed into the old form.
        assertTrue(texts(reopened).containsAll(java.util.Arrays.asList("Nováková", "jana.novakova@example.cz", "777300002")));
        assertTrue(((RadioButton) reopened.findViewById(R.id.rOther)).isChecked());
    }
}
