/*
 * Drives the notification settings screen the way a user reaches it. A sign-up leads to the
 * timeline, and a clickable link with the settings text inside a post is tapped. The settings
 * screen the timeline starts is then built from its intent. The police switch is turned on and the
 * screen finished, and the test waits until the user held by ManagerUser reports police value 2.
 * Reopening the screen must then show the switch on.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.view.MenuSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Notification settings, opened from a post's link: a switched-on kind is kept by the server. */
@RunWith(AppRun.class)
public class NotificationSettingsTest {

    /** Taps the link with the text in the shown post texts. */
    static void tapLink(View view, String linkText) {
        // Only text views that are shown and carry span markup are searched. Every ClickableSpan
        // whose covered text equals linkText exactly is clicked, so two matching links both fire.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && view.isShown()) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (linkText.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    span.onClick(view);
                }
            }
        }
        // Children are always walked. A text view under a hidden parent is still skipped, because
        // isShown also checks the view's ancestors.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapLink(((ViewGroup) view).getChildAt(i), linkText);
            }
        }
    }

    /**
     * The tap only records a started intent. next builds the settings screen from it, and waiting
     * for the heading text ensures the content has loaded before any switch is read.
     */
    static ActivityNotificationSettings openFromPost(ActivityTimelineDetail home) {
        tapLink(home.getWindow().getDecorView(), "nastavení upozornění");
        ActivityNotificationSettings settings = next(home, ActivityNotificationSettings.class);
        assertTrue(AppRun.idleUntil(() -> texts(settings).contains("Official notice board"), 10000));
        return settings;
    }

    @Test
    public void userSwitchesOnPoliceNews() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777600001", "Mnich", "Mnichovo Hradiště");
        assertTrue(AppRun.idleUntil(() -> texts(home).contains("Uzavírka Turnovské ulice"), 10000));
        ActivityNotificationSettings settings = openFromPost(home);
        MenuSwitch police = settings.findViewById(R.id.swPolice);
        // A new user starts with police news off, so the later check proves the change came from
        // this test.
        assertFalse(police.getSwitch().isChecked());
        police.getSwitch().setChecked(true);
        // No save control is pressed: the server value is expected to change after the switch is
        // flipped and the screen finished.
        settings.finish();

        // Waits for the round trip until the user object held by ManagerUser carries 2 for police.
        assertTrue(AppRun.idleUntil(() -> ManagerUser.getInstance().user.getSettingsPolice() == 2, 10000));
        MenuSwitch reopened = openFromPost(home).findViewById(R.id.swPolice);
        // the screen shows the user the server sends back
        assertTrue(AppRun.idleUntil(() -> reopened.getSwitch().isChecked(), 10000));
    }
}
