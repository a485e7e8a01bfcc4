/*
 * Signs up a user through LoginJobsTest.signUp, logs out through the menu's confirmation dialog,
 * then skips sign-in on the welcome screen. It checks that the user and token are cleared, that a
 * demo user takes their place, and that the account row leads a guest back to the login gate.
 * Screens are reached with LoginJobsTest.next, so each step polls the screen that started the next
 * one.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging out from the menu clears the user and their token; the app goes on as a guest. */
@RunWith(AppRun.class)
public class LogoutTest {

    @Test
    public void userLogsOutAndContinuesAsGuest() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777400001", "Kol", "Kolín");
        home.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(home, ActivityHamburgerMenu.class);
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 7, 7);
        // The confirmation appears only after the row's click is handled on the looper, so the
        // test waits for it rather than reading it at once.
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to log out?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming starts the welcome screen from the menu, and the user and stored user_token
        // are already cleared at that point.
        ActivityWelcome welcome = next(menu, ActivityWelcome.class);
        assertNull(ManagerUser.getInstance().user);
        assertNull(ApplicationMobileRadio.getSharedPreferences(welcome).getString("user_token", null));

        welcome.findViewById(R.id.buttonSkipCity).performClick();
        AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Without signing in you will not get messages from your city. Skip signing in?", shadowOf(skip).getMessage());
        // The neutral button is the one that skips signing in; the positive and negative buttons
        // are not used here.
        skip.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ActivityTimelineDetail guest = next(welcome, ActivityTimelineDetail.class);
        // After the skip, the user is no longer null: a user object with demoUser set takes its
        // place.
        assertTrue(ManagerUser.getInstance().user.demoUser);
        // the account row asks a guest to sign in again
        assertEquals(LoginDialogActivity.class, LoginJobsTest.openLoginFromMenu(guest).getClass());
    }
}
