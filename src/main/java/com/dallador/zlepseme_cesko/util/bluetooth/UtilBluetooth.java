/*
 * Null-tolerant checks of whether the device's Bluetooth adapter is enabled.
 */
package com.dallador.zlepseme_cesko.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public final class UtilBluetooth
{
    private UtilBluetooth()
    {}

    public static boolean isActive(Context context)
    {
        if(context != null)
            return isActive((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE));
        return false;
    }

    /**
     * Returns false instead of throwing when the manager or its adapter is null, as on a device
     * without Bluetooth.
     */
    public static boolean isActive(BluetoothManager bluetoothManager)
    {
        if(bluetoothManager != null)
        {
            BluetoothAdapter ba = bluetoothManager.getAdapter();
            if (ba != null)
                return ba.isEnabled();
        }
        return false;
    }
}
