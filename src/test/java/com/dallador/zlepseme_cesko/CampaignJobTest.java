/*
 * Checks that a push intent carrying a campaign id makes the timeline open that campaign's web
 * page. A first timeline is built through the shared new-user path, and then a second timeline is
 * started with the "id" extra. The test polls for the screen it starts and checks that the URL
 * extra ends with the id. It then opens that screen to see that its WebView really loaded the same
 * URL.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Campaign pages. */
@RunWith(AppRun.class)
public class CampaignJobTest {

    @Test
    public void campaignPageOpensAfterTheCampaignSignIn() {
        ActivityTimelineDetail first = timeline();
        Intent push = new Intent(first, ActivityTimelineDetail.class).putExtra("id", 701);
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, push).setup().get();

        Intent[] page = new Intent[1];
        // Polls for up to 5000 ms. Once an intent is found, the short-circuit keeps it: started
        // consumes the queue, so a second call would return null.
        assertTrue(AppRun.idleUntil(() -> page[0] != null || (page[0] = started(timeline)) != null, 5000));
        assertEquals(ActivityWebInfo.class.getName(), page[0].getComponent().getClassName());
        assertTrue(page[0].getStringExtra(ActivityWebInfo.EXTRA_WEB_INFO_URL).endsWith("/campaign/701"));
        // Building the activity runs its lifecycle, which triggers the load; find searches the
        // whole view tree and returns the first WebView.
        WebView view = find(open(page[0]).getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/campaign/701"));
    }
}
