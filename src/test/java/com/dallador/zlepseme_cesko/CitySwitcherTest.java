package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail.header.ActivityCitySelectedDropdown;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The header's municipality switcher: the user's municipalities are offered and the chosen one is shown. */
@RunWith(AppRun.class)
public class CitySwitcherTest {

    /** Opens the switcher from the header and taps the row with the name; returns the timeline. */
    static ActivityTimelineDetail switchTo(ActivityTimelineDetail home, String name) {
        home.findViewById(R.id.collapse_title_Rl).performClick();
        ActivityCitySelectedDropdown dropdown = next(home, ActivityCitySelectedDropdown.class);
        assertTrue(AppRun.idleUntil(() -> texts(dropdown).containsAll(Arrays.asList(name, "Cities I follow")), 10000));
        RecyclerView rows = dropdown.findViewById(R.id.recyclerView);
        // the box fits its rows: the last one is shown whole
        assertEquals(rows.getAdapter().getItemCount(), rows.getChildCount());
        assertTrue(rows.getChildAt(rows.getChildCount() - 1).getBottom() <= rows.getHeight());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.city_title_tv)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.logo_title_Ll).performClick();
                break;
            }
        }
        assertTrue(dropdown.isFinishing());
        // finished, the host destroys it
        LoginJobsTest.SCREENS.get(LoginJobsTest.SCREENS.size() - 1).pause().stop().destroy();
        return home;
    }

    @Test
    public void userSwitchesFromTheirMunicipalityToTheWholeCountry() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777500001", "Kol", "Kolín");
        switchTo(home, "Czech Republic");
        assertTrue(AppRun.idleUntil(() -> texts(home).containsAll(Arrays.asList("4 municipalities", "Uzavírka Turnovské ulice")), 10000));

        // turned, the switcher still answers its search
        home.findViewById(R.id.collapse_title_Rl).performClick();
        next(home, ActivityCitySelectedDropdown.class);
        ActivityController<?> dropdown = LoginJobsTest.SCREENS.get(LoginJobsTest.SCREENS.size() - 1);
        dropdown.recreate();
        dropdown.get().findViewById(R.id.search_Ll).performClick();
        next(home, ActivityCitySelect.class);
    }
}
