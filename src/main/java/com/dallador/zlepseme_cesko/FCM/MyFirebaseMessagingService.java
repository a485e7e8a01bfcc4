/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and turns them into
 * local notifications. An incoming message goes to sendNotification, which merges the notification
 * payload with the data keys. If the data carries both a region and a detail target, it registers
 * a geofence; otherwise it posts a notification that opens the timeline detail screen. A refreshed
 * token is stored through ManagerUser and then announced with a local broadcast. testNotification
 * and sendBaseNotification build notifications the same way from fixed or given values, and each
 * posting path sets the launcher badge to 1 where the launcher supports it.
 */
package com.dallador.zlepseme_cesko.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.notification.NotifDetail;
import com.dallador.zlepseme_cesko.notification.manager.MRNotificationManager;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Action of the local broadcast that is sent after a new token has been stored, so listeners
     * can react to registration completing.
     */
    public static final String ACTION_GCM_REGISTRATION_COMPLETE = MyFirebaseMessagingService.class.getName() + ".ACTION_GCM_REGISTRATION_COMPLETE";

    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Both the notification block and the data map are passed on. Either may be absent, and
        // sendNotification checks each one for null.
        sendNotification(this.getApplicationContext(), message.getNotification(), message.getData());

    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMessagingS...", "Refreshed token");
        MyFirebaseMessagingService.sendRegistrationToServer(token, this);
    }

    /**
     * The token is saved before the broadcast goes out, so receivers are notified only after
     * setGcmToken has returned.
     */
    public static void sendRegistrationToServer(String token, Context context) {
        ManagerUser.getInstance().setGcmToken(token, context);

        Intent registrationComplete = new Intent(ACTION_GCM_REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
    }

    /**
     * Title and body start from the notification payload. Any "title", "message" or "body" data
     * entries then override them, because the loop below runs afterwards.
     */
    public static void sendNotification(Context context, RemoteMessage.Notification notification, Map<String,String> data) {
        Intent notificationIntent = new Intent(context, ActivityTimelineDetail.class);
        String title = null, message = null;
        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
        }
        JSONObject pushRegion = null, customData = null;
        String notificationId = null;
        NotifDetail notifDetail = null;
        if (data != null) {
            // Keys that match none of the cases are ignored. When both detail keys are present,
            // whichever entry the map yields last sets notifDetail.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                if (key.equals("title"))
                    title = value;
                else if (key.equals("message") || key.equals("body"))
                    message = value;
                else if (key.equals("custom")) {
                    try {
                        Log.d("MyFirebaseMessagingService", "Push notification custom data: " + value);
                        // The custom value must be a JSON object that holds a "custom data"
                        // object. Any parse failure is logged and leaves customData null, so the
                        // request code below falls back to its default of 0.
                        customData = new JSONObject(value).getJSONObject("custom data");
                    } catch (Throwable e) {
                        Log.w("MyFirebaseMessagingService", "Push notification failed to parse custom data: " + e);
                    }
                } else if (key.equals("notificationId"))
                    notificationId = value;
                else if (key.equals(NotifDetail.NotifDetailType.POST_DETAIL.keyValue)) {
                    try {
                        // A non-numeric id only prints a trace and leaves any detail set by an
                        // earlier entry in place.
                        notifDetail = new NotifDetail(Integer.parseInt(value), NotifDetail.NotifDetailType.POST_DETAIL);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (key.equals(NotifDetail.NotifDetailType.ISSUE_DETAIL.keyValue)) {
                    try {
                        notifDetail = new NotifDetail(Integer.parseInt(value), NotifDetail.NotifDetailType.ISSUE_DETAIL);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (key.equals("region")) {
                    try {
                        pushRegion = new JSONObject(value);
                    } catch (Throwable e) {
                        Log.w("MyFirebaseMessagingService", "Push notification failed to parse region data: " + e);
                    }
                }
            }
        }

        // A region together with a detail target becomes a geofence instead of a notification
        // shown now. Every other message, including a region without a target, is posted
        // immediately.
        if (pushRegion != null && notifDetail != null) {
            // Missing coordinates default to 0, and a missing range defaults to 200.
            double latitude = UtilJson.getDouble(pushRegion, "gpsLatitude", 0d);
            double longitude = UtilJson.getDouble(pushRegion, "gpsLongitude", 0d);
            long radius = UtilJson.getLong(pushRegion, "range", 200L);
            String expiration = UtilJson.getString(pushRegion, "expiration", null);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The geofence duration is the time left until the expiration, in ms. An
                // expiration that has already passed adds no geofence. A missing
                // or unparsable expiration throws, which is caught, so no geofence is added and no
                // notification is posted.
                long duration = sdf.parse(expiration).getTime() - (new Date().getTime());
                if (duration > 0)
                    ApplicationMobileRadio.addGeofence(context, latitude, longitude, radius,
                            duration, title, message, notifDetail.id);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // SINGLE_TOP delivers the intent to an ActivityTimelineDetail already on top of the
            // stack instead of stacking a new one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (notifDetail != null)
                notificationIntent.putExtra(NotifDetail.NOTIF_DETAIL, notifDetail);
            notificationIntent.putExtra("offline", true);

            // Lollipop and later use the dedicated notification icon; older versions use the
            // launcher icon.
            int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_notification : R.mipmap.ic_launcher;
            // The campaign id serves as the request code. With FLAG_UPDATE_CURRENT, two messages
            // with the same id (for example both 0) share one PendingIntent, and the later
            // message's extras replace the earlier ones.
            PendingIntent pendingIntent;
            // Android 12 (API 31) requires every PendingIntent to declare its mutability, so
            // FLAG_IMMUTABLE is added only from that level on.
            if (Build.VERSION.SDK_INT >= 31) {
                pendingIntent = PendingIntent.getActivity(
                        context,
                        UtilJson.getInt(customData, "campaignId", 0),
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(
                        context,
                        UtilJson.getInt(customData, "campaignId", 0),
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The channel id comes from resources, so the builder and the channel created below
            // use the same id.
            String channelId = LocaleHelper.getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist from Android 8 on. Creating a channel whose id already
            // exists keeps the existing one, so repeating this on every message adds no new
            // channels.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Notifikace",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }
            Notification notif = builder.build();
            // The fixed id of 0 means each new message replaces the one still shown instead of
            // adding another.
            notificationManager.notify(0, notif);

            // Sets the badge to 1 rather than a running count. If the direct call throws, the
            // count is attached to the notification instead.
            if (ShortcutBadger.isBadgeCounterSupported(context)) {
                try {
                    ShortcutBadger.applyCountOrThrow(context, 1);
                } catch (ShortcutBadgeException e) {
                    ShortcutBadger.applyNotification(context, notif, 1);
                }
            }
        }

        // Delivery is logged in both branches whenever the data carried a notificationId,
        // including messages turned into geofences or dropped because of a bad expiration.
        if (notificationId != null)
            MRNotificationManager.getInstance().logNotificationDelivered(notificationId, context);
    }

    /**
     * Posts a fixed test notification that opens a post detail. It uses notification id 0 like
     * sendNotification, so it replaces a push notification that is still shown. Auto-cancel is
     * off, so tapping it leaves it in the tray.
     */
    public static void testNotification(Context c)
    {
        Intent notificationIntent = new Intent(c, ActivityTimelineDetail.class);
        String title = null, message = null;
        title = "Munipolis test";
        message = "Testovací notifikace";

        NotifDetail notifDetail = new NotifDetail(410125, NotifDetail.NotifDetailType.POST_DETAIL);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(NotifDetail.NOTIF_DETAIL, notifDetail);
        notificationIntent.putExtra("offline", true);

        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_notification : R.mipmap.ic_launcher;
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(
                    c,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    c,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = LocaleHelper.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setShowWhen(true)
                .setAutoCancel(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Notifikace",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);


            builder.setChannelId(channelId);
        }
        Notification notif = builder.build();
        notificationManager.notify(0, notif);

        if (ShortcutBadger.isBadgeCounterSupported(c)) {
            try {
                ShortcutBadger.applyCountOrThrow(c, 1);
            } catch (ShortcutBadgeException e) {
                ShortcutBadger.applyNotification(c, notif, 1);
            }
        }

    }

    /**
     * Posts a notification from the given values. messageId serves as both the request code and
     * the notification id, so different ids give separate notifications, each with its own intent.
     * A repeated id, for example 5 twice, replaces the earlier notification and its intent's
     * extras.
     */
    public static void sendBaseNotification(final Context context, String title, String msg, String dataKey, String dataValue, int messageId) {
        Intent notificationIntent = new Intent(context, ActivityTimelineDetail.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (dataKey != null && dataValue != null)
            notificationIntent.putExtra(dataKey, dataValue);
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_notification : R.mipmap.ic_launcher;
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(
                    context,
                    messageId,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    context,
                    messageId,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = LocaleHelper.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setTicker(msg)
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Uses the same channel setup as sendNotification, so all three posting paths share one
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Notifikace",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
        }
        Notification notif = builder.build();
        notificationManager.notify(messageId, notif);

        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            try {
                ShortcutBadger.applyCountOrThrow(context, 1);
            } catch (ShortcutBadgeException e) {
                ShortcutBadger.applyNotification(context, notif, 1);
            }
        }
    }

}
