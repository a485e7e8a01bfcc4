/*
 * Checks that a web-type grid item opens the in-app web screen. After the guest browses a town and
 * opens the grid, tapping Odpady starts ActivityDetailGridWebView, which lists the item and its
 * sub-item and loads the item's page. Tapping the sub-item loads its own page in the same WebView
 * and extends the breadcrumb. Recreating the activity rebuilds it from its intent with the same
 * item.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dallador.zlepseme_cesko.detail_grid.web.ActivityDetailGridWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The in-app web page of a menu item. */
@RunWith(AppRun.class)
public class CityWebPageJobTest {

    @Test
    public void webItemOpensItsPageAndSubMenuInTheApp() {
        ActivityTimelineDetail timeline = timeline();
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Odpady"), 5000));

        tap(grid, "Odpady");
        // The controller is kept so that the same activity can be recreated at the end.
        ActivityController<ActivityDetailGridWebView> run = Robolectric.buildActivity(ActivityDetailGridWebView.class, next(grid)).setup();
        Activity web = run.get();
        assertTrue(texts(web).containsAll(List.of("Odpady", "Sběrný dvůr")));
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/pages/waste-2886"));

        tap(web, "Sběrný dvůr");
        // The condition never holds, so the full 500 ms pass while the sub-item's page and
        // breadcrumb are set.
        AppRun.idleUntil(() -> false, 500);
        // the breadcrumb holds both levels, the page is the sub-item's
        assertEquals(List.of("Back", "Sběrný dvůr", "Odpady", "Sběrný dvůr", "Back"), texts(web));
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/pages/about-2886"));

        // turned, the screen is built again with its item
        run.recreate();
        assertTrue(texts(run.get()).containsAll(List.of("Odpady", "Sběrný dvůr")));
    }
}
