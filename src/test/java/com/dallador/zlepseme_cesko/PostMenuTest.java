/*
 * Tests the post menu on a signed-in timeline. The card's collapse view opens a menu, and the test
 * checks the listed items and taps the one it names. Follow and unfollow go to the server, so each
 * is followed by a wait and a refresh before the menu is opened again. The last menu taps "Account
 * settings", which must start the city settings screen.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The post menu follows and unfollows a post on the server and links to the city settings. */
@RunWith(AppRun.class)
public class PostMenuTest {

    @Test
    public void followUnfollowAndCitySettings() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000016");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        // The menu of a card opens from its collapseLl view, not from the card itself.
        card(list, "Uzavírka Turnovské ulice").findViewById(R.id.collapseLl).performClick();
        // Before following, the menu has exactly these three items. The second argument names the
        // item the test taps.
        assertEquals(Arrays.asList("Account settings", "Follow", "Cancel"), menu(timeline, "Follow"));
        AppRun.idleUntil(() -> false, 1000);
        // The refresh reloads the card from the server, so the next menu shows the state the
        // server now holds.
        timeline.onRefresh();
        AppRun.idleUntil(() -> false, 2000);
        card(list, "Uzavírka Turnovské ulice").findViewById(R.id.collapseLl).performClick();
        // After following, the menu offers "Unfollow", and the test taps it.
        assertTrue(menu(timeline, "Unfollow").contains("Unfollow"));
        AppRun.idleUntil(() -> false, 1000);
        timeline.onRefresh();
        AppRun.idleUntil(() -> false, 2000);
        card(list, "Uzavírka Turnovské ulice").findViewById(R.id.collapseLl).performClick();
        // After unfollowing, the menu offers "Follow" again. Tapping "Account settings" must open
        // ActivitySettingsCity.
        assertTrue(menu(timeline, "Account settings").contains("Follow"));
        assertEquals(ActivitySettingsCity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
    }
}
