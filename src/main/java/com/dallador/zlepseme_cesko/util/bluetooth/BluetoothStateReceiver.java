/*
 * Listens for system Bluetooth on/off broadcasts and hands subclasses the adapter's current
 * enabled flag. A caller subclasses it, calls register, and then gets onStateChange on each
 * adapter state change.
 */
package com.dallador.zlepseme_cesko.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class BluetoothStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The flag comes from querying the adapter through UtilBluetooth, not from the intent's
        // extras.
        onStateChange(context, intent, UtilBluetooth.isActive(context));
    }

    public static IntentFilter createRecieverIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    public BluetoothStateReceiver register(Context context)
    {
        if(context == null)
            return this;
        // From API 33 a dynamically registered receiver must declare whether it is exported. A
        // null context skips registration but still returns this for chaining.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(this, createRecieverIntentFilter(), Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(this, createRecieverIntentFilter());
        return this;
    }

    public abstract void onStateChange(Context context, Intent intent, boolean active);
}
