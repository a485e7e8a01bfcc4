/*
 * onReceive passes the intent through three checks before reading any extras: the event must
 * exist, carry no error and be an enter transition. Exit and dwell transitions therefore post
 * nothing. The extras title, body and timelineId come from the same intent that carries the event.
 * The notification goes out through MyFirebaseMessagingService.sendBaseNotification.
 */
package com.dallador.zlepseme_cesko.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dallador.zlepseme_cesko.FCM.MyFirebaseMessagingService;
import com.dallador.zlepseme_cesko.notification.NotifDetail;

/**
 * Receives the transitions of the geofences added by ApplicationMobileRadio.addGeofence. Entering
 * a region posts the push that was held back for it: its "title" and "body", opening the post
 * "timelineId" in ActivityTimelineDetail.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent gives null for an intent that carries no geofencing data, which is dropped
        // silently.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            // An error is only logged, under the tag ZC-GEOFENCE, and no notification follows.
            Log.e("ZC-GEOFENCE", "Geofence event error: " + event.getErrorCode());
            return;
        }
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }

        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // -100 marks a missing extra. Such a push gets a null key and value, opens no post and
        // uses notification id 0. With timelineId 57, the key is POST_DETAIL, the value "57" and
        // the id 57.
        int timelineId = intent.getIntExtra("timelineId", -100);

        // The post id is handed on as the notification's extra, which NotifDetail reads back as a
        // post detail. It is also the notification id, so one post gives one notification.
        String key = timelineId != -100 ? NotifDetail.NotifDetailType.POST_DETAIL.keyValue : null;
        String value = timelineId != -100 ? String.valueOf(timelineId) : null;
        MyFirebaseMessagingService.sendBaseNotification(context, title, body, key, value, timelineId != -100 ? timelineId : 0);
    }
}
