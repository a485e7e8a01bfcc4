/*
 * Opens a timeline, browses to the town matched by "Mnichovo" and switches to the tab of
 * toolbarItem2, using the helpers of CityMenuJobsTest. It then checks that the Notice board and
 * Calendar of events entries each open a screen listing items from the town's feeds.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The municipal pages of the town. */
@RunWith(AppRun.class)
public class MunicipalPagesJobTest {

    @Test
    public void municipalPagesShowTheTownFeeds() {
        ActivityTimelineDetail timeline = timeline();
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Notice board"), 5000));

        tap(grid, "Notice board");
        // Each tap starts a screen from the grid. Its intent is taken with next(grid) and built
        // with open. The grid is tapped again for the calendar while the notice board screen still
        // exists.
        Activity desk = open(next(grid));
        assertTrue(AppRun.idleUntil(() -> texts(desk).contains("Rozpočtové opatření č. 3"), 5000));
        tap(grid, "Calendar of events");
        Activity calendar = open(next(grid));
        assertTrue(AppRun.idleUntil(() -> texts(calendar).contains("Zámecké slavnosti"), 5000));
        assertTrue(texts(calendar).contains("Zámek Mnichovo Hradiště"));
    }
}
