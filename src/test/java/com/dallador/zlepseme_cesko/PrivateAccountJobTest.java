/*
 * Tests access to a private municipality account. A signed-in user browses to the municipality,
 * and the "Get access" form checks the code's length locally before sending it. A wrong code
 * closes the opened settings screen with a refusal toast. The right code adds the city to the
 * user's cities.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dallador.zlepseme_cesko.manager.ManagerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Access to a private municipality account. */
@RunWith(AppRun.class)
public class PrivateAccountJobTest {

    @Test
    public void privateAccountIsRequestedWithItsCode() {
        ActivityTimelineDetail timeline = timeline();
        // A sign-in is needed because the access request is tied to the user.
        signIn("+420601000008");
        browse(timeline, "Lysá");
        // The access form appears only after the municipality's page has loaded, so the test waits
        // up to 5 s.
        assertTrue(AppRun.idleUntil(() -> texts(timeline).contains("Get access"), 5000));

        tap(timeline, "Get access");
        // With the code field still empty, the length check refuses before any request is sent.
        assertEquals("The code is too short.", ShadowToast.getTextOfLatestToast());
        // a wrong code: the settings screen closes with the refusal
        ((EditText) timeline.findViewById(R.id.code_et)).setText("1111");
        tap(timeline, "Get access");
        // Opens the activity that the tap started; here it must close itself once the server
        // refuses.
        Activity refused = open(next(timeline));
        assertTrue(AppRun.idleUntil(() -> refused.isFinishing() && "Access could not be granted.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        ((EditText) timeline.findViewById(R.id.code_et)).setText("4321");
        tap(timeline, "Get access");
        Activity settings = open(next(timeline));
        assertTrue(AppRun.idleUntil(() -> texts(settings).contains("Lysá nad Labem (resident)"), 5000));
        // Besides the on-screen label, the granted city, id 5003, must be present in the user's
        // city list.
        assertTrue(ManagerUser.getInstance().user.getCities().stream().anyMatch(city -> city.getCityId() == 5003));
    }
}
