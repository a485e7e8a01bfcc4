/*
 * Checks the city info tabs for one municipality. From the grid tab the guest taps the contacts
 * item. The info screen it opens must list an institution with its address and must not show the
 * empty-state text beside it. The steps come from CityMenuJobsTest.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        // This is checked only after the address has appeared, so the rows have already loaded
        // when the empty text is looked for.
        assertFalse(texts(info).contains("No city information"));
    }
}
