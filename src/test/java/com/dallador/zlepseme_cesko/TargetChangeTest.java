/*
 * Has a guest pick Slovakia on the country screen reached through the menu. It checks that the
 * choice is stored as "sk" under "country_app_key", and that a freshly started timeline then shows
 * the dashboard with no posts. The preference must already be written when that timeline is
 * started, since the new screen's content depends on the chosen country.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.dallador.zlepseme_cesko.view.target.TargetSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** Country changed later from the menu: the app then shows that country's content. */
@RunWith(AppRun.class)
public class TargetChangeTest {

    @Test
    public void guestChangesCountryInTheMenu() {
        ActivityTimelineDetail home = LoginJobsTest.startTimeline();
        home.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(home, ActivityHamburgerMenu.class);
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 3, 3);
        TargetSelectActivity target = next(menu, TargetSelectActivity.class);
        Spinner countries = target.findViewById(R.id.country_spinner);
        // Every item is compared by its label, so Slovakia is found wherever it sits. If it is
        // absent nothing is selected and the wait below fails.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Slovakia".equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        assertTrue(AppRun.idleUntil(() -> texts(target).contains("Slovakia"), 5000));
        target.findViewById(R.id.btn_select).performClick();
        // The select button finishes the screen at once, with no wait needed.
        assertTrue(target.isFinishing());
        assertEquals("sk", ApplicationMobileRadio.getSharedPreferences(menu).getString("country_app_key", null));

        // the next start asks the server for Slovakia's menu and posts (none)
        ActivityTimelineDetail next = LoginJobsTest.start(ActivityTimelineDetail.class, null);
        assertTrue(AppRun.idleUntil(() -> texts(next).containsAll(Arrays.asList("Dashboard", "There are no posts yet.")), 10000));
    }
}
