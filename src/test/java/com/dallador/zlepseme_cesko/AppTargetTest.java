/*
 * Checks that the language and country targets the splash stores survive a write and a read
 * through the app's shared preferences. The test writes one language target and one country
 * target, then reads them back three ways: the raw preference string, the AppTarget readers, and
 * the static fields on ApplicationMobileRadio. The store calls must therefore also update those
 * fields. The test ends with the fallback rules of fromString.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The language and country targets the splash stores. */
@RunWith(AppRun.class)
public class AppTargetTest {

    @Test
    public void targetCodesAreStoredAndReadBack() {
        // This is the same preferences object the store calls write to, so the raw string can be
        // read from it directly.
        SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(RuntimeEnvironment.getApplication());
        AppTarget.storeTargetToPreferences(RuntimeEnvironment.getApplication(), AppTarget.ua);
        AppTarget.storeCountryTargetToPreferences(RuntimeEnvironment.getApplication(), AppTarget.sk);

        // the code, not the name, is stored; language and country under their own keys
        assertEquals("uk", prefs.getString("selected_app_target", null));
        assertEquals(AppTarget.ua, AppTarget.targetFromPreferences(RuntimeEnvironment.getApplication(), null));
        assertEquals(AppTarget.sk, AppTarget.countryTargetFromPreferences(RuntimeEnvironment.getApplication(), null));
        // The store calls must also set these static fields; reading the preferences alone would
        // not show that.
        assertEquals(AppTarget.ua, ApplicationMobileRadio.mAppTarget);
        assertEquals(AppTarget.sk, ApplicationMobileRadio.mCountryTarget);

        // a name or an unknown value reads as the default
        assertEquals(AppTarget.en, AppTarget.fromString("ua", AppTarget.en));
        assertNull(AppTarget.fromString(null, null));
    }
}
