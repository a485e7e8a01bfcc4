/*
 * Checks the city info screen reached from the grid's contacts item. A guest browses a town, opens
 * the second bottom tab and taps Kontakty, and the screen must then show the institution addresses
 * and no empty-info message. The steps are the CityMenuJobsTest statics, run in this order because
 * each one reads the screen that the step before it started. A second town then checks that
 * selecting the first tab of its info screen brings back that town's question banner.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The city info tabs. */
@RunWith(AppRun.class)
public class CityInfoJobTest {

    @Test
    public void institutionsShowAddressesAndNoEmptyPageBesideThem() {
        ActivityTimelineDetail timeline = timeline();
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Kontakty"), 5000));

        tap(grid, "Kontakty");
        Activity info = open(next(grid));
        assertTrue(AppRun.idleUntil(() -> texts(info).contains("Masarykovo nám. 1"), 5000));
        assertTrue(texts(info).contains("Městský úřad"));
        assertFalse(texts(info).contains("No city information"));

        // a town's own question banner stays when its info tab is shown again
        browse(timeline, "Kolín");
        Activity kolin = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(kolin).contains("Kontakty"), 5000));
        tap(kolin, "Kontakty");
        Activity kolinInfo = open(next(kolin));
        assertTrue(AppRun.idleUntil(() -> texts(kolinInfo).contains("Karlovo nám. 78"), 5000));
        ((TabLayout) kolinInfo.findViewById(R.id.tabLayout)).getTabAt(0).select();
        assertTrue(texts(kolinInfo).toString(), AppRun.idleUntil(() -> texts(kolinInfo).contains("Questions about coronavirus can be asked here."), 5000));
    }
}
