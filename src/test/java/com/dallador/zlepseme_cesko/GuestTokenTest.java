/*
 * Checks how guest tokens are cached in shared preferences. The first getTokenHeader call fetches
 * a token asynchronously and stores it under quest_token, with an expiry 23 hours out. A second
 * call is answered from the stored token. After the stored expiry is pushed into the past, the
 * next call fetches a different token.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The guest token the start asks for is kept 23 hours. */
@RunWith(AppRun.class)
public class GuestTokenTest {

    @Test
    public void guestTokenIsKeptFor23HoursThenRenewed() {
        LoginDialogActivity.createDemoUser(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(RuntimeEnvironment.getApplication());
        Map<String, String> header = new HashMap<>();
        long before = System.currentTimeMillis();

        ApiManager.getInstance().getTokenHeader(header::putAll);
        // The header arrives through the consumer callback, so the test polls for the
        // Authorization key for up to 10 s.
        assertTrue(AppRun.idleUntil(() -> header.containsKey("Authorization"), 10000));
        String token = prefs.getString("quest_token", null);
        assertEquals("Bearer " + token, header.get("Authorization"));
        long expires = prefs.getLong("quest_token_expires", 0);
        // The expiry must lie between the start time plus 23 h (82,800,000 ms) and now plus 23 h,
        // which brackets the moment the token was stored.
        assertTrue(expires >= before + 23 * 3600_000L && expires <= System.currentTimeMillis() + 23 * 3600_000L);

        // within the 23 hours the stored token is handed out at once
        header.clear();
        ApiManager.getInstance().getTokenHeader(header::putAll);
        assertEquals("Bearer " + token, header.get("Authorization"));

        // once expired, a new guest token is fetched
        prefs.edit().putLong("quest_token_expires", System.currentTimeMillis() - 1).commit();
        header.clear();
        // The expiry was set to one millisecond ago and committed synchronously, so this call must
        // fetch again; the new header must differ from the old one.
        ApiManager.getInstance().getTokenHeader(header::putAll);
        assertTrue(AppRun.idleUntil(() -> header.containsKey("Authorization"), 10000));
        assertNotEquals("Bearer " + token, header.get("Authorization"));
    }
}
