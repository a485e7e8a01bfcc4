package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-app web page of a menu item. */
@RunWith(AppRun.class)
public class CityWebPageJobTest {

    @Test
    public void webItemOpensItsPageInTheApp() {
        ActivityTimelineDetail timeline = timeline();
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Odpady"), 5000));

        tap(grid, "Odpady");
        Activity web = open(next(grid));
        assertTrue(texts(web).contains("Odpady"));
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/pages/waste-2886"));
    }
}
