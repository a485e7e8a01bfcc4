/*
 * Broadcast receiver that checks connectivity through UtilNet on each Wi-Fi state or connectivity
 * change broadcast and passes the result to the subclass's onStateChange. register attaches it to
 * a context with the filter built here.
 */
package com.dallador.zlepseme_cesko.util.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class ConnectionStateReceiver extends BroadcastReceiver {

    public abstract void onStateChange(Context context, Intent intent, boolean isConnected);

    @Override
    public void onReceive(Context context, Intent intent) {
        onStateChange(context, intent, UtilNet.isConnected(context));
    }

    public static IntentFilter createReceiverIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        return filter;
    }

    public ConnectionStateReceiver register(Context context) {
        if(context != null) {
            // From API 33 a registration must state whether other apps may send to the receiver,
            // and this one is exported; older versions take no flag.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, createReceiverIntentFilter(), Context.RECEIVER_EXPORTED);
            } else {
                //noinspection UnspecifiedRegisterReceiverFlag
                context.registerReceiver(this, createReceiverIntentFilter());
            }
        }
        return this;
    }
}
