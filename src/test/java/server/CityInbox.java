/*
 * Test helpers that start one StandInServer with port 0 and then read or change its state
 * directly, without going through the app. Every helper locks on the server object, so start must
 * have run first: locking on a null server throws a NullPointerException.
 */
package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tests' own stand-in server, which the app is pointed at, and what happens on it outside the
 * app: the city sends a notification to a user's inbox; the tests read back what the app left there.
 */
public final class CityInbox {

    public static StandInServer server;

    public static void start() throws IOException {
        server = StandInServer.start(0);
        // The origin goes into a system property, which is how the app under test is pointed at
        // this server.
        System.setProperty("zlepseme.api", server.origin());
    }

    /** Puts a notification in the user's inbox and returns its id; detail names what it opens, e.g. "timelineId", 1001. */
    public static int send(int userId, String title, String text, String detailKey, Object detailValue) {
        // The add and the read of the last entry share one lock on the server. The returned id is
        // then the new notification's, provided all other code that touches the inbox locks the
        // same object.
        synchronized (server) {
            server.users.notify(userId, title, text, StandInServer.o(detailKey, detailValue));
            List<JsonObject> inbox = server.users.user(userId).notifications;
            // The id is read from the inbox's last entry, which is the new notification as long as
            // notify appends.
            return inbox.get(inbox.size() - 1).get("id").getAsInt();
        }
    }

    /** The id of the seeded issue with this description. */
    public static int issueId(String description) {
        synchronized (server) {
            for (Map.Entry<Integer, JsonObject> e : server.reports.issues.entrySet()) {
                if (description.equals(e.getValue().get("description").getAsString())) return e.getKey();
            }
            // 0 when no seeded issue has this description; with several matches, the first in the
            // map's iteration order wins.
            return 0;
        }
    }

    /** The push token the server holds for the user. */
    public static String pushToken(int userId) {
        synchronized (server) {
            return server.users.deviceToken(server.users.user(userId));
        }
    }

    /** How many devices reported the push of this notification delivered. */
    public static int deliveries(int notificationId) {
        synchronized (server) {
            Set<String> by = server.users.deliveredPushes.get(notificationId);
            // A notification that no device has confirmed has no set at all, so this gives 0
            // rather than failing.
            return by == null ? 0 : by.size();
        }
    }
}
