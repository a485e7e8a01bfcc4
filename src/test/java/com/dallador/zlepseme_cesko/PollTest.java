/*
 * Tests poll voting on a signed-in timeline. Voting for an option updates that option's count.
 * Tapping the option already chosen sends no request, which is checked by counting timeline
 * requests. A refresh then shows the counts kept on the server.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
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

/** A vote in a poll is recorded; the option already chosen sends nothing. */
@RunWith(AppRun.class)
public class PollTest {

    @Test
    public void voteIsRecordedOnceForTheChosenOption() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000015");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        AtomicInteger calls = timelineCalls();
        // The poll card is found by its title and the option by its label. click returns false if
        // that text is not shown.
        assertTrue(click(card(list, "Anketa: nové hřiště"), "V parku"));
        assertTrue(AppRun.idleUntil(() -> texts(card(list, "Anketa: nové hřiště")).contains("8x"), 10000));
        // The request count is taken after the first vote has finished, so it can be compared once
        // the same option is tapped again.
        int sent = calls.get();
        assertTrue(click(card(list, "Anketa: nové hřiště"), "V parku"));
        // Waits 500 ms for any request the repeated tap might start.
        AppRun.idleUntil(() -> false, 500);
        assertEquals(sent, calls.get());

        timeline.onRefresh();
        // After the refresh, both options and their counts come from the server, so the recorded
        // vote is seen to persist.
        assertTrue(AppRun.idleUntil(() -> texts(card(list, "Anketa: nové hřiště")).containsAll(Arrays.asList("U školy", "12x", "V parku", "8x")), 10000));
    }
}
