/*
 * Uses the shared timeline steps from TimelineJobsTest. It checks paging to the last post, that
 * two quick refreshes yield a single page, and that turning the RSS source off shows the filter
 * tip and hides the RSS post.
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

/** Filter the timeline, the filter tip, pull to refresh and paging to the last post. */
@RunWith(AppRun.class)
public class TimelineFilterTest {

    @Test
    public void filterShowsTheTipAndPagingReachesTheLastPost() {
        ActivityTimelineDetail timeline = timeline();
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        // the last post of the country's 14 is on page 2
        assertTrue(scrollTo(list, "Zpravodaj: březen"));
        // a second pull before the first answer leaves one page, not two
        timeline.onRefresh();
        timeline.onRefresh();
        AppRun.idleUntil(() -> false, 3000);
        assertEquals(10, adapter(list).posts.size());

        // The list goes back to the top so the "News" text is shown, because click only matches
        // views that are shown.
        list.scrollToPosition(0);
        click(timeline.getWindow().getDecorView(), "News");
        Dialog filter = ShadowDialog.getLatestDialog();
        // The RSS checkbox is toggled and the left toolbar item applies the filter.
        filter.findViewById(R.id.mcbRss).performClick();
        filter.findViewById(R.id.navigation_left_item).performClick();
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Change filters"), 10000));
        // The tip must list what is still shown, and RSS must be missing from it.
        assertTrue(texts(list).stream().anyMatch(t -> t.startsWith("You see only") && !t.contains("RSS")));
        // With RSS off, the country's last post can no longer be reached by scrolling.
        assertFalse(scrollTo(list, "Zpravodaj: březen"));
    }
}
