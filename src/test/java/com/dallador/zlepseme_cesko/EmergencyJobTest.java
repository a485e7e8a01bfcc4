/*
 * Drives the emergency-numbers screen end to end under Robolectric. It opens the screen from the
 * timeline's menu tab, taps a number, confirms the dialog, grants the call permission and checks
 * the ACTION_CALL intent that results. It then plants a last known GPS fix, taps "My location" and
 * waits until the map holds a marker at that latitude and the screen shows a coordinate text. The
 * navigation and permission helpers are imported statically from CityMenuJobsTest, AppRun and
 * PlayServicesTest.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static com.dallador.zlepseme_cesko.PlayServicesTest.runStartedLocationService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dallador.zlepseme_cesko.map.LocationMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Emergency numbers from the menu: a call once the call permission is granted, and "my location". */
@RunWith(AppRun.class)
public class EmergencyJobTest {

    @Test
    public void emergencyNumberIsCalledAndMyLocationShown() {
        answer(false, Manifest.permission.POST_NOTIFICATIONS);
        ActivityTimelineDetail timeline = timeline();
        Activity menu = tab(timeline, R.id.toolbarItem5);
        tap(menu, "Emergency numbers");
        ActivityEmergency emergency = (ActivityEmergency) open(next(menu));
        assertTrue(texts(emergency).containsAll(List.of("112", "Emergency line (EU)", "155", "Ambulance")));

        tap(emergency, "155");
        // idleUntil with a condition that is never true works as a fixed wait: the looper runs for
        // the whole 300 ms, so the confirmation dialog is up before its positive button is
        // clicked.
        AppRun.idleUntil(() -> false, 300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> false, 700);
        // The call permission is answered only after the click has had 700 ms to ask for it. The
        // intent the screen then starts must dial tel:155.
        answer(true, Manifest.permission.CALL_PHONE);
        Intent call = started(emergency);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:155", call.getDataString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.5271);
        here.setLongitude(14.9713);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix as the last known GPS location, so the
        // screen's lookup gets 50.5271, 14.9713 without a running provider.
        shadowOf((LocationManager) emergency.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tap(emergency, "My location");
        AppRun.idleUntil(() -> false, 700);
        answer(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the host runs the location service each time the app starts it
        LocationMapFragment map = emergency.getMapFragment();
        // Polls for up to 5000 ms. Before the marker list is checked, any location service started
        // since the last poll is run, so a service started again later is handled too.
        assertTrue(AppRun.idleUntil(() -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
                runStartedLocationService();
            }
            return !map.getMarkerArray().isEmpty();
        }, 5000));
        assertTrue(emergency.mapShowing());
        // The first marker must sit at the planted latitude within 1e-6. 50.5271° is 50°31.6'
        // (0.5271 × 60 = 31.6), hence the "N 50°31'" prefix the coordinate text must start with.
        assertEquals(50.5271, map.getMarkerArray().get(0).getPosition().latitude, 1e-6);
        // the coordinates are shown although the host's geocoder finds no address
        assertTrue(AppRun.idleUntil(() -> texts(emergency).stream().anyMatch(t -> t.startsWith("N 50°31'")), 3000));
    }
}
