/*
 * Starts the timeline as a guest and checks three things. The sign-in prompt is shown. Tapping
 * Like opens LoginDialogActivity instead of liking. The answer "Ano" of an ended poll has no view
 * that takes a tap.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A guest sees the sign-in warning and is sent to sign in before a write action; an ended poll takes no tap. */
@RunWith(AppRun.class)
public class TimelineLoginGateTest {

    @Test
    public void guestIsAskedToSignInBeforeLikingAndTheEndedPollTakesNoTap() {
        ActivityTimelineDetail timeline = timeline();
        assertTrue(texts(timeline).contains("Sign in to get messages from your city."));
        // The first shown "Like" anywhere in the window is clicked, and the next started activity
        // must be the login screen.
        assertTrue(click(timeline.getWindow().getDecorView(), "Like"));
        assertEquals(LoginDialogActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());

        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        assertTrue(scrollTo(list, "The poll has ended"));
        // clickable returns null here because neither the answer's text view nor any of its
        // parents has a click listener.
        assertTrue(clickable(list, "Ano") == null);
    }
}
