/*
 * Checks that a new push token delivered to the messaging service is sent to CityInbox under the
 * signed-in user's id. The server is started once for the class. The test then polls the server
 * for the token for up to 10 s.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.NotificationListTest.signIn;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dallador.zlepseme_cesko.FCM.MyFirebaseMessagingService;
import com.dallador.zlepseme_cesko.manager.user.MRUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;

import server.CityInbox;

/** A new push token from the host reaches the server for the signed-in user. */
@RunWith(AppRun.class)
public class PushTokenTest {

    @BeforeClass
    public static void startServer() throws IOException {
        CityInbox.start();
    }

    @Test
    public void newPushTokenReachesTheServer() {
        MRUser user = signIn();
        // startCommand(0, 1) delivers the NEW_TOKEN intent with no flags and start id 1, the way
        // the system would hand the token to the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token-1"))
                .create().startCommand(0, 1);
        assertTrue(AppRun.idleUntil(() -> "device-token-1".equals(CityInbox.pushToken(user.getId())), 10000));
    }
}
