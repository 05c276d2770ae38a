package com.sz.easyway.blutoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric's device, noting each RFCOMM socket asked for (one a connect try) and its UUID;
 * Robolectric's own ignores the UUID and hands out one socket. While off is set, it refuses the
 * socket, as a phone with Bluetooth off does.
 */
@Implements(BluetoothDevice.class)
public class RfcommNotingDevice extends ShadowBluetoothDevice {
    /**
     * Statics live for the whole JVM. Tests reset asked themselves, and off is reset in a finally
     * block.
     */
    static UUID uuid;
    static int asked;
    static boolean off;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        RfcommNotingDevice.uuid = uuid;
        // Counted before the off check, so refused tries count as tries too.
        asked++;
        if (off) {
            throw new IOException("Bluetooth is off");
        }
        return super.createRfcommSocketToServiceRecord(uuid);
    }
}
