/*
 * Checks the phone reminder for a user signed up by email. After each of three leave-and-return
 * cycles no DialogPhone is shown, and after the fourth it appears. Confirming a typed number makes
 * the server log a login code and switches the dialog to its code step. Entering that code closes
 * the dialog and stores the number in ManagerUser without spaces or plus sign.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dallador.zlepseme_cesko.dialog.DialogPhone;
import com.dallador.zlepseme_cesko.manager.ManagerUser;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A user without a phone number is reminded on the fourth return to the app and adds one with an SMS code. */
@RunWith(AppRun.class)
public class PhoneReminderTest {

    /**
     * Finds the dialog among the activity's fragments. Returns null when it is not shown, which
     * the loop's assertNull relies on.
     */
    static DialogPhone reminder(ActivityTimelineDetail home) {
        return (DialogPhone) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogPhone).findFirst().orElse(null);
    }

    @Test
    public void userWithoutPhoneAddsOneFromTheReminder() {
        ActivityTimelineDetail home = EmailLoginTest.signUpByEmail("petr@example.cz");
        for (int i = 0; i < 3; i++) {
            LoginJobsTest.leaveAndReturn(home);
            // A fixed 200 ms idle gives a premature reminder the chance to appear before the check
            // that none did.
            AppRun.idleUntil(() -> false, 200);
            assertNull(reminder(home));
        }
        LoginJobsTest.leaveAndReturn(home);
        assertTrue(AppRun.idleUntil(() -> reminder(home) != null, 5000));
        DialogPhone dialog = reminder(home);
        assertEquals("Confirm", ((TextView) dialog.getView().findViewById(R.id.dialogButtonPositive)).getText().toString());

        // Typed with spaces and without a plus sign. The log is searched under the +420 form, and
        // the stored value drops both.
        dialog.getInputView().setText("420 777 700 001");
        dialog.getView().findViewById(R.id.dialogButtonPositive).performClick();
        // Waits both for the code and for the title to switch, so the code is not typed into the
        // number step.
        assertTrue(AppRun.idleUntil(() -> LoginJobsTest.loginCode("+420777700001") != null
                && "Verification code".equals(((TextView) dialog.getView().findViewById(R.id.dialogHelpTitle)).getText().toString()), 10000));
        dialog.getInputView().setText(LoginJobsTest.loginCode("+420777700001"));
        dialog.getView().findViewById(R.id.dialogButtonPositive).performClick();
        assertTrue(AppRun.idleUntil(() -> reminder(home) == null, 10000));
        assertEquals("420777700001", ManagerUser.getInstance().getPhone());
    }
}
