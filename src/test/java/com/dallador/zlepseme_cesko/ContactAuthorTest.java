/*
 * Checks that a signed-in user can write to the author of a lost-animal post. The grid screen is
 * opened from the timeline and the post is tapped there. Contact the author is chosen in the post
 * detail, and the message screen started from the grid is built. Sending must close that screen
 * and show a confirmation toast.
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

import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A user writes to the author of a lost-animal post. */
@RunWith(AppRun.class)
public class ContactAuthorTest {

    @Test
    public void messageReachesTheAuthor() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000018");
        // the menu screen shows the city's newest posts; a lost animal is among them
        timeline.findViewById(R.id.btn_grid).performClick();
        // Robolectric only records the start, so the grid is built from the intent that btn_grid
        // started.
        ActivityDetailGrid grid = Robolectric.buildActivity(ActivityDetailGrid.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
        // Repeats the click until the post's text exists and has been clicked, for up to 5000 ms.
        assertTrue(AppRun.idleUntil(() -> click(grid.getWindow().getDecorView(), "Nalezen pes"), 5000));
        // The detail dialog may not exist yet, so postDetail is checked for null before its view
        // is searched.
        assertTrue(AppRun.idleUntil(() -> postDetail() != null && click(postDetail().getWindow().getDecorView(), "Contact the author"), 10000));
        // The message screen is started from the grid activity, so its intent is taken from the
        // grid's queue.
        ActivityTimelineMessage message = Robolectric.buildActivity(ActivityTimelineMessage.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        // The message screen names the post it answers.
        assertTrue(texts(message).contains("Nalezen pes"));
        ((EditText) message.findViewById(R.id.messageET)).setText("Pes je náš, ozvu se.");
        message.findViewById(R.id.send_button).performClick();
        // Sending finishes the screen; only then is the latest toast checked.
        assertTrue(AppRun.idleUntil(message::isFinishing, 10000));
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
    }
}
