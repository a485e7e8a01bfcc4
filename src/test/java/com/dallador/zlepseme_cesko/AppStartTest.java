/*
 * Checks the first-run path: the splash's country choice, the saved app target, and exactly one
 * timeline started. It also checks that the timeline shows a pinned post from the server. pick
 * sets the country spinner and idles so that the selection callback runs.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The start job: a new user chooses country and language on the splash and sees the timeline. */
@RunWith(AppRun.class)
public class AppStartTest {

    @Test
    public void newUserChoosesTargetThenTimelineShowsServerPosts() {
        // Set before the activity is built, so it opens with the splash's target selection.
        SplashActivity.isAppStart = true;
        ActivityTimelineDetail first = Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get();
        assertTrue(first.findViewById(R.id.target_select).isShown());
        // the country's timeline under the splash is in; picking another country and back shows
        // the splash again, still with the choice
        AppRun.idleUntil(() -> false, 3000);
        pick(first, "Slovakia");
        pick(first, "Czech Republic");
        assertTrue(first.findViewById(R.id.target_select).isShown());

        first.findViewById(R.id.btn_select).performClick();
        // Read right after the click, so the confirmation must write the target before anything
        // else runs.
        assertEquals("cs", ApplicationMobileRadio.getSharedPreferences(first).getString("selected_app_target", null));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivityTimelineDetail.class.getName(), next.getComponent().getClassName());
        // one confirmation starts one timeline
        for (Intent other; (other = shadowOf(first).getNextStartedActivity()) != null; ) {
            assertNotEquals(ActivityTimelineDetail.class.getName(), other.getComponent().getClassName());
        }

        // Robolectric records started intents without launching them, so the timeline is built by
        // hand from the recorded one.
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, next).setup().get();
        // the pinned post the stand-in holds for the country
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Uzavírka Turnovské ulice"), 15000));
    }

    private static void pick(ActivityTimelineDetail splash, String country) {
        Spinner countries = splash.findViewById(R.id.country_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            // The label is compared with every entry; a name not in the list leaves the selection
            // unchanged.
            if (country.equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        // With real spinner selection, onItemSelected runs only after layout and only on a change,
        // so the looper runs for 500 ms to deliver it.
        AppRun.idleUntil(() -> false, 500);
    }

}
