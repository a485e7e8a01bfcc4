/*
 * Checks that a post's row opens the older ActivityTimeline list. The row view is made directly
 * from the adapter's first TimelinePost and clicked, and the intent read from the application is
 * built into the screen. The screen must show the post's title and more than one row, and show
 * post HTML as plain text without tags. The filter dialog opened by btnLupa must keep a toggled
 * police box checked when opened again, while another box stays unchecked.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The timeline list of an older version, which a post's own row opens. */
@RunWith(AppRun.class)
public class OlderTimelineTest {

    @Test
    public void postRowOpensOlderTimelineWithThePostAndItsList() {
        ActivityTimelineDetail timeline = OlderScreensTest.launcherTimeline();
        RecyclerView posts = timeline.findViewById(R.id.recyclerView);
        TimelinePost post = ((TimelineDetailAdapter) posts.getAdapter()).posts.get(0);
        // The row is created outside the RecyclerView with a throwaway parent, so the click
        // reaches the post's own view handler.
        post.getView(0, null, new FrameLayout(timeline)).performClick();

        // The started intent is looked up on the application, not on the timeline activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityTimeline.class.getName(), intent.getComponent().getClassName());
        ActivityTimeline older = Robolectric.buildActivity(ActivityTimeline.class, intent).setup().get();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(older).contains(post.getTitle()), 10000));
        assertTrue(((ListView) older.findViewById(R.id.swipe_target)).getCount() > 1);
        // the posts' HTML is shown as text, its tags not
        assertTrue(AppRun.texts(older).contains("V sobotu od 18 hodin hraje městský orchestr."));
        // No visible text may contain a paragraph tag.
        assertTrue(AppRun.texts(older).stream().noneMatch(t -> t.contains("<p>")));

        // the filter menu's police box toggles the police filter and shows it when opened again
        older.findViewById(R.id.btnLupa).performClick();
        // The dialog is taken right after the tap, and clicking the box toggles the filter.
        ShadowDialog.getLatestDialog().findViewById(R.id.mcbPohresovaneOsoby).performClick();
        // Reopening builds a new dialog, so its checked box must come from the kept filter, not
        // from the first dialog.
        older.findViewById(R.id.btnLupa).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(((MenuCheckBox) menu.findViewById(R.id.mcbPohresovaneOsoby)).getChecked());
        assertFalse(((MenuCheckBox) menu.findViewById(R.id.mcbPochvalTo)).getChecked());
    }
}
