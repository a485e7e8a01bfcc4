package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** Emergency numbers. */
@RunWith(AppRun.class)
public class EmergencyJobTest {

    @Test
    public void emergencyNumbersOpenFromTheMenu() {
        ActivityTimelineDetail timeline = timeline();
        Activity menu = tab(timeline, R.id.toolbarItem5);
        tap(menu, "Emergency numbers");
        Activity emergency = open(next(menu));
        assertTrue(texts(emergency).containsAll(List.of("112", "Emergency line (EU)", "155", "Ambulance")));
    }
}
