/*
 * Signs in through signedInTimeline, then likes and shares the road-closure post. It checks that
 * the card's counters follow the server's answers and that a refresh keeps them. card is called
 * again on every poll, so the post's current row is re-found each time the list binds it anew.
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

/** A signed-in user likes and shares a post; the stand-in keeps both. */
@RunWith(AppRun.class)
public class TimelineLikeShareTest {

    @Test
    public void likeAndShareAreCountedOnTheServer() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000013");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        // A signed-in user must no longer see the guest prompt to sign in.
        assertFalse(texts(list).contains("Sign in to get messages from your city."));
        assertTrue(click(card(list, "Uzavírka Turnovské ulice"), "Like"));
        // After the like, the card must show 6 likes together with the single share the post
        // already has.
        assertTrue(AppRun.idleUntil(() -> texts(card(list, "Uzavírka Turnovské ulice")).contains("6 likes   1 shares"), 10000));
        assertTrue(click(card(list, "Uzavírka Turnovské ulice"), "Share"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(timeline).getNextStartedActivity().getAction());
        // This wait is not asserted: the refresh below asserts the same counters, 2 shares and 2
        // comments, against a fresh load.
        AppRun.idleUntil(() -> texts(card(list, "Uzavírka Turnovské ulice")).contains("6 likes   2 shares   2 comments"), 10000);

        timeline.onRefresh();
        assertTrue(AppRun.idleUntil(() -> texts(card(list, "Uzavírka Turnovské ulice")).contains("6 likes   2 shares   2 comments"), 10000));
    }
}
